/*
 * Queue element that carries a node name and a destination name alongside the payload, tracking
 * id, priority, size and expiry kept by SavableQElement. The name setters and getters are
 * synchronized on the element, so a reader sees both names from one update. recycle clears the
 * names for reuse, and repopulate refills every field in place.
 */
package progress.message.broker;

public class PendingQElement extends SavableQElement
{
    // node, dest
    protected String m_node;

    protected String m_dest;

    public PendingQElement(Object payload, long tracking, int prio, long sz, long tte, String node,
        String dest)
    {
        super(payload, tracking, prio, sz, tte);
        // Non-null names are interned so that equal names share one String instance; a null name
        // stays null.
        if (node != null)
        {
            m_node = node.intern();
        }

        if (dest != null)
        {
            m_dest = dest.intern();
        }
    }

    public synchronized void repopulate(Object payload, long tracking, int prio, long sz, long tte,
        String node, String dest)
    {
        m_payload = payload;
        m_tracking = tracking;
        // Narrowed to a byte, so priorities outside -128..127 wrap; for example 200 is stored as
        // -56.
        m_prio = (byte) prio;
        m_size = sz;
        m_tte = tte;
        m_node = (node != null) ? node.intern() : null;
        m_dest = (dest != null) ? dest.intern() : null;
    }

    public synchronized void setGlobalDestination(String node, String dest)
    {
        // Unlike the constructor and repopulate, this method stores the names as given and does
        // not intern them.
        m_node = node;
        m_dest = dest;
    }

    public synchronized void unsetGlobalDestination()
    {
        m_node = null;
        m_dest = null;
    }

    public synchronized String getGlobalDestination()
    {
        // A null part prints as "null", so a null node with dest "Q1" gives "null::Q1".
        return m_node + "::" + m_dest;
    }

    public synchronized String getDestination()
    {
        return m_dest;
    }

    public synchronized String getNode()
    {
        return m_node;
    }

    @Override
    public synchronized void recycle()
    {
        super.recycle();
        m_node = null;
        m_dest = null;
    }

    @Override
    public synchronized Object clone()
    {
        PendingQElement qel = new PendingQElement(m_payload, m_tracking, m_prio, m_size, m_tte,
            m_node, m_dest);
        qel.setReenqueueCount(m_reenqueues);
        // The copy takes the original's neighbour links, so it points into the same list even
        // though no neighbour links back to it.
        qel.m_prev = m_prev;
        qel.m_next = m_next;
        qel.m_flags = m_flags;
        qel.m_enqueueTime = m_enqueueTime;

        return qel;
    }

    @Override
    public String toString()
    {
        return "SavableQElement" + " - tracking ID:" + m_tracking + ", priority:" + m_prio
                + ", size:" + m_size + ", reenqueues:" + m_reenqueues + ", tte:" + m_tte
                + ", node:" + m_node + ", dest:" + m_dest + ", flags:" + m_flags;
    }
}
