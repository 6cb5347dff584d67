package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * A durable subscriber: its subscription, named by the client id and the
 * subscription name, is kept by the broker while no subscriber is active,
 * until it is unsubscribed.
 */
public class DurableSubscriber extends TopicSubscriber
{
    private final String m_name;
    private long m_timeToLive = 0;

    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic)
        throws JMSException {
        // A time to live of 0 is used when none is given.
        this(conn, session, name, topic, null, false, 0L);
    }

    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic,
                             long timeToLive) throws JMSException {
        this(conn, session, name, topic, null, false, timeToLive);
    }

    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic,
                             String messageSelector, boolean noLocal) throws JMSException {
        this(conn, session, name, topic, messageSelector, noLocal, 0L);
    }

    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic,
                             String messageSelector, boolean noLocal, long timeToLive)
        throws JMSException {
        // Passes a null connection and no handler (this is the session path, not a connection
        // consumer). The subscription id is built from the client id and the subscription name.
        super(null, session, topic, messageSelector, noLocal, null,
              SessionConfig.createDurableAppid(conn.getClientID(), name, false), true);
        m_name = name;
        m_timeToLive = timeToLive;
        // Registered with the session under its name. closeInternalConsumer removes it from the
        // session again.
        session.addDurableSubscriber(name, this);
    }

    /**
     * A durable subscriber of a connection consumer.
     */
    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic,
                             String messageSelector, boolean noLocal, IMessageHandler ihr)
        throws JMSException {
        super(conn, session, topic, messageSelector, noLocal, ihr,
              SessionConfig.createDurableAppid(conn.getClientID(), name, false), true);
        m_name = name;
        // Connection consumers register with the connection instead, and m_timeToLive stays 0.
        conn.addDurableCC(name, this);
    }

    public String getSubscriptionName() {
        return m_name;
    }

    public long getTimeToLive() {
        return m_timeToLive;
    }

    boolean isDurable() {
        return true;
    }

    /**
     * Removes the subscription from the broker and closes the subscriber.
     */
    void unsubscribe() throws EGeneralException {
        // Cancel comes first. If it throws, the exception propagates and the subscriber is neither
        // cleared nor closed.
        if (m_subscription != null)
            m_subscription.cancel();
        m_subscription = null;
        try {
            close();
        } catch (JMSException e) {
            // the subscription is already gone; the close failure leaves nothing behind
        }
    }

    void closeInternalConsumer() throws JMSException {
        super.closeInternalConsumer();
        // m_isCC tells which constructor registered the subscriber, so removal happens in the same
        // place.
        if (!m_isCC)
            m_jsession.removeDurableSubscriber(m_name);
        else
            m_jconnection.removeDurableCC(m_name);
    }
}
