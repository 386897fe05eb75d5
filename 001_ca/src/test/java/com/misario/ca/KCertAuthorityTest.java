/*
 * Exercises every KCertAuthority job with keys held in PKCS#12 keystores, and checks the results
 * with the JDK and Bouncy Castle rather than with the code under test. One RSA root, created once
 * for the class with CRL, OCSP and issuer URLs, a CPS policy and no path limit, issues the sub
 * CAs, end-entity certificates and CRLs of most tests. Its URLs and subject key identifier
 * therefore reappear in their assertions. The helpers at the end build CSRs, read extensions back,
 * and check signatures, validity and chains.
 */
package com.misario.ca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KMldsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ca.keystores.KPkcs12KeyStore;
import com.misario.ca.signers.KP12Signer;
import com.misario.ca.utils.CertUtils;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CRLReason;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The KCertAuthority jobs on software keys (KPkcs12KeyStore), with the results read back with the
 * JDK and Bouncy Castle.
 */
public class KCertAuthorityTest {

    /**
     * The shared root is created with these URLs. Certificates it issues carry them in CDP and AIA
     * unless the profile ignores them.
     */
    static final String[] CDPS = { "http://crl.example.com/root.crl" };
    static final String[] OCSP = { "http://ocsp.example.com" };
    static final String[] ISSUER = { "http://pki.example.com/root.cer" };
    /**
     * Policy strings in KPolicy's OID|type|text form; the helpers compare only the OID and the
     * text.
     */
    static final String CPS = "1.3.6.1.4.1.99999.1|CPS|http://pki.example.com/cps";
    static final String NOTICE = "1.3.6.1.4.1.99999.2|User Notice|Test use only";

    /**
     * Set once before any test and shared by all of them.
     */
    static KCaConfig rootConfig;
    static KCertAuthority root;

    @BeforeClass
    public static void createRoot() throws Exception {
        // SHA384 over RSA 2048, 30 days, the three URL lists, -1 for no path limit, and the CPS
        // policy.
        rootConfig = KCertAuthority.CreateRoot("root", "CN=Test Root,O=Misario Test,C=GB", new KRsaAlg(2048, "SHA384"), 30,
                CDPS, OCSP, ISSUER, -1, new String[] { CPS }, new KPkcs12KeyStore("rootpw"));
        root = new KCertAuthority(rootConfig);
    }

    @Test
    public void createRootWithEachAlgorithmAndBind() throws Exception {
        // RSA: unlimited path length, CPS policy
        X509Certificate rsa = rootConfig.getCaCertificate();
        // The -1 path length comes back from the JDK as Integer.MAX_VALUE.
        assertRoot(rsa, "SHA384withRSA", Integer.MAX_VALUE, 30);
        assertPolicy(rsa, 0, "1.3.6.1.4.1.99999.1", "http://pki.example.com/cps");
        assertEquals(rsa, root.getCaCertificate());
        // A KPkcs12KeyStore reports the SOFTWARE keystore type.
        assertEquals("SOFTWARE", rootConfig.getKeyStoreType());

        // ECDSA P-384: path length 2, user notice policy
        KCaConfig ec = KCertAuthority.CreateRoot("ec", "CN=EC Root,O=Misario Test", new KEcdsaAlg(KEcdsaAlg.CURVE_SECP384R1, "SHA384"),
                10, null, null, null, 2, new String[] { NOTICE, "1.3.6.1.4.1.99999.3" }, new KPkcs12KeyStore("ecpw"));
        // Two policies: the user notice with its text, and a bare OID that must carry no
        // qualifiers.
        assertRoot(ec.getCaCertificate(), "SHA384withECDSA", 2, 10);
        assertPolicy(ec.getCaCertificate(), 0, "1.3.6.1.4.1.99999.2", "Test use only");
        assertPolicy(ec.getCaCertificate(), 1, "1.3.6.1.4.1.99999.3", null);
        // Binding the config into a KCertAuthority exposes the same certificate.
        assertEquals(ec.getCaCertificate(), new KCertAuthority(ec).getCaCertificate());

        // ML-DSA through the password overload: path length 0, no policies; it binds and issues
        KCaConfig ml = KCertAuthority.CreateRoot("ml", "CN=MLDSA Root", new KMldsaAlg(KMldsaAlg.SEC_LEVEL_65), 5, null, null, null, "mlpw");
        X509Certificate mlCert = ml.getCaCertificate();
        // The algorithm is checked by OID, and assertRoot is given null to skip the name
        // comparison.
        assertEquals("2.16.840.1.101.3.4.3.18", mlCert.getSigAlgOID());
        assertRoot(mlCert, null, 0, 5);
        assertNull(mlCert.getExtensionValue(Extension.certificatePolicies.getId()));
        KCertAuthority mlCa = new KCertAuthority(ml);
        // An ML-DSA CA signs a certificate for an RSA subject key; only the CA's own algorithm
        // matters for the signature.
        X509Certificate ee = mlCa.issueCert(csr(rsaKeys(), "CN=ML EE", null), eeProfile());
        assertSignedBy(ee, mlCert);
    }

