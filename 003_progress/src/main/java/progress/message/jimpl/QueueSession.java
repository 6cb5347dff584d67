package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A session for queues only: topics, temporary topics and durable
 * subscriptions cannot be created from it.
 */
public class QueueSession extends Session implements javax.jms.QueueSession
{
    public QueueSession(Connection conn, boolean transacted, int ackMode) throws JMSException {
        // A null session name is passed on.
        super(conn, transacted, ackMode, null);
    }

    public QueueSession(Connection conn, boolean transacted, int ackMode, String sessionName)
        throws JMSException {
        super(conn, transacted, ackMode, sessionName);
    }

    protected QueueSession(Connection conn, boolean transacted, int ackMode, boolean fromXASession,
                           String sessionName) throws JMSException {
        super(conn, transacted, ackMode, fromXASession, sessionName);
    }

    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue) throws JMSException {
        // The cast assumes createConsumer returns an object that also implements QueueReceiver;
        // otherwise it throws ClassCastException.
        return (javax.jms.QueueReceiver)createConsumer(queue);
    }

    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue, String messageSelector)
        throws JMSException {
        return (javax.jms.QueueReceiver)createConsumer(queue, messageSelector);
    }

    public javax.jms.QueueSender createSender(javax.jms.Queue queue) throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        QueueSender sender = new QueueSender(this, queue);
        // Only senders get the session's persistent default; the producer's own default is
        // overridden here, after construction.
        if (isDefaultToPersistentDelivery())
            sender.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
        return sender;
    }
}
