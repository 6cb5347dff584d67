/*
 * Tree leaf wrapping one JMS queue sender, created on the given session at construction.
 * sendMessage sends through it with caller-chosen delivery settings, and close releases it and
 * reports failures to the test client.
 */
package com.bradetec.mq.gui.testclient;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

import progress.message.jimpl.Session;

final class SenderNode
    extends ProducerNode
{
    SenderNode(TreePanel treePanel, QueueSession session, String queue)
        throws JMSException
    {
        super(treePanel);
        this.queue = queue;
        this.session = session;
        sender = session.createSender(session.createQueue(queue));
        super.setUserObject(new UI(this));
        // Senders are leaves, so nothing can be added under them.
        super.setAllowsChildren(false);
    }

    public String toString()
    {
        return queue;
    }

    boolean isTopicSession()
    {
        return false;
    }
 
    void close()
    {
        try
        {
            sender.close();
        }
        catch (JMSException e)
        {
            m_parent.getTestClient().displayException(e);
        }
    }

    /**
     * Delivery mode, priority and TTL go unchanged to send; in JMS a TTL of 0 means no expiry.
     */
    void sendMessage(Message message, int deliveryMode, int priority, long TTL) throws JMSException
    {
        sender.send(message, deliveryMode, priority, TTL);
    }

    Session getSession()
    {
        // Throws ClassCastException unless the session is the provider's own implementation class.
        return (Session)session;
    }

    UI getUI() 
    {
        // Builds a fresh UI on each call rather than returning the user object.
        return new UI(this);
    }

    //================================== PRIVATE ===================================================

    private QueueSender sender = null;
    private String queue = null;
    private QueueSession session = null;

}
