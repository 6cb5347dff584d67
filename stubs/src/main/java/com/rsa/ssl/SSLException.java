// Stand-in for the crypto toolkit's SSLException (outside code we do not have).
package com.rsa.ssl;

/**
 * Thrown when an SSL setting or operation fails.
 */
public class SSLException extends Exception
{
    public SSLException(String message)
    {
        super(message);
    }
}
