package progress.message.broker.gs;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.IClientContext;
import progress.message.broker.SubscriptionsTable;
import progress.message.broker.UnsubscribeEvt;
import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/** Handles incoming global reconciliation lists from some remote broker.  
 *  There are two cases: one where the list that comes in starts at the
 *  first sequence number, and one where it doesn't.  In the former case, 
 *  we need to iterate through our subscription table (and client context table)
 *  looking for proxy-clients we've created; any of those that we don't find as
 *  the process goes on represent deleted subscriptions in the remote broker.  
 *  In the latter case, things are a little easier.  The current VC means
 *  that no matter what order things get processed in, we ultimately end up
 *  in a valid state if all the new subscription/unsubscribes go in successfully.
 *  
 *  In both cases, we deserialize each request and put it in the subscription
 *  table by calling subscribeAndWaitForFlush(), passing it the deserialized
 *  virtual clock along with it.  The subscription table itself puts the request
 *  in if it's newer than what it has, or rejects it if not.  If the operation
 *  succeeds (whether it goes through or is rejected) we assume that we're in a 
 *  valid state.  
 *  
 */
class GSReconciliationHandler extends DebugObject implements IMessageHandler
{
	private AgentRegistrar m_reg;
	private GSTransport m_transport;
	private GSManager   m_manager;
	
	private Hashtable m_markersTable;
	private Hashtable m_lastSeqNrTable;
	private Hashtable m_lastVCTable;

