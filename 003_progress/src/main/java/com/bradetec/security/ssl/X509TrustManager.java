package com.bradetec.security.ssl;

/**
 * A trust manager for X.509 peer certificates that can be plugged into the broker's JSSE
 * configuration in place of the one built from the trust store.
 */
public interface X509TrustManager extends javax.net.ssl.X509TrustManager
{
}
