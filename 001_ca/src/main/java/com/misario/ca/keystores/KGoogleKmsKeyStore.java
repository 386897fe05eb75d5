/*
 * Holds the settings for a key store kept in Google Cloud KMS: project, location, key ring, JSON
 * credential text and protection level, with the password and the KEYSTORE_GOOGLE_KMS type tag
 * stored through inherited setters during construction. Setters change fields afterward without
 * checks.
 */
package com.misario.ca.keystores;

import com.misario.ca.KCaConfig;

/**
 * KeyStore Class for use with Google Key Management Service
 */
public class KGoogleKmsKeyStore extends KCaKeyStore {

    private String project;
    private String location;
    private String keyRing;
    private String jsonCredentialString;

    // Default to HSM
    private String keyProtectionLevel = "HSM";

    /**
     * Assigns keyProtectionLevel directly, so passing null replaces the "HSM" field default with
     * null.
     */
    public KGoogleKmsKeyStore(String password, String project, String location,
                              String keyRing,  String jsonCredentialString,
                              String keyProtectionLevel) {
        this.project = project;
        this.location = location;
        this.keyRing = keyRing;
        this.jsonCredentialString = jsonCredentialString;
        this.keyProtectionLevel = keyProtectionLevel;
        this.setPassword(password);
        this.setKeyStoreType(KCaConfig.KEYSTORE_GOOGLE_KMS);
    }

    /**
     * Delegates with "HSM", so a five-argument call always yields keyProtectionLevel "HSM".
     */
    public KGoogleKmsKeyStore(String password, String project, String location,
                              String keyRing,  String jsonCredentialString) {
        this(password, project, location, keyRing, jsonCredentialString, "HSM");
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getKeyRing() {
        return keyRing;
    }

    public void setKeyRing(String keyRing) {
        this.keyRing = keyRing;
    }

    public String getJsonCredentialString() {
        return jsonCredentialString;
    }

    public void setJsonCredentialString(String jsonCredentialString) {
        this.jsonCredentialString = jsonCredentialString;
    }

    public String getKeyProtectionLevel() {
        return keyProtectionLevel;
    }

    public void setKeyProtectionLevel(String keyProtectionLevel) {
        this.keyProtectionLevel = keyProtectionLevel;
    }
}
