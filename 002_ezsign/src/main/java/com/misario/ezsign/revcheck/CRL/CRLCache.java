/*
 * Finds the CRL for a revocation check from one of three sources, and for URL-based ones keeps a
 * two-level cache. getCrl first looks in the in-memory map, then in a file in the download folder
 * named from a SHA-256 hash of the URL, and downloads only when neither holds a CRL whose
 * nextUpdate is still in the future. Downloaded bytes are parsed before they are written to disk,
 * and every URL-based result is stored back in the map. Failures come out as KRevocationException
 * with a reason: CONNECTION_ERROR for downloads, BAD_RESPONSE for data that does not parse, and
 * UNABLE_TO_CHECK otherwise.
 */
package com.misario.ezsign.revcheck.CRL;

import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.revcheck.StatusCheckerBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Obtains CRLs and keeps them: in memory, keyed by the CRL's location, and as files in the
 * download folder. A kept CRL is used again until its nextUpdate time has passed, unless
 * forceDownload is set, in which case every request downloads the CRL again.
 */
public class CRLCache extends StatusCheckerBase
{
   /**
    * Folder for the hashed cache files; getCrl writes into it directly, so it must already exist
    * and be writable, or a fresh download ends in UNABLE_TO_CHECK.
    */
   String m_downloadFolder;
   boolean m_forceDownload = false;
   /**
    * Keyed by the exact URL string, so two spellings of one location get separate entries; put
    * replaces an older entry for the same URL.
    */
   HashMap<String, CRLCacheEntry> m_entries = new HashMap<String, CRLCacheEntry>();

   public CRLCache(String downloadFolder)
   {
      m_downloadFolder = downloadFolder;
   }

   public void setForceDownload(boolean forceDownload)
   {
      m_forceDownload = forceDownload;
   }

   /**
    * Returns the CRL from a file when filename is given, else from url, else from the first HTTP
    * CRL distribution point of cert.
    */
   public X509CRL getCrl(X500Name dnAddress, String filename, String url, X509Certificate cert) throws KRevocationException
   {
      // A named file is read and parsed on every call and never enters the map or the download
      // folder, so forceDownload and nextUpdate do not apply to it.
      if (filename != null)
      {
         return readCrlFile(Paths.get(filename));
      }
      // url takes precedence over cert; cert is only read when url is null.
      if (url == null)
      {
         url = getCdpUrl(cert);
      }

      CRLCacheEntry entry = m_entries.get(url);
      // A memory hit returns without touching the disk; with forceDownload set, neither the map
      // nor the file is consulted.
      if (!m_forceDownload && entry != null && isCurrent(entry.getCrl()))
      {
         KSigLog.LogDebug("CRL Cache: Using the CRL held in memory for " + url);
         return entry.getCrl();
      }

      Path cacheFile = Paths.get(m_downloadFolder, cacheFilename(url));
      X509CRL crl = null;
      // A file that exists but is past its nextUpdate, or has none, is dropped and replaced by a
      // fresh download rather than used.
      if (!m_forceDownload && Files.exists(cacheFile))
      {
         crl = readCrlFile(cacheFile);
         if (!isCurrent(crl))
         {
            crl = null;
         }
      }
      if (crl == null)
      {
         byte[] crlData = download(url);
         // Parsing before the write means bytes that are not a CRL raise BAD_RESPONSE and are
         // never saved where a later call would read them.
         crl = parseCrl(crlData, url);
         try
         {
            Files.write(cacheFile, crlData);
         }
         catch (Exception e)
         {
            // A write failure fails the whole call, even though the downloaded CRL has already
            // been parsed.
            throw new KRevocationException("The CRL from " + url + " could not be saved to " + cacheFile + ". " + e.getMessage(), KRevocationException.Reason.UNABLE_TO_CHECK);
         }
         KSigLog.LogDebug("CRL Cache: Downloaded the CRL from " + url + " to " + cacheFile);
      }

      // The entry is rebuilt even after a disk hit, so the next call for this URL is answered from
      // memory.
      CRLFileCacheEntry newEntry = new CRLFileCacheEntry();
      newEntry.setCrl(crl);
      newEntry.setUrl(url);
      newEntry.setCrlLocation(CRLCacheEntry.CRL_LOCATION_URL);
      newEntry.setCacheFilename(cacheFile.toString());
      m_entries.put(url, newEntry);
      return crl;
   }

   private boolean isCurrent(X509CRL crl)
   {
      // A CRL without nextUpdate never counts as current, so it is fetched again on every call
      // that reaches the cache.
      return crl.getNextUpdate() != null && crl.getNextUpdate().after(new Date());
   }

