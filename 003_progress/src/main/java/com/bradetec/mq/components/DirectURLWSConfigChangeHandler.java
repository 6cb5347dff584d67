package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;

import java.security.KeyStoreException;
import java.util.HashMap;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.Config;

/**
 * Applies changes of one web service endpoint URL entry of an acceptor: besides what a direct URL
 * entry has, its SOAP roles, WSDL location and WS-Security settings (the service trust store, the
 * X.509 token and the certificate to user name mapping) are set on the entry, and the entry's
 * trust store is built again when the security settings change.
 */
public class DirectURLWSConfigChangeHandler extends DirectURLConfigChangeHandler
{
    /**
     * The handler takes over the base handler's entry, name and acceptor.
     */
    public DirectURLWSConfigChangeHandler(HTTPDirectInboundEntry entry, String name, HTTPAcceptor acceptor)
    {
        super(entry, name, acceptor);
    }

    @Override
    protected boolean applyInPlace(String attribute, Object value)
    {
        // configureWS sets SOAP roles and WSDL location together, so each branch reads the other
        // value back from the entry to keep it.
        if (attribute.equals("SOAP_ROLES"))
        {
            m_entry.configureWS((String)value, m_entry.getWSDLLocation());
            return true;
        }
        if (attribute.equals("WSDL_LOCATION"))
        {
            m_entry.configureWS(m_entry.getSOAPRoles(), (String)value);
            return true;
        }
        if (attribute.equals("MAP_CERTIFICATE_TO_USERNAME"))
        {
            // A null value, as for a removed attribute, turns the mapping on; only an explicit
            // false turns it off.
            m_entry.setCertificateToUsernameMapping(value == null || ((Boolean)value).booleanValue());
            return true;
        }
        if (attribute.equals("SERVICE_TRUST_STORE"))
        {
            HashMap store = settings(value);
            // A deleted store set clears format, location and password, and the rebuild below then
            // drops the entry's trust store.
            if (store == null)
            {
                m_entry.setKeystoreFormat(null);
                m_entry.setKeystoreLocation(null);
                m_entry.setKeystorePassword(null);
            }
            else
            {
                // Only keys present in the map are set; for a changed set that is just the changed
                // attributes, so the rest keep their current values.
                if (store.containsKey("KEYSTORE_FORMAT"))
                    m_entry.setKeystoreFormat((String)store.get("KEYSTORE_FORMAT"));
                if (store.containsKey("KEYSTORE_LOCATION"))
                    m_entry.setKeystoreLocation((String)store.get("KEYSTORE_LOCATION"));
                if (store.containsKey("KEYSTORE_PASSWORD"))
                    m_entry.setKeystorePassword(toChars((String)store.get("KEYSTORE_PASSWORD")));
            }
            // The rebuild runs after all settings are applied so it sees the new values. A rebuild
            // failure is only logged, and the change still counts as applied.
            rebuildTrustStore();
            return true;
        }
        if (attribute.equals("CREDENTIALS"))
        {
            HashMap credentials = settings(value);
            if (credentials == null)
            {
                m_entry.setX509Alias(null);
                m_entry.setX509Password(null);
            }
            else
            {
                if (credentials.containsKey("X509TOKEN_ALIAS"))
                    m_entry.setX509Alias((String)credentials.get("X509TOKEN_ALIAS"));
                if (credentials.containsKey("X509TOKEN_PASSWORD"))
                    m_entry.setX509Password(toChars((String)credentials.get("X509TOKEN_PASSWORD")));
            }
            // A change to the X.509 credentials also rebuilds the trust store.
            rebuildTrustStore();
            return true;
        }
        return super.applyInPlace(attribute, value);
    }

    /**
     * The new entry gets the web service settings of the current one and a trust store of its
     * own.
     */
    @Override
    protected void copyTo(HTTPDirectInboundEntry entry)
    {
        super.copyTo(entry);
        entry.configureWS(m_entry.getSOAPRoles(), m_entry.getWSDLLocation());
        entry.setCertificateToUsernameMapping(m_entry.getCertificateToUsernameMapping());
        entry.setKeystoreFormat(m_entry.getKeystoreFormat());
        entry.setKeystoreLocation(m_entry.getKeystoreLocation());
        entry.setKeystorePassword(m_entry.getKeystorePassword());
        entry.setX509Alias(m_entry.getX509Alias());
        entry.setX509Password(m_entry.getX509Password());
        // A trust store is built only if the current entry has one. A build failure is logged and
        // the copy is kept without a store.
        if (m_entry.getTrustStore() != null)
        {
            try
            {
                entry.createTrustStore();
            }
            catch (KeyStoreException kse)
            {
                m_context.logMessage(kse.getMessage(), kse, Config.INFO);
            }
        }
    }

    /**
     * Builds the entry's trust store from its settings; without a trust store location it falls
     * back to the broker trust store.
     */
    private void rebuildTrustStore()
    {
        try
        {
            if (m_entry.getKeystoreLocation() == null)
                m_entry.deleteTrustStore();
            else
                m_entry.createTrustStore();
        }
        catch (KeyStoreException kse)
        {
            m_context.logMessage(kse.getMessage(), kse, Config.INFO);
        }
    }

    /**
     * The attributes of a nested set that was added (all of them) or changed (the changed ones);
     * null when the set was deleted.
     */
    private static HashMap settings(Object value)
    {
        if (value instanceof IDeltaAttributeSet)
        {
            HashMap changes = new HashMap();
            collectChanges((IDeltaAttributeSet)value, changes);
            return changes;
        }
        if (value instanceof IAttributeSet)
        {
            // A new map over the set's attributes, so nothing is written into the set itself.
            return new HashMap(((IAttributeSet)value).getAttributes());
        }
        return null;
    }

    private static char[] toChars(String s)
    {
        // A null password stays null, which clears it on the entry.
        return s == null ? null : s.toCharArray();
    }
}
