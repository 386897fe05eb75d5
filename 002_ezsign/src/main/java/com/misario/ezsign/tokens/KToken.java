package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KEncrypt;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.ietf.jgss.Oid;

/**
 * KToken.java
 * 
 * Base class for tokens
 *
 */
public class KToken {
	/**
	 * This holds the token password decrypted with the master password, or null when the
	 * no-argument constructor was used.
	 */
	String m_password;
	int m_channelNum = -1;
	Properties m_props;
	boolean m_useModuleProtection = false;
	/**
	 * This is the AES block size and sets the IV prefix layout shared by encryption and
	 * decryption. Changing it makes previously encrypted data unreadable.
	 */
	public int LEN_IV = 16;
	KEncrypt m_encrypt = null;
	
	public KToken(){
	}
	
	String propStartStr(){
		// For channel 2 this gives "channel.2.token." and so keys such as
		// "channel.2.token.password".
		return "channel." + m_channelNum + ".token.";
	}
	
	/*
	 * KToken constructor
	 * 
	 * This generic implementation handles the getting and decrypting the token password 
	 */
	public KToken(Properties props, int channelNum, String masterPassword) throws KTokenException {

		m_props = props;
		m_channelNum = channelNum;

		// check the module protection value
		String propName = propStartStr() + "useModuleProtection";
		String useModuleProtectionStr = props.getProperty(propName);
		if((useModuleProtectionStr != null) && (useModuleProtectionStr.length() > 0)){
			// Only "true", in any case, enables module protection; absent, empty or any other
			// value leaves it off.
			m_useModuleProtection = (useModuleProtectionStr.compareToIgnoreCase("true") == 0);
		}
		if(m_useModuleProtection){
			KSigLog.LogWarning("Module protection is enabled.  This means that no password is required to access the keys on the Token/HSM.  Ensure that other sufficient security controls are in place to prevent unauthorised access");
		}
		
		// Check there's a token password
		propName = propStartStr() + "password";
		String encPwd = props.getProperty(propName);
		// The password is required even when module protection is enabled.
		if((encPwd == null) || (encPwd.length() == 0) ){
			throw new KTokenException(propName + " - No Token Password has not been specified.  This is required.");
		}

		// Decrypt the token password using the master password
		try{
			m_encrypt = new KEncrypt(masterPassword);
	
			if((encPwd == null) || (encPwd.length() == 0) ){
				m_password = null;
			}
			else{
				// A null result is taken to mean the master password does not match the one the
				// value was encrypted with.
				m_password = m_encrypt.decryptData(encPwd);
				if(m_password == null){
					throw new Exception("Check the token password has been set correctly with the master password");
				}
			}
		}
		catch (Exception e){
			// The channel number is included so a failure can be traced to its properties.
			throw new KTokenException("There was an error decrypting the token password for channel " + channelNum + ". " + e.getMessage());
		}
		return;
	}

    /*
     * Method to extract the IV from the encrypted data
     * by pulling the first LEN_IV number of bytes
     */
	protected byte[] extractIV(byte[] originalData) {
        // The caller must supply at least LEN_IV bytes, otherwise an
        // ArrayIndexOutOfBoundsException is thrown.
        byte[] iv = new byte[LEN_IV];
        for(int i=0; i<LEN_IV; i++){
            iv[i] = originalData[i];
        }
        return iv;
    }

	/*
	 * Returns the name of the curve
	 */
	public String getCurveName(byte[] encoded) throws Exception { 
		// This compares the encoded EC parameters with the encoding of each named curve, so
		// aliases sharing an OID return whichever name the table lists first.
		Enumeration names = ECNamedCurveTable.getNames();
		while (names.hasMoreElements()) {
		    String name = (String) names.nextElement();
		    try {
		        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		        parameters.init(new ECGenParameterSpec(name));
		        byte[] ecParams = parameters.getEncoded();
		        if (Arrays.equals(ecParams, encoded)) {
		            return name;
		        }
		    } catch (Exception e) {}
		}
		
		// fall through - didn't find the name
		// do a conversion on the oid and make up a string name
		Oid o = new Oid(encoded);
		return o.toString();
	}
	
	public String getTokenPassword(){
		return m_password;
	}
	
	public boolean usingModuleProtection(){
		return m_useModuleProtection;
	}
	
	
	//                        
	//   	THE FOLLOWING METHODS SHOULD BE OVERRIDEN IF THE KTOKEN SUBCLASS SUPPORTS SUCH OPERATIONS
	//	 OTHERWISE AN EXCPETION WILL BE THROWN
	//                        
	
	// get the public key specified
	public PublicKey getPublicKey(KObject publicKeyObject) throws Exception{
		throw new Exception("getPublicKey has not been implemented for this token type");
	}
    
