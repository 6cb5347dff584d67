package progress.message.broker;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IFlowControllableOutputQueue;
import progress.message.zclient.OutQueue;
import progress.message.zclient.PrioQueueLimiter;
import progress.message.zclient.SessionConfig;

/**
 * The messages ready to go out to one client, by priority, with the limiter
 * that charges their size. Guaranteed queue messages are also kept in the
 * pending queue-message list from the time they are queued until the client
 * acknowledges them. The lists and limiters are shared with the client's
 * ClientContextMgramQueue; the client context's sync object guards them.
 */
public class MgramSenderQueue implements IFlowControllableOutputQueue
{
    /**
     * Every message queued here is charged to this limiter and uncharged when it leaves, so the
     * limiter's total matches the queue contents.
     */
    private final OutQueue m_outpq;
    private final PrioQueueLimiter m_outLimiter;
    private IndexedList m_pendingQmsgs;
    private PrioQueueLimiter m_qmsgLimiter;
    private final String m_routingNodeName;
    private IClientContext m_cc;
    private IExpirePrecheck m_precheck = null;

    /** the priority a pushed message is charged at, when it differs from its queue priority */
    private final IdentityHashMap m_pushed = new IdentityHashMap();

    MgramSenderQueue(OutQueue outpq,
                     PrioQueueLimiter outLimiter,
                     IndexedList pendingQmsgs,
                     PrioQueueLimiter qmsgLimiter,
                     String routingNodeName,
                     IClientContext cc)
    {
        m_outpq = outpq;
        m_outLimiter = outLimiter;
        m_pendingQmsgs = pendingQmsgs;
        m_qmsgLimiter = qmsgLimiter;
        m_routingNodeName = routingNodeName;
        m_cc = cc;
    }

    void setCC(IClientContext cc)
    {
        m_cc = cc;
    }

    void setExpirePrecheck(IExpirePrecheck precheck)
    {
        m_precheck = precheck;
    }

    /** Points the queue at a new pending queue-message list and its limiter. */
    void restorePendingQmsgs(IndexedList pendingQmsgs, PrioQueueLimiter qmsgLimiter)
    {
        m_pendingQmsgs = pendingQmsgs;
        m_qmsgLimiter = qmsgLimiter;
    }

    void enqueue(IMgram m, byte prio) throws EMgramFormatError
    {
        enqueue(m, (int) prio);
    }

    /** Queues the message and charges its size to the out limiter. */
    void enqueue(IMgram m, int prio) throws EMgramFormatError
    {
        // The pending-list entry is made before the message is put on the out queue.
        addPendingQmsg(m);
        m_outpq.enqueue(m, prio, true);
        m_outLimiter.add(m.getLimiterSize(), prio);
    }

    /**
     * Queues the message at priority prio, ahead of the messages of lower
     * priority, while its size is charged at pushPrio.
     */
    void enqueuePriorityPush(IMgram m, int prio, int pushPrio)
    {
        addPendingQmsg(m);
        if (prio != pushPrio)
        {
            // An entry is stored only when the two priorities differ; uncharge falls back to the
            // queue priority, so a message is always uncharged at the priority it was charged at.
            // For example, prio 4 with pushPrio 9 is charged at 9 and uncharged at 9.
            m_pushed.put(m, new Integer(pushPrio));
        }
        m_outpq.enqueue(m, prio, true);
        m_outLimiter.add(m.getLimiterSize(), pushPrio);
    }

    private void addPendingQmsg(IMgram m)
    {
        // Only guaranteed queue messages are tracked, and type 27 never is.
        if (m.getType() != 27 && m.isQueueMessage() && m.isGuarenteed())
        {
            // The list refuses a second entry for the same tracking number, so queueing a message
            // again does not charge the qmsg limiter twice.
            if (m_pendingQmsgs.appendNoDup(m.getGuarenteedTrackingNum(), m))
            {
                m_qmsgLimiter.add(m.getLimiterSize(), m.getPriority());
            }
        }
    }

