package progress.message.jimpl;

import java.text.MessageFormat;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.ISubject;

/**
 * Helpers for destination names. A name is "name" or "node::name"; with
 * several hops ("a::b::name") everything before the last "::" is the routing
 * part.
 */
public final class DestUtil
{
    private static final String SEPARATOR = Destination.ROUTING_SEPARATOR;

    /** longest queue or topic name (without routing) */
    static final int MAX_NAME_LENGTH = 256;

    /** longest routing node name */
    static final int MAX_ROUTING_LENGTH = 128;

    private DestUtil() {
    }

    /**
     * @return the routing part of a name, or null if it has none
     */
    public static String getRoutingName(String name) {
        if (name == null)
            return null;
        // The last separator splits, so "a::b::q" gives routing "a::b" and name "q".
        int idx = name.lastIndexOf(SEPARATOR);
        return (idx < 0) ? null : name.substring(0, idx);
    }

    /**
     * @return the routing part of a destination, or null if it has none
     */
    public static String getRoutingName(javax.jms.Destination dest) throws JMSException {
        if (dest == null)
            return null;
        // Own destinations return the split made at construction; other JMS destinations are split
        // from their queue or topic name.
        if (dest instanceof Destination)
            return ((Destination)dest).getRouting();
        if (dest instanceof javax.jms.Queue)
            return getRoutingName(((javax.jms.Queue)dest).getQueueName());
        if (dest instanceof javax.jms.Topic)
            return getRoutingName(((javax.jms.Topic)dest).getTopicName());
        // A destination that is neither a Queue nor a Topic gives null.
        return null;
    }

    /**
     * @return the routing part of a queue, or null if it has none
     */
    public static String getRoutingName(javax.jms.Queue queue) throws JMSException {
        return getRoutingName((javax.jms.Destination)queue);
    }

    /**
     * @return true if the name has a routing part
     */
    public static boolean hasRoutingNode(String name) {
        // Any separator counts, so this is true exactly when getRoutingName returns non-null.
        return name != null && name.indexOf(SEPARATOR) >= 0;
    }

    /**
     * @return the name without its routing part
     */
    public static String getDestinationName(String name) {
        if (name == null)
            return null;
        int idx = name.lastIndexOf(SEPARATOR);
        // No separator returns the whole name; "n::q" returns "q".
        return (idx < 0) ? name : name.substring(idx + SEPARATOR.length());
    }

    /**
     * @return the name of a destination without its routing part
     */
    public static String getDestinationName(javax.jms.Destination dest) throws JMSException {
        if (dest == null)
            return null;
        if (dest instanceof Destination)
            return ((Destination)dest).getDestinationName();
        if (dest instanceof javax.jms.Queue)
            return getDestinationName(((javax.jms.Queue)dest).getQueueName());
        if (dest instanceof javax.jms.Topic)
            return getDestinationName(((javax.jms.Topic)dest).getTopicName());
        return null;
    }

    /**
     * @return the name of a queue without its routing part
     */
    public static String getDestinationName(javax.jms.Queue queue) throws JMSException {
        return getDestinationName((javax.jms.Destination)queue);
    }

    /**
     * Makes the destination a message was addressed to from its routing and
     * subject: a MultiTopic for a multi-subject, a Queue for a "$Q." subject,
     * a Topic otherwise.
     */
    public static javax.jms.Destination createDestination(String routing, ISubject subject) throws JMSException {
        // A multi-subject becomes a MultiTopic, and the routing is not used.
        if (subject.isMultiSubject())
            return new MultiTopic(subject);
        // An empty routing is treated like null, so no leading "::" is added.
        String prefix = (routing == null || routing.length() == 0) ? "" : routing + SEPARATOR;
        String subj = subject.getSubjectString();
        if (subj.startsWith(Queue.QUEUE_PREFIX))
            return new Queue(prefix + subj.substring(Queue.QUEUE_PREFIX.length()), true);
        return new Topic(prefix + subj, true);
    }

    /**
     * Checks a queue name: not empty, no wildcard characters, not too long.
     */
    static void validateQueueName(String name) throws JMSException {
        // Only the part after the last "::" is checked here; the routing part is checked last. A
        // name of only spaces counts as empty.
        String n = getDestinationName(name);
        if (n == null || n.trim().length() == 0)
            throw new InvalidDestinationException(prAccessor.getString("QUEUE_EMPTY"));
        // '*' and '#' are rejected in queue names; validateTopicName does not check for them.
        if (n.indexOf('*') >= 0 || n.indexOf('#') >= 0)
            throw new InvalidDestinationException(prAccessor.getString("QUEUE_INVALID_CHARS"));
        // The untrimmed name without routing is measured: 256 characters pass and 257 fail.
        if (n.length() > MAX_NAME_LENGTH)
            throw new InvalidDestinationException(MessageFormat.format(
                prAccessor.getString("QUEUE_NAME_TOO_LONG"), new Object[] { Integer.valueOf(MAX_NAME_LENGTH) }));
        validateRoutingName(getRoutingName(name));
    }

    /**
     * Checks a topic name: not empty, not too long.
     */
    static void validateTopicName(String name) throws JMSException {
        String n = getDestinationName(name);
        if (n == null || n.trim().length() == 0)
            throw new InvalidDestinationException(prAccessor.getString("TOPIC_EMPTY"));
        if (n.length() > MAX_NAME_LENGTH)
            throw new InvalidDestinationException(MessageFormat.format(
                prAccessor.getString("TOPIC_NAME_TOO_LONG"), new Object[] { Integer.valueOf(MAX_NAME_LENGTH) }));
        validateRoutingName(getRoutingName(name));
    }

    private static void validateRoutingName(String routing) throws JMSException {
        // No "::" gives null routing, which passes. "::q" gives an empty routing, which also
        // passes.
        if (routing == null)
            return;
        if (routing.indexOf('*') >= 0 || routing.indexOf('#') >= 0)
            throw new InvalidDestinationException(prAccessor.getString("ROUTING_NAME_INVALID_CHARS"));
        // The limit covers the whole routing part, separators included, so "a::b" counts as 4.
        if (routing.length() > MAX_ROUTING_LENGTH)
            throw new InvalidDestinationException(MessageFormat.format(
                prAccessor.getString("ROUTING_NAME_TOO_LONG"), new Object[] { Integer.valueOf(MAX_ROUTING_LENGTH) }));
    }
}
