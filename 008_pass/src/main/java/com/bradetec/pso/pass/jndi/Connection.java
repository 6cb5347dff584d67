package com.bradetec.pso.pass.jndi;

import com.bradetec.pso.pass.jaas.KerberosCallbackHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * One bound connection to a directory base (the DN in the provider URL).
 * Searches run over the whole subtree below that base.
 */
public final class Connection {

    private static final Logger LOGGER = Logger.getLogger(Connection.class.getName());

    private LdapContext ctx_;
    private StartTlsResponse tls_;

    /**
     * Binds to the directory.
     *
     * @param _principal the bind DN or user name; anonymous when null.
     * @param _credentials password as String, char[] or UTF-8 bytes.
     * @param _providerUrl LDAP URL with the base DN.
     * @param _securityProtocol "ssl" for LDAPS, or null.
     * @param _startTls "true" to use the StartTLS extension, or null.
     * @param _trustKeystoreUrl trust store (JKS) for the server certificate, or null for the JDK default.
     * @param _trustKeystorePassword its password.
     * @param _saslMechanism SASL mechanism, or null for a simple bind.
     */
    public Connection(final String _principal, final Object _credentials, final String _providerUrl,
                      final String _securityProtocol, final String _startTls, final String _trustKeystoreUrl,
                      final String _trustKeystorePassword, final String _saslMechanism) throws NamingException {

        final Hashtable env = new Hashtable();
        // The Sun LDAP provider; the socket factory property and StartTLS below rely on it.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, _providerUrl);
        // Referrals returned by the server are followed rather than raised as exceptions.
        env.put(Context.REFERRAL, "follow");

        final boolean useSsl = "ssl".equalsIgnoreCase(_securityProtocol);
        // Only "true", ignoring case, turns StartTLS on; null or any other text leaves it off.
        final boolean useStartTls = Boolean.valueOf(_startTls).booleanValue();
        SSLContext sslContext = null;
        if (useSsl || useStartTls) {
            sslContext = createSslContext(_trustKeystoreUrl, _trustKeystorePassword);
        }
        if (useSsl) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            // The provider creates the class named in java.naming.ldap.factory.socket by itself,
            // so the SSL context can only reach it through this static default. It must be set
            // before the context is opened.
            SslSocketFactory.setDefault(sslContext);
            env.put("java.naming.ldap.factory.socket", SslSocketFactory.class.getName());
        }

        final Hashtable authEnv = new Hashtable();
        if (_principal != null) {
            // A null or empty mechanism means a simple bind.
            authEnv.put(Context.SECURITY_AUTHENTICATION, _saslMechanism == null || _saslMechanism.length() == 0 ? "simple" : _saslMechanism);
            authEnv.put(Context.SECURITY_PRINCIPAL, _principal);
            if (_credentials instanceof byte[]) {
                // Byte arrays are decoded as UTF-8 into a String; other credential types are
                // passed on as given.
                authEnv.put(Context.SECURITY_CREDENTIALS, new String((byte[])_credentials, java.nio.charset.StandardCharsets.UTF_8));
            } else if (_credentials != null) {
                authEnv.put(Context.SECURITY_CREDENTIALS, _credentials);
            }
        } else {
            // With no principal, the bind is anonymous even if credentials were given.
            authEnv.put(Context.SECURITY_AUTHENTICATION, "none");
        }

