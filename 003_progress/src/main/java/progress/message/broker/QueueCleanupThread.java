package progress.message.broker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugThread;

/**
 * Takes care of the messages the queues put aside: expired messages, messages
 * that hit their delivery limit, messages for routes that no longer exist and
 * messages orphaned by a deleted remote subscription. Each one is handed to
 * AgentQueueProcessor.processUndelivered with its reason (1 expired, 28
 * delivery limit, 3/4 no route, -1 remote subscription orphan, ...), which
 * preserves it in the dead message queue, notifies and deletes it as its
 * properties ask.
 * <p>
 * Every Config.QUEUE_CLEANUP_INTERVAL seconds (when Config.ENABLE_DYNAMIC_QUEUE_CLEANUP
 * is set) the thread also asks every queue to look for expired messages.
 * Queues hand messages over while holding their own lock, so the add methods
 * only queue the work and the thread does it outside those locks.
 */
public class QueueCleanupThread extends DebugThread
{
    private final AgentQueueProcessor m_qproc;

    /** CleanupItem entries waiting to be processed, oldest first */
    private final LinkedList m_items = new LinkedList();

    /** routing nodes whose remote subscriptions were deleted and whose orphans must go */
    private final LinkedList m_deletedRemoteSubscriptions = new LinkedList();

    private long m_nextExpiryScan;

    QueueCleanupThread(AgentQueueProcessor qproc)
    {
        super("QueueCleanupThread");
        if (DebugState.GLOBAL_DEBUG_ON)
            debugName("QueueCleanupThread");
        m_qproc = qproc;
        // The first expiry scan comes one interval after construction, not at start.
        m_nextExpiryScan = System.currentTimeMillis() + getScanInterval();
    }

    /**
     * A message taken off a queue for the reason given.
     */
    public void addMsgForCleanup(IMgram m, int reason)
    {
        // A null message is ignored.
        if (m == null)
            return;
        add(new CleanupItem(m, null, m.getGuarenteedTrackingNum(), reason));
    }

    /**
     * A message taken off a queue whose content is only in the store (under
     * queue qName) for the reason given.
     */
    public void addMsgForCleanup(String qName, long tracking, int reason)
    {
        add(new CleanupItem(null, qName, tracking, reason));
    }

    /**
     * An expired message of a queue whose messages are never stored (temporary queues).
     */
    public void addExpiredMsg(IMgram m)
    {
        addMsgForCleanup(m, 1);
    }

    /**
     * An expired message of queue qName; m may be null when the message is
     * only in the store.
     */
    public void addExpiredMsg(IMgram m, String qName, long tracking)
    {
        addExpiredMsg(m, qName, tracking, 1);
    }

    /**
     * A message of queue qName that expired or hit its delivery limit
     * (reason 1 or 28); m may be null when the message is only in the store.
     */
    public void addExpiredMsg(IMgram m, String qName, long tracking, int reason)
    {
        add(new CleanupItem(m, qName, tracking, reason));
    }

    /**
     * The remote subscriptions of routing node remoteNode were deleted: the
     * messages waiting in the routing queue for them are orphans now.
     */
    public void notifyRemoteSubscriptionDeletion(String remoteNode)
    {
        // The orphan requests share m_items' lock and monitor, so one wait in threadMain wakes for
        // either kind of work.
        synchronized (m_items)
        {
            m_deletedRemoteSubscriptions.addLast(remoteNode);
            m_items.notifyAll();
        }
    }

    private void add(CleanupItem item)
    {
        synchronized (m_items)
        {
            m_items.addLast(item);
            m_items.notifyAll();
        }
    }

    private static long getScanInterval()
    {
        long secs = Config.QUEUE_CLEANUP_INTERVAL;
        // A zero or negative setting falls back to 600 seconds; for example, 30 gives 30000 ms.
        if (secs <= 0)
            secs = 600;
        return secs * 1000L;
    }

