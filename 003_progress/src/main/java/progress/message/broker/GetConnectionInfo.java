/*
 * Replies to a connection-info request with the message the registrar builds from the request
 * envelope. An invalid admin address or an unregistered client is always logged as a warning.
 * General and I/O failures are logged only when the broker is not shutting down, and in every
 * failure case no reply is sent.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetConnectionInfo implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetConnectionInfo (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		try {
			Message rep = m_reg.getConnectionInfo(env);
			s.reply(rep, env);
		} catch (EInvalidAdminAddress e) {
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		} catch (EClientNotRegistered e) {
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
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
