/*
 * Replies with the user ids that own durable subscriptions, optionally filtered by a name prefix
 * read from the request. The reply starts with true, then a count and that many UTF strings. On
 * any failure it instead tries to send false followed by the exception object, and if that reply
 * fails too the error is logged.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetDurableSubscriptionUserIds implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetDurableSubscriptionUserIds(AgentRegistrar reg) {
		m_reg = reg;
	}

	@SuppressWarnings("unchecked")
	public void handleMessage(Session s, Envelope env) {
		try {
			Message req = env.getMessage();
			String prefix = req.readUTF();
			// An empty prefix means no filter. Matching is case sensitive, so prefix "ad" keeps
			// "admin" but drops "Admin".
			boolean getAll = (prefix.length() == 0);

			Vector vec = new Vector(); // not a progress Vector!!
			m_reg.getDurableSubscriptionUserIds(vec);
			Message rep = new Message();
			rep.writeBoolean(true);

			if (getAll) {
				// get them all...
				int count = vec.size();
				rep.writeInt(vec.size());
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						rep.writeUTF((String) vec.elementAt(i));
					}
				}
			} else {
				// gather all subnames with the given prefix...
				FastVector matches = new FastVector();
				int length = vec.size();
				for (int i = 0; i < length; i++) {
					final String name = (String) vec.elementAt(i);
					if (name.startsWith(prefix)) {
						matches.addElement(name);
					}
				}

				// FastVector exposes its count and backing array directly, and only the first
				// m_count slots hold matches.
				int count = matches.m_count;
				rep.writeInt(count);
				for (int i = 0; i < count; i++) {
					rep.writeUTF((String) matches.m_data[i]);
				}
			}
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
