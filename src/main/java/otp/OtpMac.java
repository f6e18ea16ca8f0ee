/*
 * Turns an Account into its current code. The moving factor is the next stored counter for HOTP,
 * or a time step on the server-corrected clock otherwise. That factor is HMACed with the key from
 * OtpGenerator.createHmac, then dynamically truncated and zero-padded to the account's digit
 * count.
 */
package otp;

import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;

import java.nio.ByteBuffer;

import javax.crypto.Mac;

import app.token.OtpGenerator;
import time.ServerTime;
import totp.TimeStep;

/**
 * Codes for otpauth accounts (RFC 4226 / 6238): TOTP from the server clock, HOTP from the stored
 * counter, which is advanced and kept on every call.
 */
public class OtpMac {

    public final ServerTime serverTime;
    public final TimeStep timeStep = new TimeStep();

    public OtpMac(ServerTime serverTime) {
        this.serverTime = serverTime;
    }

    public ServerTime getTotpClock() {
        return serverTime;
    }

    public String generateOtp(Account account) throws OtpException {
        long counter;
        if (account.getType() == AccountType.HOTP) {
            // nextCounter is keyed by account id, so each HOTP account keeps its own sequence.
            counter = StorageManager.nextCounter(account.getId());
        } else {
            // Seconds on the domain-corrected clock; computeTimeStep divides them by the step
            // length, e.g. 400 s gives 13 for otpauth accounts and 10 for Vu accounts.
            counter = OtpGenerator.INSTANCE.computeTimeStep(account, serverTime.nowMillis(account.getDomain()) / 1000);
        }
        Mac mac = OtpGenerator.createHmac(account.getSeed(), account.isVuAccount());
        if (mac == null || counter < 0) {
            throw new OtpException("No secret or counter for " + account.getName());
        }
        // The counter is signed as 8 big-endian bytes, which is the ByteBuffer default.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // The low 4 bits of the last byte give an offset from 0 to 15, so offset + 3 stays inside
        // a 20-byte hash.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the first byte with 0x7f keeps the 31-bit value non-negative before the modulo,
        // which is 1000000 for 6 digits.
        long truncated = ((hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16
                | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff)) % (long) Math.pow(10, account.getDigits());
        StringBuilder code = new StringBuilder(Long.toString(truncated));
        // Short results get leading zeros, e.g. 42 with 6 digits becomes 000042.
        while (code.length() < account.getDigits())
            code.insert(0, "0");
        return code.toString();
    }
}
