/*
 * create always returns a new RemoteBroker, so a successor is never consulted; the null file name
 * leaves the properties null.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;

public class SonicMQTargetFactory extends RoutingTargetFactory
{
	public SonicMQTargetFactory(RouterManager rmg, AgentRegistrar reg, RoutingTargetFactory rtf)
	{
		super(rmg, reg, (String) null, rtf);
	}

	protected IRemoteBroker create(RoutingConnectionInfo rci, String qname)
	{
		return new RemoteBroker(m_routerManager, rci);
	}
}
