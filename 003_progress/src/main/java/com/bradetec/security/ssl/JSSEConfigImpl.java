/*
 * Builds the JSSE key managers and trust managers for one SSL socket, client or server, from a
 * property object. The constructor resolves each setting by reading a JSSE_-prefixed property
 * first and falling back to a javax.net.ssl or sonic.mq.ssl name, then calls createKeyStore,
 * createKeyManager, createTrustStore and createTrustManager in that order. When no key or trust
 * store location is configured, the stores come from the jsseSSLControl passed in. In that case
 * createKeyStore records the fallback in m_useKeyStoreFromPKCS, and the constructor then also
 * takes the key store password and alias from the control. Results are held in fields and returned
 * by the getters, and every failure while building them surfaces as a JMSSecurityException.
 */
package com.bradetec.security.ssl;

import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.jms.JMSSecurityException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.net.ssl.jsse.jsseSSLControl;
import progress.message.zclient.SessionConfig;

/**
 * All work happens in the constructor; afterwards the getters only return what it stored.
 */
public final class JSSEConfigImpl implements JSSEConfig
{

    //default is false
    private boolean m_debugFlag = false;
    
    /**
     * Key managers produced by createKeyManager; when a key manager class is in effect, each X509
     * entry of the factory's array is replaced by an instance of that class.
     */
    private KeyManager[] m_keyManagers = null;
    /**
     * Trust managers: either a single instance of a configured class or the array from the default
     * TrustManagerFactory.
     */
    private TrustManager[] m_trustManagers = null;
    /**
     * Property source passed to SSLUtil.getProperty and SSLUtil.getBooleanProperty for every
     * lookup; it is kept as a plain Object.
     */
    private Object m_properties = null;
    
    /**
     * Supplies a fallback key store, trust store, key store password and alias when no store
     * location is configured.
     */
    private jsseSSLControl m_control = null;

    /**
     * Set only by createKeyStore when the key store came from m_control; it must be set before the
     * constructor decides whether to take the password and alias from the control, and before the
     * debug output labels the store.
     */
    private boolean m_useKeyStoreFromPKCS = false;
    
