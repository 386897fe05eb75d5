/*
 * Runs KEzSign channels backed by AzureKeyVaultStandIn from end to end. A single vault is started
 * before all tests and shared by them, so keys made in one test stay listed for the others. Each
 * test builds its own KEzSign from props, and several build a second instance to show that state
 * written by the first is found again. Results are checked outside KEzSign: CSRs are decoded and
 * verified with Bouncy Castle, and signatures with the JDK Signature API.
 */
package com.misario.ezsign;

import static com.misario.ezsign.TestSupport.MASTER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.stubs.azure.AzureKeyVaultStandIn;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AZUREKEYVAULT channels against the vault stand-in: key pairs and CSRs, RAW signing, AES keys
 * wrapped by a vault RSA key, and keys and certificates already in the vault. Channels: RSA (RSA, raw), EC (ECDSA P-256, raw) and SYM.
 */
public class AzureKeyVaultTokenTest {

    /**
     * The fixed message that every signing and encryption check uses; verifies always checks
     * signatures against it.
     */
    static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);
    static AzureKeyVaultStandIn vault;

    @BeforeClass
    public static void start() throws Exception {
        // These values must match the tenantId and clientId set in props and the secret passed by
        // the working instances; refusesWrongSecretAndMissingKey depends on any other secret being
        // refused.
        vault = new AzureKeyVaultStandIn("test-tenant", "test-client", "client-secret");
    }

    @AfterClass
    public static void stop() {
        vault.close();
    }

    /**
     * Builds channels 1 to 3, named RSA, EC and SYM; the third is of type SYM and the others PKI,
     * all point at the one vault with RAW signatures, and only channel 2 switches its algorithm to
     * ECDSA.
     */
    static Properties props(String secret) throws Exception {
        Properties p = TestSupport.newProps();
        String[] names = { "RSA", "EC", "SYM" };
        for (int n = 1; n <= 3; n++) {
            TestSupport.addChannel(p, n, names[n - 1], n == 3 ? "SYM" : "PKI", "AZUREKEYVAULT", secret);
            p.setProperty("channel." + n + ".token.azureKeyVault.clientId", "test-client");
            p.setProperty("channel." + n + ".token.azureKeyVault.tenantId", "test-tenant");
            p.setProperty("channel." + n + ".token.azureKeyVault.keyVault", AzureKeyVaultStandIn.VAULT);
            p.setProperty("channel." + n + ".signature.type", "RAW");
        }
        p.setProperty("channel.2.signature.algorithm", "ECDSA");
        return p;
    }

    /** Key pair and CSR made and signed in the vault, certificate from the CA, set for signing. */
    static X509Certificate enroll(KEzSign ez, String channel, TestSupport.TestCa ca) throws Exception {
        // The channel name is reused as a DNS label, so "RSA" gives DNS:rsa.example.
        EzKeyPairAndCsr kc = ez.generateKeyPairAndCsr(channel, "CN=" + channel + " signer", List.of("DNS:" + channel.toLowerCase() + ".example"));
        // The private key's objectId must be among the key names the vault reports.
        assertTrue(vault.keyNames().contains(kc.getEzKeyPair().getKeyPair().getPrivate().objectId()));
        // The regex removes the PEM header and footer lines and the MIME decoder skips the
        // remaining line breaks, which leaves the DER request.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(kc.getB64CsrData().replaceAll("-----[A-Z ]+-----", "")));
        assertEquals(new X500Name("CN=" + channel + " signer"), csr.getSubject());
        PublicKey pub = kc.getEzKeyPair().getPublicKey();
        assertArrayEquals(pub.getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());
        // The CSR's own signature must verify against the returned public key.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pub)));
        X509Certificate cert = ca.issue(kc.getB64CsrData());
        // The CA certificate is imported before the one it issued, and the issued one is then
        // chosen for signing on the channel.
        ez.importCertificate(channel, ca.cert);
        ez.importCertificate(channel, cert);
        ez.setAsSigningCertificate(channel, cert);
        return cert;
    }

    static boolean verifies(String alg, PublicKey key, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initVerify(key);
        s.update(DATA);
        return s.verify(sig);
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * fail throws AssertionError, which is an Error, so the catch below does not swallow it; every
     * part must then appear in the caught message, which also becomes the assertion text.
     */
    static void assertFails(Call call, String... parts) {
        try {
            call.run();
            fail("expected: " + parts[0]);
        } catch (Exception e) {
            for (String part : parts) {
                assertTrue(e.getMessage(), e.getMessage().contains(part));
            }
        }
    }

    @Test
    public void generatesKeysAndCsrsAndSignsRaw() throws Exception {
        KEzSign ez = new KEzSign(props("client-secret"), MASTER, 1);
        TestSupport.TestCa ca = new TestSupport.TestCa("CN=Azure Test CA");

        // The defaults checked here are a 2048-bit RSA modulus and a 256-bit curve field for EC.
        assertEquals(2048, ((RSAPublicKey) ez.generateKeyPair("RSA").getPublicKey()).getModulus().bitLength());
        assertEquals(256, ((ECPublicKey) ez.generateKeyPair("EC").getPublicKey()).getParams().getCurve().getField().getFieldSize());

        X509Certificate rsa = enroll(ez, "RSA", ca);
        // The RAW signature must verify as a plain SHA256withRSA signature over DATA with the
        // certificate's key.
        assertTrue(verifies("SHA256withRSA", rsa.getPublicKey(), ez.signData("t1", "RSA", DATA, false)));
        X509Certificate ec = enroll(ez, "EC", ca);
        assertTrue(verifies("SHA256withECDSA", ec.getPublicKey(), ez.signData("t2", "EC", DATA, false)));
    }

    @Test
    public void wrapsAesKeysWithVaultKeys() throws Exception {
        Properties p = props("client-secret");
        KEzSign ez = new KEzSign(p, MASTER, 1);
        ez.generateAesKey("SYM", 256, "aes-one");
        assertTrue(vault.keyNames().contains("aes-one"));
        assertEquals("aes-one", ((KObject) ez.getAvailableAesKeys("SYM").get(0)).objectId());

        byte[] enc = ez.encryptData("t1", "SYM", "aes-one", DATA);
        // ISO-8859-1 maps every byte to exactly one character, so the check reads the ciphertext
        // as it is and must not find the plain text in it.
        assertFalse(new String(enc, StandardCharsets.ISO_8859_1).contains("data to sign"));
        // a new instance reads the wrapped key back from the store and has the vault unwrap it
        assertArrayEquals(DATA, new KEzSign(p, MASTER, 1).decryptData("t2", "SYM", "aes-one", enc));

        ez.deleteAesKey("SYM", "aes-one");
        // Deleting must remove the key both from the vault and from the channel's key list.
        assertFalse(vault.keyNames().contains("aes-one"));
        assertTrue(ez.getAvailableAesKeys("SYM").isEmpty());
    }

    @Test
    public void importsKeysAndCertificatesAlreadyInTheVault() throws Exception {
        KEzSign ez = new KEzSign(props("client-secret"), MASTER, 1);
        TestSupport.TestCa ca = new TestSupport.TestCa("CN=Azure Import CA");
        // The test CA signs the CSR text from generateCsr, and the certificates it issues are then
        // put straight into the vault under their own names.
        X509Certificate rsa = ca.issue(ez.generateCsr("RSA", "CN=In vault RSA"));
        X509Certificate ec = ca.issue(ez.generateCsr("EC", "CN=In vault EC"));
        vault.putCertificate("in-vault-rsa", rsa);
        vault.putCertificate("in-vault-ec", ec);

        // channels with an empty store take the vault's keys and certificates
        KEzSign other = new KEzSign(props("client-secret"), MASTER, 1);
        other.importExistingHsmObjects("RSA");
        // Importing on the RSA channel brings in both vault certificates, the EC one included.
        assertTrue(other.getAllCertificates("RSA").containsAll(List.of(rsa, ec)));
        assertTrue(other.certHasAssociatedKey("RSA", rsa));
        other.setAsSigningCertificate("RSA", rsa);
        assertTrue(verifies("SHA256withRSA", rsa.getPublicKey(), other.signData("t1", "RSA", DATA, false)));

        // For one certificate the matching private key is looked up and returned, then passed
        // explicitly to signData along with a SHA256 hash id.
        KObject key = other.importHsmPrivateKeyForCert("EC", ec);
        assertEquals(KObject.KObjectType.ECCPRIVATEKEY, key.type());
        assertTrue(verifies("SHA256withECDSA", ec.getPublicKey(), other.signData("t2", "EC", DATA, false, key, KAlgorithmUtils.GetInternalIdFromString("SHA256"))));

        // a P-384 key in the vault keeps its own curve though the import curve is P-256
        Properties p384 = props("client-secret");
        // Only this configuration asks for secp384r1, so the curve name returned below comes from
        // the key itself and not from channel 2's setting.
        p384.setProperty("channel.2.signature.ecc.curve", "secp384r1");
        X509Certificate ec384 = ca.issue(new KEzSign(p384, MASTER, 1).generateCsr("EC", "CN=In vault P-384"));
        assertEquals("secp384r1", other.importHsmPrivateKeyForCert("EC", ec384).getCurveName());
    }

    @Test
    public void refusesWrongSecretAndMissingKey() throws Exception {
        KEzSign wrong = new KEzSign(props("wrong-secret"), MASTER, 1);
        // Both the wrapper's text and the vault's error text must appear, so the cause stays in
        // the message.
        assertFails(() -> wrong.generateKeyPair("RSA"), "There was an error generating the key pair.", "AADSTS7000215: Invalid client secret");

        KEzSign ez = new KEzSign(props("client-secret"), MASTER, 1);
        // The id has the vault key-URL form but names a key that does not exist, so signing must
        // report the 404 and KeyNotFound.
        KObject missing = new KObject("missing", KObject.KObjectType.PRIVATEKEY, AzureKeyVaultStandIn.VAULT + "/keys/missing/0123");
        assertFails(() -> ez.signData("t", "RSA", DATA, false, missing, KAlgorithmUtils.GetInternalIdFromString("SHA256")),
                "There was an error signing the data: Status code 404", "KeyNotFound");
    }
}
