package progress.message.zclient;

import java.io.IOException;

import progress.message.net.ISocket;

/**
 * What the channels of one broker connection share: the socket, the
 * sender and listener threads working on it, and the socket id the broker
 * gave it. While a connect is in progress a close of the context is held
 * back, so that no other thread closes the socket during login; the close
 * happens when the connect is over.
 */
public class ConnectionContext
{
    private final ISocket m_socket;
    private final ClientSender m_sender;
    private final ClientListener m_listener;

    private long m_socketId;

    private boolean m_connectInProgress;
    private boolean m_closePending;
    private boolean m_closed;

    public ConnectionContext(ISocket socket, ClientSender sender, ClientListener listener)
    {
        m_socket = socket;
        m_sender = sender;
        m_listener = listener;
    }

    public ISocket getSocket()
    {
        return m_socket;
    }

    public ClientSender getClientSender()
    {
        return m_sender;
    }

    public ClientListener getClientListener()
    {
        return m_listener;
    }

    public synchronized long getSocketId()
    {
        return m_socketId;
    }

    public synchronized void setSocketId(long socketId)
    {
        m_socketId = socketId;
    }

    /** Marks a connect as running on the socket: closes wait until clearConnectInProgress. */
    public synchronized void setConnectInProgress()
    {
        m_connectInProgress = true;
    }

    /** Ends the connect; a close asked for meanwhile happens now. */
    public void clearConnectInProgress()
    {
        // The pending flag is read and cleared under the lock, so a deferred close runs only once.
        boolean close;
        synchronized (this)
        {
            m_connectInProgress = false;
            close = m_closePending;
            m_closePending = false;
        }
        if (close)
            close();
    }

    /** Closes the socket (once the connect in progress, if any, is over). */
    public void close()
    {
        synchronized (this)
        {
            // A second close does nothing.
            if (m_closed)
                return;
            if (m_connectInProgress)
            {
                // During a connect the close is only recorded, and clearConnectInProgress performs
                // it later.
                m_closePending = true;
                return;
            }
            // m_closed is set under the lock so only one thread goes on to close the socket. The
            // close itself happens outside the lock.
            m_closed = true;
        }
        try
        {
            if (m_socket != null)
                m_socket.close();
        }
        catch (IOException e)
        {
            // the socket is gone either way
        }
    }

    /** Opens a further channel on this connection for con. */
    public void newChannel(Connection con, int channel)
    {
        m_sender.newChannel(con, channel);
        m_listener.newChannel(con, channel);
    }
}
