/*
 * Creates JSSE client and server sockets behind the ISSLImpl interface. Each socket creation
 * builds a new JSSEConfigManager from the caller's properties and the jsseSSLControl, gets an
 * initialized SSLContext from that control, then narrows the socket's protocols with
 * getEnabledProtocols and its cipher suites with getEnabledCipherSuites. Client sockets may go
 * through a proxy tunnel and are handshaken before they are returned, wrapped as already
 * handshaken. Sockets accepted on a server socket are wrapped as not yet handshaken, and their
 * handshake runs on the first startHandshake or peer-certificate request. The debug flags are
 * static and so shared by every instance.
 */
package progress.message.net.ssl.jsse;

import com.bradetec.security.ssl.JSSEConfigManager;
import com.bradetec.security.ssl.SSLUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.jms.JMSSecurityException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.TCPProxy;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.SessionConfig;

final public class jsseSSLImpl implements ISSLImpl {

    // Debug
    private static boolean DEBUG = false;  
    /**
     * Read once when the class loads, using a null properties object and a default of false; when
     * set, the negotiated cipher suite is printed after each handshake.
     */
    private static boolean DEBUG_CLIENT_CIPHER = false;
    static {        
        Boolean b = SSLUtil.getBooleanProperty(null, "SSL_DEBUG.CLIENT_CIPHER", Boolean.FALSE);
        if ( b != null && b.booleanValue() )
             DEBUG_CLIENT_CIPHER = true;
    }

    /**
     * The preferred-protocols list is split on this comma and each entry trimmed, so "TLSv1.2,
     * TLSv1.3" yields TLSv1.2 and TLSv1.3.
     */
    private static final String TLS_PROTOCOLS_DELIM = ",";
    /**
     * Read on each getEnabledProtocols call; a non-empty SSL_TLS_PREFERRED_PROTOCOLS property
     * takes precedence over it.
     */
    private static final String TLS_PROTOCOLS_SYSTEM_PROPERTY = "bradetec.tls.preferred.protocols"; //JVM system property

    public ISSLControl createSSLClientControl() throws ESocketConfigException {
        return createSSLControl();
    }

    public ISSLControl createSSLServerControl() throws ESocketConfigException {
        return createSSLControl();
    }

    /**
     * Client and server get the same control type; the control copies DEBUG when it is created, so
     * a later setDebug here does not change controls already made.
     */
    private ISSLControl createSSLControl() throws ESocketConfigException {
        return new jsseSSLControl(DEBUG);
    }

    /**
     * Inner class wrapping one SSLSocket. m_handshakeDone is true for client sockets, which are
     * handshaken in createSSLSocket, and false for accepted sockets, so getPeerCertificateChain
     * knows whether it must handshake first.
     */
    class jsseSSLSocket implements ISSLSocket {

        SSLSocket m_impl = null;
        boolean m_handshakeDone = false;

        jsseSSLSocket(SSLSocket s, boolean handshakeDone) {
            m_impl = s;
            m_handshakeDone = handshakeDone;
        }

        public void setSoTimeout(int timeout) throws IOException {
            m_impl.setSoTimeout(timeout);
        }

        /**
         * Starts the SSL handshake. The m_handshakeDone flag is set so that the
         * handshake is not repeated later; on failure the socket is closed.
         */
        public void startHandshake() throws IOException {
            if ( DEBUG ) System.out.println(Thread.currentThread() + " starting ssl handshake ...");
            // The flag is set before the attempt, so a failed handshake is not retried by
            // getPeerCertificateChain; the socket is closed on failure anyway.
            m_handshakeDone = true;
            try {
                m_impl.startHandshake();
                
                if ( DEBUG_CLIENT_CIPHER && m_impl != null )
                     System.out.println("Cipher suite: " + m_impl.getSession().getCipherSuite());
                
            } catch (IOException ex) {
                if ( DEBUG ) ex.printStackTrace();
                try {
                     // Close errors are swallowed so the caller sees the handshake's original
                     // IOException.
                     m_impl.close();
                } catch (Exception e) {}
                throw ex;
            }
            if ( DEBUG && m_impl != null ) {
                System.out.println("Connection info:");
                System.out.println("Cipher suite:  " + m_impl.getSession().getCipherSuite());
            }
        }

        public Socket getImpl() {
            return m_impl;
        }

