/*
 * Jetty handler that passes each request, together with its raw socket, to the shared
 * HttpConnectionHandler of a SonicHttpServer. For TLS connections it unwraps the decrypted
 * endpoint to reach the underlying socket endpoint. It then sets TCP_NODELAY and the broker read
 * timeout on that socket before delegating.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.SocketChannelEndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class SonicJettyHttpConnectionHandler extends AbstractHandler
{
  private final SonicHttpServer sonicHttpServer;
  private final boolean tcpNoDelay;

  SonicJettyHttpConnectionHandler(SonicHttpServer aSonicHttpServer, boolean tcpNoDelay) {
    sonicHttpServer = aSonicHttpServer;
    this.tcpNoDelay = tcpNoDelay;
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {
    // The current HttpConnection is the one bound to the thread handling this request.
    EndPoint endPoint = HttpConnection.getCurrentConnection().getEndPoint();

    // Over TLS the endpoint is the decrypted view; the socket lives on the SSL connection's own
    // endpoint.
    if (endPoint instanceof SslConnection.DecryptedEndPoint) {
      endPoint = ((SslConnection.DecryptedEndPoint) endPoint).getSslConnection().getEndPoint();
    }

    // Endpoints that are not socket channels are skipped, so nothing is written and the request is
    // not marked handled here.
    if (endPoint instanceof SocketChannelEndPoint) {
      Socket socket = ((SocketChannelEndPoint) endPoint).getSocket();
      socket.setTcpNoDelay(tcpNoDelay);
      // The timeout is read from the static field on each call, so the value set by the latest
      // SonicHttpServer construction applies.
      socket.setSoTimeout(SonicHttpServer.HTTP_BROKER_READ_TIMEOUT);
      sonicHttpServer.m_httpConnectionHandler.handle(sonicHttpServer, request,
      response, socket);
    }
  }
}