    @Test
    public void createFromP12() throws Exception {
        // Inserts CRLF after every 64 characters, as in a PEM body, so CreateFromP12 must cope
        // with line breaks. For example, a 130 character string becomes 64, CRLF, 64, CRLF, 2.
        String wrapped = rootConfig.getP12B64Data().replaceAll("(.{64})", "$1\r\n");
        // Only a CDP is given; the OCSP and issuer URLs are null.
        KCaConfig config = KCertAuthority.CreateFromP12(wrapped, "rootpw", new String[] { "http://crl.example.com/p12.crl" }, null, null);
        assertEquals(rootConfig.getCaCertificate(), config.getCaCertificate());
        // The friendly name, key size and hash come back from the P12 and its certificate, not
        // from arguments.
        assertEquals("root", config.getFriendlyName());
        assertEquals("SOFTWARE", config.getKeyStoreType());
        assertEquals(2048, ((KRsaAlg) config.getAlgorithm()).getKeySize());
        assertEquals("SHA384", config.getAlgorithm().getHashAlgorithmName());

        // It binds and issues with the CDP given here
        X509Certificate ee = new KCertAuthority(config).issueCert(csr(rsaKeys(), "CN=From P12", null), eeProfile());
        assertSignedBy(ee, config.getCaCertificate());
        assertEquals(Collections.singletonList("http://crl.example.com/p12.crl"), cdps(ee));

        // Mistakes: a wrong password; a P12 keystore for ImportCaFromKeyStore
        assertThrows(IOException.class, () -> KCertAuthority.CreateFromP12(wrapped, "wrong", null, null, null));
        // ImportCaFromKeyStore refuses a P12 keystore with this exact message.
        Exception e = assertThrows(Exception.class, () -> KCertAuthority.ImportCaFromKeyStore("x", config.getCaCertificate(), null, null, null, new KPkcs12KeyStore("pw")));
        assertEquals("Cannot import CA keys from a P12 keystore. Use CreateFromP12() instead", e.getMessage());
    }

    @Test
    public void issueSubCa() throws Exception {
        X509Certificate rootCert = rootConfig.getCaCertificate();
        String[] subCdps = { "http://crl.example.com/sub.crl" };
        // The sub asks for 3650 days and path length 1, with the user notice policy.
        KCaConfig sub = root.issueSubCa("sub", "CN=Test Sub,O=Misario Test", new KEcdsaAlg(KEcdsaAlg.CURVE_SECP256R1), 3650,
                subCdps, null, null, 1, new String[] { NOTICE }, new KPkcs12KeyStore("subpw"));
        X509Certificate subCert = sub.getCaCertificate();
        assertSignedBy(subCert, rootCert);
        // 3650 days exceeds the root's 30, so the sub's end is cut to the root's notAfter.
        assertEquals(rootCert.getNotAfter(), subCert.getNotAfter());
        assertEquals(rootCert.getSubjectX500Principal(), subCert.getIssuerX500Principal());
        assertEquals(1, subCert.getBasicConstraints());
        // Indexes 5 and 6 of the JDK key usage array are keyCertSign and cRLSign.
        assertTrue(subCert.getKeyUsage()[5] && subCert.getKeyUsage()[6]);
        assertPolicy(subCert, 0, "1.3.6.1.4.1.99999.2", "Test use only");
        // CDP and AIA come from the issuing CA, the AKI is the issuer's SKI
        assertEquals(Arrays.asList(CDPS), cdps(subCert));
        assertEquals(Arrays.asList("ocsp:" + OCSP[0], "ca:" + ISSUER[0]), aia(subCert));
        assertArrayEquals(ski(rootCert), AuthorityKeyIdentifier.fromExtensions(ext(subCert)).getKeyIdentifier());

        // The sub CA issues a certificate that chains to the root and carries the sub CA's CDP
        X509Certificate ee = new KCertAuthority(sub).issueCert(csr(rsaKeys(), "CN=Under Sub", null), eeProfile());
        assertChains(ee, subCert, rootCert);
        assertEquals(Arrays.asList(subCdps), cdps(ee));

        // The password overload: path length 0, no policies, validity not capped
        KCaConfig sub2 = root.issueSubCa("sub2", "CN=Test Sub 2", new KRsaAlg(2048), 5, null, null, null, "sub2pw");
        X509Certificate sub2Cert = sub2.getCaCertificate();
        assertSignedBy(sub2Cert, rootCert);
        assertEquals(0, sub2Cert.getBasicConstraints());
        // 5 days against the root's 30 leaves nothing to cap; assertDays allows 10 minutes either
        // way.
        assertDays(5, sub2Cert);
        assertNull(sub2Cert.getExtensionValue(Extension.certificatePolicies.getId()));
        assertChains(new KCertAuthority(sub2).issueCert(csr(rsaKeys(), "CN=Under Sub 2", null), eeProfile()), sub2Cert, rootCert);
    }

