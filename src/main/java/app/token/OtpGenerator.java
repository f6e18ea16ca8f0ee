package app.token;

import android.text.TextUtils;
import android.util.Log;

import com.lambdaworks.crypto.SCrypt;
import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.model.Account;

import time.ServerTime;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.lambdaworks.codec.Base64;

import otp.OtpMac;

import app.crypto.SimpleEncryption;

import totp.Base32;
import totp.DecodeException;
import totp.TimeStep;

public enum OtpGenerator
{
    INSTANCE;

    public final OtpMac mac;

    /**
     * A ServerTime that already exists is reused, so the mac works from the same server clock as
     * its other users.
     */
    private OtpGenerator()
    {
        VuMobileTokenApp app = VuMobileTokenApp.app;
        if (ServerTime.instance == null){
            ServerTime.instance = new ServerTime(app);
        }
        this.mac = new OtpMac(ServerTime.instance);
    }

    /**
     * Verify a password against a hash value.
     *
     * @param password
     *            The password to check. In order to avoid Java String storage
     *            issues, it is strongly recommended that whatever password
     *            storage you use, you null and overwrite the password memory as
     *            soon as possible. Avoid using Strings (which are immutable)
     *            where possible in your password storage.
     * @param hashedValue
     *            The stored hash value (including all the scrypt parameters) to
     *            check against.
     * @return true if the password matches the hashedValue, otherwise false.
     * @throws IllegalArgumentException
     *             on malformed hash values.
     * @throws IllegalStateException
     *             when UTF-8 or the scrypt algorithms are not supported.
     */
    public static boolean verifyScrypt(String password, String hashedValue)
    {
        try
        {
            // Expected form "$s0$params$salt$hash"; the leading "$" leaves parts[0] empty, which
            // is why five parts are required.
            String[] parts = hashedValue.split("\\$");
            if (parts.length != 5 || !parts[1].equals("s0"))
                throw new IllegalArgumentException("Invalid hashed value");
            // params packs log2(N) in bits 16 and up, r in bits 8-15 and p in bits 0-7; "70802"
            // gives N 128, r 8, p 2. Bad hex throws NumberFormatException, an
            // IllegalArgumentException.
            long params = Long.parseLong(parts[2], 16);
            byte[] salt = Base64.decode(parts[3].toCharArray());
            byte[] derived0 = Base64.decode(parts[4].toCharArray());
            int n = (int) Math.pow(2, (params >> 16 & 0xffff));
            int r = (int) (params >> 8 & 0xff);
            int p = (int) (params & 0xff);
            // The stored N, r, p and salt are used, so hashes made with other parameters still
            // verify.
            byte[] derived1 = SCrypt.scrypt(password.getBytes("UTF-8"), salt, n, r, p, 32);
            if (derived0.length != derived1.length)
                return false;
            // Every byte is compared and the differences ORed instead of stopping at the first
            // mismatch, so the time taken does not depend on where they differ.
            int answer = 0;
            for (int i = 0; i < derived0.length; ++i)
            {
                answer |= derived0[i] ^ derived1[i];
            }
            return answer == 0;
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("JVM doesn't support UTF-8?");
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("JVM doesn't support SHA1PRNG or HMAC_SHA256?");
        }
    }

    /**
     * crc must be the decimal CRC32 of method's bytes in the default charset; a non-numeric crc
     * throws NumberFormatException.
     */
    public static boolean verifyCrc(String crc, String method)
    {
        byte []data = method.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(data, 0, data.length);
        return checksum.getValue() == Long.parseLong(crc);
    }

    public static String decryptSeed(String cipherText, String key)
    {
        String seed;

        try
        {
            // Any failure, Errors included, is turned into an empty result and logged, so no
            // exception reaches the caller.
            seed = SimpleEncryption.decrypt(cipherText, key);
        }
        catch (Throwable e)
        {
            seed = "";
            Log.e(OtpGenerator.class.getName(), "Failed to decrypt seed");
        }
        return seed;
    }


