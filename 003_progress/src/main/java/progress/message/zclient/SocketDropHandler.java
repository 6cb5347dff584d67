package progress.message.zclient;

import java.util.Enumeration;

import progress.message.util.AutoVec;

/**
 * What a connection does when its socket drops. Handlers form a chain: a
 * handler may deal with the drop itself or pass it on to the next one. The
 * last one (this class) tells every channel of the connection that it is
 * dropped: their undelivered messages are rejected, their waiting calls
 * end and the application gets the brokerConnectionDropped event.
 */
public class SocketDropHandler
{
    protected final Connection m_connection;
    private final SocketDropHandler m_next;

    /**
     * @param connection  the root connection (channel 0) of the socket
     * @param next        the handler to pass drops on to; null for the last one
     */
    public SocketDropHandler(Connection connection, SocketDropHandler next)
    {
        m_connection = connection;
        m_next = next;
    }

    public SocketDropHandler getNext()
    {
        return m_next;
    }

    /**
     * @param errcode  why the socket dropped
     * @param errinfo  more about it
     * @param context  the context of the socket that dropped
     */
    public void socketDropped(int errcode, int errinfo, ConnectionContext context)
    {
        // A handler with a next one only forwards the drop; only the last in the chain tells the
        // channels.
        if (m_next != null)
        {
            m_next.socketDropped(errcode, errinfo, context);
            return;
        }
        // Every channel but the root is dropped first; null entries are skipped.
        AutoVec channels = m_connection.cloneBrethren();
        for (Enumeration e = channels.elements(); e.hasMoreElements(); )
        {
            Connection c = (Connection) e.nextElement();
            if (c != null && c != m_connection)
                c.connectionDropped(errcode, errinfo);
        }
        // the root connection goes last, after its channels
        m_connection.connectionDropped(errcode, errinfo);
    }
}
