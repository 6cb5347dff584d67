package com.bradetec.ws.security;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Base of the token managers that find the security token a WS-Security reference names. An
 * implementation is found like a JCA service: the named provider maps "TokenManager.<type>" to
 * its class.
 */
public abstract class TokenManager
{
    public static TokenManager getInstance(String type, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // The cast throws ClassCastException if the provider maps the name to a class that is not
        // a TokenManager.
        return (TokenManager)TrustManager.newService("TokenManager", type, provider);
    }
}
