package com.misario.ezsign.revcheck.OCSP.cache;

import com.misario.ezsign.log.KSigLog;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Caches OCSP responses keyed by issuer key hash and serial number. When caching is off, add
 * stores nothing and get always returns null.
 */
public class OCSPCache {

    HashMap m_cacheEntries = new HashMap();
    boolean m_caching = false;
    int m_secsToCache = 60;
    boolean m_caCertsOnly = true;

    public OCSPCache(boolean cachingActive, int numSecsToCache, boolean caCertsOnly) {
        m_caching = cachingActive;
        m_secsToCache = numSecsToCache;
        m_caCertsOnly = caCertsOnly;
    }
    /**
     * Add the certificate status to the cache
     * @param certCheckedId Certificate ID
     * @param nextUpdate Time for next update used to determine whether to keep the cache entry
     * @param cert Certificate used to determine whether this is a CA cert
     * @param response The OCSP Response
     */
    public void add(CertificateID certCheckedId, Date nextUpdate, X509Certificate cert, OCSPResp response) {
        if(!m_caching)
            return;

        if(m_caCertsOnly == true) {
            if (isCertCA(cert) != true)
                return;
        }

        String key = genKey(certCheckedId);

        if(key != null) {
            //Check if this entry is already in the cache and if so do not add unless it is different
            if(m_cacheEntries.containsKey(key)) {
                OCSPCacheEntry prevEntry = (OCSPCacheEntry)m_cacheEntries.get(key);
                // When the response matches, the old entry is kept along with its add time, so the
                // cache period still counts from the first add.
                if(prevEntry.respIsEqualTo(response) == true) {
                    //This response is already in the cache so just return
                    return;
                }
            }

            //Get here and we either didn't have a previous entry for this cert status or the previous one was different
            //so add/replace
            OCSPCacheEntry newEntry = new OCSPCacheEntry(certCheckedId, nextUpdate, cert, response);
            m_cacheEntries.put(key, newEntry);
            // cert is used here even when CA filtering is off, so add needs a non-null cert
            // whenever caching is on.
            KSigLog.LogDebug("OCSP Caching on.  Adding response for cert " + cert.getSubjectDN().toString() + " with SN: " + certCheckedId.getSerialNumber().toString(16));
        }
    }

    /**
     * Get the OCSP Response in the cache, if the cache entry is still valid
     * @param certCheckedId
     * @return The OCSP Response if there was a valid entry in the cache and null otherwise
     */
    public OCSPResp get(CertificateID certCheckedId) {

        OCSPResp respToReturn = null;

        if(!m_caching)
            return null;

        String key = genKey(certCheckedId);

        // add never stores a null key, so a lookup whose key could not be built also returns null
        // here.
        if(!m_cacheEntries.containsKey(key))
            return null;

        OCSPCacheEntry entry = (OCSPCacheEntry)m_cacheEntries.get(key);

        if(entry.isValid(m_secsToCache))
        {
            //Return this
            respToReturn = entry.getResponse();
        }
        else
        {
            //This has expired
            m_cacheEntries.remove(key);
        }

        return respToReturn;
    }

    private String bytesToHexStr(byte[] bytes){
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for(byte b: bytes){
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private String genKey(CertificateID certCheckedId)
    {
        String key = null;
        try {
            // The key is the issuer key hash in uppercase hex followed by the serial in lowercase
            // hex. For example, hash bytes 0A FF with serial 255 give "0AFFff". The hash algorithm
            // is not part of the key.
            key = bytesToHexStr(certCheckedId.getIssuerKeyHash()) + certCheckedId.getSerialNumber().toString(16);
        }
        catch (Exception e){
            key = null;
            KSigLog.LogError("There was an error converting the certificate ID to an ID for the OCSP cache" + e.getMessage());
        }
        return key;
    }

    private boolean isCertCA(X509Certificate cert)
    {
        int bc = cert.getBasicConstraints();

        // getBasicConstraints returns -1 for a non-CA certificate and the path length limit
        // otherwise, so any value from 0 up marks a CA.
        if(bc <= -1)
            return false;
        else
            return true;
    }

}
