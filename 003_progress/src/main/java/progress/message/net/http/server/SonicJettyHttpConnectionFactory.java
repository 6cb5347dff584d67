/*
 * Jetty HTTP connection factory that creates SonicHttpConnection objects carrying the owning
 * SonicHttpServer, so per-connection code can reach that server and its shared handler.
 */
package progress.message.net.http.server;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.HttpConnectionFactory;

@SuppressWarnings("serial")
public class SonicJettyHttpConnectionFactory extends HttpConnectionFactory
{
  private final SonicHttpServer m_server;

  public SonicJettyHttpConnectionFactory(SonicHttpServer sonicHttpServer) {
    m_server = sonicHttpServer;
  }

  public Connection newConnection(Connector connector, EndPoint endPoint)
  {
    // This hook runs before the connection is built and does nothing unless a subclass overrides
    // it.
    logNewConnection(connector, endPoint);
    HttpConnection connection = new SonicHttpConnection(m_server, getHttpConfiguration(), connector, endPoint, getHttpCompliance(), isRecordHttpComplianceViolations());
    // configure, inherited from Jetty, attaches the connector's connection listeners before the
    // connection is returned.
    return configure(connection, connector, endPoint);
  }

  /** Invoked when a new connection is created.
   * @param connector The connector
   * @param endPoint The connection endpoint
   */
  protected void logNewConnection(Connector connector, EndPoint endPoint)
  {
    // EMPTY on purpose
  }
}
