// Stand-in for the crypto toolkit's NotSupportedException (outside code we do not have).
package com.rsa.certj;

/**
 * Thrown when a provider does not support the operation asked for.
 */
public class NotSupportedException extends Exception
{
    public NotSupportedException(String message)
    {
        super(message);
    }
}
