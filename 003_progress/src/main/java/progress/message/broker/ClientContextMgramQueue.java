/*
 * Holds every queue of outgoing messages for one client context, along with the limiters that
 * bound each queue. The queues are an out queue drained through a sender queue, a wait queue of
 * delayed messages, lists of guaranteed and queue messages still pending, pending-reconnect guars,
 * and group exactly-once sends parked until released. Enqueue paths first try to free room by
 * purging expired or discardable messages. They then check the limiters, record pending entries,
 * and notifyAll on the client context's sync object, which is the monitor that dequeueWait blocks
 * on. Each limiter reports a minimum enqueue priority through its quencher, and the highest of
 * these is pushed to registered publish limiters to throttle publishers. Separate lists track
 * publishers held for db space, flow-to-disk and init restore, and the release paths consult those
 * lists before lowering a publisher's priority.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.util.LongHashTable;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ExpirationPriorityQueue;
import progress.message.zclient.FastVector;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IQuencher;
import progress.message.zclient.ITimeOnBufferTracker;
import progress.message.zclient.Label;
import progress.message.zclient.OutQueue;
import progress.message.zclient.PrioQueueLimiter;
import progress.message.zclient.SessionConfig;

/**
 * Handle all message queue related operations for ClientContext.
 */

public final class ClientContextMgramQueue extends DebugObject
{

    /**
     * Listeners waiting for the next change of m_minEnqueuePriority. calcMinEnqueuePriority
     * notifies each one and then removes it, so a registration is good for exactly one change.
     */
    private Vector m_minEnqueuePrioListeners = null ;
    /**
     * Lock held by calcMinEnqueuePriority while it writes m_minEnqueuePriority and drains the
     * listener list. It is exposed through getMinEnqueuePriorityListenerLock.
     */
    private Object m_minEnqueuePrioListener_Lock = null ;

    /**
     * Shared by every instance and volatile, so a value set by setMsgSaver is visible to
     * constructors on other threads. The constructor passes whatever value is present at that
     * moment to its OffloadedPubSubQueue.
     */
    private static volatile MsgSaver s_msgSaver;

    /**
     * Owning client context. Its sync object is the monitor that every enqueue, dequeue and
     * priority change here notifies. setCC can replace it.
     */
    private IClientContext m_cc;

    // Ignore msgs with lower than this priority.
    private int m_minDequeuePriority = 0;

    // Fast priority queue of outgoing messages awaiting dequeue
    private OutQueue m_outpq = new OutQueue(13);

    // Delayed outgoing messages waiting to be released to the out queue.
    private ExpirationPriorityQueue m_waitpq = new ExpirationPriorityQueue(13);

    // Messages pending as guar (m_pendingGuars) or QMsg (m_pendingQmsgs).
    private volatile IndexedList m_pendingGuars = new IndexedList();

    /**
     * The same list object is handed to m_senderQueue at construction. Whenever this field is
     * swapped for a new list, restorePendingQmsgs is called on the sender queue so both keep
     * referring to one list.
     */
    private volatile IndexedList m_pendingQmsgs = new IndexedList();
    /**
     * Messages already offloaded to disk. enqueue looks here by priority and sender ID to decide
     * whether a new message must follow them to disk.
     */
    private volatile OffloadedPubSubQueue m_offloadedPubSubQueue = null;

    /**
     * Guaranteed messages held for a reconnect, keyed by tracking number as a Long. Iteration
     * therefore runs in ascending tracking order, and the total size is bounded by
     * m_reconnectLimiter.
     */
    private volatile TreeMap m_pendingReconnectGuars = new TreeMap();

    /**
     * Given to m_senderQueue at construction. For out-queue enqueues this class adds sizes to it
     * itself only for parked group sends.
     */
    private PrioQueueLimiter m_outLimiter;
    /**
     * enqueue adds each delayed message's size here. releaseWaitQueueToPRQ subtracts sizes one
     * message at a time, and dumpWaitQueue, clearWaitQueue and releaseWaitQueue reset it in one
     * step.
     */
    private PrioQueueLimiter m_waitLimiter;
    /**
     * Tracks the total limiter size of m_pendingGuars. setGuarMsgPending adds to it, the removal
     * paths subtract from it, and newPendingGuarsList resets it.
     */
    private PrioQueueLimiter m_guarLimiter;
    /**
     * Tracks the total size of m_pendingQmsgs. It is built from the guar queue configuration, so
     * it has the same limits as m_guarLimiter.
     */
    private PrioQueueLimiter m_qmsgLimiter;
    /**
     * Bounds m_pendingReconnectGuars. Its norm, reserved and high limits are the sums of the guar
     * and wait limits.
     */
    private PrioQueueLimiter m_reconnectLimiter;

    /**
     * Non-null only when slow-subscriber monitoring is enabled and the context is a JMS
     * subscriber. When present, listeners created from it are attached to the out and guar
     * limiters.
     */
    private final SubscriberTimeOnBufferTracker m_timeOnBufferTracker;

    // Buffer only for delivery to an outQueue (no waitQ, guarQ, etc)
    public MgramSenderQueue m_senderQueue;

    // Min priority that passes the out limiter
    private int m_outMinEnqueuePriority = 0;

    // Min priority that passes the wait limiter
    private int m_waitMinEnqueuePriority = 0;

    // Min priority that passes the Guar limiter
    private int m_guarMinEnqueuePriority = 0;

    // Min priority that passes the Qmsg limiter
    private int m_qmsgMinEnqueuePriority = 0;

    // Highest of the out, wait, guar and qmsg min enqueue priorities.
    private int m_minEnqueuePriority = 0;

    // true if have discardable messages
    private boolean m_hasDiscardables = false;

    /**
     * enqueue sets this to true whenever a discardable message is accepted. makeRoomForNewMessage
     * tries to delete discardables only while it is true.
     */
    void setHasDiscardables(boolean hasDiscardables)
    {
        m_hasDiscardables = hasDiscardables;
    }

    boolean hasDiscardables()
    {
        return m_hasDiscardables;
    }

    // true if have expirables
    private boolean m_hasExpirables = false;

    /**
     * enqueue sets this for messages with a time-to-expire, or for messages the precheck selects.
     * makeRoomForNewMessage runs its expiry purge only while it is true.
     */
    void setHasExpirables(boolean hasExpirables)
    {
        m_hasExpirables = hasExpirables;
    }

    boolean hasExpirables()
    {
        return m_hasExpirables;
    }

    // true if have batched messages
    private boolean m_hasBatched = false;

    /**
     * Set whenever a type 27 message, which the code handles as a batch, is enqueued or made
     * pending. The count methods expand batches into member counts only while this is true.
     */
    void setHasBatched(boolean hasBatched)
    {
        m_hasBatched = hasBatched;
    }

    boolean hasBatched()
    {
        return m_hasBatched;
    }

    // Notify Limiter
    private PublishLimiterNotify m_notifyLimiter;

    // Expired messages removed from the queues to make room for new ones.
    private Vector m_expiredMsgs;

    /**
     * Returns the live Vector, not a copy. makeRoomForNewMessage appends purged expired messages
     * to it, and nothing in this class empties it.
     */
    Vector getExpiredMsgs()
    {
        return m_expiredMsgs;
    }

    // Publishers having contributed to something saved in this client context
    private FastVector m_publishLimiters = new FastVector();

    /**
     * Publishers held because db space ran out. Broadcast priority changes skip them, leaving the
     * priority their hold gave them.
     */
    private FastVector m_dbSpacePublishLimiters = new FastVector();
    /**
     * Publishers held for flow-to-disk. Broadcast priority changes skip them too.
     */
    private FastVector m_flowToDiskPublishLimiters = new FastVector();
    /**
     * Publishers held until init restore completes. calcMinEnqueuePriority and
     * informStoppedPublishers skip them as well.
     */
    private FastVector m_initRestorePublishLimiters = new FastVector();

    // wakes up and stops dequeueWait()
    private boolean m_breakDequeueWait;

    // Optional expiration precheck applied to outgoing and pending messages.
    private IExpirePrecheck m_precheck = null;

    // Group sends not placed in the sender queue until released
    private IndexedList m_unflushedXOGroupSends;
    /**
     * Released group sends whose outcome is still open, keyed by recipient tracking. Created on
     * first use and set back to null by resetInDoubtXOGroupSends.
     */
    private IndexedList m_inDoubtXOGroupSends;
    /**
     * Maps the tracking number of a pending guar to the group subscription it came through, so
     * freeing the message can clear the group's record too.
     */
    private volatile LongHashTable m_msgsFromGroupSubscription = new LongHashTable();
    /**
     * Set from bit 0x40 of debugFlags in the constructor.
     */
    private boolean DEBUG1;

    /**
     * Limiter builder callback that logs a warning whenever the builder reports replacing one of
     * the four sizes. The warning names the configured parameter and gives both the old and the
     * new value.
     */
    static class BuilderCallback implements PrioQueueLimiter.Builder.Callback
    {
        private Config.MgramQueueConfig cfg;

        BuilderCallback(Config.MgramQueueConfig cfg)
        {
            this.cfg = cfg;
        }

        /**
         * {0} is the parameter's display name, {1} the configured value and {2} the value actually
         * used.
         */
        private static final String WARNING_PATTERN = "Inconsistency detected in the broker " +
                "tuning parameters: {0} = {1}.  Using {2}.";

        /**
         * Each of the four callbacks maps one builder size to the display name of the
         * configuration parameter it came from.
         */
        public void normLimitChanged(int old, int current)
        {
            logWarning(cfg.SIZE_METADATA.DISPLAY_NAME, old, current);
        }

        public void reservedChanged(int old, int current)
        {
            logWarning(cfg.MIN_SIZE_METADATA.DISPLAY_NAME, old, current);
        }

        public void highLimitChanged(int old, int current)
        {
            logWarning(cfg.PRIORITY_SIZE_METADATA.DISPLAY_NAME, old, current);
        }

        public void restartThresholdChanged(int old, int current)
        {
            logWarning(cfg.RESTART_THRESHOLD_METADATA.DISPLAY_NAME, old, current);
        }

        private void logWarning(String name, int old, int current)
        {
            // The ints are boxed because MessageFormat.format takes an Object array. For example,
            // a change from 0 to 64 logs the display name followed by 0 and then 64.
            Object[] args = { name, new Integer(old), new Integer(current) };
            String msg = MessageFormat.format(WARNING_PATTERN, args);
            SessionConfig.logMessage(msg, SessionConfig.getLevelWarning());
        }
    }

    /**
     * Identify the MsgSaver used by the offloaded pub/sub queues.
     *
     * @param saver MsgSaver to use
     */
    static void setMsgSaver(MsgSaver saver)
    {
        // Only instances constructed after this call see the new saver, because the constructor
        // reads the field once.
        s_msgSaver = saver;
    }

    /**
     * Create a new limiter builder configured with the sizes
     * specified by the given configuration.
     */
    static PrioQueueLimiter.Builder newBuilder(Config.MgramQueueConfig cfg)
    {
        PrioQueueLimiter.Builder result = new PrioQueueLimiter.Builder(new BuilderCallback(cfg));
        // The setters return the builder, so the four configured sizes chain in one statement. Any
        // adjustment the builder makes is reported through the BuilderCallback.
        result.normLimit(cfg.SIZE).reserved(cfg.MIN_SIZE).highLimit(cfg.PRIORITY_SIZE).restartThreshold(cfg.RESTART_THRESHOLD);
        return result;
    }

