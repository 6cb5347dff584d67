package progress.message.zclient;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.JMSSecurityException;

import com.bradetec.security.pass.client.ILogin;

import progress.message.resources.prMessageFormat;
import progress.message.util.VersionData;
import progress.message.zclient.xonce.IOutboundContext;

/**
 * Settings shared by the client and the broker: tunables read from the
 * system properties (sessionLoadConfig), protocol version ranges, the log,
 * and the naming conventions of application ids, admin subjects and
 * directed subjects.
 * <p>
 * Application ids:
 * <ul>
 * <li>a JMS connection: connectID + "$CONNECTION$"</li>
 * <li>a JMS session: connectID + "$SESSION$" [name + "$"] + counter</li>
 * <li>a topic subscriber: connectID + "$NONDURABLE$" + counter</li>
 * <li>a queue receiver: connectID + "$QR$" (or "$CC$$QR$") + counter</li>
 * <li>a durable subscriber: "$DURABLE$" (or "$DURABLE$$CC$") + clientID + "$" + name</li>
 * </ul>
 * Admin subjects: "$ISYS.admin." + uid + "." + appid + "." + operation.<br>
 * Directed subjects: "$ISYS.USERS." + operation + "." + uid + "." + appid +
 * "." + collective + "." + broker.
 */
public final class SessionConfig
{
    /**
     * Not instantiable: everything here is static.
     */
    private SessionConfig() { }

    //------------------------------------------------------------------
    // release

    /** release name of the product */
    public static final String RELEASE_NAME = Version.getReleaseName();

    /** release and build, e.g. "Release 14.1.0 Build Number 51" */
    public static final String RELEASE =
        prMessageFormat.format(prAccessor.getString("STR999"), RELEASE_NAME, String.valueOf(Version.getBuildNumber()));

    /** banner written when a client or broker starts */
    public static final String RELEASE_BANNER = prAccessor.getString("STR143") + " " + RELEASE;

    //------------------------------------------------------------------
    // log levels

    public static final int SEVERE  = 1;
    public static final int WARNING = 2;
    public static final int INFO    = 3;
    public static final int TRACE   = 4;

    //------------------------------------------------------------------
    // switches and tunables (sessionLoadConfig reads them from the system properties)

    /** true once sessionLoadConfig has run */
    public static volatile boolean CONFIGURED = false;

    /** true when running inside the broker */
    public static volatile boolean IN_BROKER = false;

    public static boolean DEBUG = false;
    public static boolean FLOW_DEBUG = false;
    public static String  DEBUG_FILTERS = "";

    /** keep a rolling history of the mgrams sent and received */
    public static boolean DIAG_MGRAM_HISTORY = false;
    public static int     LISTENER_CAPTURE_BUFFER_SIZE = 65536;
    public static int     SENDER_CAPTURE_BUFFER_SIZE = 65536;
    /** "uid/appid" patterns (comma separated, '*' matches any) that limit mgram capture */
    public static String  CAPTURE_BUFFER_FILTER = "";

    /** maximum message size; 0 or less means no limit */
    public static int     MAX_MSG_SIZE = 0;
    public static final int MAX_MSG_SIZE_BROKER_DEFAULT = 10 * 1024 * 1024;

    /** milliseconds a client sender waits to batch messages before it flushes */
    public static int     CLIENT_SEND_DELAY = 0;
    public static boolean TCP_NODELAY = true;
    public static boolean DISABLE_NIO = false;
    public static boolean USE_EVS_HTTP = true;
    public static boolean USE_EVS_BLOCKING = false;
    public static boolean USE_EVS_BLOCKING_HTTP_CLIENT = true;
    public static boolean FT_SYNC_PING = false;
    public static boolean DBCLEANER_ASSERTION_RECOVERY = true;

