/*
 * Folder node labelled with the localized "Publishers" text; it allows children only while it has
 * some and reports itself as topic-side.
 */
package com.bradetec.mq.gui.testclient;

final class PublishersNode
    extends ProducersNode
{
    PublishersNode(TreePanel treePanel)
    {
        super(treePanel);
        setUserObject(new UI(this));
    }

    public String toString()
    {
        return prAccessor.getString("Publishers");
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
