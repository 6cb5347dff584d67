package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.http.EvsHTTPNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.http.proxy.EvsHTTPProxyNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.tcp.EvsTCPNetworkLink;

import java.nio.channels.SelectableChannel;

/**
 * Creates network links by link type: "tcp" and "http" (the HTTP tunnel).
 * Client links configured to go through an HTTP proxy are wrapped in the proxy
 * link, which connects to the proxy (or tunnels through it with CONNECT).
 */
public final class EvsNetworkLinkFactory
{
    private EvsNetworkLinkFactory()
    {
    }

    /**
     * @param linkType "tcp" or "http"
     * @param role 0 for a server (listening) link, 1 for a client link
     * @param channel an existing channel to wrap, or null
     * @param config the link configuration
     */
    public static IEvsNetworkLink create(String linkType, int role, SelectableChannel channel, INetworkLinkConfig config)
        throws EEvsIOException
    {
        // Null becomes empty and so ends in the unsupported-type error; case and surrounding
        // spaces are ignored.
        String type = linkType == null ? "" : linkType.trim().toLowerCase();

        // a new client link that must reach its peer through a proxy
        if (role == 1 && channel == null && config.getHTTPProxyEnabled() && (type.equals("tcp") || config.getHTTPProxyTunnel()))
        {
            // Only new client links take this path; server links and links wrapping an existing
            // channel never use the proxy. TCP links always do when a proxy is enabled, HTTP links
            // only when tunnelling.
            return EvsHTTPProxyNetworkLink.create(role, config);
        }

        if (type.equals("tcp"))
        {
            return EvsTCPNetworkLink.create(role, channel, config);
        }
        if (type.equals("http"))
        {
            return EvsHTTPNetworkLink.create(role, channel, config);
        }
        // Reports the type as given, not the normalized one.
        throw new EEvsIOException("Unsupported network link type: " + linkType);
    }
}
