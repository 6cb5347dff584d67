package com.bradetec.ws.security;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;

/**
 * Base of the trust managers that decide whether a WS-Security token is trusted: X509 (signing
 * certificates), Password (username tokens) and the domain manager (certificate to user). An
 * implementation is found like a JCA service: the named provider maps "TrustManager.<type>" to
 * its class.
 */
public abstract class TrustManager
{
    public static TrustManager getInstance(String type, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        return (TrustManager)newService("TrustManager", type, provider);
    }

    static Object newService(String service, String type, String providerName)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        Provider provider = Security.getProvider(providerName);
        if (provider == null)
        {
            throw new NoSuchProviderException(providerName);
        }
        // For example, service "TrustManager" and type "X509" look up the property
        // "TrustManager.X509".
        String className = provider.getProperty(service + "." + type);
        if (className == null)
        {
            throw new NoSuchAlgorithmException(service + " " + type + " not available from " + providerName);
        }
        try
        {
            // Each call creates a new instance, which needs an accessible no-argument constructor.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            // Any failure here, such as a missing class, no such constructor or a throwing
            // constructor, becomes NoSuchAlgorithmException, with the original exception's text in
            // the message.
            throw new NoSuchAlgorithmException("Cannot create " + service + " " + type + ": " + e);
        }
    }
}
