package progress.message.jimpl;

import java.util.Hashtable;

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
        // A sender being closed reports itself closed rather than returning its queue.
        if (isClosing())
            throw m_jsession.getJMSObjectClosedException();
        return (javax.jms.Queue)m_appDest;
    }

    public void send(javax.jms.Queue queue, javax.jms.Message message) throws JMSException {
        // The cast picks the Destination overload inherited from MessageProducer; without it this
        // call would resolve to this same method and recurse.
        send((javax.jms.Destination)queue, message);
    }

    public void send(javax.jms.Queue queue, javax.jms.Message message, int deliveryMode,
                     int priority, long timeToLive) throws JMSException {
        // Same cast as above, so the five-argument Destination overload runs instead of this
        // method.
        send((javax.jms.Destination)queue, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Asks the broker to move a message received from a queue to another
     * queue (acknowledge and forward). The request is a queue message of type
     * 11 addressed to the new queue; it carries the new delivery mode,
     * priority, expiration and reply-to, and in its properties the tracking
     * number of the received message ("tracking"), the client id of the
     * receiver ("receiverClientID") and whether the received message was
     * persistent ("origPersistent"). The broker takes the message out of the
     * receiver's pending messages and puts it on the new queue. The send is
     * synchronous.
     *
     * @param session the session of the receiver
     * @param queue the queue to forward to
     * @param receiverClientID the client id of the receiver's broker connection
     * @param tracking the tracking number of the received message
     * @param origPersistent whether the received message was persistent
     * @param replyTo the reply-to of the forwarded message, or null
     * @param deliveryMode the delivery mode of the forwarded message
     * @param priority the priority of the forwarded message
     * @param expiration the expiration time of the forwarded message, 0 for none
     */
    static void sendAckForward(Session session, javax.jms.Queue queue, long receiverClientID,
                               long tracking, boolean origPersistent,
                               javax.jms.Destination replyTo, int deliveryMode, int priority,
                               long expiration) throws JMSException {
        // A closed session fails here, before any request is built.
        if (session.isClosing())
            throw session.getJMSObjectClosedException();
        Message request = new Message();
        // Type 11 is what makes this an acknowledge-and-forward request rather than an ordinary
        // send to the queue.
        request.getEnvelope().setPtp((byte) 11);
        request.setJMSDestination(queue);
        request.setJMSReplyTo(replyTo);
        request.setJMSDeliveryMode(deliveryMode);
        request.setJMSPriority(priority);
        // 0 here means the forwarded message does not expire.
        request.setJMSExpiration(expiration);
        // The three values travel as envelope properties under these exact names, so the names
        // must match what the broker reads.
        Hashtable props = request.getEnvelope().getProperties();
        props.put("tracking", Long.valueOf(tracking));
        props.put("receiverClientID", Long.valueOf(receiverClientID));
        props.put("origPersistent", Boolean.valueOf(origPersistent));
        session.send(queue, request, true, true);
    }
}
