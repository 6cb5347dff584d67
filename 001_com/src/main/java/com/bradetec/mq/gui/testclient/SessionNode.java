/*
 * Tree node that owns one JMS session opened on a broker's topic or queue connection. It holds the
 * folders for its producers and consumers, plus a browsers folder for queue sessions. Commit,
 * rollback, recover, unsubscribe and close act on the session. Each operation catches JMSException
 * and shows it through the test client instead of throwing.
 */
package com.bradetec.mq.gui.testclient;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.swing.tree.DefaultMutableTreeNode;

final class SessionNode
    extends DefaultMutableTreeNode
{
    /**
     * Exceptions from session creation propagate, so a failed session leaves no usable node.
     */
    SessionNode(
        TreePanel treePanel, 
        String name,
        BrokerNode brokerNode,
        int sessionType,
        boolean transacted,
        int acknowledgeMode)
        throws Exception
    {
        m_parent = treePanel;
        this.sessionType = sessionType;

        // 0 = topic session, otherwise queue session
        if (sessionType == BrokerNode.TOPICSESSION)
        {
            add(producers = new PublishersNode(treePanel));
            add(consumers = new SubscribersNode(treePanel));

            // create topic session
            session = brokerNode.getTopicConnection().createTopicSession(transacted, acknowledgeMode);
        }
        else
        {
            // Any type other than TOPICSESSION takes this queue branch, and only this branch
            // creates a browsers folder.
            add(producers = new SendersNode(treePanel));
            add(consumers = new ReceiversNode(treePanel));
            add(browsers = new BrowsersNode(treePanel));

            // create queue session
            session = brokerNode.getQueueConnection().createQueueSession(transacted, acknowledgeMode);
        }
        this.name = name;
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
        // The session node's own UI shows nothing.
        super.setUserObject(new EmptyUI());
    }

    public String toString()
    {
        // The label defaults to "Topic" and switches only for QUEUESESSION. For example, a queue
        // session named s1 that is transacted with AUTO_ACKNOWLEDGE reads "Queue" + "Session:" + "
        // s1 transacted AUTO_ACKNOWLEDGE", using localized words.
        String dt = prAccessor.getString("Topic");
        if (sessionType == BrokerNode.QUEUESESSION)
        {
            dt = prAccessor.getString("Queue");
        }
        return  dt + prAccessor.getString("Session:") + " " + name + 
            (transacted ? " " + prAccessor.getString("transacted") : " " + prAccessor.getString("non-transacted")) + " " + 
            acknowledegeMode2String(acknowledgeMode);
    }

    String acknowledegeMode2String(int acknowledgeMode)
    {
        switch (acknowledgeMode)
        {
        case Session.AUTO_ACKNOWLEDGE:
            return prAccessor.getString("AUTO_ACKNOWLEDGE");

        case Session.CLIENT_ACKNOWLEDGE:
            return prAccessor.getString("CLIENT_ACKNOWLEDGE");

        case Session.DUPS_OK_ACKNOWLEDGE:
            return prAccessor.getString("DUPS_OK_ACKNOWLEDGE");

        // An unknown mode yields an empty string, so the label then ends with a bare space.
        default:
            return "";
        }
    }

    /**
     * Valid only on a topic session. The cast is unchecked, and a ClassCastException is not caught
     * by the handler below. The subscriber's name is used as the durable subscription name to
     * remove.
     */
    void unsubscribe(SubscriberNode node)
    {
        try
        {
            ((TopicSession)session).unsubscribe(node.name);
        }
        catch (JMSException e)
        {
            m_parent.getTestClient().displayException(e);
        }
    }

    void close()
    {
        try
        {
            session.close();
        }
        catch (JMSException e)
        {
            m_parent.getTestClient().displayException(e);
        }
    }

    void commitSession()
    {
        try
        {
            // Under JMS, committing a non-transacted session throws IllegalStateException, which
            // is a JMSException and so is displayed here.
            session.commit();
        }
        catch (JMSException e)
        {
            m_parent.getTestClient().displayException(e);
        }
    }

    void rollbackSession()
    {
        try
        {
            session.rollback();
        }
        catch (JMSException e)
        {
            m_parent.getTestClient().displayException(e);
        }
    }

    void recoverSession()
    {
        try
        {
            // JMS rejects recover on a transacted session with IllegalStateException, which is
            // displayed here.
            session.recover();
        }
        catch (JMSException e)
        {
            m_parent.getTestClient().displayException(e);
        }
    }

    boolean isTransacted()
    {
        return transacted;
    }

    //================================== PRIVATE ===================================================

    private TreePanel m_parent;
    private String name = null;
    private boolean transacted;
    private int acknowledgeMode;

    /**
     * This is the JMS session interface, unlike the provider class the producer nodes cast to.
     */
    protected Session session = null;
    protected int sessionType;
    protected ProducersNode producers;
    protected ConsumersNode consumers;
    /**
     * Stays null for topic sessions.
     */
    protected BrowsersNode browsers;
}
