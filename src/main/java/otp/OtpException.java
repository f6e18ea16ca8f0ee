/*
 * Thrown when no code can be generated for an account.
 */
package otp;

/**
 * Checked failure of OtpMac.generateOtp (no usable secret or counter).
 */
public class OtpException extends Exception {

    public OtpException(String message) {
        super(message);
    }
}
