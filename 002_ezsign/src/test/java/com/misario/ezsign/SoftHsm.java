package com.misario.ezsign;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * SoftHSM2 tokens for the PKCS11 tests. Surefire points SOFTHSM2_CONF at target/softhsm2.conf;
 * the first call writes it with a new temporary token folder beside it and initialises every
 * token with softhsm2-util, before the library first loads in this JVM (SoftHSM reads its tokens
 * then).
 */
public class SoftHsm {

    public static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String PIN = "user-pin-1";
    /** MAIN is logged in; MODULE is only ever used with module protection, so no login succeeds on it. */
    public static final String MAIN = "ezsign", MODULE = "modprot";

    private static boolean ready;

    private static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
        Path dir = Files.createTempDirectory(conf.getParent(), "softhsm-tokens");
        Files.writeString(conf, "directories.tokendir = " + dir + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        for (String label : new String[] {MAIN, MODULE}) {
            Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label, "--so-pin", "so-pin-1", "--pin", PIN)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IllegalStateException("softhsm2-util failed: " + out);
            }
        }
        ready = true;
    }

    /** The index of the labelled token among the slots with a token, as pkcs11.slot takes it. */
    public static int slotIndex(String label) throws Exception {
        init();
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        args.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
        PKCS11 p11 = PKCS11.getInstance(LIB, "C_GetFunctionList", args, false);
        long[] slots = p11.C_GetSlotList(true);
        for (int i = 0; i < slots.length; i++) {
            if (new String(p11.C_GetTokenInfo(slots[i]).label).trim().equals(label)) {
                return i;
            }
        }
        throw new IllegalStateException("No token labelled " + label);
    }

    /** Adds channel.N on the labelled token, with the PIN as the token password. */
    public static Properties addChannel(Properties props, int n, String name, String type, String label, boolean moduleProtection) throws Exception {
        TestSupport.addChannel(props, n, name, type, "PKCS11", PIN);
        String p = "channel." + n + ".token.";
        props.setProperty(p + "pkcs11.library", LIB);
        props.setProperty(p + "pkcs11.slot", String.valueOf(slotIndex(label)));
        props.setProperty(p + "useModuleProtection", String.valueOf(moduleProtection));
        return props;
    }
}
