package progress.message.zclient;

import progress.message.broker.IBufferListener;

/**
 * Counts the bytes held in a priority queue. Messages of normal priority
 * (0..4) are taken up to the normal limit, high priority ones (5 and up)
 * up to the high limit; below the reserved size everything is taken. When
 * a message is refused the quencher is told the lowest priority still
 * taken; once the queue drains to the restart threshold it is told 0.
 */
public class PrioQueueLimiter
{
    /** default normal and high limit in bytes (client queues) */
    public static final int DEFAULT_LIMIT = 1048576;

    /** first priority counted as high */
    public static final int HIGH_PRIORITY = 5;

    private final int m_normLimit;
    private final int m_reserved;
    private final int m_highLimit;
    private final int m_restartThreshold;
    private final IQuencher m_quencher;
    private final IBufferListener m_listener;

    private long m_size;
    private int m_minEnqueuePriority = 0;

    /**
     * Sizes are taken as given; only Builder.build makes them consistent first.
     */
    PrioQueueLimiter(int normLimit, int reserved, int highLimit, int restartThreshold,
                     IQuencher quencher, IBufferListener listener)
    {
        m_normLimit = normLimit;
        m_reserved = reserved;
        m_highLimit = highLimit;
        m_restartThreshold = restartThreshold;
        m_quencher = quencher;
        m_listener = listener;
    }

    /** A limiter with the default client sizes. */
    public PrioQueueLimiter(IQuencher quencher)
    {
        // The Builder defaults are already consistent (reserved 0, normal and high 1048576,
        // restart 524288), so nothing is normalized here and no listener is set.
        this(new Builder(), quencher);
    }

    private PrioQueueLimiter(Builder b, IQuencher quencher)
    {
        this(b.getNormLimit(), b.getReserved(), b.getHighLimit(), b.getRestartThreshold(), quencher, null);
    }

    private int limitFor(int prio)
    {
        return (prio >= HIGH_PRIORITY) ? m_highLimit : m_normLimit;
    }

    public synchronized boolean hasRoom(int size, int prio)
    {
        // An empty queue takes any message however large, and so does a queue that stays within
        // the reserved size, whatever the priority.
        if (m_size <= 0 || m_size + size <= m_reserved)
            return true;
        if (m_size + size <= limitFor(prio))
            return true;
        // A refused message raises the minimum to one above its own priority. For example, with
        // the normal limit full, a refused priority 3 message sets the minimum to 4.
        quench(prio + 1);
        return false;
    }

    public boolean hasRoom(int size, byte prio)
    {
        return hasRoom(size, (int) prio);
    }

    public void add(int size, byte prio)
    {
        add(size, (int) prio);
    }

    public void add(int size, int prio)
    {
        boolean empty, head;
        synchronized (this)
        {
            long before = m_size;
            m_size += size;
            // More was removed than was counted; the count is clamped to 0 so later checks still
            // work.
            if (m_size < 0)
            {
                SessionConfig.logMessage(prAccessor.getString("STR081") + ": " + m_size, SessionConfig.getLevelWarning());
                m_size = 0;
            }
            // Only an addition can quench and only a removal can lift it. The quench is lifted
            // only once the queue has drained to the restart threshold, not as soon as it drops
            // below the limit.
            if (size > 0 && m_size > limitFor(prio))
                quench(prio + 1);
            else if (size < 0 && m_minEnqueuePriority > 0 && m_size <= m_restartThreshold)
                quench(0);
            // The listener events are worked out under the lock but sent after it is released, so
            // other threads are not held while the listener runs. A new head is reported when the
            // queue stops being empty and after each removal that leaves messages.
            empty = (m_size == 0 && before > 0);
            head = (before == 0 && m_size > 0) || (size < 0 && m_size > 0);
        }
        if (m_listener != null)
        {
            if (empty)
                m_listener.onEmpty();
            else if (head)
                m_listener.onNewMessageAtHead();
        }
    }

