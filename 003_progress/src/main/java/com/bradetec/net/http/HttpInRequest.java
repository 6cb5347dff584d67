package com.bradetec.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;

/**
 * An inbound HTTP request (servlet request) that is turned into a JMS message:
 * its headers are the properties, its body the content.
 */
public class HttpInRequest extends Http2Mgram
{
    protected final HttpServletRequest m_request;
    private String m_userAgentAddress = null;
    private X509Certificate m_certificate = null;

    public HttpInRequest(HttpServletRequest req)
    {
        super();
        m_request = req;
    }

    public HttpServletRequest getRequest()
    {
        return m_request;
    }

    public InputStream getInputStream() throws IOException
    {
        return m_request.getInputStream();
    }

    /** The request header (names are matched ignoring case); null if absent and not required. */
    public String getProperty(String name, boolean required) throws PropertyMissingException
    {
        // For a header sent more than once, the servlet API returns only its first value.
        String value = m_request.getHeader(name);
        if (value == null && required)
        {
            throw new PropertyMissingException(name);
        }
        return value;
    }

    public int getPropertyInt(String name, boolean required) throws PropertyMissingException, PropertyBadValueException
    {
        String value = getProperty(name, required);
        if (value == null)
        {
            // -1 stands for an absent optional header, so a header actually sent as -1 looks the
            // same.
            return -1;
        }
        try
        {
            // Surrounding whitespace is allowed. Anything else that does not parse, including a
            // number outside the int range, is a bad value.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new PropertyBadValueException(name, value);
        }
    }

    public long getPropertyLong(String name, boolean required) throws PropertyMissingException, PropertyBadValueException
    {
        String value = getProperty(name, required);
        if (value == null)
        {
            return -1;
        }
        try
        {
            // Same rules as getPropertyInt, within the long range.
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new PropertyBadValueException(name, value);
        }
    }

    public Boolean getPropertyBoolean(String name, boolean required) throws PropertyMissingException, PropertyBadValueException
    {
        String value = getProperty(name, required);
        // Boolean.valueOf never fails: any value other than "true" (ignoring case) gives false, so
        // this never throws PropertyBadValueException.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    /** All request headers. */
    public Hashtable getPropertySet()
    {
        Hashtable set = new Hashtable();
        // getHeaderNames may return null when the container denies header access; that counts as
        // no headers.
        for (Enumeration names = m_request.getHeaderNames(); names != null && names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            String value = m_request.getHeader(name);
            if (value != null)
            {
                set.put(name, value);
            }
        }
        return set;
    }

    public String getCharacterEncoding() throws UnsupportedEncodingException
    {
        // A charset that was set explicitly wins over the one the request declares.
        if (m_charset != null)
        {
            return m_charset;
        }
        String enc = m_request.getCharacterEncoding();
        if (enc == null)
        {
            // Falls back to the charset parameter of the content type.
            enc = HttpHelper.extractCharset(getContentType());
        }
        return enc;
    }

    public void setUserAgentAddress(String address)
    {
        m_userAgentAddress = address;
    }

    public String getUserAgentAddress()
    {
        return m_userAgentAddress;
    }

    /** The user the request was authenticated as. */
    public void notifySetAuthUser(String user)
    {
        m_authUser = user;
    }

    /** The client certificate the request was authenticated with. */
    public void notifySetCertificate(X509Certificate certificate)
    {
        m_certificate = certificate;
    }

    public X509Certificate getCertificate()
    {
        return m_certificate;
    }

    /** Reads the whole request body. */
    protected byte[] readContent() throws IOException
    {
        InputStream in = getInputStream();
        // The initial capacity is the content length clamped to 256..8192. For example, 100 gives
        // 256, 5000 stays 5000, 100000 gives 8192, and a negative length gives 256. The buffer
        // grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(Math.min(getContentLength(), 8192), 256));
        byte[] buf = new byte[8192];
        int n;
        // Reads to the end of the stream, whatever length was announced.
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Copies every header that is not ignored into a string property of the message. */
    protected void handleCopyAllProperties() throws JMSException
    {
        for (Enumeration names = m_request.getHeaderNames(); names != null && names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            if (isIgnoredHTTPProperty(name))
            {
                continue;
            }
            String value = m_request.getHeader(name);
            if (value != null)
            {
                // A repeated header contributes only its first value.
                m_message.setStringProperty(name, value);
            }
        }
    }

    /** Records the request URL in the message (X-HTTP-RequestURL). */
    protected void handleRequestURL() throws JMSException
    {
        StringBuffer url = m_request.getRequestURL();
        if (url != null)
        {
            if (m_request.getQueryString() != null)
            {
                // getRequestURL leaves out the query string, so it is appended here to give the
                // full URL.
                url.append('?').append(m_request.getQueryString());
            }
            m_message.setStringProperty("X-HTTP-RequestURL", url.toString());
        }
    }

    /** Records the request method in the message (X-HTTP-RequestMethod). */
    protected void handleRequestMethod() throws JMSException
    {
        if (m_request.getMethod() != null)
        {
            m_message.setStringProperty("X-HTTP-RequestMethod", m_request.getMethod());
        }
    }

    /** Puts the request body into the message (multipart bodies part by part). */
    public void handleEncodedContent() throws JMSException, MessageHandlingException, PropertyBadValueException, IOException
    {
        // Multipart bodies are parsed from the stream; single-part bodies are first read fully
        // into memory.
        if (m_multipart)
        {
            handleMultipartContent(getInputStream());
        }
        else
        {
            handleSinglepartContent(readContent());
        }
    }
}
