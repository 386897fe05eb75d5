/*
 * Builds an OCSP request from queued certificate IDs and can sign it with a key held on a token.
 * Callers queue requests and set the requestor name and extensions through chained setters, then
 * call build. generateRequest turns each queued entry into an ASN.1 Request and wraps them, with
 * the requestor name and extensions, in a TBSRequest. For a signed build it then encodes the
 * TBSRequest, hashes it, places the hash in a DigestInfo and has the token sign that raw. The
 * queue is never cleared, so a second build includes the same requests again.
 */
package com.misario.ezsign.revcheck.OCSP;

import com.misario.ezsign.KVerificationException;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.Signature;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;

public class KOCSPReqBuilder
{
   /**
    * Holds RequestObject entries in the order they were added; that order is kept in the request
    * sequence.
    */
   private List list = new ArrayList();
   private GeneralName requestorName = null;
   private Extensions requestExtensions = null;

   /**
    * Keeps a certificate ID and its optional per-request extensions until build converts them.
    */
   private class RequestObject
   {
      CertificateID certId;
      Extensions        extensions;

      public RequestObject(CertificateID certId, Extensions extensions)
      {
         this.certId = certId;
         this.extensions = extensions;
      }

      public Request toRequest()
         throws Exception
      {
         return new Request(certId.toASN1Primitive(), extensions);
      }
   }

   /**
    * Queues a request with no single-request extensions. Duplicate IDs are queued again, not
    * filtered.
    */
   public KOCSPReqBuilder addRequest(CertificateID certId)
   {
      list.add(new RequestObject(certId, null));
      return this;
   }

   public KOCSPReqBuilder addRequest(CertificateID certId, Extensions singleRequestExtensions)
   {
      list.add(new RequestObject(certId, singleRequestExtensions));
      return this;
   }

   /**
    * Set the requestor name to the passed in X500Name
    *
    * @param requestorName a X500Name representing the requestor name.
    */
   public KOCSPReqBuilder setRequestorName(X500Name requestorName)
   {
      // The name is stored as a directoryName GeneralName, which is the form the other overload
      // takes directly.
      this.requestorName = new GeneralName(GeneralName.directoryName, requestorName);

      return this;
   }

   public KOCSPReqBuilder setRequestorName(GeneralName requestorName)
   {
      this.requestorName = requestorName;

      return this;
   }

   public KOCSPReqBuilder setRequestExtensions(Extensions requestExtensions)
   {
      // Passing null removes the extensions from the next build.
      this.requestExtensions = requestExtensions;

      return this;
   }

   /**
    * Combines the internal id of the key's signature algorithm with the internal hash id to get
    * the AlgorithmIdentifier placed in the signature. Any failure becomes an OCSPException that
    * carries only the message.
    */
   private AlgorithmIdentifier getAlgorithmIdentifier(int hashAlg, KObject signingKey)
           throws OCSPException
   {
      try
      {
         int sigAlg = KAlgorithmUtils.GetInternalIdFromKey(signingKey);
         return KAlgorithmUtils.GetAlgorithmIdFromInternalHashAndSignatureIds (hashAlg, sigAlg);
      }
      catch (Exception e)
      {
         throw new OCSPException (e.getMessage());
      }
   }

   /**
    * Maps the internal hash id to a JCA algorithm name and hashes the data in one pass. Any
    * failure, including an unknown id, is rethrown as NoSuchAlgorithmException with only the
    * original message.
    */
   private byte[] getDigest(int hashAlgorithm, byte[] data) throws NoSuchAlgorithmException
   {
      try
      {
         MessageDigest digest = MessageDigest.getInstance(KAlgorithmUtils.GetStringFromInternalId(hashAlgorithm));
         digest.update(data);
         return digest.digest();
      }
      catch (Exception e)
      {
         throw new NoSuchAlgorithmException (e.getMessage());
      }
   }

   private byte[] getDigestInfo(byte[] hashedData, AlgorithmIdentifier digestAlgId) throws KVerificationException
   {
      // The DigestInfo pairs the hash with its algorithm, so a raw signing operation receives both
      // together.
      DigestInfo di = new DigestInfo(digestAlgId, hashedData);
      try
      {
         return di.getEncoded("BER");
      }
      catch (IOException e)
      {
         throw new KVerificationException ("There was an error creating the DigestInfo from the original hashed data.  Error: " + e.getMessage());
      }
   }

