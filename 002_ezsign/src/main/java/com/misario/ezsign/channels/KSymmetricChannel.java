package com.misario.ezsign.channels;

import com.misario.ezsign.KEncipherException;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Class encapsulating channel methods and parameters related to Symmetric Encryption
 */
public class KSymmetricChannel extends KChannel
{
	String m_defaultKeyId;

	/**
	 * A disabled channel returns early, so no token or channel key store is created for it.
	 */
	public KSymmetricChannel(String keyStoreRoot, String channelName, int channelNum, Properties props, String masterPassword) throws KEzSignException, KTokenException {
		m_name = channelName;
		m_props = props;
		m_keyStoreRoot = keyStoreRoot;

		// load channel properties
		loadProperties(channelNum, masterPassword);

		if(!this.m_enabled) {
			return;
		}

		String channelPath = m_keyStoreRoot + "/" + m_name;

		// create a channel keystore to encapsulate the secret keys defined for this channel
		m_channelKeyStore = new KChannelKeyStore(channelName, channelPath, m_token);
		m_channelKeyStore.loadObjects();
	}



	private void loadProperties(int channelNum, String masterPassword) throws KEzSignException, KTokenException {
		KSigLog.LogDebug("Loading properties for channel " + m_name + "...");

		// is the channel enabled
		String enabledStr = getProperty("channel." + channelNum + ".enabled", false, "true");
		// Any value other than "true", in any case, disables the channel and skips the token and
		// default key setup.
		m_enabled = (enabledStr.compareToIgnoreCase("true") == 0);

		KSigLog.LogDebug("Enabled = " + m_enabled);

		if (!m_enabled) {
			return;
		}

		// get token type
		String tokenType = getProperty("channel." + channelNum + ".tokenType", true, "");

		// create token object
		createToken(tokenType, channelNum, masterPassword);

		KSigLog.LogDebug("Created token type = " + tokenType);

		// what is the default encryption label
		m_defaultKeyId = getProperty("channel." + channelNum + ".defaultKeyLabel", false, "");

		if (!defaultKeyDefined()) {
			KSigLog.LogDebug("No default encryption key defined");
		}
		else {
			KSigLog.LogDebug("Default encryption key ID = " + m_defaultKeyId);
		}
	}



	/**
	 * Null and empty labels both count as no default key.
	 */
	private boolean defaultKeyDefined() {
		return (m_defaultKeyId != null && m_defaultKeyId.length() != 0);
	}



	/// check to see if a key exists
	private boolean keyExists(String keyId) {
		// Any KEzSignException from the lookup is taken to mean the label is absent.
		try {
			m_channelKeyStore.getSecretKeyObj(keyId);
			return true;
		}
		catch (KEzSignException ex) {
			return false;
		}
	}


	/**
	 * Method to generate an AES Key 
	 * @param keySize 128, 192, 256
	 * @param keyLabel Arbitary label to be assigned to this key object
	 * @throws KEzSignException
	 * @throws KTokenException
	 */
	public void generateAESKey(int keySize, String keyLabel) throws KEzSignException, KTokenException {
		// does a key with this label exist?  if so, quit
		if (keyExists(keyLabel)) {
			// Checked before the token is asked to generate, so no second key with a duplicate
			// label is created.
			throw new KEzSignException("Could not create a key with label '" + keyLabel + "' as this key already exists");
		}

		// pass request to generate AES Key to token and call method in key store object to save key object and add to store
		KObject aesKey = m_token.generateAESKey(keySize, keyLabel);

		KSigLog.LogEvent("AES Key created OK");
		
		// The key is only added to the store after the token has generated it.
		m_channelKeyStore.saveObjectAndAddToStore(aesKey);
	}


	/**
	 * Method to return a list of the AES Key objects held in the key store
	 * @return An ArrayList of the AES keys
	 * @throws KEzSignException
	 */
	public ArrayList getAllAesKeys() throws KEzSignException {
		return m_channelKeyStore.getAllAesKeys();
	}


	/**
	 * Method to delete an AES Key object from a token and from the key store
	 * @param keyLabel Label of the AES Key object to delete
	 * @throws KEzSignException
	 */
	public void deleteAesKey(String keyLabel) throws KEzSignException {
		// The lookup throws for an unknown label before the token is touched. The token deletion
		// runs before the store removal, so if it throws, the store entry is kept.
		KObject key = m_channelKeyStore.getSecretKeyObj(keyLabel);
		m_token.deleteAESKey(key);
		m_channelKeyStore.removeAesKeyFromStore(keyLabel);
		KSigLog.LogEvent("AES Key labelled '" + keyLabel + "' deleted from the file system and token OK");
	}


	/**
	 * Method to encrypt data using symmetric cipher
	 * @param keyLabel Arbitary label of AES Key object to use for encryption
	 * @param clearData Raw data to be encrypted
	 * @return  Encrypted data
	 * @throws KEncipherException
	 */
	public byte[] encryptData(String keyLabel, byte[] clearData) throws KEncipherException {
		// A null or empty label falls back to the channel default. Only when no default exists is
		// the call rejected.
		if (keyLabel == null || keyLabel.length() == 0) {
			if (!defaultKeyDefined()) {
				throw new KEncipherException("No key label was passed to the encryptData method but no defaultKeyId was defined.  Unable to encrypt data");
			}

			keyLabel = m_defaultKeyId;
		}


		KSigLog.LogEvent("Encrypting Data with key '" + keyLabel + "'");

		// get key obj via call to key store and pass to token
		try {
			KObject secretKey = m_channelKeyStore.getSecretKeyObj(keyLabel);
			return m_token.encryptData(secretKey, clearData);
		}
		catch (KEzSignException ex) {
			// Only the message of the original exception is carried into the KEncipherException.
			throw new KEncipherException(ex.getMessage());
		}		
	}


	/**
	 * Method to decrypt symmetric encrypted data 
	 * @param keyLabel Arbitary label of AES Key object to use for decryption
	 * @param encData Data encrypted using the symmetric cipher
	 * @return -  decrypted raw data
	 * @throws KEncipherException
	 */
	public byte[] decryptData(String keyLabel, byte[] encData) throws KEncipherException {
		if (keyLabel == null || keyLabel.length() == 0) {
			if (!defaultKeyDefined()) {
				throw new KEncipherException("No key label was passed to the decryptData method but no defaultKeyId was defined.  Unable to decrypt data");
			}
			keyLabel = m_defaultKeyId;
		}

		KSigLog.LogEvent("Decrypting Data with key '" + keyLabel + "'");

		// get key obj via call to key store and pass to token
		try {
			KObject secretKey = m_channelKeyStore.getSecretKeyObj(keyLabel);
			return m_token.decryptData(secretKey, encData);
		}
		catch (KEzSignException ex) {
			// Only the message of the original exception is carried into the KEncipherException.
			throw new KEncipherException(ex.getMessage());
		}
	}

}
