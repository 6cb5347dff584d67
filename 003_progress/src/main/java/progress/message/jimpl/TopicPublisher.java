package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A producer for a topic (or, if created without one, for any topic named
 * at each publish).
 */
public class TopicPublisher extends MessageProducer implements javax.jms.TopicPublisher
{
    public TopicPublisher(Session session, javax.jms.Topic topic) throws JMSException {
        super(session, topic);
    }

    public javax.jms.Topic getTopic() throws JMSException {
        // A closed publisher reports the session's closed exception instead of its topic.
        if (isClosing())
            throw m_jsession.getJMSObjectClosedException();
        return (javax.jms.Topic)m_appDest;
    }

    /**
     * Sends to the publisher's own topic; the forms taking a topic name one per message.
     */
    public void publish(javax.jms.Message message) throws JMSException {
        send(message);
    }

    public void publish(javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException {
        send(message, deliveryMode, priority, timeToLive);
    }

    public void publish(javax.jms.Topic topic, javax.jms.Message message) throws JMSException {
        send((javax.jms.Destination)topic, message);
    }

    public void publish(javax.jms.Topic topic, javax.jms.Message message, int deliveryMode,
                        int priority, long timeToLive) throws JMSException {
        send((javax.jms.Destination)topic, message, deliveryMode, priority, timeToLive);
    }
}
