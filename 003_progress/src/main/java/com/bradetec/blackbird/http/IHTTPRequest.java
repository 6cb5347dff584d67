package com.bradetec.blackbird.http;

import java.net.URI;

/**
 * An HTTP request.
 */
public interface IHTTPRequest extends IHTTPMessage
{
    public String getMethod();

    public void setMethod(String method);

    /**
     * For a CONNECT request that was read, holds only host and port.
     */
    public URI getRequestURI();

    public void setRequestURI(URI uri);

    /** The response to this request, once there is one. */
    public IHTTPResponse getResponse();
}
