package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

/**
 * A broker was deleted; only brokers in no collective are.
 */
public final class BrokerDeletedEvent extends IBConfigEvent
{
    public BrokerDeletedEvent(IBConfigBean source, long starttime, int vtime, String broker)
    {
        // The collective is null because a deleted broker belongs to no collective.
        super(source, starttime, vtime, broker, null);
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processBrokerDeletedEvent(this);
    }

    /**
     * Deleting a broker writes nothing to the database here.
     */
    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
    }
}
