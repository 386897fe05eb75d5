/*
 * Holds every setting needed to create a CA as a mutable bean: the shared identity, algorithm,
 * validity window and key store password, plus groups of fields for each key store backend, CSR
 * data, certificate extension URLs and policies. The backend tag sits in keyStoreType, and each
 * group of fields below is laid out for one backend. No setter checks or copies its argument, and
 * no field depends on another inside this class, so the setters can be called in any order before
 * the config is passed on.
 */
package com.misario.ca;

import com.misario.ca.algs.KAlgDetails;

import java.security.cert.X509Certificate;
import java.time.LocalDateTime;

/**
 * Configuration class to be used when creating a CA
 */
public class KCaConfig {

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////////////////
    public static final String KEYSTORE_PKCS12 = "SOFTWARE";
    /**
     * Backend tags for keyStoreType, together with KEYSTORE_PKCS12 above; compare against these
     * constants rather than literals, because the software PKCS#12 tag is the string "SOFTWARE",
     * not "PKCS12".
     */
    public static final String KEYSTORE_PKCS11 = "PKCS11";
    public static final String KEYSTORE_AZURE_KEYVAULT = "AZUREKEYVAULT";
    public static final String KEYSTORE_GOOGLE_KMS = "GOOGLEKMS";


    /**
     * HSM model tags for pkcs11HsmModel; the field defaults to PKCS11_HSM_GENERIC, and nothing
     * here checks that a value set later is one of these strings.
     */
    public static final String PKCS11_HSM_GENERIC = "Generic";
    public static final String PKCS11_HSM_NCIPHER = "NCipher";
    public static final String PKCS11_HSM_LUNA = "Luna";
    public static final String PKCS11_HSM_AWS_CLOUDHSM = "AWSCloudHSM";
    public static final String PKCS11_HSM_UTIMACO = "Utimaco";

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Member variables
    ////////////////////////////////////////////////////////////////////////////////////////////

    // All Key Stores
    private String friendlyName;
    /**
     * The base KAlgDetails.getContentSigner always throws, so producing a signer needs a subclass
     * instance that overrides it.
     */
    private KAlgDetails algorithm;
    private String subjectDn;
    private String issuerDn;
    /**
     * LocalDateTime carries no time zone; nothing here checks that both ends are set or that
     * validFrom comes before validTo.
     */
    private LocalDateTime validFrom;
    private LocalDateTime validTo;
    /**
     * Defaults to KEYSTORE_PKCS12, so a config that never calls setKeyStoreType carries the
     * "SOFTWARE" tag.
     */
    private String keyStoreType = KEYSTORE_PKCS12;
    private String keyStorePassword;

    // Pkcs12 specific data
    private String p12B64Data;

    // CSR specific data
    private String b64CsrData;
    /**
     * Starts false until a caller sets it; nothing in this class ties it to b64CsrData being
     * present.
     */
    private boolean awaitingCertFromCsr = false;

    // All Pkcs11 (HSM) Key Stores
    private String pkcs11Library;
    /**
     * As an int this is 0 when never set, so an unset slot cannot be told apart from slot 0.
     */
    private int pkcs11Slot;
    private boolean pkcsllUseModuleProtection;
    /**
     * Gives a PKCS#11 config a model tag even when the caller never sets one.
     */
    private String pkcs11HsmModel = KCaConfig.PKCS11_HSM_GENERIC;

    // Azure key vault
    private String azureKeyVaultClientId;
    private String azureKeyVaultTenantId;
    private String azureKeyVaultName;

    // Google KMS
    private String googleKmsProject;
    private String googleKmsLocation;
    private String googleKmsKeyRing;
    private String googleKmsJsonCredentialString;
    /**
     * No default here, so an unset value stays null; KGoogleKmsKeyStore instead uses "HSM" in its
     * five-argument constructor.
     */
    private String googleKmsKeyProtectionLevel;

    // ezSign
    private String ezSignPrivateKeyData;

    /**
     * Null until set; the String arrays below are stored by reference, so later changes to an
     * array the caller passed in show through the getters.
     */
    private X509Certificate  caCertificate;
    private String[] ocspAuthorityInformationAccess;
    private String[] issuerAuthorityInformationAccess;
    private String[] crlDistributionPoints;
    private String[] policies;

    public KAlgDetails getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(KAlgDetails algorithm) {
        this.algorithm = algorithm;
    }

    public String getSubjectDn() {
        return subjectDn;
    }

    public void setSubjectDn(String subjectDn) {
        this.subjectDn = subjectDn;
    }

    public String getIssuerDn() {
        return issuerDn;
    }

    public void setIssuerDn(String issuerDn) {
        this.issuerDn = issuerDn;
    }

    public LocalDateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(LocalDateTime validFrom) {
        this.validFrom = validFrom;
    }

    public LocalDateTime getValidTo() {
        return validTo;
    }

