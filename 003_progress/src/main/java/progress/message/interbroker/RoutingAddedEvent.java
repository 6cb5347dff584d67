/*
 * Reports a routing connection added to the interbroker configuration. The routing info is kept by
 * the IBRoutingConfigEvent superclass, and the IBConfigBeanCache handles the event in
 * processRoutingAddedEvent.
 */
package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.db.EDatabaseException;

public final class RoutingAddedEvent extends IBRoutingConfigEvent
{
    public RoutingAddedEvent(IBConfigBean source, long starttime, int vtime, RoutingConnectionInfo routing)
    {
        super(source, starttime, vtime, routing);
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processRoutingAddedEvent(this);
    }

    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
    }
}
