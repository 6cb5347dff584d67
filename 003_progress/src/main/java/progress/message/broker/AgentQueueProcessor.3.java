package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.util.ArrayUtil;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;

/**
 * Dispatches incoming MGrams to local queues or the routing queue, and owns each client's
 * temporary queues, including their removal and recovery logging.
 */
public class AgentQueueProcessor 
	extends DebugObject
  implements IUndeliveredMessageProcessor,
             IStateListener, QueueTypeConstants						 
{
    private AgentRegistrar m_agentReg;
    private LogManager m_logMgr;
    private Hashtable<String,IAgentQueue> m_queues;
    /**
     * Every read of m_queues here is guarded by this lock.
     */
    private final Object m_queues_lock = new Object();
    private QMsgStateMgr m_qMsgStateMgr;
    private ITempQueueDeleteListener m_tempQDeleteListener = null;
    private AgentRoutingQueue m_routingQ;
    RemoteBrokerHelper m_rbHelper = null;
    // client id -> vector of that client's temporary queues
    private LongHashTable m_tempQueues = new LongHashTable<>();

    //////////////////////////////////////////////////////////////////////////
    // Removes a client's temporary queue.
    //////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")	
    private void removeTemporaryQueue(long clientID, AgentTemporaryQueue atq,
									  Envelope env)
	{
	if (DEBUG) {
	debug(  "AQP.removeTemporaryQueue: clientID = " +
						 clientID );
	debug(  "AQP.removeTemporaryQueue: tempQueue = " +
				         atq );
	}
	TempQueueDeletionEvt evt = null;
        boolean xonceRecovery = Config.XONCE_RECOVERY;
        // The deletion event is logged before the lookup, so it is written even when the queue is
        // not found. Unlike removeTemporaryQueues, this path does not wait for the flush.
        if (xonceRecovery)
	    {
	    evt = new TempQueueDeletionEvt(clientID, atq.getQueueName(), env);
	    m_logMgr.addEvent(evt, true);
	    }

	Vector<Object> tqVec = null;
        synchronized (m_tempQueues)
	{
	// An empty map means no client has temporary queues, so return without touching the vector
	// map.
	if (m_tempQueues.isEmpty()) return;
	tqVec = (Vector<Object>)m_tempQueues.get(clientID);
	}
        if (DEBUG) debug(  "AQP.removeTemporaryQueue: tqVec = " +
						 tqVec );
        if ( tqVec == null ) return;
        if (! tqVec.isEmpty())
	{
	AgentTemporaryQueue tq = null;
        synchronized (tqVec)
	    {
	    Enumeration<Object> enu = tqVec.elements();
	    while (enu.hasMoreElements())
		{
		tq = (AgentTemporaryQueue)enu.nextElement();
		// Matching is by identity, not by name.
		if (tq == atq)
		    {
		    removeTemporaryQueue(tqVec, tq);
		    // The break is required because the vector was just modified, and continuing the
		    // enumeration would walk a changed vector.
		    break;
		    }
		}
            }
	}
        if (DEBUG) debug(  "AQP.removeTemporaryQueue: tqVec again = " +
				         tqVec );
        }

    //////////////////////////////////////////////////////////////////////////
    // removes a specific client's temporary queues
    //////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    public void removeTemporaryQueues(long clientID)
	throws InterruptedException
	{
	// When there is no entry for the client, nothing is logged, since the event is only created
	// after the lookup.
	if (m_tempQueues == null) return;
	Vector tqVec = null;
	synchronized (m_tempQueues)
	    {
	    if (m_tempQueues.isEmpty()) return;
	    tqVec = (Vector)m_tempQueues.get(clientID);
	    }

	if (tqVec == null) return;
	boolean xonceRecoverable = Config.XONCE_RECOVERY;
	TempQueueDeletionEvt evt = null;
	if (xonceRecoverable )
	    {
	    evt = new TempQueueDeletionEvt(clientID, null, null);
	    m_logMgr.addEvent(evt, true);
	    }
	try 
	    {
	    if (DEBUG) debug(  "AQP.removeTemporaryQueues: clientID = " +
			       clientID );
	    if ( ! tqVec.isEmpty() )
		{
		synchronized (tqVec)
		    {
		    IAgentQueue iaq = null;
		    // Iteration runs over a copy because removeTemporaryQueue removes each element from
		    // tqVec.
		    Vector v = (Vector)tqVec.clone();
		    Iterator iter = v.iterator();
		    while (iter.hasNext())
			{
			iaq = (IAgentQueue)iter.next();
			removeTemporaryQueue(tqVec, iaq);
			}
		    tqVec.removeAllElements();
		    }
		}
            // The map entry is dropped only once the vector is empty.
            if (tqVec.isEmpty())
		{
		synchronized (m_tempQueues)
		    {
		    m_tempQueues.remove(clientID);
		    }
		if (DEBUG) debug(  "AQP.removeTemporaryQueues remove empty vector," +
				   " clientID = " + clientID + 
				   " size of m_tempQueues: " + 
				   m_tempQueues.size() );
		}
            tqVec = null;
	    }
	finally
	    {
	    if (xonceRecoverable)
		{
		// Callers return only after the deletion event has been flushed, including when a removal
		// throws.
		m_logMgr.waitForFlush(evt);
		}
	    }
	}

    //////////////////////////////////////////////////////////////////////////
    // Removes a specific temporary queue from the temporary queue vector
    //////////////////////////////////////////////////////////////////////////
    private void removeTemporaryQueue(Vector tqVec, IAgentQueue tq)
	{
	String queueName = tq.getQueueName();
        if (DEBUG) debug(  "removeTemporaryQueue: deleting " + queueName  );

	// Lock the tempQueues vector so no other threads access it while it's
	// being updated.
	synchronized (tqVec)
	    {
            if (DEBUG) debug(  "removeTemporaryQueue: disconnecting queue " + queueName  );
	    // Order matters: the queue is disconnected, cleared, closed and reported to flow control
	    // before it leaves the client's vector and listeners are told.
	    disconnectQueue( tq );
            if (DEBUG) debug(  "removeTemporaryQueue: disconnected queue " + queueName  );

	    try { tq.clear(); 
                  if (DEBUG) debug(  "removeTemporaryQueue: cleared queue " + queueName  );
            } 
	    catch (InterruptedException e) {}

	    // Closes the queue
	    tq.close();
            if (DEBUG) debug(  "removeTemporaryQueue: closed queue " + queueName  );
	    
	    // notify the Flow Control Manager that the queue has been removed
	    m_agentReg.getFlowControlManager().onQueueDelete(tq.getQueueAddress());
            if (DEBUG) debug(  "removeTemporaryQueue: from fcm, removed queue " + queueName  );

	    // Remove the temporary queue from the client's temporary queues
	    // vector
	    tqVec.removeElement(tq);
	    if (m_tempQDeleteListener != null)
		{
		m_tempQDeleteListener.queueDeleted(tq.getQueueName());
		}
            if (DEBUG) debug(  "removeTemporaryQueue: removed from tqVec, queue " + queueName  );
	    }
        //
        // remove any advertising of this queue
        //
	if (DEBUG) debug(  "removeTemporaryQueue: remove any advertising of queue " + queueName  );

        // Global queues also have their route advertisement withdrawn. This step is skipped when
        // there is no router manager.
        if (tq.isGlobal()) {
            RouterManager rm  = m_agentReg.getRouterManager();
            if (rm != null) {
                RouteForwarder rf = rm.getRouteForwarder();
                rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, queueName);
            }            
            if (DEBUG) debug(  "removeTemporaryQueue: removed from rf, queue " + queueName  );
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Logs a snapshot of all clients' temporary queues
    //////////////////////////////////////////////////////////////////////////
    public void writeSyncTempQueues()
	throws ECannotFlushEvents
	{
	if (Config.XONCE_RECOVERY)
	    {
	    LongHashTable tempQueues = null;

	    if (m_tempQueues != null)
		{
		// The map is copied under its lock, then each vector is read under its own lock. This
		// keeps the map lock from being held while the event is built.
		synchronized (m_tempQueues)
		    {
		    if (! m_tempQueues.isEmpty())
			{
			// Use unsynchronized version now
			tempQueues = (LongHashTable)m_tempQueues.clone();
			}
		    }
		}

	    SyncTempQueueEvt evt = null;
	    if (tempQueues != null)
		{
		evt = new SyncTempQueueEvt();
		Long cid = null;
		Vector tqVec = null;
		Enumeration keyEnum = tempQueues.keys();
		while (keyEnum.hasMoreElements())
		    {
		    cid = (Long)keyEnum.nextElement();
		    tqVec = (Vector)tempQueues.get(cid.longValue());
		    synchronized (tqVec)
			{
			IAgentQueue iaq = null;
			Enumeration tqEnum = tqVec.elements();
			while (tqEnum.hasMoreElements())
			    {
			    iaq = (IAgentQueue)tqEnum.nextElement();
			    evt.addTempQueue(cid, iaq.getQueueName(),
					     iaq.getQueueType(),
					     iaq.isGlobal(),
					     iaq.getMaxQueueSizeInKiloBytes());
			    }
			}
		    } // end of while
		}
	    // An empty or missing map produces no event at all.
	    if (evt != null)
		{
		m_logMgr.tryAddEvent(evt, false);
		}
	    }
	}

    //////////////////////////////////////////////////////////////////////////
    // Restores a client's unacknowledged messages. For remote broker and
    // interbroker clients the persistent messages are marked in doubt and
    // saved back to their original queue, the rest are deleted.
    //////////////////////////////////////////////////////////////////////////
    void restore(long cid, IndexedList unacked)
    {
	if (DEBUG) debug(  "restore: starting; cid= " + cid + ", unacked msg count = " + unacked.count()  );

	IAgentQueue iaq = getQueueFromClientId(cid);
	IClientContext cc = null;
	try
	    {
	    cc = m_agentReg.getClient(cid);
	    }
	catch (EClientNotRegistered registered) {}

	// && binds tighter than ||, so this reads as (hook set and interbroker) or remote broker.
	if (cc != null && (InterbrokerHook.isSet() && cc.isInterbroker() || cc.isRemoteBroker()))
	{
	    if (DEBUG) debug(  "restore: starting; cid= " + cid  );
	    // The queue found by client id is replaced by the routing queue. If there is none, nothing
	    // is restored or deleted.
	    iaq = getRoutingQueue();
	    if (iaq == null)
		return;
	    if (DEBUG) debug(  "restore: starting; cid= " + cid + " queue= " + iaq.getQueueName()  );
	    if ((debugFlags & 0x100) != 0)
		debug(  "restore: adding messages to in-doubt list for " + cc  );

	    int count = 0;
	    int totCount = 0;
	    Enumeration enu = unacked.elements();
	    while (enu.hasMoreElements())
	    {
		totCount++;
		IMgram m = (IMgram)enu.nextElement();
		long tracking = m.getGuarenteedTrackingNum();
		String queueName = m.getBrokerHandle().getLocalQueueName();
		// Persistent messages are marked in doubt and saved back to the queue named in their
		// broker handle. Nonpersistent messages are deleted from that queue.
		if (m.isJMSPersistent())
		{
		    count++;
		    if (InterbrokerHook.isSet() && cc.isInterbroker())
			InterbrokerHook.setMsgInDoubt(cid, tracking);
		    else
			m_agentReg.getRouterManager().setMsgInDoubt(cid, tracking);
		    if (DEBUG) debug(  "AQP.restore cid: " + cid + " restoring message to original queue: " + queueName
				       + " totCount: " + totCount  );
		    m_agentReg.getQueueMsgSaver().saveMsg(queueName, m);
		    continue;
		}
		// non persistent messages are dropped
		m_agentReg.getQueueMsgSaver().deleteMsg(queueName, tracking, false);
	    }
	    if (DEBUG)
	    {
		debug(  "restore: added " + count + " persistent messages to in-doubt list for " + cc  );
		debug(  "restore: dropped " + (totCount - count) + " nonpersistent messages on disconnect for " + cc  );
	    }
	    return;
	}

	// For an exactly-once client without a queue, find the queue through the
	// tracker of the first unacked message
	if (cc != null && cc.isXOnce() && iaq == null)
	{
	    IMgram m = null;
	    ListNode head = unacked.head();
	    if (head != null)
		m = (IMgram)unacked.head().obj;
	    if (m != null)
	    {
		long tracking = m.getGuarenteedTrackingNum();
		AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
		if (tracker != null)
		{
		    String qName = tracker.getLocalQueueName();
		    if (qName != null)
			iaq = getAgentQueue(qName);
		}
	    }
	}

	if (DEBUG) debug(  "restore: IAgentQueue iaq = " + iaq  );
	if (iaq == null)
	    return;
	if (DEBUG) debug(  "restore: starting; cid= " + cid + " queue= " + iaq.getQueueName()  );

	if ((debugFlags & 0x100) != 0)
	{
	    try
	    {
		String uid = m_agentReg.getClient(cid).getUid();
		String appid = m_agentReg.getClient(cid).getAppid();
		debug(  "Restoring queue messages from (" + uid + "," + appid + ")"  );
	    }
	    catch (EClientNotRegistered registered) {}
	}
	if ((debugFlags & 0x100) != 0)
	    debug(  "Restoring to queue " + iaq.getQueueName()  );

	iaq.restore(unacked, false, true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Finds the queue an MGram is going to
    ///////////////////////////////////////////////////////////////////////////
    IAgentQueue resolveQueue(IMgram m)
    {
	// Same routing rule as newMgram. A non-routed pub/sub message yields null, and a routed
	// message that is not for a local global queue yields the routing queue.
	return resolveQueue(m.getSubject(), m.getRoutingHandle().getRouting(), m.isPubSub());
    }

    private IAgentQueue resolveQueue(ISubject subject, String node, boolean isPubSub)
    {
	IAgentQueue iaq = null;

	if (!isPubSub)
	{
	    // subject string is prepended by the generation
	    String fullSubjectName = subject.getSubjectString();
	    if (DEBUG) debug(  "resolveQueue: full subject name = " + fullSubjectName  );
	    if (fullSubjectName != null)
		fullSubjectName = fullSubjectName.substring(fullSubjectName.indexOf(".") + 1);
	    synchronized (m_queues_lock)
	    {
		iaq = m_queues.get(fullSubjectName);
	    }
	}

	if (DEBUG) debug(  "resolveQueue: mgram subject = " + subject.getJMSName()  );

	boolean routeFlag = false;
	if (node != null)
	    routeFlag = true;

	if (!routeFlag)
	{
	    if (iaq != null)
		return iaq;
	    return null;
	}
	if (iaq != null && iaq.isGlobal() &&
	    (node.equals(Config.ROUTING_NODE_NAME) || "".equals(node)))
	    return iaq;
	// anything else goes through the routing queue
	return m_routingQ;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Reserves queue space for an MGram sent to several PTP recipients.
    // Either all reservations succeed or the ones made are undone.
    ///////////////////////////////////////////////////////////////////////////
    boolean reserveQSpace(IMgram mgram, IClientContext publisher, FastVector ptpRecipients)
    {
	boolean failure = false;
	// The count comes from m_count, not from the array length, so trailing slots of m_data are
	// ignored.
	int numRecipients = ptpRecipients.m_count;
	IAgentQueue[] localQueues = new IAgentQueue[numRecipients];
	boolean forUnblockedRemoteDestination = false;
	IRemoteBroker irb = null;
	RecipientWrap rw = null;
	String nodeName = null;
	IClientContext cc = null;
	int numProcessed = 0;
	int numBlocked = 0;
	int numUnblocked = 0;
	// Local reservations are made one by one, blocked routes share one reservation on the routing
	// queue, and unblocked routes are force-reserved only after everything else succeeded. If any
	// step fails, the local reservations already made are undone. For example, with recipients
	// local A, blocked route, local B: if B fails at index 2, numProcessed is 2 and only A is
	// unreserved, because index 1 never reserved local space.
	boolean[] reservedSpace = new boolean[numRecipients];
	Vector blockedIRBs = null;

	mgram.setEnqueuedSize( mgram.getEnqueuedSize() );

	// The whole classification and reservation pass holds the routing queue's dequeue lock, so the
	// blocked or unblocked state of a route cannot change partway through.
	synchronized (m_routingQ.getDequeueLock())
	{
	    for (int ii = 0; ii < numRecipients; ii++)
	    {
		rw = (RecipientWrap)ptpRecipients.m_data[ii];
		cc = rw.getClient();
		IAgentQueue iaq = cc.getLocalQueue();
		nodeName = cc.getTargetNodeName();
		localQueues[ii] = iaq;
		forUnblockedRemoteDestination = false;
		if (iaq == m_routingQ)
		{
		    irb = m_rbHelper.selectRemoteBroker(nodeName, null, mgram);
		    forUnblockedRemoteDestination = checkMessaageSentDirectly(forUnblockedRemoteDestination, irb);
		}
		reservedSpace[ii] = false;
		if (forUnblockedRemoteDestination)
		{
		    numUnblocked++;
		}
		else if (iaq == m_routingQ)
		{
		    numBlocked++;
		    // A blocked route with no selected remote broker still counts toward numBlocked but
		    // adds no pending queue name.
		    if (irb != null)
		    {
			if (blockedIRBs == null)
			    blockedIRBs = new Vector<>();
			blockedIRBs.addElement(irb);
		    }
		}
		else
		{
		    if (!reserveQSpace(mgram, publisher,
				       (publisher != null) ? publisher.getFlowController() : null,
				       iaq, null))
		    {
			failure = true;
			// Only entries before the failing index were reserved, so the failing one itself is
			// not undone.
			numProcessed = ii;
			break;
		    }
		    reservedSpace[ii] = true;
		}
	    }

	    // one reservation on the routing queue covers all blocked routes
	    if (!failure && numBlocked > 0)
	    {
		String[] blockedRoutes = null;
		if (blockedIRBs != null)
		{
		    blockedRoutes = new String[blockedIRBs.size()];
		    for (int ii = 0; ii < blockedIRBs.size(); ii++)
			blockedRoutes[ii] = ((IRemoteBroker)blockedIRBs.elementAt(ii)).getPendingQueueName();
		}
		if (!reserveQSpace(mgram, publisher,
				   (publisher != null) ? publisher.getFlowController() : null,
				   m_routingQ, null, numBlocked, blockedRoutes))
		{
		    failure = true;
		    // When the shared routing reservation fails, every local reservation made in the loop
		    // must be undone, so the undo loop has to cover all recipients.
		    numProcessed = numRecipients;
		}
	    }
	}

	if (!failure)
	{
	    // One forced reservation is made per unblocked recipient. This happens after the dequeue
	    // lock is released and only on overall success, so nothing here ever needs undoing.
	    for (int ii = 0; ii < numUnblocked; ii++)
		m_routingQ.forceReserve(mgram);
	}
	else
	{
	    for (int ii = 0; ii < numProcessed; ii++)
	    {
		if (reservedSpace[ii])
		    localQueues[ii].unreserve(mgram.getEnqueuedSize());
	    }
	}
	return !failure;
    }
    
    public void newMgram(IMgram m, IClientContext publisher) 
        throws InterruptedException
    {
        // Space is reserved only for messages outside a transaction.
        newMgram( m, publisher,
                  (publisher != null) ?
                      publisher.getFlowController() :
                      null,
                  ! m.hasTxn(), false );
    }

    public void newMgram(IMgram m, IClientContext publisher, IFlowController flowController)
        throws InterruptedException
    {
        // This overload always reserves space.
        newMgram( m, publisher, flowController, true, false );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dispatch an MGram, with the publisher's flow controller
    ///////////////////////////////////////////////////////////////////////////
    void newMgram(IMgram m, IClientContext publisher, boolean reserveSpace,
		  boolean deliverOnly) 
        throws InterruptedException
    {
	newMgram( m, publisher, 
                  (publisher != null) ?
                      publisher.getFlowController() :
                      null,
		  reserveSpace, deliverOnly  );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dispatch an MGram. 
    ///////////////////////////////////////////////////////////////////////////
    private final void newMgram(IMgram m, IClientContext publisher, IFlowController flowController,
		      boolean reserveSpace, boolean deliverOnly)
        throws InterruptedException
    {
	IAgentQueue iaq = null;

	// Get the queue this MGram is going to, if it is not for a topic
	if (!m.isPubSub())
	{
	    // subject string is prepended by the generation
	    String fullSubjectName = m.getSubject().getSubjectString();
            if (DEBUG) debug(  "newMgram: full subject name = " + fullSubjectName  );
	    if (fullSubjectName != null)
	    {
		// Same prefix stripping as in resolveQueue. The two lookups must stay in step, or
		// resolveQueue and dispatch will pick different queues.
		fullSubjectName = fullSubjectName.substring(fullSubjectName.indexOf(".") + 1);
		// special case where temporary queue's name begins with "SonicMQ.routingQueue"
                // check only GET messages
                // and only for msgs going to routing queue
		if (m.getType() == 13 && fullSubjectName.startsWith("SonicMQ.routingQueue")) {
                    fullSubjectName = "SonicMQ.routingQueue";
                }
	    }
	    // Look the queue up in the queue list
	    synchronized (m_queues_lock)
	    {
		iaq = (IAgentQueue)m_queues.get(fullSubjectName);
	    }
	}

	if (DEBUG) debug(  "newMgram: mgram subject = " + m.getSubject().getJMSName()  );

	// If this MGram is a GET MGram, then call the agent queue's get method
	if ( m.getType() == 13 )
	{
	    handleGetMgram(m, publisher, iaq);
	    return;
	}

	// Delayed Delivery messages are enqueued to their own queue
	String delayedDeliveryQueue = "$Q.SonicMQ.delayedDeliveryQueue";
	// This compares the unstripped subject string, so it must include the "$Q." prefix. The lookup
	// below uses the stripped name.
	if (m.getSubject().getSubjectString().equals(delayedDeliveryQueue))
	{
	    // Lock on the queues
	    synchronized (m_queues_lock)
	    {
		// Now Get the Delayed Delivery Queue
		iaq = (IAgentQueue)m_queues.get("SonicMQ.delayedDeliveryQueue");
	    }

	    handlePutMgram(m, publisher, flowController, iaq, reserveSpace, false, deliverOnly);

	    return;
	}

	//////////////////////// ROUTING ////////////////////////////////

	// If this message has routing, then send the mgram to the routing queue
	// for processing by the remote route manager. We will only consult the
	// routing table if the message is to be forwarded to another node
	// (ie, only do this step if a node field exists in the Mgram).
	// Otherwise, route to the local queue or nack the publisher.
	boolean routeFlag = false;
	String node = m.getRoutingHandle().getRouting();
	if (node != null)
	    {
	    routeFlag = true;
	    }

	if (!routeFlag)
	{
	    // handle message to local queue
	    if (iaq != null)
	    {
		// local queue
		handlePutMgram(m, publisher, flowController, iaq, reserveSpace, false, deliverOnly);
	    }
	    else
	    {
		// send negative ack back to publisher 
		sendPublicationAckBackWithErrorCode(m, publisher);
		if (DEBUG) debug("Destination queue not found, mgram put on dead message queue:");
	    }
	}
	else // (routeFlag == true)
	{
	    // Msg is for a local queue, check for validity
	    if (iaq != null &&
					       iaq.isGlobal() &&
					       (node.equals(
					    Config.ROUTING_NODE_NAME) ||
					    ("".equals(node))))
	    {
		handlePutMgram(m, publisher, flowController, iaq, reserveSpace, false, deliverOnly);
	    }
	    else // The message didn't point to a valid local queue -> forward it
	    {
		// Verify that the target of this message exists
		if (node.equals(Config.ROUTING_NODE_NAME) && isForGlobalTemporaryDestination(m))
		{
		    // Validate the global temporary destination
		    boolean valid = validateGlobalTemporaryDestination(node, m, publisher);
		    if(!valid) 
		    return;
		}
		handlePutMgram(m, publisher, flowController, m_routingQ, reserveSpace, true, deliverOnly);
	    }
	}
    }


    // this method checks if the message is for a global destination
    private boolean isForGlobalTemporaryDestination(IMgram m)
    {
	boolean isForGlobalTemporaryDestination = false;

	String node = m.getRoutingHandle().getRouting();
	if (node != null)
	{
	    if (m.getSubject().isQueue() && m.getSubject().isTemporary())
	    {
		isForGlobalTemporaryDestination = true;
	    }
	}
	return isForGlobalTemporaryDestination;
    }

    // this method checks that a route to the global temporary destination exists
    private boolean validateGlobalTemporaryDestination(String nodeParam, IMgram m, IClientContext publisher)
    {
	String node = nodeParam;

	boolean valid = true;

	// Get the routing manager
	RouterManager rm = 
	    AgentRegistrar.getAgentRegistrar().getRouterManager();

	// Get the routing table
	RouteForwarder rf = rm.getRouteForwarder();

	// Get the subject string hierarchy
	int [] dest = null;
	if (!m.isPubSub())
	    dest = m.getSubject().getMatchVector();

	// Now look up the next destination for this mgram
		// an empty node means this node
	if ("".equals(node)) 
	    node = Config.ROUTING_NODE_NAME;
		// call Router Forwarder 
		boolean routeDefined = rf.lookupGlobalDestination(node, dest);
		if (!routeDefined)
		{
		    valid = false;
		    // nack the publisher; remote broker and interbroker publishers get the remote form
		    if (publisher != null)
		    {
			boolean isRemoteBroker = publisher.isRemoteBroker();
			boolean isInterbroker = publisher.isInterbroker();
			// Ordinary clients get the local nack form. Remote brokers, and interbrokers when
			// InterbrokerHook is set, get the remote form.
			if (!isRemoteBroker && !isInterbroker)
			{
				publisher.sendErrorAck(m, (short) -15, false);
			}
                	if (InterbrokerHook.isSet() && publisher.isInterbroker() || (publisher.isRemoteBroker()))
			{
			    publisher.sendErrorAck(m, (short) -15, true);
			}
		    }
		}
        return valid;
    }


    //////////////////////////////////////////////////////////////////////////
    // Puts a recovered message back on its queue.
    //////////////////////////////////////////////////////////////////////////
    private void recoveredMgram(IMgram m) throws InterruptedException
    {
	IAgentQueue iaq = null;

	// subject string is prepended by the generation
        String fullSubjectName = m.getSubject().getSubjectString();
        String subject = fullSubjectName.substring(fullSubjectName.indexOf(".") + 1);
	// Find queue
	synchronized (m_queues_lock)
	    {
    	    iaq = (IAgentQueue) m_queues.get(subject);
	    }

	// handlePutMgram is called with reserveSpace false, so space is force-reserved here first. If
	// the queue is not found, the message is dropped without a cancel.
	if (iaq != null)
	    {
	    iaq.forceReserve(m);   // re-reserve the q space
	    m.setEnqueuedSize(  m.getEnqueuedSize() );
	    handlePutMgram(m, null, null, iaq, false, false, true  );
	    }
    }

    //////////////////////////////////////////////////////////////////////////
    // Puts a recovered message back on its queue, or cancels it if the
    // queue is not registered
    //////////////////////////////////////////////////////////////////////////
    public void recoveredTemporaryMgram(IMgram m)
        throws InterruptedException
    {
	IAgentQueue iaq = null;

	// subject string is prepended by the generation
	String fullSubjectName = m.getSubject().getSubjectString();
	String subject = fullSubjectName.substring(fullSubjectName.indexOf(".") + 1);
        synchronized (m_queues_lock)
           {
	   iaq = (IAgentQueue) m_queues.get(subject);
           }

	if (iaq != null)
	{
	    recoveredMgram(m);
	}
	else
	{
	    // The temporary queue is not registered with the broker
	    cancelMsg(m.getGuarenteedTrackingNum(), subject, false);
	}
    }

    //////////////////////////////////////////////////////////////////////////
    // Cancels a message from the database.
    //////////////////////////////////////////////////////////////////////////
    public void cancelMsg(long msgId, String queueName, boolean delete)
        throws InterruptedException
    {
	// In-doubt state is cleared first. A live tracker then cancels the message itself; only
	// without a tracker is the store touched, and only when delete is true.
	if (m_qMsgStateMgr.isMsgInDoubt(msgId))
	    {
	    m_qMsgStateMgr.removeInDoubtMsg(msgId);
	    }

	AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(msgId);
	if (tracker != null)
	    {
	    tracker.canceled(false);
	    }
	else
	    {
	    if (delete)
		{
		m_agentReg.getQueueMsgSaver().deleteMsg(queueName, msgId, false);
		}
	    }
    }

    // handleGetMgram passes a GET request on to the queue
    private void handleGetMgram(IMgram m, IClientContext publisher, IAgentQueue iaq)
	{
	if ( iaq == null )      // if queue is not found
	{
	    sendPublicationAckBackWithErrorCode( m, publisher ); // send nack back
	    if (DEBUG) debug( "Destination queue not found, dropping mgram:" );
	    if (DEBUG) m.dump(  );
	    return;
	}

	// Normal processing, we have found a destination queue
	int count = 1;                      // count of messages to be sent
	try {
	    // The body must hold a two-byte getType and a four-byte count, so at least 6 bytes. Any
	    // exception while reading or dispatching is logged, and the GET is dropped without a nack.
	    byte[] body = m.getRawBody(  ); // Get body with the count in it
	    short getType = ArrayUtil.readShort(body, 0); // first two bytes = getType
	    count = ArrayUtil.readInt(body, 2);		// next four bytes = count
	    iaq.get(publisher.getId(), getType, count, publisher.isInterbroker() || publisher.isRemoteBroker());
	} catch (Exception e) {
	    if (DEBUG) debug("Error reading count from GET message");
            BrokerComponent.getComponentContext().logMessage( e, 2);	    
	}
    } // handleGetMgram

    /**
     *   Sends a negative ack back to the publisher.
     */  
    private static void sendPublicationAckBackWithErrorCode( IMgram m, IClientContext publisher )
    {
        if (publisher != null)
            {
            publisher.sendErrorAck(m, (short) -15, false);
            }
    }


    private boolean reserveQSpace( IMgram m,
                                   IClientContext publisher,
                                   IFlowController flowController,
                                   IAgentQueue iaq,
                                   IMgram nackMgram )
    {
        // A single reservation, counted once, with no pending route names.
        return reserveQSpace( m, publisher, flowController, iaq, nackMgram, 1, null );
    }

}
