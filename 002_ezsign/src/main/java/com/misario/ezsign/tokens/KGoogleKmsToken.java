/*
 * Connects the KToken interface to a key ring in Google Cloud KMS, so keys are created, listed and
 * used through remote calls. The constructor reads project, location, key ring, import version,
 * protection level and credentials from the properties. It then runs initialise, which builds one
 * KeyManagementServiceClient and checks that the key ring can be read. Every later method shares
 * that client and builds resource names from the same project, location and key ring. A KObject's
 * objectId is the crypto key id and, where a version is needed, its data or AES data is the
 * version id. disconnect ends use of the client.
 */
package com.misario.ezsign.tokens;

import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.rpc.NotFoundException;
import com.google.api.gax.rpc.PermissionDeniedException;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.kms.v1.AsymmetricSignResponse;
import com.google.cloud.kms.v1.CryptoKey;
import com.google.cloud.kms.v1.CryptoKeyName;
import com.google.cloud.kms.v1.CryptoKeyVersion;
import com.google.cloud.kms.v1.CryptoKeyVersionName;
import com.google.cloud.kms.v1.CryptoKeyVersionTemplate;
import com.google.cloud.kms.v1.DecryptResponse;
import com.google.cloud.kms.v1.Digest;
import com.google.cloud.kms.v1.EncryptResponse;
import com.google.cloud.kms.v1.KeyManagementServiceClient;
import com.google.cloud.kms.v1.KeyManagementServiceSettings;
import com.google.cloud.kms.v1.KeyRing;
import com.google.cloud.kms.v1.KeyRingName;
import com.google.cloud.kms.v1.ProtectionLevel;
import com.google.cloud.kms.v1.PublicKey;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * An instance holds one KMS client and the coordinates of one key ring, and every key operation it
 * offers works inside that ring.
 */
public class KGoogleKmsToken extends KToken
{
  /**
   * A successful constructor always overwrites the project, location, key ring and import version,
   * so these initial values are not the ones in use afterwards.
   */
  String m_projectId = "pkcloud";
  String m_locationId = "europe-west2";
  String m_keyringName = "keyring-2";
  String m_credentialFile = "";
  String m_jsonCredentialString = "";
  String m_keyImportVersion = "1"; // Key version to use for any imported keys.
  /**
   * Stays HSM unless the keyProtectionLevel property names another level, and goes into the
   * version template of every RSA, EC and AES key this class creates.
   */
  ProtectionLevel m_keyProtectionLevel = ProtectionLevel.HSM; // Protection level of new keys
  /**
   * Set by createClient during construction and then used by every remote call without a null
   * check, so those methods rely on the constructor having finished.
   */
  KeyManagementServiceClient m_googleKmsClient = null;

  public static String TOKEN_PROP_NAME = "googleKms";
  public static String DEFAULT_KEY_VERSION = "1"; //Default key version for new keys and imported keys

