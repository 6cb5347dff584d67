package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;

/**
 * Applies live changes to the broker's security parameters that can change while it runs: the
 * ACL check done when messages are restored and the setting of JMSXUserID on sent messages.
 * Enabling or disabling security itself needs a restart.
 */
public class SecurityParametersChangeHandler implements IAttributeChangeHandler
{
    public SecurityParametersChangeHandler()
    {
    }

    /**
     * Removing the whole parameter set changes nothing live, unlike one deleted attribute, which
     * turns its setting off.
     */
    public void itemDeleted()
    {
    }

    public void itemModified(Object newValue)
    {
        // The value must be a delta set; a null value would throw here.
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
        // a deleted setting goes back to its default, off
        for (int i = 0; i < deletedAttributes.length; i++)
        {
            attributeModified(deletedAttributes[i], Boolean.FALSE);
        }
    }

    private void attributeModified(String attribute, Object value)
    {
        // Any non-Boolean value, null included, is ignored and leaves the setting as it is.
        if (!(value instanceof Boolean))
            return;
        boolean on = ((Boolean)value).booleanValue();
        // Other names, such as enabling security, are ignored here.
        if (attribute.equals("ENABLE_ACL_CHECK_AT_RESTORE"))
            Config.ENABLE_ACL_CHECK_AT_RESTORE = on;
        else if (attribute.equals("SET_JMSXUSERID"))
            Config.SET_JMSXUSERID = on;
    }
}
