package com.misario.ezsign.channels;

import com.misario.ezsign.KSigningException;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

/**
 * <h6>CLASS: KContentSigner</h6>
 *
 * <p>
 * <b>Description:</b> Class that implements Bouncy Castle ContentSigner.  This allows private keys stored in tokens
 * or in files as EzSign KObjects to be used with Bouncy Castle signing methods
 * </p>
 * <p>
 * Usage involves creating a KContentSigner object then calling its setSigningKey method to set the KObject to use
 * when signing, and the setToken method to identify which token the key resides on
 * </p>
 * <p>
 * To obtain a signature: Pass the input data to the signer object's output stream then call the getSignature() method
 * of the signer object.
 * </p>
 */
public class KContentSigner implements ContentSigner
{
	/**
	 * Accumulates everything written through getOutputStream until setDataToSign replaces it. It
	 * is never reset, so each getSignature call signs all bytes collected so far.
	 */
	ByteArrayOutputStream dataToSign = new ByteArrayOutputStream();

	private KObject privKey;
	/**
	 * Used only when the token needs digest info; setHashAlgorithm overrides it.
	 */
	private int hashAlgorithm = KAlgorithmUtils.SHA256;
	private KToken token;
	private boolean ok = true;
	private String errorMessage = "";
	private boolean dataSetManually = false;  // if true - then bypass usual logic in method getOutputStream


	/**
	 * privKey must be set first. Only ECC and RSA private key types give an identifier; any other
	 * type, or a failed lookup, sets ok to false and returns null.
	 */
	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		try {
			if (privKey.type() == KObject.KObjectType.ECCPRIVATEKEY) {
				return KAlgorithmUtils.GetAlgorithmIdFromString("ECDSA");
			}
			else if (privKey.type() == KObject.KObjectType.PRIVATEKEY) {
				return KAlgorithmUtils.GetAlgorithmIdFromString("RSA");
			}
		}
		catch(NoSuchAlgorithmException nsae) {
			// nothing to do - return null below
		}

		ok = false;
		errorMessage = "The encryption algorithm (RSA, ECDSA etc.) could not be determined from the provided private key";

		return null;
	}


	/**
	 * Once setDataToSign has been called, a throwaway stream is returned so bytes written by
	 * Bouncy Castle are not appended to the data set directly.
	 */
	@Override
	public OutputStream getOutputStream() {
		if(dataSetManually) {
			return new ByteArrayOutputStream();
		}
		else {
			return dataToSign;
		}
	}


	/**
	 * Never throws: any failure sets ok to false, stores the message and returns an empty array,
	 * so callers must check ok().
	 */
	@Override
	public byte[] getSignature() {
		try {
			// determine signing algorithm to use - based on the key
			int signatureAlg = KAlgorithmUtils.GetInternalIdFromKey(privKey);
			byte[] signature = null;

			switch(signatureAlg) {
				case KAlgorithmUtils.RSA:
					// RSA: sign the data, wrapped in digest info if the token requires it
					byte[] dataToSign = null;
					// Only the RSA path wraps the data, using hashAlgorithm.
					if(token.needsDigestInfo()) {
						dataToSign = KPkiChannel.getDigestInfo(this.dataToSign.toByteArray(), hashAlgorithm);
					}
					else {
						dataToSign = this.dataToSign.toByteArray() ;
					}
					signature = token.signHashedDataRaw(dataToSign, privKey);
					break;

				case KAlgorithmUtils.ECDSA:
					// ECDSA
					signature = token.signHashedDataRaw(this.dataToSign.toByteArray(), privKey);
					break;

				default:
					throw new KSigningException("Algorithm ID " + signatureAlg + " not recognised");
			}

			return signature;
		}
		catch(Exception e) {
			ok = false;
			errorMessage = e.getMessage();
			return (new byte[0]);
		}
	}



	/**
	 * Method to set the internal private key reference used for signing.  This should be the signing private key to be
	 * passed to the token
	 * @param privKey - private key to use for signing
	 */
	public void setSigningKey(KObject privKey) {
		this.privKey = privKey;
	}


	/**
	 * Method to set the internal hash algorithm to be used when generating digest info
	 * @param hashAlgorithm - the hash algorithm to use when generating digest info
	 */
	public void setHashAlgorithm(int hashAlgorithm)	{
		this.hashAlgorithm = hashAlgorithm;
	}


	/**
	 * Method to set the internal token reference.  This would be the token containing the signing key
	 * @param token - token containing the signing key.
	 */
	public void setToken(KToken token) {
		this.token = token;
	}


	/**
	 * Method to check if the operation was OK
	 * @return true if OK, else false
	 */
	public boolean ok() {
		return ok;
	}


	/**
	 * Method to set the data to be signed by directly passing the data.  After this call, getOutputStream returns
	 * a separate stream so data written to it is not included in the signature
	 * @param dataToSign - the data to be signed
	 */
	public void setDataToSign(byte[] dataToSign) {
		dataSetManually = true;
		// Replacing the buffer discards anything already written through getOutputStream.
		this.dataToSign = new ByteArrayOutputStream(dataToSign.length);
		this.dataToSign.write(dataToSign, 0, dataToSign.length);
	}


	/**
	 * Method to return the error string if ok() returns false
	 * @return error string if ok() yields false
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
