/*
 * Replies with the subscriptions matching a pattern for a neighbor broker named in the request.
 * The neighbor name is turned into a client id, and the registrar returns the matching
 * subscriptions as a list. The reply is the list size followed by the list as one object, or a
 * single status code in its place.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.ArrayList;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetNeighborSubscriptions implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetNeighborSubscriptions (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		try {
			String neighbor = env.getMessage().readUTF();
			String pattern = env.getMessage().readUTF();

			Message rep = new Message();
			try {
				long requestor = AddrUtil.stringToClientId (neighbor, "Broker");

				ArrayList al = m_reg.getSubscriptions(requestor, pattern);

				rep.writeInt (al.size());
				rep.writeObject(al);
			} catch (EInvalidSubjectSyntax e) {
				// -1 signals a pattern with invalid subject syntax and -2 a neighbor that is not
				// registered. Both are sent as a normal reply.
				rep.writeInt (-1);
			} catch (EClientNotRegistered e) {
				rep.writeInt (-2);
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
