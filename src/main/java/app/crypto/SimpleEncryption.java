/*
 * Turns text into a self-contained Base64 string and back with a passphrase. Each encrypt draws a
 * fresh random salt and IV, and decrypt reads both back from the front of its input, so the
 * passphrase is all the two calls must share.
 */
package app.crypto;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The seed and payload cipher shared with the token server: PBKDF2-SHA1 (10000 rounds, 256 bits)
 * over the key's UTF-8 bytes, AES-GCM with a 128-bit tag; out = Base64 (no wrap) of
 * salt(16) || iv(12) || ciphertext+tag. A wrong key or damaged text throws.
 */
public class SimpleEncryption {

    public static String encrypt(String plain, String key) throws Exception {
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(128, iv));
        byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The 28 extra bytes are the salt plus the IV (16 + 12). For example, 6 bytes of text give
        // 22 bytes of ciphertext with tag, a 50-byte buffer and a 68-character Base64 string.
        return Base64.encodeToString(ByteBuffer.allocate(28 + ct.length).put(salt).put(iv).put(ct).array(), Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The offsets mirror encrypt's layout: salt at 0..15, IV at 16..27, ciphertext and tag
        // from 28 on. Input under 28 bytes throws before any decryption.
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(key, java.util.Arrays.copyOfRange(data, 0, 16)),
                new GCMParameterSpec(128, data, 16, 12));
        return new String(cipher.doFinal(data, 28, data.length - 28), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec deriveKey(String key, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, 10000, 256);
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
    }
}
