package com.misario.ezsign.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.misario.ezsign.KEzSign;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.TestSupport;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.stubs.hsm9000.Hsm9000Server;

import java.net.ServerSocket;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HSM9000 channels against the stand-in HSM on loopback, for each request layout the token has:
 * key block or variant LMK, each with the default LMK and with lmkId 1.
 */
public class KHsm9000TokenTest {

    private static final String[] LAYOUTS = {"KEYBLOCK", "KEYBLOCK-LMK1", "VARIANT", "VARIANT-LMK1"};
    private static Hsm9000Server hsm;

    @BeforeClass
    public static void startHsm() throws Exception {
        hsm = new Hsm9000Server(6);
    }

    @AfterClass
    public static void stopHsm() throws Exception {
        hsm.close();
    }

    private static void addHsmChannel(Properties props, int n, String name, boolean variant, String lmkId, int port) throws Exception {
        TestSupport.addChannel(props, n, name, "PKI", "HSM9000", "hsm-pass");
        String p = "channel." + n + ".token.hsm9000.";
        props.setProperty(p + "ipAddress", "127.0.0.1");
        props.setProperty(p + "port", Integer.toString(port));
        props.setProperty(p + "headerLen", "6");
        props.setProperty(p + "timeoutMs", "5000");
        props.setProperty(p + "useVariantLmk", Boolean.toString(variant));
        if (lmkId != null) {
            props.setProperty(p + "lmkId", lmkId);
        }
    }

    /** RAW channels 1-4 in the four layouts, then a PKCS7 channel "P7". */
    private static KEzSign newEzSign() throws Exception {
        Properties props = TestSupport.newProps();
        for (int i = 0; i < LAYOUTS.length; i++) {
            addHsmChannel(props, i + 1, LAYOUTS[i], i >= 2, i % 2 == 1 ? "1" : null, hsm.getPort());
            props.setProperty("channel." + (i + 1) + ".signature.type", "RAW");
        }
        addHsmChannel(props, 5, "P7", true, "1", hsm.getPort());
        return new KEzSign(props, TestSupport.MASTER, 1);
    }

    private static PKCS10CertificationRequest csr(String pem) throws Exception {
        return new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
    }

    @Test
    public void generateKeyPairInEachLayout() throws Exception {
        KEzSign ez = newEzSign();
        for (String ch : LAYOUTS) {
            RSAPublicKey pub = (RSAPublicKey) ez.generateKeyPair(ch).getPublicKey();
            assertEquals(ch, 2048, pub.getModulus().bitLength());
        }
    }

    @Test
    public void csrSignatureVerifiesInEachLayout() throws Exception {
        KEzSign ez = newEzSign();
        for (String ch : LAYOUTS) {
            EzKeyPairAndCsr kc = ez.generateKeyPairAndCsr(ch, "CN=HSM " + ch + ",O=Test", Arrays.asList("DNS:hsm.example", "EMAIL:a@hsm.example"));
            PKCS10CertificationRequest req = csr(kc.getB64CsrData());
            assertTrue(ch, req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
            assertTrue(Arrays.equals(kc.getEzKeyPair().getPublicKey().getEncoded(), req.getSubjectPublicKeyInfo().getEncoded()));
            assertEquals(1, req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).length);
        }
        PKCS10CertificationRequest req = csr(ez.generateCsr("P7", "CN=HSM 1024", 1024));
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
    }

    @Test
    public void keyPairReplyInSeveralSegments() throws Exception {
        // a 3072-bit key pair of a few KB comes back from the HSM in several TCP segments
        PKCS10CertificationRequest req = csr(newEzSign().generateCsr(LAYOUTS[0], "CN=HSM 3072", 3072));
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
    }

