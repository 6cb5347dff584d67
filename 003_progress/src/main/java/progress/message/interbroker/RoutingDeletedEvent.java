/*
 * Reports removal of a routing node identified only by name. The superclass gets null routing
 * info, so handlers read the node from getRoutingNodeName; the IBConfigBeanCache handles the event
 * in processRoutingDeletedEvent.
 */
package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

public final class RoutingDeletedEvent extends IBRoutingConfigEvent
{
    private String m_routingNodeName;
    
    public RoutingDeletedEvent(IBConfigBean source, long starttime, int vtime, String routingNodeName)
    {
        super(source, starttime, vtime, null);
        m_routingNodeName  = routingNodeName;
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processRoutingDeletedEvent(this);
    }

    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
    }
    
    String getRoutingNodeName()
    {
        return m_routingNodeName;
    }
}
