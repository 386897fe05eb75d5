/*
 * Checks the revocation status of the certificates in a path against CRLs fetched through a
 * CRLCache. getStatus first copies the download and proxy settings into the cache. Then, for each
 * checked certificate, it gets a CRL, rejects it if it expired beyond the allowed days, finds and
 * checks its signer in the path, verifies its signature, and throws if the certificate is listed.
 * The setters only take effect on the next getStatus call. A path builder must be set beforehand,
 * because getStatus calls it for every certificate.
 */
package com.misario.ezsign.revcheck.CRL;

import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;
import com.misario.ezsign.revcheck.StatusCheckerBase;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.Extension;

public class CRLStatusChecker extends StatusCheckerBase
{
   CRLCache m_crlCache;

   X509CRL m_crl = null;
   String m_crlFilename;
   String m_crlUrl;

   X500Name m_dnAddress = null;

   boolean m_forceDownload = false;
   boolean m_allowExpiredCrl = false;
   /**
    * This is the number of days past nextUpdate for which an expired CRL is still accepted, and it
    * is only read when m_allowExpiredCrl is true. With the default of 0, every expired CRL is
    * rejected, because the day difference is never below 0.
    */
   int m_allowExpiredCrlDays = 0;
   boolean m_onlyCheckEndEntity = false;

   KPathBuilder m_pathBuilder = null;

   public void setForceDownload(boolean forceDownload)
   {
      m_forceDownload = forceDownload;
   }

   public void setAllowExpiredCrl(boolean allowExpiredCrl)
   {
      m_allowExpiredCrl = allowExpiredCrl;
   }

   public void setAllowExpiredCrlDays(int allowExpiredCrlDays)
   {
      m_allowExpiredCrlDays = allowExpiredCrlDays;
   }

   public void setPathBuilder(KPathBuilder pathBuilder)
   {
      m_pathBuilder = pathBuilder;
   }

   public void setOnlyCheckEndEntity(boolean onlyCheckEndEntity)
   {
      m_onlyCheckEndEntity = onlyCheckEndEntity;
   }

   public X500Name getDnAddress()
   {
      return m_dnAddress;
   }

   public void setDnAddress(X500Name dnAddress)
   {
      m_dnAddress = dnAddress;
   }

   public X509CRL getCrl()
   {
      return m_crl;
   }

   public void setCrl(X509CRL crl)
   {
      m_crl = crl;
   }

   public String getCrlFilenme()
   {
      return m_crlFilename;
   }

   public void setCrlFilename(String crlFilename)
   {
      m_crlFilename = crlFilename;
   }

   public String getCrlUrl()
   {
      return m_crlUrl;
   }

   public void getCrlUrl(String crlUrl)
   {
      m_crlUrl = crlUrl;
   }


   /**
    * Each checker owns its own CRLCache, built on the given download folder.
    */
   public CRLStatusChecker(String downloadFolder)
   {
      m_crlCache = new CRLCache(downloadFolder);
   }

   /**
    * getExtensionValue returns the DER OCTET STRING wrapper, so with short-form lengths the SKI
    * key bytes start at offset 4. For a 20-byte id the SKI reads 04 16 04 14 followed by the id,
    * while the AKI reads 04 18 30 16 80 14 followed by the id, hence the shift of 2. If either
    * extension is absent, the check passes.
    */
   private boolean certSkiMatchesCrlAki(X509CRL crl, X509Certificate cert)
   {
      byte[] aki = crl.getExtensionValue(Extension.authorityKeyIdentifier.getId());
      byte[] ski = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());

