package com.misario.ezsign.channels;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KPathException;
import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.KVerificationException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;
import com.misario.ezsign.path.PathRestrictions;
import com.misario.ezsign.revcheck.KAnyRevChecker;
import com.misario.ezsign.revcheck.KCrlChecker;
import com.misario.ezsign.revcheck.KNoRevChecker;
import com.misario.ezsign.revcheck.KOcspChecker;
import com.misario.ezsign.revcheck.KRevocationChecker;
import com.misario.ezsign.tokens.KSoftwareToken;
import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultCMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Store;

/**
 * The PKI channel provides functionality for cryptographic operations as well as certificate utilities.
 * The cryptographic operations are provided by components such as the {@link KChannelKeyStore}, the channel's token and {@link KPathBuilder}.
 * The channel is configured from the channel properties.
 */
public class KPkiChannel extends KChannel {

	String m_revCheckType = "";

	KRevocationChecker m_revChecker;
	KPathBuilder m_pathBuilder = null;
	String m_signingKeyId;
	/**
	 * Internal hash ID; an enabled channel replaces it with the configured hash when it loads its
	 * properties.
	 */
	int m_signatureHash = KAlgorithmUtils.SHA256;
	CertsToInclude m_certsToInclude = CertsToInclude.ALLEXCEPTROOT;
	private SignatureType  signatureType = SignatureType.PKCS7;
	// RSA
	int m_signatureAlgorithm = KAlgorithmUtils.RSA;
	int m_signatureKeySize = 2048;
	String m_eccCurveName = "secp256r1";
	boolean m_includeContent = false;
	boolean m_includeSignedAttribs = true;
	boolean m_signedAttributesRequired = false;
	boolean m_bypassRevocationCheck = false;
	boolean m_bypassPathBuild = false;
	PathRestrictions m_pathRestrictions = new PathRestrictions();

	boolean m_denyWeakSignatureHash = true;
	boolean m_storeObjectsToDisk = true;

	/**
	 * Which certificates getCertsToInclude puts into a PKCS#7 signature.
	 */
	enum CertsToInclude {
		ALLEXCEPTROOT,
		SIGNERONLY,
		ALL
	}

	/**
	 * Signature Type.
	 */
	public enum SignatureType {
		/** PKCS#7. */
		PKCS7,
		/** Raw signature (No CMS object). */
		RAW
	}


	/**
	 * Get signature type configured for this channel
	 * @return {@link SignatureType} PKCS7 or RAW
	 */
	public SignatureType getSignatureType() {
		return signatureType;
	}

