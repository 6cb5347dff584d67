package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

/**
 * A broker was removed from a collective.
 */
public final class BrokerRemovedEvent extends IBConfigEvent
{
    public BrokerRemovedEvent(IBConfigBean source, long starttime, int vtime, String broker, String collective)
    {
        // Unlike a deletion, the event names the collective the broker left.
        super(source, starttime, vtime, broker, collective);
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processBrokerRemovedEvent(this);
    }

    /**
     * Removing a broker writes nothing to the database here.
     */
    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
    }

    @Override
    public String toString()
    {
        return "BrokerRemovedEvent: broker= " + m_broker + " collective= " + m_collective;
    }
}
