/*
 * Runs a CA whose key is held in Google Cloud KMS, using the GoogleKmsStandIn service started once
 * for the class with a single key ring. The first test creates a root in KMS, then imports it
 * again from its certificate through the same KGoogleKmsKeyStore. It checks that both
 * configurations issue certificates that verify under the root key. The second test checks the
 * errors for an unknown key ring and for empty credentials.
 */
package com.misario.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.cloud.kms.v1.ProtectionLevel;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ca.keystores.KGoogleKmsKeyStore;
import com.misario.stubs.googlekms.GoogleKmsStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A CA whose key is held in Google Cloud KMS, against the KMS stand-in in stubs/. */
public class GoogleKmsCaTest {

    static GoogleKmsStandIn kms;

    @BeforeClass
    public static void startKms() throws Exception {
        // The project, region and key ring name here match the ones that keyStore and the first
        // test pass.
        kms = new GoogleKmsStandIn("projects/test-project/locations/europe-west2/keyRings/ca-ring");
    }

    @AfterClass
    public static void stopKms() throws Exception {
        kms.close();
    }

    static KGoogleKmsKeyStore keyStore(String keyRing, String json) {
        return new KGoogleKmsKeyStore("ca-password", "test-project", "europe-west2", keyRing, json);
    }

    @Test
    public void rootInKmsIssuesAndIsAdoptedFromTheKeyStore() throws Exception {
        // The extra last argument asks for SOFTWARE protection, which is checked against the first
        // crypto key KMS holds.
        KGoogleKmsKeyStore store = new KGoogleKmsKeyStore("ca-password", "test-project", "europe-west2", "ca-ring", kms.serviceAccountJson(), "SOFTWARE");
        KCaConfig config = KCertAuthority.CreateRoot("kms-root", "CN=KMS Root,O=Tests", new KRsaAlg(2048), 365, null, null, null, -1, null, store);
        assertEquals(ProtectionLevel.SOFTWARE, kms.cryptoKeys().get(0).getVersionTemplate().getProtectionLevel());
        X509Certificate root = config.getCaCertificate();
        root.verify(root.getPublicKey());
        // The public key in the self-signed root has the 2048 bit modulus requested from KMS.
        assertEquals(2048, ((RSAPublicKey) root.getPublicKey()).getModulus().bitLength());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair ee = kpg.generateKeyPair();
        String csr = Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=Leaf"), ee.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ee.getPrivate())).getEncoded());
        KCertProfile profile = new KCertProfile();
        profile.setLifetimeInMinutes(60);

        // Adopting by certificate relies on the key created above, because both configurations
        // must produce certificates that verify under root's public key.
        KCaConfig adopted = KCertAuthority.ImportCaFromKeyStore("kms-root", root, null, null, null, store);
        // One CSR and one profile serve both configurations.
        for (KCaConfig c : new KCaConfig[] {config, adopted}) {
            X509Certificate cert = new KCertAuthority(c).issueCert(csr, profile);
            cert.verify(root.getPublicKey());
            assertEquals(root.getSubjectX500Principal(), cert.getIssuerX500Principal());
            assertEquals(ee.getPublic(), cert.getPublicKey());
        }
    }

    @Test
    public void missingKeyRingOrCredentials() {
        Exception noRing = assertThrows(Exception.class, () -> KCertAuthority.CreateRoot("r", "CN=R", new KRsaAlg(2048), 1, null, null, null, -1, null,
                keyStore("no-ring", kms.serviceAccountJson())));
        // 'no-ring' is not a ring in the service, so root creation fails with the region message.
        assertTrue(noRing.getMessage(), noRing.getMessage().contains("Key ring no-ring could not be found in this region."));
        // An empty JSON string, with no credential file, counts as no credentials at all.
        Exception noCredentials = assertThrows(Exception.class, () -> KCertAuthority.CreateRoot("r", "CN=R", new KRsaAlg(2048), 1, null, null, null, -1, null,
                keyStore("ca-ring", "")));
        assertTrue(noCredentials.getMessage(), noCredentials.getMessage().contains("No credential file or JSON credential string have been specified."));
    }
}
