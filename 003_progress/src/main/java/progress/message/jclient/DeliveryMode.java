package progress.message.jclient;

/**
 * The delivery modes of the client: the two JMS modes and the extended ones.
 * <ul>
 * <li>NON_PERSISTENT_SYNC: non-persistent, the send waits for the broker.
 * <li>NON_PERSISTENT_ASYNC: non-persistent, the send does not wait.
 * <li>NON_PERSISTENT_REPLICATED: non-persistent, kept by a fault-tolerant
 *     broker's standby.
 * <li>DISCARDABLE: non-persistent, dropped first when a subscriber's queue is
 *     full.
 * </ul>
 */
public final class DeliveryMode implements javax.jms.DeliveryMode
{
    /**
     * These values start at 40, well clear of the inherited JMS modes NON_PERSISTENT (1) and
     * PERSISTENT (2).
     */
    public static final int NON_PERSISTENT_SYNC = 40;
    public static final int NON_PERSISTENT_ASYNC = 41;
    public static final int NON_PERSISTENT_REPLICATED = 42;
    public static final int DISCARDABLE = 43;

    /**
     * The class holds constants only and has no instances.
     */
    private DeliveryMode() {
    }
}
