package com.misario.ca;

import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.keystores.KAzureKeyVaultKeyStore;
import com.misario.ca.keystores.KCaKeyStore;
import com.misario.ca.keystores.KGoogleKmsKeyStore;
import com.misario.ca.keystores.KPkcs11KeyStore;
import com.misario.ca.keystores.KPkcs12KeyStore;
import com.misario.ca.signers.EzSignContentSigner;
import com.misario.ca.signers.KEzSignSigner;
import com.misario.ca.signers.KP12Signer;
import com.misario.ca.utils.CertUtils;
import com.misario.ca.utils.TimeUtils;
import com.misario.ezsign.KEzSign;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Binds to one CA and signs with it, either with a software key taken from P12 data or through an
 * EzSign keystore. The certificate is held in both cases.
 */
public class KCertAuthority {

	final KCaConfig config;

	/* Software key related items */
	final PrivateKey caPrivateKey;

	/* EzSign related items */
	final KEzSign caEzSignInstance;

	/* Common to both */
	final X509Certificate caCertificate;

	/**
	 * Constructor that binds the lib to the CA specified by the parameter
	 * @param config The KCaConfig used to bind the lib to the CA
	 * @throws Exception
	 */
	public KCertAuthority(KCaConfig config) throws Exception {
		this.config = config;

		// Exactly one signing source is set. A software CA has caPrivateKey from the P12 data, and
		// any other type has caEzSignInstance. The type check ignores case here, but the switch in
		// SetKeyStoreParams does not.
		if (config.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
			this.caPrivateKey = KP12Signer.GetPrivateKey(config.getP12B64Data(), config.getKeyStorePassword(), config.getFriendlyName());
			this.caCertificate = KP12Signer.GetCertificate(config.getP12B64Data(), config.getKeyStorePassword(), config.getFriendlyName());
			this.caEzSignInstance = null;
		}
		else {
			caEzSignInstance = KEzSignSigner.Create(config);
			this.caCertificate = config.getCaCertificate();
			this.caPrivateKey = null;
		}
	}

	/**
	 * A null keystore means SOFTWARE. Type and password are written into the passed config before
	 * the switch, so the config is already changed if an unknown type throws. The cast in each
	 * case needs the matching keystore subclass.
	 */
	private static KCaConfig SetKeyStoreParams(KCaConfig config, KCaKeyStore caKeyStore) throws Exception {
		if (caKeyStore == null) {
			config.setKeyStoreType("SOFTWARE");
			return config;
		}

		// The type string set here is what later equalsIgnoreCase("SOFTWARE") checks use to choose
		// between P12 and EzSign signing.
		config.setKeyStoreType(caKeyStore.getKeyStoreType());
		config.setKeyStorePassword(caKeyStore.getPassword());

		switch (caKeyStore.getKeyStoreType()) {
			case "SOFTWARE":
				/* nothing to do */
				break;
			case "PKCS11":
				KPkcs11KeyStore p11KeyStore = (KPkcs11KeyStore)caKeyStore;
				config.setPkcs11Library(p11KeyStore.getLibrary());
				config.setPkcs11Slot(p11KeyStore.getSlot());
				config.setPkcsllUseModuleProtection(p11KeyStore.getUseModuleProtection());
				config.setPkcs11HsmModel(p11KeyStore.getHsmModel());
				break;
			case "AZUREKEYVAULT":
				KAzureKeyVaultKeyStore akvKeyStore = (KAzureKeyVaultKeyStore)caKeyStore;
				config.setAzureKeyVaultClientId(akvKeyStore.getClientId());
				config.setAzureKeyVaultName(akvKeyStore.getVaultName());
				config.setAzureKeyVaultTenantId(akvKeyStore.getTenantId());
				break;
			case "GOOGLEKMS":
				KGoogleKmsKeyStore googleKmsKeyStore = (KGoogleKmsKeyStore)caKeyStore;
				config.setGoogleKmsKeyRing(googleKmsKeyStore.getKeyRing());
				config.setGoogleKmsJsonCredentialString(googleKmsKeyStore.getJsonCredentialString());
				config.setGoogleKmsLocation(googleKmsKeyStore.getLocation());
				config.setGoogleKmsProject(googleKmsKeyStore.getProject());
				config.setGoogleKmsKeyProtectionLevel(googleKmsKeyStore.getKeyProtectionLevel());
				break;
			default:
				throw new Exception("The keystore type '" + caKeyStore.getKeyStoreType() + "' is not known");
		}

		return config;
	}

	/**
	 * Null or empty input gives null, which AddCertificatePolicies treats as nothing to add.
	 */
	private static List<KPolicy> GetPolicyObjs(String[] policies) throws Exception {
		if (policies == null || policies.length == 0) {
			return null;
		}

		List<KPolicy> policyObjs = new ArrayList<>();
		for (String s : policies) {
			policyObjs.add(new KPolicy(s));
		}

		return policyObjs;
	}

