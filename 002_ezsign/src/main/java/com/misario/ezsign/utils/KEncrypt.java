/*
 * Turns text into one self-contained Base64 string and back, using only a password. encryptData
 * draws a fresh salt and IV on each call, derives the AES key from the salt, and puts both in
 * front of the output; decryptData reads them back from the same offsets to derive the key again.
 * One instance holds its password for its whole life and serves any number of calls.
 */
package com.misario.ezsign.utils;

import com.misario.ezsign.KEzSignException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of text values such as token passwords and stored objects.
 * The key is derived from the password with PBKDF2 (HMAC-SHA256) and a random salt, and the data
 * is encrypted with AES-256 in GCM mode, so a wrong password fails the authentication tag.
 * The output is a single line of Base64: salt, IV, then ciphertext with its tag.
 */
public class KEncrypt {

    static final int SALT_LEN = 16;
    static final int IV_LEN = 12;
    static final int TAG_BITS = 128;
    static final int KEY_BITS = 256;
    static final int ITERATIONS = 10000;

    /**
     * Kept as a char array because PBEKeySpec takes one.
     */
    private final char[] m_password;

    public KEncrypt(String password) {
        m_password = password.toCharArray();
    }

    private SecretKeySpec deriveKey(byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // The same password and salt always give the same 32-byte key, which is why the salt
        // travels with the ciphertext; all iterations run again on every encrypt and decrypt call.
        byte[] keyBytes = factory.generateSecret(new PBEKeySpec(m_password, salt, ITERATIONS, KEY_BITS)).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Encrypts the text under the password.
     * @return One line of Base64 holding salt, IV and ciphertext
     */
    public String encryptData(String clearData) throws KEzSignException {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LEN];
            byte[] iv = new byte[IV_LEN];
            // A new random salt and IV on each call mean that encrypting the same text twice gives
            // different outputs.
            random.nextBytes(salt);
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encData = cipher.doFinal(clearData.getBytes(StandardCharsets.UTF_8));

            // Layout: 16 bytes of salt, 12 bytes of IV, then the ciphertext with its 16-byte tag;
            // a 5-byte text gives 49 bytes, which encode as 68 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SALT_LEN + IV_LEN + encData.length)
                    .put(salt).put(iv).put(encData).array());
        } catch (Exception e) {
            throw new KEzSignException("There was an error encrypting the data. " + e.getMessage());
        }
    }

    /**
     * Decrypts text made by encryptData with the same password.
     * @return The clear text, or null when the password is wrong or the data is not valid
     */
    public String decryptData(String encData) {
        try {
            // The basic decoder rejects line breaks inside the text and ends in null; trim only
            // removes whitespace around it.
            byte[] data = Base64.getDecoder().decode(encData.trim());
            // Anything shorter than salt plus IV cannot be split; a body shorter than the 16-byte
            // tag still reaches doFinal, fails there, and also ends in null.
            if (data.length < SALT_LEN + IV_LEN) {
                return null;
            }
            byte[] salt = new byte[SALT_LEN];
            byte[] iv = new byte[IV_LEN];
            ByteBuffer buffer = ByteBuffer.wrap(data).get(salt).get(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
            // The ciphertext is read in place from the position after the IV, so the body is not
            // copied out first.
            byte[] clearData = cipher.doFinal(data, buffer.position(), buffer.remaining());
            return new String(clearData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure, including a wrong password, a changed byte or a null argument, yields
            // null instead of an exception, so callers must check for null.
            return null;
        }
    }
}