   private String cacheFilename(String url) throws KRevocationException
   {
      try
      {
         // Example: the 32-byte digest becomes 64 lower-case hex characters plus ".crl", a
         // 68-character name that is the same for the same URL across runs and holds no characters
         // taken from the URL.
         byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
         StringBuilder sb = new StringBuilder();
         for (byte b : hash)
         {
            sb.append(String.format("%02x", b));
         }
         return sb.append(".crl").toString();
      }
      catch (Exception e)
      {
         throw new KRevocationException("Unable to name the cache file for " + url + ". " + e.getMessage(), KRevocationException.Reason.UNABLE_TO_CHECK);
      }
   }

   private String getCdpUrl(X509Certificate cert) throws KRevocationException
   {
      byte[] extValue = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
      if (extValue != null)
      {
         // The extension value is DER wrapped in an OCTET STRING, so it is unwrapped before
         // CRLDistPoint can read it.
         CRLDistPoint cdp = CRLDistPoint.getInstance(ASN1OctetString.getInstance(extValue).getOctets());
         for (DistributionPoint dp : cdp.getDistributionPoints())
         {
            DistributionPointName dpName = dp.getDistributionPoint();
            // Points given as a relative name, or with no name at all, are skipped; only full
            // names are searched.
            if (dpName == null || dpName.getType() != DistributionPointName.FULL_NAME)
            {
               continue;
            }
            for (GeneralName gn : GeneralNames.getInstance(dpName.getName()).getNames())
            {
               String location = gn.getName().toString();
               // The prefix check ignores case and also matches https locations; the first match
               // across all points wins.
               if (gn.getTagNo() == GeneralName.uniformResourceIdentifier && location.toLowerCase().startsWith("http"))
               {
                  return location;
               }
            }
         }
      }
      throw new KRevocationException("The certificate " + cert.getSubjectX500Principal().getName() + " has no HTTP CRL distribution point.  Unable to obtain a CRL", KRevocationException.Reason.UNABLE_TO_CHECK);
   }

   private byte[] download(String url) throws KRevocationException
   {
      try
      {
         URL crlUrl = new URL(url);
         HttpURLConnection con;
         // m_useProxy, m_proxyServer and the proxy credentials are inherited from
         // StatusCheckerBase.
         if (m_useProxy)
         {
            con = (HttpURLConnection) crlUrl.openConnection(m_proxyServer);
            if (m_proxyAuthRequired)
            {
               // Example: user "u" and password "p" give the header value "Basic dTpw".
               String encoded = Base64.getEncoder().encodeToString((m_proxyUsername + ":" + m_proxyPassword).getBytes(StandardCharsets.UTF_8));
               con.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
            }
         }
         else
         {
            con = (HttpURLConnection) crlUrl.openConnection();
         }
         if (m_ignoreSSLErrors && (con instanceof HttpsURLConnection))
         {
            TrustManager[] trustAll = new TrustManager[] { new X509TrustManager()
            {
               public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
               public void checkClientTrusted(X509Certificate[] certs, String authType) { }
               public void checkServerTrusted(X509Certificate[] certs, String authType) { }
            } };
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAll, new SecureRandom());
            ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
            ((HttpsURLConnection) con).setHostnameVerifier((host, session) -> true);
         }
         // Any status other than 200 is turned into an exception and reported as CONNECTION_ERROR
         // by the catch below.
         if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
         {
            throw new Exception("HTTP response code " + con.getResponseCode());
         }
         try (InputStream in = con.getInputStream())
         {
            // The whole CRL is loaded into memory before it is parsed.
            return in.readAllBytes();
         }
      }
      catch (Exception e)
      {
         throw new KRevocationException("There was an error downloading the CRL from " + url + ". " + e.getMessage(), KRevocationException.Reason.CONNECTION_ERROR);
      }
   }

   private X509CRL readCrlFile(Path file) throws KRevocationException
   {
      try
      {
         return parseCrl(Files.readAllBytes(file), file.toString());
      }
      catch (KRevocationException e)
      {
         // Rethrown unchanged so a parse failure keeps BAD_RESPONSE instead of being rewrapped as
         // UNABLE_TO_CHECK below.
         throw e;
      }
      catch (Exception e)
      {
         throw new KRevocationException("There was an error reading the CRL file " + file + ". " + e.getMessage(), KRevocationException.Reason.UNABLE_TO_CHECK);
      }
   }

   private X509CRL parseCrl(byte[] crlData, String source) throws KRevocationException
   {
      try
      {
         // generateCRL accepts binary DER or Base64 printable encoding, so either file form
         // parses.
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         return (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlData));
      }
      catch (Exception e)
      {
         throw new KRevocationException("The CRL from " + source + " could not be parsed. " + e.getMessage(), KRevocationException.Reason.BAD_RESPONSE);
      }
   }
}
