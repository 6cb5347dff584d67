package com.bradetec.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads X.509 certificates in DER or PEM form.
 */
public class CertUtil
{
    private CertUtil()
    {
    }

    public static X509Certificate loadX509Certificate(InputStream in) throws CertificateException
    {
        // The X.509 factory takes DER or PEM input. Only the first certificate in the stream is
        // read.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(in);
    }

    public static X509Certificate loadX509Certificate(byte[] data) throws CertificateException
    {
        return loadX509Certificate(new ByteArrayInputStream(data));
    }

    /**
     * Reads the certificate from the named file.
     */
    public static X509Certificate loadX509Certificate(String fileName) throws CertificateException, IOException
    {
        FileInputStream in = new FileInputStream(fileName);
        try
        {
            return loadX509Certificate(in);
        }
        finally
        {
            // Runs even when parsing fails, so a bad file still has its handle closed.
            in.close();
        }
    }
}
