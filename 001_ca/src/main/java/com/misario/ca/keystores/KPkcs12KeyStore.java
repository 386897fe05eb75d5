/*
 * Software key store configured with only a password and type "SOFTWARE".
 */
package com.misario.ca.keystores;

public class KPkcs12KeyStore extends KCaKeyStore {
    public KPkcs12KeyStore(String password) {
        setPassword(password);
        setKeyStoreType("SOFTWARE");
    }
}
