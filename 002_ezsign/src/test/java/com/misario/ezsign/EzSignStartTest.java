/*
 * Tests how KEzSign starts from properties or a file, reloads, rejects bad configuration, finds
 * channels, writes logs, makes random bytes and checks token passwords. store writes properties to
 * a file, so a test can change them and reload the same path. assertFails checks both the
 * exception type and part of its message, and the PKI and SYM test classes import it too.
 */
package com.misario.ezsign;

import static com.misario.ezsign.TestSupport.MASTER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.misario.ezsign.channels.KChannel;
import com.misario.ezsign.channels.KPkiChannel;
import com.misario.ezsign.channels.KSymmetricChannel;
import com.misario.ezsign.log.KSigLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

/**
 * Starting KEzSign on SOFTWARE tokens: loading, logging, channel lookups, random bytes and the token
 * password.
 */
public class EzSignStartTest {

    /**
     * One PKI and one SYM channel, both on SOFTWARE tokens that use the same password.
     */
    static Properties twoChannels() throws Exception {
        Properties p = TestSupport.addChannel(TestSupport.newProps(), 1, "PKI", "PKI", "SOFTWARE", "token-pw");
        return TestSupport.addChannel(p, 2, "SYM", "SYM", "SOFTWARE", "token-pw");
    }

    /**
     * Creates a temporary file when f is null. Otherwise it overwrites f in place, which is what
     * reload needs.
     */
    static File store(Properties p, File f) throws Exception {
        if (f == null) {
            f = File.createTempFile("ezsign", ".properties");
            f.deleteOnExit();
        }
        try (OutputStream os = new FileOutputStream(f)) {
            p.store(os, null);
        }
        return f;
    }

    /**
     * Passes when call throws the given type and its message contains text. The message is also
     * shown when the check fails.
     */
    static void assertFails(Class<? extends Exception> type, String text, org.junit.function.ThrowingRunnable call) {
        String msg = assertThrows(type, call).getMessage();
        assertTrue(msg, msg.contains(text));
    }

    @Test
    public void startsFromFileAndReloads() throws Exception {
        Properties p = TestSupport.addChannel(twoChannels(), 3, "OFF", "PKI", "SOFTWARE", "token-pw");
        // A disabled channel is still listed by getAllChannels.
        p.setProperty("channel.3.enabled", "false");
        File f = store(p, null);
        KEzSign ez = new KEzSign(f.getPath(), MASTER, 7);
        assertEquals(Set.of("PKI", "SYM", "OFF"), new HashSet<>(ez.getAllChannels()));
        assertTrue(ez.getChannel("PKI", KChannel.TYPE_PKI, "test") instanceof KPkiChannel);
        assertTrue(ez.getChannel("SYM", KChannel.TYPE_SYM, "test") instanceof KSymmetricChannel);
        // loadProperties reads the file back without changing the running configuration.
        assertEquals(p.getProperty("keyStoreDir"), ez.loadProperties(f.getPath()).getProperty("keyStoreDir"));

        // objects made before a reload are read back from the store
        ez.generateKeyPair("PKI");
        TestSupport.addChannel(p, 4, "NEW", "PKI", "SOFTWARE", "token-pw");
        // Changing the key size in the file takes effect only after reload.
        p.setProperty("channel.1.signature.keySize", "3072");
        store(p, f);
        ez.reload();
        assertEquals(Set.of("PKI", "SYM", "NEW", "OFF"), new HashSet<>(ez.getAllChannels()));
        // The one key pair made before the reload is read back from the store as two objects, a
        // private key and a public key.
        assertEquals(2, ez.getAllObjects("PKI").size());
        assertEquals(3072, ((java.security.interfaces.RSAPublicKey) ez.generateKeyPair("PKI").getPublicKey()).getModulus().bitLength());

        Properties one = TestSupport.addChannel(new Properties(), 1, "ONE", "PKI", "SOFTWARE", "token-pw");
        // The new file needs a keyStoreDir, or startup fails with an empty-value error.
        one.setProperty("keyStoreDir", p.getProperty("keyStoreDir"));
        // Replaces the whole channel set, so channels missing from the new file disappear.
        ez.reloadProperties(store(one, null).getPath(), MASTER);
        assertEquals(Set.of("ONE"), new HashSet<>(ez.getAllChannels()));

        assertFails(KEzSignException.class, "does not exist!", () -> ez.loadProperties(f.getPath() + ".missing"));
    }

