package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;

/**
 * Applies live changes to the broker's BROKER_PUBSUB_PARAMETERS: the durable subscriber and
 * expired message poll intervals, the slow subscriber monitor, redelivery and restore batch sizes,
 * flow to disk and the topic database limits. The other pub/sub parameters take effect only at
 * the next start.
 */
public class PubSubConfigChangeHandler implements IAttributeChangeHandler
{
    public PubSubConfigChangeHandler()
    {
    }

    /**
     * Removing the whole parameter set changes nothing live.
     */
    public void itemDeleted()
    {
    }

    /**
     * New values are applied first, then modified ones, then deletions. An exception from a bad
     * value ends the call, and the attributes after it in this delta are not applied.
     */
    public void itemModified(Object newValue)
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        for (int i = 0; i < newAttributes.length; i++)
        {
            try
            {
                attributeModified(newAttributes[i], delta.getNewValue(newAttributes[i]));
            }
            catch (NotModifiedAttException nma)
            {}
        }
        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            try
            {
                attributeModified(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
            }
            catch (NotModifiedAttException nma)
            {}
        }
        for (int i = 0; i < deletedAttributes.length; i++)
        {
            attributeDeleted(deletedAttributes[i]);
        }
    }

    private void attributeModified(String attribute, Object value)
    {
        // A null value leaves the current setting unchanged.
        if (value == null)
            return;

        // Integer settings need an Integer value; another type throws ClassCastException. Names
        // not listed here are ignored.
        if (attribute.equals("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL"))
            Config.DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL = ((Integer)value).intValue();
        else if (attribute.equals("EXP_MSG_CLEAN_POLL_INTERVAL"))
            Config.EXP_MSG_CLEAN_POLL_INTERVAL = ((Integer)value).intValue();
        else if (attribute.equals("SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL"))
            Config.SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL = ((Integer)value).intValue();
        else if (attribute.equals("SLOW_SUBSCRIBER_NOTIFY_THRESHOLD"))
            Config.SLOW_SUBSCRIBER_NOTIFY_THRESHOLD = ((Number)value).longValue();
        else if (attribute.equals("PRESERVE_NON_DURABLE_WHEN_STOPPED"))
            Config.PRESERVE_NON_DURABLE_WHEN_STOPPED = ((Boolean)value).booleanValue();
        else if (attribute.equals("REDELIVERY_BATCH_SIZE"))
            Config.REDELIVERY_BATCH_SIZE = ((Integer)value).intValue();
        else if (attribute.equals("THROTTLE_PUBS_DURING_RESTORE"))
            Config.THROTTLE_PUBS_DURING_RESTORE = ((Boolean)value).booleanValue();
        else if (attribute.equals("RESTORE_MSGS_COUNT"))
            Config.RESTORE_MSGS_COUNT = ((Integer)value).intValue();
        else if (attribute.equals("RESTORE_MSGS_FC_COUNT"))
            Config.RESTORE_MSGS_FC_COUNT = ((Integer)value).intValue();
        else if (attribute.equals("FLOW_TO_DISK"))
            Config.FLOW_TO_DISK = ((Boolean)value).booleanValue();
        else if (attribute.equals("FLOW_TO_DISK_NOTIFY"))
            Config.FLOW_TO_DISK_NOTIFY = ((Boolean)value).booleanValue();
        else if (attribute.equals("FLOW_TO_DISK_DISCARDABLE"))
            Config.FLOW_TO_DISK_DISCARDABLE = ((Boolean)value).booleanValue();
        else if (attribute.equals("MAX_TOPIC_DB_SIZE"))
            Config.MAX_TOPIC_DB_SIZE = ((Integer)value).intValue();
        else if (attribute.equals("TOPIC_DB_SIZE_RESTART_THRESHOLD"))
            Config.TOPIC_DB_SIZE_RESTART_THRESHOLD = ((Integer)value).intValue();
        else if (attribute.equals("CHECK_DB_SIZE_ON_PUBLISH"))
            Config.CHECK_DB_SIZE_ON_PUBLISH = ((Boolean)value).booleanValue();
        else if (attribute.equals("MAX_FTD_MEMORY_SIZE"))
            Config.MAX_FTD_MEMORY_SIZE = ((Integer)value).intValue();
    }

    /**
     * A deleted parameter goes back to its default.
     */
    private void attributeDeleted(String attribute)
    {
        // Only the names below are reset. Deleting any other parameter, such as
        // REDELIVERY_BATCH_SIZE, keeps its last value.
        if (attribute.equals("FLOW_TO_DISK"))
            Config.FLOW_TO_DISK = Config.FLOW_TO_DISK_DEFAULT;
        else if (attribute.equals("FLOW_TO_DISK_NOTIFY"))
            Config.FLOW_TO_DISK_NOTIFY = Config.FLOW_TO_DISK_NOTIFY_DEFAULT;
        else if (attribute.equals("FLOW_TO_DISK_DISCARDABLE"))
            Config.FLOW_TO_DISK_DISCARDABLE = Config.FLOW_TO_DISK_DISCARDABLE_DEFAULT;
        else if (attribute.equals("SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL"))
            Config.SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL = 0;
        else if (attribute.equals("SLOW_SUBSCRIBER_NOTIFY_THRESHOLD"))
            Config.SLOW_SUBSCRIBER_NOTIFY_THRESHOLD = 0;
        else if (attribute.equals("EXP_MSG_CLEAN_POLL_INTERVAL"))
            Config.EXP_MSG_CLEAN_POLL_INTERVAL = 0;
        else if (attribute.equals("MAX_TOPIC_DB_SIZE"))
            Config.MAX_TOPIC_DB_SIZE = 0;
        else if (attribute.equals("CHECK_DB_SIZE_ON_PUBLISH"))
            Config.CHECK_DB_SIZE_ON_PUBLISH = false;
    }
}
