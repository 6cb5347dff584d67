package progress.message.broker.gs;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.MergedBrokerSubscription;
import progress.message.msg.IMgram;

/**
 * Tracks the messages held for one remote routing node. The node's parent tracker (made with the
 * node name only) counts the node's messages in the routing queue and holds a child tracker per
 * topic the node subscribes to; a child counts the messages matched by that topic's merged
 * subscription, and the matched size since the last ping.
 */
public class GSTracker
{
    private String m_node;
    private MergedBrokerSubscription m_subscription;
    private Hashtable m_children;

    private long m_messageCount;
    private long m_messageSize;
    private long m_matchSize;

    /** The parent tracker of a remote node. */
    GSTracker(String node)
    {
        m_node = node;
        // Only a parent tracker has a child table; on a child, addChild and the other child
        // methods throw a NullPointerException.
        m_children = new Hashtable();
    }

    /** The child tracker of one topic subscribed from the node. */
    GSTracker(String node, MergedBrokerSubscription mbs)
    {
        m_node = node;
        m_subscription = mbs;
    }

    public String getRemoteNodeName()
    {
        return m_node;
    }

    /** The topic of a child tracker; null for the node's parent tracker. */
    public String getTopic()
    {
        return (m_subscription == null) ? null : m_subscription.getTopic();
    }

    /** The merged subscription's client id, or the node name for the parent tracker. */
    public String getClientId()
    {
        // A child's id is the merged subscription's numeric client id as a decimal string.
        return (m_subscription == null) ? m_node : Long.toString(m_subscription.getClientId());
    }

    public String[] getSelectors()
    {
        return (m_subscription == null) ? null : m_subscription.getSelectorStrings();
    }

    public boolean getSelectorAtBroker()
    {
        return (m_subscription != null) && m_subscription.getSelectorAtBroker();
    }

    public synchronized long getMessageCount()
    {
        return m_messageCount;
    }

    public synchronized long getMessageSize()
    {
        return m_messageSize;
    }

    /** A message for the node was added to the routing queue. */
    public synchronized void messageAdded(IMgram mg)
    {
        m_messageCount++;
        m_messageSize += mg.getEnqueuedSize();
    }

    /** A message for the node left the routing queue. */
    public synchronized void messageRemoved(IMgram mg)
    {
        // The count and size stop at 0, so a removal without a matching add never drives them
        // negative.
        if (m_messageCount > 0) {
            m_messageCount--;
        }
        m_messageSize = Math.max(0, m_messageSize - mg.getEnqueuedSize());
    }

    /** The node's routing queue was emptied. */
    public synchronized void reset()
    {
        m_messageCount = 0;
        m_messageSize = 0;
    }

    /** A message matched the child's subscription. */
    public synchronized void messageMatched(IMgram mg)
    {
        int size = mg.getEnqueuedSize();
        // When the enqueued size is not positive, the body length is used instead.
        if (size <= 0) {
            size = mg.getBodyLength();
        }
        m_messageCount++;
        m_messageSize += size;
        // The match size builds up until resetMatchStats(); that call leaves the count and size
        // unchanged.
        m_matchSize += size;
    }

    public synchronized long getMessageMatchSize()
    {
        return m_matchSize;
    }

    public synchronized void resetMatchStats()
    {
        m_matchSize = 0;
    }

    synchronized void addChild(String topic, GSTracker child)
    {
        m_children.put(topic, child);
    }

    synchronized void removeChild(String topic)
    {
        m_children.remove(topic);
    }

    synchronized boolean hasChildren()
    {
        return !m_children.isEmpty();
    }

    synchronized GSTracker getChild(String topic)
    {
        return (GSTracker)m_children.get(topic);
    }

    /** The child trackers; callers hold this tracker's lock while they enumerate. */
    Enumeration getChildren()
    {
        return m_children.elements();
    }
}
