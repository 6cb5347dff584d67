/*
 * Handles a neighbor broker's notice that a remote routing node's subscriptions are deleted or
 * have expired. When the broker is active, it reads the origin broker, a reason code and the node
 * name from the payload. It then finds the client context for that node and unsubscribes every
 * contributing subscription of each merged subscription held there. Both tables are walked as
 * shallow clones taken under their own locks. If the manager then has no tracker for the node,
 * queue cleanup is notified, and a management notification is sent only when this broker is the
 * origin.
 */
package progress.message.broker.gs;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.MergedBrokerSubscription;
import progress.message.broker.UnsubscribeEvt;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * This message handler is called when a broker informs its neighbor brokers
 * that a remote node's subscriptions are to be deleted (or have expired).
 */
class GSAdminDeleteHandler extends DebugObject implements IMessageHandler
{
    // our reference to 'super'
    private AgentRegistrar m_reg;
    private GSTransport    m_transport;
    private GSManager      m_manager;
    
    GSAdminDeleteHandler(AgentRegistrar reg, GSManager manager, GSTransport transport)
    {
	super("GSAdminDeleteHandler");
	m_reg = reg;
        m_manager = manager;
        m_transport = transport;        
    }
    


    /**
     * parse and execute an admin delete request
     *
     */
    public void handleMessage(Session s, Envelope env)
    {

        IClientContext cc = null;

        // An inactive broker ignores the message entirely: nothing is read, unsubscribed or
        // notified.
        if (BrokerStateManager.getBrokerStateManager().isActive() == false)
        {
            return;
        }

        try
        {
            // pull out the selector bean info
            IMgram mgram = env.getMgram();
            // Payload layout read below, in this order: one type byte, origin broker (UTF), reason
            // (int), remote node name (UTF); the reads must match the sender's write order.
            DataInput in = mgram.getPayloadInputStreamHandle();

            // skip the mgram type
            in.readByte();

            String originBroker = in.readUTF();
            // Reason 0 is treated as an explicit delete; any other value is reported as an expiry
            // in the debug text and the notification choice.
            int reason = in.readInt();
            String rn = in.readUTF();

            if (DEBUG)
            {
        	debug("Received AdminDelete:node="+rn+" reason="+reason+" from broker="+originBroker);
            }

            //
            // unsubscribe all the subscriptions contributed to the remote node
            //

            // find the client ID

            IClientContext remoteNodeCC = null;
            // The remote node's subscriptions are held by a client context registered under a GS
            // client ID looked up from the node name.
            long remoteNodeClientID = m_reg.getRouterManager().getRemoteNodeGSClientID(rn);
            
            try 
            {
		// get the client context
                 remoteNodeCC = m_reg.getClient(remoteNodeClientID);
            }
            catch (EClientNotRegistered ex)
            {
                if (DEBUG)
                {
                    debug("CC for remote node "+rn+ " not found");
                }
		// With no registered context there is nothing to unsubscribe, so the queue cleanup and
		// management notification steps are also skipped.
		return;
            }

	    // this is to prevent concurrent modification when a new subscription
	    // is processed

	    Hashtable nodeSubs = remoteNodeCC.getSubscriptions();
	    Hashtable nodeShallowClone = null;

            synchronized (nodeSubs)
            {
                // Cloning under the table's lock and iterating the copy lets unsubscribe and
                // concurrent new subscriptions change the original without disturbing this
                // enumeration; the subscription objects themselves are shared.
                nodeShallowClone = (Hashtable)nodeSubs.clone();
            }

            Enumeration nodeEnum = nodeShallowClone.elements();

            while (nodeEnum.hasMoreElements())
            {
                BrokerSubscription nbs = (BrokerSubscription)nodeEnum.nextElement();

                // Only merged subscriptions carry contributor tables; any other entry is skipped.
                if (!(nbs instanceof MergedBrokerSubscription))
                {
                    continue;
                }

                MergedBrokerSubscription mbs = (MergedBrokerSubscription)nbs;

                LongHashTable subs = mbs.getContributors();

                //
                // iterate over a copy to avoid concurrent modification
                //

                LongHashTable shallowClone = null;

                synchronized (subs)
                {
                    // Same copy-under-lock pattern for the contributor table, since unsubscribing
                    // a contributor can change it.
                    shallowClone = (LongHashTable)subs.clone();
                }

                Enumeration entries = shallowClone.elements();

                while (entries.hasMoreElements())
                {

                    // get the BrokerSubscription

                    BrokerSubscription   bs  = (BrokerSubscription) entries.nextElement();

                    // unsubscribe the contributing subscription

                    try
                    {
                        if (checkDebugFlags(64))
                        {
                            if (reason == 0)
                            {
                        	debug("handleMessage: Deleting subscription for node="+rn+" from broker="+originBroker+" topic= " + bs.getSubject());
                            }
                            else 
                            {
                        	debug("handleMessage: Deleting expired subscription for node="+rn+" from broker="+originBroker+" topic= " + bs.getSubject());
                            }
                        }

                        // Unsubscribes using each contributor's own client ID and subject, not the
                        // remote node's client ID.
                        m_reg.unsubscribe(new UnsubscribeEvt(null, bs.getClientId(), bs.getSubject(),null));


                    }
                    catch (InterruptedException e)
                    {
                        // Restores the interrupt flag and abandons the remaining contributors, the
                        // cleanup notice and the management notification.
                        Thread.currentThread().interrupt();
			return;
                    }
                    catch (IOException ioe)
                    {
                        // A failure on one contributor is logged and the loop moves on to the
                        // next.
                        SessionConfig.logMessage(ioe, SessionConfig.getLevelWarning());
                    }
                }
            }
        
            // Cleanup runs only once no tracker remains for the node.
            if (m_manager.locateGSTracker(rn) == null) 
            {
                // Since the subscription for remote node is deleted clean up
                // queues 
                if (DEBUG)
                {
                    debug("Notifying the cleanup thread");
                }
                // The cleanup thread is told which remote node's subscriptions are gone.
                m_reg.getQueueProc().getCleanupThread().notifyRemoteSubscriptionDeletion(rn);
                
                //
                // send management notifications, but only from the broker
                // originating the delete (not the brokers receiving it)
                //
                if (originBroker.equals(Config.BROKER_NAME))
                {
                    if (DEBUG)
                    {
            	      debug("Sending management notification");
                    }
                    if (reason == 0)
                    {
                	// For example, reason 0 from this broker gives a "deleted" notification;
                	// reason 1 gives "expired".
                	BrokerManagementNotificationsHelper.sendRemoteSubscriptionsDeletedNotification(rn, Config.ROUTING_NODE_NAME);
                    }
                    else
                    {
                	BrokerManagementNotificationsHelper.sendRemoteSubscriptionsExpiredNotification(rn, Config.ROUTING_NODE_NAME);
                    }
                }
            }

            if (DEBUG)
            {
                debug("Delete was successful");
            }
                   
        }
        catch (IOException ioe)
        {
            // Reached when the payload header cannot be read; the message is dropped with a
            // warning.
            SessionConfig.logMessage(ioe, SessionConfig.getLevelWarning());
        }
        finally
        {

            // unlock if still locked

            if (cc != null)
            {
                cc.unlock();
            }
        }
    }
}
