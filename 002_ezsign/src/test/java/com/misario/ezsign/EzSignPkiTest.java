/*
 * Tests PKI channels through the KEzSign facade, checking each result independently with JCA and
 * Bouncy Castle. Most tests build properties with props(), start a KEzSign, then enroll a signer:
 * the channel makes a CSR, a TestCa issues the certificate, and the CA and leaf certificates are
 * imported before the leaf is set for signing. Signatures, requests and exported stores are then
 * parsed and verified outside the library. Several tests start a second KEzSign on the same
 * properties. This shows that keys, certificates and deletions persist in the key store directory
 * rather than only in memory.
 */
package com.misario.ezsign;

import static com.misario.ezsign.EzSignStartTest.assertFails;
import static com.misario.ezsign.TestSupport.MASTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misario.ezsign.channels.KChannel;
import com.misario.ezsign.channels.KContentSigner;
import com.misario.ezsign.channels.KPkiChannel;
import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.tokens.objects.KObject.KObjectType;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KEncrypt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

/**
 * PKI channels on SOFTWARE tokens: keys, CSRs, certificates, signing, verifying, export and store
 * upkeep. Channels: PKI (RSA, PKCS7), RAW (RSA, raw) and EC (ECDSA, raw).
 */
public class EzSignPkiTest {

    /**
     * Passed explicitly through setProvider wherever it is needed, so the provider never has to be
     * registered globally.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);

    /**
     * Each addChannel call sets an index, and the channel.N.* keys that follow use that index.
     * Channel 1 keeps its defaults. Channel 2 switches to RAW output, and channel 3 switches to
     * RAW output with ECDSA on secp256r1.
     */
    static Properties props() throws Exception {
        Properties p = TestSupport.addChannel(TestSupport.newProps(), 1, "PKI", "PKI", "SOFTWARE", "token-pw");
        TestSupport.addChannel(p, 2, "RAW", "PKI", "SOFTWARE", "token-pw");
        p.setProperty("channel.2.signature.type", "RAW");
        TestSupport.addChannel(p, 3, "EC", "PKI", "SOFTWARE", "token-pw");
        p.setProperty("channel.3.signature.type", "RAW");
        p.setProperty("channel.3.signature.algorithm", "ECDSA");
        p.setProperty("channel.3.signature.ecc.curve", "secp256r1");
        return p;
    }

    /** CSR from the channel, certificate from the CA, both certificates imported, set for signing. */
    static X509Certificate enroll(KEzSign ez, String channel, TestSupport.TestCa ca) throws Exception {
        X509Certificate cert = ca.issue(ez.generateCsr(channel, "CN=" + channel + " signer,O=Test"));
        // With the CA certificate in the channel, getSigningCertPath and verifyPath can find the
        // issuer without being given extra certificates.
        ez.importCertificate(channel, ca.cert);
        ez.importCertificate(channel, cert);
        // This works only because the CSR left a private key in the channel that matches cert.
        // Setting the CA certificate for signing fails, as
        // importsInspectsAndSetsSigningCertificate shows.
        ez.setAsSigningCertificate(channel, cert);
        return cert;
    }

