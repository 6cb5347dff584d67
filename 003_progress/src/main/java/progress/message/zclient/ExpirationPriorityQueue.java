package progress.message.zclient;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.PriorityQueue;

/**
 * A priority queue of messages that can drop what it holds in the middle:
 * the messages past their expiration time (or that an expire precheck
 * rejects) and, when a new message needs room, the discardable ones. The
 * elements are kept here by priority, oldest first in each; like
 * PriorityQueue it is synchronized on itself.
 */
public class ExpirationPriorityQueue extends PriorityQueue
{
    /** the elements (PriorityQueueElement) of each priority, oldest first */
    protected final ArrayDeque<PriorityQueueElement>[] m_elems;
    private int m_count;
    private boolean m_canceled;

    private IExpirePrecheck m_expirePrecheck;

    @SuppressWarnings("unchecked")
    public ExpirationPriorityQueue(int numPriorities)
    {
        super(numPriorities);
        // There is one deque per priority level, and the superclass's getNumPriorities() sets how
        // many.
        m_elems = new ArrayDeque[getNumPriorities()];
        for (int i = 0; i < m_elems.length; i++)
            m_elems[i] = new ArrayDeque<PriorityQueueElement>();
    }

    /** Sets the check that may expire a message before its time (null: none). */
    public void setExpirePrecheck(IExpirePrecheck precheck)
    {
        m_expirePrecheck = precheck;
    }

    protected final int level(int prio)
    {
        // Out of range priorities are clamped, so with 10 levels -3 goes to level 0 and 12 to
        // level 9. The element still keeps its own prio.
        if (prio < 0)
            return 0;
        return (prio >= m_elems.length) ? m_elems.length - 1 : prio;
    }

    //------------------------------------------------------------------
    // the queue

    public synchronized void enqueue(Object obj, int prio, boolean notify)
    {
        m_elems[level(prio)].addLast(new PriorityQueueElement(obj, prio));
        // m_count must equal the total held by the deques, so every removal goes through
        // dequeueElem or removed().
        m_count++;
        if (notify)
            notifyAll();
    }

    public synchronized Object dequeue()
    {
        PriorityQueueElement e = dequeueElem();
        return (e == null) ? null : e.m_payload;
    }

    public synchronized PriorityQueueElement dequeueElem()
    {
        // The highest level is served first, and the oldest element first within a level.
        for (int i = m_elems.length - 1; i >= 0; i--)
        {
            PriorityQueueElement e = m_elems[i].pollFirst();
            if (e != null)
            {
                m_count--;
                return e;
            }
        }
        return null;
    }

    /** @return the element dequeue() would give, left in the queue; null if it is empty */
    public synchronized Object peek()
    {
        for (int i = m_elems.length - 1; i >= 0; i--)
        {
            PriorityQueueElement e = m_elems[i].peekFirst();
            if (e != null)
                return e.m_payload;
        }
        return null;
    }

    public synchronized Object dequeueWait() throws InterruptedException
    {
        // cancel() ends the wait. After a cancel every call returns null, even with elements still
        // queued.
        while (m_count == 0 && !m_canceled)
            wait();
        if (m_canceled)
            return null;
        Object o = dequeue();
        notifyAll();
        return o;
    }

    public synchronized void cancel()
    {
        m_canceled = true;
        notifyAll();
    }

    public synchronized boolean isEmpty()
    {
        return m_count == 0;
    }

    public synchronized int getEnqueued()
    {
        return m_count;
    }

    /** Removes an element that an iterator over m_elems gave. */
    protected final void removed(Iterator it)
    {
        // The caller must hold the queue's lock and pass an iterator over one of m_elems, or the
        // count drifts from the deques.
        it.remove();
        m_count--;
    }

    //------------------------------------------------------------------
    // expiry and discarding

    /**
     * @return true if the message is to be dropped: past its expiration
     *         time or rejected by the precheck, unless it is marked not to
     *         expire while queued
     */
    protected boolean isExpired(IMgram m, long now)
    {
        // The mark not to expire while queued wins over both the precheck and the expiration time.
        if (m.getNoOutqueueExpire())
            return false;
        IExpirePrecheck precheck = m_expirePrecheck;
        // Any nonzero precheck result expires the message before its expiration time is looked at.
        if (precheck != null && precheck.isPrecheckCandidate(m) && precheck.precheck(m) != 0)
            return true;
        // Only a time already past expires the message, so a TTE equal to now is kept.
        return m.isTTE() && m.getTTE() < now;
    }

    /**
     * Takes the expired messages out of the queue and releases their size
     * from the limiter.
     *
     * @return the expired messages (IMgram); null if there are none
     */
    public synchronized Vector getExpiredMsgs(PrioQueueLimiter limiter)
    {
        Vector expired = null;
        // One time is taken for the whole pass, so every message is judged against the same
        // moment.
        long now = System.currentTimeMillis();
        for (int i = 0; i < m_elems.length; i++)
        {
            for (Iterator it = m_elems[i].iterator(); it.hasNext(); )
            {
                PriorityQueueElement e = (PriorityQueueElement) it.next();
                // Payloads that are not mgrams never expire and stay queued.
                if (!(e.m_payload instanceof IMgram))
                    continue;
                IMgram m = (IMgram) e.m_payload;
                if (isExpired(m, now))
                {
                    removed(it);
                    if (limiter != null)
                        limiter.add(-m.getLimiterSize(), e.m_prio);
                    if (expired == null)
                        expired = new Vector();
                    expired.addElement(m);
                }
            }
        }
        return expired;
    }

    /** @return true for the messages that may be dropped to make room: discardable publications and operations */
    protected static boolean isDiscardable(IMgram m)
    {
        // A message needs both the discardable mark and either pub/sub or type 25.
        return m.isDiscardable() && (m.isPubSub() || m.getType() == 25);
    }

    /**
     * Drops discardable messages, the lowest priority and oldest first and
     * none of a higher priority than the new message, until the limiter
     * has room for the new message.
     */
    public synchronized void deleteDiscardables(IMgram newMgram, PrioQueueLimiter limiter)
    {
        int size = newMgram.getLimiterSize();
        int prio = newMgram.getPriority();
        // Only levels up to the new message's level are scanned, so nothing above its priority is
        // dropped. A lower level loses its discardables before the next level is touched.
        for (int i = 0; i <= level(prio); i++)
        {
            for (Iterator it = m_elems[i].iterator(); it.hasNext(); )
            {
                // Room is checked before each element, so no more is dropped than needed. The
                // method may return with the limiter still lacking room.
                if (limiter.hasRoom(size, prio))
                    return;
                PriorityQueueElement e = (PriorityQueueElement) it.next();
                if (!(e.m_payload instanceof IMgram))
                    continue;
                IMgram m = (IMgram) e.m_payload;
                if (isDiscardable(m))
                {
                    removed(it);
                    // The limiter gets back the element's size at the element's own prio.
                    limiter.add(-m.getLimiterSize(), e.m_prio);
                }
            }
        }
    }
}
