package com.bradetec.net.http;

/**
 *  This will be thrown in the case when the Listener is not able to find
 *  a Destination with the given name.
 */
public class DestinationLookupException extends HttpInException
{

    /**
     * Raised when a named destination cannot be resolved for the request; the request is passed to
     * HttpInException.
     */
    public DestinationLookupException(HttpInRequest req, String message, Throwable cause)
    {
        super(req, message, cause);
    }

    public DestinationLookupException(HttpInRequest req, String message)
    {
        super(req, message);
    }

    public DestinationLookupException(HttpInRequest req, Throwable cause)
    {
        super (req, cause);
    }

}
