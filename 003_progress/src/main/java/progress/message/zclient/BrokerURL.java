package progress.message.zclient;

import java.net.MalformedURLException;

/**
 * The address of a broker: [protocol://]host[:port]. The protocol is tcp
 * when none is given, the port 2506. An IPv6 host is written in brackets
 * ("tcp://[::1]:2506").
 */
public class BrokerURL
{
    public static final String DEFAULT_PROTOCOL = "tcp";
    public static final int DEFAULT_PORT = 2506;
    public static final String DEFAULT_HOST = "localhost";

    private final String m_protocol;
    private final String m_host;
    private final int m_port;

    /** An empty address stands for the default broker (connections over a pipe give none). */
    public BrokerURL(String url) throws MalformedURLException
    {
        this(url, true);
    }

    /**
     * @param url         the address
     * @param allowEmpty  if true a null or empty address stands for the
     *                    default broker (tcp://localhost:2506)
     */
    public BrokerURL(String url, boolean allowEmpty) throws MalformedURLException
    {
        // The address is trimmed first, so a blank address counts as empty.
        String s = (url == null) ? "" : url.trim();
        if (s.length() == 0)
        {
            if (!allowEmpty)
                throw new MalformedURLException("no broker URL given");
            m_protocol = DEFAULT_PROTOCOL;
            m_host = DEFAULT_HOST;
            m_port = DEFAULT_PORT;
            return;
        }

        String protocol = DEFAULT_PROTOCOL;
        // The protocol is optional: "host:1" becomes tcp.
        int sep = s.indexOf("://");
        if (sep >= 0)
        {
            protocol = s.substring(0, sep).trim();
            if (protocol.length() == 0)
                throw new MalformedURLException("no protocol in broker URL " + url);
            s = s.substring(sep + 3);
        }
        int slash = s.indexOf('/');
        if (slash >= 0)
            s = s.substring(0, slash);

        String host;
        String port = null;
        // Brackets let a host contain colons: "[::1]:2506" gives host "::1" and port 2506, and
        // "[::1]" alone takes the default port.
        if (s.startsWith("["))
        {
            int end = s.indexOf(']');
            if (end < 0)
                throw new MalformedURLException("bad host in broker URL " + url);
            host = s.substring(1, end);
            String rest = s.substring(end + 1);
            if (rest.startsWith(":"))
                port = rest.substring(1);
            else if (rest.length() > 0)
                throw new MalformedURLException("bad port in broker URL " + url);
        }
        else
        {
            int colon = s.lastIndexOf(':');
            if (colon >= 0)
            {
                host = s.substring(0, colon);
                port = s.substring(colon + 1);
            }
            else
                host = s;
        }
        if (host.length() == 0)
            throw new MalformedURLException("no host in broker URL " + url);

        int portNum = DEFAULT_PORT;
        // An empty port after the colon ("h:") means the default port.
        if (port != null && port.length() > 0)
        {
            try
            {
                portNum = Integer.parseInt(port.trim());
            }
            catch (NumberFormatException e)
            {
                throw new MalformedURLException("bad port in broker URL " + url);
            }
            // Ports 0 through 65535 are accepted, including 0.
            if (portNum < 0 || portNum > 65535)
                throw new MalformedURLException("bad port in broker URL " + url);
        }
        // The protocol is lower-cased, but the host is kept as written.
        m_protocol = protocol.toLowerCase();
        m_host = host;
        m_port = portNum;
    }

    public BrokerURL(String host, int port, String protocol) throws MalformedURLException
    {
        if (host == null || host.trim().length() == 0)
            throw new MalformedURLException("no host given");
        if (port < 0 || port > 65535)
            throw new MalformedURLException("bad port " + port);
        m_host = host.trim();
        m_port = port;
        m_protocol = (protocol == null || protocol.trim().length() == 0) ? DEFAULT_PROTOCOL : protocol.trim().toLowerCase();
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

    /** @return the address as protocol://host:port */
    public String getBrokerURL()
    {
        // A host with a colon is bracketed again, so the result parses back to the same host and
        // port.
        String host = (m_host.indexOf(':') >= 0) ? "[" + m_host + "]" : m_host;
        return m_protocol + "://" + host + ":" + m_port;
    }

    public String toString()
    {
        return getBrokerURL();
    }
}
