/*
 * Holds one queued item, with its payload, tracking number, priority, size, re-enqueue count and
 * enqueue time, plus previous and next links so it can sit in a doubly linked queue and be reused
 * through recycle. The accessors lock the element, but the link, priority, payload and re-enqueue
 * fields are public and can be changed without that lock.
 */
package progress.message.broker;

public class QElement implements IRecyclable
{
    // Used for Qs so that each QElement is both in a Q and serially reusable
    public QElement m_next = null;
    public QElement m_prev = null;
    /**
     * A value of -1 marks an unset priority, and recycle restores it.
     */
    public byte     m_prio = (byte) -1;
    public Object   m_payload = null;
    protected long  m_tracking = 0;
    protected long  m_size = 0;
    public byte     m_reenqueues = 0;
    /**
     * The constructor does not set this, so it stays 0 until setEnqueueTime is called.
     */
    protected long  m_enqueueTime;

    public QElement(Object payload, long tracking, int prio, long sz)
    {
        m_payload = payload;
        m_tracking = tracking;
        // The priority is narrowed to a byte, so values outside -128..127 wrap around.
        m_prio = (byte)prio;
        m_size = sz;
    }

    public synchronized void setPayload(Object obj) { m_payload = obj; }
    public final synchronized void unsetPayload() { m_payload = null; }
    public synchronized Object getPayload() { return m_payload; }
    public synchronized void setTracking(long tracking) { m_tracking = tracking; }
    public synchronized long getTracking() { return m_tracking; }
    public synchronized void setPriority(int prio) { m_prio = (byte)prio; }
    public synchronized int getPriority() { return m_prio; }
    public synchronized void setPayloadSize(long sz) { m_size = sz; }
    public synchronized long getPayloadSize() { return m_size; }
    public synchronized void setReenqueueCount(byte reenqueues) { m_reenqueues = reenqueues; }
    public synchronized byte getReenqueueCount() { return m_reenqueues; }
    public synchronized void setPrevious(QElement prev) { m_prev = prev; }
    public synchronized QElement getPrevious() { return m_prev; }
    public synchronized void setNext(QElement next) { m_next = next; }
    public synchronized QElement getNext() { return m_next; }
    public synchronized void setEnqueueTime(long tm) { m_enqueueTime = tm; }
    public synchronized long getEnqueueTime() { return m_enqueueTime; }

    /**
     * Resets every field to its initial value, links included, so a reused element carries no old
     * payload or neighbours into its next use.
     */
    public synchronized void recycle()
    {
        m_payload = null;
        m_tracking = 0;
        m_prio = -1;
        m_size = 0;
        m_reenqueues = 0;
        m_prev = null;
        m_next = null;
        m_enqueueTime = 0;
    }

    public synchronized Object clone()
    {
        // Only field values are copied: the payload object and the neighbour links are shared with
        // the original, so the clone points into the same queue.
        QElement clone = new QElement(m_payload, m_tracking, m_prio, m_size);
        clone.setReenqueueCount(m_reenqueues);
        clone.setEnqueueTime(m_enqueueTime);
        clone.m_prev = m_prev;
        clone.m_next = m_next;
        return clone;
    }

    public String toString()
    {
        return "QElement - " +
        "tracking ID:" + m_tracking + ", " +
        "priority:" + m_prio + ", " +
        "size:" + m_size + ", " +
        "reenqueues:" + m_reenqueues + ", " +
        "enqueueTime: " + m_enqueueTime;
    }
}
