package progress.message.zclient;


public abstract class Listener extends DebugThread
{
    /** the connection this thread works for */
    protected final BaseConnection m_baseConnection;

    /**
     * @param name        the thread name
     * @param connection  the connection this thread works for
     */
    public Listener(String name, BaseConnection connection)
    {
        super(name);
        m_baseConnection = connection;
        setDaemon(true);
    }


    /**
     * Starts the thread unless it was started already or is shutting down.
     *
     * @return true if this call started it
     */
    public synchronized boolean startIfNotStartedOrShutdown()
    {
        if (getState() != Thread.State.NEW || isShuttingDown())
            return false;
        start();
        return true;
    }
}
