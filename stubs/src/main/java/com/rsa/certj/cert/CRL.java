// Stand-in for the crypto toolkit's CRL (outside code we do not have).
package com.rsa.certj.cert;

/**
 * Base of the certificate revocation list types.
 */
public abstract class CRL
{
}
