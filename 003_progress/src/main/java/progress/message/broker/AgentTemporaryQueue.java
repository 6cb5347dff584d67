package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class is an adapter between the broker's TemporaryQueue object and
 * the interface the rest of the system knows as an IAgentQueue
 */
public class AgentTemporaryQueue extends BaseAgentQueue
    implements IAgentQueue
{
    /**
     * Written only by start (3) and close (4 while shutting down, 5 afterwards); no method shown
     * here reads it back.
     */
    private int m_state = STOPPED;

    private boolean m_global = false; 

    private boolean m_clustered = false;

    private boolean m_readOnly = false;

    private boolean m_readExclusive = false;

    private boolean m_writeOnly = false;

    private boolean m_writeExclusive = false;


    private String m_name; // filled in from ctor
    private String m_address; // shorthand for the _internal_ dest addr

    AgentRegistrar m_reg;

    /**
     * One Label instance is created in initInstance and passed to every send made by deliver.
     */
    private Label m_emptyLabel;

    // the real thing
    TemporaryQueue m_queue;

    // count of receivers that signalled interest, but are
    // actually in a state where they won't be servicing the queue for a
    // while.  If there are such receivers registered,
    // they cannot be delayed on receive.

    private int m_nonDelayableReceiverCount = 0;

    /**
     * Sets the clientId of this queue.  The AgentTemporaryQueue is
     * initialized with clientId = -1.
     */

    public void setClientId(long id)
    {
	// Until this is called the client id is the -1 set in the field declaration.
	m_clientId = id;
    }

    public long getClientId()
    {
	return(m_clientId);
    }


    /**
     * Sets whether this queue is fault tolerant.
     */
    public void setFaultTolerant(boolean t)
    {
	m_isFaultTolerant = t;
    }

    public boolean isFaultTolerant()
    {
	return(m_isFaultTolerant);
    }

    /**
     * initial size used for save buffer
     */
    public int m_DFLT_SAVE = 1400;

    /**
     * Creates a new <code>AgentTemporaryQueue</code> instance.
     *
     * @param qName a <code>String</code> value
     * @param tq a <code>TemporaryQueue</code> value
     * @param reg an <code>AgentRegistrar</code> value
     */
    public AgentTemporaryQueue( String qName,
        TemporaryQueue tq, AgentRegistrar reg)
    {
        // The debug name string is built only when global debugging is on; otherwise null is
        // passed up.
        super(DebugState.GLOBAL_DEBUG_ON ?
                "AgentTemporaryQueue " + qName : null);

        // m_queue must be set before initInstance, which registers a size listener on it.
        m_queue = tq;

        initInstance(qName, reg);
    }

    /**
     * Checks for expired messages within the queue.  If
     * any are found, they are removed.
     */

    public synchronized void clearExpiredMsgs() throws InterruptedException
    {
        m_queue.checkForExpiredMsgs();
    }
    
    /**
     * Handle any outstanding local client receive or browse requests.
     * Does nothing for a temporary queue.
     */

    public void onOutstandingLocalClientGetRequests()
    {
        
    };
    
    /**
     *
     * Overridden IAgentQueue Methods
     *
     */
    
    public void get(long cid, short requestType, int countParam, 
            boolean isRemoteGetRequest)
    {
        int count = countParam;
        IMgram m = null;

        // Request type 1 is a normal receive, 2 a receive-no-wait and 3 a browse; any other value
        // does nothing.
        switch(requestType)
        {
        case 1:
            //
            // normal receive
            //

            if (DEBUG)
            {
                debug("RCV request from CID:" + cid + ", Count:" + count);
            }
            
            // A normal receive only records the request here; messages reach the client later
            // through dispatch.
            addRequest(cid, count, isRemoteGetRequest);
            break;

        case 2:
            /*
             * a receive that immediately returns whether a
             * message is available or not.
             */
            if (DEBUG)
            {
                debug("RCVNOWAIT request from CID:" + cid + ", Count:" + count);
            }

            // The dequeue, the notification and the delivery all happen under the same lock that
            // getDequeueLock hands out.
            synchronized(m_queue)
            {
                m = (IMgram)m_queue.dequeue(cid);
                
                try
                {
                    // The queueEmpty or queueNotEmpty notice is published before any delivery, and
                    // it is sent even when nothing was dequeued.
                    IClientContext cc = m_reg.getClient(cid);
                    String subject =
                        QueueUtil.getQueueClientSubject(
                                cc.getUid(), cc.getAppid(), 
                                (m == null)? "queueEmpty" : "queueNotEmpty");
                    
                    Envelope env = new Envelope(new Message(subject));

                    m_reg.getAdminSession().publish(env, 0, false);
                    
                    if (DEBUG)
                    {
                        debug("Sent notification to:" + subject);
                    }
                    
                    if (m != null)
                    {
                        long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
                        // An enqueue time of zero or less counts as unknown, so the time-in-queue
                        // statistic is skipped for that message.
                        long tmInQueue = (enqTm > 0) ?
                        		System.currentTimeMillis() - enqTm : 0;
                    	
                        // If the client rejects the message, deliver re-enqueues it and returns
                        // false, so only accepted messages update the statistics.
                        boolean delivered = deliver(m, cid);
                        
                        if (delivered)
                        {
                            updateQueueDelvStats(m);
                            if (tmInQueue > 0)
                            	updateStatistic(m_timeInQueueStat, tmInQueue);
                        }
                    }
                }
                catch (EClientNotRegistered e)
                {
                    // the client is gone
                    m_queue.reenqueue(m, true);
                }
                catch (ESecurityGeneralException e)
                {
                    // Security and general failures also put the message back on the queue instead
                    // of dropping it.
                    m_queue.reenqueue(m, true);
                }
                catch (EGeneralException e)
                {
                    m_queue.reenqueue(m, true);
                }
            }
            break;
            
        case 3:
            //
            // browse: leave messages on the queue
            //
            if (DEBUG)
            {
                debug("BROWSE request from CID:" + cid + ", Count:" + 
                        count + ", for queue:" + this.getQueueName());
            }
            
            try
            {
                // Browsing reads messages without removing them, and stops after count messages or
                // when the queue runs out.
                while((count > 0) && (null != (m = (IMgram)m_queue.browse(cid))))
                {
                    count--;

                    // A guaranteed message is switched to reliable before a browser receives it.
                    if (m.isGuarenteed())
                        m.setReliable();

                    deliver(m, cid);
                }

                // A positive count here means the queue ran dry first. If exactly count messages
                // were browsed, no endOfBrowse is sent.
                if (count > 0)
                {
                    // clear out the queue@broker with a end of browse
                    // message
                    IClientContext cc = null;
                    cc = m_reg.getClient(cid);

                    String uid = cc.getUid();
                    String appid = cc.getAppid();
                    Session sn = m_reg.getAdminSession();
                    Message reply = new Message();
                    reply.setSubject(QueueUtil.getQueueClientSubject(
                                    uid, appid, "endOfBrowse"));
                    try
                    {
                        // A failed endOfBrowse publish is ignored, because there is no channel to
                        // report it to the browsing client.
                        sn.publish(reply, 0, false);
                    }
                    catch (EGeneralException e)
                    {
                        // ditto, we dont care
                    }
                }
            }
            catch(EClientNotRegistered ignore)
            {
                // the browser client died - no problem
            }
            catch(ESecurityGeneralException ignore)
            {
                // there simply isnt a way
                // to give an exception (or any other info) back to the
                // client.
            }
            break;
    
        }
    }


    
    /**
     *
     * Overridden IAgentQueue Methods
     *
     */
    
    /**
     *
     * getQueueName() to be used in log messages, etc
     *
     * @return the queue name
     *
     */
    
    public String getQueueName()
    {
        return m_name;
    }

    /**
     * agent specific address.  This is not the EXTERNAL address
     * This is the INTERNAL address
     *
     * @return a <a>String</a> containing the qualified queue address
     */

    public String getQueueAddress()
    {
        return m_address;
    }


    public void restore(IndexedList unacked, 
                        boolean preserveRedelivery, 
                        boolean notifyMsgEnqueued)
    {
        restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
    }

    public void restore(
                Enumeration enu, 
                boolean preserveRedelivery, 
                boolean notifyMsgEnqueued)
    {
        // An empty enumeration returns at once and starts no dispatching, even when
        // notifyMsgEnqueued is true.
        if (!enu.hasMoreElements())
        {
            return;
        }
        
        // The messages are copied into an array so they can be walked from last to first.
        Vector v = new Vector();

        while (enu.hasMoreElements())
        {
            v.addElement(enu.nextElement());
        }

        Object[] msgs = new Object[v.size()];

        v.copyInto(msgs);

        if (DEBUG)
        {
            debug("restoring " + msgs.length + " messages to queue");
        }

        synchronized(m_queue)
        {
            // Messages are re-enqueued in reverse enumeration order, so the first element goes
            // back last.
            for (int i = msgs.length - 1; i >= 0 ; i--)
            {
                IMgram m = (IMgram) msgs[i];

                if (DEBUG)
                {
                    debug("restoring " + m.getGuarenteedTrackingNum());
                }

                m_queue.reenqueue(m, preserveRedelivery);
            }
        }

        // Dispatching starts only when the caller asks for it; otherwise the restored messages
        // wait for the next trigger.
        if (notifyMsgEnqueued)
        {
            initiateDispatching();
        }
    }

    /**
     * releases a reservation of the given size on the queue.
     */
    public void unreserve(int size)
    {
        m_queue.unreserve(size);
    }


    /*
    * IAgentQueue interface methods.
    */

    /**
     * Does nothing for a temporary queue.
     */

    public void acknowledge(long tracking, long ackTracking)
    {
    }


    /**
     * clears all messages currently on the queue
     */
    public void clear() throws InterruptedException
    {
        m_queue.clear();
    }
        
    public synchronized void close()
    {
        // The state is 4 while the dispatcher and metrics are torn down, and becomes 5 only after
        // both calls return.
        m_state = CLOSING;
    	
    	dispatchShutdown();
    	cleanupMetrics();

        m_state = CLOSED;
    }

    /**
     * closes the current queue browser
     * @return a <code>boolean</code> if there was previously a
     *  browser opened
     */
    public boolean closeBrowser(long clientId)
    {
        return m_queue.closeBrowser(clientId);
    }

    /**
     * closes the current queue receiver
     */

    public void closeReceiver(long clientId)
    {
        // The receiver is closed on the queue first, and then any receive requests this client
        // still has pending are dropped.
        m_queue.closeLocalJMSReceiver(clientId);
        
        clearLocalRequests(clientId);
    }


    /**
     * dequeue the next message from the queue.
     * @return a <code>IMgram</code> value, or
     * null if no such message exists
     *
     * @exception InterruptedException
     */
    public IMgram dequeue(long clientId) throws InterruptedException
    {
        // dequeueWait may block, which is why this method can throw InterruptedException.
        IMgram m = (IMgram)m_queue.dequeueWait(clientId);

        if (DEBUG)
        {
            if (m != null)
            {
                debug("Dequeued TKID:" + m.getGuarenteedTrackingNum() +
                    " for CID:" + clientId + ", from Queue:" + this.getQueueName() + 
                    ", Total Queue Size:" + m_queue.getCurrentTotalSize() +
                    ", Total Enqueued Count:" + m_queue.getCurrentEnqueuedCount());            
            }
            else
            {
                debug("Dequeued NULL for CID:" + clientId + ", from Queue:" + this.getQueueName());            
            }
        }
        
        return m;
    }


    /**
     * search for the message matching the tracking number and remove it
     * from the queue.
     * @param trackingNum
     */

    public IMgram dequeueByTrackingNum(long trackingNum)
    {
        IMgram m = (IMgram) m_queue.dequeueByTrackingNum(trackingNum);

        if (DEBUG)
        {
            if (m != null)
            {
                debug("Dequeued TKID:" + m.getGuarenteedTrackingNum() +
                    ", from Queue:" + this.getQueueName() + 
                    ", Total Queue Size:" + m_queue.getCurrentTotalSize() +
                    ", Total Enqueued Count:" + m_queue.getCurrentEnqueuedCount());            
            }
            else
            {
                debug("Dequeued NULL, from Queue:" + this.getQueueName());                        
            }
        }


        return m;

    }




    /**
     * Returns how many messages were accepted, at most count. It returns 0 when the client is not
     * registered or may not receive queue messages now.
     */
    public int dispatch(long clientId, int count, boolean forRemoteBroker) 
        throws InterruptedException
    {
        if (DEBUG)
        {
            debug("AgentQueue.dispatch: clientId = " + clientId + ", count = " + count);
            debug("AgentQueue.dispatch: count of enqueued msgs = " + getTotalEnqueued());
        }
        
        try 
        {
            IClientContext cc = 
            m_reg.getClient(clientId);

            if (cc.okToDispatchQueueMsgs(this) == false)
            {
                return 0;
            }
        }
        catch (EClientNotRegistered cnre) 
        {
            return 0;
        }

        int deliveredCount = 0;
        
        boolean delivered = false;
        
        synchronized (m_queue) 
        {
            // Stops at the first null dequeue, so a short queue ends the loop before count is
            // reached.
            for (int i = 0; i < count; i++)
            {
                IMgram m = (IMgram) m_queue.dequeue(clientId);

                if (DEBUG)
                {
                    debug("AgentQueue.dispatch: in loop, count of enqueued msgs = " + getTotalEnqueued());
                }
                
                if (m != null)
                {
                    if (DEBUG)
                    {
                        debug("dequeued mgram " + m.getGuarenteedTrackingNum());
                    }
                    
                    try
                    {
                        long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
                        long tmInQueue = (enqTm > 0) ?
                            System.currentTimeMillis() - enqTm : 0;
                        
                        delivered = deliver(m, clientId);
                        
                        if (delivered)
                        {
                            deliveredCount++;
                            updateQueueDelvStats(m);
                            if (tmInQueue > 0)
                                updateStatistic(m_timeInQueueStat, tmInQueue);
                        }

                        if (DEBUG)
                        {
                            debug("mgram delivered = " + delivered + 
                                ", delivery count = " + deliveredCount);
                        }
                    }
                    catch (EClientNotRegistered e)
                    {
                        if (DEBUG)
                        {
                            debug("client not registered, restoring to queue", e);
                        }
                        
                        // the client is gone
                        m_queue.reenqueue(m, true);
                    }
                    catch (ESecurityGeneralException e)
                    {
                        // On a security failure the message is logged and put back on the queue.
                        BrokerComponent.getComponentContext().
                            logMessage(
                                "Security exception processing mgram: ", 
                                e, Config.SEVERE);
                        m_queue.reenqueue(m, true);
                    }
                }
                else
                {
                    if (DEBUG)
                    {
                        debug("dequeue returned null, delivery count = " + deliveredCount);
                    }
                    
                    break;
                }
            }
            
            return deliveredCount;
        }
    }

    public void enqueue(IMgram m)
    {
        long size = 0;
        
        // Only guaranteed messages may enter this queue; anything else raises EAssertFailure.
        if (!m.isGuarenteed()) {
            throw new EAssertFailure("Attemped to enqueue unguaranteed message");
        }

        synchronized(m_queue) {
            m_queue.enqueue(m);
            if (DEBUG)
                size = m_queue.getCurrentTotalSize();
            
            // Wakes any thread waiting on the queue monitor now that a message is available.
            m_queue.notifyAll();
        }
        
        // Dispatch is triggered only once start has supplied a dispatcher.
        if (m_dispatcher != null) {
            initiateDispatching(true);
        }

        // Received-message statistics are updated after the queue lock is released.
        updateQueueRcvdStats(m);

        if (DEBUG)
        {
            debug("Enqueued TKID:" + m.getGuarenteedTrackingNum() + 
                ", PRI:" + m.getPriority() + ", Queue Size:" + size +
                    (m.isJMSPersistent() ? " PERSISTENT" : ""));
        }
    }

    /**
     * forces a reservation of space for the message on the queue.
     *
     * @param m the message in question
     * @return whether the reservation succeeded
     */

    public boolean forceReserve(IMgram m)
    {
        return m_queue.forceReserve(m);
    }

    public void forcedSave()
    {

    }


    /**
     * this is a means to expose the internal dequeue lock of the
     * queue implementation.  It is necessary for dispatch operations
     * that must be atomic with respect to lastRead and dequeue.
     *
     * @return Object, to distinctly separate the lock from any other
     *  locking of the queue itself, we expose the object as an object and
     *  not as the queue itself (to fail compilation if you treat it as one)
     */

    public Object getDequeueLock()
    {
        // This is the queue object itself, the same monitor that get, dispatch, enqueue, restore
        // and deliver synchronize on.
        return m_queue;
    }

    /**
     * this method is needed to return the current number of receivers that
     * cannot be delayed on the queue.
     */

    public synchronized int getNonDelayableReceiverCount()
    {
        return m_nonDelayableReceiverCount;
    }


    
    public int getMaxQueueSizeInKiloBytes()
    {
        return m_queue.getMaxQueueSizeInKiloBytes();
    }

    public long getMaxQueueSizeInBytes()
    {
        return m_queue.getMaxQueueSizeInBytes();
    }
    

    public int getQueueType()
    {
        // This adapter always reports queue type 1.
        return 1;
    }

    public int getReceiverCount()
    {
        return m_queue.getLocalJMSReceiverCount();
    }

    public int getTotalEnqueued()
    {
        return m_queue.getCurrentEnqueuedCount();
    }

    public long getTotalSize()
    {
        return m_queue.getCurrentTotalSize();
    }

    /**
     * Returns the time (ms) when this queue's oldest message was 
     * enqueued.
     */
    protected long getOldestEnqueueTime()
    {
    	return m_queue.getMinEnqueueTime();
    }
    
  
    public boolean isReadExclusive()
    {
        return m_readExclusive;
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }

    public boolean isWriteExclusive()
    {
        return m_writeExclusive;
    }

    public boolean isWriteOnly()
    {
        return m_writeOnly;
    }

    public boolean isGlobal()
    {
        return m_global;
    }

    public boolean isClustered()
    {
        return m_clustered;
    }


	public boolean openBrowser(long clientId) 
        throws ParseException, TokenMgrError
	{
		// A null selector is passed, so the browser sees every message.
		return m_queue.openBrowser(clientId, null);
	}

    public boolean openBrowser(long clientId, String selector) 
        throws ParseException, TokenMgrError
    {
        return m_queue.openBrowser(clientId, selector);
    }



    public boolean openReceiver(long clientId)
        throws ParseException, TokenMgrError
    {
	    // In read-exclusive mode, a new client is refused while another receiver is open; a client
	    // that already has a receiver open may reopen it.
	    if ((m_readExclusive) 
            && (m_queue.getLocalJMSReceiverCount() > 0)
            && !m_queue.isLocalJMSReceiverOpen(clientId))
        {
            return false;
        }

	    m_queue.openLocalJMSReceiver(clientId, null);

	    return true;
    }



    public boolean openReceiver(long clientId, String selector)
        throws ParseException, TokenMgrError
    {
	    if ((m_readExclusive) &&
	        (m_queue.getLocalJMSReceiverCount() > 0) &&
            !m_queue.isLocalJMSReceiverOpen(clientId))
        {
            return false;
        }


	    m_queue.openLocalJMSReceiver(clientId, selector);

	    return true;
    }

    public void put(IMgram mgrm, long sender_cid)
    {
        enqueue(mgrm);
    }


    /**
     * The effect is that a message
     * is offered for dispatch only if a successful reservation of
     * space takes place, after which it has free passage to the queue.
     *
     * @param m the message to be considered
     * @return whether a reservation was established
     */

    public boolean reserve(IMgram m)
    {
        return m_queue.reserve(m);
    }


    /**
     * reserves the given amount of space on the queue.
     *
     * @param size the size to reserve
     * @return whether the reservation succeeded
     */

    public boolean reserve(int size)
    {
        return m_queue.reserve(size);
    }


    public synchronized void restore(List elems)
    {

    }


    public void setFlowControl(boolean fc)
    {
        // this is currently not applicable yet.
        return;
    }


    public void setGlobal(boolean global)
    {
        m_global = global;
    }

    public void setClustered(boolean clustered)
    {
	    // a temporary queue is never clustered
	    m_clustered = false;
    }

    public void setMaxQueueSizeInBytes(long max)
    {
        m_queue.setMaxQueueSizeInBytes(max);
    }

    public void setMaxQueueSizeInKiloBytes(int max)
    {
        m_queue.setMaxQueueSizeInKiloBytes(max);
    }


    public void setReadExclusiveMode(boolean mode)
    {
        m_readExclusive = mode;
    }

    public void setReadOnlyMode(boolean mode)
    {
        m_readOnly = mode;
    }

    public void setWriteExclusiveMode(boolean mode)
    {
        m_writeExclusive = mode;
    }


    public void setWriteOnlyMode(boolean mode)
    {
        m_writeOnly = mode;
    }


    public synchronized void start()
    {
        // start the dispatcher
        dispatchStartup(m_reg.getQueueProc().getDispatcher());

        m_state = STARTED;
    }

    /**
     * delivers message m to client cid.
     *
     * if the message is rejected, then it is re-enqueued
     */
    private boolean deliver(IMgram m, long clientId)
        throws EClientNotRegistered, ESecurityGeneralException
    {
        IClientContext cc = null;

        int sendStatus = IClientContext.ACCEPTED;

        if (DEBUG)
        {
            debug("Message sent as " + 
                    (m.isGuarenteed() ? "guaranteed" : "reliable"));
        }

        cc = m_reg.getClient(clientId);

        if (DEBUG)
        {
            debug("Sending mgram: " + m + " to client " + clientId);
        }

        // Config.XONCE_RECOVERY selects xOnceQSend instead of the plain send; both return the same
        // status codes.
        if (!progress.message.broker.Config.XONCE_RECOVERY)
        {
            sendStatus = cc.send(m, m_emptyLabel, (PublishLimiter)null);
        }
        else
            sendStatus = cc.xOnceQSend(m, m_emptyLabel, true);

        if (DEBUG)
        {
            String stat = null;
            switch(sendStatus) {
            case IClientContext.ACCEPTED:
                stat = "ACCEPTED";
                break;
            case IClientContext.REJECTED:
                stat = "REJECTED";
                break;
            case IClientContext.DISCARDED:
                stat = "DISCARDED";
                break;
            default:
                stat = "UNKNOWN";
            }
            debug("IMgram sent to CID: " + clientId + ", status = " + stat);
        }
        
        // rejected
        if (sendStatus == IClientContext.REJECTED)
        {
            // Re-enqueue and notify under the queue lock. Callers that already hold it re-enter,
            // because Java monitors are reentrant.
            synchronized(m_queue)
            {
                m_queue.reenqueue(m, true);
                m_queue.notifyAll();
            }
            
            return false;
        }
        
        // Both ACCEPTED (0) and DISCARDED (2) return true, so a discarded message is counted as
        // delivered and is not re-enqueued.
        return true;
    }

    /**
     * Decrements the count of receivers that cannot be delayed.
     */
    public synchronized void decrementNonDelayableReceiverCount()
    {
	    // Each decrement must match an earlier increment; no lower bound is enforced here.
	    m_nonDelayableReceiverCount--;
    }

    /**
     * Increments the count of receivers that cannot be delayed.
     */
    public synchronized void incrementNonDelayableReceiverCount()
    {
	    m_nonDelayableReceiverCount++;
    }

    /**
     * this shared ctor code sets up the fields common to all
     * temporary queues
     *
     */

    private void initInstance( String qName, AgentRegistrar reg)
    {
        m_name = qName;
        // Internal address is the name prefixed with "$Q."; for example, a name T1 gives $Q.T1.
        m_address = "$Q." + m_name;

        m_reg = reg;

        m_emptyLabel = new Label();

        // JMS metrics init

        initMetrics();

        // Every size change on the queue refreshes the queue statistics through this listener.
        m_queue.setSizeChangeListener(new ISizeChangeListener() {

            public void onSizeChange()
            {
                updateQueueStats();
            }
        });

    }

    public long getPercentageFull()
	{
		// Multiplies in long before dividing; for example, 250 enqueued bytes of a 1000-byte
		// maximum gives 25. A maximum of 0 throws ArithmeticException.
		return ( m_queue.getCurrentEnqueuedSize() * 100L / m_queue.getMaxQueueSizeInBytes() );
	}

    /**
     * A plain mutable int holder with no synchronization; callers must guard shared use
     * themselves.
     */
    class Counter
    {
        private int m_value = 0;

        Counter(int value)
        {
            m_value = value;
        }

        public void add(int add)
        {
            m_value = m_value + add;
        }
        public void subtract(int sub)
        {
            m_value = m_value - sub;
        }

        public void increment()
        {
            m_value++;
        }
        public void decrement()
        {
            m_value--;
        }

        public int getIntValue()
        {
            return m_value;
        }
        
        public String toString()
        {
            return m_value + "";
        }

    }

    private long m_clientId = -1;
    private boolean m_isFaultTolerant = false;
}
