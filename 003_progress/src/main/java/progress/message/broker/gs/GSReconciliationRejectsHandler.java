package progress.message.broker.gs;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.DataInput;
import java.io.EOFException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * Handles reconciliation reject messages sent by a remote node. 
 * 
 * This means that the remote node rejected global reconcile  
 * subscriptions or subscription update requests sent by this node, so
 * each rejected request is reported as a notification and passed to
 * the GS manager as a request failure.
 */
public class GSReconciliationRejectsHandler extends DebugObject 
implements IMessageHandler
{
	private AgentRegistrar m_reg;
	private GSTransport    m_transport;
	private GSManager      m_manager;
	
	// **************************** CONSTRUCTOR ****************************
	
	/**
     * Constructor.
     */
	
	public GSReconciliationRejectsHandler(AgentRegistrar reg, GSManager manager, GSTransport transport)
	{
		super("GSReconciliationRejectsHandler");
		m_reg = reg;
		m_manager = manager;
		m_transport = transport;		
	}
	
	
	// **************************** HANDLE MESSAGE ****************************
	
	/**
     * Called when a message is received.
     */
	public void handleMessage(Session s, Envelope ev)
	{
		//ignore if broker is not active
		if(!BrokerStateManager.getBrokerStateManager().isActive())
		{
			return;
		}
		
		int reason = -1;
		GSVirtualClock masterReconcileClock = null;
		
		try 
		{
			IMgram mgram = ev.getMgram();
			DataInput in = mgram.getPayloadInputStreamHandle();
			
			//decode the message body
			in.readByte(); // version
			// Payload order, which must match the sender: version, reason, reporting broker,
			// reporting node, home node, home broker, then clock.
			reason = in.readInt();
			String reportingBroker = in.readUTF();
			String reportingNode = in.readUTF();
			String homeNode = in.readUTF(); // contact or remote node
			String homeBroker = in.readUTF();
		    masterReconcileClock = GSVirtualClock.unserialize(in);
			
			//ignore the message if it is not meant for this broker
			if(!homeBroker.equals(Config.BROKER_NAME))
			{
				if(getDebug())
				{
					debug("Ignored reconciliation rejects message for broker " 
							+ homeBroker);
				}
				return;
			}
			
			//process each of the update/subscribe/unsubscribe attempts that
			//were rejected
			while(true)
			{
				GSRequest req = null;
				
				try
				{
					// The entries use the short form, so fields outside topic, selectors and clock
					// are not carried. An EOF ends the list.
					req = GSRequest.deserialize(in,false);
					
					//log some info perhaps
					if (DEBUG)
					{
						debug ("Reconciliation rejected for!:reporting broker(code)=" 
								+ reportingBroker + "(" + reason + ") ,remote node=" 
								+ req.getRemoteNodeName() + ",topic=" + req.getTopic() 
								+ ",sel=" + req.getSelectors() + ",vc=" 
								+ req.getVirtualClock());
					}
					
					// JMX notification
					BrokerManagementNotificationsHelper.
						sendRemoteSubscribeFailureNotification(
								homeBroker, homeNode, 
								reportingBroker,reportingNode,
								req.getTopic(), reason);

					// then deliver the request failure to the GS manager
					m_manager.onRequestFailure(
							1,
							reportingNode,
							req.getTopic(),
							req.getVirtualClock(),
							reason, 
							reportingBroker);
				} 
				catch (EOFException e) // reached end of list
				{ 
					break; 
				}
			}
		}
		catch(Exception e)
	    {
	        // Ignore malformed messages and log exception
	        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
	    }
	}
}
