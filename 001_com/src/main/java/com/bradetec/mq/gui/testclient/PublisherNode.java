/*
 * Tree leaf wrapping one JMS topic publisher, created on the given session at construction.
 * sendMessage publishes through it, and close releases it and reports any failure to the test
 * client instead of throwing.
 */
package com.bradetec.mq.gui.testclient;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import progress.message.jimpl.Session;

final class PublisherNode
    extends ProducerNode
{
    PublisherNode(TreePanel treePanel, TopicSession session, String topic)
        throws JMSException
    {
        super(treePanel);
        this.topic = topic;
        this.session = session;
        publisher = session.createPublisher(session.createTopic(topic));
        super.setUserObject(new UI(this));
        // A publisher is a leaf, so no nodes can be added under it.
        super.setAllowsChildren(false);
    }

    public String toString()
    {
        return topic;
    }

    boolean isTopicSession()
    {
        return true;
    }

    void close()
    {
        try
        {
            publisher.close();
        }
        catch (JMSException e)
        {
            m_parent.getTestClient().displayException(e);
        }
    }

    /**
     * Delivery mode, priority and time-to-live pass straight to publish; in JMS a TTL of 0 means
     * the message never expires.
     */
    void sendMessage(Message message, int deliveryMode, int priority, long TTL) throws JMSException
    {
        publisher.publish(message, deliveryMode, priority, TTL);
    }

    /**
     * The cast to the provider's implementation class throws ClassCastException if the session
     * came from another JMS provider.
     */
    Session getSession()
    {
        return (Session)session;
    }

    UI getUI() 
    {
        // Returns a new UI on every call, separate from the one set as the user object.
        return new UI(this);
    }

    //================================== PRIVATE ===================================================

    private TopicPublisher publisher = null;
    private String topic = null;
    private TopicSession session = null;

}