    /** seconds to wait for the broker's answer to a connect */
    public static int     CONNECT_RESPONSE_TIMEOUT = 30;
    public static int     HTTP_CONNECT_TIMEOUT = 30000;
    public static int     HTTP_CLOSE_TIMEOUT = 30000;
    public static int     JMS_SEND_TIMEOUT_DEFAULT = 30000;

    public static String  COMPRESSION_FACTORY = "progress.message.util.CompressionFactory";
    public static String  LOGIN_SPI_CLASS_NAME = null;

    /** size of the buffers of the secure streams */
    public static final int IO_SECURITY_BUFFER_SIZE = 16384;

    // i/o buffer sizes of a connection
    public static int INITIAL_SEND_IO_BUFFER_SIZE = 8192;
    public static int MIN_SEND_IO_BUFFER_SIZE     = 1024;
    public static int MAX_SEND_IO_BUFFER_SIZE     = 65536;
    public static int INITIAL_RCV_IO_BUFFER_SIZE  = 8192;
    public static int MIN_RCV_IO_BUFFER_SIZE      = 1024;
    public static int MAX_RCV_IO_BUFFER_SIZE      = 65536;

    public static int HTTP_INITIAL_SEND_IO_BUFFER_SIZE = 8192;
    public static int HTTP_MIN_SEND_IO_BUFFER_SIZE     = 1024;
    public static int HTTP_MAX_SEND_IO_BUFFER_SIZE     = 65536;
    public static int HTTP_INITIAL_RCV_IO_BUFFER_SIZE  = 8192;
    public static int HTTP_MIN_RCV_IO_BUFFER_SIZE      = 1024;
    public static int HTTP_MAX_RCV_IO_BUFFER_SIZE      = 65536;

    // socket buffer sizes
    public static int SOCKET_INITIAL_SEND_BUFFER_SIZE = 65536;
    public static int SOCKET_MIN_SEND_BUFFER_SIZE     = 8192;
    public static int SOCKET_MAX_SEND_BUFFER_SIZE     = 262144;
    public static int SOCKET_INITIAL_RCV_BUFFER_SIZE  = 65536;
    public static int SOCKET_MIN_RCV_BUFFER_SIZE      = 8192;
    public static int SOCKET_MAX_RCV_BUFFER_SIZE      = 262144;

    public static int HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE = 65536;
    public static int HTTP_SOCKET_MIN_SEND_BUFFER_SIZE     = 8192;
    public static int HTTP_SOCKET_MAX_SEND_BUFFER_SIZE     = 262144;
    public static int HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE  = 65536;
    public static int HTTP_SOCKET_MIN_RCV_BUFFER_SIZE      = 8192;
    public static int HTTP_SOCKET_MAX_RCV_BUFFER_SIZE      = 262144;

    /** key bits of the session keys: 56, 40 or 0 */
    private static int s_keyBits = 56;

    //------------------------------------------------------------------
    // names

    /** appid asked for by a client that wants the broker to assign a temporary one */
    public static final String REQUEST_TMP_APPID = "$TMP$";
    /** prefix of the appids the broker assigns */
    public static final String TMP_APPID_PREFIX = "$TMPAPPID$";
    public static final String JMS_CONNECTION_APPID_SUFFIX = "$CONNECTION$";
    public static final String JMS_SESSION_NAME_DEFAULT = "JMSSessNameless";
    /** remote node name of the http direct routes */
    public static final String SONIC_HTTP = "HTTP";

    private static final String SESSION_MARK = "$SESSION$";
    private static final String NONDURABLE_MARK = "$NONDURABLE$";
    private static final String TOPIC_CC_MARK = "$CC$$TS$";
    private static final String QR_MARK = "$QR$";
    private static final String DURABLE_MARK = "$DURABLE$";
    private static final String DURABLE_CC_MARK = "$DURABLE$$CC$";
    private static final String GROUP_SUBSCRIPTION_MARK = "$GROUPSUBSCRIPTION$";

