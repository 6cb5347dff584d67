/*
 * Jetty ServerConnector that serves only the SonicJettyHttpConnectionFactory passed in; its open
 * and addConnectionFactory overrides delegate unchanged to Jetty.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

@SuppressWarnings("serial")
public class SonicHttpServerConnector extends ServerConnector {

  public SonicHttpServerConnector(Server server, SonicJettyHttpConnectionFactory httpConnectionFactory) {
    // The array holds a single factory, so every accepted connection becomes a
    // SonicHttpConnection.
    super(server, new ConnectionFactory[]{httpConnectionFactory});
  }

  @Override
  public void open(ServerSocketChannel acceptChannel) throws IOException
  {
    super.open(acceptChannel);
  }

  @Override
  public void addConnectionFactory(ConnectionFactory factory) {
    super. addConnectionFactory(factory);
  }
}
