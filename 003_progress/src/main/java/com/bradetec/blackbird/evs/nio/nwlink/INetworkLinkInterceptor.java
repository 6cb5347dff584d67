package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;

import java.net.InetAddress;

/**
 * Hook into link creation: told about each established link, and used for host
 * name resolution.
 */
public interface INetworkLinkInterceptor
{
    public void onLinkEstablished(IEvsNetworkLink link, String contextInfo);

    /**
     * Failures must surface as EEvsIOException; the default one wraps UnknownHostException this
     * way.
     */
    public InetAddress getInetAddressByName(String host) throws EEvsIOException;

    public String getLocalHostName();
}
