/*
 * Holds the public and private KObject of one token key pair; both references are final, set only
 * by the constructor, and not checked for null.
 */
package com.misario.ezsign.tokens.objects;

/**
 * The public and private key objects of one key pair held by a token.
 */
public class KKeyPair {

    private final KObject m_public;
    private final KObject m_private;

    public KKeyPair(KObject publicKey, KObject privateKey) {
        m_public = publicKey;
        m_private = privateKey;
    }

    public KObject getPublic() {
        return m_public;
    }

    public KObject getPrivate() {
        return m_private;
    }
}
