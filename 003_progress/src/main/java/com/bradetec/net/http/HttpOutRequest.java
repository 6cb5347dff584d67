package com.bradetec.net.http;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import progress.message.msg.IMgram;

/**
 * An outbound HTTP request built from a message: its headers (properties),
 * method and body. Subclasses build it for their protocol.
 */
public abstract class HttpOutRequest extends Mgram2Http
{
    private final Hashtable m_properties = new Hashtable();
    private final Hashtable m_invalidHeaders = new Hashtable();
    private String m_authUser = null;

    protected HttpOutRequest()
    {
        super();
    }

    /**
     * Fills the request from the message.
     */
    public abstract void buildRequest(IMgram mgram, HttpOutboundHandler handler) throws MessageHandlingException;

    /**
     * Copies the message's properties that are not ignored as request headers;
     * properties whose name or value cannot be an HTTP header are kept as invalid headers.
     */
    protected void copyProperties(IMgram mgram)
    {
        Hashtable props = mgram.getSidebandData().getProperties();
        if (props == null)
        {
            return;
        }
        for (Iterator i = props.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            String key = String.valueOf(e.getKey());
            if (isIgnoredJMSProperty(key) || e.getValue() == null)
            {
                continue;
            }
            String value = String.valueOf(e.getValue());
            // A CR or LF in a value could split it into extra header lines, so such properties are
            // kept aside instead.
            if (isValidHeaderName(key) && value.indexOf('\r') < 0 && value.indexOf('\n') < 0)
            {
                m_properties.put(key, value);
            }
            else
            {
                m_invalidHeaders.put(key, value);
            }
        }
    }

    private static boolean isValidHeaderName(String name)
    {
        // An empty name is not a valid header token.
        if (name.length() == 0)
        {
            return false;
        }
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // A header name must be a token: printable ASCII 33..126 with no separators. "X-Id"
            // passes; "X Id" and "a:b" fail.
            if (c <= 32 || c >= 127 || "()<>@,;:\\\"/[]?={}".indexOf(c) >= 0)
            {
                return false;
            }
        }
        return true;
    }

    public void setProperty(String name, String value)
    {
        if (name != null && value != null)
        {
            // Names and values set here are not checked; setting the same name again replaces the
            // earlier value.
            m_properties.put(name, value);
        }
    }

    public void setProperty(String name, boolean value)
    {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(String name, long value)
    {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(String name, int value)
    {
        setProperty(name, String.valueOf(value));
    }

    /** The request headers. */
    public Hashtable getProperties()
    {
        // The content type is added as Content-Type only when no property has already set that
        // header.
        if (m_contentType != null && !m_properties.containsKey("Content-Type"))
        {
            m_properties.put("Content-Type", m_contentType);
        }
        return m_properties;
    }

    /** Message properties that could not be sent as headers. */
    public Hashtable getInvalidHeaders()
    {
        return m_invalidHeaders;
    }

    /**
     * Sets basic authentication for the request.
     *
     * @exception java.io.UnsupportedEncodingException if the credentials cannot be encoded; the
     *            request then has no authentication
     */
    public void setAuthorization(String user, String password) throws java.io.UnsupportedEncodingException
    {
        if (user == null)
        {
            // Without a user, no Authorization header is set and getAuthUser stays null.
            return;
        }
        setProperty("Authorization", HttpHelper.makeBasicAuthKey(user, password));
        // Recorded only after the header is built, so a failed encoding leaves the user unset.
        m_authUser = user;
    }

    /** The user the request authenticates as, or null. */
    public String getAuthUser()
    {
        return m_authUser;
    }

    public String toString()
    {
        // POST is shown when no method is set.
        StringBuffer sb = new StringBuffer(m_method == null ? "POST" : m_method);
        for (Enumeration e = m_properties.keys(); e.hasMoreElements();)
        {
            Object k = e.nextElement();
            // The Authorization value is masked so that credentials do not reach logs or traces.
            sb.append("\n").append(k).append(": ").append(k.toString().equalsIgnoreCase("Authorization") ? "****" : m_properties.get(k));
        }
        return sb.toString();
    }
}
