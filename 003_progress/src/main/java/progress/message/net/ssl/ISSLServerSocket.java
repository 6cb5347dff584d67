package progress.message.net.ssl;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A provider's listening SSL socket.
 */
public interface ISSLServerSocket
{
    /**
     * The java.net listener this socket wraps.
     */
    ServerSocket getImpl();

    /**
     * Waits for a connection; the handshake may be left to the first use of the
     * returned socket.
     */
    ISSLSocket accept() throws IOException;

    void setSoTimeout(int timeout) throws IOException;
}
