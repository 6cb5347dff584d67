package progress.message.net.http.server;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnection;

/**
 * A Jetty HTTP connection that knows the broker HTTP server it belongs to.
 */
public class SonicHttpConnection extends HttpConnection
{
    /**
     * Lets request handling reach the broker server from the Jetty connection.
     */
    private final SonicHttpServer m_sonicHttpServer;

    /**
     * One instance per accepted TCP connection.
     */
    public SonicHttpConnection(SonicHttpServer server, HttpConfiguration config, Connector connector,
                               EndPoint endPoint, HttpCompliance compliance, boolean recordComplianceViolations)
    {
        // All HTTP parsing and compliance checking is left to Jetty's connection.
        super(config, connector, endPoint, compliance, recordComplianceViolations);
        m_sonicHttpServer = server;
    }

    public SonicHttpServer getSonicHttpServer()
    {
        return m_sonicHttpServer;
    }
}
