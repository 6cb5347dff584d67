package com.bradetec.blackbird.http.impl;

import java.util.StringTokenizer;

/**
 * One HTTP header: name and (comma separated list) value.
 */
public final class HTTPHeader
{
    private final String m_name;
    private String m_value;

    public HTTPHeader(String name, String value)
    {
        // Name trimmed; the value is kept as given and may be null.
        m_name = name.trim();
        m_value = value;
    }

    public String getHeaderName()
    {
        return m_name;
    }

    public String getHeaderValue()
    {
        return m_value;
    }

    /**
     * Continues the value with a folded (continuation) line.
     */
    public void appendToHeaderValue(String more)
    {
        // A folded line is joined with one space; a null or empty value is replaced by it.
        m_value = (m_value == null || m_value.length() == 0) ? more : m_value + " " + more;
    }

    /**
     * Joins another occurrence of this header: the values are comma separated, in order.
     * @return this header
     */
    public HTTPHeader addHeaderValue(HTTPHeader other)
    {
        if (other.m_value != null)
        {
            // A null value on the other side adds nothing; e.g. "gzip" joined with "chunked" gives
            // "gzip, chunked".
            m_value = (m_value == null) ? other.m_value : m_value + ", " + other.m_value;
        }
        return this;
    }

    /**
     * Whether one of the comma separated values equals the token (ignoring case).
     */
    public boolean containsToken(String token)
    {
        if (m_value == null)
        {
            return false;
        }
        // Each part is trimmed before the case-insensitive match, e.g. "keep-alive, Close"
        // contains "close".
        StringTokenizer tokens = new StringTokenizer(m_value, ",");
        while (tokens.hasMoreTokens())
        {
            if (tokens.nextToken().trim().equalsIgnoreCase(token))
            {
                return true;
            }
        }
        return false;
    }

    public String toString()
    {
        return m_name + ": " + m_value;
    }
}