      if (aki != null && ski != null)
      {
         for (int i = 4; i < ski.length && i < aki.length; i++)
         {
            if (ski[i] != aki[i + 2])
               return false;
         }
      }
      return true;
   }

   /**
    * Returns the first path certificate whose subject equals the CRL issuer and whose SKI agrees
    * with the CRL's AKI, or null if there is none. Both names are re-parsed from their string
    * forms under the same RFC 4519 style, so they are compared as X500Name values rather than as
    * raw strings.
    */
   private X509Certificate getCrlSigner(X509CRL crl, ArrayList<X509Certificate> certPath)
   {
      X500Name crlIssuer = new X500Name (RFC4519Style.INSTANCE, crl.getIssuerDN().getName());


      for (X509Certificate c : certPath)
      {
         X500Name caCertSubject = new X500Name (RFC4519Style.INSTANCE, c.getSubjectDN().getName());
         if (caCertSubject.equals(crlIssuer))
         {
            // Found the match for the CRLs issuer.  Check the AKI matches the SKI of the issuing cert to try and ensure it is the correct cert
            if (certSkiMatchesCrlAki(crl, c))
            {
               // All match, and this must be the correct CRL
               return c;
            }
         }
      }
      return null;
   }

   public void getStatus() throws KRevocationException
   {
      // The settings are handed to the cache here, after the setters have run
      m_crlCache.setForceDownload(m_forceDownload);
      m_crlCache.setUseProxy(m_useProxy);
      m_crlCache.setProxyServer(m_proxyServer);
      m_crlCache.setIgnoreSslErrors(m_ignoreSSLErrors);
      m_crlCache.setProxyAuthRequired(m_proxyAuthRequired);
      m_crlCache.setProxyCredentials(m_proxyUsername, m_proxyPassword);

      // Get a local version of the certChain
      ArrayList<X509Certificate> certsToCheck = new ArrayList<X509Certificate> ( m_certPathToCheck );
      // The last certificate in the path is not checked. For a path of three certificates, indices
      // 0 and 1 are checked. An empty path gives -1, so the loop does not run.
      int numCertsToCheck = certsToCheck.size()-1;

      // if user only wants to check end-entity's cert, get that
      if (m_onlyCheckEndEntity)
      {
         // Index 0 is then checked even on a one-certificate path, which the default count would
         // skip.
         numCertsToCheck = 1;
         KSigLog.LogEvent("CRL Revocation Checker: Only checking revocation status of end-entity certificate");
      }

      for (int i=0; i<numCertsToCheck; i++)
      {
         X509Certificate certToCheck = certsToCheck.get(i);

         // Get the crl
         X509CRL crl = m_crlCache.getCrl(null, null, null, certToCheck);

         // This formatter is used only for the expiry messages, and it renders nextUpdate in GMT.
         SimpleDateFormat sdf = new SimpleDateFormat ();
         sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
         sdf.applyPattern("dd MMM yyyy HH:mm:ss z");

         // check CRL has not expired
         if (crl.getNextUpdate().compareTo(new Date()) < 0)
         {
            String expiryTime = sdf.format(crl.getNextUpdate()) + " GMT";
            if (!m_allowExpiredCrl)
            {
               throw new KRevocationException("CRL obtained was not valid.  It expired on " + expiryTime, KRevocationException.Reason.BAD_RESPONSE);
            }

            // Whole days since the CRL expired
            long diff = (new Date().getTime() - crl.getNextUpdate().getTime()) / (24L * 60 * 60 * 1000);
            // Integer division truncates. A CRL that expired 36 hours ago gives a diff of 1, so it
            // is accepted with a warning when the allowance is 2 and rejected when it is 1.
            if (diff >= m_allowExpiredCrlDays)
            {
               throw new KRevocationException("CRL obtained was not valid.  It expired on " + expiryTime + ".  Allow expired CRLs is true but the CRL expired outside of the allowed " + m_allowExpiredCrlDays + " days", KRevocationException.Reason.BAD_RESPONSE);
            }
            KSigLog.LogWarning("CRL Revocation Checker: CRL expired on " + expiryTime + " but allow expired certs is true and CRL expired less than the allowed number of " + m_allowExpiredCrlDays + " days");
         }

         // Check the CRL signature is valid
         X509Certificate crlIssuer = null;
         try
         {
            // The search covers the whole copied path, including the certificate being checked.
            crlIssuer = getCrlSigner(crl, certsToCheck);
            if (crlIssuer == null)
            {
               // Issuer certificate cannot be found so the signature cannot be verified; this is reported as a verification failure
               throw new KRevocationException("The CRL issuer could not be found.  The CRL may not be trusted or this is the incorrect CRL for this certificate.  CRL Issuser: " + crl.getIssuerDN().getName(), KRevocationException.Reason.BAD_RESPONSE);
            }
            // The CRL must have been issued by the issuer of the certificate being checked
            X500Name certIssuerName = new X500Name (RFC4519Style.INSTANCE, certToCheck.getIssuerDN().getName());
            X500Name crlIssuerName = new X500Name (RFC4519Style.INSTANCE, crl.getIssuerDN().getName());
            if (!crlIssuerName.equals(certIssuerName))
            {
               throw new KRevocationException("The CRL issuer does not match the issuer of the certificate.  CRL Issuser: " + crl.getIssuerDN().getName(), KRevocationException.Reason.BAD_RESPONSE);
            }
            // verify throws when the signature does not match the issuer's public key.
            crl.verify(crlIssuer.getPublicKey());
         }
         catch (Exception e)
         {
            // Every exception in this try block ends here, including the two thrown above. All of
            // them are reported with this signature-failure message.
            throw new KRevocationException("The signature on the CRL failed to verify.", KRevocationException.Reason.BAD_RESPONSE);
         }

         // Log whether the CRL signer is trusted
         if (m_pathBuilder.isCertTrusted(crlIssuer))
            KSigLog.LogDebug("CRL Revocation Checker: CRL signer is trusted");

         KSigLog.LogDebug("CRL Revocation Checker: CRL OK");

         //TODO: Do we need to check the crl signer to ensure it is valid and trusted (has CRl signing ability??)

         X509CRLEntry entry = crl.getRevokedCertificate(certToCheck);
         if (entry != null)
         {
            throw new KRevocationException ("Certificate status is REVOKED for " + certToCheck.getIssuerDN().getName() + " Serial Num: " + certToCheck.getSerialNumber().toString(16),
                                            KRevocationException.Reason.REVOKED_RESPONSE);
         }
         KSigLog.LogDebug("CRL Revocation Checker: Certificate status is GOOD for " + certToCheck.getIssuerDN().getName() + " Serial Num: " + certToCheck.getSerialNumber().toString(16));
      }
   }
}
