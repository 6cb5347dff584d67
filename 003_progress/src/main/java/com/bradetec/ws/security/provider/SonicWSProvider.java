package com.bradetec.ws.security.provider;

import java.security.Provider;

/**
 * The security provider "SonicWS" that names the broker's WS-Security trust and token managers:
 * TrustManager.X509, TrustManager.Password (which is also the domain manager) and
 * TokenManager.X509.
 */
public class SonicWSProvider extends Provider
{
    public SonicWSProvider()
    {
        super("SonicWS", "1.0", "Broker WS-Security trust and token managers");
        // Each key takes the java.security.Provider "Type.Algorithm" form, and its value is the
        // class name to instantiate for that pair.
        put("TrustManager.X509", DefaultX509TrustManager.class.getName());
        put("TrustManager.Password", DefaultTrustManager.class.getName());
        put("TokenManager.X509", DefaultX509TokenManager.class.getName());
    }
}
