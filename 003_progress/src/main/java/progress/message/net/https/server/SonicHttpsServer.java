package progress.message.net.https.server;

import com.bradetec.security.ssl.JSSEConfigManager;
import com.bradetec.security.ssl.SSLUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletException;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.SocketChannelEndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.HttpConnectionHandler;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.server.tunnel.HttpsConnectionSocket;
import progress.message.net.https.server.tunnel.HttpsTunnelHandlerFactory;
import progress.message.net.ssl.jsse.jsseSSLControl;

/**
 * The broker's HTTPS server: the embedded HTTP server behind an SSL connector set
 * up from the acceptor's SSL properties (as for an SSL acceptor: SSL_CERTIFICATE_CHAIN,
 * SSL_PRIVATE_KEY, SSL_CIPHER_SUITES, SSL_CLIENT_AUTHENTICATION,
 * SSL_CA_CERTIFICATES_DIR, and the JSSE key and trust store properties). Its
 * tunnel connections come out of the same queue as for HTTP.
 */
public class SonicHttpsServer extends SonicHttpServer
{
    private static boolean s_debug = false;

    public SonicHttpsServer(ProgressInetAddress bindAddr, int port, Properties props)
        throws IOException
    {
        super(bindAddr, port, props, false);
        s_debug = SonicHttpServer.getDebug();

        HTTPDirectInboundHolder holder = props == null ? null : (HTTPDirectInboundHolder) props.get("HTTP_DIRECT_INBOUND_HOLDER");
        m_httpConnectionHandler = new HttpConnectionHandler(holder, new HttpsTunnelHandlerFactory(null, null));
        HTTPAcceptor acceptor = AcceptorHolder.getAcceptorHolder().findHttpAcceptor(port);
        if (acceptor != null)
            acceptor.registerConnectionHandler(m_httpConnectionHandler);

        SslContextFactory.Server sslFactory = new SslContextFactory.Server();
        sslFactory.setSslContext(createSSLContext(props));
        boolean clientAuth = "true".equalsIgnoreCase(SSLUtil.getProperty(props, "SSL_CLIENT_AUTHENTICATION", "false"));
        sslFactory.setNeedClientAuth(clientAuth);
        String[] ciphers = toArray(SSLUtil.getCipherSuites(SSLUtil.getProperty(props, "SSL_CIPHER_SUITES", null), true));
        if (ciphers != null && ciphers.length > 0)
            sslFactory.setIncludeCipherSuites(ciphers);

        Server server = new HttpsJettyServer();
        ServerConnector connector = new ServerConnector(server, new ConnectionFactory[] {
            new SslConnectionFactory(sslFactory, HttpVersion.HTTP_1_1.asString()),
            new HttpsConnectionFactory(this)
        });
        connector.setPort(port);
        if (bindAddr != null)
            connector.setHost(bindAddr.getHostAddress(false));
        server.addConnector(connector);
        m_server = server;
    }

    public static boolean getDebug()
    {
        return s_debug;
    }

    public void addHttpsConnection(HttpsConnectionSocket socket)
    {
        if (m_connectionQueue != null)
            m_connectionQueue.add(socket);
    }

    private static String[] toArray(java.util.Vector v)
    {
        if (v == null)
            return null;
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    private static SSLContext createSSLContext(Properties props)
        throws IOException
    {
        jsseSSLControl control = new jsseSSLControl(s_debug);
        String certs = SSLUtil.getProperty(props, "SSL_CERTIFICATE_CHAIN", null);
        String pwd = SSLUtil.getProperty(props, "SSL_PRIVATE_KEY_PASSWORD", null);
        if (certs != null && pwd != null && !control.configureKeyAndCertificate(certs,
                SSLUtil.getProperty(props, "SSL_CERTIFICATE_CHAIN_FORM", "LIST"),
                SSLUtil.getProperty(props, "SSL_PRIVATE_KEY", null),
                SSLUtil.getProperty(props, "SSL_PRIVATE_KEY_FORM", "PKCS8"), pwd))
            throw new ESocketConfigException("Unable to load the key and certificate of the HTTPS acceptor");
        String caDir = SSLUtil.getProperty(props, "SSL_CA_CERTIFICATES_DIR", null);
        if (caDir != null)
            control.configureTrustDecider(caDir, null);
        try {
            SSLContext ctx = control.getSSLContext(new JSSEConfigManager(props, true, s_debug, control));
            if (ctx == null)
                throw new ESocketConfigException("Unable to set up the SSL context of the HTTPS acceptor");
            return ctx;
        }
        catch (javax.jms.JMSSecurityException e) {
            throw new ESocketConfigException(e.getMessage(), e);
        }
    }

    /**
     * Makes the HTTP connections over SSL.
     */
    private static final class HttpsConnectionFactory extends HttpConnectionFactory
    {
        private final SonicHttpsServer m_owner;

        HttpsConnectionFactory(SonicHttpsServer owner)
        {
            m_owner = owner;
        }

        public Connection newConnection(Connector connector, EndPoint endPoint)
        {
            SonicHttpsConnection connection = new SonicHttpsConnection(m_owner, getHttpConfiguration(), connector,
                endPoint, getHttpCompliance(), isRecordHttpComplianceViolations());
            return configure(connection, connector, endPoint);
        }
    }

    /**
     * Passes each request, with its underlying socket, to the connection handler.
     */
    private final class HttpsJettyServer extends Server
    {
        HttpsJettyServer()
        {
            super(m_thread_pool);
        }

        public void handle(HttpChannel channel)
            throws IOException, ServletException
        {
            EndPoint endPoint = channel.getEndPoint();
            if (endPoint instanceof SslConnection.DecryptedEndPoint)
                endPoint = ((SslConnection.DecryptedEndPoint) endPoint).getSslConnection().getEndPoint();
            if (endPoint instanceof SocketChannelEndPoint) {
                Socket socket = ((SocketChannelEndPoint) endPoint).getSocket();
                m_httpConnectionHandler.handle(SonicHttpsServer.this, channel.getRequest(), channel.getResponse(), socket);
            }
            super.handle(channel);
        }
    }
}
