package com.bradetec.net.http;

import java.net.URL;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Where and how an outbound HTTP route sends: its URL, route type,
 * credentials and proxy.
 */
public class HttpRoutingInfo
{
    /**
     * Kept apart from m_url, because the string is all there is when it did not parse and m_url is
     * null.
     */
    private final String m_urlString;
    private final URL m_url;
    private final int m_routeType;
    private final String m_username;
    private final String m_password;
    private final IHttpProxyConfig m_proxyConfig;

    /**
     * @param url the parsed URL, or null if the URL string is not valid
     */
    public HttpRoutingInfo(String urlString, URL url, int routeType, String username, String password, IHttpProxyConfig proxyConfig)
    {
        m_urlString = urlString;
        m_url = url;
        m_routeType = routeType;
        m_username = username;
        m_password = password;
        m_proxyConfig = proxyConfig;
    }

    public String getUrlString()
    {
        return m_urlString;
    }

    public URL getURL()
    {
        return m_url;
    }

    public int getRouteType()
    {
        return m_routeType;
    }

    public String getUsername()
    {
        return m_username;
    }

    public String getPassword()
    {
        return m_password;
    }

    public IHttpProxyConfig getHttpProxyConfig()
    {
        return m_proxyConfig;
    }
}
