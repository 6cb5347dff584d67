/*
 * Replies with transaction information that the registrar's transaction manager writes directly
 * into a new message, with its boolean argument set to true. General exceptions are always logged
 * as warnings, while I/O failures are logged only when the broker is not shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetInDoubtTransactions implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetInDoubtTransactions (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		try {

			Message rep = new Message();
			m_reg.getTransactionMgr().writeTxnInfo(rep, true);
			s.reply(rep, env);
		} catch (EGeneralException e) {
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		} catch (IOException e) {
			if (!Broker.isInShutdown()) {
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		}
	}
}
