/*
 * Handles an admin request to start delivery for one client. The client id is parsed from the
 * envelope subject and looked up in the registrar, and startDelivery is called on that client. An
 * empty reply is sent when that call returns true, or when the client is not registered. A bad
 * admin address is logged as a warning, and other general errors are logged only outside broker
 * shutdown.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class StartDelivery implements IMessageHandler
{

    // -------------------------------------------------------------------
    StartDelivery( AgentRegistrar reg )
    {
        m_reg = reg;
    }


    // -------------------------------------------------------------------
    public void handleMessage( Session s, Envelope env )
    {
        try
        {
            long id = AddrUtil.getIdFromAdmin( env.getSubject() );
            try
            {
                // When startDelivery returns false, this handler sends no reply.
                if ( m_reg.getClient( id ).startDelivery( env ) )
                    s.reply( new Message(), env );
            }
            catch ( EClientNotRegistered e )
            {
                s.reply( new Message(), env );
            }
        }
        catch ( EInvalidAdminAddress e )
        {
        	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch ( EGeneralException e )
        {
        	// An error raised while the broker is shutting down is dropped without logging.
        	if(!Broker.isInShutdown())
        	{
        		BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        	}
        }

    }// end StartDelivery.handleMessage


    // -------------------------------------------------------------------
    private AgentRegistrar m_reg;

}
