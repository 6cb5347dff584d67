package com.bradetec.net.http;

import java.net.URLConnection;

/**
 * The response of an outbound HTTP request: status code and message, and the
 * connection to read the body from. Codes from 600 up report failures of the
 * send itself (610 no response, 611 the request could not be written).
 */
public class HttpResponseInfo
{
    private URLConnection m_connection = null;
    private int m_responseCode;
    private String m_responseMessage = null;
    private boolean m_responseReceived = false;

    /**
     * For internal codes such as 610 or 611: no connection and no message, and isResponseReceived
     * is false.
     */
    public HttpResponseInfo(int responseCode)
    {
        m_responseCode = responseCode;
    }

    /**
     * A response read from the server, so it is marked as received.
     */
    public HttpResponseInfo(URLConnection connection, int responseCode, String responseMessage)
    {
        m_connection = connection;
        m_responseCode = responseCode;
        m_responseMessage = responseMessage;
        m_responseReceived = true;
    }

    public URLConnection getConnection()
    {
        return m_connection;
    }

    public int getResponseCode()
    {
        return m_responseCode;
    }

    public String getResponseMessage()
    {
        return m_responseMessage;
    }

    /** Whether a response came from the remote server (else the code is an internal one). */
    public boolean isResponseReceived()
    {
        return m_responseReceived;
    }

    /**
     * Lets a caller override the flag that the constructor set.
     */
    public void setResponseReceived(boolean received)
    {
        m_responseReceived = received;
    }
}
