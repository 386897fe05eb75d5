package com.misario.ezsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.stubs.googlekms.GoogleKmsStandIn;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GOOGLEKMS channels against the KMS stand-in in stubs/. */
public class GoogleKmsTest {

    static final String RINGS = "projects/test-project/locations/europe-west2/keyRings/";
    static GoogleKmsStandIn kms;

    @BeforeClass
    public static void startKms() throws Exception {
        kms = new GoogleKmsStandIn(RINGS + "ring-1", RINGS + "ring-2");
    }

    @AfterClass
    public static void stopKms() throws Exception {
        kms.close();
    }

    /** channel.N on GOOGLEKMS, key ring keyRing of the stand-in; RAW signatures on PKI channels */
    static Properties kmsChannel(Properties props, int n, String name, String type, String keyRing) throws Exception {
        TestSupport.addChannel(props, n, name, type, "GOOGLEKMS", "not used by KMS");
        String p = "channel." + n + ".";
        props.setProperty(p + "signature.type", "RAW");
        props.setProperty(p + "token.googleKms.project", "test-project");
        props.setProperty(p + "token.googleKms.location", "europe-west2");
        props.setProperty(p + "token.googleKms.keyRing", keyRing);
        props.setProperty(p + "token.googleKms.jsonCredentialString", kms.serviceAccountJson());
        return props;
    }

    static boolean verifies(String alg, X509Certificate cert, byte[] data, byte[] signature) throws Exception {
        Signature v = Signature.getInstance(alg);
        v.initVerify(cert);
        v.update(data);
        return v.verify(signature);
    }