	/**
	 * Creates a self-signed root CA
	 *
	 * @param friendlyName
	 * @param dn
	 * @param alg
	 * @param validityInDays
	 * @param cdps
	 * @param ocspAia
	 * @param issuerAia
	 * @param pathLengthConstraint
	 * @param policies
	 * @param caKeyStore
	 * @return
	 * @throws Exception
	 */
	public static KCaConfig CreateRoot(String friendlyName, String dn, KAlgDetails alg, int validityInDays, String[] cdps, String[] ocspAia, String[] issuerAia, int pathLengthConstraint, String[] policies, KCaKeyStore caKeyStore) throws Exception {

		// cs is declared outside the try so the catch block can tell whether a signer was ever
		// built.
		ContentSigner cs = null;
		try {

			// Override default config options if set
			KCaConfig config = new KCaConfig();
			config.setFriendlyName(friendlyName);
			config.setAlgorithm(alg);
			config.setSubjectDn(dn);
			config.setIssuerDn(dn); // self-signed
			config.setValidFrom(LocalDateTime.now());
			// Validity runs from now for validityInDays in local time. For example, 365 ends one
			// year after creation and is turned into instants with the system zone below.
			config.setValidTo(LocalDateTime.now().plusDays(validityInDays));
			config.setCrlDistributionPoints(cdps);
			config.setOcspAuthorityInformationAccess(ocspAia);
			config.setIssuerAuthorityInformationAccess(issuerAia);

			// set keystore params
			config = SetKeyStoreParams(config, caKeyStore);

			// create the key pair
			PublicKey publicKey = null;
			EzKeyPair ezSignKeyPair = null;
			KeyPair p12KeyPair = null;
			KEzSign ezSign = null;

			// Generate the key pair
			if (config.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
				p12KeyPair = KP12Signer.CreateKeyPair(alg);
				publicKey = p12KeyPair.getPublic();
			}
			else { // EzSign handled
				ezSign = KEzSignSigner.Create(config);
				ezSignKeyPair = KEzSignSigner.CreateKeyPair(ezSign);
				publicKey = ezSignKeyPair.getPublicKey();
			}

			// The builder needs the DER SubjectPublicKeyInfo, which is what getEncoded returns for
			// a public key.
			SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());

			// Set validity
			Date fromDate = Date.from(config.getValidFrom().atZone(ZoneId.systemDefault()).toInstant());
			Date toDate = Date.from(config.getValidTo().atZone(ZoneId.systemDefault()).toInstant());

			// Configure and build the x509v3 cert
			X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
					new X500Name(RFC4519Style.INSTANCE, dn),
					KSerialNumber.GetNext(),
					fromDate,
					toDate,
					new X500Name(RFC4519Style.INSTANCE, dn),
					subPubKeyInfo);

