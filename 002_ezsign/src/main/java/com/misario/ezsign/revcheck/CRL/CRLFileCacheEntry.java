/*
 * Adds to a CRL cache entry the name of the file that holds its cached copy.
 */
package com.misario.ezsign.revcheck.CRL;

import java.io.Serializable;

public class CRLFileCacheEntry extends CRLCacheEntry implements Serializable
{
   String m_cacheFilename;

   public void setCacheFilename(String cacheFilename)
   {
      m_cacheFilename = cacheFilename;
   }
   public String getCacheFilename()
   {
      return m_cacheFilename;
   }

}
