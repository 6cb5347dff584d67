package progress.message.jclient;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;

/**
 * Creates the client's destinations, and converts destinations of other
 * providers into the client's own.
 */
public final class DestinationFactory
{
    private DestinationFactory() {
    }

    public static javax.jms.Queue createQueue(String name) throws JMSException {
        return new Queue(name);
    }

    public static javax.jms.Topic createTopic(String name) throws JMSException {
        return new Topic(name);
    }

    public static MultiTopic createMultiTopic() throws JMSException {
        return new progress.message.jimpl.MultiTopic();
    }

    /**
     * Returns the destination itself if it is one of the client's, else a
     * queue or topic of the client with the same name; null gives null.
     */
    public static javax.jms.Destination createSonicDestination(javax.jms.Destination dest) throws JMSException {
        // The client's own destinations are returned unchanged; any other destination is rebuilt
        // from its name.
        if (dest == null || dest instanceof progress.message.jimpl.Destination)
            return dest;
        // A destination that is both a queue and a topic is converted as a queue, since that test
        // comes first.
        if (dest instanceof javax.jms.Queue)
            return createSonicDestination((javax.jms.Queue)dest);
        if (dest instanceof javax.jms.Topic)
            return createSonicDestination((javax.jms.Topic)dest);
        // Any other kind of destination is refused, and the message names its class.
        throw new InvalidDestinationException(prAccessor.getString("MSG_UNKNOWN_DEST_TYPE")
                                              + dest.getClass().getName());
    }

    public static javax.jms.Queue createSonicDestination(javax.jms.Queue queue) throws JMSException {
        if (queue == null || queue instanceof progress.message.jimpl.Queue)
            return queue;
        // Only the queue name carries over to the new queue.
        return new progress.message.jimpl.Queue(queue.getQueueName());
    }

    public static javax.jms.Topic createSonicDestination(javax.jms.Topic topic) throws JMSException {
        if (topic == null || topic instanceof progress.message.jimpl.Topic)
            return topic;
        return new progress.message.jimpl.Topic(topic.getTopicName());
    }
}
