package com.bradetec.security.ssl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * SSL configuration for the JSSE implementation: the key and trust managers built from the
 * configured stores.
 */
public interface JSSEConfig extends SSLConfig
{
    /** the key store types accepted for the key store; the first is the default */
    public static final List<String> JSSE_KEYSTORE_TYPE_VALID_VALUES =
        Collections.unmodifiableList(Arrays.asList("JKS", "PKCS12", "JCEKS"));

    /** the key store types accepted for the trust store; the first is the default */
    public static final List<String> JSSE_TRUSTSTORE_TYPE_VALID_VALUES =
        Collections.unmodifiableList(Arrays.asList("JKS", "PKCS12", "JCEKS"));

    /**
     * Key managers for the SSL context, built from the configured key store.
     */
    public KeyManager[] getKeyManagers();

    /**
     * Trust managers that decide which peer certificates are accepted.
     */
    public TrustManager[] getTrustManagers();
}
