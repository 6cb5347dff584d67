package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the HTTP requests of one protocol (HTTP tunnel, HTTP direct, ...).
 */
public interface IHttpRequestHandler
{
    /**
     * For HTTPS, socket is the TCP socket beneath the SSL layer.
     */
    void handle(HttpServletRequest request, HttpServletResponse response, SonicHttpServer server, Socket socket)
        throws IOException;
}