    public void setValidTo(LocalDateTime validTo) {
        this.validTo = validTo;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getP12B64Data() {
        return p12B64Data;
    }

    public void setP12B64Data(String p12B64Data) {
        this.p12B64Data = p12B64Data;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    public void setCaCertificate(X509Certificate caCertificate) {
        this.caCertificate = caCertificate;
    }

    public String[] getOcspAuthorityInformationAccess() {
        return ocspAuthorityInformationAccess;
    }

    public void setOcspAuthorityInformationAccess(String[] ocspAuthorityInformationAccess) {
        this.ocspAuthorityInformationAccess = ocspAuthorityInformationAccess;
    }

    public String[] getIssuerAuthorityInformationAccess() {
        return issuerAuthorityInformationAccess;
    }

    public void setIssuerAuthorityInformationAccess(String[] issuerAuthorityInformationAccess) {
        this.issuerAuthorityInformationAccess = issuerAuthorityInformationAccess;
    }

    public String[] getCrlDistributionPoints() {
        return crlDistributionPoints;
    }

    public void setCrlDistributionPoints(String[] crlDistributionPoints) {
        this.crlDistributionPoints = crlDistributionPoints;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    /**
     * Accepts any string, including null; the value is not checked against the KEYSTORE_
     * constants.
     */
    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getPkcs11Library() {
        return pkcs11Library;
    }

    public void setPkcs11Library(String pkcs11Library) {
        this.pkcs11Library = pkcs11Library;
    }

    public int getPkcs11Slot() {
        return pkcs11Slot;
    }

    public void setPkcs11Slot(int pkcs11Slot) {
        this.pkcs11Slot = pkcs11Slot;
    }

    public boolean isPkcsllUseModuleProtection() {
        return pkcsllUseModuleProtection;
    }

    public void setPkcsllUseModuleProtection(boolean pkcsllUseModuleProtection) {
        this.pkcsllUseModuleProtection = pkcsllUseModuleProtection;
    }

    public String getPkcs11HsmModel() {
        return pkcs11HsmModel;
    }

    public void setPkcs11HsmModel(String pkcs11HsmModel) {
        this.pkcs11HsmModel = pkcs11HsmModel;
    }

    public String getAzureKeyVaultClientId() {
        return azureKeyVaultClientId;
    }

    public void setAzureKeyVaultClientId(String azureKeyVaultClientId) {
        this.azureKeyVaultClientId = azureKeyVaultClientId;
    }

    public String getAzureKeyVaultTenantId() {
        return azureKeyVaultTenantId;
    }

    public void setAzureKeyVaultTenantId(String azureKeyVaultTenantId) {
        this.azureKeyVaultTenantId = azureKeyVaultTenantId;
    }

    public String getAzureKeyVaultName() {
        return azureKeyVaultName;
    }

    public void setAzureKeyVaultName(String azureKeyVaultName) {
        this.azureKeyVaultName = azureKeyVaultName;
    }

    public String getGoogleKmsProject() {
        return googleKmsProject;
    }

    public void setGoogleKmsProject(String googleKmsProject) {
        this.googleKmsProject = googleKmsProject;
    }

    public String getGoogleKmsLocation() {
        return googleKmsLocation;
    }

    public void setGoogleKmsLocation(String googleKmsLocation) {
        this.googleKmsLocation = googleKmsLocation;
    }

    public String getGoogleKmsKeyRing() {
        return googleKmsKeyRing;
    }

    public void setGoogleKmsKeyRing(String googleKmsKeyRing) {
        this.googleKmsKeyRing = googleKmsKeyRing;
    }

    public String getGoogleKmsJsonCredentialString() {
        return googleKmsJsonCredentialString;
    }

    public void setGoogleKmsJsonCredentialString(String googleKmsJsonCredentialString) {
        this.googleKmsJsonCredentialString = googleKmsJsonCredentialString;
    }

    public String getEzSignPrivateKeyData() {
        return ezSignPrivateKeyData;
    }

    public void setEzSignPrivateKeyData(String ezSignPrivateKeyData) {
        this.ezSignPrivateKeyData = ezSignPrivateKeyData;
    }

    public String getB64CsrData() {
        return b64CsrData;
    }

    public void setB64CsrData(String b64CsrData) {
        this.b64CsrData = b64CsrData;
    }

    public boolean getAwaitingCertFromCsr() {
        return awaitingCertFromCsr;
    }

    public void setAwaitingCertFromCsr(boolean awaitingCertFromCsr) {
        this.awaitingCertFromCsr = awaitingCertFromCsr;
    }

    public String[] getPolicies() {
        return policies;
    }

    public void setPolicies(String[] policies) {
        this.policies = policies;
    }

    public String getGoogleKmsKeyProtectionLevel() {
        return googleKmsKeyProtectionLevel;
    }

    public void setGoogleKmsKeyProtectionLevel(String googleKmsKeyProtectionLevel) {
        this.googleKmsKeyProtectionLevel = googleKmsKeyProtectionLevel;
    }
}
