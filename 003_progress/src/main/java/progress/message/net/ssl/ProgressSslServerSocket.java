/*
 * Listens for SSL connections and returns each accepted one as a ProgressSslSocket. The
 * constructor keeps the properties and builds the listening socket at once. It configures a server
 * control with key, certificate, cipher suites and, when client authentication is requested, a
 * trust directory, then asks the SSL implementation from ProgressSslSocketFactory for the server
 * socket. The same properties table is passed to every accepted socket, and accept also reads its
 * TCP_NODELAY entry.
 */
package progress.message.net.ssl;

import com.bradetec.security.ssl.SSLUtil;

import java.io.IOException;
import java.net.SocketException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import progress.message.crypto.DESString;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

/**
 * Implementation of an SSL server socket
 */
final class ProgressSslServerSocket extends ProgressServerSocket
{
    private static final boolean DEBUG = false;
    private Hashtable             m_props        = null;
    private ISSLServerSocket      m_serverSocket = null;

    ProgressSslServerSocket(Principal principal, int port, int backlog,
                            ProgressInetAddress host, Properties properties)
    throws IOException
    {
        m_props = properties;
        createSSLServerSocket(port, backlog, host);
    }


    /**
     * Accepts an SSL connection and wraps it in a ProgressSslSocket.
     */
    public ProgressSocket accept() throws IOException
    {
        try
        {
            ISSLSocket s = m_serverSocket.accept();
            Boolean nodelay = null;

            // TCP_NODELAY is taken from the properties if set, otherwise it is enabled
            if (m_props != null) {
                // The entry must be a Boolean object; any other type fails the cast with
                // ClassCastException, which the IOException handler below does not catch.
                nodelay = (Boolean) m_props.get("TCP_NODELAY");
            }
            // A SocketException is ignored so a connection that closes right after accept is still
            // returned to the caller.
            try {
              if (nodelay != null) {
                s.getImpl().setTcpNoDelay(nodelay.booleanValue());
              } else {
                s.getImpl().setTcpNoDelay(true);
              }
            } catch (SocketException se) {
              // socket is closed
            }			  

            return s == null ? null : new ProgressSslSocket(s, m_props);
        }
        catch(IOException e)
        {
          IOException ioe;
          // Keeping ESocketConfigException as the type lets callers tell configuration failures
          // from I/O failures; only the original message is kept, prefixed with the STR010 text,
          // and the original is not set as the cause.
          if (e instanceof ESocketConfigException) {
            ioe= new ESocketConfigException(prAccessor.getString("STR010") + e.getMessage());
          } else {
            ioe = new IOException(prAccessor.getString("STR010") + e.getMessage());
          }
          ioe.fillInStackTrace();	
          throw ioe;
        }
    }


    private void createSSLServerSocket(int port, int backlog, ProgressInetAddress bindAddr) throws IOException
    {
        // Initialize the security control object used to create the server socket
        //
        ISSLControl control = ProgressSslSocketFactory.getSSLImpl().createSSLServerControl();
        // A plain SSL_PRIVATE_KEY_PASSWORD wins; the encoded ESSL_PRIVATE_KEY_PASSWORD is decoded
        // only when it is absent, and with neither the password stays null.
        String pwd = SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY_PASSWORD", null);

        if(pwd == null){
            String esslPassword = SSLUtil.getProperty(m_props, "ESSL_PRIVATE_KEY_PASSWORD", null);
            if (esslPassword != null){
                pwd = desDecrypter.decrypt(esslPassword);
            }
        }

        // Key and certificate setup is always attempted here, unlike in ProgressSslSocket, and any
        // failure aborts construction with STR007; the forms default to LIST and PKCS8.
        if(!control.configureKeyAndCertificate(SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN", null),
                SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN_FORM", "LIST"),
                SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY", null),
                SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY_FORM", "PKCS8"),
                pwd))
        {
            throw new ESocketConfigException(prAccessor.getString("STR007"));
        }

        String cipherSuites = SSLUtil.getProperty(m_props, "SSL_CIPHER_SUITES", null);
        // Convert the cipher suites string to a Vector
        Vector cs = SSLUtil.getCipherSuites(cipherSuites, false);
        if(!control.configureCipherSuites(cs))
        {
            throw new ESocketConfigException(prAccessor.getString("STR008") + cipherSuites);
        }

        // Only "true", in any letter case, enables this; without SSL_CA_CERTIFICATES_DIR no trust
        // decider is configured.
        if (SSLUtil.getProperty(m_props, "SSL_CLIENT_AUTHENTICATION", "false").equalsIgnoreCase("true"))
        {
            // Client authentication necessary - so trust store has to be configured
            String caCertsDir = SSLUtil.getProperty(m_props, "SSL_CA_CERTIFICATES_DIR", null);

            try
            {
                if ((caCertsDir != null) && !control.configureTrustDecider(caCertsDir, null))
                {
                    throw new ESocketConfigException(prAccessor.getString("STR006"));
                }
            }
            catch (Exception ex) {
                throw new ESocketConfigException(ex.getMessage());
            }
        }

        // Now construct the server socket
        ISSLImpl sslImpl = ProgressSslSocketFactory.getSSLImpl();
        m_serverSocket = sslImpl.createSSLServerSocket(bindAddr, port, backlog, control, m_props);
        // m_impl is the inherited handle to the underlying socket and is set only once the server
        // socket exists.
        m_impl = m_serverSocket.getImpl();
    }


    // Statics
    //
    //
    private static StringEncrypter    desDecrypter = new StringEncrypter();

    /**
     * Static helper shared by all instances; it supplies the salt to DESString and exposes
     * DESDecrypt for the ESSL_PRIVATE_KEY_PASSWORD value.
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
