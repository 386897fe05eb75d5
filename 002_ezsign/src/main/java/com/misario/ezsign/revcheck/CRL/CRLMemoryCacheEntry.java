/*
 * Builds a cache entry from a CRL and whichever source values are non-null.
 */
package com.misario.ezsign.revcheck.CRL;

import java.security.cert.X509CRL;

import org.bouncycastle.asn1.x500.X500Name;

public class CRLMemoryCacheEntry extends CRLCacheEntry
{
   public CRLMemoryCacheEntry(X509CRL crl, X500Name dnAddress, String filename, String url)
   {
      setCrl (crl);
      // The checks run in the order directory, file, URL, so when several sources are given, the
      // last non-null one decides the location. If none is given, the location stays 0.
      if (dnAddress != null)
      {
         setDnAddress(dnAddress);
         setCrlLocation(CRLCacheEntry.CRL_LOCATION_DIRECTORY);
      }
      if (filename != null)
      {
         setFilename(filename);
         setCrlLocation(CRLCacheEntry.CRL_LOCATION_FILE);
      }
      if (url != null)
      {
         setUrl(url);
         setCrlLocation(CRLCacheEntry.CRL_LOCATION_URL);
      }
   }
}
