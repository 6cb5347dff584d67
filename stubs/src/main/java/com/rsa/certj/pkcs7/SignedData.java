// Stand-in for the crypto toolkit's PKCS #7 SignedData (outside code we do not have).
package com.rsa.certj.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import com.rsa.certj.cert.X509Certificate;

/**
 * PKCS #7 signed data, read for its certificates (a certificate chain file is a signed-data
 * structure with no signers). Reading goes by readInit (the bytes, DER or PEM), then readFinal
 * (parsing, by the JDK's CertificateFactory).
 */
public class SignedData extends ContentInfo
{
    private ContentInfo m_content;
    private ByteArrayOutputStream m_input;
    private final Vector m_certificates = new Vector();

    SignedData()
    {
    }

    public void setContentInfo(ContentInfo content)
    {
        m_content = content;
    }

    /** Starts reading an encoded signed-data structure. */
    public void readInit(byte[] data, int offset, int len)
    {
        m_input = new ByteArrayOutputStream(len);
        m_input.write(data, offset, len);
    }

    /** Parses what was read and keeps its certificates. */
    public void readFinal() throws PKCS7Exception
    {
        if (m_input == null)
            throw new PKCS7Exception("readInit was not called");
        byte[] bytes = m_input.toByteArray();
        m_input = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection certs = cf.generateCertificates(new ByteArrayInputStream(bytes));
            m_certificates.removeAllElements();
            for (Iterator it = certs.iterator(); it.hasNext();)
                m_certificates.addElement(new X509Certificate((java.security.cert.X509Certificate) it.next()));
        } catch (CertificateException e) {
            throw new PKCS7Exception("Cannot read PKCS #7 signed data: " + e.getMessage());
        }
    }

    /** The certificates read (com.rsa.certj.cert.X509Certificate), in file order. */
    public Vector getCertificates()
    {
        return (Vector) m_certificates.clone();
    }
}