        public X509Certificate getPeerCertificate() {
            // Element 0 is the peer's own certificate; null comes back when the chain could not be
            // obtained or is empty.
            X509Certificate[] x509Certs = getPeerCertificateChain();
            if ( x509Certs == null || x509Certs.length == 0 )
                 return null;
            return x509Certs[0];
        }

        public InetAddress getInetAddress() {
            return m_impl.getInetAddress();
        }

        public String getCipherSuite() {
            return m_impl.getSession().getCipherSuite();
        }


        /**
         * Returns the identity of the peer which was established as part of defining the
         * session. The handshake is started first if it has not been done yet.
         *
         * @return an ordered array of peer X509 certificates (with the
         *   peers own certificate first followed by any certificate
         *   authorities), or null if the peer could not be verified
         */
        public X509Certificate[] getPeerCertificateChain() {
            // Triggers the deferred handshake of an accepted socket. Both SSL exception types are
            // subclasses of IOException, so they must be caught before the general IOException;
            // every failure here ends in null.
            if (!m_handshakeDone) {
                try {
                    startHandshake();
                } catch (SSLPeerUnverifiedException e) {
                    printClientAuthenticationNotEnabled(e);
                    return null;
                } catch (SSLHandshakeException e) {
                    if(DEBUG) e.printStackTrace();
                    return null;                	
                } catch (IOException ex) {
                    if (DEBUG) ex.printStackTrace();
                    return null;
                }
            }

            try {
                // Peer certificates from the session are decoded again from their encoded bytes
                // into the javax.security.cert type; an encoding failure escapes as an unchecked
                // IllegalStateException rather than a null return.
                javax.security.cert.X509Certificate[] certs = java.util.Arrays.stream(m_impl.getSession().getPeerCertificates()).map(c -> { try { return javax.security.cert.X509Certificate.getInstance(c.getEncoded()); } catch (Exception e) { throw new IllegalStateException(e); } }).toArray(javax.security.cert.X509Certificate[]::new);
                if ( certs == null || certs.length == 0 )
                     return null;
                // Each certificate is wrapped in jsseX509Certificate, keeping the chain order.
                X509Certificate[] x509certs = new X509Certificate[certs.length];
                for (int i = 0; i < certs.length; i++)
                     x509certs[i] = new jsseX509Certificate(certs[i]);
                return x509certs;
            } catch (SSLPeerUnverifiedException e) {
                printClientAuthenticationNotEnabled(e);
                return null;
            }
        }

        private void printClientAuthenticationNotEnabled(SSLPeerUnverifiedException e) {
            if (DEBUG)
                System.out.println("Caught exception " + e + " - the client authentication may not be enabled!");
        }

    }

    // client
    public ISSLSocket createSSLSocket(
        String host,
        int port,
        ISSLControl control,
        Object properties)
        throws UnknownHostException, IOException
    {
         // No proxy: a null host, port -1 and a null proxy configuration make the general method
         // connect directly.
         return createSSLSocket(host, port, control, null, -1, properties, null);    
    }