	/**
	 * Set the signature type
	 * {@link SignatureType} contains PKCS7 or RAW
	 * @param signatureType The signature type
	 */
	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}


	String ANY_REV_CHECK_STR = "ANY";
	String CRL_REVCHECK_STR = "CRL";
	String OCSP_REV_CHECK_STR = "OCSP";
	String NO_REV_CHECK_STR = "NONE";
	String ALLCERTS_STR = "ALL";
	String ALLEXCEPTROOTCERTS_STR = "ALLEXCEPTROOT";
	String SIGNERONLYCERTS_STR = "SIGNERONLY";
	String NOCERTS_STR = "NONE";
	String SIG_PKCS7_STR = "PKCS7";
	String SIG_RAW_STR = "RAW";

	String SAN_TYPE_DNS = "DNS:";
	String SAN_TYPE_IP = "IP:";
	String SAN_TYPE_EMAIL = "EMAIL:";
	String SAN_TYPE_URI = "URI:";
	String SAN_TYPE_UPN = "UPN:";

	/**
	 * Properties are loaded first because they create the token and decide m_enabled. A disabled
	 * channel returns with no key store, path builder or revocation checker. The key store is
	 * loaded before its certificates go to the path builder, and the path builder exists before
	 * the revocation checker, which receives it.
	 */
	public KPkiChannel(String keyStoreRoot, String channelName, int channelNum, Properties props, String masterPassword) throws KEzSignException, KTokenException {
		m_name = channelName;
		m_props = props;
		m_keyStoreRoot = keyStoreRoot;
		loadProperties(channelNum, masterPassword);
		if (!m_enabled) {
			return;
		}
		// The channel's objects are kept under keyStoreRoot/channelName.
		String channelPath = m_keyStoreRoot + "/"+ m_name;
		m_channelKeyStore = new KChannelKeyStore(channelName, channelPath, m_token);
		m_channelKeyStore.setStoreObjectsToDisk(m_storeObjectsToDisk);
		m_channelKeyStore.loadObjects();
		m_pathBuilder = new KPathBuilder(m_props, channelNum);
		loadCertsIntoPathBuilder();
		createRevocationChecker(channelNum);

	}

	/**
	 * Reads the channel.N.* properties. A boolean is true only for a case-insensitive "true"; any
	 * other value is false. Unknown hash or algorithm names throw KEzSignException, and a
	 * non-numeric keySize throws NumberFormatException out of the constructor. When the channel is
	 * disabled, nothing past the enabled flag is read and the field initial values remain.
	 */
	private void loadProperties(int channelNum, String masterPassword) throws KEzSignException, KTokenException {
		KSigLog.LogDebug("Loading properties for channel " + m_name + "...");
		String enabledStr = getProperty("channel." + channelNum + ".enabled", false, "true");
		m_enabled = enabledStr.compareToIgnoreCase("true") == 0;
		KSigLog.LogDebug("Enabled = " + m_enabled);
		if (!m_enabled) {
			return;
		}

			// tokenType
			String propStartStr = "channel." + channelNum + ".";

			String tokenType = getProperty(propStartStr + "tokenType", true, "");
			createToken(tokenType, channelNum, masterPassword);
			KSigLog.LogDebug("Created token type = " + tokenType);
			String storeObjectsToDiskStr = getProperty(propStartStr + "saveObjectsToDisk", false, "true");
			m_storeObjectsToDisk = storeObjectsToDiskStr.compareToIgnoreCase("true") == 0;
			if (!m_storeObjectsToDisk) {
				KSigLog.LogDebug("saveObjectsToDisk = " + m_storeObjectsToDisk + ". No keys or certificates will be retained");
			}
			propStartStr = "channel." + channelNum + ".signature.";
			m_signingKeyId = getProperty(propStartStr + "keyId", false, "");
			KSigLog.LogDebug("Signing key ID = " + m_signingKeyId);
			String hashAlg = getProperty(propStartStr + "hash", false, "SHA256");
			setSignatureHash(hashAlg);
			KSigLog.LogDebug("Signature hash = " + hashAlg);
			String includeCertsStr = getProperty(propStartStr + "includeCerts", false, ALLEXCEPTROOTCERTS_STR);
			setCertsToInclude(includeCertsStr);
			KSigLog.LogDebug("Include certs = " + includeCertsStr);
			String includeContentStr = getProperty(propStartStr + "includeContent", false, "false");
			m_includeContent = includeContentStr.compareToIgnoreCase("true") == 0;
			KSigLog.LogDebug("Include content = " + m_includeContent);
			String includeSignedAttribsStr = getProperty(propStartStr + "includeSignedAttribs", false, "true");
			m_includeSignedAttribs = includeSignedAttribsStr.compareToIgnoreCase("true") == 0;
			KSigLog.LogDebug("Include signed attributes = " + m_includeSignedAttribs);
			String signatureTypeStr = getProperty(propStartStr + "type", false, SIG_PKCS7_STR);
			setSignatureType(signatureTypeStr);
			KSigLog.LogDebug("Signature type = " + signatureTypeStr);
			String signatureAlgorithmStr = getProperty(propStartStr + "algorithm", false, KAlgorithmUtils.RSA_STR);
			setSignatureAlgorithm(signatureAlgorithmStr);
			KSigLog.LogDebug("Signature algorithm = " + signatureAlgorithmStr);
			String keySizeStr = getProperty(propStartStr + "keySize", false, "2048");
			m_signatureKeySize = Integer.parseInt(keySizeStr);
			KSigLog.LogDebug("Signature key size = " + m_signatureKeySize);
			m_eccCurveName = getProperty(propStartStr + "ecc.curve", false, "secp256r1");
			m_token.checkAsymmetricSupport(m_signatureHash, m_signatureAlgorithm, m_signatureKeySize, m_eccCurveName);

			// Get revocation properties
			m_revCheckType = getProperty("channel." + channelNum + ".revocationChecker.type", false, NO_REV_CHECK_STR);
			// Get properties relating to verifying functions
			propStartStr = "channel." + channelNum + ".verify.";
			// The property default "true" replaces the field's initial false for every enabled
			// channel.
			String signedAttribsRequiredStr = getProperty(propStartStr + "signedAttribsRequired", false, "true");
			m_signedAttributesRequired = signedAttribsRequiredStr.compareToIgnoreCase("true") == 0;
			KSigLog.LogDebug("Signed attributes required = " + m_signedAttributesRequired);
			String denyWeakHashStr = getProperty(propStartStr + "denyWeakSignatureHash", false, "true");
			m_denyWeakSignatureHash = denyWeakHashStr.compareToIgnoreCase("true") == 0;
			KSigLog.LogDebug("Deny weak signature hash = " + m_denyWeakSignatureHash);
			m_pathRestrictions.loadProperties(channelNum, m_props);
	}

	/**
	 * Set to true to make the channel by-pass revocation checking. This can compromise the security of your application as revoked certificates will not be detected. Use with care.
	 * @param bypassRevCheck True to skip revocation checks
	 */
	public void setBypassRevocationCheck(boolean bypassRevCheck) {
		if (bypassRevCheck) {
			KSigLog.LogDebug("By-passing revocation checking.  The certificates being validated may be REVOKED!");
		}
		m_bypassRevocationCheck = bypassRevCheck;
	}

	/**
	 * Set to true to make the channel by-pass path building. This can compromise the security of your application as the certificates being validated may not be trusted. Use with care.
	 * @param bypassPathBuild True to prevent any path building
	 */
	public void setBypassPathBuild(boolean bypassPathBuild) {
		if (bypassPathBuild) {
			KSigLog.LogDebug("By-passing path building.  The certificates being validated may not be trusted!");
		}
		m_bypassPathBuild = bypassPathBuild;
	}

	/**
	 * Every certificate in the channel store becomes a trusted certificate. A failure is only
	 * logged, so the channel still starts with whatever was added before it.
	 */
	private void loadCertsIntoPathBuilder() {
		try {
			ArrayList<X509Certificate> allCerts = m_channelKeyStore.getAllCertificates();
			for (X509Certificate c : allCerts) {
				m_pathBuilder.addTrustedCert(c);
			}

		}
		catch (Exception e) {
			KSigLog.LogError("There was an error whilst loading certificates into the path builder. " + e.getMessage());
		}
	}


	/**
	 * Matching is case-insensitive, and an unknown value falls back to ALLEXCEPTROOT with an error
	 * log rather than failing.
	 */
	private void setCertsToInclude(String certsToInclude) {
		if (certsToInclude.compareToIgnoreCase(ALLCERTS_STR) == 0) {
			m_certsToInclude = CertsToInclude.ALL;
		} else if (certsToInclude.compareToIgnoreCase(ALLEXCEPTROOTCERTS_STR) == 0) {
			m_certsToInclude = CertsToInclude.ALLEXCEPTROOT;
		} else if (certsToInclude.compareToIgnoreCase(SIGNERONLYCERTS_STR) == 0) {
			m_certsToInclude = CertsToInclude.SIGNERONLY;
		} else {
			KSigLog.LogError("Unknown option specified for includeCerts option: " + certsToInclude + " defaulting to ALLEXCEPTROOT");
			m_certsToInclude = CertsToInclude.ALLEXCEPTROOT;
		}
	}

	/**
	 * An unknown value falls back to PKCS7 with an error log.
	 */
	private void setSignatureType(String signatureType) {
		if (signatureType.compareToIgnoreCase(SIG_PKCS7_STR) == 0) {
			setSignatureType(SignatureType.PKCS7);
		} else if (signatureType.compareToIgnoreCase(SIG_RAW_STR) == 0) {
			setSignatureType(SignatureType.RAW);
		} else {
			KSigLog.LogError("Unknown option specified for signature type option: " + signatureType + " defaulting to PKCS7");
			setSignatureType(SignatureType.PKCS7);
		}

	}

	/**
	 * A null or empty name falls back to RSA (ID 1); an unrecognised name throws.
	 */
	private void setSignatureAlgorithm(String signatureAlg) throws KEzSignException {

		if (signatureAlg == null || signatureAlg.length() == 0) {
			KSigLog.LogError("No signature algorithm specified. Defaulting to RSA");
			m_signatureAlgorithm = KAlgorithmUtils.RSA;
		}
		else {
			try {
				 m_signatureAlgorithm = KAlgorithmUtils.GetInternalIdFromString(signatureAlg);
			} catch (NoSuchAlgorithmException algEx) {
				throw new KEzSignException(algEx.getMessage());
			}
		}
	}

	private void setSignatureHash(String hashAlg) throws KEzSignException {
		try {
			m_signatureHash = KAlgorithmUtils.GetInternalIdFromString(hashAlg);
		} catch (NoSuchAlgorithmException algEx) {
			throw new KEzSignException(algEx.getMessage());
		}
	}

	/**
	 * The type is matched case-insensitively; an unrecognised type throws and aborts channel
	 * construction.
	 */
	private void createRevocationChecker(int channelNum) throws KEzSignException {
		if (m_revCheckType.equalsIgnoreCase(ANY_REV_CHECK_STR)) {
			m_revChecker = new KAnyRevChecker(m_props, channelNum, m_token, m_channelKeyStore, m_pathBuilder);

		}
		else if (m_revCheckType.equalsIgnoreCase(CRL_REVCHECK_STR)) {
			m_revChecker = new KCrlChecker(m_props, channelNum, m_pathBuilder);
		}
		else if (m_revCheckType.equalsIgnoreCase(OCSP_REV_CHECK_STR)) {
			m_revChecker = new KOcspChecker(m_props, channelNum, m_token, m_channelKeyStore, m_pathBuilder);
		}
		else if (m_revCheckType.equalsIgnoreCase(NO_REV_CHECK_STR)) {
			m_revChecker = new KNoRevChecker(m_props, channelNum);
		}
		else {
			throw new KEzSignException("Initialising channel " + m_name + ".  The revocation checker type specified " + m_revCheckType + " is not recognised.  Must be " + CRL_REVCHECK_STR + ", or " + OCSP_REV_CHECK_STR + ", or " + NO_REV_CHECK_STR + ", or " + ANY_REV_CHECK_STR + " only.");
		}
		KSigLog.LogDebug("Created revocation type = " + m_revCheckType);
	}

	private AlgorithmIdentifier getAlgorithmIdentifier() throws NoSuchAlgorithmException {

		// The combined signature algorithm name uses the hash name without dashes,
		// except for SHA3 names which keep them.
		String hashAlg = KAlgorithmUtils.GetStringFromInternalId(m_signatureHash);

		// Remove -
		if (!hashAlg.startsWith("SHA3-"))
			hashAlg = hashAlg.replaceAll("-", "");

		String encAlg = KAlgorithmUtils.GetStringFromInternalId(m_signatureAlgorithm);

		AlgorithmIdentifier namedAlgId = KAlgorithmUtils.GetAlgorithmIdFromString(hashAlg + "with" + encAlg);

		// The OID from the named lookup is kept, but its parameters are always replaced with NULL.
		return new AlgorithmIdentifier(namedAlgId.getAlgorithm(), DERNull.INSTANCE);
	}


	/**
	 * Turns "SHA256withRSA" into "SHA-256" by splitting the part before "with" after its third
	 * character. The input must contain "with" and have at least three characters before it, or
	 * substring throws.
	 */
	private String getHashAlgFromSignatureAlg(String signatureAlg) {
		String digestName = signatureAlg.substring(0, signatureAlg.indexOf("with"));
		String firstPart = digestName.substring(0,3);
		String secondPart = digestName.substring(3);
		return firstPart + "-" + secondPart;
	}

	/**
	 * The signature covers the DER encoding of CertificationRequestInfo, hashed with the channel
	 * hash. The signing method and the algorithm identifier written into the request both follow
	 * the private key's type.
	 */
	private PKCS10CertificationRequest buildRequest(X500Name subject, SubjectPublicKeyInfo publicKeyInfo, KObject privKey, List<String> subjectAltNames)  throws Exception {

		DERSet sans = getSubjectAltNames(subjectAltNames);

		CertificationRequestInfo info = new CertificationRequestInfo(subject, publicKeyInfo, sans);

		byte[] encodedReq = info.getEncoded("DER");
		byte[] hashedRequest = getDigest(KAlgorithmUtils.GetStringFromInternalId(m_signatureHash), encodedReq);

		byte[] signature = signHashedDataWithAlgorithm(hashedRequest, privKey, m_signatureHash);

		return new PKCS10CertificationRequest(
				new CertificationRequest(
						info, KAlgorithmUtils.GetAlgorithmIdFromInternalHashAndSignatureIds(m_signatureHash, KAlgorithmUtils.GetInternalIdFromKey(privKey)),
						new DERBitString(signature)));

	}

	/**
	 * A SAN must have at least one character after its prefix: "DNS:" alone is rejected, and
	 * "DNS:a" gives "a".
	 */
	private String getSanValue(String type, String fullSan) throws Exception {
		if (fullSan.length() < type.length() + 1) {
			throw new Exception(fullSan + " is not a valid subject alternative name");
		}
		return fullSan.substring(type.length());
	}

	/**
	 * Prefixes are matched case-sensitively, and an entry with none of the known prefixes is
	 * skipped without error. A null or empty list gives an empty attribute set, so the request
	 * then carries no extension request.
	 */
	private DERSet getSubjectAltNames(List<String> subjectAltNames) throws Exception{
		try {
			if (subjectAltNames == null || subjectAltNames.isEmpty()) {
				return new DERSet();
			}

			ArrayList<GeneralName> generalNames = new ArrayList<>();

			for (String san : subjectAltNames) {

				if (san.startsWith(SAN_TYPE_DNS)) {
					generalNames.add(new GeneralName(GeneralName.dNSName, getSanValue(SAN_TYPE_DNS, san)));
				}
				if (san.startsWith(SAN_TYPE_EMAIL)) {
					generalNames.add(new GeneralName(GeneralName.rfc822Name, getSanValue(SAN_TYPE_EMAIL, san)));
				}
				if (san.startsWith(SAN_TYPE_IP)) {
					generalNames.add(new GeneralName(GeneralName.iPAddress, getSanValue(SAN_TYPE_IP, san)));
				}
				if (san.startsWith(SAN_TYPE_URI)) {
					generalNames.add(new GeneralName(GeneralName.uniformResourceIdentifier, getSanValue(SAN_TYPE_URI, san)));
				}

				// A UPN is an other-name where the other name is a DER UTF8 String
				// and the other name OID is set to "1.3.6.1.4.1.311.20.2.3".
				if (san.startsWith(SAN_TYPE_UPN)) {

					ASN1EncodableVector otherName = new ASN1EncodableVector();
					otherName.add(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"));
					otherName.add(new DERTaggedObject(true, 0, new DERUTF8String(getSanValue(SAN_TYPE_UPN, san))));

					GeneralName gn = new GeneralName(GeneralName.otherName, new DERSequence(otherName));
					generalNames.add(gn);
				}
			}

			ExtensionsGenerator extGen = new ExtensionsGenerator();
			GeneralNames allSans = new GeneralNames(generalNames.toArray(new GeneralName[0]));

			extGen.addExtension(Extension.subjectAlternativeName, false, allSans);

			Extensions extensions = extGen.generate();

			// Wrap the extensions in a PKCS#9 extension request attribute
			Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions));
			return new DERSet(attribute.toASN1Primitive());

		} catch (Exception e) {
			throw new Exception("There was an error adding the subject alternative names to the certificate request. " + e.getMessage());
		}
	}

	/**
	 * Algorithm IDs: 1 is RSA and 2 is ECDSA. For RSA the whole expected DigestInfo is compared
	 * with the one recovered from the signature. For ECDSA the hash is verified as given.
	 */
	private void verifyHashedDataWithAlgorithm(byte[] signature, byte[] hashedData, PublicKey publicKey, int signatureAlgorithm, AlgorithmIdentifier hashAlgId) throws KVerificationException  {

		// RSA
		if (signatureAlgorithm == KAlgorithmUtils.RSA)  {

			hashedData = getDigestInfo(hashedData, hashAlgId);
			byte[] digestInfoFromSignature = decryptRsaSignature(signature, publicKey);
			KSigLog.LogDebug("Verifying Signature. Decrypted the signature with the signer certificate OK");

			digestsMatch(digestInfoFromSignature, hashedData);
			KSigLog.LogDebug("Verifying Signature. The provided data verified against the signature OK");
		}
		// ECDSA
		else if (signatureAlgorithm == KAlgorithmUtils.ECDSA) {
			verifyEcSignature(signature, hashedData, publicKey);
		}
		else {
			throw new KVerificationException("The signature algorithm ID " + signatureAlgorithm + " is not supported for verification");
		}
	}

	/**
	 * The algorithm comes from the key object, not from the channel setting. For RSA the hash is
	 * wrapped in a DigestInfo of signatureHash only when the token asks for one; ECDSA keys
	 * always sign the bare hash. Any failure, including an unknown key type, is rethrown as
	 * KSigningException with a "Signing error." prefix.
	 */
	private byte[] signHashedDataWithAlgorithm(byte[] hashedData, KObject privKey, int signatureHash) throws KSigningException {
		try {
			int signatureAlg = KAlgorithmUtils.GetInternalIdFromKey(privKey);

			byte[] signature = null;

			switch (signatureAlg) {
				case KAlgorithmUtils.RSA:
					// Get data to sign.

					byte[] dataToSign = null;
					if (m_token.needsDigestInfo()) {
						dataToSign =  getDigestInfo(hashedData, signatureHash);
					}
					else {
						dataToSign = hashedData;
					}
					signature = m_token.signHashedDataRaw(dataToSign, privKey);
					break;
				case KAlgorithmUtils.ECDSA:
					signature = m_token.signHashedDataRaw(hashedData, privKey);
					break;
				default:
					throw new KSigningException("Algorithm ID " + signatureAlg + " not recognised");
			}
			return signature;
		} catch (Exception e) {
			throw new KSigningException("Signing error. " + e.getMessage());
		}

	}

	/**
	 * Generate a PKCS#10 Certificate Signing Request for the specified distinguished name
	 * @param requestedDn Certificate Signing Request distinguished name
	 * @return The certificate signing request in PEM
	 * @throws KEzSignException
	 */
	public String generateCSR(String requestedDn) throws KEzSignException {
		return generateCSR(m_signatureAlgorithm, m_signatureKeySize, m_eccCurveName, requestedDn);
	}


	/**
	 * Generate a PKCS#10 Certificate Signing Request for the specified distinguished name and subject alternative names
	 * @param requestedDn Certificate Signing Request distinguished name
	 * @param subjectAltNames A list of subject alternative names to include as part of the certificate request.
	 *                        The formatting of the SANs must start with one of the following: "DNS:", "IP:", "EMAIL:", "URI:", "UPN:".
	 *                        E.g. "DNS:www.host.example" or "IP:192.168.0.1" or "EMAIL:user@host.example" or "URI:https://www.host.example" or "UPN:username@host.example"
	 * @return The certificate signing request in PEM
	 * @throws KEzSignException
	 */
	public String generateCSR(String requestedDn, List<String> subjectAltNames) throws KEzSignException {
		return generateCSR(m_signatureAlgorithm, m_signatureKeySize, m_eccCurveName, requestedDn, subjectAltNames);
	}

	/**
	 * Generate a PKCS#10 Certificate Signing Request for the specified distinguished name and keysize
	 * @param keySize The CSR key size
	 * @param requestedDn Certificate Signing Request distinguished name
	 * @return The certificate signing request in PEM
	 * @throws KEzSignException
	 */
	public String generateCSR(int keySize, String requestedDn) throws KEzSignException {
		// Always RSA, whatever algorithm the channel is set to; only the key size comes from the
		// caller.
		return generateCSR(KAlgorithmUtils.RSA, keySize, m_eccCurveName, requestedDn);
	}


	/**
	 * Generate a new asymmetric key pair in a new cryptographic object.
	 * @return {@link EzKeyPair} containing the created asymmetric key pair.
	 * @throws KEzSignException Thrown if the key pair could not be created.
	 */
	public EzKeyPair generateKeyPair() throws KEzSignException {
		try {
			// Create the key pair

			KKeyPair kp = generateKeyPair(m_signatureAlgorithm, m_signatureKeySize, m_eccCurveName);
			PublicKey publicKey = m_token.getPublicKey(kp.getPublic());
			return new EzKeyPair(kp, publicKey);
		} catch (Exception e) {
			throw new KEzSignException("There was an error generating the key pair. " + e.getMessage());
		}
	}

	/**
	 * Generate a PKCS#10 Certificate Signing Request for the specified distinguished name and subject alternative names as well as including the new asymmetric key pair in a new cryptographic object.
	 * @param requestedDn Certificate Signing Request distinguished name
	 * @param subjectAltNames A list of subject alternative names to include as part of the certificate request.
	 *                        The formatting of the SANs must start with one of the following: "DNS:", "IP:", "EMAIL:", "URI:", "UPN:".
	 *                        E.g. "DNS:www.host.example" or "IP:192.168.0.1" or "EMAIL:user@host.example" or "URI:https://www.host.example" or "UPN:username@host.example"
	 * @return The certificate signing request in PEM and new asymmetric key pair in a cryptographic object
	 * @throws KEzSignException Thrown if the key pair could not be created.
	 */
	public EzKeyPairAndCsr generateCSRAndKeyPair(String requestedDn, List<String> subjectAltNames) throws KEzSignException {
		// The key pair is created and saved to the store first; if building the CSR fails
		// afterwards, the saved keys remain.
		EzKeyPairAndCsr csrKeyPair = new EzKeyPairAndCsr();
		try {
			// Create the key pair
			EzKeyPair kp = generateKeyPair();
			PublicKey publicKey = m_token.getPublicKey(kp.getKeyPair().getPublic());
			SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
			PKCS10CertificationRequest req = buildRequest(new X500Name(RFC4519Style.INSTANCE, requestedDn), info, kp.getKeyPair().getPrivate(), subjectAltNames);
			byte[] reqData = req.getEncoded();
			String reqB64 = KConvert.ToBase64String(reqData);
			// Same PEM line layout as generateCSR: 64-character lines, with a closing newline
			// added only if one is missing.
			String parsedReqB64 = reqB64.replaceAll("(.{64})", "$1\n");
			String reqString = "-----BEGIN CERTIFICATE REQUEST-----\n" + parsedReqB64;
			if (!parsedReqB64.endsWith("\n")) reqString += "\n";
			reqString += "-----END CERTIFICATE REQUEST-----";

			csrKeyPair.setEzKeyPair(kp);
			csrKeyPair.setB64CsrData(reqString);
		} catch (Exception e) {
			throw new KEzSignException("There was an error generating the CSR. " + e.getMessage());
		}

		return csrKeyPair;
	}


	public String generateCSR(int signatureAlg, int keySize, String curveName,  String requestedDn, List<String> subjectAltNames) throws KEzSignException {
		try {
			// Create the key pair

			KKeyPair kp = generateKeyPair(signatureAlg, keySize, curveName);
			// The new key pair is already saved in the channel store before the request is built;
			// only the PEM text is returned.
			PublicKey publicKey = m_token.getPublicKey(kp.getPublic());
			SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
			PKCS10CertificationRequest req = buildRequest(new X500Name(RFC4519Style.INSTANCE, requestedDn), info, kp.getPrivate(), subjectAltNames);
			byte[] reqData = req.getEncoded();
			String reqB64 = KConvert.ToBase64String(reqData);
			// Base64 is broken into 64-character PEM lines. For example, 130 characters give lines
			// of 64, 64 and 2. The final newline is added only when the text does not already end
			// with one, which happens when the length is a multiple of 64.
			String parsedReqB64 = reqB64.replaceAll("(.{64})", "$1\n");
			String reqString = "-----BEGIN CERTIFICATE REQUEST-----\n" + parsedReqB64;
			if (!parsedReqB64.endsWith("\n")) reqString += "\n";
			reqString += "-----END CERTIFICATE REQUEST-----";
			return reqString;
		} catch (Exception e) {
			throw new KEzSignException("There was an error generating the PKCS#10 request. " + e.getMessage());
		}
	}

	public String generateCSR(int signatureAlg, int keySize, String curveName,  String requestedDn) throws KEzSignException {
		return generateCSR(signatureAlg, keySize, curveName, requestedDn, null);
	}


	/**
	 * Get all certificates loaded for this channel.
	 * @return An array list of certificates.
	 * @throws KEzSignException
	 */
	public ArrayList getAllCerts() throws KEzSignException {
		try {
			return m_channelKeyStore.getAllCertificates();
		}
		catch (Exception ex) {
			throw new KEzSignException("Could not obtain all certificates from the channel: " + ex.getMessage());
		}
	}

	/**
	 * Get all certificates that will be included in a signature. This is based on the 'includeCerts' property of the channel and will usually build the certificate chain if it is available
	 * @param getAll Set to true to obtain the signer certificate followed by all other certificates available
	 * @return The certificate chain
	 * @throws KPathException Thrown if the certificate path could not be built.
	 */
	public X509Certificate[] getCertsToInclude(boolean getAll) throws KPathException {
		// The path builder keeps the result of its last buildPath, which getSigner and
		// getAllCertsExceptSignerAndRoot read back. The build and those reads therefore stay under
		// one lock.
		synchronized (this) {
			X509Certificate signerCert = null;
			if (m_signingKeyId == null || m_signingKeyId.length() == 0) {
				throw new KPathException("Could not obtain signing certificate. No signing key ID has been set");
			}
			// Obtain the signing certificate
			try {
				signerCert = m_channelKeyStore.getCertObj(m_signingKeyId).getCertificate();
			}
			catch (Exception e) {
				throw new KPathException("Path Build Error: Could not obtain signing certificate from the configured signing key ID");
			}


			ArrayList<X509Certificate> certPath = m_pathBuilder.buildPath(signerCert, true);
			ArrayList<X509Certificate> certsToInclude = new ArrayList<>();
			// The list starts with the builder's signer, and SIGNERONLY keeps only that.
			// ALLEXCEPTROOT appends the rest of the path without the root. ALL or getAll replaces
			// the list with the whole built path.
			certsToInclude.add(m_pathBuilder.getSigner());

			if (getAll || m_certsToInclude == CertsToInclude.ALL) {
				certsToInclude = certPath;
			}
			else if (m_certsToInclude == CertsToInclude.ALLEXCEPTROOT) {
				ArrayList<X509Certificate> otherCerts = m_pathBuilder.getAllCertsExceptSignerAndRoot();
				for (X509Certificate c : otherCerts) {
					certsToInclude.add(c);
				}
			}
			X509Certificate[] certArray = new X509Certificate[certsToInclude.size()];
			certsToInclude.toArray(certArray);
			return certArray;
		}
	}

	/**
	 * Generate a signature over the provided data (cryptographically hashed in the process). This sign function will use the token's signing key ID.
	 * @param dataToSign The data to sign.
	 * @param dataIsDigest A boolean that indicates if the provided data to sign is a hash or the original data. If performing a RAW signature over the original data, set this to false
	 * @return The resulting signature.
	 * @throws KSigningException Thrown if the signature could not be generated.
	 */
	public byte[] signData(byte[] dataToSign, boolean dataIsDigest) throws KSigningException {
        // Any signature type other than RAW produces PKCS#7.
        switch ( getSignatureType() ) {
			case RAW: return signDataRaw(dataToSign, dataIsDigest);
			case PKCS7: return signDataPkcs7(dataToSign, dataIsDigest);
			default: return signDataPkcs7(dataToSign, dataIsDigest);
		}
	}

    /**
     * Sign via a KObject private key
     * @param dataToSign Data to sign.
     * @param dataIsDigest Is the data to sign the digest.
     * @param privateKey Signing key.
     * @param signatureHash Internal ID of the hash algorithm.
     * @return Signed data.
     * @throws KSigningException
     */
    public byte[] signData(byte[] dataToSign, boolean dataIsDigest, KObject privateKey, int signatureHash) throws KSigningException {
        switch ( getSignatureType() ) {
            case RAW: return signDataRaw(dataToSign, dataIsDigest, privateKey, signatureHash);
            case PKCS7: return signDataPkcs7(dataToSign, dataIsDigest);
            default: return signDataPkcs7(dataToSign, dataIsDigest);
        }
    }

	/**
	 * Builds signingTime at the current time, messageDigest holding the content hash, and
	 * contentType data.
	 */
	private AttributeTable getSignedAttribs(byte[] digestedContent) {
		ASN1EncodableVector signedAttributeTable = new ASN1EncodableVector();
		Attribute attrHash = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digestedContent)));
		Attribute attrcontentType = new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data));
		Attribute signingTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));

		signedAttributeTable.add(signingTime);
		signedAttributeTable.add(attrHash);
		signedAttributeTable.add(attrcontentType);
		return new AttributeTable(signedAttributeTable);
	}

	/**
	 * Binds the configured signing key, token and hash; the caller sets the data to sign
	 * afterwards.
	 */
	private KContentSigner createSigner() throws KEzSignException {
		KContentSigner signer = new KContentSigner();
		KObject privateKey = m_channelKeyStore.getPrivateKeyObj(m_signingKeyId);
		signer.setSigningKey(privateKey);
		signer.setToken(m_token);
        signer.setHashAlgorithm(m_signatureHash);
		return signer;
	}


	public KContentSigner getContentSigner(KObject privateKey, int signatureHash) throws KEzSignException {
		KContentSigner signer = new KContentSigner();
		signer.setSigningKey(privateKey);
		signer.setToken(m_token);
		signer.setHashAlgorithm(signatureHash);
		return signer;
	}

	/**
	 * Only a RAW channel hands out a content signer bound to the channel's signing key and hash.
	 */
	public KContentSigner getContentSigner() throws KEzSignException {
		if (signatureType != SignatureType.RAW) {
			throw new KEzSignException("Unable to create ContentSigner for channel " + m_name + " as the channel is not set to generate a RAW signature");
		}
		return createSigner();
	}

	private byte[] signDataPkcs7(byte[] dataToSign, boolean dataIsDigest)  throws KSigningException {
		synchronized (this) {
			try {
				KSigLog.LogDebug("Generating a PKCS7 signature...");
				CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();

				String digestName = KAlgorithmUtils.GetStringFromInternalId(m_signatureHash);
				byte[] digestedContent = hashOriginalData(dataToSign, dataIsDigest, digestName);
				byte[] bytesToSign = null;
				SignerInfoGeneratorBuilder signerInfoBuilder = null;
				// Build signed attributes
				if (m_includeSignedAttribs) {
					// The attribute table, including its signing time, is built once and used both
					// for the hash signed here and by the generator that writes the SignerInfo.
					// Building it twice would give a second signing time, and the signature would
					// not match the encoded attributes.
					AttributeTable signedAttributeTable = getSignedAttribs(digestedContent);
					// DER sorts the members of a SET, so this encoding does not depend on the
					// order in which getSignedAttribs added the attributes.
					ASN1Set attributeSet = new DERSet(signedAttributeTable.toASN1EncodableVector());
					byte[] signedAttribs = attributeSet.getEncoded();
					// With signed attributes the key signs the hash of this DER attribute set, not
					// the content hash. The content hash is carried inside the set as
					// messageDigest.
					bytesToSign = getDigest(digestName, signedAttribs);
					signerInfoBuilder = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider(),
							new DefaultCMSSignatureEncryptionAlgorithmFinder())
							.setDirectSignature(false)
							.setSignedAttributeGenerator(new SimpleAttributeTableGenerator(signedAttributeTable))
							.setContentDigest(KAlgorithmUtils.GetAlgorithmIdFromInternalId(m_signatureHash));
				} else {
					// No need for signed attribs, just set the digested content from above
					bytesToSign = digestedContent;
					signerInfoBuilder = new SignerInfoGeneratorBuilder(
							new BcDigestCalculatorProvider(), new DefaultCMSSignatureEncryptionAlgorithmFinder())
							.setDirectSignature(true)
							.setContentDigest(KAlgorithmUtils.GetAlgorithmIdFromInternalId(m_signatureHash));
				}

				KContentSigner signer = createSigner();
				// Set the actual data to sign after the above
				signer.setDataToSign(bytesToSign);
				// Add the bag of certificates to be included
				X509Certificate[] certificates = getCertsToInclude(false);
				// certificates[0] must be the signing certificate, as it sets the signer
				// identifier in the SignerInfo.
				SignerInfoGenerator signerInfoGen = signerInfoBuilder.build(signer, new X509CertificateHolder(certificates[0].getEncoded()));
				signedDataGenerator.addSignerInfoGenerator(signerInfoGen);
				signedDataGenerator.addCertificates(KCertUtils.CertArrayAsStore(certificates));

				CMSSignedData signedData = null;

				// Embed the content if configured
				if (m_includeContent) {
					CMSTypedData includedData = new CMSProcessableByteArray(dataToSign);
					signedData = signedDataGenerator.generate(includedData, true);
				} else {
					// Detached signature without content
					signedData = signedDataGenerator.generate(new CMSAbsentContent(), false);
				}

				// CMSSignedDataGenerator.generate is where the content signer is asked for its
				// signature, so its ok() state only means something after generate has run.
				if (!signer.ok()) {
					throw new Exception(signer.getErrorMessage());
				}

				KSigLog.LogDebug("Signature generated OK");

				String b64Sig = KConvert.ToBase64String(signedData.getEncoded());
				KSigLog.LogDebug("Signature data: " + b64Sig);

				return signedData.getEncoded();
			} catch (Exception e) {
				throw new KSigningException("There was an error generating the signature. " + e.getMessage());
			}
		}
	}

	/**
	 * Hashes with the given hash ID unless dataIsDigest is set. The result is the bare signature
	 * bytes with no CMS wrapper.
	 */
	private byte[] signDataRaw(byte[] dataToSign, boolean dataIsDigest, KObject privateKey, int signatureHash)  throws KSigningException {
		synchronized (this) {
			try {
				KSigLog.LogDebug("Generating a raw signature...");
				String digestAlgorithm = KAlgorithmUtils.GetStringFromInternalId(signatureHash);
				byte[] digestedBytes = hashOriginalData(dataToSign, dataIsDigest, digestAlgorithm);
				byte[] signatureBytes = signHashedDataWithAlgorithm(digestedBytes, privateKey, signatureHash);
				String s = KConvert.ToBase64String(signatureBytes);
				KSigLog.LogDebug("Signature raw data: " + s);
				return signatureBytes;
			} catch (Exception e) {
				throw new KSigningException("There was an error generating the raw signature. " + e.getMessage());
			}
		}
	}


	/**
	 * A KSigningException from the inner call is rethrown as is, so its message is not wrapped
	 * twice; only key lookup errors are wrapped here.
	 */
	private byte[] signDataRaw(byte[] dataToSign, boolean dataIsDigest)  throws KSigningException {
		try {
			KObject privateKey = m_channelKeyStore.getPrivateKeyObj(m_signingKeyId);
			return signDataRaw(dataToSign, dataIsDigest, privateKey, m_signatureHash);
		}
		catch (KSigningException sigEx) {
			throw sigEx;
		}
		catch (Exception e) {
			throw new KSigningException("There was an error generating the raw signature. " + e.getMessage());
		}
	}

	/**
	 * Create a PKCS12 file which contains the certificate chain of the channel's signing certificate as well as the associated private key of the signing certificate. This is only available for channels that use a software key.
	 * @param password The password to protect the PKCS12
	 * @param alias The PKCS12 alias (friendly name). If null, the common name of the certificate will be the alias
	 * @return The PKCS12 in Base64
	 * @throws KEzSignException Thrown if the PKCS12 could not be generated.
	 */
	public String getPkcs12(String password, String alias) throws KEzSignException {
		// Only a software token can hand out the private key, and a null or empty password is
		// refused. The chain comes from getCertsToInclude(true), so it holds the whole built path,
		// and certs[0] supplies the default alias.
		try {
			if (!(m_token instanceof  KSoftwareToken)) {
				throw new Exception("Can only create a PKCS12 from a software key store. Current key store for channel " + m_name + " is not software");
			}
			if (password == null || password.length() == 0) {
				throw new Exception("Password provided was empty. A password is required to protect the PKCS12");
			}

			KSoftwareToken softToken = (KSoftwareToken)m_token;
			KObject privateKeyObj = m_channelKeyStore.getPrivateKeyObj(m_signingKeyId);
			PrivateKey privateKey = softToken.getPrivateKey(privateKeyObj);

			KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
			pkcs12.load(null, null);
			X509Certificate[] certs = getCertsToInclude(true);
			String certAlias;
			// When no alias is given, the fallbacks are the common name, then the subject DN name,
			// then its toString, then the serial number in decimal.
			if (alias == null) {
				certAlias =  KCertUtils.GetCommonName(certs[0]);
				if (certAlias == null || certAlias.length() == 0) {
					certAlias = certs[0].getSubjectDN().getName();
				}
				if (certAlias == null || certAlias.length() == 0) {
					certAlias = certs[0].getSubjectDN().toString();
				}
				if (certAlias == null || certAlias.length() == 0) {
					certAlias = certs[0].getSerialNumber().toString();
				}
			}
			else {
				certAlias = alias;
			}
			pkcs12.setKeyEntry(certAlias, privateKey, password.toCharArray(), certs);
			ByteArrayOutputStream p12OutStream = new ByteArrayOutputStream();
			pkcs12.store(p12OutStream, password.toCharArray());
			p12OutStream.flush();
			byte[] p12BinaryData = p12OutStream.toByteArray();
			return KConvert.ToBase64String(p12BinaryData);
		} catch (Exception e) {
			throw new KEzSignException("There was an error creating the PKCS#12. " + e.getMessage());
		}
	}

	/**
	 * Check if the associated channel's token has the private key matching the specified certificate.
	 * @param cert The certificate to find the associated private keys.
	 * @return true if the channel's token has the private key associated with the specified certificate.
	 */
	public boolean certHasAssociatedKey(X509Certificate cert) {
		return m_channelKeyStore.certHasAssociatedKey(cert);
	}

	/**
	 * Import a certificate into the channel's token. Note: This function will not import certificate private keys.
	 * @param cert The certificate to import.
	 * @throws KEzSignException Thrown if the certificate could not be imported.
	 */
	public void importCertificate(X509Certificate cert) throws KEzSignException {
		// getCertificateId returns an empty string for an unknown certificate, so importing a
		// duplicate does nothing. A new certificate also becomes trusted for path building.
		if (m_channelKeyStore.getCertificateId(cert).length() == 0) {
			m_channelKeyStore.importCertificate(cert);
			m_pathBuilder.addTrustedCert(cert);
		}
	}

	/**
	 * Get the internal ID of the specified X509Certificate as stored in the channel's {@link KChannelKeyStore}.
	 * @param cert The certificate object to get the internal ID of.
	 * @return The certificate ID if it has already been imported into the channel's token. Returns empty "" if the certificate has not been imported.
	 */
	public String getCertificateId(X509Certificate cert) {
		return m_channelKeyStore.getCertificateId(cert);
	}

	/**
	 * Set the token's signing certificate. The provided certificate must already have an associated private key in the channel's token.
	 * @param cert The certificate to set as the channel's signing certificate.
	 * @throws KEzSignException Thrown if there is no associated private key for the certificate.
	 */
	public void setAsSigningCertificate(X509Certificate cert) throws KEzSignException {
		if (!certHasAssociatedKey(cert)) {
			throw new KEzSignException("Unable to set the certificate with DN: " + cert.getSubjectDN().getName() + " as the signing certificate as it has no associated private key in channel " + m_name);
		}
		else {
			String certId = getCertificateId(cert);
			// The certificate ID doubles as the signing key ID: signing looks up both the private
			// key and the signer certificate under it.
			m_signingKeyId = certId;
		}
	}

	/**
	 * Remove a certificate from the token. The token must support deletion of certificates otherwise this exception will be thrown.
	 * @param certToDelete The certificate to remove from the token.
	 * @param alsoDeleteKeys Whether the associated keys should also be removed.
	 * @throws KEzSignException Thrown if the certificate cannot be removed.
	 */
	public void deleteCertificate(X509Certificate certToDelete, boolean alsoDeleteKeys) throws KEzSignException{
        try {
            m_channelKeyStore.removeCertFromStore(certToDelete, alsoDeleteKeys);
        } catch (Exception e) {
            throw new KEzSignException("Failed to delete certificate with Subject DN: " + certToDelete.getSubjectDN().getName() + " Issuer DN: " + certToDelete.getIssuerDN().getName() + "Serial Number: " + certToDelete.getSerialNumber().toString(16) + " from channel " + m_name + " (" + e.getMessage() + ")");
        }
	}


	/**
	 * RSA uses keySize and ignores curveName; EC uses curveName and ignores keySize. Both halves
	 * are saved to the channel store before the pair is returned. Errors keep only their message.
	 */
	private KKeyPair generateKeyPair(int algorithm, int keySize, String curveName) throws KEzSignException {
		try {
			KKeyPair keyPair = null;
			switch (algorithm) {
				case KAlgorithmUtils.RSA:
					keyPair = m_token.generateRsaKeyPair(keySize, m_channelKeyStore.generateObjectId());
					break;
				case KAlgorithmUtils.ECDSA:
					keyPair = m_token.generateEcKeyPair(curveName, m_channelKeyStore.generateObjectId());
					break;
				default:
					throw new KEzSignException("The requested signature algorithm has not been implemented");

			}
			KSigLog.LogEvent("Key pair created OK");
			m_channelKeyStore.saveObjectAndAddToStore(keyPair.getPublic());
			m_channelKeyStore.saveObjectAndAddToStore(keyPair.getPrivate());
			return keyPair;
		} catch (Exception e) {
			throw new KEzSignException(e.getMessage());
		}
	}

	/**
	 * The combined name is built from the SignerInfo digest and signature OIDs, with NULL forced
	 * as the signature parameters, so the lookup does not depend on how the signer encoded them.
	 */
	private String getSignatureAlgFromSigner(SignerInformation si) {
		AlgorithmIdentifier digestAlgId = si.getDigestAlgorithmID();
		AlgorithmIdentifier encAlgId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(si.getEncryptionAlgOID()), DERNull.INSTANCE);
		return KAlgorithmUtils.GetStringFromHashAndSignatureAlgorithmId(digestAlgId, encAlgId);
	}

	/**
	 * Checks a bare digest against the DER encoding of the whole messageDigest Attribute by
	 * skipping a fixed 17-byte prefix. For a 32-byte digest the attribute is 30 2F, then 06 09 and
	 * nine OID bytes, then 31 22, then 04 20 and the digest: 2 + 11 + 2 + 2 = 17 prefix bytes and
	 * 49 bytes in all. The prefix stays 17 only while every length fits in one byte and the
	 * attribute holds a single value. Any other layout fails the length test and returns false.
	 */
	private boolean digestMatchesEncodedDigest(byte[] contentDigest, byte[] signedAttribsContentDigest) {
		try {
			int numLeadingAsn1Chars = 17;

			if (contentDigest.length + numLeadingAsn1Chars != signedAttribsContentDigest.length) {
				return false;
			}

			if (contentDigest.length == 0 || signedAttribsContentDigest.length == 0) {
				return false;
			}

			for (int digesti = 0; digesti < contentDigest.length; digesti++) {
				if (contentDigest[digesti] != signedAttribsContentDigest[digesti + numLeadingAsn1Chars]) {
					return false;
				}
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Compares byte by byte after checking length. When the lengths differ, both inputs are parsed
	 * as DigestInfo and only their digest values are compared, which accepts an
	 * AlgorithmIdentifier with or without NULL parameters. Empty digests are rejected, and every
	 * failure becomes KVerificationException.
	 */
	private void digestsMatch(byte[] contentDigest, byte[] signatureDigest) throws KVerificationException {
		try {
			// First try length
			if (contentDigest.length != signatureDigest.length) {
				KSigLog.LogWarning("The signature digest infos are different sizes. Provided content digest info length: " + contentDigest.length + ", digest info from signature length: " + signatureDigest.length + ". This could be that the signature has omitted the null parameter from the algorithm identifier as per rfc3279 or another encoding issue. Will attempt to compare hash values as extracted from the digest info...");
				// Perhaps digest info encoding is wrong. Try again extracting the digest value
				try {
					ASN1Primitive seq = ASN1Sequence.fromByteArray(signatureDigest);
					DigestInfo readDi = DigestInfo.getInstance(seq);
					signatureDigest = readDi.getDigest();

					seq = ASN1Sequence.fromByteArray(contentDigest);
					readDi = DigestInfo.getInstance(seq);
					contentDigest = readDi.getDigest();

					if (contentDigest.length != signatureDigest.length) {
						throw new Exception();
					}
				} catch (Exception e) {
					throw new Exception("The digest info lengths did not match and it was not possible to extract the hash values from the digest info. This is most likely an encoding issue with the signature's digest info");
				}
			}

			if (contentDigest.length == 0) {
				throw new Exception("The content digest length was zero");
			}

			if (signatureDigest.length == 0) {
				throw new Exception("The decrypted signature digest length was zero");
			}

			for (int digesti = 0; digesti < contentDigest.length; digesti++) {
				if (contentDigest[digesti] != signatureDigest[digesti]) {
					throw new Exception("The content digest does not match the decrypted signature digest (but lengths are equal)");
				}
			}
		}
		catch (Exception e) {
			throw new KVerificationException("The signature did not verify against the provided data.  The original data may have been altered, there may be encoding differences or the data is corrupt. Error: " + e.getMessage());
		}
	}

	/**
	 * The builder is shared by all calls and is reset before the supplied certificates are added.
	 * The root the path reaches must be one of the channel's certificates, or the call fails.
	 */
	private ArrayList<X509Certificate> buildPath(X509Certificate signerCert, X509Certificate[] otherCerts) throws KPathException {
		m_pathBuilder.reset();
		if (otherCerts != null && otherCerts.length > 0) {
			for (int c = 0; c < otherCerts.length; c++) {
				m_pathBuilder.addCert(otherCerts[c]);
			}
		}
		ArrayList<X509Certificate> path = m_pathBuilder.buildPath(signerCert, false);
		if (!isRootTrusted(m_pathBuilder.getRoot())) {
			throw new KPathException("A certificate path was found but the root was not trusted");
		}
		return path;
	}

	/**
	 * getMatches(null) returns every certificate in the CMS store. Certificates that cannot be
	 * converted are logged and skipped, so the path may still be built from the rest.
	 */
	private ArrayList<X509Certificate> buildPath(X509Certificate signerCert, Store certs) throws KPathException {
		m_pathBuilder.reset();
		Collection<X509CertificateHolder> collection = certs.getMatches(null);
		if (collection != null && !collection.isEmpty()) {
			for (Iterator certi = collection.iterator(); certi.hasNext(); ) {
				try {
					X509Certificate cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) certi.next());
					m_pathBuilder.addCert(cert);
				} catch (CertificateException e) {
					KSigLog.LogWarning("Could not add a certificate to the path builder.  " + e.getMessage());
				}
			}
		}
		ArrayList<X509Certificate> path = m_pathBuilder.buildPath(signerCert, false);
		if (!isRootTrusted(m_pathBuilder.getRoot())) {
			throw new KPathException("A certificate path was found but the root was not trusted");
		}
		return path;
	}

	/**
	 * A root counts as trusted only when it equals one of the channel's own certificates. A null
	 * root, or a failure to read the store, means not trusted.
	 */
	private boolean isRootTrusted(X509Certificate rootCert) {
		if (rootCert == null) return false;
		try {
			if (!m_channelKeyStore.getAllCertificates().contains(rootCert)) {
				return false;
			}
			else {
				return true;
			}
		} catch (KEzSignException e) {
			KSigLog.LogDebug("There was an error whilst checking if the certificate " + rootCert.getSubjectDN().getName() + " Serial Num: " + rootCert.getSerialNumber().toString(16) + " was a root.  Error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * digestName must be a JCA MessageDigest name such as "SHA-256".
	 */
	private byte[] getDigest(String digestName, byte[] data) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(digestName);
		digest.update(data);
		return digest.digest();
	}

	/**
	 * Run the configured revocation check for the specified certificate path.
	 * @param certPath The certificate path to check for revocation status.
	 * @throws KRevocationException Thrown if one or more of the certificates is revoked.
	 */
	public synchronized void checkRevocation(ArrayList<X509Certificate> certPath) throws KRevocationException {
        // With the bypass flag set, no revocation checker runs at all.
        if (!m_bypassRevocationCheck) {
            m_revChecker.checkPath(certPath);
        }
        else {
            KSigLog.LogWarning("Revocation check bypassed");
        }
    }

	/**
	 * While the setting is on, only names that start with SHA2, SHA3 or SHA5 after upper-casing
	 * and removing dashes pass. For example, "SHA-256" becomes "SHA256" and passes, while
	 * "SHA1withRSA" is rejected. The exception type is NoSuchAlgorithmException, so callers report
	 * it as an unsupported algorithm.
	 */
	private void checkWeakHash(String signatureName, String otherText) throws NoSuchAlgorithmException {
		if (m_denyWeakSignatureHash) {
            String upperName = signatureName.toUpperCase();
            upperName = upperName.replaceAll("-","");
            if (!upperName.startsWith("SHA2") && !upperName.startsWith("SHA3") && !upperName.startsWith("SHA5")) {
                throw new NoSuchAlgorithmException("Deny Weak Hash is True.  " + otherText + "The algorithm " + signatureName + " is weak and has therefore been rejected.  To permit this algorithm set the denyWeakSignatureHash property to false");
            }
		}
	}

	/**
	 * Build a certificate chain from a PKCS7 object.
	 * @param signature A PKCS7 signature object containing a signer certificate and any associated certificates.
	 * @return A certificate path from the signer certificate to the most trusted certificate available.
	 * @throws KVerificationException Thrown if the signature could not be verified.
	 * @throws KPathException Thrown if the certificate path could not be built.
	 */
	public synchronized ArrayList<X509Certificate> verifyPath(byte[] signature) throws KVerificationException, KPathException {
		// Builds and restriction-checks a path for each signer, but verifies no signature and
		// checks no revocation. Only the last signer's path is returned, and null is returned when
		// there are no signers.
		KSigLog.LogDebug("Verifying Path. Signature Data: " + KConvert.ToBase64String(signature));

		ArrayList<X509Certificate> certPath = null;
		try {
			CMSSignedData cms = new CMSSignedData(signature);
			Store certs = cms.getCertificates();
			SignerInformationStore store = cms.getSignerInfos();
			Collection c = store.getSigners();
			for (Iterator signersIter = c.iterator(); signersIter.hasNext(); ) {
				SignerInformation si = (SignerInformation)signersIter.next();
				String signatureAndHashName = getSignatureAlgFromSigner(si);
				checkWeakHash(signatureAndHashName, "Checking signature algorithm. ");
				Collection<X509CertificateHolder> collection = certs.getMatches(si.getSID());
				if (collection == null || collection.isEmpty()) throw new KVerificationException("No signer certificate was included in the signature.");
				X509Certificate signerCert = new JcaX509CertificateConverter().getCertificate(collection.iterator().next());
				KSigLog.LogDebug("Verifying Path. Found signer certificate: " + signerCert.getSubjectDN().toString());

				// Now we have the signer cert, build a cert path
				certPath = buildPath(signerCert, certs);
				m_pathRestrictions.check(certPath);
				KSigLog.LogDebug("Verifying Path. Path validated OK");
			}
		} catch (CMSException e) {
			throw new KVerificationException("There was an error parsing the signature data" + e.getMessage());
		} catch (CertificateException e) {
			throw new KVerificationException("There was an error obtaining the certificates from signature data. " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new KVerificationException("The signature algorithm is not supported. " + e.getMessage());
		}
		catch (NullPointerException e) {
			throw new KVerificationException("The signature did not verify. There was an error parsing the signature");
		}

		return certPath;
	}

	/**
	 * Build a certificate chain from an optional list of certificates.
	 * @param eeCert The end-entity certificate.
	 * @param otherCerts A list of optional certificates to help build the chain.
	 * @return A certificate path from the signer certificate to the most trusted certificate available.
	 * @throws KPathException Thrown if the certificate path could not be built.
	 */
	public synchronized ArrayList<X509Certificate> verifyPath(X509Certificate eeCert, X509Certificate[] otherCerts) throws KPathException {
		ArrayList<X509Certificate> certPath = null;
		try {
			// Null entries in otherCerts are skipped. The path must end at a root held in the
			// channel store and pass the path restrictions; revocation is not checked here.
			KSigLog.LogDebug("Verifying Path. From end entity certificate: " + eeCert.getSubjectDN().toString());
			m_pathBuilder.reset();
			if (otherCerts != null && otherCerts.length > 0) {
				for (int i = 0; i < otherCerts.length; i++) {
					if (otherCerts[i] != null) {
						m_pathBuilder.addCert(otherCerts[i]);
					}
				}
			}
			certPath = m_pathBuilder.buildPath(eeCert, false);
			if (!isRootTrusted(m_pathBuilder.getRoot())) {
				throw new KPathException("A certificate path was found but the root was not trusted");
			}
			m_pathRestrictions.check(certPath);
			KSigLog.LogDebug("Verifying Path. Path validated OK");
		}
		catch (NoSuchAlgorithmException e) {
			throw new KPathException("The signature algorithm is not supported. " + e.getMessage());
		}
		catch (NullPointerException e) {
			throw new KPathException("The signature did not verify. There was an error parsing the signature");
		}


		return certPath;
	}

	/**
	 * Build the path and check revocation for a certificate which is not in the channel's token.
	 * @param eeCert The end-entity certificate.
	 * @param otherCerts A list of optional certificates to help build the chain.
	 * @return A certificate path from the signer certificate to the most trusted certificate available.
	 * @throws KPathException Thrown if the certificate path could not be built.
	 * @throws KRevocationException Thrown if one or more of the certificates is revoked.
	 */
	public synchronized ArrayList<X509Certificate> checkRevocation(X509Certificate eeCert, X509Certificate[] otherCerts) throws KPathException, KRevocationException {
		// The path is built and restricted before revocation, so revocation only runs on a path
		// that ends at a trusted root. It is copied, because the CRL check builds other paths
		// with the same path builder, which refills the list that verifyPath returned.
		ArrayList<X509Certificate> path = new ArrayList<X509Certificate>(verifyPath(eeCert, otherCerts));
		checkRevocation(path);
		return path;
	}

	/**
	 * With dataIsDigest true, contentBytes pass through unchanged, so the caller must supply a
	 * hash made with the algorithm named by digestName.
	 */
	private byte[] hashOriginalData(byte[] contentBytes, boolean dataIsDigest, String digestName) throws NoSuchAlgorithmException {
		byte[] hashedBytes = null;
		if (dataIsDigest) {
			hashedBytes = contentBytes;
		}
		else {
			hashedBytes = getDigest(digestName, contentBytes);
		}
		return hashedBytes;
	}

	/**
	 * Import existing keys and certificates from the channel's token.
	 * Private keys are matched to public keys by generating a signature with the private key and verifying it with each public key.
	 * @throws KTokenException
	 */
	public void importExistingObjectsFromHSM() throws KTokenException {
		ArrayList<KObject> privateKeys = m_token.getAllPrivateKeys();
		KSigLog.LogEvent("Importing from HSM: Found " + privateKeys.size() + " private keys");
		ArrayList<KObject> publicKeys = m_token.getAllPublicKeys();
		KSigLog.LogEvent("Importing from HSM: Found " + publicKeys.size() + " public keys");
		ArrayList<X509Certificate> certificates = m_token.getAllCertificates();
		KSigLog.LogEvent("Importing from HSM: Found " + certificates.size() + " certificates");
		if (privateKeys.size() > 0) {
			KSigLog.LogEvent("Importing from HSM: Matching keys by generating and verifying signatures");
		}
		// Create a dummy hash for signing
		byte[] dummyData = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0A, 0x09, 0x08, 0x07, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};

		// Each private key signs the fixed 32-byte input and is paired with the first public key
		// that verifies it. Both keys are then saved, and the search for that private key stops. A
		// private key that cannot sign, or matches no public key, is logged and left out.
		for (KObject privateKeyObj : privateKeys) {

			byte[] signature = null;
			try {

				int sigAlg = KAlgorithmUtils.GetInternalIdFromKey(privateKeyObj);
				signature = signHashedDataWithAlgorithm(dummyData, privateKeyObj, m_signatureHash);
				// Try and match the public key with the generated signature
				for (KObject publicKeyObj : publicKeys) {

					// Get the correct public key
					try {
						PublicKey pubKey = m_token.getPublicKey(publicKeyObj);
						// This algorithm ID comes from the channel hash setting and only shapes
						// the DigestInfo in the RSA branch.
						verifyHashedDataWithAlgorithm(signature, dummyData, pubKey, sigAlg, KAlgorithmUtils.GetAlgorithmIdFromInternalId(m_signatureHash));
						KSigLog.LogEvent("Importing from HSM: Public key with label " + publicKeyObj.objectId() + " matches private key with label " + privateKeyObj.objectId() + " - importing");
						// It matches, lets import this private key
						m_channelKeyStore.saveObjectAndAddToStore(publicKeyObj);
						m_channelKeyStore.saveObjectAndAddToStore(privateKeyObj);
						break;
					} catch (Exception e) {
						// The signature did not verify with this public key, try another public key
						KSigLog.LogDebug("Importing from HSM: Public key " + publicKeyObj.objectId() + " did not match private " + privateKeyObj.objectId());
					}
				}
			} catch (Exception sigEx) {
				KSigLog.LogError("Failed to sign using key with label " + privateKeyObj.objectId()  + " " + sigEx.getMessage() + ". Unable to import this key");
			}


		}
		KSigLog.LogEvent("Importing from HSM: Finished importing keys.  Now importing certificates");
		// Certificates are imported after the keys. importCertificate skips any certificate the
		// store already knows.
		for (X509Certificate cert: certificates) {
			try {
				KSigLog.LogEvent("Importing from HSM: Importing certificate " + cert.getSubjectDN().getName());
				importCertificate(cert);
			} catch (KEzSignException e) {
				KSigLog.LogError("Could not import certificate " + cert.getSubjectDN().getName() + " " + e.getMessage());
			}
		}
	}

	/**
	 * PKCS#1 v1.5 public-key decryption recovers the DigestInfo the RSA signature was made over. A
	 * wrong key or an altered signature surfaces as BadPaddingException.
	 */
	byte[] decryptRsaSignature(byte[] signature, Key publicKey) throws KVerificationException {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException e) {
			throw new KVerificationException("The RSA algorithm was not recognised");
		} catch (NoSuchPaddingException e) {
			throw new KVerificationException("The padding mechanism is not recognised");
		}
		try {
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
		} catch (InvalidKeyException e) {
			throw new KVerificationException("The public key is invalid.  Check it is RSA and is not corrupt. Error: " + e.getMessage());
		}
		try {
			return cipher.doFinal(signature);
		} catch (IllegalBlockSizeException e) {
			throw new KVerificationException("Could not decrypt signature with the provided public key. The public key is not correct or the signature is corrupt. The signature block size was not correct. Error: " + e.getMessage());
		} catch (BadPaddingException e) {
			throw new KVerificationException("Failed to decrypt signature with the provided public key. The public key is not correct, the signature is corrupt or the padding is not PKCS#1. Error: " + e.getMessage());
		}
	}

	byte[] decryptRsaSignature(byte[] signature, X509Certificate signerCert) throws KVerificationException {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new KVerificationException("The RSA algorithm was not recognised");
		} catch (NoSuchPaddingException e) {
			throw new KVerificationException("The padding mechanism is not recognised");
		}
		try {
			cipher.init(Cipher.DECRYPT_MODE, signerCert.getPublicKey());
		} catch (InvalidKeyException e) {
			throw new KVerificationException("The public key obtained from the signer certificate is invalid.  Check it is the correct type RSA/ECC and the signer certificate is not corrupt. Error: " + e.getMessage());
		}
		try {
			return cipher.doFinal(signature);
		} catch (IllegalBlockSizeException e) {
			throw new KVerificationException("Could not decrypt signature with the signer certificate's public key. The signer certificate is not correct or the signature is corrupt. The signature block size was not correct. Error: " + e.getMessage());
		} catch (BadPaddingException e) {
			throw new KVerificationException("Failed to decrypt signature with the signer certificate's public key. The signer certificate is not correct, the signature is corrupt or the padding is not PKCS#1. Error: " + e.getMessage());
		}
	}

	/**
	 * Add a leading digest info to the hashed data for signing or verifying with a signature.
	 * @param hashedData The hashed data to put within a DigestInfo
	 * @param digestAlgId The {@link AlgorithmIdentifier} outlining the hash algorithm that was used for the provided hashedData.
	 * @return The encoded DigestInfo
	 * @throws KVerificationException Thrown if the Digest Info could not be created.
	 */
	public static byte[] getDigestInfo(byte[] hashedData, AlgorithmIdentifier digestAlgId) throws KVerificationException
	{
		// Encodes DigestInfo{algorithm, digest}, the structure that PKCS#1 v1.5 RSA signatures
		// wrap around a hash.
		DigestInfo di = new DigestInfo(digestAlgId, hashedData);
		try {
			return di.getEncoded("BER");
		} catch (IOException e) {
			throw new KVerificationException("There was an error creating the DigestInfo from the original hashed data.  Error: " + e.getMessage());
		}
	}

	/**
	 * Add a leading digest info to the hashed data for signing or verifying with a signature.
	 * @param hashedData The hashed data to put within a DigestInfo
	 * @param hashAlg The hash algorithm (internal) that was used for the provided hashedData.
	 * @return The encoded DigestInfo
	 * @throws KVerificationException Thrown if the Digest Info could not be created.
	 */
	public static byte[] getDigestInfo(byte[] hashedData, int hashAlg) throws KVerificationException {
		// An internal hash ID with no AlgorithmIdentifier throws, and any such error is rethrown
		// as KVerificationException.
		try {
			// Need to create a DigestInfo from the provided digest
			AlgorithmIdentifier digestAlgId = KAlgorithmUtils.GetAlgorithmIdFromInternalId(hashAlg);
			return getDigestInfo(hashedData, digestAlgId);
		}
		catch (Exception e) {
			throw new KVerificationException("There was an error creating the DigestInfo from the original hashed data.  Error: " + e.getMessage());
		}
	}

	/**
	 * A null table means the signature has no signed attributes, and nothing is checked here.
	 */
	private void verifySignedAttributes(AttributeTable signedAttribs, byte[] bytesToVerify) throws KVerificationException {

		// This signature HAS signed attributes, we must verify they match the provided digest
		if (signedAttribs != null) {
			// 1.2.840.113549.1.9.4 is the PKCS#9 messageDigest attribute, the same one
			// CMSAttributes.messageDigest names when signing. If it is absent, att is null and
			// getEncoded raises NullPointerException, which verifySignature reports as a parse
			// failure.
			Attribute att = signedAttribs.get(CMSAttributes.messageDigest);
			byte[] messageDigestBytes = new byte[0];
			try {
				messageDigestBytes = att.getEncoded();
			} catch (IOException e) {
				throw new KVerificationException("There was an error obtaining the encoded message digest from the signed attributes.  Encoding may be wrong or the signature may be corrupt.  Error: " + e.getMessage());
			}
			// The encoded message digest attribute has a fixed-length ASN.1 prefix followed by the digest value
			if (!digestMatchesEncodedDigest(bytesToVerify, messageDigestBytes)) {
				throw new KVerificationException("The supplied digest did not match the signature digest data.");
			}
		}
	}

	/**
	 * NONEwithECDSA takes the given bytes as the hash and does not hash them again. The signature
	 * must be the DER-encoded ECDSA value that JCA expects.
	 */
	private void verifyEcSignature(byte[] signature, byte[] hashedBytes, PublicKey publicKey) throws KVerificationException {
			Signature ecdsa = null;
			try {
				ecdsa = Signature.getInstance("NONEWithECDSA");
				ecdsa.initVerify(publicKey);
				ecdsa.update(hashedBytes);
				boolean result = ecdsa.verify(signature);
				if (!result) {
					throw new KVerificationException("The signature did not verify against the public key");
				}
			}  catch (NoSuchAlgorithmException e1) {
				throw new KVerificationException("The ECDSA algorithm was not recognised");
			} catch (InvalidKeyException e2) {
				throw new KVerificationException("The public key obtained from the signer certificate is invalid.  Check it is the correct type RSA/ECC and the signer certificate is not corrupt. Error: " + e2.getMessage());
			} catch (SignatureException e3) {
				throw new KVerificationException(e3.getMessage());
			}


	}

	/**
	 * The content is hashed with the channel's configured hash, as an ECDSA signature carries no
	 * hash identifier.
	 */
	private void verifyEcSignature(byte[] signature, byte[] contentBytes, boolean dataIsDigest, X509Certificate signerCert) throws KVerificationException {
		byte[] hashedData = null;
		try {
			if (dataIsDigest) {
				hashedData = contentBytes;
			}
			else {
				String hashAlg = KAlgorithmUtils.GetStringFromInternalId(m_signatureHash);
				hashedData = getDigest(hashAlg, contentBytes);
			}
			verifyEcSignature(signature, hashedData, signerCert.getPublicKey());
		}  catch (NoSuchAlgorithmException e1) {
			throw new KVerificationException("The ECDSA algorithm was not recognised");
		}
	}

	/**
	 * The hash algorithm is read from the DigestInfo recovered from the signature, so the content
	 * is hashed with whatever the signer used, not the channel's setting.
	 */
	private void verifyRsaSignature(byte[] signature, byte[] contentBytes, boolean dataIsDigest, X509Certificate signerCert)  throws KVerificationException {
		byte[] decryptedSignature = decryptRsaSignature(signature, signerCert);
		KSigLog.LogDebug("Verifying Raw Signature. Decrypted the signature with the signer certificate OK");
		// The decrypted data is DER ASN1 encoded data and therefore needs to be decoded into an ASN1 DigestInfo
		try {
			ASN1Sequence diSequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(decryptedSignature));
			// Get the digest info and extract the digest
			DigestInfo di = new DigestInfo(diSequence);
			AlgorithmIdentifier algId = di.getAlgorithmId();
			checkWeakHash(KAlgorithmUtils.GetStringFromAlgorithmId(algId), "Checking signature algorithm. ");
			byte[] providedDataHash = contentBytes;
			if (!dataIsDigest) {
				providedDataHash = getDigest(KAlgorithmUtils.GetStringFromAlgorithmId(algId), contentBytes);
			}
			byte[] digestFromSignature = di.getDigest();
			digestsMatch(providedDataHash, digestFromSignature);
			KSigLog.LogDebug("Verifying Signature. The provided data verified against the signature OK");
		} catch (IOException e) {
			throw new KVerificationException(e.getMessage());
		}
		catch (NoSuchAlgorithmException e) {
			throw new KVerificationException("The signature algorithm is not supported. " + e.getMessage());
		}
	}

	/**
	 * Verify a raw signature, such as one generated by the signData function with {@link SignatureType}.RAW. The signer certificate is required as the primary means for verifying raw signatures, such as RSA or ECDSA signatures.
	 * @param signature The signature.
	 * @param contentBytes The content that was signed.
	 * @param dataIsDigest A boolean that indicates if the provided content bytes is the original data or the hash. If verifying a RAW signature over the original data, set this to false.
	 * @param signerCert The signer certificate.
	 * @param otherCerts An optional list of additional certificates that may help in building the signer's certificate path.
	 * @throws KVerificationException Thrown if the signature could not be verified.
	 * @throws KPathException Thrown if the certificate path could not be built.
	 * @throws KRevocationException Thrown if one or more of the certificates is revoked.
	 */
	public void verifyRawSignature(byte[] signature, byte[] contentBytes, boolean dataIsDigest, X509Certificate signerCert, X509Certificate[] otherCerts) throws KVerificationException, KPathException, KRevocationException {
		synchronized (this) {
			KSigLog.LogDebug("Verifying Raw Signature. Signature Data: " + KConvert.ToBase64String(signature));
			if (dataIsDigest) {
				KSigLog.LogDebug("Verifying Raw Signature. Content Data (" + (dataIsDigest ? "digest" : "original data") + "): " + KConvert.BytesToHexStr(contentBytes));
			}
			if (signerCert == null) {
				throw new KVerificationException("The signer certificate has not been provided.  The signer certificate is required to verify a raw signature");
			}
			// Need to determine if this cert is RSA or ECDSA
			if (signerCert.getPublicKey().getAlgorithm().equals("RSA")) {
				verifyRsaSignature(signature, contentBytes, dataIsDigest, signerCert);
			}
			else if (signerCert.getPublicKey().getAlgorithm().equals("EC")) {
				verifyEcSignature(signature, contentBytes, dataIsDigest, signerCert);
			}
			else {
				throw new KVerificationException("The signer certificate's key algorithm " + signerCert.getPublicKey().getAlgorithm() + " is not supported for verification");
			}
			// The signature has already been checked at this point; path building, restrictions
			// and revocation follow, and any stage that fails throws.
			try {
				// Build the path
				ArrayList<X509Certificate> certPath;
				if (!m_bypassPathBuild) {
					certPath = buildPath(signerCert, otherCerts);
				}
				else {
					KSigLog.LogWarning("Path building bypassed");
					certPath = new ArrayList<>();
					certPath.add(signerCert);
				}

				m_pathRestrictions.check(certPath);
				if (!m_bypassRevocationCheck) {
					checkRevocation(certPath);
				}
				else {
					KSigLog.LogWarning("Revocation check bypassed");
				}

				KSigLog.LogDebug("Verifying Raw Signature. Signature validated OK");
			} catch (NoSuchAlgorithmException e) {
				throw new KVerificationException("The signature algorithm is not supported. " + e.getMessage());
			} catch (NullPointerException e) {
				throw new KVerificationException("The signature did not verify. There was an error parsing the signature");
			}


		}
	}

	private X509Certificate getSignerCert(Store certs,  SignerInformation si) throws KVerificationException, CertificateException {
		Collection<X509CertificateHolder> collection = certs.getMatches(si.getSID());
		if (collection == null || collection.isEmpty()) {
			throw new KVerificationException("No signer certificate was included in the signature.");
		}
		return new JcaX509CertificateConverter().getCertificate(collection.iterator().next());
	}

	/**
	 * With m_bypassPathBuild set, the path is just the signer certificate and no trust check is
	 * made, but the path restrictions still run on it.
	 */
	private ArrayList<X509Certificate> checkCertificatePath(X509Certificate signerCert,  Store certs) throws KPathException, NoSuchAlgorithmException {
		ArrayList<X509Certificate> certPath = null;
		// Now we have the signer cert, build a cert path
		if (!m_bypassPathBuild) {
			certPath = buildPath(signerCert, certs);
		}
		else {
			KSigLog.LogWarning("Path building bypassed");
			certPath = new ArrayList<>();
			certPath.add(signerCert);
		}
		m_pathRestrictions.check(certPath);

		return certPath;
	}


	/**
	 * Returns the hash the signature was made over. Without signed attributes this is the content
	 * hash. Otherwise it is the hash of the encoded signed attributes, after their messageDigest
	 * has been checked against the content hash.
	 */
	private byte[] getHashOfSignedAttributes(SignerInformation si, byte[] bytesToVerify, String digestName) throws IOException, KVerificationException, NoSuchAlgorithmException {

		byte[] digestInfoFromData;

		// Check if there are signed attributes
		byte[] signedAttributes  = si.getEncodedSignedAttributes();
		// If not, we must verify the signature against the hash of the content
		if (signedAttributes == null) {
			if (m_signedAttributesRequired) {
				throw new KVerificationException("The signature did not include any signed attributes and the signedAttributesRequired is set to true");
			}
			KSigLog.LogDebug("Verifying Signature. Signature does not include signed attributes");
			digestInfoFromData = bytesToVerify;
		} else {
			verifySignedAttributes(si.getSignedAttributes(), bytesToVerify);
			KSigLog.LogDebug("Verifying Signature. Signed attributes Message Digest validated against provided data OK");
			digestInfoFromData = getDigest(digestName, signedAttributes);
		}
		return digestInfoFromData;
	}

	/**
	 * Verify a CMS signature with a full context - the function will extract the signer certificate if it is included in the CMS object and build the certificate path from any other included certificates.
	 * Signed attributes in the CMS signature are validated when present, and the signature is verified over the signed attributes.
	 * @param signature The raw CMS signature to verify. It may or may not contain original data.
	 * @param contentBytes The content bytes that were signed.
	 * @param dataIsDigest Set to true to indicate the contentBytes have already been hashed with the correct hash as per the signature's digest algorithm. False will indicate the content was not already hashed.
	 * @throws KVerificationException Thrown if the signature could not be verified.
	 * @throws KPathException Thrown if the certificate path could not be built.
	 * @throws KRevocationException Thrown if one or more of the certificates is revoked.
	 */
	public void verifySignature(byte[] signature, byte[] contentBytes, boolean dataIsDigest) throws KVerificationException, KPathException, KRevocationException {
		synchronized (this) {
			KSigLog.LogDebug("Verifying Signature. Signature Data: " + KConvert.ToBase64String(signature));
			if (dataIsDigest) {
				KSigLog.LogDebug("Verifying Signature. Content Data (" + (dataIsDigest ? "digest" : "original data") + "): " + KConvert.BytesToHexStr(contentBytes));
			}

			CMSSignedData cms = null;
			try {
				cms = new CMSSignedData(signature);
				Store certs = cms.getCertificates();
				SignerInformationStore store = cms.getSignerInfos();
				Collection c = store.getSigners();

				// Every signer must verify, build a trusted path and pass revocation, and the
				// first failure throws. A CMS object with no signers returns without error.
				for (Iterator signersIter = c.iterator(); signersIter.hasNext(); ) {
					SignerInformation si = (SignerInformation) signersIter.next();
					String hashAlgName = KAlgorithmUtils.GetStringFromAlgorithmId(si.getDigestAlgorithmID());
					checkWeakHash(hashAlgName, "Checking signature algorithm. ");
					X509Certificate signerCert = getSignerCert(certs, si);
					KSigLog.LogDebug("Verifying Signature. Found signer certificate: " + signerCert.getSubjectDN().toString());
					// Content is hashed with the digest algorithm named in this SignerInfo, not
					// the channel's configured hash. contentBytes is always what gets checked;
					// content embedded in the CMS object is not read.
					byte[] bytesToVerify = hashOriginalData(contentBytes, dataIsDigest, hashAlgName);
					byte[] digestInfoFromData = getHashOfSignedAttributes(si, bytesToVerify, hashAlgName);

					// Now verify the signature by decrypting it and matching the digests.
					// Obtain the signing algorithm
					int internalEncAlgId = KAlgorithmUtils.GetInternalIdFromSignatureAlgorithmIdString(si.getEncryptionAlgOID());

					// For RSA the hash is wrapped in a DigestInfo built from the signer's digest
					// algorithm before comparison.
					verifyHashedDataWithAlgorithm(si.getSignature(), digestInfoFromData, signerCert.getPublicKey(), internalEncAlgId, si.getDigestAlgorithmID());

					ArrayList<X509Certificate> certPath = checkCertificatePath(signerCert,  certs);
					checkRevocation(certPath);
					KSigLog.LogDebug("Verifying Signature. Signature validated OK");
				}
			} catch (CMSException e) {
				throw new KVerificationException("There was an error parsing the signature data. " + e.getMessage());
			} catch (CertificateException e) {
				throw new KVerificationException("There was an error obtaining the certificates from signature data. " + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				throw new KVerificationException("The signature algorithm is not supported. " + e.getMessage());
			} catch (IOException e) {
				throw new KVerificationException(e.getMessage());
			} catch (NullPointerException e) {
				// Malformed or oddly encoded signature data can leave parsed fields null
				throw new KVerificationException("The signature did not verify. There was an error parsing the signature");
			}
		}

	}

	public KObject getPrivateKeyForCert(X509Certificate cert) throws KEzSignException {
        ArrayList<KObject> privateKeys = null;
        try {
            privateKeys = m_token.getAllPrivateKeys();
        } catch (KTokenException e) {
           throw new KEzSignException("Unable to get private keys. " + e.getMessage());
        }
        KSigLog.LogEvent("Importing from HSM: Found " + privateKeys.size() + " private keys");
        if (privateKeys.size() > 0) {
            KSigLog.LogEvent("Importing from HSM: Matching keys by generating and verifying signatures");
        }
        // Create a dummy hash for signing
        byte[] dummyData = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0A, 0x09, 0x08, 0x07, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        // Returns the first private key whose signature over the fixed input verifies with the
        // certificate's public key. Having no keys, or no match, ends in KEzSignException.
        for (KObject privateKeyObj : privateKeys) {
            byte[] signature = null;
            try {
                int sigAlg = KAlgorithmUtils.GetInternalIdFromKey(privateKeyObj);
                signature = signHashedDataWithAlgorithm(dummyData, privateKeyObj, m_signatureHash);
                // Try and verify the generated signature with the certificate's public key
                try {
                    verifyHashedDataWithAlgorithm(signature, dummyData, cert.getPublicKey(), sigAlg, KAlgorithmUtils.GetAlgorithmIdFromInternalId(m_signatureHash));
                    return privateKeyObj;
                } catch (Exception e) {
                    // Not a match, try the next private key
                }
            } catch (Exception sigEx) {
                KSigLog.LogError("Failed to sign using key with label " + privateKeyObj.objectId() + " " + sigEx.getMessage() + ". Not matching key to certificate");
            }
        }
        // Didn't match anything - fail
        throw new KEzSignException("No key found that matches certificate. Tried " + privateKeys.size() + " private keys");
    }

	@Override
	public void logout() {
		// A disabled channel made no token.
		if (m_token != null) {
			m_token.disconnect();
		}
	}
}
