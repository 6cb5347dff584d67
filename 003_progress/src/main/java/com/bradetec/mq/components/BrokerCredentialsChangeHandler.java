package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.security.cert.BrokerKeyStore;

import java.security.KeyStoreException;
import java.util.Properties;

import progress.message.broker.Config;

/**
 * Applies changes of the broker's WS-Security credentials (BROKER_CREDENTIALS): the username
 * token user and password the broker sends, and the alias and private key password of the X.509
 * token, which select the default certificate of the broker key store.
 */
public class BrokerCredentialsChangeHandler implements IAttributeChangeHandler
{
    /**
     * May be null when no broker key store is configured; X.509 token changes are then ignored.
     */
    private BrokerKeyStore m_store = null;

    /**
     * The X.509 token as last configured; read from the broker's properties (where the loaded
     * configuration put it) on the first change.
     */
    private String m_x509Alias = null;
    private String m_x509Password = null;
    /**
     * Set once the token is read from the properties or cleared by itemDeleted; after that the two
     * fields alone hold the token, and a later delta never reads the properties again.
     */
    private boolean m_x509Loaded = false;

    public BrokerCredentialsChangeHandler(BrokerKeyStore store)
    {
        m_store = store;
    }

    @Override
    public void itemDeleted()
    {
        Config.WS_SECURITY_UT_USER = null;
        Config.WS_SECURITY_UT_PASSWORD = null;
        m_x509Alias = null;
        m_x509Password = null;
        // Marked as loaded so that the next modification starts from the cleared token, not from
        // the values loaded at start-up.
        m_x509Loaded = true;
    }

    @Override
    public void itemModified(Object newValue)
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

        // This runs before the delta is applied, so the new values overwrite the loaded ones.
        if (!m_x509Loaded)
        {
            Properties props = BrokerComponent.getBrokerComponent().getProperties();
            m_x509Alias = (String)props.get("X509TOKEN_ALIAS");
            m_x509Password = (String)props.get("X509TOKEN_PASSWORD");
            m_x509Loaded = true;
        }

        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        // Only an alias or password change selects the default certificate again. A username token
        // change is complete once Config is set.
        boolean x509Changed = false;

        for (int i = 0; i < newAttributes.length; i++)
        {
            x509Changed |= attributeModified(delta, newAttributes[i]);
        }

        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            x509Changed |= attributeModified(delta, modifiedAttributes[i]);
        }

        // Deleting the alias or password only clears the field. It leaves x509Changed false, so
        // the store's default certificate stays as it was.
        for (int i = 0; i < deletedAttributes.length; i++)
        {
            if (deletedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_USERNAME"))
                Config.WS_SECURITY_UT_USER = null;
            else if (deletedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_PASSWORD"))
                Config.WS_SECURITY_UT_PASSWORD = null;
            else if (deletedAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS"))
                m_x509Alias = null;
            else if (deletedAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD"))
                m_x509Password = null;
        }

        // The default certificate is selected only with a non-empty alias and password, as at
        // load time.
        if (x509Changed && m_store != null
            && m_x509Alias != null && m_x509Alias.trim().length() > 0)
        {
            // An alias with a missing or blank password only warns and leaves the current default
            // certificate in place.
            if (m_x509Password == null || m_x509Password.trim().length() == 0)
            {
                BrokerComponent.getComponentContext().logMessage(
                    "Private key password for the broker X.509 token cannot be null or empty string.", Config.WARNING);
                return;
            }
            try
            {
                m_store.setDefaultCertificate(m_x509Alias, m_x509Password);
            }
            catch (KeyStoreException ex)
            {
                // The failure is logged only. The new alias and password stay recorded, so the
                // next change of either one is tried with both.
                BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, Config.WARNING);
            }
        }
    }

    /**
     * Applies one new or changed attribute; returns true if it was part of the X.509 token.
     */
    private boolean attributeModified(IDeltaAttributeSet delta, String attribute)
    {
        try
        {
            if (attribute.equalsIgnoreCase("USERNAMETOKEN_USERNAME"))
            {
                Config.WS_SECURITY_UT_USER = (String)delta.getNewValue(attribute);
            }
            else if (attribute.equalsIgnoreCase("USERNAMETOKEN_PASSWORD"))
            {
                Config.WS_SECURITY_UT_PASSWORD = (String)delta.getNewValue(attribute);
            }
            else if (attribute.equalsIgnoreCase("X509TOKEN_ALIAS"))
            {
                m_x509Alias = (String)delta.getNewValue(attribute);
                return true;
            }
            else if (attribute.equalsIgnoreCase("X509TOKEN_PASSWORD"))
            {
                m_x509Password = (String)delta.getNewValue(attribute);
                return true;
            }
        }
        catch (NotModifiedAttException e)
        {
            // ignored
        }
        // Also reached for the username token, for other attributes, and when the delta reports
        // the attribute as not modified.
        return false;
    }
}
