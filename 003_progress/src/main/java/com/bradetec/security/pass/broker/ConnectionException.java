package com.bradetec.security.pass.broker;

/**
 * Thrown by an authentication SPI when it cannot reach or use its user
 * repository.
 */
public class ConnectionException extends Exception
{
    public ConnectionException(String message)
    {
        super(message);
    }

    public ConnectionException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
