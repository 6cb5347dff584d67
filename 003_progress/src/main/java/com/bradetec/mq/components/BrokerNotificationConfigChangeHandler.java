/*
 * Applies the client default flow control monitor interval from configuration deltas to the shared
 * static broker Config, but only while interbroker mode is off. itemModified walks new names, then
 * modified names, then deleted names. It passes each new or modified value to attributeModified
 * and each deleted name to attributeDeleted. Any attribute name other than the one handled has no
 * effect.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;

/**
 * Applies changes of the client default flow control monitor interval when the broker is not in a cluster.
 */
public class BrokerNotificationConfigChangeHandler implements IAttributeChangeHandler
{
    public static void init()
    {
    }

    @Override
    public void itemDeleted()
    {
    }

    @Override
    public void itemModified(Object newValue)
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;

        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        for (int i = 0; i < newAttributes.length; i++)
        {
            // When getNewValue throws NotModifiedAttException, no value is applied for that name
            // and the loop moves on to the next attribute.
            try
            {
                attributeModified(newAttributes[i], delta.getNewValue(newAttributes[i]));
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }

        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            try
            {
                attributeModified(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }

        // Deletions run after all sets, so if a delta both sets and deletes the attribute, the
        // deletion's default is what remains.
        for (int i = 0; i < deletedAttributes.length; i++)
        {
            attributeDeleted(deletedAttributes[i]);
        }
    }

    private void attributeModified(String attribute, Object value)
    {
        if (attribute.equals("CLIENT_DEFAULT_FC_MONITOR_INTERVAL"))
        {
            // ClusterChangeHandler applies this same attribute only when interbroker mode is on,
            // so for a given flag value the two handlers do not both write it.
            if (!Config.ENABLE_INTERBROKER)
            {
                int newValue = ((Integer) value).intValue();
                // Zero is kept as zero. Any other value, negative included, is raised to at least
                // the configured minimum: if the minimum were 5, an input of 2 would become 5 and
                // 30 would stay 30.
                newValue = (newValue == 0) ? 0 : Math.max(newValue, Config.CLIENT_DEFAULT_FC_MONITOR_INTERVAL_MIN);
                Config.CLIENT_DEFAULT_FC_MONITOR_INTERVAL = newValue;
            }
        }
    }

    private void attributeDeleted(String attribute)
    {
        if (attribute.equals("CLIENT_DEFAULT_FC_MONITOR_INTERVAL"))
        {
            // Set the values to defaults.
            if (!Config.ENABLE_INTERBROKER)
            {
                // Deletion restores 60, the same value ClusterChangeHandler restores in
                // interbroker mode.
                Config.CLIENT_DEFAULT_FC_MONITOR_INTERVAL = 60;
            }
        }
    }
}
