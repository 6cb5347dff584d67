package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.security.cert.BrokerKeyStore;
import progress.message.broker.Config;

/**
 * Updates the broker key store (BROKER_KEYSTORE of the WS-Security parameters) location and
 * password and reloads the store on change.
 */
public class BrokerKeyStoreChangeHandler implements IAttributeChangeHandler
{
    private IComponentContext m_context = null;
    private BrokerKeyStore    m_store = null;


    public BrokerKeyStoreChangeHandler(IComponentContext context, BrokerKeyStore store)
    {
        m_context = context;
        m_store = store;
    }


    @Override
    public void itemDeleted()
    {
        // Deleting the whole element empties the store but keeps the reference, so a later
        // modification still reaches the same store.
        m_store.reset();
    }


    @Override
    public void itemModified(Object newValue)
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        // The store is reloaded once per delta, after every location and password change has
        // been applied.
        boolean reload = false;

        for (int i = 0; i < newAttributes.length; i++)
        {
            reload |= attributeModified(delta, newAttributes[i]);
        }

        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            reload |= attributeModified(delta, modifiedAttributes[i]);
        }

        // A deleted location or password is cleared on the store and still forces a reload, so the
        // store reflects the missing value.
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
            m_context.logMessage("Reloading broker key store", Config.INFO);
            try
            {
                // A failed reload is logged and swallowed, so the configuration change itself is
                // never rejected.
                m_store.reload();
            }
            catch (Exception ex)
            {
                m_context.logMessage(ex.getMessage(), Config.WARNING);
            }
        }
    }

    /**
     * Applies a new or changed location or password; returns true if the store must be reloaded.
     */
    private boolean attributeModified(IDeltaAttributeSet delta, String attribute)
    {
        try
        {
            if (attribute.equalsIgnoreCase("KEYSTORE_LOCATION"))
            {
                m_store.setURL((String)delta.getNewValue(attribute));
                return true;
            }
            if (attribute.equalsIgnoreCase("KEYSTORE_PASSWORD"))
            {
                String pwd = (String)delta.getNewValue(attribute);
                // A null password stays null; it does not become an empty array.
                m_store.setPassword(pwd == null ? null : pwd.toCharArray());
                return true;
            }
        }
        catch (NotModifiedAttException e)
        {
            // ignored
        }
        // False for any other attribute and for a value the delta reports as not modified, so such
        // an attribute alone never causes a reload.
        return false;
    }
}