    /**
     * isSSLServerSocket and SessionConfig.IN_BROKER choose which alias and key password properties
     * are read; debugFlag turns on console dumps of the settings and store contents.
     */
    public JSSEConfigImpl(Object properties, boolean isSSLServerSocket, boolean debugFlag, jsseSSLControl jsseControl)
        throws JMSSecurityException
    {
        // Stored before any lookup, because every getProperty call below reads from this field
        // rather than from the parameter.
        m_properties = properties;
        
        m_debugFlag = debugFlag;
        m_control = jsseControl;

        // The default algorithms are used for both factories; no property is read to change them.
        String trustManagerAlgorithem = TrustManagerFactory.getDefaultAlgorithm();
        String keyManagerAlgorithem = KeyManagerFactory.getDefaultAlgorithm();

        String keyStoreLocation = null;
        String keyStoreType = null;
        String keyStorePassword = null;
        String trustStoreLocation = null;
        String trustStoreType = null;
        String trustStorePassword = null;
        String customTrustManagerClass = null;
        String customKeyManagerClass = null;
        Boolean isClientAuthentication = null;
        String keyAlias = null;
        String keyPassword = null;
        

        //load the properties
        if (isSSLServerSocket)
        {
            // on the broker, the isSSLServerSocket should be true. The client
            //should use the server keystore alias only when the IN_BROKER is also true
            
            //server side: server alias and key password are needed.
            keyAlias = SSLUtil.getProperty(m_properties, "JSSE_KEYSTORE_ALIAS", null);
            // A missing JSSE_KEYSTORE_ALIAS falls back to the server alias name; an empty string
            // is not null and so does not trigger the fallback.
            if (keyAlias == null)
            {
                keyAlias = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyStoreServerAlias", null);
            }
            
            // The key password follows the same two-step lookup as the alias.
            keyPassword = SSLUtil.getProperty(m_properties, "JSSE_KEYSTORE_KEY_PASSWORD", null);
            if (keyPassword == null)
            {
                keyPassword = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyStoreKeyPassword", null);
            }
        }
        else if (SessionConfig.IN_BROKER)
        {
            //broker client socket to the broker. should use the server alias
            keyAlias = SSLUtil.getProperty(m_properties, "JSSE_KEYSTORE_ALIAS", null);
            // A broker-side client connection resolves alias and key password exactly as a server
            // socket does, reading the same properties.
            if (keyAlias == null)
            {
                keyAlias = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyStoreServerAlias", null);
            }
            
            keyPassword = SSLUtil.getProperty(m_properties, "JSSE_KEYSTORE_KEY_PASSWORD", null);
            if (keyPassword == null)
            {
                keyPassword = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyStoreKeyPassword", null);
            }
        }
        else
        {
            //client: client alias and key password
            keyAlias = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyStoreClientAlias", null);
            // A plain client reads only the sonic.mq.ssl names, with no JSSE_ property taking
            // precedence, and its alias comes from the client alias property.
            keyPassword = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyStoreKeyPassword", null);
        }

        // Every store setting below uses the same precedence: the JSSE_ property wins; otherwise
        // the javax.net.ssl name is read from the same property object.
        keyStoreLocation = SSLUtil.getProperty(m_properties, "JSSE_KEYSTORE_LOCATION", null);
        if (keyStoreLocation == null)
        {
            keyStoreLocation = SSLUtil.getProperty(m_properties, "javax.net.ssl.keyStore", null);            
        }

        keyStoreType = SSLUtil.getProperty(m_properties, "JSSE_KEYSTORE_TYPE", null);
        if (keyStoreType == null)
        {
            // With neither type property set, the first entry of JSSE_KEYSTORE_TYPE_VALID_VALUES
            // becomes the type passed to KeyStore.getInstance.
            keyStoreType = SSLUtil.getProperty(m_properties, "javax.net.ssl.keyStoreType", JSSE_KEYSTORE_TYPE_VALID_VALUES.get(0));
        }

        keyStorePassword = SSLUtil.getProperty(m_properties, "JSSE_KEYSTORE_PASSWORD", null);
        if (keyStorePassword == null)
        {
            // The password defaults to an empty string rather than null, so the later toCharArray
            // calls on it have a value when the property is absent.
            keyStorePassword = SSLUtil.getProperty(m_properties, "javax.net.ssl.keyStorePassword", "");            
        }
       
        trustStoreLocation = SSLUtil.getProperty(m_properties, "JSSE_TRUSTSTORE_LOCATION", null);
        if (trustStoreLocation == null)
        {
            trustStoreLocation = SSLUtil.getProperty(m_properties, "javax.net.ssl.trustStore", null);            
        }

        trustStoreType = SSLUtil.getProperty(m_properties, "JSSE_TRUSTSTORE_TYPE", null);
        if (trustStoreType == null)
        {
            // Same default rule as the key store type, using the trust store list.
            trustStoreType = SSLUtil.getProperty(m_properties, 
                "javax.net.ssl.trustStoreType", JSSE_TRUSTSTORE_TYPE_VALID_VALUES.get(0));
        }

        trustStorePassword = SSLUtil.getProperty(m_properties, "JSSE_TRUSTSTORE_PASSWORD", null);
        if (trustStorePassword == null)
        {
            // Defaults to an empty string for the same reason as the key store password.
            trustStorePassword = SSLUtil.getProperty(m_properties, "javax.net.ssl.trustStorePassword", "");            
        }

        // When non-blank, this class name replaces the factory-built trust managers entirely.
        customTrustManagerClass = SSLUtil.getProperty(m_properties, "JSSE_TRUSTMANAGER", null);
        if (customTrustManagerClass == null)
        {
            customTrustManagerClass = 
                SSLUtil.getProperty(m_properties, "sonic.mq.ssl.trustManager", null);
        }
       
        // Unlike the trust manager class, this class wraps the factory's X509 key managers rather
        // than bypassing the factory.
        customKeyManagerClass = SSLUtil.getProperty(m_properties, "JSSE_KEYMANAGER", null);
        if (customKeyManagerClass == null)
        {
            customKeyManagerClass = 
                SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyManager", null);
        }
       
        
        // Read with Boolean.FALSE as the default when the property is absent.
        isClientAuthentication = 
            SSLUtil.getBooleanProperty(m_properties, "SSL_CLIENT_AUTHENTICATION", Boolean.FALSE);

        //dump
        if ( debugFlag)
        {
            // Each setting is printed after its fallbacks are applied, so the dump shows the
            // values actually used.
            System.out.println("key store url: " + keyStoreLocation);
            System.out.println("key store type: " + keyStoreType);
            // Passwords are masked: the dump shows only whether one is set, never its characters.
            System.out.println("key store password: " + (keyStorePassword == null ? null : "********"));
            
            String serverOrClient = isSSLServerSocket ? "server" : "client";

            System.out.println("key store " + serverOrClient + " alias: " + keyAlias);
            System.out.println("key store " + serverOrClient + " key password: " + (keyPassword == null ? null : "********"));

            System.out.println("trust store url: " + trustStoreLocation);
            System.out.println("trust store type: " + trustStoreType);
            System.out.println("trust store password: " + (trustStorePassword == null ? null : "********"));

            System.out.println("custom key manager class: " + customKeyManagerClass);
            System.out.println("KeyManagerFactory.getDefaultAlgorithm(): " + keyManagerAlgorithem);

            System.out.println("custom trust manager class: " + customTrustManagerClass);
            System.out.println("TrustManagerFactory.getDefaultAlgorithm(): " + trustManagerAlgorithem);

            if (isSSLServerSocket)
            {
                // Client authentication is reported only for server sockets.
                System.out.println("is client authentication required: " + isClientAuthentication.booleanValue());
            }
        }

        
        //initialize key store.
        KeyStore keyStore = createKeyStore(keyStoreLocation, keyStoreType, keyStorePassword);        
        // createKeyStore must run first because it sets m_useKeyStoreFromPKCS. When the store came
        // from the control, the configured store password and alias are replaced by the control's,
        // while keyPassword stays as resolved above.
        if (m_useKeyStoreFromPKCS)
        {
            keyStorePassword = m_control.getKeyStorePassword();
            keyAlias = m_control.getKeyStoreAlias();
        }
        
        //initialize key manager.
        m_keyManagers = createKeyManager(customKeyManagerClass,
                                  keyManagerAlgorithem,
                                  keyStore,
                                  keyStorePassword,
                                  keyAlias,
                                  keyPassword,
                                  isSSLServerSocket);
        
        //initialize trust store.
        KeyStore trustStore = createTrustStore(trustStoreLocation, trustStoreType, trustStorePassword);
        
        //initialize trust manager
        m_trustManagers = createTrustManager(customTrustManagerClass,
                       trustManagerAlgorithem,
                       trustStore,
                       trustStorePassword);

    }
    
