package com.bradetec.net.http;

/**
 * The WSDL of a service could not be found.
 */
public class WSDLLookupException extends HttpInException
{
    /**
     * Like any HttpInException, it carries the inbound request it failed for.
     */
    public WSDLLookupException(HttpInRequest req, String message, Throwable cause)
    {
        super(req, message, cause);
    }

    public WSDLLookupException(HttpInRequest req, String message)
    {
        super(req, message);
    }
}
