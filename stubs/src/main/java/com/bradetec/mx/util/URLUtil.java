// Stand-in for the management framework's URLUtil (outside code we do not have).
package com.bradetec.mx.util;

/**
 * URL text helpers; IPv6 addresses go in brackets inside URLs.
 */
public final class URLUtil
{
    private URLUtil()
    {
    }

    /** "[addr]" for an IPv6 address (one with a ':'), else the host as it is. */
    public static String wrapIPv6Address(String host)
    {
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("["))
        {
            return "[" + host + "]";
        }
        return host;
    }

    /** The host without IPv6 brackets. */
    public static String unwrapIPv6Address(String host)
    {
        if (host != null && host.startsWith("[") && host.endsWith("]"))
        {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

    /** "protocol://host:port", or "host:port" without a protocol. */
    public static String buildUrlString(String protocol, String host, int port)
    {
        return buildUrlString(protocol, host, String.valueOf(port));
    }

    public static String buildUrlString(String protocol, String host, String port)
    {
        StringBuilder sb = new StringBuilder();
        if (protocol != null && protocol.length() > 0)
        {
            sb.append(protocol).append("://");
        }
        sb.append(wrapIPv6Address(host));
        if (port != null && port.length() > 0)
        {
            sb.append(':').append(port);
        }
        return sb.toString();
    }
}
