/*
 * Checks the revocation status of a certificate path over OCSP and raises a KRevocationException
 * with a Reason for any failure, revocation or unknown status. getStatus pairs each certificate
 * with the next one in the path as its issuer. checkCertStatus builds a SHA-1 CertificateID, takes
 * a response from the OCSPCache or builds an optionally signed request and POSTs it, then hands
 * the response to processOcspResponse. That method checks producedAt, the response signature and
 * its signer, thisUpdate/nextUpdate and the matching single response. Unless only the end-entity
 * is checked, the returned signer certificate is checked once per issuer and serial. All settings
 * are instance fields that the setters must fill before getStatus runs.
 */
package com.misario.ezsign.revcheck.OCSP;

import com.misario.ezsign.KPathException;
import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.KRevocationException.Reason;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;
import com.misario.ezsign.revcheck.OCSP.cache.OCSPCache;
import com.misario.ezsign.revcheck.StatusCheckerBase;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

public class OCSPStatusChecker extends StatusCheckerBase
{
    /**
     * Tolerance in seconds used three ways: producedAt may be up to 10s in the future, nextUpdate
     * may be up to 10s in the past, and thisUpdate may be up to 10s in the future.
     */
    final int PERMITTED_TIME_SKEW_SECS = 10;

    boolean m_idenTrust = false;
    KToken m_token = null;
    boolean m_useDefaultUrl = false;
    String m_defaultUrl = "";
    /**
     * Rebuilt on every POST by ignoreSSLErrors, together with m_sslSocketFactory.
     */
    TrustManager[] trustAllCerts = null;
    /**
     * Stays null if building the SSL context fails, and postOCSPData then leaves the connection's
     * own default socket factory in place.
     */
    SSLSocketFactory m_sslSocketFactory = null;
    KObject m_signingKey = null;
    /**
     * Holds a private copy of the list. The first element is the request signer, whose subject
     * becomes the requestor name, and the whole array is passed to the request builder.
     */
    ArrayList<X509Certificate> m_signingCertPath = null;
    boolean m_signOcspRequest = false;
    boolean m_checkKeyUsage = false;
    /**
     * Must be set before getStatus runs if signer certificates are checked or relaxSigningPath is
     * on, because both paths dereference it directly.
     */
    KPathBuilder m_pathBuilder = null;
    /**
     * Hash identifier passed to the request builder only when m_signOcspRequest is true.
     */
    int m_signatureHash = KAlgorithmUtils.SHA256;
    /**
     * Both timeouts are in seconds and are multiplied by 1000 into the milliseconds
     * HttpURLConnection expects, so 5 becomes 5000 ms.
     */
    int m_connectTimeoutSecs = 5;
    int m_readTimeoutSecs = 5;
    boolean m_onlyCheckEndEntity = false;
    boolean m_relaxSigningPath = false;

    /**
     * Written into the JVM-wide https.protocols system property by the constructor.
     */
    String m_allowedSslProtocols = "SSLv3,TLSv1,TLSv1.1,TLSv1.2";

    /**
     * Created with false as the argument that setCaching calls enabled, a zero caching time, and
     * true for caCertsOnly; setCaching replaces the whole cache object.
     */
    OCSPCache m_cache = new OCSPCache(false, 0, true);
    /**
     * Only a value above zero turns on the age limit in checkProducedAt, so the default of -1
     * means producedAt may be any age.
     */
    int m_maxProducedAtAgeMins = -1;

    /**
     * Builds a fresh TLSv1.2 SSLContext for each request. With ignore set, the context uses the
     * trust manager below, whose checks do nothing. Otherwise passing null trust managers makes
     * the context use the platform defaults. Any exception is swallowed and leaves
     * m_sslSocketFactory null.
     */
    private void ignoreSSLErrors(boolean ignore)
    {
        trustAllCerts = new TrustManager[] { new X509TrustManager()
        {
            public X509Certificate[] getAcceptedIssuers()
            {
                return null;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType)
            {
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType)
            {
            }
        } };
        m_sslSocketFactory = null;
        try
        {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            if (ignore)
            {
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
            } else
            {
                sc.init(null, null, new java.security.SecureRandom());
            }
            m_sslSocketFactory = sc.getSocketFactory();
        } catch (Exception e)
        {
        }
    }

    public void setUseDefaultUrl(boolean useDefaultUrl)
    {
        m_useDefaultUrl = useDefaultUrl;
    }

    public void setDefaultUrl(String url)
    {
        m_defaultUrl = url;
    }

    public void setOcspSigningKey(KObject signingKey)
    {
        m_signingKey = signingKey;
    }
    
    public void setIdenTrust(boolean identrust)
    {
    	m_idenTrust = identrust;
    }

    public void setCheckKeyUsage(boolean checkKeyUsage)
    {
        m_checkKeyUsage = checkKeyUsage;
    }

    public void setSignatureHashAlg(int hash)
    {
        m_signatureHash = hash;
    }

    public void setPathBuilder(KPathBuilder pathBuilder)
    {
        m_pathBuilder = pathBuilder;
    }

    /**
     * A null argument keeps the previous path. A non-null one is copied, so later changes to the
     * caller's list do not affect signing.
     */
    public void setOcspSigningCertPath(ArrayList<X509Certificate> signingCertPath)
    {
        if (signingCertPath != null) {
            m_signingCertPath = new ArrayList<X509Certificate>(signingCertPath);
        }
    }

