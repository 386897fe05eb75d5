/*
 * Declares an empty signer class with no fields or methods.
 */
package com.misario.ca.signers;

public class KSigner {
}