    /**
     * Returns the array built in the constructor; the field itself is handed out.
     */
    public TrustManager[] getTrustManagers()
    {
        return m_trustManagers;
    }

    public KeyManager[] getKeyManagers()
    {
        return m_keyManagers;
    }

    /**
     * Returns null, so no random source of its own is supplied with these managers.
     */
    public SecureRandom getSecureRandom()
    {
        return null;
    }
    
    /**
     * Loads the trust store from the configured location, or else takes m_control's trust store;
     * with neither, it returns null.
     */
    private KeyStore createTrustStore(String trustStoreLocation, String trustStoreType, String trustStorePassword)
    throws JMSSecurityException
    {
        //note: null or empty location is valid if satisfied by the corresponding pkcs control interface
        KeyStore trustStore = null;
        
        // A location of only spaces counts as absent, so the control is consulted instead.
        if (trustStoreLocation != null && trustStoreLocation.trim().length() > 0)
        {
            try
            {
              String uri = trustStoreLocation.trim();
              
              if ( uri.indexOf("://") == -1 )
              {
                uri = "file:///" + uri;  // need a absolute path start
              }
              
              URL ts = new URL(uri);
              trustStore = KeyStore.getInstance(trustStoreType);
              // A wrong password, an unreadable file or an unknown store type throws here and
              // lands in the catch below.
              trustStore.load(ts.openStream(), trustStorePassword.toCharArray());            
            }
            catch(Exception e)
            {
                if (m_debugFlag)
                {
                    e.printStackTrace();
                }
                // Any failure, including a malformed URL, is wrapped as a JMSSecurityException;
                // the stack trace is printed only in debug mode.
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }            
        }
        else if (m_control.getTrustStore() != null)
        {
            trustStore = m_control.getTrustStore();
        }
                
        return trustStore;
    }

