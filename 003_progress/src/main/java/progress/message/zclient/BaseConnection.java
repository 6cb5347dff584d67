package progress.message.zclient;

import java.io.IOException;

import progress.message.net.ISocket;

/**
 * What the client connection and the broker's connections share: the
 * socket and its sender and listener threads.
 */
public class BaseConnection extends DebugObject
{
    /** the socket of the connection (null until opened) */
    protected ISocket m_socket;

    public BaseConnection()
    {
    }

    public ISocket getSocket()
    {
        return m_socket;
    }

    /** @return the thread that writes to the socket (null if none) */
    public Sender getSender()
    {
        // It returns null here, so callers must allow for a connection without a sender.
        return null;
    }

    /** @return the thread that reads from the socket (null if none) */
    public Listener getListener()
    {
        return null;
    }

    /** Closes the socket. */
    public void close()
    {
        // The field is read once, so the null check and the close act on the same socket.
        ISocket s = m_socket;
        if (s == null)
            return;
        try
        {
            s.close();
        }
        catch (IOException e)
        {
            // A failed close is only logged, and only in debug mode. m_socket is kept, so a second
            // close reaches the same socket.
            if (DEBUG)
                debug("close: " + e);
        }
    }
}
