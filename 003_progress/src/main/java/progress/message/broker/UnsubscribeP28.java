/*
 * Handles an admin message that asks the broker to unsubscribe a client. The client id comes from
 * the admin address the message was sent to, and the subject is read from the message body. Both
 * are wrapped with the envelope in an UnsubscribeEvt and passed to the agent registrar. Because
 * the envelope is kept as the request, that event will later reply to the client. Failures in
 * reading or addressing are logged as warnings, and an unregistered client is ignored.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.util.WrappedDataInputStream;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

final 
class UnsubscribeP28 implements IMessageHandler
{
	
	private AgentRegistrar m_reg;

	UnsubscribeP28(AgentRegistrar reg)
	{
		m_reg = reg;
	}
	
    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            // read the subject from the body of the 
            // message
            Message msg = env.getMessage();

            WrappedDataInputStream din = new WrappedDataInputStream(msg);

            // get the client id frm admin address
            long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
            
            ISubject subject = Subject.createFromStream(din);
            // delegate to broker
            m_reg.unsubscribe(new UnsubscribeEvt(env, requestor, subject));
        }
        catch(InterruptedException e)
        {
            // Restores the interrupt flag so that code further up this thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return;
        }
        catch (EClientNotRegistered e)
        {
            // client is no longer registered; nothing to do
        }
        catch (EInvalidAdminAddress e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);            
            return;
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);            
            return;
        }
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);            
            return;
        }

    }
    
}
