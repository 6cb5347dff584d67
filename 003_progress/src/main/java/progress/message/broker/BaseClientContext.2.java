package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Label;

/**
 * Base client context behaviour. Sends and state queries are dispatched through m_delegator, so
 * overriding methods there take effect here.
 */
public class BaseClientContext extends DebugObject implements IClientContext
{
    IClientContext m_delegator;
    // the AgentRegistrar and LogManager objects
    protected static volatile AgentRegistrar    s_reg;
    private static volatile LogManager          s_logmgr;

    // status of the client context
    protected volatile int       m_state;

    //*************** Multi-Threaded P2P - Offloading Msgs *********************

    /**
     * Holds the current thread which is started for restoring
     * any offloaded msgs.
     */
    private OffloadedMsgRestorer m_offloadedMsgRestorer = null;

    /**
     * Number of messages still to be added to the offloaded queue.
     */
    protected int  m_msgsToBeAddedToOffloadedQueue;

    // queue of pending messages
    protected ClientContextMgramQueue m_outQueue;
    long    m_id;           // unique id assigned to each client context

    // thread holding the lock of this context and its hold count
    Thread m_lockHolder;
    int m_lockCount;

    // we distinguish between remote broker/node and client connection
    // so that we don't have to check instance types all the time
    boolean m_isRemoteNode = false;
    /**
     * Maps a Long batch id to its MsgInfo. It is guarded by its own monitor.
     */
    private Map m_batchIDTable = new HashMap();

    /**
     * Tracking numbers of queue messages expected back from the log flush.
     */
    protected Vector m_logMsgsExpectedIds = new Vector();

    /**
     * Messages waiting to be reenqueued.
     */
    protected Vector m_msgsToReenqueue = new Vector();

    /**
     * GroupSubscriptionClientContext: reference to the related groupSubCC if any.
     *
     * n.b. Set only for groupSub-participant client contexts
     */
    private GroupSubscriptionClientContext m_groupSubCC = null;

    /**
     * groupOffloadCancelled: cancellation of an offloading operation in
     * case of groupsub.
     */
    private boolean m_groupOffloadCancelled = false;

    // monitor guarding the lock and the queues of this context
    protected final Object m_syncObj;


    public void unlock() throws IllegalMonitorStateException
    {
        boolean unlockRegistrarContext = false;

        synchronized (m_syncObj)
        {
            if (DEBUG)
                debug(m_delegator + " unlock() called");

            // Only the holding thread may unlock. Each call undoes one tryLock, and the lock is
            // released only when the count reaches 0.
            if (m_lockHolder != Thread.currentThread())
                throw new IllegalMonitorStateException("ClientContext.unlock() without lock(), id " + m_id);

            if (--m_lockCount == 0)
            {
                m_lockHolder = null;
                unlockRegistrarContext = true;
                // Wakes threads waiting on m_syncObj now that no thread holds the lock.
                m_syncObj.notifyAll();
            }
        }

        // release the AgentRegistrar context lock once the last hold is gone
        if (unlockRegistrarContext)
            s_reg.unlockContext();

        if (DEBUG)
            debug(m_delegator + " unlocked");
    }


