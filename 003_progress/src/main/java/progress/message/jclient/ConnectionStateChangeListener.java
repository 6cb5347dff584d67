package progress.message.jclient;

/**
 * Told when a fault-tolerant connection changes state.
 */
public interface ConnectionStateChangeListener
{
    /** the connection is active */
    public static final int ACTIVE = 0;

    /** the connection is reconnecting after a failure */
    public static final int RECONNECTING = 1;

    /** the connection failed and could not be restored */
    public static final int FAILED = 2;

    /** the connection is closed */
    public static final int CLOSED = 3;

    /**
     * @param state the new state
     */
    public void connectionStateChanged(int state);
}
