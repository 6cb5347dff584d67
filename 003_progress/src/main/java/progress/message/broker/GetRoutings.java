/*
 * Replies with the routing connections from the registrar's routing configuration, optionally
 * limited to those whose routing node name starts with a prefix from the request. Envelopes that
 * are not requests get no reply. The reply is true and a count, then a fixed sequence of fields
 * for each connection. If building it fails, the reply becomes false plus the exception and is
 * still sent.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetRoutings implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetRoutings (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		try {
			if (!env.isRequest()) {
				return;
			}

			env.getMessage();
			Message rep = new Message();
			try {
				String prefix = env.getMessage().readUTF();
				boolean getAll = (prefix.length() == 0);
				Vector routings = m_reg.getRoutingConfig().getRoutingConnections();
				RoutingConnectionInfo r = null;
				
				rep.writeBoolean(true);
				int numMatches = 0;
				FastVector matches = null;

				// An empty prefix returns every connection without building a match list.
				if (getAll) {					
					numMatches = routings.size();
				} else {
					// gather all routings with the given prefix...
					matches = new FastVector();
					int length = routings.size();
					for (int i = 0; i < length; i++) {
						r = (RoutingConnectionInfo) routings.elementAt(i);
						if (r.getRoutingNodeName().startsWith (prefix)) {
								matches.addElement (r);
						}
					}
					numMatches = matches.m_count;
				}

				rep.writeInt(numMatches);
				// getAll picks the source list here, matching the choice that set numMatches
				// above.
				for (int i = 0; i < numMatches; i++) {
					if (!getAll) { 
						 r = (RoutingConnectionInfo)matches.m_data[i];
					} else {
						r = (RoutingConnectionInfo)routings.elementAt(i);
					}

					// Fields go in this order: node name, connection URLs, user name, two
					// load-balance flags, timeout, forward and static flags, outbound broker name,
					// routing acceptor. A reader must consume them in this same order.
					rep.writeUTF(r.getRoutingNodeName());
					rep.writeUTF(r.getConnectionURLs());
					rep.writeUTF(r.getUserName());

					rep.writeBoolean(r.isLoadBalance());
					rep.writeBoolean(r.isSequentialLoadBalancing());
					rep.writeInt    (r.getTimeout());

					rep.writeBoolean(r.isForwardRoutings());
					rep.writeBoolean(r.isStaticRouting());

					rep.writeUTF(r.getOutboundBrokerName());
					rep.writeUTF(r.getRoutingAcceptor());
				}

			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
				rep = new Message();
				rep.writeBoolean(false);
				rep.writeObject(ex);
			}
			s.reply(rep, env);
		} catch (EGeneralException e) {
			if (!Broker.isInShutdown()) {
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		} catch (IOException e) {
			if (!Broker.isInShutdown()) {
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		}
	}
}
