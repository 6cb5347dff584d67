/*
 * Handles an unsubscribe-all request by taking the requester id from the envelope's subject and
 * asking the registrar to drop that client's subscriptions, passing the envelope along for the
 * reply. sendReply answers with a short status. The handler itself replies 0 when the admin
 * address is invalid or the client is not registered, so the requester gets an answer on those
 * paths.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Message handler for unsubscribe-all requests.
 */

public class UnsubscribeAll
    implements IMessageHandler
{
    /**
     * Static, so every instance shares the registrar last passed to a constructor; volatile makes
     * that assignment visible to handler threads.
     */
    private static volatile AgentRegistrar m_reg;

    UnsubscribeAll(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /**
     * Called by the zclient API when an unsubscribeall request
     * comes in from the net.
     */
    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
            m_reg.unsubscribeAllExternal(requestor, true, true, env);
        }
        catch (EInvalidAdminAddress eiaa)
        {
            BrokerComponent.getComponentContext().logMessage(eiaa, Config.WARNING);
            sendReply(env, 0);
        }
        catch (EClientNotRegistered ex1)
        {
            // reply with status 0 rather than the error id
            sendReply(env, 0);
        }
    }

    static void sendReply(Envelope req, int status)
    {
        try
        {
            Message rep = new Message();
            // The status is written as a short, so the reply body is 2 bytes.
            rep.writeShort(status);
            AgentRegistrar.getAgentRegistrar().getAdminSession().reply(rep, req, false);
        }
        catch (IOException e)
        {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR271") + e.getMessage(), e,
                                                                 Config.WARNING);
        }
    }
}