    @Test
    public void startMistakes() throws Exception {
        assertFails(KEzSignException.class, "The value provided for keyStoreDir is empty", () -> new KEzSign(new Properties(), MASTER, 1));
        Properties p = twoChannels();
        // The directory must already exist, since a missing subdirectory is rejected.
        p.setProperty("keyStoreDir", p.getProperty("keyStoreDir") + "/missing");
        assertFails(KEzSignException.class, "is not a valid path", () -> new KEzSign(p, MASTER, 1));
        Properties foo = TestSupport.addChannel(TestSupport.newProps(), 1, "X", "PKI", "FOO", "token-pw");
        assertFails(KEzSignException.class, "The token type specified FOO is not recognised", () -> new KEzSign(foo, MASTER, 1));
        // Token passwords are decrypted with the second constructor argument, so a different value
        // fails for the first channel.
        assertFails(KEzSignException.class, "There was an error decrypting the token password for channel 1",
                () -> new KEzSign(twoChannels(), "wrong-master", 1));
    }

    @Test
    public void channelLookupMistakes() throws Exception {
        Properties p = TestSupport.addChannel(twoChannels(), 3, "OFF", "PKI", "SOFTWARE", "token-pw");
        p.setProperty("channel.3.enabled", "false");
        KEzSign ez = new KEzSign(p, MASTER, 1);
        assertTrue(ez.getAllChannels().contains("OFF"));
        assertFails(KEzSignException.class, "The supplied channel name was empty.", () -> ez.getAllCertificates(""));
        assertFails(KEzSignException.class, "NOPE does not exist or has been disabled", () -> ez.getAllObjects("NOPE"));
        // A disabled channel can be looked up by name but refuses operations.
        assertFails(KEzSignException.class, "OFF is disabled.  Set enabled=true", () -> ez.getAvailableSigningCertificates("OFF"));
    }

    @Test
    public void logsToFileAtTheLevelSet() throws Exception {
        KEzSign ez = new KEzSign(twoChannels(), MASTER, 1);
        File log = File.createTempFile("ezsign", ".log");
        log.deleteOnExit();
        try {
            ez.setLogLevel(KSigLog.LOGLEVEL_ERROR_WARNING_EVENT);
            // Turns on file logging to the temp file.
            ez.setLogLocation(false, true, log.getPath());
            ez.generateRandom("trans-1", "PKI", 8);
            ez.setLogLevel(KSigLog.LOGLEVEL_ERROR_ONLY);
            ez.generateRandom("trans-2", "PKI", 9);
        } finally {
            // Restored in finally so that later tests do not keep logging to the file.
            ez.setLogLocation(true, false, "");
        }
        String text = Files.readString(log.toPath());
        // The logged line is T followed by the transaction id, then the channel and the message,
        // separated by commas.
        assertTrue(text, text.contains("Ttrans-1,PKI,Generating 8 random bytes"));
        // At the error-only level, the second request's event is not written.
        assertFalse(text, text.contains("Generating 9 random bytes"));
    }

    @Test
    public void randomBytesAndTokenPassword() throws Exception {
        KEzSign ez = new KEzSign(twoChannels(), MASTER, 1);
        byte[] a = ez.generateRandom("t", "PKI", 32);
        byte[] b = ez.generateRandom("t", "SYM", 32);
        assertEquals(32, a.length);
        assertFalse(java.util.Arrays.equals(a, b));
        // Asking for zero bytes yields an empty array rather than an error.
        assertArrayEquals(new byte[0], ez.generateRandom("t", "PKI", 0));

        ez.checkTokenPassword("PKI", "token-pw");
        ez.checkTokenPassword("SYM", "token-pw");
        // The password check is case-sensitive.
        assertFails(KEzSignException.class, "Password verification failed. The password provided did not verify against the token.",
                () -> ez.checkTokenPassword("PKI", "Token-pw"));
    }
}
