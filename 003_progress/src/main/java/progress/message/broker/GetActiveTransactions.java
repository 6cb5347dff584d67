package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Handler to list the broker's transactions that are not completed, prepared
 * or not (GetInDoubtTransactions lists only the prepared ones). The reply
 * holds the administrative record of each transaction.
 */
public final class GetActiveTransactions implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetActiveTransactions (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		try {
			Message rep = new Message();
			m_reg.getTransactionMgr().writeTxnInfo(rep, false);
			// If the reply cannot be built, no reply is sent.
			s.reply(rep, env);
		} catch (EGeneralException e) {
			// Unlike IOException, this is logged even during shutdown.
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		} catch (IOException e) {
			if (!Broker.isInShutdown()) {
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		}
	}
}
