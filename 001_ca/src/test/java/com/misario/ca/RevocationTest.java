/*
 * Runs KEzSign revocation checks on certificates from a KCertAuthority root. The root's CDP points
 * at a loopback HTTP server returning the in-memory crl bytes, and its OCSP AIA names an
 * OcspResponder. setUp builds eight SOFTWARE channels that differ only in checker type and
 * options, and issues signer certificates on them. It signs data while those certificates are
 * still unrevoked, then publishes a CRL and starts the responder with the same two revoked
 * serials, so both sources agree. All state is static and shared. Tests that replace the CRL or
 * the responder's signer restore it in finally, and download counts are compared as deltas, so
 * test order does not matter.
 */
package com.misario.ca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.misario.ca.algs.KRsaAlg;
import com.misario.ca.signers.KP12Signer;
import com.misario.ezsign.KEzSign;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.utils.KEncrypt;
import com.misario.stubs.ocsp.OcspResponder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Revocation checks (channel.N.revocationChecker.type NONE, CRL, OCSP, ANY) of certificates
 * issued by a KCertAuthority root whose CDP points at a CRL served here on loopback and whose
 * OCSP AIA points at the OCSP stand-in.
 */
public class RevocationTest {

    /**
     * Encrypts the channels' token passwords through KEncrypt and unlocks them again in the
     * KEzSign constructor; both must use the same value.
     */
    static final String MASTER = "master-password";
    static final byte[] DATA = "revocation test data".getBytes(StandardCharsets.UTF_8);

    static HttpServer crlServer;
    /**
     * Bumped on every request to the CRL path; tests compare before/after values because other
     * tests also download.
     */
    static final AtomicInteger crlDownloads = new AtomicInteger();
    /**
     * volatile because the server's handler thread reads it while a test thread swaps it.
     */
    static volatile byte[] crl;
    static OcspResponder ocsp;
    static KCertAuthority ca;
    /**
     * The CA's private key, kept so tests can put the responder back to signing as the CA.
     */
    static PrivateKey caKey;
    static List<KRevokedCert> revokedList;
    static KEzSign ez;
    /**
     * good is on no revocation list; revoked and rawRevoked are on both the CRL and the OCSP
     * revoked map.
     */
    static X509Certificate good, revoked, rawRevoked;
    /**
     * Made in setUp before the CRL exists, so they are signatures by a certificate revoked only
     * afterwards.
     */
    static byte[] cmsByRevoked, rawByRevoked;
    static Properties props;

