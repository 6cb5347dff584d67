package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A producer for a queue (or, if created without one, for any queue named
 * at each send).
 */
public class QueueSender extends MessageProducer implements javax.jms.QueueSender
{
    public QueueSender(Session session, javax.jms.Queue queue) throws JMSException {
        super(session, queue);
    }

    public javax.jms.Queue getQueue() throws JMSException {
        if (isClosing())
            throw m_jsession.getJMSObjectClosedException();
        return (javax.jms.Queue)m_appDest;
    }

    public void send(javax.jms.Queue queue, javax.jms.Message message) throws JMSException {
        send((javax.jms.Destination)queue, message);
    }

    public void send(javax.jms.Queue queue, javax.jms.Message message, int deliveryMode,
                     int priority, long timeToLive) throws JMSException {
        send((javax.jms.Destination)queue, message, deliveryMode, priority, timeToLive);
    }
}
