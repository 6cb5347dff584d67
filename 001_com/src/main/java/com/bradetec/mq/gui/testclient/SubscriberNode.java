/*
 * Tree node wrapping one JMS topic subscriber, durable or not, with an optional selector and a
 * no-local flag, all fixed at construction. A listener receives messages asynchronously. The label
 * records every setting, and the name is kept for SessionNode.unsubscribe.
 */
package com.bradetec.mq.gui.testclient;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

final class SubscriberNode
    extends ConsumerNode
{
    SubscriberNode(TreePanel treePanel, TopicSession session, String topic, String messageSelector, boolean durable, String name, boolean noLocal)
        throws JMSException
    {
        super(treePanel);
        setUserObject(new UI(this));
        this.topic = topic;
        this.messageSelector = messageSelector;
        this.name = name;
        this.durable = durable;
        this.noLocal = noLocal;
        // A durable subscription is identified by name and outlives this subscriber; a non-durable
        // one ignores the name.
        if(durable)
        {
            subscriber = session.createDurableSubscriber(session.createTopic(topic), name, messageSelector, noLocal);
        }
        else
        {
            subscriber = session.createSubscriber(session.createTopic(topic), messageSelector, noLocal);
        }
        // The listener is attached only after all fields are set.
        subscriber.setMessageListener(new OnMessage());
    }

    public String toString()
    {
        // Builds text such as: news (x > 1) durable (s1) no local delivery, with the words
        // localized. An empty selector adds nothing, and a durable name is added in parentheses
        // unless it is empty.
        String s = topic;

        if(messageSelector != null && messageSelector.length() > 0)
        {
            s += " (" + messageSelector  + ")";
        }

        if(durable)
            s += " " + prAccessor.getString("durable") + (name != null && name.length() == 0 ? "" : " (" + name + ")");
        else
            s += " " + prAccessor.getString("non-durable");

        // noLocal stops delivery of messages published on this subscriber's own connection.
        s += " " + (noLocal ? prAccessor.getString("no local delivery") : prAccessor.getString("local delivery"));

        return s;
    }

    public boolean getAllowsChildren()
    {
        return getChildCount() > 0;
    }

    public boolean isDurable()
    {
        return durable;
    }

    boolean isTopicSession()
    {
        return true;
    }

    void close()
    {
        try
        {
            // Under JMS, closing a durable subscriber keeps its subscription; only unsubscribe on
            // the session removes it.
            subscriber.close();
        }
        catch (JMSException e)
        {
            javax.swing.JOptionPane.showMessageDialog(
                null,
                e.toString());
        }
    }

    //================================== PRIVATE ===================================================

    private TopicSubscriber subscriber = null;
    private String topic;
    private String messageSelector;
    private boolean durable;
    private boolean noLocal;
    /**
     * Read by SessionNode.unsubscribe as the durable subscription name.
     */
    protected String name;
}
