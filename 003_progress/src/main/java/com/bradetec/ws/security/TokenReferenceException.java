package com.bradetec.ws.security;

/**
 * A security token reference that cannot be resolved.
 */
public class TokenReferenceException extends Exception
{
    public TokenReferenceException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public TokenReferenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
