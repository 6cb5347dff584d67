/*
 * Abstract config event that holds routing connection info for its subclasses and reports itself
 * as a routing config event. The two remaining superclass arguments are passed as null.
 */
package progress.message.interbroker;

import progress.message.broker.RoutingConnectionInfo;

public abstract class IBRoutingConfigEvent extends IBConfigEvent
{
    protected RoutingConnectionInfo m_routing;
	
    protected IBRoutingConfigEvent(
    	IBConfigBean   source,
        long           starttime,
        int            vtime,
        RoutingConnectionInfo routing)
    {
    	super( source, starttime, vtime, null, null);
        m_routing = routing;

	}
    
    RoutingConnectionInfo getRouting()
    {
        return m_routing;
    }

    public boolean isRoutingConfigEvent()
    {
    	return true;
    }

}
