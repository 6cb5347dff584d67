/*
 * Replies with the durable subscriptions for the user id read from the request, as a message built
 * entirely by the registrar. Any failure is answered with false followed by the exception object.
 * A general failure while sending that error reply is logged only outside shutdown; any other
 * failure there is always logged.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetDurableSubscriptions implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetDurableSubscriptions (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		try {
			Message req = env.getMessage();
			String uid = req.readUTF();

			Message rep = m_reg.OLDgetDurableSubscriptions(uid);

			s.reply(rep, env);
		} catch (Exception e) {
			Message rep = new Message();

			try {
				rep.writeBoolean(false);
				rep.writeObject(e);
				s.reply(rep, env);
			} catch (EGeneralException ege) {
				if (!Broker.isInShutdown()) {
					BrokerComponent.getComponentContext().logMessage(ege, Config.WARNING);
				}
			} catch (Exception ee) {
				BrokerComponent.getComponentContext().logMessage(ee, Config.WARNING);
			}
		}
	}
}
