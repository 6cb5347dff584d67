package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.util.server.LongVector;

/**
 * DeadMessageQueue represents the General broker's receivable dead message queue.
 */
public final class DeadMessageQueue extends BrowsableBaseQueue 
	implements IReceivable, IRecycler, ISavable, ISelectable
{
    LongVector			    m_receivers;
    LongHashTable                   m_browsers;
    LongHashTable		    m_selectors;
    long                            m_saveThreshold;
    float                           m_notifyFactor;
    long			    m_notifySize;
    Vector			    m_recycledQElements;
    long			    m_maxRecycledQElementCount;
    BrowsableBaseQueue.BrowseResultsContainer m_theBrowseResultsContainer;
    LogManager			    m_logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();

    static final float		s_DFLT_DMQ_NOTIFY_FACTOR = 0.85F;	// 85%
    static final long		s_DFLT_SAVE_THRESHOLD = 1572864;
    static final long		s_DFLT_MAX_QUEUE_SIZE = 16777216;
    static final int		s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE = 1;

    /**
     * Constructor
     * @param qName name of the queue
     * @param numPriorities number of priorities of messages
     * @param maxQueueSize maximum queue size in bytes
     * @param sqc the savable queue context
     * @param env a hash table containing queue property settings (unused).
     */
    public DeadMessageQueue(String qName, int numPriorities, int maxQueueSize, ISavableQueueContext sqc, Hashtable env)
    {
	super(qName, numPriorities, maxQueueSize, sqc);

	// keep the notify factor between 10% and 99%
	if(Config.DMQ_NOTIFY_FACTOR >= 1.0)
	    m_notifyFactor = 0.99f;
	else if(Config.DMQ_NOTIFY_FACTOR < 0.10)
	    m_notifyFactor = 0.10f;
	else
	    m_notifyFactor = Config.DMQ_NOTIFY_FACTOR;

	// The threshold for capacity notifications. With the 0.85 factor and a 16777216-byte maximum
	// it is roughly 14.26 million bytes. It must be recomputed whenever the maximum changes, as
	// both setters do.
	m_notifySize = (long) (m_notifyFactor * m_maxQueueSize);

	m_saveThreshold = s_DFLT_SAVE_THRESHOLD;

	m_maxRecycledQElementCount = 50;
	m_recycledQElements = new Vector();

	m_theBrowseResultsContainer = new BrowsableBaseQueue.BrowseResultsContainer();
    }

    /**
     * Enqueue message in the DMQ.
     * @param m IMgram object
     */
    public synchronized void enqueue(IMgram m)
    {
	if (m == null)
	    return;

	long tracking = m.getGuarenteedTrackingNum();
	int prio = m.getPriority();
	long len = m.getEnqueuedSize();
	long tte = m.getTTE();

	DMQElement elem = (DMQElement) reuse(s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);

	if (elem != null) {
	    elem.repopulate(m, tracking, prio, len, tte);
	} else {
	    elem = new DMQElement(m, tracking, prio, len, tte);
	}

	// Set the QElement enqueue tm; the broker handle's enqueue time is cleared.
	m.getBrokerHandle().setPtpEnqueueTime(0);
	elem.setEnqueueTime(System.currentTimeMillis());


	//
	// Set Reason Code
	//
        Integer reasonCode = null;
	Object reasonCodeObj = m.getSidebandData().getProperties().get("JMS_SonicMQ_undeliveredReasonCode");
	// A reason code stored as any type other than Integer is parsed from its string form. If
	// parsing fails it becomes -1, and the replacement is logged so the message is still queued.
	if ((reasonCodeObj != null) && ! (reasonCodeObj instanceof java.lang.Integer)) {
	    try {
		reasonCode = Integer.parseInt(reasonCodeObj.toString());
	    } catch (Exception e) {
		// can't throw, so use something sane
		reasonCode = -1;
	    }

	    long timestamp = m.getSidebandData().getTimestamp();
	    BrokerComponent.getComponentContext().logMessage(
		"Message with timestamp " + timestamp +
		" : unexpected JMS_SonicMQ_undeliveredReasonCode" +
		" type in DMQ message - type: " + reasonCodeObj.getClass().getName() +
		", value: " + reasonCodeObj.toString() +
		", replacing with Integer(" + reasonCode + ")",
		Config.WARNING);
	} else {
	    // This branch is reached for both null and Integer. A null code leaves the element's
	    // reason code unset.
	    reasonCode = (Integer) reasonCodeObj;
	}


	populateReasonCode(reasonCode, elem);

    	// Put the name on the broker handle so that we know which queue we're on when ACKing etc.
	m.getBrokerHandle().setLocalQueueName(m_qName);
	// The element must be linked into the queue before the selectors are told about it, and before
	// save() walks the queue from the front.
	super.enqueue(elem, prio, len);
	updateSelectorsOnEnqueue(elem);

	// check if we need to save this message and maybe some others.
	if(this.getCurrentEnqueuedSize() > m_saveThreshold)
	    save(elem);

	// Capacity notification and shutdown check
	notificationAndShutdownCheck();
	notifyAll();
    }

    /**
     * Requeue a message into this DLQ.
     * @param m IMgram object
     * @param preserveRedelivery is this a redelivered message?
     */
    public synchronized void reenqueue(IMgram m, boolean preserveRedelivery)
    {
	if (m == null)
	    return;

	long tracking = m.getGuarenteedTrackingNum();
	int prio = m.getPriority();
	long len = m.getEnqueuedSize();
	long tte = m.getTTE();

	DMQElement elem = (DMQElement) reuse(s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);

	if (elem != null) {
	    elem.repopulate(m, tracking, prio, len, tte);
	} else {
	    elem = new DMQElement(m, tracking, prio, len, tte);
	}

	// Set Reason Code
	populateReasonCode(reasonCode(m), elem);

	// Set the QElement enqueue tm
	long tm = m.getBrokerHandle().getPtpEnqueueTime();
	// A positive handle time carries the original enqueue time across the reenqueue. It is then
	// cleared so it is used only once.
	if (tm > 0) {
	    elem.setEnqueueTime(tm);
	    m.getBrokerHandle().setPtpEnqueueTime(0);
	} else {
	    elem.setEnqueueTime(System.currentTimeMillis());
	}

	super.reenqueue(elem, prio, len, preserveRedelivery);
	updateSelectorsOnReenqueue(elem);

	// Capacity notification and shutdown check
	notificationAndShutdownCheck();
	notifyAll();
    }

    /**
     * Dequeue the message from a given priority
     * @param prio priority of message
     * @return A Mgram object or null if this request timed out
     */
    public synchronized Object dequeue(int prio)
    {
	QElement elem = (QElement) super.dequeue(prio);
	if(elem == null) {
	    // the user may have timed out before the enqueue.
	    // if this is the case, be nice, signal someone else... 
	    // there could be another message...
	    notifyAll();
	    return null;
	}
	
        // Get the message
	IMgram payload = retrieve(elem);

	// Set some state and data:
	cancelPendingSave(elem, payload);
	updateSelectorsOnDequeue(elem);
	updateBrowsersOnDequeue(elem);

	// Save the reenqueue count 
	byte reenqueues = elem.getReenqueueCount();
	// The reenqueue count is read before recycle() because recycling clears the element's state
	// for reuse. After that call, elem must not be touched.
	recycle(elem, s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);

	// Setup reenqueued attribute
	if (payload != null) { 
	    if (reenqueues > 0) {
		payload.setSuccessor(true);
		payload.setReenqueueCount(reenqueues);
	    }
	    notifySpaceAvailable();
	}

	notifyAll();
	return payload;
    }

    /**
     * Dequeue the message
     * @return A Mgram object
     */
    public synchronized Object dequeue()
    {
	// This check guards the call below. With an empty queue m_highestNonEmptyPriority is -1, which
	// is not a valid priority.
	if(m_totalEnqueuedCount == 0) { 
	    // the user may have timed out before the enqueue.
	    // if this is the case, be nice, signal someone else... 
	    // there could be another message...
	    notifyAll();
	    return null;
	}

	return dequeue(m_highestNonEmptyPriority);
    }

    /**
     * Dequeue the given message in a consumption-browsing queue
     * @param tn tracking number
     * @return A Mgram object
     * @see BrowsableBaseQueue
     */
    public synchronized Object dequeueByTrackingNum(long tn) {
	DMQElement elem = (DMQElement) super.dequeue(tn);

	if(elem == null) {
	    // the user may have timed out before the enqueue.
	    // if this is the case, be nice, signal someone else... 
	    // there could be another message...
	    notifyAll(); 
	    return null;
	}

	IMgram payload = retrieve(elem);
	cancelPendingSave(elem, payload);

	updateSelectorsOnDequeue(elem);
	updateBrowsersOnDequeue(elem);

	// Save the reenqueue count 
	byte reenqueues = elem.getReenqueueCount();
	// The count is taken before recycling for the same reason as in dequeue(int): the recycled
	// element is reset.
	recycle(elem, s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);

	// Setup reenqueued attribute
	if (payload != null) { 
	    if (reenqueues > 0) {
		payload.setSuccessor(true);
		payload.setReenqueueCount(reenqueues);
	    }
	    notifySpaceAvailable();
	}

	notifyAll(); 
	return payload;
    }

    /**
     * Dequeue the message for a particular local agent
     * @param id local agent id
     * @return A Mgram object
     */
    public synchronized Object dequeue(long id)
    {
	// These are cases which we can do immediately. If we have no messages
	// or we have no select clause.
	if(m_totalEnqueuedCount == 0) {
	    // the user may have timed out before the enqueue.
	    // if this is the case, be nice, signal someone else... 
	    // there could be another message...
	    notifyAll();
	    return null;
	}

	// Receivers without a selector take the head of the queue, the same as a plain dequeue.
	if(m_selectors == null)
	    return dequeue(); 

        SelectorElement se = (SelectorElement) m_selectors.get(id);
	if (se == null)
	    return dequeue(); // no select for this one! 
	
	// There is a select clause. -- More expensive processing...
	QElement elem = (QElement) select(se);
	// A non-match is not exhaustive for the other receivers. The wakeup lets waiting receivers
	// with different selectors try the same messages.
	if(elem == null) {
	    // nothing for me! 
	    // but someone else may want this. hand it off (note, this does not
	    // happen in non-selector situations)
	    notifyAll();
	    return null;
	}

	IMgram payload = (IMgram) elem.getPayload();

	// Now remove it. we've used it (note that there is no locking here
        // ... but this goes for all implementations of queues so far).
	long tn = elem.getTracking();
	// This removes by tracking number because the selected element may sit anywhere in its
	// priority chain, not only at the head.
	super.dequeue(tn);

	// Need to update all the selectors and browsers. They're updated
        // on delete.
	updateSelectorsOnDequeue(elem);
	updateBrowsersOnDequeue(elem);

	// Save the reenqueue count and recycle the qelement
	byte reenqueues = elem.getReenqueueCount();
	// Same ordering: read the count first, then recycle.
	recycle(elem, s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);

	// Setup reenqueued attribute
	if (payload != null) { 
	    if (reenqueues > 0) {
		payload.setSuccessor(true);
		payload.setReenqueueCount(reenqueues);
	    }
	    notifySpaceAvailable();
	}

	notifyAll(); // tell the others to go look again
	return payload;
    }

    /**
     * Dequeue a message from a Queue, waiting if the Queue is empty.
     * For an empty Queue, dequeueWait() suspends the caller and waits until a new message
     * is enqueued (i.e. it waits until the Queue is not empty).
     * 
     * @return A Mgram object
     * @throws InterruptedException thread interrupted exception
     */
    public synchronized Object dequeueWait() throws InterruptedException 
    {
	 // Waiting in a loop re-checks the count after every wakeup. notifyAll is used for every state
	 // change, so a wakeup does not guarantee a message.
	 while(m_totalEnqueuedCount == 0) { 
	    wait();
	 }
	 return dequeue();
    }

    /**
     * Dequeue a message from a Queue for a particular client, waiting
     * if the Queue is empty. For an empty Queue, dequeueWait(long)
     * suspends the caller and waits until a new message is entered
     * (i.e. it waits until the Queue is not empty).
     *
     * With a selector, dequeueWait(long) suspends the calling thread while the
     * selector's cursor is at the end of the Queue.
     * 
     * @param id client connection ID
     * @return A Mgram object
     * @throws InterruptedException thread interrupted exception
     */
    public synchronized Object dequeueWait(long id) throws InterruptedException
    {
	// Same as dequeueWait() if no select clause
	Object payload = null;
	SelectorElement se = null;
    if (m_selectors != null)
		se = (SelectorElement) m_selectors.get(id);

	while(payload == null) {
	    // wait for new messages -- with a selector wait while its cursor
	    // is at the end, otherwise wait while the queue is empty.
	    if(m_selectors != null && se != null) {
		// With a selector, an empty queue is not the only reason to block. The receiver waits
		// until its own cursor has somewhere to advance.
		while(se.getAtEnd() == true) { wait(); /* Cursor is at the ends */ }
	    } else {
		while(m_totalEnqueuedCount == 0) { wait(); /* No selection clause */ }
	    }

	    // dequeue(id) can still return null if another receiver took the match first. The outer
	    // loop then waits again.
	    payload = dequeue(id);
	}
	return payload;
    }

    /**
     * Clears the local JMS Queue by aborting the enqueued JMS MESSAGES.
     */
    public synchronized void clear() throws InterruptedException
    {
	if (m_totalEnqueuedCount == 0)
	    return;

	// The token at index highest+1 precedes the highest non-empty priority chain. Walking from it
	// visits every message from highest to lowest priority.
	QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority+1].m_next;
	int prio = m_highestNonEmptyPriority;
	QElement prev = null;
	QElement next = null;
	AgentQueueMsgTracker tracker = null;
	boolean lastOne = false;

	while (elem != null) {
	    // A QToken marks the start of the next lower priority
	    if (elem instanceof QToken) {
		// Each token passed marks the move to the next lower priority chain. This keeps prio
		// aligned with m_elementsEnqueuedCount.
		prio --;
		elem = elem.getNext();
		continue;
	    }

	    // Only the final element forces a log flush, so a large clear costs one wait rather than
	    // one per message.
	    lastOne = m_totalEnqueuedCount == 1;

	    // If we're post processing or its an asynchronous reenqueue request, cancel it!
	    cancelPendingSave(elem, elem.getPayload());

	    // Messages with a live tracker are cancelled through it. Otherwise a saved message is
	    // deleted from the store directly, and an ack event is logged.
	    if ((tracker = AgentQueueMsgTracker.getTracker(elem.getTracking())) != null) {
		tracker.canceled(lastOne);
	    }
	    else {
		   if (((SavableQElement)elem).isSaved()) {
			   boolean deleted = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().deleteMsg(m_qName, elem.getTracking(), true);

			   // create an event for ack
			   QueueMsgAckedEvt evt = new QueueMsgAckedEvt(elem.getTracking(), null, deleted);
			   m_logMgr.addEvent(evt, lastOne);

			   if(lastOne) m_logMgr.waitForFlush(evt);
		   }
	    }

	    //Remove the QElement
	    prev = elem.getPrevious();
	    next = elem.getNext();
	    prev.setNext(next);
	    next.setPrevious(prev);
	    recycle(elem, s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);
	    elem = next;
	    // The counters are decremented per element so that tracker and ack logic still sees an
	    // accurate count, which feeds lastOne. They are zeroed again after the loop regardless.
	    m_elementsEnqueuedCount[prio]--;
	    m_totalEnqueuedCount--;
	}
	
	// The cursors and browsers are reset after the chains are emptied. Otherwise they would still
	// point at recycled elements.
	if (m_selectors != null) {
            Enumeration enumeration = m_selectors.elements();
            SelectorElement se = null;
            while (enumeration.hasMoreElements()) {
		se = (SelectorElement) enumeration.nextElement();
		if (se != null)
		    se.resetCursor();
	    }
	}
	
	if (m_browsers != null) {
	    Enumeration enumeration = m_browsers.elements();
	    BrowserElement be = null;
	    while (enumeration.hasMoreElements()) {
		be = (BrowserElement) enumeration.nextElement();
		if (be != null)
		    be.resetOnClear();
	    }
	}

	((ISavableQueueContext)m_bqc).getQueueMsgSaver().flush();
	
	// The totals are reset explicitly as well. The enqueued size is never adjusted per element
	// inside the loop.
	m_totalEnqueuedCount = 0;
	setCurrentEnqueuedSize(0);
	
	for (int i = 0; i < m_numPriorities; i++)
	    m_elementsEnqueuedCount[i] = 0;
	
	// A value of -1 marks the queue as empty for the dequeue and save paths, which index the token
	// array with highest+1.
	m_highestNonEmptyPriority = -1;

	notifySpaceAvailable();
	notifyAll();
    }


    /**
     * Unreserves the specified amount of space.
     * @param size the amount of space to unreserve in bytes
     * @see BaseQueue
     */
    public synchronized void unreserve(int size)
    {
	super.unreserve(size);
	notifySpaceAvailable();
    }

    /**
     * Notify Flow Control that space is available for queue.
     */
    synchronized void notifySpaceAvailable() 
    {
	long available = this.getCurrentAvailableSize();
	// A configured notify size larger than the queue itself could never be reached, so the default
	// is used in that case.
	long min_notifysize = (Config.FLOW_CONTROL_NOTIFY_SIZE <= m_maxQueueSize ? (long)Config.FLOW_CONTROL_NOTIFY_SIZE : Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE);
	// Flow control is only told about space once at least the minimum notify size is free. This
	// avoids waking senders for tiny gains.
	if (available > 0 && available >= min_notifysize)
		m_bqc.getFlowControlManager().onSpaceAvailable(getQueueAddress(), available); 
    }

    /**
     * Send the capacity notification, and shut the broker down when the queue is over its maximum size.
     */
    private void notificationAndShutdownCheck()
    {
	// Fire the capacity notification
	long currentSize = this.getCurrentEnqueuedSize();
	if(currentSize > m_notifySize) { 
	    // For example, 15000000 bytes on a 16777216-byte queue gives 89%. A non-positive maximum
	    // reports 100 rather than dividing by zero.
	    int percentFull = (m_maxQueueSize > 0) ? (int)((currentSize * 100)/m_maxQueueSize) : 100;

	    BrokerManagementNotificationsHelper.sendStateDMQCapacityNotification(Config.BROKER_NAME, (short)percentFull); 
	}

	if(currentSize > m_maxQueueSize) {
	    // Check to see if we are in shutdown already (component state 1)
	    if(((BrokerComponent.getBrokerComponent()).getState()).shortValue() == 1 ||
		progress.message.broker.Broker.isInShutdown()) {
		return;
	    }

	    // no room in the queue. There really isn't any logical response
	    // but to shutdown this broker
	    if(!progress.message.broker.Broker.isInShutdown()) {  // don't spam this!
		Object[] obj = new Object[1];
		// The maximum is logged in KB, truncated by the integer division.
		obj[0] = ( new Integer((int)(m_maxQueueSize/1024))).toString();
		BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(prAccessor.getString("DMQ_FULL_PRESHUTDOWN"), obj), Config.SEVERE);

		try {
		    (BrokerComponent.getBrokerComponent()).abort(prMessageFormat.format(prAccessor.getString("DMQ_FULL_POSTSHUTDOWN"), obj), BrokerComponent.STOP_NORMAL);
		} catch(EBrokerAborted b) { }
	    }
	}
    }

    /**
     * set the allowable max queue size
     * @param maxQueueSize maximum queue size
     */
    public synchronized void setMaxQueueSizeInBytes(long maxQueueSize)
    {
	super.setMaxQueueSizeInBytes(maxQueueSize);
	m_notifySize = (long) (m_notifyFactor * m_maxQueueSize);
    }


    /**
     * set the allowable max queue size
     * @param maxQueueSize maximum queue size
     */
    public synchronized void setMaxQueueSizeInKiloBytes(int maxQueueSize)
    {
	super.setMaxQueueSizeInKiloBytes(maxQueueSize);
	m_notifySize = (long) (m_notifyFactor * m_maxQueueSize);
    }


    // interface IRecycler
    /**
     * Recycles the QElement for reuse.
     * @param obj the QElement object to recycle.
     * @param typeCode the type of the QElement to recycle.
     */
    public synchronized void recycle(Object obj, int typeCode)
    {
	if (typeCode == s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE) {
	    DMQElement  elt = (DMQElement) obj;
	    // Saved elements are never pooled. The pool holds at most m_maxRecycledQElementCount (50)
	    // elements, and any extras are left to garbage collection.
	    if (!elt.isSaved()) {
		elt.recycle();
		if (m_recycledQElements.size() < m_maxRecycledQElementCount)
		    m_recycledQElements.add(elt);
	    }	   
	}
    }

    /**
     * Re-uses a previously recycled QElement object.
     * @param typeCode the type of the QElement object to reuse.
     */
    public synchronized Object reuse(int typeCode)
    {
	Object obj = null;
	if (typeCode == s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE) {
	    if (!m_recycledQElements.isEmpty()) {
		// Pooled elements are reused oldest first. An empty pool returns null, and the caller then
		// allocates a new element.
		obj = m_recycledQElements.firstElement();
		m_recycledQElements.removeElement(obj);
	    }
	}
	return obj;
    }

    // Interface IReceivable methods
    /**
     * Install a receiver in a receivable queue.
     * @param receiverID the receiver identifier
     * @param selectorString the selector that is used to filter the messages
     */
    public synchronized boolean openLocalJMSReceiver(long receiverID, String selectorString) 
    	throws ParseException, TokenMgrError 
    {
	//
	// Install a new receiver in this queue
	//
	if (m_receivers == null)
	    m_receivers = new LongVector();

	// Reopening the same receiver id is idempotent for the receiver list. However, a new selector
	// replaces any previous one in m_selectors.
	if (!m_receivers.contains(receiverID))
	    m_receivers.addElement(receiverID);

	//
	// Got this far, now install a new selection criterion 
	//
	if (selectorString == null)
	    return true;

	MessageSelector ms = null;
	StringReader sr = new StringReader(selectorString);
        Selector parser = new Selector(sr);
	// Parse failures propagate as ParseException or TokenMgrError. By then the receiver has
	// already been added to m_receivers.
	ms = parser.MessageSelector();
	if (ms == null)
	    return false;

	if (m_selectors == null)
	    m_selectors = new LongHashTable();
	
	// The selector gets the priority tokens so its cursor can walk the same chains as the queue.
	SelectorElement se = new SelectorElement(ms, m_numPriorities, m_queuePriorityToken, m_qName);
	m_selectors.put(receiverID, se);
	return true;
    }

    /**
     * Remove a receiver from a receivable queue.
     * @param receiverID the receiver identifier
     */
    public synchronized void closeLocalJMSReceiver(long receiverID)
    {	
        if (m_receivers != null && !m_receivers.isEmpty()) 
            m_receivers.removeElement(receiverID);

	if (m_selectors == null || m_selectors.isEmpty()) 
	    return;
	
	SelectorElement se = (SelectorElement) m_selectors.remove(receiverID);
	if (se != null) {
	    // A removed selector is recycled only after it leaves the table, so no enqueue or dequeue
	    // update can reach it afterwards.
	    se.recycle();
	    se = null;
	}
    }

    /**
     * Check to see if a receiver exists in this receivable queue.
     * @param receiverID the receiver identifier
     * @return true, if the receiver exists in this queue. Otherwise return false.
     */
    public synchronized boolean isLocalJMSReceiverOpen(long receiverID)
    {
	if (m_receivers == null || m_receivers.isEmpty())
	    return false;

	boolean b = m_receivers.contains(receiverID);

	return b;
    }

    /**
     * Get total number of receivers in this queue.
     * @return total number of receivers in this queue.
     */
    public synchronized int getLocalJMSReceiverCount()
    {
	if (m_receivers == null)
	    return 0;

	return m_receivers.size();
    }


    // Interface: ISavable
    /**
     * Sets the save threshold for the dead message queue.
     * Messages enqueued in excess of the threshold
     * are saved to the DB.
     *
     * @param saveThreshold save threshold in bytes           
     * @see QueueMsgSaver
     */
    public synchronized void setSaveThresholdInBytes(int saveThreshold)
    {
	// protecting us from ourselves...
	m_saveThreshold = Math.abs((long) saveThreshold);
    }

    /**
     * Sets the save threshold for the dead message queue.
     * Messages enqueued in excess of the threshold
     * are saved to the DB.
     *
     * @param svThreshold save threshold in kbytes
     * @see QueueMsgSaver
     */
    public synchronized void setSaveThresholdInKiloBytes(int svThreshold)
    {
	// protecting us from ourselves...
	long saveThreshold = Math.abs((long) svThreshold);
	// Thresholds above this cap are stored as Long.MAX_VALUE rather than multiplied by 1024.
	// Otherwise the product could overflow a long and wrap negative.
	if (saveThreshold > 9007199254740991L) {
	    m_saveThreshold = Long.MAX_VALUE;
	} else {
	    // For example, 1536 KB becomes 1572864 bytes, which equals s_DFLT_SAVE_THRESHOLD.
	    m_saveThreshold =  saveThreshold * 1024;
	}
    }

    /**
     * Gets the save threshold in bytes for this dead message queue.
     * @return the threshold (in bytes)
     */
    public synchronized long getSaveThresholdInBytes()
    {
	return m_saveThreshold;
    }

    /**
     * Gets the save threshold in kbytes for this dead message queue.
     * @return the threshold (in kbytes)
     */
    public synchronized int getSaveThresholdInKiloBytes()
    {
	// Integer division truncates, so 1025 bytes reads back as 1 KB. Setting and then getting in KB
	// only round-trips for whole-KB values.
	return (int)(m_saveThreshold/1024);
    }

    /**
     * save messages and post process flags if necessary.
     */
    public void save(QElement input_elem)
    {
	    QElement elem = null;
	    long runningSz;

	    // messages should be saved from front to back.
	    runningSz = 0;
	    // Messages are counted from the front of the queue. The head stays in memory up to the
	    // threshold, and only elements past that point are saved.
	    elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1].getNext();

	    // Skip the messages that fit under the threshold.
	    while(elem != null) {
		if(elem instanceof QToken ) { 
		    elem = elem.getNext();
		    continue;
		}

		// The element that would reach the threshold is the first one saved. Everything from it to
		// the tail is handled in the second loop.
		if((runningSz + elem.getPayloadSize()) >= m_saveThreshold)
		    break;
		runningSz = runningSz + elem.getPayloadSize();
		elem = elem.getNext();
	    }

	    // If all messages fit under the threshold
	    if(elem == null) { 
		    return;
	    }

	    // check if we need to save messages
	    while(elem != null) {
		if(elem instanceof QToken ) { 
		    elem = elem.getNext();
		    continue;
		}

		// Elements already in the store or already saved only need their asynchronous request flag
		// cleared.
		if( ((DMQElement)elem).isInDB() || ((DMQElement)elem).isSaved() ) {
			((DMQElement)elem).unsetAsyncReq();
			elem = elem.getNext();
			continue;
		}

		IMgram mg = (IMgram) elem.getPayload();
		// A message that was loaded from the store is not written again. It is only marked as
		// stored, and its payload is dropped to free memory.
		if(mg != null && mg.getBrokerHandle().isFromDB())  {
			((DMQElement)elem).setSaved();
			((DMQElement)elem).setInDB();
			((DMQElement)elem).setPostProcess();
			elem.setPayload(null);
			((DMQElement)elem).unsetAsyncReq();
			elem = elem.getNext();
		}
		else {
			((SavableQElement)elem).setPostProcess();
			((SavableQElement)elem).setSaved();
			((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg(m_qName, (SavableQElement)elem);
			((SavableQElement)elem).unsetAsyncReq();
			elem = elem.getNext();
		}

	    }
    }

    /**
     * Retrieve the message of a QElement object
     * @param elem an QElement object
     */
    public IMgram retrieve(QElement elem) 
    {
	// message may still be in payload
	// (ie, this one may not have been saved)
	IMgram payload = (IMgram) elem.getPayload();

	// A null payload means the message was saved and evicted, so it is read back from the store.
	// The result is dereferenced below, so the store must return it.
	if (payload == null)
	    payload = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, elem.getTracking());

	// Put the name on the broker handle so that we know which queue we're on when ACKing etc.
	payload.getBrokerHandle().setLocalQueueName(m_qName);
	return payload;
    }


 
    /**
     * Put all DB loaded messages onto the queue.
     * @param elements list of QElement objects to restored
     * @return number of restored elements
     */
    public synchronized int restore(List elements) 
    {
	// If there are no messages then return!
	if (elements == null)
	    return 0;
	
	Iterator it = elements.iterator();
	DMQElement elem = null;
	int restoredCount = 0;
	IMgram m = null;
	long tracking = 0;

	Object payload = null;

	while (it.hasNext()) {
	    elem = (DMQElement) it.next();
	    payload = elem.getPayload();

	    // skip packets with invalid trackings
	    if ((tracking = elem.getTracking()) <= 0) {
		elem.recycle();
		continue;
	    }

	    m = (IMgram) elem.getPayload();

	    // the message may not have made it to the DB.
	    if(m == null) { 
			// If neither the element nor the store has the message, the element is dropped and not
			// counted.
			if((m = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, tracking)) == null) {
				elem.recycle();
				continue;
        	}
	    }

	    // Set the reason code
	    populateReasonCode(reasonCode(m), elem);

	    // Set the payload if doesn't go over the threshold
	    if( (this.getCurrentTotalSize() + elem.getPayloadSize()) < this.getSaveThresholdInBytes()) {
	      elem.setPayload(m);
	      m.getBrokerHandle().setFromDB(true);
	    }

	    // Update count (and enqueued bytes count)
	    updateTotalSize(elem.getPayloadSize());
	    incrementEnqueuedCounts(elem.getPriority());

	    // Get or create new tracker
	    AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
	    if (tracker == null) {
		try {
		    tracker = new AgentQueueMsgTracker(tracking, m_qName, 
			    (byte) elem.getPriority(), elem.getTTE(), elem.getPayloadSize());
		} catch(EDuplicateKey edk) {
		    tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
		}
	    }

	    // In any case, reset the sender and the saved state
	    tracker.setLocalQueueName(m_qName);
	    tracker.saved();      

	    // Set the replicate-only state
            if (payload != null){
                IMgram  mgram = (IMgram)payload;
                tracker.setReplicateOnly(mgram.isNonPersistentReplicated());
           }

	    // Set the element flags
	    elem.setInDB();
	    elem.setSaved();
	    elem.setEnqueueTime(System.currentTimeMillis());

	    // Put this on the queue in priority chain
	    link(elem, elem.getPriority());

	    // Assume the message was delivered at least once. 
	    if (Config.PTP_REDELIVERED_ON_BROKER_RESTART) {
		elem.setReenqueueCount((byte)1);
		if (elem.getPayload() != null) {
			((IMgram) elem.getPayload()).setSuccessor(true);
			((IMgram) elem.getPayload()).setReenqueueCount((byte)1);
		}
	    }

	    // keep track (and update minimum enqueued time)
	    if(++restoredCount == 1) updateMinEnqueueTime();
	}

	return restoredCount;
    }


    /**
     * Put the reason code on the elem
     * @param reasonCode
     * @param elem
     */
    private void populateReasonCode(Integer reasonCode, DMQElement elem) {
	if (reasonCode != null) {
	    elem.setReasonCode(reasonCode);
	}
    }


    /**
     * The message's reason code; one stored as another type than Integer is parsed from its string
     * form, and becomes -1 when that fails.
     */
    private static Integer reasonCode(IMgram m)
    {
	Object reasonCodeObj = m.getSidebandData().getProperties().get("JMS_SonicMQ_undeliveredReasonCode");
	if (reasonCodeObj == null || reasonCodeObj instanceof java.lang.Integer)
	    return (Integer) reasonCodeObj;
	try {
	    return Integer.parseInt(reasonCodeObj.toString());
	} catch (Exception e) {
	    // can't throw, so use something sane
	    return -1;
	}
    }

    /**
     * Up to threshold number of bytes of persistent messages are saved to the DB.
     */
    public synchronized void forcedSave()
    {
	    QElement elem = null;
	    int totalSize = 0;

	    // If there are no messages then return!
	    if(m_totalEnqueuedCount == 0) return;

	    // start at the front of the queue
	    elem = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();

	    // Up to threshold bytes, counted from the front, are considered. Already-saved elements
	    // still count toward the total.
	    while(elem != null && totalSize < m_saveThreshold) {
		if(elem instanceof QToken ) { 
		    elem = elem.getNext();
		    continue;
		}

		totalSize += elem.getPayloadSize();

		if(((SavableQElement)elem).isSaved() ) {
		    elem = elem.getNext();
		    continue;
		}

		IMgram m = (IMgram) elem.getPayload();
		// Only elements that still hold a JMS-persistent payload are written. Non-persistent or
		// evicted elements are skipped.
		if(m != null && (m == null || m.isJMSPersistent())) {
			((SavableQElement)elem).unsetPostProcess();
			((SavableQElement)elem).setSaved();
			((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg(m_qName, (SavableQElement)elem);
			elem = elem.getNext();
		}
		else {
			elem = elem.getNext();
		}
	    }
    }


    /**
     * Cancel any pending save for this queue element. 
     * Also sets the payload, so that future requests can get it from us. 
     */
    private synchronized void cancelPendingSave(QElement elem, Object obj) {
	    boolean state;

	    // Cancel the post processing
	    ((SavableQElement)elem).unsetPostProcess();

	    // Cancel the operation
	    if(((SavableQElement)elem).isSaved() && !((SavableQElement)elem).isInDB())  {
		state = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().cancelSave(elem.getTracking());

		// If the save could not be cancelled, the payload is kept on the element. The handle is
		// marked so the database write is completed on acknowledge.
		if(state == false) {
			elem.setPayload(obj);
			// Remember that we need to get this in the database on
			// ack.
			IMgram payload = (IMgram) elem.getPayload();
			if(payload != null)
			   payload.getBrokerHandle().setDBSaveRequested(true);
		}
	    }
	    
	    else if (elem.getPayload() == null) {
		    // Elements that were never saved still get their payload restored if it was evicted,
		    // so later readers find it here.
		    elem.setPayload(obj);
	    }
    }


    //------------------ interface ISelectable -----------------------

    /**
     * Select the next message that has a given selector expression.
     * @param se SelectorElement object
     * @return a QElement object or null if no match is found
     */
    public synchronized Object select(SelectorElement se)
    {
	if(se.getAtEnd() == true)
	    return null;

	MessageSelector ms = se.getMessageSelector();
	boolean match = false;

	QElement elem = null;
	int prio = se.getSearchPriority();
	IMgram m = null;

	// The search walks priorities from the cursor's current one downward. Reaching a token moves
	// the search down one priority, and the search fails once the priority drops below 0.
	while(match == false && prio >= 0) {
	    elem = se.getCursorElement(prio);

	    if(elem instanceof QToken) {
		prio--;
		se.setSearchPriority(prio); 
		continue; 
	    }

	    m = retrieve(elem);

	    // first, find a message that matches that of the selector.
	    try {
		// An evaluation error counts as a non-match, so one bad message cannot block the selector.
		match = ms.match(m);
	    } catch (EvalException e) {
		match = false;
	    }

	    if(match == false) {
		// try again: move to the next message to test against.
		se.incrementCursor(prio);
		prio = se.getSearchPriority();
	    }
	}

	if(match == false) {
	    return null;
	}

	// The matched element gets its pending save cancelled and its payload restored before it is
	// handed back.
	cancelPendingSave(elem, m);
	return elem;
    }


    /**
     * The newly enqueued QElement will update all the selectors
     * to see if they have a matching criteria.
     * @param elem the newly enqueued QElement object
     */
    private synchronized void updateSelectorsOnEnqueue(QElement elem)
    {
	if (m_selectors == null || m_selectors.isEmpty()) 
	    return;
	
        Enumeration enumeration = m_selectors.elements();
        SelectorElement se = null;
        while (enumeration.hasMoreElements()) {
            se = (SelectorElement) enumeration.nextElement();
	    se.updateCursorOnEnqueue(elem);
	}
    }


    /**
     * The newly enqueued or reenqueued QElement will update all the selectors
     * to see if they have a matching criteria.
     * @param elem the newly enqueued or reenqueued QElement object
     */
    private synchronized void updateSelectorsOnReenqueue(QElement elem)
    {
	if (m_selectors == null || m_selectors.isEmpty()) 
	    return;

        Enumeration enumeration = m_selectors.elements();
        SelectorElement se = null;
        while (enumeration.hasMoreElements()) {
            se = (SelectorElement) enumeration.nextElement();
	    se.updateCursorOnReenqueue(elem);
	}
    }


    /**
     * The dequeued QElement will update all the selectors
     * to see if they are still pointing to this element.
     * @param elem the dequeued QElement object
     */
    private synchronized void updateSelectorsOnDequeue(QElement elem)
    {	
	if (elem == null)
	    return;

	if (m_selectors == null || m_selectors.isEmpty()) 
	    return;
	
        Enumeration enumeration = m_selectors.elements();
        SelectorElement se = null;
        while (enumeration.hasMoreElements()) {
            se = (SelectorElement) enumeration.nextElement();
	    se.updateCursorOnDequeue(elem);
	}
    }
}
