// Stand-in for the crypto toolkit's RevokedCertificates (outside code we do not have).
package com.rsa.certj.cert;

import java.security.cert.X509CRLEntry;

/**
 * The revoked-certificate entries of a CRL.
 */
public class RevokedCertificates
{
    private final X509CRLEntry[] m_entries;

    RevokedCertificates(X509CRLEntry[] entries)
    {
        m_entries = entries;
    }

    public int getCertificateCount()
    {
        return m_entries.length;
    }

    /** Serial number bytes (two's complement, big-endian) of entry i. */
    public byte[] getSerialNumber(int i) throws CertificateException
    {
        if (i < 0 || i >= m_entries.length)
            throw new CertificateException("No revoked certificate entry " + i);
        return m_entries[i].getSerialNumber().toByteArray();
    }
}
