package progress.message.util;

import progress.message.zclient.SubjectUtil;

/**
 * Naming rules of queues: the subject of a queue is "$Q." + the queue name; the subject of a
 * message group of a queue is "$Q." + queue name + "$MSGGROUP$" + group name; the broker tells a
 * queue client about its queue (queueEmpty, queueNotEmpty, endOfBrowse, ...) on the client's
 * queue client subject, "$QSYS.client." + uid + "." + appid + "." + the notice.
 */
public final class QueueUtil
{
    private static final String QUEUE_PREFIX = "$Q.";

    /** separates the queue name from the group name in a message group subject */
    private static final String MESSAGE_GROUP_SEPARATOR = "$MSGGROUP$";

    /**
     * Selector identifier of the routing node a message in the routing queue waits for; the
     * broker's selector evaluates it from the message's routing.
     */
    private static final String ROUTING_NODE_IDENTIFIER = "JMS_SonicMQ_routingNode";

    private QueueUtil()
    {
    }

    /**
     * @return the subject on which the queue client uid/appid gets the notice
     */
    public static String getQueueClientSubject(String uid, String appid, String notice)
    {
        return "$QSYS.client." + uid + "." + appid + "." + notice;
    }

    /**
     * @param jmsName the JMS name of a queue subject (without "$Q.")
     * @return true if it names a message group of a queue
     */
    public static boolean isQueueMessageGroupSubject(String jmsName)
    {
        // The test is "> 0", not ">= 0": a name that starts with the separator would leave an
        // empty queue name, so it is not taken as a group subject.
        return jmsName != null && jmsName.indexOf(MESSAGE_GROUP_SEPARATOR) > 0;
    }

    public static String getQueueNameFromMessageGroupSubject(String jmsName)
    {
        // The name must contain the separator, or indexOf gives -1 and substring throws. The split
        // is at the first separator, so "orders$MSGGROUP$eu" gives "orders".
        return jmsName.substring(0, jmsName.indexOf(MESSAGE_GROUP_SEPARATOR));
    }

    public static String getGroupNameFromMessageGroupSubject(String jmsName)
    {
        // Everything after the first separator, so "orders$MSGGROUP$eu" gives "eu", and a group
        // name may itself contain "$MSGGROUP$".
        return jmsName.substring(jmsName.indexOf(MESSAGE_GROUP_SEPARATOR) + MESSAGE_GROUP_SEPARATOR.length());
    }

    /**
     * @return the subject under which access rights to the queue are kept
     */
    public static String queueNameToSecSubject(String queueName)
    {
        return QUEUE_PREFIX + queueName;
    }

    /**
     * @param queueName a queue name, which may be a wildcard (a global queue "*")
     * @return the match vector of the queue's subject
     */
    public static int[] queueNameToMatchVector(String queueName)
    {
        return SubjectUtil.computeMatchVector(QUEUE_PREFIX + queueName, true);
    }

    /**
     * Narrows a browser of the routing queue to the messages waiting for one routing node.
     * @param selector the browser's own selector, or null
     * @param routingNode the routing node (the pending queue name of its remote broker)
     * @return the combined selector
     */
    public static String createRoutingQueueBrowserSelector(String selector, String routingNode)
    {
        // Quotes are doubled as selector string literals require, so routing node a'b gives
        // JMS_SonicMQ_routingNode = 'a''b' and the name stays one literal.
        String nodeCondition = ROUTING_NODE_IDENTIFIER + " = '" + routingNode.replace("'", "''") + "'";
        // A null or blank selector narrows nothing, so the node condition stands alone.
        if (selector == null || selector.trim().length() == 0)
            return nodeCondition;
        // The parentheses keep the AND over the whole selector: without them "a OR b" would become
        // "a OR (b AND node)", since AND binds tighter than OR.
        return "(" + selector + ") AND " + nodeCondition;
    }
}
