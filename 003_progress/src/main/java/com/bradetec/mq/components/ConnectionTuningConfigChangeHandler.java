/*
 * Applies broker connection tuning changes pushed by the configuration framework. itemModified
 * unpacks a delta of new, modified and deleted attribute names and sends each name to
 * attributeModified or attributeDeleted. Those methods write the matching static limit on Config,
 * or the message size on SessionConfig. Deleting the whole item has no effect, and init does
 * nothing, so no call is needed before itemModified.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;
import progress.message.zclient.SessionConfig;

/**
 * This class implements the configuration update handler for the Broker Connection Configuration
 */
public class ConnectionTuningConfigChangeHandler implements IAttributeChangeHandler
{
    /**
     * Initialization hook; currently does nothing.
     */
    public static void init() 
    {    
    }
    
    /**
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    @Override
    public void itemDeleted()
    {
    }

    /**
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    @Override
    public void itemModified(Object newValue)
    {
        // The argument must be an IDeltaAttributeSet; any other type fails here with a
        // ClassCastException before any limit changes.
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();
        
        // New attributes are applied first, then modified ones, then deletions, so a name that is
        // listed both as modified and as deleted ends with its reset value.
        for (int i = 0; i < newAttributes.length; i++)
        {
            // A NotModifiedAttException skips only that attribute, and the loop goes on with the
            // next name.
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
    
    /**
     * Each test is a separate if on an exact, case-sensitive name, and a name that matches none is
     * ignored. The value must be an Integer: MAX_CONNECTIONS with Integer 200 sets
     * Config.MAX_CONNECTIONS to 200, while a null value throws NullPointerException when it is
     * unboxed.
     */
    private void attributeModified(String attribute, Object value)
    {
        if(attribute.equals("MAX_CONNECTIONS"))
        { 
            Config.MAX_CONNECTIONS = ((Integer)value).intValue(); 
        }

        if(attribute.equals("MAX_SESSIONS_PER_CONNECTION"))
        { 
            Config.MAX_SESSIONS_PER_CONNECTION = ((Integer)value).intValue(); 
        }

        if(attribute.equals("MAX_TEMPORARY_QUEUES_PER_SESSION"))
        { 
            Config.MAX_TEMPORARY_QUEUES_PER_SESSION = ((Integer)value).intValue(); 
        }

        if(attribute.equals("MAX_MSG_SIZE"))
        { 
            SessionConfig.setMaxMsgSize(((Integer)value).intValue()); 
        }
    }

    private void attributeDeleted(String attribute)
    {
        // a deleted limit resets to -1
        if(attribute.equals("MAX_CONNECTIONS"))
        { 
            Config.MAX_CONNECTIONS = -1; 
        }

        if(attribute.equals("MAX_SESSIONS_PER_CONNECTION"))
        { 
            Config.MAX_SESSIONS_PER_CONNECTION = -1; 
        }

        if(attribute.equals("MAX_TEMPORARY_QUEUES_PER_SESSION"))
        { 
            Config.MAX_TEMPORARY_QUEUES_PER_SESSION = -1; 
        }

        if(attribute.equals("MAX_MSG_SIZE"))
        { 
            // Unlike the three counters, the message size is not set to -1 but is restored to the
            // broker default that SessionConfig holds.
            SessionConfig.setMaxMsgSize(SessionConfig.MAX_MSG_SIZE_BROKER_DEFAULT); 
        }
    }
}
