/*
 * Turns a property source into the JSSE key managers and trust managers used to set up an SSL
 * socket. The constructor does all the work. It reads each setting under a primary key with a
 * fallback key, and picks the key alias and key password from the socket's role. It then loads the
 * key store and trust store from a file path or URL, or takes them from the jsseSSLControl, and
 * builds the managers from them. A key alias or a custom class name makes the X509 key managers be
 * replaced by instances of a named class, which may wrap them. The results sit in fields handed
 * out by the two getters, and failures surface as JMSSecurityException.
 */
package com.bradetec.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.jms.JMSSecurityException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.net.ssl.jsse.jsseSSLControl;
import progress.message.zclient.SessionConfig;

/**
 * All fields are assigned during construction, by the constructor and the private helpers it
 * calls; no method changes them afterwards.
 */
public final class JSSEConfigManager implements JSSEConfig
{
    /**
     * Property source passed to SSLUtil for every lookup; its type is never narrowed in this
     * class.
     */
    private Object m_properties;
    /**
     * When true, resolved settings, store entries, certificate chains and stack traces are printed
     * to standard output.
     */
    private boolean m_debugFlag = false;
    /**
     * Result of createKeyManager; its X509 entries may be instances of a configured class in place
     * of the factory's managers.
     */
    private KeyManager [] m_keyManagers;
    private TrustManager[] m_trustManagers;
    /**
     * Supplies a key store, its password and a trust store for the cases where no store location
     * is configured.
     */
    private jsseSSLControl m_control;
    /**
     * Set only by createKeyStore when the key store came from m_control; the constructor then uses
     * the control's password, and debug messages use it to name the store's source.
     */
    private boolean m_useKeyStoreFromPKCS = false;

