/*
 * Holds the settings a CA reads when it issues a certificate from a request: lifetime, key usage,
 * extended key usage, basic constraints, policies, custom extensions, and whether SANs and the
 * CA's CDP and OCSP AIA are carried over. It is a plain mutable bean with no checks. Every field
 * starts at Java's default except the path length, and callers set only what they need, as the
 * tests' eeProfile helper does. The setters keep the caller's array and lists, so later changes to
 * them show through.
 */
package com.misario.ca;

import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * The content of the certificates that KCertAuthority.issueCert issues: lifetime and extensions.
 */
public class KCertProfile {

    /**
     * For example, 60 * 24 * 30 gives 43200 minutes, which is 30 days. A request of 3650 * 1440
     * under a 30 day root ends at the root's notAfter.
     */
    private int lifetimeInMinutes;
    /**
     * A bitwise OR of KeyUsage constants, for example digitalSignature | keyEncipherment.
     */
    private int keyUsage;
    private boolean keyUsageCritical;
    private boolean includeEku;
    private KeyPurposeId[] enhancedKeyUsages;
    /**
     * Left false, the extended key usage extension is issued non-critical.
     */
    private boolean ekuCritical;
    private boolean includeBasicConstraints;
    /**
     * With includeBasicConstraints on and this false, the issued certificate reports -1 from
     * getBasicConstraints, as an end entity does.
     */
    private boolean basicContraintsIsCa;
    /**
     * Starts at -1, so a CA profile that never sets it gets no path limit, which the JDK reports
     * as Integer.MAX_VALUE.
     */
    private int basicContraintsPathLength = -1;
    private boolean ignoreCdpAndAiaOcsp;
    private boolean includeOcspNoCheck;
    /**
     * Policies appear in the issued certificate in list order; the tests read them back by index.
     */
    private List<KPolicy> certPolicies;
    private boolean certPoliciesCritical;
    private List<KCustomExtension> customExtensions;
    /**
     * When false, any SANs in the CSR's extension request are left out of the issued certificate.
     */
    private boolean includeSansFromCsr;

    /**
     * The validity of issued certificates in minutes, capped at the CA certificate's notAfter
     */
    public int getLifetimeInMinutes() {
        return lifetimeInMinutes;
    }

    public void setLifetimeInMinutes(int lifetimeInMinutes) {
        this.lifetimeInMinutes = lifetimeInMinutes;
    }

    /**
     * The KeyUsage bits (org.bouncycastle.asn1.x509.KeyUsage), 0 for no key usage extension
     */
    public int getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public boolean isKeyUsageCritical() {
        return keyUsageCritical;
    }

    public void setKeyUsageCritical(boolean keyUsageCritical) {
        this.keyUsageCritical = keyUsageCritical;
    }

    public boolean isIncludeEku() {
        return includeEku;
    }

    public void setIncludeEku(boolean includeEku) {
        this.includeEku = includeEku;
    }

    public KeyPurposeId[] getEnhancedKeyUsages() {
        return enhancedKeyUsages;
    }

    public void setEnhancedKeyUsages(KeyPurposeId[] enhancedKeyUsages) {
        this.enhancedKeyUsages = enhancedKeyUsages;
    }

    public boolean isEkuCritical() {
        return ekuCritical;
    }

    public void setEkuCritical(boolean ekuCritical) {
        this.ekuCritical = ekuCritical;
    }

    public boolean getIncludeBasicConstraints() {
        return includeBasicConstraints;
    }

    public void setIncludeBasicConstraints(boolean includeBasicConstraints) {
        this.includeBasicConstraints = includeBasicConstraints;
    }

    public boolean getBasicContraintsIsCa() {
        return basicContraintsIsCa;
    }

    public void setBasicContraintsIsCa(boolean basicContraintsIsCa) {
        this.basicContraintsIsCa = basicContraintsIsCa;
    }

    /**
     * The path length for a CA profile, -1 for unlimited
     */
    public int getBasicContraintsPathLength() {
        return basicContraintsPathLength;
    }

    public void setBasicContraintsPathLength(int basicContraintsPathLength) {
        this.basicContraintsPathLength = basicContraintsPathLength;
    }

    /**
     * True to leave the CA's CDP and OCSP AIA out of issued certificates
     */
    public boolean getIgnoreCdpAndAiaOcsp() {
        return ignoreCdpAndAiaOcsp;
    }

    public void setIgnoreCdpAndAiaOcsp(boolean ignoreCdpAndAiaOcsp) {
        this.ignoreCdpAndAiaOcsp = ignoreCdpAndAiaOcsp;
    }

    public boolean isIncludeOcspNoCheck() {
        return includeOcspNoCheck;
    }

    public void setIncludeOcspNoCheck(boolean includeOcspNoCheck) {
        this.includeOcspNoCheck = includeOcspNoCheck;
    }

    public List<KPolicy> getCertPolicies() {
        return certPolicies;
    }

    public void setCertPolicies(List<KPolicy> certPolicies) {
        this.certPolicies = certPolicies;
    }

    public boolean isCertPoliciesCritical() {
        return certPoliciesCritical;
    }

    public void setCertPoliciesCritical(boolean certPoliciesCritical) {
        this.certPoliciesCritical = certPoliciesCritical;
    }

    public List<KCustomExtension> getCustomExtensions() {
        return customExtensions;
    }

    public void setCustomExtensions(List<KCustomExtension> customExtensions) {
        this.customExtensions = customExtensions;
    }

    public boolean getIncludeSansFromCsr() {
        return includeSansFromCsr;
    }

    public void setIncludeSansFromCsr(boolean includeSansFromCsr) {
        this.includeSansFromCsr = includeSansFromCsr;
    }
}