    /**
     * The regex removes the BEGIN and END armour lines, and the MIME decoder skips the line
     * breaks. The assertion then checks the request against its own public key, so every CSR a
     * test inspects is also proven self-consistent.
     */
    static PKCS10CertificationRequest csr(String pem) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(csr.getSubjectPublicKeyInfo())));
        return csr;
    }

    /**
     * Reads the subject alternative names in the order the request lists them. This assumes the
     * request carries that extension.
     */
    static GeneralName[] sans(PKCS10CertificationRequest csr) {
        return GeneralNames.fromExtensions(csr.getRequestedExtensions(), Extension.subjectAlternativeName).getNames();
    }

    /**
     * The key comes from the BC provider, so callers can cast it to RSAPublicKey or ECPublicKey.
     */
    static PublicKey key(PKCS10CertificationRequest csr) throws Exception {
        return new JcaPKCS10CertificationRequest(csr).setProvider(BC).getPublicKey();
    }

    /**
     * Uses the default JCA provider. The algorithm name fixes both the hash and the key type, so a
     * signature made with a different hash does not verify.
     */
    static boolean verifies(String alg, PublicKey key, byte[] data, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    /**
     * Filters the channel's objects by type and keeps only their ids. A set is used because the
     * halves of one key pair share an id.
     */
    static Set<String> idsOf(KEzSign ez, String channel, KObjectType type) throws Exception {
        Set<String> ids = new HashSet<>();
        for (KObject o : ez.getAllObjects(channel)) {
            if (o.type() == type) {
                ids.add(o.objectId());
            }
        }
        return ids;
    }

    @Test
    public void generatesKeyPairsAndCsrs() throws Exception {
        Properties p = props();
        // Overrides the channel's default RSA size, which the first assertion below then detects
        // as a 1024-bit modulus.
        p.setProperty("channel.1.signature.keySize", "1024");
        // The curve override is checked through the field size: secp384r1 gives 384 bits.
        p.setProperty("channel.3.signature.ecc.curve", "secp384r1");
        KEzSign ez = new KEzSign(p, MASTER, 1);

        EzKeyPair rsa = ez.generateKeyPair("PKI");
        assertEquals(1024, ((RSAPublicKey) rsa.getPublicKey()).getModulus().bitLength());
        EzKeyPair ec = ez.generateKeyPair("EC");
        assertEquals(384, ((ECPublicKey) ec.getPublicKey()).getParams().getCurve().getField().getFieldSize());
        // The EC channel holds no other private key, so the freshly generated pair's id is the
        // only one.
        assertEquals(Set.of(ec.getKeyPair().getPublic().objectId()), idsOf(ez, "EC", KObjectType.ECCPRIVATEKEY));

        PKCS10CertificationRequest one = csr(ez.generateCsr("PKI", "CN=One,O=Test"));
        assertEquals(new X500Name("CN=One,O=Test"), one.getSubject());
        assertEquals(1024, ((RSAPublicKey) key(one)).getModulus().bitLength());
        // A size passed explicitly wins over the channel's keySize setting of 1024.
        assertEquals(2048, ((RSAPublicKey) key(csr(ez.generateCsr("PKI", "CN=Two", 2048)))).getModulus().bitLength());
        // this overload makes an RSA key on the EC channel too; the request names the algorithm that signed it
        assertTrue(key(csr(ez.generateCsr("EC", "CN=Two on EC", 2048))) instanceof RSAPublicKey);
        PKCS10CertificationRequest three = csr(ez.generateCsr("EC", "CN=Three", List.of("DNS:three.example")));
        assertEquals(384, ((ECPublicKey) key(three)).getParams().getCurve().getField().getFieldSize());
        assertEquals(new GeneralName(GeneralName.dNSName, "three.example"), sans(three)[0]);

        EzKeyPairAndCsr both = ez.generateKeyPairAndCsr("PKI", "CN=Four", List.of("DNS:four.example", "IP:192.0.2.4",
                "EMAIL:four@example.org", "URI:https://four.example/", "UPN:four@example.org"));
        PKCS10CertificationRequest four = csr(both.getB64CsrData());
        // The request embeds the public half of the pair returned alongside it.
        assertEquals(both.getEzKeyPair().getPublicKey(), key(four));
        GeneralName[] names = sans(four);
        assertEquals(new GeneralName(GeneralName.dNSName, "four.example"), names[0]);
        assertEquals(new GeneralName(GeneralName.iPAddress, "192.0.2.4"), names[1]);
        assertEquals(new GeneralName(GeneralName.rfc822Name, "four@example.org"), names[2]);
        assertEquals(new GeneralName(GeneralName.uniformResourceIdentifier, "https://four.example/"), names[3]);
        // The UPN: prefix becomes an otherName whose value is a UTF-8 string, not one of the
        // standard GeneralName choices.
        OtherName upn = OtherName.getInstance(names[4].getName());
        assertEquals("1.3.6.1.4.1.311.20.2.3", upn.getTypeID().getId());
        assertEquals("four@example.org", DERUTF8String.getInstance(upn.getValue()).getString());
        // every key pair made is kept in the channel
        assertEquals(4, idsOf(ez, "PKI", KObjectType.PRIVATEKEY).size());

        // A prefix with nothing after it is rejected before any key is made.
        assertFails(KEzSignException.class, "DNS: is not a valid subject alternative name",
                () -> ez.generateCsr("PKI", "CN=Five", List.of("DNS:")));
    }

    @Test
    public void importsInspectsAndSetsSigningCertificate() throws Exception {
        Properties p = props();
        KEzSign ez = new KEzSign(p, MASTER, 1);
        TestSupport.TestCa ca = new TestSupport.TestCa("CN=Test CA,O=Test");
        String pem = ez.generateCsr("PKI", "CN=Signer,O=Test");
        X509Certificate cert = ca.issue(pem);
        // The CA certificate is written as DER so that the file-path overload of importCertificate
        // is exercised.
        File caFile = File.createTempFile("test-ca", ".cer");
        caFile.deleteOnExit();
        Files.write(caFile.toPath(), ca.cert.getEncoded());

        assertEquals(ca.cert, ez.importCertificate("PKI", caFile.getPath()));
        ez.importCertificate("PKI", cert);
        assertEquals(Set.of(ca.cert, cert), new HashSet<>(ez.getAllCertificates("PKI")));
        // The leaf's certificate id equals the id of the channel's only private key, which is how
        // a certificate is tied to its key. The CA certificate matches no key.
        assertEquals(Set.of(ez.getCertificateId("PKI", cert)), idsOf(ez, "PKI", KObjectType.PRIVATEKEY));
        // This certificate's key lives in the RAW channel, so in PKI the lookup returns an empty
        // string rather than throwing.
        assertEquals("", ez.getCertificateId("PKI", ca.issue(ez.generateCsr("RAW", "CN=Elsewhere"))));
        assertTrue(ez.certHasAssociatedKey("PKI", cert));
        assertFalse(ez.certHasAssociatedKey("PKI", ca.cert));
        // Only certificates that have a key in the channel are offered for signing.
        assertEquals(List.of(cert), ez.getAvailableSigningCertificates("PKI"));
        // A fresh instance reads both certificates back from the store.
        assertEquals(Set.of(ca.cert, cert), new HashSet<>(new KEzSign(p, MASTER, 1).getAllCertificates("PKI")));

        assertFails(KEzSignException.class, "as it has no associated private key in channel PKI",
                () -> ez.setAsSigningCertificate("PKI", ca.cert));
        ez.setAsSigningCertificate("PKI", cert);
        // The path runs from the leaf to the CA, built from certificates already imported into the
        // channel.
        assertEquals(List.of(cert, ca.cert), ez.getSigningCertPath("PKI"));

        assertFails(KEzSignException.class, "The certificate filename is empty", () -> ez.importCertificate("PKI", ""));
        assertFails(KEzSignException.class, "does not exist.  Could not load certificate",
                () -> ez.importCertificate("PKI", caFile.getPath() + ".missing"));
        // Issuing again from the same CSR gives a second certificate with the same public key, and
        // the import refuses it as a duplicate.
        assertFails(KEzSignException.class, "There is already a certificate in the channel associated with the same keys",
                () -> ez.importCertificate("PKI", ca.issue(pem)));
    }

    @Test
    public void signsPkcs7AndVerifiesSignatureAndPath() throws Exception {
        KEzSign ez = new KEzSign(props(), MASTER, 1);
        TestSupport.TestCa ca = new TestSupport.TestCa("CN=Test CA,O=Test");
        // Before enrollment the channel has no signing certificate, so signing fails at once.
        assertFails(KSigningException.class, "No signing key has been configured for channel PKI",
                () -> ez.signData("t", "PKI", DATA, false));
        X509Certificate cert = enroll(ez, "PKI", ca);

        // With false, DATA is the message itself. The CMS is detached, which is why verification
        // supplies DATA separately.
        byte[] cms = ez.signData("t", "PKI", DATA, false);
        CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(DATA), cms);
        assertTrue(sd.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(DATA);
        // With true, the input is taken as a ready SHA-256 digest. The result still verifies
        // against the original DATA, so both modes sign the same message digest.
        assertTrue(new CMSSignedData(new CMSProcessableByteArray(DATA), ez.signData("t", "PKI", digest, true)).getSignerInfos()
                .iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

        ez.verifySignature("t", "PKI", cms, DATA, false);
        ez.verifySignature("t", "PKI", cms, digest, true);
        // With false, the supplied bytes are hashed and compared with the digest in the signature,
        // so any change is caught.
        assertFails(KVerificationException.class, "The supplied digest did not match the signature digest data.",
                () -> ez.verifySignature("t", "PKI", cms, "tampered".getBytes(StandardCharsets.UTF_8), false));

        // a channel that trusts no CA rejects the path, unless told to by-pass it
        KEzSign other = new KEzSign(props(), MASTER, 2);
        assertFails(KPathException.class, "Could not find issuer for", () -> other.verifySignature("t", "PKI", cms, DATA, false));
        // With the two trailing flags set, the path check is skipped for this call only, while the
        // signature is still verified.
        other.verifySignature("t", "PKI", cms, DATA, false, true, true);
        // the by-pass held for that call only
        assertFails(KPathException.class, "Could not find issuer for", () -> other.verifySignature("t", "PKI", cms, DATA, false));

        // A null extra-certificate array makes the path come from the channel's own certificates
        // alone.
        assertEquals(List.of(cert, ca.cert), ez.verifyPath("t", "PKI", cert, null));
        assertEquals(List.of(cert, ca.cert), ez.verifyPath("t", "PKI", cms));
        X509Certificate stranger = new TestSupport.TestCa("CN=Other CA").issue(ez.generateCsr("RAW", "CN=Stranger"));
        // Supplying the test CA does not help, because the stranger was issued by a different CA.
        assertFails(KPathException.class, "Could not find issuer for: CN=Stranger",
                () -> ez.verifyPath("t", "PKI", stranger, new X509Certificate[] {ca.cert}));

        // a certificate that is not a CA can't issue, and CAs that issue each other end the search
        KeyPair x = rsaKeyPair(), y = rsaKeyPair();
        X509Certificate plain = issue("CN=Test CA,O=Test", ca.keyPair.getPrivate(), "CN=Plain", x.getPublic(), false);
        // Plain's key really did sign Forged, but Plain has basic constraints with CA false. It
        // therefore cannot act as an issuer, and the search fails at Forged.
        assertFails(KPathException.class, "Could not find issuer for: CN=Forged", () -> ez.verifyPath("t", "PKI",
                issue("CN=Plain", x.getPrivate(), "CN=Forged", y.getPublic(), false), new X509Certificate[] {plain}));
        X509Certificate[] crossed = {issue("CN=Y", y.getPrivate(), "CN=X", x.getPublic(), true), issue("CN=X", x.getPrivate(), "CN=Y", y.getPublic(), true)};
        // Leaf's issuer X is found in crossed[0], which X has under issuer Y. Y is found in
        // crossed[1], which is issued by X again. The expected message shows that the search stops
        // at CN=Y rather than looping.
        assertFails(KPathException.class, "Could not find issuer for: CN=Y",
                () -> ez.verifyPath("t", "PKI", issue("CN=X", x.getPrivate(), "CN=Leaf", y.getPublic(), false), crossed));
    }

    static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** A certificate for key, valid for a day, signed with the RSA issuerKey; ca sets basic constraints and key usage. */
    static X509Certificate issue(String issuer, PrivateKey issuerKey, String subject, PublicKey key, boolean ca) throws Exception {
        // The serial comes from System.nanoTime so that repeated calls differ. Validity starts
        // 60000 ms back to absorb clock skew and ends 86400000 ms ahead, which is one day.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key);
        // Critical basic constraints: a value of false marks an end-entity certificate that path
        // building must not use as an issuer.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // A CA gets only keyCertSign. An end entity gets digitalSignature together with
        // nonRepudiation.
        b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // The certificate is signed with SHA256withRSA, so issuerKey must be an RSA key.
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    @Test
    public void signsAndVerifiesRawRsaAndEcdsa() throws Exception {
        KEzSign ez = new KEzSign(props(), MASTER, 1);
        TestSupport.TestCa ca = new TestSupport.TestCa("CN=Test CA,O=Test");
        X509Certificate rsaCert = enroll(ez, "RAW", ca);
        X509Certificate ecCert = enroll(ez, "EC", ca);

        // RAW output is a bare RSA signature, checked directly with JCA SHA256withRSA and no CMS
        // wrapper.
        byte[] rsaSig = ez.signData("t", "RAW", DATA, false);
        assertTrue(verifies("SHA256withRSA", rsaCert.getPublicKey(), DATA, rsaSig));
        byte[] ecSig = ez.signData("t", "EC", DATA, false);
        // The EC channel hashes with SHA-256 by default, as the SHA256withECDSA check shows.
        assertTrue(verifies("SHA256withECDSA", ecCert.getPublicKey(), DATA, ecSig));
        EzKeyPair kp = ez.generateKeyPair("EC");
        // An explicit key and hash override the channel's signing key and default hash.
        byte[] sig384 = ez.signData("t", "EC", DATA, false, kp.getKeyPair().getPrivate(), KAlgorithmUtils.SHA384);
        assertTrue(verifies("SHA384withECDSA", kp.getPublicKey(), DATA, sig384));

        // No extra certificates are passed, and the RSA leaf is verified directly.
        ez.verifyRawSignature("t", "RAW", rsaSig, DATA, false, rsaCert, null);
        // The input is a SHA-256 digest, marked by true. The two false flags leave the path checks
        // in place, and the CA certificate is supplied for the path.
        ez.verifyRawSignature("t", "EC", ecSig, MessageDigest.getInstance("SHA-256").digest(DATA), true, false, false,
                ecCert, new X509Certificate[] {ca.cert});
        byte[] tampered = "tampered".getBytes(StandardCharsets.UTF_8);
        assertFails(KVerificationException.class, "did not verify", () -> ez.verifyRawSignature("t", "RAW", rsaSig, tampered, false, rsaCert, null));
        assertFails(KVerificationException.class, "did not verify", () -> ez.verifyRawSignature("t", "EC", ecSig, tampered, false, ecCert, null));
        // A null signer certificate is rejected before any verification is attempted.
        assertFails(KVerificationException.class, "The signer certificate has not been provided.",
                () -> ez.verifyRawSignature("t", "RAW", rsaSig, DATA, false, null, null));
        EzKeyPair sha1 = ez.generateKeyPair("RAW");
        byte[] sha1Sig = ez.signData("t", "RAW", DATA, false, sha1.getKeyPair().getPrivate(), KAlgorithmUtils.SHA1);
        X509Certificate sha1Cert = issue("CN=Test CA,O=Test", ca.keyPair.getPrivate(), "CN=SHA1", sha1.getPublicKey(), false);
        // Signing with SHA-1 succeeds, but verification refuses the signature as weak.
        assertFails(KVerificationException.class, "is weak", () -> ez.verifyRawSignature("t", "RAW", sha1Sig, DATA, false, sha1Cert, null));
        X509Certificate dsaCert = issue("CN=Test CA,O=Test", ca.keyPair.getPrivate(), "CN=DSA", KeyPairGenerator.getInstance("DSA").generateKeyPair().getPublic(), false);
        // The DSA key type is refused before the RSA signature is even compared.
        assertFails(KVerificationException.class, "DSA is not supported", () -> ez.verifyRawSignature("t", "RAW", rsaSig, DATA, false, dsaCert, null));
    }

    @Test
    public void contentSignersFromRawChannel() throws Exception {
        KEzSign ez = new KEzSign(props(), MASTER, 1);
        X509Certificate cert = enroll(ez, "RAW", new TestSupport.TestCa("CN=Test CA,O=Test"));
        KPkiChannel raw = (KPkiChannel) ez.getChannel("RAW", KChannel.TYPE_PKI, "test");

        // the channel's signer under a Bouncy Castle CMS generator, given the hash of the signed attributes
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        attrs.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(MessageDigest.getInstance("SHA-256").digest(DATA)))));
        KContentSigner signer = raw.getContentSigner();
        // The signer is primed with the SHA-256 hash of the DER-encoded signed attributes, which
        // is what a CMS signer signs. It is primed before the generator runs because the generator
        // only asks the signer for its output.
        signer.setDataToSign(MessageDigest.getInstance("SHA-256").digest(new DERSet(attrs).getEncoded()));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
                .setSignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(attrs)))
                .setContentDigest(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE))
                .build(signer, new X509CertificateHolder(cert.getEncoded())));
        gen.addCertificate(new X509CertificateHolder(cert.getEncoded()));
        // The false argument leaves the content out, making the result a detached CMS.
        CMSSignedData sd = gen.generate(new CMSProcessableByteArray(DATA), false);
        // Signer failures are read from ok and getErrorMessage after generation.
        assertTrue(signer.getErrorMessage(), signer.ok());
        assertTrue(sd.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // The channel's own verifier accepts the CMS built outside it.
        ez.verifySignature("t", "RAW", sd.getEncoded(), DATA, false);

        // a signer for a given key and hash, fed the hash through its output stream
        EzKeyPair kp = ez.generateKeyPair("RAW");
        KContentSigner keySigner = raw.getContentSigner(kp.getKeyPair().getPrivate(), KAlgorithmUtils.SHA384);
        // The bytes written are already a SHA-384 digest, and the result verifies as SHA384withRSA
        // over DATA. The stream therefore expects a digest, not the message.
        keySigner.getOutputStream().write(MessageDigest.getInstance("SHA-384").digest(DATA));
        assertTrue(verifies("SHA384withRSA", kp.getPublicKey(), DATA, keySigner.getSignature()));

        KPkiChannel pkcs7 = (KPkiChannel) ez.getChannel("PKI", KChannel.TYPE_PKI, "test");
        // The PKCS7 channel refuses to hand out a content signer.
        assertFails(KEzSignException.class, "not set to generate a RAW signature", () -> pkcs7.getContentSigner());
    }

    @Test
    public void exportsPkcs12() throws Exception {
        KEzSign ez = new KEzSign(props(), MASTER, 1);
        TestSupport.TestCa ca = new TestSupport.TestCa("CN=Test CA,O=Test");
        X509Certificate cert = enroll(ez, "PKI", ca);
        // Null exercises the default alias, and my-alias exercises the explicit overload.
        for (String alias : new String[] {null, "my-alias"}) {
            String b64 = alias == null ? ez.getPkcs12("PKI", "p12-pw") : ez.getPkcs12("PKI", "p12-pw", alias);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(b64)), "p12-pw".toCharArray());
            // The default alias matches the CN value "PKI signer" that enroll gave the signer
            // certificate.
            String name = alias == null ? "PKI signer" : alias;
            assertTrue(ks.isKeyEntry(name));
            // The exported chain puts the leaf first, then the CA.
            assertEquals(List.of(cert, ca.cert), Arrays.<Certificate>asList(ks.getCertificateChain(name)));
            Signature s = Signature.getInstance("SHA256withRSA");
            // The private key is recoverable with the export password and still matches the
            // certificate's public key.
            s.initSign((PrivateKey) ks.getKey(name, "p12-pw".toCharArray()));
            s.update(DATA);
            assertTrue(verifies("SHA256withRSA", cert.getPublicKey(), DATA, s.sign()));
        }
        assertFails(KEzSignException.class, "Password provided was empty", () -> ez.getPkcs12("PKI", ""));
    }

    @Test
    public void deletesCertificatesAndWipesStore() throws Exception {
        Properties p = props();
        KEzSign ez = new KEzSign(p, MASTER, 1);
        TestSupport.TestCa ca = new TestSupport.TestCa("CN=Test CA,O=Test");
        X509Certificate a = enroll(ez, "PKI", ca);
        // A second certificate with its own new key pair.
        X509Certificate b = ca.issue(ez.generateCsr("PKI", "CN=B"));
        ez.importCertificate("PKI", b);
        String idA = ez.getCertificateId("PKI", a);
        String idB = ez.getCertificateId("PKI", b);

        ez.deleteCert("PKI", a);
        ez.deleteCert("PKI", b, true);
        assertEquals(List.of(ca.cert), ez.getAllCertificates("PKI"));
        KEzSign again = new KEzSign(p, MASTER, 1);
        assertEquals(List.of(ca.cert), again.getAllCertificates("PKI"));
        // After a reload, a's key pair remains but b's is gone, so the true flag also removes the
        // certificate's keys.
        assertEquals(Set.of(idA), idsOf(again, "PKI", KObjectType.PRIVATEKEY));
        assertEquals(Set.of(idA), idsOf(again, "PKI", KObjectType.PUBLICKEY));
        // Guards against the ids coinciding, which would make the id assertions above meaningless.
        assertFalse(idA.equals(idB));

        again.deleteEverythingFromStore("PKI");
        assertTrue(again.getAllObjects("PKI").isEmpty());
        // The channel's objects live in a subdirectory named after the channel, and wiping the
        // store leaves it empty.
        assertEquals(0, new File(p.getProperty("keyStoreDir"), "PKI").list().length);
        assertTrue(new KEzSign(p, MASTER, 1).getAllObjects("PKI").isEmpty());
    }

    @Test
    public void translatesObjectsToNewTokenPassword() throws Exception {
        Properties p = props();
        KEzSign ez = new KEzSign(p, MASTER, 1);
        X509Certificate cert = enroll(ez, "PKI", new TestSupport.TestCa("CN=Test CA,O=Test"));
        ez.generateKeyPair("PKI");
        int count = ez.getAllObjects("PKI").size();

        // Re-encrypts the channel's objects under the new token password.
        ez.translateObjects("PKI", "new-token-pw");
        // An instance still configured with the old password finds no objects.
        assertTrue(new KEzSign(p, MASTER, 1).getAllObjects("PKI").isEmpty());
        // The token password in the properties must be encrypted with KEncrypt under the same
        // value passed to the constructor.
        p.setProperty("channel.1.token.password", new KEncrypt(MASTER).encryptData("new-token-pw"));
        KEzSign again = new KEzSign(p, MASTER, 1);
        // Every object survived the translation, the extra key pair included.
        assertEquals(count, again.getAllObjects("PKI").size());
        again.checkTokenPassword("PKI", "new-token-pw");
        // The signing certificate is set again on the new instance, then a full sign and verify
        // round trip proves the keys work.
        again.setAsSigningCertificate("PKI", cert);
        again.verifySignature("t", "PKI", again.signData("t", "PKI", DATA, false), DATA, false);
    }
}
