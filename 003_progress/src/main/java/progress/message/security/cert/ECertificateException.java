package progress.message.security.cert;

/**
 * Reports a failure reading or checking a certificate, or an operation that the
 * certificate implementation does not support. Unchecked, so that the
 * implementations may throw it from methods of java.security.cert.X509Certificate.
 */
public class ECertificateException extends RuntimeException
{
    public ECertificateException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying exception, such as an InvalidNameException from parsing a name.
     */
    public ECertificateException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
