/*
 * Tests SYM channels: labelled AES keys are created, listed, deleted and used to encrypt and
 * decrypt. Each check is repeated on a fresh KEzSign over the same properties to show that keys
 * persist in the store. Encryption picks a key by label or falls back to the channel's
 * defaultKeyLabel.
 */
package com.misario.ezsign;

import static com.misario.ezsign.EzSignStartTest.assertFails;
import static com.misario.ezsign.TestSupport.MASTER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.misario.ezsign.tokens.objects.KObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * SYM channels on SOFTWARE tokens: AES keys and encryption.
 */
public class EzSignSymTest {

    /**
     * Maps each key's label to its size in bits. The list is untyped, so each entry is cast to
     * KObject.
     */
    static Map<String, Integer> aesKeys(KEzSign ez) throws Exception {
        Map<String, Integer> keys = new HashMap<>();
        for (Object o : ez.getAvailableAesKeys("SYM")) {
            keys.put(((KObject) o).objectId(), ((KObject) o).getAesKeySize());
        }
        return keys;
    }

    @Test
    public void generatesListsAndDeletesAesKeys() throws Exception {
        Properties p = TestSupport.addChannel(TestSupport.newProps(), 1, "SYM", "SYM", "SOFTWARE", "token-pw");
        KEzSign ez = new KEzSign(p, MASTER, 1);
        ez.generateAesKey("SYM", 256, "main");
        ez.generateAesKey("SYM", 192, "second");
        ez.generateAesKey("SYM", 128, "third");
        // A fresh instance lists all three keys with their sizes, so they were stored.
        assertEquals(Map.of("main", 256, "second", 192, "third", 128), aesKeys(new KEzSign(p, MASTER, 1)));

        ez.deleteAesKey("SYM", "second");
        assertEquals(Map.of("main", 256, "third", 128), aesKeys(ez));
        // The deletion also persists.
        assertEquals(Map.of("main", 256, "third", 128), aesKeys(new KEzSign(p, MASTER, 1)));

        assertFails(KEzSignException.class, "Key label cannot be empty", () -> ez.generateAesKey("SYM", 256, ""));
        // Only 128, 192 and 256 bits are accepted.
        assertFails(KEzSignException.class, "Key size can only be either 128, 192 or 256.  Value passed was: 100",
                () -> ez.generateAesKey("SYM", 100, "odd"));
        // Labels are unique within the channel, even when the size differs.
        assertFails(KEzSignException.class, "Could not create a key with label 'main' as this key already exists",
                () -> ez.generateAesKey("SYM", 128, "main"));
        // PKI operations are refused on a SYM channel.
        assertFails(KEzSignException.class, "Channel SYM is not a PKI channel. Generate Key Pair cannot be called",
                () -> ez.generateKeyPair("SYM"));
    }

    @Test
    public void deletesAesKeyWhoseLabelHasAColon() throws Exception {
        Properties p = TestSupport.addChannel(TestSupport.newProps(), 1, "SYM", "SYM", "SOFTWARE", "token-pw");
        KEzSign ez = new KEzSign(p, MASTER, 1);
        // A label containing a colon can be created and deleted.
        ez.generateAesKey("SYM", 128, "team:one");
        ez.deleteAesKey("SYM", "team:one");
        assertEquals(Map.of(), aesKeys(new KEzSign(p, MASTER, 1)));
    }

    @Test
    public void encryptsAndDecrypts() throws Exception {
        Properties p = TestSupport.addChannel(TestSupport.newProps(), 1, "SYM", "SYM", "SOFTWARE", "token-pw");
        // Names the key used when no label is given.
        p.setProperty("channel.1.defaultKeyLabel", "main");
        KEzSign ez = new KEzSign(p, MASTER, 1);
        ez.generateAesKey("SYM", 256, "main");
        ez.generateAesKey("SYM", 128, "other");
        byte[] clear = "some clear data for the AES key".getBytes(StandardCharsets.UTF_8);

        byte[] byLabel = ez.encryptData("t", "SYM", "other", clear);
        // A null label falls back to main, the defaultKeyLabel.
        byte[] byDefault = ez.encryptData("t", "SYM", null, clear);
        // IV then whole blocks of ciphertext
        assertEquals(16 + 32, byLabel.length);
        // ISO-8859-1 maps each byte to one char, so the substring search checks raw bytes for
        // leaked plain text.
        assertFalse(new String(byLabel, StandardCharsets.ISO_8859_1).contains("clear data"));
        KEzSign again = new KEzSign(p, MASTER, 1);
        assertArrayEquals(clear, again.decryptData("t", "SYM", "other", byLabel));
        // Decrypting with main confirms that the default encryption used main.
        assertArrayEquals(clear, again.decryptData("t", "SYM", "main", byDefault));
        // An empty label also falls back to the default key.
        assertArrayEquals(clear, again.decryptData("t", "SYM", "", ez.encryptData("t", "SYM", "main", clear)));

        // An unknown label fails with KEncipherException for both encryption and decryption.
        assertFails(KEncipherException.class, "There is no key in channel SYM with the ID: nope",
                () -> ez.encryptData("t", "SYM", "nope", clear));
        assertFails(KEncipherException.class, "There is no key in channel SYM with the ID: nope",
                () -> ez.decryptData("t", "SYM", "nope", byLabel));
    }
}
