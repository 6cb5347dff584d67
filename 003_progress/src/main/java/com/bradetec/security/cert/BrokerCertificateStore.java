package com.bradetec.security.cert;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

/**
 * The broker's store of certificates configured one by one (each under its own name), held in
 * memory as a key store of trusted certificate entries.
 */
public class BrokerCertificateStore
{
    /**
     * Created when the class loads, starting as an empty store.
     */
    private static final BrokerCertificateStore s_instance = new BrokerCertificateStore();

    private KeyStore m_keyStore;

    private BrokerCertificateStore()
    {
        // Starts empty but loaded, so addToken works before any init.
        m_keyStore = newEmptyStore();
    }

    public static BrokerCertificateStore getInstance()
    {
        return s_instance;
    }

    private static KeyStore newEmptyStore()
    {
        try
        {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream creates an empty store. A KeyStore that was never loaded
            // rejects every operation.
            ks.load(null, null);
            return ks;
        }
        catch (Exception e)
        {
            // Unchecked, because without the default store type no instance can exist.
            throw new IllegalStateException("Cannot create the broker certificate store: " + e);
        }
    }

    /**
     * Replaces the content of the store with the certificates of the map (name to
     * X509Certificate); null empties it.
     */
    public synchronized void init(Map certificates)
    {
        // The new store is built aside and swapped in only at the end. If one entry fails, the
        // previous content stays in place.
        KeyStore ks = newEmptyStore();
        if (certificates != null)
        {
            Iterator it = certificates.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                try
                {
                    // Keys must be Strings and values X509Certificates; anything else throws
                    // ClassCastException.
                    ks.setCertificateEntry((String) e.getKey(), (X509Certificate) e.getValue());
                }
                catch (KeyStoreException ex)
                {
                    throw new IllegalStateException("Cannot add certificate " + e.getKey() + ": " + ex.getMessage());
                }
            }
        }
        m_keyStore = ks;
    }

    public synchronized void addToken(String name, X509Certificate cert) throws KeyStoreException
    {
        // An existing trusted entry of the same name is replaced.
        m_keyStore.setCertificateEntry(name, cert);
    }

    public synchronized void deleteToken(String name) throws KeyStoreException
    {
        m_keyStore.deleteEntry(name);
    }

    /**
     * Empties the store.
     */
    public synchronized void reset()
    {
        m_keyStore = newEmptyStore();
    }

    /**
     * Returns the live store, not a copy. init and reset swap in a new store, so a caller holding
     * the old one keeps it.
     */
    public synchronized KeyStore getKeyStore()
    {
        return m_keyStore;
    }
}
