package progress.message.zclient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import progress.message.msg.IMgram;

/**
 * The queue of the messages going out on a connection, by priority: what
 * the sender takes from and what flow control looks at (which priorities
 * still hold messages, what is queued for whom).
 */
public class OutQueue extends ExpirationPriorityQueue
{
    public OutQueue(int numPriorities)
    {
        super(numPriorities);
    }

    /**
     * Takes out the messages forwarded for the given client (those whose
     * acknowledgement goes to it) and releases their size from the limiter.
     *
     * @return the messages taken out (IMgram), oldest of the highest priority first
     */
    public synchronized List removeTargeted(long clientId, PrioQueueLimiter limiter)
    {
        ArrayList removed = new ArrayList();
        // The walk goes from the highest level down, so the list holds the highest priority first
        // and the oldest first within a level.
        for (int i = m_elems.length - 1; i >= 0; i--)
        {
            for (Iterator it = m_elems[i].iterator(); it.hasNext(); )
            {
                PriorityQueueElement e = (PriorityQueueElement) it.next();
                // Payloads that are not IMgram are never taken out.
                if (!(e.m_payload instanceof IMgram))
                    continue;
                IMgram m = (IMgram) e.m_payload;
                // A message with no broker handle is left in the queue.
                if (m.getBrokerHandle() != null && m.getBrokerHandle().getRedirectAckTarget() == clientId)
                {
                    removed(it);
                    // With a null limiter the messages are still taken out, but their sizes are
                    // not released.
                    if (limiter != null)
                        limiter.add(-m.getLimiterSize(), e.m_prio);
                    removed.add(m);
                }
            }
        }
        return removed;
    }

    /** @return true if a message of the given priority or higher is queued */
    public synchronized boolean hasEnqueuedAtOrAbove(int prio)
    {
        for (int i = m_elems.length - 1; i >= level(prio); i--)
        {
            if (!m_elems[i].isEmpty())
                return true;
        }
        return false;
    }

    /** @return true if this very message is queued at the given priority */
    public synchronized boolean contains(IMgram m, byte prio)
    {
        // The message is matched by identity, not by equals.
        for (Iterator it = m_elems[level(prio)].iterator(); it.hasNext(); )
        {
            if (((PriorityQueueElement) it.next()).m_payload == m)
                return true;
        }
        return false;
    }

    /** @return the number of messages queued below the given priority */
    public synchronized int getEnqueuedBelow(int prio)
    {
        int count = 0;
        // For a queue with 10 levels, prio 4 counts levels 3 down to 0. A prio above 10 is capped
        // to all 10 levels, and a prio of 0 or less counts nothing.
        for (int i = Math.min(prio, m_elems.length) - 1; i >= 0; i--)
            count += m_elems[i].size();
        return count;
    }

    /** @return the highest priority below prio that holds a message; -1 if there is none */
    public synchronized int getMaxNonEmptyPriorityBelow(int prio)
    {
        // For a queue with 10 levels, prio 4 looks at levels 3 down to 0 and returns the level
        // index found, or -1.
        for (int i = Math.min(prio, m_elems.length) - 1; i >= 0; i--)
        {
            if (!m_elems[i].isEmpty())
                return i;
        }
        return -1;
    }

    /**
     * @param excludeGuar        leave out the guaranteed messages
     * @param includeBatchCount  count each message of a batch
     * @return the number of messages queued and their size: {count, size}
     */
    public synchronized long[] getCountSizeOutgoingMsgs(boolean excludeGuar, boolean includeBatchCount)
    {
        long count = 0;
        long size = 0;
        for (int i = 0; i < m_elems.length; i++)
        {
            for (Iterator it = m_elems[i].iterator(); it.hasNext(); )
            {
                Object o = ((PriorityQueueElement) it.next()).m_payload;
                // Payloads that are not IMgram add 1 to the count and nothing to the size.
                if (!(o instanceof IMgram))
                {
                    count++;
                    continue;
                }
                IMgram m = (IMgram) o;
                // Excluded guaranteed messages add neither to the count nor to the size.
                if (excludeGuar && m.isGuarenteed())
                    continue;
                // For type 27 the count adds the batch size from its batch handle instead of 1,
                // while the size is still added once.
                if (includeBatchCount && m.getType() == 27)
                    count += m.getBatchHandle().getBatchSize();
                else
                    count++;
                size += m.getLimiterSize();
            }
        }
        return new long[] { count, size };
    }
}
