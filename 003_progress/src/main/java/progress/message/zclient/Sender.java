package progress.message.zclient;

import progress.message.msg.IMgram;

public abstract class Sender extends DebugThread
{
    /** the connection this thread works for */
    protected final BaseConnection m_baseConnection;

    /** the stream the mgrams are written to (set when the socket is known) */
    protected java.io.OutputStream m_out;

    /** guards m_msgEnqueued and m_canDelayFlush; the thread waits on it for work */
    protected final Object m_enqueuedLock = new Object();

    /** true when work was enqueued since the thread last looked */
    protected boolean m_msgEnqueued = false;

    /** true when the thread may delay flushing the stream */
    protected boolean m_canDelayFlush = false;

    /** guards m_allDequeued; waited on by those who wait for the queue to drain */
    protected final Object m_dequeuedLock = new Object();

    /** true when the thread has written everything enqueued */
    protected boolean m_allDequeued = true;

    /**
     * @param name        the thread name
     * @param connection  the connection this thread works for
     */
    public Sender(String name, BaseConnection connection)
    {
        super(name);
        m_baseConnection = connection;
        // A daemon thread does not keep the JVM alive on its own.
        setDaemon(true);
    }


    /** Wakes the thread to look for work. */
    public void notifySender()
    {
        synchronized (m_enqueuedLock)
        {
            // The flag is set before the notify. A thread not yet waiting sees the work on its
            // next check instead of missing the wakeup.
            m_msgEnqueued = true;
            m_enqueuedLock.notifyAll();
        }
    }

    /** Sets the lowest priority the broker accepts on a channel. */
    public abstract void setMinSendPriority(int prio, int channel);

    /**
     * Sends an mgram. A sender whose protocol does not carry mgrams keeps
     * this, which refuses the send.
     */
    public void send(IMgram mgram)
    {
        // The exception names the thread so the log shows which connection refused.
        throw new UnsupportedOperationException("This connection does not carry mgrams: " + getName());
    }
}
