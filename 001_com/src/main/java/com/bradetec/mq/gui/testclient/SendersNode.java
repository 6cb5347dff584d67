/*
 * Folder node labelled with the localized "Senders" text; it allows children only while it has
 * some and reports itself as queue-side.
 */
package com.bradetec.mq.gui.testclient;

final class SendersNode
    extends ProducersNode
{
    SendersNode(TreePanel treePanel)
    {
        super(treePanel);
        setUserObject(new UI(this));
    }

    public String toString()
    {
        return prAccessor.getString("Senders");
    }

    public boolean getAllowsChildren()
    {
        return getChildCount() > 0;
    }

    public boolean isTopicSession()
    {
        return false;
    }
}