	// generate the RSA keys of a specific size
	// Return a KeyPair object with the key ids populated    
	public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException {
		throw new KEzSignException("generateRsaKeyPair has not been implemented for this token type");
	}
	
	
	// whether the token supports the digest info for signing
	public boolean needsDigestInfo(){
		// When true, callers must wrap the hash in a DigestInfo before calling signHashedDataRaw.
		return true;
	}

    // generate the ECC keys on the supplied curve
    public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException {
        throw new KEzSignException("generateEcKeyPair has not been implemented for this token type");
    }

	// get all the private keys stored in the module
	// list of KObjects containing the private keys 
	public ArrayList<KObject> getAllPrivateKeys() throws KTokenException {
		throw new KTokenException("getAllPrivateKeys has not been implemented for this token type");
	}
	
	// get all the public keys stored in the module
	// list of KObjects containing the public keys 
	public ArrayList<KObject> getAllPublicKeys() throws KTokenException {
		throw new KTokenException("getAllPublicKeys has not been implemented for this token type");
	}

	// get all the certs stored in the module
	// list of the certificates 
	public ArrayList<X509Certificate> getAllCertificates() throws KTokenException {
		throw new KTokenException("getAllCertificates has not been implemented for this token type");
	}

	// perform a raw signature operation with the private key specified
	public byte[] signHashedDataRaw(byte []data, KObject key) throws KSigningException {
		throw new KSigningException("signHashedDataRaw has not been implemented for this token type");
	}

	// generate the an array of random bytes of the length specified
	// An array of random bytes are returned
	public byte[] generateRandomBytes(int numBytes) throws KEzSignException {
		throw new KEzSignException("generateRandomBytes has not been implemented for this token type");
	}
	
	// generate an AES key
	public KObject generateAESKey(int keySize, String keyId) throws KEzSignException, KTokenException {
		throw new KEzSignException("generateAESKey has not been implemented for this token type");
	}

	// delete the key 
	public void deleteAESKey(KObject key) throws KEzSignException{
		throw new KEzSignException("deleteAESKey has not been implemented for this token type");
	}
	
	// encrypt the clearData using the key specified
	// An array of encrypted bytes are returned
	public byte[] encryptData(KObject key, byte[] clearData) throws KEzSignException {
		throw new KEzSignException("encryptData has not been implemented for this token type");
	}
	
	// decrypt the data using the key specified
	// An array of clear text bytes are returned
	public byte[] decryptData(KObject key, byte[] encryptedData) throws KEzSignException {
		throw new KEzSignException("decryptData has not been implemented for this token type");
	}
	
    // ECDSA signatures are in Raw format and need to be encoded
    // to ASN.1 DERSequence format
    byte[] encodeSignature(byte[] signature) throws SignatureException{
        try{
            // The input is r followed by s in equal halves, so a 64-byte signature gives r from
            // bytes 0-31 and s from bytes 32-63.
            int n = (signature.length >> 1);
            byte [] bytes = new byte[n];
            System.arraycopy(signature, 0, bytes, 0, n);
            // The signum of 1 reads the halves as unsigned, so a set high bit does not make r or s
            // negative.
            BigInteger r = new BigInteger(1, bytes);
            System.arraycopy(signature, n, bytes, 0, n);
            BigInteger s = new BigInteger(1, bytes);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DERSequenceGenerator  seq = new DERSequenceGenerator(out);

            // toByteArray adds a leading zero byte when the high bit is set, which keeps the DER
            // INTEGER positive.
            seq.addObject(new ASN1Integer(r.toByteArray()));
            seq.addObject(new ASN1Integer(s.toByteArray()));
            // The sequence is written only once the generator is closed, so this must come before
            // toByteArray.
            seq.close();
            out.close();
            return out.toByteArray();
        }
        catch (Exception e){
            throw new SignatureException("Could not encode EC signature. " + e.getMessage());
        }
    }

    /**
     * Ensures that the token supports the asymmetric signing algorithm  
     * and hashing algorithm
     * 
     * @param signatureHash - the signing algorithm hashing, see KSignature.SIG_HASH_* constants
     * @param signatureAlgorithm - the asymmetric signing algorithm - KSignature.SIG_ALG_*
     * @param keySize - the RSA key size
     * @param curveName - the ECC curve name.  This is optional,
     * can be null, and only required when performing ECDSA signatures.
     * @throws KTokenException
     */
    public void checkAsymmetricSupport(int signatureHash, int signatureAlgorithm, int keySize, String curveName) throws KTokenException{      
    }

    /**
     * Ensures that the token supports the symmetric crypto algorithm
     *
     * @param keySize - the size of the key
     * @throws KTokenException
     */
    public void checkSymmetricSupport(int keySize) throws KTokenException{      
    }
	// if this token requires explicitly closed connections, this is the
	// opportunity to do such a thing
	public void disconnect(){
		return;
	}
}
