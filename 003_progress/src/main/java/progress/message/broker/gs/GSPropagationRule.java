package progress.message.broker.gs;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A global subscription propagation rule: local subscriptions on topics that intersect the
 * rule's topic are propagated to each node of the rule's node list (a comma separated string).
 */
public class GSPropagationRule implements IGSPropagationRule
{
    /**
     * Ids come from a counter shared by the whole process, starting at 1. It is taken under the
     * class lock so rules built on different threads never share an id.
     */
    private static int s_nextID = 1;

    private int m_id;
    private String m_topic;
    private String m_fromNode;
    private Vector m_toNodes = new Vector();

    public GSPropagationRule(String topic, String toNodes)
    {
        this(topic, toNodes, null);
    }

    GSPropagationRule(String topic, String toNodes, String fromNode)
    {
        synchronized (GSPropagationRule.class) {
            m_id = s_nextID++;
        }
        m_topic = topic;
        m_fromNode = fromNode;
        addMoreToNodes(toNodes);
    }

    public int getID()
    {
        return m_id;
    }

    public String getTopic()
    {
        return m_topic;
    }

    /** The live node list; callers may remove nodes and then reset the string. */
    public Vector getToNodeList()
    {
        return m_toNodes;
    }

    public String getToNodeListString()
    {
        return GSManager.convertNodes(m_toNodes);
    }

    /** Replaces the node list by the nodes of a comma separated string (none for null). */
    void setToNodeListString(String toNodes)
    {
        // Cleared first, so a null string leaves the rule with no nodes.
        m_toNodes.removeAllElements();
        addMoreToNodes(toNodes);
    }

    /** Adds the nodes of a comma separated string that the rule does not hold yet. */
    void addMoreToNodes(String toNodes)
    {
        if (toNodes == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(toNodes, ",");
        while (st.hasMoreTokens()) {
            String node = st.nextToken().trim();
            // Blank entries and repeats are skipped. For example, " a, ,b,a" gives [a, b].
            if (node.length() > 0 && !m_toNodes.contains(node)) {
                m_toNodes.addElement(node);
            }
        }
    }

    public String toString()
    {
        return "[GSPropagationRule id=" + m_id + " topic=" + m_topic
               + (m_fromNode == null ? "" : " from=" + m_fromNode)
               + " to=" + getToNodeListString() + "]";
    }
}
