package com.bradetec.net.http;

/**
 * The HTTP service (client contexts, dispatching) failed internally.
 */
public class HttpServiceException extends Exception
{
    public HttpServiceException(String message)
    {
        super(message);
    }

    public HttpServiceException(Throwable cause)
    {
        // A null cause gives a null message instead of a NullPointerException.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
