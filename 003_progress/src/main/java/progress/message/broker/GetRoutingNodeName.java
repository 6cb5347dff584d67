/*
 * Replies with true and the configured routing node name. If writing that reply fails with an I/O
 * error, a second message is built holding false and the exception's class name, plus its message
 * when present.
 */
package progress.message.broker;

import java.io.IOException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class GetRoutingNodeName implements IMessageHandler {
	private AgentRegistrar	m_reg;

	GetRoutingNodeName (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		try {
			Message rep = new Message();
			rep.writeBoolean(true);
			rep.writeUTF(Config.ROUTING_NODE_NAME);
			s.reply(rep, env);
		} catch (IOException e) {
			Message rep = new Message();

			rep.writeBoolean(false);
			String classname = e.getClass().getName();
			String errmsg = e.getMessage();
			// An IOException with message "closed" gives "java.io.IOException: closed"; with a
			// null message only the class name is kept.
			errmsg = classname + (errmsg == null ? "" : ": " + errmsg);
			try {rep.writeUTF(errmsg);} catch (IOException e1) {}
		}
	}
}
