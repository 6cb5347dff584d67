// Stand-in for the crypto toolkit's PKCS7Exception (outside code we do not have).
package com.rsa.certj.pkcs7;

/**
 * Thrown when PKCS #7 content cannot be read.
 */
public class PKCS7Exception extends Exception
{
    public PKCS7Exception(String message)
    {
        super(message);
    }
}
