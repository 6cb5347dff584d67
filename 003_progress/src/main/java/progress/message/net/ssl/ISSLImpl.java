package progress.message.net.ssl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.security.cert.X509Certificate;

/**
 * An SSL provider: creates the controls that hold the SSL settings and the SSL
 * sockets configured by them. The provider class is named by SSL_PROVIDER_CLASS
 * (see ProgressSslSocketFactory).
 */
public interface ISSLImpl
{
    /**
     * This control is filled through ISSLControl's configure methods and then passed to
     * createSSLSocket.
     */
    ISSLControl createSSLClientControl() throws ESocketConfigException;

    /**
     * The listening counterpart, passed to createSSLServerSocket.
     */
    ISSLControl createSSLServerControl() throws ESocketConfigException;

    /**
     * Connects an SSL socket directly to host:port and completes the handshake.
     */
    ISSLSocket createSSLSocket(String host, int port, ISSLControl control, Object properties)
        throws UnknownHostException, IOException;

    /**
     * Connects an SSL socket to host:port, through the HTTP proxy pConfig or
     * proxyHost:proxyPort when given, and completes the handshake.
     */
    ISSLSocket createSSLSocket(String host, int port, ISSLControl control,
                               String proxyHost, int proxyPort, Object properties, IHttpProxyConfig pConfig)
        throws UnknownHostException, IOException;

    /**
     * Listens on bindAddr:port. backlog is the queue length of pending connections, as with
     * ServerSocket.
     */
    ISSLServerSocket createSSLServerSocket(InetAddress bindAddr, int port, int backlog,
                                           ISSLControl control, Object properties)
        throws IOException;

    /**
     * Same as above, with the bind address given as a ProgressInetAddress.
     */
    ISSLServerSocket createSSLServerSocket(ProgressInetAddress bindAddr, int port, int backlog,
                                           ISSLControl control, Object properties)
        throws IOException;

    X509Certificate loadCertificate(File file);

    X509Certificate loadCertificate(String file);

    void setDebug(boolean on);
}
