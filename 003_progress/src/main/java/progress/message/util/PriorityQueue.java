package progress.message.util;

import java.util.ArrayDeque;

/**
 * A queue with a fixed number of priorities (0 is the lowest); dequeue takes the oldest
 * element of the highest priority that has one. dequeueWait waits for an element until the
 * queue is cancelled. Synchronized on itself.
 */
public class PriorityQueue
{
    /**
     * An element together with the priority it was queued with.
     */
    public static class PriorityQueueElement
    {
        public Object m_payload;
        /**
         * The priority as given, before clamping: enqueue(x, 9) on a 3-level queue is kept at
         * level 2 yet reports 9.
         */
        public int m_prio;

        public PriorityQueueElement(Object payload, int prio)
        {
            m_payload = payload;
            m_prio = prio;
        }
    }

    private final ArrayDeque<PriorityQueueElement>[] m_levels;
    /**
     * Always the sum of the sizes of all levels.
     */
    private int m_enqueued;
    private boolean m_cancelled;

    @SuppressWarnings("unchecked")
    public PriorityQueue(int numPriorities)
    {
        // At least one level, so clamp always has a level to return.
        m_levels = new ArrayDeque[Math.max(numPriorities, 1)];
        for (int i = 0; i < m_levels.length; i++)
            m_levels[i] = new ArrayDeque<PriorityQueueElement>();
    }

    public int getNumPriorities()
    {
        return m_levels.length;
    }

    /** queues the element and wakes a waiting dequeueWait */
    public void enqueue(Object obj, int prio)
    {
        enqueue(obj, prio, true);
    }

    /**
     * Queues the element at the priority (clamped to the queue's range).
     *
     * @param notify true to wake a thread waiting in dequeueWait
     */
    public synchronized void enqueue(Object obj, int prio, boolean notify)
    {
        m_levels[clamp(prio)].addLast(new PriorityQueueElement(obj, prio));
        m_enqueued++;
        // With notify false a thread in dequeueWait keeps waiting until something else wakes it;
        // the element still counts.
        if (notify)
            notifyAll();
    }

    /** removes and returns the next element, or null if the queue is empty */
    public synchronized Object dequeue()
    {
        PriorityQueueElement e = dequeueElem();
        return (e == null) ? null : e.m_payload;
    }

    /** removes and returns the next element with its priority, or null if the queue is empty */
    public synchronized PriorityQueueElement dequeueElem()
    {
        // Highest level first; within a level, oldest first.
        for (int i = m_levels.length - 1; i >= 0; i--)
        {
            PriorityQueueElement e = m_levels[i].pollFirst();
            if (e != null)
            {
                m_enqueued--;
                return e;
            }
        }
        return null;
    }

    /**
     * Removes and returns the next element, waiting for one if the queue is empty.
     *
     * @return the element, or null once the queue has been cancelled
     */
    public synchronized Object dequeueWait() throws InterruptedException
    {
        while (m_enqueued == 0 && !m_cancelled)
            wait();
        // Once cancelled, gives null even when elements are still queued.
        if (m_cancelled)
            return null;
        Object o = dequeue();
        // Wakes the other threads waiting on this queue, which check the count again.
        notifyAll();
        return o;
    }

    /** ends every wait in dequeueWait, now and later */
    public synchronized void cancel()
    {
        // Stays cancelled; there is no way back.
        m_cancelled = true;
        notifyAll();
    }

    public synchronized boolean isEmpty()
    {
        return m_enqueued == 0;
    }

    /** the number of elements queued */
    public synchronized int getEnqueued()
    {
        return m_enqueued;
    }

    private int clamp(int prio)
    {
        if (prio < 0)
            return 0;
        // Priorities below 0 go to level 0, those at or above the count to the top level.
        return (prio >= m_levels.length) ? m_levels.length - 1 : prio;
    }
}
