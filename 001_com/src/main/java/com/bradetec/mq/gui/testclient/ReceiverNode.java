/*
 * Tree node wrapping one JMS queue receiver, created with an optional message selector and given
 * an asynchronous listener at construction. Closing it releases the receiver, and any error is
 * shown in a dialog.
 */
package com.bradetec.mq.gui.testclient;

import javax.jms.JMSException;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.swing.JOptionPane;

final class ReceiverNode
    extends ConsumerNode
{
    ReceiverNode(TreePanel treePanel, QueueSession session, String queue, String messageSelector)
        throws JMSException
    {
        super(treePanel);
        setUserObject(new UI(this));
        this.queue = queue;
        // The selector filters which queue messages this receiver gets; JMS treats null or empty
        // as no filter.
        receiver = session.createReceiver(session.createQueue(queue), messageSelector);
        // The listener is attached last, so delivery can only start once the receiver exists.
        receiver.setMessageListener(new OnMessage());
    }

    public String toString()
    {
        return queue;
    }

    public boolean getAllowsChildren()
    {
        // Reports that it allows children only while it already has at least one.
        return getChildCount() > 0;
    }

    boolean isTopicSession()
    {
        return false;
    }
 
    void close()
    {
        try
        {
            receiver.close();
        }
        catch (JMSException e)
        {
            // With a null parent component, the dialog is centered on the screen.
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }

    //================================== PRIVATE ===================================================

    private QueueReceiver receiver = null;
    private String queue = null;
}
