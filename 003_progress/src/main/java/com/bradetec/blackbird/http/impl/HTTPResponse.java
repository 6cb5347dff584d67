package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.HTTPVersionUnsupportedException;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import java.net.HttpURLConnection;

/**
 * An HTTP response: "HTTP/1.x status reason".
 */
public class HTTPResponse extends HTTPMessage implements IHTTPResponse
{
    /**
     * Defaults to 200 OK until set or read.
     */
    private short m_statusCode = HttpURLConnection.HTTP_OK;
    private String m_reasonPhrase = "OK";
    private HTTPRequest m_request = null;

    /**
     * @param transportMode 0 to write the response, 1 to read it
     */
    public HTTPResponse(HTTPConnection connection, int transportMode)
    {
        super(connection, transportMode);
    }

    public IHTTPRequest getHTTPRequest()
    {
        return m_request;
    }

    void setHTTPRequest(HTTPRequest request)
    {
        m_request = request;
    }

    public short getStatusCode()
    {
        return m_statusCode;
    }

    public void setStatusCode(short statusCode)
    {
        m_statusCode = statusCode;
    }

    public int getStatusCodeClass()
    {
        // Integer division: 404 gives 4.
        return m_statusCode / 100;
    }

    public String getReasonPhrase()
    {
        return m_reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase)
    {
        m_reasonPhrase = reasonPhrase;
    }

    protected void writeStartLine(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // A null reason phrase is written empty; the space after the code stays.
        writeLine(getHTTPVersion() + " " + m_statusCode + " " + (m_reasonPhrase == null ? "" : m_reasonPhrase), result);
    }

    protected boolean readStartLine(EvsNetworkLinkResult result) throws EEvsIOException
    {
        String line = readLine(result);
        if (line == null)
        {
            return false;
        }
        line = line.trim();
        int sp1 = line.indexOf(' ');
        if (sp1 < 0)
        {
            throw new EEvsIOException("Malformed HTTP status line: " + line);
        }
        int sp2 = line.indexOf(' ', sp1 + 1);
        // The code ends at the second space, or at the line end when there is no reason phrase,
        // e.g. "HTTP/1.1 204" gives 204 and an empty reason.
        String code = (sp2 < 0) ? line.substring(sp1 + 1) : line.substring(sp1 + 1, sp2);
        try
        {
            setHTTPVersion(line.substring(0, sp1));
            // A code that is not a number, or is out of short range, throws NumberFormatException,
            // an IllegalArgumentException caught as malformed.
            m_statusCode = Short.parseShort(code.trim());
        }
        catch (HTTPVersionUnsupportedException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
        catch (IllegalArgumentException e)
        {
            throw new EEvsIOException("Malformed HTTP status line: " + line, e);
        }
        // Everything after the second space, spaces included, e.g. "Not Found".
        m_reasonPhrase = (sp2 < 0) ? "" : line.substring(sp2 + 1);
        return true;
    }

    public String toString()
    {
        return getHTTPVersion() + " " + m_statusCode + " " + m_reasonPhrase + "\n" + super.toString();
    }
}
