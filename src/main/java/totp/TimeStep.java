/*
 * Constants for the two step lengths, plus a static guard that throws IllegalArgumentException for
 * any time below zero.
 */
package totp;

/**
 * TOTP step lengths in seconds: 40 for server (Vu) accounts, 30 for otpauth ones.
 */
public class TimeStep {

    public final long vuPeriod = 40;
    public final long defaultPeriod = 30;

    public static void validateTime(long time) {
        if (time < 0) {
            throw new IllegalArgumentException("Negative time: " + time);
        }
    }
}
