/*
 * Checks OtpGenerator and its OtpMac against RFC values computed here by rfc6238. The checks cover
 * the per-domain server clock offset, the 30 s and 40 s step lengths and a refused Base32 secret.
 * They also cover parseSeed's encrypted checksum-plus-fields format and the scrypt PIN hash.
 * Robolectric supplies the Android context that ServerTime's preferences need.
 */
package app.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.SimpleEncryption;
import otp.OtpException;
import time.ServerTime;

@RunWith(RobolectricTestRunner.class)
public class OtpGeneratorTest {

    /**
     * These are the published RFC 4226 and 6238 test-vector bytes; the expected codes below hold
     * only for this secret.
     */
    private static final byte[] RFC_SECRET = "12345678901234567890".getBytes();
    // Base32 of "12345678901234567890"
    private static final String RFC_SECRET_B32 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /** RFC 6238 SHA-1 code computed here, independently of the app. */
    private static String rfc6238(long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(RFC_SECRET, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // h[19] is the last byte of the 20-byte SHA-1 output.
        int o = h[19] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // %06d keeps leading zeros, so the result matches the zero-padded text that the app
        // produces.
        return String.format("%06d", bin % 1000000);
    }

    private static Account otpauthAccount(AccountType type, String domain) {
        Account account = new Account();
        account.setId(77);
        account.setName("alice@example.org");
        account.setSeed(RFC_SECRET_B32);
        account.setType(type);
        account.setDigits(6);
        account.setPeriod(30000L);
        account.setDomain(domain);
        return account;
    }

    @Test
    public void generateTotpGivesRfc4226Values() {
        String[] expected = {"755224", "287082", "359152", "969429", "338314",
                "254676", "287922", "162583", "399871", "520489"};
        for (int counter = 0; counter < expected.length; counter++) {
            // Counters 0 to 9 with 6 digits must give the RFC 4226 appendix values in order.
            assertEquals(expected[counter], OtpGenerator.generateTotp(RFC_SECRET, counter, 6));
        }
        // digits above 6 (accepted from otpauth URIs) work too: RFC 6238, T = 59 s
        assertEquals("94287082", OtpGenerator.generateTotp(RFC_SECRET, 1, 8));
    }

    @Test
    public void otpauthTotpUsesThirtySecondStepsOfTheServerClock() throws Exception {
        OtpGenerator generator = OtpGenerator.INSTANCE;
        // before and after bracket the call, so a step boundary crossed during generation still
        // passes.
        long before = System.currentTimeMillis() / 1000 / 30;
        String code = generator.mac.generateOtp(otpauthAccount(AccountType.TOTP, "https://otp.test"));
        long after = System.currentTimeMillis() / 1000 / 30;
        assertTrue(code.equals(rfc6238(before)) || code.equals(rfc6238(after)));

        // a domain whose server runs 10 minutes ahead: 20 steps later
        ServerTime.getTotpClock(null).setTimeCorrectionSeconds(600, "https://ahead.test");
        // An offset of 600 s is 600 / 30 = 20 steps ahead of the device clock.
        before = System.currentTimeMillis() / 1000 / 30 + 20;
        code = generator.mac.generateOtp(otpauthAccount(AccountType.TOTP, "https://ahead.test"));
        after = System.currentTimeMillis() / 1000 / 30 + 20;
        assertTrue(code.equals(rfc6238(before)) || code.equals(rfc6238(after)));

        // server (Vu) accounts step every 40 s, otpauth ones every 30 s
        Account vu = otpauthAccount(AccountType.TOTP, "https://otp.test");
        vu.setVuAccount(true);
        // 400 / 40 = 10 for a Vu account; 400 / 30 rounds down to 13 for an otpauth one.
        assertEquals(10, generator.computeTimeStep(vu, 400));
        assertEquals(13, generator.computeTimeStep(otpauthAccount(AccountType.TOTP, null), 400));
        long left = OtpGenerator.getTimeUntilNextCode(vu);
        // The time left is in milliseconds and lies within one 40 s period.
        assertTrue(left > 0 && left <= 40000);
    }

    @Test
    public void illegalBase32SecretGivesNoCode() {
        Account account = otpauthAccount(AccountType.TOTP, null);
        // Only '!' lies outside the Base32 alphabet, and the hyphens are skipped; generateOtp must
        // still end in OtpException.
        account.setSeed("NOT-BASE32-!");
        try {
            OtpGenerator.INSTANCE.mac.generateOtp(account);
            fail("expected OtpException");
        } catch (OtpException expected) {
            // MainActivity turns this into an empty code
        }
    }

    @Test
    public void parseSeedOpensTheCipherOnlyWithItsKey() throws Exception {
        String seed = "JBSWY3DPEHPK3PXPJBSW";
        CRC32 crc = new CRC32();
        // The checksum covers the seed alone: the HOTP plaintext below carries an extra field and
        // still parses with the same value.
        crc.update(seed.getBytes());

        // Plaintext format is "<crc32> <seed> [fields…]", encrypted under the PIN.
        String cipher = SimpleEncryption.encrypt(crc.getValue() + " " + seed, "1234");
        assertTrue(cipher.matches("[A-Za-z0-9+/=]+"));
        // parseSeed drops the checksum and returns the remaining space-separated fields.
        assertArrayEquals(new String[]{seed}, OtpGenerator.parseSeed(cipher, "1234"));
        assertNull(OtpGenerator.parseSeed(cipher, "4321"));
        assertNull(OtpGenerator.parseSeed(cipher, ""));

        // HOTP and SYNC plaintexts carry more fields; a wrong checksum is refused
        String hotp = SimpleEncryption.encrypt(crc.getValue() + " " + seed + " 42", "1234");
        assertArrayEquals(new String[]{seed, "42"}, OtpGenerator.parseSeed(hotp, "1234"));
        // The checksum 12345 does not match the seed, so the whole plaintext is refused even under
        // the right PIN.
        String bad = SimpleEncryption.encrypt("12345 " + seed + " 00012345 syncuser42", "1234");
        assertNull(OtpGenerator.parseSeed(bad, "1234"));
    }

    @Test
    public void hashedPinVerifiesOnlyForThatPin() {
        String hash = OtpGenerator.hashPassword("2580");
        assertTrue(hash.startsWith("$s0$e0802$")); // N = 2^14, r = 8, p = 2
        assertTrue(OtpGenerator.verifyScrypt("2580", hash));
        assertFalse(OtpGenerator.verifyScrypt("2581", hash));
    }
}