    @Test
    public void subCaThroughCsr() throws Exception {
        // Runs the whole CSR round trip once for an EC sub key and once for an RSA sub key.
        for (KAlgDetails alg : new KAlgDetails[] { new KEcdsaAlg(KEcdsaAlg.CURVE_SECP256R1), new KRsaAlg(2048) }) {
            subCaThroughCsr(alg);
        }
    }

    private void subCaThroughCsr(KAlgDetails alg) throws Exception {
        // Makes the sub's key and a CSR, with the CDP to use later. No certificate exists yet, so
        // the config is marked as waiting.
        KCaConfig sub = KCertAuthority.GenerateSubCaCsr("csrsub", "CN=CSR Sub,O=Misario Test", alg,
                new String[] { "http://crl.example.com/csrsub.crl" }, null, null, new KPkcs12KeyStore("csrpw"));
        assertTrue(sub.getAwaitingCertFromCsr());

        // A one day CA profile: critical keyCertSign and cRLSign, and CA basic constraints with
        // path length 0.
        KCertProfile caProfile = new KCertProfile();
        caProfile.setLifetimeInMinutes(1440);
        caProfile.setKeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign);
        caProfile.setKeyUsageCritical(true);
        caProfile.setIncludeBasicConstraints(true);
        caProfile.setBasicContraintsIsCa(true);
        caProfile.setBasicContraintsPathLength(0);
        // The root issues the sub certificate from the sub's own CSR, like any other request.
        X509Certificate subCert = root.issueCert(sub.getB64CsrData(), caProfile);
        assertEquals(new javax.security.auth.x500.X500Principal("CN=CSR Sub,O=Misario Test"), subCert.getSubjectX500Principal());
        assertEquals(0, subCert.getBasicConstraints());

