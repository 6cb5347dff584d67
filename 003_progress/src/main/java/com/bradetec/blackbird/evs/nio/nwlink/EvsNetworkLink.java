package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base of the network link implementations: holds the link's configuration.
 */
public abstract class EvsNetworkLink implements IEvsNetworkLink
{
    /**
     * Interceptor told about every established link. The default one resolves host
     * names with the JDK and does nothing else; the embedding product may replace it.
     */
    public static INetworkLinkInterceptor LINK_INTERCEPTOR = new INetworkLinkInterceptor()
    {
        // Does nothing by default; the interceptor is only notified.
        public void onLinkEstablished(IEvsNetworkLink link, String contextInfo)
        {
        }

        public InetAddress getInetAddressByName(String host) throws EEvsIOException
        {
            try
            {
                return InetAddress.getByName(host);
            }
            catch (UnknownHostException e)
            {
                // Lookup failures reach callers as EEvsIOException, with the UnknownHostException
                // kept as the cause.
                throw new EEvsIOException(e.getMessage(), e);
            }
        }

        public String getLocalHostName()
        {
            try
            {
                return InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                // Falls back to a fixed name instead of failing.
                return "localhost";
            }
        }
    };

    /**
     * Test mode, from the system property EVS_TEST_MODE: 0 normal; 2 makes TCP
     * connects randomly blocking, to exercise both connect paths.
     */
    protected final int testMode;

    protected final INetworkLinkConfig m_config;

    protected EvsNetworkLink(INetworkLinkConfig config)
    {
        m_config = config;
        int mode = 0;
        try
        {
            // Read once per link, at construction; changing the property later affects only links
            // created afterwards.
            mode = Integer.parseInt(System.getProperty("EVS_TEST_MODE", "0"));
        }
        catch (RuntimeException e)
        {
            // A missing or non-numeric value means normal mode.
            mode = 0;
        }
        testMode = mode;
    }

    public INetworkLinkConfig getNetworkLinkConfig()
    {
        return m_config;
    }
}
