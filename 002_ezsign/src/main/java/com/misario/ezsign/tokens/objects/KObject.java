package com.misario.ezsign.tokens.objects;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Represents an object stored by a token.
 */
public class KObject {

    /**
     * The types of object that can be stored
     */
    public enum KObjectType { PUBLICKEY, PRIVATEKEY, CERTIFICATE, SECRETKEY, ECCPUBLICKEY, ECCPRIVATEKEY };

    /**
     * Defaults to PUBLICKEY, but every constructor overwrites it.
     */
    KObjectType         m_type = KObjectType.PUBLICKEY;
    //Time and date of when the obj was created
    private String      m_createTime;
    //The unique id of the obj
    String              m_objId;
    //Contents of the obj
    String              m_objData;

    /**
     * Set only by the curve-name constructor or from a five-field stored entry, and written out
     * only for ECC key types.
     */
    String              m_curveName;

    /**
     * -1 means the object was not built from a PKCS#11 handle. getFileContents does not write the
     * handle, so an object restored from file always has -1.
     */
    private long        m_p11Handle = -1;

    /**
     * Create a new storage object
     * @param id The object unique id
     * @param type The type of object
     * @param data The contents
     */
    public KObject(String id, KObjectType type, String data)
    {
        m_objId = id;
        m_type = type;
        m_objData = data;
        // The creation time is 14 digits at second precision in the default time zone.
        // getCreateTimeCal parses the same pattern.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();
        m_createTime = dateFormat.format(cal.getTime());
    }


    /**
     * For special cases such as AES keys that are stored as data:extraData
     * @param id
     * @param type
     * @param data
     * @param extraData
     */
    public KObject(String id, KObjectType type, String data, String extraData)
    {
        m_objId = id;
        m_type = type;
        // The two values are joined with ':', which is the form that getAesKeyData and
        // getAesKeySize split again.
        m_objData = data+":"+extraData;
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();
        m_createTime = dateFormat.format(cal.getTime());
    }

    /**
     * Created when fetching PKCS#11 objects from a P11 token
     * @param id
     * @param type
     * @param data
     * @param p11Handle
     */
    public KObject(String id, KObjectType type, String data, long p11Handle)
    {
        this(id, type, data);
        m_p11Handle = p11Handle;
    }

    /**
     * Constructor for P11 keys with a curve name
     * @param id
     * @param type
     * @param data
     * @param p11Handle
     * @param curveName
     */
    public KObject(String id, KObjectType type, String data, long p11Handle, String curveName)
    {
        this(id, type, data, p11Handle);
        m_curveName = curveName;
    }

    public void setObjectId(String newId)
    {
        m_objId = newId;
    }


    public long getP11Handle() { return m_p11Handle; }

    public String getCurveName() {
        return m_curveName;
    }

    /**
     * Gets the create time as a calendar object
     * @return Time and date of when the obj was created
     */
    public Calendar getCreateTimeCal() {
        try {
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // Returns null instead of throwing when the stored text does not match the pattern, as
            // with a bad entry read from file.
            cal.setTime(dateFormat.parse(m_createTime));
            return cal;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the data to be stored on the file system
     * @return The string contents to be stored
     */
    public String getFileContents()
    {
        //The contents of the object with , as delimiters
        String contents = m_createTime+","+m_objId+","+m_objData+","+m_type;
        // Only ECC keys get a fifth field, which the file constructor reads back as the curve
        // name.
        if (m_type == KObjectType.ECCPRIVATEKEY || m_type == KObjectType.ECCPUBLICKEY) {
            contents = contents+","+m_curveName;
        }
        return contents;
    }

    /**
     * Create a new object from the string contents stored on the file system.
     * Restores an object from a stored entry
     * @param fileData The file contents
     * @throws Exception When the data is corrupted or the object type is not supported.
     */
    public KObject(String fileData) throws Exception
    {
        // Fields are split on ',', so the id and data must not contain commas or the fields no
        // longer read back in place.
        String[] parts = fileData.split(",");

        //Check the data is valid
        if (parts.length < 4) {
            throw new Exception("Object data is corrupt");
        }
        m_createTime = parts[0];
        m_objId = parts[1];
        m_objData = parts[2];
        // An unknown type name throws IllegalArgumentException from valueOf, not the corrupt data
        // message.
        m_type = KObjectType.valueOf(parts[3]);
        //Only some objects carry a curve name
        if (parts.length > 4) {
            m_curveName = parts[4];
        }
    }

    /**
     * Returns the time the obj was created
     * @return Time and date of when the obj was created
     */
    public String createTime() { return m_createTime; }

    /**
     * Getter for the object type
     * @return The object type
     */
    public KObjectType type() { return m_type; }

    /**
     * Getter for the object id
     * @return The object id
     */
    public String objectId() { return m_objId; }

    /**
     * Getter for the object contents
     * @return The object data
     */
    public String data() { return m_objData; }

    /**
     * The key algorithm of this object as an internal id: 1 for RSA, 2 for ECC, and 0 for an
     * object that is not an asymmetric key.
     * @return The algorithm id
     */
    public int algorithm() {
        try {
            return KAlgorithmUtils.GetInternalIdFromKey(this);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the AES keys data contained within the stored string
     * @return The B64 AES key data
     * @throws KEzSignException When the string cannot be split
     */
    public String getAesKeyData() throws KEzSignException
    {
        String[] components = m_objData.split(":");
        //Check array size - will either be keydata:keysize or https://xxx:keydata:keysize
        if (components == null || components.length < 2) {
            throw new KEzSignException("The AES key data was not formatted correctly.  Unable to get key data");
        }
        //Key data given as a URL keeps its scheme prefix
        if (m_objData.startsWith("https://") && components.length > 2) {
            return components[0]+":"+components[1];
        }
        return components[0];
    }

    /**
     * Returns the AES key size contained within the stored string
     *
     * @return The key size of the AES key
     * @throws KEzSignException When the key size cannot be parsed from the object data
     */
    public int getAesKeySize() throws KEzSignException
    {
        String[] components = m_objData.replace("https://", "").split(":");
        //Check array size - will either be keydata:keysize or https://xxx:keydata:keysize
        if (components == null || components.length < 2) {
            throw new KEzSignException("The AES key data was not formatted correctly.  Unable to get key data");
        }
        try {
            // For keydata:256 this returns 256.
            return Integer.parseInt(components[1]);
        } catch (Exception e) {
            throw new KEzSignException("The AES key data was not formatted correctly.  Unable to get key size");
        }
    }

    /**
     * Gets the object data as a certificate object
     * @return An X509Certificate
     * @throws KEzSignException When the object is not a valid certificate
     */
    public X509Certificate getCertificate() throws KEzSignException
    {
        try {
            // This exception is caught below and rethrown with the conversion error text put in
            // front.
            if (m_type != KObject.KObjectType.CERTIFICATE) {
                throw new KEzSignException("Could not get certificate from object. Object is not a certificate");
            }
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] certBinData = KConvert.B64StringToBytes(m_objData);
            InputStream in = new ByteArrayInputStream(certBinData);
            return (X509Certificate)certFactory.generateCertificate(in);
        } catch (CertificateException certEx) {
            throw new KEzSignException("There was an error converting the stored object's data to a certificate. "+certEx.getMessage());
        } catch (Exception ex) {
            throw new KEzSignException("There was an error converting the stored object's data to a certificate. "+ex.getMessage());
        }
    }
}
