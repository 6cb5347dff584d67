package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

/**
 * A collective was deleted; only empty collectives are.
 */
public final class CollectiveDeletedEvent extends IBConfigEvent
{
    public CollectiveDeletedEvent(IBConfigBean source, long starttime, int vtime, String collective)
    {
        super(source, starttime, vtime, null, collective);
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processCollectiveDeletedEvent(this);
    }

    /**
     * A deleted collective needs no database update; only the cache processes it.
     */
    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
    }
}
