package progress.message.zclient;

import progress.message.util.DebugFilterData;
import progress.message.util.DebugFilterManager;


/**
 * A daemon thread that works for one connection, with its debug output passed through the debug
 * filters.
 */
public abstract class Listener extends DebugThread
{
    /** the connection this thread works for */
    protected final BaseConnection m_baseConnection;

    /** the values the debug filters test for this thread (user, connection id ...) */
    private final DebugFilterData m_filterData;

    /** the body of the ping sent when the renegotiation of the link starts */
    private static final byte[] NEGOTIATE_PAYLOAD = new byte[0];

    /**
     * @param name        the thread name
     * @param connection  the connection this thread works for
     */
    public Listener(String name, BaseConnection connection)
    {
        super(name);
        m_baseConnection = connection;
        // The filter data is built from the runtime subclass name rather than from Listener.
        m_filterData = new DebugFilterData(getClass().getName());
        // setDaemon must be called before start(), so it is done here, and the thread never keeps
        // the JVM alive.
        setDaemon(true);
    }

    /** @return the values the debug filters test for this thread */
    protected DebugFilterData getFilterData()
    {
        return m_filterData;
    }

    /**
     * @return the body of the ping request that follows the start of a
     *         renegotiation; the peer returns it unchanged in its reply
     */
    protected byte[] getNegotiateLayLoad()
    {
        return NEGOTIATE_PAYLOAD;
    }

    /** Writes the debug line unless the debug filters filter this thread out. */
    public void debug(String msg)
    {
        // The filters are checked on every call, so a change to them takes effect on the next
        // line.
        if (!DebugFilterManager.getInstance().isFilteredOut(m_filterData))
            super.debug(msg);
    }
}