  public KGoogleKmsToken(Properties props, int channelNum, String masterPassword) throws KTokenException
  {
    super(props, channelNum, masterPassword);

    // Each setting is read from propStartStr() + "googleKms." + a suffix, and an empty value
    // counts as missing: ".project" set to "" throws just as an absent key does.
    String propName = propStartStr() + TOKEN_PROP_NAME + ".project";
    m_projectId = props.getProperty(propName);
    if(m_projectId == null || m_projectId.length() == 0)
    {
      throw new KTokenException(propName + " - No project name has been specified.  This is required for a Google KMS token.");
    }

    propName = propStartStr() + TOKEN_PROP_NAME + ".location";
    m_locationId = props.getProperty(propName);
    if(m_locationId == null || m_locationId.length() == 0)
    {
      throw new KTokenException(propName + " - No location has been specified.  This is required for a Google KMS token.");
    }

    propName = propStartStr() + TOKEN_PROP_NAME + ".keyRing";
    m_keyringName = props.getProperty(propName);
    if(m_keyringName == null || m_keyringName.length() == 0)
    {
      throw new KTokenException(propName + " - No key ring has been specified.  This is required for a Google KMS token.");
    }

    // Unlike the three settings above this one is optional, and it falls back to version "1".
    propName = propStartStr() + TOKEN_PROP_NAME + ".keyImportVersion";
    m_keyImportVersion = props.getProperty(propName);
    if(m_keyImportVersion == null || m_keyImportVersion.length() == 0)
    {
      KSigLog.LogDebug("GoogleKMS Token: No keyVersion specified. Defaulting to version 1");
      m_keyImportVersion = DEFAULT_KEY_VERSION;
    }

    propName = propStartStr() + TOKEN_PROP_NAME + ".keyProtectionLevel";
    String protectionLevel = props.getProperty(propName);
    // When no protection level is set, new keys are made in an HSM.
    if(protectionLevel != null && protectionLevel.length() > 0)
    {
      // The value is upper-cased before lookup, so "software" selects SOFTWARE; a name that is not
      // a ProtectionLevel constant makes valueOf throw an unchecked IllegalArgumentException
      // rather than a KTokenException.
      m_keyProtectionLevel = ProtectionLevel.valueOf(protectionLevel.toUpperCase());
    }

    // When both are set, the credential file wins and the JSON string is never read. An absent
    // file property leaves m_credentialFile null, which createClient treats the same as empty.
    propName = propStartStr() + TOKEN_PROP_NAME + ".credentialFile";
    m_credentialFile = props.getProperty(propName);
    if(m_credentialFile == null || m_credentialFile.length() == 0)
    {
      propName = propStartStr() + TOKEN_PROP_NAME + ".jsonCredentialString";
      m_jsonCredentialString = props.getProperty(propName);
      if(m_jsonCredentialString == null || m_jsonCredentialString.length() == 0)
      {
        throw new KTokenException(propName + " - No credential file or JSON credential string have been specified.  One of these is required for a Google KMS token.");
      }
    }
    else
    {
      File jsonCreds = new File(m_credentialFile);

      // Only existence is checked here; a file that exists but cannot be opened fails later in
      // createClient when FileInputStream is built.
      if(jsonCreds.exists() == false)
      {
        throw new KTokenException(propName + " - A credential file was specified but the file either does not exist or cannot be accessed. The filename specified must contain the full path to the json file containing the Google KMS credentials. Path specified: " + m_credentialFile);
      }
    }

    // Runs last because createClient and checkKeyRingExists read every setting gathered above.
    initialise();
  }

  private void initialise() throws KTokenException
  {
    // The client must exist before the key ring lookup, which makes its first remote call.
    createClient();
    checkKeyRingExists();
  }

  private void checkKeyRingExists() throws KTokenException
  {
    // For project "p", location "europe-west2" and key ring "kr" this gives
    // "projects/p/locations/europe-west2/keyRings/kr".
    String keyRingPath = "projects/" + m_projectId + "/locations/" + m_locationId + "/keyRings/" + m_keyringName;

    // The two API exceptions are caught ahead of the general Exception so that permission and
    // not-found failures each get their own message.
    try
    {
      KeyRing kr = m_googleKmsClient.getKeyRing(keyRingPath);

      if (kr == null)
      {
        // Caught by the general catch below and rethrown as a KTokenException with the "error
        // obtaining details" message.
        throw new Exception("No key ring was returned when searching for key ring " + m_keyringName + " in location " + m_locationId + " Path searched: " + keyRingPath);
      }
    }

    catch (PermissionDeniedException permissionDeniedEx)
    {
      throw new KTokenException("The credentials specified do not have permissions to obtain details about the key ring. Check the documentation for details on the permissions required. Error: " + permissionDeniedEx.getMessage());
    }

    catch (NotFoundException notFoundEx)
    {
      throw new KTokenException("Key ring " + m_keyringName + " could not be found in this region. Path searched: " + keyRingPath + " Error: " + notFoundEx.getMessage());
    }

    catch (Exception e)
    {
      throw new KTokenException("There was an error obtaining details about the key ring: " + m_keyringName + " Error: " + e.getMessage());
    }
  }

