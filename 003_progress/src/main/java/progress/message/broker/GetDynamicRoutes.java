/*
 * Replies with the node and global names of the routes known to the router manager's forwarder,
 * optionally limited to nodes whose name starts with a prefix from the request. Envelopes that are
 * not requests get no reply. The reply is true, a count, then a node name and global name pair per
 * route. If building it fails, the reply is replaced by false and the exception, and that reply is
 * still sent.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.gr.RouteInfo;
import progress.message.gr.RouterManager;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetDynamicRoutes implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetDynamicRoutes (AgentRegistrar reg) {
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
				// An empty prefix selects every route, so no match list is built.
				boolean getAll = (prefix.length() == 0);
				RouterManager rm = m_reg.getRouterManager();
				Vector routings = rm.getRouteForwarder().getRouteInfoList();

				rep.writeBoolean(true);
				int numMatches = 0;
				FastVector matches = null;

				if (getAll) {
					numMatches = routings.size();
				} else {
					// gather all routings with the given prefix...
					matches = new FastVector();
					int length = routings.size();
					for (int i = 0; i < length; i++) {
						RouteInfo ri  = (RouteInfo) routings.elementAt(i);
						if (ri.getNodeName().startsWith (prefix)) {
								matches.addElement (ri);
						}
					}
					numMatches = matches.m_count;
				}

				rep.writeInt(numMatches);
				for (int i = 0; i < numMatches; i++) {
					RouteInfo ri=null;
					// matches is null exactly when all routes were requested, so the loop reads by
					// index from either the filtered list or the forwarder's list.
					if (matches != null) {
							ri = (RouteInfo)matches.m_data[i];
					} else {
						ri = (RouteInfo)routings.elementAt(i);
					}
					rep.writeUTF (ri.getNodeName());
					rep.writeUTF (ri.getGlobalName());
				}

			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
				// A fresh message drops whatever was already written before the failure.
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