    public ISSLSocket createSSLSocket(
        String host,
        int port,
        ISSLControl control,
        String proxyHost,
        int proxyPort,
        Object properties,
        IHttpProxyConfig pConfig)
        throws UnknownHostException, IOException
    {
        // Both start null so the catch blocks know whether an SSL socket exists to close.
        SSLSocket socket = null;
        Socket tunnelingSocket = null;

        try {

            // get jsse SSLContext
            SSLContext ctx = getSSLContext(control, properties, false);
            SSLSocketFactory sslFact = ctx.getSocketFactory();

            // connect through a proxy if one is configured, otherwise connect directly
            if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0 && pConfig.getPort() != -1) {
                // The proxy configuration is used only when its host is non-blank and its port is
                // not -1, and it takes precedence over proxyHost/proxyPort. The SSL socket is then
                // layered over the tunnel with autoClose true, so closing it also closes the
                // tunnel.
                tunnelingSocket = TCPProxy.connectProxy(host, port, proxyHost, proxyPort, pConfig);
                boolean autoClose = true;
                socket = (SSLSocket) sslFact.createSocket(tunnelingSocket, host, port, autoClose);
            } else if (proxyHost != null && proxyPort != -1) {
                // Proxy tunnel with no proxy configuration, chosen when proxyHost is set and
                // proxyPort is not -1.
                tunnelingSocket = TCPProxy.connectProxy(host, port, proxyHost, proxyPort, null);
                boolean autoClose = true;
                socket = (SSLSocket) sslFact.createSocket(tunnelingSocket, host, port, autoClose);
            } else {
                socket = (SSLSocket) sslFact.createSocket(host, port);
            }

            // Protocols and cipher suites must be set before startHandshake below, since they only
            // shape a handshake that has not yet run.
            String [] enabledProtocols = getEnabledProtocols(socket.getSupportedProtocols(), properties);
            socket.setEnabledProtocols(enabledProtocols);

            if ( DEBUG ) {
                String msg = prAccessor.getString("DBG_ENABLED_PROTOCOLS");
                Object[] obj = {Arrays.toString(socket.getEnabledProtocols())};
                System.out.println(MessageFormat.format(msg, obj));
            }

            // override with the enabled cipher suites
            String[] ciphers = ((jsseSSLControl) control).getEnabledCipherSuites();
            String[] enabledCiphers = getEnabledCipherSuites(ciphers, socket.getSupportedCipherSuites(), false);
            socket.setEnabledCipherSuites(enabledCiphers);

            // print the enabled cipher suites
            printEnabledChiphers(enabledCiphers);

            // start handshake with peer
            socket.startHandshake();
            
            if ( DEBUG_CLIENT_CIPHER && socket !=null ) 
                   System.out.println("Cipher suite: " + socket.getSession().getCipherSuite());
            
            if ( DEBUG ) {
                System.out.println("Connection info:");
                System.out.println("Cipher suite:  " + socket.getSession().getCipherSuite());
            }

        } catch (IOException ex) {
            // IOExceptions pass through after the socket is closed; any other exception is wrapped
            // in an IOException with the original as its cause.
            if (socket != null)
                socket.close();
            throw ex;
        } catch (Exception ex) {
            if (socket != null)
                socket.close();
            IOException e = new IOException(ex.getMessage(), ex);
            throw e;
        }

