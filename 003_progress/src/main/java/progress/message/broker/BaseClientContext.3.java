package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.Iterator;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Label;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Per-client send handling. What happens to a message depends on m_state, and all state-dependent
 * queue work is done under m_syncObj.
 */
public class BaseClientContext extends DebugObject
    implements IClientContext
{
    // interface to the client's generic member functions ...
    IClientContext m_delegator;

    // local static references to various server components ...
    protected static volatile AgentRegistrar s_reg;
    protected static volatile TransactionMgr s_txnmgr;
    /**
     * Used only when Config.THROTTLE_PUBS_DURING_RESTORE is set and the context is in state 6.
     */
    private static volatile InitRestoreFlowController s_initRestoreFC;

    // client context state and offloaded message bookkeeping ...
    protected volatile int m_state;
    /**
     * Incremented under m_syncObj each time a queue call returns 4 in sendInternal.
     */
    protected int m_msgsToBeAddedToOffloadedQueue;

    // queue of outgoing messages ...
    protected ClientContextMgramQueue m_outQueue;

    // client context unique identifier ...
    long m_id;

    private SubscriptionsTable m_subscriptions;

    // flag to identify that the underlying proxy is a remote node ...
    boolean m_isRemoteNode = false;

    /**
     * Count of pending dispatches, decremented after each send
     * when the publish/dispatch count is maintained.
     */
    private int m_dispatchCount = 0;

    /**
     * Monitor guarding m_dispatchCount; notified when the count
     * drops to zero.
     */
    private Object m_dispatchCountSyncObject = new Object();

    private GroupSubscriptionClientContext m_groupSubCC = null;

    protected final Object m_syncObj;

    /**
     * Any non-zero value blocks okToUnregister.
     */
    private int m_expiredMsgsPendingCount = 0;

    /**
     * Core send path. Result codes as used here: 0 accepted, 1 rejected, 2 discarded, 3 deferred;
     * queue calls may also yield 4, which verifyAndNotifySave handles as offloaded. freezeProxy is
     * paired with unfreezeProxy in the finally block, so each exit path below must stay inside the
     * try.
     */
    private int sendInternal(
        IMgram m,
        Label opts,
        PublishLimiter pubLimiter,
        boolean checkRoomOnly,
        GroupMsgAllocationEvt xoGroupEvt)
    {
        try
        {
            freezeProxy();

            synchronized( m_syncObj )
            {
                // A null message is discarded inside the lock; the finally block still runs
                // afterwards.
                if (m == null) return 2;

                if (DEBUG) debug(m_delegator + " got mgram type " + m.getType()
                                 + " to " + (m.isSecure() ? "" : m.getSubject().toString()));

                int rte = m.getRouteLimit();
                // A route limit of zero means the message may travel no further and is discarded.
                if (rte == 0) return 2;

                if (m_delegator.isInterbroker())
                {
                    // On an interbroker context the hook may drop the message based on this
                    // context id, the sender id and the route limit.
                    if (InterbrokerHook.isDiscardMessage(m_id, m.getBrokerHandle().getSenderID(), rte))
                    {
                        return 2;
                    }
                }

                IXOnceHandle xoh = m_delegator.getXOnceHandle();

                // skip messages the exactly-once handle marks as DNR
                if (xoh != null && xoh.isDNR(m))
                {
                    // A message the exactly-once handle marks DNR returns 0, the same code as an
                    // accepted message, though it is never queued.
                    return 0;
                }

                boolean isGuar = m.isGuarenteed();

                // Guaranteed messages replayed from the log are checked against the doubt manager.
                // A persistent one already acknowledged is discarded (2). A multi-subject one has
                // its acknowledged subject trackings removed before it is sent on.
                if (isGuar && m.getBrokerHandle().isFromLog())
                {
                    if (m.isJMSPersistent())
                    {
                        if (m_delegator.getGuarDoubtManager().wasMessageAcknowledged(m.getGuarenteedTrackingNum()))
                        {
                            return 2;
                        }

                        // now check the subject trackings

                        if (m.hasSubject() && m.getSubject().isMultiSubject())
                        {
                            m_delegator.getGuarDoubtManager().filterAckedSubjectTrackings(m);
                        }
                    }
                }

                // Guaranteed, non-nonstop messages in states 1 and 2 are parked for reconnect
                // instead of running the state switch. This happens only when nothing is offloaded
                // for this priority and sender, the pending-reconnect queue has room, and the
                // context is neither a group subscription nor a member and no xo group event is
                // given. Otherwise they fall through to the normal handling below.
                if ((m_state == 1 || m_state == 2) &&
                    ! opts.isNonStop() && m.isGuarenteed() &&
                    m_outQueue.getOffloadedPubSubQueue().isEmpty(m.getPriority(), m.getBrokerHandle().getSenderID()) &&
                    m_outQueue.hasRoomForPendingReconnect(m)  &&
                    ! m_delegator.isGroupSubscription() &&
                    ! m_delegator.isGroupSubscriptionMember() &&
                    xoGroupEvt == null)
                {
                    switch (m_state)
                    {
                        case 1:
                        case 2:
                        m_outQueue.addPendingReconnect(m);
                        return 0;
                    }
                }


                // When another context is the active broker, the message does not enter this
                // context's queues. It goes back to the group context if one is set, otherwise to
                // the proxying handle.
                if (m_delegator.getProxyingHandle() != null && InterbrokerHook.isSet())
                {
                    if (m_delegator.getCWADSActiveBroker() != null && m_delegator.getCWADSActiveBroker() != m_delegator)
                    {
                        if (m_groupSubCC != null)
                        {
                            if (DEBUG_UNEXPECTED) debug("Sending forwarded remote message back to group: " + m.getGuarenteedTrackingNum());
                            m_groupSubCC.processGroupMemberMgram(m, pubLimiter, m_delegator, false, false, false);
                            return 0;
                        }

                        if (DEBUG) debug("forwarding mgram.");
                        int ret = m_delegator.getProxyingHandle().forward(m, opts, pubLimiter);

                        switch (ret)
                        {
                            // Deliberate fall-through: a deferred forward (3) in state 6 with
                            // throttling on first updates the restore publish count, then also
                            // gets the save notification given to a rejected forward (1). Every
                            // other result skips both. The forward result is returned unchanged
                            // either way.
                            case 3:

                                 if (m_state == 6 && Config.THROTTLE_PUBS_DURING_RESTORE)
                                 {
                                     updateInitRestorePubCount(m, pubLimiter);
                                 }
                            case 1:

                                 m_delegator.notifySave(m, false);

                            default:
                            break;
                        }

                        return ret;
                    }
                }

                if (DEBUG) debug("sending mgram");

                try
                {
                    switch (m_state)
                    {
                        case -1: // unregistered

                            if (DEBUG) debug("UNREGISTERED - discarding mgram");
                            return 2;

                        case 0: // disconnected

                            // While disconnected, only guaranteed, non-discardable messages are
                            // rejected with 1 and saved; everything else is discarded.
                            if (m.isDiscardable() || ! m.isGuarenteed())
                            {
                                if (DEBUG) debug("DISCONNECTED - discarding mgram");
                                return 2;
                            }

                            if (DEBUG) debug("DISCONNECTED - rejecting mgram");
                            if (!checkRoomOnly) {
                                m_delegator.notifySave(m, false);
                            }

                            return 1;

                        case 1:

                            // Nonstop messages are enqueued and end at the accepted return below.
                            // In state 1 all others are rejected and saved if guaranteed and not
                            // discardable, and discarded otherwise.
                            if (opts.isNonStop())
                            {
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (! m.isDiscardable() && m.isGuarenteed())
                                {
                                    delegatorNotifySave(checkRoomOnly, m);
                                    return 1;
                                }

                                return 2;
                            }

                        break; // case

                        case 2: // stopped

                            { // block ... avoid Java reporting an error trying to declare an int variable inside Case

                            if (opts.isNonStop())
                            {
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    return debugStoppedDiscardingMgram();
                                }

                                // A non-guaranteed message with an xo group event is not discarded
                                // here; it is deferred and saved like a guaranteed one.
                                if (! m.isGuarenteed() && xoGroupEvt == null)
                                {
                                    // With this flag set, non-guaranteed messages stay in the out
                                    // queue instead of being discarded while stopped; the same
                                    // flag is reused in the restore states.
                                    if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
                                    {
                                        // keeps the message in the out Queue ...
                                        m_outQueue.enqueue(m, pubLimiter, opts);
                                    }
                                    else
                                    {
                                        return debugStoppedDiscardingMgram();
                                    }
                                }
                                else
                                {
                                    if (DEBUG) debug("STOPPED - deferring mgram");
                                    delegatorNotifySave(checkRoomOnly, m);
                                    return 3;
                                }
                            }

                            } // block

                        break; // case

                        case 3: // init remote restore

                            if (opts.isNonStop())
                            {
                                // nonstop messages always go to the out queue
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable() || !m.isGuarenteed())
                                {
                                    if (DEBUG) debug("INIT_REMOTE_RESTORE - discarding mgram");
                                    return 2;
                                }

                                if (DEBUG) debug("INIT_REMOTE_RESTORE - deferring mgram");
                                delegatorNotifySave(checkRoomOnly, m);
                                return 3;
                            }

                        break; // case

                        case 4: // final remote restore

                            if (DEBUG) debug("FINAL_REMOTE_RESTORE - to wait queue if not nonstop");

                            if (opts.isNonStop())
                            {
                                // nonstop messages always go to the out queue
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    if (DEBUG) debug("FINAL_REMOTE_RESTORE - discarding mgram");
                                    return 2;
                                }
                                else
                                // only messages from the restoring broker are accepted
                                if (xoGroupEvt != null ||
                                    m_delegator.getCWADSRestoringBroker() == null ||
                                    m_delegator.getCWADSRestoringBroker().getId() != m.getBrokerHandle().getSenderID())
                                {
                                    if (DEBUG) debug("FINAL_REMOTE_RESTORE - deferring mgram :");
                                    delegatorNotifySave(checkRoomOnly, m);
                                    return 3;
                                }
                                else
                                {
                                    if (DEBUG) debug("FINAL_REMOTE_RESTORE - accepting mgram from restoring broker into wait queue.");
                                    int ret = m_outQueue.enqueueWaitOrOffload(m, pubLimiter, opts, checkRoomOnly);
                                    Integer result = verifyAndNotifySave(ret, m);
                                    if (result != null) return result;
                                }
                            }

                        break; // case

                        case 5: // restoring broker started

                            if (opts.isNonStop())
                            {
                                // nonstop messages always go to the out queue
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    if (DEBUG) debug("RESTORING_BROKER_STARTED - discarding mgram");
                                    return 2;
                                }
                                else
                                // only messages from the restoring broker are accepted
                                if (xoGroupEvt != null ||
                                    m_delegator.getCWADSRestoringBroker() == null ||
                                    m_delegator.getCWADSRestoringBroker().getId() != m.getBrokerHandle().getSenderID())
                                {
                                    if (DEBUG) debug("RESTORING_BROKER_STARTED - deferring mgram:");
                                    delegatorNotifySave(checkRoomOnly, m);
                                    return 3;
                                }
                                else
                                {
                                    if (DEBUG) debug("RESTORING_BROKER_STARTED - accepting mgram from restoring broker into out queue");
                                    int ret = m_outQueue.enqueueOrOffload(m, pubLimiter, opts, checkRoomOnly);
                                    Integer result = verifyAndNotifySave(ret, m);
                                    if (result != null) return result;
                                }
                            }

                        break; // case

                        case 6: // init restore

                            { // block ... avoid Java reporting an error trying to declare an int variable inside Case

                            if (opts.isNonStop())
                            {
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    return debugInitRestoreDiscardingMgram();
                                }

                                if (! m.isGuarenteed()  && xoGroupEvt == null)
                                {
                                    if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
                                    {
                                        // keeps the message in the out Queue ...
                                        m_outQueue.enqueue(m, pubLimiter, opts);
                                    }
                                    else
                                    {
                                        return debugInitRestoreDiscardingMgram();
                                    }
                                }
                                else
                                {
                                    if (DEBUG) debug("INIT_RESTORE - deferring mgram");
                                    delegatorNotifySave(checkRoomOnly, m);
                                    if (Config.THROTTLE_PUBS_DURING_RESTORE)
                                    {
                                        updateInitRestorePubCount(m, pubLimiter);
                                    }
                                    return 3;
                                }
                            }

                            } // block

                        break; // case

                        case 7: // final restore

                            { // block ... avoid Java reporting an error trying to declare an int variable inside Case

                            if (DEBUG) debug("FINAL_RESTORE - to wait queue if not nonstop");

                            if (opts.isNonStop())
                            {
                                // nonstop messages always go to the out queue
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    return debugFinalRestoreDiscardingMgram();
                                }

                                if (! m.isGuarenteed())
                                {
                                    if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
                                    {
                                        // keeps the message in the out Queue ...
                                        m_outQueue.enqueue(m, pubLimiter, opts);
                                        // Leaves the switch, so the preserved message ends at the
                                        // accepted return (0).
                                        break;
                                    }

                                    return debugFinalRestoreDiscardingMgram();
                                }

                                // Xo group sends are deferred here without a save notification,
                                // unlike the other deferred paths.
                                if (xoGroupEvt != null) {
                                    if (DEBUG) debug("FINAL_RESTORE xo Group Send - deferring mgram");
                                    return 3;
                                }

                                // Only guaranteed messages without an xo group event reach the
                                // wait queue in the final restore state.
                                int ret = m_outQueue.enqueueWaitOrOffload(m, pubLimiter, opts, checkRoomOnly);
                                Integer result = verifyAndNotifySave(ret, m);
                                if (result != null) return result;
                            }

                            } // block

                        break; // case

                        case 8: // started

                            { // block ... avoid Java reporting an error trying to declare an int variable inside Case

                            if (DEBUG) debug("STARTED - to out queue");

                            if (m_delegator.isInterbroker())
                            {
                                // Interbroker results other than 0 are returned as they are. The
                                // offload bookkeeping done by verifyAndNotifySave applies only to
                                // the non-interbroker branch.
                                int ret = performInterbrokerDelivery(m, pubLimiter, checkRoomOnly, xoGroupEvt);

                                if (ret != 0)
                                {
                                    return ret;
                                }
                            }
                            else
                            {
                                int ret = m_outQueue.enqueueOrOffload(m, pubLimiter, opts, checkRoomOnly);
                                Integer result = verifyAndNotifySave(ret, m);

                                if (result != null)
                                {
                                    return result;
                                }
                            }

                            } // block

                        break; // case

                        default:

                            throw new EAssertFailure(m_delegator + ": invalid state in send(): " + m_state);
                    }

                    if (DEBUG) debug("accepted mgram" + (m.isSecure() ? "" : " to " + m.getSubject().toString()));

                    return 0;
                }
                catch (EDuplicateKey e)
                {
                    // A duplicate tracking number is logged as an assertion failure and the
                    // message is discarded (2) instead of the exception being propagated.
                    Throwable t = new EAssertFailure(m_delegator +
                                                     ": duplicate tracking number: " +
                                                     m.getGuarenteedTrackingNum(),
                                                     e);

                    BrokerComponent.getComponentContext().logMessage(t, 1);

                    return 2;
                }
            } // synchronized
        }
        // update publisher's publish count
        // (regardless of success or failure)
        finally
        {
            // Runs on every exit from the locked block, including early returns and the
            // duplicate-key path, so each non-checkRoomOnly send lowers the dispatch count
            // whatever its outcome. A room check alone never touches the count.
            if (!checkRoomOnly && maintainsPubDispatchCount())
            {
                // (1) a single message counts once
                int dispatchIncrement = 1;

                if (m == null)
                {
                    throw new NullPointerException("IMgram m is null at " +
                                                   BaseClientContext.class.getName() +
                                                   ".sendInternal(" +
                                                   " IMgram m, Label opts, PublishLimiter pubLimiter, " +
                                                   "boolean checkRoomOnly, " +
                                                   "GroupMsgAllocationEvt xoGroupEvt )");
                }

                // (2) a batch mgram that is not a batched publish counts each of its messages
                if (m.getType() == 27 &&
                    !m.getBrokerHandle().isBatchedPublish())
                {
                    dispatchIncrement = m.getBatchHandle().getBatchSize();
                }

                synchronized (m_dispatchCountSyncObject)
                {
                    int orig = m_dispatchCount;

                    m_dispatchCount -= dispatchIncrement;
                    // The count is clamped at zero after logging, so an extra decrement cannot
                    // leave it negative and keep waiters from ever seeing zero.
                    if (m_dispatchCount < 0)
                    {
                        IClientContext publisher = null;

                        if (pubLimiter != null)
                        {
                            publisher = pubLimiter.getPublisherCC();
                        }
                        debugNegativeDispatchCount(orig, dispatchIncrement, publisher, m);
                        // don't allow negative dispatch count
                        m_dispatchCount = 0;
                    }

                    // Called while m_dispatchCountSyncObject is held, which notifyAll requires.
                    notifyDispatchCountSyncObject();
                }
            }

            unfreezeProxy();
        }
    }

    // Call by:
    // sendInternal
    private Integer verifyAndNotifySave( int ret, IMgram m )
    {
        // A null result means 0, and the caller continues to the accepted path. Any other code is
        // returned to the caller. Only 4 (offloaded) gets DB tracking numbers, a save
        // notification, a count toward the offloaded queue and an FTD notify check. Tracking is
        // assigned before the save notification.
        if ( ret != 0 ){
            if ( ret == 4 ) {
                setDbTracking(m);
                m_delegator.notifySave(m, false);
                m_msgsToBeAddedToOffloadedQueue++;
                m_delegator.checkFTDNotifyEventRequired(true);
            }
            return ret;
        }

        return null;
    }

    /**
     * With checkRoomOnly the caller only asks whether the message would fit, so no save
     * notification is sent.
     */
    private void delegatorNotifySave(boolean checkRoomOnly, IMgram m)
    {
        if (! checkRoomOnly) {
            m_delegator.notifySave(m, false);
        }
    }

    private int debugInitRestoreDiscardingMgram()
    {
        if (DEBUG) debug("INIT_RESTORE - discarding mgram");
        return 2;
    }

    private int debugStoppedDiscardingMgram()
    {
        if (DEBUG) debug("STOPPED - discarding mgram");
        return 2;
    }

    private int debugFinalRestoreDiscardingMgram()
    {
        if (DEBUG) debug("FINAL_RESTORE - discarding mgram");
        return 2;
    }

    // call by:
    // BaseClientContext.sendInternal( ..., )
    private void notifyDispatchCountSyncObject()
    {
        // wake waiting threads only once m_dispatchCount has dropped to 0
        if(m_dispatchCount == 0)
        {
            m_dispatchCountSyncObject.notifyAll();
        }
    }

    /**
     * A batch mgram (type 27) counts as its batch size, anything else as 1, matching the dispatch
     * count rule in sendInternal.
     */
    private void updateInitRestorePubCount (IMgram m, PublishLimiter pubLimiter)
    {
        if (m.getType() == 27)
        {
            s_initRestoreFC.updatePubCount(m_delegator, pubLimiter, m.getBatchHandle().getBatchSize());
        }
        else
        {
            s_initRestoreFC.updatePubCount(m_delegator, pubLimiter, 1);
        }
    }

    private int performInterbrokerDelivery(IMgram m, PublishLimiter pubLimiter, boolean checkRoomOnly, GroupMsgAllocationEvt xoGroupEvt) throws EDuplicateKey
    {
        boolean isBatchAtomic = false;
        boolean isLB = false;
        boolean isBatch = false;

        // A batch is either a type 27 mgram or a type 25 operation of type 13 or 14 whose first
        // listed mgram is a batch. Only element 0 of the operation list is inspected.
        if (m.getType() == 27)
        {
            isBatchAtomic = m.getBatchHandle().isAtomic();
            isBatch = true;

        }
        else if (m.getType() == 25)
        {
            if (m.getOperationHandle().getOperationType() == 14 || m.getOperationHandle().getOperationType() == 13)
            {
                IMgram subMgram = (IMgram)m.getOperationHandle().getMgramList().get(0);
                if (subMgram.getType() == 27)
                {
                    isBatchAtomic = subMgram.getBatchHandle().isAtomic();
                    isLB = true;
                    isBatch = true;
                }
            }
        }

        // group message allocations are enqueued as a whole

        if (xoGroupEvt != null)
        {
            if (isBatch && DEBUG_UNEXPECTED) debug("Unexpected xo group batch send: " + MgramTrace.diagnosticString(m));

            return m_outQueue.enqueueXOnceGroupMessage(m, pubLimiter, null, xoGroupEvt);
        }

        // non-atomic batches are dispatched message by message
        if (isBatch && ! isBatchAtomic)
        {
            IMgram batchMgram = null;

            if (isLB)
            {
                // get actual batch mgram so we can iterate
                batchMgram = (IMgram)m.getOperationHandle().getMgramList().get(0);
            }
            else
            {
                // we were passed the actual
                batchMgram = m;
            }

            // send all
            Iterator iter = batchMgram.getBatchHandle().getBatchIterator();

            while (iter.hasNext())
            {
                IMgram result = null;

                // Each message inside a wrapped batch is rebuilt as its own target message. It
                // takes the wrapper's operation type, raw body, group subscription context (-1
                // means none), route limit and, if guaranteed, a freshly allocated sequence
                // number.
                if (isLB)
                {
                    IMgram subMgram = (IMgram)iter.next();
                    // result will be within an LB
                    result = MgramFactory.getMgramFactory()
                        .buildLBSTargetMessage(subMgram,
                                        m.getOperationHandle().getOperationType(),
                                        m.getRawBody(),
                                        m.getBodyLength());

                    long gscc = m.getBrokerHandle().getGroupSubscriptionCC();

                    if (gscc != -1)
                    {
                        result.getBrokerHandle().setGroupSubscriptionCC(gscc);
                    }

                    result.getOperationHandle().setOperationType(m.getOperationHandle().getOperationType());

                    if (m.isGuarenteed())
                    {
                        // The mask keeps the low 48 bits. A value of 0x1000000000005 becomes 5.
                        result.setGuarenteed(s_reg.getLogManager().allocSeqNo() & 0xffffffffffffL);
                    }

                    result.setRouteLimit( m.getRouteLimit() );

                    // now result should mirror what incoming was
                }
                else
                {
                    result = (IMgram)iter.next();
                }

                int res = m_outQueue.enqueueOrOffload(result, pubLimiter, null, checkRoomOnly);

                // The first non-zero enqueue result stops the loop and is returned; the remaining
                // batch messages are not enqueued.
                if (res != 0)
                {
                    return res;
                }
            }

            return 0;
        }

        // all other non-batch and atomic batch dispatches
        return m_outQueue.enqueueOrOffload(m, pubLimiter, null, checkRoomOnly);
    }

    /**
     * Assigns DB tracking and subject tracking numbers to the message,
     * or to each message of a batch, where they are not yet set.
     *
     * @param msg - The message to be saved
     */

    protected void setDbTracking(IMgram msg)
    {
        boolean needsDbTracking = false;
        boolean needsSubjectTracking = false;
        int trackingNumbersNeeded = 0;

        if (msg.getType() != 27)
        {
            needsDbTracking = !msg.getBrokerHandle().isDbTrackingSet();

            needsSubjectTracking = checkSubject(msg);

            trackingNumbersNeeded = incrementTrackingNumbersNeeded(
                    needsDbTracking, trackingNumbersNeeded,
                    needsSubjectTracking, msg
            );
            populateTrackingNumbers(
                    trackingNumbersNeeded, needsDbTracking,
                    msg, needsSubjectTracking
            );
        }
        else
        {
            Iterator iter = msg.getBatchHandle().getBatchIterator();
            IMgram subMgram = null;
            while (iter.hasNext())
            {
                // Reset per message so each sub-message allocates only its own block.
                trackingNumbersNeeded = 0;
                subMgram = (IMgram)iter.next();

                needsDbTracking = !subMgram.getBrokerHandle().isDbTrackingSet();

                needsSubjectTracking = checkSubject(subMgram);

                trackingNumbersNeeded = incrementTrackingNumbersNeeded(
                        needsDbTracking, trackingNumbersNeeded,
                        needsSubjectTracking, subMgram
                );

                populateTrackingNumbers(
                        trackingNumbersNeeded, needsDbTracking,
                        subMgram, needsSubjectTracking
                );
            }
        }
    }

    private boolean checkSubject(IMgram subMgram)
    {
        return subMgram.hasSubject() &&
               subMgram.getSubject().isMultiSubject() &&
               ! subMgram.getSubject().hasSubjectTracking();
    }

    /**
     * trackingNumbersNeeded gets incremented by one if needsDbTracking is asserted
     * trackingNumbersNeeded gets incremented by multiSubjectCount if needsSubjectTracking is asserted
     */
    private int incrementTrackingNumbersNeeded(
            boolean needsDbTracking,
            int trackingNumbersNeededParam,
            boolean needsSubjectTracking,
            IMgram msg
    )
    {
        // One number for DB tracking plus one per subject when subject tracking is missing. Both
        // missing with 3 subjects gives 4.
        int trackingNumbersNeeded = trackingNumbersNeededParam;

        if (needsDbTracking)
        {
            trackingNumbersNeeded++;
        }

        if (needsSubjectTracking)
        {
            trackingNumbersNeeded += msg.getSubject().getMultiSubjectCount();
        }

        return trackingNumbersNeeded;
    }

    /**
     * if trackingNumbersNeeded greater than zero, then
     *
     * logSeqNo is allocated a value from the log manager
     * needsDbTracking as asserted, results in the setting of the db tracking value
     * of subMgram
     * needsSubjectTracking as asserted, assignSubjectTrackingNumbers is called on subMgram
     */
    private long populateTrackingNumbers(
            int trackingNumbersNeeded,
            boolean needsDbTracking,
            IMgram subMgram,
            boolean needsSubjectTracking)
    {
        long logSeqNo = 0;

        if (trackingNumbersNeeded > 0)
        {
            // One block of n numbers is allocated per message. DB tracking and subject tracking
            // are both given the same masked starting value. When nothing is needed no number is
            // allocated and 0 is returned.
            logSeqNo = s_reg.getLogManager().allocMultipleSeqNos(trackingNumbersNeeded);

            if (needsDbTracking)
            {
                subMgram.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
            }

            if (needsSubjectTracking)
            {
                subMgram.getBrokerHandle().assignSubjectTrackingNumbers( logSeqNo & 0xffffffffffffL);
            }
        }

        return logSeqNo;
    }

    /**
     * Enqueues a message on the out queue with a priority push.
     * @param m the message to be enqueued
     * @param prio the priority of the message
     * @param pushPrio the priority to be assigned if the message is pushed back
     **/
    @Override
    public void sendPriorityPush(IMgram m, int prio, int pushPrio)
    {
        m_outQueue.enqueuePriorityPush(m, prio, pushPrio);
        informAgentSender();   // tell AgentSender we are ready to send data
    }

    /**
     * Enqueues a message directly on the out queue;
     * not allowed for a remote node client context.
     * @param mg the message to send
     */
    @Override
    public void sendThrough(IMgram mg)
    {
        if (m_isRemoteNode)
        {
            throw new EAssertFailure(m_delegator + ": sendThrough(IMgram) called for remote node CC");
        }

        // Drops the message without error when the delegator is not actively connected. The agent
        // sender is still informed.
        sendInternal(mg);
        informAgentSender();   // tell AgentSender we are ready to send data
    }

    private final void sendInternal(IMgram im)
    {
        synchronized (m_syncObj)
        {
            if (! m_delegator.isActivelyConnected())
            {
                return;
            }

            m_outQueue.enqueue(im);
        }
    }

    /**
     * Whether the current state allows messages to be offloaded.
     */
    @Override
    public boolean okToOffloadMessages()
    {
        // Reads the volatile state once so all comparisons use the same snapshot, without taking
        // m_syncObj.
        int state = m_state;

        // no Offload during UNREGISTERED, DISCONNECTED
        return  (state == 8) ||
                (state == 7) ||
                (state == 5) ||
                (state == 4);
    }

    private boolean okToRestoreOffloadedMessages()
    {
        int state = m_state;

        // Restoring offloaded messages is allowed only in states 8 and 5, a subset of the states
        // that allow offloading.
        return  (state == 8) ||
                (state == 5);
    }

    /**
     * Determine if we are ok to unregister. Checks that we are in the
     * disconnected state, that we have no pending transactions,
     * no messages pending expiration and no remaining subscriptions.
     *
     * If we are ok to unregister, it also restores queue messages left in the outQueue and
     * sends a disconnectClient() notification to the queue proc.
     *
     * If we are not ok to unregister, it leaves the queue proc untouched
     *
     * @return true if we are ok to unregister, false if not
     */
    @Override
    public boolean okToUnregister()
    {
        boolean okToUnreg = false;

        synchronized (m_syncObj)
        {
            // The check and the restore/disconnect run under one lock, so the state cannot change
            // between them. With no queue proc the result can still be true, but nothing is
            // restored or disconnected.
            okToUnreg = ((m_state == 0) &&
                         m_subscriptions.isEmpty() &&
                         ( // can't unregister if we're pending mgram expiration
                          m_expiredMsgsPendingCount == 0) && ! s_txnmgr.isParticipantOfTxn(m_id));
            if (okToUnreg && s_reg.getQueueProc() != null)
            {
                if (DEBUG) debug("-------> About to Unregister; Restoring pending queue messages " + m_delegator);
                m_outQueue.restorePendingQmsgs();

                s_reg.getQueueProc().disconnectClient(m_id);
            }
        }

        return okToUnreg;
    }

    /**
     * Release blocked publishers only if the client context
     * has no subscriptions.
     */
    @Override
    public void releasePublishersBlockedOnDbSpace()
    {
        boolean releasePublishers = false;

        synchronized (m_syncObj)
        {
            if (m_subscriptions.isEmpty())
            {
                releasePublishers = true;
                m_outQueue.dbSpaceReleaseBlockedPublishers();
            }

        }

        // The database release runs after m_syncObj is released, so the broker database call is
        // made without this context's lock held.
        if (releasePublishers)
        {
            s_reg.getBrokerDatabase().releaseClientBlockedOnDbSpace(m_delegator);
        }
    }
}
