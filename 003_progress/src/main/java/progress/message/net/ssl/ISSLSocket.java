package progress.message.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import progress.message.security.cert.X509Certificate;

/**
 * A provider's SSL socket.
 */
public interface ISSLSocket
{
    /**
     * The underlying socket, whose streams carry the decrypted data.
     */
    Socket getImpl();

    /**
     * Runs the handshake now instead of on first use, so a failure is thrown here.
     */
    void startHandshake() throws IOException;

    void setSoTimeout(int timeout) throws IOException;

    X509Certificate getPeerCertificate();

    X509Certificate[] getPeerCertificateChain();

    InetAddress getInetAddress();

    String getCipherSuite();
}
