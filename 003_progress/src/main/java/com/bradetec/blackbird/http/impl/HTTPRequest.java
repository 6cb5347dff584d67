package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.HTTPVersionUnsupportedException;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An HTTP request: "METHOD request-URI HTTP/1.x".
 */
public class HTTPRequest extends HTTPMessage implements IHTTPRequest
{
    /**
     * Defaults until set or read: POST to "/".
     */
    private String m_method = "POST";
    private URI m_requestURI = URI.create("/");
    private HTTPResponse m_response = null;

    /**
     * @param transportMode 0 to write the request, 1 to read it
     */
    public HTTPRequest(HTTPConnection connection, int transportMode)
    {
        super(connection, transportMode);
    }

    public String getMethod()
    {
        return m_method;
    }

    public void setMethod(String method)
    {
        m_method = method;
    }

    public URI getRequestURI()
    {
        return m_requestURI;
    }

    public void setRequestURI(URI uri)
    {
        m_requestURI = uri;
    }

    public IHTTPResponse getResponse()
    {
        return m_response;
    }

    public void setHTTPResponse(HTTPResponse response)
    {
        // Links both sides; passing null clears only this side, the old response still points
        // here.
        m_response = response;
        if (response != null)
        {
            response.setHTTPRequest(this);
        }
    }

    /**
     * The request target as written: the authority for CONNECT, else the URI.
     */
    protected String getRequestTarget()
    {
        // Authority form for CONNECT: host and port only, e.g. a URI with host h and port 443
        // gives "h:443".
        if ("CONNECT".equalsIgnoreCase(m_method) && m_requestURI.getHost() != null)
        {
            return m_requestURI.getHost() + ":" + m_requestURI.getPort();
        }
        String s = m_requestURI.toASCIIString();
        // An empty URI is written as "/" so the request line keeps its three parts.
        return s.length() == 0 ? "/" : s;
    }

    protected void writeStartLine(EvsNetworkLinkResult result) throws EEvsIOException
    {
        writeLine(m_method + " " + getRequestTarget() + " " + getHTTPVersion(), result);
    }

    protected boolean readStartLine(EvsNetworkLinkResult result) throws EEvsIOException
    {
        String line;
        do
        {
            // null means the line is not complete yet; nothing is consumed and the next call
            // starts again.
            line = readLine(result);
            if (line == null)
            {
                return false;
            }
        }
        while (line.trim().length() == 0); // empty lines before a request are ignored

        // Split on runs of whitespace; a target containing spaces gives more than three parts and
        // fails.
        String[] parts = line.trim().split("\\s+");
        if (parts.length != 3)
        {
            throw new EEvsIOException("Malformed HTTP request line: " + line);
        }
        m_method = parts[0];
        try
        {
            String target = parts[1];
            if ("CONNECT".equalsIgnoreCase(m_method))
            {
                // Split at the last ':' so colons inside the host stay in it. A target without ':'
                // makes substring throw, which is caught below as malformed.
                m_requestURI = new URI(null, null, target.substring(0, target.lastIndexOf(':')),
                                       Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)), null, null, null);
            }
            else
            {
                m_requestURI = new URI(target);
            }
        }
        catch (URISyntaxException e)
        {
            throw new EEvsIOException("Malformed HTTP request URI: " + parts[1], e);
        }
        catch (RuntimeException e)
        {
            throw new EEvsIOException("Malformed HTTP request URI: " + parts[1], e);
        }
        try
        {
            setHTTPVersion(parts[2]);
        }
        catch (HTTPVersionUnsupportedException e)
        {
            // Both failures become an EEvsIOException, the one exception type the readers handle.
            throw new EEvsIOException(e.getMessage(), e);
        }
        catch (IllegalArgumentException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
        return true;
    }

    public String toString()
    {
        return m_method + " " + m_requestURI + " " + getHTTPVersion() + "\n" + super.toString();
    }
}
