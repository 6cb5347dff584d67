package com.bradetec.blackbird.http;

/**
 * A message uses an HTTP version other than 1.x.
 */
public class HTTPVersionUnsupportedException extends Exception
{
    /**
     * Thrown by setHTTPVersion; request and response parsing turn it into an EEvsIOException.
     */
    public HTTPVersionUnsupportedException(String message)
    {
        super(message);
    }
}