    private static final String ADMIN_PREFIX = "$ISYS.admin.";
    private static final String DIRECTED_PREFIX = "$ISYS.USERS.";

    /**
     * Computed once at class load from the fixed level names.
     */
    public static final int ISYS_SCODE = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
    public static final int USERS_SCODE = SubjectUtil.computeSCode("USERS", 0, "USERS".length());

    //------------------------------------------------------------------
    // messages

    public static final String BAD_HOST_FORMAT = prAccessor.getString("STR153");
    public static final String CONNECT_MAX_EXCEEDED = prAccessor.getString("STR154");
    public static final String CONNECT_LOW_LEVEL_ERR = prAccessor.getString("STR155");
    public static final String CONNECT_EXCEPTION = prAccessor.getString("STR157");
    public static final String CONNECT_REJECTED = prAccessor.getString("CONNECT_REJECTED");
    public static final String IP_ADDRESS_MAX_EXCEEDED = prAccessor.getString("IPAddressLimitExceeded");
    public static final String IB_CONNECT_REFUSED = prAccessor.getString("STR021");
    public static final String ADMIN_CLIENT_DEAD = prAccessor.getString("STR163");
    public static final String SUB_REQ_ERROR = prAccessor.getString("STR165");
    public static final String PARAM_IS_NULL = prAccessor.getString("STR150");
    public static final String REQ_TIMEOUT = prAccessor.getString("STR162");
    public static final String ERRMSG_TXN_ACC_VIOL = prAccessor.getString("STR160");
    public static final String INVALID_BEG_TXN_REPLY = prAccessor.getString("STR161");

    //------------------------------------------------------------------
    // session protocol versions

    private static final byte MIN_SESSION_VER = 26;
    private static final byte MAX_SESSION_VER = 32;

    //------------------------------------------------------------------
    // log

    private static PrintStream s_log = System.out;

    /**
     * SimpleDateFormat is not thread safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> s_dateFormat = new ThreadLocal<SimpleDateFormat>()
    {
        protected SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat("yy/MM/dd HH:mm:ss");
        }
    };

    public static PrintStream getLog()
    {
        return s_log;
    }

    public static int getLevelSevere()  { return SEVERE; }
    public static int getLevelWarning() { return WARNING; }
    public static int getLevelInfo()    { return INFO; }

    /** Writes a line to the log. */
    public static void logln(String line)
    {
        PrintStream log = getLog();
        // The stream is locked so lines from different threads don't interleave, and it is flushed
        // before the lock is released.
        synchronized (log)
        {
            log.println(line);
            log.flush();
        }
    }

    /** Writes text to the log, without a line end. */
    public static void log(String text)
    {
        PrintStream log = getLog();
        synchronized (log)
        {
            log.print(text);
            log.flush();
        }
    }

    /** Writes a time stamped message of the given level to the log. */
    public static void logMessage(String msg, int level)
    {
        // levelName ends in a space. Any level outside 1 to 3 prints as trace.
        logln("[" + s_dateFormat.get().format(new Date()) + "] " + levelName(level) + msg);
    }

    /** Writes a time stamped message and the stack trace of t to the log. */
    public static void logMessage(String msg, Throwable t, int level)
    {
        // With a null t only the message is logged.
        logMessage(msg + ((t == null) ? "" : ("\n" + DebugObject.stackTrace(t))), level);
    }

    /** Writes a throwable and its stack trace to the log. */
    public static void logMessage(Throwable t, int level)
    {
        // A null t logs the text "null".
        logMessage(String.valueOf(t), t, level);
    }

    private static String levelName(int level)
    {
        switch (level)
        {
            case SEVERE:  return "(severe) ";
            case WARNING: return "(warning) ";
            case INFO:    return "(info) ";
            default:      return "(trace) ";
        }
    }

    //------------------------------------------------------------------
    // configuration

