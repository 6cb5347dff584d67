package com.bradetec.ws.security.provider;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.X509TrustManager;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;

/**
 * Trusts a certificate that the trust store holds, or that chains (PKIX) to a certificate it
 * holds.
 */
public class DefaultX509TrustManager extends X509TrustManager
{
    public boolean isTrusted(X509Certificate cert, KeyStore trustStore)
    {
        // Null input counts as untrusted, not as an error.
        if (cert == null || trustStore == null)
        {
            return false;
        }
        try
        {
            // An exact entry in the store is trusted without building a chain.
            if (trustStore.getCertificateAlias(cert) != null)
            {
                return true;
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            javax.net.ssl.TrustManager[] managers = tmf.getTrustManagers();
            for (int i = 0; i < managers.length; i++)
            {
                if (managers[i] instanceof javax.net.ssl.X509TrustManager)
                {
                    // Only the single certificate is passed, so any intermediate CA must itself be
                    // in the trust store. The key algorithm, such as RSA, is passed as the auth
                    // type.
                    try
                    {
                        ((javax.net.ssl.X509TrustManager)managers[i]).checkClientTrusted(
                            new X509Certificate[] { cert }, cert.getPublicKey().getAlgorithm());
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // A rejection by one manager is logged and the next manager is tried.
                        DebugObjects.getHandlerDebug().debug("DefaultX509TrustManager: " + e.getMessage());
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure, such as a missing algorithm or a store that fails to init, is
            // logged and the certificate treated as untrusted.
            DebugObjects.getHandlerDebug().debug("DefaultX509TrustManager: cannot check trust: " + e);
        }
        return false;
    }
}