    public boolean tryLock() {
        synchronized (m_syncObj)
        {
            // Reentrant. The holder just bumps the count. Another thread gets false at once
            // without blocking, and the registrar is not asked while some thread already holds
            // this context.
            Thread t = Thread.currentThread();

            if (m_lockHolder == t) {
                m_lockCount++;
                return true;

            } else if (m_lockHolder == null && s_reg.tryLockContext()) {
                // order is important: must lock context first, then locker.
                m_lockHolder = t;
                m_lockCount = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a persistent message for a remote broker, interbroker or XOnce
     * context to a QueueMsgSendEvt and adds it to the log manager; any other
     * message is sent directly.
     *
     * @param m, IMgram to be sent.
     * @param opts, any options to apply to the queue msg.
     * @returns the result code of the send.
     */
    public int xOnceQSend(IMgram m, Label opts, boolean isTempQueue)
    {
        // Only JMS-persistent messages for remote broker, interbroker or XOnce contexts take the
        // log path. Everything else goes straight to the delegator's send.
        if(m.isJMSPersistent() &&
            (m_delegator.isRemoteBroker() ||
                m_delegator.isInterbroker() ||
                m_delegator.isXOnce()))
        {
            if (DEBUG)
                debug(this + ": in xOnceQSend(Mgram), persistent, " + m.getGuarenteedTrackingNum());

            boolean deliverOnFlush = true;
            // XOnce contexts don't wait for the log flush unless XOnce recovery is on
            if( m_delegator.isXOnce() &&
                ! Config.XONCE_RECOVERY )
                deliverOnFlush = false;

            // XOnceClientContext and those ccs not in a valid state should reject the message.
            switch (m_delegator.getState())
            {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;

                // Falls through to default on purpose. In state 2 only non-stop messages are
                // accepted; states 3 to 8 are always accepted and every other state returns 1.
                case 2:
                    if (opts.isNonStop()) break;
                    // otherwise the message is rejected
                default:
                    if (DEBUG)
                    {
                        debug(this + ": xonceQSend rejecting message guar= " +
                              m.getGuarenteedTrackingNum() + " because cc state is: " +
                              m_delegator.getState());
                    }
                    return 1;
            }

            // This monitor also guards m_msgsToReenqueue, in both this method and
            // xOnceQSendFromLog.
            synchronized (m_logMsgsExpectedIds)
            {
                if (! m_msgsToReenqueue.isEmpty())
                {
                    // messages are still waiting to be reenqueued -> reject this one
                    if (DEBUG)
                    {
                        debug(this + ": xonceQSend rejecting message guar= " +
                            m.getGuarenteedTrackingNum() +
                            " because we already have messages to reenqueue.");
                    }
                    return 1;

                }
                // If already expecting this message from the log, this is a duplicate message.
                if (m_logMsgsExpectedIds.contains(new Long(m.getGuarenteedTrackingNum())))
                {
                    if (DEBUG)
                        debug("Queue message already expected from log flush thread: " +
                             m.getGuarenteedTrackingNum() + " for " + m_delegator + "(XOCCW)");
                    return 0;
                }
                m_logMsgsExpectedIds.add(new Long(m.getGuarenteedTrackingNum()));
            }

            // create the AgentQueueMsgTracker object for this guar before the
            // QueueMsgSendEvt
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(m.getGuarenteedTrackingNum());
            if (tracker == null)
            {
                try
                {
                    tracker = new AgentQueueMsgTracker(m.getGuarenteedTrackingNum(),
                        m.getBrokerHandle().getLocalQueueName(), m.getPriority(),
                        m.getTTE(), m.getEnqueuedSize());
                }
                catch (EDuplicateKey x) {
                    // tracker stays null and the check below throws
                }
            }

            if (tracker == null)
              throw new NullPointerException("AgentQueueMsgTracker tracker is null at " + getClass().getName() + ".xOnceQSend(IMgram m, Label opts, boolean isTempQueue)");

            // set the queue msg tracker's receiver id to that of the destination
            // context
            tracker.setReceiverId(m_delegator.getId());
            tracker.setReplicateOnly(m.isNonPersistentReplicated());

            QueueMsgSendEvt evt =
                new QueueMsgSendEvt(m_delegator, m.getGuarenteedTrackingNum(), m, isTempQueue, deliverOnFlush);

            // With deliverOnFlush the log manager delivers the message. Otherwise the event is
            // still logged, but the message is delivered right away on this thread.
            if( deliverOnFlush )
            {
                s_reg.getLogManager().addEvent(evt, true);
            }
            else
            {
                s_reg.getLogManager().addEvent(evt, false);
                evt.deliverMsg();
            }
            return 0;
        }
        else
        {
            if (DEBUG)
                debug("in send(Mgram), " +
                    m.getGuarenteedTrackingNum() + " m_cc = " + m_delegator);
            return m_delegator.send(m,opts);
        }
    }

    public boolean hasRoomForMgram(IMgram msg)
    {
        // Room is judged from the message's in-memory length.
        return m_outQueue.hasRoomForMgram(
            msg, msg.memoryLength());
    }

    /**
     * Delivers a queue message coming back from the log flush.
     *
     * @return  the result code indicating the status of the message being sent
     */
    public int xOnceQSendFromLog(IMgram m, Label opts)
    {
        synchronized (m_logMsgsExpectedIds)
        {
            m_logMsgsExpectedIds.remove(new Long(m.getGuarenteedTrackingNum()));
            if (m_logMsgsExpectedIds.isEmpty())
            {
                m_logMsgsExpectedIds.notifyAll();
            }
            int status = 1;

            // Once anything waits for reenqueue, later messages from the log are appended behind
            // it rather than sent, so they cannot overtake the earlier ones.
            if (! m_msgsToReenqueue.isEmpty())
            {
                // message list not empty -> messages have to be reenqueued first
                if (DEBUG)
                    debug(this + ": Adding new message to log msg reenqueue list. guar = " + m.getGuarenteedTrackingNum());

                m_msgsToReenqueue.add(m);
                status = 1;
            }
            else
            {
                // send directly
                status = m_delegator.send(m, opts);
                switch (status)
                {
                case 0:
                case 2:
                    break;
                // Any status other than 0 or 2 parks the message for reenqueue and is reported as
                // 1.
                default:
                    m_msgsToReenqueue.add(m);
                    status = 1;
                    break;
                }
            }

            // The return value reports the whole log backlog, not just this message. It is 0 while
            // other tracking numbers are still expected, then 1 if anything is still waiting to be
            // reenqueued. Only when both lists are empty is this message's own send status
            // returned.
            if (! m_logMsgsExpectedIds.isEmpty())
            {
                // still messages expected from the log
                return 0;
            }
            else if (! m_msgsToReenqueue.isEmpty())
            {
                // no more messages expected from the log, yet some messages
                // weren't sent
                return 1;
            }
            else
            {
                // returns the status of the direct message send
                return status;
            }
        }
    }

    // general send
    public final int send(IMgram mg, Label opts)
    {
        // Remote node contexts must never reach this path; it asserts instead of sending.
        // Otherwise it forwards with no PublishLimiter.
        if( m_isRemoteNode )
        {
            throw new EAssertFailure(m_delegator + ": send(IMgram, Label) called for remote node CC");
        }
        else
        {
            return m_delegator.send(mg,opts, (PublishLimiter)null);
        }
    }

    public int send(IMgram mg, Label opts, PublishLimiter pubLimiter)
    {
        if( m_isRemoteNode )
        {
          throw new EAssertFailure(m_delegator + ": send(IMgram, Label, PublishLimiter) called for remote node CC");
        }
        else
        {
          boolean qMsg = mg.isQueueMessage();
          int retval = 0;
          boolean canDelay = false;

            // special handling for queue messages
            if(qMsg)
            {
                retval = sendQmsg(mg, opts, pubLimiter);
            }
            else
            {
                retval = sendInternal(mg, opts, pubLimiter, false, null);
                // Only non-guaranteed, non-request, non-reply messages with priority 9 or lower
                // count as delayable.
                if(!mg.isGuarenteed() && !mg.isRequest() && !mg.isReply() && (mg.getPriority() <= 9))
                {
                    canDelay = true;
                }
            }

            informAgentSender(canDelay);

            try
            {
              // Expired messages are not processed on the log manager's event post-processor
              // thread.
              if(!s_logmgr.isEventPostProcessorThread(Thread.currentThread()))
                m_delegator.processExpiredMsgs();
            }
            catch (InterruptedException ie)
            {
              // Restores the interrupt flag so callers can still see the interruption.
              Thread.currentThread().interrupt();
            }
            return retval;
        }
    }

    /**
     * Adds the message to the offloaded queue and decrements the number of
     * messages still to be offloaded.
     * @return queue size after enqueue operation
     */
    public int enqueueOffloaded(IMgram message, long msgSaverOpIndx)
    {
        int size = 0;
        // hand over to the group subscription context if any
        if (m_groupSubCC != null)
        {
            synchronized (m_syncObj)
            {
                m_msgsToBeAddedToOffloadedQueue--;
            }
            return m_groupSubCC.enqueueOffloaded(message, msgSaverOpIndx);
        }
        synchronized (m_syncObj)
        {
            // decrease the counter of messages to be added
            m_msgsToBeAddedToOffloadedQueue--;
            // if the delegator doesn't allow us to offload
            // the message, then bail out and notify it
            if(!m_delegator.okToOffloadMessages()){
                m_delegator.checkFTDNotifyEventRequired(false);
                // When the delegator refuses offloading, the message is not enqueued and 0 is
                // returned.
                return 0;
            }
            // enqueue the message in the offloaded queue
            size = m_outQueue.getOffloadedPubSubQueue().enqueue(message, msgSaverOpIndx);
            // try to restore offloaded messages
            startOffloadedMsgRestorer();
        }
        return size;
    }

    /**
     * Starts the thread restoring offloaded messages if restoring is
     * allowed and none is running yet.
     */
    protected void startOffloadedMsgRestorer()
    {
        synchronized (m_syncObj)
        {
            if (! okToRestoreOffloadedMessages())
            {
                return;
            }

            checkAndReplaceThread();

            // At most one restorer is created while m_offloadedMsgRestorer is set; starting is
            // skipped entirely when restoring is not allowed.
            if (m_offloadedMsgRestorer == null)
            {
                // create and start a new offloaded msgs restorer
                m_offloadedMsgRestorer = new OffloadedMsgRestorer(m_delegator, s_reg.getMsgSaver());

                m_offloadedMsgRestorer.start();

                // earlier offload cancellations don't apply to the new thread
                m_groupOffloadCancelled = false;
            }
            // Wakes waiters on m_syncObj even when a restorer was already running.
            m_syncObj.notifyAll();
        }
    }

    /**
     * @return offloaded message from the offloaded queue
     */
    public OffloadedPubSubMessage dequeueOffloaded()
    {
        OffloadedPubSubMessage offloadedMsg = null;
        synchronized (m_syncObj)
        {
            offloadedMsg = m_outQueue.getOffloadedPubSubQueue().dequeue();
            // An empty dequeue triggers the delegator's notification check.
            if(offloadedMsg == null){
                m_delegator.checkFTDNotifyEventRequired(false);
            }
            // Waiters on m_syncObj are woken once the offloaded queue drains.
            if(m_outQueue.getOffloadedPubSubQueue().isEmpty())
            {
                m_syncObj.notifyAll();
            }
        }
        return offloadedMsg;
    }

    public int completeOffloadedMessageRestore(OffloadedPubSubMessage offloadedMsg)
    {
        int resultRestore = 0;
        synchronized (m_syncObj)
        {
            resultRestore =
                m_outQueue.getOffloadedPubSubQueue().completeMessageRestore(offloadedMsg);
        }
        return resultRestore;
    }
    /**
     * Given a unique batch ID, retrieves the corresponding Mgram (which will be a batched
     * Mgram).  After retrieving the Mgram, the Mgram will be removed from the internal table.
     *
     * @return - the Mgram and SendInfo which are associated with the given batch ID, null if none
     * exists.
     */
    public IClientContext.MsgInfo retrieveBatch(long batchId)
    {
        IClientContext.MsgInfo result;
        synchronized (m_batchIDTable)
        {
            // Removing on retrieval means each batch is handed out at most once. An unknown id
            // gives null.
            result = (IClientContext.MsgInfo)m_batchIDTable.remove(new Long(batchId));
        }
        return result;
    }

    public int batch(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
        int retval = 0;
        // Remote nodes and brokers get the mgram as it is;
        // for other contexts batching is handled on this end.

        if(!m_delegator.isRemoteNode() && !m_delegator.isRemoteBroker() && !m_delegator.isInterbroker())
        {

            long batchId = m.getBrokerHandle().getBatchId();

            // A batch id of -1 means the message is not batched and is sent directly.
            if (batchId != -1)
            {
                synchronized(m_batchIDTable)
                {
                    Long longBatchId = new Long(batchId);
                    IClientContext.MsgInfo info = (IClientContext.MsgInfo)m_batchIDTable.get(longBatchId);
                    // The first message for a batch id builds the batch mgram. Later ones are
                    // appended to it, and 0 is returned without sending.
                    if(info == null)
                    {
                        info = new IClientContext.MsgInfo();
                        info.m_mgram = MgramFactory.getMgramFactory().buildBatchMgram(m);

                        // marks the message as non-atomic
                        info.m_mgram.getBatchHandle().setAtomic(false);

                        info.m_opts = opts;
                        info.m_pubLimiter = pubLimiter;

                        // if the Mgram is guaranteed, allocate a new sequence number for the
                        // batched Mgram.
                        if (m.isGuarenteed())
                            info.m_mgram.setGuarenteed(s_reg.getLogManager().allocSeqNo() & 0xFFFFFFFFFFFFL);

                        m_batchIDTable.put(new Long(batchId), info);
                    }
                    else
                    {
                        info.m_mgram.getOperationHandle().addMgram(m);
                    }
                }
            }
            else
            {
                retval = m_delegator.send(m, opts, pubLimiter);
            }
        }
        else
        {
            retval = m_delegator.send(m, opts, pubLimiter);
        }
        return retval;
    }

    /**
     * Takes the expired messages of the outbound queue and hands them
     * to the delegator.
     */
    public void processExpiredMsgs() throws InterruptedException
    {
        Vector expiredMsgs = null;
        Vector tempExpiredMsgs = null;

        // Gets the expired messages of the outgoing Q.
        expiredMsgs = m_outQueue.getExpiredMsgs();

        // The messages are copied and cleared under the vector's own lock. handleExpiredMsgs then
        // runs outside it, and messages expiring after the clone wait for the next call.
        synchronized (expiredMsgs)
        {
            // If there are expired messages, this will copy the vector
            // of expired messages and then delete them from the old vector.
            if (!expiredMsgs.isEmpty())
            {
                // Creates a temp vector of expired messages, that will later be handled
                tempExpiredMsgs = (Vector)expiredMsgs.clone();
                expiredMsgs.removeAllElements();
            }
        }

        if (tempExpiredMsgs != null)
          m_delegator.handleExpiredMsgs(tempExpiredMsgs);
    }

    private int sendQmsg(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
        int  retval = 2;

        synchronized (m_syncObj)
        {
            // A null message returns 2 without touching the queue.
            if(m == null)
                return 2;

            if (DEBUG)
                debug(m_delegator + "got queue message to " +
                    (m.isSecure() ? m.getBrokerHandle().getLocalQueueName() :
                    m.getSubject().toString()));

            try
            {
                // States -1 and 0 reject the message. States 1 and 2 queue only non-stop messages,
                // and 6 to 8 always queue. Any other state is an assertion failure.
                switch (m_state)
                {
                    // client disconnected or unregistered, cannot send
                    case -1:
                    case 0:
                        if (DEBUG)
                            debug(m_delegator + " DISCONNECTED or UNREGISTERED - rejecting the sent queue message");

                        return 1;

                    // if session is stopped, and nonstop message, queue it
                    // do the same if pending reconnect
                    case 1:
                    case 2:
                        if (DEBUG)
                            debug(m_delegator + " STOPPED or PENDING_RECONNECT - rejecting the sent queue message");

                        if(opts.isNonStop())
                        {
                            m_outQueue.enqueue(m, pubLimiter);
                        }
                        else
                        {
                            return 1;
                        }
                        break;

                    // client started,
                    // send mgram to the out queue
                    case 6:
                    case 7:
                    case 8:
                        if (DEBUG)
                            debug(m_delegator + " STARTED - sending the queue message to out queue");

                        m_outQueue.enqueue(m, pubLimiter);
                       break;

                    default:
                        throw new EAssertFailure(m_delegator + ": invalid state in send(): " + m_state);
                }

                if (DEBUG)
                    debug(m_delegator + " accepted mgram" +
                        (m.isSecure() ? m.getBrokerHandle().getLocalQueueName() :
                        " to " + m.getSubject().toString()));

                retval = 0;
            }
            catch (EDuplicateKey e)
            {
                // treat it as a system failure
                // and report the error accordingly
                Throwable t = new EAssertFailure(m_delegator +
                                    ": duplicate tracking number: " +
                                    m.getGuarenteedTrackingNum(), e);
                BrokerComponent.getComponentContext().
                    logMessage(t, 1);
                retval = 2;
            }
        }

        return retval;
    }

    /**
     * Can Be Sent:
     * checks whether the message could be sent, without sending it.
     */
    public int canBeSent(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
        // Passes the check-only flag, so sendInternal evaluates the send without enqueueing.
        return sendInternal(m, opts, pubLimiter, true, null);
    }

}
