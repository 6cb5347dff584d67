package com.bradetec.security.cert;

import java.security.KeyStore;

/**
 * A trust store that trusts nothing: an empty, loaded key store. Used where no configured trust
 * store is available, so that certificate checks fail instead of finding no store.
 */
public class EmptyTrustStore extends TrustStore
{
    public EmptyTrustStore()
    {
        super(null);
        try
        {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            // Set directly because there is no location to read from.
            m_keyStore = ks;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot create an empty key store: " + e);
        }
    }

    /**
     * These do nothing, so the empty store can never be replaced or cleared.
     */
    public void load(String url, char[] password)
    {
    }

    public void reload()
    {
    }

    public void reset()
    {
    }
}
