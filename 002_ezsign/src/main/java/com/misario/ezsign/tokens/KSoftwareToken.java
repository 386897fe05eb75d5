/*
 * Performs key generation, signing, random generation and AES encryption in memory through the
 * standard Java crypto providers, without keeping any key material itself. Generated keys go back
 * to the caller as KObjects holding the hex of each key's standard encoding, and every later call
 * rebuilds the Java key from that hex. Signing picks RSA PKCS#1 or NONEwithECDSA from the KObject
 * type. Encryption writes a fresh random IV in front of the CBC ciphertext and decryption reads it
 * back from there, so data must round-trip through this pair. Checked failures are rethrown as the
 * project's exception types, keeping only the cause's message.
 */
package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KConvert;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * KSoftwareToken.java
 * 
 * Provides a software based token.
 *
 */
public class KSoftwareToken extends KToken{

	/**
	 * The base constructor reads this channel's properties and decrypts the token password,
	 * throwing KTokenException when the password property is missing or cannot be decrypted.
	 */
	public KSoftwareToken(Properties props, int channelNum, String masterPassword) throws KTokenException {
		super(props, channelNum, masterPassword);
	}

    /*
     * Converts the key data to a hex string
     */
    private String getKeyData(Key key){
        byte[] encodedKeyData = key.getEncoded();
        StringBuffer retString = new StringBuffer();
        for (int i = 0; i < encodedKeyData.length; ++i) {
          // Adding 0x100 forces three hex digits, and dropping the first keeps exactly two with a
          // leading zero, e.g. 0x0A gives "10a" then "0a", and -1 masked to 0xFF gives "1ff" then
          // "ff"; the output is lowercase.
          retString.append(Integer.toHexString(0x0100 + (encodedKeyData[i] & 0x00FF)).substring(1));
        }
        return retString.toString();
    }
	
    /*
     * Returns the private key for the specified KObject
     */
	public PrivateKey getPrivateKey(KObject privKeyObj) throws Exception{
        String keyDataStr = privKeyObj.data();
        byte [] keyData = KConvert.HexStrToBytes(keyDataStr);
        // The algorithm comes from the KObject type, so an unrecognised type throws before any
        // decoding; the bytes must be the PKCS#8 form that getKeyData stores for a private key.
        KeyFactory factory = KeyFactory.getInstance(getKeyTypeString(privKeyObj));
		return factory.generatePrivate(new PKCS8EncodedKeySpec(keyData));
	}

    /*
     * Returns the secret key for the specified KObject
     */
	private SecretKey getSecretKey(KObject secKeyObj) throws Exception{
		// The key is read from getAesKeyData rather than data(), and its byte count sets the AES
		// size; there is no length check here, so a bad length only shows up when a cipher is
		// initialised.
		String keyDataStr = secKeyObj.getAesKeyData();
        byte [] keyData = KConvert.HexStrToBytes(keyDataStr);
	    return new SecretKeySpec(keyData, 0, keyData.length, "AES");
	}
	
    /*
     * Return the key type based on the KObject type
     */
	private String getKeyTypeString(KObject key) throws Exception{
		String keyTypeStr;
		// Public and private types map to the same algorithm name, so this serves both loaders;
		// any other type, such as SECRETKEY, throws.
		if((key.type() == KObject.KObjectType.PUBLICKEY) || (key.type() == KObject.KObjectType.PRIVATEKEY)){
			keyTypeStr = "RSA";
		}
		else if((key.type() == KObject.KObjectType.ECCPUBLICKEY) || (key.type() == KObject.KObjectType.ECCPRIVATEKEY)){
			keyTypeStr = "EC";
		}
		else{
			throw new Exception("The public key type was not recognised");
		}
		return keyTypeStr;
	}

    /*
     * Returns the public key for the specified KObject
     */
	@Override
	public PublicKey getPublicKey(KObject pubKeyObj) throws KEzSignException {
        // Checked before the try block so a null argument gets its own message instead of a
        // wrapped NullPointerException.
        if(pubKeyObj == null){
            throw new KEzSignException("Could not get public key as the key object was null");
        }
        try{
            String keyDataStr = pubKeyObj.data();
            byte [] keyData = KConvert.HexStrToBytes(keyDataStr);
            KeyFactory factory = KeyFactory.getInstance(getKeyTypeString(pubKeyObj));
            // Expects the X.509 SubjectPublicKeyInfo bytes that getKeyData stores for a public
            // key.
            return factory.generatePublic(new X509EncodedKeySpec(keyData));
        }
        catch (Exception e){
            throw new KEzSignException("Could not get public key.  " + e.getMessage());
        }
	}