    /**
     * Build one of these subobject for each ClientConnection object.
     */
    ClientContextMgramQueue(IClientContext cc)
    {
        super("ClientContextMgramQueue");
        m_cc = cc;
        // DEBUG1 enables the extra debug output selected by bit 0x40.
        DEBUG1 = ((debugFlags & 0x40) > 0);
        debugName("ClientContextMgramQueue "+m_cc);

        // Created before any limiter is built, because every limiter's quencher leads into
        // calcMinEnqueuePriority, which locks and reads these two fields.
        m_minEnqueuePrioListeners = new Vector();
        m_minEnqueuePrioListener_Lock = new Object();
        // The time-on-buffer tracker exists only for JMS subscribers while slow-subscriber
        // monitoring is on. Everything below tolerates it being null.
        if (SlowSubscriberMonitor.isEnabled() && cc.isJMSSubscriber())
        {
            m_timeOnBufferTracker = new SubscriberTimeOnBufferTracker(m_cc);
        }
        else
        {
            m_timeOnBufferTracker = null;
        }

        // Out limiter for the outgoing queue.
        PrioQueueLimiter.Builder outBuilder = newBuilder(Config.OUTPUT_QUEUE);
        // The quencher routes this limiter's minimum priority into m_outMinEnqueuePriority. A
        // time-on-buffer listener is attached only when a tracker exists.
        m_outLimiter = outBuilder.build(new IQuencher()
        {
            public void setMinEnqueuePriority(int prio)
            {
                setOutMinEnqueuePriority(prio);
            }
        }, m_timeOnBufferTracker == null ? null : m_timeOnBufferTracker.createListener());

        // Wait limiter for delayed msgs.
        PrioQueueLimiter.Builder waitBuilder = newBuilder(Config.WAIT_QUEUE);
        // The wait, guar and reconnect limiters use the out queue's restart threshold instead of
        // their own configured one.
        waitBuilder.restartThreshold(outBuilder.getRestartThreshold());
        m_waitLimiter = waitBuilder.build(new IQuencher()
        {
            public void setMinEnqueuePriority(int prio)
            {
                setWaitMinEnqueuePriority(prio);
            }
        });

        // The guar builder is kept because the reconnect and qmsg limiters are derived from it
        // below.
        PrioQueueLimiter.Builder guarBuilder = newBuilder(Config.GUAR_QUEUE);
        guarBuilder.restartThreshold(outBuilder.getRestartThreshold());

        // Guar Limiter is used to limit pending guar msgs.
        m_guarLimiter = guarBuilder.build(
                        new IQuencher(){
                            public void setMinEnqueuePriority(int prio)
                            {
                                setGuarMinEnqueuePriority(prio);
                            }
                        }, m_timeOnBufferTracker == null ? null : m_timeOnBufferTracker.createListener());


        // The reconnect limiter has no configuration of its own. For example, guar norm 100 and
        // wait norm 50 give norm 150, and the reserved and high limits are summed the same way.
        // The builder is created without a callback, so its adjustments are not logged.
        PrioQueueLimiter.Builder builder2 =
            new PrioQueueLimiter.Builder();
        builder2.normLimit(guarBuilder.getNormLimit() + waitBuilder.getNormLimit());
        builder2.reserved(guarBuilder.getReserved() + waitBuilder.getReserved());
        builder2.highLimit(guarBuilder.getHighLimit() + waitBuilder.getHighLimit());
        builder2.restartThreshold(guarBuilder.getRestartThreshold());

        m_reconnectLimiter =
            builder2.build(
                        new IQuencher(){
                            // This quencher writes the guar minimum priority, so pressure from
                            // reconnects shows up in the same field the guar limiter uses.
                            public void setMinEnqueuePriority(int prio)
                            {
                                setGuarMinEnqueuePriority(prio);
                            }
                        });

        // QMsg Limiter used to limit pending qmsgs.
        m_qmsgLimiter = guarBuilder.build(
                        new IQuencher(){
                            // guarBuilder is built a second time here, so the qmsg limiter gets
                            // the guar sizes and threshold but reports into its own qmsg priority
                            // field.
                            public void setMinEnqueuePriority(int prio)
                            {
                                setQmsgMinEnqueuePriority(prio);
                            }
                        });

        // The sender queue shares the out queue, out limiter, pending qmsg list and qmsg limiter
        // with this object, so changes made on either side affect the same structures.
        m_senderQueue = new MgramSenderQueue(
                                             m_outpq,
                                             m_outLimiter,
                                             m_pendingQmsgs,
                                             m_qmsgLimiter,
                                             Config.ROUTING_NODE_NAME,
                                             m_cc);

        m_expiredMsgs = new Vector();
        // Uses whatever s_msgSaver holds at this moment, which may still be null if setMsgSaver
        // has not been called.
        m_offloadedPubSubQueue = new OffloadedPubSubQueue(m_cc, s_msgSaver);
    }

    void setCC(IClientContext cc)
    {
        // The new context is pushed to the sender queue and the offloaded queue so all three refer
        // to the same context.
        m_cc = cc;
        if (m_senderQueue != null)
        {
            m_senderQueue.setCC(m_cc);
        }
        if (m_offloadedPubSubQueue != null)
        {
            m_offloadedPubSubQueue.setCC(m_cc);
        }
    }

    void setExpirePrecheck(IExpirePrecheck precheck)
    {
        // The same precheck is installed in the sender queue and the wait queue. clearWaitQueue
        // copies it onto any replacement wait queue.
        m_precheck = precheck;
        m_senderQueue.setExpirePrecheck(m_precheck);
        m_waitpq.setExpirePrecheck(m_precheck);
    }

    /**
     * Enqueue msg to m_outpq, or report that it must be offloaded.
     *
     * @param m IMgram msg to enqueue if there's room
     * @param pubLimiter PublishLimiter requester if no room.
     * @param opts send options, may be null
     * @param checkRoomOnly iff true check for room only
     * @return 4 iff the msg must be offloaded
     */
    int enqueueOrOffload(IMgram m, PublishLimiter pubLimiter, Label opts, boolean checkRoomOnly) throws EDuplicateKey
    {
        // With offloadIfNoRoom true, the result is OFFLOADED whenever the sender already has
        // offloaded messages or flow-to-disk applies and there is no room. With checkRoomOnly
        // true, nothing is enqueued at all.
        return enqueue(m_outpq, m_outLimiter, m, pubLimiter, opts, true, checkRoomOnly, null);
    }

    void enqueue(IMgram m, PublishLimiter pubLimiter) throws EDuplicateKey
    {
        enqueue(m, pubLimiter, null);
    }

    void enqueue(IMgram m, PublishLimiter pubLimiter, Label opts) throws EDuplicateKey
    {
        try
        {
            // Runs with offload and the room-only check both off. An
            // ArrayIndexOutOfBoundsException is logged together with the message priority and
            // swallowed, while EDuplicateKey still reaches the caller.
            enqueue(m_outpq, m_outLimiter, m, pubLimiter, opts, false, false, null);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR063") + m.getPriority(), e, Config.SEVERE);
        }
    }

    void enqueuePriorityPush(IMgram m, int priority, int pushPrio)
    {
        // Passes both priorities straight to the sender queue, skipping the limiter checks and
        // pending bookkeeping.
        m_senderQueue.enqueuePriorityPush(m, priority, pushPrio);
    }

    void enqueueForward(IMgram msg, PublishLimiter pubLimiter)
    {
        try
        {
            // Same path as enqueue without options, except that a duplicate tracking number is
            // logged as a warning instead of thrown.
            enqueue(m_outpq, m_outLimiter, msg, pubLimiter, null, false, false, null);
        }
        catch (EDuplicateKey edk)
        {
            BrokerComponent.getComponentContext().logMessage(edk, Config.WARNING);
        }
    }