    /**
     * Returns null for an empty password, a failed decryption, a checksum mismatch or a field
     * count other than 2 to 4; otherwise the fields after the checksum, in order.
     */
    public static String[] parseSeed (String seed, String password) {

        if (TextUtils.isEmpty(password)) {
            return null;
        }

        String parseSeed = decryptSeed(seed, password);

        // The pattern needs at least one letter, digit or whitespace character, so a failed
        // decryption ends here with null.
        if (!parseSeed.matches("[A-Za-z0-9\\s]+"))
            return null;

        String[] info = null;
        // Fields are split on single spaces; the first is always the checksum of the second.
        if (parseSeed.split(" ").length == 2)
        {
            String crc = parseSeed.split(" ")[0];
            String code = parseSeed.split(" ")[1];

            if (verifyCrc(crc, code))
            {
                info = new String[]{code};
            }
        }
        else if (parseSeed.split(" ").length == 3)
        {
            String crc = parseSeed.split(" ")[0];
            String code = parseSeed.split(" ")[1];
            String time = parseSeed.split(" ")[2];

            if (verifyCrc(crc, code))
            {
                info  = new String[]{code, time};
            }
        }
        else if (parseSeed.split(" ").length == 4)
        {
            String crc = parseSeed.split(" ")[0];
            String code = parseSeed.split(" ")[1];
            String time = parseSeed.split(" ")[2];
            String expires = parseSeed.split(" ")[3];

            if (verifyCrc(crc, code))
            {
                info = new String[]{code, time, expires};
            }
        }
        return info;
    }

