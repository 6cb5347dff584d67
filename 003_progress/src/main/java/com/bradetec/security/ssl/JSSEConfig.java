package com.bradetec.security.ssl;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * SSL configuration for the JSSE implementation: the key and trust managers built from the
 * configured stores.
 */
public interface JSSEConfig extends SSLConfig
{
    public KeyManager[] getKeyManagers();

    public TrustManager[] getTrustManagers();
}
