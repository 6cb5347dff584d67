// Stand-in for the crypto toolkit's PKCS12 (outside code we do not have).
package com.rsa.certj.pkcs12;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_PrivateKey;

/**
 * A PKCS #12 file read with the JDK's PKCS12 KeyStore: its private keys, and its certificates
 * (each key's chain, end certificate first, then the other certificates).
 */
public class PKCS12
{
    private final List m_certificates = new ArrayList();
    private final List m_keys = new ArrayList();

    /**
     * Reads fileName, opening it and its keys with password. The contexts are not used.
     */
    public PKCS12(CertJ certJ, CertPathCtx pathCtx, char[] password, String fileName) throws IOException
    {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12");
        } catch (GeneralSecurityException e) {
            throw new IOException("PKCS12 is not supported: " + e.getMessage(), e);
        }
        FileInputStream in = new FileInputStream(fileName);
        try {
            ks.load(in, password);
            for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
                String alias = (String) aliases.nextElement();
                if (!ks.isKeyEntry(alias))
                    continue;
                Key key = ks.getKey(alias, password);
                if (key instanceof PrivateKey)
                    m_keys.add(new JSAFE_PrivateKey((PrivateKey) key));
                java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
                if (chain != null)
                    for (int i = 0; i < chain.length; i++)
                        add(chain[i]);
            }
            for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
                String alias = (String) aliases.nextElement();
                if (ks.isCertificateEntry(alias))
                    add(ks.getCertificate(alias));
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot read PKCS #12 file " + fileName + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    private void add(java.security.cert.Certificate c)
    {
        if (!(c instanceof java.security.cert.X509Certificate))
            return;
        X509Certificate cert = new X509Certificate((java.security.cert.X509Certificate) c);
        if (!m_certificates.contains(cert))
            m_certificates.add(cert);
    }

    /** The certificates, or null when the file holds none. */
    public Certificate[] getCertificates()
    {
        if (m_certificates.isEmpty())
            return null;
        return (Certificate[]) m_certificates.toArray(new Certificate[m_certificates.size()]);
    }

    public JSAFE_PrivateKey[] getKeys()
    {
        return (JSAFE_PrivateKey[]) m_keys.toArray(new JSAFE_PrivateKey[m_keys.size()]);
    }
}
