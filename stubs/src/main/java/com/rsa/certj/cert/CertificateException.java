// Stand-in for the crypto toolkit's CertificateException (outside code we do not have).
package com.rsa.certj.cert;

/**
 * Thrown when a certificate or CRL cannot be read or is not valid.
 */
public class CertificateException extends Exception
{
    public CertificateException(String message)
    {
        super(message);
    }
}
