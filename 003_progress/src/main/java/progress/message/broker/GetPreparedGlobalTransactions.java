/*
 * Replies with the prepared global transactions for the requester, whose id is taken from the
 * admin subject of the request envelope. The reply is a count followed by each transaction record
 * written as an object. An invalid admin address is always logged. General and I/O failures are
 * logged only outside shutdown, and no reply is sent on any failure.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetPreparedGlobalTransactions implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetPreparedGlobalTransactions (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		env.getMessage();
		Message rep = new Message();
		long retrieverID;

		try {

			retrieverID = AddrUtil.getIdFromAdmin(env.getSubject());

			Vector txnInfos = m_reg.getTransactionMgr().getPreparedGlobalTransactions(retrieverID);
			int len = txnInfos.size();
			rep.writeInt(len);

			Enumeration enu = txnInfos.elements();
			// Records are written in the Vector's enumeration order, so the number of objects
			// matches the count written above.
			while(enu.hasMoreElements()) {
				rep.writeObject(enu.nextElement());
			}

			s.reply(rep, env);

		} catch (EInvalidAdminAddress e) {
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
