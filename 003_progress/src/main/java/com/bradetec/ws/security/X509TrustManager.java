package com.bradetec.ws.security;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Decides whether a signing certificate is trusted by a trust store.
 */
public abstract class X509TrustManager extends TrustManager
{
    /**
     * The store is passed on each call, so one instance can check several stores.
     */
    public abstract boolean isTrusted(X509Certificate cert, KeyStore trustStore);
}
