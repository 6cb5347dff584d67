package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.util.Properties;

/**
 * Configuration of a network link: addresses, socket options and the HTTP
 * tunnel and proxy settings.
 */
public interface INetworkLinkConfig
{
    /** the link type: "tcp", "http", ... */
    public String getLinkType();

    /** whether the link uses blocking I/O */
    public boolean getBlockingIO();

    /** local address to bind to, null for any */
    public String getLocalInterfaceAddress();

    /** local port to bind to */
    public int getLocalPort();

    /** host to connect to */
    public String getRemoteInterfaceAddress();

    /** port to connect to */
    public int getRemotePort();

    /** accept backlog of a server link */
    public int getTCPServerBackLog();

    /** TCP keep-alive */
    public boolean getTCPKeelAlive();

    /** TCP no-delay (no Nagle) */
    public boolean getTCPNoDelay();

    /** socket read timeout in ms */
    public int getSocketSoTimeout();

    /** largest socket send buffer */
    public int getSocketMaxSendBufferSize();

    /** largest socket receive buffer */
    public int getSocketMaxRcvBufferSize();

    /** initial socket send buffer */
    public int getSocketInitialSendBufferSize();

    /** initial socket receive buffer */
    public int getSocketInitialRcvBufferSize();

    /** smallest socket send buffer */
    public int getSocketMinSendBufferSize();

    /** smallest socket receive buffer */
    public int getSocketMinRcvBufferSize();

    /** whether to linger on close */
    public boolean getTCPLinger();

    /** linger time in seconds */
    public int getTCPLingerTime();

    /** credentials for the HTTP server */
    public IHTTPCredentialsProvider getHTTPCredentialsProvider();

    /** whether HTTP host names are mapped to IP addresses */
    public boolean getHTTPMapHostToIp();

    /** largest HTTP message body */
    public int getHTTPMaxMessagetSize();

    /** times an HTTP request is retried */
    public int getHTTPRetryAttempts();

    /** whether the user may be asked (e.g. for credentials) */
    public boolean getHTTPAllowUserInteraction();

    /** time in ms a server link waits to answer a read request */
    public long getHTTPServerReadResponseTimeout();

    /** time in ms a server link may stay idle */
    public long getHTTPServerLinkIdleTimeout();

    /** time in ms an HTTP server connection may stay idle */
    public long getHTTPServerConnectionIdleTimeout();

    /** whether HTTP requests may be pipelined */
    public boolean getHTTPPipeliningEnabled();

    /** time in ms to wait for the tunnel connect response */
    public int getHTTPConnectTimeout();

    /** time in ms to wait for the tunnel close response */
    public int getHTTPCloseTimeout();

    /** headers added to every HTTP request */
    public Properties getHTTPCustomHeaders();

    /** whether an HTTP proxy is used */
    public boolean getHTTPProxyEnabled();

    /** whether the link tunnels through the proxy (CONNECT) */
    public boolean getHTTPProxyTunnel();

    /** protocol of the proxy: http or https */
    public String getHTTPProxyProtocol();

    /** proxy host */
    public String getHTTPProxyHost();

    /** proxy port */
    public int getHTTPProxyPort();

    /** credentials for the proxy */
    public IHTTPCredentialsProvider getHTTPProxyCredentialsProvider();
}
