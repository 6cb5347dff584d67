package com.bradetec.security.cert;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

/**
 * The broker's own key store of the web service security settings (its keys and certificates),
 * one instance per key store format. The default certificate is the X.509 token the broker signs
 * with unless a route names another.
 */
public class BrokerKeyStore extends KeyStoreHolder
{
    /**
     * One instance per format, keyed after trimming and upper-casing. " jks" and "JKS" share an
     * instance, as do null and "".
     */
    private static final Map s_instances = new HashMap();

    private String m_defaultAlias;

    private String m_defaultPassword;

    private BrokerKeyStore(String format)
    {
        super(format);
    }

    public static BrokerKeyStore getInstance(String format)
    {
        String key = format == null ? "" : format.trim().toUpperCase();
        synchronized (s_instances)
        {
            BrokerKeyStore store = (BrokerKeyStore) s_instances.get(key);
            if (store == null)
            {
                // Keeps the format as the first caller spelled it; KeyStoreHolder trims it, and a
                // blank one becomes the default type.
                store = new BrokerKeyStore(format);
                s_instances.put(key, store);
            }
            return store;
        }
    }

    /**
     * @return the loaded key store, or null if none is loaded
     */
    public synchronized KeyStore getKeyStore()
    {
        return m_keyStore;
    }

    /**
     * Makes the key entry the default certificate, after checking that the store is loaded and
     * that the password opens the entry's private key.
     */
    public synchronized void setDefaultCertificate(String alias, String password) throws KeyStoreException
    {
        // All checks run before anything is recorded, so if one fails the previous default
        // certificate stays.
        if (m_keyStore == null)
        {
            throw new KeyStoreException("The broker key store is not loaded; cannot use \"" + alias + "\" as the broker certificate");
        }
        if (!m_keyStore.isKeyEntry(alias))
        {
            throw new KeyStoreException("The broker key store has no key entry \"" + alias + "\"");
        }
        try
        {
            // A null password is passed on as null.
            Key key = m_keyStore.getKey(alias, password == null ? null : password.toCharArray());
            if (!(key instanceof PrivateKey))
            {
                throw new KeyStoreException("The key entry \"" + alias + "\" of the broker key store holds no private key");
            }
        }
        catch (KeyStoreException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            KeyStoreException kse = new KeyStoreException("Cannot read the key of \"" + alias + "\" in the broker key store: " + e.getMessage());
            kse.initCause(e);
            throw kse;
        }
        m_defaultAlias = alias;
        m_defaultPassword = password;
    }

    public synchronized void reset()
    {
        // The default alias refers to the dropped store, so it is cleared with it.
        super.reset();
        m_defaultAlias = null;
        m_defaultPassword = null;
    }
}