        // The returned config replaces sub; after the import the waiting flag is off and P12 data
        // exists.
        sub = KCertAuthority.ImportSubCaResponse(sub, subCert);
        assertFalse(sub.getAwaitingCertFromCsr());
        assertNotNull(sub.getP12B64Data());
        X509Certificate ee = new KCertAuthority(sub).issueCert(csr(rsaKeys(), "CN=Under CSR Sub", null), eeProfile());
        assertChains(ee, subCert, rootConfig.getCaCertificate());
        // The CDP fixed at CSR time is what the completed sub puts in its certificates.
        assertEquals(Collections.singletonList("http://crl.example.com/csrsub.crl"), cdps(ee));
    }

    @Test
    public void issueCertWithProfiles() throws Exception {
        X509Certificate rootCert = rootConfig.getCaCertificate();
        // One DNS name, one IP address and one e-mail address, sent in the CSR's extension
        // request.
        GeneralNames sans = new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "ee.example.com"), new GeneralName(GeneralName.iPAddress, "10.1.2.3"),
                new GeneralName(GeneralName.rfc822Name, "ee@example.com") });
        // The DN is written C first, so any reversal later is visible.
        String csr = csr(rsaKeys(), "C=GB,O=Misario Test,CN=ee.example.com", sans);

        // Turns on every profile option except the CA flag, ignoreCdpAndAiaOcsp and EKU
        // criticality.
        KCertProfile p = new KCertProfile();
        p.setLifetimeInMinutes(60);
        p.setKeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        p.setKeyUsageCritical(true);
        p.setIncludeEku(true);
        p.setEnhancedKeyUsages(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth });
        p.setIncludeBasicConstraints(true);
        p.setIncludeOcspNoCheck(true);
        p.setCertPolicies(Arrays.asList(new KPolicy(CPS), new KPolicy(NOTICE)));
        p.setCertPoliciesCritical(true);
        p.setCustomExtensions(Collections.singletonList(new KCustomExtension("1.3.6.1.4.1.99999.9", true, new DERUTF8String("custom"))));
        p.setIncludeSansFromCsr(true);

        // Reversed DN and a given serial
        X509Certificate ee = root.issueCert(csr, p, true, BigInteger.valueOf(0x1234567));
        assertSignedBy(ee, rootCert);
        assertEquals(BigInteger.valueOf(0x1234567), ee.getSerialNumber());
        // The CSR's C,O,CN order comes out as CN,O,C.
        assertEquals("CN=ee.example.com,O=Misario Test,C=GB", subject(ee));
        // 60 minutes is 3,600,000 ms; the one second delta absorbs the encoded times' lack of
        // milliseconds.
        assertEquals(60 * 60000L, ee.getNotAfter().getTime() - ee.getNotBefore().getTime(), 1000);
        // The critical set includes the custom extension's OID, which the profile marked critical.
        assertTrue(ee.getCriticalExtensionOIDs().containsAll(Arrays.asList("2.5.29.15", "2.5.29.19", "2.5.29.32", "1.3.6.1.4.1.99999.9")));
        // digitalSignature is index 0 and keyEncipherment is index 2 in the JDK array.
        assertArrayEquals(new boolean[] { true, false, true, false, false, false, false, false, false }, ee.getKeyUsage());
        // EKU was included but not marked critical.
        assertTrue(ee.getNonCriticalExtensionOIDs().contains(Extension.extendedKeyUsage.getId()));
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"), ee.getExtendedKeyUsage());
        // Basic constraints is present but not CA, which the JDK reports as -1.
        assertEquals(-1, ee.getBasicConstraints());
        assertNotNull(ee.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId()));
        assertPolicy(ee, 0, "1.3.6.1.4.1.99999.1", "http://pki.example.com/cps");
        assertPolicy(ee, 1, "1.3.6.1.4.1.99999.2", "Test use only");
        assertEquals(new DERUTF8String("custom"), ext(ee).getExtensionParsedValue(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.9")));
        assertEquals(sans, GeneralNames.fromExtensions(ext(ee), Extension.subjectAlternativeName));
        // The AKI carries the root's SKI, while the certificate gets its own SKI.
        assertArrayEquals(ski(rootCert), AuthorityKeyIdentifier.fromExtensions(ext(ee)).getKeyIdentifier());
        assertNotNull(SubjectKeyIdentifier.fromExtensions(ext(ee)));
        // The root's CDP and AIA are copied in because the profile leaves ignoreCdpAndAiaOcsp
        // false.
        assertEquals(Arrays.asList(CDPS), cdps(ee));
        assertEquals(Arrays.asList("ocsp:" + OCSP[0], "ca:" + ISSUER[0]), aia(ee));

        // A CA profile that leaves out CDP and OCSP AIA, with a lifetime past the CA's notAfter
        KCertProfile ca = new KCertProfile();
        // 3650 * 1440 = 5,256,000 minutes, far past the root's 30 days, so notAfter is cut to the
        // root's.
        ca.setLifetimeInMinutes(3650 * 1440);
        ca.setIgnoreCdpAndAiaOcsp(true);
        ca.setIncludeBasicConstraints(true);
        ca.setBasicContraintsIsCa(true);
        // The same CSR, issued without reversal and with a random serial.
        X509Certificate c = root.issueCert(csr, ca);
        assertEquals(rootCert.getNotAfter(), c.getNotAfter());
        assertEquals(Integer.MAX_VALUE, c.getBasicConstraints());
        assertEquals("C=GB,O=Misario Test,CN=ee.example.com", subject(c));
        assertTrue(c.getSerialNumber().signum() > 0 && !c.getSerialNumber().equals(ee.getSerialNumber()));
        // Key usage, EKU and SAN copying are left at their defaults, so none of those extensions
        // appear.
        assertNull(c.getKeyUsage());
        assertNull(c.getExtendedKeyUsage());
        assertNull(c.getSubjectAlternativeNames());
        // ignoreCdpAndAiaOcsp drops the CDP and the OCSP entry of the AIA, but keeps the CA
        // issuers URL.
        assertNull(c.getExtensionValue(Extension.cRLDistributionPoints.getId()));
        assertNull(c.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId()));
        assertEquals(Collections.singletonList("ca:" + ISSUER[0]), aia(c));

        // The remaining overloads: a given serial; a reversed DN with a generated serial
        assertEquals(BigInteger.TEN, root.issueCert(csr, ca, BigInteger.TEN).getSerialNumber());
        X509Certificate r = root.issueCert(csr, ca, true);
        assertEquals("CN=ee.example.com,O=Misario Test,C=GB", subject(r));
        assertTrue(r.getSerialNumber().signum() > 0);
    }

    @Test
    public void issueCertMistakes() throws Exception {
        KCertProfile p = eeProfile();
        // Text that is not Base64 DER is rejected with the parse message.
        Exception e = assertThrows(Exception.class, () -> root.issueCert("not a CSR at all", p));
        assertTrue(e.getMessage(), e.getMessage().contains("Unable to parse CSR data. CSR data is invalid or corrupt."));

        byte[] der = Base64.getDecoder().decode(csr(rsaKeys(), "CN=Altered", null));
        der[der.length - 5] ^= 1; // a bit of the signature
        // The altered request still parses, so the error is the signature message, not the parse
        // one.
        e = assertThrows(Exception.class, () -> root.issueCert(Base64.getEncoder().encodeToString(der), p));
        assertTrue(e.getMessage(), e.getMessage().contains("The signature on the CSR was not valid"));
    }

    @Test
    public void generateCrl() throws Exception {
        // Truncated to whole seconds, because CRL times carry no milliseconds and the revocation
        // dates are compared exactly.
        Date when = new Date((System.currentTimeMillis() / 1000 - 3600) * 1000);
        List<KRevokedCert> revoked = Arrays.asList(
                new KRevokedCert(BigInteger.valueOf(1001), when, org.bouncycastle.asn1.x509.CRLReason.keyCompromise),
                new KRevokedCert(BigInteger.valueOf(1002), new Date(when.getTime() - 60000), org.bouncycastle.asn1.x509.CRLReason.superseded));
        // Also truncated, since thisUpdate loses its milliseconds and must not fall before this
        // bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        // CRL number 42, with the next update 1440 minutes after this update.
        byte[] data = root.generateCrl(revoked, 42, 1440);

        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
        crl.verify(rootConfig.getCaCertificate().getPublicKey());
        assertEquals(rootConfig.getCaCertificate().getSubjectX500Principal(), crl.getIssuerX500Principal());
        assertEquals(2, crl.getRevokedCertificates().size());
        assertEquals(when, crl.getRevokedCertificate(BigInteger.valueOf(1001)).getRevocationDate());
        assertEquals(CRLReason.KEY_COMPROMISE, crl.getRevokedCertificate(BigInteger.valueOf(1001)).getRevocationReason());
        assertEquals(new Date(when.getTime() - 60000), crl.getRevokedCertificate(BigInteger.valueOf(1002)).getRevocationDate());
        assertEquals(CRLReason.SUPERSEDED, crl.getRevokedCertificate(BigInteger.valueOf(1002)).getRevocationReason());
        assertTrue(crl.getThisUpdate().getTime() >= before && crl.getThisUpdate().getTime() <= System.currentTimeMillis());
        // 1440 minutes is 86,400,000 ms between this update and the next.
        assertEquals(1440 * 60000L, crl.getNextUpdate().getTime() - crl.getThisUpdate().getTime());

        X509CRLHolder holder = new X509CRLHolder(data);
        // The CRL number and the AKI are read through Bouncy Castle's holder to get parsed values.
        assertEquals(BigInteger.valueOf(42), CRLNumber.getInstance(holder.getExtension(Extension.cRLNumber).getParsedValue()).getCRLNumber());
        assertArrayEquals(ski(rootConfig.getCaCertificate()), AuthorityKeyIdentifier.fromExtensions(holder.getExtensions()).getKeyIdentifier());
        // An empty revocation list still yields an encoded CRL.
        assertTrue(root.generateCrl(Collections.emptyList(), 43, 60).length > 0);
    }

    @Test
    public void generateSerialNumbers() {
        // 200 draws each, for the default size and for sizes 1, 20 and 64.
        for (int i = 0; i < 200; i++) {
            BigInteger d = KCertAuthority.GenerateSerialNumber();
            assertTrue(d.signum() > 0 && d.toByteArray().length <= 16);
            for (int n : new int[] { 1, 20, 64 }) {
                BigInteger s = KCertAuthority.GenerateSerialNumber(n);
                // 64 is held to 20 bytes. toByteArray includes any sign byte, so a positive value
                // within the limit has its top bit clear.
                assertTrue(s.signum() > 0 && s.toByteArray().length <= Math.min(n, 20));
            }
        }
    }

    @Test
    public void caCertUtils() throws Exception {
        X509Certificate rootCert = rootConfig.getCaCertificate();
        // P-384 with SHA512 checks that the hash is read from the certificate, not assumed from
        // the curve.
        KCaConfig ec = KCertAuthority.CreateRoot("ec", "CN=EC Util Root", new KEcdsaAlg(KEcdsaAlg.CURVE_SECP384R1, "SHA512"), 1, null, null, null, 0, null, new KPkcs12KeyStore("pw"));
        KAlgDetails alg = CertUtils.GetAlgFromCert(ec.getCaCertificate());
        assertEquals(KEcdsaAlg.CURVE_SECP384R1, ((KEcdsaAlg) alg).getCurveName());
        assertEquals("SHA512", alg.getHashAlgorithmName());
        assertEquals("SHA384", CertUtils.GetAlgFromCert(rootCert).getHashAlgorithmName());
        // The digest name uses the JCA spelling with a hyphen, unlike GetAlgFromCert's.
        assertEquals("SHA-384", CertUtils.GetCertificateDigestAlgorithm(rootCert));

        // The MIME encoder wraps lines at 76 characters with CRLF, so GetCertFromPem must accept
        // wrapped bodies.
        String pem = CertUtils.CERT_HEADER + "\r\n" + Base64.getMimeEncoder().encodeToString(rootCert.getEncoded()) + "\r\n" + CertUtils.CERT_FOOTER;
        assertEquals(rootCert, CertUtils.GetCertFromPem(pem));
        assertTrue(CertUtils.IsCertificateRoot(rootCert));
        X509Certificate sub = root.issueCert(csr(rsaKeys(), "CN=Not Root", null), eeProfile());
        assertFalse(CertUtils.IsCertificateRoot(sub));
        assertEquals("C=GB,O=Org,CN=Name", CertUtils.ReverseX500Name(new X500Name("CN=Name,O=Org,C=GB")).toString());

        GeneralNames sans = new GeneralNames(new GeneralName[] { new GeneralName(GeneralName.dNSName, "a.example.com"),
                new GeneralName(GeneralName.rfc822Name, "a@example.com") });
        String b64 = csr(rsaKeys(), "CN=Util", sans);
        // A PEM with the NEW CERTIFICATE REQUEST label and LF line breaks; CleanCsr must give back
        // the unwrapped Base64.
        String csrPem = "-----BEGIN NEW CERTIFICATE REQUEST-----\n" + Base64.getMimeEncoder().encodeToString(Base64.getDecoder().decode(b64))
                + "\n-----END NEW CERTIFICATE REQUEST-----\n";
        assertEquals(b64, CertUtils.CleanCsr(csrPem));
        JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(b64));
        // SANs come back as type-prefixed strings, in CSR order.
        assertEquals(Arrays.asList("DNS:a.example.com", "EMAIL:a@example.com"), CertUtils.ExtractSanFromCsr(req));
        // An extension request with no SAN in it gives no names
        KeyPair kuKeys = rsaKeys();
        ExtensionsGenerator kuOnly = new ExtensionsGenerator();
        kuOnly.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        JcaPKCS10CertificationRequest kuReq = new JcaPKCS10CertificationRequest(new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=KU"), kuKeys.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, kuOnly.generate()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kuKeys.getPrivate())));
        assertEquals(Collections.emptyList(), CertUtils.ExtractSanFromCsr(kuReq));
        assertTrue(CertUtils.GetAlgorithmDetails(req) instanceof KRsaAlg);

        // Private key data of an ML-DSA key loads back into that key
        KeyPair mlKeys = KP12Signer.CreateKeyPair(new KMldsaAlg(KMldsaAlg.SEC_LEVEL_65));
        // The private key's encoding as hex, wrapped as a PRIVATEKEY KObject; getFileContents
        // gives its stored text form.
        String mlData = new KObject("ml", KObject.KObjectType.PRIVATEKEY, KConvert.BytesToHexStr(mlKeys.getPrivate().getEncoded())).getFileContents();
        assertEquals(mlKeys.getPrivate(), CertUtils.GetPrivateKeyFromData(mlData, new KMldsaAlg(KMldsaAlg.SEC_LEVEL_65)));
    }

    @Test
    public void ezsignCertUtils() throws Exception {
        X509Certificate rootCert = rootConfig.getCaCertificate();
        X509Certificate ee = root.issueCert(csr(rsaKeys(), "CN=Util EE,O=Misario Test", null), eeProfile());
        // Each ezsign check runs on the root and on an end entity, so both answers are seen.
        assertTrue(KCertUtils.IsCertRoot(rootCert));
        assertFalse(KCertUtils.IsCertRoot(ee));
        assertTrue(KCertUtils.IsCertCA(rootCert));
        assertFalse(KCertUtils.IsCertCA(ee));
        assertEquals("SHA-384", KCertUtils.GetCertificateDigestAlgorithm(ee));
        // The comparison ignores case and the spaces after commas.
        assertTrue(KCertUtils.dNsAreEquivalent("CN=Test Root,O=Misario Test,C=GB", "cn=test root, o=misario test, c=gb"));
        assertFalse(KCertUtils.dNsAreEquivalent("CN=Test Root,O=Misario Test", "CN=Test Root,O=Other"));
        assertTrue(KCertUtils.CertHasCdpExtension(ee));
        // The root was created with CDPs to hand out, but carries none of its own.
        assertFalse(KCertUtils.CertHasCdpExtension(rootCert));
        // The end entity's OCSP AIA is inherited from the root's OCSP URL.
        assertTrue(KCertUtils.CertHasOcspAiaExtension(ee));
        KCertProfile noOcsp = eeProfile();
        noOcsp.setIgnoreCdpAndAiaOcsp(true);
        assertFalse(KCertUtils.CertHasOcspAiaExtension(root.issueCert(csr(rsaKeys(), "CN=No OCSP", null), noOcsp)));
        // GetCommonName returns only the CN value.
        assertEquals("Util EE", KCertUtils.GetCommonName(ee));
    }

    // ---- helpers ----

    static KCertProfile eeProfile() {
        // A one hour end-entity profile: digitalSignature only, basic constraints with no CA flag,
        // and nothing else.
        KCertProfile p = new KCertProfile();
        p.setLifetimeInMinutes(60);
        p.setKeyUsage(KeyUsage.digitalSignature);
        p.setIncludeBasicConstraints(true);
        return p;
    }

    /**
     * A fresh 2048 bit RSA pair on each call, so each request has its own key.
     */
    static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** A Base64 PKCS#10 request made with Bouncy Castle, with SANs when given. */
    static String csr(KeyPair keys, String dn, GeneralNames sans) throws Exception {
        // The request is always signed with SHA256withRSA, so the keys must be RSA.
        PKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), keys.getPublic());
        if (sans != null) {
            ExtensionsGenerator g = new ExtensionsGenerator();
            g.addExtension(Extension.subjectAlternativeName, false, sans);
            // SANs travel in a PKCS#9 extension request attribute, marked non-critical.
            b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, g.generate());
        }
        return Base64.getEncoder().encodeToString(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
    }

    /**
     * Bouncy Castle's view of the extensions, used by the fromExtensions readers below.
     */
    static org.bouncycastle.asn1.x509.Extensions ext(X509Certificate cert) throws Exception {
        return new JcaX509CertificateHolder(cert).getExtensions();
    }

    /** The subject in encoding order. */
    static String subject(X509Certificate cert) throws Exception {
        return new JcaX509CertificateHolder(cert).getSubject().toString();
    }

    static byte[] ski(X509Certificate cert) throws Exception {
        return SubjectKeyIdentifier.fromExtensions(ext(cert)).getKeyIdentifier();
    }

    static List<String> cdps(X509Certificate cert) throws Exception {
        CRLDistPoint dp = CRLDistPoint.fromExtensions(ext(cert));
        // Assumes each distribution point is a full name whose first entry is a URI string.
        return Arrays.stream(dp.getDistributionPoints()).map(d -> ((DERIA5String) GeneralNames.getInstance(d.getDistributionPoint().getName())
                .getNames()[0].getName()).getString()).collect(java.util.stream.Collectors.toList());
    }

    static List<String> aia(X509Certificate cert) throws Exception {
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(ext(cert));
        // Labels each access description 'ocsp:' or 'ca:' and keeps the order, so the tests can
        // compare a whole list.
        return Arrays.stream(aia.getAccessDescriptions()).map(a -> (a.getAccessMethod().equals(X509ObjectIdentifiers.ocspAccessMethod) ? "ocsp:" : "ca:")
                + ((DERIA5String) a.getAccessLocation().getName()).getString()).collect(java.util.stream.Collectors.toList());
    }

    /** The policy at index: its OID and the CPS URI or user notice text (null for none). */
    static void assertPolicy(X509Certificate cert, int index, String oid, String info) throws Exception {
        PolicyInformation pi = CertificatePolicies.fromExtensions(ext(cert)).getPolicyInformation()[index];
        assertEquals(oid, pi.getPolicyIdentifier().getId());
        if (info == null) {
            assertNull(pi.getPolicyQualifiers());
            return;
        }
        // Only the first qualifier is checked: an IA5String is a CPS URI, and anything else is
        // read as a user notice's explicit text.
        PolicyQualifierInfo q = PolicyQualifierInfo.getInstance(pi.getPolicyQualifiers().getObjectAt(0));
        String got = q.getQualifier() instanceof DERIA5String ? ((DERIA5String) q.getQualifier()).getString()
                : UserNotice.getInstance(q.getQualifier()).getExplicitText().getString();
        assertEquals(info, got);
    }

    /**
     * days is the expected validity span; a null sigAlg skips the name check.
     */
    static void assertRoot(X509Certificate cert, String sigAlg, int pathLen, int days) throws Exception {
        assertSignedBy(cert, cert);
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        if (sigAlg != null) {
            assertEquals(sigAlg, cert.getSigAlgName());
        }
        assertEquals(pathLen, cert.getBasicConstraints());
        // Both extension OIDs must be among the critical ones.
        assertTrue(cert.getCriticalExtensionOIDs().containsAll(Arrays.asList("2.5.29.15", "2.5.29.19")));
        // Only keyCertSign and cRLSign are set.
        assertArrayEquals(new boolean[] { false, false, false, false, false, true, true, false, false }, cert.getKeyUsage());
        assertNotNull(ski(cert));
        assertDays(days, cert);
    }

    /** The CA validity runs from now for that many days of local time. */
    static void assertDays(int days, X509Certificate cert) {
        // Adds days in local time, so a daylight saving shift within the span does not throw the
        // check off.
        Date to = Date.from(LocalDateTime.now().plusDays(days).atZone(ZoneId.systemDefault()).toInstant());
        // 600,000 ms allows 10 minutes either way, for both ends.
        assertTrue(Math.abs(cert.getNotBefore().getTime() - System.currentTimeMillis()) < 600000);
        assertTrue(Math.abs(cert.getNotAfter().getTime() - to.getTime()) < 600000);
    }

    static void assertSignedBy(X509Certificate cert, X509Certificate issuer) throws Exception {
        // Verifies with the Bouncy Castle provider, which also handles the ML-DSA roots.
        assertTrue(new JcaX509CertificateHolder(cert).isSignatureValid(new JcaContentVerifierProviderBuilder()
                .setProvider(new BouncyCastleProvider()).build(new JcaX509CertificateHolder(issuer))));
    }

    /** PKIX validation (no revocation) of ee and its issuer up to the root. */
    static void assertChains(X509Certificate ee, X509Certificate issuer, X509Certificate rootCert) throws Exception {
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(rootCert, null)));
        params.setRevocationEnabled(false);
        // The path lists the end entity, then its issuer; the root is given only as the trust
        // anchor.
        CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(ee, issuer)), params);
    }
}