	GSReconciliationHandler (AgentRegistrar reg, GSManager manager, GSTransport transport)
	{
		super("GSReconciliationHandler");
	    m_reg =  reg;
	    m_manager = manager;
	    m_transport = transport;  
	    m_markersTable = new Hashtable();	
	    m_lastSeqNrTable = new Hashtable();
	    m_lastVCTable = new Hashtable();
	}
	

	
	public void handleMessage(Session s, Envelope env)
	{
		// ignore messages if the broker is not active.
		if (!BrokerStateManager.getBrokerStateManager().isActive())
		{
			return;	
		}
	  
	    try {	
	        IMgram mgram = env.getMgram();
	        DataInput in = mgram.getPayloadInputStreamHandle();
	        String subject = mgram.getSubject().getSubjectString();
	        	        
	        // The admin-reconcile request has its own short payload (version, origin, node) and
	        // never reaches the segment parsing below. It only sends our list to that node.
	        if (subject.equals ("$ISYS.GSA.globalAdminReconcile"))
	        {
		        in.readByte(); // version
	        	String origin = in.readUTF();
	        	String node = in.readUTF(); // contact or remote node 
	        	
	        	boolean initiateReverseReconcilition = false;
	        	if (DEBUG)
	        		debug("Received AdminReconcile:node=" +node);  
	        	
	        	// initiate a reverse reconcile only if the request originated at this broker
	        	GSNodeInfo ni = m_manager.getNodeInfo(node);	
	        	// A reverse reconcile is requested only when the admin request started at this
	        	// broker. This stops two brokers from asking each other back and forth.
	        	if (origin.equals(Config.BROKER_NAME))
	        		initiateReverseReconcilition = true;
	        	m_manager.getTransport().sendReconciliationList(node, ni,initiateReverseReconcilition);
	        	return;
	        }	        	        
	        	
		    // Segment layout, which must match the sender: version byte, mask, seqnr, node,
		    // broker, then the master reconcile clock shared by every segment of one list.
		    in.readByte(); // version
		    int   mask = in.readInt();
		    int   seqnr = in.readInt(); // seq nr of current message
		    String node = in.readUTF();   
		    String broker = in.readUTF();
		    GSVirtualClock masterReconcileClock = GSVirtualClock.unserialize(in);	   
		    
		    if (DEBUG)
		    	debug("Received: GlobalReconcile from " + node + "::" + broker
		    			+ ",mask=" + mask + ",seqnr=" + seqnr + ",vc=" + masterReconcileClock);	  
		    else
	    	    SessionConfig.logMessage("Received: GlobalReconcile from " + node + "::" + broker,
	    	    		SessionConfig.getLevelInfo());
	        	
		    // This runs before any subscribe or delete. A segment out of order, or carrying a
		    // different clock, throws IOException, and the catch below drops the whole segment.
		    checkChainIntegrity(node, broker, masterReconcileClock, seqnr);
		    
		    // Mask bits can be combined. For example, mask 3 is a list sent as one segment: marks
		    // are built, each listed topic clears its mark, then the leftovers are deleted.
		    if ((mask & GSTransport.GS_XFER_START_MASK) == GSTransport.GS_XFER_START_MASK) // prepare delete marks
		    {
		    	 m_reg.getGSManager().createRemoteBrokerCC(node,broker);
		    	 // The marks replace any earlier marks for this proxy client, so a new first
		    	 // segment discards marks left by a list that never committed.
		    	 constructDeleteMarks(node, broker);
		    }
		     
		    while (true)                                // process new and redundant subscribes
	        {
		    	GSSubscribeEvt evt = null;
		    	GSRequest req = null;
		    	
		        try {	
		            evt = null;
		            // Reconcile entries use the short form: topic, selectors and clock only. An
		            // EOF, even one part way through an entry, ends the list.
		            req = GSRequest.deserialize(in, false);	    
		            
			         boolean isSelectorAtBroker = true;
	
			        if (DEBUG)
			        	debug("Xfer:node=" + node + ",broker="  + broker
			         		+ ",topic=" + req.getTopic()
			         		+ ",sel=" + Arrays.toString(req.getSelectors())
			        		+ ",vc=" + req.getVirtualClock());
			        	
			        long clientID = m_reg.getRouterManager().getRemoteBrokerGSClientID(node, broker);
	
			        // create a GS-subscribe-evt (even for sub-veto)
			        evt = new GSReconcileSubscribeEvt(null,clientID, 
			        		new Subject(req.getTopic()),m_reg.getGSManager().getLabel(),	 
			        		req.getSelectors(), isSelectorAtBroker,req.getVirtualClock());
	
			        // subscribe on behalf of that proxy client. 
			        // always routing ctl (force route-override = true)
			        m_reg.subscribeAndWaitForFlush (evt, true, true,
			   			   null);  // null because GS subs never update/replace selstr's	    
			        if (DEBUG)
			        	debug("Subscribe was successful");
		        } 
		        catch (EOFException e) 		// reached end of list
		        { 
		        	break; 
		        }
		        catch (EOldVirtualClockException e)
		        {	
		        	// Exception is the result of virtual clock conflict checking or re-subscribe veto, 
		        	// still success: means the subscription was old... but we didnt delete it so its still active
		        	if (DEBUG)
		        		debug("re-subscribe rejected stale vc:" + e);
		        } 
		        catch (EClientNotRegistered e) 
		        {
		        	 SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		        } 
		        catch (ESecurityPolicyViolation e) 
		        {
		        	 SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		        }
		        catch (EInvalidSubjectSyntax e) 
		        {
		        	 SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		        }
		        catch (EInvalidTTLException e) 
		        {
		        	 SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		        }
		        catch (ParseException e) 
		        {
		        	 SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		        }
		        finally
		        {	      
		        	// The mark is removed whenever the event was built, even if the subscribe then
		        	// failed with one of the warnings above. A topic that is listed is therefore
		        	// never deleted at commit. If building the event threw, the mark stays and the
		        	// topic is deleted at commit.
		        	if (evt != null)	// null if the event could not be created
		        	{
				        //---------------------------------------------------
				        // if the subscription is now in the table (either as a result of our
				        // adding it, or because we already had a sub), it means the above step
				        // completed -successfully- so we should remove it from the marked for
				        // deletion table.  If no marks exist for this client, nothing is removed.
				        //---------------------------------------------------
			        	removeDeleteMark(evt);
		        	}
		        }
	        } // while

	        // Chain state is cleared even if a delete fails. After a commit only seqnr 0 is
	        // accepted again.
	        if ((mask & GSTransport.GS_XFER_END_MASK) == GSTransport.GS_XFER_END_MASK) // commit delete marks
	        {
	        	try
	        	{
	        		processDeleteMarks(node,broker,masterReconcileClock);
	        	}
	        	finally
	        	{
	        		resetChainIntegrity(node, broker);
	        	}
	        }	
	        
	        if ((mask & GSTransport.GS_XFER_INITIATE_REVERSE_RECONCILE_MASK) == GSTransport.GS_XFER_INITIATE_REVERSE_RECONCILE_MASK)
	        {
	        	// initiate a reverse reconcile between contact/remote nodes 
	        	GSNodeInfo ni = m_manager.getNodeInfo(node);
	        	m_transport.sendReconciliationList(node,ni,false);
	        }
	    } 
	    catch (InterruptedException e) 
	    {
	       // An interrupt from subscribe or delete abandons the rest of the segment. The interrupt
	       // flag is restored for the caller.
	       Thread.currentThread().interrupt();	// Sync failure, thread just stops.
	       return;
	    }	    
	    catch (EClientNotRegistered e) 
	    {
	       SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
	    }
	    catch (IOException ioe)
	    {
	       SessionConfig.logMessage("Corrupt or mis-sequenced global reconciliation message: ", 
	       		ioe, SessionConfig.getLevelWarning());
	    } 
	} 	
	