    private void quench(int prio)
    {
        // Priority 10 is the highest minimum, so a refused priority 10 message still gives 10.
        if (prio > 10)
            prio = 10;
        // The quencher is told only of changes, never the same minimum twice in a row.
        if (prio != m_minEnqueuePriority)
        {
            m_minEnqueuePriority = prio;
            if (m_quencher != null)
                m_quencher.setMinEnqueuePriority(prio);
        }
    }

    /**
     * The listener is not told of the emptied queue.
     */
    public synchronized void reset()
    {
        m_size = 0;
        quench(0);
    }

    public synchronized long size()
    {
        return m_size;
    }

    public synchronized int getMinEnqueuePriority()
    {
        return m_minEnqueuePriority;
    }

    public String toString()
    {
        return "PrioQueueLimiter[size=" + m_size + ", norm=" + m_normLimit + ", reserved=" + m_reserved
            + ", high=" + m_highLimit + ", restart=" + m_restartThreshold + ", minPrio=" + m_minEnqueuePriority + "]";
    }

    /**
     * Collects the sizes of a limiter and makes them consistent (reserved
     * at most the normal limit, normal at most the high limit, restart
     * threshold below the normal limit), telling the callback of each
     * change.
     */
    public static class Builder
    {
        /** Told when a size had to be changed to be consistent. */
        public interface Callback
        {
            void normLimitChanged(int old, int current);

            void reservedChanged(int old, int current);

            void highLimitChanged(int old, int current);

            void restartThresholdChanged(int old, int current);
        }

        private final Callback m_callback;
        private int m_normLimit = DEFAULT_LIMIT;
        private int m_reserved = 0;
        private int m_highLimit = DEFAULT_LIMIT;
        private int m_restartThreshold = DEFAULT_LIMIT / 2;

        public Builder()
        {
            this(null);
        }

        public Builder(Callback callback)
        {
            m_callback = callback;
        }

        public Builder normLimit(int v) { m_normLimit = v; return this; }
        public Builder reserved(int v) { m_reserved = v; return this; }
        public Builder highLimit(int v) { m_highLimit = v; return this; }
        public Builder restartThreshold(int v) { m_restartThreshold = v; return this; }

        public int getNormLimit() { return m_normLimit; }
        public int getReserved() { return m_reserved; }
        public int getHighLimit() { return m_highLimit; }
        public int getRestartThreshold() { return m_restartThreshold; }

        private void normalize()
        {
            // The normal limit goes first because the other three are checked against it.
            if (m_normLimit < 0)
            {
                if (m_callback != null) m_callback.normLimitChanged(m_normLimit, 0);
                m_normLimit = 0;
            }
            if (m_highLimit < m_normLimit)
            {
                if (m_callback != null) m_callback.highLimitChanged(m_highLimit, m_normLimit);
                m_highLimit = m_normLimit;
            }
            if (m_reserved < 0 || m_reserved > m_normLimit)
            {
                // A negative reserved size becomes 0 and one above the normal limit becomes the
                // normal limit.
                int v = (m_reserved < 0) ? 0 : m_normLimit;
                if (m_callback != null) m_callback.reservedChanged(m_reserved, v);
                m_reserved = v;
            }
            if (m_restartThreshold < 0 || m_restartThreshold > m_normLimit)
            {
                // Any out of range threshold becomes half the normal limit, e.g. 500 for a normal
                // limit of 1000; a threshold equal to the normal limit is kept.
                int v = m_normLimit / 2;
                if (m_callback != null) m_callback.restartThresholdChanged(m_restartThreshold, v);
                m_restartThreshold = v;
            }
        }

        public PrioQueueLimiter build(IQuencher quencher)
        {
            return build(quencher, null);
        }

        public PrioQueueLimiter build(IQuencher quencher, IBufferListener listener)
        {
            normalize();
            return new PrioQueueLimiter(m_normLimit, m_reserved, m_highLimit, m_restartThreshold, quencher, listener);
        }
    }
}
