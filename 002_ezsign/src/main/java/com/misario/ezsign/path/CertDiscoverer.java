/*
 * Declares an empty class with no fields or methods.
 */
package com.misario.ezsign.path;

public class CertDiscoverer
{
}
