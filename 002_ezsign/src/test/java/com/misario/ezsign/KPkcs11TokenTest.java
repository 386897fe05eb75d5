package com.misario.ezsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.misario.ezsign.tokens.KPkcs11Token;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.tokens.pkcs11.KAwsCloudHsmTemplates;
import com.misario.ezsign.tokens.pkcs11.KGenericTemplates;
import com.misario.ezsign.tokens.pkcs11.KLunaTemplates;
import com.misario.ezsign.tokens.pkcs11.KNCipherTemplates;
import com.misario.ezsign.tokens.pkcs11.KSupportedHsm;
import com.misario.ezsign.tokens.pkcs11.KUtimacoTemplates;
import com.misario.ezsign.tokens.pkcs11.KYubiHsmTemplates;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;

/** KEzSign on PKCS11 channels, on SoftHSM2 tokens (see SoftHsm). */
public class KPkcs11TokenTest {

    static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);
    static final boolean[] MODULE_PROTECTION = {false, true};

    /** An RSA PKCS7 channel and an ECDSA RAW channel on the token that module protection picks. */
    static KEzSign pkiChannels(boolean moduleProtection) throws Exception {
        String label = moduleProtection ? SoftHsm.MODULE : SoftHsm.MAIN;
        Properties props = SoftHsm.addChannel(TestSupport.newProps(), 1, "RSA7", "PKI", label, moduleProtection);
        SoftHsm.addChannel(props, 2, "ECRAW", "PKI", label, moduleProtection);
        props.setProperty("channel.2.signature.algorithm", "ECDSA");
        props.setProperty("channel.2.signature.type", "RAW");
        return new KEzSign(props, TestSupport.MASTER, 1);
    }

    static PKCS10CertificationRequest verifiedCsr(String pem) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(csr.getSubjectPublicKeyInfo())));
        return csr;
    }

    static void verifyRaw(String alg, PublicKey key, byte[] signature) throws Exception {
        Signature v = Signature.getInstance(alg);
        v.initVerify(key);
        v.update(DATA);
        assertTrue(v.verify(signature));
    }

    @Test
    public void keyPairsCsrsSignaturesAndRandom() throws Exception {
        for (boolean mp : MODULE_PROTECTION) {
            KEzSign ez = pkiChannels(mp);
            assertEquals(2048, ((RSAPublicKey) ez.generateKeyPair("RSA7").getPublicKey()).getModulus().bitLength());
            assertEquals(256, ((ECPublicKey) ez.generateKeyPair("ECRAW").getPublicKey()).getParams().getOrder().bitLength());

            assertTrue(verifiedCsr(ez.generateCsr("RSA7", "CN=one")).getSubject().toString().contains("CN=one"));
            assertEquals("2: two.example", GeneralNames.fromExtensions(verifiedCsr(ez.generateCsr("ECRAW", "CN=two", List.of("DNS:two.example")))
                    .getRequestedExtensions(), Extension.subjectAlternativeName).getNames()[0].toString());
            assertEquals(3072, ((RSAPublicKey) new JcaPKCS10CertificationRequest(
                    verifiedCsr(ez.generateCsr("RSA7", "CN=three", 3072))).getPublicKey()).getModulus().bitLength());

            // PKCS7: the token's key signs, Bouncy Castle verifies the CMS signature with the issued certificate
            TestSupport.TestCa ca = new TestSupport.TestCa("CN=PKCS11 Test CA");
            EzKeyPairAndCsr rsa = ez.generateKeyPairAndCsr("RSA7", "CN=rsa signer", null);
            X509Certificate rsaCert = ca.issue(rsa.getB64CsrData());
            ez.importCertificate("RSA7", ca.cert);
            ez.importCertificate("RSA7", rsaCert);
            ez.setAsSigningCertificate("RSA7", rsaCert);
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DATA), ez.signData("t", "RSA7", DATA, false));
            assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(rsaCert)));

            // RAW: ECDSA over SHA-256, through the signing certificate and with an explicit key and hash
            EzKeyPairAndCsr ec = ez.generateKeyPairAndCsr("ECRAW", "CN=ec signer", null);
            X509Certificate ecCert = ca.issue(ec.getB64CsrData());
            ez.importCertificate("ECRAW", ecCert);
            ez.setAsSigningCertificate("ECRAW", ecCert);
            verifyRaw("SHA256withECDSA", ecCert.getPublicKey(), ez.signData("t", "ECRAW", DATA, false));
            verifyRaw("SHA384withECDSA", ecCert.getPublicKey(),
                    ez.signData("t", "ECRAW", DATA, false, ec.getEzKeyPair().getKeyPair().getPrivate(), KAlgorithmUtils.SHA384));

            byte[] r1 = ez.generateRandom("t", "ECRAW", 32), r2 = ez.generateRandom("t", "RSA7", 32);
            assertEquals(32, r1.length);
            assertFalse(Arrays.equals(r1, r2));

            ez.checkTokenPassword("RSA7", SoftHsm.PIN);
            assertEquals("Password verification failed. The password provided did not verify against the token. Verify passwords are correct or re-run set passwords from the management utility",
                    assertThrows(KEzSignException.class, () -> ez.checkTokenPassword("RSA7", "wrong-pin")).getMessage());
        }
    }

    @Test
    public void aesKeysEncryptAndDecrypt() throws Exception {
        for (boolean mp : MODULE_PROTECTION) {
            Properties props = SoftHsm.addChannel(TestSupport.newProps(), 1, "AES", "SYM", mp ? SoftHsm.MODULE : SoftHsm.MAIN, mp);
            props.setProperty("channel.1.defaultKeyLabel", "k256");
            KEzSign ez = new KEzSign(props, TestSupport.MASTER, 1);
            ez.generateAesKey("AES", 256, "k256");
            ez.generateAesKey("AES", 128, "k128");
            assertEquals(2, ez.getAvailableAesKeys("AES").size());

            byte[] enc = ez.encryptData("t", "AES", "k128", DATA);
            assertEquals(16 + 16, enc.length); // the IV, then one padded block
            assertArrayEquals(DATA, ez.decryptData("t", "AES", "k128", enc));
            assertArrayEquals(DATA, ez.decryptData("t", "AES", null, ez.encryptData("t", "AES", "k256", DATA)));

            ez.deleteAesKey("AES", "k128");
            ez.deleteAesKey("AES", "k256");
            assertEquals(0, ez.getAvailableAesKeys("AES").size());
            assertEquals("There is no key in channel AES with the ID: k128",
                    assertThrows(KEncipherException.class, () -> ez.encryptData("t", "AES", "k128", DATA)).getMessage());
            // the same label can be made again: the token holds no key under it any more
            ez.generateAesKey("AES", 128, "k128");
            assertArrayEquals(DATA, ez.decryptData("t", "AES", "k128", ez.encryptData("t", "AES", "k128", DATA)));
        }
    }

    @Test
    public void importsKeysMadeOnTheToken() throws Exception {
        for (boolean mp : MODULE_PROTECTION) {
            KEzSign maker = pkiChannels(mp);
            TestSupport.TestCa ca = new TestSupport.TestCa("CN=PKCS11 Import CA");
            EzKeyPairAndCsr rsa = maker.generateKeyPairAndCsr("RSA7", "CN=rsa import", null);
            X509Certificate rsaCert = ca.issue(rsa.getB64CsrData());
            EzKeyPairAndCsr ec = maker.generateKeyPairAndCsr("ECRAW", "CN=ec import", null);
            X509Certificate ecCert = ca.issue(ec.getB64CsrData());

            // a new key store folder: the channels know nothing until they import from the token
            KEzSign ez = pkiChannels(mp);
            assertEquals(ec.getEzKeyPair().getKeyPair().getPrivate().objectId(), ez.importHsmPrivateKeyForCert("ECRAW", ecCert).objectId());
            ez.importExistingHsmObjects("RSA7");
            String label = rsa.getEzKeyPair().getKeyPair().getPrivate().objectId();
            assertTrue(ez.getAllObjects("RSA7").stream().anyMatch(o -> o.objectId().equals(label) && o.type() == KObject.KObjectType.PRIVATEKEY));
            ez.importCertificate("RSA7", ca.cert);
            ez.importCertificate("RSA7", rsaCert);
            assertEquals(label, ez.getCertificateId("RSA7", rsaCert));
            ez.setAsSigningCertificate("RSA7", rsaCert);
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DATA), ez.signData("t", "RSA7", DATA, false));
            assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(rsaCert)));
        }

        // a key pair put on the token by softhsm2-util, whose halves share CKA_ID and label
        X509Certificate toolCert = importWithTool("tool-made", "70010a", "CN=tool made");
        assertEquals("tool-made", pkiChannels(false).importHsmPrivateKeyForCert("RSA7", toolCert).objectId());
    }

    /** An RSA key pair put on the main token by softhsm2-util (both halves share id and label), and a certificate for it. */
    static X509Certificate importWithTool(String label, String id, String dn) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        Path pem = Files.createTempFile("tool-key", ".pem");
        Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(kp.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Process p = new ProcessBuilder("softhsm2-util", "--import", pem.toString(), "--token", SoftHsm.MAIN, "--label", label, "--id", id,
                "--pin", SoftHsm.PIN).redirectErrorStream(true).start();
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        return new TestSupport.TestCa("CN=Tool CA").issue(Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(
                new X500Principal(dn), kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded()));
    }

    @Test
    public void translatesAndDeletesObjectsWhoseLabelHasSlashAndColon() throws Exception {
        Properties props = SoftHsm.addChannel(TestSupport.newProps(), 1, "RSA7", "PKI", SoftHsm.MAIN, false);
        X509Certificate cert = importWithTool("team/signer:1", "70010b", "CN=label signer");

        KEzSign ez = new KEzSign(props, TestSupport.MASTER, 1);
        ez.importExistingHsmObjects("RSA7");
        ez.importCertificate("RSA7", cert);
        ez.translateObjects("RSA7", SoftHsm.PIN);
        KEzSign again = new KEzSign(props, TestSupport.MASTER, 1);
        assertEquals("team/signer:1", again.getCertificateId("RSA7", cert));
        again.deleteCert("RSA7", cert, true);
        assertTrue(new KEzSign(props, TestSupport.MASTER, 1).getAllObjects("RSA7").stream().noneMatch(o -> o.objectId().equals("team/signer:1")));
    }

    @Test
    public void slotsAndPins() throws Exception {
        // -1 takes the first slot whose session opens; with module protection either token serves
        Properties first = SoftHsm.addChannel(TestSupport.newProps(), 1, "P11", "PKI", SoftHsm.MODULE, true);
        first.setProperty("channel.1.token.pkcs11.slot", "-1");
        first.setProperty("channel.1.signature.algorithm", "ECDSA");
        KEzSign ez = new KEzSign(first, TestSupport.MASTER, 1);
        assertTrue(ez.generateKeyPair("P11").getPublicKey() instanceof ECPublicKey);
        // a reinitialise opens the slot the -1 search found again
        KPkcs11Token token = new KPkcs11Token(first, 1, TestSupport.MASTER);
        token.reinitialise();
        assertEquals(16, token.generateRandomBytes(16).length);
        token.disconnect();

        // the module protection token has never been logged in to, so the wrong PIN is checked
        Properties props = SoftHsm.addChannel(TestSupport.newProps(), 1, "P11", "PKI", SoftHsm.MODULE, false);
        TestSupport.addChannel(props, 1, "P11", "PKI", "PKCS11", "wrong-pin");
        assertEquals("There was an error initialising: PKCS#11 Token: Unable to login to Token. The PIN/password was not correct",
                assertThrows(KEzSignException.class, () -> new KEzSign(props, TestSupport.MASTER, 1)).getMessage());

        Properties noToken = SoftHsm.addChannel(TestSupport.newProps(), 1, "P11", "PKI", SoftHsm.MAIN, false);
        noToken.setProperty("channel.1.token.pkcs11.slot", "99");
        assertEquals("There was an error initialising: PKCS#11 Token: There was an error opening the session: PKCS#11 Token: Could not open session for slot 99",
                assertThrows(KEzSignException.class, () -> new KEzSign(noToken, TestSupport.MASTER, 1)).getMessage());
    }

    @Test
    public void modelNamesSelectTheirTemplates() throws Exception {
        assertSame(KGenericTemplates.class, KSupportedHsm.getTemplates(null, null).getClass());
        assertSame(KGenericTemplates.class, KSupportedHsm.getTemplates("generic", null).getClass());
        assertSame(KGenericTemplates.class, KSupportedHsm.getTemplates("SomeOtherHsm", null).getClass());
        assertSame(KNCipherTemplates.class, KSupportedHsm.getTemplates("NCipher", null).getClass());
        assertSame(KLunaTemplates.class, KSupportedHsm.getTemplates("luna", null).getClass());
        assertSame(KAwsCloudHsmTemplates.class, KSupportedHsm.getTemplates("AWSCloudHSM", null).getClass());
        assertSame(KUtimacoTemplates.class, KSupportedHsm.getTemplates("Utimaco", null).getClass());
        assertSame(KYubiHsmTemplates.class, KSupportedHsm.getTemplates("YubiHsm", null).getClass());
        assertSame(KLunaTemplates.class, KSupportedHsm.getTemplates("Custom", KLunaTemplates.class.getName()).getClass());
        assertTrue(assertThrows(KTokenException.class, () -> KSupportedHsm.getTemplates("Custom", null)).getMessage()
                .startsWith("The pkcs11.model=Custom was specified but no class name has been provided"));
        assertTrue(assertThrows(KTokenException.class, () -> KSupportedHsm.getTemplates("Custom", "no.such.Templates")).getMessage()
                .startsWith("The PKCS#11 custom templates class specified: no.such.Templates was not found."));
    }
}
