/*
 * Exposes an Azure Key Vault as a signing token: keys are created, listed and used remotely in the
 * vault, and each KObject carries the vault's key identifier in its data so that later calls can
 * find the key again. The constructor reads the client, tenant and vault settings, builds a local
 * software token, then authenticates once and creates the key client that the other methods depend
 * on. Signing and public-key reads go through per-key CryptographyClients kept in a map until
 * disconnect clears it. AES keys are made locally, wrapped by a vault RSA key and stored as text;
 * each encrypt or decrypt unwraps them through the vault and hands the work back to the software
 * token.
 */
package com.misario.ezsign.tokens;

import com.azure.core.http.rest.PagedIterable;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.security.keyvault.certificates.CertificateClient;
import com.azure.security.keyvault.certificates.CertificateClientBuilder;
import com.azure.security.keyvault.certificates.models.CertificateProperties;
import com.azure.security.keyvault.certificates.models.KeyVaultCertificateWithPolicy;
import com.azure.security.keyvault.keys.KeyClient;
import com.azure.security.keyvault.keys.KeyClientBuilder;
import com.azure.security.keyvault.keys.cryptography.CryptographyClient;
import com.azure.security.keyvault.keys.cryptography.CryptographyClientBuilder;
import com.azure.security.keyvault.keys.cryptography.models.KeyWrapAlgorithm;
import com.azure.security.keyvault.keys.cryptography.models.SignResult;
import com.azure.security.keyvault.keys.cryptography.models.SignatureAlgorithm;
import com.azure.security.keyvault.keys.cryptography.models.UnwrapResult;
import com.azure.security.keyvault.keys.cryptography.models.WrapResult;
import com.azure.security.keyvault.keys.models.CreateEcKeyOptions;
import com.azure.security.keyvault.keys.models.CreateRsaKeyOptions;
import com.azure.security.keyvault.keys.models.KeyCurveName;
import com.azure.security.keyvault.keys.models.KeyProperties;
import com.azure.security.keyvault.keys.models.KeyType;
import com.azure.security.keyvault.keys.models.KeyVaultKey;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KAzureKeyVaultToken extends KToken {

    /**
     * Middle part of every property name this token reads, placed between propStartStr() and the
     * setting name, as in propStartStr() + "azureKeyVault.clientId".
     */
    public static String TOKEN_PROP_NAME = "azureKeyVault";
    public static int DEFAULT_PRIVATE_KEY_EXPIRY_YEARS = 10;

    String m_clientId;
    String m_tenantId;
    String m_keyVaultName;
    /**
     * The constructor always overwrites this initial value, either with the configured
     * importCurveName or with DEFAULT_EC_CURVE. getCurveName falls back to it when the vault
     * reports a curve other than the four it maps.
     */
    String m_importCurveName = 	"secp256r1";
    public static String DEFAULT_EC_CURVE = "secp256r1";

    KeyClient m_keyClient = null;
    ClientSecretCredential m_clientSecretCredential = null;
    /**
     * Keyed by the full Azure key identifier stored in KObject data, so each vault key gets one
     * client for the life of the token, or until disconnect.
     */
    HashMap<String, CryptographyClient> m_cryptoClients = new HashMap<>();

    /**
     * Used for local AES key generation and for the actual symmetric encryption and decryption
     * once a wrapped key has been unwrapped.
     */
    private KSoftwareToken m_softToken = null;

    public KAzureKeyVaultToken(Properties props, int channelNum, String masterPassword) throws KTokenException {
        super(props, channelNum, masterPassword);

        //Get the client Id, tenant Id and key vault name - all are required
        String propName = propStartStr() + TOKEN_PROP_NAME + ".clientId";
        m_clientId = props.getProperty(propName);
        // An empty string is rejected like a missing property; the same rule applies to tenantId
        // and keyVault below, while an empty importCurveName just falls back to the default.
        if(m_clientId == null || m_clientId.length() == 0) {
            throw new KTokenException(propName + " - No clientId has been specified.  This is required for an Azure Key Vault token.");
        }

        propName = propStartStr() + TOKEN_PROP_NAME + ".tenantId";
        m_tenantId = props.getProperty(propName);
        if(m_tenantId == null || m_tenantId.length() == 0) {
            throw new KTokenException(propName + " - No tenantId has been specified.  This is required for an Azure Key Vault token.");
        }

        propName = propStartStr() + TOKEN_PROP_NAME + ".keyVault";
        m_keyVaultName = props.getProperty(propName);
        if(m_keyVaultName == null || m_keyVaultName.length() == 0) {
            throw new KTokenException(propName + " - No keyVault has been specified.  This is required for an Azure Key Vault token.");
        }

        //Get the curve name required for import/exporting keys
        propName = propStartStr() + TOKEN_PROP_NAME + ".importCurveName";
        m_importCurveName = props.getProperty(propName);
        if(m_importCurveName == null || m_importCurveName.length() == 0) {
            m_importCurveName = DEFAULT_EC_CURVE;
        }

        //Initialise the software token
        m_softToken = new KSoftwareToken(props, channelNum, masterPassword);

        // Must run after the settings above are read, because createClient builds the credential
        // from m_clientId and m_tenantId and the key client from m_keyVaultName.
        initialise();
    }

    private void initialise() throws KTokenException {

        //Set up authentication and the key client
        createClient();
    }

    private CryptographyClient getCryptoClient(String keyId) throws Exception {
        // Cached clients are reused without checking that the key still exists, so a key deleted
        // in the vault only shows up as an error on the next remote call.
        if(m_cryptoClients.containsKey(keyId)) {
            return m_cryptoClients.get(keyId);
        }
        else
        {
            try {
                CryptographyClient cryptoClient = new CryptographyClientBuilder()
                    .credential(m_clientSecretCredential)
                    .keyIdentifier(keyId)
                    .buildClient();

                m_cryptoClients.put(keyId, cryptoClient);

                return cryptoClient;
            }
            catch (Exception e) {
                // Any builder failure, such as a malformed key identifier, is rethrown with the
                // identifier and vault name added to the message.
                throw new Exception("Could not get a reference to key with Azure reference: " + keyId + " Check that this key exists in the " + m_keyVaultName + " key vault and is accessable. More details: " + e.getMessage());
            }
        }
    }

    private void createClient() throws KTokenException {
        try {
            // Building the credential does not contact Azure, so wrong credentials usually surface
            // later, on the first vault call, not in this catch. The client secret is m_password,
            // the password the base class holds.
            m_clientSecretCredential = new ClientSecretCredentialBuilder()
                .clientId(m_clientId)
                .clientSecret(m_password)
                .tenantId(m_tenantId)
                .build();
        }
        catch (Exception e) {
            throw new KTokenException("Failed to authenticate to Azure using the client Id, client secret and tenant Id provided. More details: " + e.getMessage());
        }

        //Create the key client for the vault
        try {
            m_keyClient = new KeyClientBuilder()
                .vaultUrl(m_keyVaultName)
                .credential(m_clientSecretCredential)
                .buildClient();
        }
        catch (Exception e) {
            throw new KTokenException("Authenticated OK but could not connect to the key vault specified: " + m_keyVaultName + " More details: " + e.getMessage());
        }
    }

    @Override
    public void checkAsymmetricSupport(int signatureHash, int signatureAlgorithm, int keySize, String curveName) throws KTokenException {
    }

    @Override
    public void checkSymmetricSupport(int keySize) throws KTokenException {
    }

    @Override
    public PublicKey getPublicKey(KObject publicKeyObject) throws KEzSignException {
        if(publicKeyObject == null)
            throw new KEzSignException("Could not get public key as the key object was null");

        try {
            PublicKey pubKey = null;

            // The KObject data holds the Azure key identifier, so this fetches the key from the
            // vault and converts its JSON Web Key to a Java EC or RSA public key.
            if(publicKeyObject.type() == KObject.KObjectType.ECCPUBLICKEY) {
                pubKey = getCryptoClient(publicKeyObject.data()).getKey().getKey().toEc().getPublic();
            }
            else if (publicKeyObject.type() == KObject.KObjectType.PUBLICKEY) {
                pubKey = getCryptoClient(publicKeyObject.data()).getKey().getKey().toRsa().getPublic();
            }
            else {
                throw new KEzSignException("Could not get public key as the object type was unknown - must be RSA or EC");
            }

            return pubKey;
        }
        catch (Exception e) {
            // Every failure, including the unknown-type exception thrown just above, is rewrapped,
            // so callers see the "Could not get public key. Error:" prefix in front of the inner
            // message.
            throw new KEzSignException("Could not get public key. Error: " + e.getMessage());
        }
    }

    @Override
    public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException {
        KSigLog.LogDebug("Azure KeyVault Token: Generating RSA key pair of length " + keySize + " with ID " + keyId + "...");

        try {
            // Hardware protection makes the vault key type RSA_HSM, which is the RSA type
            // getAllPrivateKeys recognises when listing keys later.
            KeyVaultKey rsaKey = m_keyClient.createRsaKey(new CreateRsaKeyOptions(keyId)
                .setHardwareProtected(true)
                .setKeySize(keySize));

            // Both halves share the local keyId and the same Azure key identifier; only the object
            // type tells getPublicKey and signing which half is meant.
            KKeyPair kp = new KKeyPair(new KObject(keyId, KObject.KObjectType.PUBLICKEY, rsaKey.getId()),
                new KObject(keyId, KObject.KObjectType.PRIVATEKEY, rsaKey.getId()));

            KSigLog.LogDebug("Azure KeyVault Token: Key pair created OK");

            return kp;
        }
        catch (Exception e) {
            throw new KEzSignException(e.getMessage());
        }
    }

    private KeyCurveName getAzureCurveName(String curveName) throws Exception {
        // This starting value is always replaced or followed by an exception, because each
        // unmatched name throws. Matching ignores case, so "SECP384R1" gives P_384; a null name
        // throws a NullPointerException, which generateEcKeyPair wraps.
        KeyCurveName azureCurveName = KeyCurveName.P_256;
        if(curveName.compareToIgnoreCase("secp521r1") == 0)
            azureCurveName = KeyCurveName.P_521;
        else if(curveName.compareToIgnoreCase("secp384r1") == 0)
            azureCurveName = KeyCurveName.P_384;
        else if(curveName.compareToIgnoreCase("secp256r1") == 0)
            azureCurveName = KeyCurveName.P_256;
        else if(curveName.compareToIgnoreCase("secp256k1") == 0)
            azureCurveName = KeyCurveName.P_256K;
        else
            throw new Exception("Curve: " + curveName + " is not supported by Azure Key Vault");

        return azureCurveName;
    }

    // The curve of a key read from the vault; the import curve only when the vault names none of the four.
    private String getCurveName(KeyCurveName azureCurveName) {
        if(KeyCurveName.P_521.equals(azureCurveName))
            return "secp521r1";
        else if(KeyCurveName.P_384.equals(azureCurveName))
            return "secp384r1";
        else if(KeyCurveName.P_256.equals(azureCurveName))
            return "secp256r1";
        else if(KeyCurveName.P_256K.equals(azureCurveName))
            return "secp256k1";
        return m_importCurveName;
    }

    /**
     * RSA keys get RSNULL, which signs the bytes exactly as given. needsDigestInfo returns true so
     * that callers pass a DigestInfo-encoded hash. EC keys get the ES algorithm matching the curve
     * name stored on the KObject, and a null curve name fails here.
     */
    private SignatureAlgorithm getAzureSignatureAlg(KObject key) throws Exception {
        SignatureAlgorithm signatureAlg = SignatureAlgorithm.fromString("RSNULL");

        if(key.type() == KObject.KObjectType.ECCPRIVATEKEY) {
            String curveName = key.getCurveName();

            if(curveName.compareToIgnoreCase("secp521r1") == 0)
                signatureAlg = SignatureAlgorithm.ES512;
            else if(curveName.compareToIgnoreCase("secp384r1") == 0)
                signatureAlg = SignatureAlgorithm.ES384;
            else if(curveName.compareToIgnoreCase("secp256r1") == 0)
                signatureAlg = SignatureAlgorithm.ES256;
            else if(curveName.compareToIgnoreCase("secp256k1") == 0)
                signatureAlg = SignatureAlgorithm.ES256K;
            else
                throw new Exception("Curve: " + curveName + " is not supported by Azure Key Vault");
        }

        return signatureAlg;
    }

    @Override
    public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException {
        KSigLog.LogDebug("Azure KeyVault Token: Generating ECDSA key pair with curve " + curveName + " and ID " + keyId + "...");

        try {
            KeyVaultKey ecKey = m_keyClient.createEcKey(new CreateEcKeyOptions(keyId)
                .setCurveName(getAzureCurveName(curveName))
                .setHardwareProtected(true));

            // The curve name is stored on both objects so that getAzureSignatureAlg can later pick
            // the ES algorithm for signing; the handle argument is 0 since there is no PKCS#11
            // handle here.
            KKeyPair kp = new KKeyPair(new KObject(keyId, KObject.KObjectType.ECCPUBLICKEY, ecKey.getId(), 0l, curveName),
                new KObject(keyId, KObject.KObjectType.ECCPRIVATEKEY, ecKey.getId(), 0l, curveName));

            KSigLog.LogDebug("Azure KeyVault Token: ECDSA Key pair created OK");

            return kp;
        }
        catch (Exception e) {
            throw new KEzSignException(e.getMessage());
        }
    }

    @Override
    public ArrayList<KObject> getAllPrivateKeys() throws KTokenException {
        ArrayList<KObject> privateKeys = new ArrayList<>();

        // Lists every key in the vault and then makes one extra getKey call per enabled key, so
        // the cost grows with the vault size on each call.
        PagedIterable<KeyProperties> allProps = m_keyClient.listPropertiesOfKeys();
        for(KeyProperties p : allProps) {

            if (p.isEnabled()) {

                KeyVaultKey key = m_keyClient.getKey(p.getName());

                //Get key details
                if (key.getKeyType() == KeyType.RSA_HSM) {
                    //Add this object to the list
                    KObject importedKey = new KObject(key.getName(), KObject.KObjectType.PRIVATEKEY, key.getId());
                    privateKeys.add(importedKey);
                    KSigLog.LogEvent("Found RSA key: " + key.getId());
                } else if (key.getKeyType() == KeyType.EC_HSM) {
                    //Add this object to the list
                    KObject importedKey = new KObject(key.getName(), KObject.KObjectType.ECCPRIVATEKEY, key.getId(), 0l, getCurveName(key.getKey().getCurveName()));
                    privateKeys.add(importedKey);
                    KSigLog.LogEvent("Found ECDSA key: " + key.getId());
                }
            }
        }

        return privateKeys;
    }

    @Override
    public ArrayList<KObject> getAllPublicKeys() throws KTokenException {
        // Public key objects are derived from the private key list, so every call lists the vault
        // again and returns public objects only for enabled HSM keys. The local variable holds
        // private key objects despite the name used below.
        ArrayList<KObject> privateKeys = getAllPrivateKeys();

        ArrayList<KObject> publicKeys = new ArrayList<KObject>();

        if(privateKeys != null && privateKeys.size() > 0) {
            for(KObject o : privateKeys) {
                if(o.type() == KObject.KObjectType.PRIVATEKEY) {
                    publicKeys.add(new KObject(o.objectId(), KObject.KObjectType.PUBLICKEY, o.data()));
                }
                else if(o.type() == KObject.KObjectType.ECCPRIVATEKEY) {
                    // The EC public object copies the curve name and handle from its private twin,
                    // while the RSA branch above uses the shorter constructor without them.
                    publicKeys.add(new KObject(o.objectId(), KObject.KObjectType.ECCPUBLICKEY, o.data(), o.getP11Handle(), o.getCurveName()));
                }
            }
        }

        return publicKeys;
    }

    @Override
    public ArrayList<X509Certificate> getAllCertificates() throws KTokenException {
        ArrayList<X509Certificate> certs = new ArrayList<>();

        try {
            // A new CertificateClient is built on every call, reusing the credential and vault URL
            // but not cached the way crypto clients are.
            CertificateClient client = new CertificateClientBuilder()
                .vaultUrl(m_keyVaultName)
                .credential(m_clientSecretCredential)
                .buildClient();

            PagedIterable<CertificateProperties> allProps = client.listPropertiesOfCertificates();

            for (CertificateProperties c : allProps) {
                if (c.isEnabled()) {
                    KeyVaultCertificateWithPolicy azureCert = client.getCertificate(c.getName());

                    // getCer returns the certificate as DER bytes, which the X.509 factory parses;
                    // a parse failure on any certificate aborts the whole list with a
                    // KTokenException.
                    byte[] certData = azureCert.getCer();

                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    ByteArrayInputStream in = new ByteArrayInputStream(certData);
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);

                    certs.add(cert);
                }
            }

            return certs;
        }
        catch (Exception e) {
            throw new KTokenException(e.getMessage());
        }
    }

    @Override
    public byte[] signHashedDataRaw(byte [] data, KObject key) throws KSigningException {

        try {
            // The data is sent to the vault as it is: for RSA it must already be the
            // DigestInfo-encoded hash, and for EC it must be the bare hash of the length the
            // curve's ES algorithm expects.
            SignResult sig = getCryptoClient(key.data()).sign(getAzureSignatureAlg(key), data);
            byte[] signature = sig.getSignature();
            // EC signatures from the vault are passed through the inherited encodeSignature before
            // being returned, while RSA signatures are returned exactly as the vault gives them.
            if(key.type() == KObject.KObjectType.ECCPRIVATEKEY)
                signature = encodeSignature(signature);
            return signature;
        }
        catch (Exception e) {
            throw new KSigningException("There was an error signing the data: " + e.getMessage());
        }
    }

    @Override
    public byte[] generateRandomBytes(int numBytes) throws KEzSignException {
        throw new KEzSignException("generateRandomBytes has not been implemented for this token type");
    }

    @Override
    public KObject generateAESKey(int keySize, String keyId) throws KEzSignException, KTokenException {

        checkSymmetricSupport(keySize);

        KSigLog.LogDebug("Azure KeyVault Token: Generating RSA wrapping key for AES" + keySize + " encryption key with local ID " + keyId + "...");

        //Generate the key
        try {

            //Generate the actual AES key
            SecretKey aesKey = m_softToken.generateAESKey(keySize);

            //Now create an RSA key and wrap the AES key with it
            KeyVaultKey rsaKey = m_keyClient.createRsaKey(new CreateRsaKeyOptions(keyId)
                .setHardwareProtected(true)
                .setKeySize(2048));

            // The wrapping key is a new 2048-bit HSM RSA key named with the local keyId, whatever
            // the AES size, and the raw AES bytes are wrapped with RSA-OAEP inside the vault.
            WrapResult result = getCryptoClient(rsaKey.getId()).wrapKey(KeyWrapAlgorithm.RSA_OAEP, aesKey.getEncoded());

            byte[] encryptedKeyData = result.getEncryptedKey();

            //Key data is the Azure ID of the wrapping key followed by the wrapped key in hex within braces
            String allKeyData = rsaKey.getId() + "{" + KConvert.BytesToHexStr(encryptedKeyData) + "}";

            //Create the KObject for this AES key.  The wrapped key is worthless without the RSA wrapping key
            KObject wrappedKey = new KObject(keyId, KObject.KObjectType.SECRETKEY, allKeyData, Integer.toString(keySize));

            KSigLog.LogDebug("Azure KeyVault Token Token: AES encryption created OK. Azure Key ID: " + rsaKey.getId());

            return wrappedKey;
        }
        catch (Exception e) {
            throw new KEzSignException(e.getMessage());
        }
    }

    @Override
    public void deleteAESKey(KObject key) throws KEzSignException {

        try {
            String keyId = getAesWrappingKeyId(key);

            // Turns the full key identifier into the bare key name by taking the text after
            // "/keys/" up to the next slash, for example ".../keys/k1/v2" gives "k1". The name
            // must contain "/keys/" for this to work. Only deletion is started; the log notes that
            // a purge is still needed.
            m_keyClient.beginDeleteKey(keyId.substring(keyId.indexOf("/keys/") + 6).split("/")[0]);

            KSigLog.LogDebug("Azure KeyVault Token: Destroy AES Key with id " + key.objectId() + " initiated. Purge keys to complete");
        }
        catch (Exception e) {
            throw new KEzSignException(e.getMessage());
        }
    }

    private String getAesWrappingKeyId(KObject key) throws KEzSignException {
        //Get the key Id for the RSA key
        String allKeyData = key.getAesKeyData();

        // The stored text has the form id{hex}; a value without '{' makes indexOf return -1 and
        // substring throw, which the callers rewrap as KEzSignException.
        int endOfKeyId = allKeyData.indexOf('{');
        String keyId = allKeyData.substring(0, endOfKeyId);

        return keyId;
    }

    private byte[] getAesWrappedKey(KObject key) throws KEzSignException {
        //Get the actual wrapped key
        String allKeyData = key.getAesKeyData();

        int startOfWrappedKey = allKeyData.indexOf('{') + 1;
        // Takes everything between the first '{' and the last character, so the closing brace is
        // assumed present; for example "kid{0A1B}" yields "0A1B", which becomes the two bytes 0x0A
        // and 0x1B.
        String wrappedKeyHexData = allKeyData.substring(startOfWrappedKey, allKeyData.length() - 1);
        return KConvert.HexStrToBytes(wrappedKeyHexData);
    }

    @Override
    public byte[] encryptData(KObject key, byte[] clearData) throws KEzSignException {

        try {
            //Get the RSA wrapping key key id
            String azureKeyId = getAesWrappingKeyId(key);

            //Get the wrapped AES key
            byte[] wrappedAesKey = getAesWrappedKey(key);

            //Do the unwrap of the the actual AES key
            UnwrapResult result = getCryptoClient(azureKeyId).unwrapKey(KeyWrapAlgorithm.RSA_OAEP, wrappedAesKey);

            //Encrypt the data with the key
            byte[] clearKeyData = result.getKey();

            // The unwrapped bytes become a local AES key object whose size follows from the byte
            // count, for example 32 bytes for AES256.
            SecretKey unWrappedKey = new javax.crypto.spec.SecretKeySpec(clearKeyData, 0, clearKeyData.length, "AES");

            return m_softToken.encryptData(unWrappedKey, clearData);
        }
        catch (Exception e) {
            throw new KEzSignException("There was an error encrypting the data. " + e.getMessage());
        }
    }

    @Override
    public byte[] decryptData(KObject key, byte[] encryptedData) throws KEzSignException {

        try {
            //Get the RSA wrapping key key id
            String azureKeyId = getAesWrappingKeyId(key);

            //Get the wrapped AES key
            byte[] wrappedAesKey = getAesWrappedKey(key);

            //Do the unwrap of the the actual AES key
            UnwrapResult result = getCryptoClient(azureKeyId).unwrapKey(KeyWrapAlgorithm.RSA_OAEP, wrappedAesKey);

            //Decrypt the data with the key
            byte[] clearKeyData = result.getKey();

            SecretKey unWrappedKey = new javax.crypto.spec.SecretKeySpec(clearKeyData, 0, clearKeyData.length, "AES");

            return m_softToken.decryptData(unWrappedKey, encryptedData);
        }
        catch (Exception e) {
            throw new KEzSignException("There was an error decrypting the data. " + e.getMessage());
        }
    }

    @Override
    public boolean needsDigestInfo() {
        // Always true for this token, because RSA signing uses RSNULL and expects the caller to
        // supply the DigestInfo structure itself.
        return true;
    }

    @Override
    public void disconnect() {
        // Only the cached crypto clients are dropped; the credential and key client stay, so later
        // calls rebuild clients on demand and keep working.
        m_cryptoClients.clear();
    }
}
