// Stand-in for the crypto toolkit's DatabaseException (outside code we do not have).
package com.rsa.certj.spi.db;

/**
 * Thrown by a certificate database provider.
 */
public class DatabaseException extends Exception
{
    public DatabaseException(String message)
    {
        super(message);
    }
}