    /**
     * Reads every setting first, then builds in a fixed order: key store, key managers, trust
     * store, trust managers. Any load or class failure aborts construction with a
     * JMSSecurityException, so a constructed instance always holds both arrays.
     */
    public JSSEConfigManager(Object properties,
                        boolean isSSLServerSocket,
                        boolean debugFlag,
                        jsseSSLControl control)
        throws JMSSecurityException
    {
        m_properties = properties;
        m_debugFlag = debugFlag;
        m_control = control;

        //default values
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

        //
        // Read properties
        //
        if (isSSLServerSocket)
        {
            keyAlias = SSLUtil.getProperty(m_properties, "JSSE_KEYSTORE_ALIAS", null);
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
            //client socket factory case
            if (SessionConfig.IN_BROKER)
            {
                keyAlias = SSLUtil.getProperty(m_properties, "JSSE_KEYSTORE_ALIAS", null);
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
                // Outside the broker a client reads only the client alias key and the shared
                // key-password key, with no JSSE_* alternative.
                keyAlias = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyStoreClientAlias", null);
                keyPassword = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyStoreKeyPassword", null);
            }
        }

        // Every store setting follows one pattern: the JSSE_* key wins, and only when it is absent
        // is the javax.net.ssl.* key read. For example, if only javax.net.ssl.keyStore is set it
        // becomes the location; if both are set, JSSE_KEYSTORE_LOCATION is used.
        keyStoreLocation = SSLUtil.getProperty(m_properties,
                                               "JSSE_KEYSTORE_LOCATION",
                                               null);
        if (keyStoreLocation == null)
        {
            keyStoreLocation = SSLUtil.getProperty(m_properties, "javax.net.ssl.keyStore", null);
        }

        keyStoreType = SSLUtil.getProperty(m_properties,
                                                "JSSE_KEYSTORE_TYPE",
                                                null);
        if (keyStoreType == null)
        {
            // When neither type key is set, the type is the first entry of
            // JSSE_KEYSTORE_TYPE_VALID_VALUES from JSSEConfig, so keyStoreType is never null
            // afterwards.
            keyStoreType = SSLUtil.getProperty(m_properties, "javax.net.ssl.keyStoreType", 
                JSSE_KEYSTORE_TYPE_VALID_VALUES.get(0));
        }

        keyStorePassword = SSLUtil.getProperty(m_properties,
                                               "JSSE_KEYSTORE_PASSWORD",
                                               null);
        if (keyStorePassword == null)
        {
            // The empty-string default, rather than null, lets populateKeyStore and
            // createKeyManager call toCharArray when no password is configured.
            keyStorePassword = SSLUtil.getProperty(m_properties, "javax.net.ssl.keyStorePassword", "");
        }

        trustStoreLocation = SSLUtil.getProperty(m_properties,
                                                 "JSSE_TRUSTSTORE_LOCATION",
                                                 null);
        if (trustStoreLocation == null)
        {
            trustStoreLocation = SSLUtil.getProperty(m_properties, "javax.net.ssl.trustStore", null);
        }

        trustStoreType = SSLUtil.getProperty(m_properties,
                                                  "JSSE_TRUSTSTORE_TYPE",
                                                  null);
        if (trustStoreType == null)
        {
            // Same defaulting as the key store type, taken from the trust-store list of valid
            // values.
            trustStoreType = SSLUtil.getProperty(m_properties, "javax.net.ssl.trustStoreType", 
                JSSE_TRUSTSTORE_TYPE_VALID_VALUES.get(0));
        }

        trustStorePassword = SSLUtil.getProperty(m_properties,
                                                 "JSSE_TRUSTSTORE_PASSWORD",
                                                 null);
        if (trustStorePassword == null)
        {
            trustStorePassword = SSLUtil.getProperty(m_properties, "javax.net.ssl.trustStorePassword", "");
        }

        // A null or blank class name after these lookups means the factory-built managers are
        // used.
        customTrustManagerClass = SSLUtil.getProperty(m_properties,
                                                      "JSSE_TRUSTMANAGER",
                                                      null);
        if (customTrustManagerClass == null)
        {
            customTrustManagerClass = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.trustManager", null);
        }

        customKeyManagerClass = SSLUtil.getProperty(m_properties,
                                                    "JSSE_KEYMANAGER",
                                                    null);
        if (customKeyManagerClass == null)
        {
            customKeyManagerClass = SSLUtil.getProperty(m_properties, "sonic.mq.ssl.keyManager", null);
        }

        // Defaults to Boolean.FALSE, so the booleanValue call in the debug output never meets
        // null.
        isClientAuthentication = SSLUtil.getBooleanProperty(m_properties,
                                                            "SSL_CLIENT_AUTHENTICATION",
                                                            Boolean.FALSE);

        // Passwords are never printed: a non-null one shows as asterisks and a null one as null.
        if (debugFlag)
        {
            System.out.println("key store url: " + keyStoreLocation);
            System.out.println("key store type: " + keyStoreType);
            System.out.println("key store password: " + (keyStorePassword != null ? "********" : null));
            String serverOrClient = isSSLServerSocket ? "server" : "client";
            System.out.println("key store " + serverOrClient + " alias: " + keyAlias);
            System.out.println("key store " + serverOrClient + " key password: " + (keyPassword != null ? "********" : null));
            System.out.println("trust store url: " + trustStoreLocation);
            System.out.println("trust store type: " + trustStoreType);
            System.out.println("trust store password: " + (trustStorePassword != null ? "********" : null));
            System.out.println("custom key manager class: " + customKeyManagerClass);
            System.out.println("KeyManagerFactory.getDefaultAlgorithm(): " +
                keyManagerAlgorithem);
            System.out.println("custom trust manager class: " +
                customTrustManagerClass);
            System.out.println("TrustManagerFactory.getDefaultAlgorithm(): " +
                trustManagerAlgorithem);
            if (isSSLServerSocket)
            {
                System.out.println("is client authentication required: " +
                    isClientAuthentication.booleanValue());
            }
        }

        // Set-up key store if specified
        KeyStore keyStore = createKeyStore(keyStoreLocation,
                                           keyStoreType,
                                           keyStorePassword);
        
        // the keyStore might have been set on control and therefore have PKCS type
        // if we just grabbed it from the control, then set the keyStorePassword
        // from the control (the password used to read the PKCS)
        if (m_useKeyStoreFromPKCS)
        {
            // A store taken from the control was opened with the control's password, and
            // createKeyManager needs that password to read its keys.
            keyStorePassword = m_control.getKeyStorePassword();            
        }

        // Set-up key manager
        m_keyManagers = createKeyManager(customKeyManagerClass,
                                         keyManagerAlgorithem,
                                         keyStore,
                                         keyStorePassword,
                                         keyAlias,
                                         keyPassword,
                                         isSSLServerSocket);

        // Set-up trust store if specified
        KeyStore trustStore = createTrustStore(trustStoreLocation,
                                               trustStoreType,
                                               trustStorePassword);
        // Set-up trust manager
        m_trustManagers = createTrustManager(customTrustManagerClass,
                                             trustManagerAlgorithem,
                                             trustStore,
                                             trustStorePassword);

        return;
    }