    /**
     * Reads the tunables from the system properties of the same name.
     */
    public static synchronized void sessionLoadConfig()
    {
        // Each value defaults to its current one, so a missing property, or a second call, keeps
        // what was set before.
        DEBUG = getBoolean("DEBUG", DEBUG);
        FLOW_DEBUG = getBoolean("FLOW_DEBUG", FLOW_DEBUG);
        DEBUG_FILTERS = getString("DEBUG_FILTERS", DEBUG_FILTERS);
        DIAG_MGRAM_HISTORY = getBoolean("DIAG_MGRAM_HISTORY", DIAG_MGRAM_HISTORY);
        LISTENER_CAPTURE_BUFFER_SIZE = getInt("LISTENER_CAPTURE_BUFFER_SIZE", LISTENER_CAPTURE_BUFFER_SIZE);
        SENDER_CAPTURE_BUFFER_SIZE = getInt("SENDER_CAPTURE_BUFFER_SIZE", SENDER_CAPTURE_BUFFER_SIZE);
        CAPTURE_BUFFER_FILTER = getString("CAPTURE_BUFFER_FILTER", CAPTURE_BUFFER_FILTER);
        CLIENT_SEND_DELAY = getInt("CLIENT_SEND_DELAY", CLIENT_SEND_DELAY);
        TCP_NODELAY = getBoolean("TCP_NODELAY", TCP_NODELAY);
        DISABLE_NIO = getBoolean("DISABLE_NIO", DISABLE_NIO);
        USE_EVS_HTTP = getBoolean("USE_EVS_HTTP", USE_EVS_HTTP);
        USE_EVS_BLOCKING = getBoolean("USE_EVS_BLOCKING", USE_EVS_BLOCKING);
        USE_EVS_BLOCKING_HTTP_CLIENT = getBoolean("USE_EVS_BLOCKING_HTTP_CLIENT", USE_EVS_BLOCKING_HTTP_CLIENT);
        FT_SYNC_PING = getBoolean("FT_SYNC_PING", FT_SYNC_PING);
        DBCLEANER_ASSERTION_RECOVERY = getBoolean("DBCLEANER_ASSERTION_RECOVERY", DBCLEANER_ASSERTION_RECOVERY);
        CONNECT_RESPONSE_TIMEOUT = getInt("CONNECT_RESPONSE_TIMEOUT", CONNECT_RESPONSE_TIMEOUT);
        HTTP_CONNECT_TIMEOUT = getInt("HTTP_CONNECT_TIMEOUT", HTTP_CONNECT_TIMEOUT);
        HTTP_CLOSE_TIMEOUT = getInt("HTTP_CLOSE_TIMEOUT", HTTP_CLOSE_TIMEOUT);
        JMS_SEND_TIMEOUT_DEFAULT = getInt("JMS_SEND_TIMEOUT_DEFAULT", JMS_SEND_TIMEOUT_DEFAULT);
        COMPRESSION_FACTORY = getString("COMPRESSION_FACTORY", COMPRESSION_FACTORY);
        LOGIN_SPI_CLASS_NAME = getString("LOGIN_SPI_CLASS_NAME", LOGIN_SPI_CLASS_NAME);
        // The broker sets its limit through setMaxMsgSize instead.
        if (!IN_BROKER)
            MAX_MSG_SIZE = getInt("MAX_MSG_SIZE", MAX_MSG_SIZE);
        int keyBits = getInt("KEY_BITS", s_keyBits);
        // An invalid value keeps the previous bits and only logs a warning.
        if (keyBits == 56 || keyBits == 40 || keyBits == 0)
            s_keyBits = keyBits;
        else
            logMessage(prAccessor.getString("STR169"), WARNING);
        CONFIGURED = true;
    }

    private static String getString(String name, String def)
    {
        String v = System.getProperty(name);
        // Trimmed. An empty property gives "", not the default.
        return (v == null) ? def : v.trim();
    }

