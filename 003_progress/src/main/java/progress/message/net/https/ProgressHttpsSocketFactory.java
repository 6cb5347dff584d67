package progress.message.net.https;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.http.server.ProgressHttpServerSocket;
import progress.message.net.https.server.SonicHttpsServer;

/**
 * HTTPS: a broker listens with its embedded HTTPS server. Client connections over
 * HTTPS tunnelling are not offered; clients use ssl:// (or http://).
 */
public final class ProgressHttpsSocketFactory extends ProgressSocketFactory
{
    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties props)
        throws IOException
    {
        // The same server socket class as for HTTP, with an HTTPS server in it. The socket starts
        // the server, and SSL set-up errors surface while it is being built.
        return new ProgressHttpServerSocket(new SonicHttpsServer(bindAddr, port, props), port);
    }

    /**
     * Principal, props and proxy are ignored.
     */
    public ProgressSocket createProgressSocket(Principal principal, String host, int port, Object props,
                                               IHttpProxyConfig pConfig)
        throws IOException
    {
        // Always throws, naming the host and port, so every client attempt over https fails here.
        throw new ESocketConfigException("HTTPS tunnelled client connections are not supported: " + host + ":" + port);
    }
}
