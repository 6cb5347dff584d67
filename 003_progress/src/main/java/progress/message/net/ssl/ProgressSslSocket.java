/*
 * Opens a client SSL connection, or wraps one returned by ProgressSslServerSocket.accept, and
 * exposes handshake, timeout, peer certificates and address through ProgressSocket. The main
 * constructor reads the properties in a fixed order: cipher suites, trust certificates, optional
 * client key and certificate, then proxy settings. It fails with ESocketConfigException on the
 * first setting the client control rejects. It then gets the socket from the SSL implementation in
 * ProgressSslSocketFactory and ends with trySetTcpNoDelay, which also sets the inherited m_impl.
 */
package progress.message.net.ssl;

import com.bradetec.security.ssl.SSLUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Vector;

import progress.message.crypto.DESString;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.SessionConfig;

/**
 *  Implementation of an SSL socket
 */
final class ProgressSslSocket extends ProgressSocket
{
    private static final boolean DEBUG = false;
    private static final int DEFAULT_SSL_PORT = 443;
    private Object               m_props = null;
    private ISSLSocket           m_socket = null;


    public ProgressSslSocket(Principal principal, String host, int portnum, Object properties, IHttpProxyConfig pConfig)
        throws UnknownHostException, IOException
    {

        // Any port of zero or less falls back to 443; portnum 0 and -1 both connect to 443.
        int port = (portnum <= 0)? DEFAULT_SSL_PORT : portnum;

        m_props =  properties;
        // Initialize the security control object used to create the socket
        //
        ISSLControl control = ProgressSslSocketFactory.getSSLImpl().createSSLClientControl();


        // Configure cipher suites
        //
        String cipherSuites = SSLUtil.getProperty(properties, "SSL_CIPHER_SUITES", null);
        Vector cs = SSLUtil.getCipherSuites(cipherSuites, false);
        if(!control.configureCipherSuites(cs))
        {
            throw new ESocketConfigException(prAccessor.getString("STR008") + cipherSuites);
        }

        // Configure the trust decider
        //

        String caCerts = SSLUtil.getProperty(properties, "SSL_CA_CERTIFICATES_DIR", null);
        // SSL_CA_CERTIFICATES_DIR takes precedence over SSL_CA_CERTIFICATES; the trust decider is
        // configured even when both are missing, with null, and a rejection fails with STR001.
        if (caCerts == null) {
          caCerts = SSLUtil.getProperty(properties, "SSL_CA_CERTIFICATES", null);
        }
        if(!control.configureTrustDecider(caCerts,null))
        {
            throw new ESocketConfigException(prAccessor.getString("STR001"));
        }

        String certs = SSLUtil.getProperty(properties, "SSL_CERTIFICATE_CHAIN", null);
        String certForm = SSLUtil.getProperty(properties, "SSL_CERTIFICATE_CHAIN_FORM", "PKCS7");
        String key = SSLUtil.getProperty(properties, "SSL_PRIVATE_KEY", null);
        String keyForm = SSLUtil.getProperty(properties, "SSL_PRIVATE_KEY_FORM", "PKCS8");
        String pwd = SSLUtil.getProperty(properties, "SSL_PRIVATE_KEY_PASSWORD", null);
        // As on the server, the plain password wins and the encoded one is decoded only when it is
        // absent.
        if(pwd == null){
            String esslPassword = SSLUtil.getProperty(properties, "ESSL_PRIVATE_KEY_PASSWORD", null);
            if (esslPassword != null){
                pwd = desDecrypter.decrypt(esslPassword);
            }
        }

        // client has certs and keys configured so setup them
        // and we failed, bail out
        if((certs != null) && (pwd != null))
        {
            if(!control.configureKeyAndCertificate(certs, certForm, key, keyForm, pwd))
            {
                throw new ESocketConfigException(prAccessor.getString("STR007"));
            }
        }


        // configure port and host for HTTP Tunneling Proxy
        String proxyHost = SSLUtil.getProperty(properties, "TUNNELING_PROXY_HOST", null);
        String proxyPort = SSLUtil.getProperty(properties, "TUNNELING_PROXY_PORT", null);

        // Create the (SSL)socket
        if(pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0) {
            m_socket = ProgressSslSocketFactory.getSSLImpl().createSSLSocket(
                host, port, control, null, -1, properties, pConfig);
        }
        // Use specified HTTP Tunneling proxy
        else if((proxyHost != null) && (proxyPort != null))
        {
            try
            {
                // "8080" becomes 8080; a value such as "80a" fails to parse and is reported as
                // STR009 followed by the raw text.
                int tPort = Integer.parseInt(proxyPort);

                m_socket = ProgressSslSocketFactory.getSSLImpl().createSSLSocket(
                    host, port, control, proxyHost, tPort, properties, null);
            }
            catch(NumberFormatException e)
            {
                throw new ESocketConfigException(prAccessor.getString("STR009") + proxyPort);
            }
        }
        else
        {
            m_socket = ProgressSslSocketFactory.getSSLImpl().createSSLSocket(host, port, control, properties);
        }

        trySetTcpNoDelay();

    }

