/*
 * Decodes by shifting each 5-bit symbol value into an int and emitting a byte whenever at least 8
 * bits are pending.
 */
package totp;

/**
 * RFC 4648 Base32 (A-Z, 2-7), case-insensitive; spaces, hyphens and "=" padding are skipped, any
 * other character throws DecodeException.
 */
public class Base32 {

    public static byte[] decode(String encoded) throws DecodeException {
        String s = encoded.replaceAll("[\\s\\-=]", "").toUpperCase();
        // Only whole bytes are kept: 32 symbols give 20 bytes and 16 symbols give 10, and trailing
        // bits under 8 are dropped.
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (char c : s.toCharArray()) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (v < 0) {
                throw new DecodeException("Illegal character: " + c);
            }
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                // At most 12 bits are ever read, so older bits shifted out of the int do no harm.
                // For example, values 12 then 24 give 408 with 10 bits pending, which emits 408 >>
                // 2 = 102.
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
