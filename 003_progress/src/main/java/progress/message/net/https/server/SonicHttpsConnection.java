package progress.message.net.https.server;

import java.net.InetSocketAddress;
import java.security.cert.Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.SonicHttpConnection;
import progress.message.security.cert.X509Certificate;

/**
 * An HTTP connection over SSL, for the broker's HTTPS server: it gives the SSL
 * session's client certificates and cipher suite.
 */
public class SonicHttpsConnection extends SonicHttpConnection
{
    /**
     * Kept with its HTTPS type so the getter needs no cast.
     */
    private final SonicHttpsServer m_httpsServer;

    public SonicHttpsConnection(SonicHttpsServer server, HttpConfiguration config, Connector connector,
                                EndPoint endPoint, HttpCompliance compliance, boolean recordComplianceViolations)
    {
        super(server, config, connector, endPoint, compliance, recordComplianceViolations);
        m_httpsServer = server;
    }

    public SonicHttpsServer getSonnicHttpsServerServer()
    {
        return m_httpsServer;
    }

    private SSLSession getSSLSession()
    {
        EndPoint ep = getEndPoint();
        // Only an SSL-decrypted endpoint has a session. Otherwise every SSL getter below returns
        // null.
        if (ep instanceof SslConnection.DecryptedEndPoint) {
            SSLEngine engine = ((SslConnection.DecryptedEndPoint) ep).getSslConnection().getSSLEngine();
            return engine.getSession();
        }
        return null;
    }

    /**
     * The client's certificate chain, or null if the client presented none.
     */
    public X509Certificate[] getPeerCertificateChain()
    {
        SSLSession session = getSSLSession();
        if (session == null)
            return null;
        try {
            // JSSE throws when the client sent no certificate, and that ends in the null below.
            Certificate[] certs = session.getPeerCertificates();
            if (certs == null || certs.length == 0)
                return null;
            X509Certificate[] chain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                chain[i] = X509Certificate.getInstance((java.security.cert.X509Certificate) certs[i]);
            return chain;
        }
        catch (Exception e) {
            // A conversion failure looks the same as no certificate.
            return null;
        }
    }

    public X509Certificate getPeerCertificate()
    {
        X509Certificate[] chain = getPeerCertificateChain();
        // A non-null chain is never empty. Index 0 is the client's own certificate.
        return chain == null ? null : chain[0];
    }

    public String getCipherSuite()
    {
        SSLSession session = getSSLSession();
        return session == null ? null : session.getCipherSuite();
    }

    public ProgressInetAddress getInetAddress()
    {
        InetSocketAddress a = getEndPoint().getRemoteAddress();
        // Null when the remote address is unknown or unresolved.
        return (a == null || a.getAddress() == null) ? null : new ProgressInetAddress(a.getAddress());
    }
}
