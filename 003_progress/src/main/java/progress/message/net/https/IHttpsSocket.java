package progress.message.net.https;

import progress.message.security.cert.X509Certificate;

/**
 * A connection that came in over HTTPS: it knows the client's certificate.
 */
public interface IHttpsSocket
{
    /**
     * The first certificate of the chain, which is the client's own.
     */
    X509Certificate getPeerCertificate();

    X509Certificate[] getPeerCertificateChain();

    /**
     * Whether the certificate is the one this connection's client presented.
     */
    boolean isClient(X509Certificate cert);
}
