// Stand-in for the crypto toolkit's X509V3Extensions (outside code we do not have).
package com.rsa.certj.cert;

/**
 * A set of X.509 v3 extensions, as a search key for certificate databases. No caller builds one;
 * it only appears in database method signatures.
 */
public class X509V3Extensions
{
}
