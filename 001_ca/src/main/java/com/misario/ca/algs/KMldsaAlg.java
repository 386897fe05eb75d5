/*
 * Describes ML-DSA at security level "44", "65" or "87", with "44" and SHA512 as defaults; the
 * constructors chain so the tag and defaults are set first, then level and hash are overridden.
 * Names are built from the level, e.g. "ML-DSA-65-WITH-SHA512".
 */
package com.misario.ca.algs;

/**
 * ML-DSA algorithm definition
 */
public class KMldsaAlg extends KAlgDetails {

    // Security Levels
    public final static String SEC_LEVEL_44 = "44";
    public final static String SEC_LEVEL_65 = "65";
    public final static String SEC_LEVEL_87 = "87";

    public String securityLevel = SEC_LEVEL_44;

    public KMldsaAlg() {
        algorithmName = MLDSA;

        hashAlgorithmName = SHA512;
    }

    public KMldsaAlg(String securityLevel) {
        this();
        this.securityLevel = securityLevel;
    }

    public KMldsaAlg(String securityLevel, String hashAlgorithm) {
        this(securityLevel);
        hashAlgorithmName = hashAlgorithm;
    }

    @Override
    public String toString() {
        return "ML-DSA-" + securityLevel;
    }

    @Override
    public String getAlgorithmName() {
        return "ML-DSA-" + securityLevel;
    }

    public String getAlgorithmAndHashName() {
        return getAlgorithmName() + "-WITH-" + hashAlgorithmName;
    }
}
