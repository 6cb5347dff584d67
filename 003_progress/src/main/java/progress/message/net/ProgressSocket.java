package progress.message.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import progress.message.broker.IAcceptor;
import progress.message.security.cert.X509Certificate;

/**
 * A connection over a java.net.Socket (m_impl). Plain TCP uses this class as it
 * is; SSL, HTTP and other transports subclass it, set m_impl to their socket and
 * override what differs (handshakes, certificates, addresses).
 */
public class ProgressSocket implements ISocket
{
    /** Buffer size used when the caller gives none. */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /** The underlying socket. */
    protected Socket m_impl = null;

    /** The acceptor that accepted this socket (broker side), or null. */
    private IAcceptor m_acceptor = null;

    /**
     * Created by the first sized getter and then reused. The plain getters never touch them.
     */
    private InputStream m_in = null;
    private OutputStream m_out = null;

    protected ProgressSocket()
    {
    }

    public ProgressSocket(Socket s)
    {
        m_impl = s;
    }

    public Socket getImpl()
    {
        return m_impl;
    }

    public void setAcceptor(IAcceptor acceptor)
    {
        m_acceptor = acceptor;
    }

    public IAcceptor getAcceptor()
    {
        return m_acceptor;
    }

    public String getAcceptorName()
    {
        return m_acceptor == null ? null : m_acceptor.getAcceptorName();
    }

    public void close() throws IOException
    {
        if (m_impl != null)
            m_impl.close();
    }

    public InputStream getInputStream() throws IOException
    {
        return m_impl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return m_impl.getOutputStream();
    }

    /**
     * A buffered stream over the socket's input. The receive buffer of the socket
     * is sized from the given sizes; the same stream is returned on later calls, so
     * that no buffered data is lost.
     */
    public synchronized InputStream getInputStream(int maxBufferSize, int minBufferSize, int initialBufferSize)
        throws IOException
    {
        // Once the stream exists, sizes given on later calls are ignored.
        if (m_in == null) {
            int size = bufferSize(maxBufferSize, minBufferSize, initialBufferSize);
            try {
                // The OS buffer is resized only when the caller gave an initial size. A size taken
                // from the default leaves it as the system set it. Failure to resize is not an
                // error.
                if (m_impl != null && initialBufferSize > 0)
                    m_impl.setReceiveBufferSize(size);
            }
            catch (SocketException e) {
                // keep the system's receive buffer size
            }
            // Wraps the plain stream. Reading from getInputStream() as well would miss the bytes
            // held in this buffer.
            m_in = new BufferedInputStream(getInputStream(), size);
        }
        return m_in;
    }

    /**
     * A buffered stream over the socket's output; see getInputStream(int, int, int).
     */
    public synchronized OutputStream getOutputStream(int maxBufferSize, int minBufferSize, int initialBufferSize)
        throws IOException
    {
        if (m_out == null) {
            int size = bufferSize(maxBufferSize, minBufferSize, initialBufferSize);
            try {
                if (m_impl != null && initialBufferSize > 0)
                    m_impl.setSendBufferSize(size);
            }
            catch (SocketException e) {
                // keep the system's send buffer size
            }
            m_out = new BufferedOutputStream(getOutputStream(), size);
        }
        return m_out;
    }

    /**
     * The initial size comes first, or 8192 if it is not positive. It is then raised to min and
     * capped at max, and max wins if they conflict. A non-positive min or max sets no bound.
     * Example: (4096, 1024, 0) gives 4096, and (0, 16384, 2048) gives 16384.
     */
    private static int bufferSize(int max, int min, int initial)
    {
        int size = initial > 0 ? initial : DEFAULT_BUFFER_SIZE;
        if (min > 0 && size < min)
            size = min;
        if (max > 0 && size > max)
            size = max;
        return size;
    }

    /**
     * TCP keeps no idle timeout of its own.
     */
    public long getKeepAliveTimeout()
    {
        return 0;
    }

    /**
     * The product level security handshake is done by the connect handshakers over
     * the mgram protocol; the socket has nothing to do.
     */
    public void startProgressHandshake() throws IOException
    {
    }

    public void startProgressRenegotiate() throws IOException
    {
    }

    /**
     * Plain TCP has no transport handshake.
     */
    public void startTransportHandshake() throws IOException
    {
    }

    public void setSoTimeout(int timeout) throws IOException
    {
        // Throws NullPointerException without an underlying socket. ProgressEvsSocket, which has
        // none, overrides it.
        m_impl.setSoTimeout(timeout);
    }

    public X509Certificate getCertificate()
    {
        return null;
    }

    public X509Certificate getPeerCertificate()
    {
        return null;
    }

    public X509Certificate[] getPeerCertificateChain()
    {
        return null;
    }

    public String getRemoteAddress()
    {
        ProgressInetAddress addr = getInetAddress();
        // Passes false so the address is a bare host string, never bracketed for a URL.
        return addr == null ? null : addr.getHostAddress(false);
    }

    public String getLocalAddress()
    {
        ProgressInetAddress addr = getLocalInetAddress();
        return addr == null ? null : addr.getHostAddress(false);
    }

    public ProgressInetAddress getInetAddress()
    {
        InetAddress addr = m_impl == null ? null : m_impl.getInetAddress();
        // Builds a new wrapper on each call. Returns null when there is no socket or it is not
        // connected.
        return addr == null ? null : new ProgressInetAddress(addr);
    }

    public int getPort()
    {
        return m_impl == null ? 0 : m_impl.getPort();
    }

    public ProgressInetAddress getLocalInetAddress()
    {
        InetAddress addr = m_impl == null ? null : m_impl.getLocalAddress();
        return addr == null ? null : new ProgressInetAddress(addr);
    }

    public int getLocalPort()
    {
        return m_impl == null ? 0 : m_impl.getLocalPort();
    }

    public String toString()
    {
        return getClass().getName() + "[" + m_impl + "]";
    }
}
