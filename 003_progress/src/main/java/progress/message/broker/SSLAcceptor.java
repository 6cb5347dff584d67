/*
 * Accepts SSL connections. The constructor registers the acceptor under the "ssl" scheme, tags its
 * properties with PROTOCOL=SSL and picks a socket factory for the protocol. createServerSocket
 * later uses that factory to open the listening socket. Class-wide default SSL settings are kept
 * in static fields, which setDefaultSSLParams fills in.
 */
package progress.message.broker;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressSocketFactory;

public class SSLAcceptor extends Acceptor implements IAcceptor {

	// default ssl configuration parameters
	static String s_DEFAULT_SSL_CERTIFICATE_CHAIN = null;
	static String s_DEFAULT_SSL_CERTIFICATE_CHAIN_FORM = null;
	static String s_DEFAULT_SSL_PRIVATE_KEY = null;
	static String s_DEFAULT_SSL_PRIVATE_KEY_PASSWORD = null;
	static String s_DEFAULT_SSL_CIPHER_SUITES = null;
	static String s_DEFAULT_SSL_CA_CERTIFICATES_DIR = null;
	static String s_DEFAULT_SSL_CLIENT_AUTHENTICATION = null;
	static String s_DEFAULT_SSL_PROVIDER_CLASS = null;

	public SSLAcceptor(String a_name, String url, String externalURLString, boolean aDynamicHostBinding, String a_localHostAddressesToBind, String a_publicHostReplacemntString, Properties a_properties) 
		throws ESocketConfigException {
		super(a_name, url, externalURLString, "ssl", aDynamicHostBinding, a_localHostAddressesToBind, a_publicHostReplacemntString, a_properties);
    	
		// Added before the factory lookup and kept in m_properties, which createServerSocket
		// passes to the factory, so the server socket it builds gets the SSL protocol setting.
		m_properties.put( "PROTOCOL", "SSL");

    	// get socket factory
        int a_type = ProgressSocketFactory.getType(m_protocol);
		// The factory is chosen by the type that ProgressSocketFactory maps m_protocol to;
		// createServerSocket relies on it being set here.
		m_socketFactory = ProgressSocketFactory.getFactory( a_type );
	}
	
	/**
	 * Merges new defaults into the static fields. A null argument leaves its current default
	 * unchanged, so a caller can update some settings alone; an empty string is not null and does
	 * replace the default. The method is synchronized on the class so that concurrent calls do not
	 * interleave their updates.
	 */
	public static synchronized void setDefaultSSLParams(
		String aProviderClass,
		String aCertificateChain, String aCertificateChainForm, 
		String aPrivateKey, String aPrivateKeyPassword, 
		String aCipherSuites, String aCAcertsDir, String aClientAuthentication) {
		if (aProviderClass != null) {
			s_DEFAULT_SSL_PROVIDER_CLASS = new String(aProviderClass);
		}
		if (aCertificateChain != null) {
			s_DEFAULT_SSL_CERTIFICATE_CHAIN = new String(aCertificateChain);
		}
		if (aCertificateChainForm != null) {
			s_DEFAULT_SSL_CERTIFICATE_CHAIN_FORM = new String(aCertificateChainForm);
		}
		if (aPrivateKey != null) {
			s_DEFAULT_SSL_PRIVATE_KEY = new String(aPrivateKey);
		}
		if (aPrivateKeyPassword != null) {
			s_DEFAULT_SSL_PRIVATE_KEY_PASSWORD = new String(aPrivateKeyPassword);
		}
		if (aCipherSuites != null) {
			s_DEFAULT_SSL_CIPHER_SUITES = new String(aCipherSuites);
		}
		if (aCAcertsDir != null) {
			s_DEFAULT_SSL_CA_CERTIFICATES_DIR = new String(aCAcertsDir);
		}
		if (aClientAuthentication != null) {
			s_DEFAULT_SSL_CLIENT_AUTHENTICATION = new String(aClientAuthentication);
		}
	}

	/**
	 * Must run after construction, because it needs the factory and properties that the
	 * constructor prepared.
	 */
	public void createServerSocket() throws IOException {
		//	create server socket
        m_serverSocket = m_socketFactory.createProgressServerSocket( m_principal, m_port, m_backlog, m_bindAddr, m_properties );
    }
}
