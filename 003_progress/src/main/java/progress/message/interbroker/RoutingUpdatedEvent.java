/*
 * Reports a changed routing connection. The new routing info is held by the superclass, and a flag
 * records whether the password is being set; the IBConfigBeanCache handles the event in
 * processRoutingUpdatedEvent.
 */
package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.db.EDatabaseException;

public final class RoutingUpdatedEvent extends IBRoutingConfigEvent
{
    private boolean m_setPassword;
    
    public RoutingUpdatedEvent(IBConfigBean source, long starttime, int vtime, RoutingConnectionInfo routing, boolean setPassword)
    {
        super(source, starttime, vtime, routing);
        m_setPassword  = setPassword;
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processRoutingUpdatedEvent(this);
    }

    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
    }
}