    /**
     * Returns the field itself, so changes to the array's elements are seen by later callers.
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
     * Loads from the location when it is non-blank after trimming; otherwise it takes the
     * control's trust store, and returns null when neither exists. Unlike createKeyStore it sets
     * no flag, so the configured trust-store password is kept.
     */
    private KeyStore createTrustStore(String trustStoreLocation,
                                      String trustStoreType,
                                      String trustStorePassword)
        throws JMSSecurityException
    {
        KeyStore trustStore = null;
        if (trustStoreLocation != null && trustStoreLocation.trim().length() > 0)
        {
            trustStore = populateKeyStore(trustStoreLocation,
                                          trustStore,
                                          trustStoreType,
                                          trustStorePassword);
        }
        else if (m_control.getTrustStore() != null)
        {
            trustStore = m_control.getTrustStore();
        }
        return trustStore;
    }

    /**
     * A non-blank class name is loaded by reflection through its public no-argument constructor
     * and becomes the single trust manager, without using trustStore. Otherwise a
     * TrustManagerFactory for the algorithm is initialised with trustStore. Reflection failures
     * map to codes: -2000 not found, -2001 wrong type, -2002 cannot instantiate, -2003 access
     * denied, -2006 security, -1 anything else.
     */
    private TrustManager[] createTrustManager(String customTrustManagerClass,
                                              String trustManagerAlgorithem,
                                              KeyStore trustStore,
                                              String trustStorePassword)
        throws JMSSecurityException
    {
        if (customTrustManagerClass != null &&
            customTrustManagerClass.trim().length() > 0)
        {
            try
            {
                // Trimming lets a class name with surrounding spaces in the property still
                // resolve.
                Class c = Class.forName(customTrustManagerClass.trim());
                // The cast throws ClassCastException when the class does not implement
                // TrustManager, which the first handler reports as -2001.
                TrustManager tm = (TrustManager) c.newInstance();
                m_trustManagers = new TrustManager[] { tm };
            }
            catch (ClassCastException e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(customTrustManagerClass.trim() +
                    " " +
                    prAccessor.getString("CLASS_CAST_ERROR") +
                    "TrustManager",
                                                                  -2001,
                                                                  e);
            }
            catch (ClassNotFoundException e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException("TrustManager" +
                    prAccessor.getString("CLASS_NOT_FOUND"),
                                                                  -2000,
                                                                  e);
            }
            catch (InstantiationException e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException("TrustManager" +
                    prAccessor.getString("CANNOT_INST_CLASS"),
                                                                  -2002,
                                                                  e);
            }
            catch (IllegalAccessException e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException("TrustManager" +
                    prAccessor.getString("ACCESS_ERROR"),
                                                                  -2003,
                                                                  e);
            }
            catch (SecurityException e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException("TrustManager" +
                    prAccessor.getString("SECURITY_ERROR"),
                                                                  -2006,
                                                                  e);
            }
            catch (Exception e)
            {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException("TrustManager" +
                    prAccessor.getString("LOAD_CLASS_FAILED"),
                                                                  -1,
                                                                  e);
            }
        }
        else
        {
            try
            {
                // Listing the aliases is for debugging only; its errors are printed and swallowed,
                // so it never stops manager creation.
                if (m_debugFlag && trustStore != null)
                {
                    System.out.println("Initializing " +
                        trustManagerAlgorithem +
                        " trust manager factory with the trust store, entries in the trustStore:\n");
                    try
                    {
                        Enumeration list = trustStore.aliases();
                        while (list.hasMoreElements())
                        {
                            System.out.println((String) list.nextElement());
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                TrustManagerFactory tm =
                    TrustManagerFactory.getInstance(trustManagerAlgorithem);
                // Under the standard JSSE rules, a null trustStore makes the factory fall back to
                // the provider's default trust source.
                tm.init(trustStore);
                m_trustManagers = tm.getTrustManagers();
            }
            catch (NoSuchAlgorithmException e)
            {
                if (m_debugFlag)
                {
                    e.printStackTrace();
                }
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch (KeyStoreException e)
            {
                if (m_debugFlag)
                {
                    e.printStackTrace();
                }
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
        }

        // Both branches have already assigned m_trustManagers; the constructor stores the returned
        // array in the same field.
        return m_trustManagers;
    }

    /**
     * Same choice as createTrustStore, but using the control's key store also sets
     * m_useKeyStoreFromPKCS, which changes the password the constructor passes on.
     */
    private KeyStore createKeyStore(String keyStoreLocation,
                                    String keyStoreType,
                                    String keyStorePassword)
        throws JMSSecurityException
    {
        KeyStore keyStore = null;
        if (keyStoreLocation != null && keyStoreLocation.trim().length() > 0)
        {
            keyStore = populateKeyStore(keyStoreLocation,
                                        keyStore,
                                        keyStoreType,
                                        keyStorePassword);
        }
        else if (m_control.getKeyStore() != null)
        {
            keyStore = m_control.getKeyStore();
            // Records the store's origin so the constructor replaces the configured password with
            // the control's.
            m_useKeyStoreFromPKCS =  true;
        }
        return keyStore;
    }

    /**
     * On success the result is a new store of keyStoreType loaded from the location. Any failure
     * (bad location, unknown type, wrong password, unreadable data) is wrapped in a
     * JMSSecurityException, and the stream is closed in every case.
     */
    private KeyStore populateKeyStore(String keyStoreLocation,
                                      KeyStore keyStoreParam,
                                      String keyStoreType,
                                      String keyStorePassword)
        throws JMSSecurityException
    {
        KeyStore keyStore = keyStoreParam;
        InputStream storeInputStream = null;
        try
        {
            // The location is trimmed here as well, matching the blank test made by the callers.
            storeInputStream = getStoreInputStream(keyStoreLocation.trim());
            keyStore = KeyStore.getInstance(keyStoreType);
            // keyStorePassword must be non-null here; the constructor's empty-string defaults
            // cover configured stores.
            keyStore.load(storeInputStream, keyStorePassword.toCharArray());
        }
        catch (Exception e)
        {
            if (m_debugFlag)
            {
                e.printStackTrace();
            }
            throw JMSExceptionUtil.createJMSSecurityException(e);
        }
        finally
        {
            // Runs whether loading succeeds or fails; closeStoreInputStream accepts the null left
            // behind when opening the stream threw.
            closeStoreInputStream(storeInputStream);
        }
        return keyStore;
    }

    /**
     * Close errors are printed in debug mode and never thrown, so they cannot replace the result
     * or exception of populateKeyStore.
     */
    private void closeStoreInputStream(InputStream storeInputStream)
    {
        if (storeInputStream != null)
        {
            try
            {
                storeInputStream.close();
            }
            catch (IOException e)
            {
                if (m_debugFlag)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With no custom class and no alias, the factory's managers are returned as they are. With no
     * custom class but an alias, the built-in server or client class is chosen by socket role. A
     * custom class is used whatever the alias. In the last two cases the factory's managers are
     * built first, and each X509KeyManager among them is replaced by a new instance of the chosen
     * class.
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
        if (keyManagerClass == null || keyManagerClass.trim().length() == 0)
        {
            // An alias made only of spaces counts as absent.
            if (keyAlias == null || keyAlias.trim().length() <= 0)
            {
                // No key alias, use default key manager
                KeyManagerFactory kmf = null;
                try
                {
                    if (m_debugFlag)
                    {
                        System.out.println("Intializing " + keyManagerAlgorithem +
                            " key manager factory for default key manager, " + 
                            (m_useKeyStoreFromPKCS  ? "key entries in the PKCS keyStore:\n":
                                "key entries in the configured JSSE keyStore:\n"));
                        // Prints only: any exception stops the listing and is printed instead of
                        // thrown, so creation of the key managers carries on.
                        initializeKeyManager(keyStore, keyStorePassword);
                    }
                    kmf = KeyManagerFactory.getInstance(keyManagerAlgorithem);
                    // The key store password, not keyPassword, unlocks the keys for the factory;
                    // keyPassword only reaches a wrapper further down.
                    kmf.init(keyStore, keyStorePassword.toCharArray());

                    m_keyManagers = kmf.getKeyManagers();

                    // Returning here skips the wrapping stage below.
                    return m_keyManagers;
                }
                catch (NoSuchAlgorithmException e)
                {
                    if (m_debugFlag)
                    {
                        e.printStackTrace();
                    }
                    SessionConfig.logln(e.getMessage());
                    throw JMSExceptionUtil.createJMSSecurityException("KeyManager " +
                        e.getMessage(),
                                                                      -2006,
                                                                      e);

                }
                catch (KeyStoreException e)
                {
                    if (m_debugFlag)
                    {
                        e.printStackTrace();
                    }
                    SessionConfig.logln(e.getMessage());
                    throw JMSExceptionUtil.createJMSSecurityException("KeyManager " +
                        e.getMessage(),
                                                                      -2006,
                                                                      e);
                }
                catch (UnrecoverableKeyException e)
                {
                    if (m_debugFlag)
                    {
                        e.printStackTrace();
                    }
                    SessionConfig.logln(e.getMessage());
                    throw JMSExceptionUtil.createJMSSecurityException("KeyManager " +
                        e.getMessage(),
                                                                      -2006,
                                                                      e);

                }
            }
            else
            {
                // key alias specified, use Sonic built-in key manager
                if (isSSLServerSocket)
                {
                    // For example, an alias on a server socket selects X509KeyManagerServerImpl,
                    // while the same alias on a client socket selects X509KeyManagerClientImpl.
                    keyManagerClass = X509KeyManagerServerImpl.class.getName();
                }
                else
                {
                    keyManagerClass = X509KeyManagerClientImpl.class.getName();
                }
            }
        }

        //get here if use a custom key manager or use Sonic built-in
        //key manager along with a key alias
        if (m_debugFlag)
        {
            System.out.println("Intializing " + keyManagerAlgorithem +
                " key manager factory for key manager of " +
                keyManagerClass +
                (isSSLServerSocket?", server alias = " :
                ", client alias = ") + keyAlias + 
                (m_useKeyStoreFromPKCS  ? ", key entries in the PKCS keyStore:\n":
                ", key entries in the configured JSSE keyStore:\n"));
            initializeKeyManager(keyStore, keyStorePassword);
        }
        try
        {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlgorithem);
            kmf.init(keyStore, keyStorePassword.toCharArray());
            m_keyManagers = kmf.getKeyManagers();

            KeyManager customKeyManager = null;
            // The class is loaded once, outside the loop, but a new instance is made for each X509
            // entry, so two X509 managers would get two separate objects.
            Class c = Class.forName(keyManagerClass.trim());
            for (int i = 0; i < m_keyManagers.length; i++)
            {
                // Managers that are not X509KeyManager stay in the array unchanged.
                if (m_keyManagers[i] instanceof X509KeyManager)
                {
                    // A class that does not implement KeyManager fails this cast and is reported
                    // as -2001.
                    customKeyManager = (KeyManager)c.newInstance();
                    // A class that is not an X509KeyManagerWrapper still replaces the entry, but
                    // gets no delegate, alias or debug setting.
                    if (customKeyManager instanceof X509KeyManagerWrapper)
                    {
                        X509KeyManagerWrapper km =
                            (X509KeyManagerWrapper)customKeyManager;
                        // The wrapper gets both the factory's manager and the store it was built
                        // from, so it can reach entries by alias.
                        km.setDelegate((X509KeyManager) m_keyManagers[i], keyStore);
                        // A null key password is passed as null, not as an empty array.
                        km.setKeyAlias(keyAlias, keyPassword != null ? keyPassword.toCharArray() : null);
                        if (m_debugFlag)
                        {
                            km.setDebug(true);
                        }
                    }
                    m_keyManagers[i] = customKeyManager;
                }
            }
        }
        catch (ClassCastException e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " +
                e.getMessage(),
                                                              -2001,
                                                              e);
        }
        catch (ClassNotFoundException e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " +
                e.getMessage(),
                                                              -2000,
                                                              e);
        }
        catch (InstantiationException e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " +
                e.getMessage(),
                                                              -2002,
                                                              e);
        }
        catch (IllegalAccessException e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " +
                e.getMessage(),
                                                              -2003,
                                                              e);
        }
        catch (SecurityException e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " +
                e.getMessage(),
                                                              -2006,
                                                              e);
        }
        catch (Exception e)
        {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager - " +
                e.getMessage(),
                                                              -1,
                                                              e);
        }
        
        return m_keyManagers;
    }

