package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A session for topics only: queues, temporary queues and browsers cannot be
 * created from it.
 */
public class TopicSession extends Session implements progress.message.jclient.TopicSession
{
    public TopicSession(Connection conn, boolean transacted, int ackMode) throws JMSException {
        super(conn, transacted, ackMode, null);
    }

    public TopicSession(Connection conn, boolean transacted, int ackMode, String sessionName)
        throws JMSException {
        super(conn, transacted, ackMode, sessionName);
    }

    /**
     * For sessions created by an XA session, marked by fromXASession.
     */
    protected TopicSession(Connection conn, boolean transacted, int ackMode, boolean fromXASession,
                           String sessionName) throws JMSException {
        super(conn, transacted, ackMode, fromXASession, sessionName);
    }

    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic) throws JMSException {
        return (javax.jms.TopicSubscriber)createConsumer(topic);
    }

    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic, String messageSelector,
                                                      boolean noLocal) throws JMSException {
        return (javax.jms.TopicSubscriber)createConsumer(topic, messageSelector, noLocal);
    }

    public javax.jms.TopicPublisher createPublisher(javax.jms.Topic topic) throws JMSException {
        // Checked before building the publisher, so a closing session never hands one out.
        if (isClosing())
            throw getJMSObjectClosedException();
        TopicPublisher publisher = new TopicPublisher(this, topic);
        // Persistent delivery is set only when the session asks for it by default; otherwise the
        // producer keeps the mode it was built with.
        if (isDefaultToPersistentDelivery())
            publisher.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
        return publisher;
    }
}
