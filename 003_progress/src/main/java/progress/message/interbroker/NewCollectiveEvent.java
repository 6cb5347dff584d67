/*
 * Announces a new collective by name only, so the broker passed to the superclass is null. The
 * IBConfigBeanCache handles it in processNewCollectiveEvent, and no database change is made here.
 */
package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

public final class NewCollectiveEvent extends IBConfigEvent
{
    public NewCollectiveEvent(IBConfigBean source, long starttime, int vtime, String collective)
    {
        super(source, starttime, vtime, null, collective);
    }
    
    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processNewCollectiveEvent(this);
    }

    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
    }

}
