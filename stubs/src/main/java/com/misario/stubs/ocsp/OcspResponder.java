// Stands in for the OCSP responder of a certificate authority, as ezsign's OCSP revocation
// checker reaches it: a DER OCSP request sent by HTTP POST, answered with an OCSP response whose
// BasicOCSPResp is signed with the CA's own key (or another, see signWith). It answers from the
// CA's list of revoked serial numbers, and listens on 127.0.0.1 only.
package com.misario.stubs.ocsp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The port is taken when the responder is made, so its URL can go into a CA's OCSP AIA before the
 * CA exists; {@link #start} then gives it the CA and starts answering.
 */
public class OcspResponder implements AutoCloseable {

    /** How long a response stays valid (its nextUpdate after thisUpdate). */
    static final long VALIDITY_MS = 10 * 60 * 1000L;

    private final HttpServer server;
    private X509CertificateHolder caCert;
    private Map<BigInteger, Date> revoked;
    private PrivateKey signerKey;
    private X509CertificateHolder[] signerCerts;

    public OcspResponder() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Starts answering for the CA with this key and certificate. revoked maps each revoked serial
     * number to its revocation time; it is read at every request, so later changes count.
     */
    public void start(PrivateKey caKey, X509Certificate caCert, Map<BigInteger, Date> revoked) throws Exception {
        this.caCert = new JcaX509CertificateHolder(caCert);
        this.revoked = revoked;
        signWith(caKey, caCert);
        server.start();
    }

    /**
     * Signs the answers from now on with this key (the CA's, or a responder's the CA issued) and
     * sends these certificates with them, the key's own first.
     */
    public void signWith(PrivateKey key, X509Certificate... certs) throws Exception {
        X509CertificateHolder[] holders = new X509CertificateHolder[certs.length];
        for (int i = 0; i < certs.length; i++) {
            holders[i] = new JcaX509CertificateHolder(certs[i]);
        }
        signerKey = key;
        signerCerts = holders;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Only POST is answered. OCSP over HTTP also allows GET with the base64-encoded
            // request in the URL, and such requests get 405 here.
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = answer(exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The DER OCSP response for a DER OCSP request. */
    byte[] answer(byte[] requestData) throws Exception {
        OCSPReq request;
        try {
            request = new OCSPReq(requestData);
        } catch (IOException e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(signerCerts[0].getSubjectPublicKeyInfo(), digests.get(CertificateID.HASH_SHA1));
        Date now = new Date();
        Date nextUpdate = new Date(now.getTime() + VALIDITY_MS);
        for (Req single : request.getRequestList()) {
            CertificateID id = single.getCertID();
            CertificateStatus status;
            if (!id.matchesIssuer(caCert, digests)) {
                status = new UnknownStatus();     // not a certificate of this CA
            } else if (revoked.containsKey(id.getSerialNumber())) {
                status = new RevokedStatus(new RevokedInfo(new ASN1GeneralizedTime(revoked.get(id.getSerialNumber())), null));
            } else {
                status = CertificateStatus.GOOD;
            }
            // No nonce or other extension goes into the response, so a nonce sent in the request
            // is not echoed back as responders commonly do.
            builder.addResponse(id, status, now, nextUpdate, null);
        }
        String sigAlg = "EC".equals(signerKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
        BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder(sigAlg).build(signerKey), signerCerts, now);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }
}
