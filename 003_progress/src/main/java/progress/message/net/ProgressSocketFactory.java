package progress.message.net;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Creates the client and server sockets of one transport. getType maps a protocol
 * name (the scheme of a broker URL, or an acceptor's protocol) to a type, and
 * getFactory gives the factory of a type; each factory is created once, by name, so
 * that a transport whose classes are absent fails only when it is used.
 */
public abstract class ProgressSocketFactory
{
    /**
     * Each type indexes TYPE_NAMES, FACTORY_CLASSES and s_factories, so the three must keep the
     * same length and order.
     */
    public static final int TCP    = 0;
    public static final int SSL    = 1;
    public static final int HTTP   = 2;
    public static final int HTTPS  = 3;
    public static final int MQTT   = 4;
    public static final int MQTTS  = 5;
    public static final int AMQP   = 6;
    public static final int AMQPS  = 7;
    public static final int STOMP  = 8;
    public static final int STOMPS = 9;

    /** Protocol names, indexed by type. */
    private static final String[] TYPE_NAMES =
    {
        "tcp", "ssl", "http", "https", "mqtt", "mqtts", "amqp", "amqps", "stomp", "stomps"
    };

    /** Factory classes, indexed by type. */
    private static final String[] FACTORY_CLASSES =
    {
        "progress.message.net.tcp.ProgressTcpSocketFactory",
        "progress.message.net.ssl.ProgressSslSocketFactory",
        "progress.message.net.http.ProgressHttpSocketFactory",
        "progress.message.net.https.ProgressHttpsSocketFactory",
        "progress.message.net.tcp.ProgressTcpSocketFactory",
        "progress.message.net.ssl.ProgressSslSocketFactory",
        "progress.message.net.amqp.ProgressAmqpSocketFactory",
        "progress.message.net.amqp.ProgressAmqpsSocketFactory",
        "progress.message.net.stomp.ProgressStompSocketFactory",
        "progress.message.net.stomp.ProgressStompsSocketFactory"
    };

    /**
     * Holds one factory per type, created on first use and guarded by the array's own monitor.
     */
    private static final ProgressSocketFactory[] s_factories = new ProgressSocketFactory[TYPE_NAMES.length];

    /**
     * Gets the type of a protocol name ("tcp", "ssl", "http", ...; case does not
     * matter). A null or empty name means TCP.
     *
     * @exception ESocketConfigException if the protocol is unknown
     */
    public static int getType(String protocol)
        throws ESocketConfigException
    {
        if (protocol == null || protocol.trim().length() == 0)
            return TCP;
        String name = protocol.trim();
        if (name.endsWith("://"))
            name = name.substring(0, name.length() - 3);
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equalsIgnoreCase(name))
                return i;
        }
        throw new ESocketConfigException("Unsupported protocol: " + protocol);
    }

    /**
     * Gets the factory of the given type.
     *
     * @exception ESocketConfigException if the type is unknown or its factory cannot be loaded
     */
    public static ProgressSocketFactory getFactory(int type)
        throws ESocketConfigException
    {
        // Checked before locking, so a bad type never indexes the arrays.
        if (type < 0 || type >= FACTORY_CLASSES.length)
            throw new ESocketConfigException("Unsupported socket type: " + type);
        // Loading under the lock means each type is created at most once, even with concurrent
        // callers.
        synchronized (s_factories) {
            if (s_factories[type] == null) {
                try {
                    // The class needs a no-argument constructor. MQTT and MQTTS name the TCP and
                    // SSL classes but still get their own instances, cached per type.
                    s_factories[type] = (ProgressSocketFactory) Class.forName(FACTORY_CLASSES[type])
                        .getDeclaredConstructor().newInstance();
                }
                catch (Exception e) {
                    // Any failure, such as a missing class, the wrong type or a throwing
                    // constructor, becomes a config error. The slot stays null, so a later call
                    // tries again.
                    throw new ESocketConfigException("Unable to load socket factory " + FACTORY_CLASSES[type]
                                                     + " for protocol " + TYPE_NAMES[type], e);
                }
            }
            return s_factories[type];
        }
    }

    /**
     * Creates a listening socket.
     *
     * @param principal the broker's principal (or null)
     * @param port the port to listen on (0 for any)
     * @param backlog the length of the queue of pending connections
     * @param bindAddr the local address to bind to, or null for all
     * @param props transport settings (the acceptor's properties)
     */
    public abstract ProgressServerSocket createProgressServerSocket(Principal principal,
                                                                    int port,
                                                                    int backlog,
                                                                    ProgressInetAddress bindAddr,
                                                                    Properties props)
        throws IOException;

    /**
     * Connects to a peer.
     *
     * @param principal the connecting principal (or null)
     * @param host the peer's host
     * @param port the peer's port
     * @param props transport settings (a Hashtable or an Applet), or null
     * @param pConfig the HTTP proxy to connect through, or null
     */
    public abstract ProgressSocket createProgressSocket(Principal principal,
                                                        String host,
                                                        int port,
                                                        Object props,
                                                        IHttpProxyConfig pConfig)
        throws IOException;

    /**
     * Connects to a peer, giving up after connectTimeout milliseconds (0 for no
     * limit). Transports that cannot limit the connect time ignore the timeout.
     */
    public ProgressSocket createProgressSocket(Principal principal,
                                               String host,
                                               int port,
                                               Object props,
                                               IHttpProxyConfig pConfig,
                                               long connectTimeout)
        throws IOException
    {
        return createProgressSocket(principal, host, port, props, pConfig);
    }
}
