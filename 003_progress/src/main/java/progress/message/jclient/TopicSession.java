package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A topic session of the client. A durable subscription may be given a time
 * to live: the broker drops it once it has had no subscriber for that long.
 */
public interface TopicSession extends javax.jms.TopicSession, Session
{
    /**
     * These overloads add a time to live to the standard durable subscriber forms.
     */
    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
                                                             long timeToLive) throws JMSException;

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
                                                             String messageSelector, boolean noLocal,
                                                             long timeToLive) throws JMSException;
}
