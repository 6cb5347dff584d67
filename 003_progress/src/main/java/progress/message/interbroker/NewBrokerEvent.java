/*
 * Describes a broker newly added to the interbroker configuration, together with its connection
 * peer info. The superclass is given a null collective, since the event names only a broker. The
 * IBConfigBeanCache handles it in processNewBrokerEvent, and this class makes no database change.
 */
package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.db.EDatabaseException;

public final class NewBrokerEvent extends IBConfigEvent
{
    private FTPairPeerInfoHolder m_info;
    
    public NewBrokerEvent(IBConfigBean source, long starttime, int vtime, String broker, FTPairPeerInfoHolder info)
    {
        super(source, starttime, vtime, broker, null);
        m_info = info;
    }
    
    public FTPairPeerInfoHolder getInfo()
    {
        return m_info;
    }
    
    /**
     * The cache picks its handler from the event's own type.
     */
    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processNewBrokerEvent(this);
    }

    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
    }
    
    @Override
    public String toString()
    {
        return "NewBrokerEvent: broker= "+m_broker+" host= "+m_info;
    }

}
