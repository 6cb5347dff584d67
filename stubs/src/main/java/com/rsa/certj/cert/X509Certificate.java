// Stand-in for the crypto toolkit's X509Certificate (outside code we do not have).
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Date;

/**
 * An X.509 certificate, read (DER or PEM) and checked by the JDK's java.security.cert.
 */
public class X509Certificate extends Certificate
{
    private final java.security.cert.X509Certificate m_cert;

    /**
     * Reads the certificate encoded in data from offset on. special (toolkit flags) is not used.
     */
    public X509Certificate(byte[] data, int offset, int special) throws CertificateException
    {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            m_cert = (java.security.cert.X509Certificate)
                cf.generateCertificate(new ByteArrayInputStream(data, offset, data.length - offset));
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException("Cannot read X.509 certificate: " + e.getMessage());
        }
    }

    public X509Certificate(java.security.cert.X509Certificate cert)
    {
        m_cert = cert;
    }

    /** The JDK certificate this one reads. */
    public java.security.cert.X509Certificate getJavaCertificate()
    {
        return m_cert;
    }

    public X500Name getSubjectName()
    {
        return new X500Name(m_cert.getSubjectX500Principal());
    }

    public X500Name getIssuerName()
    {
        return new X500Name(m_cert.getIssuerX500Principal());
    }

    /** The version field's value: 0 for v1, 1 for v2, 2 for v3. */
    public int getVersion()
    {
        return m_cert.getVersion() - 1;
    }

    /** The serial number's bytes (two's complement, big-endian). */
    public byte[] getSerialNumber()
    {
        return m_cert.getSerialNumber().toByteArray();
    }

    public Date getStartDate()
    {
        return m_cert.getNotBefore();
    }

    public Date getEndDate()
    {
        return m_cert.getNotAfter();
    }

    /** Length of the DER encoding of the signed part (TBSCertificate). */
    public int getInnerDERLen() throws CertificateException
    {
        return tbs().length;
    }

    /** Copies the DER encoding of the signed part into out at offset; returns its length. */
    public int getInnerDER(byte[] out, int offset) throws CertificateException
    {
        byte[] tbs = tbs();
        System.arraycopy(tbs, 0, out, offset, tbs.length);
        return tbs.length;
    }

    private byte[] tbs() throws CertificateException
    {
        try {
            return m_cert.getTBSCertificate();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public byte[] getSignature()
    {
        return m_cert.getSignature();
    }

    /** Throws when the certificate is not valid on the given date. */
    public void checkValidityDate(Date date) throws CertificateException
    {
        try {
            m_cert.checkValidity(date);
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof X509Certificate && ((X509Certificate) o).m_cert.equals(m_cert);
    }

    public int hashCode()
    {
        return m_cert.hashCode();
    }

    public String toString()
    {
        return m_cert.toString();
    }
}
