/*
 * Replies with the trackers that the registrar's GSManager holds for the node named by the first
 * string in the request. The reply is the list size followed by the list as one object, or just -1
 * if looking up the trackers fails for any reason.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.ArrayList;

import progress.message.broker.gs.GSManager;
import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetRemoteSubscriptions implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetRemoteSubscriptions (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		try {
			String node = env.getMessage().readUTF();
			env.getMessage().readUTF();

			Message rep = new Message();
			try {

				GSManager gsman = AgentRegistrar.getAgentRegistrar().getGSManager();
				ArrayList al = gsman.getTrackers (node);

				rep.writeInt (al.size());
				rep.writeObject(al);
			} catch (Exception e) {
				// Any lookup failure becomes the -1 code, so only errors from reading the request
				// or sending the reply reach the outer handlers.
				rep.writeInt (-1);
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
