package progress.message.net.http.client.tunnel;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An HTTP proxy given by protocol, host and port (or by a proxy URL such as
 * <code>http://proxy:3128</code>) and the user name and password to give it.
 */
public class HttpProxyConfig implements IHttpProxyConfig
{
    protected String m_proxyProtocol = null;
    protected String m_proxyHost = null;
    protected int m_proxyPort = -1;
    protected String m_proxyUserName = null;
    protected String m_proxyUserPassword = null;

    /**
     * Left for subclasses that set the proxy with processURL() and fill in the user fields
     * themselves.
     */
    protected HttpProxyConfig()
    {
    }

    public HttpProxyConfig(String proxyProtocol, String proxyHost, int proxyPort, String userName, String userPassword)
    {
        m_proxyProtocol = proxyProtocol;
        m_proxyHost = proxyHost;
        m_proxyPort = proxyPort;
        m_proxyUserName = userName;
        m_proxyUserPassword = userPassword;
    }

    /**
     * Sets protocol, host and port from a proxy URL; a null or empty URL means no
     * proxy. A URL without a port gets the default port of its protocol (80 for
     * http, 443 for https); a URL without a protocol is taken as http.
     */
    protected void processURL(String proxyUrl)
    {
        // Cleared first, so an empty URL means no proxy. A malformed URL also leaves no proxy
        // before the exception is thrown.
        m_proxyProtocol = null;
        m_proxyHost = null;
        m_proxyPort = -1;
        if (proxyUrl == null || proxyUrl.trim().length() == 0)
            return;
        String url = proxyUrl.trim();
        if (url.indexOf("://") < 0)
            url = "http://" + url;
        try {
            URL u = new URL(url);
            m_proxyProtocol = u.getProtocol();
            m_proxyHost = u.getHost();
            m_proxyPort = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
        }
        catch (MalformedURLException e) {
            // Callers get an unchecked exception, not MalformedURLException.
            throw new IllegalArgumentException("Invalid proxy URL: " + proxyUrl);
        }
    }

    public String getProtocol()
    {
        return m_proxyProtocol;
    }

    public String getHost()
    {
        return m_proxyHost;
    }

    public int getPort()
    {
        return m_proxyPort;
    }

    public String getUserName()
    {
        return m_proxyUserName;
    }

    public String getUserPassword()
    {
        return m_proxyUserPassword;
    }

    public String toString()
    {
        // The password is never included.
        return "HttpProxyConfig[" + m_proxyProtocol + "://" + m_proxyHost + ":" + m_proxyPort
            + ", user=" + m_proxyUserName + "]";
    }
}
