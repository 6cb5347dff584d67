/*
 * Folder node labelled with the localized "Receivers" text; it allows children only while it has
 * some and reports itself as queue-side.
 */
package com.bradetec.mq.gui.testclient;

final class ReceiversNode
    extends ConsumersNode
{
    ReceiversNode(TreePanel treePanel)
    {
        super(treePanel);
        setUserObject(new UI(this));
    }

    public String toString()
    {
        return prAccessor.getString("Receivers");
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
