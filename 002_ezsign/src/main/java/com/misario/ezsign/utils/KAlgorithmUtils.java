/*
 * Translates between three ways of naming signing algorithms: small int IDs (families 1 to 99,
 * hashes 100 to 199), text names such as "SHA-256" or "SHA256WITHRSA", and ASN.1 object
 * identifiers wrapped in Bouncy Castle AlgorithmIdentifier objects. A static initializer fills
 * five lookup tables once, and every method afterwards only reads them, often chaining two lookups
 * such as ID to name to OID. Combined names are built and split around the text "WITH", and the
 * certificate helpers use that split on a signature OID's name to choose RSA or ECDSA handling.
 * Unknown names and IDs mostly raise NoSuchAlgorithmException, while failures to decode a
 * certificate or key become KEzSignException.
 */
package com.misario.ezsign.utils;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.tokens.objects.KObject;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcECContentVerifierProviderBuilder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

public class KAlgorithmUtils {
    /**
     * The five tables are written only in the static block below and are only read by the methods,
     * so they can be shared without further setup. The name-keyed tables match exact strings, so
     * case and spacing must be handled by each caller.
     */
    private static HashMap<ASN1ObjectIdentifier,String> algorithmNameFromOid = new HashMap<>();
    private static HashMap<String, ASN1ObjectIdentifier> algorithmOidFromName = new HashMap<>();
    private static HashMap<Integer, String> algorithmNameFromInternalId = new HashMap<>();
    private static HashMap<String, Integer> internalIdFromAlgorithmName = new HashMap<>();
    private static HashMap<ASN1ObjectIdentifier, Integer> internalIdFromOid = new HashMap<>();

    /**
     * Each use wraps this dotted string in a new ASN1ObjectIdentifier. The lookups still hit
     * because those objects compare by OID value, not by instance.
     */
    private static String ECC_OID = "1.2.840.10045.2.1";

    // Encryption IDs between 0 and 99
    public static final int RSA = 1;
    /**
     * Families and hashes share one int space and one pair of tables, so the ranges in the
     * comments must stay disjoint for name lookups to be unambiguous.
     */
    public static final int ECDSA = 2;
    // Supported signature algorithms
    public static final int[] SupportedSignatureAlgorithms = new int[]{RSA, ECDSA};

    // Hash IDs between 100 and 199
    public static final int SHA1 = 100;
    /**
     * GetAlgorithmIdFromInternalHashAndSignatureIds strips dashes for every ID up to SHA512 (105)
     * and keeps them above it, so renumbering or reordering these constants changes the names it
     * builds.
     */
    public static final int SHA224 = 102;
    public static final int SHA256 = 103;
    public static final int SHA384 = 104;
    public static final int SHA512 = 105;
    public static final int SHA512_224 = 106;
    public static final int SHA512_256 = 107;
    public static final int SHA3_224 = 108;
    public static final int SHA3_256 = 109;
    public static final int SHA3_384 = 110;
    public static final int SHA3_512 = 111;
    public static final int SHAKE128 = 112;
    public static final int SHAKE256 = 113;

    // Standard str identifiers for encryption algorithms
    public static String RSA_STR = "RSA";
    /**
     * These two strings also serve as prefixes in the certificate helpers, which test the family
     * part of a name with startsWith.
     */
    public static String ECDSA_STR = "ECDSA";

    // Standard str identifiers for hash algorithms
    public static final String SHA1_STR = "SHA-1";
    public static final String SHA224_STR = "SHA-224";
    public static final String SHA256_STR = "SHA-256";
    public static final String SHA384_STR = "SHA-384";
    public static final String SHA512_STR = "SHA-512";
    // Legacy str identifiers for hash algorithms
    public static final String SHA1_ALT_STR = "SHA1";
    public static final String SHA224_ALT_STR = "SHA224";
    public static final String SHA256_ALT_STR = "SHA256";
    public static final String SHA384_ALT_STR = "SHA384";
    public static final String SHA512_ALT_STR = "SHA512";

