/*
 * Handles a durable unsubscribe request. It reads the user id from the message's admin subject and
 * the subscription name and client id from the body, then locates the durable client. It hands the
 * registrar an UnsubscribeEvt built from the subject of that client's durable subscription. On
 * each error path except interruption, sendReply answers with a response code; general and I/O
 * errors are also logged as warnings.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EUserAlreadyConnected;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Message handler for durable unsubscribe requests; the message body holds
 * the subscription name and the client id.
 */

final class UnsubscribeDurable
    implements IMessageHandler
{
    private AgentRegistrar m_reg;


/**
 * Constructor
 */

    UnsubscribeDurable(AgentRegistrar reg)
    {
        m_reg = reg;
    }
    

/**
 * Called when an unsubscribe durable request comes from the net.
 */

    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            Message msg = env.getMessage();
            // Masks to the low 32 bits so that a negative int id becomes its unsigned value; e.g.
            // -1 becomes 4294967295.
            long uid = AddrUtil.getUidFromAdmin(msg.getSubject()) & 0xffffffffL;

            // The name comes before the client id in the body, so the two reads must stay in this
            // order.
            String name = msg.readUTF();
            String clientId = msg.readUTF();
            
            IClientContext cc;
            cc = CheckUnsubscribeDurable.findDurableClient(uid, clientId, name);

            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            
            ISubject subject = null;
            
            // A client with no durable subscription is treated as not registered, which the catch
            // below answers with 157.
            if ( bs == null )
            {
                throw new EClientNotRegistered(cc.getId());
            }
            
            subject = bs.getSubject();

            // The event carries the original envelope, which holds the requester to answer.
            UnsubscribeEvt evt = new UnsubscribeEvt(env, cc.getId(), subject, null, this);
            m_reg.unsubscribe(evt, true);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag; no reply is sent on this path.
            Thread.currentThread().interrupt();
        }
        catch (EInvalidApplicationId e)
        {
            sendReply(env, e.getErrorId());
        }
        catch (EClientNotRegistered ecnr)
        {
            sendReply(env, 157);
        }
        catch (EUserAlreadyConnected euac)
        {
            sendReply(env, euac.getErrorId());
        }
        catch (EInvalidAdminAddress eiaa)
        {
            sendReply(env, eiaa.getErrorId());
        }
        catch (EGeneralException e)
        {
            sendReply(env, e.getErrorId());
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch (IOException e)
        {
            // An I/O failure carries no error id, so the fixed code -40 is sent instead.
            sendReply(env, -40);
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }


/**
 * Sends a reply with the given response code to the producer that sent
 * the durable unsubscribe request.
 */

    static void sendReply(Envelope req, int response)
    {
        try
        {
            Message rep = new Message();
            rep.write(response);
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