    @BeforeClass
    public static void setUp() throws Exception {
        crlServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        crlServer.createContext("/root.crl", exchange -> {
            crlDownloads.incrementAndGet();
            // Read once into a local so the length header and the written bytes come from the same
            // array even if a test swaps crl meanwhile.
            byte[] body = crl;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        crlServer.start();
        String crlBase = "http://127.0.0.1:" + crlServer.getAddress().getPort();
        ocsp = new OcspResponder();

        // 30-day root whose issued certificates carry the CRL path and the responder URL as the
        // places to check revocation.
        KCaConfig config = KCertAuthority.CreateRoot("Revocation Root", "CN=Revocation Test Root,O=Test", new KRsaAlg(2048), 30,
                new String[] { crlBase + "/root.crl" }, new String[] { ocsp.getUrl() }, null, "rootPassword");
        ca = new KCertAuthority(config);

        props = new Properties();
        props.setProperty("keyStoreDir", tempDir());
        // Channels 1 and 2 do no checking and exist to hold signing keys; channel 2 makes RAW
        // signatures instead of CMS.
        channel(1, "SIGN", "NONE");
        channel(2, "RAWSIGN", "NONE");
        props.setProperty("channel.2.signature.type", "RAW");
        channel(3, "CRL", "CRL");
        channel(4, "CRLFORCE", "CRL");
        // With forceDownload the CRL is fetched on every check rather than taken from the folder
        // cache.
        props.setProperty("channel.4.revocationChecker.crl.forceDownload", "true");
        channel(5, "CRLEXPIRED", "CRL");
        // Lets channel 5 accept a CRL past its next update, within the one-day allowance.
        props.setProperty("channel.5.revocationChecker.crl.allowExpiredCrl", "true");
        props.setProperty("channel.5.revocationChecker.crl.allowExpiredCrlForDays", "1");
        channel(6, "OCSP", "OCSP");
        channel(7, "ANY", "ANY");
        // OCSP through a default URL where nothing answers, so ANY has to fall back to the CRL
        channel(8, "ANYFALLBACK", "ANY");
        // No context is registered at that path on the CRL server, so OCSP through the default URL
        // fails and ANY must turn to the CRL.
        props.setProperty("channel.8.revocationChecker.ocsp.useDefaultUrl", "true");
        props.setProperty("channel.8.revocationChecker.ocsp.defaultUrl", crlBase + "/no-ocsp-here");
        ez = new KEzSign(props, MASTER, 1);
        // The root goes into every channel so each path can be built up to it; check() expects
        // exactly [cert, root].
        for (int n = 1; n <= 8; n++) {
            ez.importCertificate(props.getProperty("channel." + n + ".name"), ca.getCaCertificate());
        }

        good = issue("SIGN", "CN=Good Signer,O=Test");
        // issue() also makes the certificate the channel's signing one, so after this call SIGN
        // signs with revoked, not good.
        revoked = issue("SIGN", "CN=Revoked Signer,O=Test");
        rawRevoked = issue("RAWSIGN", "CN=Revoked Raw Signer,O=Test");
        cmsByRevoked = ez.signData("t", "SIGN", DATA, false);
        rawByRevoked = ez.signData("t", "RAWSIGN", DATA, false);

        // Revocation dated one minute back, so it is already in force when checked.
        Date when = new Date(System.currentTimeMillis() - 60000);
        revokedList = List.of(new KRevokedCert(revoked.getSerialNumber(), when, CRLReason.keyCompromise),
                new KRevokedCert(rawRevoked.getSerialNumber(), when, CRLReason.keyCompromise));
        crl = ca.generateCrl(revokedList, 1, 60);
        Map<BigInteger, Date> revokedSerials = Map.of(revoked.getSerialNumber(), when, rawRevoked.getSerialNumber(), when);
        // Pulls the root's key out of its p12 data so OCSP answers are signed by the CA itself.
        caKey = KP12Signer.GetPrivateKey(config.getP12B64Data(), config.getKeyStorePassword(), config.getFriendlyName());
        // Started with the same serials and date as the CRL, so OCSP and CRL give the same status.
        ocsp.start(caKey, ca.getCaCertificate(), revokedSerials);
    }

    @AfterClass
    public static void tearDown() {
        // Null checks cover a setUp that failed before these were created.
        if (crlServer != null) crlServer.stop(0);
        if (ocsp != null) ocsp.close();
    }

    static String tempDir() throws Exception {
        return Files.createTempDirectory("revocation-test").toString();
    }

    /** A SOFTWARE PKI channel with this revocation checker type and its own CRL download folder. */
    static void channel(int n, String name, String revType) throws Exception {
        String p = "channel." + n + ".";
        props.setProperty(p + "name", name);
        props.setProperty(p + "tokenType", "SOFTWARE");
        // The token password is stored encrypted under MASTER, matching the master password given
        // to KEzSign.
        props.setProperty(p + "token.password", new KEncrypt(MASTER).encryptData("tokenPassword"));
        props.setProperty(p + "revocationChecker.type", revType);
        props.setProperty(p + "revocationChecker.crl.downloadFolder", tempDir());
    }

    /** Key pair and CSR on the channel, certificate from the CA, imported and set as the channel's signing certificate. */
    static X509Certificate issue(String channel, String dn) throws Exception {
        // The key pair is generated in the channel and only its CSR goes to the CA, so the channel
        // holds the private key for later signing.
        X509Certificate cert = ca.issueCert(ez.generateKeyPairAndCsr(channel, dn, null).getB64CsrData(), signerProfile());
        ez.importCertificate(channel, cert);
        ez.setAsSigningCertificate(channel, cert);
        return cert;
    }

    static KCertProfile signerProfile() {
        KCertProfile profile = new KCertProfile();
        profile.setLifetimeInMinutes(60 * 24);
        profile.setKeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        // Signer certificates last one day, with a critical key usage of digitalSignature and
        // nonRepudiation.
        profile.setKeyUsageCritical(true);
        return profile;
    }

    /** A certificate from the CA for this key pair, with the OCSP signing purpose or without. */
    static X509Certificate responderCert(KeyPair keys, String dn, boolean ocspSigning) throws Exception {
        KCertProfile profile = signerProfile();
        profile.setIncludeEku(ocspSigning);
        // The OCSP signing purpose is always set but written into the certificate only when
        // ocspSigning made setIncludeEku true.
        profile.setEnhancedKeyUsages(new KeyPurposeId[] { KeyPurposeId.id_kp_OCSPSigning });
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal(dn), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        return ca.issueCert(Base64.getEncoder().encodeToString(csr), profile);
    }

    static void assertRevoked(String messagePart, ThrowingRunnable call) {
        KRevocationException e = assertThrows(KRevocationException.class, call);
        // Both the REVOKED_RESPONSE reason and the message are checked, which tells the CRL
        // wording from the OCSP wording.
        assertEquals(KRevocationException.Reason.REVOKED_RESPONSE, e.getReasonCode());
        assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
    }

    static void check(String channel, X509Certificate cert) throws Exception {
        List<X509Certificate> path = ez.checkRevocation("t", channel, cert, null);
        // A successful check returns the validated path from the certificate up to the root.
        assertEquals(List.of(cert, ca.getCaCertificate()), path);
    }

    @Test
    public void noneAcceptsARevokedCertificate() throws Exception {
        // A NONE channel passes a revoked certificate and its CMS and raw signatures without
        // error.
        check("SIGN", revoked);
        ez.verifySignature("t", "SIGN", cmsByRevoked, DATA, false);
        ez.verifyRawSignature("t", "RAWSIGN", rawByRevoked, DATA, false, rawRevoked, null);
    }

    @Test
    public void crlIsDownloadedOnceAndFindsTheRevokedCertificate() throws Exception {
        int before = crlDownloads.get();
        check("CRL", good);
        assertRevoked("Certificate status is REVOKED", () -> ez.checkRevocation("t", "CRL", revoked, null));
        // The raw signature is checked against rawRevoked passed explicitly, using channel 3's CRL
        // checker.
        assertRevoked("Certificate status is REVOKED", () -> ez.verifyRawSignature("t", "CRL", rawByRevoked, DATA, false, rawRevoked, null));
        // Three checks but one download: the first fetches and caches the CRL in the channel's
        // folder, and the next two reuse it.
        assertEquals(before + 1, crlDownloads.get());
        File[] kept = new File(props.getProperty("channel.3.revocationChecker.crl.downloadFolder")).listFiles();
        assertEquals(1, kept.length);
        // The single cached file must hold exactly the bytes the server sent.
        assertArrayEquals(crl, Files.readAllBytes(kept[0].toPath()));

        // forceDownload fetches it at every check
        before = crlDownloads.get();
        check("CRLFORCE", good);
        assertRevoked("Certificate status is REVOKED", () -> ez.checkRevocation("t", "CRLFORCE", revoked, null));
        // Two checks, two downloads, since forceDownload skips the cache.
        assertEquals(before + 2, crlDownloads.get());
    }

    @Test
    public void expiredCrlFailsUnlessAllowed() throws Exception {
        byte[] current = crl;
        // With -60 the generated CRL has already passed its next update, as the expiry message
        // below shows.
        crl = ca.generateCrl(revokedList, 2, -60);
        try {
            // CRLFORCE is used so the expired CRL is really downloaded instead of a valid copy
            // some channel may have cached.
            KRevocationException e = assertThrows(KRevocationException.class, () -> ez.checkRevocation("t", "CRLFORCE", good, null));
            assertEquals(KRevocationException.Reason.BAD_RESPONSE, e.getReasonCode());
            assertTrue(e.getMessage(), e.getMessage().contains("CRL obtained was not valid.  It expired on"));

            // Channel 5 accepts the expired CRL and still finds revoked listed.
            check("CRLEXPIRED", good);
            assertRevoked("Certificate status is REVOKED", () -> ez.checkRevocation("t", "CRLEXPIRED", revoked, null));
        } finally {
            // Puts back the valid CRL for the tests that follow.
            crl = current;
        }
    }

    @Test
    public void ocspAnswersGoodAndRevoked() throws Exception {
        check("OCSP", good);
        assertRevoked("The OCSP response was 'Revoked'", () -> ez.checkRevocation("t", "OCSP", revoked, null));
        assertRevoked("The OCSP response was 'Revoked'", () -> ez.verifySignature("t", "OCSP", cmsByRevoked, DATA, false));
    }

    @Test
    public void ocspResponderIsTheCaOrCarriesOcspSigning() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        try {
            // A CA-issued certificate without the OCSP signing purpose cannot sign responses for
            // the CA, so the answer is a BAD_RESPONSE.
            ocsp.signWith(keys.getPrivate(), responderCert(keys, "CN=Not A Responder,O=Test", false));
            KRevocationException e = assertThrows(KRevocationException.class, () -> ez.checkRevocation("t", "OCSP", good, null));
            assertEquals(KRevocationException.Reason.BAD_RESPONSE, e.getReasonCode());
            assertTrue(e.getMessage(), e.getMessage().contains("did not have the 'OCSP Signing' set"));

            // With the OCSP signing purpose the same key becomes an accepted delegated responder,
            // giving good and revoked answers again.
            ocsp.signWith(keys.getPrivate(), responderCert(keys, "CN=OCSP Responder,O=Test", true));
            check("OCSP", good);
            assertRevoked("The OCSP response was 'Revoked'", () -> ez.checkRevocation("t", "OCSP", revoked, null));
        } finally {
            // Always back to CA signing, so later OCSP tests see the setUp responder.
            ocsp.signWith(caKey, ca.getCaCertificate());
        }
    }

    @Test
    public void ocspResponseOverEightKilobytes() throws Exception {
        // the CA's answer carries its own certificate and ten more
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // certs[0] is the signing CA's own certificate; the ten unrelated certificates only make
        // the response larger, and parsing must still succeed.
        X509Certificate[] certs = new X509Certificate[11];
        certs[0] = ca.getCaCertificate();
        for (int i = 1; i < certs.length; i++) {
            certs[i] = responderCert(keys, "CN=Extra " + i + ",O=Test", false);
        }
        try {
            ocsp.signWith(caKey, certs);
            check("OCSP", good);
            assertRevoked("The OCSP response was 'Revoked'", () -> ez.checkRevocation("t", "OCSP", revoked, null));
        } finally {
            ocsp.signWith(caKey, ca.getCaCertificate());
        }
    }

    @Test
    public void anyUsesOcspAndFallsBackToTheCrl() throws Exception {
        int before = crlDownloads.get();
        check("ANY", good);
        assertRevoked("The OCSP response was 'Revoked'", () -> ez.checkRevocation("t", "ANY", revoked, null));
        // With OCSP answering, ANY never touches the CRL, so the download count stays the same.
        assertEquals(before, crlDownloads.get());

        check("ANYFALLBACK", good);
        assertRevoked("Certificate status is REVOKED", () -> ez.checkRevocation("t", "ANYFALLBACK", revoked, null));
        // The fallback downloads once into channel 8's empty folder, and the second check reuses
        // that copy.
        assertEquals(before + 1, crlDownloads.get());

        // neither OCSP nor a CRL can be asked about a certificate that names neither
        KCertAuthority bare = new KCertAuthority(KCertAuthority.CreateRoot("Bare Root", "CN=Bare Root,O=Test", new KRsaAlg(2048), 30, null, null, null, "rootPassword"));
        // Importing the bare root lets the path build, so the failure is about revocation and not
        // about the chain.
        ez.importCertificate("ANY", bare.getCaCertificate());
        X509Certificate unchecked = bare.issueCert(ez.generateKeyPairAndCsr("ANY", "CN=Unchecked,O=Test", null).getB64CsrData(), signerProfile());
        assertEquals(KRevocationException.Reason.UNABLE_TO_CHECK,
                assertThrows(KRevocationException.class, () -> ez.checkRevocation("t", "ANY", unchecked, null)).getReasonCode());
    }

    @Test
    public void mistakes() throws Exception {
        Properties noFolder = new Properties();
        noFolder.setProperty("keyStoreDir", tempDir());
        noFolder.setProperty("channel.1.name", "CRL");
        noFolder.setProperty("channel.1.tokenType", "SOFTWARE");
        noFolder.setProperty("channel.1.token.password", new KEncrypt(MASTER).encryptData("tokenPassword"));
        noFolder.setProperty("channel.1.revocationChecker.type", "CRL");
        // A CRL checker with no download folder is refused when KEzSign is constructed, before any
        // check runs.
        KEzSignException e = assertThrows(KEzSignException.class, () -> new KEzSign(noFolder, MASTER, 1));
        assertTrue(e.getMessage(), e.getMessage().contains("The CRL download folder has not been specified."));

        Properties noDefaultUrl = new Properties();
        // Copies the folderless config and switches it to OCSP with useDefaultUrl but no
        // defaultUrl, which construction must also refuse.
        noDefaultUrl.putAll(noFolder);
        noDefaultUrl.setProperty("channel.1.revocationChecker.type", "OCSP");
        noDefaultUrl.setProperty("channel.1.revocationChecker.ocsp.useDefaultUrl", "true");
        e = assertThrows(KEzSignException.class, () -> new KEzSign(noDefaultUrl, MASTER, 1));
        assertTrue(e.getMessage(), e.getMessage().contains("Use default URL is true but no default OCSP URL was provided."));
    }
}
