/*
 * Exercises a CA whose private key lives in the vault served by AzureKeyVaultStandIn, which starts
 * once for the class with a fixed tenant, client and secret. Each test builds a
 * KAzureKeyVaultKeyStore that names that client and tenant and passes a chosen secret. It then
 * creates or imports a CA through that store and has the CA issue a certificate for a fresh
 * software RSA key. The second test checks that a wrong secret, and a certificate whose key is not
 * in the vault, are refused with the expected error text.
 */
package com.misario.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ca.keystores.KAzureKeyVaultKeyStore;
import com.misario.stubs.azure.AzureKeyVaultStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A CA whose key is held in an Azure Key Vault (the stand-in): root creation, binding, issuing and
 * adopting a key already in the vault, with a KAzureKeyVaultKeyStore.
 */
public class AzureKeyVaultCaTest {

    static AzureKeyVaultStandIn vault;

    @BeforeClass
    public static void start() throws Exception {
        // The tenant and client match keyStore's fixed values; only the secret varies per test.
        vault = new AzureKeyVaultStandIn("ca-tenant", "ca-client", "ca-secret");
    }

    @AfterClass
    public static void stop() {
        vault.close();
    }

    static KAzureKeyVaultKeyStore keyStore(String secret) {
        return new KAzureKeyVaultKeyStore(secret, "ca-client", "ca-tenant", AzureKeyVaultStandIn.VAULT);
    }

    static KCaConfig root(String dn, KAlgDetails alg, String secret) throws Exception {
        // Uses 30 days, no CDP, OCSP or issuer URLs, no path limit and no policies.
        return KCertAuthority.CreateRoot("root", dn, alg, 30, null, null, null, -1, null, keyStore(secret));
    }

    /** Issues an end-entity certificate for a new software key and checks it against the CA's key. */
    static void assertIssues(KCaConfig config) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=Leaf"), kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
        KCertProfile profile = new KCertProfile();
        profile.setLifetimeInMinutes(60);
        X509Certificate ee = new KCertAuthority(config).issueCert(Base64.getEncoder().encodeToString(csr), profile);
        // Verifying against the CA certificate's key shows the vault key did the signing. The key
        // and issuer checks show the request was honoured.
        ee.verify(config.getCaCertificate().getPublicKey());
        assertEquals(kp.getPublic(), ee.getPublicKey());
        assertEquals(config.getCaCertificate().getSubjectX500Principal(), ee.getIssuerX500Principal());
    }

    @Test
    public void createsRootsIssuesAndAdoptsVaultKeys() throws Exception {
        KCaConfig rsa = root("CN=Vault Root RSA", new KRsaAlg(2048), "ca-secret");
        X509Certificate rsaCert = rsa.getCaCertificate();
        rsaCert.verify(rsaCert.getPublicKey());
        assertEquals("SHA256withRSA", rsaCert.getSigAlgName());
        assertIssues(rsa);

        KCaConfig ec = root("CN=Vault Root EC", new KEcdsaAlg(KEcdsaAlg.CURVE_SECP384R1, "SHA384"), "ca-secret");
        ec.getCaCertificate().verify(ec.getCaCertificate().getPublicKey());
        assertEquals("SHA384withECDSA", ec.getCaCertificate().getSigAlgName());
        assertIssues(ec);
        // Importing the EC root's certificate finds its key in the vault, and the adopted CA can
        // issue too.
        assertIssues(KCertAuthority.ImportCaFromKeyStore("adopted-ec", ec.getCaCertificate(), null, null, null, keyStore("ca-secret")));

        // a CA certificate whose key is already in the vault
        KCaConfig adopted = KCertAuthority.ImportCaFromKeyStore("adopted", rsaCert, null, null, null, keyStore("ca-secret"));
        // The third comma-separated field of the key data is the same for the created and the
        // adopted RSA CA, so both refer to the same vault key.
        assertEquals(rsa.getEzSignPrivateKeyData().split(",")[2], adopted.getEzSignPrivateKeyData().split(",")[2]);
        assertIssues(adopted);
    }

    @Test
    public void refusesWrongSecretAndKeyNotInVault() throws Exception {
        try {
            root("CN=Wrong Secret", new KRsaAlg(2048), "wrong-secret");
            fail();
        } catch (Exception e) {
            // The error text from the vault's sign-in reaches the caller unchanged.
            assertTrue(e.getMessage(), e.getMessage().contains("AADSTS7000215: Invalid client secret"));
        }
        // This root's key is in a PKCS#12 made by the password overload, not in the vault, so the
        // import below has no key to find.
        X509Certificate software = KCertAuthority.CreateRoot("sw", "CN=Software Root", new KRsaAlg(2048), 30, null, null, null, "p12-password").getCaCertificate();
        try {
            KCertAuthority.ImportCaFromKeyStore("sw", software, null, null, null, keyStore("ca-secret"));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No key found that matches certificate"));
        }
    }
}
