package com.misario.ezsign.revcheck.OCSP.cache;

import com.misario.ezsign.log.KSigLog;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPCacheEntry {

    CertificateID m_checkedCertId;
    Date m_nextUpdate;
    Date m_timeAddedToCache;
    OCSPResp m_ocspResponse;
    X509Certificate m_cert;

    public OCSPCacheEntry(CertificateID certCheckedId, Date nextUpdate, X509Certificate cert, OCSPResp response) {
        m_checkedCertId = certCheckedId;
        m_nextUpdate = nextUpdate;
        m_ocspResponse = response;
        m_timeAddedToCache = new Date();
        m_cert = cert;
    }

    /**
     * Check whether this entry is valid.
     * @param numSecs Number of seconds to cache this entry
     * @return true if valid, false otherwise
     */
    public boolean isValid(int numSecs) {
        //Check the time to cache
        Date timeInFuture = new Date();
        // numSecs*1000 is computed in int, so numSecs must stay at or below 2147483 (about 24
        // days) or the product wraps. With 60, the entry lasts 60000 ms after its add time. At
        // exactly that instant, after() is false and the entry counts as expired.
        timeInFuture.setTime(m_timeAddedToCache.getTime() + (numSecs*1000));
        Date timeNow = new Date();
        if(timeInFuture.after(timeNow))
        {
            // If there is a next update for this response then check that also.  If no next update then we
            // assume that the response is OK regardless of when the next status check may occur.
            if(m_nextUpdate != null)
            {
                // A response is served only while both the local cache period and the responder's
                // nextUpdate are still in the future.
                if(m_nextUpdate.after(timeNow))
                {
                    //All valid
                    return true;
                }
                else {
                    //Time to cache is OK but time has now passed the next update specified in the cache
                    KSigLog.LogDebug("Cached OCSP response is in range but next update time has passed");
                    return false;
                }
            }
            else {
                //The rolloff time (numSecs) is OK and there is no next update so just return true
                return true;
            }
        }
        else {
            KSigLog.LogDebug("Cached OCSP response has expired");
            return false;
        }
    }

    public boolean respIsEqualTo(OCSPResp response) {
        try {
            // A response object that is not a BasicOCSPResp makes this cast fail. The catch then
            // reports the responses as equal, and the old entry stays.
            BasicOCSPResp newBasicResp = (BasicOCSPResp)response.getResponseObject();
            BasicOCSPResp oldBasicResp = (BasicOCSPResp)m_ocspResponse.getResponseObject();

            byte[] newSig = newBasicResp.getSignature();
            byte[] oldSig = oldBasicResp.getSignature();

            // Only the signature bytes are compared, so responses with equal signatures count as
            // the same response.
            if(!Arrays.equals(newSig, oldSig))
                return false;
        }
        catch (Exception e) {
            KSigLog.LogDebug("OCSP Cache: There was an error comparing the OCSP responses. " + e.getMessage());
            //If anything goes wrong, just return true to avoid adding the cache twice.
            return true;
        }

        return true;
    }

    public OCSPResp getResponse() {
        return m_ocspResponse;
    }
}
