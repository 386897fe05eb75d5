package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.tokens.pkcs11.KGenericTemplates;
import com.misario.ezsign.tokens.pkcs11.KPkcs11Constants;
import com.misario.ezsign.tokens.pkcs11.KSupportedHsm;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * PKCS#11 Token. All calls to the HSM go through the PKCS#11 wrapper.
 * The attribute templates used for those calls are supplied by the template handler
 * chosen for the configured HSM model (see {@link KSupportedHsm}).
 * <p>
 * The following token properties are read:
 *
 * <pre>
 * pkcs11.library             - The PKCS#11 library to load (required)
 * pkcs11.slot                - The slot to use, or -1 to use the first slot that can be opened (required)
 * pkcs11.model               - The HSM model, used to select the templates
 * pkcs11.customTemplateClass - An optional custom template class
 * </pre>
 */
public class KPkcs11Token extends KToken
{
    String m_pkcs11Lib;
    /**
     * Either -1, meaning the first slot in the token-present list that accepts a session, or an
     * index into that list. After a -1 search it holds the index of the slot that opened.
     */
    long m_pkcs11Slot = 0;
    String m_pkcs11Model = "Generic";
    KGenericTemplates m_templates = null;
    PKCS11 m_pkcs11 = null;
    /**
     * -1 means no session. openSession returns early while this holds any other value, so every
     * close path must reset it.
     */
    long m_sessionId = -1;

    // Cache of private key handles, keyed by CKID
    HashMap<String, Long> m_privateKeyHandles = new HashMap<>();

    // AES constants
    final int PKCS5_BLOCK_LEN = 16;

    /**
     * Reads the pkcs11 properties under the prefix from propStartStr, then connects straight away.
     * The library is loaded, a read-write session opened and the user logged in, so a constructed
     * token is ready for use or construction fails with KTokenException.
     */
    public KPkcs11Token(Properties props, int channelNum, String masterPassword) throws KTokenException
    {
        super(props, channelNum, masterPassword);

        // Load the PKCS#11 library
        String propName = propStartStr() + "pkcs11.library";
        m_pkcs11Lib = props.getProperty(propName);
        if (m_pkcs11Lib == null  || m_pkcs11Lib.length() == 0)
        {
            throw new KTokenException(propName + " - No PKCS#11 library has been specified.  This is required for a PKCS11 token.");
        }

        propName = propStartStr() + "pkcs11.slot";
        String slot = props.getProperty(propName);
        if (slot == null || slot.length() == 0)
        {
            throw new KTokenException(propName + " - No PKCS#11 Slot has been specified.  This is required for a PKCS11 token.");
        }
        else
        {
            // A non-numeric value throws NumberFormatException, which is not wrapped in
            // KTokenException.
            m_pkcs11Slot = Integer.parseInt(slot);
        }

        propName = propStartStr() + "pkcs11.model";
        // This is null when the property is absent, which replaces the "Generic" default. It is
        // passed to KSupportedHsm as is.
        m_pkcs11Model = props.getProperty(propName);

        // If a custom class is specified then attempt to load it up
        propName = propStartStr() + "pkcs11.customTemplateClass";
        String className = props.getProperty(propName);
        
        // Create the template handler, default, custom or vendor specific
        m_templates = KSupportedHsm.getTemplates(m_pkcs11Model, className);

        initialise();
    }

    /**
     * Creates the token for the given library only.  Nothing is loaded or opened here.
     *
     * @param p11Library - The PKCS#11 library
     * @throws KTokenException
     */
    public KPkcs11Token(String p11Library) throws KTokenException
    {
        // This constructor leaves m_templates null and m_sessionId at -1. The caller must run
        // loadDriver, openSession and login before any token operation.
        m_pkcs11Lib = p11Library;
        if (m_pkcs11Lib == null || m_pkcs11Lib.length() == 0)
        {
            throw new KTokenException("No PKCS#11 library has been specified.  This is required for a PKCS11 token.");
        }
    }

    public void closeSession()
    {
        if (m_sessionId != -1)
        {
            try
            {
                m_pkcs11.C_CloseSession(m_sessionId);
            }
            catch(Exception e)
            {
                m_sessionId = -1;
            }
            // The handle is dropped even when C_CloseSession fails, so the next openSession opens
            // a fresh session instead of keeping a dead one.
            m_sessionId = -1;
        }
    }

    public void reinitialise() throws KTokenException
    {
        // The session is closed first, otherwise openSession would see a held session ID and keep
        // it.
        closeSession();
        initialise();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Releases the session if the token is collected without disconnect being called.
        closeSession();
    }

    private void initialise() throws KTokenException
    {
        // The order is fixed: a session needs the loaded library, and C_Login needs an open
        // session.
        loadDriver();
        openSession(false);
        login();
    }

