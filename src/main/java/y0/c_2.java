package y0;

/**
 * Checked failure of OtpMac.generateOtp (no usable secret or counter).
 */
public class c_2 extends Exception {

    public c_2(String message) {
        super(message);
    }
}
