package com.bradetec.security.cert;

import java.security.KeyStore;

/**
 * A store of trusted certificates, read from a key store file of the given format (e.g. "JKS").
 */
public class TrustStore extends KeyStoreHolder
{
    public TrustStore(String format)
    {
        super(format);
    }

    /**
     * @return the loaded key store, or null if none is loaded
     */
    public synchronized KeyStore getTrustStore()
    {
        return m_keyStore;
    }
}