    public static final String SHA3_224_STR = "SHA3-224";
    public static final String SHA3_256_STR = "SHA3-256";
    public static final String SHA3_384_STR = "SHA3-384";
    public static final String SHA3_512_STR = "SHA3-512";
    /**
     * These hold the same text as the standard SHA-3 names, so putting them into a table stores
     * the same keys again.
     */
    public static final String SHA3_224_ALT_STR = "SHA3-224";
    public static final String SHA3_256_ALT_STR = "SHA3-256";
    public static final String SHA3_384_ALT_STR = "SHA3-384";
    public static final String SHA3_512_ALT_STR = "SHA3-512";
    public static final String SHAKE128_STR = "SHAKE128";
    public static final String SHAKE256_STR = "SHAKE256";

    // Signature algorithms

    public static final String SHA1WITHRSA_STR = "SHA1WITHRSA";
    /**
     * Signature names are upper case, with an undashed hash for SHA-1 and SHA-2 and a dashed one
     * for SHA-3. That is exactly what the hash-and-signature builder produces once
     * GetAlgorithmIdFromString upper-cases it, e.g. "SHA3-256withRSA" becomes "SHA3-256WITHRSA".
     */
    public static final String SHA256WITHRSA_STR = "SHA256WITHRSA";
    public static final String SHA224WITHRSA_STR = "SHA224WITHRSA";
    public static final String SHA384WITHRSA_STR = "SHA384WITHRSA";
    public static final String SHA512WITHRSA_STR = "SHA512WITHRSA";
    public static final String SHA3_224WITHRSA_STR = "SHA3-224WITHRSA";
    public static final String SHA3_256WITHRSA_STR = "SHA3-256WITHRSA";
    public static final String SHA3_384WITHRSA_STR = "SHA3-384WITHRSA";
    public static final String SHA3_512WITHRSA_STR = "SHA3-512WITHRSA";

    public static final String SHA1WITHECDSA_STR = "SHA1WITHECDSA";
    public static final String SHA224WITHECDSA_STR = "SHA224WITHECDSA";
    public static final String SHA256WITHECDSA_STR = "SHA256WITHECDSA";
    public static final String SHA384WITHECDSA_STR = "SHA384WITHECDSA";
    public static final String SHA512WITHECDSA_STR = "SHA512WITHECDSA";
    public static final String SHA3_224WITHECDSA_STR = "SHA3-224WITHECDSA";
    public static final String SHA3_256WITHECDSA_STR = "SHA3-256WITHECDSA";
    public static final String SHA3_384WITHECDSA_STR = "SHA3-384WITHECDSA";
    public static final String SHA3_512WITHECDSA_STR = "SHA3-512WITHECDSA";