    public void setSignOcspRequest(boolean signRequest)
    {
        m_signOcspRequest = signRequest;
    }

    public void setOnlyCheckEndEntity(boolean onlyCheckEndEntity)
    {
        m_onlyCheckEndEntity = onlyCheckEndEntity;
    }

    public void setRelaxSigningPath(boolean relaxSigningPath)
    {
        m_relaxSigningPath = relaxSigningPath;
    }

    public void setToken(KToken token)
    {
    	m_token = token;
    }

    public void setConnectTimeoutSecs(int secs)
    {
        m_connectTimeoutSecs = secs;
    }

    public void setReadTimeoutSecs(int secs)
    {
        m_readTimeoutSecs = secs;
    }

    /**
     * Replaces the cache rather than reconfiguring it, so any responses cached so far are
     * discarded.
     */
    public void setCaching(boolean enabled, int secsToCache, boolean caCertsOnly)
    {
        m_cache = new OCSPCache(enabled, secsToCache, caCertsOnly);
    }

    public void setMaxProducedAtAgeMins(int maxProducedAtAgeMins)
    {
        m_maxProducedAtAgeMins = maxProducedAtAgeMins;
    }

    /**
     * Sets a process-wide system property on every construction, so it affects any other code in
     * the same JVM that reads https.protocols.
     */
    public OCSPStatusChecker()
    {
        System.setProperty("https.protocols", m_allowedSslProtocols);
    }

