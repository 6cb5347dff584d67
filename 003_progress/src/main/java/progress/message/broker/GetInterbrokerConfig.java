/*
 * Replies, whatever the request holds, with whether interbroker support is enabled in the
 * configuration, followed by the configured broker name. An I/O failure is logged as a warning
 * unless the broker is shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class GetInterbrokerConfig implements IMessageHandler {
	GetInterbrokerConfig () {
	}

	public void handleMessage(Session s, Envelope env) {
		try {
			Message rep = new Message();
			rep.writeBoolean(Config.ENABLE_INTERBROKER);
			rep.writeUTF(Config.BROKER_NAME);
			s.reply(rep, env);
		} catch (IOException e) {
			if (!Broker.isInShutdown()) {
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		}
	}
}