    static {
        // Only the IDs put here have a name. Any other int, even one declared above, makes
        // GetStringFromInternalId throw.
        algorithmNameFromInternalId.put(RSA, RSA_STR);
        algorithmNameFromInternalId.put(ECDSA, ECDSA_STR);
        algorithmNameFromInternalId.put(SHA1, SHA1_STR);
        algorithmNameFromInternalId.put(SHA224, SHA224_STR);
        algorithmNameFromInternalId.put(SHA256, SHA256_STR);
        algorithmNameFromInternalId.put(SHA384, SHA384_STR);
        algorithmNameFromInternalId.put(SHA512, SHA512_STR);
        algorithmNameFromInternalId.put(SHA3_224, SHA3_224_STR);
        algorithmNameFromInternalId.put(SHA3_256, SHA3_256_STR);
        algorithmNameFromInternalId.put(SHA3_384, SHA3_384_STR);
        algorithmNameFromInternalId.put(SHA3_512, SHA3_512_STR);
        algorithmNameFromInternalId.put(SHAKE128, SHAKE128_STR);
        algorithmNameFromInternalId.put(SHAKE256, SHAKE256_STR);

        // Both dashed and undashed spellings map to the same hash ID, so "SHA-256" and "SHA256"
        // both give 103.
        internalIdFromAlgorithmName.put(RSA_STR, RSA);
        internalIdFromAlgorithmName.put(ECDSA_STR, ECDSA);
        internalIdFromAlgorithmName.put(SHA1_STR, SHA1);
        internalIdFromAlgorithmName.put(SHA224_STR, SHA224);
        internalIdFromAlgorithmName.put(SHA256_STR, SHA256);
        internalIdFromAlgorithmName.put(SHA384_STR, SHA384);
        internalIdFromAlgorithmName.put(SHA512_STR, SHA512);
        internalIdFromAlgorithmName.put(SHA1_ALT_STR, SHA1);
        internalIdFromAlgorithmName.put(SHA224_ALT_STR, SHA224);
        internalIdFromAlgorithmName.put(SHA256_ALT_STR, SHA256);
        internalIdFromAlgorithmName.put(SHA384_ALT_STR, SHA384);
        internalIdFromAlgorithmName.put(SHA512_ALT_STR, SHA512);
        internalIdFromAlgorithmName.put(SHA3_224_STR, SHA3_224);
        internalIdFromAlgorithmName.put(SHA3_256_STR, SHA3_256);
        internalIdFromAlgorithmName.put(SHA3_384_STR, SHA3_384);
        internalIdFromAlgorithmName.put(SHA3_512_STR, SHA3_512);
        internalIdFromAlgorithmName.put(SHA3_224_ALT_STR, SHA3_224);
        internalIdFromAlgorithmName.put(SHA3_256_ALT_STR, SHA3_256);
        internalIdFromAlgorithmName.put(SHA3_384_ALT_STR, SHA3_384);
        internalIdFromAlgorithmName.put(SHA3_512_ALT_STR, SHA3_512);
        internalIdFromAlgorithmName.put(SHAKE128_STR, SHAKE128);
        internalIdFromAlgorithmName.put(SHAKE256_STR, SHAKE256);

        // Encryption algorithms
        internalIdFromOid.put(PKCSObjectIdentifiers.rsaEncryption, RSA);
        // Each RSA signature OID that pairs a hash with RSA maps to the bare family ID RSA, just
        // like the key OID, so the hash part is not kept in the result.
        internalIdFromOid.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, RSA);
        internalIdFromOid.put(PKCSObjectIdentifiers.sha224WithRSAEncryption, RSA);
        internalIdFromOid.put(PKCSObjectIdentifiers.sha384WithRSAEncryption, RSA);
        internalIdFromOid.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, RSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224, RSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256, RSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384, RSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512, RSA);

        // The dotted ECC_OID and each ECDSA-with-hash OID all give ECDSA.
        internalIdFromOid.put(new ASN1ObjectIdentifier(ECC_OID), ECDSA);
        internalIdFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA224, ECDSA);
        internalIdFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA256, ECDSA);
        internalIdFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA384, ECDSA);
        internalIdFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA512, ECDSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_224, ECDSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_256, ECDSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_384, ECDSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_512, ECDSA);

        // Hash algorithms
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha224, SHA224);
        // Plain hash OIDs give hash IDs, so the same table returns a family or a hash ID depending
        // on which kind of OID is passed.
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha256, SHA256);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha384, SHA384);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha512, SHA512);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha3_224, SHA3_224);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha3_256, SHA3_256);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha3_384, SHA3_384);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha3_512, SHA3_512);
        internalIdFromOid.put(OIWObjectIdentifiers.idSHA1, SHA1);


        // Algorithm names by OID
        algorithmNameFromOid.put(PKCSObjectIdentifiers.rsaEncryption, RSA_STR);
        // This table yields three kinds of names: a bare family ("RSA"), a dashed hash
        // ("SHA-256"), or a combined signature name ("SHA256WITHRSA").
        algorithmNameFromOid.put(new ASN1ObjectIdentifier(ECC_OID), ECDSA_STR);

        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha224, SHA224_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha256, SHA256_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha384, SHA384_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha512, SHA512_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha3_224, SHA3_224_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha3_256, SHA3_256_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha3_384, SHA3_384_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha3_512, SHA3_512_STR);

        algorithmNameFromOid.put(OIWObjectIdentifiers.idSHA1, SHA1_STR);
        // Only these combined signature names contain "WITH", which
        // GetAlgorithmStringFromAlgorithmAndHashName relies on to split off the family part.
        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, SHA1WITHRSA_STR);
        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha224WithRSAEncryption, SHA224WITHRSA_STR);
        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, SHA256WITHRSA_STR);
        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha384WithRSAEncryption, SHA384WITHRSA_STR);
        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, SHA512WITHRSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224, SHA3_224WITHRSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256, SHA3_256WITHRSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384, SHA3_384WITHRSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512, SHA3_512WITHRSA_STR);

        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA1, SHA1WITHECDSA_STR);
        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA224, SHA224WITHECDSA_STR);
        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA256, SHA256WITHECDSA_STR);
        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA384, SHA384WITHECDSA_STR);
        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA512, SHA512WITHECDSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_224, SHA3_224WITHECDSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_256, SHA3_256WITHECDSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_384, SHA3_384WITHECDSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_512, SHA3_512WITHECDSA_STR);

        // This is the reverse of algorithmNameFromOid. Its keys are all upper case so that
        // GetAlgorithmIdFromString can match after toUpperCase, and the undashed hash names such
        // as "SHA256" are not keys here.
        algorithmOidFromName.put(RSA_STR, PKCSObjectIdentifiers.rsaEncryption);
        algorithmOidFromName.put(ECDSA_STR, new ASN1ObjectIdentifier(ECC_OID));

        algorithmOidFromName.put(SHA224_STR, NISTObjectIdentifiers.id_sha224);
        algorithmOidFromName.put(SHA256_STR, NISTObjectIdentifiers.id_sha256);
        algorithmOidFromName.put(SHA384_STR, NISTObjectIdentifiers.id_sha384);
        algorithmOidFromName.put(SHA512_STR, NISTObjectIdentifiers.id_sha512);
        algorithmOidFromName.put(SHA3_224_STR, NISTObjectIdentifiers.id_sha3_224);
        algorithmOidFromName.put(SHA3_256_STR, NISTObjectIdentifiers.id_sha3_256);
        algorithmOidFromName.put(SHA3_384_STR, NISTObjectIdentifiers.id_sha3_384);
        algorithmOidFromName.put(SHA3_512_STR, NISTObjectIdentifiers.id_sha3_512);

        algorithmOidFromName.put(SHA1_STR, OIWObjectIdentifiers.idSHA1);
        algorithmOidFromName.put(SHA1WITHRSA_STR, PKCSObjectIdentifiers.sha1WithRSAEncryption);
        algorithmOidFromName.put(SHA224WITHRSA_STR, PKCSObjectIdentifiers.sha224WithRSAEncryption);
        algorithmOidFromName.put(SHA256WITHRSA_STR, PKCSObjectIdentifiers.sha256WithRSAEncryption);
        algorithmOidFromName.put(SHA384WITHRSA_STR, PKCSObjectIdentifiers.sha384WithRSAEncryption);
        algorithmOidFromName.put(SHA512WITHRSA_STR, PKCSObjectIdentifiers.sha512WithRSAEncryption);
        algorithmOidFromName.put(SHA3_224WITHRSA_STR, NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224);
        algorithmOidFromName.put(SHA3_256WITHRSA_STR, NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256);
        algorithmOidFromName.put(SHA3_384WITHRSA_STR, NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384);
        algorithmOidFromName.put(SHA3_512WITHRSA_STR, NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512);

        algorithmOidFromName.put(SHA1WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA1);
        algorithmOidFromName.put(SHA224WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA224);
        algorithmOidFromName.put(SHA256WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA256);
        algorithmOidFromName.put(SHA384WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA384);
        algorithmOidFromName.put(SHA512WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA512);
        algorithmOidFromName.put(SHA3_224WITHECDSA_STR, NISTObjectIdentifiers.id_ecdsa_with_sha3_224);
        algorithmOidFromName.put(SHA3_256WITHECDSA_STR, NISTObjectIdentifiers.id_ecdsa_with_sha3_256);
        algorithmOidFromName.put(SHA3_384WITHECDSA_STR, NISTObjectIdentifiers.id_ecdsa_with_sha3_384);
        algorithmOidFromName.put(SHA3_512WITHECDSA_STR, NISTObjectIdentifiers.id_ecdsa_with_sha3_512);
    }

    /**
     * Appends the string form of the key-type constant matching the family to the given id. Any
     * family other than RSA or ECDSA returns an empty string instead of throwing, so callers must
     * check the result themselves.
     */
    public static String GetPrivateKeyFullObjectId(String id, int signatureAlg){
        if(signatureAlg == RSA)
            return id + KObject.KObjectType.PRIVATEKEY;

        if(signatureAlg == ECDSA)
            return id + KObject.KObjectType.ECCPRIVATEKEY;

        return "";
    }

    public static int GetInternalIdFromString(String algName) throws NoSuchAlgorithmException {
        // The name is trimmed but not upper-cased: " SHA256 " gives 103, while "sha256" is not
        // found and throws. A null name fails at trim().
        Integer internalId = internalIdFromAlgorithmName.get(algName.trim());

        if(internalId == null){
            throw new NoSuchAlgorithmException("The algorithm string: " + algName + " is not known");
        }

        return internalId;
    }

    public static String GetStringFromInternalId(int id) throws NoSuchAlgorithmException {
        // Maps an ID to its name, e.g. 103 to "SHA-256" or 2 to "ECDSA". An int with no table
        // entry, such as 101, throws.
        String algName = algorithmNameFromInternalId.get(id);

        if(algName == null){
            throw new NoSuchAlgorithmException("The internal algorithm ID: " + id + " is not known");
        }

        return algName;
    }

    public static int GetInternalIdFromKey(KObject key) throws Exception{
        // Classifies by object type alone, so a private key and a public key of the same family
        // give the same ID. Any other type throws a plain Exception that names the type.
        if((key.type() == KObject.KObjectType.PRIVATEKEY) || (key.type() == KObject.KObjectType.PUBLICKEY)){
            return KAlgorithmUtils.RSA;
        }

        if((key.type() == KObject.KObjectType.ECCPRIVATEKEY) || (key.type() == KObject.KObjectType.ECCPUBLICKEY)){
            return KAlgorithmUtils.ECDSA;
        }

        throw new Exception("Object is not an asymmetric key type.  Did not recognise key type of " + key.type());
    }

    public static AlgorithmIdentifier GetAlgorithmIdFromInternalId(int id) throws NoSuchAlgorithmException {
        // This is a two-step lookup, ID to name to OID. For example, SHA256 (103) becomes
        // "SHA-256" and then the id_sha256 OID, and RSA (1) becomes "RSA" and then rsaEncryption.
        // SHAKE128 has a name but no OID entry, so it throws at the second step.
        String algName = GetStringFromInternalId(id);

        return GetAlgorithmIdFromString(algName);
    }

    public static AlgorithmIdentifier GetAlgorithmIdFromOidString(String oid){
        // The OID is not checked against any table. Any dotted string is wrapped as is, with NULL
        // parameters.
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE);
    }

    public static String GetStringFromAsn1Oid(ASN1ObjectIdentifier id){
        // An unknown OID is not an error here. The caller gets its dotted text back instead of a
        // name, so the result may contain no "WITH" and no family name.
        String algName = algorithmNameFromOid.get(id);

        if(algName == null){
            return id.getId();
        }

        return algName;
    }

    public static String GetStringFromAlgorithmId(AlgorithmIdentifier id){
        // Only the OID of the identifier is used, and any parameters it carries are ignored.
        return GetStringFromAsn1Oid(id.getAlgorithm());
    }

    public static AlgorithmIdentifier GetAlgorithmIdFromString(String algorithmName) throws NoSuchAlgorithmException {
        AlgorithmIdentifier algId;

        // A null or zero-length name gives "No algorithm specified". Any other unmatched name
        // gives "not supported".
        if((algorithmName != null) && (algorithmName.length() > 0)) {

            // The name is upper-cased but not trimmed, so "sha256withrsa" matches SHA256WITHRSA,
            // while a trailing space does not match.
            ASN1ObjectIdentifier asn1Alg = algorithmOidFromName.get(algorithmName.toUpperCase());

            if(asn1Alg != null){
                // Every identifier built here carries NULL parameters, whatever algorithm is
                // named.
                algId = new AlgorithmIdentifier(asn1Alg, org.bouncycastle.asn1.DERNull.INSTANCE);
            }else{
                throw new NoSuchAlgorithmException("The supplied algorithm name: " + algorithmName + " is not supported");
            }
        }else{
            throw new NoSuchAlgorithmException("No algorithm specified");
        }

        return algId;
    }

    protected static AlgorithmIdentifier getAlgorithmIdFromPublicKey(PublicKey key) throws KEzSignException {

        try{
            // Decode the public key
            ASN1InputStream aIn=new ASN1InputStream(key.getEncoded());
            // getEncoded() is expected to return a DER SubjectPublicKeyInfo. Its algorithm field
            // holds the key family OID, e.g. rsaEncryption for an RSA key.
            SubjectPublicKeyInfo info=SubjectPublicKeyInfo.getInstance(aIn.readObject());

            // Get the algorithm ID
            return info.getAlgorithm();
        }catch (Exception e){
            // Any decoding failure, including a key that has no encoding, is wrapped here with the
            // original exception kept as its cause.
            throw new KEzSignException("Subject public key cannot be decoded.", e);
        }
    }

    public static AlgorithmIdentifier GetAlgorithmIdFromInternalHashAndSignatureIds(int hashAlg, int signatureAlg) throws NoSuchAlgorithmException {
        String hashAlgStr = GetStringFromInternalId(hashAlg);

        // Only SHA-1 and SHA-2 names lose their dash, matching the signature names in
        // algorithmOidFromName. For example, SHA256 with RSA gives "SHA256withRSA", which the
        // lookup upper-cases to SHA256WITHRSA.
        if(hashAlg <= SHA512){
            // Legacy string, replace dash with nothing
            hashAlgStr = hashAlgStr.replaceAll("-", "");
        }

        // A hash above SHA512 keeps its dash: SHA3_256 with ECDSA gives "SHA3-256withECDSA", which
        // matches SHA3-256WITHECDSA. A pair with no combined entry, such as SHAKE128 with RSA,
        // throws from GetAlgorithmIdFromString.
        String encAlgStr = GetStringFromInternalId(signatureAlg);

        AlgorithmIdentifier signatureAlgId = GetAlgorithmIdFromString(hashAlgStr + "with" + encAlgStr);

        // The result carries only the signature OID, with NULL parameters.
        return new AlgorithmIdentifier(signatureAlgId.getAlgorithm(), DERNull.INSTANCE);
    }

    public static String GetStringFromHashAndSignatureAlgorithmId(AlgorithmIdentifier hashAlg, AlgorithmIdentifier signatureAlg){
        // Dashes are removed from every hash name, SHA-3 included, so id_sha256 gives "SHA256" and
        // id_sha3_256 gives "SHA3256". An unknown OID leaves its dotted text unchanged.
        String hashName = GetStringFromAlgorithmId(hashAlg).replaceAll("-", "");

        // With id_sha256 and rsaEncryption, this returns "SHA256withRSA", in mixed case. The
        // second argument is expected to be a bare family OID, since a combined one would give its
        // full signature name after "with".
        return hashName + "with" + GetStringFromAlgorithmId(signatureAlg);
    }

    public static int GetInternalIdFromSignatureAlgorithmIdString(String sigAlgId) throws NoSuchAlgorithmException {
        // The dotted text is turned into an OID and looked up in internalIdFromOid. A signature
        // OID gives its family, but a plain hash OID in that table gives a hash ID, since any key
        // there is accepted.
        return GetInternalIdFromAsn1Oid(new ASN1ObjectIdentifier(sigAlgId));
    }

    public static int GetInternalIdFromAsn1Oid(ASN1ObjectIdentifier objId) throws NoSuchAlgorithmException {
        // The presence check comes before get() because get() returns an Integer. Unboxing a
        // missing entry would fail, while every stored value is non-null.
        if(!internalIdFromOid.containsKey(objId)){
            throw new NoSuchAlgorithmException("The algorithm ID: " + objId.toString() + " is not recognised as a valid encryption algorithm");
        }

        return internalIdFromOid.get(objId);
    }

    public static String GetHashStringFromAlgorithmAndHashName(String algorithmName) throws NoSuchAlgorithmException {
        algorithmName = algorithmName.toUpperCase();
        // The search runs on the upper-cased text, so "sha256withECDSA" finds WITH at index 6 and
        // returns "SHA256". The hash part keeps whatever dashes it had.
        int endOfHashStrIndex = algorithmName.indexOf("WITH");

        if(endOfHashStrIndex == -1){
            throw new NoSuchAlgorithmException("Invalid format.  Hash and algorithm required e.g. SHA256WITHECDSA, string passed: " + algorithmName);
        }

        return algorithmName.substring(0, endOfHashStrIndex);
    }

    public static String GetAlgorithmStringFromAlgorithmAndHashName(String algorithmName){
        algorithmName = algorithmName.toUpperCase();
        // There is no check that WITH is present. When indexOf gives -1, the substring starts at
        // 3, so "ECDSA" yields "SA" and a dotted OID loses its first three characters.
        return algorithmName.substring(algorithmName.indexOf("WITH")+4); // "WITH" is 4 chars long
    }


    public static AlgorithmIdentifier GetSignatureAlgorithmIdFromCertificate(X509Certificate cert) throws KEzSignException{

        try{

            // The certificate is parsed again from its DER encoding, and the signature algorithm
            // is read from the outer certificate structure.
            Certificate basicCert = Certificate.getInstance(cert.getEncoded());
            return basicCert.getSignatureAlgorithm();

        }catch(Exception e){
            // Only the message of the underlying failure is carried into the new exception, not
            // the exception itself.
            throw new KEzSignException("Could not obtain algorithm ID from certificate. " + e.getMessage());
        }
    }

    public static ContentVerifierProvider GetContentVerifierFromCertHolder(X509CertificateHolder cert) throws KEzSignException{
        try{
            AlgorithmIdentifier sig = cert.getSignatureAlgorithm();
            ASN1ObjectIdentifier asn1Oid = sig.getAlgorithm();
            // For a known signature OID this gives a name such as "SHA256WITHECDSA". An unknown
            // OID gives dotted text, which then matches neither prefix below and ends in the "not
            // known" exception.
            String algorithmAndHashName = GetStringFromAsn1Oid(asn1Oid);
            // Keeps the part after WITH, e.g. "ECDSA", so the family test below looks only at the
            // signature family and not at the hash.
            String encryptAlgName = KAlgorithmUtils.GetAlgorithmStringFromAlgorithmAndHashName(algorithmAndHashName);

            if(encryptAlgName.startsWith(KAlgorithmUtils.RSA_STR)){
                // The Bouncy Castle builder takes the verification key from the certificate holder
                // itself. The digest finder resolves the digest that goes with each signature
                // algorithm.
                return new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(cert);
            }

            if(encryptAlgName.startsWith(KAlgorithmUtils.ECDSA_STR)){
                return new BcECContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(cert);
            }

            throw new Exception("Algorithm name " + encryptAlgName + " is not known");

        }catch(Exception e){
            // Unknown families and builder errors are both reported with the same "Could not
            // obtain algorithm ID" text plus the original message.
            throw new KEzSignException("Could not obtain algorithm ID from certificate. " + e.getMessage());
        }
    }

    public static int GetSignatureInternalIdFromCertificate(X509Certificate cert) throws KEzSignException{
        try{

            // This follows the same path as GetContentVerifierFromCertHolder but starts from a JCA
            // certificate that is re-parsed from DER, and it returns the family ID instead of a
            // verifier.
            Certificate basicCert = Certificate.getInstance(cert.getEncoded());
            AlgorithmIdentifier sig = basicCert.getSignatureAlgorithm();
            ASN1ObjectIdentifier asn1Oid = sig.getAlgorithm();
            String algorithmAndHashName = GetStringFromAsn1Oid(asn1Oid);
            String encryptAlgName = KAlgorithmUtils.GetAlgorithmStringFromAlgorithmAndHashName(algorithmAndHashName);

            // The RSA test runs first, but the order does not matter, because a name starting with
            // "ECDSA" never starts with "RSA".
            if(encryptAlgName.startsWith(KAlgorithmUtils.RSA_STR)){
                return KAlgorithmUtils.RSA;
            }

            if(encryptAlgName.startsWith(KAlgorithmUtils.ECDSA_STR)){
                return KAlgorithmUtils.ECDSA;
            }

            throw new Exception("Algorithm name " + encryptAlgName + " is not known");

        }catch(Exception e){
            throw new KEzSignException("Could not obtain algorithm ID from certificate. " + e.getMessage());
        }
    }

}
