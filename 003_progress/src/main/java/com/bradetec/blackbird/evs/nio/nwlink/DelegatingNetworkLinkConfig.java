package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.util.Properties;

/**
 * A link configuration that answers every question from another one;
 * subclasses override what they change.
 */
public class DelegatingNetworkLinkConfig implements INetworkLinkConfig
{
    /**
     * Every getter reads the delegate on each call, so later changes in it show through; nothing
     * is cached here.
     */
    private final INetworkLinkConfig m_delegate;

    /**
     * The delegate is not checked; with a null one every getter throws NullPointerException.
     */
    public DelegatingNetworkLinkConfig(INetworkLinkConfig delegate)
    {
        m_delegate = delegate;
    }

    public String getLinkType()
    {
        return m_delegate.getLinkType();
    }

    public boolean getBlockingIO()
    {
        return m_delegate.getBlockingIO();
    }

    public String getLocalInterfaceAddress()
    {
        return m_delegate.getLocalInterfaceAddress();
    }

    public int getLocalPort()
    {
        return m_delegate.getLocalPort();
    }

    public String getRemoteInterfaceAddress()
    {
        return m_delegate.getRemoteInterfaceAddress();
    }

    public int getRemotePort()
    {
        return m_delegate.getRemotePort();
    }

    public int getTCPServerBackLog()
    {
        return m_delegate.getTCPServerBackLog();
    }

    /**
     * Spelled as in INetworkLinkConfig; renaming it here alone would stop this class implementing
     * the interface.
     */
    public boolean getTCPKeelAlive()
    {
        return m_delegate.getTCPKeelAlive();
    }

    public boolean getTCPNoDelay()
    {
        return m_delegate.getTCPNoDelay();
    }

    public int getSocketSoTimeout()
    {
        return m_delegate.getSocketSoTimeout();
    }

    public int getSocketMaxSendBufferSize()
    {
        return m_delegate.getSocketMaxSendBufferSize();
    }

    public int getSocketMaxRcvBufferSize()
    {
        return m_delegate.getSocketMaxRcvBufferSize();
    }

    public int getSocketInitialSendBufferSize()
    {
        return m_delegate.getSocketInitialSendBufferSize();
    }

    public int getSocketInitialRcvBufferSize()
    {
        return m_delegate.getSocketInitialRcvBufferSize();
    }

    public int getSocketMinSendBufferSize()
    {
        return m_delegate.getSocketMinSendBufferSize();
    }

    public int getSocketMinRcvBufferSize()
    {
        return m_delegate.getSocketMinRcvBufferSize();
    }

    public boolean getTCPLinger()
    {
        return m_delegate.getTCPLinger();
    }

    public int getTCPLingerTime()
    {
        return m_delegate.getTCPLingerTime();
    }

    public IHTTPCredentialsProvider getHTTPCredentialsProvider()
    {
        return m_delegate.getHTTPCredentialsProvider();
    }

    public boolean getHTTPMapHostToIp()
    {
        return m_delegate.getHTTPMapHostToIp();
    }

    /**
     * Name matches the interface as it stands; keep both in step.
     */
    public int getHTTPMaxMessagetSize()
    {
        return m_delegate.getHTTPMaxMessagetSize();
    }

    public int getHTTPRetryAttempts()
    {
        return m_delegate.getHTTPRetryAttempts();
    }

    public boolean getHTTPAllowUserInteraction()
    {
        return m_delegate.getHTTPAllowUserInteraction();
    }

    public long getHTTPServerReadResponseTimeout()
    {
        return m_delegate.getHTTPServerReadResponseTimeout();
    }

    public long getHTTPServerLinkIdleTimeout()
    {
        return m_delegate.getHTTPServerLinkIdleTimeout();
    }

    public long getHTTPServerConnectionIdleTimeout()
    {
        return m_delegate.getHTTPServerConnectionIdleTimeout();
    }

    public boolean getHTTPPipeliningEnabled()
    {
        return m_delegate.getHTTPPipeliningEnabled();
    }

    public int getHTTPConnectTimeout()
    {
        return m_delegate.getHTTPConnectTimeout();
    }

    public int getHTTPCloseTimeout()
    {
        return m_delegate.getHTTPCloseTimeout();
    }

    /**
     * Passes on whatever the delegate returns, without copying it.
     */
    public Properties getHTTPCustomHeaders()
    {
        return m_delegate.getHTTPCustomHeaders();
    }

    /**
     * The link factory reads this and the tunnel flag to decide whether a client link goes through
     * the proxy, so overriding them changes which link is created.
     */
    public boolean getHTTPProxyEnabled()
    {
        return m_delegate.getHTTPProxyEnabled();
    }

    public boolean getHTTPProxyTunnel()
    {
        return m_delegate.getHTTPProxyTunnel();
    }

    public String getHTTPProxyProtocol()
    {
        return m_delegate.getHTTPProxyProtocol();
    }

    public String getHTTPProxyHost()
    {
        return m_delegate.getHTTPProxyHost();
    }

    public int getHTTPProxyPort()
    {
        return m_delegate.getHTTPProxyPort();
    }

    public IHTTPCredentialsProvider getHTTPProxyCredentialsProvider()
    {
        return m_delegate.getHTTPProxyCredentialsProvider();
    }
}
