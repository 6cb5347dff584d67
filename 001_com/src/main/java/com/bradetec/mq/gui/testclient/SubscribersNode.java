/*
 * Folder node labelled with the localized "Subscribers" text; it allows children only while it has
 * some and reports itself as topic-side.
 */
package com.bradetec.mq.gui.testclient;

final class SubscribersNode
    extends ConsumersNode
{
    SubscribersNode(TreePanel treePanel)
    {
        super(treePanel);
        setUserObject(new UI(this));
    }

    public String toString()
    {
        return prAccessor.getString("Subscribers");
    }

    public boolean getAllowsChildren()
    {
        return getChildCount() > 0;
    }

    public boolean isTopicSession()
    {
        return true;
    }
}