    /**
     * Chooses between a configured trust manager class and the default factory; it both stores the
     * result in m_trustManagers and returns it.
     */
    private TrustManager[] createTrustManager(String customTrustManagerClass,
                                    String trustManagerAlgorithem,
                                    KeyStore trustStore,
                                    String trustStorePassword) throws JMSSecurityException      
    {
        if (customTrustManagerClass != null && customTrustManagerClass.trim().length() > 0)
        {
            //load user supplied trust manager class
            try
            {
                // The class is loaded by name and created through its no-argument constructor; a
                // class that is not a TrustManager fails the cast and is reported as a class cast
                // error.
                Class c = Class.forName(customTrustManagerClass.trim());
                TrustManager tm = (TrustManager)c.newInstance();
                if (!(tm instanceof X509TrustManager))
                {
                }
                
                // A configured class yields a one-element array; the trust store and its password
                // are not passed to it.
                m_trustManagers = new TrustManager[]{tm};
            }
            catch(ClassCastException e)
            {
                // Each failure is logged through SessionConfig.logln and rethrown with its own
                // code: -2000 not found, -2001 wrong type, -2002 cannot instantiate, -2003 access
                // denied, -2006 security, -1 anything else.
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                    customTrustManagerClass.trim() +
                    " " + prAccessor.getString("CLASS_CAST_ERROR") +
                    "TrustManager", -2001, e);
            }
            catch(ClassNotFoundException e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                        "TrustManager" + prAccessor.getString("CLASS_NOT_FOUND"), -2000, e);
            }
            catch(InstantiationException e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                        "TrustManager" + prAccessor.getString("CANNOT_INST_CLASS"), -2002, e);
            }
            catch(IllegalAccessException e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                        "TrustManager" + prAccessor.getString("ACCESS_ERROR"), -2003, e);
            }
            catch(SecurityException e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                        "TrustManager" + prAccessor.getString("SECURITY_ERROR"), -2006, e);
            }
            catch(Exception e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                    "TrustManager" + prAccessor.getString("LOAD_CLASS_FAILED"), -1, e);
            }
            
        }
        else
        {
            try
            {
                // The alias listing runs only in debug mode, and its own errors are printed rather
                // than thrown, so a listing problem does not stop initialization.
                if (m_debugFlag && trustStore != null)
                {
                    System.out.println("Initializing " + trustManagerAlgorithem + 
                        " trust manager factory with the trust store, entries in the trustStore:\n");
                    try
                    {
                        Enumeration list = trustStore.aliases();
                        while (list.hasMoreElements())
                        {
                            System.out.println((String)(list.nextElement()));
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }                

                //use the default factory implementation
                TrustManagerFactory tm = TrustManagerFactory.getInstance(trustManagerAlgorithem);
                // A null trustStore is passed through, and TrustManagerFactory then falls back to
                // its provider's default trust material.
                tm.init(trustStore);
                m_trustManagers = tm.getTrustManagers();
                
            }
            catch(NoSuchAlgorithmException e)
            {
                // Algorithm and store errors are wrapped without a custom code, unlike the
                // class-loading errors above.
                if (m_debugFlag)
                {
                    e.printStackTrace();
                }
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch(KeyStoreException e)
            {
                if (m_debugFlag)
                {
                    e.printStackTrace();
                }
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
        }
        
        return m_trustManagers;
    }

    /*
     * Loads the key store, falling back to the key store of the PKCS control.
     */
    private KeyStore createKeyStore(String keyStoreLocation, String keyStoreType, String keyStorePassword)
        throws JMSSecurityException
    {
    
        // Works like createTrustStore, except that taking the store from m_control also sets
        // m_useKeyStoreFromPKCS.
        KeyStore keyStore = null;

        if (keyStoreLocation != null && keyStoreLocation.trim().length() > 0)
        {
            try
            {
                String uri = keyStoreLocation.trim();
                
                if (uri.indexOf("://") == -1)
                {
                    uri = "file:///" + uri; // need a absolute path start
                }
                
                URL ks = new URL(uri);
                keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(ks.openStream(), keyStorePassword.toCharArray());            
            }
            catch(Exception e)
            {
                if (m_debugFlag)
                {
                    e.printStackTrace();
                }

                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
        }
        else if (m_control.getKeyStore() != null)
        {
            keyStore = m_control.getKeyStore();
            // This flag lets the constructor switch to the control's password and alias before the
            // key managers are built.
            m_useKeyStoreFromPKCS = true;
        }
                
        return keyStore;
    }

    /**
     * With no key manager class and no alias, the default factory's managers are returned
     * unchanged. Otherwise a class name is chosen: the configured one, or, when only an alias is
     * set, the internal server or client X509 wrapper. Each X509 key manager from the factory is
     * then replaced by a new instance of that class.
     */
    private KeyManager[] createKeyManager(String customKeyManagerClass,
                               String keyManagerAlgorithem,
                               KeyStore keyStore,
                               String keyStorePassword,
                               String keyAlias,
                               String keyPassword,
                               boolean isSSLServerSocket)
                               throws JMSSecurityException
    {
        
        String keyManagerClass = customKeyManagerClass;
    
        // A blank class name is treated as unset, the same as null.
        if (keyManagerClass == null || keyManagerClass.trim().length() == 0)
        {
            // Without an alias there is nothing to select, so the factory's own key managers
            // choose the keys.
            if (keyAlias == null || keyAlias.trim().length() <= 0)
            {
                //no alias: use the default key manager.
                KeyManagerFactory kmf = null;
                try
                {
                    // Debug dump of each key entry's certificate chain; any exception raised in it
                    // is only printed.
                    if (m_debugFlag)
                    {
                        System.out.println("Intializing " + keyManagerAlgorithem +
                            " key manager factory for default key manager, " +
                            (m_useKeyStoreFromPKCS ? "key entries in the PKCS keyStore:\n" : "key entries in the configured JSSE keyStore:\n"));

                        if (keyStore != null)
                        {
                            try
                            {
                                Enumeration aliases = keyStore.aliases();
                                while (aliases.hasMoreElements())
                                {
                                    String alias = (String)(aliases.nextElement());
                                    // Only key entries are listed; trusted-certificate entries in
                                    // the same store are skipped.
                                    if (keyStore.isKeyEntry(alias))
                                    {
                                        keyStore.getKey(alias, 
                                            keyStorePassword.toCharArray());
                                        java.security.cert.Certificate[] certs = 
                                            keyStore.getCertificateChain(alias);
                                        
                                        System.out.println("Key entry by alias \"" + alias + "\" contains certificate:\n");
                                        
                                        for (int i = 0; i < certs.length; i++)
                                        {
                                            System.out.println("cert[" + i + "]:\n" + certs[i]);
                                        }
                                        
                                    }
                                }
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }                
                    }
                                        
                    // The factory is initialized with the store password, which JSSE also uses to
                    // recover the private keys.
                    kmf = KeyManagerFactory.getInstance(keyManagerAlgorithem);
                    kmf.init(keyStore, keyStorePassword.toCharArray());
                    m_keyManagers = kmf.getKeyManagers();
                    
                    // Early return: this path never reaches the wrapping code below.
                    return m_keyManagers;
                }
                catch (NoSuchAlgorithmException e)
                {
                    if (m_debugFlag)
                    {
                        e.printStackTrace();
                    }

                    // All three failures use code -2006, with the message prefixed "KeyManager ".
                    SessionConfig.logln(e.getMessage());
                    throw JMSExceptionUtil.createJMSSecurityException("KeyManager " + e.getMessage(), -2006, e);
                }
                catch (KeyStoreException e)
                {
                    if (m_debugFlag)
                    {
                        e.printStackTrace();
                    }

                    SessionConfig.logln(e.getMessage());
                    throw JMSExceptionUtil.createJMSSecurityException("KeyManager " + e.getMessage(), -2006, e);
                }
                catch (UnrecoverableKeyException e)
                {
                    if (m_debugFlag)
                    {
                        e.printStackTrace();
                    }

                    SessionConfig.logln(e.getMessage());
                    throw JMSExceptionUtil.createJMSSecurityException("KeyManager " + e.getMessage(), -2006, e);
                }
            }
            else
            {
                //
                //use internal key manager
                //get the server or client alias, and key password for client
                //
                if (isSSLServerSocket)
                {
                    // With an alias but no configured class, the wrapper for the socket's role is
                    // used. That is the server wrapper for a server socket and the client wrapper
                    // otherwise, including broker-side client connections.
                    keyManagerClass = X509KeyManagerServerImpl.class.getName();
                }
                else
                {
                    keyManagerClass = X509KeyManagerClientImpl.class.getName();
                }
            }
        }
        
        // Same store dump as above, now also naming the chosen class and alias.
        if (m_debugFlag)
        {
            System.out.println("Intializing " + keyManagerAlgorithem +
                " key manager factory for key manager of " + keyManagerClass +
                (isSSLServerSocket ? ", server alias = " : ", client alias = ") + keyAlias +
                (m_useKeyStoreFromPKCS ? ", key entries in the PKCS keyStore:\n" : ", key entries in the configured JSSE keyStore:\n"));
            
            if (keyStore != null)
            {
                try
                {
                    Enumeration aliases = keyStore.aliases();
                    while (aliases.hasMoreElements())
                    {
                        String alias = (String)(aliases.nextElement());
                        if (keyStore.isKeyEntry(alias))
                        {
                            keyStore.getKey(alias, 
                                keyStorePassword.toCharArray());
                            java.security.cert.Certificate[] certs = 
                                keyStore.getCertificateChain(alias);
                            
                            System.out.println("Key entry by alias \"" + alias + "\" contains certificate:\n");
                            
                            for (int i = 0; i < certs.length; i++)
                            {
                                System.out.println("cert[" + i + "]:\n" + certs[i]);
                            }
                            
                        }
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }                
        }
        
        //user plug-in key manager or jsse internal key manager
        try
        {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlgorithem);
            // The factory is built the same way on both paths; the chosen class only wraps what it
            // returns.
            kmf.init(keyStore, keyStorePassword.toCharArray());
            m_keyManagers = kmf.getKeyManagers();            

            //wrap the key manager by our KeyManager
    
            Class c = null;
            KeyManager customKeyManager = null;
            // The class is loaded once, and a new instance is made for each X509 key manager in
            // the array.
            c = Class.forName(keyManagerClass.trim());
            
            for(int i = 0; i < m_keyManagers.length; i++)
            {
                // Entries that are not X509KeyManager are left as the factory returned them.
                if (m_keyManagers[i] instanceof javax.net.ssl.X509KeyManager)
                {
                    // The new instance must be a KeyManager; otherwise the cast throws
                    // ClassCastException, which is reported with code -2001.
                    customKeyManager = (KeyManager)c.newInstance();
                    // Only an X509KeyManagerWrapper is given the original manager, the store and
                    // the alias; any other KeyManager class replaces the entry with no delegate.
                    if (customKeyManager instanceof X509KeyManagerWrapper)
                    {
                        X509KeyManagerWrapper km = (X509KeyManagerWrapper)customKeyManager;
                        km.setDelegate((javax.net.ssl.X509KeyManager)m_keyManagers[i], keyStore);
                        // A null key password stays null rather than becoming an empty array.
                        km.setKeyAlias(keyAlias, keyPassword != null ? keyPassword.toCharArray() : null);
                        if (m_debugFlag)
                        {
                            km.setDebug(true);
                        }
                    }

                    // The entry is replaced whether or not the instance was a wrapper.
                    m_keyManagers[i] = customKeyManager;
                }
            }
        }
        catch(ClassCastException e)
        {
            // Error codes match those of createTrustManager, with the message prefixed "KeyManager
            // - ".
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " + e.getMessage(), 
                -2001, e);
        }
        catch(ClassNotFoundException e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " + e.getMessage(), 
                -2000, e);
        }
        catch(InstantiationException e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " + e.getMessage(), 
                    -2002, e);
        }
        catch(IllegalAccessException e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " + e.getMessage(), 
                    -2003, e);
        }
        catch(SecurityException e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " + e.getMessage(), 
                    -2006, e);
        }
        catch(Exception e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " + e.getMessage(), 
                -1, e);
        }

        return m_keyManagers;
    }
}
