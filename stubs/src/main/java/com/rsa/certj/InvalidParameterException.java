// Stand-in for the crypto toolkit's InvalidParameterException (outside code we do not have).
package com.rsa.certj;

/**
 * Thrown when a toolkit object is given an unusable parameter.
 */
public class InvalidParameterException extends Exception
{
    public InvalidParameterException(String message)
    {
        super(message);
    }
}
