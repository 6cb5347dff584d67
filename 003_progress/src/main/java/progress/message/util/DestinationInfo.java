package progress.message.util;

import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * A destination as the JMS_SonicMQ_destinationUndelivered and
 * JMS_SonicMQ_undeliveredOriginalJMSDestination properties hold it: the destination's full name,
 * "routingNode::name" or just "name", with "$Q." in front for a queue. For example
 * "$Q.NodeB::orders" is the queue orders on routing node NodeB, and "prices" a topic on the
 * local node.
 */
public class DestinationInfo
{
    private static final String QUEUE_PREFIX = "$Q.";
    private static final String ROUTING_SEPARATOR = "::";

    private final boolean m_isQueue;
    private final String m_routing;
    private final String m_name;
    private final String m_localNodeName;

    /**
     * @param destination the destination string, as described above
     * @param localNodeName the routing node of this broker (or the client's broker)
     */
    public DestinationInfo(String destination, String localNodeName)
    {
        m_localNodeName = localNodeName;
        // The prefix is taken off before splitting, so in "$Q.NodeB::orders" the node is NodeB.
        m_isQueue = destination.startsWith(QUEUE_PREFIX);
        String fullName = m_isQueue ? destination.substring(QUEUE_PREFIX.length()) : destination;
        int sep = routingSeparatorIndex(fullName);
        // A separator at index 0 is not taken: "::x" is a name with no routing node.
        if (sep > 0)
        {
            m_routing = fullName.substring(0, sep);
            m_name = fullName.substring(sep + ROUTING_SEPARATOR.length());
        }
        else
        {
            m_routing = null;
            m_name = fullName;
        }
    }

    /**
     * The "::" that separates the routing node from the name; one inside the bracketed IPv6
     * host of an HTTP(S) URL name is not a separator.
     */
    private static int routingSeparatorIndex(String fullName)
    {
        int sep = fullName.indexOf(ROUTING_SEPARATOR);
        if (sep > 0 && DraDestUtil.isHttpOrHttps(fullName))
        {
            int close = fullName.indexOf(']');
            if (fullName.indexOf("://[") > 0 && close > sep)
                sep = fullName.indexOf(ROUTING_SEPARATOR, close);
            else if (fullName.indexOf("://") < sep)
                sep = -1;
        }
        return sep;
    }

    public boolean isQueue()
    {
        return m_isQueue;
    }

    /**
     * @return the routing node named in the destination, or null if it names none
     */
    public String getRouting()
    {
        return m_routing;
    }

    /**
     * @return the destination's JMS name (without routing node and without "$Q.")
     */
    public String getSubject()
    {
        return m_name;
    }

    /**
     * @return the subject string of the destination ("$Q." + name for a queue)
     */
    public String getFullSubject()
    {
        return m_isQueue ? QUEUE_PREFIX + m_name : m_name;
    }

    public ISubject getISubject()
    {
        return new Subject(getFullSubject());
    }

    /**
     * @return true for a topic on a routing node other than the local one
     */
    public boolean isRemoteTopic()
    {
        // A queue, a topic with no or an empty node, or one on the local node is not a remote
        // topic.
        return !m_isQueue && m_routing != null && m_routing.length() > 0
               && !m_routing.equals(m_localNodeName);
    }

}
