/*
 * Answers every request with an empty reply message without reading the request body; a failure to
 * send it is logged only when the broker is not shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetSubjects
implements IMessageHandler {
    private AgentRegistrar m_reg;

    GetSubjects(AgentRegistrar reg) {
        this.m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env) {
        try {
            Message rep = new Message();
            s.reply(rep, env);
        }
        catch (EGeneralException e) {
            if (!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
    }
}