    private static boolean getBoolean(String name, boolean def)
    {
        String v = System.getProperty(name);
        // Only "true" in any case gives true. Any other text, such as "yes", gives false, not the
        // default.
        return (v == null) ? def : Boolean.valueOf(v.trim()).booleanValue();
    }

    private static int getInt(String name, int def)
    {
        String v = System.getProperty(name);
        if (v == null)
            return def;
        try
        {
            // Text that is not an int, such as "8k", silently gives the default.
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static void setMaxMsgSize(int maxMsgSize)
    {
        MAX_MSG_SIZE = maxMsgSize;
    }

    /** @return the key bits of the session keys */
    public static int getKeyBits()
    {
        return s_keyBits;
    }

    /**
     * Makes the https proxy settings of the JVM follow the http ones, where
     * only those were given.
     */
    public static void initHTTPSProxySetting()
    {
        // Copies only when https.proxyHost is unset and http.proxyHost is set. The port is copied
        // only along with the host, and only if no https port is given.
        if (System.getProperty("https.proxyHost") == null && System.getProperty("http.proxyHost") != null)
        {
            System.setProperty("https.proxyHost", System.getProperty("http.proxyHost"));
            if (System.getProperty("https.proxyPort") == null && System.getProperty("http.proxyPort") != null)
                System.setProperty("https.proxyPort", System.getProperty("http.proxyPort"));
        }
    }

    /**
     * Makes an instance of the client login SPI class; null when no class
     * name is given.
     *
     * @throws JMSSecurityException if the class cannot be loaded or made
     */
    public static ILogin createILoginInstance(String className) throws JMSSecurityException
    {
        if (className == null || className.trim().length() == 0)
            return null;
        try
        {
            // The context class loader is preferred so a class visible only to the application can
            // be found. Otherwise this class's loader is used.
            Class<?> c = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader() != null
                                       ? Thread.currentThread().getContextClassLoader() : SessionConfig.class.getClassLoader());
            // Needs an accessible no-argument constructor and a class that implements ILogin.
            // Either failure ends in the catch below.
            return (ILogin) c.getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            JMSSecurityException jse = new JMSSecurityException("Cannot create the login SPI " + className + ": " + e);
            // Set as both the linked exception and the cause, so JMS and standard stack traces
            // show it.
            jse.setLinkedException(e);
            jse.initCause(e);
            throw jse;
        }
    }

    /** Makes the point-to-point flow control handler of an outbound context. */
    public static IPTPFlowControlHandler createPTPFlowControlHandler(IOutboundContext context)
    {
        return new PTPFlowControlHandlerP28(context.getFlowControllableOutputQueue(), context);
    }

    /**
     * @return true if uid/appid match the capture filter (or no filter is set)
     */
    public static boolean matchCaptureFilterToUidAppid(String uid, String appid)
    {
        String filter = CAPTURE_BUFFER_FILTER;
        if (filter == null || filter.length() == 0)
            return true;
        // For example uid "u1" and appid "a2" are matched as "u1/a2".
        String target = uid + "/" + appid;
        java.util.StringTokenizer st = new java.util.StringTokenizer(filter, ",");
        while (st.hasMoreTokens())
        {
            // Tokens are trimmed and the first match wins. A filter of only commas has no tokens
            // and matches nothing.
            if (wildcardMatch(st.nextToken().trim(), target))
                return true;
        }
        return false;
    }

    private static boolean wildcardMatch(String pattern, String s)
    {
        int star = pattern.indexOf('*');
        if (star < 0)
            return pattern.equals(s);
        String head = pattern.substring(0, star);
        if (!s.startsWith(head))
            return false;
        String rest = pattern.substring(star + 1);
        // i runs up to s.length() so that a star can match an empty tail.
        for (int i = head.length(); i <= s.length(); i++)
        {
            if (wildcardMatch(rest, s.substring(i)))
                return true;
        }
        return false;
    }

    //------------------------------------------------------------------
    // versions

    /** @return the product version of this code */
    public static VersionData getCurrentVersionData()
    {
        return new ClientConnectParms(0, 0, 0, 0, -1).getProductVersion();
    }

    private static boolean isSessionVerSupported(byte ver)
    {
        // Both bounds are inclusive.
        return ver >= MIN_SESSION_VER && ver <= MAX_SESSION_VER;
    }

    public static boolean isClientSessionVersionSupported(byte ver) { return isSessionVerSupported(ver); }
    public static byte getLatestSupportedClientSessionVers() { return MAX_SESSION_VER; }

    public static boolean isIBSessionVersionSupported(byte ver) { return isSessionVerSupported(ver); }
    public static byte getLatestSupportedIBSessionVers() { return MAX_SESSION_VER; }

    public static boolean isCAASessionVersionSupported(byte ver) { return isSessionVerSupported(ver); }
    public static byte getLatestSupportedCAASessionVers() { return MAX_SESSION_VER; }

    /** The JMS layer needs the session features of version 26 on. */
    public static boolean isJmsClientSessionVersSupported(byte ver) { return isSessionVerSupported(ver); }

    /**
     * @return true if a store of the given absolute table version can be
     *         upgraded to the version this broker uses
     */
    public static boolean isBrokerDBVersionUpgradable(int dbTableVersion)
    {
        // 0 or less is never upgradable, and neither is a store newer than this broker.
        return dbTableVersion > 0 && dbTableVersion <= Version.ABS_BROKER_DB_VERSION;
    }

    //------------------------------------------------------------------
    // subjects

    /** @return "$ISYS.admin." + uid + "." + appid */
    public static String getAdminPrefix(String uid, String appid)
    {
        return ADMIN_PREFIX + uid + "." + appid;
    }

    /** @return the uid level of an admin subject */
    public static String getUidFromAdminSubject(ISubject sub)
    {
        String subject = sub.getSubjectString();
        int start = ADMIN_PREFIX.length();
        // "$ISYS.admin.u1.a2.op" gives "u1". Without a '.' after the uid, substring throws.
        return subject.substring(start, subject.indexOf('.', start));
    }

    /** @return the appid level of an admin subject */
    public static String getAppidFromAdminSubject(ISubject sub)
    {
        String subject = sub.getSubjectString();
        // "$ISYS.admin.u1.a2.op" gives "a2". A '.' must follow the appid.
        int start = subject.indexOf('.', ADMIN_PREFIX.length()) + 1;
        return subject.substring(start, subject.indexOf('.', start));
    }

    /** @return the prefix of the events a connection gives its own handlers ("$SYS.client.") */
    public static String getClientPrefix()
    {
        return "$SYS.client.";
    }

    /**
     * @return "$ISYS.USERS." + operation + "." + uid + "." + appid + "." + collective + "." + broker
     */
    public static String getDirectedSubject(String uid, String appid, String collective, String broker, String operation)
    {
        return DIRECTED_PREFIX + operation + "." + uid + "." + appid + "." + collective + "." + broker;
    }

    /** @return true for the subjects of the system ("$SYS..." and "$ISYS...") */
    public static boolean isSystemSubject(String subject)
    {
        // A plain prefix test, so any subject starting with "$SYS" or "$ISYS" counts.
        return subject != null && (subject.startsWith("$SYS") || subject.startsWith("$ISYS"));
    }

    public static boolean isSystemSubject(ISubject subject)
    {
        return subject != null && isSystemSubject(subject.getSubjectString());
    }

    /**
     * The client id of uid/appid: the subject code of the appid in the high
     * 32 bits, that of the uid in the low 32 bits.
     */
    public static long stringToClientId(String uid, String appid)
    {
        int u = SubjectUtil.computeSCode(uid, 0, uid.length());
        int a = SubjectUtil.computeSCode(appid, 0, appid.length());
        // The mask stops a negative uid code from filling the high half. u = -1 sets only the low
        // 32 bits.
        return (((long) a) << 32) | (u & 0xffffffffL);
    }

    //------------------------------------------------------------------
    // application ids

    /** @return the appid of a durable subscription */
    public static String createDurableAppid(String clientId, String name, boolean controlChannel)
    {
        // ("c1", "s", false) gives "$DURABLE$c1$s". A null clientId gives "$DURABLE$$s".
        return (controlChannel ? DURABLE_CC_MARK : DURABLE_MARK) + ((clientId == null) ? "" : clientId) + "$" + name;
    }

    private static String durableBody(String appid)
    {
        // The control channel mark is tested first because it starts with the plain durable mark.
        if (appid.startsWith(DURABLE_CC_MARK))
            return appid.substring(DURABLE_CC_MARK.length());
        if (appid.startsWith(DURABLE_MARK))
            return appid.substring(DURABLE_MARK.length());
        return appid;
    }

    /** @return the subscription name of a durable appid */
    public static String getDurableSubNameFromAppid(String appid)
    {
        String body = durableBody(appid);
        // The name is taken after the last '$'. "$DURABLE$c1$a$b" gives "b", and the client id
        // part becomes "c1$a".
        return body.substring(body.lastIndexOf('$') + 1);
    }

    /** @return the JMS client id of a durable appid */
    public static String getDurableJMSClientIDFromAppid(String appid)
    {
        String body = durableBody(appid);
        int sep = body.lastIndexOf('$');
        // With no '$' left the client id is "".
        return (sep < 0) ? "" : body.substring(0, sep);
    }

    public static boolean isNonDurableSubscriber(String appid)
    {
        return appid != null && appid.indexOf(NONDURABLE_MARK) >= 0;
    }

    public static boolean isJMSSession(String appid)
    {
        return appid != null && appid.indexOf(SESSION_MARK) >= 0;
    }

    public static boolean isGroupSubscriptionAppid(String appid)
    {
        return appid != null && appid.startsWith(GROUP_SUBSCRIPTION_MARK);
    }

    /**
     * Messages may be flowed to disk for the JMS subscribers (durable and
     * not durable) only.
     */
    public static boolean isFlowToDiskSupported(String appid)
    {
        // The DURABLE_CC_MARK test is needed because control channel appids also start with
        // DURABLE_MARK.
        return appid != null
            && (appid.indexOf(NONDURABLE_MARK) >= 0
                || (appid.startsWith(DURABLE_MARK) && !appid.startsWith(DURABLE_CC_MARK)));
    }

    private static String connectIDBefore(String appid, String mark)
    {
        if (appid == null)
            return null;
        int idx = appid.indexOf(mark);
        // An appid without the mark is returned whole.
        return (idx < 0) ? appid : appid.substring(0, idx);
    }

    /** @return the connect id of a session appid */
    public static String getConnectIDFromSessionAppID(String appid)
    {
        return connectIDBefore(appid, SESSION_MARK);
    }

    /** @return the connect id of a queue receiver appid */
    public static String getConnectIDFromQueueReceiverAppid(String appid)
    {
        // "$CC$$QR$" is tested first because it contains "$QR$". The plain test would leave "$CC$"
        // at the end of the connect id.
        if (appid != null && appid.indexOf("$CC$" + QR_MARK) >= 0)
            return connectIDBefore(appid, "$CC$" + QR_MARK);
        return connectIDBefore(appid, QR_MARK);
    }

    /** @return the connect id of a topic subscriber appid */
    public static String getConnectIDFromSubscriberAppid(String appid)
    {
        // Control channel subscribers are tested first. All others are cut at the nondurable mark.
        if (appid != null && appid.indexOf(TOPIC_CC_MARK) >= 0)
            return connectIDBefore(appid, TOPIC_CC_MARK);
        return connectIDBefore(appid, NONDURABLE_MARK);
    }
}
