package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.http.server.tunnel.HttpConnectionSocket;

/**
 * The listening side of an HTTP acceptor: an embedded HTTP server whose tunnel
 * connections are handed out by accept() (HTTP direct requests are served inside
 * the server).
 */
public class ProgressHttpServerSocket extends ProgressServerSocket
{
    private final SonicHttpServer m_server;
    private final int m_port;
    private volatile boolean m_closed = false;

    public ProgressHttpServerSocket(ProgressInetAddress bindAddr, int port, Properties props)
        throws IOException
    {
        this(new SonicHttpServer(bindAddr, port, props), port);
    }

    public ProgressHttpServerSocket(SonicHttpServer server, int port)
        throws IOException
    {
        m_server = server;
        try {
            // Jetty is started in the constructor. After a failed start it is stopped to release
            // anything partly started. The error is then rethrown as an IOException that keeps its
            // cause.
            m_server.m_server.start();
        }
        catch (Exception e) {
            try {
                m_server.m_server.stop();
            }
            catch (Exception e2) {
                // ignore
            }
            throw (e instanceof IOException) ? (IOException) e : new IOException(e.getMessage(), e);
        }
        // With port 0 the connector binds a free port, for example 51234, and getPort() reports
        // that port. Without a connector, the requested port is kept.
        int local = m_server.getSonicHttpServerConnector() == null ? -1 : m_server.getSonicHttpServerConnector().getLocalPort();
        m_port = local > 0 ? local : port;
    }

    public ProgressSocket accept() throws IOException
    {
        // A null connection, such as the one close() queues, sends the loop back to the m_closed
        // check.
        while (true) {
            if (m_closed)
                throw new IOException("HTTP acceptor closed");
            HttpConnectionSocket s = m_server.acceptHttpConnection();
            if (s != null)
                return new TunnelSocket(s);
        }
    }

    public void close() throws IOException
    {
        // Set before stopping and before the null is queued, so a woken accept() sees the acceptor
        // as closed.
        m_closed = true;
        try {
            m_server.stop();
        }
        catch (Exception e) {
            throw (e instanceof IOException) ? (IOException) e : new IOException(e.getMessage(), e);
        }
        finally {
            // wake a thread waiting in accept()
            m_server.m_connectionQueue.add(null);
        }
    }

    public int getPort()
    {
        return m_port;
    }

    public SonicHttpServer getSonicHttpServer()
    {
        return m_server;
    }

    /**
     * A tunnel connection: a client must send within the client idle timeout, so
     * the broker pings it at least that often.
     */
    static class TunnelSocket extends ProgressSocket
    {
        TunnelSocket(Socket s)
        {
            super(s);
        }

        public long getKeepAliveTimeout()
        {
            return HttpConnectionSocket.getClientIdleTimeout();
        }
    }
}
