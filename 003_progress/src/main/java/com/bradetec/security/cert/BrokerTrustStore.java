package com.bradetec.security.cert;

import java.util.HashMap;
import java.util.Map;

/**
 * The broker-wide trust store of the web service security settings: one instance per key store
 * format, shared by everything that verifies certificates against the broker's trust.
 */
public class BrokerTrustStore extends TrustStore
{
    /**
     * Keyed like BrokerKeyStore: trimmed and upper-cased, with null the same as "".
     */
    private static final Map s_instances = new HashMap();

    private BrokerTrustStore(String format)
    {
        super(format);
    }

    public static BrokerTrustStore getInstance(String format)
    {
        String key = format == null ? "" : format.trim().toUpperCase();
        synchronized (s_instances)
        {
            BrokerTrustStore store = (BrokerTrustStore) s_instances.get(key);
            if (store == null)
            {
                // The format is kept as the first caller spelled it.
                store = new BrokerTrustStore(format);
                s_instances.put(key, store);
            }
            return store;
        }
    }
}
