package progress.message.zclient;

import progress.message.msg.IMgram;

public abstract class Sender extends DebugThread
{
    /** the connection this thread works for */
    protected final BaseConnection m_baseConnection;

    /**
     * @param name        the thread name
     * @param connection  the connection this thread works for
     */
    public Sender(String name, BaseConnection connection)
    {
        super(name);
        m_baseConnection = connection;
        setDaemon(true);
    }


    /** Sets the lowest priority the broker accepts on a channel. */
    public abstract void setMinSendPriority(int prio, int channel);

    /**
     * Sends an mgram. A sender whose protocol does not carry mgrams keeps
     * this, which refuses the send.
     */
    public void send(IMgram mgram) throws java.io.IOException
    {
        throw new java.io.IOException("This connection does not carry mgrams: " + getName());
    }
}
