/*
 * Holds the outbound state of one connection: a ClientSenderQueue of outgoing and
 * pending-acknowledgment mgrams, priority thresholds pushed in by quenchers, PTP destination
 * blocking, and close and drop flags. The send methods read the priority and check the
 * flow-control limits. They block on this object's monitor in waitForEnqueueClearance until the
 * thresholds allow that priority, then enqueue and wake the ClientSender, which pulls work through
 * getNextMgram. Threshold setters, close, drop and recovery calls use notifyAll on the same
 * monitor to wake blocked senders and waitForMessageDelivery. monitor() compares blocked state
 * across calls and publishes admin events. Acknowledgment and in-doubt handlers remove or
 * re-enqueue pending messages, and tracking numbers of received guaranteed messages are kept only
 * when fault tolerance is enabled.
 */
package progress.message.zclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.client.EInterrupted;
import progress.message.client.EInterruptedByFailover;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.xonce.IInboundContext;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.xonce.IOutboundContext;
import progress.message.zclient.xonce.IRecoveryMutex;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Class that manages connection specific information (Flow Control, Closing).
 *
 */
public class ConnectionInfo
    extends DebugObject
    implements IQuencher, IInboundContext, IOutboundContext, IRecoveryMutex,
    IAckCommitListener, IDispatchable
{

    private final Connection m_connection;
    private final ClientSenderQueue m_senderQueue;
    /**
     * Mgrams drained from the output queue by cancelUnsentMessages; they stay here until
     * rejectUndeliveredMessages reports them to their rejection trackers.
     */
    private final ArrayList m_cancelledMsgQueue=new ArrayList();   
    /**
     * Lowest priority that passes waitForEnqueueClearance without waiting; written by
     * setMinEnqueuePriority.
     */
    private int m_minReceivePriority;
    /**
     * Second lowest priority, applied only to guaranteed sends, which must meet both this and
     * m_minReceivePriority; written through the pending quencher built in the constructor.
     */
    private int m_minGuarReceivePriority;
    /**
     * When flow control is not disabled, getNextMgram dequeues nothing below this. When it is
     * disabled, sends below it are refused with error 301.
     */
    private int m_minSendPriority;        
    /**
     * Set by the first checkTopicFlowControl pass that finds mgrams below the send threshold; only
     * setMinSendPriority clears it.
     */
    private boolean m_blocked =false;
    /**
     * True once a pubblocked event has been published, so pubresumed is sent only after a matching
     * pubblocked.
     */
    private boolean m_reportedBlocked = false;
    /**
     * Time of the first detection, used to compute the elapsed time carried in each pubblocked
     * event.
     */
    private long m_blockedTime;
    /**
     * Highest non-empty priority below the threshold at detection; blocking ends only when the
     * threshold falls to or below this value, and -1 matches nothing.
     */
    private int m_blockedAtPriority;
    /**
     * Destinations found blocked on the previous checkQueueFlowControl pass; a destination is
     * reported only when it is blocked on two passes in a row.
     */
    private Hashtable m_previousBlocked = new Hashtable();
    /**
     * Destinations that were included in a sendblocked event; notifyPTPResumed publishes
     * sendresumed only for one of these.
     */
    private Hashtable m_reportedBlockedDests = new Hashtable();
    /**
     * Stays -1 until setInDoubtTime records the current time.
     */
    private long m_inDoubtTime = -1;    
    /**
     * Set by setClosed; stops waitForMessageDelivery and makes checkForClosedConnection throw.
     */
    private volatile boolean m_isClosed=false;
    private boolean m_isClosing=false;
    private boolean m_connDropped = false;
    
    /**
     * Tracking numbers, as Long, of received guaranteed messages, added only when isXOnce; entries
     * are removed as acks are confirmed or committed.
     */
    private Vector m_rcvdGuarMsgs;
    /**
     * Same as m_rcvdGuarMsgs, but for guaranteed queue messages.
     */
    private Vector m_rcvdGuarQMsgs;
    /**
     * True only while waitForMessageDelivery is looping, so notifyPTPFlowControlRelease knows to
     * take the monitor and wake it.
     */
    private boolean m_waitingForFCRelease;
    
    private final IPTPFlowControlHandler m_ptpFlowControlHandler;
    /**
     * Debug flag read once at construction.
     */
    private final boolean DEBUG0 = checkDebugFlags(32);
    
    /**
     * Any priority the sender queue reports through pendingQuencher goes to
     * setMinGuarEnqueuePriority, which updates the guaranteed threshold and wakes senders. The
     * flow-control handler is created with this object as its context and then attached to the
     * sender queue, so both use one handler.
     */
    ConnectionInfo(Connection conn)
    {
        super(DebugState.GLOBAL_DEBUG_ON?"ConnectionInfo":null);
        m_connection = conn;
        IQuencher pendingQuencher = new IQuencher()
        {
            public void setMinEnqueuePriority(int prio){setMinGuarEnqueuePriority(prio);}       
        };
        m_senderQueue = new ClientSenderQueue(this, this, pendingQuencher, conn.getRoutingNodeName());
        
        m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(this);
        m_senderQueue.setFlowControlHandler(m_ptpFlowControlHandler);
        m_rcvdGuarMsgs = new Vector();
        m_rcvdGuarQMsgs = new Vector();
    }
    
    public Connection getConnection()
    {
    	return m_connection;
    }
    
    public String getUid()
    {
    	return m_connection.getEffectiveUid();
    }
    
    public String getAppid()
    {
    	return m_connection.getApplicationId();
    }
    
    /**
     * Remove a message pending an acknowledgment
     */
    synchronized IMgram ack(long trkNum, IMgram m)
    {
        // When the tracking number belongs to a SynchronousAck job, handleGuarAckAck completes it
        // and returns null without touching the pending list. Otherwise the pending entry with
        // that number is removed and its payload returned, or null if none was pending. A
        // guaranteed m of type 3 or 14 is then answered through sendAckAck.
        if(handleGuarAckAck(trkNum)) return null;
        IMgram result = null;
        PayloadWrapper pw = m_senderQueue.removePendingMsg(trkNum);
        if(pw != null) 
        {
            result = pw.getPayload();
        }
        
        if(m != null && m.isGuarenteed())
        {
            switch(m.getType())
            {
                case 3:
                case 14:
                    sendAckAck(m);
                    break;
            }
        }
        return result;
    }
    
    /**
     * Called only from recovery
     */
    synchronized void notifyStartOfRecovery()
    {
        // notifyAll comes first, so blocked senders re-run checkForClosedConnection, which throws
        // EInterruptedByFailover while a fault-tolerant connection is in recovery. The output
        // queue is then dumped, and the send threshold is reset to 0, which also ends a recorded
        // topic-blocked state. Finally the message sorter, if present, is told recovery has
        // started.
        notifyAll();
        m_senderQueue.dumpOutQueue();
        setMinSendPriority(0);
        MessageSorter sorter = null;
        if(m_connection != null)
        {
            sorter = m_connection.getMsgSorter();
            if(sorter != null) sorter.notifyStartOfRecovery();
        }
    }
    /**
     * Delegates under this object's monitor, the same lock every send path holds while enqueueing.
     */
    public synchronized void dumpOutQueue()
    {
        m_senderQueue.dumpOutQueue();
    }
    public synchronized void onDisconnectDuringResolution()
    {
        // Same reset as the start of recovery, but no waiters are woken, and the sorter's enqueue
        // threshold is reset instead of being told recovery started.
        m_senderQueue.dumpOutQueue();
        // restore original settings.
        setMinSendPriority(0);
        MessageSorter sorter = null;
        if(m_connection != null)
        {
            sorter = m_connection.getMsgSorter();
            if(sorter != null) sorter.resetMinEnqueuePriority();
        }
    }
    /**
     * Called only from recovery
     */
    synchronized void notifyEndOfRecovery()
    {
        // Only the message sorter is notified; the send threshold lowered at the start of recovery
        // is not changed here.
        MessageSorter sorter = null;
        if(m_connection != null)
        {
            sorter = m_connection.getMsgSorter();
            if(sorter != null) sorter.notifyEndOfRecovery();
        }
    }
    /**
     * A single reported destination resuming clears every reported destination at once and sends
     * one sendresumed event. Example: reported {A, B}; notifyPTPResumed("B") clears both, and a
     * later notifyPTPResumed("A") sends nothing.
     */
    public final synchronized void notifyPTPResumed(String dest) 
    {
        if(m_reportedBlockedDests.get(dest)!=null)
        {
            m_previousBlocked.remove(dest);
            m_reportedBlockedDests.clear();
            sendQueueUnblockedEvent();
        }
    }
    
    
    /**
     * return true if the pending message tagged with the specified tracking number
     * was enqueued for asynchronous delivery.
     */
    synchronized boolean isAsyncDelivery(long trkNum)
    {
        // Answered by the sender queue while holding this object's monitor.
        return m_senderQueue.isAsyncDelivery(trkNum);
    }
    
    /**
     * Notify any blocked thread that the delivery mode has changed.
     */
    synchronized void notifyBlockedSenders()
    {
        // Waiters re-read the thresholds and flags; waitForEnqueueClearance goes back to waiting
        // if its priority is still too low.
        notifyAll();
    }

    /**
     * Notify any blocked thread that the connection has been dropped.
     */
    synchronized void notifyConnectionDropped()
    {
        // Makes later checkForClosedConnection calls throw ENotConnected on a connection without
        // fault tolerance, and ends the loop in waitForMessageDelivery.
        m_connDropped = true;
        notifyAll();
    }
    /**
     * Notify any waiting sendQueue that a message has been 
     * enqueued for sending.
     */
    public void notifyMsgEnqueued()
    {
        // Not synchronized; the sender later calls getNextMgram to pull the queued mgram.
        this.getSender().notifyMsgEnqueued(this);
    }
    /**
     * Notify any waiting sendQueue that space has been released
     * from pending queue client PTP queue flow control.
     */
    public void notifyPTPFlowControlRelease()
    {
        // The sender is woken so it can pull the released messages. The monitor is taken only when
        // waitForMessageDelivery is waiting, because released space can end its hasUnsentMessages
        // loop.
        ClientSender sender = this.getSender();
        if(sender != null) sender.notifyMsgEnqueued(this);
        if(this.m_waitingForFCRelease)
            synchronized(this)
            {
                this.notifyAll();
            }
    }

    /**
     * okToDelay comes from internalSend. It is true only for non-guaranteed async envelopes at
     * priority 9 or below that are neither requests nor replies.
     */
    public void notifyMsgEnqueued(boolean okToDelay)
    {
        this.getSender().notifyMsgEnqueued(this, okToDelay);
    }
    
    /**
     * Remove a nacked message from the pending messages.
     */
    synchronized PayloadWrapper removeNackedMsg(long trkNum)
    {
    	// Unlike removeMsgPendingAck, no job is terminated here.
    	return m_senderQueue.removePendingMsg(trkNum);
    }
    
    /**
     * Called from IQuencher. Lower bound on priority 
     * that will not block during enqueue().
     */
    public synchronized void setMinEnqueuePriority(int prio)
    {
        // Raising the value makes lower priorities wait in waitForEnqueueClearance, and notifyAll
        // lets them recheck. Example: with threshold 5, a priority-4 send waits until a call sets
        // it to 4 or lower.
        m_minReceivePriority = prio;
        notifyAll();
    }
    
    /**
     * Called from IQuencher. Lower bound on priority 
     * that will not block during enqueue() for 
     * a guaranteed message.
     */
    final synchronized void setMinGuarEnqueuePriority(int prio)
    {
        // Checked only by the seven-argument waitForEnqueueClearance for guaranteed sends; the
        // timed variant ignores it.
        m_minGuarReceivePriority = prio;
        notifyAll();
    }

    /**
     * Besides storing the threshold, this ends a recorded topic-blocked state once the threshold
     * reaches the blocked priority. Example: blocked at 3 with threshold 5; setMinSendPriority(4)
     * leaves it blocked, while setMinSendPriority(3) clears it and publishes pubresumed if
     * pubblocked had been sent.
     */
    synchronized void setMinSendPriority(int prio) 
    { 
        m_minSendPriority = prio;          
        if (CALLBACK) 
            callback("", 200, new Object[] {getUid(), getAppid(), new Integer(prio)});                
        if (m_blocked==true && prio <= m_blockedAtPriority)  
        {
            m_blocked=false;
            m_blockedAtPriority = -1; 
            if(m_reportedBlocked)
            {
                m_reportedBlocked = false;
                sendTopicUnblockedEvent();
            }
        }
    }
       
    /**
     * Check whether messages in the output queue are held back by flow control.
     * The first check records the blocked state, later checks send the
     * blocked event.
     */
    synchronized void checkTopicFlowControl()
    {
        // Counts enqueued mgrams under the send threshold, which getNextMgram holds back while
        // flow control is enabled.
        int blockedCount = m_senderQueue.getEnqueuedBelow(m_minSendPriority);        
        
        // A count of 0 changes nothing here; a blocked state, once recorded, is cleared only by
        // setMinSendPriority.
        if(blockedCount > 0) 
        {
            // The first pass only records state and sends no event, so a hold that ends before the
            // next monitor call is never reported.
            if (!m_blocked) 
            {
                m_blocked=true;
                m_blockedAtPriority=m_senderQueue.getMaxNonEmptyPriorityBelow(m_minSendPriority);
                m_blockedTime = System.currentTimeMillis();
            }
            else
            {
                // Every later pass while still blocked publishes pubblocked again with the time
                // since first detection. Example: detected at 1000 ms and checked at 4000 ms
                // reports 3000.
                long elapsed = System.currentTimeMillis() - m_blockedTime;
                m_reportedBlocked = true;
                sendTopicBlockedEvent(elapsed);
            }
        }        
    }
    
    /**
     * send an event notification that this client publisher is currently
     * blocked by flow control.
     */    
    private synchronized void sendTopicBlockedEvent(long elapsed)
    {   
        // The subject is the admin prefix for this user and application plus ".pubblocked". The
        // body holds the client id, the current send threshold and the elapsed milliseconds.
        // Network failures are dropped, so monitoring never throws.
        String uid = m_connection.getPrincipal().getName(), appid = m_connection.getApplicationId();            
        String subject = SessionConfig.getAdminPrefix(uid,appid) + ".pubblocked";
        try
        {
            Message event = new Message(subject);
            event.writeLong(m_connection.getClientId());
            event.writeInt(m_minSendPriority);
            event.writeLong(elapsed);
                        
            //send env without setting quencher to avoid quenching the 
            //event out of the output queue of blocked publisher
            internalSendNewEnv(event);
        }
        catch(ENetworkFailure e) {}         
    }
    
    /**
     * Same subject scheme with ".pubresumed"; the body holds only the client id.
     */
    private synchronized void sendTopicUnblockedEvent()
    {
        String uid = m_connection.getPrincipal().getName(), appid = m_connection.getApplicationId();            
        String subject = SessionConfig.getAdminPrefix(uid,appid) + ".pubresumed";
        try
        {
            Message event = new Message(subject);
            event.writeLong(m_connection.getClientId());
                         
            //send env without setting quencher to avoid quenching the 
            //event out of the output queue of blocked publisher
            internalSendNewEnv(event);
            
        }
        catch(ENetworkFailure e) {}        
    }
    
    /**
     * Check if any PTP destinations are currently blocked.
     */   
    synchronized void checkQueueFlowControl()
    {
        // A destination is reported only when it is blocked on this pass and was also blocked on
        // the previous one. Example: pass 1 finds {A}, reports nothing and remembers {A}; pass 2
        // finds {A, B}, reports A, records A as reported and remembers {A, B}.
        if(m_ptpFlowControlHandler.hasBlocked())
        {
            //check if a destination is still blocked, if so report the
            //event. If the destination is unblocked, remove from stored info.
            String[] blockedNow = m_ptpFlowControlHandler.getBlockedDestinations();
            Vector reportList = new Vector();            
            
            //Add destination previously blocked and still blocked to reported table.
            //Send report list (previously blocked & still blocked)
            for(int i = 0;i< blockedNow.length; i++)
            {
                if(m_previousBlocked.containsKey(blockedNow[i]))
                {
                    reportList.addElement(blockedNow[i]);
                    m_reportedBlockedDests.put(blockedNow[i],blockedNow[i]);
                }
            }
            // The previous set is replaced, not merged, so a destination that unblocks between
            // passes must be seen blocked twice more before it is reported again.
            m_previousBlocked.clear();
            //repopulate previous blocked with current blocked destination
            for(int i = 0; i < blockedNow.length; i++){ m_previousBlocked.put(blockedNow[i],blockedNow[i]); }
            if(!reportList.isEmpty())
            {
                String [] destArray = new String[reportList.size()];
                reportList.copyInto(destArray);
                sendQueueBlockedEvent(destArray);
            }                                        
        }
        else
        {
            // remove references to all previously blocked destinations
            // no longer in blocked list
            m_previousBlocked.clear();
        }
    }
    /**
     * send an event notification that this client is currently
     * blocked by flow control from client sending q messages.
     */    
    private synchronized void sendQueueBlockedEvent(String[] destinations)
    {
        // The body is the destination count followed by each name, with a leading "$Q." removed;
        // for example "$Q.orders" is written as "orders". IOException and network failures are
        // dropped.
        String uid = m_connection.getPrincipal().getName(), appid = m_connection.getApplicationId();            
        String subject = SessionConfig.getAdminPrefix(uid,appid) + ".sendblocked";
        try
        {
            Message event = new Message(subject);
            event.writeInt(destinations.length);
            for(int i=0; i<destinations.length; i++)
            {
            	if(destinations[i].startsWith("$Q."))
            	{
            		event.writeUTF(destinations[i].substring("$Q.".length()));
            	}
            	else
                event.writeUTF(destinations[i]);
            }
            
            //send env without setting quencher to avoid quenching the 
            //event out of the output queue of blocked publisher
            internalSendNewEnv(event);
        }
        catch(ENetworkFailure e) {}
        catch(IOException e){}
    }
    
    /**
     * The body is empty; only the ".sendresumed" subject carries the signal.
     */
    private synchronized void sendQueueUnblockedEvent()
    {
        String uid = m_connection.getPrincipal().getName(), appid = m_connection.getApplicationId();            
        String subject = SessionConfig.getAdminPrefix(uid,appid) + ".sendresumed";
        try
        {
            Message event = new Message(subject);
                         
            //send env without setting quencher to avoid quenching the 
            //event out of the output queue of blocked publisher
            internalSendNewEnv(event);
            
        }
        catch(ENetworkFailure e) {}        
    }

    
    /**
     * Calls internalSend directly, so none of the send-path threshold or blocking checks apply,
     * with a null routing, no listener and a route limit of 1. Priority 12 keeps the event above
     * any send threshold up to 12, so getNextMgram can still dequeue it while the publisher's own
     * messages are held.
     */
    private void internalSendNewEnv(Message event) throws ENetworkFailure
    {
        Label lbl = new Label();
        lbl.setPriority((byte)12);
        lbl.setRouteLimit(1);
        Envelope env = new Envelope(event, lbl);
        internalSend(env, (String)null, event.getSubject(), (IMgramEnqueuedToSendListener)null);       
    }
    
    /**
     * Check whether queue or topic sending is blocked and report it.
     */
    synchronized void monitor()
    {                
    	// Both checks run under a single hold of the monitor, so no threshold can change between
    	// the queue check and the topic check.
    	checkQueueFlowControl();
        checkTopicFlowControl();       
    }
    
    /**
     * Used by the mgram send path: treated as non-guaranteed with no PTP backpressure check, so
     * only m_minReceivePriority decides.
     */
    private final boolean waitForEnqueueClearance(byte prio, boolean isRecoveryThread)
    throws ENotConnected, EInterruptedByFailover, InterruptedException,
           EConnectionClosing
    {
        return waitForEnqueueClearance(prio, false, false, null, null, true , isRecoveryThread);   
    }
    /**
     * Returns true when the priority may be enqueued. It returns false only as backpressure for an
     * async send whose destination is blocked. Recovery threads and priorities above 9 pass at
     * once; otherwise the connection must be usable. A guaranteed send must meet both thresholds.
     * Example: receive threshold 3 and guaranteed threshold 6; a guaranteed priority-4 send waits,
     * while a non-guaranteed one passes.
     */
    private final synchronized boolean waitForEnqueueClearance(
                                           byte prio, 
                                           boolean guar, 
                                           boolean fcDisabled, 
                                           String routing, 
                                           ISubject subject,
                                           boolean isPubSub, 
                                           boolean isRecoveryThread)   
    throws ENotConnected, EInterruptedByFailover, InterruptedException,
           EConnectionClosing
    {
   
        if (isRecoveryThread) return true;
        if(prio > 9) return true;
        checkForClosedConnection();    
        if(prio >= m_minReceivePriority)
        {
            if (guar) 
            {
                if(prio >= m_minGuarReceivePriority) return true;
            }
            else return true;
        }
        while(true)
        {
            // The async flag arrives as fcDisabled. With a set subject, the handler is asked
            // before every wait, so a blocked destination returns false instead of waiting.
            if(fcDisabled)
            {
                if(subject != null)
                {
                    if(subject.isSubjectSet())
                        if(m_ptpFlowControlHandler.isDestinationBlocked(routing,subject,isPubSub))
                            return false; //backpressure indication
                }
            }
            
            // Waits with no timeout. Only a notifyAll from a threshold setter, close, drop or
            // recovery call ends the wait, and the closed check that follows may throw.
            wait();            
            checkForClosedConnection();            
            if(prio >= m_minReceivePriority) 
            {
                if (guar) 
                {
                    if(prio >= m_minGuarReceivePriority) return true;                    
                }
                else return true;                
            }              
        }
    }
    
    /**
     * Wait until flow control suspension is lifted.
     */
    synchronized boolean waitForEnqueueClearance(
                                                 byte prio, 
                                                 long timeoutMillis, 
                                                 boolean isRecoveryThread)
    throws ENotConnected, ETimeout, EInterruptedByFailover, InterruptedException,
           EConnectionClosing
    {    
        // Checks only m_minReceivePriority, not the guaranteed threshold or PTP blocking. Each
        // wait uses the remaining time, so wakeups do not extend the deadline. Example: with 1000
        // ms, a wakeup at 400 ms with the priority still too low waits about 600 ms more, then
        // ETimeout. A timeout of 0 or less throws at once unless the priority already passes.
        if(isRecoveryThread)return true;
        if(prio > 9) return true;
        checkForClosedConnection();
        if (prio >= m_minReceivePriority) return true;
        long curtime = System.currentTimeMillis();        
        long endtime = curtime + timeoutMillis;                
        while(curtime < endtime)
        {
            wait(endtime - curtime);            
            checkForClosedConnection();
            if (prio >= m_minReceivePriority) return true;
            curtime = System.currentTimeMillis();            
        }
        throw new ETimeout("Timeout while waiting to enqueue message");
    }
    
    /**
     * Wait for delivery of all queued messages 
     */
    public final synchronized boolean waitForMessageDelivery(long timeout)
    {
        
        // Loops while the output queue, the pending-ack list or PTP flow control still holds
        // messages; timeout -1 means no limit. Returns true only if the timeout ran out with
        // messages still unsent. A drop, close or interrupt returns false even when messages
        // remain.
        boolean interrupted = false;
        long start = 0, wait = 0;
        boolean firstWait = true, timeoutExceeded = false, noTimeout = timeout==-1;
        m_waitingForFCRelease =true;
        while(hasUnsentMessages())
        {
            if(m_connDropped || m_isClosed) break;
            
            if(!firstWait)
            {
            	// The remaining time is checked only after a wakeup, and is measured from just
            	// before the first wait.
            	if(!noTimeout && ((timeout - (System.currentTimeMillis() - start)) < 0))
                {
            		timeoutExceeded = true;
                    break;
                }
            }
            else
            {
                start = System.currentTimeMillis();
            }
            try
            {
                if(noTimeout)
                {
                    wait();
                }
                else
                {
                    wait(timeout);
                }
            }
            catch(InterruptedException e)
            {
                if(checkDebugFlags(8192))                
                    debug("Interrupted waiting for message delivery");
                interrupted = true;
                break;
            }
            firstWait = false;
        }
        m_waitingForFCRelease = false;
        // Restores the interrupt status cleared by the caught InterruptedException, so callers
        // still see it.
        if(interrupted)Thread.currentThread().interrupt();
        if(DEBUG0)
        {
            wait = start>0?System.currentTimeMillis() - start:0;
            debug(getAppid() + ": Waited " + wait 
                    + "ms for message delivery, interrupted= " + interrupted 
                    + ", Has unsent: " + hasUnsentMessages());
        }
        
        //do the following boolean logic to save on an extra call to hasUnsentMessages()
        return timeoutExceeded?hasUnsentMessages(): false;    
    }
    
    /**
     * Pending-ack messages count as unsent, so delivery waits for acknowledgments as well as for
     * the output queue to drain.
     */
    private final boolean hasUnsentMessages()
    {
        if(DEBUG0) debug("Unsent messages: OQ Empty=" + !m_senderQueue.hasOutgoingMsgs() 
                + ", PQ Empty="+ !m_senderQueue.hasPendingMsgs() + " FC empty " 
                + !m_ptpFlowControlHandler.hasBlocked());
        
        return m_senderQueue.hasOutgoingMsgs() 
                || m_senderQueue.hasPendingMsgs() 
                || m_ptpFlowControlHandler.hasBlocked();
    }
        
    /**
     * Cancel all unsent messages (still in the output queues) 
     * 
     */     
    public synchronized void cancelUnsentMessages()
    {
        
        //idea is to remove all messages from output queues so that
        //later when work is terminated, they wont be sent
        //first release all PTP flow controled messages
        m_ptpFlowControlHandler.releaseAll();
        //now remove all Queue and Topic from sender queue
        while(m_senderQueue.hasOutgoingMsgs())
        {
            // PTP-held messages are released before draining. Every mgram at any priority is moved
            // to m_cancelledMsgQueue and stays there, unrejected, until rejectUndeliveredMessages
            // runs.
            m_cancelledMsgQueue.add(m_senderQueue.dequeueAtOrAbove(0));
        }
    }
    
    /**
     * Releases PTP holds first. Each pending-ack message then has its job terminated with the
     * reason, and its rejection tracker is told. The pending list is cleared, the
     * earlier-cancelled mgrams are rejected, and whatever is still in the output queue is drained
     * and rejected.
     */
    public synchronized void rejectUndeliveredMessages(int reason)
    {
        // first release all PTP flow controlled messages
        m_ptpFlowControlHandler.releaseAll();
        
        // now reject the messages pending delivery
        Enumeration pending = m_senderQueue.getPendingMsgs();
        while(pending.hasMoreElements())
        {
            PayloadWrapper pw = (PayloadWrapper)pending.nextElement();
            if(DEBUG0) debug("Cancelling pending delivery of: " + MgramTrace.diagnosticString("", m_connection, pw.m_payload));
            m_connection.terminateJob(pw.m_trackingNum, reason);
            // Also need to tace care of unacked messages
            RejectionTracker tracker = pw.m_payload.getJMSClientHandle().getRejectionTracker();
            processRejection(tracker, reason, pw);
        }
        // Cleared only after the enumeration is finished, so entries are not removed while they
        // are being iterated.
        m_senderQueue.clearPendingMsgs();
        
        // now remove cancelled messages
        Iterator i = m_cancelledMsgQueue.iterator();
        while(i.hasNext())
        {
            IMgram m = (IMgram)i.next();
            cancelPendingDelivery(m, reason);
        }
        m_cancelledMsgQueue.clear();
        
        // now remove all outgoing Queue and Topic msgs
        while(m_senderQueue.hasOutgoingMsgs())
        {
            IMgram m = m_senderQueue.dequeueAtOrAbove(0);
            cancelPendingDelivery(m, reason);
        }
    }
    
    /**
     * Same rejection as for pending messages, but there is no job to terminate for an mgram that
     * was never sent.
     */
    private void cancelPendingDelivery(IMgram m, int reason)
    {
        RejectionTracker tracker = m.getJMSClientHandle().getRejectionTracker();
        if(DEBUG0) debug("Cancelling pending delivery of: " + MgramTrace.diagnosticString("", m_connection, m));
        processRejection(tracker, reason, m);       
    }
    
    /**
     * A null tracker means the rejection is not reported. The exception is built from the reason
     * and subject and passed to the tracker, not thrown.
     */
    private void processRejection(RejectionTracker tracker, int reason, INackable m)    
    {
        if(tracker != null) 
            tracker.processRejection(Publication.buildException(reason, m.getSubject(), null));        
    }
    /**
     * Without fault tolerance, closed or dropped gives ENotConnected. With it, recovery state
     * gives EInterruptedByFailover, and an UNCONNECTED or UNUSABLE state or closed gives
     * ENotConnected; the drop flag alone is not checked. A closing flag throws in both cases.
     */
    private final void checkForClosedConnection() 
    throws EInterruptedByFailover, ENotConnected
    {
        if(!this.isFaultTolerant())
        {
            if (m_isClosed || m_connDropped)
                throw new ENotConnected();
        }
        else
        {
            if (m_connection.inRecoveryState())
                throw new EInterruptedByFailover();
            if (m_connection.getState() == Connection.UNCONNECTED || 
                m_connection.getState() == Connection.UNUSABLE)
            {
                throw new ENotConnected();
            }
            else if (m_isClosed)
            {
                throw new ENotConnected();
            } 
        }
        if (m_isClosing)
           throw new ENotConnected();        
    }
    
    private ClientSender getSender()
    {
        return (ClientSender)m_connection.getSender();
    }
    
    /**
     * When the connection's flow control is disabled and the subject is not a system subject, a
     * send below the send threshold fails with 301. A non-topic send to a blocked PTP destination
     * fails with 311, and so does an async send that the wait reports as blocked. Otherwise the
     * call blocks in waitForEnqueueClearance, and an InterruptedException becomes EInterrupted.
     */
    public synchronized void send(Envelope env, IMgramEnqueuedToSendListener listener, boolean isRecoveryThread) 
    throws ENetworkFailure, EInterrupted, EFlowControlException                       
    {
        try
        {
            byte prio = env.getPriority();
            // Discardable non-queue envelopes count as non-guaranteed for the wait, so only queue
            // messages and non-discardable guaranteed envelopes must meet the guaranteed
            // threshold.
            boolean guar = env.isGuaranteed() && (!env.isDiscardable() || env.isQueueMessage());
            ISubject subject = (env.getMessage() == null) ? null : env.getMessage().getSubject() ;
            String routing = env.getRouting();
            
            boolean async = false;       
            
            boolean isTopic = false;
            if(subject != null)
            {    
                if(m_connection.isFlowControlDisabled() && !subject.isSystem())
                {
                    if(prio < m_minSendPriority) throw new EFlowControlException(301, prAccessor.getString("STR183"));
                    // Non-queue discardable envelopes skip the PTP blocking check and keep async
                    // false.
                    if(!env.isQueueMessage() && env.isDiscardable()) isTopic = true;
                    if(!isTopic)
                    {
                        boolean blocked = m_ptpFlowControlHandler.isDestinationBlocked(routing,subject,!env.isQueueMessage());
                        if(blocked)
                        {
                            if(env.isQueueMessage()) throw new EFlowControlException(311, prAccessor.getString("QUEUE_DEST_BLOCKED"));
                            throw new EFlowControlException(311, prAccessor.getString("TOPIC_DEST_BLOCKED"));
                        }
                        async = env.isAsyncDelivery();
                    }
                }
            } 
            // Waiting inside the synchronized method releases the monitor during wait(), which
            // lets setters and close calls get in.
            boolean status = waitForEnqueueClearance(prio, guar, async, routing, subject, !env.isQueueMessage(),isRecoveryThread);
            if(async && !status)
            {
                if(env.isQueueMessage())throw new EFlowControlException(311, prAccessor.getString("QUEUE_DEST_BLOCKED")); 
                throw new EFlowControlException(311, prAccessor.getString("TOPIC_DEST_BLOCKED"));
            }
                    internalSend(env, routing, subject, listener);
        }
        catch(InterruptedException e)
        {
            throw new EInterrupted();
        }
    }

    /**
     * Timed variant: no PTP blocking check and no guaranteed threshold; ETimeout propagates if the
     * threshold is not met in time.
     */
    public synchronized void send(Envelope env, long timeoutMillis, IMgramEnqueuedToSendListener listener, boolean isRecoveryThread)
    throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException
    {
        try
        {
            byte prio = env.getPriority();
            ISubject subject = (env.getMessage() == null) ? null : env.getMessage().getSubject();
            String routing = env.getRouting();
            
            if(subject != null)
            {
                if(m_connection.isFlowControlDisabled() && !subject.isSystem())            
                    if(prio < m_minSendPriority)
                        throw new EFlowControlException(301, prAccessor.getString("STR183"));
            }
            
            waitForEnqueueClearance(prio, timeoutMillis, isRecoveryThread);
            internalSend(env, routing, subject, listener);
        }
        catch(InterruptedException e)
        {
            throw new EInterrupted();
        } 
    }

    /**
     * Fault-tolerant recovery threads skip the wait. A flow-control exception is printed, not
     * rethrown.
     */
    public synchronized void send(IMgram mg) 
    {
        try
        {
            send(mg, null, isFaultTolerant()&&m_connection.isRecoveryThread());
        }
        catch(EFlowControlException fcE) 
        {
            fcE.printStackTrace();
        }
    }

    /**
     * Connection and closing exceptions are swallowed, so on a closed connection the mgram is
     * silently not sent. With flow control disabled and a priority below the threshold, only type
     * 26 with operation 0 is refused. An interrupt during the wait is re-flagged, and the mgram is
     * still enqueued.
     */
    public synchronized void send(IMgram mg, IMgramEnqueuedToSendListener listener, boolean isRecoveryThread) 
    throws EFlowControlException
    {
        try 
        {                     
            byte prio = getPriority(mg);                       
            
            if(m_connection.isFlowControlDisabled() && prio < m_minSendPriority)
            {
                // other transaction operations bypass flow control
                if(mg.getType() == 26)
                {
                    IExtendedTXNRequestHandle handle =  mg.getExtendedTXNRequestHandle();
                    if(handle.getOp() == 0)
                    {
                        throw new EFlowControlException(301, prAccessor.getString("STR183"));
                    }
                }
            }
            
            try 
            {
                waitForEnqueueClearance(prio, isRecoveryThread);
            } 
            catch (InterruptedException e) 
            {
            	// preserve the interrupt status of the thread
            	Thread.currentThread().interrupt();
            }
     
            try 
            {
                // The listener is told before the enqueue. Exceptions from either step are
                // ignored, and notifyMsgEnqueued still runs.
                if(listener != null) listener.enqueuedToSend(mg);
                m_senderQueue.enqueue(mg, prio);
            } catch (Exception e) { }
            
            notifyMsgEnqueued();
        }
        catch(ENotConnected connected){}
        catch (EConnectionClosing e) {}
      catch (EInterruptedByFailover ee) {}
    }
    
    /**
     * Skips every threshold and close check; enqueue failures are ignored.
     */
    public synchronized void sendThrough(IMgram m)
    {
        byte prio = getPriority(m);
        try
        {
            m_senderQueue.enqueue(m,prio);
            notifyMsgEnqueued();
        } catch (Exception e) { }        
    }
    
    private byte getPriority(IMgram m)
    {
        if(DEBUG && this.checkDebugFlags(128))
            debug("got mgram type "+m.getType()+", size " + m.networkLength());
        return m.getPriority();
    }

    /**
     * Works out okToDelay and syncs the envelope with the connection and the sender's message
     * protection; an IOException is logged as a warning and the send continues. The listener is
     * told, the mgram is enqueued with its tracking number, expiration, routing, subject and async
     * flag, and the sender is woken. Every caller here already holds the monitor.
     */
    private void internalSend(
                                Envelope env, 
                                String routing, 
                                ISubject subject,
                                IMgramEnqueuedToSendListener listener)
    throws ENetworkFailure
    {
        byte prio = env.getPriority();
        long trackingNum = env.getGuarTracking();
        long expTm = env.getExpirationTime();
        
        boolean okToDelay = false;
        boolean asyncDelivery = env.isAsyncDelivery();
        
        if(!env.isGuaranteed() && prio <= 9 && asyncDelivery
                && !env.isReply() && !env.isRequest())
        {
            okToDelay =true;
        }
                
        try
        {
            env.syncAll(m_connection, this.getSender().getMessageProtection());
        }
        catch(IOException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        
        if(listener != null) listener.enqueuedToSend(env.getMgram());        
        m_senderQueue.enqueue(env.getMgram(), prio, trackingNum, expTm, routing, subject, asyncDelivery);   
        this.notifyMsgEnqueued(okToDelay);
    }
    
    public synchronized IMgram getNextMgram()
    {
         // With flow control disabled every priority is dequeued. Otherwise mgrams below
         // m_minSendPriority stay queued, and checkTopicFlowControl counts them as blocked.
         if(m_connection.isFlowControlDisabled())
             return m_senderQueue.dequeueAtOrAbove(0);
         else
             return m_senderQueue.dequeueAtOrAbove(m_minSendPriority);
    }
    
    synchronized String getPendingDebugInfo()
    {
        return m_senderQueue.getPendingDebugInfo();
    }
    
    /**
     * the following methods are for xonce stuff. Several of them are
     * not supported by the client.
     */
        
    public boolean needsGuarAck() 
    {
        return m_connection.isFaultToleranceEnabled();
    }

    public void rcvdGuarQMsg(long back_tracking,IMsgTracker tracker) 
    {
        addBackTracking(m_rcvdGuarQMsgs,back_tracking);
    }

    public void rcvdGuarMsg(long back_tracking,IMsgTracker tracker) 
    {
        addBackTracking(m_rcvdGuarMsgs,back_tracking);
    }

    /**
     * Adds to whichever vector the caller passes, and only when isXOnce is true; the tracker
     * arguments of the callers are not used.
     */
    private void addBackTracking(Vector m_rcvdGuarMsgs, long back_tracking) 
    {
        if(isXOnce())
            m_rcvdGuarMsgs.addElement(new Long(back_tracking));
    }

    public List getGuarQMsgTrkNums() 
    {
        // Returns a clone, so callers can iterate while acks remove entries from the live vector.
        return (List)m_rcvdGuarQMsgs.clone();
    }

    public List getGuarMsgTrkNums() 
    {
        return (List)m_rcvdGuarMsgs.clone();
    }

    public final void sendQAck(long tracking, IMgram m) 
    {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    public void setQAckPendingConfirm(long acktracking, long tracking) 
    {  
        throw new UnsupportedOperationException("Acknowldement tracking not supported for client");
    }

    public List getUnconfirmedGuarQAcks() 
    {   
        // Always a new empty list.
        return new Vector();
    }

    public final void sendAck(IMgram m) 
    {
        throw new UnsupportedOperationException("Not yet implemented.");
    }
    
    public final void sendAck(long tracking, IMgram m) 
    {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    public final void sendAck(long backTracking, IMgram m, long redirectClient)
    {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    public void sendAckAck(IMgram ack) 
    {
        // Type 3 is answered with sendAck and type 14 with sendQAck, using the mgram's guaranteed
        // tracking number and this client's id. Other types and non-guaranteed mgrams are ignored.
        if(ack!=null && ack.isGuarenteed())
        {
            switch(ack.getType())
            {
                case 3:
                    m_connection.sendAck(ack.getGuarenteedTrackingNum(),false,0,m_connection.getClientId());
                    break;
                case 14:
                    m_connection.sendQAck(ack.getGuarenteedTrackingNum(),false,0,m_connection.getClientId());
                break;
            }
        }
    }

    public void setGuarAckPendingConfirm(long acktracking, long tracking) 
    {
        throw new UnsupportedOperationException("Acknowldement tracking not supported for client");
    }

    public List getUnconfirmedGuarAcks() 
    {
        return new Vector();
    }

    public boolean handleGuarQAckAck(long ackTracking) 
    {
        return handleGuarAckAck(ackTracking);
    }
    
    public boolean handleGuarAckAck(long ackTracking)
    {
        // Returns true only when the tracking number maps to a SynchronousAck job. That job is
        // removed and marked SUCCESS. The acknowledged mgram's own connection, which may differ
        // from this one, then drops the tracking number through guarMsgAcked. Not synchronized.
        Job job = m_connection.getJob(ackTracking);
        if(job != null && job instanceof SynchronousAck)
        {
            SynchronousAck ackJob = (SynchronousAck)m_connection.removeJob(ackTracking);
            IMgram ack = ackJob.getAck();
            ackJob.setStatus(Job.SUCCESS);
            Connection receivingConn = ack.getJMSClientHandle().getConnection();
            if(receivingConn != null)
                receivingConn.getConnectionInfo().guarMsgAcked(ack);
            return true;
        }
        return false;
    }

    void guarMsgAcked(IMgram ack) 
    {
        // Only with fault tolerance. Type 14 removes from the queue vector and type 3 from the
        // other vector. Type 28 carries lists of ack mgrams, processed one by one, PTP list first
        // and then the pub/sub list.
        if(isFaultTolerant())
        {
            if(ack.getType() == 14)
            {
                m_rcvdGuarQMsgs.remove(new Long(ack.getAckHandle().getTrackingNumber()));                
            }
            else if(ack.getType() == 3)
            {
                m_rcvdGuarMsgs.remove(new Long(ack.getAckHandle().getTrackingNumber()));                
            }
            else if(ack.getType() == 28)
            {
                guarMsgsAcked(ack.getAckListHandle().getPtpList());          
                guarMsgsAcked(ack.getAckListHandle().getPubSubList());
            }
        }
    }

    private void guarMsgsAcked(Collection c) 
    {
        if(c != null && !c.isEmpty()) 
        {
            Iterator iter = c.iterator();
            while(iter.hasNext()) 
            {
                IMgram ackMgram = (IMgram)iter.next();
                guarMsgAcked(ackMgram);
            }
        }
    }
    

    public void guarQAcksDone(List confirmed) 
    {
        m_rcvdGuarQMsgs.removeAll(confirmed);    
    }

    public void ackCommitted(long tracking) 
    {
        // Removes the number from both vectors; Long matches by value, so a fresh instance finds
        // the stored one.
        Long l = new Long(tracking);
        m_rcvdGuarQMsgs.remove(l);
        m_rcvdGuarMsgs.remove(l);        
    }

    public void guarAcksDone(List confirmed) 
    {
        m_rcvdGuarMsgs.removeAll(confirmed);
    }

    public void rcvdXORequest(long reqId,IMgram mgram) 
    {
        //not implemented for now
    }

    public void prepareXOReply(long reqId,IMgram mgram) 
    {
        //not implemented for now
    }

    public void sendReply(int reqId,IMgram mgram) 
    {
        //not implemented for now
    }

    public boolean handleXOReplyAck(long replyAckTracking) 
    {
        //not implemented for now
        return false;
    }

    public List getPendingReplies() 
    {
        //not implemented for now
        return new Vector();
    }

    public boolean isFaultTolerant() 
    {
        return m_connection.isFaultToleranceEnabled();
    }
      
    public boolean isXOnce() 
    {
        return m_connection.isFaultToleranceEnabled();
    }
    
    public IMgram removeQMsgPendingAck(long tracking)
    {
        // Delegates to the non-queue path, so the job for this tracking number is terminated too.
        return removeMsgPendingAck(tracking);
    }
    
    public synchronized IMgram removeMsgPendingAck(long tracking) 
    {
        return removeMsgPendingAck(tracking, true);
    }
        
    synchronized IMgram removeMsgPendingAck(long tracking, boolean terminateJob) 
    {
        // The job is terminated with reason 0 whenever terminateJob is true, even when nothing was
        // pending.
        PayloadWrapper pw = m_senderQueue.removePendingMsg(tracking);
        if(terminateJob) m_connection.terminateJob(tracking, 0);
        if(pw != null)return pw.getPayload();
        return null;
    }
    
    Session getTxSession(final int tid)
    {
       return getConnection().getSessionByTid(tid);
    }

    /**
     * ack this msg as indoubt msgs have been delivered. remove it from the pending msg list,
     * or pass the ack to the transacted session
     */
    public void inDoubtQMsgAcked(long tracking) 
    {
        // Transacted pending messages stay pending and their session receives the storage ack;
        // only non-transacted ones are removed.
        if(handleDoubtTransactedMsgAcked(tracking)) return;   
        removeQMsgPendingAck(tracking);
    }

    /**
     * ack this msg as indoubt msgs have been delivered. remove it from the pending msg list,
     * or pass the ack to the transacted session
     */
    public void inDoubtMsgAcked(long tracking) 
    {
        if(handleDoubtTransactedMsgAcked(tracking)) return;        
        removeMsgPendingAck(tracking);
    }

    /**
     * Pass the storage ack of a transacted pending message to its session.
     */
    public boolean handleDoubtTransactedMsgAcked(long tracking)
    {
        // do the transacted stuff.
        PayloadWrapper pw = null;
        // Only the lookup holds the monitor; the session is called outside it.
        synchronized(this)
        {
            pw = m_senderQueue.getPendingMsg(tracking);           
        }
        
        // update the session about the reported txn. 
        if(pw != null && pw.isTransacted())
        {
            IMgram m = pw.getPayload();
            Session s = this.getTxSession(m.getTxnId());
            if(s != null)
                s.receivedStorageAck(tracking);
            
            return true;
        }
        return false;
    }    

    /**
     * Non-persistent non-transacted entries and type 11 entries are removed, with the job
     * terminated except for type 11. Other entries are re-enqueued directly unless listed in
     * leavePendingQ or leavePendingGuar. Listed transacted entries then have their job terminated
     * but stay pending. Listed requests are flagged as awaiting a response, and the sender is
     * woken.
     */
    public synchronized void allInDoubtMsgsAcked(
            List leavePendingQ, 
            List leavePendingGuar,
            List leavePendingRsp)
    {
        // now go through all the pending messages, and remove the non-transacted and non-persistent ones
        Enumeration pending = m_senderQueue.getPendingMsgs();
        while(pending.hasMoreElements())
        {
            PayloadWrapper pw = (PayloadWrapper)pending.nextElement();
            boolean isAckAndForward = (pw.getType() == 11);
            if((!pw.isPersistent() && !pw.isTransacted()) || isAckAndForward)
            {
                // remove and ack the non-pers. messages.
                removeMsgPendingAck(pw.getGuarenteedTrackingNum(), !isAckAndForward);
            }
            else
            {
                // may need to re-queue. messages are persistent..  
                boolean needsQueuing = !leavePendingQ.contains(new Long(pw.getGuarenteedTrackingNum())) &&
                    !leavePendingGuar.contains(new Long(pw.getGuarenteedTrackingNum()));
                
                if(needsQueuing) m_senderQueue.enqueueDirect(pw);
            }
        }
        
        // now go through the pending entries, init the pending msgs. 
        Iterator it = leavePendingGuar.iterator();
        while(it.hasNext())
            initPayloadWrapper(it);
        
        it = leavePendingQ.iterator();
        while(it.hasNext())
            initPayloadWrapper(it);            
        
        
        it = leavePendingRsp.iterator();
        while(it.hasNext())
        {
            Long l = (Long)it.next();
            Request req = m_connection.getRequest(l);
            if(req != null)
                req.setPendingResponse(true);
        }
        
        this.notifyMsgEnqueued();
    }
    /**
     * Advances the iterator by exactly one element; a listed number with no pending entry, or a
     * non-transacted entry, is skipped.
     */
    private PayloadWrapper initPayloadWrapper(Iterator it) 
    {
        Long l = (Long)it.next();
        PayloadWrapper pw = m_senderQueue.getPendingMsg(l);
        if(pw != null && pw.isTransacted())
            m_connection.terminateJob(pw.getGuarenteedTrackingNum(), 0);                
        return pw;
    }

    public List getPendingRequests() 
    {
        return m_connection.getPendingXONCERequests();
    }
    
    public void notifyRequestsPendingReply(List pending) 
    {
        //not yet implemented
    }

    public void expireInDoubt() 
    {
        //not yet implemented
    }

    public synchronized boolean hasInDoubtState()
    {
        // In-doubt state means messages still await acknowledgment.
        return m_senderQueue.hasPendingMsgs();
    }

    public void setInDoubtTime()
    {
        m_inDoubtTime  = System.currentTimeMillis();
    }

    public long getInDoubtTime()
    {
        return m_inDoubtTime;
    }
    
    /**
     * Used to indicate that the connection to the broker is closing.
     *
     */ 
    public synchronized void setClosing()
    {
    	// Waiters wake, and checkForClosedConnection then throws ENotConnected.
    	// waitForMessageDelivery does not stop on closing alone.
    	m_isClosing = true;
    	notifyAll();
    }
    /**
     * Used to indicate that the Connection to the broker is closed.
     *
     */
    public synchronized void setClosed()
    {
        // Wakes waitForMessageDelivery, which stops on this flag, and senders, which then get
        // ENotConnected.
        m_isClosed = true;
        notifyAll();
    }
    
    //IOutboundContext
    public IPTPFlowControlHandler getPTPFlowControlHandler()
    {
        return m_ptpFlowControlHandler;
    }

    public IFlowControllableOutputQueue getFlowControllableOutputQueue()
    {
        return m_senderQueue;
    }

    public Object getSyncObj()
    {
        // Returns the object whose monitor guards every synchronized method here, so external code
        // synchronizing on it shares that lock.
        return this;
    }
    
    public byte getPeerSessionVer()
    {
        return m_connection.getBrokerSessionVer();
    }

    /**
     * Plain field, read and written without the monitor.
     */
    private boolean m_recovering=false;
    public boolean isRecovering()
    {
        return m_recovering;
    }
    public void setRecovering(boolean b)
    {
        m_recovering=b;
    }
    
}
