/*
 * Loads a Properties configuration, builds a map of named channels from numbered channel.N.*
 * entries, and routes signing, verification, certificate, key, random and encryption requests to
 * those channels. A channel is either symmetric or PKI. Every channel receives the same keystore
 * directory, Properties object and master password. Each public operation first resolves its
 * channel through getChannel, which checks the name, the enabled flag and the channel kind before
 * the caller casts it. Many operations then set a per-thread transaction and log around the
 * channel call, passing their own exception types through and wrapping any other failure in
 * KEzSignException. The channel map and keystore path are shared by all calls on an instance, and
 * channels must be loaded, by a loading constructor or by processProperties or reloadProperties,
 * before any operation can succeed. Reloading logs out and discards every existing channel before
 * building new ones.
 */
package com.misario.ezsign;

import com.misario.ezsign.channels.KChannel;
import com.misario.ezsign.channels.KPkiChannel;
import com.misario.ezsign.channels.KSymmetricChannel;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.trans.KTransThreadLocal;
import com.misario.ezsign.trans.KTransaction;
import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class KEzSign
{
    /**
     * Directory handed to every channel constructor. processProperties sets it from the
     * keyStoreDir property, or from the keyStoreDir system property when that one is non-empty,
     * and requires that the directory already exists.
     */
    String m_keyStorePath = "";

    /**
     * Keyed by the value of channel.N.name. Disabled channels are stored too, so that getChannel
     * can report them as disabled rather than unknown.
     */
    HashMap<String, KChannel> m_channels = new HashMap<String, KChannel>();

    String m_currentProperties = "";    //Keep track of this in case we are asked to reload the properties
    /**
     * Set only by the filename constructor and read only by reload(). The value given to
     * processProperties or reloadProperties is passed to the channels directly and not stored
     * here.
     */
    String m_masterPassword;

    /**
     * Used only as the number in the "Instance N: " prefix of log messages.
     */
    int m_instanceNum = 1;
    final String INSTANCE_STR = "Instance ";

    /**
     * this() runs first so that console logging is set up before the version is logged. The
     * filename and password are stored before loading, so reload() can later repeat the same load
     * even if this first load throws.
     */
    public KEzSign(String propertiesFilename, String masterPassword, int instanceNum) throws KEzSignException
    {
        this();

        KSigLog.LogEvent("EzSign version: " + KEzSignVersion.Get());

        m_currentProperties = propertiesFilename;
        m_masterPassword = masterPassword;
        m_instanceNum = instanceNum;

        loadPropertiesFromFile(propertiesFilename, masterPassword);
    }

    /**
     * Runs the file load and the channel setup as one step. A KEzSignException from either one
     * passes through unchanged. Any other exception is logged and rethrown as a KEzSignException
     * that carries only the original message.
     */
    private void loadPropertiesFromFile(String propertiesFilename, String masterPassword) throws KEzSignException
    {
        try {
            Properties props = loadProperties(propertiesFilename);
            processProperties(props, masterPassword);
            return;
        } catch(KEzSignException signEx) {
            throw signEx;
        } catch(Exception ex) {
            KSigLog.LogError(ex.getMessage());
            throw new KEzSignException(ex.getMessage());
        }
    }

    /**
     * Sets the log output to console on, file off, with no file name. The channel map stays empty,
     * so every channel operation fails with the "does not exist" error until processProperties or
     * reloadProperties loads channels.
     */
    public KEzSign()
    {
        KSigLog.setLogOutput(true, false, "");
    }

    /**
     * m_currentProperties stays "" and m_masterPassword stays null here. A later reload()
     * therefore reaches loadProperties with an empty name and throws the empty-filename error.
     */
    public KEzSign(Properties props, String masterPassword, int instanceNum) throws KEzSignException
    {
        this();

        m_instanceNum = instanceNum;

        processProperties(props, masterPassword);
    }

    /**
     * Only reads the file into a new Properties object and does not touch the channel map. A null
     * or empty name and a path that does not exist each get their own message before any stream is
     * opened.
     */
    public Properties loadProperties(String propertiesFilename) throws KEzSignException
    {
        KSigLog.LogDebug(INSTANCE_STR + m_instanceNum + ": Loading properties file: " + propertiesFilename);

        if ((propertiesFilename == null) || (propertiesFilename.length() == 0)) {
            throw new KEzSignException("The file to the properties file provided was empty or null.  Could not load properties.");
        }

        File f = new File(propertiesFilename);
        if (!f.exists()) {
            throw new KEzSignException("The properties file: " + propertiesFilename + " does not exist!  Could not load properties.");
        }

        Properties props = null;
        FileInputStream is = null;
        try {
            props = new Properties();
            is = new FileInputStream(propertiesFilename);
            props.load(is);
        } catch(Exception ex) {
            // Any read or parse failure becomes a KEzSignException naming the file. A file removed
            // between the exists check and the open also ends up here.
            throw new KEzSignException("There was an error loading the properties file: " + propertiesFilename + " " + ex.getMessage());
        } finally {
            // The stream is closed whether or not load succeeded, and an error from close is
            // ignored so that it cannot replace the load error or the result.
            try {
                if (is != null) {
                    is.close();
                }
            } catch(Exception e) {}
        }

        return props;
    }

    /**
     * Called before any new channels are built, so that old channel sessions are not left open. If
     * one logout throws, the loop stops and the channels after it in the map are not logged out.
     * The finally block still empties the map in that case.
     */
    private void clearSettings()
    {
        try {
            // Each channel is logged out before the map is cleared, so a reload does not leave
            // open sessions behind.
            if ((m_channels != null) && (m_channels.size() > 0)) {
                for (Map.Entry<String, KChannel> pair : m_channels.entrySet()) {
                    KChannel ch = pair.getValue();
                    ch.logout();
                }
            }
        } catch(Exception e) {
            //Swallow any errors raised while logging out
        } finally {
            m_channels.clear();
        }
    }

    /**
     * clearSettings runs here and again at the start of processProperties, and the second call
     * finds an empty map. The file name and password given here are not stored, so a later
     * reload() goes back to the values saved by the filename constructor.
     */
    public void reloadProperties(String propertiesFile, String masterPassword) throws KEzSignException
    {
        clearSettings();

        loadPropertiesFromFile(propertiesFile, masterPassword);
    }

    /**
     * Repeats the load from the file and password saved by the filename constructor, logging out
     * and rebuilding every channel.
     */
    public void reload() throws KEzSignException
    {
        reloadProperties(m_currentProperties, m_masterPassword);
    }

    /**
     * log.level must be an integer, for example "3" leads to setLogLevel(3), and its range is not
     * checked here. If the value is missing or empty, the current level is left unchanged. A value
     * that is not a number, such as "debug", sets KSigLog.LOGLEVEL_ALL_DEBUG instead.
     */
    private void processLoggingProperties(Properties props)
    {
        String logLevelStr = props.getProperty("log.level");
        if ((logLevelStr == null) || (logLevelStr.length() == 0)) {
            KSigLog.LogDebug("The log.level setting was not specified.  Defaulting to log4j2 configuration");
            return;
        }

        try {
            int logLevel = Integer.parseInt(logLevelStr);
            KSigLog.setLogLevel(logLevel);
        } catch(Exception e) {
            KSigLog.LogWarning("The log.level setting could not be parsed to a number.  Defaulting to debug level (4)");
            KSigLog.setLogLevel(KSigLog.LOGLEVEL_ALL_DEBUG);
        }
    }

    /**
     * Steps run in this order: clear old channels, resolve and check the keystore directory, apply
     * log.level, then create channels. Any exception, including this method's own
     * KEzSignException, is rethrown with the "There was an error initialising: " prefix. Channels
     * created before a failure stay in the map, so channel 3 throwing leaves channels 1 and 2
     * usable.
     */
    public void processProperties(Properties props, String masterPassword) throws KEzSignException
    {
        try {
            // Clearing first means that calling this method directly on a live instance also logs
            // out and drops the channels it already had.
            clearSettings();    //Clear out anything that might have been there previously

            java.nio.file.Path p;

            m_keyStorePath = props.getProperty("keyStoreDir");

            //The keyStorePath can ALSO be provided as a system property overriding anything contained in the properties
            String overrideKeyStorePath = System.getProperty("keyStoreDir");

            //Check if anything is available - we don't create this folder automatically
            if (((m_keyStorePath == null) || (m_keyStorePath.isEmpty())) && ((overrideKeyStorePath == null) || (overrideKeyStorePath.isEmpty()))) {
                throw new KEzSignException("The value provided for keyStoreDir is empty.  This must contain a directory location where key and certificate objects will be stored.");
            }

            // The system property replaces the file value only when it is non-empty. An empty
            // system property falls back to the keyStoreDir value from the properties.
            if ((overrideKeyStorePath != null) && (!overrideKeyStorePath.isEmpty())) {  //Use the one from the system property
                m_keyStorePath = overrideKeyStorePath;
                KSigLog.LogEvent(INSTANCE_STR + m_instanceNum + ": keyStoreDir overridden by a system property.  New value: " + overrideKeyStorePath);
            }

            // The KEzSignException for a missing directory is thrown inside this try, so the catch
            // below replaces it. Both a missing directory and a malformed path therefore reach the
            // caller as the "is not a valid path" message.
            try {
                //Fail if the location does not exist
                p = Paths.get(m_keyStorePath);
                if (!Files.exists(p)) {
                    throw new KEzSignException("The value for keyStorePath (" + m_keyStorePath + ") does not refer to an existing location.  This directory must be created in advance.");
                }
            } catch(Exception ex1) {
                throw new KEzSignException("The value provided for keyStoreDir: " + m_keyStorePath + " is not a valid path.");
            }

            //Set the log level, if present
            processLoggingProperties(props);

            //Now work through the channel configs
            String channelName = "";
            // Channel numbers start at 1 and are read in sequence. Scanning stops at the first
            // number whose name is missing or empty, so with channel.1 and channel.3 defined but
            // no channel.2, only channel.1 is loaded.
            int channelNum = 1;
            boolean processingChannels = true;
            while (processingChannels) {
                channelName = props.getProperty("channel." + channelNum + ".name") ;
                if ((channelName == null) || (channelName.length() == 0)) {
                    processingChannels = false;
                    continue;
                }

                //Check that we don't have it in our hashmap yet.
                if (!m_channels.containsKey(channelName)) {

                    KChannel newChan;

                    // Only a type of "SYM", in any letter case, makes a symmetric channel. A
                    // missing type or any other value, for example "AES", makes a PKI channel.
                    String channelType = props.getProperty("channel." + channelNum + ".type") ;
                    if ((channelType != null) && (channelType.compareToIgnoreCase("SYM") == 0)) {
                        newChan = new KSymmetricChannel(m_keyStorePath, channelName, channelNum, props, masterPassword);
                    } else {
                        newChan = new KPkiChannel(m_keyStorePath, channelName, channelNum, props, masterPassword);
                    }

                    // Enabled and disabled channels are both put in the map, and the flag only
                    // chooses the log message. Disabled channels are refused later, when
                    // getChannel looks them up.
                    if (newChan.isEnabled()) {
                        KSigLog.LogEvent(INSTANCE_STR + m_instanceNum + ": Adding channel " + channelName );
                    } else {
                        KSigLog.LogEvent(INSTANCE_STR + m_instanceNum + ": Channel " + channelName + " is disabled" );
                    }
                    m_channels.put(channelName, newChan);

                } else {
                    // The first channel defined under a name is kept and any later one with the
                    // same name is skipped. channelNum still advances below, so scanning goes on
                    // past the duplicate.
                    KSigLog.LogEvent(INSTANCE_STR + m_instanceNum + ": Channel with name " + channelName + " already exists.  Ignoring duplicate." );
                }

                channelNum++;
            }

        } catch(Exception ex) {
            throw new KEzSignException("There was an error initialising: " + ex.getMessage());
        }
    }

    /**
     * Returns the names of all loaded channels, disabled ones included, as a raw list of Strings
     * in the map's iteration order, which is unspecified for a HashMap.
     */
    public ArrayList getAllChannels()
    {
        ArrayList channels = new ArrayList();

        Iterator it = m_channels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            channels.add(pair.getKey());
        }

        return channels;
    }

    /**
     * Checks run in this order: empty name, unknown name, disabled channel, then channel kind.
     * TYPE_ANY skips the kind check, TYPE_PKI requires a KPkiChannel, and TYPE_SYM requires a
     * KSymmetricChannel. Any other expectedType value passes unchecked. methodName appears only in
     * the kind error message. Callers rely on the kind check so that their cast to KPkiChannel or
     * KSymmetricChannel succeeds.
     */
    public KChannel getChannel(String channelName, int expectedType, String methodName) throws KEzSignException
    {
        if ((channelName == null) || (channelName.length() == 0)) {
            throw new KEzSignException("The supplied channel name was empty.");
        }

        KChannel channel = null;

        if (!m_channels.containsKey(channelName)) {
            throw new KEzSignException("The requested channel name of " + channelName + " does not exist or has been disabled.  Check the configuration being used is correct or create/enable the channel.");
        }
        channel = m_channels.get(channelName);

        if (!channel.isEnabled()) {
            throw new KEzSignException("The requested channel " + channelName + " is disabled.  Set enabled=true in the properties to use this channel.");
        }

        if (channel == null) {
            throw new KEzSignException("There was an error obtaining the channel for  " + channelName + ".  The channel was null.");
        }

        // Example: asking for a PKI operation on a channel configured with type SYM throws here,
        // naming the channel and the operation, before any cast happens.
        if (expectedType != com.misario.ezsign.channels.KChannel.TYPE_ANY) {
            if (expectedType == com.misario.ezsign.channels.KChannel.TYPE_PKI) {
                if (!(channel instanceof com.misario.ezsign.channels.KPkiChannel)) {
                    throw new KEzSignException("Channel " + channelName + " is not a PKI channel. " + methodName + " cannot be called on this channel type");
                }
            } else if (expectedType == com.misario.ezsign.channels.KChannel.TYPE_SYM) {
                if (!(channel instanceof com.misario.ezsign.channels.KSymmetricChannel)) {
                    throw new KEzSignException("Channel " + channelName + " is not a Symmetric channel. " + methodName + " cannot be called on this channel type");
                }
            }
        }

        return channel;
    }

    /**
     * Pattern shared by most wrappers below: a KEzSignException from the lookup or from the
     * channel is rethrown as is, and any other exception is wrapped with a message for the
     * operation.
     */
    public EzKeyPair generateKeyPair(String channelName) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Generate Key Pair");
            return channel.generateKeyPair();
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error generating the key pair.  " + otherEx.getMessage());
        }
    }

    /**
     * Returns the result of generateCSRAndKeyPair, which holds both the new key pair and the CSR.
     * The requested DN and the subject alternative names are passed through unchanged.
     */
    public EzKeyPairAndCsr generateKeyPairAndCsr(String channelName, String requestedDn, List<String> sans) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Generate Key Pair and CSR");
            return channel.generateCSRAndKeyPair(requestedDn, sans);
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error generating the CSR.  " + otherEx.getMessage());
        }
    }

    /**
     * Produces the CSR as a String from the requested DN alone. The two overloads below add
     * subject alternative names or a key size.
     */
    public String generateCsr(String channelName, String requestedDn) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Generate CSR");
            return channel.generateCSR(requestedDn);
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error generating the CSR.  " + otherEx.getMessage());
        }
    }

    public String generateCsr(String channelName, String requestedDn, List<String> sans) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Generate CSR");
            return channel.generateCSR(requestedDn, sans);
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error generating the CSR.  " + otherEx.getMessage());
        }
    }

    /**
     * The channel method takes the key size first and the DN second, the reverse of this method's
     * parameter order.
     */
    public String generateCsr(String channelName, String requestedDn, int keySize) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Generate CSR");
            return channel.generateCSR(keySize, requestedDn);
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error generating the CSR.  " + otherEx.getMessage());
        }
    }

    /**
     * Hands an already parsed certificate to the PKI channel's store. Nothing is returned.
     */
    public void importCertificate(String channelName, X509Certificate cert) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Import Certificate");
            channel.importCertificate(cert);
            return;
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error importing the certificate.  " + otherEx.getMessage());
        }
    }

    /**
     * CertificateFactory for X.509 reads one certificate from the stream, in binary DER or Base64
     * PEM form. Any read or parse error becomes a KEzSignException naming the file, and the stream
     * is closed in finally with close errors ignored.
     */
    private X509Certificate loadCertFromFile(String filename) throws KEzSignException
    {
        FileInputStream is = null;
        try {
            is = new FileInputStream(new File(filename));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate)cf.generateCertificate(is);
        } catch(Exception e) {
            throw new KEzSignException("There was an error loading the certificate from the file " + filename + " " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch(Exception e) {}
            }
        }
    }

    /**
     * The filename is validated and the certificate parsed before the channel lookup, so a bad
     * file is reported even when the channel name is wrong. The parsed certificate is returned so
     * the caller can use it further, for example with setAsSigningCertificate.
     */
    public X509Certificate importCertificate(String channelName, String certFilename) throws KEzSignException
    {
        try {
            KPkiChannel channel;

            if ((certFilename == null) || (certFilename.length() == 0)) {
                throw new KEzSignException("The certificate filename is empty.  Could not load certificate");
            }

            Path certPath = Paths.get(certFilename);
            if (!Files.exists(certPath)) {
                throw new KEzSignException("The certificate filename: " + certFilename + " does not exist.  Could not load certificate");
            }

            X509Certificate cert = loadCertFromFile(certFilename);

            channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Import Certificate");
            channel.importCertificate(cert);
            return cert;
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error importing the certificate.  " + otherEx.getMessage());
        }
    }

    /**
     * Passes a null alias. How the channel treats that is decided in KPkiChannel.getPkcs12.
     */
    public String getPkcs12(String channelName, String password) throws KEzSignException
    {
        return getPkcs12(channelName, password, null);
    }

    /**
     * Unlike most wrappers, there is no try block here. Exceptions from the lookup or from the
     * channel reach the caller exactly as thrown.
     */
    public String getPkcs12(String channelName, String password, String alias) throws KEzSignException
    {
        KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Get PKCS12");
        return channel.getPkcs12(password, alias);
    }

    /**
     * The event is logged before the lookup, so it appears even if the channel name turns out to
     * be unknown or not a PKI channel.
     */
    public void deleteEverythingFromStore(String channelName) throws KEzSignException
    {
        KSigLog.LogEvent("Deleting everything from the keystore for channel: " + channelName);

        KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Delete Everything From Store");
        channel.deleteEverythingFromStore();
    }

    /**
     * Returns the list that the PKI channel's getAllCerts produces.
     */
    public ArrayList<X509Certificate> getAllCertificates(String channelName) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Get All Certificates");
            return channel.getAllCerts();
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error obtaining the certificates.  " + otherEx.getMessage());
        }
    }

    /**
     * Uses TYPE_ANY, so it works for both symmetric and PKI channels.
     */
    public ArrayList<KObject> getAllObjects(String channelName) throws KEzSignException
    {
        try {
            KChannel channel = getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_ANY, "Get All Objects");
            return channel.getAllObjects();
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error obtaining the objects.  " + otherEx.getMessage());
        }
    }

    /**
     * The channel's array from getCertsToInclude(true) is copied into a new, modifiable ArrayList.
     * Unexpected failures here are wrapped as KPathException rather than KEzSignException.
     */
    public ArrayList getSigningCertPath(String channelName) throws KPathException, KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Get Signing Certificate Path");
            X509Certificate[] certs = channel.getCertsToInclude(true);
            return new ArrayList<>(Arrays.asList(certs));
        } catch(KPathException pathEx) {
            throw pathEx;  //rethrow
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KPathException("There was an error obtaining the signing certificate path.  " + otherEx.getMessage());
        }
    }

    /**
     * Returns the channel's answer unchanged.
     */
    public boolean certHasAssociatedKey(String channelName, X509Certificate cert) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Certificate has associated Key");
            if (!channel.certHasAssociatedKey(cert)) {
                return false;
            }
            return true;
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error checking if the certificate has an associated key.  " + otherEx.getMessage());
        }
    }

    /**
     * Non-KEzSignException failures are rethrown with the certificate's subject DN and the channel
     * name. The original exception's message is not included.
     */
    public void setAsSigningCertificate(String channelName, X509Certificate cert) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Set as signing certificate");
            channel.setAsSigningCertificate(cert);
            return;
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error setting certificate with DN: " + cert.getSubjectDN().getName() + " as the signing certificate for channel " + channelName);
        }
    }

    /**
     * Keeps only the certificates for which certHasAssociatedKey is true, calling it once per
     * certificate and keeping the order of getAllCerts. Example: three stored certificates, one of
     * which has its key, give a one-element list.
     */
    public ArrayList getAvailableSigningCertificates(String channelName) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Get Available Signing Certificates");
            ArrayList allCerts = channel.getAllCerts();
            ArrayList availableSigningCerts = new ArrayList();
            for (int i=0; i<allCerts.size();i++) {
                X509Certificate c = (X509Certificate)allCerts.get(i);
                if (channel.certHasAssociatedKey(c)) {
                    availableSigningCerts.add(c);
                }
            }
            return availableSigningCerts;
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error obtaining the available signing certificates.  " + otherEx.getMessage());
        }
    }

    /**
     * Symmetric-only lookup. The key list from the channel is returned without a wrapper, so
     * channel exceptions propagate as thrown.
     */
    public ArrayList getAvailableAesKeys(String channelName) throws KEzSignException
    {
        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_SYM, "Get Available AES Keys");
        return channel.getAllAesKeys();
    }


    /**
     * Removes the AES key stored under the given label in the symmetric channel. Errors propagate
     * unwrapped.
     */
    public void deleteAesKey(String channelName, String label) throws KEzSignException
    {
        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_SYM, "Delete AES Key");
        channel.deleteAesKey(label);
    }

    /**
     * Returns whatever identifier the PKI channel computes for the certificate.
     */
    public String getCertificateId(String channelName, X509Certificate cert) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Get Certificate Id");
            return channel.getCertificateId(cert);
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error obtaining the certificate ID.  " + otherEx.getMessage());
        }
    }

    /**
     * Keeps any associated keys and removes only the certificate.
     */
    public void deleteCert(String channelName, X509Certificate certToDelete) throws KEzSignException
    {
        deleteCert(channelName, certToDelete, false);
    }

    /**
     * Sets a transaction with an empty transaction id so that the log lines below carry the
     * channel. The log message reads certToDelete before the lookup, so a null certificate fails
     * with a NullPointerException that is wrapped below. The serial number is logged in hex, for
     * example 255 becomes "ff".
     */
    public void deleteCert(String channelName, X509Certificate certToDelete, boolean alsoDeleteKeys) throws KEzSignException
    {
        try {
            KTransThreadLocal.SetTransId(new KTransaction(channelName, ""));

            KSigLog.LogEvent("Deleting certificate with Subject DN: " + certToDelete.getSubjectDN().getName() + " Issuer DN: " + certToDelete.getIssuerDN().getName() + "Serial Number: " + certToDelete.getSerialNumber().toString(16) + " from channel " + channelName + "...");

            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Delete Certificate");
            channel.deleteCertificate(certToDelete, alsoDeleteKeys);

            KSigLog.LogEvent("Certificate deleted OK");

        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error deleting the certificate.  " + otherEx.getMessage());
        }
    }

    /**
     * Goes straight to static KSigLog methods and is not stored on this instance.
     */
    public void setLogLevel(int level)
    {
        KSigLog.setLogLevel(level);
    }

    /**
     * Same static KSigLog call that the no-argument constructor makes with console true, file
     * false and an empty filename.
     */
    public void setLogLocation(boolean toConsole, boolean toFile, String filename)
    {
        KSigLog.setLogOutput(toConsole, toFile, filename);
    }

    /**
     * The channel lookup runs before the transaction is set, so a lookup failure leaves the
     * thread's previous transaction in place. isDigest tells the channel whether dataToSign is
     * already a digest. The signature is logged in Base64 before it is returned.
     */
    public byte[] signData(String transId, String channelName, byte[] dataToSign, boolean isDigest) throws KSigningException, KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Sign Data");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Signing data...");
            byte[] signature = channel.signData(dataToSign, isDigest);
            KSigLog.LogEvent("Returning signature: " + KConvert.ToBase64String(signature));
            return signature;
        } catch(KSigningException signingEx) {
            throw signingEx;  //rethrow
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error signing.  " + otherEx.getMessage());
        }
    }

    /**
     * Same flow as the four-argument overload, but the caller chooses the private key object and
     * the signatureHash value, and both are passed to the channel unchanged.
     */
    public byte[] signData(String transId, String channelName, byte[] dataToSign, boolean isDigest, KObject privateKey, int signatureHash) throws KSigningException, KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Sign Data");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Signing data...");
            byte[] signature = channel.signData(dataToSign, isDigest, privateKey, signatureHash);
            KSigLog.LogEvent("Returning signature: " + KConvert.ToBase64String(signature));
            return signature;
        } catch(KSigningException signingEx) {
            throw signingEx;  //rethrow
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error signing.  " + otherEx.getMessage());
        }
    }

    /**
     * The channel builds and checks the path from the end-entity certificate plus the extra
     * certificates, and returns that path. Path, lookup and other failures keep their own
     * exception types, and only unexpected exceptions are wrapped.
     */
    public ArrayList<X509Certificate> verifyPath(String transId, String channelName, X509Certificate eeCert, X509Certificate[] otherCerts) throws KPathException, KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Path");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Verifying path for: " + eeCert.getSubjectDN().toString());
            ArrayList<X509Certificate> certPath = channel.verifyPath(eeCert, otherCerts);
            KSigLog.LogEvent("Verified path OK");
            return certPath;
        } catch(KPathException pathEx) {
            throw pathEx;  //rethrow
        } catch(KEzSignException signEx) {
            throw signEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error verifying the path. " + otherEx.getMessage());
        }
    }

    /**
     * Same inputs as verifyPath, but the channel's revocation check result is returned.
     * KRevocationException is passed through alongside the path and lookup exceptions.
     */
    public ArrayList<X509Certificate> checkRevocation(String transId, String channelName, X509Certificate eeCert, X509Certificate[] otherCerts) throws KPathException, KEzSignException, KRevocationException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Check Revocation");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Performing revocation check for: " + eeCert.getSubjectDN().toString());
            ArrayList<X509Certificate> certPath = channel.checkRevocation(eeCert, otherCerts);
            KSigLog.LogEvent("Revocation check OK");
            return certPath;
        } catch(KPathException pathEx) {
            throw pathEx;  //rethrow
        } catch(KEzSignException signEx) {
            throw signEx;  //rethrow
        } catch(KRevocationException revEx) {
            throw revEx;
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error checking the revocation. " + otherEx.getMessage());
        }
    }

    /**
     * Here the channel derives the path from the signature bytes alone, and no certificates are
     * supplied by the caller.
     */
    public ArrayList<X509Certificate> verifyPath(String transId, String channelName, byte[] signature) throws KPathException, KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Path");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Verifying path for signature: " + KConvert.ToBase64String(signature)) ;
            ArrayList<X509Certificate> certPath = channel.verifyPath(signature);
            KSigLog.LogEvent("Verified path OK");
            return certPath;
        } catch(KPathException pathEx) {
            throw pathEx;  //rethrow
        } catch(KEzSignException signEx) {
            throw signEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error verifying the path. " + otherEx.getMessage());
        }
    }

    /**
     * KVerificationException, KPathException, KRevocationException and KEzSignException are all
     * rethrown as they are, so callers can tell which stage failed. Only other exceptions are
     * wrapped.
     */
    public void verifySignature(String transId, String channelName, byte[] signature, byte[] contentBytes, boolean dataIsDigest) throws KVerificationException, KPathException, KRevocationException, KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Signature");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Verifying signature: " + KConvert.ToBase64String(signature)) ;
            channel.verifySignature(signature, contentBytes, dataIsDigest);
            KSigLog.LogEvent("Verified signature OK");
            return;
        } catch(KVerificationException veriEx) {
            throw veriEx;  //rethrow
        } catch(KPathException pathEx) {
            throw pathEx;  //rethrow
        } catch(KRevocationException revEx) {
            throw revEx;  //rethrow
        } catch(KEzSignException signEx) {
            throw signEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error verifying the signature.  " + otherEx.getMessage());
        }
    }


    /**
     * Like verifySignature, but the signer certificate and the extra certificates are given by the
     * caller and passed to the channel's verifyRawSignature.
     */
    public void verifyRawSignature(String transId, String channelName, byte[] signature, byte[] contentBytes, boolean dataIsDigest, X509Certificate signerCert, X509Certificate[] otherCerts) throws KVerificationException, KPathException, KRevocationException, KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Signature");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Verifying signature: " + KConvert.ToBase64String(signature)) ;
            channel.verifyRawSignature(signature, contentBytes, dataIsDigest, signerCert, otherCerts);
            KSigLog.LogEvent("Verified signature OK");
            return;
        } catch(KVerificationException veriEx) {
            throw veriEx;  //rethrow
        } catch(KPathException pathEx) {
            throw pathEx;  //rethrow
        } catch(KRevocationException revEx) {
            throw revEx;  //rethrow
        } catch(KEzSignException signEx) {
            throw signEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error verifying the signature.  " + otherEx.getMessage());
        }
    }

    /**
     * Uses TYPE_ANY, so either kind of channel can supply random bytes. numBytes is passed to the
     * channel unchanged and is not checked here.
     */
    public byte[] generateRandom(String transId, String channelName, int numBytes) throws KEzSignException
    {
        try {
            KChannel channel = getChannel(channelName, KChannel.TYPE_ANY, "Generate Random");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Generating " + numBytes + " random bytes");
            byte[] randomBytes = channel.generateRandom(numBytes);
            KSigLog.LogEvent("Generated " + numBytes + " random bytes OK");
            return randomBytes;
        } catch(KEzSignException ex) {
            throw ex;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error generating the random bytes.  " + otherEx.getMessage());
        }
    }

    public void verifySignature(String transId, String channelName, byte[] signature, byte[] contentBytes, boolean dataIsDigest, boolean bypassRevocationCheck, boolean bypassPathBuild) throws KVerificationException, KPathException, KRevocationException, KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Signature");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Verifying signature: " + KConvert.ToBase64String(signature)) ;
            // The flags are set on the shared channel object for this call only.
            channel.setBypassRevocationCheck(bypassRevocationCheck);
            channel.setBypassPathBuild(bypassPathBuild);
            // The finally block resets both flags to false even when verification throws, so a
            // failed call does not leave bypassing switched on for later verifications on this
            // channel.
            try {
                channel.verifySignature(signature, contentBytes, dataIsDigest);
            } finally {
                channel.setBypassRevocationCheck(false);
                channel.setBypassPathBuild(false);
            }
            KSigLog.LogEvent("Verified signature OK");
            return;
        } catch(KVerificationException veriEx) {
            throw veriEx;  //rethrow
        } catch(KPathException pathEx) {
            throw pathEx;  //rethrow
        } catch(KRevocationException revEx) {
            throw revEx;
        } catch(KEzSignException signEx) {
            throw signEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error verifying the signature.  " + otherEx.getMessage());
        }
    }

    /**
     * Same flag handling as the seven-argument verifySignature, applied to raw verification with a
     * caller-supplied signer certificate and extra certificates.
     */
    public void verifyRawSignature(String transId, String channelName, byte[] signature, byte[] contentBytes, boolean dataIsDigest, boolean bypassRevocationCheck, boolean bypassPathBuild, X509Certificate signerCert, X509Certificate[] otherCerts) throws KVerificationException, KPathException, KRevocationException, KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Signature");
            KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

            KSigLog.LogEvent("Verifying signature: " + KConvert.ToBase64String(signature)) ;
            channel.setBypassRevocationCheck(bypassRevocationCheck);
            channel.setBypassPathBuild(bypassPathBuild);
            try {
                channel.verifyRawSignature(signature, contentBytes, dataIsDigest, signerCert, otherCerts);
            } finally {
                channel.setBypassRevocationCheck(false);
                channel.setBypassPathBuild(false);
            }
            KSigLog.LogEvent("Verified signature OK");
            return;
        } catch(KVerificationException veriEx) {
            throw veriEx;  //rethrow
        } catch(KPathException pathEx) {
            throw pathEx;  //rethrow
        } catch(KRevocationException revEx) {
            throw revEx;  //rethrow
        } catch(KEzSignException signEx) {
            throw signEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error verifying the signature.  " + otherEx.getMessage());
        }
    }

    /**
     * The label and key size are checked before the channel lookup. Only 128, 192 or 256 are
     * accepted, so 512 is rejected here. The lookup sits outside the try, so its KEzSignException
     * reaches the caller unchanged, while channel errors are rewrapped with only their message.
     */
    public void generateAesKey(String channelName, int keySize, String keyLabel) throws KEzSignException
    {
        if ((keyLabel == null) || (keyLabel.isEmpty())) {
            throw new KEzSignException("Key label cannot be empty when generating an AES key.  Please specify a label for the key");
        }

        if ((keySize != 128) && (keySize != 192) && (keySize != 256)) {
            throw new KEzSignException("Key size can only be either 128, 192 or 256.  Value passed was: " + keySize);
        }

        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_SYM, "Generate AES Key");
        try {
            KSigLog.LogEvent("Generating key with label " + keyLabel);
            channel.generateAESKey(keySize, keyLabel);
            KSigLog.LogEvent("Generated key OK");
        } catch(Exception e) {
            throw new KEzSignException(e.getMessage());
        }

    }

    /**
     * There is no wrapper: KEncipherException from the channel and KEzSignException from the
     * lookup reach the caller as thrown. keyLabel chooses the stored AES key.
     */
    public byte[] encryptData(String transId, String channelName, String keyLabel, byte[] clearData) throws KEncipherException, KEzSignException
    {
        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_SYM, "Encrypt Data");
        KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

        byte[] encData = channel.encryptData(keyLabel, clearData);
        KSigLog.LogEvent("Data Encrypted OK");
        return encData;
    }

    /**
     * Mirrors encryptData: the same lookup and transaction setup, then the channel decrypts with
     * the key stored under keyLabel.
     */
    public byte[] decryptData(String transId, String channelName, String keyLabel, byte[] encData) throws KEncipherException, KEzSignException
    {
        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_SYM, "Encrypt Data");
        KTransThreadLocal.SetTransId(new KTransaction(channelName, transId));

        byte[] clearData = channel.decryptData(keyLabel, encData);
        KSigLog.LogEvent("Data Decrypted OK");
        return clearData;
    }

    /**
     * Lookup failures and token failures both gain the "Password verification failed." prefix, so
     * an unknown or disabled channel is also reported as a failed password check.
     */
    public void checkTokenPassword(String channelName, String password) throws KEzSignException
    {
        try {
            KChannel channel = getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_ANY, "Check Token Password");
            channel.checkTokenPassword(password);
            return;
        } catch(KEzSignException ex) {
            throw new KEzSignException("Password verification failed. " + ex.getMessage());
        } catch(KTokenException e) {
            throw new KEzSignException("Password verification failed. " + e.getMessage());
        }
    }

    /**
     * Asks the PKI channel to re-protect all of its objects under newPassword, logging before and
     * after the call.
     */
    public void translateObjects(String channelName, String newPassword) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Translate Objects");
            KSigLog.LogEvent("Translating all objects in channel " + channelName + " to protection under a new token password");
            channel.translate(newPassword);
            KSigLog.LogEvent("All objects in channel " + channelName + " translated OK");
        } catch(KEzSignException ezEx) {
            throw ezEx;  //rethrow
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error translating the channels objects under a new password.  " + otherEx.getMessage());
        }
    }

    /**
     * A single catch wraps every exception, including the lookup's own KEzSignException, adding
     * the channel name and the HSM import text in front of the original message.
     */
    public void importExistingHsmObjects(String channelName) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Import Existing HSM Objects");
            KSigLog.LogEvent("Importing all existing keys and certificates from the HSM into channel " + channelName + ". Note that verification failures may be reported during this process.  This is expected and part of the import process");
            channel.importExistingObjectsFromHSM();
            KSigLog.LogEvent("All keys and certificates from the HSM imported OK");
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error importing existing keys and certificates from the HSM into channel " + channelName + " "  + otherEx.getMessage());
        }
    }

    /**
     * Returns the private key object that the channel finds for the certificate. It is a KObject,
     * the type that the six-argument signData accepts as privateKey. Every failure, lookup errors
     * included, is wrapped with the certificate's common name.
     */
    public KObject importHsmPrivateKeyForCert(String channelName, X509Certificate cert) throws KEzSignException
    {
        try {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, com.misario.ezsign.channels.KChannel.TYPE_PKI, "Import HSM Private Key");
            KSigLog.LogEvent("Obtaining existing keys and certificates from the HSM for channel " + channelName + ". Note that verification failures may be reported during this process. This is expected and part of the process");
            KObject privateKeyObj = channel.getPrivateKeyForCert(cert);
            KSigLog.LogEvent("Located private key from the HSM for the provided certificate OK");
            return privateKeyObj;
        } catch(Exception otherEx) {
            throw new KEzSignException("There was an error importing the private key for certificate " + KCertUtils.GetCommonName(cert) + ". " + otherEx.getMessage());
        }
    }
}
