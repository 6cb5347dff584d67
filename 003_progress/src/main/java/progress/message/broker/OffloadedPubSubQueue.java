package progress.message.broker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.msg.IMgram;

/**
 * The messages of one subscriber that were flowed to disk, in the order they
 * were offloaded. An entry counts as pending from enqueue until its restore
 * is completed (completeMessageRestore), so later messages of the same
 * publisher are offloaded behind it rather than overtaking it. The client
 * context's sync object guards the queue.
 */
class OffloadedPubSubQueue
{
    private IClientContext m_cc;
    private final MsgSaver m_msgSaver;

    /** entries not yet taken by the restorer */
    private final LinkedList m_queue = new LinkedList();

    /** publisher id -> pending entries of that publisher by priority (0..9) */
    private final HashMap m_pendingBySender = new HashMap();

    /** memory taken by the pending entries */
    private long m_memoryLength = 0;

    OffloadedPubSubQueue(IClientContext cc, MsgSaver msgSaver)
    {
        m_cc = cc;
        m_msgSaver = msgSaver;
    }

    void setCC(IClientContext cc)
    {
        m_cc = cc;
    }

    MsgSaver getMsgSaver()
    {
        return m_msgSaver;
    }

    /**
     * Adds an offloaded message.
     * @return the memory the new entry takes
     */
    int enqueue(IMgram m, long msgSaverOpIndx)
    {
        OffloadedPubSubMessage pm = new OffloadedPubSubMessage(m, msgSaverOpIndx);
        m_queue.addLast(pm);
        // The entry counts as pending from here until completeMessageRestore, not until dequeue,
        // so isEmpty(senderId) stays false while its restore is still running.
        countPending(pm, 1);
        m_memoryLength += pm.getMemoryLength();
        return pm.getMemoryLength();
    }

    /** @return the oldest entry, or null when none is waiting */
    OffloadedPubSubMessage dequeue()
    {
        if (m_queue.isEmpty())
        {
            return null;
        }
        // The entry stays counted as pending; completeMessageRestore must follow, or the publisher
        // keeps being offloaded and its memory stays counted.
        return (OffloadedPubSubMessage) m_queue.removeFirst();
    }

    /**
     * Ends the restore of an entry taken by dequeue.
     * @return the memory released
     */
    int completeMessageRestore(OffloadedPubSubMessage pm)
    {
        if (pm == null)
        {
            return 0;
        }
        // False when reset dropped the counts, so memory already zeroed by reset is not subtracted
        // again.
        if (!countPending(pm, -1))
        {
            // already dropped by reset
            return 0;
        }
        m_memoryLength -= pm.getMemoryLength();
        return pm.getMemoryLength();
    }

    /** @return true when no entry is waiting for the restorer */
    boolean isEmpty()
    {
        return m_queue.isEmpty();
    }

    /** @return true when no message of the publisher is pending */
    boolean isEmpty(long senderId)
    {
        // A plain null check works because countPending removes the publisher's key once all its
        // counts reach zero.
        return m_pendingBySender.get(new Long(senderId)) == null;
    }

    /**
     * @return true when no message of the publisher with this priority or a
     *         higher one is pending
     */
    boolean isEmpty(byte priority, long senderId)
    {
        int[] counts = (int[]) m_pendingBySender.get(new Long(senderId));
        if (counts == null)
        {
            return true;
        }
        // Priority is clamped to 0..9: priority 4 checks counts[4] to counts[9], a negative one
        // checks all, and above 9 only counts[9].
        for (int prio = Math.min(Math.max(0, (int) priority), counts.length - 1); prio < counts.length; prio++)
        {
            if (counts[prio] > 0)
            {
                return false;
            }
        }
        return true;
    }

    /** @return the memory taken by the pending entries */
    long getMemoryLength()
    {
        return m_memoryLength;
    }

    /** Drops every entry; the messages stay saved for the client. */
    void reset()
    {
        m_queue.clear();
        // Clearing the counts makes completeMessageRestore return 0 for entries dequeued before
        // the reset.
        m_pendingBySender.clear();
        m_memoryLength = 0;
    }

    int size()
    {
        return m_queue.size();
    }

    /** @return false if the entry was not counted */
    private boolean countPending(OffloadedPubSubMessage pm, int delta)
    {
        Long key = new Long(pm.getSenderId());
        int[] counts = (int[]) m_pendingBySender.get(key);
        if (counts == null)
        {
            if (delta < 0)
            {
                return false;
            }
            // One counter per priority 0 to 9, as in QueueFactory.NUM_PRIORITIES.
            counts = new int[10];
            m_pendingBySender.put(key, counts);
        }
        // Out-of-range priorities are counted at the nearest end, for example 12 under 9 and -1
        // under 0, the same clamp isEmpty uses.
        int prio = Math.min(Math.max(pm.getPriority(), 0), counts.length - 1);
        if (delta < 0 && counts[prio] == 0)
        {
            return false;
        }
        counts[prio] += delta;
        for (int i = 0; i < counts.length; i++)
        {
            if (counts[i] > 0)
            {
                return true;
            }
        }
        m_pendingBySender.remove(key);
        return true;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("OffloadedPubSubQueue[size= " + m_queue.size()
                                           + " memory= " + m_memoryLength + " senders=");
        for (Iterator it = m_pendingBySender.keySet().iterator(); it.hasNext(); )
        {
            sb.append(' ').append(it.next());
        }
        return sb.append(']').toString();
    }
}