    /**
     * Powers of ten used to truncate the code to the requested number of digits
     */
    public static final int[] POWERS_OF_TEN = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000,
            100000000
    };

    public static String generateTotp(byte[] access, long time, int digits)
    {
        if (digits < 6 || digits > 8)
            throw new IllegalArgumentException("Number of digits not within range: 6 <= digits <= 8");

        if (access == null || access.length == 0)
            throw new IllegalArgumentException("Shared secret shouldn't be null or empty");

        byte[] macres;
        // The counter is written big-endian in 8 bytes; time 0x0102 gives 00 00 00 00 00 00 01 02.
        byte[] timeBytes = new byte[8];
        timeBytes[7] = (byte) time;
        timeBytes[6] = (byte) (time >> 8);
        timeBytes[5] = (byte) (time >> 16);
        timeBytes[4] = (byte) (time >> 24);
        timeBytes[3] = (byte) (time >> 32);
        timeBytes[2] = (byte) (time >> 40);
        timeBytes[1] = (byte) (time >> 48);
        timeBytes[0] = (byte) (time >> 56);

        // HMAC-SHA1 of the big-endian time counter, keyed with the shared secret
        try
        {
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(new SecretKeySpec(access, "HmacSHA1"));
            macres = m.doFinal(timeBytes);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }

        // The low 4 bits of the last byte pick an offset 0 to 15, so bytes offset to offset + 3
        // always lie within the 20; the 0x7f mask keeps the number non-negative.
        int offset = macres[macres.length - 1] & 0xf;
        int truncatedHash = 0;
        truncatedHash = (macres[offset + 0] & 0x7f) << 24 |
                (macres[offset + 1] & 0xff) << 16 |
                (macres[offset + 2] & 0xff) << 8 | (macres[offset + 3] & 0xff);
        // Keeps the low decimal digits; 1234567 with 6 digits gives 234567.
        truncatedHash %= POWERS_OF_TEN[digits];

        StringBuilder code = new StringBuilder(Integer.toString(truncatedHash));
        // 4567 with 6 digits becomes "004567".
        while (code.length() < digits) // left-pad with zeros
            code.insert(0, "0");

        return code.toString();
    }


    /**
     * Hash a password, returning a String value suitable for storage in the
     * database.
     *
     * @param password
     *            The password to hash. In order to avoid Java String storage
     *            issues, it is strongly recommended that whatever password
     *            storage you use, you null and overwrite the password memory as
     *            soon as possible. Avoid using Strings (which are immutable)
     *            where possible in your password storage.
     * @return The password hasing result as a String. This value is not
     *         encrypted, and it contains the salt used to hash, so no other
     *         storage is required.
     */
    public static String hashPassword(String password)
    {
        try
        {
            byte[] salt = new byte[16];
            // 16 random salt bytes per call, so equal passwords give different stored strings.
            SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
            // N must stay 2 to the power written below; 16384 is 2^14, hence the 14 there.
            int N = 16384;
            int r = 8;
            int p = 2;
            byte[] hash = SCrypt.scrypt(password.getBytes("UTF-8"), salt, N, r, p, 32);
            StringBuilder sb = new StringBuilder((salt.length + hash.length) * 2);
            // log2(N) << 16 | r << 8 | p
            sb.append("$s0$").append(Long.toString(14 << 16 | r << 8 | p, 16)).append('$');
            sb.append(Base64.encode(salt)).append('$');
            sb.append(Base64.encode(hash));
            return sb.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("JVM doesn't support UTF-8?");
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("JVM doesn't support SHA1PRNG or HMAC_SHA256?");
        }
    }

    /**
     * Both branches use HMAC-SHA1; only the decoding of the secret differs. Returns null, after
     * logging, when decoding or key setup fails.
     */
    public static Mac createHmac(String access, boolean isVuAccount)
    {
        try
        {
            byte[] accessDecodedValue;
            String algorithm;
            if (isVuAccount)
            {
                accessDecodedValue = android.util.Base64.decode(access, android.util.Base64.DEFAULT);
                algorithm = "HMACSHA1";
            }
            else
            {
                accessDecodedValue = Base32.decode(access);
                algorithm = "HMACSHA1";
            }
            // Create the HMAC SHA1 object
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(accessDecodedValue, algorithm));
            return mac;
        }
        catch (DecodeException e)
        {
            Log.e(VuMobileTokenApp.app.getPackageName(), e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(VuMobileTokenApp.app.getPackageName(), e.getMessage());
        }
        catch (InvalidKeyException e)
        {
            Log.e(VuMobileTokenApp.app.getPackageName(), e.getMessage());
        }
        return null;
    }


    /**
     * Milliseconds until the current step ends: period 30 s and 65 000 ms now give step 3,
     * boundary 90 s, result 25 000.
     */
    public static long getTimeUntilNextCode(final Account account) {
        long currentTimeMillis = INSTANCE.mac.serverTime.nowMillis(account.getDomain());

        long nowSeconds = currentTimeMillis / 1000;
        long timeStep = INSTANCE.computeTimeStep(account, nowSeconds) + 1;
        long nextStepStartSeconds = (account.isVuAccount() ? INSTANCE.mac.timeStep.vuPeriod : INSTANCE.mac.timeStep.defaultPeriod) * timeStep;

        return  nextStepStartSeconds * 1000 - currentTimeMillis;
    }

    /**
     * Which period applies depends on isVuAccount, the same choice getTimeUntilNextCode makes.
     */
    public final long computeTimeStep(final Account account, long nowSeconds){

        long timeStep;
        if (account.isVuAccount())
        {
            TimeStep step = mac.timeStep;
            TimeStep.validateTime(nowSeconds);
            long elapsed = nowSeconds - 0L;
            long period = step.vuPeriod;
            // floor division, also for negative times
            timeStep = (elapsed < 0L ? elapsed - (period - 1L) : elapsed) / period;
        }
        else
        {
            TimeStep step = mac.timeStep;
            TimeStep.validateTime(nowSeconds);
            long elapsed = nowSeconds - 0L;
            long period = step.defaultPeriod;
            // floor division, also for negative times
            timeStep = (elapsed < 0L ? elapsed - (period - 1L) : elapsed) / period;
        }
        return timeStep;
    }

}
