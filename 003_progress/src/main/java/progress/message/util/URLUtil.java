package progress.message.util;

/**
 * Broker URLs: protocol://host:port, with an IPv6 host written in brackets.
 */
public final class URLUtil
{
    private URLUtil() {}

    /** the host in brackets if it is an IPv6 address not yet in brackets */
    public static String wrapIPv6Address(String host)
    {
        // Any host with a colon is taken as IPv6; a host already starting with "[" is left alone,
        // so wrapping twice gives "[::1]", not "[[::1]]".
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("["))
            return "[" + host + "]";
        return host;
    }

    /** the host without the brackets around an IPv6 address */
    public static String unwrapIPv6Address(String host)
    {
        // Brackets are removed only when both are there, so "[::1" is returned as it was.
        if (host != null && host.startsWith("[") && host.endsWith("]"))
            return host.substring(1, host.length() - 1);
        return host;
    }

    /** protocol://host:port, or host:port if there is no protocol */
    public static String buildUrlString(String protocol, String host, int port)
    {
        return buildUrlString(protocol, host, String.valueOf(port));
    }

    public static String buildUrlString(String protocol, String host, String port)
    {
        StringBuffer sb = new StringBuffer();
        if (protocol != null && protocol.length() > 0)
            sb.append(protocol).append("://");
        sb.append(wrapIPv6Address(host));
        if (port != null && port.length() > 0)
            sb.append(':').append(port);
        return sb.toString();
    }
}