	/*
	 * Generates a new RSA key pair
	 */
	@Override
	public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException{

		try{
			KeyPairGenerator keyGen  = KeyPairGenerator.getInstance("RSA");
			// keySize is in bits; a size the provider refuses throws here and is reported with the
			// keyId below.
			keyGen.initialize(keySize);
			KeyPair kp = keyGen.genKeyPair();
			String pubKeyData = getKeyData(kp.getPublic());
			// Both halves share the same keyId and are told apart only by their type.
			KObject pubKeyObj = new KObject(keyId, KObject.KObjectType.PUBLICKEY, pubKeyData);
            String privKeyData = getKeyData(kp.getPrivate());
            KObject privKeyObj = new KObject(keyId, KObject.KObjectType.PRIVATEKEY, privKeyData);

			return new KKeyPair(pubKeyObj, privKeyObj);
		}
		catch (Exception e){
			throw new KEzSignException("There was an error generating the RSA key pair with KeyId " + keyId + " Error message: " + e.getMessage());
		}
	}
	
	/*
	 * Generates a new EC Key Pair
	 */
	@Override
	public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException{
		try{
	        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
	        // curveName must be a name the EC provider knows, such as "secp256r1"; an unknown name
	        // fails in initialize.
	        ECGenParameterSpec ecsp = new ECGenParameterSpec(curveName);
            kpg.initialize(ecsp);
            KeyPair kp = kpg.genKeyPair();
            String pubKeyData = getKeyData(kp.getPublic());
            KObject pubKeyObj = new KObject(keyId, KObject.KObjectType.ECCPUBLICKEY, pubKeyData);
            String privKeyData = getKeyData(kp.getPrivate());
            KObject privKeyObj = new KObject(keyId, KObject.KObjectType.ECCPRIVATEKEY, privKeyData);

            return new KKeyPair(pubKeyObj, privKeyObj);
		}
		catch (Exception e){
			throw new KEzSignException("There was an error generating the EC key pair with KeyId " + keyId + " Error message: " + e.getMessage());
		}
	}
	
	/*
     * Performs a raw signature with the specified private key
     * (RSA PKCS#1 or ECDSA, depending on the key type)
     */
	@Override
	public byte[] signHashedDataRaw(byte []digestedData, KObject key) throws KSigningException {
		try{
			PrivateKey privateKey = getPrivateKey(key);
			byte[] signature = null;
			if(key.type() == KObject.KObjectType.PRIVATEKEY){
				// Encrypting with the private key under PKCS#1 padding produces a signature over
				// exactly the bytes given, so the caller must pass the hash already wrapped in a
				// DigestInfo structure, matching the base needsDigestInfo returning true.
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				// sign the hash to the digest info structure
			    cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		        signature = cipher.doFinal(digestedData);
			}
			else if(key.type() == KObject.KObjectType.ECCPRIVATEKEY){
	            // NONEwithECDSA signs the bytes as given without hashing them again; the standard
	            // providers return a DER SEQUENCE of r and s, not the raw r||s form that
	            // encodeSignature converts.
	            Signature ecdsa = Signature.getInstance("NONEwithECDSA");

	            ecdsa.initSign(privateKey);
	            ecdsa.update(digestedData);

	            signature = ecdsa.sign();
			}
			return signature;
		}
		catch (Exception e){
			throw new KSigningException("There was an error signing data. "+ e.getMessage());
		}
	}
	
    /*
     * Generates random bytes
     */
	@Override
	public byte[] generateRandomBytes(int numBytes) throws KEzSignException {
		try{
			byte [] randomBytes = new byte[numBytes];
			// A new SecureRandom is made on each call; a negative numBytes fails at array creation
			// and is wrapped.
			new SecureRandom().nextBytes(randomBytes);
			return randomBytes;
		}
		catch (Exception e){
			throw new KEzSignException("There was an error generating random values. " + e.getMessage());
		}
	}
	
    /*
     * Generates an AES key
     */
	@Override
	public KObject generateAESKey(int keySize, String keyId) throws KEzSignException{
		try{
			SecretKey aesKey = generateAESKey(keySize);
            String aesKeyData = getKeyData(aesKey);
            // The fourth argument keeps the key size as a decimal string, e.g. "256", next to the
            // hex key data.
            return new KObject(keyId, KObject.KObjectType.SECRETKEY, aesKeyData, Integer.toString(keySize));
		}
		catch (Exception e){
			throw new KEzSignException("There was an error generating the AES key. " + e.getMessage());
		}
	}
	