    /**
     * Builds the ServiceLocator SEQUENCE of the issuer name followed by the optional locator. A
     * null locator yields a one-element sequence.
     */
    private DERSequence getServiceLocator(X500Name issuer, ASN1Primitive locator)
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(issuer);
        if (locator != null)
        {
            v.add(locator);
        }
        return new DERSequence(v);
    }

    /**
     * Produces a request extension that names the issuer and the certificate's own OCSP access
     * location. It returns null when there is no AIA extension, no OCSP access method, or any
     * parsing error, and the caller then adds the request without extensions.
     */
    private Extensions getServiceLocatorExtension(X509Certificate cert)
    {
        try {
            byte[] aiaExt = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (aiaExt == null) {
                KSigLog.LogDebug("OCSP Revocation Checker: Could not extract the AIA extension from the certificate " + cert.getSubjectDN().getName() + " as there is no AIA extension");
                return null;
            }
            ASN1InputStream aInTmp = new ASN1InputStream(aiaExt);
            // getExtensionValue returns the DER of an OCTET STRING wrapping the extension, so it
            // is read twice: once to unwrap the octets and once to parse the
            // AuthorityInformationAccess inside them.
            ASN1InputStream aIn = new ASN1InputStream(((ASN1OctetString)aInTmp.readObject()).getOctets());
            aInTmp.close();

            ASN1Encodable object = aIn.readObject();
            aIn.close();
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(object);
            for (AccessDescription ad : aia.getAccessDescriptions())
            {
                // Only the first OCSP access description is used. It is copied into a new
                // single-entry AIA so that the locator carries just that access location.
                if (ad.getAccessMethod().getId().compareToIgnoreCase(X509ObjectIdentifiers.ocspAccessMethod.getId()) == 0) {
                    AuthorityInformationAccess newAia = new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod, ad.getAccessLocation());
                    ASN1ObjectIdentifier slOid = OCSPObjectIdentifiers.id_pkix_ocsp_service_locator;
                    // The issuer name is rebuilt by parsing the string form of getIssuerDN rather
                    // than from the encoded name.
                    X500Name issuerName = new X500Name(cert.getIssuerDN().getName());
                    DERSequence sl = getServiceLocator(issuerName, newAia.toASN1Primitive());
                    Extension[] extArray = new Extension[1];
                    DEROctetString os = new DEROctetString(sl.getEncoded());
                    // The extension is marked non-critical, and its value is the DER encoding of
                    // the ServiceLocator sequence wrapped in an OCTET STRING.
                    extArray[0] =  new Extension(slOid, false, os);
                    return new Extensions(extArray);
                }
            }
            return null;
        } catch (Exception e) {
            KSigLog.LogDebug("OCSP Revocation Checker: There was an error while generating the Service Locator Extensions from certificate " + cert.getSubjectDN().getName() + " " + e.getMessage());
        }
        return null;
    }

    private void addServiceLocator(X509Certificate cert, OCSPReqBuilder requestGen)
    {
    	Extensions ext = null;
    	requestGen.setRequestExtensions(ext);
    }


    /**
     * Check the status of a given cert
     *
     * @param certToCheck - The cert to check
     * @param issuerCert - The issuer cert of the cert to check
     * @return The signer certificate of the OCSP response
     * @throws KRevocationException if there is an error checking the status or the cert is revoked
     */
    private X509Certificate checkCertStatus(X509Certificate certToCheck, X509Certificate issuerCert) throws KRevocationException {
        // Returns the certificate that signed the response so that getStatus can check that signer
        // in turn. A KRevocationException from anywhere inside passes through unchanged, while any
        // other exception, such as a URL or digest provider failure, becomes CONNECTION_ERROR.
        try {
        	// The URL is resolved before the cache lookup, so a missing AIA extension fails the
        	// check even when a cached response exists.
        	String url = getOCSPURL(certToCheck);

            KSigLog.LogDebug("OCSP Revocation Checker: Issuer Certificate: " + issuerCert.getSubjectDN().getName());
            KOCSPReqBuilder requestGen = new KOCSPReqBuilder();

            // The CertificateID hashes the issuer name and key with SHA-1. processOcspResponse
            // later matches responses by serial number and issuer key hash against this ID.
            DigestCalculator digestalg = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(CertificateID.HASH_SHA1.getAlgorithm(), DERNull.INSTANCE));
            CertificateID certId = new CertificateID(digestalg, new JcaX509CertificateHolder(issuerCert), certToCheck.getSerialNumber());
            // Check the cache for an OCSP response
            OCSPResp response = m_cache.get(certId);

            // A cache hit skips building and sending a request, but the cached response still goes
            // through the full signature, time and status checks below.
            if (response == null)
            {
            	// No cached response so send a request
                Extensions serviceLocator = getServiceLocatorExtension(certToCheck);
                if(serviceLocator == null)	{
                	requestGen.addRequest(certId);
                } else {
                	requestGen.addRequest(certId, serviceLocator);
                }

                OCSPReq request = null;

                try
                {
                    // Any failure inside this try, including the missing-signing-path exception
                    // just below, is caught by the catch after it and reported only as the generic
                    // UNABLE_TO_CHECK message.
                    if (m_signOcspRequest)
                    {
                        if ((m_signingCertPath == null) || (m_signingCertPath.size() == 0))
                        {
                            throw new KRevocationException ("The property 'ocsp.signRequest' is set to 'true' but no valid signing certificate could be found.  Unable to sign request.", Reason.UNABLE_TO_CHECK);
                        }
                        KSigLog.LogDebug("OCSP Revocation Checker: OCSP Request Signer: " + m_signingCertPath.get(0).getSubjectDN().getName());

                        X500Name certDn = new JcaX509CertificateHolder(m_signingCertPath.get(0)).getSubject();
                        requestGen.setRequestorName(certDn);

                        X509Certificate[] certPath = m_signingCertPath.toArray(new X509Certificate[m_signingCertPath.size()]);
                        // Signs with the configured hash, key, certificate path and token. The
                        // first path element is the signer, matching the requestor name set above.
                        request = requestGen.build(m_signatureHash, m_signingKey, certPath, "", m_token);
                    } else {
                        request = requestGen.build();
                    }
                } catch (Exception ex)
                {
                    String msg = "There was an error generating the OCSP request.";
                    if (m_signOcspRequest)
                    {
                        msg += "  Could not sign request.";
                    }
                    throw new KRevocationException (msg, Reason.UNABLE_TO_CHECK);
                }

                byte[] enc = request.getEncoded();
                KSigLog.LogEvent("OCSP Revocation Checker: OCSP Request Data: " + KConvert.ToBase64String(enc));
                response = postOCSPData(enc, url);
            } else {
                KSigLog.LogDebug("OCSP Revocation Checker: Obtained an OCSP response from the cache");
            }
            // Logging the encoded response is best effort, and a failure to encode it never stops
            // the status check.
            try {
                byte[] responseBytes = response.getEncoded();
                KSigLog.LogEvent("OCSP Revocation Checker: OCSP Response Data: " + KConvert.ToBase64String(responseBytes));
            } catch (Exception enc) {

            }

            return processOcspResponse(response, certId, certToCheck, issuerCert);
        } catch (KRevocationException revEx) {
            throw revEx;
        } catch (Exception e)
        {
            throw new KRevocationException("There was an error sending an OCSP request. " + e.getMessage(), Reason.CONNECTION_ERROR);
        }
    }

    /**
     * Decides whether an OCSP signer certificate needs its own revocation check. Root certificates
     * and certificates with the id-pkix-ocsp-nocheck OID are exempt. Any exception while reading
     * the certificate yields false, so the certificate is then checked.
     */
    private boolean certHasNoCheckExtensionOrIsRoot(X509Certificate cert)
    {
        try {
            if (KCertUtils.IsCertRoot(cert))
            {
                return true;
            }
            String noCheckOid = OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId();

            List<String> eku = cert.getExtendedKeyUsage();
            for (String entry: eku) {
                if (entry.compareTo(noCheckOid) == 0) {
                    return true;
                }
            }

            if (cert.getExtensionValue(noCheckOid) != null) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the revocation of an OCSP response signer against the issuer found by path building.
     * ocspCertsChecked, shared across one getStatus call, is keyed by issuer DN plus hexadecimal
     * serial. This means a responder that signed several responses is checked once.
     */
    private void checkOcspSignerCerts(X509Certificate ocspSignerCert, HashMap ocspCertsChecked) throws KRevocationException
    {
        String certId = "Issuer: " + ocspSignerCert.getIssuerDN().getName() + " Serial Num: " + ocspSignerCert.getSerialNumber().toString(16);
        if (ocspCertsChecked.containsKey(certId))
        {
            KSigLog.LogDebug("OCSP Revocation Checker: Already checked OCSP response signer cert: " + certId);
            return;
        }


        if (certHasNoCheckExtensionOrIsRoot(ocspSignerCert)) {
            KSigLog.LogDebug("OCSP Revocation Checker: Not checking status of OCSP response signer cert: " + certId + " as cert has no-check bit set (or is root).");
            return;
        }

        KSigLog.LogEvent("OCSP Revocation Checker: Checking revocation for OCSP reponse signer certificate. Subject: " + ocspSignerCert.getSubjectDN().getName() + " Issuer: " + ocspSignerCert.getIssuerDN().getName() + " Serial Number: " + ocspSignerCert.getSerialNumber().toString(16));
        // The signer is recorded before its own check runs. A later response signed by the same
        // certificate is therefore skipped even if this check throws.
        ocspCertsChecked.put(certId, ocspSignerCert);

        ArrayList<X509Certificate> ocspSignerCertPath = null;

        try
        {
            // buildPath is used with the signer first and its issuer second, so element 1 serves
            // as the issuer for the status check. A root signer has already returned above.
            ocspSignerCertPath = m_pathBuilder.buildPath(ocspSignerCert, true);
        } catch (KPathException e)
        {
            throw new KRevocationException("There was an error checking the path of the OCSP signer certificate. " + e.getMessage(), Reason.BAD_RESPONSE);
        }
        // The returned signer of this nested check is discarded, so the chain of responder checks
        // is only one level deep.
        checkCertStatus(ocspSignerCert, ocspSignerCertPath.get(1));
    }

    /**
     * Checks the revocation status of the certificate path to check.
     *
     * Each cert is checked against the next cert in the path as its issuer.
     * Unless only the end-entity is checked, the signer certs of the OCSP
     * responses are checked as well.
     *
     * @throws KRevocationException if there is an error checking the status or the cert is revoked
     */
    public void getStatus() throws KRevocationException
    {
        // m_certPathToCheck is inherited and is copied so the loop works on a stable snapshot. For
        // a path [leaf, intermediate, root], numCertsToCheck is 2: the leaf is checked against the
        // intermediate and the intermediate against the root, and the root itself is never
        // checked.
        if ((m_certPathToCheck == null) || (m_certPathToCheck.size() == 0)) {
            throw new KRevocationException("The certificate path provided was empty.  Cannot check revocation", Reason.UNABLE_TO_CHECK);
        }

        ArrayList<X509Certificate> certsToCheck = new ArrayList<X509Certificate>(m_certPathToCheck);

        int numCertsToCheck = certsToCheck.size() - 1;

        // Only check the end-entity
        if (m_onlyCheckEndEntity)
        {
            // Forces a single iteration, leaf against its issuer, and also disables the signer
            // checks inside the loop.
            numCertsToCheck = 1;
            KSigLog.LogEvent("OCSP Revocation Checker: Only checking revocation status of end-entity certificate");
        }
        X509Certificate certToCheck = null;
        X509Certificate issuerCert = null;
        // Shared by all iterations so that a responder signing the responses for several
        // certificates in the path is checked only once.
        HashMap ocspCertsChecked = new HashMap();
        X509Certificate ocspSignerCert = null;

        for (int i = 0 ; i < numCertsToCheck; i++)
        {
            certToCheck = certsToCheck.get(i);
            issuerCert = certsToCheck.get(i+1);
            KSigLog.LogEvent("OCSP Revocation Checker: Checking revocation for certificate. Subject: " + certToCheck.getSubjectDN().getName() + " Issuer: " + certToCheck.getIssuerDN().getName() + " Serial Number: " + certToCheck.getSerialNumber().toString(16));
            // Throws on revoked, unknown or bad responses, which stops the walk at the first
            // failing certificate.
            ocspSignerCert = checkCertStatus(certToCheck, issuerCert);

            // Check the signer cert of the OCSP response
            if (m_onlyCheckEndEntity == false)
            {
                checkOcspSignerCerts(ocspSignerCert, ocspCertsChecked);
            }
        }
    }

    /**
     * Return the OCSP URL to use for the given certificate.
     *
     * If useDefaultUrl is set, this is returned - otherwise read from the certificate.
    * @throws KRevocationException if the OCSP URL cannot be obtained
     */
    private String getOCSPURL(X509Certificate cert) throws KRevocationException
    {
        // With m_useDefaultUrl set, the same configured URL is used for every certificate,
        // including OCSP signer certificates checked later.
        if (m_useDefaultUrl) {
            KSigLog.LogDebug("OCSP Revocation Checker: Using default OCSP URL of: " + m_defaultUrl);
            return m_defaultUrl;
        }
        KSigLog.LogDebug("OCSP Revocation Checker: Not using default OCSP URL.  Obtaining OCSP URL from certificate AIA extension...");

        byte[] aiaExt = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaExt == null) {
            throw new KRevocationException("Use default OCSP URL is false and there is no OCSP URL within the certificate's AIA extension.  Cannot perform OCSP Check", Reason.UNABLE_TO_CHECK);
        }
        try {
            ASN1InputStream aIn = new ASN1InputStream(aiaExt);
            // Same double parse as in getServiceLocatorExtension: first unwrap the OCTET STRING,
            // then read the AuthorityInformationAccess structure.
            aIn = new ASN1InputStream(((ASN1OctetString)aIn.readObject()).getOctets());
            ASN1Encodable object = aIn.readObject();
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(object);
            for (AccessDescription ad : aia.getAccessDescriptions())
            {
                // Only an OCSP access description whose location is a URI is accepted. Other
                // GeneralName forms are skipped, and if none matches the method returns null.
                if (ad.getAccessMethod().getId().compareToIgnoreCase(X509ObjectIdentifiers.ocspAccessMethod.getId()) == 0) {
                    GeneralName gn = ad.getAccessLocation();
                    if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        return gn.getName().toString();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new KRevocationException("There was an error obtaining the OCSP URL from the certificate's AIA extension. " + e.getMessage(), Reason.UNABLE_TO_CHECK);
        }
    }

    /**
     * Check if two certificate ids are the same.
     * The issuer key hash and serial numbers are checked
     *
     * @param id1 - A certificate id to check
     * @param id2 - A certificate id to check
     * @return true if the ids are the same, false otherwise
     */
    private boolean certIdsAreEqual(CertificateID id1, CertificateID id2)
    {
        // Only the serial and issuer key hash are compared; the issuer name hash and hash
        // algorithm are not. A response whose CertID uses SHA-256 has a 32-byte key hash and fails
        // the length test against the 20-byte SHA-1 hash.
        if (id1.getSerialNumber().compareTo(id2.getSerialNumber()) != 0)
        {
            return false;
        }
        if (id1.getIssuerKeyHash().length != id2.getIssuerKeyHash().length)
        {
            return false;
        }

        // Compare key hash
        for (int i=0;i<id1.getIssuerKeyHash().length;i++)
        {
            if (id1.getIssuerKeyHash()[i] != id2.getIssuerKeyHash()[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the revocation status of a cert from the certstatus object.
     *
     * The certstatus object can signify everything is fine (certstatus == null)
     * or a revoked/unkown status
     *
     * @param certStatus - The certstatus object
     * @return A non-empty string giving the cert status
     */
    private String getCertStatus(Object certStatus)
    {
        // The returned string is matched by processOcspResponse: GOOD case-insensitively, REVOKED
        // and UNKNOWN by prefix.
        if (certStatus == null) {
            return "GOOD";
        } else if (certStatus instanceof org.bouncycastle.cert.ocsp.RevokedStatus) {
            org.bouncycastle.cert.ocsp.RevokedStatus rs = (org.bouncycastle.cert.ocsp.RevokedStatus)certStatus;
            String revStatus = "REVOKED ";
            if (rs.hasRevocationReason()) {
                // The reason code and time are appended only when a reason is present, so a
                // revocation without a reason yields just "REVOKED ".
                revStatus += "Reason Code: " + rs.getRevocationReason() + "Revocation Time: " + rs.getRevocationTime();
            }
            return revStatus;
        } else if (certStatus instanceof org.bouncycastle.cert.ocsp.UnknownStatus)
        {
            return "UNKNOWN";
        } else {
                    return "COULD NOT GET CERT STATUS";
        }

    }

    /**
     * Send data to an OCSP URL via POST
     *
     * @param data - The data to POST to the OCSP URL
     * @param url - The OCSP URL
     * @return The OCSP response
     * @throws KRevocationException if there is an error posting the data
     */
    private OCSPResp postOCSPData(byte[] data, String url) throws KRevocationException
    {
        // Sends the DER request body as application/ocsp-request and parses the whole reply as an
        // OCSPResp. The SSL factory is rebuilt for every call from the inherited m_ignoreSSLErrors
        // flag. Proxy settings come from inherited fields.
        try {
            URL ocspUrl = new URL(url);

            HttpURLConnection con = null;

            ignoreSSLErrors(m_ignoreSSLErrors);
            if (m_useProxy) {
                con = (HttpURLConnection)ocspUrl.openConnection(m_proxyServer);
                if (m_proxyAuthRequired)
                {
                    // Basic proxy authentication, which is the Base64 of username, colon and
                    // password in the platform default charset.
                    String encoded = new String(Base64.encode((m_proxyUsername + ":" + m_proxyPassword).getBytes()));
                    con.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
                }
            } else {
                con = (HttpURLConnection)ocspUrl.openConnection();
            }
            // Only HTTPS connections receive the custom factory. A plain HTTP URL ignores the SSL
            // settings entirely.
            if ((con instanceof HttpsURLConnection) && (m_sslSocketFactory != null))
            {
                ((HttpsURLConnection)con).setSSLSocketFactory(m_sslSocketFactory);
            }
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-type", "application/ocsp-request");

            // A value of 0 seconds gives a timeout of 0, which HttpURLConnection treats as no
            // timeout.
            con.setConnectTimeout(m_connectTimeoutSecs * 1000);
            con.setReadTimeout(m_readTimeoutSecs * 1000);

            // Send POST output.
            OutputStream os = con.getOutputStream();
            DataOutputStream out = new DataOutputStream(os);
            KSigLog.LogDebug("OCSP Revocation Checker: [TIMESTAMP] Sending OCSP Request");
            out.write(data);
            out.flush();
            out.close();

            InputStream is = con.getInputStream();
            BufferedInputStream in = new BufferedInputStream(is);
            // readAllBytes reads until end of stream, so the buffer holds the full response body
            // regardless of its length.
            byte[] buf = in.readAllBytes();
            int count = buf.length;
            in.close();

            if (count <= 0)
            {
                // This exception is thrown inside the try, so the generic catch below rewraps it
                // with its own prefix. The Reason stays CONNECTION_ERROR.
                throw new KRevocationException("There was no response from the OCSP server", Reason.CONNECTION_ERROR);
            }

            OCSPResp resp = new OCSPResp(buf);
            KSigLog.LogDebug("OCSP Revocation Checker: [TIMESTAMP] Received OCSP Response");
            return resp;
        } catch (SSLHandshakeException sslEx)
        {
            throw new KRevocationException("There was an SSL error whilst communicating with the OCSP responder: " + sslEx.getMessage() + ".  Check the SSL version is supported, ensure the root certificate is included in the cacerts store or set ignoreSSLErrors to true", Reason.CONNECTION_ERROR);
        } catch (Exception e) {
            throw new KRevocationException("There was an error communicating with the OCSP responder: " + e.getMessage(), Reason.CONNECTION_ERROR);
        }
    }

    /**
     * Applies only when m_checkKeyUsage is set. It requires the id-kp-OCSPSigning OID among the
     * extended key usages, compared case-insensitively. A certificate without an EKU extension
     * fails, and the failure is rewrapped by the catch below, still as BAD_RESPONSE.
     */
    private void checkSignerCertKeyUsage(X509Certificate signerCert)  throws KRevocationException {
        try {
            if (m_checkKeyUsage)
            {
                boolean foundOcspSign = false;
                List<String> ekuList = signerCert.getExtendedKeyUsage();
                if (ekuList != null)
                {
                    for (String eku: ekuList)
                    {
                        if (eku.compareToIgnoreCase(KeyPurposeId.id_kp_OCSPSigning.getId()) == 0)
                        {
                            foundOcspSign = true;
                            break;
                        }
                    }
                }

                if (!foundOcspSign) {
                    throw new KRevocationException ("The OCSP signer certificate did not have the 'OCSP Signing' set as its enhanced key usage.  To ignore this set the checkOcspSigningCertUsage property to 'false'.", Reason.BAD_RESPONSE);
                }
            }
        } catch (Exception e) {
            throw new KRevocationException ("There was an error checking the signing certificate's enhanced key usage. " + e.getMessage(), Reason.BAD_RESPONSE);
        }
    }

    /**
     * Example with a skew of 10 seconds: a producedAt 15s ahead becomes 5s ahead after subtracting
     * the skew and is rejected, while one 5s ahead becomes 5s behind and passes.
     */
    private void checkProducedAt(BasicOCSPResp resp) throws KRevocationException
    {
        Date producedAt = resp.getProducedAt();
        Date now = new Date();

        Date producedAtMinusTimeSkew = new Date();
        producedAtMinusTimeSkew.setTime(producedAt.getTime() - (PERMITTED_TIME_SKEW_SECS * 1000));
        if (producedAtMinusTimeSkew.after(now)) {
            SimpleDateFormat fmt = new SimpleDateFormat ("yyyy/MM/dd'T'HH:mm:ss'Z'");
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            throw new KRevocationException ("The response's producedAt time (" + fmt.format(producedAt) + ") was in the future", Reason.BAD_RESPONSE);
        }

        if (m_maxProducedAtAgeMins > 0) {
            Date producedAtAdvanced = new Date();
            // The 60L forces long arithmetic so large minute values do not overflow int. With a
            // limit of 60, a response produced 61 minutes ago advances to 1 minute ago, which is
            // before now, and is rejected.
            producedAtAdvanced.setTime(producedAt.getTime() + (m_maxProducedAtAgeMins * 60L * 1000));
            if (producedAtAdvanced.before(now)) {
                SimpleDateFormat fmt = new SimpleDateFormat ("yyyy/MM/dd'T'HH:mm:ss'Z'");
                fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                throw new KRevocationException ("The response's producedAt time (" + fmt.format(producedAt) + ") is more than " + m_maxProducedAtAgeMins + " minutes in the past", Reason.BAD_RESPONSE);
            }
        }
    }

    /**
     * Process an OCSP response and determine if a certificate is revoked or not
     *
     * @param ocspResp - The OCSP response
     * @param certId - A certificate id to check
     * @param cert - The certificate being checked
     * @param issuerCert - The issuer cert of the certificate being checked
     * @throws KRevocationException if the cert is revoked or unkown
     * @throws KRevocationException if there is an error processing the response
     * @return The signer cert of the response
     */
    private X509Certificate processOcspResponse(OCSPResp ocspResp, CertificateID certId, X509Certificate cert, X509Certificate issuerCert) throws KRevocationException
    {
        // Only a SUCCESSFUL status can return a signer. Every other OCSP response status becomes
        // BAD_RESPONSE. KRevocationExceptions pass through unchanged, and any other exception
        // during processing is wrapped as BAD_RESPONSE.
        try {
            switch(ocspResp.getStatus())
            {
            case OCSPResp.SUCCESSFUL:
                KSigLog.LogDebug("OCSP Revocation Checker: The OCSP responder returned 'Successful'...checking response signature and status...");

                X509Certificate signerCert = null;

                // Successful response
                BasicOCSPResp basicResp = null;
                try
                {
                    basicResp = (BasicOCSPResp)ocspResp.getResponseObject();
                }  catch (Exception e) {
                    throw new KRevocationException("There was an error decoding the OCSP Response.  " + e.getMessage(), Reason.BAD_RESPONSE);
                }
                // Check produced at
                checkProducedAt(basicResp);
                signerCert = checkResponseSignature(basicResp, issuerCert);
                KSigLog.LogDebug("OCSP Revocation Checker: OCSP Response Signer: " + signerCert.getSubjectDN().getName());
                KSigLog.LogDebug("OCSP Revocation Checker: OCSP Response Signer Certificate Data: " + KConvert.ToBase64String(signerCert.getEncoded()));

                checkSignerCertKeyUsage(signerCert);

                SingleResp [] responses = basicResp.getResponses();
                for (SingleResp sr : responses)
                {
                    // The first single response matching the requested ID decides the outcome.
                    // Responses for other certificates in the same reply are ignored.
                    if (certIdsAreEqual(certId, sr.getCertID()))
                    {
                        Calendar currTime = Calendar.getInstance();
                        currTime.add(Calendar.SECOND, -PERMITTED_TIME_SKEW_SECS);
                        // A nextUpdate up to 10 seconds in the past is still accepted. A missing
                        // nextUpdate skips this test.
                        Date nextUpdateCompareTime = currTime.getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat();
                        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
                        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
                        Date nextUpdate = sr.getNextUpdate();
                        if (nextUpdate != null) {
                            if (nextUpdate.before(nextUpdateCompareTime)) {
                                throw new KRevocationException ("The OCSP response was out of date (NextUpdate was before now).  Response.NextUpdate: " + sdf.format(nextUpdate) + " " + sdf.format(nextUpdate), Reason.BAD_RESPONSE);
                            }
                        }
                        currTime = Calendar.getInstance();
                        currTime.add(Calendar.SECOND, PERMITTED_TIME_SKEW_SECS);
                        // A thisUpdate up to 10 seconds in the future is still accepted.
                        Date thisUpdateCompareTime = currTime.getTime();
                        if (sr.getThisUpdate() != null) {
                            if (sr.getThisUpdate().after(thisUpdateCompareTime)) {
                                throw new KRevocationException ("The OCSP response was not yet valid (ThisUpdate was after now).  Response.ThisUpdate: " + sdf.format(sr.getThisUpdate()) + " " + sdf.format(sr.getThisUpdate()), Reason.BAD_RESPONSE);
                            }
                        }

                        // Add the response to the cache if enabled
                        m_cache.add(certId, sr.getNextUpdate(), cert, ocspResp);

                        // Check cert status value
                        String status = getCertStatus(sr.getCertStatus());
                        if (status.compareToIgnoreCase("GOOD") == 0) {
                            KSigLog.LogEvent("OCSP Revocation Checker: The OCSP response was 'Good'");
                            return signerCert;
                        } else if (status.startsWith("REVOKED")) {
                            throw new KRevocationException ("The OCSP response was 'Revoked'", Reason.REVOKED_RESPONSE);
                        } else if (status.startsWith("UNKNOWN")) {
                            throw new KRevocationException ("The OCSP response was 'Unknown'", Reason.UNKNOWN_RESPONSE);
                        }
                        return signerCert;
                    }
                }
                // Reached when no single response matches the ID, which also covers a response
                // with an empty list.
                throw new KRevocationException ("No information for the certificate requested was included in the OCSP response", Reason.BAD_RESPONSE);
            case OCSPResp.MALFORMED_REQUEST:
                throw new KRevocationException ("The OCSP responder returned 'Malformed Request'", Reason.BAD_RESPONSE);
            case OCSPResp.INTERNAL_ERROR:
                throw new KRevocationException ("The OCSP responder returned 'Internal Error'", Reason.BAD_RESPONSE);
            case OCSPResp.TRY_LATER:
                throw new KRevocationException ("The OCSP responder returned 'Try Later'", Reason.BAD_RESPONSE);
            case OCSPResp.SIG_REQUIRED:
                throw new KRevocationException ("The OCSP responder returned 'Signature Required'", Reason.BAD_RESPONSE);
            case OCSPResp.UNAUTHORIZED:
                throw new KRevocationException ("The OCSP responder returned 'Unauthorized'", Reason.BAD_RESPONSE);
            default:
                throw new KRevocationException ("The OCSP response contained an unknown response code", Reason.BAD_RESPONSE);
            }
        } catch (KRevocationException revEx) {
            throw revEx;
        } catch (Exception e)
        {
            throw new KRevocationException("There was an error processing the OCSP response.  " + e.getMessage(), Reason.BAD_RESPONSE);
        }
    }




    /**
     * Check if a signer cert is trusted.
     *
     * A valid signer cert is one that matches the issuer DN and carries the
     * OCSP signing purpose, is the same as the issuer cert or a valid path
     * to the issuer cert.
     *
     * @param signerCert - The cert to check
     * @param issuerCert - The cert that should issue signerCert
     * @throws Exception if the signer cert is not trusted
     */
    private void certIsTrusted(X509Certificate signerCert, X509Certificate issuerCert) throws Exception
    {
        // Check if the signer cert is the same as the issuer cert
        if (signerCert.getSerialNumber().equals(issuerCert.getSerialNumber())) {
            // The first route accepts a response signed by the issuing CA itself. A signer with
            // the same serial and issuer DN as issuerCert is taken to be that certificate, and no
            // EKU is required.
            if (signerCert.getIssuerDN().equals(issuerCert.getIssuerDN())) {
                return;
            }
        }
        // Check if the signer cert's issuer matches the issuer cert's subject
        if (KCertUtils.dNsAreEquivalent(signerCert.getIssuerDN().getName(), issuerCert.getSubjectDN().getName())) {
            // Under the second route, a delegated responder must verify under the issuer's public
            // key. The EKU test below applies even when m_checkKeyUsage is off.
            try {
                signerCert.verify(issuerCert.getPublicKey());
            } catch (Exception e)
            {
                throw new Exception ("Validation of the OCSP signer certificate failed as the signer certificate appears to be issued from " + issuerCert.getSubjectDN().getName() + " but the certificate signature did not verify");
            }
            // A responder the CA delegated to must carry the OCSP signing purpose (RFC 6960 4.2.2.2)
            List<String> eku = signerCert.getExtendedKeyUsage();
            if ((eku == null) || !eku.contains(KeyPurposeId.id_kp_OCSPSigning.getId())) {
                throw new Exception ("The OCSP signer certificate did not have the 'OCSP Signing' set as its enhanced key usage.");
            }
            return;
        }

        // If relaxSigningPath is set, check to see if the signing cert path is valid
        if (m_relaxSigningPath)
        {
            try {
                // Under the third route, any signer for which the path builder finds a valid path
                // is accepted, whether or not it relates to issuerCert.
                m_pathBuilder.buildPath(signerCert, false);
                return;
            } catch (KPathException pathEx) {
                throw new Exception ("Validation of the OCSP signer certificate failed as a valid issuer could not be found. The wrong certificate may be signing the response. Signer Cert: [" + signerCert.getSubjectDN().getName() + "] Signer Cert Issuer: [" + signerCert.getIssuerDN().getName() + "]");
            }
        }

        // Throw exception if none of the above applied
        throw new Exception ("Validation of the OCSP signer certificate failed as a valid issuer could not be found. The wrong certificate may be signing the response. Signer Cert DN: [" + signerCert.getSubjectDN().getName() + "] Signer Cert Issuer: [" + signerCert.getIssuerDN().getName() + "]" + ((!m_relaxSigningPath) ? ". If this signer is trusted, consider setting relaxSigningPath to true which is normally required when validating against IdenTrust OCSP servers" : ""));
    }

    /**
     * When the response carries no certificates, the issuer certificate is the only candidate. A
     * response signed directly by the CA without embedded certificates can therefore still verify.
     */
    X509CertificateHolder[] getOcspResponseCerts(BasicOCSPResp basicResp, X509Certificate issuerCert) throws Exception
    {
        X509CertificateHolder [] ocspResponseCertsHolder = basicResp.getCerts();
        if ((ocspResponseCertsHolder == null) || (ocspResponseCertsHolder.length == 0))
        {
            // No certs were included in the response, so the issuer certificate is used for signature verification
            try {
                ocspResponseCertsHolder = new X509CertificateHolder[1];
                ocspResponseCertsHolder[0] = new X509CertificateHolder(issuerCert.getEncoded());
            } catch (Exception e)
            {
                throw new Exception ("There were no certificates included in the OCSP response and there was an error obtaining the issuer certificate details. " + e.getMessage());
            }
        }
        return ocspResponseCertsHolder;
    }
    /**
     * Check a signature on an OCSP response
     *
     * @param basicResp - The BasicOCSPResp object
     * @param issuerCert - The issuing cert of the cert
     * @throws KRevocationException if the signature does not verify
     * @throws KRevocationException if the signer cert is not trusted
     * @throws KRevocationException if the signer cert is expired or not yet valid
     * @return The signer cert.
     */
    private X509Certificate checkResponseSignature(BasicOCSPResp basicResp, X509Certificate issuerCert) throws KRevocationException
    {
        // The first certificate whose key verifies the signature becomes the signer. Its validity
        // is checked against the current time, and certIsTrusted then decides whether it may sign
        // for issuerCert. Exceptions from any of these steps are caught and rewrapped below as
        // BAD_RESPONSE with the "did not verify" prefix.
        try {
            // The signature may have been produced by any of the available certs
            X509CertificateHolder [] ocspResponseCertsHolder = getOcspResponseCerts(basicResp, issuerCert);
            X509Certificate signerCert = null;
            for (X509CertificateHolder c : ocspResponseCertsHolder)
            {
                ContentVerifierProvider contentVerifierProvider = KAlgorithmUtils.GetContentVerifierFromCertHolder(c);
                // A certificate whose key does not verify the signature is skipped rather than
                // rejected, so unrelated certificates in the response do no harm.
                if (basicResp.isSignatureValid(contentVerifierProvider)) {
                    signerCert = new JcaX509CertificateConverter().getCertificate(c);
                    try {
                        signerCert.checkValidity();
                    } catch (CertificateExpiredException expiredEx) {
                        throw new KRevocationException ("A certificate included in the OCSP response has expired. Cert: " + signerCert.getSubjectDN().getName(), Reason.BAD_RESPONSE);
                    } catch (CertificateNotYetValidException notYetValidEx) {
                        throw new KRevocationException ("A certificate included in the OCSP response is not yet valid. Cert: " + signerCert.getSubjectDN().getName(), Reason.BAD_RESPONSE);
                    }

                    certIsTrusted(signerCert, issuerCert);
                    return signerCert;
                }
            }


        } catch (Exception e)
        {
            throw new KRevocationException("The signature on the OCSP response did not verify against any of the available certificates. " + e.getMessage(), Reason.BAD_RESPONSE);
        }
        // Reached only when no candidate certificate verifies the signature.
        throw new KRevocationException ("The signature on the OCSP response did not verify against any of the available certificates", Reason.BAD_RESPONSE);
    }
}
