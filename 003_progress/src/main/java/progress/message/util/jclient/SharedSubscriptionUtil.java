package progress.message.util.jclient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.jclient.DestinationFactory;
import progress.message.jimpl.Connection;
import progress.message.jimpl.Destination;
import progress.message.jimpl.DurableSubscriber;
import progress.message.jimpl.Topic;
import progress.message.jimpl.TopicSubscriber;
import progress.message.zclient.SubjectUtil;

/**
 * Shared subscriptions (JMS 2.0) of the JMS client. A shared subscription is a subscription
 * group: its consumers subscribe to the topic under the group's name, "[[group]]topic", and the
 * broker hands each message to one of them. The group is the subscription name, qualified by
 * the connection's client id when it has one ("clientID$name"), since a subscription is known by
 * both.
 */
public final class SharedSubscriptionUtil
{
    private SharedSubscriptionUtil()
    {
    }

    /**
     * @return the topic the consumers of the shared subscription subscribe to
     */
    public static Topic createSharedTopic(javax.jms.Topic topic, String subscriptionName,
                                          Connection connection) throws JMSException
    {
        if (topic == null)
            throw new InvalidDestinationException("Topic is null");
        // An empty name is rejected like a null one, so no subscription group is ever just the
        // client id.
        if (subscriptionName == null || subscriptionName.length() == 0)
            throw new JMSException("Shared subscription name is null or empty");
        // A topic of another provider is turned into this client's Topic, which carries the
        // routing and destination name used below.
        Topic t = (Topic) DestinationFactory.createSonicDestination(topic);
        String clientID = connection.getClientID();
        // With client id "c1" and subscription "s" the group is "c1$s". Without a client id it is
        // just "s".
        String group = (clientID == null) ? subscriptionName : clientID + "$" + subscriptionName;
        String routing = t.getRouting();
        // A routing prefix stays in front ("routing::"), and the wrapped group comes before the
        // topic name, as the class comment shows.
        String name = ((routing == null) ? "" : routing + "::")
                      + SubjectUtil.wrapSubjectGroupPrefix(group) + t.getDestinationName();
        return new Topic(name, true);
    }

    /**
     * A consumer on an existing shared non-durable subscription must name the same topic and
     * selector as the consumers active on it.
     * @param consumers the non-durable consumers of the session or connection
     * @throws JMSException if an active consumer of the subscription has another topic or selector
     */
    public static void checkSharedSubscriptionRequest(javax.jms.Topic sharedTopic, String subscriptionName,
                                                      String messageSelector, String clientID,
                                                      Vector consumers) throws JMSException
    {
        Vector snapshot;
        // The copy is taken under the vector's own lock. The checks then run on the copy, so
        // consumers added or removed meanwhile do not disturb the walk.
        synchronized (consumers)
        {
            snapshot = new Vector(consumers);
        }
        for (Enumeration e = snapshot.elements(); e.hasMoreElements(); )
        {
            Object c = e.nextElement();
            // Durable subscribers are skipped here; checkSharedDurableSubscriptionRequest covers
            // them.
            if (!(c instanceof TopicSubscriber) || c instanceof DurableSubscriber)
                continue;
            checkActiveConsumer((TopicSubscriber) c, sharedTopic, subscriptionName, messageSelector, clientID);
        }
    }

    /**
     * A consumer on an existing shared durable subscription must name the same topic and selector
     * as the one active on it, and the name must not be that of an unshared durable subscription.
     * @param durableSubscribers the durable subscribers of the session or connection, by name
     */
    public static void checkSharedDurableSubscriptionRequest(javax.jms.Topic sharedTopic, String subscriptionName,
                                                             String messageSelector, String clientID,
                                                             Hashtable durableSubscribers)
        throws JMSException
    {
        DurableSubscriber existing = (DurableSubscriber) durableSubscribers.get(subscriptionName);
        // A missing or closing subscriber leaves the name free for a new shared subscription.
        if (existing == null || existing.isClosing())
            return;
        // A topic with no subject group belongs to a subscription that is not shared.
        if (groupOf(existing.getTopic()) == null)
            throw new JMSException("An unshared durable subscription named " + subscriptionName
                                   + " is active" + forClient(clientID));
        checkActiveConsumer(existing, sharedTopic, subscriptionName, messageSelector, clientID);
    }

    private static void checkActiveConsumer(TopicSubscriber c, javax.jms.Topic sharedTopic, String subscriptionName,
                                            String messageSelector, String clientID) throws JMSException
    {
        if (c.isClosing())
            return;
        javax.jms.Topic topic = c.getTopic();
        String group = groupOf(sharedTopic);
        // Consumers of another group, or of a topic that is not this client's Topic, are not
        // compared.
        if (group == null || !group.equals(groupOf(topic)))
            return;
        // Within the same group, both the topic and the selector must match the active consumer.
        if (!sharedTopic.equals(topic) || !sameSelector(messageSelector, c.getMessageSelector()))
            throw new JMSException("Shared subscription " + subscriptionName + forClient(clientID)
                                   + " is active with another topic or message selector");
    }

    private static String forClient(String clientID)
    {
        return (clientID == null) ? "" : " of client " + clientID;
    }

    private static String groupOf(javax.jms.Topic topic)
    {
        return (topic instanceof Topic)
               ? SubjectUtil.getSubjectGroup(((Topic) topic).getDestinationName()) : null;
    }

    private static boolean sameSelector(String a, String b)
    {
        // Null, empty and blank selectors all mean no selector. Outer whitespace is ignored, so "
        // a=1 " matches "a=1".
        boolean noA = (a == null || a.trim().length() == 0);
        boolean noB = (b == null || b.trim().length() == 0);
        return (noA && noB) || (!noA && !noB && a.trim().equals(b.trim()));
    }

    /**
     * @return the destination as one of this client's destinations, for a consumer
     * @throws InvalidDestinationException if there is none
     */
    public static Destination convertToConsumerDestination(javax.jms.Destination dest,
                                                           Connection connection) throws JMSException
    {
        if (dest == null)
            throw new InvalidDestinationException("Destination is null");
        return (Destination) DestinationFactory.createSonicDestination(dest);
    }
}
