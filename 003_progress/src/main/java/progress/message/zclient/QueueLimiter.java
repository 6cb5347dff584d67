package progress.message.zclient;

/**
 * Counts the bytes held in a queue against a limit. An empty queue always
 * takes the next item, however large.
 */
public class QueueLimiter
{
    private final int m_max;

    /** bytes held now */
    public int m_size;

    public QueueLimiter(int max)
    {
        m_max = max;
    }

    /** @return true if an item of size bytes fits */
    public synchronized boolean hasRoom(int size)
    {
        // With a limit of 100 and 90 bytes held, an item of 10 bytes fits and one of 11 does not.
        return m_size <= 0 || m_size + size <= m_max;
    }

    /** Adds (or, negative, removes) bytes; wakes the threads waiting for room. */
    public synchronized void add(int size)
    {
        m_size += size;
        // More was removed than was counted; the count is clamped to 0 with a warning.
        if (m_size < 0)
        {
            SessionConfig.logMessage(prAccessor.getString("STR083") + ": " + m_size, SessionConfig.getLevelWarning());
            m_size = 0;
        }
        // Only a removal can make room, so threads waiting on this limiter are woken only then.
        if (size < 0)
            notifyAll();
    }

    public synchronized void reset()
    {
        m_size = 0;
        notifyAll();
    }

    public int getMax()
    {
        return m_max;
    }

    public String toString()
    {
        return "QueueLimiter[" + m_size + "/" + m_max + "]";
    }
}
