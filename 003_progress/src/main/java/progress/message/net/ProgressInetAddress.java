package progress.message.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IP address (IPv4 or IPv6) as the product uses it: wraps an InetAddress, and
 * gives its textual form with or without the brackets an IPv6 literal needs in a URL.
 * Address diagnostics are printed when the system property
 * <code>progress.message.net.debugIPAddress</code> is true.
 */
public final class ProgressInetAddress
{
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean DEBUG_IP_ADDRESS =
        Boolean.getBoolean("progress.message.net.debugIPAddress");

    private final InetAddress m_delegate;

    public ProgressInetAddress(InetAddress address)
    {
        // Rejecting null here lets every other method use the delegate without a check.
        if (address == null)
            throw new NullPointerException("address");
        m_delegate = address;
    }

    /**
     * Resolves a host name or a textual IP address (an IPv6 literal may be in brackets).
     */
    public static ProgressInetAddress getByName(String host)
        throws UnknownHostException
    {
        InetAddress address = InetAddress.getByName(host);
        if (DEBUG_IP_ADDRESS)
            showIPAddressDiagnostic("getByName(" + host + ") = " + address, null);
        return new ProgressInetAddress(address);
    }

    public static ProgressInetAddress getLocalHost()
        throws UnknownHostException
    {
        return new ProgressInetAddress(InetAddress.getLocalHost());
    }

    /**
     * The name of the local host, or "localhost" if it cannot be determined.
     */
    public static String getLocalHostName()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            if (DEBUG_IP_ADDRESS)
                showIPAddressDiagnostic("getLocalHostName() failed", e);
            return "localhost";
        }
    }

    public static ProgressInetAddress getLocalLoopbackAddress()
        throws UnknownHostException
    {
        // InetAddress.getLoopbackAddress makes no lookup and never throws.
        return new ProgressInetAddress(InetAddress.getLoopbackAddress());
    }

    /**
     * The wildcard address, to bind to all the local interfaces.
     */
    public static ProgressInetAddress getLocalAnyLocalAddress()
        throws UnknownHostException
    {
        return new ProgressInetAddress(InetAddress.getByAddress(new byte[4]));
    }

    public static boolean debugIPAddress()
    {
        return DEBUG_IP_ADDRESS;
    }

    public static void showIPAddressDiagnostic(String msg)
    {
        showIPAddressDiagnostic(msg, null);
    }

    /**
     * Prints an address diagnostic (with the exception, if any) when address
     * diagnostics are on.
     */
    public static void showIPAddressDiagnostic(String msg, Throwable t)
    {
        // Checked here too, so callers may call this without testing debugIPAddress first.
        if (!DEBUG_IP_ADDRESS)
            return;
        System.out.println("[IP] " + msg + (t == null ? "" : " : " + t));
        if (t != null)
            t.printStackTrace(System.out);
    }

    public InetAddress getDelegateInetAddress()
    {
        return m_delegate;
    }

    /**
     * The textual IP address.
     *
     * @param bracketIPv6 whether an IPv6 address is put in brackets, as a URL needs it
     */
    public String getHostAddress(boolean bracketIPv6)
    {
        String addr = m_delegate.getHostAddress();
        // Example: the IPv6 loopback gives "[0:0:0:0:0:0:0:1]" with the flag and no brackets
        // without it. IPv4 addresses are never bracketed.
        if (bracketIPv6 && isIPv6Address())
            return "[" + addr + "]";
        return addr;
    }

    public String getHostName()
    {
        return m_delegate.getHostName();
    }

    public String getCanonicalHostName()
    {
        return m_delegate.getCanonicalHostName();
    }

    public boolean isLoopbackAddress()
    {
        return m_delegate.isLoopbackAddress();
    }

    public boolean isAnyLocalAddress()
    {
        return m_delegate.isAnyLocalAddress();
    }

    public boolean isIPv6Address()
    {
        return m_delegate instanceof Inet6Address;
    }

    public byte[] getAddress()
    {
        return m_delegate.getAddress();
    }

    public boolean equals(Object o)
    {
        // Equality and hashCode both follow the wrapped address only.
        return (o instanceof ProgressInetAddress) && m_delegate.equals(((ProgressInetAddress) o).m_delegate);
    }

    public int hashCode()
    {
        return m_delegate.hashCode();
    }

    public String toString()
    {
        return m_delegate.toString();
    }
}