	// generates the raw AES key
	public SecretKey generateAESKey(int keySize) throws KEzSignException {
		try{
	        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
	        // keySize is in bits; AES accepts 128, 192 or 256, and any other value throws, which
	        // is wrapped below.
	        keyGen.init(keySize);
	        return keyGen.generateKey();
		}
		catch(Exception e){
			throw new KEzSignException(e.getMessage());
		}
	}
	
    /*
     * Nothing is stored by the software token, so there is nothing to delete
     */
    @Override
    public void deleteAESKey(KObject key) throws KEzSignException{
		// Nothing is done, because no key material is kept here.
		return;
	}
	
    /*
     * Encrypt the clearData with the keyObj key
     */
	@Override
	public byte[] encryptData(KObject keyObj, byte[] clearData) throws KEzSignException {
		try{
			SecretKey aesKey = getSecretKey(keyObj);
			// Delegates so the IV framing lives only in the SecretKey overload shared with
			// decryption.
			return encryptData(aesKey, clearData);
		}
		catch (Exception e){
			throw new KEzSignException("There was an error encrypting the data.  " + e.getMessage());
		}
	}
	
    /*
     * Performs the data encryption, prefixing the result with the IV
     */
	public byte[] encryptData(SecretKey aesKey, byte[] clearData) throws KEzSignException {
		try{
	        // Generate IV.
	        byte[] iv = generateRandomBytes(LEN_IV);
	        
	        //Initialize cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        // LEN_IV is 16 in the base class, matching the AES block size that CBC requires of its
	        // IV.
	        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
	        // do the encryption
	        byte [] encData = cipher.doFinal(clearData);
	        
	        // add the IV to the encrypted data
	        byte [] encDataWithIV = new byte[encData.length + LEN_IV];
	        // The layout is IV followed by ciphertext; e.g. 20 clear bytes pad to 32 encrypted
	        // bytes, giving 48 in total.
	        System.arraycopy(iv, 0, encDataWithIV, 0, LEN_IV);
	        System.arraycopy(encData, 0, encDataWithIV, LEN_IV, encData.length);
	        return encDataWithIV;
		}
		catch (InvalidKeyException ke){
			// InvalidKeyException is raised here for key sizes the runtime's crypto policy does
			// not allow, hence the hint about the extensions.
			throw new KEzSignException("Check that the Java Cryptography Extensions for your Java environment have been installed.  " + ke.getMessage());
		}
		catch (Exception e){
			throw new KEzSignException(e.getMessage());
		}
	}
	
    /*
     * Decrypt the data using the key specified 
     */
	@Override
	public byte[] decryptData(KObject keyObj, byte[] encryptedData) throws KEzSignException {
		try{
    		SecretKey aesKey = getSecretKey(keyObj);
    		return decryptData(aesKey, encryptedData);
		}
		catch (Exception e){
			throw new KEzSignException("There was an error decrypting the data. " + e.getMessage());
		}
	}
	
    /*
     * Performs the data decryption, reading the IV from the start of the data
     */
	public byte[] decryptData(SecretKey aesKey, byte[] encryptedData) throws KEzSignException {
		try{
			// Extract IV.
			byte[] iv = extractIV(encryptedData);
			// For a 48-byte input the first 16 bytes are the IV and 32 remain; input shorter than
			// LEN_IV already fails in extractIV, and exactly 16 bytes leaves empty ciphertext that
			// doFinal rejects.
			byte [] encDataNoIV= new byte[encryptedData.length - LEN_IV];
		    System.arraycopy(encryptedData, LEN_IV, encDataNoIV, 0, encDataNoIV.length);
        	//Initialize cipher		    
		    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
	        
		    // A wrong key or altered data usually fails the padding check here, and only that
		    // exception's message is passed on.
		    return cipher.doFinal(encDataNoIV);
		}
		catch (InvalidKeyException ke){
			throw new KEzSignException("Check that the Java Cryptography Extensions for your Java environment have been installed.  " + ke.getMessage());
		}
		catch (Exception e){
			throw new KEzSignException(e.getMessage());
		}
	}

    /*
     * The software token does not require that connections are disconnected
     *  so there is nothing to disconnect
     */
    @Override
    public void disconnect(){
	}
}