    public ProgressSslSocket(Principal principal, String host, int portnum, IHttpProxyConfig pConfig)
        throws UnknownHostException, IOException
    {
        this(principal, host, portnum, null, pConfig);

    }

    //used by accept()
    ProgressSslSocket(ISSLSocket s, Object properties)
    {
        // m_socket must be assigned before trySetTcpNoDelay, which reads it to set m_impl.
        m_socket     = s;
        trySetTcpNoDelay();
        m_props =  properties;

    }

    /**
     * Sets the inherited m_impl from the wrapped socket, then applies SessionConfig.TCP_NODELAY;
     * every constructor reaches this call, directly or through delegation, so m_impl is set once
     * construction finishes.
     */
    private void trySetTcpNoDelay() {
      m_impl = m_socket.getImpl();

      try {
        m_impl.setTcpNoDelay(SessionConfig.TCP_NODELAY);
      }
      catch (SocketException se) {
        // the socket may already be closed; the exception is ignored here
      }
  }
    /**
     * Starts the SSL handshake on the underlying socket.
     */
    public void startTransportHandshake() throws IOException
    {
        m_socket.startHandshake();
    }


    public void setSoTimeout(int timeout) throws IOException
    {
        m_socket.setSoTimeout(timeout);
    }

    public X509Certificate getCertificate()
    {
        // SSL client does not have a cert
        return null;
    }

    public X509Certificate getPeerCertificate()
    {
        // Any exception from the wrapped socket yields null, so a caller cannot tell a failure
        // from a peer that sent no certificate.
        try
        {
            return(m_socket.getPeerCertificate());
        }
        catch(Exception ex)
        {
            return(null);
        }

    }

    public X509Certificate[] getPeerCertificateChain()
    {

        // Same rule as getPeerCertificate: any exception yields null.
        try
        {
            return(m_socket.getPeerCertificateChain());
        }
        catch(Exception ex)
        {
            return(null);
        }

    }


    public ProgressInetAddress getInetAddress()
    {

        // Null when the underlying socket reports no address; otherwise each call returns a new
        // ProgressInetAddress.
        if (m_socket.getImpl().getInetAddress() == null)
            return null;
        else
            return new ProgressInetAddress(m_socket.getImpl().getInetAddress());		
    }

    // Statics
    //
    //
    private static StringEncrypter    desDecrypter = new StringEncrypter();

    /**
     * Same helper as in the server socket: it supplies the salt to DESString and exposes
     * DESDecrypt for ESSL_PRIVATE_KEY_PASSWORD.
     */
    private static final class StringEncrypter extends DESString
    {
        private static final byte [] s_data =
        {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        protected byte [] getSalt(){
            return s_data;
        }

        final String decrypt(String encoded_string) throws IOException{
            return DESDecrypt(encoded_string);
        }
    };

}
