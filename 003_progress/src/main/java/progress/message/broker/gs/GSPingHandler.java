package progress.message.broker.gs;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.InterbrokerHook;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/**
 * This message handler is invoked when other routing nodes
 * ping us to verify our subscription information.
 */

class GSPingHandler extends DebugObject implements IMessageHandler
{
    // our reference to 'super'
    private AgentRegistrar m_reg;
    private GSTransport    m_transport;
    private GSManager      m_manager;

    GSPingHandler(AgentRegistrar reg, GSManager manager, GSTransport transport)
    {
	super("GSPingHandler");
	m_reg = reg;
        m_manager = manager;
        m_transport = transport;        
    }
 
    /**
     * parse and execute a request
     *
     * compare timestamps with local state and autoheal
     * if divergence is detected.
     *
     */
    public void handleMessage(Session s, Envelope env)
    {
        if (BrokerStateManager.getBrokerStateManager().isActive() == false)
        {
            return;
        }

        try
        {
            // pull out the selector bean info
            IMgram mgram = env.getMgram();
            // The payload is an ignored byte, the remote node, the remote broker, then repeated
            // records until end of stream. Each record is a home node, home broker, topic and
            // virtual clock.
            DataInput in = mgram.getPayloadInputStreamHandle();

            in.readByte(); // ignore

            String remoteNode = in.readUTF();

            // the remote broker name is only used for logging
            String remoteBroker = in.readUTF();

            // For an unknown node, requestList stays null. Every record homed on this broker is
            // then answered with a removal.
            GSNodeInfo ni = m_manager.getNodeInfo(remoteNode);
            Hashtable requestList = null;
            
            if (ni != null)
            {
                requestList = ni.getRequestList();
            }

	    if (DEBUG)
	    {
		debug("Received: globalPingSubscriptions from remote node and broker "+remoteNode+","+remoteBroker);
	    }
	    try
	    {
		// This loop ends only through EOFException, which marks the normal end of the records.
		while (true)
		{

		    // parse the ping which contains request args...

		    String homeNode = in.readUTF();
		    String homeBroker = in.readUTF();
		    String topic = in.readUTF();
		    GSVirtualClock virtualClock = GSVirtualClock.unserialize(in);

		    // Records homed on another routing node are read, to keep the stream aligned, and then
		    // ignored.
		    if (DEBUG)
		    {
			debug("Received ping test for: home node="+homeNode+",home broker="+homeBroker+",topic="+topic+",vc="+virtualClock);
		    }

		    // if this is for us...
		    if (homeNode.equals(Config.ROUTING_NODE_NAME))
		    {

                        // 
                        // check if this is still active for the topic!
                        // 

                        if (!homeBroker.equals(Config.BROKER_NAME))
                        {
                            // For another broker on this node, a removal is sent only when the
                            // interbroker hook is set and that broker is not a neighbor. The
                            // removal carries the maximum virtual clock.
                            long cid = AddrUtil.stringToClientId(homeBroker,"Broker");
                            if(InterbrokerHook.isSet() && !InterbrokerHook.isNeighbor(cid))
                            {
                                debug("Status:stale(broker not known in the cluster)! removing");

 		                GSRequest req = new GSRequest(Config.ROUTING_NODE_NAME, homeBroker,
		                                                       remoteNode,topic, null, GSTransport.GS_UNSUBSCRIBE,
                                                           GSVirtualClock.maximum());

 		                // and send it!
		                m_manager.getRequestSender().sendRequest(req);

                            }

                            // Records for other brokers on this node are never checked against the
                            // local request list.
                            continue;
                        }

			GSRequest req = null;
			if (requestList != null)
			{
			    req = (GSRequest)requestList.get(topic);
			}

			// received if still live as proxy?
			if (req == null)
			{
			    // our proxied node doesn't support this topic
			    debug("Status:stale(no longer proxied)! removing");

 		            // The removal carries a newly assigned virtual clock, unlike the maximum clock
 		            // used for unknown brokers.
 		            GSRequest delemore = new GSRequest(Config.ROUTING_NODE_NAME, Config.BROKER_NAME, 
		                                                       remoteNode, topic, null, GSTransport.GS_UNSUBSCRIBE,
								       GSVirtualClock.assignVirtualClock());

 		            // and send it!
		            m_manager.getRequestSender().sendRequest(delemore);

			}

			// do we have a virtual clock and is it not current?
			else if   ( req.getVirtualClock() == null || req.getVirtualClock().compareTo(virtualClock) > 0)
			{
			    // This branch is reached when the local request has no clock or its clock compares
			    // greater than the pinged one. The local request is then sent again unchanged.
			    if (DEBUG)
			    {
				debug("Status:stale(not current)! resending with latest vc="+req.getVirtualClock());
			    }
	                    // resend!
			    m_manager.getRequestSender().sendRequest(req);
			}

			else
			{
			    if (DEBUG)
			    {
				debug("Status:current!");
			    }
			}
		    }
		}
	    }
	    catch (EOFException e)
	    {
	    }
        }
        catch (IOException ioe)
        {
            // Any non-EOF I/O error ends processing of the remaining records.
            System.err.println("Corrupt globalPingSubscriptions message:"+ioe);
        }
    }
	

}