	/**
	*  shallow clone the subscription table for this remote broker 
	*  @param rn - remote node name
	*  @param rb - remote broker name
	*  @throws EClientNotRegistered
	**/
	private void constructDeleteMarks(String rn, String rb)
	throws EClientNotRegistered
	{
		// If no proxy client context exists, no marks are stored, and a later commit deletes
		// nothing.
		long id = m_reg.getRouterManager().getRemoteBrokerGSClientID(rn,rb);

		Long ID = id;
		IClientContext cc = m_reg.getClient(id);
		if (cc != null)
		{
			SubscriptionsTable subs = cc.getSubscriptions();
			SubscriptionsTable shallowClone = null;
			// The copy is taken under the table's lock, so the marks are a consistent snapshot
			// even while subscribes change the live table.
			synchronized (subs)
			{
				shallowClone = (SubscriptionsTable) subs.clone();	
			}
			m_markersTable.put(ID, shallowClone);
		}
	}

	/** 
	 *  remove a delete mark from the marked-for-deletion table
	 *  @param evt - subscribe event
	 **/
	private void removeDeleteMark(GSSubscribeEvt evt)
	throws EClientNotRegistered
	{

			 long id = evt.getClientId();
	    	 Long ID = id;
		     ISubject subject = evt.getSubject();
		     
		     // Marks are keyed by client id, and each entry within them by subject.
		     SubscriptionsTable markers = (SubscriptionsTable) m_markersTable.get(ID);
		     if (markers != null)
	    	 {
	    	     markers.remove(subject);
	    	 }
	}

