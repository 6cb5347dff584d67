/*
 * Handles an admin request to stop delivery for the client whose id is parsed from the envelope
 * subject. After stopDelivery returns, an empty reply is always sent. An unregistered client gets
 * no reply, because the exception skips the reply call. A bad admin address is logged as a
 * warning.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class StopDelivery implements IMessageHandler
{

    // -------------------------------------------------------------------
    StopDelivery( AgentRegistrar reg )
    {
        m_reg = reg;
    }


    // -------------------------------------------------------------------
    public void handleMessage( Session s, Envelope env )
    {
        try
        {
            m_reg.getClient( AddrUtil.getIdFromAdmin(env.getSubject()) ).stopDelivery();
            // The reply runs only if the client lookup and stopDelivery both finish without
            // throwing.
            s.reply( new Message(), env );
        }
        catch ( EClientNotRegistered e)
        {
        	// swallow it
        }
        catch ( EInvalidAdminAddress e )
        {
        	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch ( EGeneralException e )
        {
        	// General errors are logged as warnings only when the broker is not shutting down.
        	if(!Broker.isInShutdown())
        	{
        		BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        	}
        }

    }// end StopDelivery.handleMessage


    // -------------------------------------------------------------------
    private AgentRegistrar m_reg;

}
