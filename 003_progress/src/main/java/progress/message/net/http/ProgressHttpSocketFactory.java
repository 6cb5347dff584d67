package progress.message.net.http;

import java.applet.Applet;
import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.evs.EVSNetworkLinkConfig;
import progress.message.net.evs.ProgressEvsSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.http.server.ProgressHttpServerSocket;

/**
 * HTTP: a client tunnels through HTTP requests over an EVS "http" link (through
 * the configured proxy, if any); a broker listens with its embedded HTTP server.
 */
public final class ProgressHttpSocketFactory extends ProgressSocketFactory
{
    /**
     * The principal and backlog are not used here. The server socket is an embedded HTTP server
     * bound to bindAddr and port.
     */
    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties props)
        throws IOException
    {
        // The constructor starts the server, so a port that cannot be bound fails here with an
        // IOException.
        return new ProgressHttpServerSocket(bindAddr, port, props);
    }

    public ProgressSocket createProgressSocket(Principal principal, String host, int port, Object props,
                                               IHttpProxyConfig pConfig)
        throws IOException
    {
        EVSNetworkLinkConfig config;
        // An applet configures the link by itself. Any other props object is cast to Hashtable,
        // and null passes through as a null Hashtable.
        if (props instanceof Applet)
            config = new EVSNetworkLinkConfig("http", host, port, (Applet) props, pConfig);
        else
            config = new EVSNetworkLinkConfig("http", host, port, (Hashtable) props, pConfig);
        // Returns a connected socket, so connection failures are thrown here.
        return ProgressEvsSocket.connect(config);
    }
}
