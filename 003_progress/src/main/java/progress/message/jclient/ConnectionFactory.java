package progress.message.jclient;

import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.security.pass.client.ILogin;

import java.applet.Applet;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.EUnresolvedConnectionURLs;
import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.net.ProgressInetAddress;
import progress.message.util.DebugState;
import progress.message.zclient.BrokerURL;
import progress.message.zclient.SessionConfig;

/**
 * A <code>ConnectionFactory</code> object encapsulates a set of connection configuration
 * information that has been defined by an administrator.
 * A client uses it to create a connection with a JMS broker.
 * 
 * <p><code>ConnectionFactory</code> objects are normally administered in a distributed case 
 * where one party administers them and another party (or parties) uses
 * them. The Sonic ConnectionFactory object has several important methods, but the most important is
 * <code>createConnection()</code>. An example here demonstrates how a client can use it properties:
 *
 * <pre>
 *    // exception handling code not shown
 *    import progress.message.jclient.ConnectionFactory;
 *    import javax.jms.Connection;
 *    ...
 *    ConnectionFactory myCF = new ConnectionFactory("tcp://localhost:2506");
 *    Connection myConnection = myCF.createConnection();
 * </pre>
 *
 *  <p>For testing and prototyping, an application can instantiate <code>ConnectionFactory</code>
 * objects directly and use them without going through a registry such as JNDI. However, 
 * ConnectionFactory offers many more properties for you to configure its connection 
 * parameters, and by using JNDI it can make connecting easier. 
 * 
 * <h5>Thread Safety</h5>
 * 
 * <p> A ConnectionFactory object is not threadsafe. It is intended to be read-only after
 * creation, and you should therefore use it by setting or pre-configuring all properties before
 * calling any methods.
 */
public class ConnectionFactory implements javax.jms.ConnectionFactory, Referenceable, Serializable {
    public static final String NOT_SUPPORTED_YET = "Not supported yet.";
    static final long serialVersionUID = 6928769617021574282L;
    public static final String ENABLE_LOCAL_STORE = "EnableLocalStore";
    public static final String LOCAL_STORE_DIRECTORY = "LocalStoreDirectory";
    public static final String LOCAL_STORE_SIZE = "LocalStoreSize";
    public static final String LOCAL_STORE_WAIT_TIME = "LocalStoreWaitTime";
    public static final String RECONNECT_TIMEOUT = "ReconnectTimeout";
    public static final String RECONNECT_INTERVAL = "ReconnectInterval";
    public static final String LOCAL_STORE_LISTENER_FACTORY_CLASS = "LocalStoreListenerFactoryClass";

    public static final String PING_INTERVAL = "pingInterval";
    
    public static final String FAULT_TOLERANT = "faultTolerant";
    public static final String FAULT_TOLERANT_RECONNECT_TIMEOUT = "faultTolerantReconnectTimeout";

    public static final String INITIAL_CONNECT_TIMEOUT = "initialConnectTimeout";
    
    public static final String CLIENT_TRANSACTION_BUFFER_SIZE = "clientTransactionBufferSize";
    public static final String FLOW_TO_DISK = "FLOW_TO_DISK";
    public static final String SOCKET_CONNECT_TIMEOUT = "SOCKET_CONNECT_TIMEOUT";
    public static final String LG_ENABLED = "LG_ENABLED";
    public static final String LG_DOWN_STREAM_NODE_TYPE = "LG_DOWN_STREAM_NODE_TYPE";
    public static final String ENABLE_COMPRESSION = "ENABLE_COMPRESSION";
    public static final String COMPRESSION_FACTORY = "COMPRESSION_FACTORY";
    public static final String COMPRESSION_METRICS_LISTENER="COMPRESSION_METRICS_LISTENER";
    public static final String MINIMIZE_SUBSCRIBER_TRAFFIC = "MINIMIZE_SUBSCRIBER_TRAFFIC";

    public static final String SEND_TIMEOUT = "SEND_TIMEOUT"; // synchronous send timeout
    
    //<--- Connection Types
    /** 
     * Connection type value for a <code>progress.message.zclient.BrokerURL</code> object in cases
     * where the broker URL value is <bold>tcp://</bold>
     * @see #setBrokerURL
     * @see #getBrokerURL
     */
    public static final String TCP = "tcp";
    /** 
     * Connection type value for a <code>progress.message.zclient.BrokerURL</code> object in cases
     * where the broker URL value is <bold>http://</bold>
     * @see #setBrokerURL
     * @see #getBrokerURL
     */
    public static final String HTTP = "http";
    /** 
     * Connection type value for a <code>progress.message.zclient.BrokerURL</code> objects in cases
     * where the broker URL value is <bold>ssl://</bold>
     * @see #setBrokerURL
     * @see #getBrokerURL
     */
    public static final String SSL = "ssl";
    // --->
    
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected Hashtable env; // Properties
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private String brokerURL;
    private String connectID;
    private String defaultUserName;
    private String defaultPassword;
    private String brokerHostName = ProgressInetAddress.getLocalHostName();
    private String brokerProtocol = TCP;
    private int brokerPort;
    private String clientID;
    private Applet applet = null;
    
    private transient Context context;

    protected static final String CF_EMPTY_PASSWORD = "";
    protected static final String CF_EMPTY_USERNAME = "";
    public static final String LOGIN_SPI_OBJECT = "login_spi_object";

    /**
     * Creates a new <code>ConnectionFactory</code> object.
     * @throws JMSException If the host name of the local host cannot be obtained.
     * @see java.net.InetAddress#getHostName
     */
    public ConnectionFactory() throws JMSException {
        this(ProgressInetAddress.getLocalHostName());
    }

    /**
     * Builds the factory from a property table such as one rebuilt from a JNDI reference. The
     * table passed in becomes this factory's property store and is changed in place, so the caller
     * and the factory share it from here on.
     */
    protected ConnectionFactory(Hashtable env) throws JMSException {
        // The four-argument constructor fills a fresh table first. That table is dropped when
        // this.env is replaced below, so anything it held has to be put again into the caller's
        // table.
        this((String)env.get("brokerURL"), 
            (String)env.get("connectID"),  
            (String)env.get("defaultUserName"), 
            (String)env.get("defaultPassword"));
        
        // A client ID in the table goes through setClientID, so a value containing '#', '*', '$'
        // or '.' makes construction fail with InvalidClientIDException.
        String clientID = (String)env.get("clientID");
        if( clientID != null ) {
            setClientID(clientID);
        }
        // From here on, every setter writes into the caller's table rather than a private copy.
        this.env = env;
        // An explicit "brokerList" in the table wins over the single brokerURL. The broker URL is
        // only copied in when no list was given.
        if( brokerURL != null && !this.env.containsKey("brokerList") ) {
            this.env.put("brokerList", brokerURL);
            this.env.put("RESOLVED_BROKER_LIST", brokerURL.startsWith("sonicrn:///") ? "" : brokerURL);
        }
        // Called after the swap so that defaults land in the table that is actually kept. Keys the
        // caller already set are not overwritten.
        setDefaultProperties();
    }
    
    /**
     * Creates a new <code>ConnectionFactory</code> object based on the specified broker URL.
     * <p>The string <code>brokerlist</code> specifies a connection type, a host name, and a port
     * number. It may also be specified as "connectionType://*" if multiple Sonic brokers are
     * running on that host. For example:
     * <ul>
     * <li>tcp://localhost:2506</li>
     * <li>https://localhost:2507</li>
     * <li>tcp://*</li>
     * </ul>
     * @param brokerlist The type, host, and port parameters for the Sonic broker. 
     * @throws JMSException If the specified <code>brokerlist</code> is malformed.
     * @see progress.message.zclient.BrokerURL
     */
    public ConnectionFactory(String brokerlist) throws JMSException {
        // Passing "" rather than null gives the same result, because null user names and passwords
        // are turned into "" anyway. connectID stays null, and addReferences then leaves it out of
        // the reference.
        this(brokerlist, null, "", "");
    }

    /**
     * Creates a new <code>ConnectionFactory</code> object based on the specified broker list.
     * <p>The string <code>brokerlist</code> specifies a comma-separated list of one or more
     * brokers to try for connections. Each broker in the list is specified with a connection
     * type, host name, and port number. It may also be specified as
     * "connectionType://*" if multiple Sonic brokers are
     * running on that host. For example:
     * <ul>
     * <li>tcp://localhost:2506</li>
     * <li>https://localhost:2507</li>
     * <li>tcp://*</li>
     * </ul>
     * A valid broker list example is:
     * <pre>
     * tcp://localhost:2506,http://localhost:2507
     * </pre>
     * @param brokerlist The type, host, and port parameters for the Sonic broker(s).
     * @param connectID The ID to use for connecting. Specify the value <code>"\"\""</code> for
     *        an empty string. You can also specify <code>null</code>.
     * @throws JMSException If the specified <code>brokerlist</code> is malformed.
     */
    public ConnectionFactory(String brokerlist, String connectID) throws JMSException {
        this(brokerlist, connectID, "", "");
    }

    /**
     * Creates a new <code>ConnectionFactory</code> object based on the specified broker list.
     * <p>The string <code>brokerlist</code> specifies a comma-separated list of one or more
     * brokers to try for connections. Each broker in the list is specified with a connection
     * type, host name, and port number. It may also be specified as
     * "connectionType://*" if multiple Sonic brokers are
     * running on that host. For example:
     * <ul>
     * <li>tcp://localhost:2506</li>
     * <li>https://localhost:2507</li>
     * <li>tcp://*</li>
     * </ul>
     * A valid broker list example is:
     * <pre>
     * tcp://localhost:2506,http://localhost:2507
     * </pre>
     * @param brokerlist The type, host, and port parameters for the Sonic broker(s).
     * @param defaultUserName The user name for connecting. Specify an empty string for this value. Specify the value <code>"\"\""</code> for
     *        an empty string. You can also specify <code>null</code>.
     * @param defaultPassword The user password for establishing the connection. Specify an empty string for this value. Specify the value <code>"\"\""</code> for
     *        an empty string. You can also specify <code>null</code>.
     * @throws JMSException If the specified <code>brokerlist</code> is malformed.
     */
    public ConnectionFactory(String brokerlist, String defaultUserName, String defaultPassword) throws JMSException {
        this(brokerlist, null, defaultUserName, defaultPassword);
    }

