package com.bradetec.security.pass.broker;

/**
 * Thrown by an authentication SPI when the given credentials do not
 * authenticate the user.
 */
public class UnauthenticatedException extends Exception
{
    public UnauthenticatedException(String message)
    {
        super(message);
    }

    public UnauthenticatedException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
