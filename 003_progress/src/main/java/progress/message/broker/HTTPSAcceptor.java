/*
 * An HTTP acceptor set up for HTTPS. The constructor passes the HTTPS protocol to HTTPAcceptor,
 * forces the PROTOCOL property to HTTPS and replaces the socket factory with one chosen from the
 * acceptor's protocol. Two static setters fill class-wide default strings for SSL and HTTP
 * settings. These volatile fields are shared by every instance, so one call changes the defaults
 * for the whole JVM. setDefaultSSLParams keeps earlier values for null arguments, while
 * setDefaultHTTPParams rewrites every HTTP default and uses a built-in fallback for each null
 * argument.
 */
package progress.message.broker;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressSocketFactory;

public class HTTPSAcceptor extends HTTPAcceptor implements IAcceptor {
     
    /**
     * HTTP defaults held as text; each is null until setDefaultHTTPParams first runs, and none is
     * null afterwards.
     */
    static volatile String s_DEFAULT_HTTP_DEBUG = null;
    static volatile String s_DEFAULT_HTTP_MIN_THREADS = null;
    static volatile String s_DEFAULT_HTTP_MAX_THREADS = null;
    static volatile String s_DEFAULT_HTTP_THREAD_IDLE_TIMEOUT_IN_MILLISECS = null;
    static volatile String s_DEFAULT_HTTP_CONNECTION_CLEANUP_INTERVAL = null;
    static volatile String s_DEFAULT_HTTP_CLIENT_IDLE_TIMEOUT_IN_MILLISECS = null;
    static volatile String s_DEFAULT_HTTP_CLIENT_READ_TIMEOUT_IN_MILLISECS = null;
    static volatile String s_DEFAULT_HTTP_BROKER_READ_TIMEOUT_IN_MILLISECS = null;

    /**
     * SSL defaults; each stays null until setDefaultSSLParams receives a non-null value for it.
     */
    static volatile String s_DEFAULT_SSL_CERTIFICATE_CHAIN = null;
    static volatile String s_DEFAULT_SSL_CERTIFICATE_CHAIN_FORM = null;
    static volatile String s_DEFAULT_SSL_PRIVATE_KEY = null;
    static volatile String s_DEFAULT_SSL_PRIVATE_KEY_PASSWORD = null;
    static volatile String s_DEFAULT_SSL_CIPHER_SUITES = null;
    static volatile String s_DEFAULT_SSL_CA_CERTIFICATES_DIR = null;
    static volatile String s_DEFAULT_SSL_CLIENT_AUTHENTICATION = null;
    static volatile String s_DEFAULT_SSL_PROVIDER_CLASS = null;

    // Constructor
    public HTTPSAcceptor(String name, String url, String externalURL, boolean dynHostBinding,
                         String privateHost, String publicHost, Properties properties)
            throws ESocketConfigException {
        // call base class constructor
        super(name, url, externalURL, IAcceptor.s_HTTPS_PROTOCOL, dynHostBinding, privateHost, publicHost, properties);
        // Whatever PROTOCOL value is present after the base constructor ran, the property ends up
        // as HTTPS.
        m_properties.remove("PROTOCOL");
        m_properties.put("PROTOCOL", "HTTPS");
        // create a https socket factory, it needs during cloning the socket when connection accept.
        int sockettype = ProgressSocketFactory.getType(m_protocol);
        // m_protocol comes from the base class, and the factory type is derived from it rather
        // than from a fixed constant.
        m_socketFactory = ProgressSocketFactory.getFactory(sockettype);
    }

    public static void setDefaultSSLParams(String providerClass, String certificateChain,
                                           String certificateChainForm, String privateKey, String privateKeyPasword,
                                           String cipherSuites, String caCertsDir, String clientAuth) {

        // Each argument is applied only when non-null, so a null keeps the previous default, and a
        // call with all nulls changes nothing.
        if (providerClass != null)
            s_DEFAULT_SSL_PROVIDER_CLASS = new String(providerClass);

        if (certificateChain != null)
            s_DEFAULT_SSL_CERTIFICATE_CHAIN = new String(certificateChain);

        if (certificateChainForm != null)
            s_DEFAULT_SSL_CERTIFICATE_CHAIN_FORM = new String(certificateChainForm);

        if (privateKey != null)
            s_DEFAULT_SSL_PRIVATE_KEY = new String(privateKey);

        if (privateKeyPasword != null)
            s_DEFAULT_SSL_PRIVATE_KEY_PASSWORD = new String(privateKeyPasword);

        if (cipherSuites != null)
            s_DEFAULT_SSL_CIPHER_SUITES = new String(cipherSuites);

        if (caCertsDir != null)
            s_DEFAULT_SSL_CA_CERTIFICATES_DIR = new String(caCertsDir);

        if (clientAuth != null)
            s_DEFAULT_SSL_CLIENT_AUTHENTICATION = new String(clientAuth);

    }

    public static void setDefaultHTTPParams(Boolean debug, Integer minThreads,
                                            Integer maxThreads, Long threadIdleTimeout,
                                            Long connectionCleanupInterval, Long clientIdleTimeout,
                                            Long clientReadTimeout, Long brokerReadTimeout) {
        // Unlike the SSL setter, every field is rewritten: a null argument installs its fallback.
        // For example, a null maxThreads gives "512" and a null clientReadTimeout gives "50500".
        String val = null;
        // Boolean.toString yields "true" or "false", the same form as the fallback text.
        val = (debug != null) ? debug.toString() : "false";
        s_DEFAULT_HTTP_DEBUG = new String(val);

        val = (minThreads != null) ? minThreads.toString() : String.valueOf(2);
        s_DEFAULT_HTTP_MIN_THREADS = new String(val);

        val = (maxThreads != null) ? maxThreads.toString() : String.valueOf(512);
        s_DEFAULT_HTTP_MAX_THREADS = new String(val);

        val = (threadIdleTimeout != null) ? threadIdleTimeout.toString() : "60000";
        s_DEFAULT_HTTP_THREAD_IDLE_TIMEOUT_IN_MILLISECS = new String(val);

        val = (connectionCleanupInterval != null) ? connectionCleanupInterval.toString() : "60000";
        s_DEFAULT_HTTP_CONNECTION_CLEANUP_INTERVAL = new String(val);

        val = (clientIdleTimeout != null) ? clientIdleTimeout.toString() : String.valueOf(10000);
        s_DEFAULT_HTTP_CLIENT_IDLE_TIMEOUT_IN_MILLISECS = new String(val);

        val = (clientReadTimeout != null) ? clientReadTimeout.toString() : String.valueOf(50500);
        s_DEFAULT_HTTP_CLIENT_READ_TIMEOUT_IN_MILLISECS = new String(val);

        val = (brokerReadTimeout != null) ? brokerReadTimeout.toString() : String.valueOf(20000);
        s_DEFAULT_HTTP_BROKER_READ_TIMEOUT_IN_MILLISECS = new String(val);
    }

    /**
     * Delegates unchanged to HTTPAcceptor.
     */
    @Override
    public void createServerSocket() throws IOException {
        super.createServerSocket();
    }
}