        // The mechanism match ignores case, so "gssapi" also takes the Kerberos path.
        if ("GSSAPI".equalsIgnoreCase(_saslMechanism)) {
            // Kerberos: log in through JAAS with the given name and password, then bind as that subject
            try {
                final LoginContext login = new LoginContext("com.sun.security.jgss.krb5.initiate",
                        new KerberosCallbackHandler(_principal, _credentials));
                login.login();
                // The anonymous class can only capture final locals, and sslContext is assigned
                // twice above.
                final SSLContext tlsContext = sslContext;
                ctx_ = (LdapContext)Subject.doAs(login.getSubject(), new PrivilegedExceptionAction() {
                    public Object run() throws NamingException {
                        return open(env, authEnv, useStartTls, tlsContext);
                    }
                });
            } catch (java.security.PrivilegedActionException e) {
                // run throws only NamingException, so the wrapped exception is always one.
                throw (NamingException)e.getException();
            } catch (javax.security.auth.login.LoginException e) {
                // A JAAS login failure is reported as a naming authentication failure, with the
                // LoginException kept as the root cause.
                NamingException ne = new javax.naming.AuthenticationException("Kerberos login failed: " + e.getMessage());
                ne.setRootCause(e);
                throw ne;
            }
        } else {
            ctx_ = open(env, authEnv, useStartTls, sslContext);
        }
        LOGGER.fine("Connected to " + _providerUrl);
    }

    private LdapContext open(final Hashtable _env, final Hashtable _authEnv, final boolean _startTls, final SSLContext _sslContext) throws NamingException {
        // Without StartTLS, the credentials go into the initial environment, so the bind happens
        // when the context is created.
        if (!_startTls) {
            Hashtable env = new Hashtable(_env);
            env.putAll(_authEnv);
            return new InitialLdapContext(env, null);
        }
        // StartTLS: connect anonymously, secure the connection, then bind
        Hashtable env = new Hashtable(_env);
        // Anonymous first, so no credentials are sent before the connection is encrypted.
        env.put(Context.SECURITY_AUTHENTICATION, "none");
        LdapContext ctx = new InitialLdapContext(env, null);
        try {
            try {
                tls_ = (StartTlsResponse)ctx.extendedOperation(new StartTlsRequest());
                // With a null factory, the response negotiates with the default SSL socket
                // factory.
                tls_.negotiate(_sslContext == null ? null : _sslContext.getSocketFactory());
            } catch (IOException e) {
                NamingException ne = new javax.naming.CommunicationException("StartTLS failed: " + e.getMessage());
                ne.setRootCause(e);
                throw ne;
            }
            // The credentials are added only after negotiation; changing them makes the provider
            // bind again on the next request.
            java.util.Iterator i = _authEnv.entrySet().iterator();
            while (i.hasNext()) {
                java.util.Map.Entry e = (java.util.Map.Entry)i.next();
                ctx.addToEnvironment((String)e.getKey(), e.getValue());
            }
            // bind now with the credentials, over the secured connection
            ctx.getAttributes("", new String[] {"objectClass"});
        } catch (NamingException e) {
            // On any failure, both the TLS layer and the context are closed before the original
            // exception is rethrown.
            try {
                if (tls_ != null) {
                    tls_.close();
                }
            } catch (IOException ce) {
                LOGGER.fine("Closing TLS failed: " + ce.getMessage());
            }
            ctx.close();
            throw e;
        }
        return ctx;
    }

    private static SSLContext createSslContext(final String _trustKeystoreUrl, final String _trustKeystorePassword) throws NamingException {
        try {
            // No key managers are given below, so no client certificate is presented.
            SSLContext context = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null or empty URL falls back to the JVM default trust store.
            if (_trustKeystoreUrl != null && _trustKeystoreUrl.length() > 0) {
                // Uses the JVM default keystore type; a null password loads the store without
                // checking its integrity.
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream in = new URL(_trustKeystoreUrl).openStream();
                try {
                    store.load(in, _trustKeystorePassword == null ? null : _trustKeystorePassword.toCharArray());
                } finally {
                    in.close();
                }
                tmf.init(store);
            } else {
                tmf.init((KeyStore)null);
            }
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            // Any failure, such as a bad URL, I/O error or wrong password, becomes a
            // NamingException with the original as its root cause.
            NamingException ne = new NamingException("Cannot set up the trust store " + _trustKeystoreUrl + ": " + e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }

    /**
     * Searches the subtree below the base and calls the action for every result.
     * @return the list the action collected into.
     */
    public ArrayList execute(final SearchAction _action, final String _filter, final String[] _attributes) throws NamingException {
        final ArrayList state = new ArrayList();
        final SearchControls controls = new SearchControls();
        // The subtree scope includes the base entry itself; a null attribute list returns all
        // attributes.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(_attributes);
        final NamingEnumeration results = ctx_.search("", _filter, controls);
        try {
            while (results.hasMore()) {
                _action.action(state, (SearchResult)results.next());
            }
        } finally {
            // Closed even if the action throws part way through the results.
            results.close();
        }
        return state;
    }

    /**
     * Reads attributes of the named entry (relative to the base).
     */
    public Attributes getAttributes(final String _name, final String[] _attributes) throws NamingException {
        return ctx_.getAttributes(_name, _attributes);
    }

    /**
     * The absolute DN of an entry relative to the base.
     */
    public String constructDistinguishedName(final String _relativeName) throws NamingException {
        // For example, "cn=a" under the base "ou=x,dc=y" gives "cn=a,ou=x,dc=y". The parts are
        // joined as text, with no escaping.
        final String base = ctx_.getNameInNamespace();
        if (_relativeName == null || _relativeName.length() == 0) {
            return base;
        }
        if (base == null || base.length() == 0) {
            return _relativeName;
        }
        return _relativeName + "," + base;
    }

    /**
     * The name of the entry relative to the base, or null if it lies outside the base.
     */
    public Name constructRelativeDistinguishedName(final String _distinguishedName) throws NamingException {
        // Throws InvalidNameException for a malformed DN.
        final LdapName name = new LdapName(_distinguishedName);
        final LdapName base = new LdapName(ctx_.getNameInNamespace());
        // startsWith compares from the rightmost RDN. For "cn=a,ou=x,dc=y" with the base
        // "ou=x,dc=y" (size 2), getSuffix(2) gives "cn=a"; the base itself gives an empty name.
        if (!name.startsWith(base)) {
            return null;
        }
        return name.getSuffix(base.size());
    }

    /**
     * Closes the connection; errors are only logged.
     */
    public void close() {
        try {
            // The TLS layer is closed before the context; each failure is only logged, so the
            // context is closed even if closing TLS fails.
            if (tls_ != null) {
                tls_.close();
            }
        } catch (IOException e) {
            LOGGER.fine("Closing TLS failed: " + e.getMessage());
        }
        try {
            ctx_.close();
        } catch (NamingException e) {
            LOGGER.fine("Closing connection failed: " + e.getMessage());
        }
    }
}