    @Test
    public void keyPairsCsrsAndRawSignaturesOnRsaAndEc() throws Exception {
        Properties props = kmsChannel(TestSupport.newProps(), 1, "RSA", "PKI", "ring-1");
        kmsChannel(props, 2, "EC", "PKI", "ring-1").setProperty("channel.2.signature.algorithm", "ECDSA");
        kmsChannel(props, 3, "EC384", "PKI", "ring-1").setProperty("channel.3.signature.algorithm", "ECDSA");
        props.setProperty("channel.3.signature.ecc.curve", "secp384r1");
        props.setProperty("channel.3.signature.hash", "SHA384");
        KEzSign ez = new KEzSign(props, TestSupport.MASTER, 1);
        TestSupport.TestCa ca = new TestSupport.TestCa("CN=KMS Test CA");

        assertEquals(2048, ((RSAPublicKey) ez.generateKeyPair("RSA").getPublicKey()).getModulus().bitLength());
        String rsaCsr = ez.generateCsr("RSA", "CN=RSA Signer");
        EzKeyPairAndCsr ec = ez.generateKeyPairAndCsr("EC", "CN=EC Signer", List.of("DNS:kms.example.com"));
        assertEquals(256, ((ECPublicKey) ec.getEzKeyPair().getPublicKey()).getParams().getOrder().bitLength());

        String[][] cases = {{"RSA", rsaCsr, "SHA256withRSA"}, {"EC", ec.getB64CsrData(), "SHA256withECDSA"},
                {"EC384", ez.generateKeyPairAndCsr("EC384", "CN=P-384 Signer", null).getB64CsrData(), "SHA384withECDSA"}};
        for (String[] c : cases) {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(c[1].replaceAll("-----[A-Z ]+-----", "")));
            assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(csr.getSubjectPublicKeyInfo())));
            X509Certificate cert = ca.issue(c[1]);
            ez.importCertificate(c[0], cert);
            ez.setAsSigningCertificate(c[0], cert);
            byte[] data = ("signed in KMS with " + c[0]).getBytes();
            assertTrue(verifies(c[2], cert, data, ez.signData("t", c[0], data, false)));
        }
        Extensions ext = Extensions.getInstance(new PKCS10CertificationRequest(Base64.getDecoder().decode(ec.getB64CsrData().replaceAll("-----[A-Z ]+-----|\\s", "")))
                .getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        assertEquals("kms.example.com", GeneralNames.fromExtensions(ext, Extension.subjectAlternativeName).getNames()[0].getName().toString());
    }

    @Test
    public void aesKeyEncryptsDecryptsAndIsDeleted() throws Exception {
        Properties props = kmsChannel(TestSupport.newProps(), 1, "AES", "SYM", "ring-1");
        props.setProperty("channel.1.defaultKeyLabel", "aes-1");
        KEzSign ez = new KEzSign(props, TestSupport.MASTER, 1);

        ez.generateAesKey("AES", 256, "aes-1");
        assertEquals(1, ez.getAvailableAesKeys("AES").size());
        byte[] clear = "clear text for KMS".getBytes();
        byte[] enc = ez.encryptData("t", "AES", "aes-1", clear);
        assertFalse(new String(enc, "ISO-8859-1").contains("clear text"));
        assertArrayEquals(clear, ez.decryptData("t", "AES", "", enc));
        enc[enc.length - 1] ^= 1;
        assertThrows(KEncipherException.class, () -> ez.decryptData("t", "AES", "aes-1", enc));

        assertEquals("Google Kms only supports 256 bit AES keys. A key size of 128 is configured",
                assertThrows(KEzSignException.class, () -> ez.generateAesKey("AES", 128, "aes-2")).getMessage());
        ez.deleteAesKey("AES", "aes-1");
        assertTrue(ez.getAvailableAesKeys("AES").isEmpty());
    }

    @Test
    public void keysAlreadyInKmsAreFoundAndUsed() throws Exception {
        Properties props = kmsChannel(TestSupport.newProps(), 1, "EC", "PKI", "ring-2");
        props.setProperty("channel.1.signature.algorithm", "ECDSA");
        KEzSign first = new KEzSign(props, TestSupport.MASTER, 1);
        X509Certificate cert = new TestSupport.TestCa("CN=KMS Test CA").issue(first.generateCsr("EC", "CN=Kept in KMS"));
        String keyId = first.getAllObjects("EC").get(0).objectId();

        // A new store knows nothing of the key until it asks KMS
        props.setProperty("keyStoreDir", TestSupport.newProps().getProperty("keyStoreDir"));
        KEzSign other = new KEzSign(props, TestSupport.MASTER, 2);
        other.importExistingHsmObjects("EC");
        ArrayList<KObject> objects = other.getAllObjects("EC");
        assertEquals(2, objects.size());
        assertEquals(keyId, objects.get(0).objectId());

        KObject key = other.importHsmPrivateKeyForCert("EC", cert);
        assertEquals(keyId, key.objectId());
        byte[] data = "signed with a found key".getBytes();
        assertTrue(verifies("SHA256withECDSA", cert, data, other.signData("t", "EC", data, false, key, 103)));
    }

    @Test
    public void mistakes() throws Exception {
        Properties rsa1024 = kmsChannel(TestSupport.newProps(), 1, "RSA", "PKI", "ring-1");
        rsa1024.setProperty("channel.1.signature.keySize", "1024");
        assertEquals("There was an error initialising: Google Kms only supports RSA key sizes of 2048. 3072 and 4096. A key size of 1024 is configured",
                assertThrows(KEzSignException.class, () -> new KEzSign(rsa1024, TestSupport.MASTER, 1)).getMessage());
        Properties p521 = kmsChannel(TestSupport.newProps(), 1, "EC", "PKI", "ring-1");
        p521.setProperty("channel.1.signature.algorithm", "ECDSA");
        p521.setProperty("channel.1.signature.ecc.curve", "secp521r1");
        assertEquals("There was an error initialising: Google Kms only supports ECDSA curves secp256r1 and secp384r1. Curve secp521r1 is configured",
                assertThrows(KEzSignException.class, () -> new KEzSign(p521, TestSupport.MASTER, 1)).getMessage());
        KEzSign ez = new KEzSign(kmsChannel(TestSupport.newProps(), 1, "RSA", "PKI", "ring-1"), TestSupport.MASTER, 1);
        assertEquals("generateRandomBytes has not been implemented for this token type",
                assertThrows(KEzSignException.class, () -> ez.generateRandom("t", "RSA", 16)).getMessage());

        Properties noRing = kmsChannel(TestSupport.newProps(), 1, "RSA", "PKI", "no-ring");
        assertTrue(assertThrows(KEzSignException.class, () -> new KEzSign(noRing, TestSupport.MASTER, 1)).getMessage()
                .contains("Key ring no-ring could not be found in this region. Path searched: " + RINGS + "no-ring"));

        Properties noCredentials = kmsChannel(TestSupport.newProps(), 1, "RSA", "PKI", "ring-1");
        noCredentials.remove("channel.1.token.googleKms.jsonCredentialString");
        assertTrue(assertThrows(KEzSignException.class, () -> new KEzSign(noCredentials, TestSupport.MASTER, 1)).getMessage()
                .contains("channel.1.token.googleKms.jsonCredentialString - No credential file or JSON credential string have been specified."));
    }
}
