package com.bradetec.blackbird.http;

/**
 * An HTTP response.
 */
public interface IHTTPResponse extends IHTTPMessage
{
    /** The request this response answers. */
    public IHTTPRequest getHTTPRequest();

    /**
     * Held as a short; parsing treats a code outside the short range as a malformed status line.
     */
    public short getStatusCode();

    public void setStatusCode(short statusCode);

    /** The class of the status code: 1 to 5 for 1xx to 5xx. */
    public int getStatusCodeClass();

    public String getReasonPhrase();

    public void setReasonPhrase(String reasonPhrase);
}
