package progress.message.broker;

import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.data.impl.DbQMsgData;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Puts incoming messages to agent queues. It reserves queue space under flow control, logs
 * persistent messages, hands transacted ones to the transaction manager, splits non-transacted
 * batches, and delivers to local queues or routes to remote brokers. Messages arriving before
 * start are saved or dropped.
 */
public class AgentQueueProcessor extends DebugObject
         implements IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants {

    private AgentRegistrar m_agentReg;
    private LogManager m_logMgr;
    private TransactionMgr m_txnmgr;


    /**
     * Table containing queues.
     */
    private Hashtable<String, IAgentQueue> m_queues;

    /**
     * Lock for accessing queues.
     */
     private final Object m_queues_lock = new Object();

    /**
     * Routing queue.
     */
    private AgentRoutingQueue  m_routingQ;

    /**
     * Remote broker helper.
     */
    RemoteBrokerHelper m_rbHelper = null;

    /**
     * Tells whether the queue has started and thus we can start delivering messages
     * successfully recovered to the queues.
     */
    boolean m_started = false;

    /**
     * Message data records, keyed by queue name, saved before start is called.
     */
    private HashMap m_msgsSentBeforeStart = new HashMap();


    /**
     * These are format strings for logException. Index 1 takes two arguments: a reason and the
     * transaction id.
     */
    private static final String[] ERROR_MESSAGES =
        {
        "Exception while attempting to send close receiver notification...",
        "Message discarded for tid; %1$s %2$s ",
        "Unable to write %1$s reply",
        "Unable to read the request",
        "Exception while composing reply message",
        "Error while processing message in '%1$s'",
        "Exception while attempting to send open receiver notification..."
        };

    /**
     * Reserves queue space for messages being enqueued.  numReserves is the number
     * of messages this message represents (for reserving queue space.)
     * @return true if the message can be enqueued.
     */
    private boolean reserveQSpace(
            IMgram m,
            IClientContext publisher,
            IFlowController givenFlowController,
            IAgentQueue iaq,
            IMgram givenNackMgram,
            int numReserves,
            String[] blockedRoutes)
    {
        IMgram nackMgram = givenNackMgram;
        IFlowController flowController = givenFlowController;

        boolean forceReserve = false;
        m.setEnqueuedSize(m.getEnqueuedSize());
        // Space is counted once per represented message; for example, numReserves 3 of a 1000 byte
        // message reserves 3000 bytes.
        int totalSize = numReserves * m.getEnqueuedSize();

        if (nackMgram == null)
            nackMgram = m;
        if (flowController == null && publisher != null)
            flowController = publisher.getFlowController();

        // test whether we can force reserve
        // if this a a transaction we MUST be able to deliver, since it
        // has already been through reserve and beyond
        // if we nack now, it will be as if the nack came after the commit,
        // which means it will simply be lost
        if (m.getBrokerHandle().isTransactionalPublish())
        {
            forceReserve = true;
        }
        else if ((m.isPubSub() && !m.isGuarenteed()))
        {
            // don't block non-persistent pubsub
            forceReserve = true;
        }
        else if (m.isDiscardable())
        {
            forceReserve = true;
        }
        else if (m.getBrokerHandle().isBatchedPublish())
        {
            // so that once a batch starts, we won't nack it
            forceReserve = true;
        }
        else
        {
            forceReserve = false;
        }

        // Forced reservations never reject. Space is taken even past the limit, and an overflow or
        // a global block only blocks the sender through its flow controller.
        if (forceReserve)
        {
            // must synchronize the queue, since we don't know for certain
            // if queue is full if another thread can get in
            synchronized (iaq.getDequeueLock())
            {
                if (DEBUG)
                {
                    debug("Checking space for transactional publish " + m.getGuarenteedTrackingNum() + " on " + iaq);
                }

                boolean blocked = AgentRegistrar
                    .getAgentRegistrar()
                    .getFlowControlManager()
                    .isDestinationGloballyBlocked(iaq.getQueueAddress());

                boolean overflow = false;
                // forceReserve is called once per represented message, and a single overflow is
                // enough to block the sender.
                for (int ii = 0; ii < numReserves; ii++)
                {
                    if (iaq.forceReserve(m))
                        overflow = true;
                }
                if (overflow || blocked)
                {
                    if (DEBUG)
                    {
                        debug("ForceReserved space (w. overflow) for tx publish " + m.getGuarenteedTrackingNum());
                    }

                    if (flowController != null)
                    {
                        flowController.block( m, totalSize, iaq, blockedRoutes);
                    }
                    else
                    {
                        if (DEBUG)
                        {
                            debug("Sender not found, message accepted");
                        }
                    }
                }
                else
                {
                    if (DEBUG)
                    {
                        debug("ForceReserved space (w/o overflow) for tx publish " + m.getGuarenteedTrackingNum());
                    }
                }
            }

        }
        else
        {
            // A message bigger than the whole queue can never fit, so it is refused at once with
            // error -16 instead of waiting on flow control. The last argument is true only for
            // interbroker publishers with the hook set and for remote brokers.
            if (iaq.getMaxQueueSizeInBytes() < totalSize)
            {
                if (DEBUG)
                {
                    debug("Message " + m.getGuarenteedTrackingNum() + " larger than queue, rejecting");
                }

                if (publisher != null &&
                    (nackMgram.isGuarenteed() || nackMgram.isRejectable()))
                {
                    if (InterbrokerHook.isSet() && publisher.isInterbroker()
                        || publisher.isRemoteBroker())
                    {
                        publisher.sendErrorAck(nackMgram,
                                               (short) -16,
                                               true);
                    }
                    else
                    {
                        publisher.sendErrorAck(nackMgram,
                                               (short) -16,
                                               false);
                    }
                }

                return false;
            }

            // The flow control check and the reservation both happen under the dequeue lock, so a
            // concurrent dequeue cannot change the queue size between them.
            synchronized (iaq.getDequeueLock())
            {
                if (DEBUG)
                {
                    debug("Checking flow control for " + m.getGuarenteedTrackingNum() + " on " + iaq);
                }

                // The global block check comes first, so a blocked destination is nacked without
                // touching the queue's reservation.
                boolean reserveFailed = false;
                if (flowController != null &&
                    !flowController.checkGlobalBlocked(iaq.getQueueAddress(), nackMgram))
                {
                    reserveFailed = true;
                }

                if (!reserveFailed &&
                    !iaq.reserve(totalSize))
                {
                    reserveFailed = true;
                }

                if (reserveFailed)
                {
                    // Without a flow controller, the failure is reported only through the false
                    // return.
                    if (flowController != null)
                    {
                        flowController.nack(nackMgram,
                                            totalSize,
                                            iaq,
                                            blockedRoutes);
                    }

                    return false;
                }
            }
        }

        m.setEnqueuedSize(m.getEnqueuedSize());

        return true;
    }

    /**
     * Checks and reserves queue space, holding the dequeue lock when the
     * queue is the routing queue.
     */
    private boolean checkUnblockedAndReserveSync(
        IMgram m,
        IClientContext publisher,
        IFlowController flowController,
        IAgentQueue iaq,
        boolean forRemoteDestination,
        IMgram nackMgram)
        {
        // For the routing queue, the whole check, including remote broker selection, runs under
        // its dequeue lock. reserveQSpace takes the same lock again, which Java monitors allow.
        if (iaq == m_routingQ)
        {
            synchronized (iaq.getDequeueLock())
            {
                return checkUnblockedAndReserve(
                    m,
                    publisher,
                    flowController,
                    iaq,
                    forRemoteDestination,
                    nackMgram);
            }
        }
        else
        {
            return checkUnblockedAndReserve(
                m,
                publisher,
                flowController,
                iaq,
                forRemoteDestination,
                nackMgram);
        }

        }
    private boolean checkUnblockedAndReserve(
            IMgram m,
            IClientContext publisher,
            IFlowController flowController,
            IAgentQueue iaq,
            boolean forRemoteDestination,
            IMgram givenNackMgram)
    {
        IMgram nackMgram = givenNackMgram;

        boolean forUnblockedRemoteDestination = false;

        if (nackMgram == null)
            nackMgram = m;

        IRemoteBroker irb = null;
        String node = null;
        int[] dest = null;
        if (forRemoteDestination)
        {
            // Only point-to-point messages supply a destination match vector; for pub/sub, dest
            // stays null.
            if (!nackMgram.isPubSub())
                dest = nackMgram.getSubject().getMatchVector();

            node = nackMgram.getRoutingHandle().getRouting();
            // An empty routing node means this broker's configured routing node.
            if ("".equals(node))
                node = Config.ROUTING_NODE_NAME;

            irb = m_rbHelper.selectRemoteBroker(node, dest, nackMgram);

            forUnblockedRemoteDestination = checkMessaageSentDirectly(forUnblockedRemoteDestination, irb);
        }

        boolean forceReserve = false;
        // When the selected remote broker can take the message now, space is force reserved and
        // any overflow is ignored.
        if (forRemoteDestination &&
            forUnblockedRemoteDestination)
        {
            // the remote broker can take it now, so don't block
            forceReserve = true;
        }
        else if (m.isDiscardable())
        {
            forceReserve = true;
        }


        if (forceReserve)
        {
            iaq.forceReserve(m);

            m.setEnqueuedSize(m.getEnqueuedSize());
        }
        else
        {
            String[] blockedRoutes = null;
            // Flow control is told which pending queue blocked the send only when a remote broker
            // was selected.
            if (irb != null)
            {
                blockedRoutes = new String[1];
                blockedRoutes[0] = irb.getPendingQueueName();
            }

            if (!reserveQSpace(
                    m,
                    publisher,
                    flowController,
                    iaq,
                    nackMgram,
                    1 /* no. of reserves */,
                    blockedRoutes))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the given remote broker is known and ok to send to,
     * otherwise the passed-in value.
     */
    private boolean checkMessaageSentDirectly(
        boolean forUnblocked,
        IRemoteBroker irb)
    {
        // The value can only change from false to true, and only when the broker is known and ok
        // to send.
        boolean forUnblockedRemoteDestination = forUnblocked;
        if (irb != null &&
            m_rbHelper.checkOkToSend(irb))
        {
            forUnblockedRemoteDestination = true;
        }
        return forUnblockedRemoteDestination;
    }

    private void handlePutMgram(
            IMgram m,
            IClientContext publisher,
            IAgentQueue iaq,
            boolean reserve,
            boolean forRemoteDestination,
            boolean deliverOnly)
            throws InterruptedException
    {
        handlePutMgram(
            m,
            publisher,
            (publisher != null) ? publisher.getFlowController() : null,
            iaq,
            reserve,
            forRemoteDestination,
            deliverOnly);
    }

    /**
     * Handles putting new messages to the agent queue or message groups (if needed).
     * <br>
     * If the message is a non-transacted batch, it is split into its constituent
     * messages and each of them is put into the agent queue or message group.
     * @param mgram Messages to be processed.
     * @param publisher Client context who sent the message.
     * @param flowController
     * @param iaq Destination queue.
     * @param reserve
     * @param forRemoteDestination Denotes if the queue or group is remote.
     * @param deliverOnly
     */
    private void handlePutMgram(
            IMgram mgram,
            IClientContext publisher,
            IFlowController flowController,
            IAgentQueue iaq,
            boolean reserve,
            boolean forRemoteDestination,
            boolean deliverOnly)
            throws InterruptedException
    {

        // check message groups filter.
        if (!forRemoteDestination && iaq.getMessageGroupHandle() != null)
        {
            // Message group filtering applies only to local destinations. When the group handle
            // returns false, the message is not put to the queue here.
            if (!iaq.getMessageGroupHandle().onNewMgram(mgram, publisher))
            {
                return;
            }
        }
        // Only type 27 without a transaction is split here. A transacted batch stays whole and
        // goes through the single message path.
        if (mgram.getType() != 27 || mgram.hasTxn())
        {
            // Do it for regular messages and transacted batches
            handlePutMgramInternal(mgram, publisher, flowController,
                iaq, reserve, forRemoteDestination, deliverOnly);
            return;
        }

        // Handle not transacted batch

        int size = mgram.getBatchHandle().getBatchSize();
        // The array is sized from getBatchSize. splitBatch fills one slot per iterator element, in
        // order.
        IMgram[] subMgrams = new IMgram[size];
        InterceptorManager.doActionalP2PReceiveJointPoint(mgram, publisher);
        splitBatch(mgram, publisher, iaq, deliverOnly,
                   mgram.getBatchHandle(), subMgrams);

        // Add sub messages to the queues
        for (int ii = 0; ii < subMgrams.length; ++ii)
        {
            handlePutMgramInternal(subMgrams[ii], publisher, flowController,
                                   iaq, reserve, forRemoteDestination, true);
        }

    } // handlePutMgram

    /**
     * Split non-transacted batch into individual messages
     */
    private void splitBatch(IMgram batchMgram,
                            IClientContext publisher,
                            IAgentQueue iaq,
                            boolean deliverOnly,
                            IBatchHandle batchHandle,
                            IMgram[] subMgrams)
        throws InterruptedException
    {
        // Assert: mgram.hasTxn() == false

        long subLogSeqNo = -1;
        boolean persistent = false;
        boolean discardable = batchMgram.isDiscardable();
        boolean isTempQ = checkQueueTypeIsTemporary(iaq);
        boolean needGuarAck = false;
        AgentQueueMsgTracker batchTracker = null;
        int batchSize = batchHandle.getBatchSize();

        batchHandle.syncBatch();
        // A persistent batch is logged when it targets a non-temporary queue, or any queue when
        // XONCE_RECOVERY is set. Otherwise it is handled as non-persistent below.
        if (batchMgram.isJMSPersistent() &&
            (!isTempQ || Config.XONCE_RECOVERY))
        {
            persistent = true;
            if (batchMgram.getBrokerHandle().isTransactionalPublish() &&
                batchMgram.getBrokerHandle().isTxnPublishFromLog())
            {
                // Assert: it is not coming in new
                long batchTracking = batchMgram.getGuarenteedTrackingNum();
                batchTracker = AgentQueueMsgTracker.getTracker(batchTracking);
                // A transacted batch replayed from the log must already have its tracker, so a
                // missing one is treated as an invariant breach.
                if (batchTracker == null)
                {
                    throw new EAssertFailure(
                        "Transacted message from log; can't find tracker " +
                        batchTracking);
                }

                batchTracker.setSplitBatch(true);
                BatchSplitEvt evt =
                    new BatchSplitEvt(batchTracking, false);
                evt.setReplicateOnly(batchMgram.isNonPersistentReplicated());

                // The event is added with the flush flag false, since the batch itself is already
                // in the log.
                m_logMgr.addEvent(evt, false);
            }

            else
            {
                // Add persistent batch event
                if (deliverOnly)
                {
                    // Assert: impossible: non-transacted batch
                    throw new EAssertFailure("Previously logged non-transacted batch");
                }
                // A guaranteed ack is always needed for interbroker publishers with the hook set
                // and for remote brokers. Other publishers get one only when they ask for it and
                // the publish is not transactional.
                if (publisher != null)
                {

                    needGuarAck
                        = (((publisher.isInterbroker() &&
                            InterbrokerHook.isSet())
                           || publisher.isRemoteBroker())
                           || (publisher.needsGuarAck() &&
                               !batchMgram.getBrokerHandle().isTransactionalPublish()));
                }

                QueueMsgEvt evt =
                    new QueueMsgEvt(
                                iaq.getQueueName(),
                        publisher,
                                batchMgram,
                        needGuarAck,
                                isTempQ );

                evt.setSplitBatch(true);
                // The whole batch goes to the log as one event and is flushed at once. Its sub
                // messages get no log events of their own, only trackers numbered after it.
                m_logMgr.addEvent(evt, true);

                //
                // assert batch logged
                //
                evt.createTracker();
                // Both persistent branches leave batchTracker set. The first sub message takes its
                // tracking plus one; for example, batch tracking 500 gives 501, 502 and 503 to
                // three sub messages.
                batchTracker = evt.getTracker();
            }
            // tracking of the first message
            subLogSeqNo = batchTracker.getTracking() + 1;
        } // persistent
        else
        {
            // A guaranteed non-persistent batch has no log event to acknowledge it later, so it is
            // acknowledged to the publisher here, before splitting.
            if (publisher != null &&
                batchMgram.isGuarenteed() &&
                !batchMgram.getBrokerHandle().isTransactionalPublish())
            {
                // Batch is not persistent but client wants guarantee
                // send back notification.
                publisher.sendQAck(batchMgram.getGuarenteedTrackingNum(),
                                   batchMgram);
            }
            // One block of batchSize numbers is taken in a single call; for example, a batch of 4
            // starting at 700 uses 700 to 703. Discardable batches take none and their sub
            // messages never get tracking below.
            if (!discardable)
            {
                // Allocate seq no's for the batch
                // NOTE: This must be done here, immediately before splitting
                // the bacth. All checks must be done at this point. No
                // potential batch rejects may happen.
                subLogSeqNo = m_logMgr.allocMultipleSeqNos(batchSize);
            }
        }

        // Split the batch

        IMgram subMgram = null;
        QueueMsgEvt subEvt = null;
        int ii = 0;

        for (Iterator iter = batchHandle.getBatchIterator();
             iter.hasNext();)
        {
            subMgram = (IMgram) iter.next();
            // Mark message as published in a batch
            subMgram.getBrokerHandle().setBatchedPublish(true);

            if (persistent && subMgram.isJMSPersistent())
            {
                // Handle each message individually

                subEvt =
                    new QueueMsgEvt(
                                iaq.getQueueName(),
                        publisher,
                                subMgram,
                                false,
                                isTempQ );

                // Each persistent sub message takes the next number in the block, so its tracker
                // matches its position after the batch's own tracking.
                subEvt.setSeqNo(subLogSeqNo);
                subEvt.createTracker();

                // Message tracking number is a logging tracking number
                subMgram.setGuarenteed(
                           subEvt.getTracker().getTracking());
            }
            else
            {
                // The mask keeps the low 48 bits, so 0x0001000000000005 becomes 5. This overwrites
                // any tracking number the user set.
                if (!discardable && !subMgram.isDiscardable())
                {
                    // Non-persistent, but still needs tracking by broker
                    // This tracking is assigned only to overwrite possible
                    // user tracking number
                    subMgram.setGuarenteed(subLogSeqNo & 0x0000FFFFFFFFFFFFL);
                }
            }
            // This is incremented for every sub message, tracked or not, so each one keeps the
            // number of its position in the batch.
            subLogSeqNo++;
            subMgrams[ii] = subMgram;
            ++ii;
        }
        // Only persistent batches have a tracker. Splitting is ended here, once every sub message
        // holds its tracking number.
        if (batchTracker != null)
        {
            batchTracker.endSplitting();
            batchTracker.canceled(false);
        }
    } // splitBatch

    /**
     * Handles putting new messages to the agent queue or message groups
     * @param m Message to be processed.
     * @param publisher Client context who sent the message.
     * @param flowController
     * @param iaq Destination queue.
     * @param reserve
     * @param forRemoteDestination Denotes if the queue or group is remote.
     * @param deliverOnly
     */
    private void handlePutMgramInternal(
            IMgram m,
            IClientContext publisher,
            IFlowController flowController,
            IAgentQueue iaq,
            boolean reserve,
            boolean forRemoteDestination,
            boolean deliverOnly)
            throws InterruptedException
    {
        if (m.getType() == 11)
        {
            ackAndMove(publisher, m, iaq, forRemoteDestination);
            return;
        }

        // May be already filled if recovering messages
        QueueMsgEvt evt = null;

        if (!deliverOnly)
        {
            // get the log event of a previously logged message, if any
            evt = (QueueMsgEvt)m.getBrokerHandle().getLogEvent();
        }
        long tracking = -1;
        boolean needGuarAck = false;
        boolean needTracking = true;
        boolean transacted = false;
        int tid = -1;

        // The transaction id is read before removeTxn clears it from the message. From here on,
        // tid and transacted carry it.
        if (m.hasTxn())
        {
            transacted = true;
            tid = m.getTxnId();
            // so we don't give the client the txnid, too
            m.removeTxn();
        }

        if (transacted && (debugFlags & 0x800) != 0)
        {
            debug("handlePutMgram starting: message is transacted; tid= " +
                tid + " queue= " + iaq.getQueueName());
        }

        boolean isTempQ = checkQueueTypeIsTemporary(iaq);

        if (m.isDiscardable())
        {
            needTracking = false;
        }

        // reserve queue space if requested; give up if it can't be reserved
        if (reserve &&
            !checkUnblockedAndReserveSync(
            m,
                        publisher,
                        flowController,
            iaq,
            iaq == m_routingQ,
            null))
                {
            return;
                }

        InterceptorManager.doActionalP2PReceiveJointPoint(m, publisher);

        // Used for recovering persistent messages
        if (deliverOnly &&
            (!isTempQ || !Config.XONCE_RECOVERY))
        {
            if (!m_started)
            {
                if (m.isJMSPersistent() && !isTempQ)
                {
                    if (DEBUG)
                    {
                        debug("Saving persistent recovered GSA message; tracking= " +
                            m.getGuarenteedTrackingNum());
                    }
                    handleMessageSentBeforeStart(m, iaq, true);
                }
                iaq.unreserve(m.getEnqueuedSize());

                return;
            }
        }
        else if (!deliverOnly && m.isJMSPersistent() &&
            ((isTempQ &&
              Config.XONCE_RECOVERY) ||
              !isTempQ))
        {
            if (evt == null)
            {
                IMgram logmg = m;
                // The copy is what gets logged and handed to the transaction manager, while acks
                // below use the original message.
                if (transacted)
                {
                    // log a copy of a transacted message
                    try
                    {
                        logmg = (IMgram) m.protectedClone();
                    }
                    catch (CloneNotSupportedException bad)
                    {
                        ; // log the original message instead
                    }
                }

                if (publisher != null)
                {

                    needGuarAck
                        = (((publisher.isInterbroker() &&
                            InterbrokerHook.isSet())
                           || publisher.isRemoteBroker())
                           || (publisher.needsGuarAck() &&
                               !transacted &&
                               !m.getBrokerHandle().isTransactionalPublish()));
                }

                // preserve the sender's value of tracking number
                long senderTrackingNum =
                (m.isGuarenteed() ? m.getGuarenteedTrackingNum() : 0);

                evt =
                    new QueueMsgEvt(
                                iaq.getQueueName(),
                        publisher,
                                logmg,
                        needGuarAck,
                                isTempQ);

                // flush only non-transacted, non-batched publishes
                boolean flush =
                    !m.getBrokerHandle().isTransactionalPublish() &&
                    !transacted &&
                    !m.getBrokerHandle().isBatchedPublish();

                // If logflushdelay on, we might want to delay the flush.
                if (Config.LOG_FLUSH_DELAY > 0 && flush)
                {
                    evt.setCanBeDelayed(iaq.canLogFlushBeDelayed());
                }
                // The transaction manager must accept the message before anything is logged. If
                // the transaction is missing or out of sequence, the message is dropped without
                // being logged.
                if (transacted)
                {
                    evt.setTransacted(tid);

                    try
                    {
                        m_txnmgr.addingMsgToLog(tid);
                    }
                    catch (ETxnSequenceError ex)
                    {
                        if ((debugFlags & 0x800) != 0)
                        {
                            logException(ERROR_MESSAGES[1], new Object[] {"txnSequenceError", ((Integer) tid) }, ex);
                        }
                        return;
                    }
                    catch (ETxnNotFound ex)
                    {
                        if ((debugFlags & 0x800) != 0)
                        {
                            logException(ERROR_MESSAGES[1], new Object[] {"txnNotFound", ((Integer) tid) }, ex);
                        }
                        return;
                    }
                }

                // The event is logged and its tracker created before TxMsgQueue is built, because
                // addDeliveryInfo takes that tracker.
                m_logMgr.addEvent(evt, flush);
                evt.createTracker();

                if (transacted)
                {
                    TxMsgQueue txMsg = new TxMsgQueue(publisher, tid, logmg);
                    AgentQueueMsgTracker trk = evt.getTracker();
                    txMsg.addDeliveryInfo(trk);
                    txMsg.setOrigTracking(evt.getOrigTracking());
                    // Failures here are ignored because the message is already in the log.
                    try
                    {
                        m_txnmgr.newMsg(txMsg);
                    }
                    catch (ETxnSequenceError e)
                    {
                        // ignored
                    }
                    catch (ETxnNotFound e)
                    {
                        // ignored
                    }

                    // Transacted is always true at this point, so the ack goes only to guaranteed
                    // publishers that are not XOnce.
                    if (publisher != null &&
                        m.isGuarenteed() &&
                        (!transacted ||
                         !publisher.isXOnce()))
                    {
                        publisher.sendQAck(senderTrackingNum, m);
                    }
                    if ((debugFlags & 0x800) > 0) {
                        debug("handlePutMgram: logged persistent transacted message and gave to " +
                              "TM  tid= " + tid + "trk= " +
                              trk.getTracking() + " queue= " + evt.getLocalQueueName());
                    }
                    return;
                }
                else if (!m_started)
                {
                    if (DEBUG)
                    {
                        debug("Saving persistent message from recovered transaction; tracking= " +
                            logmg.getGuarenteedTrackingNum());
                    }
                    if (isTempQ)
                    {
                        // don't do anything, it's not recovered
                    }
                    else
                    {
                        handleMessageSentBeforeStart(logmg, iaq, logmg.isJMSPersistent());
                        iaq.unreserve(m.getEnqueuedSize());
                        return;
                    }
                }
            }
            else
            {
                // A message that already carries a log event must not be transacted, since the
                // transacted path above always creates its own event.
                if (transacted)
                {
                    throw new EAssertFailure("Persistent transacted message; " + "evt != null " );
                }

                // must set tracker before entering message to be safe
                evt.createTracker();

            }
        }
        else if (!deliverOnly)
        {
            // Before start, new non-persistent messages are dropped after releasing their space.
            if (!m_started)
            {
                //
                // queue hasn't started to deliver messages
                // to its destination yet
                iaq.unreserve(m.getEnqueuedSize());
                return;
            }

            if (DEBUG)
            {
                debug("New nonpersistent qmsg; Sender: "
                                  + ((publisher != null) ? publisher.getId() : 0) + " ourTracking= " +
                    tracking);
            }

            long senderTrackingNum = 0;

            // not for txn pubs provided by the user
            if (publisher != null &&
                m.isGuarenteed() &&
                !m.getBrokerHandle().isTransactionalPublish())
            {
                senderTrackingNum = m.getGuarenteedTrackingNum();

                if (!transacted)
                {
                    publisher.sendQAck(senderTrackingNum, m);
                }
            }

            if (needTracking)
            {
                // This uses the same 48-bit mask as split batches, so a sequence number of
                // 0x0002000000000010 gives 0x10.
                tracking = m_logMgr.allocSeqNo() & 0x0000FFFFFFFFFFFFL;
                m.setGuarenteed(tracking);
            }

            if (transacted)
            {
                if (DEBUG)
                {
                    debug("handlePutMgram: giving nonpersistent transacted message to TM, trk= " + tracking + "tid= " + tid);
                }
                TxMsgQueue txm = new TxMsgQueue(publisher, tid, m);
                txm.setOrigTracking(senderTrackingNum);
                try
                {
                    m_txnmgr.newMsg(txm);
                }
                catch (ETxnSequenceError ex)
                {
                    return;
                }
                catch (ETxnNotFound ex)
                {
                    return;
                }
                // same logic as the persistent transacted case above
                if (publisher != null &&
                    m.isGuarenteed() &&
                    !publisher.isXOnce())
                {
                    publisher.sendQAck(senderTrackingNum, m);
                }
                return;
            }
            // else fall into deliver messages not in transactions
        }

        // We can deliver this message
        if (transacted)
        {
            throw new EAssertFailure("AQP: can't deliver uncommitted message ");
        }

        if (m.getBrokerHandle().isTransactionalPublish())
        {
            if (DEBUG)
            {
                debug(
                    "Enqueuing transacted message to queue " +
                    iaq.getQueueName() + " committed tid= " +
                    m.getBrokerHandle().getTxnPublishTid() + " tracking= " +
                    m.getGuarenteedTrackingNum());
            }
        }

        // senderCID stays -1 when there is no publisher.
        long senderCID = -1;
        if (publisher != null )
        {
            senderCID = publisher.getId();
        }

        if (!forRemoteDestination)
        {
            // local destination
            iaq.put(m, senderCID);
        }
        else
       {
          handleRemotePut(m, iaq, senderCID);
        }
    }

    private static boolean checkQueueTypeIsTemporary(IAgentQueue iaq)
                        {
        boolean isTempQ = false;
                    if (iaq.getQueueType() == 1)
                    {
                        isTempQ = true;
                    }
        return isTempQ;
                }

    /**
     * Saves a message that arrived before the processor started and records
     * its data in m_msgsSentBeforeStart under the queue name.
     *
     * @param m Mgram to be saved.
     * @param iaq Destination queue.
     * @param persistent Whether the message is persistent.
     */
    private final void handleMessageSentBeforeStart(
        IMgram m,
        IAgentQueue iaq,
        boolean persistent)
        {
        // The message is saved and its descriptor recorded. The per-queue Vector keeps the
        // descriptors in arrival order.
        m_agentReg.getQueueMsgSaver().saveMsg(iaq.getQueueName(), m);

        m.getBrokerHandle().setLocalQueueName(iaq.getQueueName());

        // Expiry is 0 when the message has no time-to-expire.
        long exp = m.isTTE()
            ? m.getTTE()
            : 0L;

        IDbQMsgData msgDat =
            new DbQMsgData(
                m.getGuarenteedTrackingNum(),
                m.getEnqueuedSize(),
                exp,
                m.getPriority(),
                persistent,
                m,
                m.isSuccessor(),
                iaq.getQueueName());

        // Add msgDat to the list of saved messages

        Vector vec = (Vector)m_msgsSentBeforeStart.get(iaq.getQueueName());
        if (vec == null)
        {
            vec = new Vector();
            m_msgsSentBeforeStart.put(iaq.getQueueName(), vec);
        }
        vec.add(msgDat);

        if ((debugFlags & 0x1000)!= 0) debug(
            "added msg to m_msgsSentBeforeStart;; trk= " +
                msgDat.getMessageId() + " queue= " + iaq.getQueueName());
        }

    /**
     * Put a message to the given queue (routing).
     */
    private void handleRemotePut(IMgram m, IAgentQueue iaq, long senderCID)
        throws InterruptedException
    {
        m.getBrokerHandle().setLocalQueueName(iaq.getQueueName());

        // A message is routed directly only when iaq is not the routing queue or the routing queue
        // is empty. This way it never overtakes messages waiting there.
        if (iaq == m_routingQ && !m_routingQ.isRoutingQueueEmpty())
        {
            // Discardable messages are dropped rather than queued behind others, and their space
            // is released.
            if (!m.isDiscardable())
            {
                m_routingQ.put(m, senderCID);
            }
            else
            {
                iaq.unreserve(m.getEnqueuedSize());
            }
        }
        else
        {
            // route directly to the remote broker
            m_rbHelper.route(m);

            // Direct routing leaves nothing in iaq, so its reservation is released.
            iaq.unreserve(m.getEnqueuedSize());
        }
    }
    /**
     * Returns the list of the queues.
     *
     * @param prefix Prefix, that selects queues with specific name.
     * @return list of IQueueData objects describing each queue.
     */
    public ArrayList getQueues(String prefix)
    {
        ArrayList queuesData = null;
        // The list is built under m_queues_lock, so it is a consistent snapshot. A null or empty
        // prefix returns every queue.
        synchronized (m_queues_lock)
        {
            queuesData = new ArrayList(m_queues.size());
            boolean useFilter = prefix != null && prefix.length() > 0;
            for (Iterator iterator = m_queues.values().iterator(); iterator.hasNext();)
            {
                IQueueInfo queue = (IQueueInfo)iterator.next();
                String queueName = queue.getQueueName();
                if (useFilter)
                {
                    if (!queueName.startsWith(prefix))
                    {
                        continue;
                    }
                }
                // The bits are 2 for queue types 1 or 5, 1 for names starting "SonicMQ.", 4 for
                // clustered, 8 for global and 0x20 for read-exclusive. For example, a clustered
                // global queue of type 1 gives 0x0E.
                int typeMask = 0;
                if (queue.getQueueType() == 1 || queue.getQueueType() == 5)
                {
                    typeMask |= 2;
                }
                if (queueName.startsWith("SonicMQ."))
                {
                    typeMask |= 1;
                }
                if (queue.isClustered())
                {
                    typeMask |= 4;
                }
                if (queue.isGlobal())
                {
                    typeMask |= 8;
                }
                if (queue.isReadExclusive())
                {
                    typeMask |= 0x20;
                }
                IQueueData queueData = RuntimeDataFactory.createQueueData(queueName
                                                                          , typeMask
                                                                          , queue.getTotalEnqueued()
                                                                          , queue.getTotalSize());
                queuesData.add(queueData);
            }
        }
        return queuesData;
    }
}