    /**
     * Enqueue directly to the sender queue without limiter checks.
     */
    void enqueue(IMgram mg)
    {
        // Skips makeRoomForNewMessage, every limiter room check and all pending bookkeeping. Only
        // the sender queue sees the message.
        int prio = mg.getPriority();
        try
        {
            m_senderQueue.enqueue(mg, prio);
            // Wakes any thread blocked in dequeueWait so it can pick up the new message.
            synchronized (m_cc.getSyncObj())
            {
                m_cc.getSyncObj().notifyAll();
            }
        }
        catch (EMgramFormatError mfe)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR063") + mg.getPriority(), mfe, Config.SEVERE);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR064") + mg.getPriority(), e, Config.SEVERE);
        }
    }

    /**
     * Enqueue msg on m_waitpq, or report that it must be offloaded.
     *
     * @param mgram IMgram msg to enqueue if there's room
     * @param pubLimiter PublishLimiter requester if no room.
     * @param opts send options, may be null
     * @param checkRoomOnly iff true check for room only
     * @return 4 iff the msg must be offloaded
     */
    int enqueueWaitOrOffload(IMgram mgram, PublishLimiter pubLimiter, Label opts,
                             boolean checkRoomOnly) throws EDuplicateKey
    {
        // Same contract as enqueueOrOffload, except the wait queue and the wait limiter decide
        // whether there is room.
        return enqueue(m_waitpq, m_waitLimiter, mgram, pubLimiter, opts, true, checkRoomOnly, null);
    }

    /**
     * Enqueue msg on m_waitpq.
     *
     * @param m IMgram msg to enqueue if there's room
     * @param pubLimiter PublishLimiter requester if no room.
     */
    void enqueueWait(IMgram m, PublishLimiter pubLimiter) throws EDuplicateKey
    {
        // Delayed messages do not become pending here; releaseWaitQueue makes them pending when it
        // moves them to the sender queue.
        enqueue(m_waitpq, m_waitLimiter, m, pubLimiter, null, false, false, null);
    }

    /**
     * Enqueue a restored msg, marking it pending if guaranteed.
     *
     * @param m message being restored
     */
    void enqueueRestored(IMgram m) throws EDuplicateKey
    {
        // Pending bookkeeping comes before queueing. A duplicate tracking number throws
        // EDuplicateKey out of this method before anything reaches the sender queue.
        if (m.getType() != 27)
        {
            if (m.isGuarenteed())
            {
                setGuarMsgPending(m);
            }
        }
        else
        {
            // Type 27 messages go through the batch rules, which may register each member
            // separately.
            setBatchGuarMsgPending(m);
        }

        try
        {
            // A restored message bypasses the limiter room checks and makeRoomForNewMessage
            // entirely.
            m_senderQueue.enqueue(m, m.getPriority());
            synchronized (m_cc.getSyncObj())
            {
                m_cc.getSyncObj().notifyAll();
            }
        }
        catch (EMgramFormatError mfe)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR063") + m.getPriority(), mfe, Config.SEVERE);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR065") + m.getPriority(), e, Config.SEVERE);
            // After this failure the pending guar entry added above is removed from m_pendingGuars
            // and from the group map, so the message does not stay pending without being queued.
            if (m.isGuarenteed())
            {
                m_pendingGuars.remove(m.getGuarenteedTrackingNum());
                removeGroupSubGuarPending(m.getGuarenteedTrackingNum());
            }
        }
    }

    /**
     * Enqueue msg to given outgoing priority queue.
     *
     * @param q Queue to place msg (m_waitpq or m_outpq)
     * @param limiter PrioQueueLimiter associated with the given queue
     * @param m IMgram msg to enqueue if there's room
     * @param pubLimiter PublishLimiter requester if no room.
     * @param offloadIfNoRoom iff true and flow-to-disk enabled, offload if no room.
     * @param checkRoomOnly iff true check for room only
     * @return 4 iff offloaded, 5 iff no room, else 0
     */
    private int enqueue(PriorityQueue q, PrioQueueLimiter limiter, IMgram m, PublishLimiter pubLimiter,
                        Label opts, boolean offloadIfNoRoom, boolean checkRoomOnly,
                        GroupMsgAllocationEvt xoGroupSend) throws EDuplicateKey
    {
        // Every limiter counts getLimiterSize units, so this is the amount checked and charged
        // below.
        int prio = m.getPriority();
        int length = m.getLimiterSize();
        // Attempt to make room for message, except on the event post processor thread.
        if (!AgentRegistrar.getAgentRegistrar().getLogManager().isEventPostProcessorThread(Thread.currentThread()))
        {
            // Room making is skipped when the current thread is the log manager's event
            // post-processor thread.
            makeRoomForNewMessage(m, q, limiter, length);
        }
        boolean nonStopMessage = (opts != null && opts.isNonStop());

        // only consider flowToDisk if the mgram is not nonStop
        boolean offloadable = !nonStopMessage && (!m.isDiscardable() ||
                             (Config.FLOW_TO_DISK_DISCARDABLE && m.isDiscardable()));
        // offloadable is false for non-stop sends. Otherwise a discardable message counts as
        // offloadable only when FLOW_TO_DISK_DISCARDABLE is set, while any non-discardable message
        // always does.
        boolean subscriberUsesFlowToDisk = m_cc.useFlowToDisk();

        // If msgs from this sender are already offloaded, offload this one too.
        if (offloadIfNoRoom &&
             offloadable &&
             !getOffloadedPubSubQueue().isEmpty(m.getPriority(), m.getBrokerHandle().getSenderID()))
        {
            // Once any message from this sender at this priority is on disk, later ones go there
            // too, even if memory has room. This keeps the sender's messages in order.
            return IClientContext.OFFLOADED;
        }

        // Handle no room to enqueue here for cached msgs.
        if ((offloadIfNoRoom && offloadable && subscriberUsesFlowToDisk) || checkRoomOnly)
        {
            // Room is checked here only for a room-only query, or when offload is allowed and the
            // subscriber uses flow-to-disk. Otherwise only discardables get a room check, further
            // down.
            boolean noRoom = false;
            // For the out queue, hasRoomForMgram also requires guar room for guaranteed messages.
            // The wait queue path checks only the wait limiter.
            if (q == m_outpq)
            {
                if (!hasRoomForMgram(m, m.getLimiterSize()))
                {
                    noRoom = true;
                }
            }
            else
            {
                if (!hasRoomInWaitQueue(m))
                {
                    noRoom = true;
                }
            }
            if (noRoom)
            {
                // With no room, OFFLOADED is returned when offload applies. A room-only query that
                // cannot offload gets MEMORY_FULL instead.
                if (offloadIfNoRoom && offloadable && subscriberUsesFlowToDisk)
                {
                    return IClientContext.OFFLOADED;
                }
                else
                {
                    return IClientContext.MEMORY_FULL;
                }
            }
            // A room-only query that found room stops here with ACCEPTED, without touching any
            // queue or flag.
            if (checkRoomOnly)
            {
                return IClientContext.ACCEPTED;
            }
        }

        // Handle no room to enqueue here for discardable msgs.
        if (checkDiscardable(m))
        {
            // A discardable pub/sub or type 25 message that still lacks room after
            // makeRoomForNewMessage is not enqueued, but ACCEPTED is returned anyway.
            if (!limiter.hasRoom(length, prio))
            {
                return IClientContext.ACCEPTED;
            }

            // Recorded only after room was confirmed, so later calls to makeRoomForNewMessage know
            // there may be discardables to delete.
            setHasDiscardables(true);
        }

        // note expirable msgs
        if (!m.getNoOutqueueExpire())
        {
            // A message flagged with getNoOutqueueExpire never turns on the expiry purge, whatever
            // its time-to-expire or precheck result.
            if (m.isTTE())
            {
                setHasExpirables(true);
            }
            else if (m_precheck != null && m_precheck.isPrecheckCandidate(m))
            {
                setHasExpirables(true);
            }
        }
        // note batched msgs
        if (m.getType() == 27)
        {
            setHasBatched(true);
        }

        // Only out-queue messages become pending here. Guaranteed queue messages are not added to
        // m_pendingGuars by this path.
        if (q == m_outpq)
        {
            if (m.getType() != 27)
            {
                if (m.isGuarenteed() && !m.isQueueMessage())
                {
                    setGuarMsgPending(m);
                }
            }
            else
            {
                setBatchGuarMsgPending(m);
            }
        }

        try
        {
            // A group exactly-once send is parked in the unflushed list and charged to the out
            // limiter instead of being queued. releaseXOnceGroupMessage queues it later.
            if (xoGroupSend != null)
            {
                addUnflushedXOGroupSend(m, xoGroupSend);
            }
            else if (q == m_outpq)
            {
                m_senderQueue.enqueue(m, prio);
            }
            else
            {
                // For the wait queue this method charges the limiter itself, and only after the
                // enqueue succeeded.
                q.enqueue(m, prio, true);
                limiter.add(length, prio);
            }
        }
        catch (EMgramFormatError mfe)
        {
            // A format error is logged, and the method carries on to the publisher checks and
            // returns ACCEPTED.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR063") + m.getPriority(), mfe, Config.SEVERE);
        }

        // The publisher is registered for throttling only when all of these hold: some limiter has
        // raised the minimum, the message is not discardable, and flow-to-disk is not absorbing
        // the overflow. In addition, the subscriber must be started or restoring after broker
        // start, or the message must be a non-guaranteed one with options, or the target must be
        // the wait queue.
        if (m_minEnqueuePriority > 0 &&
            !checkDiscardable(m) &&
             pubLimiter != null &&
             (!subscriberUsesFlowToDisk || !offloadIfNoRoom) &&
             (m_cc.getState() == IClientContext.STARTED ||
              m_cc.getState() == IClientContext.RESTORING_BROKER_STARTED ||
              (opts != null && !m.isGuarenteed()) ||
              q == m_waitpq))
        {
            // A new publisher is added and told the current minimum, unless a db space or
            // flow-to-disk hold already set its priority. A publisher that is already registered
            // has the minimum reinstated instead.
            if (m_publishLimiters.indexOf(pubLimiter, 0) == -1)
            {
                publimiterAddSubscriberCheckingLimiters(pubLimiter);
            }
            else
            {
                if (DEBUG) debug("Subscriber " + m_cc + " re-instating min enqueue priority " + m_minEnqueuePriority +
                                 ", publimiter = " + pubLimiter.toString());
                pubLimiter.reinstateMinPublishPriority(m_cc, m_minEnqueuePriority);
            }
        }

        // Wakes waiters even when nothing was queued, for example after a parked group send.
        synchronized (m_cc.getSyncObj())
        {
            m_cc.getSyncObj().notifyAll();
        }

        return IClientContext.ACCEPTED;
    }

    /**
     * Discardability counts only for pub/sub and type 25 messages. Any other discardable message
     * follows the normal room and offload rules.
     */
    private final boolean checkDiscardable(IMgram m)
    {
        return m.isDiscardable() && (m.isPubSub() || (m.getType() == 25));
    }

    public boolean hasRoomForPendingGuar(IMgram msg)
    {
        // Checked against the guar limiter alone, at the message's own priority.
        return m_guarLimiter.hasRoom(msg.getLimiterSize(), msg.getPriority());
    }

    public boolean hasRoomForForward(IMgram msg)
    {
        // Checks only the out limiter, without the guar check that hasRoomForMgram adds.
        return m_outLimiter.hasRoom(msg.getLimiterSize(), msg.getPriority());
    }

    /**
     * Remove expired or discardable messages from the given
     * priority queue to make room for a new message.
     *
     * @param newMgram  specified IMgram that is about to be added
     */

    private void makeRoomForNewMessage(IMgram newMgram, PriorityQueue priorityQueue, PrioQueueLimiter queueLimiter, int length)
    {
        int prio = newMgram.getPriority();
        boolean outQueueIsFull = false;
        boolean waitQueueIsFull = false;
        boolean guarQueueIsFull = false;
        // A guaranteed queue message needs qmsg room rather than guar room, so this decides which
        // pending limiter applies below.
        boolean deliverAsQueueMessage = newMgram.isQueueMessage();

        // Check for room.
        if (priorityQueue == m_outpq)
        {
            // Only the limiter of the targeted queue is consulted. A message headed for the wait
            // queue never looks at the guar or qmsg limits.
            outQueueIsFull = !queueLimiter.hasRoom(length, prio);
        }
        else if (priorityQueue == m_waitpq)
        {
            waitQueueIsFull = !queueLimiter.hasRoom(length, prio);
        }

        if (priorityQueue == m_outpq)
        {
            // A guaranteed out-queue message also needs pending space, and running out of it can
            // trigger the expiry purge.
            if (newMgram.isGuarenteed())
            {
                if (deliverAsQueueMessage)
                {
                    guarQueueIsFull = !m_qmsgLimiter.hasRoom(length, prio);
                }
                else
                {
                    guarQueueIsFull = !m_guarLimiter.hasRoom(length, prio);
                }
            }
        }
        // remove expired messages from main queue and wait queue
        if (hasExpirables() &&
            (outQueueIsFull ||
             waitQueueIsFull ||
             guarQueueIsFull) &&
            !m_cc.isQueueReceiver() &&
            !m_cc.isQueueBrowser())
        {
            // The purge runs only when an expirable message has been seen, some relevant limit is
            // full, and the subscriber is neither a queue receiver nor a queue browser.
            Vector expMsgs = null;
            // enqueued message goes to the out queue
            if (priorityQueue == m_outpq)
            {
                // For the out queue, clearExpiredMsgs also sweeps both pending lists and frees
                // their limiter space, which can relieve a full guar or qmsg limit as well.
                expMsgs = clearExpiredMsgs();
            }
            // enqueued message is delayed
            else if (priorityQueue == m_waitpq)
            {
                // The wait queue collects its own expired messages and is given m_waitLimiter.
                expMsgs = ((ExpirationPriorityQueue)priorityQueue).getExpiredMsgs(m_waitLimiter);
            }

            if (expMsgs != null)
            {
                // The context is told how many expired messages were added. They are then copied
                // into m_expiredMsgs and the temporary Vector is emptied.
                m_cc.updateExpiredMsgsPending(expMsgs.size());
                // add expired msgs to the expired msg Vector
                for (int i = 0; i < expMsgs.size(); i++)
                {
                    m_expiredMsgs.addElement(expMsgs.elementAt(i));
                }
                expMsgs.removeAllElements();
            }

        } // end if expirable msgs exist

        // Room is evaluated again after the purge, because freed space may now be enough.
        // waitQueueIsFull is not recomputed since only the out queue branch below deletes
        // discardables.
        if (priorityQueue == m_outpq)
        {
            outQueueIsFull = !queueLimiter.hasRoom(length, prio);
        }
        if (priorityQueue == m_outpq)
        {
            if (newMgram.isGuarenteed())
            {
                if (deliverAsQueueMessage)
                {
                    guarQueueIsFull = !m_qmsgLimiter.hasRoom(length, prio);
                }
                else
                {
                    guarQueueIsFull = !m_guarLimiter.hasRoom(length, prio);
                }
            }
        }

        // remove discardable messages from the main queue iff:
        //    1. outgoing msg queue is full
        //    2. there are one or more discardable msgs in the out queue
        //    3. discardable msgs don't flow to disk
        //    4. if guar queue is full, the current message is discardable
        if (outQueueIsFull &&
            hasDiscardables() &&
            !Config.FLOW_TO_DISK_DISCARDABLE &&
            (newMgram.isDiscardable() || !guarQueueIsFull))
        {
            // The cast relies on the out queue being an ExpirationPriorityQueue. This branch needs
            // outQueueIsFull, which can only be true when the target is m_outpq.
            ExpirationPriorityQueue expQueue = (ExpirationPriorityQueue)priorityQueue;

            expQueue.deleteDiscardables(newMgram, queueLimiter);
        }
    }

    /**
     * Remove pending guar msg
     *
     * @param tracking the guarenteedTracking id of the msg
     */
    IMgram removePendingGuar(long tracking)
    {
        // Returns null and changes nothing when the tracking number is not pending.
        ListNode n = m_pendingGuars.remove(tracking);

        if (n == null)
        {
            return null;
        }

        // Only a successful removal counts as subscriber activity.
        updateActivity();

        IMgram m = (IMgram) n.obj;
        // A negative add releases the message's limiter size at its own priority.
        m_guarLimiter.add(-m.getLimiterSize(), m.getPriority());
        synchronized (m_cc.getSyncObj())
        {
            m_cc.getSyncObj().notifyAll();
        }
        // Group subscription members wake their group's restore threads whenever pending space is
        // freed.
        notifyGroupThreads();

        return m;
    }

    /**
     * Get pending guar msg
     *
     * @param tracking the guarenteedTracking id of the msg
     */
    IMgram getPendingGuar(long tracking)
    {
        // Lookup only: the entry stays pending and the limiter is unchanged.
        return (IMgram) m_pendingGuars.get(tracking);
    }

    /**
     * Get list of all pending guars
     *
     */
    IndexedList getPendingGuars()
    {
        // Returns the live list. newPendingGuarsList replaces the field, so a caller holding the
        // old reference then holds a detached list.
        return m_pendingGuars;
    }

    OffloadedPubSubQueue getOffloadedPubSubQueue()
    {
        return m_offloadedPubSubQueue;
    }

    /**
     * Remove pending qmsg
     *
     * @param tracking the guarenteedTracking id of the qmsg
     */
    IMgram removePendingQmsg(long tracking)
    {
        // Unlike removePendingGuar, this neither records activity nor wakes group threads.
        ListNode n = m_pendingQmsgs.remove(tracking);

        if (n == null)
        {
            return null;
        }

        IMgram m = (IMgram) n.obj;
        m_qmsgLimiter.add(-m.getLimiterSize(), m.getPriority());
        synchronized (m_cc.getSyncObj())
        {
            m_cc.getSyncObj().notifyAll();
        }
        return m;
    }

    /**
     * Get pending qmsg
     *
     * @param tracking the guarenteedTracking id of the qmsg
     */
    IMgram getPendingQmsg(long tracking)
    {
        return (IMgram) m_pendingQmsgs.get(tracking);
    }

    Enumeration getPendingQMsgs()
    {
        return m_pendingQmsgs.elements();
    }

    LinkedList dumpWaitQueue()
    {
        // Drains the whole wait queue and returns only the guaranteed messages, or null when there
        // are none. Other messages are dropped, and the limiter is reset once at the end rather
        // than per message.
        LinkedList ret = null;

        while (m_waitpq.getEnqueued() > 0)
        {
            IMgram m = (IMgram)m_waitpq.dequeue();
            if (m.isGuarenteed())
            {
                ret = initRet(m, ret);
            }
        }
        m_waitLimiter.reset();
        synchronized (m_cc.getSyncObj())
        {
            m_cc.getSyncObj().notifyAll();
        }
        return ret;
    }

    public Iterator removeForwardedMsgs(long clientId)
    {
        // Removed messages are taken off the out limiter through removeTargeted, and waiters are
        // woken afterwards.
        Iterator ret = m_outpq.removeTargeted(clientId, m_outLimiter).iterator();
        synchronized (m_cc.getSyncObj())
        {
            m_cc.getSyncObj().notifyAll();
        }
        return ret;
    }

    public LinkedList saveUnsentGuarsInPending(Iterator toSave)
    {
        // Each guaranteed message from the iterator that is still pending is removed from
        // m_pendingGuars and its pending space freed. The result lists those messages in iteration
        // order, or is null. A null iterator yields null.
        LinkedList ret = null;
        int length = 0;

        while (toSave != null && toSave.hasNext())
        {
            IMgram m = (IMgram)toSave.next();
            if (!m.isGuarenteed())
            {
                continue;
            }
            ListNode n = m_pendingGuars.remove(m.getGuarenteedTrackingNum());
            if (n == null)
            {
                continue;
            }
            // The size freed is taken from the stored entry, not from the message the iterator
            // supplied.
            length = ((IMgram)n.obj).getLimiterSize();

            updateActivity();
            m_guarLimiter.add(-length, m.getPriority());
            if (ret == null)
            {
                ret = new LinkedList();
            }
            ret.add(m);
        }
        // Group threads are woken only when something was actually freed.
        if (ret != null)
        {
            notifyGroupThreads();
        }
        synchronized (m_cc.getSyncObj())
        {
            m_cc.getSyncObj().notifyAll();
        }
        if (DEBUG) debug(m_cc + " saved "+ (ret != null ? ret.size() : 0) + " messages to db");
        return ret;
    }

    PriorityQueue clearWaitQueue()
    {
        // Hands back the old queue with its contents intact and installs an empty one with the
        // same precheck. The limiter is reset because none of the old messages count any longer.
        PriorityQueue tempq = m_waitpq;
        m_waitpq = new ExpirationPriorityQueue(13);
        m_waitpq.setExpirePrecheck(m_precheck);
        m_waitLimiter.reset();
        return tempq;
    }

    int countWaitQEnqueued()
    {
        return m_waitpq.getEnqueued();
    }

    public void releaseWaitQueueToPRQ()
    {
        IMgram m = null;

        // Moves messages from the head in queue order while the reconnect limiter has room. The
        // first message that does not fit stops the loop, so it and everything behind it stay in
        // the wait queue.
        while (m_waitpq.getEnqueued() > 0)
        {
            m = (IMgram)m_waitpq.peek();
            if (hasRoomForPendingReconnect(m))
            {
                if (DEBUG) debug(this + "releaseWaitQueueToPRQ moving " + m.getGuarenteedTrackingNum() + " from WQ to PRQ");
                // The message is added first and dequeued afterwards, so one that does not fit is
                // only peeked and never removed.
                addPendingReconnect(m);
                m_waitpq.dequeue();
                m_waitLimiter.add(-m.getLimiterSize(), m.getPriority());
            }
            else
            {
                break;
            }
        }
    }


    void releaseWaitQueue()
    {
        // Every delayed message goes to the sender queue before it is made pending, which is the
        // reverse of enqueueRestored's order. Duplicate tracking numbers are ignored.
        while (m_waitpq.getEnqueued() > 0)
        {
            IMgram m = (IMgram)m_waitpq.dequeue();

            try
            {
                int prio = m.getPriority();
                m_senderQueue.enqueue(m, prio);
                if (m.getType() != 27)
                {
                    if (m.isGuarenteed())
                    {
                        try
                        {
                            setGuarMsgPending(m);
                        }
                        catch (EDuplicateKey edk)
                        {}
                    }
                }
                else
                {
                    try
                    {
                        setBatchGuarMsgPending(m);
                    }
                    catch (EDuplicateKey edk)
                    {}

                }
            }
            catch (EMgramFormatError mfe)
            {
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR066") + m.getPriority(), mfe, Config.SEVERE);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR066") + m.getPriority(), Config.SEVERE);
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR066") + m.getPriority(), e, Config.SEVERE);
            }
        }

        // Reset once after the loop, including for messages whose enqueue failed.
        m_waitLimiter.reset();
    }

    /**
     * Dump a queue of messages, each to its corresponding ClientId
     */
    public void dumpOutQueue()
    {
        m_senderQueue.dumpOutQueue();
    }

    int countPending()
    {
        // Counts entries only; a batch stored as one entry counts as one.
        return m_pendingGuars.count() + m_pendingQmsgs.count();
    }

    int countGuarPending()
    {
        return m_pendingGuars.count();
    }

    int countQPending()
    {
        return m_pendingQmsgs.count();
    }

    /**
     * Only include if this is a guar msg
     */
    void setGuarMsgPending(IMgram m) throws EDuplicateKey
    {
        // append throws EDuplicateKey for a tracking number already present. The limiter and the
        // group map are updated only after the append succeeds.
        m_pendingGuars.append(m.getGuarenteedTrackingNum(), m);
        m_guarLimiter.add(m.getLimiterSize(), m.getPriority());
        addGroupSubGuarPending(m, m_cc.getGroupSubscriptionCC());
    }

    void setBatchGuarMsgPending(IMgram m) throws EDuplicateKey
    {
        IBatchHandle bh = m.getBatchHandle();
        // An atomic guaranteed batch is pending as a single entry under the batch's own tracking
        // number.
        if (bh.isAtomic() && m.isGuarenteed())
        {
            setGuarMsgPending(m);
            setHasBatched(true);
        }
        else
        {
            // For other batches the first member decides. If it is guaranteed, every member is
            // made pending under its own tracking number without checking the rest; if it is not,
            // none are. An empty or null iterator adds nothing.
            Iterator it = bh.getBatchIterator();
            if (it != null)
            {
                IMgram subMgram = null;
                if (it.hasNext())
                {
                    subMgram = (IMgram)it.next();
                    if (subMgram.isGuarenteed())
                    {
                        setGuarMsgPending(subMgram);
                        while (it.hasNext())
                        {
                            subMgram = (IMgram)it.next();
                            setGuarMsgPending(subMgram);
                        }
                    }
                }
            }
        }
    }

    void setFwdGuarMsgPending(IMgram m, PublishLimiter pubLimiter) throws EDuplicateKey
    {
        // Unlike enqueue, only a started context registers the publisher, and a publisher that is
        // already registered is not re-quenched.
        setGuarMsgPending(m);
        if (pubLimiter != null)
        {
            if (m_cc.isStarted())
            {
                if (m_publishLimiters.indexOf(pubLimiter, 0) == -1)
                {
                    publimiterAddSubscriberCheckingLimiters(pubLimiter);
                }
            }
        }
    }

    private void publimiterAddSubscriberCheckingLimiters(PublishLimiter pubLimiter)
    {
        // Always added to m_publishLimiters. The publisher is told the current minimum only when
        // no db space or flow-to-disk hold has already set its priority; init restore holds are
        // not checked here.
        m_publishLimiters.addElement(pubLimiter);

        if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1 &&
            m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1)
        {
            // not already in either flow control limiter
            pubLimiter.addSubscriber(m_cc, m_minEnqueuePriority);
        }
    }

    /**
     * Only include if this is a QMSG
     */
    void setQMsgPending(IMgram m) throws EDuplicateKey
    {
        // Throws EDuplicateKey before the limiter is charged, so a duplicate changes nothing.
        m_pendingQmsgs.append(m.getGuarenteedTrackingNum(), m);
        m_qmsgLimiter.add(m.getLimiterSize(), m.getPriority());
    }

    /**
     * Return the entire list of pendingGuars.
     */
    IndexedList newPendingGuarsList()
    {
        // Hands the caller every pending guar and starts over with an empty list and a reset
        // limiter. Entries in m_msgsFromGroupSubscription are left untouched.
        IndexedList pendingGuars = m_pendingGuars;
        m_pendingGuars = new IndexedList();
        m_guarLimiter.reset();
        return pendingGuars;
    }

    /**
     * Return the entire list of pendingQMsgs.
     */
    IndexedList newPendingQMsgsList()
    {
        // The sender queue is pointed at the new list and the reset limiter, because it was built
        // around the old ones.
        IndexedList pendingQmsgs = m_pendingQmsgs;
        m_pendingQmsgs = new IndexedList();
        m_qmsgLimiter.reset();
        m_senderQueue.restorePendingQmsgs(m_pendingQmsgs, m_qmsgLimiter);
        return pendingQmsgs;
    }

    /**
     * Restore qmsg to the front of the pending list of qmsgs.
     */
    void restoreQMsgToPending(IMgram m)
    {
        try
        {
            // put msg back to pending list
            m_pendingQmsgs.prepend(m.getGuarenteedTrackingNum(), m);
            // The message goes back at the front. A duplicate is silently ignored and leaves the
            // limiter unchanged, and the sender queue is re-pointed in either case.
            m_qmsgLimiter.add(m.getLimiterSize(), m.getPriority());
        }
        catch (EDuplicateKey edk)
        {}
        m_senderQueue.restorePendingQmsgs(m_pendingQmsgs, m_qmsgLimiter);
    }

    /**
     * Hand all pending qmsgs back to the queue processor for restore.
     */
    void restorePendingQmsgs()
    {
        // Swap in a new list so that no new qmsgs can be added while
        // we restore existing ones.
        IndexedList pendingQmsgs = newPendingQMsgsList();

        AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();

        // Messages are marked as having a successor unless the context is interbroker or a remote
        // broker.
        if (!m_cc.isInterbroker() && !m_cc.isRemoteBroker())
        {
            markAsHavingSuccessor(pendingQmsgs);
        }
        // The queue processor receives the detached list, while new qmsgs go to the fresh list
        // installed above.
        aqp.restore(m_cc.getId(), pendingQmsgs);

        m_senderQueue.restorePendingQmsgs(m_pendingQmsgs, m_qmsgLimiter);
    }

    /**
     * Dequeue from the sender queue at or above the min dequeue priority.
     *
     * @return Null or Msg placed on the queue.
     */
    Object dequeue()
    {
        try
        {
            Object mg = null;
            // Returns null without notifying when nothing is queued at or above
            // m_minDequeuePriority. The finally block wakes group threads in both cases.
            if ((mg = m_senderQueue.dequeueAtOrAbove(m_minDequeuePriority)) == null)
            {
                return null;
            }
            synchronized (m_cc.getSyncObj())
            {
                m_cc.getSyncObj().notifyAll();
            }
            return mg;
        }
        finally
        {
            notifyGroupThreads();
        }
    }

    /**
     * Block until we can dequeue a message or until the wait
     * is broken by breakDequeueWait().
     *
     * @return next message, or null if the wait was broken.
     * @throws InterruptedException iff caller interrupts thread.
     */
    Object dequeueWait() throws InterruptedException
    {
        try
        {
            for (;;)
            {
                Object mg = null;
                synchronized (m_cc.getSyncObj())
                {
                    // dequeue re-enters the same monitor to notifyAll, which Java allows because
                    // monitors are re-entrant.
                    while ((mg = dequeue()) == null)
                    {
                        // If no messages to deliver and break requested, release thread.
                        if (m_breakDequeueWait && m_outLimiter.size() == 0)
                        {
                            // A requested break takes effect only once the out limiter reports
                            // size zero, so queued messages are delivered first. Clearing the flag
                            // makes the next call wait normally.
                            m_breakDequeueWait = false;
                            return null;

                        }

                        // wait releases the monitor. Enqueues, priority changes and
                        // breakDequeueWait all notifyAll on this object.
                        m_cc.getSyncObj().wait();
                    }
                }
                // Activity is recorded only when a message is actually returned, not for a broken
                // wait.
                updateActivity();
                return mg;
            }
        }
        finally
        {
            notifyGroupThreads();
        }
    }

    void addIMinEnqueuePriorityListener(IMinEnqueuePriorityListener iMinEnqPrioListener)
    {
        // Duplicates are ignored, so a listener is registered once until calcMinEnqueuePriority
        // notifies and removes it.
        if (!m_minEnqueuePrioListeners.contains(iMinEnqPrioListener))
        {
            m_minEnqueuePrioListeners.addElement(iMinEnqPrioListener);
        }
    }

    /**
     * Make blocked dequeueWait return null once the out queue is empty.
     */
    void breakDequeueWait()
    {
        // The flag is set before notifying so a woken waiter sees it. If messages remain, the
        // waiter keeps delivering them until the out limiter is empty.
        m_breakDequeueWait = true;
        synchronized (m_cc.getSyncObj())
        {
            m_cc.getSyncObj().notifyAll();
        }
    }

    /**
     * A check to see if we can avoid unnecessary copying before calling
     * dequeue().
     */
    boolean isMgramAvailable()
    {
        // Looks at m_outpq directly, whereas dequeue goes through the sender queue.
        return (m_outpq.hasEnqueuedAtOrAbove(m_minDequeuePriority));
    }

    /**
     * True if m_outpq is empty.
     */
    boolean isOutQueueEmpty()
    {
        return (!m_senderQueue.checkForOutgoingMsgs());
    }

    /**
     * Indicate the lowest priority that is acceptable to release from
     * the output queue to the subscriber.
     */
    void setMinDequeuePriority(int prio)
    {
        // Waiters re-check with the new threshold. Raising it hides lower-priority messages from
        // dequeue until it is lowered again.
        m_minDequeuePriority = prio;
        synchronized (m_cc.getSyncObj())
        {
            m_cc.getSyncObj().notifyAll();
        }
    }

    /**
     * Capture the lowest message priority accepted by m_outLimiter.
     */
    void setOutMinEnqueuePriority(int prio)
    {
        m_outMinEnqueuePriority = prio;
        calcMinEnqueuePriority();
    }

    /**
     * Capture the lowest message priority accepted by m_waitLimiter.
     */
    void setWaitMinEnqueuePriority(int prio)
    {
        m_waitMinEnqueuePriority = prio;
        calcMinEnqueuePriority();
    }

    /**
     * Capture the lowest message priority accepted by m_guarLimiter.
     */
    void setGuarMinEnqueuePriority(int prio)
    {
        // The reconnect limiter's quencher also calls this, so whichever of the two limiters
        // reports last decides the value.
        m_guarMinEnqueuePriority = prio;
        calcMinEnqueuePriority();
    }

    /**
     * Capture the lowest message priority accepted by m_qmsgLimiter.
     */
    void setQmsgMinEnqueuePriority(int prio)
    {
        m_qmsgMinEnqueuePriority = prio;
        calcMinEnqueuePriority();
    }

    private void calcMinEnqueuePriority()
    {
        int oldprio = m_minEnqueuePriority;
        // The overall minimum is the largest of the four. For example, out 0, qmsg 3, wait 0 and
        // guar 6 give 6.
        int newprio = Math.max(Math.max(m_outMinEnqueuePriority, m_qmsgMinEnqueuePriority),
                               Math.max(m_waitMinEnqueuePriority, m_guarMinEnqueuePriority));
        // Listeners, publishers and the notify target are contacted only when the value actually
        // changes.
        if (newprio != m_minEnqueuePriority)
        {
            synchronized (m_minEnqueuePrioListener_Lock)
            {
                // Written under the listener lock, so a listener registered under the same lock
                // cannot miss the change.
                m_minEnqueuePriority = newprio;

                // Only notify if something is on the listener list
                if (!m_minEnqueuePrioListeners.isEmpty())
                {
                    IMinEnqueuePriorityListener iMinEnqPrioListener = null;

                    // notify and remove each waiting listener
                    while (!m_minEnqueuePrioListeners.isEmpty())
                    {
                        // Each listener is handed to the flow control sender and then dropped, so
                        // it must register again to hear about the next change.
                        iMinEnqPrioListener = (IMinEnqueuePriorityListener) m_minEnqueuePrioListeners.firstElement();

                        PublishLimiter.getFlowControlSender().notifyIMinEnqPrioListener(iMinEnqPrioListener);

                        m_minEnqueuePrioListeners.removeElementAt(0);
                    }
                }
            }
            // Every registered publisher without a db space, flow-to-disk or init restore hold
            // receives the new priority. Held publishers keep the priority their hold gave them.
            for (int i=0; i<m_publishLimiters.m_count; i++)
            {
                // skip publishers held by db space, flow-to-disk or init restore
                if (m_dbSpacePublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1 &&
                     m_flowToDiskPublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1 &&
                     m_initRestorePublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1)
                {
                    ((PublishLimiter)m_publishLimiters.m_data[i]).subscriberPrioChange(m_cc, newprio);
                }
            }
            // At 0 no limiter is throttling, so the registry is emptied. A publisher is registered
            // again by the next enqueue that meets the throttling conditions.
            if (newprio == 0)
            {
                m_publishLimiters.empty();  // "reset" to beginning of vector
            }
            // Only the last limiter passed to getMinEnqueuePriority or getQmsgMinEnqueuePriority
            // is notified.
            if (m_notifyLimiter != null)
            {
                m_notifyLimiter.notifyPrioChange();
            }
        }
    }

    /**
     * Release all flow-controlled publishers not held by db space,
     * flow-to-disk or init restore.
     */
    void informStoppedPublishers()
    {
        // Each publisher without a hold is sent priority 0. The registry is then emptied
        // completely, while held publishers remain in their own hold lists.
        for (int i=0; i<m_publishLimiters.m_count; i++)
        {
            if(m_dbSpacePublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1 &&
               m_flowToDiskPublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1 &&
               m_initRestorePublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1)
            {
                ((PublishLimiter)m_publishLimiters.m_data[i]).subscriberPrioChange(m_cc, 0);
            }
        }
        m_publishLimiters.empty();  // "reset" to beginning of vector
    }

    /**
     * Return the min enqueue priority, remembering the limiter to notify of changes.
     */
    public int getMinEnqueuePriority(PublishLimiterNotify notifyLimiter)
    {
        saveTargetForNotification(notifyLimiter);
        return m_minEnqueuePriority;
    }

    /**
     * Return the lowest priority accepted by the out and Qmsg limiters.
     */
    public int getQmsgMinEnqueuePriority(PublishLimiterNotify notifyLimiter)
    {
        saveTargetForNotification(notifyLimiter);
        // The wait and guar limits are left out. For example, out 2, qmsg 4 and guar 8 return 4.
        return Math.max(m_outMinEnqueuePriority, m_qmsgMinEnqueuePriority);
    }

    /**
     * Remember the limiter to notify on priority changes.
     */
    private void saveTargetForNotification(PublishLimiterNotify notifyLimiter)
    {
        // A null argument leaves the previous target in place.
        if (notifyLimiter != null)
        {
            m_notifyLimiter = notifyLimiter;
        }
    }

    /**
     * Lock guarding m_minEnqueuePriority & m_minEnqueuePrioListeners.
     */
    Object getMinEnqueuePriorityListenerLock()
    {
        return m_minEnqueuePrioListener_Lock ;
    }

    // Collect expired messages from the output queue and the pending
    // lists, releasing their pending guar/qmsg accounting.
    public Vector clearExpiredMsgs()
    {
        // One timestamp is used for the whole sweep, so every pending message is judged against
        // the same instant.
        long now = System.currentTimeMillis();

        // Expired out-queue messages come first in the Vector. numOutExpMsgs records where the
        // entries added by the pending sweeps begin.
        Vector v = m_senderQueue.getExpiredMsgs();

        int numOutExpMsgs = 0;
        IMgram m = null;

        if (v != null)
        {
            numOutExpMsgs = v.size();
            m = null;
            for (int i = 0; i < v.size(); i++)
            {
                m = (IMgram) v.elementAt(i);
                removeMsgFromGuar(m);
            }
        }
        // The pending lists are only scanned, not changed, here. Expired entries are appended to
        // the same Vector, which is created only if something expired.
        v = clearExpiredPendingMsgs(m_pendingGuars, now, v);
        v = clearExpiredPendingMsgs(m_pendingQmsgs, now, v);

        if (v != null && v.size() > numOutExpMsgs)
        {
            m = null;
            // Only the entries added by the pending sweeps get removeMsgFromGuar here, since the
            // out-queue ones were handled in the loop above.
            for (int i = numOutExpMsgs; i < v.size(); i++)
            {
                m = (IMgram) v.elementAt(i);
                removeMsgFromGuar(m);
            }
        }
        // Null when nothing expired anywhere.
        return v;
    }

    public boolean containsOutgoingMsg(IMgram msg)
    {
        return m_outpq.contains(msg, msg.getPriority());
    }

    // Collect expired msgs in the given IndexedList.
    private Vector clearExpiredPendingMsgs(IndexedList pendingMsgs, long now, Vector expiredMsgsParam)
    {
        Vector expiredMsgs = expiredMsgsParam;
        Enumeration mgrms = pendingMsgs.elements();
        while (mgrms.hasMoreElements())
        {
            IMgram msg = (IMgram) mgrms.nextElement();
            if (isMsgExpired(msg, now))
            {
                if (expiredMsgs == null)
                {
                    expiredMsgs = new Vector();
                }
                expiredMsgs.add(msg);
            }
        }
        return expiredMsgs;
    }

    private boolean isMsgExpired(IMgram msg, long now)
    {
        // Any non-zero precheck result counts as expired, even for a message with no
        // time-to-expire.
        if (m_precheck != null)
        {
            if (m_precheck.precheck(msg) != 0)
            {
                return true;
            }
        }
        if (msg.isTTE())
        {
            long expTm = msg.getTTE();

            // The comparison is strict, so a message whose expiry time equals now is not yet
            // expired.
            if (expTm < now)
            {
                // expired
                return true;
            }
            else
            {
                // not expired
                return false;
            }
        }
        return false;
    }

    void removeMsgFromGuar(IMgram mgram)
    {
        // Non-guaranteed messages have no pending entry, so nothing is done for them.
        if (mgram.isGuarenteed())
        {
            if (mgram.isQueueMessage())
            {
                // Queue messages are freed from m_pendingQmsgs and the qmsg limiter. Only the guar
                // branch records activity.
                m_pendingQmsgs.remove(mgram.getGuarenteedTrackingNum());
                m_qmsgLimiter.add(-mgram.getLimiterSize(), mgram.getPriority());
            }
            else
            {
                ListNode n = m_pendingGuars.remove(mgram.getGuarenteedTrackingNum());
                if (n != null)
                {
                    // The size comes from the stored entry, and space is freed only when an entry
                    // was found.
                    int length = ((IMgram)n.obj).getLimiterSize();
                    m_guarLimiter.add(-length, mgram.getPriority());
                }
                updateActivity();
            }
            // The group record is cleared and group threads are woken for both kinds of guaranteed
            // message.
            removeGroupSubGuarPending(mgram.getGuarenteedTrackingNum());
            notifyGroupThreads();
        }
    }

    /**
     * Mark all the messages in the given list as having a successor.
     */
    void markAsHavingSuccessor(IndexedList list)
    {
        // Walks the list in place; the messages stay in it.
        Enumeration elems = list.elements();
        while (elems.hasMoreElements())
        {
            IMgram m = (IMgram)elems.nextElement();
            m.setSuccessor(true);
        }
    }

    /**
     * Flow control publisher until init restore completes.
     */
    void initRestoreFlowControlPublisher(PublishLimiter pubLimiter)
    {
        if (pubLimiter != null)
        {
            // Added only once. The publisher is throttled only if no db space hold already
            // applies, and the flow-to-disk helper also skips it when a flow-to-disk hold exists.
            if (m_initRestorePublishLimiters.indexOf(pubLimiter, 0) == -1)
            {
                m_initRestorePublishLimiters.addElement(pubLimiter);

                // if not already in db space or flow-to-disk limiter
                if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1)
                {
                    pubLimiterAddSubscriberCheckingFlowToDiskIndex(pubLimiter);
                }
            }
        }
    }

    // release a publisher limiter blocked for init restore
    void initRestoreReleaseBlockedPublisher(PublishLimiter pubLimiter, boolean removeFromList)
    {
        if (pubLimiter != null)
        {
            // must be in list
            int pubLimiterIndex = m_initRestorePublishLimiters.indexOf(pubLimiter, 0);
            // Only a publisher in the init restore list is affected. With removeFromList false the
            // entry stays, and the bulk release clears the list afterwards.
            if (pubLimiterIndex > -1)
            {
                if (removeFromList)
                {
                    m_initRestorePublishLimiters.removeElementAt(pubLimiterIndex);
                }
                // flow-to-disk or dbDiskSpaceFull not blocking
                if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1 &&
                    m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1)
                {
                    // A publisher without other holds ends at priority 0 if it was never
                    // registered for queue throttling, and otherwise at the current minimum.
                    if (m_publishLimiters.indexOf(pubLimiter, 0) == -1)
                    {
                        // publisher isn't in m_publishLimiters so set
                        // priority of 0 instead of m_minEnqueuePriority
                        pubLimiter.subscriberPrioChange(m_cc, 0);
                    }
                    else
                    {
                        // publisher in m_publishLimiters so it
                        // was blocked; =>quench publisher
                        pubLimiter.subscriberPrioChange(m_cc, m_minEnqueuePriority);
                    }
                }
            }
        }
    }

    // release all publishers blocked for init restore
    void initRestoreReleaseBlockedPublishers()
    {
        FastVector fv = m_initRestorePublishLimiters;
        // removeFromList is false so indexes do not shift during the loop. resetData empties the
        // list afterwards.
        for (int ii = 0; ii < fv.m_count; ii++)
        {
            initRestoreReleaseBlockedPublisher((PublishLimiter) fv.m_data[ii], false);
        }
        resetData(fv);
    }

    void dbSpaceFlowControlPublisher(PublishLimiter pubLimiter)
    {
        if (pubLimiter != null)
        {
            // Added only once. It is throttled unless a flow-to-disk hold already applies.
            if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1)
            {
                m_dbSpacePublishLimiters.addElement(pubLimiter);
                pubLimiterAddSubscriberCheckingFlowToDiskIndex(pubLimiter);
            }
        }
    }

    private void pubLimiterAddSubscriberCheckingFlowToDiskIndex(PublishLimiter pubLimiter)
    {
        // Passes the flow-to-disk list as the list of holds that already throttle this publisher.
        processAddSubscriberCheckingPriority(m_flowToDiskPublishLimiters, pubLimiter);
    }

    // release all publishers blocked for db space
    void dbSpaceReleaseBlockedPublishers()
    {
        FastVector fv = m_dbSpacePublishLimiters;
        for (int ii = 0; ii < fv.m_count; ii++)
        {
            dbSpaceReleaseBlockedPublisher((PublishLimiter) fv.m_data[ii], false);
        }

        resetData(fv);
        if (DEBUG)
        {
            debug("dbSpaceReleaseBlockedPublishers;  m_dbSpacePublishLimiters.m_count = 0");
        }
    }

    // release a publisher limiter blocked for db space
    void dbSpaceReleaseBlockedPublisher(PublishLimiter pubLimiter, boolean removeFromList)
    {
        if (pubLimiter != null)
        {
            int pubLimiterIndex = m_dbSpacePublishLimiters.indexOf(pubLimiter, 0);
            // Only a publisher in the db space list is affected. A remaining flow-to-disk hold
            // still blocks it, and init restore holds are not consulted.
            if (pubLimiterIndex > -1)
            {
                if (removeFromList)
                {
                    m_dbSpacePublishLimiters.removeElementAt(pubLimiterIndex);
                }
                // not also blocked by flow-to-disk
                if (m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1)
                {
                    if (m_publishLimiters.indexOf(pubLimiter, 0) == -1)
                    {
                        // no entry for pubLimiter in m_publishLimiters
                        if (DEBUG)
                        {
                            debug("*****dbSpaceReleaseBlockedPublisher new prio= 0");
                        }
                        pubLimiter.subscriberPrioChange(m_cc, 0);
                    }
                    else
                    {
                        if (DEBUG)
                        {
                            debug("***dbSpaceReleaseBlockedPublisher removed publisher from list; publisher in m_publishLimiters; prio= " +
                                  m_minEnqueuePriority);
                        }
                        pubLimiter.subscriberPrioChange(m_cc, m_minEnqueuePriority);
                    }
                }
            }
        }
    }

    void dbSpaceReleaseBlockedPublisher(long clientID, boolean removeFromList)
    {
        IClientContext publisher = null;
        try
        {
            // An unregistered client is ignored: the exception is swallowed and nothing is
            // released.
            publisher = AgentRegistrar.getAgentRegistrar().getClient(clientID);
        }
        catch (EClientNotRegistered registered)
        {}

        if (publisher != null)
        {
            dbSpaceReleaseBlockedPublisher(publisher.getPublishLimiter(), removeFromList);
        }
    }

    void flowToDiskFlowControlPublisher(PublishLimiter pubLimiter)
    {
        if (pubLimiter != null)
        {
            if (m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1)
            {
                // Added only once. It is throttled unless a db space hold already applies.
                m_flowToDiskPublishLimiters.addElement(pubLimiter);
                // not already in db space limiter
                processAddSubscriberCheckingPriority(m_dbSpacePublishLimiters, pubLimiter);
            }
        }
    }

    // add subscriber only if not already in the given limiter list
    private void processAddSubscriberCheckingPriority(FastVector m_dbSpacePublishLimiters, PublishLimiter pubLimiter)
    {
        // The list argument is whichever other hold list the caller passes. Being in that list
        // means the other hold has already throttled this publisher.
        if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1)
        {
            pubLimiterAddSubscriberCheckingPriority(pubLimiter);
        }
    }

    private void pubLimiterAddSubscriberCheckingPriority(PublishLimiter pubLimiter)
    {
        // A publisher that is not registered is added at 10. A registered one is raised to 10 only
        // when the current minimum is below 10, so a higher queue minimum such as 12 is left
        // alone.
        if (m_publishLimiters.indexOf(pubLimiter, 0) == -1)
        {
            // publisher isn't in m_publishLimiters so set initial prio is 10
            pubLimiter.addSubscriber(m_cc, 10);
        }
        else if (m_minEnqueuePriority < 10) // quench publisher
        {
            pubLimiter.subscriberPrioChange(m_cc, 10);
        }
    }

    void flowToDiskReleaseBlockedPublishers()
    {
        // Same pattern as the db space bulk release: release without removal, then clear the list.
        FastVector fv = m_flowToDiskPublishLimiters;
        for (int ii = 0; ii < fv.m_count; ii++)
        {
            flowToDiskReleaseBlockedPublisher((PublishLimiter) fv.m_data[ii], false);
        }
        resetData(fv);
    }

    private void resetData(FastVector m_dbSpacePublishLimiters)
    {
        // Nulls each used slot and sets the count to zero, emptying the given FastVector in place.
        for (int ii = 0; ii < m_dbSpacePublishLimiters.m_count; ii++)
        {
            m_dbSpacePublishLimiters.m_data[ii] = null;
        }
        m_dbSpacePublishLimiters.m_count = 0;
    }

    void flowToDiskReleaseBlockedPublisher(PublishLimiter pubLimiter, boolean removeFromList)
    {
        if (pubLimiter != null)
        {
            int pubLimiterIndex = m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0);
            // Only a publisher in the flow-to-disk list is affected. A remaining db space hold
            // still blocks it, and init restore holds are not consulted.
            if (pubLimiterIndex > -1)
            {
                if (removeFromList)
                {
                    m_flowToDiskPublishLimiters.removeElementAt(pubLimiterIndex);
                }
                // not also blocked by db space
                if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1)
                {
                    if (m_publishLimiters.indexOf(pubLimiter, 0) == -1)
                    {
                        // no entry for pubLimiter in m_publishLimiters
                        if (DEBUG)
                        {
                            debug("*****flowToDiskReleaseBlockedPublisher new prio= 0");
                        }
                        pubLimiter.subscriberPrioChange(m_cc, 0);
                    }
                    else
                    {
                        if (DEBUG)
                        {
                            debug("***flowToDiskReleaseBlockedPublisher removed publisher from list; publisher in m_publishLimiters; prio= " +
                                  m_minEnqueuePriority);
                        }
                        pubLimiter.subscriberPrioChange(m_cc, m_minEnqueuePriority);
                    }
                }
            }
        }
    }

    boolean hasRoomInWaitQueue(IMgram msg)
    {
        // Checks only the wait limiter, at the message's own size and priority.
        return m_waitLimiter.hasRoom(msg.getLimiterSize(), msg.getPriority());
    }

    boolean hasRoomForMgram(IMgram msg, int size)
    {
        int prio = msg.getPriority();
        // Out-queue room is required first. Guar room is checked only if that passes and the
        // message counts as guaranteed; the qmsg limiter is not consulted here.
        boolean result = m_outLimiter.hasRoom(size, prio);
        boolean guaranteed = false;
        if (msg.getType() != 27)
        {
            guaranteed = msg.isGuarenteed();
        }
        else
        {
            // For a type 27 message, an atomic batch uses its own flag. A non-atomic batch is
            // judged by its first member only, and an empty batch counts as not guaranteed.
            IBatchHandle bh = msg.getBatchHandle();
            if (bh.isAtomic())
            {
                guaranteed = msg.isGuarenteed();
            }
            else
            {
                Iterator iter = bh.getBatchIterator();
                if (iter != null && iter.hasNext())
                {
                    if (((IMgram)iter.next()).isGuarenteed())
                    {
                        guaranteed = true;
                    }
                }
            }
        }
        // The caller's size argument, not getLimiterSize, is used for both checks.
        if (result && guaranteed)
        {
            result = m_guarLimiter.hasRoom(size, prio);
        }
        return result;
    }

    boolean hasRoomForPendingReconnect(IMgram msg)
    {
        // Checks the reconnect limiter only; the message is not added.
        return m_reconnectLimiter.hasRoom(msg.getLimiterSize(), msg.getPriority());
    }

    void addPendingReconnect(IMgram msg)
    {
        if (DEBUG)
        {
            debug(m_cc + " adding pending reconnect guar soace: " + msg.getGuarenteedTrackingNum());
        }
        // Uses the same selection rules as setBatchGuarMsgPending. TreeMap.put replaces any entry
        // with the same tracking number instead of failing.
        if (msg.getType() != 27)
        {
            if (msg.isGuarenteed())
            {
                m_pendingReconnectGuars.put(new Long(msg.getGuarenteedTrackingNum()), msg);
                m_reconnectLimiter.add(msg.getLimiterSize(), msg.getPriority());
            }
        }
        else
        {
            IBatchHandle bh = msg.getBatchHandle();
            if (bh.isAtomic() && msg.isGuarenteed())
            {
                m_pendingReconnectGuars.put(new Long(msg.getGuarenteedTrackingNum()), msg);
                m_reconnectLimiter.add(msg.getLimiterSize(), msg.getPriority());
            }
            else
            {
                Iterator it = bh.getBatchIterator();
                if (it != null)
                {
                    IMgram subMgram = null;
                    if (it.hasNext())
                    {
                        subMgram = (IMgram)it.next();
                        if (subMgram.isGuarenteed())
                        {
                            m_pendingReconnectGuars.put(new Long(subMgram.getGuarenteedTrackingNum()), subMgram);
                            m_reconnectLimiter.add(subMgram.getLimiterSize(), subMgram.getPriority());
                            while (it.hasNext())
                            {
                                subMgram = (IMgram)it.next();
                                m_pendingReconnectGuars.put(new Long(subMgram.getGuarenteedTrackingNum()), subMgram);
                                m_reconnectLimiter.add(subMgram.getLimiterSize(), subMgram.getPriority());
                            }
                        }
                    }
                }
            }
        }
    }

    IMgram removePendingReconnectGuar(long tracking)
    {
        // Space is released and group threads woken only when an entry was present.
        IMgram msg = (IMgram) m_pendingReconnectGuars.remove(new Long(tracking));
        if (msg != null)
        {
            if (DEBUG)
            {
                debug(m_cc + " removed pending reconnect guar: " + tracking);
            }
            m_reconnectLimiter.add(-msg.getLimiterSize(), msg.getPriority());
            notifyGroupThreads();
        }
        return msg;
    }

    Iterator getPendingReconnectGuars()
    {
        if (DEBUG)
        {
            debug(m_cc + " getting pending reconnect guars");
        }
        // Iterates over the live map in ascending tracking number order.
        return m_pendingReconnectGuars.values().iterator();
    }

    TreeMap clearPendingReconnectGuars()
    {
        if (DEBUG)
        {
            debug(m_cc + " clearing pending reconnect guars");
        }
        // Hands back the old map and starts over with an empty map and a reset limiter.
        TreeMap ret = m_pendingReconnectGuars;
        m_pendingReconnectGuars = new TreeMap();
        m_reconnectLimiter.reset();
        return ret;
    }

    /**
     * Frees limiter space without touching the map, using the size and priority the caller
     * supplies.
     */
    void freePendingReconnectSpace(int size, int prio)
    {
        if (DEBUG)
        {
            debug(m_cc + " freeing pending reconnect guar soace: " + size + "/" + prio);
        }
        m_reconnectLimiter.add(-size, prio);
    }

    LinkedList emptySaveablePendingReconnectGuars(boolean saveNonPersistentReplicated)
    {
        if (DEBUG)
        {
            debug(m_cc + " saving pending reconnect guars");
        }

        LinkedList ret = null;

        // The map is swapped out first, so later arrivals go to a fresh map while the old one is
        // processed.
        TreeMap oldPendingReconnectGuars = clearPendingReconnectGuars();

        Iterator prq = oldPendingReconnectGuars.values().iterator();
        while (prq.hasNext())
        {
            IMgram m = (IMgram)prq.next();
            if (!m.isGuarenteed())
            {
                continue;
            }
            // Non-persistent replicated messages are acknowledged through the delegator instead of
            // saved, unless the caller asks to save them. Non-guaranteed messages are skipped.
            if (m.isNonPersistentReplicated() && !saveNonPersistentReplicated)
            {
                // Fake an ack
                m_cc.getDelegator().handleNormalAck(m.getGuarenteedTrackingNum(), false, null, m);
                continue;
            }
            ret = initRet(m, ret);
        }

        return ret;
    }

    /**
     * Creates the list on first use, so callers get null when nothing was added.
     */
    private static LinkedList initRet(IMgram m, LinkedList retParam)
    {
        LinkedList ret = retParam;
        if (ret == null)
        {
            ret = new LinkedList();
        }
        ret.add(m);
        return ret;
    }

    public final int getPendingReconnectCount()
    {
        return m_pendingReconnectGuars.size();
    }

    /**
     * @return true if any publishers are flow controlled by this
     * client context
     */
    public boolean hasFlowControlledPublishers()
    {
        // Counts only queue-throttled publishers, not those under db space, flow-to-disk or init
        // restore holds.
        return m_publishLimiters.m_count > 0;
    }

    private void updateActivity()
    {
        IActivityMonitorHandle mon = m_cc.getActivityMonitorHandle();

        // Activity is recorded only when the context has a monitor and monitoring is enabled.
        if (mon != null && mon.isActivityMonitoringEnabled())
        {
            mon.setActive();
        }

    }

    // Track guar msgs received through a group subscription so the group
    // can be notified when they are freed up.
    public void addGroupSubGuarPending(IMgram m, GroupSubscriptionClientContext groupcc)
    {
        // Only guaranteed messages have a tracking number worth recording.
        if (!m.isGuarenteed())
        {
            return;
        }

        addGroupSubGuarPending(m.getGuarenteedTrackingNum(), groupcc);
    }

    public void addGroupSubGuarPending(long tracking, GroupSubscriptionClientContext groupcc)
    {
        // cc is not a group sub
        if (groupcc == null)
        {
            return;
        }

        // interbrokers don't get quenched
        if (m_cc.isInterbroker())
        {
            // An interbroker context records nothing.
            return;
        }

        // A member records the entry locally and also in the group's out queue. A group
        // subscription records it only locally, and any other context records nothing.
        if (m_cc.isGroupSubscriptionMember())
        {
            initGroupSubGuarPendingData(groupcc, tracking);
            groupcc.getOutQueue().addGroupSubGuarPending(tracking, groupcc);
        }
        else if (m_cc.isGroupSubscription())
        {
            initGroupSubGuarPendingData(groupcc, tracking);
        }
    }

    private void initGroupSubGuarPendingData(GroupSubscriptionClientContext groupcc, long tracking)
    {
        GroupSubGuarPendingData data = new GroupSubGuarPendingData();

        data.m_groupcc = groupcc;
        data.m_tracking = tracking;

        // A second put for the same tracking number replaces the earlier group.
        m_msgsFromGroupSubscription.put(tracking, data);
    }

    public GroupSubscriptionClientContext removeGroupSubGuarPending(long tracking)
    {
        // For a member, removal also clears the group's record and returns the group. A group
        // subscription only drops its local entry and returns null, as does any other context.
        if (m_cc.isGroupSubscriptionMember())
        {
            GroupSubGuarPendingData data = null;
            data = (GroupSubGuarPendingData) m_msgsFromGroupSubscription.remove(tracking);
            if (data != null)
            {
                data.m_groupcc.getOutQueue().removeGroupSubGuarPending(tracking);
                return data.m_groupcc;
            }
        }
        else if (m_cc.isGroupSubscription())
        {
            m_msgsFromGroupSubscription.remove(tracking);
        }

        return null;
    }

    public GroupSubscriptionClientContext getGroupSubGuarPendingCC(long tracking)
    {
        GroupSubscriptionClientContext ret = null;
        // Only members return a group; every other context gets null.
        if (m_cc.isGroupSubscriptionMember())
        {
            GroupSubGuarPendingData data = null;
            data = (GroupSubGuarPendingData) m_msgsFromGroupSubscription.get(tracking);
            if (data != null)
            {
                ret = data.m_groupcc;
            }
        }

        return ret;
    }

    public boolean isGroupSubGuarPending(long tracking)
    {
        // Checks only the local map, whatever kind of context this is.
        return m_msgsFromGroupSubscription.containsKey(tracking);
    }

    public void clearGroupSubGuarPending()
    {
        if (!m_cc.isGroupSubscriptionMember())
        {
            return;
        }

        // collect groups with outstanding messages with this cc
        LongHashTable groupsUsingCC = new LongHashTable();
        // Groups are collected under the table's monitor and notified after leaving it. Because
        // they are keyed by id, each group is notified only once.
        synchronized (m_msgsFromGroupSubscription)
        {
            Enumeration groupmsgs = m_msgsFromGroupSubscription.elements();
            while (groupmsgs.hasMoreElements())
            {
                GroupSubGuarPendingData msgdata = (GroupSubGuarPendingData) groupmsgs.nextElement();

                if (msgdata != null && msgdata.m_groupcc != null)
                {
                    msgdata.m_groupcc.getOutQueue().removeGroupSubGuarPending(msgdata.m_tracking);
                    groupsUsingCC.put(msgdata.m_groupcc.getId(), msgdata.m_groupcc);
                }
            }
        }
        // Notify the affected groups.
        Enumeration groupsToNotify = groupsUsingCC.elements();
        while (groupsToNotify.hasMoreElements())
        {
            GroupSubscriptionClientContext groupcc = (GroupSubscriptionClientContext) groupsToNotify.nextElement();
            if (groupcc != null)
            {
                groupcc.notifyGroup();
            }
        }

        // Cleared only after notifying, and outside the synchronized block.
        m_msgsFromGroupSubscription.clear();
    }

    /**
     * Associates a pending guar tracking number with its group subscription.
     */
    private static class GroupSubGuarPendingData
    {
        long m_tracking;
        GroupSubscriptionClientContext m_groupcc;
    }

    /**
     * Only a group subscription member has group restore threads to wake.
     */
    private void notifyGroupThreads()
    {
        if (m_cc.isGroupSubscriptionMember())
        {
            m_cc.getGroupSubscriptionCC().notifyGroupRestoreThreads();
        }
    }

    public long[] getCountSizePendingGuars(boolean excludeFromDb, boolean includeBatchCountParam)
    {
        boolean includeBatchCount = includeBatchCountParam;
        int count = 0;
        long size = 0;

        // Batch expansion is dropped when no batch has been seen.
        includeBatchCount = checkNoBatchedMessages(includeBatchCount);

        // enumerate only when needed
        if (excludeFromDb || includeBatchCount)
        {
            // The list is walked only when excludeFromDb or batch expansion is requested. For
            // example, one batch of 5 members plus one plain message gives count 6, and size is
            // the sum of their limiter sizes.
            for (Enumeration enu = m_pendingGuars.elements(); enu.hasMoreElements();)
            {
                IMgram m = (IMgram) enu.nextElement();
                // skip pub/sub msgs restored from the db
                if (excludeFromDb && m.getBrokerHandle().isFromDB() && m.isPubSub())
                {
                    // Pub/sub messages restored from the db are skipped when excludeFromDb is set.
                    continue;
                }
                if (includeBatchCount && m.getType() == 27)
                {
                    count += m.getBatchHandle().getBatchSize();
                }
                else
                {
                    count++;
                }
                size += m.getLimiterSize();
            }
            if (checkDebugFlags(64) && m_pendingGuars.count() > 0)
            {
                debug("getCountSizePendingGuars: returnedCtSz " + count + "/" +
                      size + " GuarCtSz " +
                      m_pendingGuars.count() + "/" + m_guarLimiter.size() + " minSendPrio= " + m_minDequeuePriority);
            }
        }
        else
        {
            // Without either option, the count and limiter size are returned without walking the
            // list.
            count = m_pendingGuars.count();
            size = m_guarLimiter.size();
            if (checkDebugFlags(64) && count > 0)
            {
                debug("getCountSizePendingGuars (no enum): returnedCtSz "  + count + "/" + size);
            }
        }

        return new long[]{count, size};
    }

    public long[] getCountSizePendingQMsgs()
    {
        int count = 0;
        long size = 0;

        count = m_pendingQmsgs.count();
        size = m_qmsgLimiter.size();
        if (checkDebugFlags(64) && count > 0)
        {
            debug("getCountSizePendingQMsgs: returnedCountSize " + count + "/" + size +
                  " minSendPrio= " + m_minDequeuePriority);
        }
        return new long[]{count, size};
    }

    public long[] getCountSizeOutgoingMsgs(boolean excludeGuarParam, boolean includeBatchCountParam)
    {
        boolean includeBatchCount = includeBatchCountParam;
        boolean excludeGuar =  excludeGuarParam;

        // No guaranteed messages
        if (excludeGuar && countPending() == 0)
        {
            // Excluding guars makes no difference when nothing is pending, so the fast path can be
            // used.
            excludeGuar = false;
        }

        includeBatchCount = configIncludeBatchCountToFalse(includeBatchCount);

        // enumerate only when needed
        if (!excludeGuar && !includeBatchCount)
        {
            // Fast path: the queued count and the out limiter size, with no enumeration.
            int count = m_outpq.getEnqueued();
            long size = m_outLimiter.size();
            if (checkDebugFlags(64) && count > 0)
            {
                debug("getCountSizeOutgoingMsgs (no enum): returnedCtSz " + count + "/" + size);
            }
            return new long[]{count, size};
        }
        else
        {
            // The out queue counts its own contents while excluding guars or expanding batches as
            // asked.
            long[] dat = m_outpq.getCountSizeOutgoingMsgs(excludeGuar, includeBatchCount);
            if (checkDebugFlags(64) && m_outpq.getEnqueued() > 0)
            {
                debug("getCountSizeOutgoingMsgs: returnedCtSz " + dat[0] + "/" + dat[1] +
                      " OutqCtSz " +
                      m_outpq.getEnqueued() + "/" + m_outLimiter.size() + " minSendPrio= " + m_minDequeuePriority);
            }
            return dat;
        }
    }

    public long[] getCountSizePendingReconnectGuars(boolean excludeFromDb, boolean includeBatchCountParam)
    {
        boolean includeBatchCount = includeBatchCountParam;
        int count = 0;
        long size = 0;

        // Same rules as getCountSizePendingGuars, applied to the reconnect map and the reconnect
        // limiter.
        includeBatchCount = checkNoBatchedMessages(includeBatchCount);

        // enumerate only when needed
        if (excludeFromDb || includeBatchCount)
        {
            for (Iterator it = m_pendingReconnectGuars.values().iterator(); it.hasNext();)
            {
                IMgram m = (IMgram) it.next();
                // skip pub/sub msgs restored from the db
                if (excludeFromDb && m.getBrokerHandle().isFromDB() && m.isPubSub())
                {
                    continue;
                }
                if (includeBatchCount && m.getType() == 27)
                {
                    count += m.getBatchHandle().getBatchSize();
                }
                else
                {
                    count++;
                }
                size += m.getLimiterSize();
            }
            if (checkDebugFlags(64) && !m_pendingReconnectGuars.isEmpty())
            {
                debug("getCountSizePendingReconnectGuars: returnedCtSz " + count + "/" +
                      size + " PendingReconnectCtSz " +
                      m_pendingReconnectGuars.size() + "/" + m_reconnectLimiter.size());
            }
        }
        else
        {
            count = m_pendingReconnectGuars.size();
            size = m_reconnectLimiter.size();
            if (checkDebugFlags(64) && count > 0)
            {
                debug("getCountSizePendingReconnectGuars (no enum): returnedCtSz "  + count + "/" + size);
            }
        }

        return new long[]{count, size};
    }
    private boolean checkNoBatchedMessages(boolean includeBatchCountParam)
    {
        // Same result as configIncludeBatchCountToFalse: true only if requested and a batch has
        // been seen.
        boolean includeBatchCount = includeBatchCountParam;
        includeBatchCount = configIncludeBatchCountToFalse(includeBatchCount);
        return includeBatchCount;
    }

    private boolean configIncludeBatchCountToFalse(boolean includeBatchCountParam)
    {
        boolean includeBatchCount = includeBatchCountParam;
        // No batched messages
        if (includeBatchCount)
        {
            if (!hasBatched())
            {
                includeBatchCount = false;
            }
        }
        return includeBatchCount;
    }

    public int getMinDequeuePriority()
    {
        return m_minDequeuePriority;
    }

    /**
     * @return set of publisher CCs blocked by this client context
     */
    public Set getBlockedSenders()
    {
        // A publisher present in several lists appears once, since the set removes duplicate
        // publisher contexts.
        Set result = new HashSet();

        for (int i = 0; i < m_publishLimiters.m_count; i++)
        {
            result.add(((PublishLimiter) m_publishLimiters.m_data[i]).getPublisherCC());
        }
        for (int i = 0; i < m_initRestorePublishLimiters.m_count; i++)
        {
            result.add(((PublishLimiter) m_initRestorePublishLimiters.m_data[i]).getPublisherCC());
        }
        for (int i = 0; i < m_dbSpacePublishLimiters.m_count; i++)
        {
            result.add(((PublishLimiter) m_dbSpacePublishLimiters.m_data[i]).getPublisherCC());
        }
        for (int i = 0; i < m_flowToDiskPublishLimiters.m_count; i++)
        {
            result.add(((PublishLimiter) m_flowToDiskPublishLimiters.m_data[i]).getPublisherCC());
        }

        return result;
    }

    public int getMaxNonEmptyBlockedPriority()
    {
        // Finds the highest non-empty priority below the dequeue threshold, meaning messages held
        // back by it.
        return m_outpq.getMaxNonEmptyPriorityBelow(m_minDequeuePriority);
    }

    final int enqueueXOnceGroupMessage(IMgram m, PublishLimiter pubLimiter, Label opts,
                                       GroupMsgAllocationEvt evt) throws EDuplicateKey
    {
        // Group sends take the full enqueue path with offload and the room-only check off, but are
        // parked in the unflushed list instead of the sender queue.
        return enqueue(m_outpq, m_outLimiter, m, pubLimiter, opts, false, false, evt);
    }

    final IndexedList resetUnflushedXOnceGroupSends()
    {
        // Undoes each parked send by freeing its out limiter charge and its pending guar
        // accounting. The list is then dropped and returned, or null when there was none.
        IndexedList old = null;
        if (m_unflushedXOGroupSends != null)
        {
            old = m_unflushedXOGroupSends;
            Enumeration undos = old.elements();
            while (undos.hasMoreElements())
            {
                GroupMsgAllocationEvt undo = (GroupMsgAllocationEvt)undos.nextElement();
                IMgram m = undo.getMessage();
                m_outLimiter.add(-m.getLimiterSize(), m.getPriority());
                removeMsgFromGuar(m);
            }
            m_unflushedXOGroupSends = null;
        }
        return old;
    }

    final boolean releaseXOnceGroupMessage(long tracking)
    {
        if (m_unflushedXOGroupSends == null)
        {
            return false;
        }
        // Returns false when nothing is parked under this tracking number.
        ListNode n = m_unflushedXOGroupSends.remove(tracking);
        if (n == null)
        {
            return false;
        }
        GroupMsgAllocationEvt evt = (GroupMsgAllocationEvt)n.obj;
        if (evt != null)
        {
            IMgram m = evt.getMessage();
            try
            {
                // Moves the message to the sender queue and records it as in doubt. The finally
                // block always removes the out limiter charge made by addUnflushedXOGroupSend,
                // even after a format error.
                m_senderQueue.enqueue(m, m.getPriority());
                addInDoubtXOGroupSend(evt.getGroupMessageAllocation(), evt.getGroupCC());
            }
            catch (EMgramFormatError mfe)
            {
                // On a format error the pending entry is removed and true is still returned,
                // because the parked send was found and taken out of the list.
                removeMsgFromGuar(m);
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR063") + m.getPriority(), mfe, Config.SEVERE);
                return true;
            }
            finally
            {
                m_outLimiter.add(-m.getLimiterSize(), m.getPriority());
            }
            return true;
        }
        return false;
    }

    private void addUnflushedXOGroupSend(IMgram m, GroupMsgAllocationEvt xoGroupSend) throws EDuplicateKey
    {
        if (m_unflushedXOGroupSends == null)
        {
            m_unflushedXOGroupSends = new IndexedList();
        }
        // Keyed by recipient tracking, which is the key releaseXOnceGroupMessage looks up. A
        // duplicate throws EDuplicateKey before the limiter is charged.
        m_unflushedXOGroupSends.append(xoGroupSend.getRecipientTracking(), xoGroupSend);
        m_outLimiter.add(m.getLimiterSize(), m.getPriority());
    }

    /**
     * A released group send whose outcome is not yet known.
     */
    public static class InDoubtXOGroupSend
    {
        public final GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma;
        public final GroupSubscriptionClientContext groupcc;

        InDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma, GroupSubscriptionClientContext groupcc)
        {
            this.gma = gma;
            this.groupcc = groupcc;
        }
    }

    public void addInDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma,  GroupSubscriptionClientContext gscc)
    {
        if (m_inDoubtXOGroupSends == null)
        {
            m_inDoubtXOGroupSends = new IndexedList();
        }

        // Keyed by the allocation's recipient tracking, the key used by removeInDoubtXOGroupSend
        // and getInDoubtXOGroupSend.
        m_inDoubtXOGroupSends.appendNoDup(gma.recipientTracking, new InDoubtXOGroupSend(gma, gscc));
    }

    public InDoubtXOGroupSend removeInDoubtXOGroupSend(long recipientTracking)
    {
        if (m_inDoubtXOGroupSends != null)
        {
            // Returns null when the list was never created or holds no such entry.
            ListNode node = m_inDoubtXOGroupSends.remove(recipientTracking);
            if (node != null)
            {
                return (InDoubtXOGroupSend)node.obj;
            }
        }
        return null;
    }

    public InDoubtXOGroupSend getInDoubtXOGroupSend(long recipientTracking)
    {
        if (m_inDoubtXOGroupSends != null)
        {
            return (InDoubtXOGroupSend)m_inDoubtXOGroupSends.get(recipientTracking);
        }
        return  null;
    }

    public IndexedList resetInDoubtXOGroupSends()
    {
        IndexedList old = null;
        if (m_inDoubtXOGroupSends != null)
        {
            // Hands over the whole list and sets the field to null. The next addInDoubtXOGroupSend
            // creates a new one.
            old = m_inDoubtXOGroupSends;
            m_inDoubtXOGroupSends = null;
        }
        return old;
    }

    public ITimeOnBufferTracker getTimeOnBufferTracker()
    {
        // Null unless slow-subscriber monitoring was enabled for a JMS subscriber at construction.
        return m_timeOnBufferTracker;
    }
}
