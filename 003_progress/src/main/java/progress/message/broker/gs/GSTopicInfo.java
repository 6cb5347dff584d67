package progress.message.broker.gs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One topic propagated to a remote node: how many local subscribers it has and, per selector
 * (the empty string for subscribers without one), how many subscribers use it. A subscribe
 * request is due whenever the set of distinct selectors changes.
 */
class GSTopicInfo
{
    private String m_topic;
    private int m_subscriberCount = 0;
    // selector -> int[1] use count
    private Hashtable m_selectors = new Hashtable();
    // failure code reported by the remote node for the latest request, 0 when none
    private int m_failureCode = 0;

    GSTopicInfo(String topic)
    {
        m_topic = topic;
    }

    /**
     * Adds a subscriber (newSubscription) or changes the selectors of an existing one.
     * @return true if the set of distinct selectors changed
     */
    boolean addOrUpdateSubscriber(boolean newSubscription, Vector addedSelectors, Vector removedSelectors)
    {
        // An update to a topic with no subscribers is counted as a new subscriber.
        if (newSubscription || m_subscriberCount == 0) {
            m_subscriberCount++;
        }
        boolean changed = false;
        if (removedSelectors != null) {
            for (int i = 0; i < removedSelectors.size(); i++) {
                changed |= release((String)removedSelectors.elementAt(i));
            }
        }
        if (addedSelectors != null) {
            for (int i = 0; i < addedSelectors.size(); i++) {
                changed |= hold((String)addedSelectors.elementAt(i));
            }
        }
        return changed;
    }

    /**
     * Removes a subscriber with the given selectors.
     * @return true if the set of distinct selectors changed
     */
    boolean deleteSubscriber(String[] selectors)
    {
        // The count stops at 0.
        if (m_subscriberCount > 0) {
            m_subscriberCount--;
        }
        boolean changed = false;
        if (selectors != null) {
            for (int i = 0; i < selectors.length; i++) {
                changed |= release(selectors[i]);
            }
        }
        return changed;
    }

    private boolean hold(String selector)
    {
        // A null selector is stored as "", the key for subscribers without a selector.
        if (selector == null) {
            selector = "";
        }
        int[] count = (int[])m_selectors.get(selector);
        if (count == null) {
            m_selectors.put(selector, new int[] { 1 });
            return true;
        }
        // Only the first holder changes the selector set. For example, two subscribers with the
        // same selector return true, then false.
        count[0]++;
        return false;
    }

    private boolean release(String selector)
    {
        if (selector == null) {
            selector = "";
        }
        int[] count = (int[])m_selectors.get(selector);
        if (count == null) {
            // Releasing a selector that is not held changes nothing.
            return false;
        }
        // The selector leaves the set only when its last holder releases it.
        if (--count[0] > 0) {
            return false;
        }
        m_selectors.remove(selector);
        return true;
    }

    int getSubscriberCount()
    {
        return m_subscriberCount;
    }

    /** The distinct selectors now held for the topic. */
    String[] getSelectors()
    {
        // The order follows the Hashtable's enumeration, not insertion. "" is included when any
        // subscriber has no selector.
        String[] result = new String[m_selectors.size()];
        Enumeration e = m_selectors.keys();
        for (int i = 0; e.hasMoreElements(); i++) {
            result[i] = (String)e.nextElement();
        }
        return result;
    }

    void setFailureCode(int failureCode)
    {
        m_failureCode = failureCode;
    }

    void dump()
    {
        StringBuffer sb = new StringBuffer("        [GSTopicInfo] [topic] ").append(m_topic)
            .append(" [subscribers] ").append(m_subscriberCount)
            .append(" [failure code] ").append(m_failureCode).append(" [selectors]");
        Enumeration e = m_selectors.keys();
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            sb.append(" '").append(s).append("' x").append(((int[])m_selectors.get(s))[0]);
        }
        System.out.println(sb.toString());
    }
}
