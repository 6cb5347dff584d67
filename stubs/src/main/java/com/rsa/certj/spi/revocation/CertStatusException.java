// Stand-in for the crypto toolkit's CertStatusException (outside code we do not have).
package com.rsa.certj.spi.revocation;

/**
 * Thrown when a revocation check cannot be made.
 */
public class CertStatusException extends Exception
{
    public CertStatusException(String message)
    {
        super(message);
    }
}
