// Stand-in for the crypto toolkit's Certificate (outside code we do not have).
package com.rsa.certj.cert;

/**
 * Base of the certificate types.
 */
public abstract class Certificate
{
}