			// -1 means no pathLen constraint. Any other value marks the certificate as a CA
			// limited to that many CAs below it, and 0 allows only end-entity certificates under
			// it.
			if (pathLengthConstraint == -1) {
				// Unlimited path length
				builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			}
			else {
				builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLengthConstraint));
			}

			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			// The SKI is derived from the new public key. Certificates issued by this CA carry the
			// same value in their AKI.
			builder.addExtension(new Extension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey).getEncoded()));

			AddCertificatePolicies(builder, GetPolicyObjs(policies), false);

			// Build the content signer
			if (config.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
				cs = KP12Signer.GetContentSigner(p12KeyPair.getPrivate(), alg, alg.getHashAlgorithmName());
			}
			else { // EzSign handled
				cs = KEzSignSigner.GetContentSigner(ezSign, ezSignKeyPair.getKeyPair().getPrivate(), alg.getHashAlgorithmName());
			}

			// Build the cert and convert it from the Bouncy castle object to a JCA one instead
			X509CertificateHolder holder = builder.build(cs);
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);

			// set the final required config items (the data was set above)
			config.setCaCertificate(cert);

			if (config.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
				// The constructor reads the key and certificate back from this data with the same
				// friendly name and keystore password.
				config.setP12B64Data(KP12Signer.GetPkcs12Data(friendlyName, p12KeyPair.getPrivate(), cert, config.getKeyStorePassword()));
			}
			else { // EzSign handled
				// Only the EzSign key object's file contents are stored. The constructor and
				// signers rebuild a KObject from them.
				config.setEzSignPrivateKeyData(ezSignKeyPair.getKeyPair().getPrivate().getFileContents());
			}

			// An EzSign signer records failure in its success flag and lastError, so its outcome
			// is checked after the build, not only through exceptions.
			CheckForError(cs, "There was an error whilst creating the root CA: ", null);

			return config;
		} catch (KEzSignException kex) {
			// just forward on any error
			throw new Exception(kex.getMessage());
		}
		catch (Exception e) {
			// With cs still null, CheckForError throws a KEzSignException built from this message
			// plus the original one, and the rethrow below never runs. That exception comes from a
			// catch block, so the KEzSignException handler above does not catch it.
			CheckForError(cs, "There was an error whilst creating the root CA: ", e);
			throw e;
		}
	}

	/**
	 * Imports the CA private key matching the CA certificate from a non-software keystore.
	 *
	 * @param friendlyName
	 * @param caCertificate
	 * @param cdps
	 * @param ocspAia
	 * @param issuerAia
	 * @param caKeyStore
	 * @return
	 * @throws Exception
	 */
	public static KCaConfig ImportCaFromKeyStore(String friendlyName, X509Certificate caCertificate, String[] cdps, String[] ocspAia, String[] issuerAia, KCaKeyStore caKeyStore) throws Exception {

		if (caKeyStore.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
			throw new Exception("Cannot import CA keys from a P12 keystore. Use CreateFromP12() instead");
		}

		// Override default config options if set
		KCaConfig config = new KCaConfig();
		// Algorithm, names and validity are read from the given certificate, and the private key
		// is located in the keystore through that certificate.
		config.setFriendlyName(friendlyName);
		config.setAlgorithm(CertUtils.GetAlgFromCert(caCertificate));
		config.setSubjectDn(caCertificate.getSubjectDN().getName());
		config.setIssuerDn(caCertificate.getIssuerDN().getName());
		// The dates are stored as local times in the system zone. Converting them back gives the
		// same instants only while that zone is unchanged.
		config.setValidFrom(caCertificate.getNotBefore().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
		config.setValidTo(caCertificate.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
		config.setCrlDistributionPoints(cdps);
		config.setOcspAuthorityInformationAccess(ocspAia);
		config.setIssuerAuthorityInformationAccess(issuerAia);

		// set keystore params
		config = SetKeyStoreParams(config, caKeyStore);

		// We can only support EzSign keystores
		config.setCaCertificate(caCertificate);
		KEzSign ezSign = KEzSignSigner.Create(config);

		// Import the certificate and get a interface obj to the imported entry
		KObject privKey = KEzSignSigner.ImportPrivateKeyForCert(ezSign, caCertificate);

		config.setEzSignPrivateKeyData(privKey.getFileContents());

		return config;
	}

	/**
	 * Always throws when cs is null. Also throws when an EzSign signer reports failure. Any other
	 * signer passes.
	 */
	private static void CheckForError(ContentSigner cs, String errorMessage, Exception e) throws KEzSignException {
		if (cs == null) {
			throw new KEzSignException(errorMessage + (e == null ? "" : e.getMessage()));
		}

		if (cs instanceof EzSignContentSigner) {
			EzSignContentSigner ezCs = (EzSignContentSigner) cs;
			if (ezCs != null && !ezCs.success) {
				throw new KEzSignException(errorMessage + ezCs.lastError);
			}
		}
	}


	/**
	 * Creates the root CA cert and private key
	 *
	 * @param friendlyName   The friendly name to use for the CA
	 * @param dn             The distinguished name to use. This takes the format "CN=My CA,OU=Test,O=ABC Inc.,C=US"
	 * @param alg            TThe algorithm (and size) for the CA public and private keys. See {@link KAlgDetails}
	 * @param validityInDays The validity of the CA certificate in days
	 * @param cdps           The CDP urls to use in generated certificates. If null or empty then no CDP embedded in the cert
	 * @param ocspAia        The OCSP urls to use in generated certificates. If null or empty then no OCSP AIA embedded in the cert
	 * @param issuerAia      The issuer urls to use in generated certificates. If null or empty then no issuer AIA embedded in the cert
	 * @return The configuration of the generated CA, including the base-64 encoded P12 data.
	 * @throws Exception
	 */
	public static KCaConfig CreateRoot(String friendlyName, String dn, KAlgDetails alg, int validityInDays, String[] cdps, String[] ocspAia, String[] issuerAia, String keyStorePassword) throws Exception {
		KCaKeyStore keyStore = new KPkcs12KeyStore(keyStorePassword);
		// This overload passes path length 0 and no policies, so the root can only issue
		// end-entity certificates directly.
		return CreateRoot(friendlyName, dn, alg, validityInDays, cdps, ocspAia, issuerAia, 0, null, keyStore);
	}

	/**
	 * Creates a CA configuration from base64 encoded PKCS12 certificate CA keystore
	 *
	 * @param b64P12Data    The base64 encoding of the pkcs12
	 * @param p12Password   The password for the pkcs12
	 * @param cdps          The CDP urls to use in generated certificates. If null or empty then no CDP embedded in the cert
	 * @param ocspAia       The OCSP urls to use in generated certificates. If null or empty then no OCSP AIA embedded in the cert
	 * @param issuerAia     The issuer urls to use in generated certificates. If null or empty then no issuer AIA embedded in the cert
	 * @return              The configuration of the CA
	 * @throws Exception
	 */
	public static KCaConfig CreateFromP12(String b64P12Data, String p12Password, String[] cdps, String[] ocspAia, String[] issuerAia) throws Exception {

		KeyStore pkcs12 = KeyStore.getInstance("PKCS12");

		// The basic Base64 decoder rejects line breaks and spaces, so PEM-style wrapped text is
		// flattened first. The flattened form is what gets stored in the config.
		b64P12Data = b64P12Data.replace("\n", "");
		b64P12Data = b64P12Data.replace("\r", "");
		b64P12Data = b64P12Data.replace(" ", "");
		byte[] p12Data = Base64.getDecoder().decode(b64P12Data);

		InputStream inputStream = new ByteArrayInputStream(p12Data);

		// A wrong password or corrupt data makes load throw, before any config is built.
		pkcs12.load(inputStream, p12Password.toCharArray());

		KCaConfig config = new KCaConfig();

		// Take the details from the private key entries in the p12 (the last one found wins)
		Enumeration<String> aliases = pkcs12.aliases();
		while (aliases.hasMoreElements()) {
			String a = aliases.nextElement();
			if (pkcs12.entryInstanceOf(a, KeyStore.PrivateKeyEntry.class)) {

				X509Certificate cert = (X509Certificate) pkcs12.getCertificate(a);
				KAlgDetails alg = CertUtils.GetAlgFromCert(cert);

				config.setAlgorithm(alg);
				config.setCaCertificate(cert);
				config.setP12B64Data(b64P12Data);
				config.setFriendlyName(a);

				config.setSubjectDn(cert.getSubjectDN().getName());
				config.setIssuerDn(cert.getIssuerDN().getName());
				config.setValidFrom(cert.getNotBefore().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
				config.setValidTo(cert.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
				config.setKeyStoreType("SOFTWARE");
			}
		}

		// Set the info that is common to all constructors
		config.setCrlDistributionPoints(cdps);
		config.setOcspAuthorityInformationAccess(ocspAia);
		config.setIssuerAuthorityInformationAccess(issuerAia);
		config.setKeyStorePassword(p12Password);

		return config;
	}

	/**
	 * Generates a CSR for a sub CA
	 *
	 * @param friendlyName The friendly name to use for the CA
	 * @param dn The DN to use
	 * @param alg The algorithm for keys
	 * @param cdps Any CDPs to embed in the certificate (can be null)
	 * @param ocspAia Any OCSP AIAs to embed in the certificate (can be null)
	 * @param issuerAia Any Issuuing CA AIAs to embed in the certificate (can be null)
	 * @param caKeyStore The keystore that will hold the key
	 * @return
	 * @throws Exception
	 */
	public static KCaConfig GenerateSubCaCsr(String friendlyName, String dn, KAlgDetails alg, String[] cdps, String[] ocspAia, String[] issuerAia, KCaKeyStore caKeyStore) throws Exception {
		ContentSigner cs = null;

		try {
			KCaConfig subCaConfig = new KCaConfig();
			subCaConfig.setFriendlyName(friendlyName);
			subCaConfig.setAlgorithm(alg);
			subCaConfig.setSubjectDn(dn);

			subCaConfig = SetKeyStoreParams(subCaConfig, caKeyStore);
			subCaConfig.setCrlDistributionPoints(cdps);
			subCaConfig.setOcspAuthorityInformationAccess(ocspAia);
			subCaConfig.setIssuerAuthorityInformationAccess(issuerAia);

			// create the key pair
			PublicKey publicKey = null;
			EzKeyPairAndCsr ezSignKeyPairAndCsr = null;
			KEzSign ezSign = null;

			// Generate the key pair and CSR via EzSign
			ezSign = KEzSignSigner.Create(subCaConfig);
			ezSignKeyPairAndCsr = KEzSignSigner.GenerateCsr(ezSign, dn);
			publicKey = ezSignKeyPairAndCsr.getEzKeyPair().getPublicKey();
			// The config stays marked as awaiting a certificate until ImportSubCaResponse stores
			// the issued one.
			subCaConfig.setAwaitingCertFromCsr(true);
			subCaConfig.setEzSignPrivateKeyData(ezSignKeyPairAndCsr.getEzKeyPair().getKeyPair().getPrivate().getFileContents());
			subCaConfig.setB64CsrData(ezSignKeyPairAndCsr.getB64CsrData());

			return subCaConfig;
		} catch (KEzSignException kex) {
			// just forward on any error
			throw new Exception(kex.getMessage());
		}
		catch (Exception e) {
			// If the failure came before a signer existed, cs is still null, and CheckForError
			// throws a KEzSignException carrying the original message, so the throw below is not
			// reached. An exception thrown here escapes this try statement and is not caught by
			// the catch above.
			CheckForError(cs, "There was an error whilst creating the Sub CA: ", e);

			throw e;
		}
	}


	/**
	 * Import the sub CA from a response
	 *
	 * @param subCaConfig
	 * @param issuedSubCaCert
	 * @return
	 * @throws Exception
	 */
	public static KCaConfig ImportSubCaResponse(KCaConfig subCaConfig, X509Certificate issuedSubCaCert) throws Exception {

		try {
			if (subCaConfig.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
				// The private key is rebuilt from the EzSign key data saved when the CSR was
				// generated, using the algorithm saved in the config.
				PrivateKey privateKey = CertUtils.GetPrivateKeyFromData(subCaConfig.getEzSignPrivateKeyData(), subCaConfig.getAlgorithm());
				subCaConfig.setP12B64Data(KP12Signer.GetPkcs12Data(subCaConfig.getFriendlyName(), privateKey, issuedSubCaCert, subCaConfig.getKeyStorePassword()));
			}

			subCaConfig.setCaCertificate(issuedSubCaCert);
			subCaConfig.setIssuerDn(issuedSubCaCert.getIssuerDN().getName());
			subCaConfig.setValidFrom(issuedSubCaCert.getNotBefore().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
			subCaConfig.setValidTo(issuedSubCaCert.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
			subCaConfig.setAwaitingCertFromCsr(false);

			return subCaConfig;
		}
		catch (Exception e) {
			// Every failure comes out as a plain Exception with this prefix, and the original type
			// is lost.
			throw new Exception("There was an error importing the issued certificate for the sub CA. " + e.getMessage());
		}
	}


	/**
	 * Creates a subordinate certificate authority (CA) using this certificate authority
	 *
	 * @param friendlyName   The friendly name to use for the CA
	 * @param dn             The distinguished name to use. This takes the format "CN=My CA,OU=Test,O=ABC Inc.,C=US"
	 * @param alg            The algorithm (and size) for the CA public and private keys. See {@link KAlgDetails}
	 * @param validityInDays The validity of the CA certificate in days
	 * @param cdps           The CDP urls to use in generated certificates. If null or empty then no CDP embedded in the cert
	 * @param ocspAia        The OCSP urls to use in generated certificates. If null or empty then no OCSP AIA embedded in the cert
	 * @param issuerAia      The issuer urls to use in generated certificates. If null or empty then no issuer AIA embedded in the cert
	 * @param pathLength     The certificate path length constraint in the basic constraints extension. 0..n for defined; -1 for unlimited
	 * @param policies       Any certificate policies to include in the certificate policy extension
	 * @param caKeyStore     The keystore that will hold the new CA key
	 * @return The configuration of the generated sub CA
	 * @throws Exception
	 */
	public KCaConfig issueSubCa(String friendlyName, String dn, KAlgDetails alg, int validityInDays, String[] cdps, String[] ocspAia, String[] issuerAia, int pathLength, String[] policies, KCaKeyStore caKeyStore) throws Exception {
		ContentSigner cs = null;

		try {
			KCaConfig subCaConfig = new KCaConfig();
			subCaConfig.setFriendlyName(friendlyName);
			subCaConfig.setAlgorithm(alg);
			subCaConfig.setSubjectDn(dn);
			subCaConfig.setIssuerDn(this.config.getSubjectDn());
			subCaConfig.setValidFrom(LocalDateTime.now());

			LocalDateTime validTo = LocalDateTime.now().plusDays(validityInDays);
			// Capping keeps the sub CA inside this CA's validity. A 3650-day request from a CA
			// with two years left gets this CA's end date.
			if (validTo.isAfter(this.config.getValidTo())) {
				// The sub CA should not exceed this CAs validity. Cap it
				validTo = this.config.getValidTo();
			}
			subCaConfig.setValidTo(validTo);

			// Add data for new signer
			subCaConfig.setCrlDistributionPoints(cdps);
			subCaConfig.setOcspAuthorityInformationAccess(ocspAia);
			subCaConfig.setIssuerAuthorityInformationAccess(issuerAia);

			// set keystore params
			subCaConfig = SetKeyStoreParams(subCaConfig, caKeyStore);

			// create the key pair
			PublicKey publicKey = null;
			EzKeyPair ezSignKeyPair = null;
			KeyPair p12KeyPair = null;
			KEzSign ezSign = null;

			// First generate a key pair for the new CA
			if (subCaConfig.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
				p12KeyPair = KP12Signer.CreateKeyPair(alg);
				publicKey = p12KeyPair.getPublic();
			}
			else { // EzSign handled
				ezSign = KEzSignSigner.Create(subCaConfig);
				ezSignKeyPair = KEzSignSigner.CreateKeyPair(ezSign);
				publicKey = ezSignKeyPair.getPublicKey();
			}

			SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());

			// convert the from and to dates to the required format (java.util.Date)
			Date fromDate = Date.from(subCaConfig.getValidFrom().atZone(ZoneId.systemDefault()).toInstant());
			Date toDate = Date.from(subCaConfig.getValidTo().atZone(ZoneId.systemDefault()).toInstant());

			// Configure and build the x509v3 cert
			X500Name issuerDn = X500Name.getInstance(this.caCertificate.getSubjectX500Principal().getEncoded());
			X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
					issuerDn,
					KSerialNumber.GetNext(),
					fromDate,
					toDate,
					new X500Name(RFC4519Style.INSTANCE, dn),
					subPubKeyInfo);


			// Set the extensions
			// Set up CDP and OCSP info next
			addCdpExtension(builder, this.config, false);
			addAiaExtension(builder, this.config, false);

			// Certificate Policies
			AddCertificatePolicies(builder, GetPolicyObjs(policies), false);

			// Basic Constraints
			if (pathLength == -1) {
				// Unlimited path length
				builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			} else {
				builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLength));
			}

			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			builder.addExtension(new Extension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey).getEncoded()));
			// The AKI is derived from the issuer's public key so path building can match it to the
			// issuer's SKI.
			builder.addExtension(new Extension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(this.caCertificate.getPublicKey()).getEncoded()));

			// Build the content signer
			if (this.config.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
				// The key algorithm is this CA's, but the hash name comes from the new sub CA's
				// algorithm.
				cs = KP12Signer.GetContentSigner(this.caPrivateKey, this.config.getAlgorithm(), subCaConfig.getAlgorithm().getHashAlgorithmName());
			}
			else { // EzSign handled
				KObject caEzSignPrivateKey = new KObject(this.config.getEzSignPrivateKeyData());
				cs = KEzSignSigner.GetContentSigner(this.caEzSignInstance, caEzSignPrivateKey, subCaConfig.getAlgorithm().getHashAlgorithmName());
			}

			// Build the cert and convert it from the Bouncy castle object to a JCA one instead
			X509CertificateHolder holder = builder.build(cs);
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);

			subCaConfig.setCaCertificate(cert);

			// set the final required config items in config
			if (subCaConfig.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
				subCaConfig.setP12B64Data(KP12Signer.GetPkcs12Data(friendlyName, p12KeyPair.getPrivate(), cert, subCaConfig.getKeyStorePassword()));
			}
			else { // EzSign handled
				subCaConfig.setEzSignPrivateKeyData(ezSignKeyPair.getKeyPair().getPrivate().getFileContents());
			}

			CheckForError(cs, "There was an error whilst creating the Sub CA: ", null);

			return subCaConfig;
		} catch (KEzSignException kex) {
			// just forward on any error
			throw new Exception(kex.getMessage());
		}
		catch (Exception e) {
			// When cs is null, this throws a KEzSignException in place of e, so the rethrow below
			// only runs for a signer that reported success.
			CheckForError(cs, "There was an error whilst creating the Sub CA: ", e);

			throw e;
		}
	}


	/**
	 * Creates a subordinate CA using this CA.
	 *
	 * @param friendlyName   The friendly name of the CA
	 * @param dn             The subject's distinguished name for the CA
	 * @param alg            The algorithm for the key
	 * @param validityInDays The number of days that the certificate is valid for (starts at the current time)
	 * @param cdps           The CDPs to include (can be null)
	 * @param ocspAia        The OCSP AIAs to include (can be null)
	 * @param issuerAia      The issuer AIAs to include (can be null)
	 * @param password       The password for the new CAs PKCS12
	 * @return The configuration of the newly created sub CA
	 * @throws Exception
	 */
	public KCaConfig issueSubCa(String friendlyName, String dn, KAlgDetails alg, int validityInDays, String[] cdps, String[] ocspAia, String[] issuerAia, String password) throws Exception {
		KCaKeyStore keyStore = new KPkcs12KeyStore(password);
		// Path length 0 here means the new sub CA cannot issue further CA certificates. No
		// policies are added.
		return issueSubCa(friendlyName, dn, alg, validityInDays, cdps, ocspAia, issuerAia, 0, null, keyStore);
	}


	/**
	 * Adds the CDP extension to the generated certificate
	 *
	 * @param builder
	 * @param conf
	 * @throws Exception
	 */
	private void addCdpExtension(X509v3CertificateBuilder builder, KCaConfig conf, boolean ignoreCdp) throws Exception {

		// Callers pass the profile's ignore flag, and issueSubCa always passes false.
		if (ignoreCdp) {
			return;
		}

		if (conf.getCrlDistributionPoints() == null || conf.getCrlDistributionPoints().length == 0) {
			// nothing to do
			return;
		}

		ArrayList<DistributionPoint> distPoints = new ArrayList<DistributionPoint>();
		for (String cdp : conf.getCrlDistributionPoints()) {
			// Null or empty CDP entries are skipped, not encoded.
			if (cdp != null && cdp.length() > 0) {
				DistributionPointName distPoint = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, cdp)));
				distPoints.add(new DistributionPoint(distPoint, null, null));
			}
		}

		builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(distPoints.toArray(new DistributionPoint[0])));
	}


	/**
	 * Adds the basic constraints extension
	 *
	 * @param builder
	 * @param profile
	 * @throws Exception
	 */
	private void addBasicContraintsExtension(X509v3CertificateBuilder builder, KCertProfile profile) throws Exception {
		// A CA profile with path length -1 gets no pathLen. An end-entity profile gets cA false.
		if (!profile.getIncludeBasicConstraints()) {
			// Nothing to do
			return;
		}

		if (profile.getBasicContraintsIsCa()) {
			if (profile.getBasicContraintsPathLength() == -1) {
				// Unlimited path length
				builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			} else {
				builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(profile.getBasicContraintsPathLength()));
			}
		} else {
			// This is an end entity
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		}
	}


	private static void AddCertificatePolicies(X509v3CertificateBuilder builder, List<KPolicy> policies, boolean critical) throws Exception  {
		if (policies == null || policies.size() == 0) {
			// Nothing to do here
			return;
		}

		ASN1EncodableVector policyVector = new ASN1EncodableVector();

		for (KPolicy policy : policies) {
			ASN1EncodableVector qualifiers = new ASN1EncodableVector();
			ASN1ObjectIdentifier policyId = new ASN1ObjectIdentifier(policy.getOid());

			// The type match is exact and case-sensitive. Any other type gives a policy with no
			// qualifiers.
			if (policy.getPolicyType().equals("CPS")) {
				// it's a CPS URL
				PolicyQualifierInfo pqInfo = new PolicyQualifierInfo(policy.getInfo());
				qualifiers.add(pqInfo);
			} else if (policy.getPolicyType().equals("User Notice")) { // User Notice

				// The notice reference is left out
				UserNotice userNotice = new UserNotice(null, new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING, policy.getInfo()));

				PolicyQualifierInfo pqInfo = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, userNotice);
				qualifiers.add(pqInfo);
			}

			PolicyInformation policyInfo = qualifiers.size() == 0 ? new PolicyInformation(policyId) : new PolicyInformation(policyId, new DERSequence(qualifiers));
			policyVector.add(policyInfo);
		}

		builder.addExtension(Extension.certificatePolicies, critical, new DERSequence(policyVector));
	}


	/**
	 * Adds any custom extensions
	 * @param builder
	 * @param customExtensions
	 * @throws Exception
	 */
	private void addCustomExtensions(X509v3CertificateBuilder builder, List<KCustomExtension> customExtensions) throws Exception {
		// Each custom extension is added with its own OID, criticality and data, in list order.
		if (customExtensions == null || customExtensions.size() == 0) {
			return;
		}

		for (KCustomExtension customExtension : customExtensions) {
			ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(customExtension.getOid());

			builder.addExtension(oid, customExtension.getIsCritical(), customExtension.getData());
		}
	}


	/**
	 * Generates the AIA extension and adds it to the certificate builder
	 * @param builder the builder to add the extension to
	 */
	private void addAiaExtension(X509v3CertificateBuilder builder, KCaConfig conf, boolean ignoreOcspAia) throws Exception {
		// Issuer URLs always count, and OCSP URLs count only when not ignored. With 2 OCSP and 1
		// issuer URL, len is 3: indices 0–1 are OCSP and index 2 is caIssuers.
		int len = (conf.getIssuerAuthorityInformationAccess() == null ? 0 : conf.getIssuerAuthorityInformationAccess().length);

		if (!ignoreOcspAia) {
			len += (conf.getOcspAuthorityInformationAccess() == null ? 0 : conf.getOcspAuthorityInformationAccess().length);
		}

		if (len == 0) {
			// Nothing set, so don't add the extension
			return;
		}

		AccessDescription[] accessDescriptions = new AccessDescription[len];
		int index = 0;

		// OCSP URLs
		if (!ignoreOcspAia && conf.getOcspAuthorityInformationAccess() != null && conf.getOcspAuthorityInformationAccess().length > 0) {
			for (String ocsp : conf.getOcspAuthorityInformationAccess()) {
				accessDescriptions[index++] = new AccessDescription(X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp));
			}
		}

		// Issuer CA certificate URL
		if (conf.getIssuerAuthorityInformationAccess() != null && conf.getIssuerAuthorityInformationAccess().length > 0) {
			for (String issuerInfo : conf.getIssuerAuthorityInformationAccess()) {
				accessDescriptions[index++] = new AccessDescription(X509ObjectIdentifiers.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, issuerInfo));
			}
		}

		builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(accessDescriptions));
	}


	/**
	 * Add any sans in the CSR to the generated certificate
	 *
	 * @param csr
	 * @param builder
	 * @throws Exception
	 */
	private void addSansFromCsr(JcaPKCS10CertificationRequest csr, X509v3CertificateBuilder builder) throws Exception {
		// Only the PKCS#9 extensionRequest attribute is read, and only its first value. The SANs
		// are copied as a non-critical extension.
		Attribute[] certAttributes = csr.getAttributes();
		for (Attribute attribute : certAttributes) {
			if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
				Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));

				if (extensions != null) {
					GeneralNames gns = GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName);

					// Only add when the request contains sans
					if (gns != null) {
						builder.addExtension(Extension.subjectAlternativeName, false, gns);
					}
				}
			}
		}
	}


	/**
	 * Verifies the signature on the CSR
	 *
	 * @param certRequest - a populated object
	 * @throws Exception if the signature is not valid
	 */
	private void verifyCsrSignature(JcaPKCS10CertificationRequest certRequest) throws Exception {
		try {
			// The CSR is checked against its own public key, which shows that the requester holds
			// the matching private key.
			JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider());

			boolean valid = certRequest.isSignatureValid(builder.build(certRequest.getSubjectPublicKeyInfo()));

			if (!valid) {
				throw new Exception("The signature on the CSR was not valid");
			}
		}
		catch (Exception e) {
			// Any failure, including an invalid result, comes out with this prefix, so the message
			// can carry the "not valid" text twice.
			throw new Exception("The signature on the CSR was not valid. " + e.getMessage());
		}
	}


	/**
	 * Issues a end-entity certificate for the CSR data specified.
	 *
	 * @param csr            The base-64 encoded CSR data
	 * @param profile        The profile data to control what version of the cert is issued.
	 * @param reverseCsrDn   Set to true if the CSR DN should be reversed
	 * @param serialNumber   The serial number to assign to the cert (zero to have one generated)
	 * @return The end-entity cert
	 * @throws Exception
	 */
	public X509Certificate issueCert(String csr, KCertProfile profile, boolean reverseCsrDn, BigInteger serialNumber) throws Exception {

		ContentSigner cs = null;
		try {
			JcaPKCS10CertificationRequest certRequest;
			try {
				// Parse failures are replaced by a generic message, and the cause is not kept.
				byte[] csrBytes = Base64.getDecoder().decode(CertUtils.CleanCsr(csr));
				certRequest = new JcaPKCS10CertificationRequest(csrBytes);
			}
			catch (Exception e) {
				throw new Exception("Unable to parse CSR data. CSR data is invalid or corrupt.");
			}

			// Check the signature is correct
			verifyCsrSignature(certRequest);

			SubjectPublicKeyInfo subPubKeyInfo = certRequest.getSubjectPublicKeyInfo();

			// Set the certificate expiry time
			long timeNowInMs = Calendar.getInstance().getTimeInMillis();
			Date fromDate = new Date(timeNowInMs);
			// The long literals make the product long, so a lifetime of 43200 minutes (30 days)
			// gives 2,592,000,000 ms without wrapping past the int limit of about 2,147,000,000.
			Date toDate = new Date(timeNowInMs + profile.getLifetimeInMinutes() * 60L * 1000L);

			Date issuerToDate = this.config.getCaCertificate().getNotAfter();
			// The end-entity validity never runs past the issuing CA certificate's notAfter,
			// however long the profile lifetime is.
			if (toDate.after(issuerToDate)) {
				// Cap it at the issuer certificate end
				toDate = issuerToDate;
			}

			X500Name subjectDn = certRequest.getSubject();

			if (reverseCsrDn) {
				subjectDn = CertUtils.ReverseX500Name(subjectDn);
			}

			// Zero asks for a generated serial number. The argument must not be null, because
			// compareTo is called on it.
			if (serialNumber.compareTo(BigInteger.ZERO) == 0) {
				serialNumber = KSerialNumber.GetNext();
			}

			X500Name issuerDn = X500Name.getInstance(this.config.getCaCertificate().getSubjectX500Principal().getEncoded());
			X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
					issuerDn,
					serialNumber,
					fromDate,
					toDate,
					subjectDn,
					subPubKeyInfo);

			// create the extensions we need
			if (profile.getKeyUsage() != 0) {
				builder.addExtension(Extension.keyUsage, profile.isKeyUsageCritical(), new KeyUsage(profile.getKeyUsage()));
			}

			// Subject Key Id
			builder.addExtension(new Extension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subPubKeyInfo).getEncoded()));

			if (profile.isIncludeEku()) {
				ExtendedKeyUsage eku = new ExtendedKeyUsage(profile.getEnhancedKeyUsages());
				builder.addExtension(Extension.extendedKeyUsage, profile.isEkuCritical(), eku);
			}

			addBasicContraintsExtension(builder, profile);

			// Add AKI
			builder.addExtension(new Extension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(this.caCertificate.getPublicKey()).getEncoded()));

			// Set up CDP and OCSP info
			addCdpExtension(builder, this.config, profile.getIgnoreCdpAndAiaOcsp());
			addAiaExtension(builder, this.config, profile.getIgnoreCdpAndAiaOcsp());

			// OCSP-NoCheck
			if (profile.isIncludeOcspNoCheck()) {
				builder.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
			}

			// Profile specific data
			AddCertificatePolicies(builder, profile.getCertPolicies(), profile.isCertPoliciesCritical());
			addCustomExtensions(builder, profile.getCustomExtensions());

			// sans?
			if (profile.getIncludeSansFromCsr()) {
				this.addSansFromCsr(certRequest, builder);
			}

			// Set up the content signer
			if (this.config.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
				cs = KP12Signer.GetContentSigner(this.caPrivateKey, this.config.getAlgorithm(), this.config.getAlgorithm().getHashAlgorithmName());
			}
			else { // EzSign handled
				KObject signingKey = new KObject(this.config.getEzSignPrivateKeyData());
				cs = KEzSignSigner.GetContentSigner(this.caEzSignInstance, signingKey, this.config.getAlgorithm().getHashAlgorithmName());
			}

			// Build the cert and convert it from the Bouncy castle object to a JCA one instead
			X509CertificateHolder holder = builder.build(cs);
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
			CheckForError(cs, "There was an error whilst creating the certificate: ", null);

			return cert;
		} catch (KEzSignException kex) {
			// just forward on any error
			throw new Exception(kex.getMessage());
		}
		catch (Exception e) {
			// Once a signer exists and has not flagged an error, the original exception is the one
			// rethrown below. Without a signer, a KEzSignException with this prefix replaces it.
			CheckForError(cs, "There was an error whilst creating the certificate: ", e);

			throw e;
		}
	}


	/**
	 * Issues a end-entity certificate for the CSR data specified.
	 *
	 * @param csr            The base-64 encoded CSR data
	 * @param profile        The profile data to control what version of the cert is issued.
	 * @return The end-entity cert
	 * @throws Exception
	 */
	public X509Certificate issueCert(String csr, KCertProfile profile) throws Exception {
		// Defaults are no DN reversal and a generated serial number.
		return issueCert(csr, profile, BigInteger.ZERO);
	}


	/**
	 * Issues a end-entity certificate for the CSR data specified.
	 *
	 * @param csr            The base-64 encoded CSR data
	 * @param profile        The profile data to control what version of the cert is issued.
	 * @param serialNumber   The serial number for the cert
	 * @return The end-entity cert
	 * @throws Exception
	 */
	public X509Certificate issueCert(String csr, KCertProfile profile, BigInteger serialNumber) throws Exception {
		return issueCert(csr, profile, false, serialNumber);
	}


	/**
	 * Issues a end-entity certificate for the CSR data specified.
	 *
	 * @param csr            The base-64 encoded CSR data
	 * @param profile        The profile data to control what version of the cert is issued.
	 * @param reverseCsrDn   Set to true if the CSR DN should be reversed
	 * @return The end-entity cert
	 * @throws Exception
	 */
	public X509Certificate issueCert(String csr, KCertProfile profile, boolean reverseCsrDn) throws Exception {
		return issueCert(csr, profile, reverseCsrDn, BigInteger.ZERO);
	}

	/**
	 * Generates and signs CRL
	 * @param revokedCerts The list of revoked certificates to include in the CRL
	 * @param crlNumber The current CRL number
	 * @param lifetimeMinutes The lifetime of the CRL in minutes
	 * @return The encoded CRL
	 * @throws Exception
	 */
	public byte[] generateCrl(List<KRevokedCert> revokedCerts, int crlNumber, int lifetimeMinutes) throws Exception {
		// thisUpdate is now and nextUpdate is now plus lifetimeMinutes, so 1440 gives a CRL valid
		// for 24 hours.
		Date crlStartTime = new Date();
		Date crlEndTime = TimeUtils.AddMinutesToDate(crlStartTime, lifetimeMinutes);

		JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(this.caCertificate.getSubjectX500Principal(), crlStartTime);

		// The list must not be null. An empty list gives a CRL with no entries.
		for (KRevokedCert rc : revokedCerts) {
			builder.addCRLEntry(rc.getSerialNumber(), rc.getDateRevoked(), rc.getReason());
		}

		builder.setNextUpdate(crlEndTime);

		// Get the aki from the cert itself
		builder.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(this.caCertificate.getPublicKey()));

		// Add the CRL number
		builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber)));

		ContentSigner cs = null;

		// Set up the content signer
		if (this.config.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
			cs = KP12Signer.GetContentSigner(this.caPrivateKey, this.config.getAlgorithm(), this.config.getAlgorithm().getHashAlgorithmName());
		}
		else { // EzSign handled
			KObject signingKey = new KObject(this.config.getEzSignPrivateKeyData());
			cs = KEzSignSigner.GetContentSigner(this.caEzSignInstance, signingKey, this.config.getAlgorithm().getHashAlgorithmName());
		}

		X509CRLHolder crlHolder = builder.build(cs);
		CheckForError(cs, "There was an error whilst creating the CRL: ", null);

		return crlHolder.getEncoded();
	}


	/**
	 * Gets the CA certificate
	 * @return
	 */
	public X509Certificate getCaCertificate() {
		return this.caCertificate;
	}

	/**
	 * Generates a new serial number
	 * @param numBytes The size of the serial number in bytes
	 * @return The generated serial number
	 */
	public static BigInteger GenerateSerialNumber(int numBytes) {
		return KSerialNumber.GetNext(numBytes);
	}


	/**
	 * Generates a new serial number
	 * @return The generated serial number
	 */
	public static BigInteger GenerateSerialNumber() {
		return KSerialNumber.GetNext();
	}
}
