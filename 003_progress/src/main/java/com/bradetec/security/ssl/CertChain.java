package com.bradetec.security.ssl;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts a set of certificates, in whatever order a file holds them, into chain order: the
 * end-entity certificate first, then each certificate's issuer. Certificates that are not part
 * of the chain from the end entity follow in their original order.
 */
public class CertChain
{
    private final Certificate[] m_chain;

    public CertChain(Certificate[] certificates)
    {
        m_chain = order(certificates);
    }

    public Certificate[] getCertificateChain()
    {
        return m_chain;
    }

    private static Certificate[] order(Certificate[] certs)
    {
        // Null, empty or single-certificate input is returned as it is, since there is nothing to
        // order.
        if (certs == null || certs.length < 2)
        {
            return certs;
        }
        List remaining = new ArrayList();
        for (int i = 0; i < certs.length; i++)
        {
            remaining.add(certs[i]);
        }
        // the end entity issues no other certificate of the set
        Certificate leaf = null;
        // The first X.509 certificate, in input order, that issues no other certificate of the set
        // becomes the leaf. Certificates that are not X.509 are never chosen.
        for (int i = 0; i < certs.length && leaf == null; i++)
        {
            if (!(certs[i] instanceof X509Certificate))
            {
                continue;
            }
            boolean issuesAnother = false;
            for (int j = 0; j < certs.length && !issuesAnother; j++)
            {
                if (i != j && certs[j] instanceof X509Certificate && issued((X509Certificate) certs[i], (X509Certificate) certs[j]))
                {
                    issuesAnother = true;
                }
            }
            if (!issuesAnother)
            {
                leaf = certs[i];
            }
        }
        // If every certificate issues another one, as in a loop of issuers, the input is returned
        // unordered.
        if (leaf == null)
        {
            return certs;
        }
        List chain = new ArrayList();
        Certificate current = leaf;
        while (current != null)
        {
            chain.add(current);
            remaining.remove(current);
            X509Certificate x = (X509Certificate) current;
            // A self-signed certificate is a root, so the chain stops there.
            if (x.getIssuerX500Principal().equals(x.getSubjectX500Principal()))
            {
                break;
            }
            Certificate next = null;
            // Only certificates not yet placed are searched, so a loop of issuers cannot repeat.
            // When several could be the issuer, the first in input order wins.
            for (int i = 0; i < remaining.size() && next == null; i++)
            {
                Object o = remaining.get(i);
                if (o instanceof X509Certificate && issued((X509Certificate) o, x))
                {
                    next = (Certificate) o;
                }
            }
            current = next;
        }
        chain.addAll(remaining);
        return (Certificate[]) chain.toArray(new Certificate[chain.size()]);
    }

    /**
     * @return true if issuer's subject is cert's issuer (and they are not the same certificate)
     */
    private static boolean issued(X509Certificate issuer, X509Certificate cert)
    {
        // A self-signed certificate never counts as issued by another, even one with the same
        // subject.
        return issuer != cert && issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
            && !cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }
}
