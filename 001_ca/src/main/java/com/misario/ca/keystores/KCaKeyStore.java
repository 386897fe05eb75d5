/*
 * Holds the keystore type and password shared by every CA keystore. Subclasses set both in their
 * constructors; the no-argument constructor leaves both null until the setters run.
 */
package com.misario.ca.keystores;

/**
 * Base class for the keystores that can hold a CA key. The type is one of the KCaConfig.KEYSTORE_*
 * values and the password is the one that opens the keystore.
 */
public class KCaKeyStore {
    private String keyStoreType;
    private String password;

    public KCaKeyStore() {
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