  private void createClient() throws KTokenException
  {
    // Records which source was used, only so the catch below can word its error message for that
    // source.
    boolean credsPassedAsFile = true;
    InputStream credsInputStream = null;

    if(m_credentialFile == null || m_credentialFile.isEmpty())
    {
      credsPassedAsFile = false;

      try
      {
        // The JSON text is turned into a UTF-8 byte stream so both sources reach
        // GoogleCredentials.fromStream in the same form.
        byte[] credentialBytes = m_jsonCredentialString.getBytes(StandardCharsets.UTF_8);
        credsInputStream = new ByteArrayInputStream(credentialBytes);
      }
      catch (Exception e)
      {
        throw new KTokenException("A credential string was specified but the data provided could not be parsed. Check the data is formatted correctly");
      }
    }
    else
    {
      try
      {
        credsInputStream = new FileInputStream(m_credentialFile);
      }

      catch (FileNotFoundException e)
      {
        throw new KTokenException("A credential file was specified but the file either does not exist or cannot be accessed. The filename specified must contain the full path to the json file containing the Google KMS credentials. Path specified: " + m_credentialFile);
      }
    }

    try
    {
      // Parses the credentials and scopes them to cloud-platform. Malformed JSON or wrong
      // credentials throw here and are reported with the message for the source in use.
      GoogleCredentials credentials = GoogleCredentials.fromStream(credsInputStream).createScoped(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform"));

      // FixedCredentialsProvider makes the client use exactly these credentials for all of its
      // calls.
      KeyManagementServiceSettings keyManagementServiceSettings = KeyManagementServiceSettings.newBuilder().setCredentialsProvider(FixedCredentialsProvider.create(credentials)).build();

      m_googleKmsClient = KeyManagementServiceClient.create(keyManagementServiceSettings);

      if (m_googleKmsClient == null)
      {
        throw new Exception("Unable to create the client from the provided credentails");
      }
    }
    catch (Exception e)
    {
      String errorMsg = "";

      if(credsPassedAsFile)
      {
        errorMsg = "A credential file was specified but there was a problem whilst reading the contents. Check that the contents are json formatted and it contains the correct Google KMS credentials. Credentials file specified: " + m_credentialFile + ". " + e.getMessage();
      }
      else
      {
        errorMsg = "Credentials were specified as a string but there was a problem whilst processing. Check the string is correctly formatted. " + e.getMessage();
      }

      throw new KTokenException(errorMsg);
    }
    finally
    {
      // Runs whether client creation worked or failed; errors on close are ignored because the
      // stream's contents have already been consumed or rejected.
      try
      {
        credsInputStream.close();
      }
      catch (Exception e)
      {
        // the credentials have been read or have failed already
      }
    }
  }

  @Override
  public void checkAsymmetricSupport(int signatureHash, int signatureAlgorithm, int keySize, String curveName) throws KTokenException
  {
    // A secp384r1 key signs SHA-384 digests; every other key signs SHA-256 digests.
    boolean p384 = signatureAlgorithm != KAlgorithmUtils.RSA && curveName.compareToIgnoreCase("secp384r1") == 0;
    // Worked cases: ECDSA secp384r1 with SHA-384 passes, secp256r1 with SHA-384 throws, and RSA
    // with SHA-384 throws. For RSA the && stops before curveName is read, so only RSA callers may
    // pass a null curve.
    if(signatureHash != (p384 ? KAlgorithmUtils.SHA384 : KAlgorithmUtils.SHA256))
    {
      throw new KTokenException("Google Kms only supports a hash algorithm of SHA-256, or SHA-384 with ECDSA curve secp384r1");
    }

    // Key size is only checked for RSA; for ECDSA keySize is ignored and only the curve matters.
    if(signatureAlgorithm == KAlgorithmUtils.RSA)
    {
      if(keySize != 2048 && keySize != 3072 && keySize != 4096)
      {
        throw new KTokenException("Google Kms only supports RSA key sizes of 2048. 3072 and 4096. A key size of " + keySize + " is configured");
      }
    }
    else //assume ECDSA
    {
      // The comparison ignores case, so "SECP256R1" is accepted too.
      if(curveName.compareToIgnoreCase("secp384r1") != 0 && curveName.compareToIgnoreCase("secp256r1") != 0)
      {
        throw new KTokenException("Google Kms only supports ECDSA curves secp256r1 and secp384r1. Curve " + curveName + " is configured");
      }
    }
  }

  @Override
  public void checkSymmetricSupport(int keySize) throws KTokenException
  {
    // generateAESKey calls this first, so any other size, such as 128, fails before a key is
    // requested.
    if(keySize != 256)
    {
      throw new KTokenException("Google Kms only supports 256 bit AES keys. A key size of " + keySize + " is configured");
    }
  }

  /**
   * Turns the KMS algorithm of a fetched public key into a JCA KeyFactory name. Every RSA signing
   * variant, PSS or PKCS#1, gives "RSA", and both EC signing variants give "EC". Symmetric,
   * decrypt-only and any other algorithm throw, and getPublicKey wraps that as a KEzSignException.
   */
  private String getKeyTypeString(PublicKey publicKey) throws Exception
  {
    CryptoKeyVersion.CryptoKeyVersionAlgorithm alg = publicKey.getAlgorithm();

    String keyTypeStr;

    switch(alg)
    {
      case UNRECOGNIZED:
      case CRYPTO_KEY_VERSION_ALGORITHM_UNSPECIFIED:
        throw new Exception("The key algorithm was unspecified or unrecognised");

      case GOOGLE_SYMMETRIC_ENCRYPTION:
        throw new Exception("The key algorithm is a symmetric algorithm. Expecting asymmetric for PKI operations");

      case RSA_SIGN_PSS_2048_SHA256:
      case RSA_SIGN_PSS_3072_SHA256:
      case RSA_SIGN_PSS_4096_SHA256:
      case RSA_SIGN_PKCS1_2048_SHA256:
      case RSA_SIGN_PKCS1_3072_SHA256:
      case RSA_SIGN_PKCS1_4096_SHA256:
        keyTypeStr = "RSA";
        break;

      case RSA_DECRYPT_OAEP_2048_SHA256:
      case RSA_DECRYPT_OAEP_3072_SHA256:
      case RSA_DECRYPT_OAEP_4096_SHA256:
        throw new Exception("The key algorithm supports decryption but sign is required");

      case EC_SIGN_P256_SHA256:
      case EC_SIGN_P384_SHA384:
        keyTypeStr = "EC";
        break;

      default:
        throw new Exception("The key algorithm was not recognised");
    }

    return keyTypeStr;
  }

  @Override
  public java.security.PublicKey getPublicKey(KObject publicKeyObject) throws KEzSignException
  {
    if (publicKeyObject == null)
    {
      throw new KEzSignException("Could not get public key as the key object was null");
    }

    try
    {
      // objectId names the crypto key and data names the version, so id "signer" with data "1"
      // points at .../cryptoKeys/signer/cryptoKeyVersions/1.
      CryptoKeyVersionName keyVersionName = CryptoKeyVersionName.of(m_projectId, m_locationId, m_keyringName, publicKeyObject.objectId(), publicKeyObject.data());

      PublicKey publicKey = m_googleKmsClient.getPublicKey(keyVersionName);

      KeyFactory factory = KeyFactory.getInstance(getKeyTypeString(publicKey));

      // KMS gives the key as PEM; removing the armour lines and newlines leaves base64 of the DER
      // SubjectPublicKeyInfo, which is the encoding X509EncodedKeySpec takes.
      String pubKeyPem = publicKey.getPem();
      pubKeyPem = pubKeyPem.replace("-----BEGIN PUBLIC KEY-----", "");
      pubKeyPem = pubKeyPem.replace("-----END PUBLIC KEY-----", "");
      pubKeyPem = pubKeyPem.replace("\n", "");

      byte[] pubKeyBytes = KConvert.B64StringToBytes(pubKeyPem);

      return factory.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
    }

    catch (Exception e)
    {
      throw new KEzSignException("Could not get public key. Error: " + e.getMessage());
    }
  }

  /**
   * Always picks PKCS#1 v1.5 padding with SHA-256 and never PSS, so 3072 gives
   * RSA_SIGN_PKCS1_3072_SHA256. Other sizes throw here as well, so the rule holds even without a
   * prior call to checkAsymmetricSupport.
   */
  private CryptoKeyVersion.CryptoKeyVersionAlgorithm getGoogleRsaAlgorithm(int keySize) throws Exception
  {
    if (keySize == 2048)
    {
      return CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_SIGN_PKCS1_2048_SHA256;
    }
    else if (keySize == 3072)
    {
      return CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_SIGN_PKCS1_3072_SHA256;
    }
    else if (keySize == 4096)
    {
      return CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_SIGN_PKCS1_4096_SHA256;
    }
    else
    {
      throw new Exception("Google KMS only supports key sizes of 2048, 3072 or 4096. Key size requested was " + keySize);
    }
  }

  /**
   * The curve fixes the digest too: secp384r1 goes with SHA-384 and secp256r1 with SHA-256,
   * matching the hash rule in checkAsymmetricSupport.
   */
  private CryptoKeyVersion.CryptoKeyVersionAlgorithm getGoogleEcdsaAlgorithm(String curveName) throws Exception
  {
    if (curveName.compareToIgnoreCase("secp384r1") == 0)
    {
      return CryptoKeyVersion.CryptoKeyVersionAlgorithm.EC_SIGN_P384_SHA384;
    }
    else if (curveName.compareToIgnoreCase("secp256r1") == 0)
    {
      return CryptoKeyVersion.CryptoKeyVersionAlgorithm.EC_SIGN_P256_SHA256;
    }
    else
    {
      throw new Exception("Curve: " + curveName + " is not supported by Google KMS");
    }
  }

  @Override
  public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException
  {
    KSigLog.LogDebug("GoogleKMS Token: Generating the key pair of length " + keySize + " with ID " + keyId + "...");

    try
    {
      KeyRingName keyRingName = KeyRingName.of(m_projectId, m_locationId, m_keyringName);

      // The key gets purpose ASYMMETRIC_SIGN and a version template; KMS creates the first version
      // from that template, which the returned objects name as DEFAULT_KEY_VERSION.
      CryptoKey key = CryptoKey.newBuilder()
          .setPurpose(CryptoKey.CryptoKeyPurpose.ASYMMETRIC_SIGN)
          .setVersionTemplate(CryptoKeyVersionTemplate.newBuilder()
              .setProtectionLevel(m_keyProtectionLevel)
              .setAlgorithm(getGoogleRsaAlgorithm(keySize)))
          .build();

      // keyId becomes the crypto key id in the ring; if the id is already taken KMS rejects the
      // call, and the catch passes on only its message.
      m_googleKmsClient.createCryptoKey(keyRingName, keyId, key);

      // Both halves share keyId and version because a single KMS crypto key holds the private and
      // public parts.
      KKeyPair kp = new KKeyPair(new KObject(keyId, KObject.KObjectType.PUBLICKEY, DEFAULT_KEY_VERSION), new KObject(keyId, KObject.KObjectType.PRIVATEKEY, DEFAULT_KEY_VERSION));
      // Blocks the calling thread for three seconds after the create call returns, so each key
      // generation takes at least that long.
      Thread.sleep(3000);

      KSigLog.LogDebug("GoogleKMS Token: Key pair created OK");

      return kp;
    }
    catch (Exception e)
    {
      throw new KEzSignException(e.getMessage());
    }
  }

  @Override
  public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException
  {
    KSigLog.LogDebug("GoogleKMS Token: Generating EC key pair using curve " + curveName + " with ID " + keyId + "...");

    try
    {
      KeyRingName keyRingName = KeyRingName.of(m_projectId, m_locationId, m_keyringName);

      CryptoKey key = CryptoKey.newBuilder()
          .setPurpose(CryptoKey.CryptoKeyPurpose.ASYMMETRIC_SIGN)
          .setVersionTemplate(CryptoKeyVersionTemplate.newBuilder()
              .setProtectionLevel(m_keyProtectionLevel)
              .setAlgorithm(getGoogleEcdsaAlgorithm(curveName)))
          .build();

      // Follows the same steps as the RSA path; only the algorithm and the ECC object types
      // differ.
      m_googleKmsClient.createCryptoKey(keyRingName, keyId, key);

      KKeyPair kp = new KKeyPair(new KObject(keyId, KObject.KObjectType.ECCPUBLICKEY, DEFAULT_KEY_VERSION), new KObject(keyId, KObject.KObjectType.ECCPRIVATEKEY, DEFAULT_KEY_VERSION));
      Thread.sleep(3000);

      KSigLog.LogDebug("GoogleKMS Token: Key pair created OK");

      return kp;
    }
    catch (Exception e)
    {
      throw new KEzSignException(e.getMessage());
    }
  }

  @Override
  public ArrayList<KObject> getAllPrivateKeys() throws KTokenException
  {
    ArrayList<KObject> privateKeys = new ArrayList<KObject>();

    // iterateAll fetches every page of results. Errors from the listing call are not caught here
    // and reach the caller unchanged.
    KeyManagementServiceClient.ListCryptoKeysPagedResponse resp = m_googleKmsClient.listCryptoKeys("projects/"+m_projectId+"/locations/"+m_locationId+"/keyRings/"+m_keyringName);

    for(CryptoKey k : resp.iterateAll())
    {
      // Unspecified, symmetric and external symmetric templates are skipped. Every other key is
      // listed, including RSA decrypt keys, which end up as PRIVATEKEY.
      if(k.getVersionTemplate().getAlgorithmValue() != CryptoKeyVersion.CryptoKeyVersionAlgorithm.CRYPTO_KEY_VERSION_ALGORITHM_UNSPECIFIED_VALUE &&
      k.getVersionTemplate().getAlgorithmValue() != CryptoKeyVersion.CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION_VALUE &&
      k.getVersionTemplate().getAlgorithmValue() != CryptoKeyVersion.CryptoKeyVersionAlgorithm.EXTERNAL_SYMMETRIC_ENCRYPTION_VALUE) //we have an asymmetric key
      {
        String fullPathName = k.getName();

        String parts[] = null;
        try
        {
          parts = fullPathName.split("/");
        }

        catch (Exception e)
        {
          KSigLog.LogError("There was an error obtaining the details of a private key. This key will not be imported.  " + e.getMessage());
        }

        String id = "";

        if(parts != null && parts.length > 1)
        {
          // The last path segment is the key id, so
          // "projects/p/locations/l/keyRings/r/cryptoKeys/signer" gives "signer", the same id the
          // generate methods take as keyId.
          id = parts[parts.length-1];
        }
        else
        {
          id = fullPathName;
        }

        KObject obj = null;

        // Only the two EC signing algorithms become ECCPRIVATEKEY. Each key gets
        // m_keyImportVersion as its version, not a version read from the key itself.
        if(k.getVersionTemplate().getAlgorithmValue() == CryptoKeyVersion.CryptoKeyVersionAlgorithm.EC_SIGN_P384_SHA384_VALUE ||
            k.getVersionTemplate().getAlgorithmValue() == CryptoKeyVersion.CryptoKeyVersionAlgorithm.EC_SIGN_P256_SHA256_VALUE)
        {
          obj = new KObject(id, KObject.KObjectType.ECCPRIVATEKEY, m_keyImportVersion);
        }
        else
        {
          obj = new KObject(id, KObject.KObjectType.PRIVATEKEY, m_keyImportVersion);
        }

        privateKeys.add(obj);
        KSigLog.LogEvent("Found key: " + fullPathName);
      }
    }

    return privateKeys;
  }

  @Override
  public ArrayList<KObject> getAllPublicKeys() throws KTokenException
  {
    //Keys in google KMS contain the public key too.  For that reason, we create a KObject where the id is the same but the type is public
    ArrayList<KObject> privateKeys = getAllPrivateKeys();
    ArrayList<KObject> publicKeys = new ArrayList<KObject>();

    // Each public object copies the id and version of its private object, and its type follows
    // whether that object was ECC. The list keeps the listing order.
    if(privateKeys != null && privateKeys.size() > 0)
    {
      for(KObject o : privateKeys)
      {
        if(o.type() == KObject.KObjectType.ECCPRIVATEKEY)
        {
          publicKeys.add(new KObject(o.objectId(), KObject.KObjectType.ECCPUBLICKEY, o.data()));
        }
        else
        {
          publicKeys.add(new KObject(o.objectId(), KObject.KObjectType.PUBLICKEY, o.data()));
        }
      }
    }

    return publicKeys;
  }

  @Override
  public ArrayList<X509Certificate> getAllCertificates() throws KTokenException
  {
    ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

    // Always returns an empty list and makes no call to KMS.
    KSigLog.LogEvent("Certificates are not stored in Google KMS. Any existing certificates will need to be re-imported");

    return certs;
  }

  @Override
  public byte[] signHashedDataRaw(byte[] data, KObject key) throws KSigningException
  {
    try
    {
      // As in getPublicKey, key.data() supplies the version id.
      CryptoKeyVersionName keyVersionName = CryptoKeyVersionName.of(m_projectId, m_locationId, m_keyringName, key.objectId(), key.data());

      // The data must already be the digest. It is sent in the field that fits its length.
      Digest.Builder digest = Digest.newBuilder();
      // A 32-byte SHA-256 digest falls to the last branch, 48 bytes go to sha384 and 64 to sha512;
      // any other length is also sent in the sha256 field.
      if(data.length == 48)
        digest.setSha384(ByteString.copyFrom(data));
      else if(data.length == 64)
        digest.setSha512(ByteString.copyFrom(data));
      else
        digest.setSha256(ByteString.copyFrom(data));

      AsymmetricSignResponse result = m_googleKmsClient.asymmetricSign(keyVersionName, digest.build());

      // The signature bytes are returned as KMS produced them, with no conversion here.
      return result.getSignature().toByteArray();

    }
    catch (Exception e)
    {
      throw new KSigningException("There was an error signing the data: " + e.getMessage());
    }
  }

  @Override
  public byte[] generateRandomBytes(int numBytes) throws KEzSignException
  {
    // Always throws; this token gives no random bytes.
    throw new KEzSignException("generateRandomBytes has not been implemented for this token type");
  }

  @Override
  public KObject generateAESKey(int keySize, String keyId) throws KEzSignException, KTokenException
  {
    // Runs before the log line and the remote call, so an unsupported size creates nothing in KMS.
    checkSymmetricSupport(keySize);

    KSigLog.LogDebug("GoogleKMS Token: Generating AES key of size " + keySize + " bytes, with ID " + keyId + "...");

    try
    {
      KeyRingName keyRingName = KeyRingName.of(m_projectId, m_locationId, m_keyringName);

      // GOOGLE_SYMMETRIC_ENCRYPTION keys are created with the ENCRYPT_DECRYPT
      // purpose, which is what encryptData and decryptData need.
      CryptoKey key = CryptoKey.newBuilder()
              .setPurpose(CryptoKey.CryptoKeyPurpose.ENCRYPT_DECRYPT)
              .setVersionTemplate(CryptoKeyVersionTemplate.newBuilder()
                      .setProtectionLevel(m_keyProtectionLevel)
                      .setAlgorithm(CryptoKeyVersion.CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION))
              .build();

      m_googleKmsClient.createCryptoKey(keyRingName, keyId, key);

      // The fourth argument records the size as text, such as "256", next to the default version
      // id.
      KObject keyObj = new KObject(keyId, KObject.KObjectType.SECRETKEY, DEFAULT_KEY_VERSION, Integer.toString(keySize));

      KSigLog.LogDebug("GoogleKMS Token: AES Key created OK");

      return keyObj;
    }
    catch (Exception e)
    {
      throw new KEzSignException(e.getMessage());
    }
  }

  @Override
  public void deleteAESKey(KObject key) throws KEzSignException
  {
    try
    {
      // Only the version named by key.getAesKeyData() is destroyed. The crypto key itself stays in
      // the key ring.
      CryptoKeyVersionName keyVersionName = CryptoKeyVersionName.of(m_projectId, m_locationId, m_keyringName, key.objectId(), key.getAesKeyData());

      CryptoKeyVersion response =  m_googleKmsClient.destroyCryptoKeyVersion(keyVersionName);

      KSigLog.LogDebug("GoogleKMS Token: Destroyed AES Key " + response.getName() + " OK");
    }
    catch (Exception e)
    {
      throw new KEzSignException(e.getMessage());
    }
  }

  @Override
  public byte[] encryptData(KObject key, byte[] clearData) throws KEzSignException
  {
    try
    {
      // CryptoKeyName carries no version, so KMS encrypts with the key's primary version.
      CryptoKeyName keyName = CryptoKeyName.of(m_projectId, m_locationId, m_keyringName, key.objectId());

      EncryptResponse response =  m_googleKmsClient.encrypt(keyName, ByteString.copyFrom(clearData));

      return response.getCiphertext().toByteArray();
    }
    catch (Exception e)
    {
      throw new KEzSignException(e.getMessage());
    }
  }

  @Override
  public byte[] decryptData(KObject key, byte[] encryptedData) throws KEzSignException
  {
    try
    {
      // Names only the crypto key, as encryptData does; the ciphertext from encryptData must be
      // passed back byte for byte.
      CryptoKeyName keyName = CryptoKeyName.of(m_projectId, m_locationId, m_keyringName, key.objectId());

      DecryptResponse response =  m_googleKmsClient.decrypt(keyName, ByteString.copyFrom(encryptedData));

      return response.getPlaintext().toByteArray();
    }
    catch (Exception e)
    {
      throw new KEzSignException(e.getMessage());
    }
  }

  @Override
  public boolean needsDigestInfo()
  {
    // With false, callers pass the bare digest, which signHashedDataRaw places in a KMS Digest
    // message rather than a DigestInfo structure.
    return false;
  }

  @Override
  public void disconnect()
  {
    if(m_googleKmsClient != null)
    {
      // Closes, then forces shutdown, then waits up to five seconds. Any failure during the wait
      // is swallowed, so disconnect never throws. The field keeps its reference afterwards.
      m_googleKmsClient.close();
      m_googleKmsClient.shutdownNow();

      try
      {
        m_googleKmsClient.awaitTermination(5, TimeUnit.SECONDS);
      }

      catch (Exception e) {}
    }
  }
}
