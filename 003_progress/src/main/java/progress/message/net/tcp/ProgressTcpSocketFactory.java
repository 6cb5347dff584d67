package progress.message.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ESocketConnectTimeout;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.TCPProxy;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.zclient.SessionConfig;

/**
 * Plain TCP sockets. An accepted socket gets TCP_NODELAY from the server's
 * TCP_NODELAY property (a Boolean, on by default); a client socket from
 * SessionConfig.TCP_NODELAY. A client with an HTTP proxy configured connects
 * through it with CONNECT.
 */
public final class ProgressTcpSocketFactory extends ProgressSocketFactory
{
    public ProgressServerSocket createProgressServerSocket(Principal principal,
                                                           int port,
                                                           int backlog,
                                                           ProgressInetAddress bindAddr,
                                                           Properties props)
        throws IOException
    {
        ServerSocket ss = new ServerSocket();
        try {
            // Reuse-address only takes effect if set before bind. It lets a restarted listener
            // bind a port still in TIME_WAIT.
            ss.setReuseAddress(true);
            // A null bind address listens on all local addresses.
            ss.bind(new InetSocketAddress(bindAddr == null ? null : bindAddr.getDelegateInetAddress(), port), backlog);
        }
        catch (IOException e) {
            // Close the unbound socket so a failed bind does not leave it open.
            ss.close();
            throw e;
        }
        // A missing property means on, and only an explicit FALSE turns TCP_NODELAY off. A
        // non-Boolean value throws ClassCastException.
        Boolean nodelay = props == null ? null : (Boolean) props.get("TCP_NODELAY");
        return new TcpServerSocket(ss, nodelay == null || nodelay.booleanValue());
    }

    public ProgressSocket createProgressSocket(Principal principal,
                                               String host,
                                               int port,
                                               Object props,
                                               IHttpProxyConfig pConfig)
        throws IOException
    {
        return createProgressSocket(principal, host, port, props, pConfig, 0);
    }

    public ProgressSocket createProgressSocket(Principal principal,
                                               String host,
                                               int port,
                                               Object props,
                                               IHttpProxyConfig pConfig,
                                               long connectTimeout)
        throws IOException
    {
        Socket s;
        // A blank proxy host counts as no proxy.
        if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0) {
            s = TCPProxy.connectProxy(host, port, null, -1, pConfig);
        }
        else {
            s = new Socket();
            try {
                // A timeout of 0 or less waits without limit. connect takes an int of
                // milliseconds, so larger values are capped at Integer.MAX_VALUE. For example,
                // 5000 waits 5 s.
                s.connect(new InetSocketAddress(host, port), connectTimeout > 0 ? (int) Math.min(connectTimeout, Integer.MAX_VALUE) : 0);
            }
            catch (SocketTimeoutException e) {
                s.close();
                // Timeouts are reported as ESocketConnectTimeout naming host:port, so callers can
                // tell them from other connect failures.
                throw new ESocketConnectTimeout(host + ":" + port + ": " + e.getMessage());
            }
            catch (IOException e) {
                s.close();
                throw e;
            }
        }
        try {
            // Applied on both the proxy and the direct path.
            s.setTcpNoDelay(SessionConfig.TCP_NODELAY);
        }
        catch (SocketException e) {
            // closed already; the first read or write reports it
        }
        return new ProgressSocket(s);
    }

    /**
     * The listening TCP socket.
     */
    private static final class TcpServerSocket extends ProgressServerSocket
    {
        private final boolean m_tcpNoDelay;

        TcpServerSocket(ServerSocket ss, boolean tcpNoDelay)
        {
            super(ss);
            m_tcpNoDelay = tcpNoDelay;
        }

        public ProgressSocket accept() throws IOException
        {
            Socket s = m_impl.accept();
            try {
                s.setTcpNoDelay(m_tcpNoDelay);
            }
            catch (SocketException e) {
                // socket is closed
            }
            return new ProgressSocket(s);
        }
    }
}
