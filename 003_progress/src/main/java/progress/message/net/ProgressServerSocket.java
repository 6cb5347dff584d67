package progress.message.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A listening socket that hands out ProgressSockets. Plain TCP uses this class as
 * it is; SSL, HTTP and EVS subclass it and override accept().
 */
public class ProgressServerSocket
{
    /** The underlying listening socket (null for transports that have none). */
    protected ServerSocket m_impl = null;

    /**
     * For transports with no ServerSocket. m_impl stays null, so such subclasses must override
     * accept and setSoTimeout.
     */
    protected ProgressServerSocket()
    {
    }

    public ProgressServerSocket(ServerSocket s)
    {
        m_impl = s;
    }

    public ServerSocket getImpl()
    {
        return m_impl;
    }

    /**
     * Waits for a connection and returns it.
     */
    public ProgressSocket accept() throws IOException
    {
        Socket s = m_impl.accept();
        return new ProgressSocket(s);
    }

    public void close() throws IOException
    {
        if (m_impl != null)
            m_impl.close();
    }

    /**
     * The local port this socket listens on.
     */
    public int getPort()
    {
        return m_impl == null ? 0 : m_impl.getLocalPort();
    }

    public void setSoTimeout(int timeout) throws IOException
    {
        // Bounds, in milliseconds, how long accept blocks.
        m_impl.setSoTimeout(timeout);
    }

    public String toString()
    {
        return getClass().getName() + "[" + m_impl + "]";
    }
}
