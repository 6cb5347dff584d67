// Stand-in for the crypto toolkit's X509CRL (outside code we do not have).
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate revocation list, read (DER or PEM) by the JDK's java.security.cert, or
 * built empty and given an issuer and date.
 */
public class X509CRL extends CRL implements Cloneable
{
    private X500Name m_issuer;
    private Date m_thisUpdate;
    private Date m_nextUpdate;
    private RevokedCertificates m_revoked;

    /** An empty CRL. */
    public X509CRL()
    {
    }

    /**
     * Reads the CRL encoded in data from offset on. special (toolkit flags) is not used.
     */
    public X509CRL(byte[] data, int offset, int special) throws CertificateException
    {
        java.security.cert.X509CRL crl;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            crl = (java.security.cert.X509CRL)
                cf.generateCRL(new ByteArrayInputStream(data, offset, data.length - offset));
        } catch (java.security.cert.CRLException e) {
            throw new CertificateException("Cannot read X.509 CRL: " + e.getMessage());
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException("Cannot read X.509 CRL: " + e.getMessage());
        }
        m_issuer = new X500Name(crl.getIssuerX500Principal());
        m_thisUpdate = crl.getThisUpdate();
        m_nextUpdate = crl.getNextUpdate();
        Set entries = crl.getRevokedCertificates();
        if (entries != null)
            m_revoked = new RevokedCertificates((X509CRLEntry[]) entries.toArray(new X509CRLEntry[entries.size()]));
    }

    public X500Name getIssuerName()
    {
        return m_issuer;
    }

    public void setIssuerName(X500Name issuer)
    {
        m_issuer = issuer;
    }

    public Date getThisUpdate()
    {
        return m_thisUpdate;
    }

    public void setThisUpdate(Date date)
    {
        m_thisUpdate = date;
    }

    /** The date by which the next CRL is issued, or null when the CRL gives none. */
    public Date getNextUpdate()
    {
        return m_nextUpdate;
    }

    /** The revoked certificates, or null when the CRL lists none. */
    public RevokedCertificates getRevokedCertificates()
    {
        return m_revoked;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public String toString()
    {
        return "X509CRL issuer=" + m_issuer + " thisUpdate=" + m_thisUpdate + " nextUpdate=" + m_nextUpdate
               + " revoked=" + (m_revoked == null ? 0 : m_revoked.getCertificateCount());
    }
}