    /**
     * @return the next message of priority prio or higher, or null when there
     *         is none
     */
    IMgram dequeueAtOrAbove(int prio)
    {
        // Checked first so that nothing is taken off when only lower-priority messages are queued.
        if (!m_outpq.hasEnqueuedAtOrAbove(prio))
        {
            return null;
        }
        PriorityQueue.PriorityQueueElement elem = m_outpq.dequeueElem();
        if (elem == null)
        {
            return null;
        }
        IMgram m = (IMgram) elem.m_payload;
        uncharge(m, elem.m_prio);
        return m;
    }

    private void uncharge(IMgram m, int queuePrio)
    {
        // Removing the entry keeps the map from holding messages that have left the queue.
        Integer pushPrio = (Integer) m_pushed.remove(m);
        m_outLimiter.add(-m.getLimiterSize(), pushPrio != null ? pushPrio.intValue() : queuePrio);
    }

    /** @return true when messages are waiting to go out */
    boolean checkForOutgoingMsgs()
    {
        return m_outpq.getEnqueued() > 0;
    }

    /**
     * Takes the expired messages off the queue (those a precheck rejects, and
     * those past their expiration time, unless marked not to expire while
     * queued).
     * @return the expired messages, or null when there are none
     */
    Vector getExpiredMsgs()
    {
        // Stays null, rather than becoming an empty vector, when nothing has expired.
        Vector expired = null;
        long now = System.currentTimeMillis();
        ArrayList kept = new ArrayList();
        PriorityQueue.PriorityQueueElement elem;
        // The queue can only be walked by dequeuing, so it is drained and the kept elements are
        // re-queued at their old priorities. Kept messages are neither uncharged nor charged
        // again. For expired messages only the out limiter is uncharged; the pending queue-message
        // list is left as it is.
        while ((elem = m_outpq.dequeueElem()) != null)
        {
            IMgram m = (IMgram) elem.m_payload;
            if (isExpired(m, now))
            {
                uncharge(m, elem.m_prio);
                if (expired == null)
                {
                    expired = new Vector();
                }
                expired.addElement(m);
            }
            else
            {
                kept.add(elem);
            }
        }
        for (int i = 0; i < kept.size(); i++)
        {
            elem = (PriorityQueue.PriorityQueueElement) kept.get(i);
            m_outpq.enqueue(elem.m_payload, elem.m_prio, false);
        }
        return expired;
    }

    private boolean isExpired(IMgram m, long now)
    {
        // This flag wins over both the precheck and the expiration time.
        if (m.getNoOutqueueExpire())
        {
            return false;
        }
        if (m_precheck != null && m_precheck.isPrecheckCandidate(m) && m_precheck.precheck(m) != 0)
        {
            return true;
        }
        // The expiration time is an absolute time in milliseconds. A message that expires exactly
        // at now is not expired yet.
        return m.isTTE() && m.getTTE() < now;
    }

    /** Writes the queued messages to the log. */
    void dumpOutQueue()
    {
        // The queue is drained and refilled in place, so while this runs it looks empty to any
        // reader that does not hold the client context's sync object.
        ArrayList all = new ArrayList();
        PriorityQueue.PriorityQueueElement elem;
        while ((elem = m_outpq.dequeueElem()) != null)
        {
            all.add(elem);
        }
        SessionConfig.logln(getFlowControlName() + ": " + all.size() + " messages queued");
        for (int i = 0; i < all.size(); i++)
        {
            elem = (PriorityQueue.PriorityQueueElement) all.get(i);
            IMgram m = (IMgram) elem.m_payload;
            SessionConfig.logln("  prio= " + elem.m_prio + " type= " + m.getType()
                                + " tracking= " + m.getGuarenteedTrackingNum()
                                + " client= " + (m_cc != null ? String.valueOf(m_cc.getId()) : ""));
            m_outpq.enqueue(elem.m_payload, elem.m_prio, false);
        }
    }

    public PriorityQueue getOutputQueue()
    {
        return m_outpq;
    }

    public PrioQueueLimiter getOutputQueueLimiter()
    {
        return m_outLimiter;
    }

    public IndexedList getQueueMsgPendingQueue()
    {
        return m_pendingQmsgs;
    }

    public String getFlowControlName()
    {
        // This gives "node::appid", with an empty appid when there is no client context.
        return m_routingNodeName + "::" + (m_cc != null ? m_cc.getAppid() : "");
    }
}
