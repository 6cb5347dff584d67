package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.security.cert.X509Certificate;

/**
 * A connection between client and broker (or broker and broker): a TCP, SSL, HTTP
 * tunnelled or in-memory socket.
 */
public interface ISocket
{
    void close() throws IOException;

    /**
     * Gets the stream to write to the peer, using the given send buffer sizes.
     */
    OutputStream getOutputStream(int maxBufferSize, int minBufferSize, int initialBufferSize) throws IOException;

    /**
     * Gets the stream to read from the peer, using the given receive buffer sizes.
     */
    InputStream getInputStream(int maxBufferSize, int minBufferSize, int initialBufferSize) throws IOException;

    /**
     * In ProgressSocket these give the socket's own unbuffered streams, unlike the sized getters
     * above.
     */
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * The time in milliseconds after which an idle connection is dropped by the
     * transport, so that the peers must ping more often than that; 0 if none.
     */
    long getKeepAliveTimeout();

    void startProgressHandshake() throws IOException;

    void startProgressRenegotiate() throws IOException;

    void startTransportHandshake() throws IOException;

    void setSoTimeout(int timeout) throws IOException;

    /**
     * ProgressSocket, the plain TCP case, returns null from all three certificate methods.
     */
    X509Certificate getCertificate();

    X509Certificate getPeerCertificate();

    X509Certificate[] getPeerCertificateChain();

    String getAcceptorName();

    String getRemoteAddress();

    String getLocalAddress();

    /**
     * ProgressSocket returns null when it has no socket or is not connected, and port 0 with no
     * socket.
     */
    ProgressInetAddress getInetAddress();

    int getPort();

    ProgressInetAddress getLocalInetAddress();

    int getLocalPort();
}