	/** processDeleteMarks()
	*   The latest subscription list arrived (within last reconcile message)
	*   so what's left in the marked-for-deletion array represents subscriptions
	*   which are now deleted and must be removed locally
	*
	*  @param  rn - remote broker's node name
	*  @param  rb - remote broker's name 
	*  @param  masterReconcileClock - master reconcile clock 
	**/
	private void processDeleteMarks(String rn, String rb, GSVirtualClock masterReconcileClock)
	throws EClientNotRegistered, InterruptedException
	{
		long id = m_reg.getRouterManager().getRemoteBrokerGSClientID(rn,rb);
	  	 
		Long ID = id;
		SubscriptionsTable markers = (SubscriptionsTable) m_markersTable.get(ID);

		if (markers != null)
	    {
			
			try
			{
				Enumeration entries = markers.elements();
				while (entries.hasMoreElements())
				{
	        	    BrokerSubscription bs = (BrokerSubscription) entries.nextElement();
	        	 
	        	    try
	        	    {
		        	    if (DEBUG)
		        	    	debug("Deleting marked GS" + bs.getSubject() + ", " + rn);
		        		// The unsubscribe carries the master reconcile clock. A subscription made
		        		// after the reconcile started has a newer clock, so it is rejected as
		        		// stale and kept.
		        		m_reg.unsubscribe(new UnsubscribeEvt(null,id,bs.getSubject(),masterReconcileClock));
	        	    }
	        	    catch (EOldVirtualClockException eovc)
	        	    {
	        	    	if (DEBUG)
	        	    		debug("delete rejected stale vc:" + eovc);
	        	    	// just drop the marked delete subscription - trying to delete an
	        	    	// old version  
	        	    }
				}
	        }
			finally
			{
				// nuke entire hashtable.	
		 	    m_markersTable.remove(ID);
			}
	    }
	}

	/**	
	*  checkChainIntegrity()
	*  if this segment's seqnr is one greater than the last seen one, and current VC
	*  matches last seen one, then it's OK and the last-seen values are updated.  If it
	*  fails these checks, we reset the last-seen values for this client id, and throw.
	*  
	*  @param seqnr         - the seqnr of the current segment
	*  @param VC            - the VC of this segment
	*  @throws IOException if the integrity check fails
	**/
	private synchronized void checkChainIntegrity(String rn, String rb, GSVirtualClock VC, int seqnr)
	throws IOException
	{

		long id = m_reg.getRouterManager().getRemoteBrokerGSClientID(rn,rb);

		Long ID = id;
    	// With no history, lastSeqnr is -1, so the first accepted segment must be seqnr 0.
    	int lastSeqnr = -1;
   	  	
    	Integer lastSN = (Integer) m_lastSeqNrTable.get(ID);
    	if (lastSN != null)
    		lastSeqnr = lastSN.intValue();

    	GSVirtualClock lastVC = (GSVirtualClock) m_lastVCTable.get(ID);
       	     	   	     
	    // Segment 0 always starts a new chain. Otherwise the clock must equal the previous
	    // segment's clock. For example, last=2 with the same clock accepts 3 (or a new 0).
	    if ((seqnr == 0) || ((seqnr == lastSeqnr + 1) && ((lastVC == null) || (lastVC.compareTo(VC)==0))))
	    {
	    	Integer SN = Integer.valueOf(seqnr);
	    	m_lastSeqNrTable.put(ID, SN);
	    	m_lastVCTable.put(ID, VC);    
	    	return;
	    }
	   
	    // something was wrong.
	    m_lastSeqNrTable.remove(ID);
    	m_lastVCTable.remove(ID);    
	    
	    throw new IOException("Abandoning reconciliation: bad integrity. seqnr=" + seqnr + 
	    		"(last=" + lastSeqnr + "), VC=" + VC + "(last=" + lastVC + ").");		     	   

	}// checkChainIntegrity
 
	
	/** clear tables of stuff for particular node 
	 * @param rb - remote broker name 
	 * @param rn - remote node name
	 */
	private synchronized void resetChainIntegrity(String rn, String rb)
	{  
		long id = m_reg.getRouterManager().getRemoteBrokerGSClientID(rn,rb);

	    Long ID = id;
		m_lastSeqNrTable.remove(ID);    				        					    	  
	    m_lastVCTable.remove(ID); 
	}
	
    public void onReconcileAdminRequest(Envelope request, String routeNodeName)
    {
    	if(DEBUG)
    		debug("onReconcileAdminRequest: " + routeNodeName);
    	
    	GSNodeInfo ni = m_manager.getNodeInfo(routeNodeName);
    	// An admin request always asks for a reverse reconcile.
    	m_transport.sendReconciliationList(routeNodeName, ni,true);
    	return;
    }
	

    
} // class