        // Wrap this socket to be returned
        return (ISSLSocket) new jsseSSLSocket(socket, true);
    }

    // server
    public ISSLServerSocket createSSLServerSocket(
                                 InetAddress bindAddr,
                                 int port,
                                 int backlog,
                                 ISSLControl serverControl,
                                 Object properties)
                                 throws IOException {

        // A null bind address stays null, which binds the server socket on all local addresses.
        ISSLServerSocket ssocket =
              createSSLServerSocket(bindAddr == null? null : new ProgressInetAddress(bindAddr),
                                    port,
                                    backlog,
                                    serverControl,
                                    properties);

        return ssocket;
    }

    public ISSLServerSocket createSSLServerSocket(
        ProgressInetAddress bindAddr,
        int port,
        int backlog,
        ISSLControl control,
        Object properties)
        throws IOException {

        SSLServerSocket serverSocket = null;
        try {
            // get jsse SSLContext
            SSLContext ctx = getSSLContext(control, properties, true);
            SSLServerSocketFactory sslSrvFact = ctx.getServerSocketFactory();

            serverSocket =
                (SSLServerSocket) sslSrvFact.createServerSocket(port, backlog, (bindAddr == null ? null : bindAddr.getDelegateInetAddress()));

            String [] enabledProtocols = getEnabledProtocols(serverSocket.getSupportedProtocols(), properties);
            serverSocket.setEnabledProtocols(enabledProtocols);

            if ( DEBUG ) {
                String msg = prAccessor.getString("DBG_ENABLED_PROTOCOLS");
                Object[] obj = {Arrays.toString(serverSocket.getEnabledProtocols())};
                System.out.println(MessageFormat.format(msg, obj));
            }

            // Client authentication defaults to false; when true, setNeedClientAuth makes the
            // handshake fail for a client that offers no certificate.
            Boolean b = SSLUtil.getBooleanProperty(properties, "SSL_CLIENT_AUTHENTICATION", Boolean.FALSE);
            serverSocket.setNeedClientAuth(b.booleanValue());
            if (DEBUG)
                System.out.println((b.booleanValue() ? "Enable" : "Disable") + " client authentication.");

            // override with the enabled cipher suites
            String[] ciphers = ((jsseSSLControl) control).getEnabledCipherSuites();
            // Passing true logs a warning for each configured suite the server socket does not
            // support.
            String[] enabledCiphers = getEnabledCipherSuites(ciphers, serverSocket.getSupportedCipherSuites(), true);
            serverSocket.setEnabledCipherSuites(enabledCiphers);

            // print the enabled cipher suites
            printEnabledChiphers(enabledCiphers);

        } catch (IOException ex) {
            // Only IOExceptions are printed here, as the message looked up under STR007 followed
            // by the exception, before being rethrown.
            System.out.println(prAccessor.getString("STR007") + ex + ex.getMessage());
            throw ex;
        }

        // Local class wrapping the server socket; accept hands back each connection without
        // handshaking it.
        class jsseSSLServerSocket implements ISSLServerSocket {
            SSLServerSocket m_impl = null;

            jsseSSLServerSocket(SSLServerSocket s) {
                m_impl = s;
            }

            public ServerSocket getImpl() {
                return (ServerSocket) m_impl;
            }

            public ISSLSocket accept() throws IOException {
                SSLSocket s = null;
                boolean closeSocket = false;
                try {
                    s = (SSLSocket) m_impl.accept();
                } catch (IOException ioe) {
                    closeSocket = true;
                    // The original exception is kept as the cause, and the ACCEPT_FAIL text is
                    // appended to its message.
                    throw new IOException(ioe.getMessage() + ". " + prAccessor.getString("ACCEPT_FAIL"), ioe);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    closeSocket = true;
                    throw new ESocketConfigException(ex.getMessage() + ". " + prAccessor.getString("ACCEPT_FAIL"), ex);
                } finally {
                    if (closeSocket && s != null) {
                        try {
                            s.close();
                        } catch (Exception e2) {
                            /* ignore */
                        }
                    }
                }
                // A null result from accept is also reported as an IOException.
                if (s == null) {
                    throw new IOException(". " + prAccessor.getString("ACCEPT_FAIL"));
                }
                // handshakeDone false: the handshake waits until startHandshake or
                // getPeerCertificateChain is called on the wrapper.
                return (ISSLSocket) new jsseSSLSocket(s, false);
            }

            public void setSoTimeout(int timeout) throws IOException {
                m_impl.setSoTimeout(timeout);
            }
        }

        return (ISSLServerSocket) new jsseSSLServerSocket(serverSocket);
    }

    private static void printEnabledChiphers(String[] enabledCiphers) {
        // Prints a header and then one enabled suite per line, only while DEBUG is on.
        if (DEBUG) {
            System.out.println(prAccessor.getString("DBG_CIPHERS"));
            for (int i = 0; i < enabledCiphers.length; i++) {
                System.out.println(enabledCiphers[i]);
            }
        }
    }

    public X509Certificate loadCertificate(File file) {
        return null;
    }

    public X509Certificate loadCertificate(String file) {
        return null;
    }

    public void setDebug(boolean on) {
        // Static, so it affects every instance and every control created afterwards; switching
        // debug off leaves DEBUG_CLIENT_CIPHER on.
        DEBUG = on;
        if (DEBUG) DEBUG_CLIENT_CIPHER = true;
    }

    private SSLContext getSSLContext(ISSLControl control, Object properties, boolean isSSLServerSocket) throws IOException {

        try{            
            jsseSSLControl jsseControl = (jsseSSLControl)control;
            // A fresh manager is built on every socket creation from the caller's properties, the
            // socket role, DEBUG and the control; the control's context is then initialized with
            // the manager's key and trust managers.
            JSSEConfigManager configManager =  new JSSEConfigManager(properties, isSSLServerSocket, DEBUG, jsseControl) ;
            return jsseControl.getSSLContext(configManager);
        } catch(ClassCastException e) {
            // A control of another ISSLControl type fails the cast and becomes an IOException that
            // carries only the message.
            IOException ex = new IOException(e.getMessage());
            System.out.println(prAccessor.getString("STR007") + ex + ex.getMessage());
            throw ex;
        } catch(JMSSecurityException e) {
            IOException ex = new IOException(e.getMessage());
            ex.fillInStackTrace();
            throw ex;
        }
    }

    /**
     * Returns the selected cipher suites that are supported, or all supported
     * cipher suites if none were selected.
     */
    private static String[] getEnabledCipherSuites(String[] selectedCiphers, String[] supportedCiphers,
                                      boolean reportInvalidCipher)
                                      throws ESocketConfigException {
        // With no selection, every supported suite is returned as is.
        if (selectedCiphers == null || selectedCiphers.length == 0) {
            return supportedCiphers;
        }
        String[] enabledCiphers = null;
        Vector cipherList = new Vector();
        for (int i = 0; i < selectedCiphers.length; i++) {
             boolean isSupported = false;
             // Exact, case-sensitive match. For example, selected {A, B} against supported {B, C}
             // keeps only B, and on a server A is logged as unsupported.
             for (int j = 0; j < supportedCiphers.length; j++) {
                  if (selectedCiphers[i].equals(supportedCiphers[j])) {
                      isSupported = true;
                      break;
                  }
             }
             if (isSupported) {
                 cipherList.add(selectedCiphers[i]);
             } else if (reportInvalidCipher) {
                 SessionConfig.logMessage("Cipher suite " + selectedCiphers[i] + " not supported.",
                                          SessionConfig.getLevelWarning());
             }
        }
        // An empty result is an error rather than a fallback to the supported list.
        if (cipherList.size() == 0) {
            throw new ESocketConfigException("None of configured cipher suite(s) supported.");
        }
        // When every selected name matched, the selected array itself is returned; otherwise a new
        // array keeps the selection order. Duplicates survive: {A, A} with A supported gives both.
        if (cipherList.size() == selectedCiphers.length) {
            enabledCiphers = selectedCiphers;
        } else {
            enabledCiphers = new String[cipherList.size()];
            cipherList.copyInto(enabledCiphers);
        }
        return enabledCiphers;
    }

     /**
     * get the list of enabled protocols based on the priority:
     * 1. If SSL_TLS_PREFERRED_PROTOCOLS or the preferred protocols system property is specified, enable those.
     * 2. If ENABLE_TLSV1_ONLY/ENABLE_SSLV3_ONLY specified, enable the specified protocols.
     * 3. Otherwise, enable the supported protocols.
     */
     public String[] getEnabledProtocols(String[] supportedProtocols, Object properties) {

            if ( DEBUG ) {
                String msg = prAccessor.getString("DBG_SUPPORTED_PROTOCOLS");
                Object[] obj1 = {Arrays.toString(supportedProtocols)};
                System.out.println(MessageFormat.format(msg, obj1));
            }

            String [] enabledProtocols = null;

            // The system property is read on every call, so changing it affects sockets created
            // later.
            String preferredProtocols = System.getProperty(TLS_PROTOCOLS_SYSTEM_PROPERTY);
            String acceptorPreferredProtocols = SSLUtil.getProperty(properties, "SSL_TLS_PREFERRED_PROTOCOLS", null);

            // a non-empty SSL_TLS_PREFERRED_PROTOCOLS setting overrides the system property
            if (acceptorPreferredProtocols != null && (!acceptorPreferredProtocols.trim().isEmpty())) {
                preferredProtocols = acceptorPreferredProtocols;
            }

            if (preferredProtocols != null && (!preferredProtocols.trim().isEmpty())) {
                // Entries are trimmed but not checked against supportedProtocols, unlike the
                // flag-based paths below.
                enabledProtocols = preferredProtocols.split(TLS_PROTOCOLS_DELIM);

                for ( int i = 0 ; i < enabledProtocols.length ; i ++) {
                    enabledProtocols[i] = enabledProtocols[i].trim();
                }

                return enabledProtocols;
            }

            // The false defaults make an absent property behave as unset.
            boolean tlsV1Only = SSLUtil.getBooleanProperty(properties, "ENABLE_TLSV1_ONLY", Boolean.FALSE);
            boolean sslV3Only = SSLUtil.getBooleanProperty(properties, "ENABLE_SSLV3_ONLY", Boolean.FALSE);

            HashSet<String> set = new HashSet<String>();
            // Neither flag, or both flags together, leave the full supported list.
            if ((!sslV3Only && !tlsV1Only) || (sslV3Only && tlsV1Only)) {
                enabledProtocols = supportedProtocols;
            } else {
                if (sslV3Only) {
                    for(String s:supportedProtocols) {
                        // SSLv3 is matched ignoring case, SSLv2Hello exactly.
                        if(s.equalsIgnoreCase("SSLv3") || s.equals("SSLv2Hello")) {
                            set.add(s);
                        }
                    }
                    enabledProtocols = set.toArray(new String[0]);
                } else if (tlsV1Only) {
                    for(String s:supportedProtocols) {
                        // Keeps every protocol except one named exactly "SSLv3". For example,
                        // supported {SSLv3, TLSv1, TLSv1.2, SSLv2Hello} gives TLSv1, TLSv1.2 and
                        // SSLv2Hello; the HashSet does not keep the supported list's order.
                        if (!s.equals("SSLv3")) {
                            set.add(s);
                        }
                    }
                    enabledProtocols = set.toArray(new String[0]);
                }
            }
            return enabledProtocols;
    }
}
