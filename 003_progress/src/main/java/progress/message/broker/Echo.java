package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Admin request echo: the reply carries the request's body back (a liveness check).
 */
public final class Echo implements IMessageHandler
{
    private final AgentRegistrar m_reg;

    Echo(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            Message req = env.getMessage();
            Message rep = new Message();
            // The reply body is the request's body. Nothing else from the request is carried over.
            rep.setBody(req.getBody());
            s.reply(rep, env);
        }
        catch (EGeneralException e)
        {
            // Failures while the broker is shutting down are not logged; at other times they are
            // logged as warnings. In either case no error reply is sent.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch (java.io.IOException e)
        {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }
}
