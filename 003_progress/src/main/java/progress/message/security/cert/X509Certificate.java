package progress.message.security.cert;

import java.security.Principal;

/**
 * The product's X.509 certificate: a java.security.cert.X509Certificate that the SSL
 * providers (jsse, jsafe) implement over their own certificate objects, with the
 * common names of subject and issuer added.
 */
public abstract class X509Certificate extends java.security.cert.X509Certificate
{
    protected X509Certificate()
    {
        super();
    }

    /**
     * Gets the common name (CN) of the subject, or null if the subject has none.
     */
    public abstract String getSubjectCommonName() throws ECertificateException;

    /**
     * Gets the common name (CN) of the issuer, or null if the issuer has none.
     */
    public abstract String getIssuerCommonName() throws ECertificateException;

    /**
     * Gets the distinguished name of the subject.
     */
    public Principal getSubjectName() throws ECertificateException
    {
        // Delegates to getSubjectDN, so a subclass that overrides getSubjectDN changes this too.
        return getSubjectDN();
    }

    /**
     * Wraps a JDK certificate (as an SSL session gives it).
     */
    public static X509Certificate getInstance(java.security.cert.X509Certificate cert)
    {
        // A null certificate gives null, not an adapter.
        return cert == null ? null : new X509CertificateAdapter(cert);
    }

    /**
     * Builds the exception reported when the named operation cannot be done by
     * this implementation (no certificate held, or not supported).
     */
    protected static ECertificateException getECertificateException(String operation)
    {
        // For "getEncoded" the message reads "getEncoded: operation not supported by this
        // certificate implementation".
        return new ECertificateException(operation + ": operation not supported by this certificate implementation");
    }
}
