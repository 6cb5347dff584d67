package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Subscription;

/**
 * A subscriber to a topic. Like a QueueReceiver it has a broker connection of
 * its own (a child of the session's); it subscribes there to the topic's
 * subject and queues what is delivered for receive() or the session's
 * delivery thread.
 */
public class TopicSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber
{
    javax.jms.Topic m_jtopic = null;
    boolean m_noLocal = false;
    IMessageHandler m_ihandler;
    Subscription m_subscription = null;

    public TopicSubscriber(Session jsession, javax.jms.Topic topic) throws JMSException {
        this(null, jsession, topic, null, false, null, "$NONDURABLE$", false);
    }

    public TopicSubscriber(Session jsession, javax.jms.Topic topic, String messageSelector,
                           boolean noLocal) throws JMSException {
        this(null, jsession, topic, messageSelector, noLocal, null, "$NONDURABLE$", false);
    }

    public TopicSubscriber(Connection cc, Session jsession, javax.jms.Topic topic,
                           String messageSelector, IMessageHandler ihr) throws JMSException {
        this(cc, jsession, topic, messageSelector, false, ihr, "$NONDURABLE$", false);
    }

    /**
     * @param cc the connection of a connection consumer, or null
     * @param appID the application id of the subscriber's broker connection
     * @param durable true for a durable subscription
     */
    TopicSubscriber(Connection cc, Session jsession, javax.jms.Topic topic, String messageSelector,
                    boolean noLocal, IMessageHandler ihr, String appID, boolean durable)
        throws JMSException {
        super(jsession);
        // Rejected before any broker connection exists, so there is nothing to clean up.
        if (topic == null)
            throw new InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));
        m_jtopic = topic;
        m_noLocal = noLocal;
        m_selectorString = messageSelector;
        long parentID;
        // A plain subscriber's child connection hangs off the session's broker connection. A
        // connection consumer's hangs off the consumer's connection, and its application id gets
        // the "$CC$" prefix.
        if (cc == null) {
            m_jconnection = jsession.m_jconnection;
            parentID = jsession.m_zconnection.getClientId();
        } else {
            m_isCC = true;
            m_jconnection = cc;
            parentID = cc.m_zconnection.getClientId();
            appID = "$CC$" + appID;
        }
        try {
            // noThread is true for plain subscribers and false for connection consumers.
            m_zmessageHandler = new DefaultHandler(!m_isCC);
            // Only a durable subscription gets a guaranteed handler.
            m_zmessageHandler.setGuaranteed(durable);
            m_zconnection = new progress.message.zclient.Connection(appID, null, m_zmessageHandler);
            m_jconnection.addZConnection(m_zconnection);
            // jsession can be null only for a connection consumer; then the ack mode is left as it
            // is.
            if (jsession != null)
                m_zconnection.setAckMode(jsession.getZAckMode());
            m_zconnection.connect(m_jconnection.m_zconnection, parentID);

            // The handler is bound to the subject before the subscription is submitted, so a
            // message delivered as soon as the broker has the subscription already finds it.
            m_ihandler = (ihr != null) ? ihr : new IHandler();
            Destination d = (Destination)progress.message.jclient.DestinationFactory.createSonicDestination(topic);
            m_zmessageHandler.bind(d.getSubject().getSubjectString(), m_ihandler);
            // a durable subscription is a guaranteed recipient, kept for while its subscriber is away
            Label label = new Label();
            label.setPersistent(durable);
            m_subscription = m_zmessageHandler.getSession().submitJMSSubscription(
                d.getSubject(), label, messageSelector, m_jconnection.isSelectorAtBroker(),
                m_jconnection.isDurableMessageOrderEnabled(), m_jconnection.getFlowToDisk(), durable);

            // The subscriber is registered only after every broker step has worked, so a failure
            // leaves it unregistered.
            if (!m_isCC)
                jsession.addTopicSubscriber(this);
            else
                cc.addTopicSubscriber(this);
        } catch (ESecurityPolicyViolation e) {
            cleanUpZConnection();
            throw JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EGeneralException e) {
            cleanUpZConnection();
            throw JMSExceptionUtil.createJMSException(e);
        } catch (JMSException e) {
            cleanUpZConnection();
            throw e;
        }
    }

    private void cleanUpZConnection() {
        if (m_zconnection != null)
            m_zconnection.cleanUp();
    }

    public javax.jms.Topic getTopic() throws JMSException {
        if (isClosing())
            throw m_jsession.getJMSObjectClosedException();
        return m_jtopic;
    }

    public boolean getNoLocal() throws JMSException {
        return m_noLocal;
    }

    void closeInternalConsumer() throws JMSException {
        // If the session cannot close the consumer now, delivery is stopped and the close is only
        // marked pending. Nothing is torn down on this path.
        if (!m_isCC && !m_jsession.okToCloseConsumer(this)) {
            stop();
            m_pendingClose = true;
            return;
        }
        m_pendingClose = false;
        m_jconnection.removeZConnection(m_zconnection);
        try {
            try {
                // isDurable() is false here. A subscriber that reports true keeps its subscription
                // at the broker.
                if (m_subscription != null && !isDurable())
                    m_subscription.cancel();
            } catch (ENotConnected e) {
                // the broker connection is already gone
            }
            Destination d = (Destination)progress.message.jclient.DestinationFactory.createSonicDestination(m_jtopic);
            m_zmessageHandler.unbind(d.getSubject().getSubjectString(), m_ihandler);
            stop();
            if (!m_isCC) {
                // notifyAll needs the queue's monitor. Clearing and waking under the same lock
                // lets a blocked receive() see the empty queue of a closed consumer instead of
                // waiting on.
                synchronized (getReceivedMessagesQueue()) {
                    getReceivedMessagesQueue().removeAllMessages();
                    getReceivedMessagesQueue().notifyAll();
                }
                m_jsession.removeConsumer(this);
            } else {
                m_jconnection.removeNondurableCC(this);
            }
            try {
                // Disconnected last, after the subscription is cancelled and the handler unbound.
                m_zconnection.disconnect(false);
            } catch (ENotConnected e) {
                // the broker connection is already gone
            }
        } catch (ESecurityPolicyViolation e) {
            throw JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * @return true for a durable subscription, whose subscription stays at
     * the broker when the subscriber closes
     */
    boolean isDurable() {
        return false;
    }

    void acknowledge(Envelope env) throws JMSException {
        // There are three paths. A transacted session with an ack list batches the ack. Any other
        // transacted session acks in its ack session. A non-transacted one acks in the
        // subscriber's own session.
        if (m_jsession.getAckListEnabled() && m_jsession.getTransactedFlag())
            batchAck(env);
        else if (m_jsession.getTransactedFlag())
            acknowledge(env, m_jsession.getAckSession());
        else
            acknowledge(env, m_zmessageHandler.getSession());
    }

    void batchAck(Envelope env) throws JMSException {
        try {
            // The ack session is picked the same way as in acknowledge.
            if (m_jsession.getTransactedFlag())
                m_jsession.getAckSession().batchAck(env, m_zconnection.getClientId());
            else
                m_zmessageHandler.getSession().batchAck(env, m_zconnection.getClientId());
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    void processUndeliverable(Envelope env, int errorCode) throws JMSException {
        try {
            m_zmessageHandler.getSession().processUndeliverable(env, errorCode, m_zconnection.getClientId());
            // Released only after the broker has processed the envelope as undeliverable.
            release(env);
        } catch (ESecurityPolicyViolation e) {
            throw JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Tells whether a message was published through this subscriber's
     * connection. The message id a producer gives a message holds the
     * broker id and, above the 16-bit local counter, the id the broker gave
     * the connection (see Connection.getNextMessageID); ids the connection
     * had before its counter rolled over count as well.
     */
    private boolean isPublishedByThisConnection(Envelope env) {
        // Ids from another broker are not comparable, so such a message is never treated as local.
        if (env.getBrokerID() != m_jconnection.getBrokerID())
            return false;
        // The low 16 bits are the local counter. For example 0x30007 >>> 16 gives connection id 3,
        // with local counter 7.
        long connID = env.getConnectionAndLocalID() >>> 16;
        return connID == (m_jconnection.getConnectionID() & 0x00000000FFFFFFFFL)
            || m_jconnection.wasOldConnID(connID);
    }

    /**
     * Turns delivered envelopes into messages for the received queue.
     */
    private class IHandler implements IMessageHandler {
        public void handleMessage(progress.message.zclient.Session s, Envelope e) {
            // A filtered envelope is still finished with handlerDone, as in DefaultHandler for
            // system subjects.
            if (m_noLocal && isPublishedByThisConnection(e)) {
                // a noLocal subscriber does not get the messages of its own connection
                e.handlerDone(m_zmessageHandler.isGuaranteed(), false);
                return;
            }
            try {
                Message msg = extract(e);
                // Set before enqueueing, because
                // UnacknowledgedMessagesQueue.contains(MessageConsumer) finds a consumer's
                // messages through getConsumer.
                msg.setConsumer(TopicSubscriber.this);
                enqueueReceivedMessage(e, msg);
            } catch (JMSException ex) {
                // the envelope cannot be read as a JMS message; it is dropped
            }
        }
    }

    /**
     * The subscriber's broker connection handler: system advisories are
     * released, everything else goes to the IHandler.
     */
    private class DefaultHandler extends MessageHandler {
        DefaultHandler(boolean noThread) {
            super(null, true, noThread);
            setName("Topic Subscriber msg handler");
        }

        public void handleMessage(progress.message.zclient.Session s, Envelope env) {
            // Only non-system subjects reach the IHandler; advisories are finished here.
            if (!env.getMessage().getSubject().isAnySystem()) {
                m_ihandler.handleMessage(s, env);
                return;
            }
            env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
        }
    }
}
