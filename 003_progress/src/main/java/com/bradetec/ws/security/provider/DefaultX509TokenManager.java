package com.bradetec.ws.security.provider;

import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.ws.security.TokenReferenceException;
import com.bradetec.ws.security.X509TokenManager;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * Finds certificates in the broker's certificate store.
 */
public class DefaultX509TokenManager extends X509TokenManager
{
    public X509Certificate findCertificateByIssuerAndSerialNumber(String issuerName, BigInteger serialNumber)
        throws TokenReferenceException
    {
        X500Principal issuer;
        try
        {
            // Parsing the issuer makes the match compare X.500 names rather than raw strings. A
            // malformed name becomes a TokenReferenceException.
            issuer = new X500Principal(issuerName);
        }
        catch (IllegalArgumentException e)
        {
            throw new TokenReferenceException("Invalid issuer name: " + issuerName, e);
        }
        KeyStore store = BrokerCertificateStore.getInstance().getKeyStore();
        try
        {
            // This is a linear scan of every alias, and the first certificate matching both serial
            // number and issuer wins. Entries that are not X.509 are skipped. A null serialNumber
            // matches nothing.
            Enumeration aliases = store.aliases();
            while (aliases.hasMoreElements())
            {
                Certificate c = store.getCertificate((String)aliases.nextElement());
                if (c instanceof X509Certificate)
                {
                    X509Certificate x509 = (X509Certificate)c;
                    if (x509.getSerialNumber().equals(serialNumber) && x509.getIssuerX500Principal().equals(issuer))
                    {
                        return x509;
                    }
                }
            }
        }
        catch (KeyStoreException e)
        {
            throw new TokenReferenceException("Cannot read the certificate store: " + e.getMessage(), e);
        }
        // No match gives null, not an exception.
        return null;
    }
}