    /**
     * Prints the certificate chain of each key entry to the console and changes nothing. The
     * getKey result is discarded: the call only tests that the key can be recovered with the store
     * password, and any exception ends the whole listing with a printed stack trace.
     */
    private static void initializeKeyManager(KeyStore keyStore, String keyStorePassword)
    {
        // print certificate info to console
        if (keyStore != null)
        {
            try
            {
                for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();)
                {
                    String alias = (String)aliases.nextElement();
                    if (keyStore.isKeyEntry(alias))
                    {
                        keyStore.getKey(alias, keyStorePassword.toCharArray());
                        Certificate[] certs =
                            keyStore.getCertificateChain(alias);
                        System.out.println("Key entry by alias \"" + alias +  "\" contains certificate:\n");
                        for (int i = 0; i < certs.length; i++)
                        {
                            System.out.println("cert[" + i + "]:\n" +certs[i]);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private InputStream getStoreInputStream(String locationParam)
        throws IOException
    {
        InputStream result;
        String location = locationParam;
        if (location.contains("://") == false)
        {
            // There is no protocol - this is a file name.
            Path storeLocation = Paths.get(location).toAbsolutePath().normalize();
            // The original, unresolved string is what gets prefixed below, not the absolute path.
            if (Files.exists(storeLocation))
            {
                return Files.newInputStream(storeLocation);
            }
            else
            {
                // Add the protocol and let the URL processing take care of the rest.
                location = "file:///" + location;
            }
        }
        
        // An unknown protocol makes this throw MalformedURLException, an IOException, which
        // populateKeyStore wraps like any other load failure.
        URL ks = new URL(location);
        result = ks.openStream();
        
        return result;
    }
}
