/*
 * Pairs the KKeyPair token objects of one generated key pair with its Java PublicKey; both are set
 * once in the constructor and only read through getters.
 */
package com.misario.ezsign.tokens.objects;

import java.security.PublicKey;

/**
 * Holds a generated key pair's token objects together with its public key.
 */
public class EzKeyPair {

    private KKeyPair keyPair;
    private PublicKey publicKey;

    public EzKeyPair(KKeyPair keyPair, PublicKey publicKey) {
        this.keyPair = keyPair;
        this.publicKey = publicKey;
    }

    public KKeyPair getKeyPair() {
        return keyPair;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
