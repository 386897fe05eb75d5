package com.misario.ca;

import com.misario.ca.keystores.KPkcs11KeyStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * SoftHSM2 tokens for the PKCS11 keystore tests. Surefire points SOFTHSM2_CONF at
 * target/softhsm2.conf; the first call writes it with a new temporary token folder beside it and
 * initialises every token with softhsm2-util, before the library first loads in this JVM (SoftHSM
 * reads its tokens then).
 */
public class SoftHsm {

    public static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String PIN = "user-pin-1";
    /** CA is logged in; MODULE is only ever used with module protection, so no login succeeds on it. */
    public static final String CA = "ca", MODULE = "modprot";

    private static boolean ready;

    private static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
        Path dir = Files.createTempDirectory(conf.getParent(), "softhsm-tokens");
        Files.writeString(conf, "directories.tokendir = " + dir + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        for (String label : new String[] {CA, MODULE}) {
            Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label, "--so-pin", "so-pin-1", "--pin", PIN)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IllegalStateException("softhsm2-util failed: " + out);
            }
        }
        ready = true;
    }

    /** A KPkcs11KeyStore on the labelled token (its index among the slots with a token). */
    public static KPkcs11KeyStore keyStore(String label, String password, boolean moduleProtection) throws Exception {
        init();
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        args.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
        PKCS11 p11 = PKCS11.getInstance(LIB, "C_GetFunctionList", args, false);
        long[] slots = p11.C_GetSlotList(true);
        for (int i = 0; i < slots.length; i++) {
            if (new String(p11.C_GetTokenInfo(slots[i]).label).trim().equals(label)) {
                return new KPkcs11KeyStore(password, LIB, i, moduleProtection, "Generic");
            }
        }
        throw new IllegalStateException("No token labelled " + label);
    }
}
