package com.bradetec.blackbird.http;

import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;

import java.net.InetAddress;

/**
 * One HTTP connection, carried over a network link.
 */
public interface IHTTPConnection
{
    /**
     * In HTTPConnection, ports are -1 and addresses null while no link is set.
     */
    public int getRemotePort();

    public InetAddress getRemoteInetAddress();

    public int getLocalPort();

    public InetAddress getLocalInetAddress();

    /** The network link the connection runs over (null before it is connected). */
    public IEvsNetworkLink getTransport();
}