   // Wraps the hashed data in a DigestInfo so it can be signed raw
   private byte[] getDigestInfo(byte[] hashedData, int hashAlg) throws KVerificationException
   {
      try
      {
         // The hash id is resolved to its AlgorithmIdentifier here. Failures from either the
         // lookup or the encoding surface as KVerificationException.
         AlgorithmIdentifier digestAlgId = KAlgorithmUtils.GetAlgorithmIdFromInternalId(hashAlg);
         return getDigestInfo(hashedData, digestAlgId);
      }
      catch (Exception e)
      {
         throw new KVerificationException ("There was an error creating the DigestInfo from the original hashed data.  Error: " + e.getMessage());
      }
   }

   private OCSPReq generateRequest(int signingHashAlgorithm, KObject signingKey, X509Certificate[] chain, String provider, KToken token, SecureRandom random)
           throws OCSPException, NoSuchProviderException
   {
      // A signing hash algorithm of 0 means an unsigned request; any other value selects the hash
      // and switches signing on.
      Iterator it = list.iterator();

      ASN1EncodableVector requests = new ASN1EncodableVector();

      while (it.hasNext())
      {
         try
         {
            requests.add(((RequestObject)it.next()).toRequest());
         }
         catch (Exception e)
         {
            // A single bad entry aborts the whole build.
            throw new OCSPException("exception creating Request", e);
         }
      }

      // requestorName and requestExtensions may still be null here, because both are optional in a
      // TBSRequest.
      TBSRequest tbsReq = new TBSRequest(requestorName, new DERSequence(requests), requestExtensions);

      Signature signature = null;

      // The request is only signed when a signing hash algorithm is given; otherwise the signature is omitted
      if (signingHashAlgorithm != 0)
      {
         if (requestorName == null)
         {
            // A signed request must name its requestor, so this check runs before any hashing or
            // token call.
            throw new OCSPException("requestorName must be specified if request is signed.");
         }

         DERBitString bitSig = null;

         try
         {
            // Encode the request as a byte array
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            ASN1OutputStream aOut = ASN1OutputStream.create(bOut);
            // The bytes that are hashed are this encoding of the TBSRequest, the same structure
            // that is placed in the request below.
            aOut.writeObject(tbsReq);

            // Now hash the actual data to be sent
            byte[] hashedData = getDigest(signingHashAlgorithm, bOut.toByteArray());

            // The hashed data is placed inside a DigestInfo for signing
            byte[] digestInfoData = getDigestInfo(hashedData, signingHashAlgorithm);

            // sign the DigestInfo with the signing key on the token
            byte[] sig = token.signHashedDataRaw(digestInfoData, signingKey);

            // convert the signature into a bit string
            bitSig = new DERBitString(sig);
         }
         catch (Exception e)
         {
            throw new OCSPException("exception processing TBSRequest: " + e,
                    e);
         }

         // This is computed after signing. A failure here also ends as an OCSPException.
         AlgorithmIdentifier sigAlgId = getAlgorithmIdentifier(signingHashAlgorithm, signingKey);

         // The chain certificates are re-encoded, in array order, into the optional certs field of
         // the Signature. A null or empty chain leaves that field out.
         if (chain != null && chain.length > 0)
         {
            ASN1EncodableVector v = new ASN1EncodableVector();

            try
            {
               for (int i = 0; i != chain.length; i++)
               {
                  X509CertificateHolder certh = new X509CertificateHolder(chain[i].getEncoded());
                  v.add(certh.toASN1Structure());
               }
            }
            catch (IOException e)
            {
               throw new OCSPException("error processing certs", e);
            }
            catch (CertificateEncodingException e)
            {
               throw new OCSPException("error encoding certs", e);
            }

            signature = new Signature(sigAlgId, bitSig, new DERSequence(v));
         }
         else
         {
            signature = new Signature(sigAlgId, bitSig);
         }
      }

      // For unsigned builds the signature stays null, giving an OCSPRequest without the optional
      // signature.
      return new OCSPReq(new OCSPRequest(tbsReq, signature));
   }

   public OCSPReq build()
           throws OCSPException, NoSuchProviderException
   {
      // Hash 0 skips the signing branch, so the null key, chain and token are never used.
      return generateRequest(0, null, null, null, null,null);
   }

   public OCSPReq build(int signingHashAlgorithm, KObject signingKey, X509Certificate[] chain, String provider, KToken token)
      throws OCSPException, IllegalArgumentException, NoSuchProviderException
   {
      // A null is passed as the random source.
      return generateRequest(signingHashAlgorithm, signingKey, chain, provider, token, null);
   }
}