    /**
     * Creates a new <code>ConnectionFactory</code> object based on the specified broker list.
     * <p>The string <code>brokerlist</code> specifies a comma-separated list of one or more
     * brokers to try for connections. Each broker in the list is specified with a connection
     * type, host name, and port number. It may also be specified as
     * "connectionType://*" if multiple Sonic brokers are
     * running on that host. For example:
     * <ul>
     * <li>tcp://localhost:2506</li>
     * <li>https://localhost:2507</li>
     * <li>tcp://*</li>
     * </ul>
     * A valid broker list example is:
     * <pre>
     * tcp://localhost:2506,http://localhost:2507
     * </pre>
     * @param brokerlist The type, host, and port parameters for the Sonic broker(s).
     * @param connectID The ID to use for connecting. Specify <code>null</code> for an empty string.
     * @param defaultUserName The user name for connecting. Specify the value <code>"\"\""</code> for
     *        an empty string. You can also specify <code>null</code>.
     * @param defaultPassword The user password for establishing the connection. Specify the value <code>"\"\""</code> for
     *        an empty string. You can also specify <code>null</code>.
     * @throws JMSException If the specified <code>brokerlist</code> is malformed.
     */
    public ConnectionFactory(String brokerlist, String connectID, String defaultUserName, String defaultPassword) throws JMSException {
        // Must come first: it creates env through initEnv, and envPutBrokerLists below writes into
        // env.
        setDefaultProperties();
        this.connectID = connectID;
        this.brokerURL = brokerlist;
        // Null credentials become empty strings, so createConnection() never passes null on its
        // own account.
        this.defaultUserName = defaultUserName == null ? CF_EMPTY_USERNAME : defaultUserName;
        this.defaultPassword = defaultPassword == null ? CF_EMPTY_PASSWORD : defaultPassword;
        // The raw list is stored before parsing. If the first URL turns out malformed, the
        // constructor throws anyway and the factory is never used.
        envPutBrokerLists();
        try {
            // Don't do this in case of sonicrn connecting... will resolve URLs later
            String brokerurl = null;
            if( brokerlist != null ) {
                int idx = brokerlist.indexOf(',');
                brokerurl = (idx < 0 ? brokerlist : brokerlist.substring(0, idx));
            }
            // The length check guards substring(0, 7). The prefix test ignores case, so
            // "SONICRN..." is skipped too. A null first URL is still handed to BrokerURL.
            if( brokerurl == null 
                || brokerurl.length() < 7
                || !brokerurl.substring(0, 7).equalsIgnoreCase("sonicrn") ) {
                // For a "sonicrn" list no BrokerURL is built, so host, port and protocol keep
                // their field defaults: the local host name, 0 and tcp.
                BrokerURL broker = new BrokerURL(brokerurl, true);
                configBrokerConnectionDetails(broker);
            }
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown as a JMSException, as the constructor's throws clause
            // promises.
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Creates a new <code>ConnectionFactory</code> object based on the specified host name, broker port,
     * broker protocol, default user name, and default password.
     * @deprecated Use the constructor that takes a broker URL instead.
     * @param brokerHostName The host name for the Sonic broker.
     * @param brokerPort The TCP port number for the Sonic broker.
     * @param brokerProtocol The protocol for establishing the connection. Valid values are
     *        <code>TCP</code>, <code>HTTP</code>, or <code>SSL</code>.
     * @param defaultUserName The user name for connecting. Specify the value <code>"\"\""</code> for
     *        an empty string. You can also specify null for this value
     * @param defaultPassword The user password for establishing the connection. Specify the value <code>"\"\""</code> for
     *        an empty string. You can also specify null for this value.
     * @throws JMSException If the <code>BrokerURL</code> of the set properties is malformed.
     */
    @Deprecated
    public ConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String defaultUserName, String defaultPassword) throws JMSException {
        this(brokerHostName, brokerPort, brokerProtocol, null, defaultUserName, defaultPassword);
    }
    
    /**
     * Creates a new <code>ConnectionFactory</code> object based on the specified host name, broker port,
     * broker protocol, default user name, and default password.
     * @deprecated Use the constructor that takes a broker URL instead.
     * @param brokerHostName The host name for the Sonic broker.
     * @param brokerPort The TCP port number for the Sonic broker.
     * @param brokerProtocol The protocol for establishing the connection. Valid values are
     *        <code>TCP</code>, <code>HTTP</code>, or <code>SSL</code>.
     * @param connectID The ID to use for connecting. Specify <code>null</code> for an empty string.
     * @param defaultUserName The user name for connecting. Specify the value <code>"\"\""</code> for
     *        an empty string. You can also specify null for this value
     * @param defaultPassword The user password for establishing the connection. Specify the value <code>"\"\""</code> for
     *        an empty string. You can also specify null for this value.
     * @throws JMSException If the <code>BrokerURL</code> of the set properties is malformed.
     */
    @Deprecated
    public ConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String connectID, String defaultUserName, String defaultPassword) throws JMSException {
        // Same order as the URL constructor: env must exist before envPutBrokerLists runs.
        setDefaultProperties();
        this.connectID = connectID;
        this.defaultUserName = defaultUserName == null ? CF_EMPTY_USERNAME : defaultUserName;
        this.defaultPassword = defaultPassword == null ? CF_EMPTY_PASSWORD : defaultPassword;
        try {
            BrokerURL broker = new BrokerURL(brokerHostName, brokerPort, brokerProtocol);
            configBrokerConnectionDetails(broker);
            // Here the broker URL is derived from host, port and protocol, so brokerList always
            // holds a single URL built by BrokerURL.
            this.brokerURL = broker.getBrokerURL();
            envPutBrokerLists();
        } catch (MalformedURLException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Copies only host, port and protocol. brokerURL itself is set by the caller.
     */
    private void configBrokerConnectionDetails(BrokerURL broker) {
        brokerHostName = broker.getBrokerHostName();
        brokerPort = broker.getBrokerPort();
        brokerProtocol = broker.getBrokerProtocol();
    }

    /**
     * Does nothing while brokerURL is null, so a factory without a URL has no brokerList until
     * setConnectionURLs or setBrokerURL is called.
     */
    private void envPutBrokerLists() {
        if( brokerURL != null ) {
            env.put("brokerList", brokerURL);
            env.put("RESOLVED_BROKER_LIST", brokerURL.startsWith("sonicrn:///") ? "" : brokerURL);
        }
    }
    
    /**
     * Fills in only the keys that are absent, so it is idempotent and can run again after
     * deserialization or after a table swap without undoing user settings. Several getters cast
     * and unbox these entries directly and depend on this having run.
     */
    protected final void setDefaultProperties() {
        initEnv();
        if( env.get(ENABLE_LOCAL_STORE) == null ) {
            env.put(ENABLE_LOCAL_STORE, new Boolean(false));
        }
        if( env.get(LOCAL_STORE_DIRECTORY) == null ) {
            try {
                // Reading user.dir can be refused by a security manager. In that case the store
                // directory becomes the empty string instead of failing construction.
                env.put(LOCAL_STORE_DIRECTORY, System.getProperty("user.dir"));
            } catch( SecurityException e ) {
                env.put(LOCAL_STORE_DIRECTORY, "");
            }
        }
        if( env.get(LOCAL_STORE_SIZE) == null ) {
            // The unit is 1024 bytes, so 10*1000 is 10000 units, roughly 10 MB as the setter's doc
            // says.
            env.put(LOCAL_STORE_SIZE, new Long(10*1000));
        }
        if( env.get(LOCAL_STORE_WAIT_TIME) == null ) {
            env.put(LOCAL_STORE_WAIT_TIME, new Integer(0));
        }
        if( env.get(RECONNECT_TIMEOUT) == null ) {
            env.put(RECONNECT_TIMEOUT, new Integer(0));
        }
        if( env.get(RECONNECT_INTERVAL) == null ) {
            env.put(RECONNECT_INTERVAL, new Integer(30));
        }

        if( env.get(FAULT_TOLERANT) == null ) {
            env.put(FAULT_TOLERANT, new Boolean(false));
        }
        
        if( env.get(FAULT_TOLERANT_RECONNECT_TIMEOUT) == null ) {
            env.put(FAULT_TOLERANT_RECONNECT_TIMEOUT, new Integer(60));
        }
        if( env.get(INITIAL_CONNECT_TIMEOUT) == null ) {
             // -1 is the documented default for the initial connect timeout, meaning wait for no
             // time.
             env.put(INITIAL_CONNECT_TIMEOUT, new Integer(-1));
        }
        
        if( env.get(CLIENT_TRANSACTION_BUFFER_SIZE) == null ) {
            env.put(CLIENT_TRANSACTION_BUFFER_SIZE , new Long(0));
        }
        if( env.get(FLOW_TO_DISK) == null ) {
            env.put(FLOW_TO_DISK, new Integer(0));
        }
        if( env.get(SOCKET_CONNECT_TIMEOUT) == null ) {
            // The socket connect timeout is in milliseconds: 10000 is 10 seconds, matching the
            // fallback in getSocketConnectTimeout.
            env.put(SOCKET_CONNECT_TIMEOUT, new Integer(10000));
        }
        if( env.get(PING_INTERVAL) == null ) {
            // The ping interval is stored as a String, unlike the other numeric defaults.
            // getPingIntervalLong parses it, and addReferences casts it to String.
            env.put(PING_INTERVAL, String.valueOf(60));
        }
        if( env.get("MULTI_TOPIC_SPLIT_DELIVERY") == null ) {
            env.put("MULTI_TOPIC_SPLIT_DELIVERY", new Boolean(false));
        }
        if( env.get("QOP_CACHE_SIZE") == null ) {
            env.put("QOP_CACHE_SIZE", new Integer(128));
        }
        if( env.get("MAX_DELIVERY_COUNT") == null ) {
            env.put("MAX_DELIVERY_COUNT", new Integer(0));
        }
        if (env.get("ASYNCHRONOUS_DELIVERY_MODE") == null) {
            // These three defaults are static fields declared at the bottom of the class. They are
            // assigned during class initialization, before any instance can run this method.
            env.put("ASYNCHRONOUS_DELIVERY_MODE", ASYNCHRONOUS_DELIVERY_MODE_DEFAULT);
        }
        if( env.get("DELIVERY_CLOSE_TIMEOUT") == null ) {
            env.put("DELIVERY_CLOSE_TIMEOUT", DELIVERY_CLOSE_TIMEOUT_DEFAULT);
        }
        if( env.get("DELIVERY_DOUBT_WINDOW") == null ) {
            env.put("DELIVERY_DOUBT_WINDOW", DELIVERY_DOUBT_WINDOW_DEFAULT);
        }
        if( env.get(LG_ENABLED) == null ) {
            env.put(LG_ENABLED, new Boolean(false));
        }
        if( env.get(LG_DOWN_STREAM_NODE_TYPE) == null ) {
            env.put(LG_DOWN_STREAM_NODE_TYPE, new Integer(-1));
        }
        if( env.get(ENABLE_COMPRESSION) == null ) {
            env.put(ENABLE_COMPRESSION, new Boolean(false));
        }
        if( env.get(MINIMIZE_SUBSCRIBER_TRAFFIC) == null ) {
            env.put(MINIMIZE_SUBSCRIBER_TRAFFIC, new Boolean(false));
        }
        if(env.get(SEND_TIMEOUT) ==null){
        	env.put(SEND_TIMEOUT, new Integer(0));
        }
    }
    
    
    /**
     * Enables/disables the storing of outbound messages in the local persistent cache.
     * <p>If storing of local messages is enabled in the absence of a connection to a Sonic broker,
     * outbound messages to the broker are stored in a client-side file until the connection
     * is established.
     * <p><b>Note:</b> Storing of local messages is only supported when the
     * delivery mode for messages is <code>PERSISTENT</code>.
     * @see #setLocalStoreDirectory
     * @see #setLocalStoreSize
     * @see #setReconnectTimeout
     * @see #setReconnectInterval
     * @see MessageProducer#setDeliveryMode
     * @see Message#setJMSDeliveryMode
     * @see Session#createProducer
     * @see QueueSession#createSender
     * @see TopicSession#createPublisher
     * @param value Set to <code>true</code> to enable local storing; set to <code>false</code>
     * to disable storing.
     */
    public void setEnableLocalStore(boolean value) {
        // Setters call initEnv because env can still be null, for example after readObject of a
        // stream that held no table and before defaults run.
        initEnv();
        env.put(ENABLE_LOCAL_STORE, new Boolean(value));
    }
    
    /**
     * Enables/disables the storing of outbound messages in the local persistent cache.
     * <p> If storing of local messages is enabled in the absence of a connection to a Sonic broker,
     * outbound messages to the broker are stored in a client-side file until the connection
     * is established.
     * <p> <b>Note:</b> Storing of local messages is only supported when the
     * delivery mode for messages is <code>PERSISTENT</code>.
     * @param value Set to <code>true</code> to enable local storing; set to <code>false</code>
     * to disable storing.
     * @see #setLocalStoreDirectory
     * @see #setLocalStoreSize
     * @see #setReconnectTimeout
     * @see #setReconnectInterval
     * @see MessageProducer#setDeliveryMode
     * @see Message#setJMSDeliveryMode
     * @see Session#createProducer
     * @see QueueSession#createSender
     * @see TopicSession#createPublisher
     */
    public void setEnableLocalStoreBoolean(Boolean value) {
        initEnv();
        env.put(ENABLE_LOCAL_STORE, value);
    }
    
    public boolean isEnableLocalStore() {
        // Unboxes without a null check. This holds only because setDefaultProperties always puts a
        // Boolean here; storing null through setEnableLocalStoreBoolean makes this throw
        // NullPointerException.
        return ((Boolean)env.get(ENABLE_LOCAL_STORE)).booleanValue();
    }
    public Boolean isEnableLocalStoreBoolean() {
        // Can return null if null was stored through setEnableLocalStoreBoolean.
        return (Boolean)env.get(ENABLE_LOCAL_STORE);
    }
    
    /**
     * Directory to use for locally storing persistent messages. This property has no effect
     * if <code>{@link #setEnableLocalStore setEnableLocalStore}(true)</code> is not called. The
     * default value is set on Java 2 systems to the property <code>user.dir</code>.
     * In general, the default value is the directory from which the Java 2 virtual machine is
     * invoked.
     * @see #setEnableLocalStore
     * @see #setLocalStoreSize
     * @see MessageProducer#setDeliveryMode
     * @see Message#setJMSDeliveryMode
     * @param name A valid directory to be used for local store.
     */
    public void setLocalStoreDirectory(String name) {
        initEnv();
        env.put(LOCAL_STORE_DIRECTORY, name);
    }
    public String getLocalStoreDirectory() {
        return (String)env.get(LOCAL_STORE_DIRECTORY);
    }

    /**
     * Amount of disk space on the client to use for locally storing persistent messages. This
     * property has no effect if <code>{@link #setEnableLocalStore setEnableLocalStore}(true)</code>
     * is not called. The amount of disk space must be specified in units of 1024
     * bytes. It defaults to 10000 (10 megabytes).
     * @see #setEnableLocalStore
     * @see MessageProducer#setDeliveryMode
     * @see Message#setJMSDeliveryMode
     * @param size The amount of disk space in units of 1024 bytes.
     */
    public void setLocalStoreSize(long size) {
        initEnv();
        env.put(LOCAL_STORE_SIZE, new Long(size));
    }

    /**
     * Amount of disk space on the client to use for locally storing persistent messages. This
     * property has no effect if <code>{@link #setEnableLocalStore setEnableLocalStore}(true)</code>
     * is not called. The amount of disk space must be specified in units of 1024
     * bytes. It defaults to 10000 (10 megabytes).
     * @see #setEnableLocalStore
     * @see MessageProducer#setDeliveryMode
     * @see Message#setJMSDeliveryMode
     * @param size The amount of disk space in units of 1024 bytes.
     */
    public void setLocalStoreSizeLong(Long size) {
        initEnv();
        env.put(LOCAL_STORE_SIZE, size);
    }

    public long getLocalStoreSize() {
        // Cast and unboxing assume a Long is present. The key is filled by setDefaultProperties.
        return ((Long)env.get(LOCAL_STORE_SIZE)).longValue();
    }
    public Long getLocalStoreSizeLong() {
        return (Long)env.get(LOCAL_STORE_SIZE);
    }

    /**
     * Number of seconds a client will wait for the local store when calling <code>send</code>
     * on a <code>MessageProducer</code>. A value of <code>0</code> is interpreted as an
     * indefinite maximum wait time for the local store if the local store is full. A value of <code>-1</code>
     * is interpreted as no time to wait for the local store if the local store is full.
     * <p>A value of <code>-1</code> will result in an exception if there is no space in the local store. 
     * Any positive value causes the <code>MessageProducer</code> class to block until a timeout occurs or space becomes available in the local store as a result of successfully sending messages to an available broker.
     * <p>The default value of <code>0</code> means that the send will block indefinitely until there is space available in the local store due to successfully sending messages to an available broker.
     * @param seconds Valid values are <code>0</code>, <code>-1</code>, and positive values. A value of <code>0</code> forces the default behavior described above.
     */
    public void setLocalStoreWaitTime(Integer seconds) {
        initEnv();
        env.put(LOCAL_STORE_WAIT_TIME, seconds);
    }

    /**
     * Accessor method for retrieving the number of seconds a client will wait for the local store when 
     * calling <code>send</code> on a <code>MessageProducer</code>. The default value is <code>0</code>.
     * @return The time to wait for space in local store when sending, in seconds.
     */
    public Integer getLocalStoreWaitTime() {
        return (Integer)env.get(LOCAL_STORE_WAIT_TIME);
    }

    /**
     * Number of minutes a client should attempt to reconnect with a broker.
     * Attempts to reconnect occur at fixed intervals of a specified number of seconds,
     * as defined by the <code>setReconnectInterval</code> method. A value of <code>0</code>
     * means that a client will try an indefinite number of times.
     * ReconnectionTimeout only reconnects successfully if it is able to connect directly to the
     * broker on which connections were originally made.
     * <p>
     * When a lost connection is restored, the client reverts to the JMS client 
     * programming model of using local uptime for message transmission and expiration. 
     * The client reverts to using global time for message transmission 
     * and expiration only if the <code>selectorAtBroker</code> property is 
     * set to <code>false</code> (if an exception occurs on a <code>setReconnectTimeout</code> not equal to <code>0</code>).
     * @see #setReconnectInterval
     * @see Connection#setSelectorAtBroker
     * @param minutes Number of minutes to attempt to reconnect to a broker (<code>0</code> means unlimited number of retries).
     */
    public void setReconnectTimeout(int minutes) {
        initEnv();
        env.put(RECONNECT_TIMEOUT, new Integer(minutes));
    }

    /**
     * Number of minutes a client should attempt to reconnect with a broker.
     * Attempts to reconnect occur at fixed intervals of a specified number of seconds,
     * as defined by the <code>setReconnectInterval</code> method. A value of <code>0</code>
     * means that a client will try an indefinite number of times.
     * This timeout only reconnects successfully if it is able to connect directly to the
     * broker on which connections were originally made.
     * <p>
     * When a lost connection is restored, the client reverts to the JMS client 
     * programming model of using local uptime for message transmission and expiration. 
     * The client reverts to using global time for message transmission 
     * and expiration only if the <code>selectorAtBroker</code> property is 
     * set to <code>false</code> (if an exception occurs on a <code>setReconnectTimeout</code> not equal to <code>0</code>).
     * @see Connection#getSelectorAtBroker
     * @see #setReconnectInterval
     * @param minutes Number of minutes to attempt to reconnect to a broker (<code>0</code> means unlimited number of retries).
     */
    public void setReconnectTimeoutInteger(Integer minutes) {
        initEnv();
        env.put(RECONNECT_TIMEOUT, minutes);
    }

    /**
     * Number of minutes a client should attempt to reconnect with a broker.
     * Attempts to reconnect occur at fixed intervals of a specified number of seconds,
     * as defined by the <code>setReconnectInterval</code> method. A value of <code>0</code>
     * means that a client will try an indefinite number of times.
     * This timeout only reconnects successfully if it is able to connect directly to the
     * broker on which connections were originally made.
     * <p>
     * When a lost connection is restored, the client reverts to the JMS client 
     * programming model of using local uptime for message transmission and expiration. 
     * The client reverts to using global time for message transmission 
     * and expiration only if the <code>selectorAtBroker</code> property is 
     * set to <code>false</code> (if an exception occurs on a <code>setReconnectTimeout</code> not equal to <code>0</code>).
     * @see Connection#getSelectorAtBroker
     * @see #setReconnectInterval
     * @return minutes Number of minutes to attempt to reconnect to a broker (<code>0</code> means unlimited number of retries).
     */
    public int getReconnectTimeout() {
        // Assumes an Integer is stored. A null stored through setReconnectTimeoutInteger makes
        // this throw.
        return ((Integer)env.get(RECONNECT_TIMEOUT)).intValue();
    }

    /**
     * Number of minutes a client should attempt to reconnect with a broker.
     * Attempts to reconnect occur at fixed intervals of a specified number of seconds,
     * as defined by the <code>setReconnectInterval</code> method. A value of <code>0</code>
     * means that a client will try an indefinite number of times.
     * This timeout only reconnects successfully if it is able to connect directly to the
     * broker on which connections were originally made.
     * <p>
     * When a lost connection is restored, the client reverts to the JMS client
     * programming model of using local uptime for message transmission and expiration.
     * The client reverts to using global time for message transmission
     * and expiration only if the <code>selectorAtBroker</code> property is
     * set to <code>false</code> (if an exception occurs on a <code>setReconnectTimeout</code> not equal to <code>0</code>).
     * @see Connection#getSelectorAtBroker
     * @see #setReconnectInterval
     * @return minutes Number of minutes to attempt to reconnect to a broker (<code>0</code> means unlimited number of retries).
     */
    public Integer getReconnectTimeoutInteger() {
        return (Integer) env.get(RECONNECT_TIMEOUT);
    }

    /**
     * Number of seconds the client should wait between attempts to reconnect.
     * A value of <code>0</code> is taken to mean that attempts to reconnect should occur as fast
     * as possible. This will force the client to try variations of the broker list, connecting to each
     * broker before it tries to reconnect to any broker a second time. In particular, this
     * timeout reconnects successfully only if it is able to connect directly to the
     * broker that was originally connected.
     * @see #setReconnectTimeout
     * @param seconds Number of seconds to wait between attempts to reconnect (<code>0</code> means as fast as possible).
     */
    public void setReconnectInterval(int seconds) {
        initEnv();
        env.put(RECONNECT_INTERVAL, new Integer(seconds));
    }

    public void setReconnectIntervalInteger(Integer seconds) {
        initEnv();
        env.put(RECONNECT_INTERVAL, seconds);
    }

    /**
     * Number of seconds the client should wait between attempts to reconnect.
     * A value of <code>0</code> is taken to mean that attempts to reconnect should occur as fast
     * as possible.
     * @see #setReconnectTimeout
     * @return seconds Number of seconds to wait between attempts to reconnect (<code>0</code> means as fast as possible).
     */
    public int getReconnectInterval() {
        return ((Integer)env.get(RECONNECT_INTERVAL)).intValue();
    }

    /**
     * Number of seconds the client should wait between attempts to reconnect.
     * A value of <code>0</code> is taken to mean that attempts to reconnect should occur as fast
     * as possible.
     * @see #setReconnectTimeout
     * @return seconds Number of seconds to wait between attempts to reconnect (<code>0</code> means as fast as possible).
     */
    public Integer getReconnectIntervalInteger() {
        return (Integer) env.get(RECONNECT_INTERVAL);
    }

    /**
     * Returns connection URLs, or if there are no URLs, returns the broker URL.
     */
    public String getUrlsOrUrl() {
        // An empty list counts as absent and falls back to the broker URL, which may itself be
        // null.
        String urls = (String)env.get("brokerList");
        if( urls != null && urls.length() > 0 ) {
            return urls;
        } else {
            return getBrokerURL();
        }
    }
    
    /**
     * Sets the class name for loading a login security implementation.
     */
    public void setLoginSPI(String className) {
        // Unlike the other setters this does not call initEnv. It relies on env having been
        // created, which every constructor does.
        env.put("login_spi_classname", className);
    }
    
    /**
     * Gets the class name for loading a login security implementation.
     */
    public String getLoginSPI() {
        return (String)env.get("login_spi_classname");
    }
    
    /**
     * Set the session property that defines if the selector matching is performed on the broker.
     * 
     * This property should be set to <code>false</code> only if the client cannot provide a reasonably
     * accurate universal time clock to the Message Service.
     * <p> 
     * The default value is <code>false</code>
     * <p>
     * Messages may be sent with an expiration value because the Message
     * Service may keep a persistent registry of subscribers for the client
     * even if the client is not connected to the Message Service.
     * <p>
     * When the <code>persistentDelivery</code> session property is not enabled, and
     * the <code>selectorAtBroker</code> property is set to <code>false</code>, the session property
     * syncs reconnection times on the client and broker.
     * @see Connection#getSelectorAtBroker
     * @param flag Set to <code>true</code> to perform selector matching at the broker;
     *        set to <code>false</code> to perform selector matching at the client.
     */
    public void setSelectorAtBroker(Boolean flag) {
        initEnv();
        env.put("selectorAtBroker", flag);
    }

    /**
     * Gets the session property that defines if the selector matching is performed on the broker.
     * The default value is <code>false</code>
     * @see #setSelectorAtBroker
     * @return Set to <code>true</code> to perform selector matching at the broker;
     *         set to <code>false</code> to perform selector matching at the client.
     */
    public Boolean getSelectorAtBroker() {
        // containsKey rather than a null check, because Hashtable cannot hold null values. An
        // absent key means the default of false.
        if( env.containsKey("selectorAtBroker") ) {
            return (Boolean)env.get("selectorAtBroker");
        } else {
            // If broker-level setting not set, we'll want default value
            return Boolean.FALSE;
        }
    }

    /**
     * Enables or disables enforcement of strict ordering of messages sent to durable subscription topics.
     * If enabled, durable subscribers reflect the strict ordering of messages as they were sent from the publishers.  
     * When this option is disabled, ordering is sacrificed for performance if the message exceeds the prefetch buffer.
     * The default is <code>false</code>.
     * @param durableSubscriberMessageOrder Set to <code>true</code> to enforce strict ordering;
     *        set to <code>false</code> to disable strict ordering.
     */
    public void setDurableMessageOrder(Boolean durableSubscriberMessageOrder){
    	initEnv();
    	env.put("durableSubscriberMessageOrder", durableSubscriberMessageOrder);
    }
    
    /**
     * Gets the flag that defines if message ordering is enforced for durable subscribers.
     * The default is <code>false</code>.
     * @return <code>true</code> if message ordering is enforced for durable subscribers.
     */
    public Boolean getDurableMessageOrder(){
    	if(env.containsKey("durableSubscriberMessageOrder")) {
    		return(Boolean)env.get("durableSubscriberMessageOrder");
    	}
    	else{
    		return Boolean.FALSE;
    	}
    		
    }
    
    //// Implementation of javax.naming.Referenceable interface
    /**
     * Retrieve the JNDI <code>Reference</code> for this <code>ConnectionFactory</code>.
     * <p> Called by JNDI <code>Context.bind</code>, <code>Context.rebind</code> method.
     * The reference can be stored in a JNDI system. Used by JMS provider to store 
     * <code>ConnectionFactory</code> objects in a JNDI repository.
     * <p> Note to implementors: The <code>Reference</code> class is used to
     * store state information that is independent of a particular naming
     * system; the class can be translated to a naming-system
     * specific object using JNDI <code>javax.naming.spi.NamingManager.getObjectInstance()</code>.
     * @return The JNDI <code>Reference</code> for this <code>ConnectionFactory</code>.
     * @exception NamingException
     */
    @Override
    public Reference getReference() throws NamingException {
    	// The reference names AdministeredObjectFactory as its factory, which rebuilds this object
    	// from the string addresses added below.
    	Reference ref = new Reference(ConnectionFactory.class.getName(),
    		AdministeredObjectFactory.class.getName(), null);
    	addReferences(ref);
    	return ref;
    }

    /**
     * Every value is written as a string. The object factory has to parse each one back into the
     * type the getters cast to.
     */
    protected void addReferences(Reference ref) {
        if( env != null ) {
            if( env.get(ENABLE_LOCAL_STORE) != null ) {
                // String.valueOf on the unboxed getter turns a Boolean into "true" or "false".
                ref.add(new StringRefAddr(ENABLE_LOCAL_STORE, String.valueOf(isEnableLocalStore())));
            }
            if( env.get(LOCAL_STORE_DIRECTORY) != null ) {
                ref.add(new StringRefAddr(LOCAL_STORE_DIRECTORY, getLocalStoreDirectory()));
            }
            if( env.get(LOCAL_STORE_SIZE) != null ) {
                ref.add(new StringRefAddr(LOCAL_STORE_SIZE, String.valueOf(getLocalStoreSize())));
            }
            if( env.get(RECONNECT_TIMEOUT) != null ) {
                ref.add(new StringRefAddr(RECONNECT_TIMEOUT, String.valueOf(getReconnectTimeout())));
            }
            if( env.get(RECONNECT_INTERVAL) != null ) {
                ref.add(new StringRefAddr(RECONNECT_INTERVAL, String.valueOf(getReconnectInterval())));
            }
            if( env.get(FAULT_TOLERANT) != null ) {
                ref.add(new StringRefAddr(FAULT_TOLERANT, String.valueOf(getFaultTolerant())));
            }
            if( env.get(FAULT_TOLERANT_RECONNECT_TIMEOUT) != null ) {
                ref.add(new StringRefAddr(FAULT_TOLERANT_RECONNECT_TIMEOUT, String.valueOf(getFaultTolerantReconnectTimeout())));
            }
            if( env.get(INITIAL_CONNECT_TIMEOUT) != null ) {
                ref.add(new StringRefAddr(INITIAL_CONNECT_TIMEOUT, String.valueOf(getInitialConnectTimeout())));
            }
            if( env.get(CLIENT_TRANSACTION_BUFFER_SIZE) != null ) {
                ref.add(new StringRefAddr(CLIENT_TRANSACTION_BUFFER_SIZE, String.valueOf(getClientTransactionBufferSize())));
            }
            if( env.get(FLOW_TO_DISK) != null ) {
                ref.add(new StringRefAddr(FLOW_TO_DISK, String.valueOf(getFlowToDisk())));
            }   
            if( env.get(SOCKET_CONNECT_TIMEOUT) != null ) {
                ref.add(new StringRefAddr(SOCKET_CONNECT_TIMEOUT, String.valueOf(getSocketConnectTimeout())));
            }
            if( env.get("MULTI_TOPIC_SPLIT_DELIVERY") != null ) {
                // toString() here throws if the getter returns null. getSplitMultiTopicDelivery
                // never does, because it replaces null with false.
                ref.add(new StringRefAddr("MULTI_TOPIC_SPLIT_DELIVERY", getSplitMultiTopicDelivery().toString()));
            }
            if( env.get("QOP_CACHE_SIZE") != null ) {
                ref.add(new StringRefAddr("QOP_CACHE_SIZE", getQopCacheSize().toString()));
            }
            if( env.get(LOCAL_STORE_WAIT_TIME) != null ) {
                ref.add(new StringRefAddr(LOCAL_STORE_WAIT_TIME, String.valueOf(getLocalStoreWaitTime())));
            }
            // An empty login SPI class name is treated as unset and left out of the reference.
            String loginSPI = (String)env.get("login_spi_classname");
            if( loginSPI != null && loginSPI.length() > 0 ) {
                ref.add(new StringRefAddr("login_spi_classname", loginSPI));
            }
            
            if( env.get("defaultTxnBatchSize") != null) {
                ref.add(new StringRefAddr("defaultTxnBatchSize", 
                    String.valueOf(getDefaultTxnBatchSize())));
            }            
            
            if( env.get("MAX_DELIVERY_COUNT") != null) {
                ref.add(new StringRefAddr("MAX_DELIVERY_COUNT", 
                    String.valueOf(getMaxDeliveryCount())));
            }                    
		if( env.get(LG_ENABLED) != null ) {
			ref.add(new StringRefAddr(LG_ENABLED, String.valueOf(getEnableActionalInstrumentation()))); 
		}            
		 if( env.get(LG_DOWN_STREAM_NODE_TYPE) != null ) {
	            ref.add(new StringRefAddr(LG_DOWN_STREAM_NODE_TYPE, String.valueOf(getLGDownStreamNodeType())));
	        }            		
		if( env.get(ENABLE_COMPRESSION) != null ) {
			ref.add(new StringRefAddr(ENABLE_COMPRESSION, String.valueOf(getEnableCompression()))); 
		}
		if( env.get(COMPRESSION_FACTORY) != null ) {
			ref.add(new StringRefAddr(COMPRESSION_FACTORY, getCompressionFactory())); 
		}		
		if( env.get(MINIMIZE_SUBSCRIBER_TRAFFIC) != null ) {
			ref.add(new StringRefAddr(MINIMIZE_SUBSCRIBER_TRAFFIC, String.valueOf(getMinimizeSubscriberTraffic()))); 
		}
		if( env.get(SEND_TIMEOUT) != null ) {
			ref.add(new StringRefAddr(SEND_TIMEOUT, String.valueOf(getSendTimeout()))); 
		}
        }

        // connection factory properties
        ref.add(new StringRefAddr("brokerURL", brokerURL));
        if( connectID != null ) {
            // An empty connect ID is written as the two-character text "\"\"" so it stays distinct
            // from an absent one. A null ID is not written at all.
            if( connectID.length() == 0  ) {
                ref.add(new StringRefAddr("connectID", "\"\""));
            } else {
                ref.add(new StringRefAddr("connectID", connectID));
            }
        }
        // User name and password are written as they are, which includes the password text in the
        // stored reference.
        ref.add(new StringRefAddr("defaultUserName", defaultUserName));
        ref.add(new StringRefAddr("defaultPassword", defaultPassword));
        if( clientID != null ) {
            if( clientID.length() == 0  ) {
                // Same encoding as connectID: an empty client ID becomes "\"\"".
                ref.add(new StringRefAddr("clientID", "\"\""));
            } else {
                ref.add(new StringRefAddr("clientID", clientID));
            }
        }
        
        // A fixed version tag for whatever reads the reference back.
        ref.add(new StringRefAddr("versionID", "14.0"));
        

        if (env != null) {
	        if( env.get("brokerList") != null ) {
	            // Multiple Brokers
	            ref.add(new StringRefAddr("brokerList", (String)env.get("brokerList")));
	        }
	        if( env.get("randomizeBrokers") != null ) {
	            ref.add(new StringRefAddr("randomizeBrokers", (String)env.get("randomizeBrokers")));
	        }
	        if( env.get("loadBalancing") != null ) {
	            ref.add(new StringRefAddr("loadBalancing", (String)env.get("loadBalancing")));
	        }
	        if( env.get("clientData") != null ) {
	            ref.add(new StringRefAddr("clientData", (String)env.get("clientData")));
	        }
	        if( env.get("persistentDelivery") != null ) {
	            ref.add(new StringRefAddr("persistentDelivery", (String)env.get("persistentDelivery")));
	        }
	        if( env.get("monitorInterval") != null ) {
	            ref.add(new StringRefAddr("monitorInterval", (String)env.get("monitorInterval")));
	        }
	        if( env.get(PING_INTERVAL) != null ) {
	            ref.add(new StringRefAddr(PING_INTERVAL, (String)env.get(PING_INTERVAL)));
	        }
	        if( env.get("prefetchCount") != null ) {
	                ref.add(new StringRefAddr("prefetchCount", (String)env.get("prefetchCount")));
	        }
	        if( env.get("prefetchThreshold") != null ) {
	                ref.add(new StringRefAddr("prefetchThreshold", (String)env.get("prefetchThreshold")));
	        }            
	        if( env.get("selectorAtBroker") != null ) {
	            // selectorAtBroker and durableSubscriberMessageOrder are kept as Boolean and
	            // converted here, unlike the string-valued entries above.
	            ref.add(new StringRefAddr("selectorAtBroker", ((Boolean)env.get("selectorAtBroker")).toString()));
	        }
	        if( env.get("durableSubscriberMessageOrder") != null ) {
	            ref.add(new StringRefAddr("durableSubscriberMessageOrder", ((Boolean)env.get("durableSubscriberMessageOrder")).toString()));
	        }
	        if( env.get("RESOLVED_BROKER_LIST") != null ) {
	            ref.add(new StringRefAddr("RESOLVED_BROKER_LIST", (String)env.get("RESOLVED_BROKER_LIST")));
	        }	        
        }
        // Added without a presence check. The getters fall back to the class defaults, so these
        // three entries are always present.
        ref.add(new StringRefAddr("ASYNCHRONOUS_DELIVERY_MODE", getAsynchronousDeliveryMode().toString()));
        ref.add(new StringRefAddr("DELIVERY_CLOSE_TIMEOUT", getDeliveryCloseTimeout().toString()));
        ref.add(new StringRefAddr("DELIVERY_DOUBT_WINDOW", getDeliveryDoubtWindow().toString()));
    }

    /**
     * Package-level hook that swaps in a new table, fills its missing defaults and adds brokerList
     * from brokerURL only if the table lacks one. RESOLVED_BROKER_LIST is not set here.
     */
    void setEnv(Hashtable factoryEnv) {
        env = factoryEnv;
        this.setDefaultProperties();
        if( brokerURL != null && !env.containsKey("brokerList") ) {
            env.put("brokerList", brokerURL);
        }
    }
    
    private void readObject(ObjectInputStream stream) 
        throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // Rebuilds brokerList from brokerURL if the stream held no table or a table without a
        // list.
        if( brokerURL != null && (env == null || !env.containsKey("brokerList")) ) {
            setConnectionURLs(brokerURL);
        }
        // Runs after the list is restored so that any keys missing from the stored table get their
        // defaults.
        this.setDefaultProperties();
    }

    private void writeObject(ObjectOutputStream stream)
        throws IOException {
        // Nothing beyond the default form is written, and readObject relies on that.
        stream.defaultWriteObject();
    }



    /**
     * @param seconds   Heartbeat interval for the idle socket.
     */
    public void setPingInterval(long seconds) {
        setPingIntervalLong(new Long(seconds));
    }

    public long getPingInterval() {
        return getPingIntervalLong().longValue();
    }
    public void setPingIntervalLong(Long seconds) {
        initEnv();
        // Stored as text, so getPingIntervalLong parses it with trim(). A null argument throws
        // NullPointerException here.
        env.put(PING_INTERVAL, seconds.toString());
    }
    public Long getPingIntervalLong() {
        // 60 seconds is used when there is no table or no entry. It is the same value
        // setDefaultProperties stores.
        if( env == null ) return new Long(60L);
        String interval = (String)env.get(PING_INTERVAL);
        // A non-numeric stored value makes Long.valueOf throw NumberFormatException.
        return (interval == null ? 
            new Long(60L) : Long.valueOf(interval.trim()));
    }

    /**
     * Sets the time interval, in seconds, between verifications of monitored topics.
     * If this value is set, it will override the value of the SessionMonitorInterval property 
     * in the broker configuration properties file (broker.properties file). 
     * <p>
     * A negative value is typically reserved for internal use by the Message Service
     * component and should normally not be used by clients.
     * @see Constants#MONITOR_INTERVAL_USE_BROKER_SETTING
     * @param seconds   Monitor interval in seconds.
     */
    public void setMonitorInterval(Integer seconds) {
        // The only negative value allowed is the sentinel that defers to the broker's setting. Any
        // other negative value is rejected before env is touched.
        if( seconds.intValue() < 0 && !seconds.equals(Constants.MONITOR_INTERVAL_USE_BROKER_SETTING) ) {
            throw new IllegalArgumentException(prAccessor.getString("INVALID_INTERVAL"));
        }
        initEnv();
        // Stored as a String. The getter parses it back with Integer.valueOf.
        env.put("monitorInterval", seconds.toString());
    }
    
    /**
     * Returns the monitor interval, in seconds.
     * Note that <code>Constants.MONITOR_INTERVAL_USE_BROKER_SETTING</code> is the default value.
     * @see Constants#MONITOR_INTERVAL_USE_BROKER_SETTING
     * @see #setMonitorInterval
     * @return The monitor interval in seconds.
     */
    public Integer getMonitorInterval() {
        if( env == null ) {
            return Constants.MONITOR_INTERVAL_USE_BROKER_SETTING;
        }
        String interval = (String)env.get("monitorInterval");
        // With no value set, the broker-setting sentinel is returned rather than a number of
        // seconds.
        return (interval == null ?
               Constants.MONITOR_INTERVAL_USE_BROKER_SETTING : Integer.valueOf(interval.trim()));
    }

    /**
     * Determines whether a fault tolerant connection will be used.  The default is
     * <code>false</code>.
     * <p>
     * When <code>faultTolerant</code> is <code>true</code>, the client can only connect to
     * JMS broker primary nodes.
     * <p>
     * When <code>faultTolerant</code> is <code>false</code>, the client can connect to JMS broker backup nodes
     * as well as primary nodes.
     * <p>
     * The Enterprise broker must be in a Fault Tolerant Setup to use a fault tolerant connection
     * factory.
     * <p>
     * Creating a <code>faultTolerant</code> connection instructs the client to listen for messages from
     * the Enterprise broker that tell it if the broker is a primary or backup node, and which
     * brokers in the configuration are primary and backup nodes.
     * @param faultTolerant Set to <code>true</code> to create a fault tolerant connection.
     */
    public void setFaultTolerant(Boolean faultTolerant) {
        initEnv();
        env.put(FAULT_TOLERANT, faultTolerant);
    }
    
    /**
     * Gets the status of whether a fault tolerant connection will be used.
     * @see #setFaultTolerant
     * @return <code>true</code> if the <code>faultTolerant</code> property is set.
     */
    public Boolean getFaultTolerant() {
        return (Boolean)env.get(FAULT_TOLERANT);
    }

    /**
     * Sets the time period, in seconds, in which a client tries
     * to connect to backup (or primary) brokers in a fault tolerant setup.
     * @param seconds The period of time, in seconds, in which the client attempts to connect to a backup/primary broker.
     * The minimum value is <code>0</code>.
     * The default value is <code>60</code>.
     */
    public void setFaultTolerantReconnectTimeout(Integer seconds) {
        initEnv();
        env.put(FAULT_TOLERANT_RECONNECT_TIMEOUT, seconds);
    }

    /**
     * Gets the timeout period, in seconds, in which the client attempts to
     * connect to backup (or primary) brokers in a fault tolerant setup.
     * @return The period of time, in seconds, in which the client attempts to
     * connect to a backup/primary broker.
     */
    public Integer getFaultTolerantReconnectTimeout() {
        return (Integer)env.get(FAULT_TOLERANT_RECONNECT_TIMEOUT);
    }

    /**
     * For both primary and backup broker creation-time connections,
     * the amount of time, in milliseconds, that the client waits for a connection to the broker
     * before it gives up.
     * <p>
     * Any value less than <code>0</code> indicates to wait for no time.  Any value equal to <code>0</code>
     * indicates to wait indefinitely.
     * <p>
     * The default value is <code>-1</code>.
     * @param seconds Wait time in milliseconds.
     */
    public void setInitialConnectTimeout(Integer seconds) {
        initEnv();
        env.put(INITIAL_CONNECT_TIMEOUT, seconds);
    }

    /**
     * Gets the time the client will wait for a connection to a broker at creation time.
     * @return The time (in milliseconds) 
     */
    public Integer getInitialConnectTimeout() {
        return (Integer)env.get(INITIAL_CONNECT_TIMEOUT);
    }

    /**
     * Sets the amount of data in kilobytes all Sessions from a Connection may transfer to the broker.
     * 
     * This value can be overwritten by a per-Session setting.
     * The default value is <code>0</code> (unlimited buffer).
     * @param size  size limit in kilobytes.
     */
    public void setClientTransactionBufferSize(Long size) {
        initEnv();
        env.put(CLIENT_TRANSACTION_BUFFER_SIZE, size);
    }

    /**
     * Gets the amount of data in kilobytes all Sessions from a Connection may transfer to the broker.
     * @return The size limit in kilobytes.
     */
    public Long getClientTransactionBufferSize() {
        return (Long)env.get(CLIENT_TRANSACTION_BUFFER_SIZE);
    }

    /**
     * Sets the level of flow-to-disk protection for the client.
     * <p>
     * Flow-to-disk protection enables broker-level protection for the client. If a broker begins flowing messages to disk 
     * because a destination is overloaded, client performance is protected if the broker is set to flow-to-disk.
     * This will include slow consumers. By stopping delivery, the network is not saturated.
     * <p>
     * The default is <code>0</code> (no protection).
     * <p>
     * Available values are:
     * <ul><li><code>1</code> - Stop-by-Destination. Stops delivery to the client of any and all messages destined for a destination that has flowed to disk. Messages to other destinations are not affected.</li>
     * <li><code>2</code> - Stop-by-Client. Stops all message delivery to the client if any of 
     * the destinations to which the client has a subscriber have flowed to disk. </li>
     * <li><code>0</code> - No protection. Message delivery occurs even if the destinations to which the client has a subscriber
     * have flowed to disk.</li>
     * </ul>
     * <p>
     * Values outside this range are ignored.
     * <p>
     * This feature is available in Enterprise Broker only.
     * @param flag   Flow-to-disk level.
     */
    public void setFlowToDisk(Integer flag) {
        // Values outside 0..2 are dropped silently and the previous setting stays. No exception is
        // thrown.
        if( flag.intValue() > 2 || flag.intValue() < 0  ) {
            return;
        }
        initEnv();
        env.put(FLOW_TO_DISK, flag);
    }

    /**
     * Gets the level of flow-to-disk protection for the client.
     * 
     * <p>The default is <code>0</code> (no protection).
     *
     * @return  flags
     * @see #setFlowToDisk
     */
    public Integer getFlowToDisk() {
        // Falls back to 0 if the key is missing, although setDefaultProperties normally stores 0
        // already.
        if( env.containsKey(FLOW_TO_DISK) ) {
            return (Integer) env.get(FLOW_TO_DISK);
        } else {
            return new Integer(0);
        }
    }    
    
    /**
     * Sets the "connect" timeout setting for the Java Socket.
     *
     * @param milliseconds  timeout in milliseconds
     * @see java.net.Socket#connect(java.net.InetAddress, int)
     */
    public void setSocketConnectTimeout(Integer milliseconds) {
        initEnv();
        env.put(SOCKET_CONNECT_TIMEOUT, milliseconds);
    }    
    /**
     * Gets the "connect" timeout setting for the Java Socket.
     *
     * @return  milliseconds
     * @see java.net.Socket#connect(java.net.InetAddress, int)
     */
    public Integer getSocketConnectTimeout() {
        // Missing or removed entries give the 10000 ms default, so this getter never returns null.
        Integer timeout =(Integer) env.get(SOCKET_CONNECT_TIMEOUT);
        if(timeout == null){
            timeout =  new Integer(10000);
        }
        return timeout;
    }
    
    
    /**
     * Returns the environment table where all properties of this connection factory are stored.
     * @return the property table
     */

    protected Hashtable getEnv() {
        return env;
    }

    /**
     * Gets the broker URL string defined for the factory.
     * @deprecated Use the connection URLs instead via
     * <code>getConnectionURLs()</code>.
     * @return The URL string.
     * @see #getConnectionURLs
     */
    @Deprecated
    public String getBrokerURL() {
        return brokerURL;
    }
    
    /**
     * Specifies the broker URL string (the broker list) for
     * the <code>ConnectionFactory</code> object. The connection URLs are specified as a comma-separated list of one
     * or more brokers to try for connections. Each broker in the list is specified with a connection
     * type, host name, and port number.  It may also be specified as
     * "connectionType://*" if multiple Sonic brokers are
     * running on that host. For example:
     * <ul>
     * <li>tcp://localhost:2506</li>
     * <li>https://localhost:2507</li>
     * <li>tcp://*</li>
     * </ul>
     * A valid broker list example is:
     * <pre>
     * tcp://localhost:2506,http://localhost:2507
     * </pre>
     * @deprecated Please use setConnectionURLs()
     * @param brokerURL The URL string for the broker.
     * @see #setConnectionURLs
     */
    @Deprecated
    public void setBrokerURL(String brokerURL) {
        // The field changes even for null, but the table is updated only for a non-null URL. A
        // null here leaves the old brokerList in place.
        this.brokerURL = brokerURL;
        if( this.brokerURL != null ) {
            initEnv();
            env.put("brokerList", this.brokerURL);
            env.put("RESOLVED_BROKER_LIST", this.brokerURL.startsWith("sonicrn:///") ? "" : this.brokerURL);
        }
    }
    
    /**
     * Gets the connection ID defined for the factory.
     * <p> The connection ID is used to keep track of a connection
     * through out its life. The connection ID is included in certain JMS
     * exceptions that are related to a Connection object. It is also
     * used in log messages for requests related to a specific connection.
     * It is used by the broker to define the connection. It can be
     * be used as a selector to collect messages for a specific connection.
     * @return The connection ID for the factory.
     */
    public String getConnectID() {
        return connectID;
    }

    /**
     * Sets the connection ID for the factory.
     * <p> The connection ID is used to keep track of a connection
     * through out its life. It is by the broker for a Connection object.
     * @param connectID The ID to use for the factory.
     */
    public void setConnectID(String connectID) {
        this.connectID = connectID;
    }
    
    /**
     * Gets the usernamed defined for the ConnectionFactory.
     * @return The user name used for the factory.
     */
    public String getDefaultUser() {
        return defaultUserName;
    }

    /**
     * Specifies the username for the <code>ConnectionFactory</code> object.
     */
    public void setDefaultUser(String username) {
        // No null-to-empty mapping here, unlike the constructors. A null set here is passed on to
        // createConnection().
        defaultUserName = username;
    }

    /**
     * Returns the user password used in the <code>ConnectionFactory</code>
     * object.
     */
    public String getDefaultPassword() {
        return defaultPassword;
    }
    
    /**
     * Specifies the user password for the <code>ConnectionFactory</code> object.
     */
    public void setDefaultPassword(String password) {
        defaultPassword = password;
    }
    
    @Deprecated
    public String getBrokerHostName() {
        return brokerHostName;
    }

    @Deprecated
    public void setBrokerHostName(String brokerHostName) {
        // These deprecated setters change only the stored fields. They do not rebuild brokerURL or
        // brokerList, so connections keep using the list.
        this.brokerHostName = brokerHostName;
    }

    @Deprecated
    public String getBrokerProtocol() {
        return brokerProtocol;
    }
    @Deprecated
    public void setBrokerProtocol(String brokerProtocol) {
        this.brokerProtocol = brokerProtocol;
    }

    @Deprecated
    public int getBrokerPort() {
        return brokerPort;
    }

    @Deprecated
    public void setBrokerPort(int brokerPort) {
        this.brokerPort = brokerPort;
    }

    // Applet support
    
    /**
     * Sets the applet the factory will use for creating connections.
     *
     * @param applet The applet to use for creating connections.
     */
    public void setApplet(Applet applet) {
        this.applet = applet;
    }
    
    /**
     * Retrieves the applet the factory will use for creating connections.
     *
     * @return The applet to use with the connections.
     */
    public Applet getApplet() {
        return applet;
    }
    
    /**
     * Gets the default <code>clientID</code> value that is used by Connection objects
     * created through this <code>ConnectionFactory</code> object.
     * @return The client ID for the <code>ConnectionFactory</code> object.
     */
    public String getClientID() {
        return clientID;
    }

    /**
     * Sets the default <code>clientID</code> value that is used by Connection objects
     * created through this <code>ConnectionFactory</code> object.
     * @param clientID The client ID for the <code>ConnectionFactory</code> object.
     * @throws JMSException If the specified string contains one of the characters
     *         <code>#</code>, <code>*</code>, <code>$</code> or <code>.</code>.
     */
    public final void setClientID(String clientID) throws JMSException {
        // Rejects '#', '*', '$' and '.' anywhere in the ID. A null ID throws NullPointerException
        // from indexOf before the check.
        if (clientID.indexOf("#") != -1 || clientID.indexOf("*") != -1 || clientID.indexOf("$") != -1 || clientID.indexOf(".") != -1) {
            throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID")+clientID);
        }
        this.clientID = clientID;
    }
    
    /**
     * Enables/disables load balancing for a connection with multiple hosts.
     * If enabled, the host to which the client connects is randomly chosen from the broker list. 
     * <p>
     * If disabled, the client tries to connect to available hosts in the sequence in which 
     * they are presented in the broker list.
     * <p>
     * By default, this property is disabled (<code>false</code>).
     * <p>
     * If the reconnect fails, the client will attempt to connect again to the remaining host(s). 
     * The Message Service attempts to reconnect in round-robin fashion until the 
     * <code>setReconnectTimeout</code> time lapses.
     * @see #setReconnectTimeout
     * @see Connection#getLoadBalancing
     * @param loadBalancing Set to <code>true</code> to enable load balancing; set to 
     * <code>false</code> to disable load balancing (default).
     */
    public void setLoadBalancing(boolean loadBalancing) {
        initEnv();
        // Stored as the string "true" or "false". The getters parse it with Boolean.valueOf, which
        // reads any other text as false.
        env.put("loadBalancing", new Boolean(loadBalancing).toString());
    }
    
    /**
     * Enables/disables load balancing for a connection with multiple hosts.
     * <p> 
     * If enabled, the host to which the client connects is randomly chosen from the broker list. 
     * If disabled, the client will try to connect to available hosts in the sequence in which they 
     * are presented in the broker list.
     * <p> 
     * By default, this property is disabled.
     * <p> 
     * If the reconnect fails, the client will attempt to connect again to the remaining host(s). 
     * The Message Service attempts to reconnect in round-robin fashion until the 
     * <code>setReconnectTimeout</code> time lapses.
     * @see #setLoadBalancing
     * @see #setReconnectTimeout
     * @param loadBalancing Set to <code>true</code> to enable load balancing; 
     * set to <code>false</code> to disable load balancing (default).
     */
    public void setLoadBalancingBoolean(Boolean loadBalancing) {
        initEnv();
        env.put("loadBalancing", loadBalancing.toString());
    }
    
    /**
     * Gets a value indicating whether load balancing is enabled.
     * @see #setLoadBalancing
     * @return <code>true</code> if load balancing is enabled.
     */
    public boolean getLoadBalancing() {
        if( env == null ) return false;
        String loadBalancing = (String)env.get("loadBalancing");
        return (loadBalancing != null ? Boolean.valueOf(loadBalancing.trim()).booleanValue() : false);
    }

    /**
     * Gets a value indicating if load balancing is enabled.
     * @see #setLoadBalancingBoolean
     * @return <code>true</code> if load balancing is enabled.
     */
    public Boolean getLoadBalancingBoolean() {
        if( env == null ) return Boolean.FALSE;
        String loadBalancing = (String)env.get("loadBalancing");
        return (loadBalancing != null ? Boolean.valueOf(loadBalancing.trim()) : Boolean.FALSE);
    }

    /**
     * Sets the client data used for load balancing. A <code>null</code> or blank value
     * removes any previously set client data.
     * @param clientData The client data.
     */
    public void setLoadBalancingClientData(String clientData) {
        initEnv();
    	// A blank value, including whitespace only, removes the entry, because Hashtable cannot
    	// hold null.
    	if( clientData == null || clientData.trim().length() == 0 ) {
    		env.remove("clientData");
    	} else {
    		env.put("clientData", clientData);
    	}
    }
    
    /**
     * Gets the client data used for load balancing.
     * @see #setLoadBalancingClientData
     * @return The client data, or <code>null</code> if none is set.
     */
    public String getLoadBalancingClientData() {
        if( env == null ) return null;
    	return (String)env.get("clientData");
    }
    
    /**
     * Sets the comma-separated list of the broker URLs (the broker list) for
     * the <code>ConnectionFactory</code> object. The connection URLs are specified as a comma-separated list of one
     * or more brokers to try for connections. Each broker in the list is specified with a connection
     * type, host name, and port number. For example:
     * <ul>
     * <li>tcp://localhost:2506</li>
     * <li>https://localhost:2507</li>
     * </ul>
     * A valid broker list value is:
     * <pre>
     * tcp://localhost:2506,http://localhost:2507
     * </pre>
     * @param brokerList The list of URLs for the brokers.
     */
    public void setConnectionURLs(String brokerList) {
        initEnv();
        this.env.put("brokerList", brokerList);
        env.put("RESOLVED_BROKER_LIST", brokerList.startsWith("sonicrn:///") ? "" : brokerList);
    }
    
    /**
     * Gets the list of broker URLs defined for the factory.
     * @return The URL string.
     * @see #setConnectionURLs
     */
    public String getConnectionURLs() {
        if( env == null ) return null;
        return (String)env.get("brokerList");
    }

    /**
     * Sets a value indicating whether to load balance connections over multiple
     * brokers sequentially (in round-robin fashion).
     *
     * @param sequential Set to <code>true</code> to enable sequential loading; set to
     *        <code>false</code> to enable random loading. The default is sequential loading.
     * @see #setLoadBalancing
     */
    public void setSequential(boolean sequential) {
        initEnv();
        // Sequential is stored inverted as "randomizeBrokers", so setSequential(true) stores
        // "false".
        env.put("randomizeBrokers", new Boolean(!sequential).toString());
    }

    /**
     * Sets a value indicating whether to load balance connections over multiple
     * brokers sequentially (in round-robin fashion).
     *
     * @param sequential Set to <code>true</code> to enable sequential loading; set to
     *        <code>false</code> to enable random loading. The default is sequential loading.
     * @see #setLoadBalancingBoolean
     */
    public void setSequentialBoolean(Boolean sequential) {
        initEnv();
        env.put("randomizeBrokers", new Boolean(!sequential.booleanValue()).toString());
    }

    /**
     * Returns a boolean value determining if the connection is load balanced over multiple
     * brokers sequentially (in round-robin fashion). The default value
     * from this method is <code>true</code>.
     *
     * @return <code>true</code> if sequential loading is enabled; otherwise
     *         <code>false</code>.
     * @see #setLoadBalancing
     */
    public boolean getSequential() {
        if( env == null ) return true;
        String randomize = (String)env.get("randomizeBrokers");
        // No entry means sequential. Only a stored "true" (case-insensitive) makes this return
        // false.
        return (randomize == null || !Boolean.valueOf(randomize.trim()).booleanValue());
    }

    /**
     * Returns a boolean value determining if the connection is load balanced over multiple
     * brokers sequentially (in round-robin fashion). The default value
     * from this method is <code>true</code>.
     *
     * @return <code>true</code> if sequential loading is enabled; otherwise
     *         <code>false</code>.
     * @see #setLoadBalancingBoolean
     */
    public Boolean getSequentialBoolean() {
        if( env == null ) return Boolean.TRUE;
        String randomize = (String)env.get("randomizeBrokers");
        return new Boolean(randomize == null || !Boolean.valueOf(randomize.trim()).booleanValue());
    }

    
    /**
     * Sets a value indicating whether messages sent or received through
     * the connection should be delivered persistently (logged to the 
     * message persistence store to guarantee delivery).
     * @param persistentDelivery Set to <code>true</code> to enable persistent delivery for
     *        messages.
     * @see Message#setJMSDeliveryMode
     */
  
    public void setPersistentDelivery(boolean persistentDelivery) {
        initEnv();
        env.put("persistentDelivery", new Boolean(persistentDelivery).toString());
    }

    /**
     * Sets a value indicating whether messages sent or received through
     * the connection should be delivered persistently (logged to the 
     * message persistence store to guarantee delivery).
     * @param persistentDelivery Set to <code>true</code> to enable persistent delivery for
     *        messages.
     * @see Message#setJMSDeliveryMode
     */
    public void setPersistentDeliveryBoolean(Boolean persistentDelivery) {
        initEnv();
        env.put("persistentDelivery", persistentDelivery.toString());
    }
    
    /**
     * Gets a value indicating whether messages are being delivered persistently.
     * @see #setPersistentDelivery
     * @return <code>true</code> if messages are being delivered persistently; 
     * otherwise <code>false</code>.
     */
    public boolean getPersistentDelivery() {
        if( env == null ) return false;
        String persistentDelivery = (String)env.get("persistentDelivery");
        return (persistentDelivery != null ? Boolean.valueOf(persistentDelivery.trim()).booleanValue() : false);
    }

    /**
     * Gets a value indicating whether messages are being delivered persistently.
     * @see #setPersistentDeliveryBoolean
     * @return <code>true</code> if messages are being delivered persistently; 
     * otherwise <code>false</code>.
     */
    public Boolean getPersistentDeliveryBoolean() {
        if( env == null ) return Boolean.FALSE;
        String persistentDelivery = (String)env.get("persistentDelivery");
        return (persistentDelivery != null ? Boolean.valueOf(persistentDelivery.trim()) : Boolean.FALSE);
    }

    /**
     * Specifies the number of messages destined for each consumer on the connection that the 
     * broker can send at a time (prefetch buffer for connection consumption). The buffer holds
     * any messages for destinations that are currently disabled. Speed up the throughput by
     * setting the number to greater than the default, which is <code>-1</code>.
     * Setting the number to <code>1</code> means that only one message is sent at a time.
     * This sets the buffering for the non-durable subscriber case. If the subscription is
     * durable and the message order is enforced, the closest power of two that is greater than
     * <code>count</code> is used for the buffer size. There is no prefetch for Queue messages.
     * <p>
     * Valid values are:
     * <ul>
     * <li><code>-1</code> The JMS server uses the broker-side default value. </li>
     * <li><code>0</code> No messages are sent to the client. </li>
     * <li><code>1</code> A single message is sent to the client. </li>
     * <li><code>N</code> A specified number of messages up to <code>Integer.MAX_VALUE</code>
     * are sent to the client. </li>
     * </ul>
     * @see #getPrefetchCount
     * @param count The number of messages to prefetch.
     */
    public void setPrefetchCount(int count) {
        setPrefetchCountInteger(new Integer(count));
    }

    /**
     * Gets the number of messages destined on each connection that the broker can send at a time.
     * @see #setPrefetchCount
     * @return The calculated buffer size for prefetching.
     */
    public int getPrefetchCount() {
        return getPrefetchCountInteger().intValue();
    }

    /**
     * Specifies the number of messages destined for each consumer on the connection that the 
     * broker can send at a time (prefetch buffer for connection consumption). The buffer holds
     * any messages for destinations that are currently disabled. Speed up the throughput by
     * setting the number to greater than the default, which is <code>-1</code>.
     * Setting the number to <code>1</code> means only one message is sent at a time.
     * This sets the buffering for the non-durable subscriber case. If the subscription is 
     * durable and the message order is enforced, the closest power of two that is greater than 
     * <code>count</code> is used for the buffer size. There is no prefetch for Queue messages.
     * <p>
     * Valid values are:
     * <ul>
     * <li><code>-1</code> The JMS server uses the broker-side default value. </li>
     * <li><code>0</code> No messages are sent to the client. </li>
     * <li><code>1</code> A single message is sent to the client. </li>
     * <li><code>N</code> A specified number of messages up to <code>Integer.MAX_VALUE</code>
     * are sent to the client. </li>
     * </ul>
     * @see #getPrefetchCountInteger
     * @param count The number of messages to prefetch.
     */
    public void setPrefetchCountInteger(Integer count) {
        initEnv();
        // Stored as a String. The getter trims and parses it, and -1 means the broker-side default
        // when unset.
        env.put("prefetchCount", count.toString());
    }

    /**
     * Gets the number of messages destined on each connection that the broker can send at a time.
     * @see #setPrefetchCountInteger
     * @return The calculated buffer size for prefetching.
     */
    public Integer getPrefetchCountInteger() {
        if( env == null ) return new Integer(-1);
        String val = (String)env.get("prefetchCount");
        return (val == null ? new Integer(-1) : Integer.valueOf(val.trim()));
    }

    /**
     * Specifies the consumer message count at which the broker restocks the
     * prefetch buffer of the connection. Valid values are:
     * <ul>
     * <li><code>0</code> Once the prefetch buffer is empty, send up to the maximum specified number of prefetched messages from each destination. </li>
     * <li><code>1</code> Always keep the prefetch buffer full and send one message for each message consumed. </li>
     * <li><code>N</code> Once number of messages in the buffer for a selected destination are consumed, send up to the maximum allowed from that destination. </li>
     * <li><code>-1</code> The JMS server uses the broker-side configured value. </li>
     * </ul>
     * <b>Note:</b> For XA connection factories, only the value <code>0</code> is valid.
     * The value <code>1</code> is not valid, because cleanup cannot occur if a message arrives too
     * late for a consumer to process it.
     * @see #getPrefetchThreshold
     * @param val The prefetch threshold value.
     */
    public void setPrefetchThreshold(int val) {
        setPrefetchThresholdInteger(new Integer(val));
    }

    /**
     * Returns the consumer message count at which the broker restocks the
     * prefetch buffer of the connection.
     * @see #setPrefetchThreshold
     * @return The prefetch threshold value.
     */
    public int getPrefetchThreshold() {
        return getPrefetchThresholdInteger().intValue();
    }

    /**
     * Specifies the consumer message count at which the broker restocks the
     * prefetch buffer of the connection. Valid values are:
     * <ul>
     * <li><code>0</code> Once the prefetch buffer is empty, send up to the maximum specified number of prefetched messages from each destination. </li>
     * <li><code>1</code> Always keep the prefetch buffer full and send one message for each message consumed. </li>
     * <li><code>N</code> Once number of messages in the buffer for a selected destination are consumed, send up to the maximum allowed from that destination. </li>
     * <li><code>-1</code> The JMS server uses the broker-side configured value. </li>
     * </ul>
     * <b>Note:</b> For XA connection factories, only the value <code>0</code> is valid.
     * The value <code>1</code> is not valid, because cleanup cannot occur if a message arrives too
     * late for a consumer to process it.
     * @see #getPrefetchThresholdInteger
     * @param val The prefetch threshold value.
     */
    public void setPrefetchThresholdInteger(Integer val) {
        initEnv();
        env.put("prefetchThreshold", val.toString());
    }

    /**
     * Gets the consumer message count at which the broker restocks the
     * prefetch buffer of the connection.
     * @see #setPrefetchThresholdInteger
     * @return The prefetch threshold value.
     */
    public Integer getPrefetchThresholdInteger() {
        if( env == null ) return new Integer(-1);
        String val = (String)env.get("prefetchThreshold");
        return (val == null ? new Integer(-1) : Integer.valueOf(val.trim()));
    }
    
    /**
     * Check and bind an <code>ILogin</code> object if a <code>ILogin</code>
     * is specified.
     * @throws JMSSecurityException If the environment is bound
     * with class name that cannot be found or cannot be instantiated
     */
    protected void checkSPILoginBind() throws JMSSecurityException {
        // Binds the login object only once. Once LOGIN_SPI_OBJECT is present, later changes to
        // login_spi_classname have no effect on this factory.
        if( env != null && !env.containsKey(LOGIN_SPI_OBJECT) ) {
            String loginClassName = (String)env.get("login_spi_classname");
            ILogin loginSpiImpl = SessionConfig.createILoginInstance(loginClassName);
            if( loginSpiImpl != null  ) {    
                // A null result is not stored, because Hashtable rejects null values.
                env.put(LOGIN_SPI_OBJECT, loginSpiImpl );
            }        
        }
    }
    
    // Create a connection ------------------------------------------------------------
    /**
     * Creates a new <code>Connection</code> object with default identification and authentication.
     * <p><b>Note:</b> If a login security implementation is specified in the factory
     * creation, it is called to define credentials for the connection.
     * @see #setLoginSPI
     * @throws JMSException If an internal JMS error was encountered.
     * @return A newly created <code>Connection</code> object.
     */
    @Override
    public javax.jms.Connection createConnection() throws JMSException {
        return createConnection(defaultUserName, defaultPassword);
    }

    /**
     * Creates a new <code>Connection</code> object using the specified user identification.
     * <p><b>Note:</b> If a login security implementation is specified in the factory
     * creation, it is called to define credentials for the connection instead of
     * <code>userName</code> and <code>password</code>.
     * @see #setLoginSPI
     * @param userName The user name for the connection.
     * @param password The user password for authenticating the connection.
     * @return A newly created <code>Connection</code> object.
     * @throws JMSException If an internal JMS error was encountered.
     */
    @Override
    public javax.jms.Connection createConnection(String userName, String password) throws JMSException {
        // The login object must be bound before the connection is built, because the connection
        // receives env and, per the doc, takes credentials from it instead of userName and
        // password.
        checkSPILoginBind();
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        // The live env table is handed over, so changes made to the factory afterwards may reach
        // connections that read the table later.
        return new progress.message.jimpl.Connection(connectID, userName, password, applet, clientID, env);
    }

    
    /**
     * Creates a new <code>JMSContext</code> object with the default user identity.
     * The new <code>JMSContext</code> is created with the default user identity 
     * provided to the <code>ConnectionFactory</code>, and with <code>AUTO_ACKNOWLEDGE</code> as the session mode.
     * 
     * @return A new <code>JMSContext</code> object
     */
    @Override
    public javax.jms.JMSContext createContext() {
        return createContext(defaultUserName, defaultPassword);
    }

    /**
     * Creates a new <code>JMSContext</code> object with specified user identity
     * and session mode <code>AUTO_ACKNOWLEDGE</code>.
     * 
     * @return A new <code>JMSContext</code> object
     */
    @Override
    public javax.jms.JMSContext createContext(String userName, String password) {
        return createContext(userName, password, JMSContext.AUTO_ACKNOWLEDGE);
    }

    /**
     * Creates a new <code>JMSContext</code> object with the default user identity
     * and specified session mode.
     * 
     * @return A new <code>JMSContext</code> object
     */
    @Override
    public javax.jms.JMSContext createContext(int sessionMode) {
        return createContext(defaultUserName, defaultPassword, sessionMode);
    }

    /**
     * Creates a new <code>JMSContext</code> with the specified user identity
     * and specified session mode.
     * 
     * @return A new <code>JMSContext</code> object
     */
    @Override
    public javax.jms.JMSContext createContext(String userName, String password, int sessionMode) {
        try {
            // The mode is checked before any connection is opened, so a bad mode never leaves a
            // connection behind.
            validateSessionMode(sessionMode);
            return new JMSContext(createConnection(userName, password), sessionMode);
        } catch (JMSException e) {
            // JMSContext methods throw no checked exceptions, so JMS failures are turned into
            // runtime exceptions.
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    /**
     * Accepts only the four JMSContext session modes. Anything else throws JMSRuntimeException.
     */
    private static void validateSessionMode(int mode) {
        switch (mode) {
        case JMSContext.AUTO_ACKNOWLEDGE:
        case JMSContext.CLIENT_ACKNOWLEDGE:
        case JMSContext.DUPS_OK_ACKNOWLEDGE:
        case JMSContext.SESSION_TRANSACTED:
            break;
        default:
            throw new JMSRuntimeException("Invalid Session Mode: " + mode);
        }
    }

    /**
     * Specifies the maximum bytes allowed for each batch consisting of
     * a transacted client-to-Message Service publish Event Action transaction. If the user 
     * sends a series of anonymous PRODUCER messages on this connection in one 
     * session, the broker can optimize the performance if these messages are sent in one 
     * batch within the batch size constraints. Messages of any size can be sent in one batch 
     * regardless of the specified batch size.
     * <p>
     * Available values are:
     * <ul>
     * <li><code>0</code> No batching for transacted clients.
     * <li><code>N</code> where N is the maximum bytes allowed per batch of transacted PRODUCER messages.
     * </ul>
     * <p>
     * Setting this value to <code>0</code> disables transacted batches and forces the broker to commit all 
     * of the transacted pending events with a synchronous request/reply dialog for each batch. 
     * This is transparent to the client and will not prevent any transacted message events from successfully getting to the broker.
     * <p>
     * The value of this property can be overridden by the batch size value of the
     * QueueSender/Publisher or VectorEventAction. The value cannot be <code>0</code> but can be auto-batched or
     * anonymous-batched. The value <code>0</code> indicates that anonymous sessions cannot be batched, 
     * and the user has to send each message separately (shared batch size is the value
     * specified for sessions with autobatched senders/publishers).
     * <p>
     * The default shared batch size value on the producer-side is <code>50k</code>, and the value <code>0</code> can be used 
     * to stop the default auto batching.
     * @param size Batch size in bytes.
     */
    public void setDefaultTxnBatchSize(int size)
    {
        setDefaultTxnBatchSizeInteger(new Integer(size));
    }

    /**
     * Returns the value of the <code>defaultTxnBatchSize</code> property.
     * @return The batch size value (in bytes).
     */
    public int getDefaultTxnBatchSize()
    {
        return getDefaultTxnBatchSizeInteger().intValue();
    }

    /**
     * Specifies the maximum bytes allowed for each batch consisting of
     * a transacted client-to-Message Service publish Event Action transaction. If the user
     * sends a series of anonymous PRODUCER messages on this connection in one
     * session, the broker can optimize the performance if these messages are sent in one
     * batch within the batch size constraints. Messages of any size can be sent in one batch
     * regardless of the specified batch size.
     *
     * @param size Batch size in bytes.
     */
    public void setDefaultTxnBatchSizeInteger(Integer size)
    {
        initEnv();
        // Stored as an Integer, unlike prefetchCount, so a null argument throws
        // NullPointerException from Hashtable.
        env.put("defaultTxnBatchSize",  size);
    }
    
    /**
     * Returns the value of the <code>defaultTxnBatchSize</code> property.
     * @return The batch size value (in bytes).
     */
    public Integer getDefaultTxnBatchSizeInteger()
    {
        // 51200 is 50 * 1024 bytes, the 50k default the setter's doc describes.
        if( env == null ) return new Integer(51200);
        Integer txnsize = null;
        Integer size = (Integer)env.get("defaultTxnBatchSize");

        txnsize = (size == null ? new Integer(51200) : size);
        return txnsize;
    }
    
    /**
     * Gets the value of MULTI_TOPIC_SPLIT_DELIVERY
     */
    public Boolean getSplitMultiTopicDelivery()
    {
        if( env == null ) return new Boolean(false);
        Boolean val = (Boolean)env.get("MULTI_TOPIC_SPLIT_DELIVERY");
        return (val == null ? new Boolean(false) : val);
    }
    
    /**
     * Sets the MULTI_TOPIC_SPLIT_DELIVERY property
     * @param value Boolean value to set.
     */
    public void setSplitMultiTopicDelivery(Boolean value)
    {
        initEnv();
        env.put("MULTI_TOPIC_SPLIT_DELIVERY",  value);
    }
    
    /**
     * Gets the value of RETHROW_CC_RUNTIME_EXCEPTIONS
     */
    public Boolean getRethrowCCRuntimeExceptions()
    {
        if( env == null ) return new Boolean(false);
        Boolean val = (Boolean)env.get("RETHROW_CC_RUNTIME_EXCEPTIONS");
        return (val == null ? new Boolean(false) : val);
    }
    
    /**
     * Sets the RETHROW_CC_RUNTIME_EXCEPTIONS property
     * @param value Boolean value to set.
     */
    public void setRethrowCCRuntimeExceptions(Boolean value)
    {
        initEnv();
        env.put("RETHROW_CC_RUNTIME_EXCEPTIONS",  value);
    }

    public Integer getQopCacheSize() {
        if( env == null ) return new Integer(128);
        Integer val = (Integer)env.get("QOP_CACHE_SIZE");
        return (val == null ? new Integer(128) : val);        
    }
    
    public void setQopCacheSize(Integer value) {
        initEnv();
        env.put("QOP_CACHE_SIZE",  value);   
    }
    
    
    /**
     * Gets the value of MAX_DELIVERY_COUNT
     */
    public Integer getMaxDeliveryCount()
    {
        if( env == null ) return new Integer(0);
        Integer val = (Integer)env.get("MAX_DELIVERY_COUNT");
        return (val == null ? new Integer(0) : val);
    }
    
    /**
     * Sets the MAX_DELIVERY_COUNT property
     * @param value Integer value to set.
     */
    public void setMaxDeliveryCount(Integer value)
    {
        initEnv();
        env.put("MAX_DELIVERY_COUNT",  value);
    }

    /**
     * Sets the MAX_IO_SEND_BUFFER_SIZE property
     * @param value Integer value to set.
     */
    public void setMaxSendBufferSize(Integer value) {
        initEnv();
        // Null removes the entry, so the getter reports null meaning unset. Hashtable cannot store
        // null.
        if (value == null) {
            env.remove("MAX_IO_SEND_BUFFER_SIZE");
        } else {
            env.put("MAX_IO_SEND_BUFFER_SIZE", value);
        }
    }
    
    /**
     * Gets the value of MAX_IO_SEND_BUFFER_SIZE
     */
    public Integer getMaxSendBufferSize() {
        if( env == null ) return null;
        return (Integer)env.get("MAX_IO_SEND_BUFFER_SIZE");
    }

    /**
     * Sets the MIN_IO_SEND_BUFFER_SIZE property
     * @param value Integer value to set.
     */
    public void setMinSendBufferSize(Integer value) {
        initEnv();
        if (value == null) {
            env.remove("MIN_IO_SEND_BUFFER_SIZE");
        } else {
            env.put("MIN_IO_SEND_BUFFER_SIZE", value);
        }
    }

    /**
     * Gets the MIN_IO_SEND_BUFFER_SIZE
     */
    public Integer getMinSendBufferSize() {
        if( env == null ) return null;
        return (Integer)env.get("MIN_IO_SEND_BUFFER_SIZE");
    }

    /**
     * Sets the INITIAL_IO_SEND_BUFFER_SIZE property
     * @param value Integer value to set.
     */
    public void setInitialSendBufferSize(Integer value) {
        initEnv();
        if (value == null) {
            env.remove("INITIAL_IO_SEND_BUFFER_SIZE");
        } else {
            env.put("INITIAL_IO_SEND_BUFFER_SIZE", value);
        }
    }

    /**
     * Gets the INITIAL_IO_SEND_BUFFER_SIZE
     */
    public Integer getInitialSendBufferSize() {
        if( env == null ) return null;
        return (Integer)env.get("INITIAL_IO_SEND_BUFFER_SIZE");
    }



    /**
     * Sets the MAX_IO_RCV_BUFFER_SIZE property
     * @param value Integer value to set.
     */
    public void setMaxRcvBufferSize(Integer value) {
        initEnv();
        if (value == null) {
            env.remove("MAX_IO_RCV_BUFFER_SIZE");
        } else {
            env.put("MAX_IO_RCV_BUFFER_SIZE", value);
        }
    }

    /**
     * Gets the value of MAX_IO_RCV_BUFFER_SIZE
     */
    public Integer getMaxRcvBufferSize() {
        if( env == null ) return null;
        return (Integer)env.get("MAX_IO_RCV_BUFFER_SIZE");
    }

    /**
     * Sets the MIN_IO_RCV_BUFFER_SIZE property
     * @param value Integer value to set.
     */
    public void setMinRcvBufferSize(Integer value) {
        initEnv();
        if (value == null) {
            env.remove("MIN_IO_RCV_BUFFER_SIZE");
        } else {
            env.put("MIN_IO_RCV_BUFFER_SIZE", value);
        }
    }

    /**
     * Gets the value of MIN_IO_RCV_BUFFER_SIZE
     */
    public Integer getMinRcvBufferSize() {
        if( env == null ) return null;
        return (Integer)env.get("MIN_IO_RCV_BUFFER_SIZE");
    }

    /**
     * Sets the INITIAL_IO_RCV_BUFFER_SIZE property
     * @param value Integer value to set.
     */
    public void setInitialRcvBufferSize(Integer value) {
        initEnv();
        if (value == null) {
            env.remove("INITIAL_IO_RCV_BUFFER_SIZE");
        } else {
            env.put("INITIAL_IO_RCV_BUFFER_SIZE", value);
        }
    }

    /**
     * Gets the INITIAL_IO_RCV_BUFFER_SIZE
     */
    public Integer getInitialRcvBufferSize() {
        if( env == null ) return null;
        return (Integer)env.get("INITIAL_IO_RCV_BUFFER_SIZE");
    }

    public final void setAsynchronousDeliveryMode(Integer mode) throws IllegalArgumentException {
        // Only the three constants from Constants are accepted. A null mode fails every equals
        // test and is rejected.
        if(Constants.ASYNC_DELIVERY_MODE_DEFAULT.equals(mode) ||
           Constants.ASYNC_DELIVERY_MODE_DISABLED.equals(mode) ||
           Constants.ASYNC_DELIVERY_MODE_ENABLED.equals(mode) ) {
                initEnv();
                env.put("ASYNCHRONOUS_DELIVERY_MODE", mode);
        } else {
            throw new IllegalArgumentException("" + mode);
        }
    }

    public final Integer getAsynchronousDeliveryMode() {
        Integer val = null;
        if( env != null ) {
            val = (Integer)env.get("ASYNCHRONOUS_DELIVERY_MODE");
        }
        if( val != null ) return val;
        return ASYNCHRONOUS_DELIVERY_MODE_DEFAULT;
    }

    public final void setDeliveryCloseTimeout(Long milliseconds) throws IllegalArgumentException {
        // Null and values below -1 are rejected, so -1, 0 and positive values are valid.
        if(milliseconds == null) {
            throw new IllegalArgumentException("" + milliseconds);
        } else if(milliseconds < -1L) {
            throw new IllegalArgumentException("" + milliseconds);
        } else {
            initEnv();
            env.put("DELIVERY_CLOSE_TIMEOUT", milliseconds);
        }
    }

    public final Long getDeliveryCloseTimeout() {
        Long val = null;
        if( env != null ) {
            val = (Long)env.get("DELIVERY_CLOSE_TIMEOUT");
        }
        if( val != null ) return val;
        return DELIVERY_CLOSE_TIMEOUT_DEFAULT;
    }

    public final void setDeliveryDoubtWindow(Integer numMessages) throws IllegalArgumentException {
        if(numMessages == null) {
            throw new IllegalArgumentException("" + numMessages);
        } else if(numMessages < 0) {
            throw new IllegalArgumentException("" + numMessages);
        } else {
            initEnv();
            env.put("DELIVERY_DOUBT_WINDOW", numMessages);
        }
    }

    public final Integer getDeliveryDoubtWindow() {
        Integer val = null;
        if( env != null ) {
            val = (Integer)env.get("DELIVERY_DOUBT_WINDOW");
        }
        if( val != null ) return val;
        return DELIVERY_DOUBT_WINDOW_DEFAULT;
    }

    /**
     * Controls whether a Sonic Actional agent monitors this client.
     * <p>
     * If the Sonic Actional component is enabled, the client will include
     * monitoring information with messages it sends to the broker.
     *
     * @param enabled   Set to <code>true</code> to enable Sonic Actional.
     */
    public void setEnableActionalInstrumentation(boolean enabled) {
        initEnv();
        env.put(LG_ENABLED, new Boolean(enabled));
    }
    /**
     * Controls whether a Sonic Actional agent monitors this client.
     * <p>
     * If the Sonic Actional component is enabled, the client will include
     * monitoring information with messages it sends to the broker.
     *
     * @param enabled   Set to <code>true</code> to enable Sonic Actional.
     */
    public void setEnableActionalInstrumentationBoolean(Boolean enabled) {
        initEnv();
        env.put(LG_ENABLED, enabled);
    }
    
    /**
     * Gets status of the Sonic Actional monitoring of the client.
     *
     * @return <code>true</code> if Sonic Actional is enabled.
     * @see #setEnableActionalInstrumentation
     */
    public boolean getEnableActionalInstrumentation() {
        return ((Boolean)env.get(LG_ENABLED)).booleanValue();
    }
    /**
     * Gets status of the Sonic Actional monitoring of the client.
     *
     * @return <code>true</code> if Sonic Actional is enabled.
     * @see #setEnableActionalInstrumentationBoolean
     */
    public Boolean getEnableActionalInstrumentationBoolean() {
        return (Boolean)env.get(LG_ENABLED);
    }
    
    /**
     * Forces the topology to include a Sonic Actional
     * Spectrum component.
     * <p> 
     * If this property is set to <code>true</code>, 
     * you must have a Spectrum server running to allow the client to send a request.
     * 
     * @param required   Set to <code>true</code> to force the client to require
     * a Spectrum server.
     */
    public void setRequireActionalJMSNode(boolean required) {
        initEnv();
        // Passing false does nothing. It never clears a node type set earlier, so
        // getRequireActionalJMSNode can still report true.
        if( required ) {
            // Sets the node type to 1. getRequireActionalJMSNode reports true only for that value.
            setLGDownStreamNodeType(1); // assuming 1 indicates DSC node
        }
    }
    /**
     * Forces the topology to include a Sonic Actional
     * Spectrum component.
     * <p> 
     * If this property is set to <code>true</code>, 
     * you must have a Spectrum server running to allow the client to send a request.
     * 
     * @param required   Set to <code>true</code> to force the client to require
     * a Spectrum server.
     */
    public void setRequireActionalJMSNodeBoolean(Boolean required) {
        initEnv();
        if( required.booleanValue() ) {
            setLGDownStreamNodeType(1); // assuming 1 indicates DSC node
        }
    }
    
    /**
     * Gets whether the topology includes a Sonic Actional
     * Spectrum component.
     *
     * @return <code>true</code> if the topology requires a Spectrum server.
     * @see #setRequireActionalJMSNode
     */
    public boolean getRequireActionalJMSNode() {
        int type = getLGDownStreamNodeType();
        return (type == 1);
    }
    /**
     * Gets whether the topology includes a Sonic Actional
     * Spectrum component.
     *
     * @return <code>true</code> if the topology requires a Spectrum server.
     * @see #setRequireActionalJMSNodeBoolean
     */
    public Boolean getRequireActionalJMSNodeBoolean() {
        int type = getLGDownStreamNodeType();
        return new Boolean(type == 1);
    }

    /**
     * Sets the Actional monitor type for the client.  The client will connect to the 
     * Actional monitoring product if it is running on the specified LG Node
     * and is using the default port for the connection. Setting this property to <code>-1</code> (default)
     * causes the client to use the first LG Node listed in the broker list. Setting this 
     * property to a value greater than or equal to <code>0</code> uses the Actional type for that
     * node type. If the design-time and run-time Actional property values do not match, the
     * design-time values are used.
     * <p> 
     * Possible values are:
     * <ul>
     * <li><code>-1</code> (default) Use the first LG Node listed.</li>
     * <li><code>0</code> Use the LG Node type ZCONNECT.</li>
     * <li><code>1</code> Use the LG Node type DSC.</li>
     * <li><code>2</code> Use the LG Node type ESB.</li>
     * <li><code>3</code> Use the LG Node type PEP.</li>
     * <li><code>4</code> Use the LG Node type ETLCLIENT.</li>
     * <li><code>5</code> Use the LG Node type ETL.</li>
     * </ul>
     * @param peerType Peer type to set.
     */
    public void setLGDownStreamNodeType(int peerType) {
        initEnv();
        env.put(LG_DOWN_STREAM_NODE_TYPE, new Integer(peerType));
    }
    
    /**
     * Gets the Actional monitor type for the client.  The client will connect to the 
     * Actional monitoring product if it is running on the specified LG Node
     * and is using the default port for the connection (otherwise, it
     * will connect with the LG Node).
     *
     * @return  peer type
     * @see #setLGDownStreamNodeType
     */
    public int getLGDownStreamNodeType() {
        // -1 is returned if the key is absent, the same value setDefaultProperties stores by
        // default.
        Integer val = (Integer)env.get(LG_DOWN_STREAM_NODE_TYPE);
        if( val!= null ) return val.intValue();
        
        return -1;
    }
    
    /**
     * Specifies whether an eligible client can send compressed data to the
     * Message Service. The broker instructs the client whether to send
     * compressed data, depending on the eligibility of the client and this value.
     * By default, this is set to <code>false</code>.
     * @param enabled Set to <code>true</code> to enable compression.
     */
    public void setEnableCompression(boolean enabled) {
        initEnv();
        env.put(ENABLE_COMPRESSION, new Boolean(enabled));
    }

    /**
     * Specifies whether an eligible client can send compressed data to the
     * Message Service. The broker instructs the client whether to send
     * compressed data, depending on the eligibility of the client and this value.
     * By default, this is set to <code>false</code>.
     * @param enabled Set to <code>true</code> to enable compression.
     */
    public void setEnableCompressionBoolean(Boolean enabled) {
        initEnv();
        env.put(ENABLE_COMPRESSION, enabled);
    }
    
    /**
     * Returns whether the client can receive compressed data from the Message Service.
     * @return  <code>true</code> if the client can receive compressed data
     * @see #setEnableCompression
     */
    public boolean getEnableCompression() {
        // Unboxes without a check and relies on setDefaultProperties having stored a Boolean.
        return ((Boolean)env.get(ENABLE_COMPRESSION)).booleanValue();
    }
    /**
     * Returns whether the client can receive compressed data from the Message Service.
     * @return  <code>true</code> if the client can receive compressed data
     * @see #setEnableCompressionBoolean
     */
    public Boolean getEnableCompressionBoolean() {
        return (Boolean)env.get(ENABLE_COMPRESSION);
    }

    /**
     * Specifies the name of the factory that creates a new instance of a 
     * class that implements the <code>CompressionFactory</code> interface.
     * <p> 
     * If this property is set, the client calls the specified factory to create an instance of the
     * corresponding compression class during compression.
     * <p>
     * The implementation of the compression class must be available 
     * to the client; otherwise, compression cannot occur.
     * By default, this property has no value.
     * @param factory Name of the compression factory.
     * @see #setEnableCompression
     * @see com.bradetec.mf.common.compression.CompressionFactory 
     */
    public void setCompressionFactory(String factory) {
        initEnv();
        env.put(COMPRESSION_FACTORY, factory);
    }

    /**
     * Returns the name of a class that implements the <code>CompressionFactory</code> interface.
     * @return  A description of the compression <code>Factory</code> to use.
     * @see #setCompressionFactory
     * @see com.bradetec.mf.common.compression.CompressionFactory
     */
    public String getCompressionFactory() {
        return (String)env.get(COMPRESSION_FACTORY);
    }

    /**
     * Specifies whether to enable message-selection matching at the broker, where selector
     * support (matching) for messages is done on the broker, instead of on the client. When
     * the value is <code>true</code>, the set of consumers on each connection created 
     * with this factory minimize the traffic to the client by sending only messages 
     * supported by the connection consumers (selectors). If the value is <code>false</code>, 
     * the broker satisfies all of the selected consumers and delivers only the data that the 
     * client requires to the connection. In a TCP environment, using compression 
     * is a more efficient way to reduce traffic than using minimized traffic.
     * If attempting to bandwidth optimize, use a TCP or SSL connection with compression as 
     * opposed to using an HTTP tunnel with minimized traffic. Because it is read at 
     * create-time factory runtime, this setting has no affect if the factory is 
     * used to create a cached connection on the client.
     * By default, this property is <code>false</code>.
     * @param minimizeTraffic Enables/disables minimized traffic.
     */
    public void setMinimizeSubscriberTraffic(boolean minimizeTraffic) {
        initEnv();
        env.put(MINIMIZE_SUBSCRIBER_TRAFFIC, new Boolean(minimizeTraffic));
    }

    /**
     * Returns whether the client uses minimized traffic to reduce the amount of data 
     * transmitted between the client and broker.
     * @return  <code>true</code> if the client uses minimized traffic.
     * @see #setMinimizeSubscriberTraffic
     */
    public boolean getMinimizeSubscriberTraffic() {
        return ((Boolean)env.get(MINIMIZE_SUBSCRIBER_TRAFFIC)).booleanValue();
    }

    public void setMinimizeSubscriberTrafficBoolean(Boolean minimizeTraffic) {
        initEnv();
        env.put(MINIMIZE_SUBSCRIBER_TRAFFIC, minimizeTraffic);
    }

    /**
     * Returns whether the client uses minimized traffic to reduce the amount of data 
     * transmitted between the client and broker.
     * @return  <code>true</code> if the client uses minimized traffic.
     * @see #setMinimizeSubscriberTrafficBoolean
     */
    public Boolean getMinimizeSubscriberTrafficBoolean() {
        return (Boolean)env.get(MINIMIZE_SUBSCRIBER_TRAFFIC);
    }
    
    /**
    * Sets the Send timeout time. When the value is <code> 0 </code> , the value is disabled. The minimum
    * positive value suggested is <code> 100 </code>
    * The default value is <code> 0 </code>
    */
    public void setSendTimeout(int milliseconds){
    	initEnv();
    	// Autoboxes to Integer, which is the type getSendTimeout casts to.
    	env.put(SEND_TIMEOUT, milliseconds);
    }
    /**
     *  Returns send timeout time
     */
    public int getSendTimeout() {
        return ((Integer)env.get(SEND_TIMEOUT)).intValue();
    }
        
 
    
    /**
     * Stores connection URLs resolved via through JNDI if used.
     */
    void setResolvedConnectionURLs(String brokerList) {
        // Package-level entry point for storing a resolved list. resolveConnectionURLs also uses
        // it.
        initEnv();
        env.put("RESOLVED_BROKER_LIST", brokerList);
    }

    /**
     * Lazily creates the table. Every mutator calls it so that no write sees a null env.
     */
    private void initEnv() {
        if( env == null ) {
            env = new Hashtable();
        }
    }
    
    /**
     * Used exclusively internally to the JMS product.
     */
    public Context getContext() {
        return context;
    }
    
    /**
     * Sets the JNDI Context that is associated with this factory.
     */
    public void setNamingContext(Context ctx) {
        this.context = ctx;
    }
    
    /**
     * Used exclusively internally to the JMS product.
     */
    public String getResolvedConnectionURLs() {
        if( env == null ) return null;
        return (String)env.get("RESOLVED_BROKER_LIST");
    }
    
    /**
     * Used exclusively internally to the JMS product.
     */
    protected void resolveConnectionURLs() throws JMSException {
        String unresolvedConnectionURLs = (String)env.get("brokerList");
        if( unresolvedConnectionURLs.startsWith("sonicrn:///") ) {
            // Without a context nothing happens, and whatever resolved list was stored earlier
            // stays, possibly empty.
            if( context != null ) {
                try {
                    Class[] parameters = { String.class };
                    // Found by reflection, so any Context class with a public resolveURL(String)
                    // method works, and one without it lands in the catch below.
                    Method m = context.getClass().getMethod("resolveURL", parameters);
                    Object[] args = { unresolvedConnectionURLs };
                    String result = (String)m.invoke(context, args);
                    setResolvedConnectionURLs(result);
                } catch( Exception e ) {
                    // A failed lookup is tolerated if an earlier call left a non-empty resolved
                    // list, which is then reused. Only with nothing to fall back on does
                    // connecting fail.
                    if( (getResolvedConnectionURLs() == null || getResolvedConnectionURLs().length() == 0) ) {
                        Exception ex = new EUnresolvedConnectionURLs(unresolvedConnectionURLs, getResolvedConnectionURLs());
                        ex.initCause(e);
                        throw JMSExceptionUtil.createJMSException(ex);
                    }
                }
            }
        } else {
            // Plain URL lists are copied across every time, so the resolved list follows later
            // setConnectionURLs calls.
            setResolvedConnectionURLs(unresolvedConnectionURLs);
        }
    }

    /**
     * Returns selected <code>ConnectionFactory</code> properties as a string.
     **/
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append(this.getClass().getName() + " properties: ");
    	
    	if (brokerHostName != null)
    		sb = sb.append(" brokerHostName= " + brokerHostName);
    	
        if (brokerProtocol != null)
    	    sb = sb.append("; brokerProtocol= " + brokerProtocol);
    	
        sb = sb.append("; brokerPort= " + brokerPort);
    	
        if (brokerURL != null)
    	    sb = sb.append("; brokerURL= " + brokerURL);

        if (clientID != null)
            sb = sb.append("; clientID= " + clientID);

        if (connectID != null)
            sb = sb.append("; connectID= " + connectID);
    	
    	// Every table entry is printed, so this output can contain any value stored in env.
    	if (env != null)
    	{
    		sb.append("; ENV= { ");
    		Iterator it = env.entrySet().iterator();
    		while (it.hasNext())
    		{
    			Map.Entry me = (Map.Entry) it.next();
    			String key = (String)me.getKey();
    			Object val = me.getValue();
    			sb = sb.append("; " + key + "= " + val);
    		}
    		sb.append(" }");
	    	}
    	
    	return sb.toString();
    	}


    static {
        // Runs once when the class is initialized, before any factory exists. The three default
        // constants below are assigned after this block, because static initializers run in
        // textual order.
        DiagnosticsManagerAccess.createManager();
        DebugState.registerSonicDiagnostics();
    }
    
    public static final Long DELIVERY_CLOSE_TIMEOUT_DEFAULT = new Long(0L);
    public static final Integer DELIVERY_DOUBT_WINDOW_DEFAULT = new Integer(0);
    public static final Integer ASYNCHRONOUS_DELIVERY_MODE_DEFAULT = Constants.ASYNC_DELIVERY_MODE_DEFAULT;
}
