package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.EvalNumberException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.util.server.LongVector;

public final class AdministrativelyCreatedQueue
    extends BrowsableBaseQueue
    implements IExpirable,
               IReceivable,
               IRecycler,
               ISavable,
               ISelectable
{
    //  Reenqueue count assigned to elements restored after a broker
    //  restart when such messages are to be flagged as redelivered.
    private static final byte REENQUEUE_COUNT = 1;

  /*
   * The following are members of class AdministrativelyCreatedQueue. 
   */

    //  Table of receivers for this queue.  Each receiver is identified by 
    //  a unique long id value.
    LongVector m_receivers;

    //  Table of browsers for this queue.  Each browser is identified by
    //  a unique long id value.
    LongHashTable m_browsers;

    //  Table of selectors for this queue.  Each selector is identified by
    //  a unique long id value.
    LongHashTable m_selectors;

    //  Threshold size of enqueued messages in memory beyond which message
    //  saves (synch or asynch) to the DB are performed.
    long m_saveThreshold;

    //  Current size of enqueued messages in memory.
    long m_currentInMemorySize;

    //  Per queue priority tokens representing the last QElement
    //  in memory for the given priority. Note, the value at 
    //  index m_numPriorities is a guarantor for all other values.
    QToken[] m_inMemoryListTokens;

    //  Collection of recycled SavableQElement objects.
    Vector m_recycledQElements;

    //  Maximum number of recycled SavableQElement objects.
    long m_maxRecycledQElementCount;

    //  Container which facilitates the resultset of browse
    //  and browse-bounded requests.
    BrowseResultsContainer m_theBrowseResultsContainer;

    // The log manager
    LogManager m_logMgr;

    // used to notify listeners of size changes in the queue
    ISizeChangeListener m_sizeChangeListener;

    // Used to serialize enqueue operations together with the DB saves
    // they trigger.
    Object m_saveObj = new Object();

    boolean cancelRecycler; // set once a deferred DB save has been requested;
    // recycle() does nothing while it is set.


    private IAgentQueue m_parent = null;


    public void setParent(IAgentQueue parent)
    {
       m_parent = parent;
    }

    private boolean m_isMessageGroupEnabled = false;

    private String m_messageGroupIdPropertyName;
    private String m_messageGroupSeqPropertyName;
    private MessageGroupTable m_messageGroupTable;
    private int m_messageGroupIdleTimeout;
    private int m_messageGroupMinReceiversToDispatch;
    private int m_messageGroupMaxWaitTimeToDispatch;

    {
        m_messageGroupIdPropertyName = "JMSXGroupID";
        m_messageGroupSeqPropertyName = "JMSXGroupSeq";
        m_messageGroupTable = null;
        m_messageGroupIdleTimeout = -1;
        m_messageGroupMinReceiversToDispatch = 2;
        m_messageGroupMaxWaitTimeToDispatch = 10 * 1000;
    }

    public static final long s_DFLT_SAVE_THRESHOLD = 1572864L;
    public static final long s_DFLT_MAX_QUEUE_SIZE = 1048576L;


    public void setMessageGroupIdPropertyName(String name)
    {
        m_messageGroupIdPropertyName = name;
    }


    public String getMessageGroupIdPropertyName()
    {
        return m_messageGroupIdPropertyName;
    }


    public void setMessageGroupSeqPropertyName(String name)
    {
        m_messageGroupSeqPropertyName = name;
    }


    public String getMessageGroupSeqPropertyName(String name)
    {
        return m_messageGroupSeqPropertyName;
    }


    public void setMessageGroupIdleTimeoutInMiliSeconds(int timeoutInMiliseconds)
    {
        m_messageGroupIdleTimeout = timeoutInMiliseconds;
        if (m_messageGroupTable != null)
        {
            if (m_messageGroupTable.getGroupIdleTimeout() != m_messageGroupIdleTimeout)
            {
                m_messageGroupTable.setGroupIdleTimeout(m_messageGroupIdleTimeout);
            }
        }
    }


    public void setMessageGroupMaxWaitTimeInMiliSeconds(int waitInMiliseconds)
    {
        m_messageGroupMaxWaitTimeToDispatch = waitInMiliseconds;
    }


    public void setMessageGroupMinReceivers(int minReceivers)
    {
        m_messageGroupMinReceiversToDispatch = minReceivers;
    }


    public void enableMessageGroup(String groupID,
                                   int idleTimeoutInSeconds,
                                   int maxWaitTimeInSeconds,
                                   int minReceivers)
    {
        m_isMessageGroupEnabled = true;
        if (groupID != null && groupID.length() > 0)
        {
            setMessageGroupIdPropertyName(groupID);
        }

        if (idleTimeoutInSeconds > 0)
        {
            setMessageGroupIdleTimeoutInMiliSeconds(idleTimeoutInSeconds * 1000);
        }
        // A wait time of 0 disables the dispatch delay; negative values
        // keep the current setting.
        if (maxWaitTimeInSeconds >= 0)
        {
            setMessageGroupMaxWaitTimeInMiliSeconds(maxWaitTimeInSeconds * 1000);
        }

        if (minReceivers > 0)
        {
            setMessageGroupMinReceivers(minReceivers);
        }

        if (DEBUG)
        {
            debug("enabling message group for queue " + m_qName +
                  ", group idle timeout = " + m_messageGroupIdleTimeout +
                  ", dispatch wait time = " + m_messageGroupMaxWaitTimeToDispatch +
                  ", min receivers to start = " + m_messageGroupMinReceiversToDispatch);
        }

        m_messageGroupTable = new MessageGroupTable(8, Config.MAX_MESSAGE_GROUPS, this);
        if (m_messageGroupIdleTimeout > 0)
        {
            m_messageGroupTable.setGroupIdleTimeout(m_messageGroupIdleTimeout);
        }
    }


    public boolean isMessageGroupEnabled()
    {
        return m_isMessageGroupEnabled;
    }
   

    public AdministrativelyCreatedQueue(String qName, 
                       int numPriorities,
                       int maxQueueSize,
                       ISavableQueueContext sqc,
                       Hashtable env)
    {
        super(qName, numPriorities, maxQueueSize, sqc);

        debugName("AdministrativelyCreatedQueue");

        m_logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();

        //  Initialize the save threshold.
        m_saveThreshold = s_DFLT_SAVE_THRESHOLD;

        //  Since message saving decisions are always dependent on 
        //  priority order, the in memory list requires a series of
        //  QToken objects, one per priority, linked together.  These
        //  tokens are used to mark priority border crossings within
        //  the in memory linked list.
        m_currentInMemorySize = 0;
        // The token array has one slot per priority plus one; token i sits after all in-memory
        // elements of priority i, and token m_numPriorities heads the list. With 10 priorities, 11
        // tokens are built and chained so the walk from token 0 backwards reaches every priority
        // from lowest to highest.
        m_inMemoryListTokens = new QToken[m_numPriorities + 1];
        for(int i = 0; i <= m_numPriorities; i++ ) {
            m_inMemoryListTokens[i] = new QToken();
            if( i > 0 ) {
                // Each higher-index token is linked as the predecessor of the lower one, so prev
                // points toward higher priorities and next toward lower ones.
                m_inMemoryListTokens[i-1].m_prev = m_inMemoryListTokens[i];
                m_inMemoryListTokens[i].m_next = m_inMemoryListTokens[i-1];
            }
        }
        m_maxRecycledQElementCount = 50;
        m_recycledQElements = new Vector();
        m_theBrowseResultsContainer = new BrowseResultsContainer();
    }


    //  Enables the ability to signal an external entity of queue size 
    // changes.
    void setSizeChangeListener(ISizeChangeListener l)
    {
        m_sizeChangeListener = l;
    }


    public void enqueue(IMgram m)
    {
        boolean needDbWait = false;

        if (m == null) return;

        // m_saveObj is taken before the queue monitor so enqueues and the DB waits they trigger
        // are serialized without blocking dequeuers on this object during finishEnqueues().
        synchronized(m_saveObj)
        {
            try
            {
                synchronized(this)
                {
                    long    tracking = m.getGuarenteedTrackingNum();
                    int     prio     = m.getPriority();
                    long    len      = m.getEnqueuedSize();

                    SavableQElement elem = createQueueElemForPayload(len, m, prio, tracking);

                    if( m.getBrokerHandle().isFromDB()) {
                        // In the case where we restored this from the 
                        // db, it is surely there.
                        elem.setSaved();
                        elem.setInDB();
                    }

                    //create enqueue time
                    m.getBrokerHandle().setPtpEnqueueTime(0);
                    // A fresh enqueue always takes the current time; the handle's stored time is
                    // cleared so a later reenqueue does not reuse a stale value.
                    elem.setEnqueueTime(System.currentTimeMillis());

                    super.enqueue(elem, prio, len);

                    // Link in the new in memory Qelement, hook up 
                    // the linked list.
                    linkInMemory(elem, prio);

                    // Update Selectors to reflect the newly enqueued object.
                    updateSelectorsOnEnqueue(elem);

                    //  Previous enqueue may have caused the in memory size
                    //  to exceed the given threshold.
                    if( m_currentInMemorySize > m_saveThreshold ) {
                        // The deferred variant is used only here so the enqueueing thread can wait
                        // for the DB; the wait happens in the finally block, after the queue
                        // monitor is released, while m_saveObj is still held.
                        needDbWait = enforceSaveThreshold(true);
                    }
                    notifySizeChange();

                    // notify any calling threads that the queue has changed.
                    notifyAll();
                }
            }
            finally
            {
                // The wait runs even if the enqueue threw after a deferred save was queued.
                if (needDbWait)
                {
                    // some of the messages were queued in db so wait for the db to be done.
                    ((ISavableQueueContext)m_bqc).getQueueMsgSaver().finishEnqueues();
                }
            }
        }
    }


    synchronized public void reenqueue(IMgram m, boolean preserveRedelivery) {

        if (m == null) {
            return;
        }

        long tracking = m.getGuarenteedTrackingNum();
        int prio = m.getPriority();
        long len = m.getEnqueuedSize();

        SavableQElement elem = createQueueElemForPayload(len, m, prio, tracking);

        long tm = m.getBrokerHandle().getPtpEnqueueTime();
        // A positive stored time is the original enqueue time set by onDequeue; zero means none
        // was recorded.
        if( tm > 0) {
            // in the case of reenqueue we want the enqueueTime to be the 
            // original enqueue time of the message. 
            elem.setEnqueueTime(tm);    
            // now that we have saved off the ptpEnqueueTime into our Elem we reset for next use
            m.getBrokerHandle().setPtpEnqueueTime(0);
        }
        else {
            // no original enqueue time known, use the current time. 
            elem.setEnqueueTime(System.currentTimeMillis());  
        }

        if( m.getBrokerHandle().isFromDB()) {
            // In the case where we restored this from the db, 
            // it is surely there.
            elem.setSaved();
            elem.setInDB();
        }
        else if( m.getBrokerHandle().isDBSaveRequested()) {
            // A DB save was already requested for this message;
            // treat the elem as saved.
            elem.setSaved();
        }

        super.reenqueue(elem, prio, len, preserveRedelivery);

        // Link in the new in memory Qelement at the front of its
        // priority in the in memory list.
        relinkInMemory(elem, prio);

        // Update Selectors to reflect the newly enqueued object.
        updateSelectorsOnReenqueue(elem);

        notifySizeChange();

        // Notify any calling threads that the queue has changed.
        notifyAll();
    }



    private SavableQElement createQueueElemForPayload(long len, IMgram m, int prio, long tracking) 
    {
        long tte = m.getTTE();

        // Record this queue's name on the message's broker handle.
        m.getBrokerHandle().setLocalQueueName(m_qName);

        SavableQElement elem = (SavableQElement)reuse(s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
        if( elem != null ) {
            elem.repopulate(m, tracking, prio, len, tte);
        }
        else {
            elem = new SavableQElement(m, tracking, prio, len, tte);
        }

        return(elem);
    }
    

    /* override from BaseQueue */

    public synchronized Object dequeue (int prio) {

        SavableQElement       elem = null;

        // The loop skips elements whose message has vanished from the DB, so a dequeue only
        // returns null when the priority really is empty.
        for( ; ; )
        {
            elem = (SavableQElement)super.dequeue(prio);
            if( elem == null ) {
                // Even an empty result goes through onDequeue so waiting threads and flow control
                // are still notified.
                return(onDequeue(elem));
            }

            // We cancel any pending DB ops on this SavableQElement
            cancelPendingSave(elem);

            // At this point this SavableQElement is now gone from this queue; 
            // the first check determines whether or not the message is still 
            // in memory.  In the case where it is, we unlink from the in 
            // memory list and continue.

            IMgram payload = (IMgram)elem.getPayload();
            // A null payload means the element was pushed out of memory and is no longer in the
            // in-memory list, so there is nothing to delink.
            if( payload != null ) {
                delinkInMemory(elem);
            }
            // Expired or over-delivered messages are handed to the cleanup thread and the loop
            // moves on to the next element instead of returning them.
            int expiredReason = retrieveExpiredReason(elem);
            if( expiredReason != 0 ) {
                updateDataAddExpiredMsgAndRecyle(elem, payload, expiredReason);
            }
            else {
                // The message hasn't expired - continue processing.

                // Now find the associated message.
                if( payload == null ) {
                    payload = tryRetrieve(elem);
                    if( payload == null ) {
                        
                        // The message could not be found in the db, so
                        // clean up its tracker and recycle the element.
                        updateSelectorsOnDequeue(elem);
                        updateBrowsersOnDequeue(elem);
                        cleanMessage(elem);
                        recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
                        continue;
                    }
                    
                    // Attach the retrieved message payload to the elem.
                    elem.setPayload(payload);
                }

                // The Element in the queue now has the message associated with it.  
                // No more work needs to be done with this Element - other than to 
                // iterate through the selectors and browsers.
                return(onDequeue(elem));
            }
        }
    }


    /* implement abstract method */

    public synchronized Object dequeue() 
    {
        // dequeue(int) is called with m_highestNonEmptyPriority, which is -1 on an empty queue, so
        // emptiness is checked first.
        if( m_totalEnqueuedCount == 0 ) {
            notifyAll();
            return null;
        }
        return dequeue(m_highestNonEmptyPriority);
    }


    public synchronized Object dequeueByTrackingNum(long tracking) {

        SavableQElement       elem = null;

        elem = (SavableQElement)super.dequeue(tracking);

        if( elem == null ) {
            notifyAll();
            return null;
        }

        // We cancel any pending DB ops on this SavableQElement
        cancelPendingSave(elem);

        IMgram payload = (IMgram)elem.getPayload();

        if( payload != null ) {

            // The message is still in memory, so unlink it from
            // the in memory list.
            delinkInMemory(elem);
        }
        else {
            // Another finding of the associated message was necessary.
            payload = tryRetrieve(elem);
            // A missing message is still passed to onDequeue, which then returns null while
            // updating selectors, browsers and recycling.
            if( payload == null ) {
                // The message could not be found in the db, so
                // clean up its tracker.
                cleanMessage(elem);
            }
            else {
                // Attach the retrieved message payload to the elem.
                elem.setPayload(payload);
            }
        }

        // No more work needs to be done with this Element - other than to 
        // iterate through the selectors and browsers.
        return(onDequeue(elem));
    }


    /**
     * A tracker left for a message missing from the DB is cancelled without waiting; an interrupt
     * during that is ignored.
     */
    private static void cleanMessage(SavableQElement elem)
    {
        AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
        if( tracker!=null ){
            try
            {
                tracker.canceled(false);
            } catch (InterruptedException e) {}
        }
    }

    // ISelectable interface method
    public synchronized Object dequeue(long receiverID) {

        // The selector path does not expire or retrieve via dequeue(int); select() performs those
        // checks itself.
        if( m_totalEnqueuedCount == 0 ) {
            notifyAll();
            return null;
        }

        if( m_selectors == null ) {
            // No selectors at all, so a plain dequeue.
            return dequeue();
        }

        SelectorElement se = 
         (SelectorElement)m_selectors.get(receiverID);

        if( se == null ) {
            // No selector for the given receiverID, so a
            // plain dequeue.
            return dequeue();
        }
            
        SavableQElement elem = (SavableQElement)select(se);
 
        // select() has already cancelled the pending save and fixed up the in-memory list, so only
        // the queue links are removed here.
        if(elem != null) {
            // Remove the selected element from the queue.
            super.dequeue(elem);
        }
        return onDequeue(elem);
    }



    public synchronized Object dequeueWait() 
        throws InterruptedException {

        while(m_totalEnqueuedCount == 0) {
            wait();
        }
        return dequeue();
    }


    public synchronized Object dequeueWait(long receiverID) 
        throws InterruptedException {

        Object payload = null;
        SelectorElement se = null;
        
        if(m_selectors != null){
            se = (SelectorElement)
            m_selectors.get(receiverID);
        }
            
        // dequeue(receiverID) can return null even after the wait, for example when the remaining
        // matches expire during selection, so the wait is repeated.
        for(;;) {
            // Wait until the receiver's selector has something left
            // to match, or, without a selector, until the queue is
            // not empty.
            if(m_selectors != null && se != null) {
                // A receiver with a selector waits for its cursor to move off the end, not for the
                // queue to be non-empty; messages it cannot match never wake it.
                while(se.getAtEnd()) {
                    wait();
                }
            }
            else {
                while(m_totalEnqueuedCount == 0) {
                    wait();
                }
            }

            payload = dequeue(receiverID);
            if( payload != null ) {
                break;
            }
        }
        return payload;
    }


    /* override from BaseQueue */

    public synchronized void clear()
        throws InterruptedException 
    {
        if(m_totalEnqueuedCount == 0){
            return; 
        }
        
        if(DEBUG) debug("Starting clear() of queue " + 
                        m_qName);

        // Iteration starts at the token above the highest non-empty priority and walks down
        // through every lower priority, skipping tokens.
        QElement next = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();

        while(next != null) {
            if( next instanceof QToken ) {
                next = next.getNext();
                continue;
            }
            SavableQElement sqe = (SavableQElement)next;
            // lastOne is judged from the count before this element is dequeued, so it is true only
            // for the final element cleared.
            boolean lastOne = (m_totalEnqueuedCount == 1);
            // Cancel the save on the element
            cancelPendingSave(sqe);

            // Cancel through the tracker if there is one; otherwise
            // delete a saved message and log the ack event, waiting
            // for the flush on the last one.
            AgentQueueMsgTracker tracker = 
                AgentQueueMsgTracker.getTracker(sqe.getTracking());
            if( tracker!=null ){
                tracker.canceled(lastOne);
            }
            else {
                if( sqe.isSaved()) {
                    boolean deleted = ((ISavableQueueContext)m_bqc).
                        getQueueMsgSaver().deleteMsg(m_qName,sqe.getTracking(),true); 

                    QueueMsgAckedEvt evt = new
                        QueueMsgAckedEvt(sqe.getTracking(),
                                         null, // src dest
                                         deleted); // consumed
                    IMgram msg = (IMgram) sqe.getPayload();
                    if (msg != null) {
                        evt.setReplicateOnly(msg.isNonPersistentReplicated());
                    }
                    m_logMgr.addEvent(evt,lastOne);
                    // Only the last ack event waits for the log flush, so a clear of many messages
                    // flushes once rather than once per message.
                    if( lastOne ) {
                        m_logMgr.waitForFlush(evt);
                    }
                }
            }

            // Get next element for processing before the remove 
            // is performed.
            next = sqe.getNext();

            // Unlink from queue set.
            super.dequeue(sqe);

            // If in memory - unlink
            if( sqe.getPayload() != null ) {
                delinkInMemory(sqe);
            }

            // Finally, recycle
            recycle(sqe, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
        }
        // Reset the selector cursors
        if( m_selectors != null ) {
            Enumeration enumeration = m_selectors.elements();
            SelectorElement se = null;
            while(enumeration.hasMoreElements()) {
                se = (SelectorElement)enumeration.nextElement();
                if(se != null) se.resetCursor();
            } 
        }
        // Reset Browse Tables
        if( m_browsers!= null ) {
            Enumeration enumeration = m_browsers.elements();
            BrowserElement be = null;
            while(enumeration.hasMoreElements()) {
                be = (BrowserElement)enumeration.nextElement();
                if(be != null) be.resetOnClear();
            }            
        }
        // Force a save of cancelled acks
        ((ISavableQueueContext)m_bqc)
            .getQueueMsgSaver().flush();

        // Reset counters
        m_totalEnqueuedCount = 0;
        // Counters are reset explicitly rather than trusting the per-element dequeues to reach
        // zero.
        setCurrentEnqueuedSize(0);
        m_currentInMemorySize = 0;
        for(int i=0;i<m_numPriorities;i++)
            m_elementsEnqueuedCount[i] = 0;

        m_highestNonEmptyPriority = -1;

        notifySpaceAvailable();
        notifySizeChange();
        notifyAll();
        if(DEBUG) debug("Completed clear() of queue " + 
                        m_qName);
    }


    /*  Signal flow control entity that space is available for another
     *  application caller.  This is triggered on an unreserve().
     */
    public synchronized void unreserve(int size) 
    {
        super.unreserve(size);
        notifySpaceAvailable();
    }


    /*  BaseQueue override */    

    synchronized void notifySpaceAvailable() 
    {
        long available = getCurrentAvailableSize();

        // The configured notify size is used only when it fits within the queue; otherwise the
        // default size applies, so a small queue still gets space notifications.
        long min_notifysize = (Config.FLOW_CONTROL_NOTIFY_SIZE <= m_maxQueueSize)
                ? Config.FLOW_CONTROL_NOTIFY_SIZE
                : Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE;
        // Callers are woken only when a useful amount of space is free, not on every byte
        // released.
        if( (available > 0) && (available >= min_notifysize) ) {
            m_bqc.getFlowControlManager().onSpaceAvailable(getQueueAddress(), available);
        }
    }


    //  Message Expiration Checking Methods Implementation

    //  Method for determining if a QElement's delivery count
    //  limit is reached. 
    public boolean hasMsgHitDeliveryLimit(QElement elem) {

        // A delivery limit of 0 or below disables the check.
        if (Config.BROKER_MAX_DELIVERY_COUNT > 0 && (elem.getReenqueueCount() >= Config.BROKER_MAX_DELIVERY_COUNT))
        {
            return true;
        }

        return false;
    }

    public boolean hasMsgExpired(QElement elem) {

        SavableQElement
            selem = (SavableQElement)elem;

        long tte = selem.getTTE();
        // A time-to-expire of 0 means the message never expires.
        if( tte == 0 ){
            return false;
        }
        if( System.currentTimeMillis() >= tte ){
            return true;
        }
        return false;
    }

    /*
    * Implements IExpirable interface method
    */
    public synchronized void checkForExpiredMsgs() {

        int expiredReason = 0;

        //////// 1. Is queue is empty => Done
        if(m_totalEnqueuedCount == 0) {
            notifyAll();
            return; 
        }

        QElement qnext = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();
        while(qnext != null)
        {
            if( qnext instanceof QToken ) {
                qnext = qnext.getNext();
                continue;
            }

            SavableQElement elem = (SavableQElement)qnext;

            // qnext pointers moves forward to next elem
            qnext = elem.getNext();

            expiredReason = retrieveExpiredReason(elem);

            if( expiredReason != 0 ) {
                // At this point, the element must simply be 
                // dequeued from the queue, and delivered over
                // to the Expiration and Cleanup Thread.
                dequeueExpiredMsg(elem, expiredReason);
            }
        }
        // This handles the case of a possible flow control regulated
        // caller blocking on the BaseQueue call reserve().
        notifySpaceAvailable();

        notifySizeChange();
        notifyAll();
    }


    //  Facilitate queue-specific pending expiration message processing
    //  
    //  1) Dequeue the expired element
    //  2) Cancel the pending save
    //  3) Unlink it from the in memory list if its message is in memory
    //  4) Update selectors and browsers, hand the message to the
    //     cleanup thread and recycle the element
    private void dequeueExpiredMsg(SavableQElement elem, int reason)
    {
        // The element must leave the queue before its save is cancelled and it is delinked,
        // matching the order used in dequeue(int).
        super.dequeue(elem);
        cancelPendingSave(elem);

        IMgram payload = (IMgram)elem.getPayload();

        // At this point this SavableQElement is now gone from this queue; 
        // the first check determines whether or not the message is still 
        // in memory.  In the case where it is, we unlink from the in 
        // memory list and continue.
        if( payload != null ) {
            delinkInMemory(elem);
        }
        updateDataAddExpiredMsgAndRecyle(elem, payload, reason);
    }


    private void updateDataAddExpiredMsgAndRecyle(SavableQElement elem, IMgram payload, int expiredReason)
    {
        // Update selectors and browsers for the given queue.
        updateSelectorsOnDequeue(elem);
        updateBrowsersOnDequeue(elem);

        // The payload may be null here when the message was out of memory; the cleanup thread
        // receives the tracking number as well.
        m_bqc.getAgentQueueProcessor().getCleanupThread()
            .addExpiredMsg(payload, m_qName, elem.getTracking(), expiredReason);
        
        
        recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
    }
 

    /* implement abstract method */

    public boolean openLocalJMSReceiver(long receiverID, String selectorString)
        throws ParseException, TokenMgrError
    {
        traceReceiverId(receiverID);

        synchronized(this)
        {
            if( m_receivers == null ) {
                m_receivers = new LongVector();
            }            

            // Multiple receivers per queue are supported.

            if(!m_receivers.contains(receiverID)) {
                m_receivers.addElement(receiverID);
            }

            MessageSelector ms = null;
            
            // With message groups every receiver gets a group selector, even without a selector
            // string, and user selectors are rejected.
            if( m_isMessageGroupEnabled )
            {
                // Msg selection is not allowed when message groups are enabled on 
                // a queue.
                if( selectorString != null )
                {
                    throw new ParseException("Selector not allowed with the message group enabled.");
                }
                ms = new MessageGroupSelector( receiverID,
                                               m_messageGroupTable,
                                               m_messageGroupIdPropertyName,
                                               m_messageGroupSeqPropertyName );
            }
            else if( selectorString == null )
            {
                // No selector is needed.
                return true;
            }
            else
            {
                StringReader sr = new StringReader(selectorString);
                Selector parser = new Selector(sr);

                // Create the internal MessageSelector
                // out of our new String selector so as to 
                // allow queue caller to accept only 
                // matching messages...
                ms = parser.MessageSelector();
            }
            // A parse that yields no selector is reported as failure, although the receiver has
            // already been added to m_receivers.
            if (ms == null) {
                return false;
            }

            if( m_selectors == null ) {
                m_selectors = new LongHashTable();
            }

            // Multiple Message Selectors per queue are allowed,
            // each mapped by receiver id.
            // SelectorElement basically has one message selector
            SelectorElement se = new SelectorElement(ms, m_numPriorities,m_queuePriorityToken,m_qName);
            m_selectors.put(receiverID, se);
           
        }
        
        // Group dispatch bookkeeping runs outside the monitor but after the receiver and selector
        // are registered.
        if( m_isMessageGroupEnabled )
        {
            m_messageGroupTable.onOpenReceiver(receiverID);
            
            // If a dispatch start delay is configured
            if ( m_messageGroupMaxWaitTimeToDispatch > 0 )
            {
                // The first receiver starts a delay so that more receivers can join before groups
                // are assigned; reaching the minimum count ends the delay early.
                if ( m_receivers.size() == 1 )
                {
                    // If the 1st receiver of the queue, delay message dispatch
                    m_messageGroupTable.setDispatchingDelayed(true, m_messageGroupMaxWaitTimeToDispatch);
                }
                else if ( m_receivers.size() == m_messageGroupMinReceiversToDispatch )
                {
                    if ( m_messageGroupTable.isDispatchingDelayed() )
                    {
                        // Once the minimum number of receivers is reached,
                        // the delayed dispatch can be started.
                        m_messageGroupTable.setDispatchingDelayed(false, 0);
                    }
                }
            }
        }
        return true;
    }


    //  Similar to JMS client specific openReceiver above, but for remote receivers...
    public synchronized boolean openRemoteReceiver(long receiverID, String selectorString)
    {
        if( m_selectors == null ) {
            m_selectors = new LongHashTable();
        }

        MessageSelector ms = null;
        SelectorElement se = (SelectorElement)m_selectors.get(receiverID);
        // An empty string means a match-all selector, and selectorString must not be null here.
        if(selectorString.equals("")) 
        {
            if(DEBUG) debug(m_qName + ": openRemoteReceiver: Setting has match all selector on SelectorElement for receiverID: " + receiverID);
            se = createSectorElement(receiverID, se);
            se.setHasMatchAllSelector();
        }
        else 
        {
            StringReader sr = new StringReader(selectorString);
            Selector parser = new Selector(sr);
            try
            {
                // Create the internal MessageSelector
                // out of our new String selector so as to 
                // allow queue caller to accept only 
                // matching messages...
                ms = parser.MessageSelector();
            }
            catch (ParseException pe)
            {
                BrokerComponent.getComponentContext().logMessage(pe, Config.WARNING);
                return(false);
            }
            catch(TokenMgrError tme)
            {
                BrokerComponent.getComponentContext().logMessage(tme, Config.WARNING);        		
                return(false);
            }
            // A remote receiver may accumulate several selector strings in one element; each open
            // adds one.
            se = createSectorElement(receiverID, se);
            se.setMessageSelector(ms, selectorString);
        }
        return(true);
    }


    private SelectorElement createSectorElement(long receiverID, SelectorElement seParam)
    {
        SelectorElement se = seParam;
        if( se == null )
        {
            // Note the use of the null first parameter for the message selector;
            // the selector is set on the element afterwards.
            se = new SelectorElement(null, m_numPriorities,m_queuePriorityToken,m_qName);
            m_selectors.put(receiverID, se);
        }
        return se;
    }


    /* implement abstract method */ 

    public synchronized void closeLocalJMSReceiver(long receiverID)
    {
        traceReceiverId(receiverID);

        if( m_receivers != null ) {
            if(!m_receivers.isEmpty()) {
                m_receivers.removeElement(receiverID);
            }
        }

        if( m_selectors != null ) {           
            if(!m_selectors.isEmpty()) {
                SelectorElement se = (SelectorElement)
                    m_selectors.remove(receiverID);
                if(se != null) {
                    se.recycle(); 
                    se = null;
                }
            }
        }
    }

    private static void traceReceiverId(long receiverID)
    {
    }

    /**
     * Called to handle a client disconnection. It will return true if 
     * updateMessageGroupSelectors() is called and returns something greater than 
     * 0, which indicates that the caller may need to notify the consumers.
     */
    public synchronized boolean onDisconnectClient(long receiverID)
    {
        boolean initiateDispatch = false;
        if( m_isMessageGroupEnabled ) {
            if ( m_messageGroupTable.onCloseReceiver(receiverID) ) {
                if ( updateMessageGroupSelectors(m_selectors) > 0 ) {
                    initiateDispatch = true;
                }
            }
        }
        return initiateDispatch;
    }


    /**
     * Redoes the assignment of the given message group to the given clientId.
     */
    public synchronized void redoQueueMessageGroupAssign(long clientId, String groupName)
    {
        if ( m_isMessageGroupEnabled ) {
            m_messageGroupTable.redoQueueMessageGroupAssign(clientId, groupName);
        }
    }
    
    
    /**
     * Redoes the release of the given message group assignments.
     */
    public void redoQueueMessageGroupUnassign(List<String> groupNames)
    {
        if ( m_isMessageGroupEnabled ) {
            m_messageGroupTable.redoQueueMessageGroupUnassign(groupNames);
        }
    }
    
    
    /**
     * Redoes the synced group assignments for the given clientId.
     */
    public void redoSyncQueueMessageGroups(long clientId, List<String> groupNames)
    {
        if ( m_isMessageGroupEnabled ) {
            m_messageGroupTable.redoSyncQueueMessageGroups(clientId, groupNames);
        }
    }
    

    /**
     * Registers the message's group with the message group table when
     * message groups are enabled. Always returns true.
     */
    public boolean onNewMgram(IMgram m, IClientContext publisher)
    {
        boolean ret = true;
        if ( m_isMessageGroupEnabled )
        {
            String group = MessageGroupSelector.getGroupID(m, m_messageGroupIdPropertyName);
            if (group == null )
            {
                // This message does not belong to a certain group.
                return ret;
            }
            m_messageGroupTable.onNewMessage(group);   
        }
        
        return ret;
    }


    public void startMessageGroupDispatch(boolean resetSelectors)
    {
        if( m_parent != null ) {
            boolean hasSelectors;
            synchronized(this)
            {
                // m_selectors is assumed non-null whenever a parent is set.
                hasSelectors = m_selectors.size() > 0;
                if ( hasSelectors && resetSelectors ) {
                    updateMessageGroupSelectors(m_selectors);
                }
            }
            
            // Dispatch is initiated after the monitor is released so the parent does not call back
            // in while this queue is locked.
            if ( hasSelectors ) {
                ((AgentAdministrativelyCreatedQueue)m_parent).initiateDispatching();
            }
        }
    }


    //  Similar to JMS client specific closeReceiver above, but for remote receivers...

    //  Returns true if no Selector Element for receiverID remains in the selectors table.
    public synchronized boolean closeRemoteReceiver(long receiverID, String selectorString) 
    {
        if( m_selectors == null ) {
            return(true);
        }

        SelectorElement se = (SelectorElement)m_selectors.get(receiverID);
        if (se == null){
        	
            return(true);
        }
        else {
        	if(DEBUG) debug(m_qName + ": closeRemoteReceiver: Removing selector: " + ( ((selectorString.equals("")) ? "NO SELECTOR" : selectorString) ) + " from se for receiverID: " + receiverID);
        	// The element is removed only when its last selector string is gone; otherwise the
        	// receiver keeps the remaining selectors.
        	if(se.removeMessageSelector(selectorString)){
        		m_selectors.remove(receiverID);
        		if(se != null) {
        			se.recycle(); 
        			se = null;
        		}
                traceRemovedSelectorElement(receiverID);
        		return(true);
            }
        }
    	if(DEBUG) debug(m_qName + ": closeRemoteReceiver: Not removing SelectorElement since selectors are left for receiverID: " + receiverID);
        return(false);
    }    


    //  Similar to JMS client specific closeReceiver above, but for 
    //  remote receivers that do not have selectors.
    public synchronized void closeRemoteReceiver(long receiverID) 
    {
        if(DEBUG) debug(m_qName + ": closeRemoteReceiver: Entering for receiverID: " + receiverID);
        if( m_selectors != null ) {
            if(!m_selectors.isEmpty()) {
                SelectorElement se = (SelectorElement)
                    m_selectors.remove(receiverID);
                traceRemovedSelectorElement(receiverID);                    
                if(se != null) {
                    se.recycle(); 
                    se = null;
                }
            }
        }
    }


    private void traceRemovedSelectorElement(long receiverID)
    {
        if(DEBUG) debug(m_qName + ": closeRemoteReceiver: Removed SelectorElement since no selector info is left for receiverID: " + receiverID);
    }


    /* implement abstract method */
    public synchronized boolean isLocalJMSReceiverOpen(long receiverID)
    {
        if( m_receivers != null ) {
            if(!m_receivers.isEmpty()) {
                return m_receivers.contains(receiverID);
            }
        }
        return false;
    }


    /* implement abstract method */
    public synchronized int getLocalJMSReceiverCount() {

        if( m_receivers == null ) {
            return 0;
        }
        else{
            return m_receivers.size();
        }
    }



    /*
    * Implements IRecycler interface method
    */ 
    public synchronized void recycle(Object obj, int typeCode) 
    {
        // Recycling is disabled once a deferred DB save has been requested.
        if (cancelRecycler)
            return;

        if (typeCode == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE) {
            SavableQElement elt = (SavableQElement)obj;

            // Only elements that are not saved are recycled.
            if( !elt.isSaved()  ) {
                elt.recycle();
                if( m_recycledQElements.size() < m_maxRecycledQElementCount ) {
                    m_recycledQElements.add(elt);
                }
            }
        }
    }



    /*
    * Implements IRecycler interface method
    */ 
    public synchronized Object reuse(int typeCode) 
    {
        Object obj = null;
        if( (typeCode == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE) &&
            !m_recycledQElements.isEmpty() ) {
            obj = m_recycledQElements.firstElement();
            m_recycledQElements.removeElement(obj); 
        }
        return(obj);
    }
  
  
    /*
    *  Implements ISavable interface methods
    */

    public synchronized void setSaveThresholdInBytes(int saveThreshold) {
        // Negative thresholds are taken by absolute value; widening to long first keeps
        // Integer.MIN_VALUE from staying negative.
        m_saveThreshold = Math.abs (((long) saveThreshold));
    }


    public synchronized void setSaveThresholdInKiloBytes(int svThreshold) {
        long saveThreshold = Math.abs (((long) svThreshold));
        long thousandth = 1024;

        // Clamp to Long.MAX_VALUE if the value in bytes would overflow.
        if( saveThreshold > (Long.MAX_VALUE/thousandth)) {
            m_saveThreshold = Long.MAX_VALUE;
        }
        else
        m_saveThreshold = saveThreshold * thousandth;
    }


    public synchronized long getSaveThresholdInBytes() {
        return m_saveThreshold;
    }


    public synchronized int getSaveThresholdInKiloBytes() {
        // Integer division truncates, so 1,500 bytes reads back as 1 KB.
        return (int)(m_saveThreshold / (long) 1024);
    }


    /**
     * Unlike enforceSaveThreshold, this saves every persistent in-memory message regardless of
     * size and keeps their payloads in memory.
     */
    public synchronized void forcedSave() {

        // Pull from the priority per list in memory
        QElement elem = m_inMemoryListTokens[0].getPrevious();

        while(elem != null) {
            if( elem instanceof QToken ) {
                elem = elem.getPrevious();
                continue;
            }
            SavableQElement sqe = (SavableQElement)elem;
            IMgram mg = (IMgram)sqe.getPayload();

            // Every element in the in-memory list must carry its payload; a missing one means the
            // list is corrupt.
            if( mg == null ) {
                throw new EAssertFailure("InMemory SavableQElement does not have payload in memory: "+ sqe.toString());
            }
           
            // Only persistent messages are saved.
            if( !mg.isJMSPersistent()){
            	// Non-persistent messages are skipped and stay unsaved.
            	elem = sqe.getPrevInMemory();
            	continue;
            }

            if( sqe.isSaved() && !sqe.isInDB() ) {
                // A save to disk is pending but has yet to update the
                // in memory data structures; the post process bit is
                // lifted.
                sqe.unsetPostProcess();
            }
            else if( !sqe.isInDB() && !mg.getBrokerHandle().isFromDB()){
                // The message is only in memory and not saved to the DB;
                // save it now.
                sqe.unsetPostProcess();

                ((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg(m_qName, sqe);

                sqe.setSaved();
            }
            else {
                // The message is already in the DB.
                sqe.setSaved();
                sqe.setInDB();
                sqe.unsetPostProcess();
            }                

            // Traverse up the linked list
            elem = sqe.getPrevInMemory();
        }
    }


    /* Synchronous Membership utility method */
    private void cancelPendingSave(SavableQElement elem) {

        // Any post-processing flag set by a push-out is cleared first, since the element is
        // leaving the queue.
        elem.unsetPostProcess();

        if( elem.isSaved() && !elem.isInDB() ) {
        
            // Try to cancel the pending save.
            boolean cancelled = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().
                                       cancelSave(elem.getTracking());
            // A cancelled save leaves the element unsaved, so it can be recycled.
            if( cancelled ) {
                elem.unsetSaved();
            }
            else {
                // The save could not be cancelled; flag the message
                // as having a DB save requested.
                IMgram payload = (IMgram)elem.getPayload();
                // The flag lets a later reenqueue treat the message as saved instead of saving it
                // again.
                if( payload != null ) {
                    payload.getBrokerHandle().setDBSaveRequested(true);
                }
            }
        }
    }

    /* 
     * Requests asynchronous retrieval of the messages at the head of the
     * queue that are not in memory, as long as their total size stays
     * within the save threshold.
     */ 
    private void asyncRetrievalCheck() {

        if( m_totalEnqueuedCount == 0 ) {
            return; 
        }
        // Only the head element and a run after it are fetched ahead; if the head is already in
        // memory, nothing is prefetched.
        QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();

        if( elem.getPayload() != null ) {
           return; 
        }

        if(!((SavableQElement)elem).isAsyncReq()) {
            // If the saver declines the request, no further requests are made.
            if(!((ISavableQueueContext)m_bqc)
                 .getQueueMsgSaver().retrieveMgramAsync(m_qName, elem.getTracking())) {
                return;
            }
            ((SavableQElement)elem).setAsyncReq();
        }

        long totSz = elem.getPayloadSize();

        for(;;) {
            elem = elem.getNext();
            if(elem == null) {
                break;
            }
            if( elem instanceof QToken ) {
                continue;
            }

            // Move forward if adding this message to the total will
            // still fall under the save threshold.
            if( (totSz + elem.getPayloadSize()) > m_saveThreshold ) {
                break;
            }

            if( elem.getPayload() == null && !((SavableQElement)elem).isAsyncReq()) {
                if( !((ISavableQueueContext)m_bqc).getQueueMsgSaver()
                    .retrieveMgramAsync(m_qName, elem.getTracking()) ) {
                    break;
                }
                ((SavableQElement)elem).setAsyncReq();
            }
            // Sizes of elements already in memory or already requested still count toward the
            // total.
            totSz += elem.getPayloadSize();
        }
    }


    /*
     * Synchronous link in at the end of the priority's in memory list.
     */
    private void linkInMemory(SavableQElement newLast, int prio) {

        // The new element goes just before token prio, so it becomes the last in-memory element of
        // its priority; the previous neighbour may be a token when that priority has nothing in
        // memory.
        QToken token = m_inMemoryListTokens[prio];
        QElement oldLast = token.m_prev;

        if( oldLast instanceof QToken ) {
            oldLast.m_next = newLast;
        }
        else {
            ((SavableQElement)oldLast).setNextInMemory(newLast);
        }
        newLast.setPrevInMemory(oldLast);

        newLast.setNextInMemory(token);
        token.m_prev = newLast;

        m_currentInMemorySize += newLast.getPayloadSize();
    }


    /*
     * Synchronous relink - reenqueue operation
     */
    private void relinkInMemory(SavableQElement newFirst, int prio) {
        // Reenqueued elements go right after token prio+1, which is the front of priority prio in
        // the in-memory list, so they are saved to the DB last.
        QToken token = m_inMemoryListTokens[prio+1];
        QElement oldFirst = token.m_next;

        if( oldFirst instanceof QToken ) {
            oldFirst.m_prev = newFirst;
        }
        else {
            ((SavableQElement)oldFirst).setPrevInMemory(newFirst);
        }
        newFirst.setNextInMemory(oldFirst);

        newFirst.setPrevInMemory(token);
        token.m_next = newFirst;

        m_currentInMemorySize += newFirst.getPayloadSize();
    }


    /*
     * Synchronous link out
     */
    private void delinkInMemory(SavableQElement sqe) {

        QElement prev = sqe.getPrevInMemory();
        QElement next = sqe.getNextInMemory();

        // An element not in the in-memory list has both links null; returning here keeps
        // m_currentInMemorySize from being reduced twice for the same element.
        if(prev == null || next==null) {
            return;
        }

        if( prev instanceof QToken ) {
            prev.setNext(next);
        }
        else {
            ((SavableQElement)prev).setNextInMemory(next);
        }

        if( next instanceof QToken ) {
            next.setPrevious(prev);
        }
        else {
            ((SavableQElement)next).setPrevInMemory(prev);
        }
            
        sqe.setPrevInMemory(null);
        sqe.setNextInMemory(null);

        // The size is subtracted only after a real unlink, mirroring the additions in linkInMemory
        // and relinkInMemory.
        m_currentInMemorySize -= sqe.getPayloadSize();
    }


    /*
     *  Semi-Synchronous push out of queue elements (and thus messages).
     */
    private boolean enforceSaveThreshold(boolean useDeferredEnqueue) {

        // a flag used to determine via return val if any messages were
        // sent to the database
        boolean sentOneOrMoreToDb = false;

        // Pull from the priority per list in memory
        QElement elem = m_inMemoryListTokens[0].getPrevious();

        // Message save decisions based on priority order
        while(elem != null && m_currentInMemorySize > m_saveThreshold) {

            if( elem instanceof QToken ) {
                elem = elem.getPrevious();
                continue;
            }

            SavableQElement sqe = (SavableQElement)elem;
            IMgram mg = (IMgram)sqe.getPayload();

            if( mg == null ) {
                throw new EAssertFailure("InMemory SavableQElement does not have payload in memory: "+ sqe.toString());
            }

            // Saved but not yet in the DB means a save is already pending; the payload is kept
            // until that save completes.
            if( sqe.isSaved() && !sqe.isInDB()) {
                // A save to the database is already pending; mark the
                // element for post processing.
                sqe.setPostProcess();
            }
            else if( (!sqe.isInDB()) && (!mg.getBrokerHandle().isFromDB()) ) {
                // The message is only in memory and not saved to the DB;
                // request a save and mark the element for post processing.
                sqe.setPostProcess();

                if (useDeferredEnqueue) {
                    // Send the save as a deferred enqueue; the caller waits for the 
                    // result of the DB save. Recycling is disabled so the elements
                    // are not reused while the save is pending.
                    ((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsgDeferEnqueue(m_qName, sqe);
                    // set our flag so we return with waiting for db to be done.
                    sentOneOrMoreToDb = true;
                    // Once a deferred save is queued, recycle() stops reusing elements, because an
                    // element still referenced by the pending save must not be repopulated with
                    // another message.
                    cancelRecycler = true;
                }
                else
                {
                    // Send the save
                    ((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg(m_qName, sqe);
                }

                sqe.setSaved();
            }
            else {
                // The message is already in the DB.
                sqe.setSaved();
                sqe.setInDB();
                // Only here is the payload dropped, because the DB already holds the message; in
                // the other branches the payload stays until the save finishes.
                sqe.setPostProcess();
 
                // Information is available in the DB and memory - it 
                // doesn't need to be in both.
                sqe.setPayload(null);
            }                

            // Clear its async request status (if any)
            sqe.unsetAsyncReq();

            // Traverse up to prev in memory element and 
            // de-linking current element.
            elem = sqe.getPrevInMemory();
            delinkInMemory(sqe);
        }

        // return true if this message was sent to database and caller should wait for db save
        return sentOneOrMoreToDb;
    }


    /* override from BaseQueue */

    protected IMgram retrieve(QElement elem) 
    {
        // Retrieval failure here is fatal, unlike tryRetrieve, because select() expects the
        // message to exist.
        IMgram      payload = (IMgram)elem.getPayload();

        // This elem must surely be associated with a saved MessagePayload.
        if( payload== null) {
            payload = ((ISavableQueueContext)m_bqc)
                .getQueueMsgSaver().retrieveMgram(m_qName, elem.getTracking());
            if( payload == null ) {
               
                //Thrown as a runtime exception for fatal error logging
                throw new EAssertFailure( "Message to retrieve for queue "
                                         + m_qName + " was not found in db, QElement: "+ elem.toString());
            }
        }
        return(payload);
    }



    private IMgram tryRetrieve(SavableQElement elem) 
    {
        // Callers must handle a null result as a message missing from the DB.
        IMgram      payload = (IMgram)elem.getPayload();

        // The message may be missing from the db; that is logged and
        // null is returned.
        if( payload == null) {
            payload = ((ISavableQueueContext)m_bqc)
                .getQueueMsgSaver().retrieveMgram(m_qName, elem.getTracking());
            if( payload == null ) {
                BrokerComponent.getComponentContext().logMessage("AdministrativelyCreatedQueue: queue= "
                 + m_qName 
                 + ": Message to retrieve was not found in db; SavableQElement: "+ elem.toString() + 
                 " " + Thread.currentThread().getName(), Config.INFO);
            }
        }
        return(payload);
    }


    public synchronized int restore(List elements) 
    {
        if( elements == null ) {
            return 0;
        }
        int restoredCount = 0;
        for (SavableQElement elem : (List<SavableQElement>) elements) {
            restoredCount = restoreSingleElement(elem, restoredCount);
        }
        notifySizeChange();
        
        return restoredCount;
    }


    private int restoreSingleElement(SavableQElement elem, int restoredCount){
        // Obtain the message for restoration?
        IMgram mgram = null;

        Object  payload = elem.getPayload();
        long tracking = elem.getTracking(); 
        
        // Elements with a non-positive tracking number are discarded without being counted.
        if (tracking <= 0) {
            elem.recycle();
            return restoredCount;
        }
        
        // Expired elements are passed to cleanup with whatever payload they carry and are not
        // restored.
        int expiredReason = getExpiredReason(elem);
          
        if (expiredReason != 0) {
            m_bqc.getAgentQueueProcessor().getCleanupThread().
                    addExpiredMsg((IMgram)payload, m_qName, tracking, expiredReason);
            elem.recycle();
            return restoredCount;
        }

        // A message is loaded into memory only while total size plus this message stays under the
        // save threshold; otherwise it is restored with no payload.
        if( (getCurrentTotalSize() + elem.getPayloadSize()) < getSaveThresholdInBytes()) {
            // Then we will restore right into memory but only bother if
            // the total (in memory + this message) is under the in memory
            // threshold.
            mgram = tryRetrieve(elem);
            if(mgram == null) {
                // The message could not be found in the db.

                // Cleanup the AgentQueueMsgTracker, if there is one.
                AgentQueueMsgTracker tracker = 
                    AgentQueueMsgTracker.getTracker(elem.getTracking());
                if( tracker!=null ){
                    try
                    {
                        tracker.canceled(false); 
                    } catch (InterruptedException ex)
                    {
                        debug("Got InterruptedException", ex);
                    }
                }
                elem.recycle();
                return restoredCount;
            }
            // Mark as coming from the DB and reset the enqueue time
            updateMgramBrokerHandle(mgram);

            // Only setup in memory if we fit under the threshold
            elem.setPayload(mgram);
        }
                
        // Update queue statistics, objects and data structures.
        
        // Update size count
        updateTotalSize(elem.getPayloadSize());
        
        // Update queue's priority refernce counts
        incrementEnqueuedCounts(elem.getPriority());
        
        // Build the QueueMsgTracker
        updateTracker(elem, payload, tracking);
        
        // Setup linked list and counter related updates
        updateElement(elem);
        
        // Assign the minimum time if this is the first element being restored into 
        // the queue.
        updateMinEnqueueTime(restoredCount);
        
        // The count is the number actually restored, excluding discarded, expired and missing
        // elements.
        return (restoredCount + 1);
    }
    
    
    private int getExpiredReason(SavableQElement elem)
    {
        return retrieveExpiredReason(elem);
    }
    
    
    private static void updateMgramBrokerHandle(IMgram mgram)
    {
        mgram.getBrokerHandle().setFromDB(true);
        mgram.getBrokerHandle().setPtpEnqueueTime(0);
    }
    
    
    private void updateElement(SavableQElement elem){
        
        // Restored elements are marked both saved and in the DB, so recycle() never reuses them.
        elem.setInDB();
        elem.setSaved();
        
        // The enqueue time of a restored element is the time of restoration.
        elem.setEnqueueTime( System.currentTimeMillis());
        
        // Stitch into the linked list
        link(elem, elem.getPriority());
        
        // link into in-memory list if there is something in memory
        if( elem.getPayload() != null ) {
            // Only elements with a payload join the in-memory list, keeping its invariant that
            // every member has a payload.
            linkInMemory(elem, elem.getPriority());
        }
        
        setReenqueueCount(elem);
    }
    
    
    private void updateTracker(SavableQElement elem, Object payload, long tracking)
    {
        AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
        if( tracker==null ){
            try
            {
               tracker = new AgentQueueMsgTracker(tracking, m_qName, (byte)elem.getPriority(),
                        elem.getTTE(), elem.getPayloadSize());
            } catch (EDuplicateKey edk)
            {
                // Another thread created the tracker first; the existing one is used.
                tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
            }
        }
        tracker.setLocalQueueName(m_qName);
        tracker.saved();

        if (payload != null) {
            IMgram mgram = (IMgram)payload;
            tracker.setReplicateOnly(mgram.isNonPersistentReplicated());
        }
    }
    
    
    private static void setReenqueueCount(SavableQElement elem)
    {
        if( Config.PTP_REDELIVERED_ON_BROKER_RESTART )
        {
           elem.setReenqueueCount(REENQUEUE_COUNT);
           // If there is present payload, these fields must be set explicitly for 
           // return to the client.
           if( elem.getPayload() != null )
           {
               ((IMgram)elem.getPayload()).setSuccessor(true);
               ((IMgram)elem.getPayload()).setReenqueueCount(REENQUEUE_COUNT);
           }
        }
    }
    
    
    private void updateMinEnqueueTime(int restoredCount)
    {
        // Only the first restored element triggers the minimum-enqueue-time update.
        if( ((restoredCount + 1) == 1) )
        {
            updateMinEnqueueTime();
        }
    }


    // ISelectable interface method
    
    /* Synchronous Membership utility method */
    public synchronized Object select(SelectorElement se) 
    {
        if( se.getAtEnd() ) {

            if(DEBUG) debug("select(): selector has reached the end of the queue");
            
            return null;
        }

        MessageSelector ms = se.getMessageSelector();
        boolean okToSkipMatch = se.hasMatchAllSelector();
        boolean match = false;
        QElement elem = null;
        IMgram m = null;
        Enumeration msgSelectorEnum;
        int prio = se.getSearchPriority();
        
        // The search goes from the cursor's priority down to 0 and stops at the first match.
        while(!match && prio >= 0) {
            elem = se.getCursorElement(prio);
            
            if( elem instanceof QToken ) {
                // Move along to the next lower priority; one less
                // priority level will need to be searched.
                prio--;
                se.setSearchPriority(prio);
                continue;
            }

            int expiredReason = retrieveExpiredReason(elem);
            if( expiredReason != 0 ) {
                // Dequeue the message from the main queue and update data 
                // structures.  Recall, expired messages are dumped to the
                // cleanup thread.
                dequeueExpiredMsg((SavableQElement)elem, expiredReason);
                // Expiry removes the element and the dequeue update may move this selector's
                // cursor, so the priority is reread.
                prio = se.getSearchPriority();
                continue;
            }
            // Now make match with the given message(s).
            m = retrieve((SavableQElement)elem);
            if(okToSkipMatch) {
                match = true;
                if(DEBUG) debug(m_qName + ": No need to check against any " +
                          "MessageSelectors contained by the SelectorElement as okToSkipMatch: " + 
                          okToSkipMatch + " m = " + m);
            } else {
                try {
                    if(se.hasMultipleSelectors()) {
                        ms = null;
                        msgSelectorEnum = se.getMessageSelectorList();
                        while( msgSelectorEnum.hasMoreElements() ) {
                            ms = (MessageSelector)msgSelectorEnum.nextElement();
                            match = ms.match(m);
                            if (match) {
                                break;
                            }
                        }
                    } else {
                        if( ms==null )
                        {
                            throw new NullPointerException("MessageSelector is null in " + this.getClass().getName() + ".select(SelectorElement se)");
                        }
                        match = ms.match(m);
                    }
                }
                catch(EvalException ee) {
                    // Evaluation errors count as no match; only number errors are logged.
                    if( ee instanceof EvalNumberException ) {
                        BrokerComponent.getComponentContext().logMessage("Selector EvalNumberException: " + ee.getMessage(), Config.WARNING);
                    	if( ms!=null ) {
                            ms.dump("");
                    	}
                    }
                }
            }
            if(!match) {
                // Not so, then we simply move the cursor along via 
                // the increment call.
                se.incrementCursor(prio);
                prio = se.getSearchPriority();
            }
        }
        if(match) {

            cancelPendingSave((SavableQElement)elem);

            // If the data wasn't in the SavableQElement, set the
            // newly retrieved message as its payload.

            if( elem.getPayload() == null ) {
                // An element whose payload came from the DB was not in the in-memory list, so it
                // is attached but not delinked.
                elem.setPayload(m);
            }
            else {
                // Since the element is selected and effectively
                // dequeued from the queue, it is removed from the
                // in memory list.
                delinkInMemory((SavableQElement)elem);
            }
            return elem;
        }

        return(null);
    }


    /*
     *  Determines whether a message has expired (1) or has reached the
     *  delivery limit (28); returns 0 otherwise.
     */
    private <T extends QElement> int retrieveExpiredReason(T elem)
    {
        int expiredReason = 0;
            // Return codes: 0 for a live message, 1 for expired, 28 for delivery limit reached;
            // expiry wins when both apply.
            if( hasMsgExpired(elem)) {
                expiredReason = 1;
            }
            else if( hasMsgHitDeliveryLimit(elem)) { 
                // The message has been redelivered too often.
                expiredReason = 28;
            }
        return expiredReason;
    }


    /*
     * Provides queue specific Selector update after an enqueue operation.
     */
    private synchronized void updateSelectorsOnEnqueue(QElement elem) 
    {
        // Update Selectors to reflect the newly enqueued object.

        if( m_selectors == null || m_selectors.isEmpty()) {
            return;
        }
        Enumeration enumeration = m_selectors.elements();
        SelectorElement se = null;
        while(enumeration.hasMoreElements()) {
            se = (SelectorElement)enumeration.nextElement();
            se.updateCursorOnEnqueue(elem);
        }
    }


    /*
     * Provides queue specific Selector update after a reenqueue operation.
     */
    synchronized private void updateSelectorsOnReenqueue(QElement elem) 
    {
        // Update Selectors to reflect the newly enqueued object.

        if( m_selectors == null || m_selectors.isEmpty()) {
            return;
        }
        Enumeration enumeration = m_selectors.elements();
        SelectorElement se = null;
        while(enumeration.hasMoreElements()) {
            se = (SelectorElement)enumeration.nextElement();
            se.updateCursorOnReenqueue(elem);
        }
    }


    /*
     * Provides queue specific Selector update after a dequeue operation. 
     */
    private synchronized void updateSelectorsOnDequeue(QElement elem) 
    {
        if( elem == null) {
            return;
        }
        // Update Selectors to reflect the fact that the msg has been dequeued.
        if( m_selectors == null || m_selectors.isEmpty()) {
            return;
        }
        Enumeration enumeration = m_selectors.elements();
        SelectorElement se = null;
        while(enumeration.hasMoreElements()) {
            se = (SelectorElement)enumeration.nextElement();
            se.updateCursorOnDequeue(elem);
        }
    }


    private synchronized int updateMessageGroupSelectors(LongHashTable selectors)
    {
        int count = 0;

        if( selectors == null || selectors.isEmpty()) {
            return count;
        }

        count = selectors.size();
        if ( DEBUG )
        {
            debug("Updating message group selector(s), count = "+count);
        }

        Enumeration enumeration = selectors.elements();
        SelectorElement se = null;
        while(enumeration.hasMoreElements()) {
            se = (SelectorElement)enumeration.nextElement();
            // Resetting every cursor makes each group selector rescan from the head after group
            // assignments change.
            se.resetCursor();
        }

        return count;
    }


    synchronized void updateMessageGroupConsumerSelector(long receiverID)
    {
        if ( DEBUG )
        {
            debug("Updating message group selector for receiver "+receiverID);
        }

        if ( m_selectors == null || m_selectors.isEmpty() )
        {
            return;
        }

        SelectorElement se = (SelectorElement)m_selectors.get(receiverID);
        if ( se != null )
        {
            se.resetCursor();
        }
    }

    private void notifySizeChange()
    {
        ISizeChangeListener l = m_sizeChangeListener;
        if( l != null ) {
            l.onSizeChange();
        }
    }


    /*
    *  To be called only from synchronous dequeue methods - thus
    *  a quick way to perform housekeeping before the outer dequeue
    *  returns its Element.
    */
    private synchronized Object onDequeue(SavableQElement elem) 
    {
        IMgram payload = null;
        if( elem != null ) {
            updateSelectorsOnDequeue(elem);
            updateBrowsersOnDequeue(elem);
            
            payload = (IMgram)elem.getPayload();
            if(payload != null ) {

                // Transfer message level information to the message
                byte reenqueues = elem.getReenqueueCount();
                // The element's reenqueue count and enqueue time are copied to the message so a
                // later reenqueue can restore the original time.
                if( reenqueues > 0 ) {
                    payload.setSuccessor(true);
                    payload.setReenqueueCount(reenqueues);
                }
                payload.getBrokerHandle().setPtpEnqueueTime(elem.getEnqueueTime());
            }

            recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
        }
        // Prefetching runs after every dequeue, including empty ones, to keep the head of the
        // queue in memory.
        asyncRetrievalCheck();
        notifySpaceAvailable();
        notifySizeChange();
        notifyAll();
        return payload;
    }


    public void writeSyncGroupAssignments()
        throws ECannotFlushEvents {
        if( m_isMessageGroupEnabled ) {
            m_messageGroupTable.writeSyncGroupAssignments();
        }
    }

    // Type code of recycled SavableQElement objects
    static final int s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE = 1;
}
