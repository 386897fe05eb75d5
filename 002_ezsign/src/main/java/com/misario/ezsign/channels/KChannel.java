package com.misario.ezsign.channels;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.tokens.KAzureKeyVaultToken;
import com.misario.ezsign.tokens.KGoogleKmsToken;
import com.misario.ezsign.tokens.KHsm9000Token;
import com.misario.ezsign.tokens.KPkcs11Token;
import com.misario.ezsign.tokens.KSoftwareToken;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Base class for channels.
 */
public class KChannel {

	String m_name;
	Properties m_props;
	String m_keyStoreRoot;
	KToken m_token;
	KChannelKeyStore m_channelKeyStore = null;

	/**
	 * Token type names that createToken accepts, compared without regard to case.
	 */
	String SOFTWARE_TOKEN_STR 		= "SOFTWARE";
	String PKCS11_TOKEN_STR 		= "PKCS11";
	String HSM9000_TOKEN_STR 		= "HSM9000";
	String GOOGLEKMS_TOKEN_STR 		= "GOOGLEKMS";
	String AZUREKEYVAULT_TOKEN_STR 	= "AZUREKEYVAULT";

	public static int TYPE_ANY = 0;
	public static int TYPE_PKI = 1;
	public static int TYPE_SYM = 2;

	/**
	 * A channel starts enabled.
	 */
	boolean m_enabled = true;

	/**
	 * Query if the channel is enabled.
	 *
	 * @return True if the channel is enabled, false otherwise.
	 */
	public boolean isEnabled() {
		return m_enabled;
	}

	/**
	 * Get the value of an entry in the ini file.
	 *
	 * @param propertyName The entry to get.
	 * @param propertyRequired True if the property must exist and be a non-empty string.
	 * @param defaultEntry The default entry if propertyRequired is false.
	 * @return The value of requested entry.
	 * @throws KEzSignException If the property does not exist or value is empty and propertyRequired is true.
	 */
	protected String getProperty(String propertyName, boolean propertyRequired, String defaultEntry) throws KEzSignException {
		// An empty value counts as missing, so the default or the exception applies to both.
		String data = m_props.getProperty(propertyName);
		if(data == null || data.length() == 0) {
			if(propertyRequired == false) {
				// defaultEntry is returned as given, including when it is null or empty.
				data = defaultEntry;
			} else {
				throw new KEzSignException ("The " + propertyName + " property is missing or enpty");
			}
		}

		return data;
	}

	/**
	 * Check to see if the password specified is correct for the token associated with this channel.
	 *
	 * @param password The password to be verified.
	 * @throws KTokenException If the password does not match the password set on the token.
	 */
	public void checkTokenPassword(String password) throws KTokenException {
		// An unset or empty token password fails before any comparison, so no supplied password
		// can match it.
		String tokenPassword = m_token.getTokenPassword();
		if((tokenPassword == null) || tokenPassword.isEmpty()) {
			throw new KTokenException ("The token password has not been set.  " +
					"Please set passwords via the management utility");
		}

		// Requires an exact, case-sensitive match. A null password causes a NullPointerException
		// from compareTo rather than a KTokenException.
		if(tokenPassword.compareTo(password) != 0) {
			throw new KTokenException ("The password provided did not verify against the token. " +
					"Verify passwords are correct or re-run set passwords from the management utility");
		}
	}

	/**
	 * Create the cryptographic token that will be used with this channel.
	 *
	 * @param tokenType The type of token to create - software, PKCS11, HSM9000, Google KMS or Azure Key Vault.
	 * @param channelNum The ini file channel to be created.
	 * @param masterPassword The token master password.
	 *
	 * @throws KEzSignException Thrown if tokenType is unknown.
	 * @throws KTokenException Thrown if an error occurs in creating the token.
	 *
	 */
	protected void createToken(String tokenType, int channelNum, String masterPassword) throws KEzSignException, KTokenException {
		// tokenType must be non-null. Each token receives this channel's properties, its number
		// and the master password.
		if(tokenType.equalsIgnoreCase(SOFTWARE_TOKEN_STR)) {
			m_token = new KSoftwareToken(m_props, channelNum, masterPassword);
		} else if(tokenType.equalsIgnoreCase(PKCS11_TOKEN_STR)) {
			m_token = new KPkcs11Token(m_props, channelNum, masterPassword);
		} else if(tokenType.equalsIgnoreCase(HSM9000_TOKEN_STR)) {
			m_token = new KHsm9000Token(m_props, channelNum, masterPassword);
		} else if(tokenType.equalsIgnoreCase(GOOGLEKMS_TOKEN_STR)) {
			m_token = new KGoogleKmsToken(m_props, channelNum, masterPassword);
		} else if(tokenType.equalsIgnoreCase(AZUREKEYVAULT_TOKEN_STR)) {
			m_token = new KAzureKeyVaultToken(m_props, channelNum, masterPassword);
		} else {
			// Any other type is rejected and m_token is left as it was.
			throw new KEzSignException("Initialising channel " + m_name +
					".  The token type specified " + tokenType +
					" is not recognised.  Must be " + SOFTWARE_TOKEN_STR + ", or " + PKCS11_TOKEN_STR +
					", or " + HSM9000_TOKEN_STR + ", or " + GOOGLEKMS_TOKEN_STR +
					", or " + AZUREKEYVAULT_TOKEN_STR + " only.");
		}
	}

	/**
	 * Request a number of cryptographically random bytes.  The quality and method of the
	 * randomness is defined by the crypto token for this channel.
	 *
	 * @param numBytes The number of random bytes to generate.
	 * @return An array of cryptographically random bytes.
	 * @throws KEzSignException Thrown if an error occurs in creating the array of bytes.
	 */
	public byte[] generateRandom(int numBytes) throws KEzSignException {
		// Relies on m_token, so createToken must have succeeded first.
		return m_token.generateRandomBytes(numBytes);
	}

	/**
	 * Translate all objects stored in this channels keystore.
	 *
	 * @param newPassword The password passed to the keystore translation.
	 * @throws KEzSignException Thrown if an error occurs in the translation process.
	 */
	public void translate(String newPassword) throws KEzSignException {
		// m_channelKeyStore starts null, so it must be assigned before this or the other store
		// calls.
		m_channelKeyStore.translateObjects(newPassword);
	}

	/**
	 * Cause all information to be deleted from the channels KeyStore.
	 *
	 * @throws KEzSignException Thrown if an error occurs.
	 */
	public void deleteEverythingFromStore() throws KEzSignException {
		m_channelKeyStore.deleteEverythingFromStore();
	}

	/**
	 * Obtain a list of all objects contained in the channels KeyStore, including Certificates and symmetric keys.
	 *
	 * @return An ArrayList of KObjects.
	 * @throws KEzSignException Thrown if an error occurs.
	 */
	public ArrayList<KObject> getAllObjects() throws KEzSignException {
		try {
			// Any failure, including unchecked exceptions, is rethrown with only its message. The
			// original cause is not attached.
			return m_channelKeyStore.getAllObjects();
		} catch (Exception ex) {
			throw new KEzSignException ("Could not obtain all certificates from the channel: " + ex.getMessage());
		}
	}

	/**
	 * Logout of the channels token.
	 */
	public void logout() {
		// Not done here.
	}
}
