/*
 * Socket factory for the AMQPS listener. Server sockets come from a new ProgressSslSocketFactory
 * with every argument passed through, and client socket creation always throws
 * UnsupportedOperationException with AMQPS_SOCKET_IS_NOT_SUPPORTED.
 */
package progress.message.net.amqp;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.ssl.ProgressSslSocketFactory;

public final class ProgressAmqpsSocketFactory extends ProgressSocketFactory {

    /**
     * Message text reported when an outbound AMQPS socket is requested.
     */
    public static final String AMQPS_SOCKET_IS_NOT_SUPPORTED = "AMQPS socket is not supported";

    @Override
    public ProgressServerSocket createProgressServerSocket(Principal serverPrincipal, int port, int backlog, ProgressInetAddress bindAddr,
            Properties httpOptions) throws IOException {
        return new ProgressSslSocketFactory().createProgressServerSocket(serverPrincipal, port, backlog, bindAddr, httpOptions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProgressSocket createProgressSocket(Principal serverPrincipal, String serverName, int serverPort, Object connectProps, IHttpProxyConfig pConfig)
            throws IOException {
        // Rejects every call before using any argument; IOException is declared but not thrown.
        throw new UnsupportedOperationException(AMQPS_SOCKET_IS_NOT_SUPPORTED);
    }
}
