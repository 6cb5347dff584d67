/*
 * Jetty Server subclass that hands each request channel's raw socket to the SonicHttpServer's
 * HttpConnectionHandler and then runs Jetty's normal handling.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletException;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.SocketChannelEndPoint;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.ThreadPool;

public class SonicJettyHttpServer extends Server
{
  private SonicHttpServer sonicHttpServer;
  public SonicJettyHttpServer(SonicHttpServer sonicHttpServer, ThreadPool pool)
  {
    super(pool);
    this.sonicHttpServer = sonicHttpServer;
  }

  @Override
  public void handle(HttpChannel channel) throws IOException, ServletException
  {
    EndPoint endPoint = channel.getEndPoint();

    // Only plain socket endpoints are passed on; unlike SonicJettyHttpConnectionHandler, no socket
    // options are set here.
    if (channel.getEndPoint() instanceof SocketChannelEndPoint) {
      Socket socket = ((SocketChannelEndPoint) endPoint).getSocket();
      sonicHttpServer.m_httpConnectionHandler.handle(sonicHttpServer, channel.getRequest(), channel.getResponse(), socket);
    }

    // Jetty's own handling runs for every channel, whether or not the socket was handed over.
    super.handle(channel);
  }
}
