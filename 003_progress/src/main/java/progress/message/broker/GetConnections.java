/*
 * Replies with the list of all connections that the registrar builds. General failures are logged
 * as warnings only outside broker shutdown.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetConnections implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetConnections (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		try {
			Message m = m_reg.getAllConnections();
			s.reply(m, env);
		} catch (EGeneralException e) {
			if (!Broker.isInShutdown()) {
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		} catch (Exception ex) {
			BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
		}

	}
}