    /**
     * Generates an ECC key pair using the specified curve and returns it. <p>
     * For NIST curves the following can be used <p>
     * P-256 secp256r1 NIST P-256 (also known as SECG curve secp256r1) <br>
     * P-384 secp384r1 NIST P-384 (also known as SECG curve secp384r1) <br>
     * P-521 secp521r1 NIST P-521 (also known as SECG curve secp521r1) <br>
     *
     * @param curveName
     * @param keyId - The label of both keys; the CKIDs are generated randomly
     * @return - The key pair
     * @throws KEzSignException
     */
    @Override
    public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException
    {
        try
        {
            KSigLog.LogDebug("PKCS#11 Token: Generating the EC key pair using curve " + curveName + "...");

            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(curveName));
            // DER encoding of the named curve's OID, the form that CKA_EC_PARAMS holds.
            byte[] ecParams = parameters.getEncoded();

            // Generate a Key ID for the public key
            byte[] pubKeyId = new byte[20];
            // Each CKA_ID gets 20 random bytes, stored as 40 hex characters in the returned
            // objects. Together with the label, they are used later to find the keys again.
            SecureRandom random = new SecureRandom();
            random.nextBytes(pubKeyId);

            // PKCS#11 public key attribute template
            CK_ATTRIBUTE[] publicKeyTemplate = m_templates.genEcPublicKeyTemplate(pubKeyId, ecParams, keyId);

            // Generate a Key ID for the private key
            byte[] privKeyId = new byte[20];
            random.nextBytes(privKeyId);

            // PKCS#11 private key attribute template
            boolean keyIsPrivate = true;
            // With module protection no C_Login is ever done, and objects with CKA_PRIVATE set can
            // only be used by a logged-in user. So the private key is created as a non-private
            // object.
            if (m_useModuleProtection)
            {
                keyIsPrivate = false;
            }
            else
            {
                keyIsPrivate = true;
            }

            CK_ATTRIBUTE[] privateKeyTemplate = m_templates.genEcPrivateKeyTemplate(privKeyId, keyIsPrivate, keyId);

            // Create the mechanism
            CK_MECHANISM mech = new CK_MECHANISM( PKCS11Constants.CKM_EC_KEY_PAIR_GEN);

            // Generate the key pair
            long[] keyHandles = m_pkcs11.C_GenerateKeyPair(m_sessionId, mech,
                    publicKeyTemplate, privateKeyTemplate);

            // C_GenerateKeyPair returns the public key handle first and the private key handle
            // second.
            return new KKeyPair(new KObject(keyId, KObject.KObjectType.ECCPUBLICKEY, KConvert.BytesToHexStr(pubKeyId), keyHandles[0], curveName),
                    new KObject(keyId, KObject.KObjectType.ECCPRIVATEKEY, KConvert.BytesToHexStr(privKeyId), keyHandles[1], curveName));
        }
        catch(Exception e)
        {
            // Every failure, including an unknown curve name, is reported as KEzSignException
            // carrying only the cause's message.
            throw new KEzSignException("There was an error generating the EC key pair. " + e.getMessage());
        }
    }

    /**
     * Generate a new RSA key pair of the specified size
     *
     * @param keySize - The size in bits (e.g. 1024, 2048 or 4096)
     * @param keyId - The label of the public and private keys; the CKIDs are generated randomly
     * @return The generated key pair with the label and CKID set for both the public and private halves
     * @throws KEzSignException
     */
    @Override
    public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException
    {
        KSigLog.LogDebug("PKCS#11 Token: Generating the key pair of length " + keySize + " with ID " + keyId + "...");

        // Generate a Key ID for the public key
        byte[] pubKeyId = new byte[20];
        SecureRandom random = new SecureRandom();
        random.nextBytes(pubKeyId);

        // PKCS#11 public key attribute template
        CK_ATTRIBUTE[] publicKeyTemplate = m_templates.genRsaPublicKeyTemplate(pubKeyId, keySize, keyId);

        // Generate a Key ID for the private key
        byte[] privKeyId = new byte[20];
        random.nextBytes(privKeyId);

        // PKCS#11 private key attribute template
        boolean keyIsPrivate = true;
        // Same rule as for EC keys: no login means the private key cannot be a private object.
        if (m_useModuleProtection)
        {
            keyIsPrivate = false;
        }
        else
        {
            keyIsPrivate = true;
        }

        CK_ATTRIBUTE[] privateKeyTemplate = m_templates.genRsaPrivateKeyTemplate(privKeyId, keyIsPrivate, keyId);

        // Create the mechanism
        CK_MECHANISM mech = new CK_MECHANISM( PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN );

        // Generate the key pair
        try
        {
            // The public handle comes first and the private handle second, as for EC keys.
            long[] keyHandles = m_pkcs11.C_GenerateKeyPair(m_sessionId, mech,
                    publicKeyTemplate, privateKeyTemplate);
            KKeyPair kp = new KKeyPair(new KObject(keyId, KObject.KObjectType.PUBLICKEY, KConvert.BytesToHexStr(pubKeyId), keyHandles[0]),
                                new KObject( keyId, KObject.KObjectType.PRIVATEKEY, KConvert.BytesToHexStr(privKeyId), keyHandles[1]));
            KSigLog.LogDebug("PKCS#11 Token: Key pair created OK. Private Key (Label: " + kp.getPrivate().objectId() + ", CKID: " + kp.getPrivate().data() + ") Public Key (Label: " + kp.getPublic().objectId() + ", CKID: " + kp.getPublic().data() + ")");
            return kp;
        }
        catch(Exception ex)
        {
            throw new KEzSignException(ex.getMessage());
        }
    }

    /**
     * Loads the PKCS#11 driver into memory
     *
     * @throws KTokenException
     */
    public void loadDriver() throws KTokenException
    {
        // Initialize the PKCS11 wrapper
        CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
        // Lets the library use the operating system's own locking, so the single library instance
        // can be called from several threads.
        initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
        try
        {
            KSigLog.LogDebug("PKCS#11 Token: Loading the PKCS#11 library: " + m_pkcs11Lib + "...");
            // The final false means C_Initialize is not skipped when the module is loaded.
            m_pkcs11 = PKCS11.getInstance(m_pkcs11Lib, "C_GetFunctionList", initArgs, false);
        }
        catch (Exception e)
        {
            throw new KTokenException("PKCS#11 Token: There was an error loading the library: " + m_pkcs11Lib + " Details: " + e.getMessage());
        }
        KSigLog.LogDebug("PKCS#11 Token: Loaded PKCS#11 Driver " + m_pkcs11Lib + " OK");
    }

    /**
     * Attempt to log on to the HSM using the password/PIN.  If it is successful then
     * any protected resources will be available.  No logon is done when module protection is used.
     *
     * @throws KTokenException
     */
    private void login() throws KTokenException
    {
        // Login to the card
        if (m_sessionId == -1)
        {
            throw new KTokenException("PKCS#11 Token: Could not log into token as the session was not open");
        }
        try
        {
            if (m_useModuleProtection )
            {
                KSigLog.LogDebug("PKCS#11 Token: Using module protection - no password required.  No logon to the token is required");
            }
            else
            {
                KSigLog.LogDebug("PKCS#11 Token: Password provided, attempting logon...");
                // C_Login authenticates the whole application to the token, so every session on it
                // gains access to private objects.
                m_pkcs11.C_Login(m_sessionId, PKCS11Constants.CKU_USER, m_password.toCharArray());
                KSigLog.LogDebug("PKCS#11 Token: Logged on to Token");
            }
        }
        catch(PKCS11Exception pkcs11Ex)
        {
            // PKCS#11 keeps the login state per application, not per session. Logging in again
            // after a session is reopened, as the recovery path does, reports
            // CKR_USER_ALREADY_LOGGED_IN, and that is accepted as success.
            if (pkcs11Ex.getErrorCode() == KPkcs11Constants.CKR_USER_ALREADY_LOGGED_IN)
            {
                // Already logged in is not treated as an error
                KSigLog.LogDebug("PKCS#11 Token: User already logged in");
            }
            else
            {
                throw new KTokenException("PKCS#11 Token: Unable to login to Token. " + getErrorCodeString(pkcs11Ex.getErrorCode()));
            }
        }
        catch(Exception e)
        {
            throw new KTokenException("PKCS#11 Token: Failed to login to token: " + e.getMessage());
        }
    }

    /**
     * Log into the HSM with the supplied password.  Note that this function will not
     * work until the session to the HSM has been established (i.e. the openSession function called)
     * <p>
     * The password does not need to be specified here if it was provided in the properties file
     * as this is the default setting - i.e. pass null for the password value.
     *
     * @param password - The password to use.   NULL CAN BE PASSED TO USE PASSWORD FROM PROPERTIES
     * @throws KTokenException
     */
    public void login(String password) throws KTokenException
    {
        // Login to the card
        if (m_sessionId == -1)
        {
            throw new KTokenException("PKCS#11 Token: Could not log into token as the session was not open");
        }
        // Null keeps the current password. A non-null value replaces it and is also used by later
        // automatic re-logins in checkSessionOk.
        if (password != null)
        {
            m_password = password;
        }
        login();
    }

    /**
     * Returns the slot details
     *
     * @return The slot list
     * @throws Exception
     */
    public CK_SLOT_INFO[] getSlotList() throws Exception
    {
        // true restricts the list to slots that have a token present.
        long slots[] = m_pkcs11.C_GetSlotList(true);
        CK_SLOT_INFO slotsInfo[] = new CK_SLOT_INFO[slots.length];
        int slotIndex = 0;
        for(long slotID : slots)
        {
            slotsInfo[slotIndex] = m_pkcs11.C_GetSlotInfo(slotID);
            slotIndex ++;
        }
        return slotsInfo;
    }

    private String getErrorCodeString(long code)
    {
        String ret = "";
        // Return codes are compared after a cast to int. Codes without a case fall to the numeric
        // default.
        switch((int)code)
        {
            case (int)KPkcs11Constants.CKR_VENDOR_DEFINED:
                ret = "CKR_VENDOR_DEFINED";
                break;
            case (int)KPkcs11Constants.CKR_HOST_MEMORY:
                ret = "CKR_HOST_MEMORY";
                break;
            case (int)KPkcs11Constants.CKR_SLOT_ID_INVALID:
                ret = "CKR_SLOT_ID_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_GENERAL_ERROR:
                ret = "CKR_GENERAL_ERROR";
                break;
            case (int)KPkcs11Constants.CKR_FUNCTION_FAILED:
                ret = "CKR_FUNCTION_FAILED";
                break;
            case (int)KPkcs11Constants.CKR_ARGUMENTS_BAD:
                ret = "CKR_ARGUMENTS_BAD";
                break;
            case (int)KPkcs11Constants.CKR_NO_EVENT:
                ret = "CKR_NO_EVENT";
                break;
            case (int)KPkcs11Constants.CKR_NEED_TO_CREATE_THREADS:
                ret = "CKR_NEED_TO_CREATE_THREADS";
                break;
            case (int)KPkcs11Constants.CKR_CANT_LOCK:
                ret = "CKR_CANT_LOCK";
                break;
            case (int)KPkcs11Constants.CKR_ATTRIBUTE_READ_ONLY:
                ret = "CKR_ATTRIBUTE_READ_ONLY";
                break;
            case (int)KPkcs11Constants.CKR_ATTRIBUTE_SENSITIVE:
                ret = "CKR_ATTRIBUTE_SENSITIVE";
                break;
            case (int)KPkcs11Constants.CKR_ATTRIBUTE_TYPE_INVALID:
                ret = "CKR_ATTRIBUTE_TYPE_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_ATTRIBUTE_VALUE_INVALID:
                ret = "CKR_ATTRIBUTE_VALUE_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_DATA_INVALID:
                ret = "CKR_DATA_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_DATA_LEN_RANGE:
                ret = "CKR_DATA_LEN_RANGE";
                break;
            case (int)KPkcs11Constants.CKR_DEVICE_ERROR:
                ret = "CKR_DEVICE_ERROR";
                break;
            case (int)KPkcs11Constants.CKR_DEVICE_MEMORY:
                ret = "CKR_DEVICE_MEMORY";
                break;
            case (int)KPkcs11Constants.CKR_DEVICE_REMOVED:
                ret = "CKR_DEVICE_REMOVED";
                break;
            case (int)KPkcs11Constants.CKR_ENCRYPTED_DATA_INVALID:
                ret = "CKR_ENCRYPTED_DATA_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_ENCRYPTED_DATA_LEN_RANGE:
                ret = "CKR_ENCRYPTED_DATA_LEN_RANGE";
                break;
            case (int)KPkcs11Constants.CKR_FUNCTION_CANCELED:
                ret = "CKR_FUNCTION_CANCELED";
                break;
            case (int)KPkcs11Constants.CKR_FUNCTION_NOT_PARALLEL:
                ret = "CKR_FUNCTION_NOT_PARALLEL";
                break;
            case (int)KPkcs11Constants.CKR_KEY_NOT_NEEDED:
                ret = "CKR_KEY_NOT_NEEDED";
                break;
            case (int)KPkcs11Constants.CKR_KEY_CHANGED:
                ret = "CKR_KEY_CHANGED";
                break;
            case (int)KPkcs11Constants.CKR_KEY_NEEDED:
                ret = "CKR_KEY_NEEDED";
                break;
            case (int)KPkcs11Constants.CKR_KEY_INDIGESTIBLE:
                ret = "CKR_KEY_INDIGESTIBLE";
                break;
            case (int)KPkcs11Constants.CKR_KEY_FUNCTION_NOT_PERMITTED:
                ret = "CKR_KEY_FUNCTION_NOT_PERMITTED";
                break;
            case (int)KPkcs11Constants.CKR_KEY_NOT_WRAPPABLE:
                ret = "CKR_KEY_NOT_WRAPPABLE";
                break;
            case (int)KPkcs11Constants.CKR_KEY_UNEXTRACTABLE:
                ret = "CKR_KEY_UNEXTRACTABLE";
                break;
            case (int)KPkcs11Constants.CKR_MECHANISM_INVALID:
                ret = "CKR_MECHANISM_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_MECHANISM_PARAM_INVALID:
                ret = "CKR_MECHANISM_PARAM_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_OBJECT_HANDLE_INVALID:
                ret = "CKR_OBJECT_HANDLE_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_OPERATION_ACTIVE:
                ret = "CKR_OPERATION_ACTIVE";
                break;
            case (int)KPkcs11Constants.CKR_OPERATION_NOT_INITIALIZED:
                ret = "CKR_OPERATION_NOT_INITIALIZED";
                break;
            case (int)KPkcs11Constants.CKR_PIN_INCORRECT:
                ret = "The PIN/password was not correct";
                break;
            case (int)KPkcs11Constants.CKR_PIN_INVALID:
                ret = "The PIN/password was invalid";
                break;
            case (int)KPkcs11Constants.CKR_PIN_LEN_RANGE:
                ret = "CKR_PIN_LEN_RANGE";
                break;
            case (int)KPkcs11Constants.CKR_PIN_EXPIRED:
                ret = "The PIN/password has expired";
                break;
            case (int)KPkcs11Constants.CKR_PIN_LOCKED:
                ret = "The PIN/password is locked";
                break;
            case (int)KPkcs11Constants.CKR_SESSION_CLOSED:
                ret = "CKR_SESSION_CLOSED";
                break;
            case (int)KPkcs11Constants.CKR_SESSION_COUNT:
                ret = "CKR_SESSION_COUNT";
                break;
            case (int)KPkcs11Constants.CKR_SESSION_HANDLE_INVALID:
                ret = "CKR_SESSION_HANDLE_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_SESSION_PARALLEL_NOT_SUPPORTED:
                ret = "CKR_SESSION_PARALLEL_NOT_SUPPORTED";
                break;
            case (int)KPkcs11Constants.CKR_SESSION_READ_ONLY:
                ret = "CKR_SESSION_READ_ONLY";
                break;
            case (int)KPkcs11Constants.CKR_SESSION_EXISTS:
                ret = "CKR_SESSION_EXISTS";
                break;
            case (int)KPkcs11Constants.CKR_SESSION_READ_ONLY_EXISTS:
                ret = "CKR_SESSION_READ_ONLY_EXISTS";
                break;
            case (int)KPkcs11Constants.CKR_SESSION_READ_WRITE_SO_EXISTS:
                ret = "CKR_SESSION_READ_WRITE_SO_EXISTS";
                break;
            case (int)KPkcs11Constants.CKR_SIGNATURE_INVALID:
                ret = "CKR_SIGNATURE_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_SIGNATURE_LEN_RANGE:
                ret = "CKR_SIGNATURE_LEN_RANGE";
                break;
            case (int)KPkcs11Constants.CKR_TEMPLATE_INCOMPLETE:
                ret = "CKR_TEMPLATE_INCOMPLETE";
                break;
            case (int)KPkcs11Constants.CKR_TEMPLATE_INCONSISTENT:
                ret = "CKR_TEMPLATE_INCONSISTENT";
                break;
            case (int)KPkcs11Constants.CKR_TOKEN_NOT_PRESENT:
                ret = "CKR_TOKEN_NOT_PRESENT";
                break;
            case (int)KPkcs11Constants.CKR_TOKEN_NOT_RECOGNIZED:
                ret = "CKR_TOKEN_NOT_RECOGNIZED";
                break;
            case (int)KPkcs11Constants.CKR_TOKEN_WRITE_PROTECTED:
                ret = "CKR_TOKEN_WRITE_PROTECTED";
                break;
            case (int)KPkcs11Constants.CKR_UNWRAPPING_KEY_HANDLE_INVALID:
                ret = "CKR_UNWRAPPING_KEY_HANDLE_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_UNWRAPPING_KEY_SIZE_RANGE:
                ret = "CKR_UNWRAPPING_KEY_SIZE_RANGE";
                break;
            case (int)KPkcs11Constants.CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT:
                ret = "CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT";
                break;
            case (int)KPkcs11Constants.CKR_USER_ALREADY_LOGGED_IN:
                ret = "User already logged in";
                break;
            case (int)KPkcs11Constants.CKR_USER_NOT_LOGGED_IN:
                ret = "CKR_USER_NOT_LOGGED_IN";
                break;
            case (int)KPkcs11Constants.CKR_USER_PIN_NOT_INITIALIZED:
                ret = "The user PIN/password has not been initialised";
                break;
            case (int)KPkcs11Constants.CKR_USER_TYPE_INVALID:
                ret = "CKR_USER_TYPE_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_USER_ANOTHER_ALREADY_LOGGED_IN:
                ret = "CKR_USER_ANOTHER_ALREADY_LOGGED_IN";
                break;
            case (int)KPkcs11Constants.CKR_USER_TOO_MANY_TYPES:
                ret = "CKR_USER_TOO_MANY_TYPES";
                break;
            case (int)KPkcs11Constants.CKR_RANDOM_NO_RNG:
                ret = "CKR_RANDOM_NO_RNG";
                break;
            case (int)KPkcs11Constants.CKR_DOMAIN_PARAMS_INVALID:
                ret = "CKR_DOMAIN_PARAMS_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_BUFFER_TOO_SMALL:
                ret = "CKR_BUFFER_TOO_SMALL";
                break;
            case (int)KPkcs11Constants.CKR_SAVED_STATE_INVALID:
                ret = "CKR_SAVED_STATE_INVALID";
                break;
            case (int)KPkcs11Constants.CKR_INFORMATION_SENSITIVE:
                ret = "CKR_INFORMATION_SENSITIVE";
                break;
            case (int)KPkcs11Constants.CKR_STATE_UNSAVEABLE:
                ret = "CKR_STATE_UNSAVEABLE";
                break;
            case (int)KPkcs11Constants.CKR_CRYPTOKI_NOT_INITIALIZED:
                ret = "CKR_CRYPTOKI_NOT_INITIALIZED";
                break;
            case (int)KPkcs11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED:
                ret = "CKR_CRYPTOKI_ALREADY_INITIALIZED";
                break;
            case (int)KPkcs11Constants.CKR_MUTEX_BAD:
                ret = "CKR_MUTEX_BAD";
                break;
            case (int)KPkcs11Constants.CKR_MUTEX_NOT_LOCKED:
                ret = "CKR_MUTEX_NOT_LOCKED";
                break;
            default:
                ret = "Error: " + code;
        }

        return ret;
    }

    /**
     * Opens a session on the token.  If the slot is -1 the first slot in the slot list that can be
     * opened is used, otherwise the slot value is used as an index into the slot list.
     *
     * @param readOnly - True for read only access or false for a read write session
     * @throws KTokenException
     */
    private void openSession(boolean readOnly) throws KTokenException
    {
        KSigLog.LogDebug("PKCS#11 Token: Opening session...");
        // Cached private key handles are dropped whenever a session is opened, so keys are looked
        // up again under the new session. This happens even when the early return below is taken.
        m_privateKeyHandles.clear();
        if (m_sessionId != -1)
        {
            KSigLog.LogDebug("PKCS#11 Token: Session already open");
            // Already open
            return;
        }
        try
        {
            // CKF_SERIAL_SESSION must always be set for C_OpenSession. CKF_RW_SESSION is needed to
            // create or destroy token objects such as generated keys.
            long flags = PKCS11Constants.CKF_SERIAL_SESSION;
            if (!readOnly)
            {
                flags |= PKCS11Constants.CKF_RW_SESSION;
            }

            // Only slots with a token present are listed, so a configured value is an index into
            // this filtered list, not a raw slot ID.
            long[] slots = m_pkcs11.C_GetSlotList(true);
            if (m_pkcs11Slot == -1)
            {
                KSigLog.LogDebug("PKCS#11 Token: Slot provided is -1.  Searching for first available slot...");
                for (int slotIndex = 0; slotIndex < slots.length; slotIndex++)
                {
                    try
                    {
                        // The slot index is stored before the attempt so that, on success,
                        // m_pkcs11Slot names the slot in use, as a configured index would.
                        m_pkcs11Slot = slotIndex;
                        KSigLog.LogDebug("PKCS#11 Token: Trying slot...");
                        m_sessionId = m_pkcs11.C_OpenSession(slots[slotIndex], flags, PKCS11Constants.NULL_PTR, null);
                        KSigLog.LogDebug("PKCS#11 Token: Slot OK.  Session opened OK");
                        return;
                    }
                    catch (PKCS11Exception pe)
                    {
                        KSigLog.LogDebug("PKCS#11 Token: Slot not available");
                    }
                }
                // If no slot opens, this returns with m_sessionId still -1, and the following
                // login fails with "session was not open".
                return;
            }

            try
            {
                // An index beyond the list raises ArrayIndexOutOfBoundsException, which is
                // reported as failing to open the slot.
                m_sessionId = m_pkcs11.C_OpenSession(slots[(int)m_pkcs11Slot], flags, PKCS11Constants.NULL_PTR, null);
                KSigLog.LogDebug("PKCS#11 Token: Opened session for slot " + m_pkcs11Slot + " OK");
            }
            catch (Exception e)
            {
                throw new KTokenException("PKCS#11 Token: Could not open session for slot " + m_pkcs11Slot);
            }
        }
        catch (Exception e)
        {
            throw new KTokenException("PKCS#11 Token: There was an error opening the session: " + e.getMessage());
        }
    }

    /**
     * Open a session to the token.  One of the following will be specified in the index value:
     * <p>
     * A slot index used to open a particular slot / partition / domain
     * or -1 to use the slot already set.
     *
     * @param readOnly - Open in readonly mode
     * @param slotIndex - as detailed above
     * @throws KTokenException
     */
    public void openSession(boolean readOnly, int slotIndex) throws KTokenException
    {
        // -1 keeps the current slot setting. Any other value becomes an index into the
        // token-present slot list.
        if (slotIndex != -1)
        {
            m_pkcs11Slot = slotIndex;
        }
        // If a session is already held this returns without switching slot, so closeSession must
        // be called first to move to another slot.
        openSession(readOnly);
    }


    /**
     * Gets an array of all the private keys.  This can be used to look at which keys are available
     * on the token.  Keys may not be suitable for use (i.e. certificate using a public key may be missing).
     * The keys object type will be one of PRIVATEKEY, ECCPRIVATEKEY.
     *
     * @return the list of keys that match the search
     * @throws KTokenException
     */
    @Override
    public ArrayList<KObject> getAllPrivateKeys() throws KTokenException
    {
        try
        {
            ArrayList<KObject> privateKeys = new ArrayList<>();

            // PKCS#11 private key search template
            CK_ATTRIBUTE[] privateKeySearchTemplate = new CK_ATTRIBUTE[1];
            // Only CKA_CLASS is matched, so private keys of every key type are returned.
            privateKeySearchTemplate[0] = new CK_ATTRIBUTE( PKCS11Constants.CKA_CLASS,
                    PKCS11Constants.CKO_PRIVATE_KEY );

            // Start search
            m_pkcs11.C_FindObjectsInit(m_sessionId, privateKeySearchTemplate);
            // One call fetches at most 1000 handles, and any further matching objects are not
            // returned.
            long[] keyHandles = m_pkcs11.C_FindObjects(m_sessionId, 1000);
            // The find operation is ended at once, because while it is active the session rejects
            // another C_FindObjectsInit.
            m_pkcs11.C_FindObjectsFinal(m_sessionId);

            if (keyHandles != null && keyHandles.length > 0)
            {
                // Call C_GetAttributeValue for each key handle to extract info
                for (long keyHandle : keyHandles)
                {
                    try
                    {
                        // A fresh template is used per key, because C_GetAttributeValue writes
                        // into it. Entries are read by position: label, CKA_ID, then key type.
                        CK_ATTRIBUTE[] keyTemplate = m_templates.getAllPrivateKeysTemplate();
                        m_pkcs11.C_GetAttributeValue(m_sessionId, keyHandle, keyTemplate);

                        if (keyTemplate != null)
                        {
                            String keyLabel = String.valueOf(keyTemplate[0].getCharArray());
                            byte[] ckId = keyTemplate[1].getByteArray();
                            long keyType = keyTemplate[2].getLong();
                            // Any key type other than CKK_EC is listed as PRIVATEKEY.
                            KObject.KObjectType keyAlg = KObject.KObjectType.PRIVATEKEY;

                            if (keyType == PKCS11Constants.CKK_EC)
                            {
                                keyAlg = KObject.KObjectType.ECCPRIVATEKEY;
                            }

                            // No handle is stored, so a later signing call looks the key up by
                            // CKID and label.
                            KObject ko = new KObject(keyLabel, keyAlg, KConvert.BytesToHexStr(ckId));
                            privateKeys.add(ko);
                        }
                    }
                    catch(Exception e)
                    {
                        // An unreadable key is logged and skipped, and the rest of the list is
                        // still returned.
                        KSigLog.LogError("There was an error obtaining the details of a private key from its handle.  This key will not be imported.  " + e.getMessage());
                    }
                }
            }
            return privateKeys;
        }
        catch(Exception ex)
        {
            throw new KTokenException("There was an error obtaining the private keys from the security module. " + ex.getMessage());
        }
    }

    /**
     * Gets an array of all the public keys
     *
     * @return the list of keys that match the search
     * @throws KTokenException
     */
    @Override
    public ArrayList<KObject> getAllPublicKeys() throws KTokenException
    {
        try
        {
            ArrayList<KObject> publicKeys = new ArrayList<>();

            // PKCS#11 public key search template
            CK_ATTRIBUTE[] publicKeySearchTemplate = new CK_ATTRIBUTE[1];
            publicKeySearchTemplate[0] = new CK_ATTRIBUTE( PKCS11Constants.CKA_CLASS,
                    PKCS11Constants.CKO_PUBLIC_KEY );

            m_pkcs11.C_FindObjectsInit(m_sessionId, publicKeySearchTemplate);
            // Get all the key handles
            long[] keyHandles = m_pkcs11.C_FindObjects(m_sessionId, 1000);
            // The search is closed before attribute reads, as with private keys. At most 1000
            // handles are returned.
            m_pkcs11.C_FindObjectsFinal(m_sessionId);

            // Call C_GetAttributeValue for each key handle to extract info
            for (long keyHandle : keyHandles)
            {
                try
                {
                    CK_ATTRIBUTE[] keyTemplate = m_templates.getAllPublicKeysTemplate();
                    m_pkcs11.C_GetAttributeValue(m_sessionId, keyHandle, keyTemplate);
                    if (keyTemplate != null)
                    {
                        String keyLabel = String.valueOf(keyTemplate[0].getCharArray());
                        byte[] ckId = keyTemplate[1].getByteArray();
                        long keyType = keyTemplate[2].getLong();
                        KObject ko = null;
                        KObject.KObjectType keyAlg = KObject.KObjectType.PUBLICKEY;
                        // Check to see if it is an RSA or ECC public key
                        if (keyType == PKCS11Constants.CKK_RSA)
                        {
                            // It is an RSA public key
                            ko = new KObject(keyLabel, keyAlg, KConvert.BytesToHexStr(ckId), keyHandle);
                        }
                        else if (keyType == PKCS11Constants.CKK_EC)
                        {
                            CK_ATTRIBUTE [] ecKeyTemplate = new CK_ATTRIBUTE[1];
                            // CKA_EC_PARAMS is read separately because only EC keys carry it.
                            ecKeyTemplate[0] = new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, 0L);
                            // Get the EC params and try to get a curve name
                            m_pkcs11.C_GetAttributeValue(m_sessionId, keyHandle, ecKeyTemplate);
                            if (ecKeyTemplate != null)
                            {
                                byte[] ecParams = ecKeyTemplate[0].getByteArray();
                                keyAlg = KObject.KObjectType.ECCPUBLICKEY;
                                String curveName = getCurveName(ecParams);
                                ko = new KObject(keyLabel, keyAlg, KConvert.BytesToHexStr(ckId), keyHandle, curveName);
                            }
                        }
                        // A key neither RSA nor EC is left out.
                        if (ko != null)
                        {
                            publicKeys.add(ko);
                        }
                    }
                }
                catch(Exception e)
                {
                    KSigLog.LogError("There was an error obtaining the details of a public key from its handle.  This key will not be imported.  " + e.getMessage());
                }
            }
            return publicKeys;
        }
        catch(Exception ex)
        {
            throw new KTokenException("There was an error obtaining the public keys from the security module. " + ex.getMessage());
        }
    }


    /**
     * Gets an array of all the certificates that have not expired
     *
     * @return the list of certificates found
     * @throws KTokenException
     */
    @Override
    public ArrayList<X509Certificate> getAllCertificates() throws KTokenException
    {
        try
        {
            ArrayList<X509Certificate> certificates = new ArrayList<>();

            // PKCS#11 certificate search template
            CK_ATTRIBUTE[] certSearchTemplate = new CK_ATTRIBUTE[1];
            certSearchTemplate[0] = new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS,
                    PKCS11Constants.CKO_CERTIFICATE );

            // Start search
            m_pkcs11.C_FindObjectsInit(m_sessionId, certSearchTemplate);

            // Find all the certificate handles
            long[] certHandles = m_pkcs11.C_FindObjects(m_sessionId, 1000);
            // The search is closed before any certificate is read. At most 1000 handles are
            // returned.
            m_pkcs11.C_FindObjectsFinal(m_sessionId);

            // Call C_GetAttributeValue for each certificate handle to extract info
            for (long certHandle : certHandles)
            {
                try
                {
                    // Now get the certificate data
                    X509Certificate cert = readX509Certificate(certHandle);
                    boolean okToAddCert = false;
                    try
                    {
                        // Validity is checked against the current time. Only expired certificates
                        // are left out.
                        cert.checkValidity();
                        okToAddCert = true;
                    }
                    catch (CertificateExpiredException expiredEx)
                    {
                        // Skip the certificate if it has expired.
                        okToAddCert = false;
                    }
                    catch (CertificateNotYetValidException notValidEx)
                    {
                        // Certificates that are not yet valid are still added
                        okToAddCert = true;
                    }


                    if (okToAddCert)
                    {
                        certificates.add(cert);
                    }
                }
                catch (Exception e)
                {
                    // A certificate that cannot be read or parsed is logged and skipped.
                    KSigLog.LogError("There was an error obtaining the certificate data from its handle.  This certificate will not be imported.  " + e.getMessage());
                }
            }
            return certificates;
        }
        catch(Exception ex)
        {
            throw new KTokenException("There was an error obtaining the certificates from the security module. " + ex.getMessage());
        }
    }

    /**
     * Checks to ensure the session is ok.  The situation may occur on a network attached device that the connection is lost or the token removed from the slot.
     *
     * @throws Exception
     */
    private void checkSessionOk() throws Exception
    {
        try
        {
            // C_GetSessionInfo is used only as a probe. Any PKCS11Exception from it is taken as a
            // broken session and starts recovery. Other exceptions pass straight out.
            m_pkcs11.C_GetSessionInfo(m_sessionId);
        }
        catch(PKCS11Exception p11Ex)
        {
            KSigLog.LogError("PKCS#11 Token: Session handle invalid.  Token may be down, disconnected or removed from slot.  Attempting recovery...");
            // The session went bad.  Close and re-open the session and log in again
            try
            {
                // First recovery attempt: a new session and a new login on the library already
                // loaded.
                closeSession();
                openSession(false);
                login();
                KSigLog.LogEvent("PKCS#11 Token: Recovered from previous failure OK.  Session reloaded");
            }
            catch (KTokenException e)
            {
                try
                {
                    // Cannot restore that way.  Reload the driver and then re-open and log back on
                    logout();
                    // logout and closeSession swallow their own errors, so a dead library does not
                    // stop the reload.
                    closeSession();
                    // initialise reloads the library, opens a session and logs in. The openSession
                    // and login calls after it therefore find the session already open and the
                    // user already logged in, and both cases are treated as success.
                    initialise();
                    openSession(false);
                    login();
                    KSigLog.LogEvent("PKCS#11 Token: Recovered from previous failure OK.  Driver reloaded");
                }
                catch (KTokenException ex2)
                {
                    KSigLog.LogError("PKCS#11 Token: Unable to recover from previous failure.  Token is down!  For Thales nCipher - check hardserver is running.  If hardserver has failed restart this EzSign instance once the hardserver has restarted");
                    // Callers get a plain Exception, which the public operations wrap in their own
                    // exception types.
                    throw new Exception("Unable to recover from previous failure.  Token is down!");
                }
            }
        }
    }

    private void finalise()
    {
        if (m_pkcs11 != null)
        {
            try
            {
                m_pkcs11.C_Finalize(PKCS11Constants.NULL_PTR);
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
    }

    private void logout()
    {
        if (m_pkcs11 != null)
        {
            try
            {
                // Failures are ignored so that this can run while recovering from a session that
                // is already gone.
                m_pkcs11.C_Logout(m_sessionId);
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
    }

    /**
     * Gets a private key handle from a private key object.
     * If the key has been loaded and cached then the object is in the cache
     * otherwise we look it up from the CKID on the HSM and add it to the cache
     * @param privKey - The private key object containing the CKID
     * @return The private key handle
     * @throws Exception
     */
    public long getPrivateKeyHandle(KObject privKey) throws Exception
    {
        // A handle already on the object is used as is and is not cached.
        long pkHandle = privKey.getP11Handle();
        if (pkHandle == -1)
        {
            // Check the cache for the key
            String pkIdStr = privKey.data();

            // Check if to see if the key is in the cache
            if (m_privateKeyHandles.containsKey(pkIdStr))
            {
                // Found it - get the handle from the cache
                pkHandle = m_privateKeyHandles.get(pkIdStr);
            }
            else
            {
                // Not in the cache - get the handle and add it in
                pkHandle = getKeyHandle(privKey);
                // Handles are cached by CKID alone. The label only takes part in the first lookup.
                m_privateKeyHandles.put(pkIdStr, pkHandle);
            }

        }
        return pkHandle;
    }

    /**
     * Takes a 64 byte raw ECC signature value (r followed by s, 32 bytes each) and ASN1 encodes it.
     *
     * @param signature - the signature to ASN1 encode
     * @return the ASN1 encoded signature
     */
    byte[] asn1EncodeSignature(byte[] signature)
    {
        // Fixed DER layout for two 32-byte integers, each with a leading 0x00. The 64 signature
        // bytes plus 8 header bytes give 72. 0x46 = 70 is the sequence content length, (3 + 32) *
        // 2.
        byte[] asn1EncodedSignature = new byte[signature.length + 8];
        byte [] asn1Header = {0x30, 0x46};
        // INTEGER tag, length 0x21 = 33, then a 0x00 byte so the value always reads as positive.
        byte [] asn1IntHeader = {0x02, 0x21, 0x00};

        int offset = 0;
        System.arraycopy(asn1Header, 0, asn1EncodedSignature, offset, asn1Header.length);
        offset += asn1Header.length;
        System.arraycopy(asn1IntHeader, 0, asn1EncodedSignature, offset, asn1IntHeader.length);
        offset += asn1IntHeader.length;
        // The first 32 bytes are taken as r and the next 32 as s, so the input must hold at least
        // 64 bytes.
        System.arraycopy(signature, 0, asn1EncodedSignature, offset, 32);
        offset += 32;
        System.arraycopy(asn1IntHeader, 0, asn1EncodedSignature, offset, asn1IntHeader.length);
        offset += asn1IntHeader.length;
        System.arraycopy(signature, 32, asn1EncodedSignature, offset, 32);

        return asn1EncodedSignature;
    }

    /**
     * Signs already hashed data using raw PKCS#1 for RSA keys or ECDSA for ECC keys
     *
     * @param data - the data to sign
     * @param key - the object that will be used to do the signing
     * @return the signature
     * @throws KSigningException
     */
    @Override
    public byte[] signHashedDataRaw( byte[] data, KObject key ) throws KSigningException
    {
        try
        {
            // Check that the session is still OK
            checkSessionOk();

            // Check the key type
            KSigLog.LogDebug("PKCS#11 Token: Signing data with key " + key.objectId() + "...");
            // The handle is fetched after the session check, because a recovery inside
            // checkSessionOk clears the handle cache.
            long privKeyHandle = getPrivateKeyHandle(key);

            CK_MECHANISM signatureMechanism = null;
            if (key.type() == KObject.KObjectType.PRIVATEKEY)
            {
                // CKM_RSA_PKCS only applies PKCS#1 v1.5 padding. It neither hashes nor adds a
                // DigestInfo, so data must already be in the form to be padded.
                signatureMechanism = new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS);
            }
            else if (key.type() == KObject.KObjectType.ECCPRIVATEKEY)
            {
                // CKM_ECDSA treats the given bytes as the hash and returns r and s back to back
                // with no DER wrapping.
                signatureMechanism = new CK_MECHANISM(PKCS11Constants.CKM_ECDSA);
            }


            // This signature does not need any parameters so set to null
            signatureMechanism.pParameter = null;

            // C_SignInit and C_Sign run as a pair on the same session, and C_Sign ends the
            // operation.
            m_pkcs11.C_SignInit(m_sessionId, signatureMechanism, privKeyHandle);
            byte[] signature = m_pkcs11.C_Sign(m_sessionId, data);
            KSigLog.LogDebug("PKCS#11 Token: Signed data OK");

            // PKCS#11 returns the signature as a raw set of bytes - no DER encoding so now encode for ECC keys
            if (key.type() == KObject.KObjectType.ECCPRIVATEKEY)
            {
                // Only ECDSA output needs encoding. An RSA signature is already in its final form.
                signature = encodeSignature(signature);
            }
            return signature;
        }
        catch(Exception e)
        {
            throw new KSigningException("There was an error signing the data: " + e.getMessage());
        }
    }

    /**
     * A negative numBytes throws NegativeArraySizeException on the next line, outside the try, so
     * it is not wrapped.
     */
    @Override
    public byte[] generateRandomBytes(int numBytes) throws KEzSignException
    {
        byte[] randomBytes = new byte[numBytes];
        try
        {
            checkSessionOk();
            // The token fills the array in place, so its length sets the number of random bytes.
            m_pkcs11.C_GenerateRandom(m_sessionId, randomBytes);
        }
        catch (PKCS11Exception e)
        {
            throw new KEzSignException("There was a token error generating random values: " + e.getMessage());
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error generating random values: " + e.getMessage());
        }
        return randomBytes;
    }

    /**
     * Gets an RSA public key from a handle by reading its modulus and exponent.
     *
     * @param handle - The handle for the public key
     * @return the public key
     * @throws PKCS11Exception
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private PublicKey getRsaPublicKeyFromHandle(long handle) throws PKCS11Exception, NoSuchAlgorithmException, InvalidKeySpecException
    {
        // get the modulus/exponent from the handle
        // Generate template
        CK_ATTRIBUTE[] getattributes = m_templates.getRsaPublicKeyFromHandleTemplate();

        // Attributes are read by position. The handler's template must hold the modulus at index 1
        // and the public exponent at index 2.
        m_pkcs11.C_GetAttributeValue(m_sessionId, handle, getattributes);

        // Get the Modulus/Exponent
        BigInteger modulus = getattributes[1].getBigInteger();
        BigInteger exponent = getattributes[2].getBigInteger();

        RSAPublicKeySpec spec = new RSAPublicKeySpec(
                modulus, exponent);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(spec);
    }

    private Provider sunECprovider = null;

    /**
     * Gets the sun security provider instance for EC
     * @return the sun security provider
     */
    private Provider getSunECProvider()
    {
        if (sunECprovider == null)
        {
            sunECprovider =  Security.getProvider("SunEC");
            if (sunECprovider == null)
            {
                throw new RuntimeException("Cannot load SunEC provider");
            }
        }
        return sunECprovider;
    }

    /**
     * Get the ECC public key from the public key handle.
     * The EC point is read from the HSM and converted into a Java ECC public key using the given curve.
     *
     * @param handle - The handle for the public key
     * @param curveName - The name of the curve of the key
     * @return The public key
     * @throws Exception
     */
    private PublicKey getEccPublicKeyFromHandle(long handle, String curveName) throws Exception
    {
        // Generate template
        CK_ATTRIBUTE[] getattributes = m_templates.getEcPublicKeyFromHandleTemplate();

        m_pkcs11.C_GetAttributeValue(m_sessionId, handle, getattributes);

        // Have the raw point q
        // Firstly extract from ASN1 encoding
        ASN1InputStream decoder = new ASN1InputStream(getattributes[0].getByteArray());
        // CKA_EC_POINT holds the point wrapped in a DER OCTET STRING, so it is unwrapped first. A
        // value not in that form fails the cast.
        DEROctetString ecPointOctets = (DEROctetString) decoder.readObject();

        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec( curveName ));

        ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);

        // The uncompressed EC point: a leading byte followed by x and y
        byte[] pbytes = ecPointOctets.getOctets();

        // Work out the length of x and y (both have the same length)
        int bitLength = ecParameters.getOrder().bitLength();
        // Byte length of each coordinate. P-256: 256 bits gives 32 bytes. P-384 gives 48 bytes.
        // P-521: 521/8 = 65, and the odd bit length adds one to make 66, which is already even.
        int coordinateLength = bitLength/8;
        if (bitLength % 2 != 0)
        {
            coordinateLength++;
        }
        if (coordinateLength % 2 != 0)
        {
            coordinateLength++;
        }

        byte [] xb = new byte[coordinateLength];
        byte [] yb = new byte[coordinateLength];

        // Now get x and y, skipping the leading byte
        int off = 1;
        // An uncompressed point is one leading byte, then x, then y, each coordinateLength bytes
        // long. For P-256 that is 1 + 32 + 32 = 65 bytes.
        System.arraycopy(pbytes, off, xb, 0, coordinateLength);
        off += coordinateLength;
        System.arraycopy(pbytes, off, yb, 0, coordinateLength);

        // A signum of 1 keeps each coordinate positive even when the top bit of its first byte is
        // set.
        BigInteger x = new BigInteger(1, xb);
        BigInteger y = new BigInteger(1, yb);

        decoder.close();

        ECPoint ecPoint = new ECPoint(x, y);

        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(ecPoint, ecParameters);

        KeyFactory factory = KeyFactory.getInstance("EC");
        return factory.generatePublic(pubKeySpec);
    }

    /**
     * Get the P11 key type from the key object type.  i.e. from PUBLICKEY to CKK_RSA or from ECCPUBLICKEY to CKK_EC
     *
     * @param key - The key object (PRIVATEKEY, ECCPRIVATEKEY, PUBLICKEY, ECCPUBLICKEY)
     * @return CKK_EC or CKK_RSA
     * @throws Exception
     */
    protected long getP11KeyType(KObject key) throws Exception
    {
        long ret;
        // Only the four key object types map to a key type. Anything else, such as SECRETKEY,
        // throws.
        switch(key.type())
        {
            case PRIVATEKEY:
            case PUBLICKEY:
                ret = PKCS11Constants.CKK_RSA;
                break;

            case ECCPRIVATEKEY:
            case ECCPUBLICKEY:
                ret = PKCS11Constants.CKK_EC;
                break;

            default :
                throw new Exception("Could not determine the key algorithm for key with ID: " + key.objectId());
        }
        return ret;
    }

    /**
     * Get the P11 key class from the key object type.
     * For example PRIVATEKEY is a CKO_PRIVATE_KEY however PUBLICKEY is a CKO_PUBLIC_KEY
     *
     * @param key - The key object (PRIVATEKEY, ECCPRIVATEKEY, PUBLICKEY, ECCPUBLICKEY)
     * @return The P11 class value
     * @throws Exception
     */
    protected long getP11KeyClass(KObject key) throws Exception
    {
        long ret;
        // The same four types map to a class. Any other type throws.
        switch(key.type())
        {
            case PRIVATEKEY:
            case ECCPRIVATEKEY:
                ret = PKCS11Constants.CKO_PRIVATE_KEY;
                break;

            case PUBLICKEY:
            case ECCPUBLICKEY:
                ret = PKCS11Constants.CKO_PUBLIC_KEY;
                break;

            default :
                throw new Exception("Could not determine the key algorithm for key with ID: " + key.objectId());
        }
        return ret;
    }

    /**
     * Looks up the handle of a key on the HSM by its CKA_ID and CKA_LABEL.
     * Exactly one matching object must be found.
     *
     * @param key - The key to look up
     * @return - The Key Handle
     */
    private long getKeyHandle(KObject key) throws Exception
    {
        try
        {
            String ckIdStr = key.data();
            byte[] ckId = KConvert.HexStrToBytes(ckIdStr);
            String label = key.objectId();
            long keyType = getP11KeyType(key);
            long keyClass = getP11KeyClass(key);
            // The search matches CKA_ID, label, key type and class together.
            CK_ATTRIBUTE[] keySearchTemplate = m_templates.getSearchTemplate(ckId, label, keyType, keyClass);

            // Start search
            m_pkcs11.C_FindObjectsInit(m_sessionId, keySearchTemplate);

            // Get up to 10 keys that match (we expect 1)
            long[] keyHandles =  m_pkcs11.C_FindObjects(m_sessionId, 10);
            // Clean up
            m_pkcs11.C_FindObjectsFinal(m_sessionId);

             // Up to 10 handles are fetched so that duplicates are reported instead of silently
             // taking the first match.
             if (keyHandles == null)
             {
                 throw new Exception("The key with CKID " + KConvert.BytesToHexStr(ckId) + " and label " + label + " was not found on this HSM");
             }
             else if (keyHandles.length != 1)
             {
                 // An empty result also lands here and reads as "Found 0 versions".
                 throw new Exception("Found " + keyHandles.length + " versions of key with CKID " +KConvert.BytesToHexStr(ckId) + " and label " + label + " on this HSM. This can occur if the token.pkcs11.model has not been set to the correct HSM or the system that generated they keys has used the same ID and label for multiple objects");
             }

             return keyHandles[0];
        }
        catch(Exception e)
        {
            KSigLog.LogDebug("Could not locate stored key with CKID " + key.data() + " on the HSM.  The key object may have been removed from the HSM.  " + e.getMessage());
            throw new Exception("Could not locate stored key with CKID " + key.data() + " on the HSM.  The key object may have been removed from the HSM.  " + e.getMessage());
        }
    }

    /**
     * Gets the actual RSA or ECC java PublicKey object from the handle
     *
     * @param pubKeyObj - The public key object
     * @return the PublicKey
     * @throws Exception
     */
    @Override
    public PublicKey getPublicKey(KObject pubKeyObj) throws Exception
    {
        if (pubKeyObj == null)
        {
            throw new KEzSignException("Could not get public key as the key object was null");
        }

        try
        {
            // Handles found here are not cached, so each call on an object without one searches
            // the token.
            long pkHandle = pubKeyObj.getP11Handle();
            if (pkHandle == -1)
            {
                // Not set in the key object - fetch from CKID
                pkHandle = getKeyHandle(pubKeyObj);
            }

            PublicKey pubKey = null;
            if (pubKeyObj.type() == KObject.KObjectType.ECCPUBLICKEY)
            {
                // Get an ECC public key from the handle
                pubKey = getEccPublicKeyFromHandle(pkHandle, pubKeyObj.getCurveName());
            }
            else if (pubKeyObj.type() == KObject.KObjectType.PUBLICKEY)
            {
                // Get an RSA public key from the handle
                pubKey = getRsaPublicKeyFromHandle(pkHandle);
            }
            else
            {
                throw new Exception("Could not get public key as the object type was unknown - must be RSA or ECC");
            }

            return pubKey;
        }
        catch(Exception e)
        {
            throw new Exception("Could not get public key. " + e.getMessage());
        }
    }

    /**
     * Disconnects from the PKCS#11 token in an orderly manner
     */
    @Override
    public void disconnect()
    {
        try
        {
            // logout swallows its own failure, so the session is closed even when no user is
            // logged in.
            logout();
            closeSession();
        }
        catch(Exception e)
        {
            // nothing to do
        }
    }

    /**
     * Read a certificate from the token into DER encoded in a byte array
     * @param certificateHandleId The handle for the certificate
     * @return The DER encoded certificate
     */
    private byte[] readCertificate(long certificateHandleId) throws PKCS11Exception
    {
        // Read the CKA_VALUE attribute of the certificate object
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        // The value is left empty, and C_GetAttributeValue fills pValue with the certificate
        // bytes.
        template[0] = new CK_ATTRIBUTE();
        template[0].type = PKCS11Constants.CKA_VALUE;
        m_pkcs11.C_GetAttributeValue(m_sessionId, certificateHandleId, template);

        // For a certificate object, CKA_VALUE is its DER encoding.
        byte[] derEncodedCertificate = (byte[]) template[0].pValue;
        return derEncodedCertificate;
    }

    /**
     * Returns a certificate as an X509Certificate from the token certificate.
     * @param certificateHandleId The handle for the certificate
     * @return The certificate
     * @throws PKCS11Exception
     * @throws CertificateException
     */
    private X509Certificate readX509Certificate(long certificateHandleId) throws PKCS11Exception, CertificateException
    {

        byte[] certData = readCertificate(certificateHandleId);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream in = new ByteArrayInputStream(certData);
        return (X509Certificate) certFactory.generateCertificate(in);
    }

    /**
     * Generates an AES key of the specified size.
     * The valid values are currently 128, 192, 256.
     *
     * @param keySize - The size in bits (128, 192, 256)
     * @param keyId - The key will be stored with this Label; the CKID is generated randomly
     * @return the key object containing details on the key created
     * @throws KEzSignException
     */
    @Override @SuppressWarnings("all")
    public KObject generateAESKey(int keySize, String keyId) throws KEzSignException
    {
        try
        {
            // 128 gives 16, 192 gives 24 and 256 gives 32 bytes. Integer division drops any
            // remainder for sizes not divisible by 8.
            long keySizeNumBytes = keySize/8;

            // Generate a Key ID for the working key
            byte[] binaryKeyId = new byte[20];
            SecureRandom random = new SecureRandom();
            random.nextBytes(binaryKeyId);

            CK_ATTRIBUTE[] aesKeyTemplate = m_templates.generateAesKeyTemplate(binaryKeyId, keySizeNumBytes, keyId);
            // As for the key pairs: with module protection there is no login, so the key is made a
            // non-private object.
            if (m_useModuleProtection)
            {
                aesKeyTemplate = Arrays.copyOf(aesKeyTemplate, aesKeyTemplate.length + 1);
                aesKeyTemplate[aesKeyTemplate.length - 1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, false);
            }

            // Create the mechanism
            CK_MECHANISM mech = new CK_MECHANISM( PKCS11Constants.CKM_AES_KEY_GEN);

            // Generate the key
            m_pkcs11.C_GenerateKey(m_sessionId, mech, aesKeyTemplate);

            // The key size is kept as a decimal string in the returned object.
            return new KObject(keyId, KObject.KObjectType.SECRETKEY, KConvert.BytesToHexStr(binaryKeyId), Integer.toString(keySize));
        }
        catch (PKCS11Exception pk11Ex)
        {
            throw new KEzSignException("There was an error generating the AES key. " + pk11Ex.getMessage());
        }
    }

    /**
     * Deletes the AES key from the HSM
     *
     * @param key - The key to delete
     * @throws KEzSignException
     */
    @Override @SuppressWarnings("all")
    public void deleteAESKey(KObject key) throws KEzSignException
    {
        try
        {
            // The key is found by its CKA_ID and label. Unless exactly one object matches, nothing
            // is destroyed.
            long keyHandle = getSecretKeyHandleFromLabel(key);
            m_pkcs11.C_DestroyObject(m_sessionId, keyHandle);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error deleting the AES key from the PKCS#11 token. " + e.getMessage());
        }
    }

    /**
     * Returns the secret key handle from the key ID
     *
     * @param key - The key object (searched by its CKA_ID and label)
     * @return the handle of the secret key
     */
    private long getSecretKeyHandleFromLabel(KObject key) throws Exception
    {
        // The CKID is read through getAesKeyData, not data().
        String ckIdStr = key.getAesKeyData();
        byte[] ckId = KConvert.HexStrToBytes(ckIdStr);

        // Setup the template for finding matching key
        CK_ATTRIBUTE[] attributeTemplateList = m_templates.getAesSearchTemplate( ckId, key.objectId() );

        m_pkcs11.C_FindObjectsInit(m_sessionId, attributeTemplateList);
        // Ten are fetched so that a duplicate label and CKID is reported instead of the first
        // match being used.
        long[] availableWorkingKeys = m_pkcs11.C_FindObjects(m_sessionId, 10);
        m_pkcs11.C_FindObjectsFinal(m_sessionId);

        // We expect one working key to match the search template
        if (availableWorkingKeys == null || availableWorkingKeys.length == 0)
        {
            throw new Exception("No working key found with label " + key.objectId() );
        }
        else if (availableWorkingKeys.length > 1)
        {
            throw new Exception("Found multiple working keys with the same label of " +  key.objectId() );
        }
        return availableWorkingKeys[0];
    }

    /**
     * Using PKCS5 padding - pad the data to a multiple of PKCS5_BLOCK_LEN bytes.
     * <p>
     * Padding is ALWAYS added; if the data is a multiple of the block length an extra block is added.
     * The value of each padding byte is the number of padding bytes added.
     *
     * @param data - The data to pad
     * @return The padded data
     */
    private byte[] padDataPKCS5(byte[] data)
    {
        // Work out how many blocks we will need
        // If it is a round multiple of the block size then an extra block is added
        int numBlocks = data.length/PKCS5_BLOCK_LEN;
        int newByteLen = (numBlocks+1) * PKCS5_BLOCK_LEN;

        byte[] newData = new byte[newByteLen];
        byte padByte = (byte)(newByteLen - data.length);
        Arrays.fill(newData, padByte);
        System.arraycopy(data, 0, newData, 0, data.length);
        return newData;
    }

    /**
     * Gets the length of the data after PKCS5 padding is added
     *
     * @param clearDataSize - The length of the data before padding
     * @return The length after padding
     */
    private int getPaddedSize(int clearDataSize)
    {
        // Work out how many blocks we will need
        // If it is a round multiple of the block size then an extra block is added
        int numBlocks = clearDataSize/PKCS5_BLOCK_LEN;
        // Examples: 0 gives 16, 15 gives 16, 16 gives 32, 20 gives 32. A whole extra block is
        // reserved when the length is an exact multiple, matching what padded CBC output can
        // reach.
        return (numBlocks+1) * PKCS5_BLOCK_LEN;
    }

    private byte[] unpadDataPKCS5(byte[] data) throws Exception
    {
        if ( (data.length % PKCS5_BLOCK_LEN) != 0)
        {
            throw new Exception("The decrypted data was not padded correctly - length was not a multiple of the block size");
        }
        // Check it was padded correctly, PKCS#5 value is based on the number of bytes to be removed
        int numPaddingBytes = data[data.length-1];

        // Make sure it was padded correctly
        int i=data.length-1;
        for (int count = 0 ; (i>0) && (count<numPaddingBytes) ; count++, i--)
        {
            if (data[i] != numPaddingBytes)
            {
                throw new Exception("The decrypted data was not padded correctly");
            }
        }

        // Now get the old data back
        byte [] originalData = new byte[data.length-numPaddingBytes];
        System.arraycopy(data, 0, originalData, 0, originalData.length);
        return originalData;
    }

    /**
     * Encrypt data using an AES working key in CBC mode with padding
     * @param clearData - The data to encrypt
     * @param workingKeyHandle - the AES key to use
     * @return The encrypted data ([IV + encryptedData] - where the IV is PREPENDED)
     */
    private byte[] encryptData(byte[] clearData, long workingKeyHandle) throws PKCS11Exception, KEzSignException
    {
        // Generate a random IV for every operation
        byte[] iv = generateRandomBytes(LEN_IV);

        // With CKM_AES_CBC_PAD the token adds the padding itself. The fresh IV is passed as the
        // mechanism parameter.
        CK_MECHANISM mech = new CK_MECHANISM( PKCS11Constants.CKM_AES_CBC_PAD, iv);

        m_pkcs11.C_EncryptInit(m_sessionId, mech, workingKeyHandle);

        // create the buffer to hold the encrypted data
        byte[] encryptedData = new byte[getPaddedSize(clearData.length)];
        // encDataSize is the number of bytes the token actually wrote, and it is used in place of
        // the buffer length.
        int encDataSize = m_pkcs11.C_Encrypt(
                m_sessionId,
                0,
                clearData,
                0,
                clearData.length,
                0,
                encryptedData,
                0,
                encryptedData.length);

        // Now concatenate the 2 byte arrays together
        byte[] newData = new byte[LEN_IV + encDataSize];
        // The output is the IV followed by the ciphertext. For example, 20 clear bytes give LEN_IV
        // + 32 bytes.
        System.arraycopy(iv, 0, newData, 0, LEN_IV);
        System.arraycopy(encryptedData, 0, newData, LEN_IV, encDataSize);

        return newData;
    }

    /**
     * Decrypt data using an AES working key
     * @param encryptedData - The data to decrypt (IV followed by the encrypted data)
     * @param workingKeyHandle - the AES key to use
     * @return The decrypted data
     */
    private byte[] decryptData(byte[] encryptedData, long workingKeyHandle) throws PKCS11Exception
    {
        // The IV is taken from the start of the input, and everything after LEN_IV is ciphertext.
        // Input shorter than LEN_IV throws NegativeArraySizeException below, which the public
        // decryptData wraps.
        byte[] iv = extractIV(encryptedData);

        // The token strips the padding on decryption, so the clear result can be up to one block
        // shorter than the ciphertext. The buffer is sized to the ciphertext and trimmed to the
        // returned length.
        CK_MECHANISM mech = new CK_MECHANISM( PKCS11Constants.CKM_AES_CBC_PAD, iv);
        m_pkcs11.C_DecryptInit(m_sessionId, mech, workingKeyHandle);

        // First remove the IV from the start of the message
        byte[] encDataNoIV = new byte[encryptedData.length-LEN_IV];
        System.arraycopy( encryptedData, LEN_IV, encDataNoIV, 0, encDataNoIV.length);

        // create the buffer to hold the decrypted data
        byte[] clearData = new byte[encryptedData.length-LEN_IV];

        // Decrypt.  The actual decrypted length is returned
        int size = m_pkcs11.C_Decrypt(m_sessionId, 0L, encDataNoIV, 0, encDataNoIV.length, 0L, clearData, 0, clearData.length);

        // Keep only the decrypted bytes
        return Arrays.copyOfRange(clearData, 0, size);
    }

    /**
     * Encrypts the data using the AES working key.
     * A IV is generated for every operation and once encrypted has the IV
     * pre-pended to the encrypted data so that the IV is always passed as part of the encryptedData
     * @param key - The working key object
     * @param clearData - The data to encrypt
     * @return The encrypted data
     */
    @Override @SuppressWarnings("all")
    public byte[] encryptData(KObject key, byte[] clearData) throws KEzSignException
    {
        try
        {
            // The session is checked before the key lookup, so a recovered session is used for
            // both the search and the encryption.
            checkSessionOk();
            long handle = getSecretKeyHandleFromLabel(key);
            return encryptData(clearData, handle);
        }
        catch(Exception ex)
        {
            throw new KEzSignException("PKCS#11 Token: There was an error encrypting the data. " + ex.getMessage());
        }
    }

    /**
     * Decrypts the data using the AES working key.  the encryptedData has the IV for CBC mode pre-pended to the encrypted data.
     * This function expects the IV to always be passed as part of the encryptedData
     * @param key - the working key object
     * @param encryptedData - the data to decrypt
     * @return the decrypted (clear) data
     */
    @Override @SuppressWarnings("all")
    public byte[] decryptData(KObject key, byte[] encryptedData) throws KEzSignException
    {
        try
        {
            checkSessionOk();
            long handle = getSecretKeyHandleFromLabel(key);
            return decryptData(encryptedData, handle);
        }
        catch(Exception ex)
        {
            throw new KEzSignException("PKCS#11 Token: There was an error decrypting the data. " + ex.getMessage());
        }
    }


}