    @Test
    public void signRawInEachLayoutAndPkcs7() throws Exception {
        KEzSign ez = newEzSign();
        TestSupport.TestCa ca = new TestSupport.TestCa("CN=HSM Test CA");
        byte[] data = "data signed on the HSM".getBytes("UTF-8");
        for (String ch : new String[] {LAYOUTS[0], LAYOUTS[1], LAYOUTS[2], LAYOUTS[3], "P7"}) {
            EzKeyPairAndCsr kc = ez.generateKeyPairAndCsr(ch, "CN=Signer " + ch, null);
            X509Certificate cert = ca.issue(kc.getB64CsrData());
            ez.importCertificate(ch, ca.cert);
            ez.importCertificate(ch, cert);
            ez.setAsSigningCertificate(ch, cert);
            byte[] sig = ez.signData("t1", ch, data, false);
            if (ch.equals("P7")) {
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(data), sig);
                SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
                assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            } else {
                Signature v = Signature.getInstance("SHA256withRSA");
                v.initVerify(cert);
                v.update(data);
                assertTrue(ch, v.verify(sig));
                // with the key object and hash given by the caller
                byte[] sig384 = ez.signData("t2", ch, data, false, kc.getEzKeyPair().getKeyPair().getPrivate(), KAlgorithmUtils.SHA384);
                v = Signature.getInstance("SHA384withRSA");
                v.initVerify(cert);
                v.update(data);
                assertTrue(ch, v.verify(sig384));
            }
        }
    }

    @Test
    public void signAndHashPkcs1InEachLayout() throws Exception {
        Properties props = TestSupport.newProps();
        for (int i = 0; i < LAYOUTS.length; i++) {
            addHsmChannel(props, i + 1, LAYOUTS[i], i >= 2, i % 2 == 1 ? "1" : null, hsm.getPort());
        }
        byte[] data = "data hashed on the HSM".getBytes("UTF-8");
        for (int n = 1; n <= LAYOUTS.length; n++) {
            KHsm9000Token token = new KHsm9000Token(props, n, TestSupport.MASTER);
            KKeyPair kp = token.generateRsaKeyPair(2048, "hash-" + n);
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(token.getPublicKey(kp.getPublic()));
            v.update(data);
            assertTrue(LAYOUTS[n - 1], v.verify(token.signAndHashDataPkcs1(data, kp.getPrivate(), KAlgorithmUtils.SHA256)));
        }
    }

    @Test
    public void randomBytesAndTokenPassword() throws Exception {
        KEzSign ez = newEzSign();
        byte[] r1 = ez.generateRandom("t", LAYOUTS[0], 32);
        byte[] r2 = ez.generateRandom("t", LAYOUTS[0], 256);
        assertEquals(32, r1.length);
        assertEquals(256, r2.length);
        assertFalse(Arrays.equals(r1, Arrays.copyOf(r2, 32)));

        ez.checkTokenPassword(LAYOUTS[2], "hsm-pass");
        try {
            ez.checkTokenPassword(LAYOUTS[2], "wrong");
            fail();
        } catch (KEzSignException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The password provided did not verify against the token"));
        }
    }

    @Test
    public void ecKeyUnreachableHsmAndMissingLmk() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Properties props = TestSupport.newProps();
        addHsmChannel(props, 1, "EC", false, null, hsm.getPort());
        props.setProperty("channel.1.signature.algorithm", "ECDSA");
        addHsmChannel(props, 2, "DOWN", false, null, closedPort);
        addHsmChannel(props, 3, "LMK7", true, "7", hsm.getPort());
        KEzSign ez = new KEzSign(props, TestSupport.MASTER, 1);

        assertError(() -> ez.generateKeyPair("EC"), "generateEcKeyPair has not been implemented for this token type");
        assertError(() -> ez.generateRandom("t", "DOWN", 16), "Failed to connect to HSM 9000 at IP Address/server: 127.0.0.1 port: " + closedPort);
        assertError(() -> ez.generateKeyPair("LMK7"), "13: LMK error");
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void assertError(Call call, String expected) {
        try {
            call.run();
            fail("expected: " + expected);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }
}
