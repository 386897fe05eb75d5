/*
 * Tests KCertAuthority when its CA private keys live on PKCS#11 tokens, reached through a
 * KPkcs11KeyStore that keyStore() opens on a SoftHsm slot. Each test creates, adopts or imports a
 * CA whose key is on the token. It then goes through issueAndCheck, which builds a software-key
 * CSR with csr(), issues it under a profile() profile and verifies the result against the CA
 * certificate's public key. The root test also chains an EC sub CA, adopts that sub CA by its
 * certificate and signs a CRL. It then rewrites the stored key data so CRL signing must fail.
 */
package com.misario.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ca.keystores.KPkcs11KeyStore;
import com.misario.ezsign.SoftHsm;
import com.misario.ezsign.tokens.objects.KObject;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;

/** KCertAuthority with its CA keys on SoftHSM2 tokens through a KPkcs11KeyStore (see SoftHsm). */
public class KPkcs11KeyStoreTest {

    /**
     * Distribution point passed to every CA made here; no test in this class downloads from it.
     */
    static final String[] CDP = {"http://crl.example.test/ca.crl"};

    static KCertProfile profile(boolean ca) {
        KCertProfile p = new KCertProfile();
        p.setLifetimeInMinutes(60);
        p.setKeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature);
        p.setIncludeBasicConstraints(ca);
        p.setBasicContraintsIsCa(ca);
        return p;
    }

    /** A CSR made with a software key, as a requester sends it. */
    static String csr(String dn) throws Exception {
        // A P-256 software key; only its public half reaches the CA, and the private half exists
        // just to sign the request.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        KeyPair kp = kpg.generateKeyPair();
        return Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(new X500Principal(dn), kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())).getEncoded());
    }

    /** Issues an end-entity certificate and checks it is signed by the CA certificate's key. */
    static X509Certificate issueAndCheck(KCertAuthority ca, String dn) throws Exception {
        X509Certificate cert = ca.issueCert(csr(dn), profile(false));
        // verify throws on a signature mismatch, so passing proves the key behind the CA
        // certificate, here the token key, made the signature.
        cert.verify(ca.getCaCertificate().getPublicKey());
        assertEquals(dn, cert.getSubjectX500Principal().getName());
        assertEquals(ca.getCaCertificate().getSubjectX500Principal(), cert.getIssuerX500Principal());
        return cert;
    }

    @Test
    public void rootOnTheTokenIssuesCertsSubCasAndCrls() throws Exception {
        // The test expects -1 to leave the path length open: getBasicConstraints reports
        // Integer.MAX_VALUE for a CA certificate with no path length limit.
        KCaConfig rootConfig = KCertAuthority.CreateRoot("p11root", "CN=P11 Root,O=Test", new KRsaAlg(2048), 365, CDP, null, null, -1, null,
                keyStore(SoftHsm.MAIN, SoftHsm.PIN, false));
        X509Certificate rootCert = rootConfig.getCaCertificate();
        // A root is self-signed, so it verifies with its own public key.
        rootCert.verify(rootCert.getPublicKey());
        assertEquals(Integer.MAX_VALUE, rootCert.getBasicConstraints());

        KCertAuthority root = new KCertAuthority(rootConfig);
        X509Certificate ee = issueAndCheck(root, "CN=ee of root");

        // A 0 in the same position as the root's -1 yields getBasicConstraints() == 0 below, so
        // this sub CA may sign only end-entity certificates.
        KCaConfig subConfig = root.issueSubCa("p11sub", "CN=P11 Sub,O=Test", new KEcdsaAlg(KEcdsaAlg.CURVE_SECP384R1, "SHA384"), 30, CDP, null, null, 0, null,
                keyStore(SoftHsm.MAIN, SoftHsm.PIN, false));
        // Signed by the RSA root's token key although the sub CA's own key is EC P-384.
        subConfig.getCaCertificate().verify(rootCert.getPublicKey());
        assertEquals(0, subConfig.getCaCertificate().getBasicConstraints());
        issueAndCheck(new KCertAuthority(subConfig), "CN=ee of sub");
        // the EC sub CA's key, adopted through its certificate that the RSA root signed
        issueAndCheck(new KCertAuthority(KCertAuthority.ImportCaFromKeyStore("p11sub-adopted", subConfig.getCaCertificate(), CDP, null, null,
                keyStore(SoftHsm.MAIN, SoftHsm.PIN, false))), "CN=ee of adopted sub");

        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(
                root.generateCrl(List.of(new KRevokedCert(ee.getSerialNumber(), new Date(), CRLReason.keyCompromise)), 7, 60)));
        crl.verify(rootCert.getPublicKey());
        // Only ee's serial was listed, so the root certificate must not show as revoked.
        assertTrue(crl.isRevoked(ee));
        assertFalse(crl.isRevoked(rootCert));

        // A CRL is refused when the token cannot sign with the CA's key (here key data naming no key on the token)
        KObject gone = new KObject(rootConfig.getEzSignPrivateKeyData());
        gone.setObjectId("no-such-key");
        rootConfig.setEzSignPrivateKeyData(gone.getFileContents());
        // rootConfig was mutated after root was built, so only CAs built from it from here on see
        // the broken key data.
        KCertAuthority keyless = new KCertAuthority(rootConfig);
        // An empty revocation list means the failure can only come from signing, which the fixed
        // message prefix then reports.
        Exception e = assertThrows(Exception.class, () -> keyless.generateCrl(List.of(), 8, 60));
        assertTrue(e.getMessage(), e.getMessage().startsWith("There was an error whilst creating the CRL: "));
    }

    @Test
    public void importsACaWhoseKeyIsOnTheToken() throws Exception {
        X509Certificate caCert = KCertAuthority.CreateRoot("made", "CN=P11 Made Elsewhere", new KEcdsaAlg(), 365, CDP, null, null, -1, null,
                keyStore(SoftHsm.MAIN, SoftHsm.PIN, false)).getCaCertificate();
        // Only the certificate and the key store are given; the issued certificate verifying
        // against caCert shows the token key matching it was found and used.
        KCaConfig imported = KCertAuthority.ImportCaFromKeyStore("imported", caCert, CDP, null, null, keyStore(SoftHsm.MAIN, SoftHsm.PIN, false));
        issueAndCheck(new KCertAuthority(imported), "CN=ee of imported");
    }

    @Test
    public void subCaThroughACsr() throws Exception {
        // The key is made on the token and only a CSR comes back, so the config is flagged as
        // waiting for its certificate.
        KCaConfig request = KCertAuthority.GenerateSubCaCsr("csrsub", "CN=P11 CSR Sub,O=Test", new KRsaAlg(2048), CDP, null, null,
                keyStore(SoftHsm.MAIN, SoftHsm.PIN, false));
        assertTrue(request.getAwaitingCertFromCsr());
        // This issuer is a software root protected by a p12 password, so the sub CA's certificate
        // comes from outside the token.
        KCertAuthority issuer = new KCertAuthority(KCertAuthority.CreateRoot("issuer", "CN=Software Issuer", new KRsaAlg(2048), 365, CDP, null, null, "p12-password"));
        X509Certificate subCert = issuer.issueCert(request.getB64CsrData(), profile(true));

        // Pairs the signed certificate with the pending config, which clears the waiting flag and
        // makes the config usable as a CA.
        KCaConfig sub = KCertAuthority.ImportSubCaResponse(request, subCert);
        assertFalse(sub.getAwaitingCertFromCsr());
        issueAndCheck(new KCertAuthority(sub), "CN=ee of csr sub");
    }

    @Test
    public void moduleProtectionNeedsNoPin() throws Exception {
        // the password is not the token's PIN: with module protection no login is made
        KCaConfig config = KCertAuthority.CreateRoot("mp", "CN=P11 Module Protected", new KEcdsaAlg(), 365, CDP, null, null, -1, null,
                keyStore(SoftHsm.MODULE, "not-the-pin", true));
        // The self-signature checks that the key was usable on the module-protected slot without a
        // PIN login.
        config.getCaCertificate().verify(config.getCaCertificate().getPublicKey());
        issueAndCheck(new KCertAuthority(config), "CN=ee of module protected");
    }

    /** A KPkcs11KeyStore on the labelled SoftHSM2 token. */
    private static KPkcs11KeyStore keyStore(String label, String password, boolean moduleProtection) throws Exception {
        // slotIndex turns the token label into the slot index the key store takes; "Generic" is
        // passed through unchanged.
        return new KPkcs11KeyStore(password, SoftHsm.LIB, SoftHsm.slotIndex(label), moduleProtection, "Generic");
    }
}
