package progress.message.broker.gs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.RemoteSubscriptionHolder;

/**
 * The table of global subscription propagation rules, keyed by rule id. It starts with the rules
 * of the broker's configuration (property GLOBAL_SUBSCRIPTIONS_VECTOR: one
 * RemoteSubscriptionHolder per topic).
 */
class GSPropagationRuleList
{
    private Hashtable m_rules = new Hashtable();

    GSPropagationRuleList(AgentRegistrar reg)
    {
        // With no broker properties the list starts empty.
        if (Config.getProperties() == null) {
            return;
        }
        Object configured = Config.getProperties().get("GLOBAL_SUBSCRIPTIONS_VECTOR");
        // A property that is not a Vector is ignored. Each element must be a
        // RemoteSubscriptionHolder, or the cast throws.
        if (configured instanceof Vector) {
            Enumeration e = ((Vector)configured).elements();
            while (e.hasMoreElements()) {
                RemoteSubscriptionHolder h = (RemoteSubscriptionHolder)e.nextElement();
                // Configured rules have no from node.
                addRule(h.getTopic(), GSManager.convertNodes(h.getNodes()), null);
            }
        }
    }

    synchronized GSPropagationRule addRule(String topic, String toNodes, String fromNode)
    {
        GSPropagationRule rule = new GSPropagationRule(topic, toNodes, fromNode);
        // Keyed by id, not topic, so several rules may share a topic; getRule returns them all.
        m_rules.put(Integer.valueOf(rule.getID()), rule);
        return rule;
    }

    synchronized void deleteRule(GSPropagationRule rule)
    {
        m_rules.remove(Integer.valueOf(rule.getID()));
    }

    /** The rules for exactly this topic, or null when there are none. */
    synchronized GSPropagationRule[] getRule(String topic)
    {
        Vector found = new Vector();
        Enumeration e = m_rules.elements();
        while (e.hasMoreElements()) {
            GSPropagationRule r = (GSPropagationRule)e.nextElement();
            if (r.getTopic().equals(topic)) {
                found.addElement(r);
            }
        }
        if (found.isEmpty()) {
            // Returns null rather than an empty array, so callers must check for it.
            return null;
        }
        GSPropagationRule[] rules = new GSPropagationRule[found.size()];
        found.copyInto(rules);
        return rules;
    }

    /** The live table of rules (id -> rule). */
    Hashtable getRules()
    {
        return m_rules;
    }

    synchronized boolean isEmpty()
    {
        return m_rules.isEmpty();
    }

    /** The rules that propagate to the given node. */
    synchronized Vector findRulesContain(String nodeName)
    {
        Vector found = new Vector();
        Enumeration e = m_rules.elements();
        while (e.hasMoreElements()) {
            GSPropagationRule r = (GSPropagationRule)e.nextElement();
            // Matches the node name exactly, as it was stored after trimming.
            if (r.getToNodeList().contains(nodeName)) {
                found.addElement(r);
            }
        }
        return found;
    }

    synchronized void dump()
    {
        System.out.println("[GSPropagationRuleList Dump]: " + m_rules.size() + " rules");
        Enumeration e = m_rules.elements();
        while (e.hasMoreElements()) {
            System.out.println("    " + e.nextElement());
        }
    }
}
