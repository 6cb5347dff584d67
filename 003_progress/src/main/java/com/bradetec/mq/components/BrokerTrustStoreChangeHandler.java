/*
 * Keeps a BrokerTrustStore's location and password in step with configuration deltas and reloads
 * the store at most once per delta when either of them changed. The store is passed in at
 * construction and changed in place. itemModified applies values from added attributes, then
 * modified ones, and finally clears deleted ones, raising a reload flag along the way. Removing
 * the whole configuration item resets the store instead of reloading it.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.security.cert.BrokerTrustStore;
import progress.message.broker.Config;

/**
 * Updates the broker trust store location and password and reloads the store on change.
 */
public class BrokerTrustStoreChangeHandler implements IAttributeChangeHandler
{
    /**
     * Store shared with the caller; every setter call and reload here acts directly on it.
     */
    private BrokerTrustStore  m_store = null;


    public BrokerTrustStoreChangeHandler(BrokerTrustStore store)
    {
        m_store = store;
    }
    

    @Override
    public void itemDeleted()
    {
        m_store.reset();
    }


    @Override
    public void itemModified(Object newValue)
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        
        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();
        
        // Set by any accepted location or password change, so reload runs once after every setter
        // has been applied rather than once per attribute.
        boolean reload = false;
        
        for (int i = 0; i < newAttributes.length; i++)
        {
            // Names are matched case-insensitively, so keystore_location also matches.
            if (newAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION"))
            {
                try
                {
                    m_store.setURL((String)delta.getNewValue(newAttributes[i]));
                    // reload is set only after setURL returns. If getNewValue throws
                    // NotModifiedAttException, the attribute is skipped and requests no reload.
                    reload = true;
                }
                catch (NotModifiedAttException e)
                {
                    // ignored
                }
            }
            else if (newAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD"))
            {
                try
                {
                    String pwd = (String)delta.getNewValue(newAttributes[i]);
                    // A null password stays null rather than becoming an empty array; otherwise
                    // the string is converted into a char array for the store.
                    m_store.setPassword(pwd==null?null:pwd.toCharArray());
                    reload = true;
                }
                catch (NotModifiedAttException e)
                {
                    // ignored
                }
            }
        }

        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            if (modifiedAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION"))
            {
                try
                {
                    m_store.setURL((String)delta.getNewValue(modifiedAttributes[i]));
                    reload = true;
                }
                catch (NotModifiedAttException e)
                {
                    // ignored
                }
            }
            else if (modifiedAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD"))
            {
                try
                {
                    String pwd = (String)delta.getNewValue(modifiedAttributes[i]);
                    m_store.setPassword(pwd==null?null:pwd.toCharArray());
                    reload = true;
                }
                catch (NotModifiedAttException e)
                {
                    // ignored
                }
            }
        }

        // Deleted attributes are cleared to null, and this also triggers a reload with whatever
        // settings remain.
        for (int i = 0; i < deletedAttributes.length; i++)
        {
            if (deletedAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION"))
            {
                m_store.setURL(null);
                reload = true;
            }
            else if (deletedAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD"))
            {
                m_store.setPassword(null);
                reload = true;
            }
        }
        
        if (reload)
        {
            BrokerComponent.getComponentContext().logMessage("Reloading broker trust store", Config.INFO);
            // A failed reload is logged as a warning with the exception message and not rethrown,
            // so the delta still counts as processed. The new URL and password stay set on the
            // store.
            try
            {
                m_store.reload();
            }
            catch (Exception ex)
            {
                BrokerComponent.getComponentContext().logMessage(ex.getMessage(), Config.WARNING);
            }
        }
    }
}
