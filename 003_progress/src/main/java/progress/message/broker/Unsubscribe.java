/*
 * Handles an unsubscribe request arriving on the admin session. The requester id comes from the
 * envelope's subject and the subscription subject from the message body, and the registrar
 * receives an UnsubscribeEvt built from both. sendSuccessReply answers the original envelope with
 * an empty message through the registrar's admin session. Errors are logged as warnings, except an
 * unregistered client, which is dropped without a reply.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Message handler for unsubscribe requests; the subscription is in the
 * body of the message.
 */

final class Unsubscribe
    implements IMessageHandler
{


/**
 * The Agent Registry
 */

    private AgentRegistrar m_reg;



    Unsubscribe (AgentRegistrar reg)
    {
        m_reg = reg;
    }
    

/**
 * Called by the zclient API when an unsubscribe request comes in from 
 * the net.
 */

    public void handleMessage (Session s, Envelope env)
    {
        try
        {
            Message msg = env.getMessage();
            long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
            // The body starts with an int ahead of the subject string; it must be consumed so that
            // readUTF lands on the subject.
            msg.readInt();               // skipped
            String sub = msg.readUTF();
            // The envelope travels with the event so that sendSuccessReply can later answer it.
            m_reg.unsubscribe(new UnsubscribeEvt(env, requestor, new Subject(sub)));
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
        catch (EClientNotRegistered registered)
        {
            // ignored
        }
        catch (EInvalidAdminAddress e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }

    static void sendSuccessReply(UnsubscribeEvt evt)
    {
        try
        {
            Envelope req = evt.getRequest();
            Message rep = new Message();
            AgentRegistrar.getAgentRegistrar().getAdminSession().reply(rep, req, false);
        }
        catch (IOException e)
        {
            // Reply failures are not logged while the broker is shutting down.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR271") + e.getMessage(), e,
                                                                 Config.WARNING);
        }
    }
}
