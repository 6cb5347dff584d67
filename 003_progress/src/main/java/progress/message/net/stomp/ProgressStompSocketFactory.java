/*
 * Socket factory for the STOMP listener. Listening sockets are delegated to
 * ProgressTcpSocketFactory, so they behave as ordinary TCP server sockets, while any attempt to
 * create a client socket ends in an UnsupportedOperationException. The factory therefore serves
 * inbound STOMP connections only.
 */
package progress.message.net.stomp;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.tcp.ProgressTcpSocketFactory;

public final class ProgressStompSocketFactory extends ProgressSocketFactory {
    /**
     * Message placed in the exception that createProgressSocket throws.
     */
    public static final String STOMP_SOCKET_IS_NOT_SUPPORTED = "STOMP socket is not supported";
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ProgressServerSocket createProgressServerSocket(Principal serverPrincipal, 
                            int port, 
                            int backlog, 
                            ProgressInetAddress bindAddr, 
                            Properties httpOptions) throws IOException
    {
        // A new TCP factory is built per call rather than shared, and all arguments reach it
        // unchanged.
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
        // No argument is inspected; the call fails unconditionally, and the declared IOException
        // never occurs.
        throw new UnsupportedOperationException(STOMP_SOCKET_IS_NOT_SUPPORTED);
    }
}
