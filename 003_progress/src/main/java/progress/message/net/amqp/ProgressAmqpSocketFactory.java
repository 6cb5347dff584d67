/*
 * Socket factory for the AMQP listener. Server sockets are plain TCP sockets built by
 * ProgressTcpSocketFactory, while every request for a client socket is refused. AMQP connections
 * can therefore be accepted through this factory, but outbound ones cannot be opened with it.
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
import progress.message.net.tcp.ProgressTcpSocketFactory;

public final class ProgressAmqpSocketFactory extends ProgressSocketFactory {
    /**
     * Message carried by the UnsupportedOperationException from createProgressSocket.
     */
    public static final String AMQP_SOCKET_IS_NOT_SUPPORTED = "AMQP socket is not supported";
    
    @Override
    public ProgressServerSocket createProgressServerSocket(Principal serverPrincipal, 
                            int port, 
                            int backlog, 
                            ProgressInetAddress bindAddr, 
                            Properties httpOptions) throws IOException
    {
        // A fresh TCP factory is created on each call, and every argument, including httpOptions,
        // is passed through unchanged.
        return new ProgressTcpSocketFactory().createProgressServerSocket(serverPrincipal, port, backlog, bindAddr, httpOptions);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ProgressSocket createProgressSocket(Principal serverPrincipal, 
                                                String serverName, 
                                                int serverPort, 
                                                Object connectProps, 
                                                                                IHttpProxyConfig pConfig) throws IOException {
        // Always fails, whatever the arguments; the declared IOException is never thrown here.
        throw new UnsupportedOperationException(AMQP_SOCKET_IS_NOT_SUPPORTED);
    }
}