    public void threadMain() throws InterruptedException
    {
        try
        {
            while (true)
            {
                CleanupItem item = null;
                boolean orphanScan = false;
                synchronized (m_items)
                {
                    while (m_items.isEmpty() && m_deletedRemoteSubscriptions.isEmpty())
                    {
                        // started while the broker exits: one last pass, then done
                        if (Broker.exiting || isShuttingDown())
                            return;
                        // wait stays positive here because Object.wait(0) would wait with no
                        // timeout; a non-positive value ends the wait for the scan instead.
                        long wait = m_nextExpiryScan - System.currentTimeMillis();
                        if (wait <= 0)
                            break;
                        m_items.wait(wait);
                    }
                    // Orphan requests go before queued items. The node names are not used: a
                    // single orphan check of the routing queue covers every request queued so far.
                    if (!m_deletedRemoteSubscriptions.isEmpty())
                    {
                        m_deletedRemoteSubscriptions.clear();
                        orphanScan = true;
                    }
                    else if (!m_items.isEmpty())
                    {
                        // Only one item is taken per pass, so the lock is not held while it is
                        // processed and queues can keep adding.
                        item = (CleanupItem) m_items.removeFirst();
                    }
                }

                if (orphanScan)
                {
                    AgentRoutingQueue arq = m_qproc.getRoutingQueue();
                    if (arq != null)
                        arq.checkForRemoteSubscriptionOrphans();
                }
                else if (item != null)
                {
                    cleanup(item);
                }
                else if (System.currentTimeMillis() >= m_nextExpiryScan)
                {
                    // The next scan time is set even when dynamic cleanup is off, so the loop
                    // waits again instead of spinning.
                    m_nextExpiryScan = System.currentTimeMillis() + getScanInterval();
                    if (Config.ENABLE_DYNAMIC_QUEUE_CLEANUP)
                        clearExpiredMsgs();
                }
            }
        }
        catch (InterruptedException e)
        {
            if (DEBUG)
                debug("interrupted, exiting = " + Broker.exiting);
        }
    }

    private void cleanup(CleanupItem item) throws InterruptedException
    {
        IMgram m = item.m_mgram;
        if (m == null && item.m_queueName != null)
        {
            // Items that carry only a queue name and tracking number are read back from the queue
            // message saver.
            m = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().retrieveMgram(item.m_queueName, item.m_tracking);
        }
        if (m == null)
        {
            // nothing left of it but its tracker
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(item.m_tracking);
            // When the message cannot be found, only its tracker, if any, is acknowledged;
            // processUndelivered is not called.
            if (tracker != null)
                tracker.acknowledged(null, false);
            if (DEBUG)
                debug("cleanup: message " + item.m_tracking + " of " + item.m_queueName + " not found");
            return;
        }
        // A message without a local queue name takes the item's queue name before
        // processUndelivered sees it.
        if (item.m_queueName != null && m.getBrokerHandle().getLocalQueueName() == null)
            m.getBrokerHandle().setLocalQueueName(item.m_queueName);
        if (DEBUG)
            debug("cleanup: message " + m.getGuarenteedTrackingNum() + " reason " + item.m_reason);
        try
        {
            m_qproc.processUndelivered(m, item.m_reason, true);
        }
        catch (InterruptedException e)
        {
            // InterruptedException reaches threadMain and ends the thread; any other failure is
            // logged and the next item goes on.
            throw e;
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }

    private void clearExpiredMsgs() throws InterruptedException
    {
        Map queues = m_qproc.getQueues();
        for (Iterator it = queues.values().iterator(); it.hasNext(); )
        {
            IAgentQueue iaq = (IAgentQueue) it.next();
            try
            {
                // A failing queue is logged and the scan goes on with the remaining queues.
                iaq.clearExpiredMsgs();
            }
            catch (InterruptedException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
    }

    private static final class CleanupItem
    {
        final IMgram m_mgram;
        final String m_queueName;
        final long m_tracking;
        final int m_reason;

        CleanupItem(IMgram mgram, String queueName, long tracking, int reason)
        {
            m_mgram = mgram;
            m_queueName = queueName;
            m_tracking = tracking;
            m_reason = reason;
        }
    }
}
