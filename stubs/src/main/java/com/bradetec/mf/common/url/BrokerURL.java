// Stand-in for the management framework's BrokerURL (outside code we do not have).
package com.bradetec.mf.common.url;

/**
 * A broker URL "protocol://host:port"; the protocol defaults to tcp and the port to 2506.
 * IPv6 hosts are written in brackets: "tcp://[::1]:2506".
 */
public class BrokerURL
{
    private final String m_protocol;
    private final String m_host;
    private final int m_port;

    public BrokerURL(String url)
    {
        this(url, false);
    }

    /**
     * @param lenient accept a URL without protocol or port (the defaults are used)
     */
    public BrokerURL(String url, boolean lenient)
    {
        String u = url.trim();
        int scheme = u.indexOf("://");
        if (scheme < 0 && !lenient)
        {
            throw new IllegalArgumentException("No protocol in broker URL " + url);
        }
        m_protocol = scheme < 0 ? "tcp" : u.substring(0, scheme).toLowerCase();
        String rest = scheme < 0 ? u : u.substring(scheme + 3);
        int slash = rest.indexOf('/');
        if (slash >= 0)
        {
            rest = rest.substring(0, slash);
        }
        int colon = rest.startsWith("[") ? rest.indexOf(':', rest.indexOf(']')) : rest.lastIndexOf(':');
        if (colon >= 0)
        {
            m_host = rest.substring(0, colon);
            m_port = Integer.parseInt(rest.substring(colon + 1));
        }
        else
        {
            if (!lenient)
            {
                throw new IllegalArgumentException("No port in broker URL " + url);
            }
            m_host = rest;
            m_port = 2506;
        }
    }

    public String getBrokerProtocol()
    {
        return m_protocol;
    }

    public String getBrokerHostName()
    {
        return m_host;
    }

    public int getBrokerPort()
    {
        return m_port;
    }

    public String getBrokerURL()
    {
        return m_protocol + "://" + m_host + ":" + m_port;
    }

    public String toString()
    {
        return getBrokerURL();
    }
}
