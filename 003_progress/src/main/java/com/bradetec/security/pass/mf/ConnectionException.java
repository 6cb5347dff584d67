package com.bradetec.security.pass.mf;

/**
 * Thrown by a management SPI when it cannot reach or use its user repository.
 */
public class ConnectionException extends Exception
{
    public ConnectionException(String message)
    {
        super(message);
    }

    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
