/*
 * Implements a JMS connection on top of a lower-level connection object held in m_zconnection. The
 * constructor copies the environment table, applies its settings to that object, connects
 * (following at most one broker redirect), and then asks the broker for a broker ID and connection
 * ID, which later seed message IDs. start, stop and close each run under m_startStopLock and pass
 * the operation on to every JMS session and then to every connection consumer; they keep the first
 * JMSException and throw it only after all have been processed. close also deletes temporary
 * destinations and disconnects, and the inner message handler turns broker system subjects into
 * connection state changes, closing the connection when it is dropped. A per-thread invocation map
 * and an invocation graph record what each thread is waiting on, so sessions can tell whether a
 * close or stop is waiting on them.
 */
package progress.message.jimpl;

import com.bradetec.security.pass.client.ILogin;

import java.applet.Applet;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.ConnectionConsumer;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerStateDiscarded;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EBrokerVersionMismatchNoSSL;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidCompressionFactory;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETemporaryQueueLimitExceeded;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnresolvedConnectionURLs;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.ConnectionStateChangeListener;
import progress.message.jclient.RejectionListener;
import progress.message.jimpl.api.IConnection;
import progress.message.net.ESocketConnectTimeout;
import progress.message.net.ProgressInetAddress;
import progress.message.resources.prMessageFormat;
import progress.message.util.BiDirHashMap;
import progress.message.util.BiDirMap;
import progress.message.util.IMetricsListener;
import progress.message.util.jclient.SharedSubscriptionUtil;
import progress.message.zclient.ClientData;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IErrorCodes;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;

/**
 * Also implements IDoubtResolver, so the constructor can register this object as the
 * application-level resolver when fault tolerance is enabled.
 */
public class Connection implements progress.message.jclient.Connection, IDoubtResolver, IConnection {

  /**
   * Loaded by name on every createConnectionConsumer and createDurableConnectionConsumer call; if
   * it cannot be loaded or instantiated, the caller gets a JMSException carrying the class name.
   */
  private static final String CONNECTION_CONSUMER_FACTORY_CLASS = "progress.message.jimpl.aspi.CCFactory";

  /**
   * Replaced in the constructor when the broker redirects the first connect. Most methods below
   * dereference it without a null check, so they assume construction succeeded.
   */
  protected progress.message.zclient.Connection m_zconnection = null;

  /**
   * Created in the constructor before the z-connection because it is passed to createZConnection;
   * its session later becomes m_ackSession.
   */
  MessageHandler m_zmessageHandler = null; // default message handler for zconnection
  private ExceptionListener exceptionListener = null;
  ConnectionStateChangeListener connectionStateChangeListener = null;

  /**
   * Creates every z-connection, and is also asked whether persistence is enabled, which forces the
   * send timeout to 0 and makes checkPersistence throw.
   */
  ZConnectionFactory m_zConnectionFactory;

  /**
   * Taken from the constructor argument when that is non-null; otherwise setClientID can set it
   * once, and only while no session exists.
   */
  private String m_clientID = null;

  /**
   * Both IDs are read from the reply to the getConnectionID admin request in setNewConnectionID;
   * m_connID supplies the upper part of each message ID.
   */
  private long m_brokerID;
  private long m_connID;
  /**
   * Per-connection-ID counter that forms the low 16 bits of message IDs; it is reset to 0 whenever
   * a new connection ID is fetched and is guarded by m_lastLocalIdObject.
   */
  private long m_lastLocalID = 0;
  private Object m_lastLocalIdObject = new Object();
  /**
   * Once the counter passes 65535 it no longer fits in 16 bits, so getNextMessageID fetches a
   * fresh connection ID instead.
   */
  private static final int MAX_LOCALID = (1 << 16) - 1;   // 65535

  /**
   * Set only after startDelivery succeeds and cleared only after stopDelivery succeeds; it is read
   * under m_startStopLock to decide whether a newly added session or consumer must be started at
   * once.
   */
  private boolean m_deliveryStarted = false;

  /**
   * m_closed is set at the end of closeImpl even when disconnect failed; checkClosed uses it for
   * getters and createSession.
   */
  private volatile boolean m_closed = false;
  /**
   * Set by the first close() and never cleared, so later close calls do nothing and checkClosing
   * rejects start, stop, consumer creation and new z-connections.
   */
  private volatile boolean m_closing = false;
  /**
   * True only while stopImpl runs; it lets addJMSSession stop waiting for m_startStopLock.
   */
  private volatile boolean m_stopping = false;

  // initialized in ctor
  private Lock m_closeLock;

  /**
   * Held by start, stop, close and the consumer add methods, so delivery state cannot change
   * between checking m_deliveryStarted and starting a new session or consumer.
   */
  private ReentrantLock m_startStopLock = new ReentrantLock();
  
  // 3 = closed
  private volatile int m_connectionState = ConnectionStateChangeListener.CLOSED;
  /**
   * Every z-connection registered through addZConnection; closeAllZConnections disconnects
   * whatever is still listed after the connection drops.
   */
  private Vector<progress.message.zclient.Connection> m_zconnections = new Vector<progress.message.zclient.Connection>();


  /**
   * From the LocalStoreDirectory environment key; null when absent.
   */
  private String m_storeDir = null;
  /**
   * Copied from the z-connection once connect succeeds.
   */
  private boolean m_isSecure = false;

  public boolean isSecure() {
    return m_isSecure;
  }

  /**
   * True only when the persistentDelivery string parses as true, ignoring case.
   */
  private boolean m_defaultToPersistentDelivery  = false;

  boolean m_hasCC = false;
  
  /**
   * Session of the default message handler, fetched straight after the z-connection is created.
   */
  protected progress.message.zclient.Session m_ackSession = null;

  /**
   * Every iteration copies this Vector under its monitor first, so sessions can be added or
   * removed while start, stop or close walks the copy.
   */
  private Vector<Session> m_jmsSessions = new Vector<Session>();

  /**
   * Durable connection consumers keyed by subscription name; adding a second one under the same
   * name unsubscribes the one it replaces.
   */
  private Hashtable<String, DurableSubscriber> m_DurableConnConsumers = new Hashtable<String, DurableSubscriber>();
  /**
   * Non-durable connection consumers without duplicates; shared subscription requests are checked
   * against this list.
   */
  private Vector<MessageConsumer> m_NonDurConnConsumers = new Vector<MessageConsumer>();

  /**
   * Operation codes passed through processStopClose to ccStartStopClose.
   */
  final static int START = 1;
  final static int STOP = 2;
  final static int CLOSE = 3;
  
  /**
   * From the selectorAtBroker environment key, read after connecting.
   */
  private boolean m_isSelectorAtBroker = false;
  private boolean m_isFaultTolerant = false;

  /**
   * From durableSubscriberMessageOrder; the value must be a Boolean, because it is cast without a
   * check.
   */
  private boolean m_defaultDurableMessageOrder = false;
  
  /**
   * Both stay -1 unless the prefetchCount or prefetchThreshold environment strings are present.
   */
  private int m_prefetchCount = -1;
  private int m_prefetchThreshold = -1;
  
  private boolean m_minimizeSubscriberTraffic = false;
  
  /**
   * Final value is set at the end of the constructor: a non-positive SEND_TIMEOUT becomes the
   * SessionConfig default, and it becomes 0 when persistence is enabled. It is given only to
   * non-transacted sessions.
   */
  protected int m_sendTimeoutMs = 0;

  /**
   * Only stored and returned here.
   */
  protected javax.jms.Session m_defaultJSession = null;
  /**
   * Created lazily on the first add, and set back to null by close; each map is guarded by its own
   * sync object rather than by the Hashtable itself.
   */
  private Hashtable<String, TemporaryQueue> m_tempQueues;
  private final Object m_tempQueuesSync = new Object();
  private Hashtable<String, TemporaryTopic> m_tempTopics;
  private final Object m_tempTopicsSync = new Object();
  
  /**
   * Overridden by the defaultTxnBatchSize Integer key.
   */
  private int m_defaultTxnBatchSize = 51200; // 50 * 1024
  private int m_flowToDisk = 0;
  private boolean m_splitMultiTopicDelivery = false;
  private boolean m_rethrowCCRuntimeExceptions = false;
  private int m_qopCacheSize = 128;
  private int m_maxDeliveryCount = 0;

  /**
   * These three are assigned before the constructor's try block, each from an environment key or
   * else from the ConnectionFactory default.
   */
  private final int m_asyncDeliveryMode;
  private final int m_deliveryDoubtWindow;
  private final long m_deliveryCloseTimeout;
 
  /**
   * Created before the z-connection, which receives it; it is told onConnected after setup and
   * shut down in the second phase of close.
   */
  private final RejectionProcessor m_rejectionProc;

  // Maps dispatch threads to their sessions
  private BiDirMap m_sessionMap = new BiDirHashMap();
  // Used to detect potential deadlock when closing the Connection
  private InvocationMap m_invocationMap = new StopCloseInvocationMap(m_sessionMap);
  /**
   * Shares both maps with the invocation map; isPath synchronizes on the invocation map, whose
   * push and pop are synchronized on the same object, so stacks cannot change during a walk.
   */
  private InvocationGraph m_invocationGraph = new InvocationGraph(m_sessionMap, m_invocationMap);

  /**
   * For each thread, a stack of the objects it is currently waiting on, either this Connection or
   * a Session. The begin/end wait methods push and pop, and a thread's entry is removed when its
   * stack empties, so the map holds only threads that are waiting.
   */
  static class InvocationMap {

    // key = thread; value = List<Object>
    private final Map<Thread, List<Object>> threads = new HashMap<Thread, List<Object>>();

    public InvocationMap() {
    }

    /**
     * Creates the thread's stack on first use; the same object may be pushed several times.
     */
    public synchronized void push(Thread thread, Object obj) {
      List<Object> stack = threads.get(thread);
      if (stack == null) {
        stack = new ArrayList<Object>();
        threads.put(thread, stack);
      }
      stack.add(obj);
    }

    /**
     * Removes the most recent entry, so pushes and pops on one thread must nest; it returns null
     * when the thread has no stack.
     */
    public synchronized Object pop(Thread thread) {
      List<Object> stack = threads.get(thread);
      Object obj = null;
      if (stack != null) {
        obj = stack.remove(stack.size() - 1);
        if (stack.isEmpty()) {
          threads.remove(thread);
        }
      }
      return obj;
    }

    /**
     * Not synchronized itself; it returns the live list, or an immutable empty list for a thread
     * that is not waiting, and relies on InvocationGraph holding the map's monitor.
     */
    List<Object> getInvocationStack(Thread thread) {
      List<Object> stack = threads.get(thread);
      if (stack == null) {
        stack = Collections.emptyList();
      }
      return stack;
    }
  }

  // This class is needed because it's possible that the
  // Connection is waiting for a Session while the Session
  // is waiting for the Connection. Pushing an invocation
  // wakes up anyone waiting on the close lock of the session
  // dispatched by the pushing thread.
  static class StopCloseInvocationMap extends InvocationMap {
    /**
     * Dispatch-thread to session map, shared with the Connection.
     */
    private final BiDirMap sessionMap;
    public StopCloseInvocationMap(BiDirMap sessionMap) {
      this.sessionMap = sessionMap;
    }

    /**
     * Notifies after super.push has returned, so the map's monitor is not held while taking the
     * session's close lock.
     */
    @Override
    public void push(Thread thread, Object obj) {
      super.push(thread, obj);
      notifyCloseLock(thread);
    }

    /**
     * Nothing happens when the pushing thread is not a registered dispatcher. Otherwise every
     * thread waiting on that session's close lock wakes and can re-check isWaitingForSession.
     */
    private void notifyCloseLock(Thread thread) {
      Session session = null;
      synchronized (sessionMap) {
        session = (Session) sessionMap.getValue(thread);
      }
      if (session != null) {
        Object lock = session.getCloseLock();
        synchronized (lock) {
          lock.notifyAll();
        }
      }
    }
  }

  /**
   * Depth-first search over wait relations: a thread waits on the objects in its stack, and a
   * session leads to the thread that dispatches it.
   */
  static class InvocationGraph {

    private final BiDirMap sessionMap;
    private final InvocationMap invocationMap;

    public InvocationGraph(BiDirMap sessionMap, InvocationMap invocationMap) {
      this.sessionMap = sessionMap;
      this.invocationMap = invocationMap;
    }

    // Returns true if the thread, directly or through the dispatch threads of
    // the sessions it is waiting for, is waiting for the given object or for a Connection.
    public boolean isPath(Thread thread, Object session) {
      // Held for the whole walk so the recursive reads of getInvocationStack see one consistent
      // state.
      synchronized (invocationMap) {
        return isPath(thread, session, new HashSet());
      }
    }

    /**
     * Example: thread A waits on session S1; S1's dispatcher B waits on the Connection; so
     * isPath(A, S2) is true. The visited set stops the walk on cycles and counts each thread once.
     */
    private boolean isPath(Thread thread, Object obj, Set<Thread> visited) {
      if (visited.contains(thread)) {
        return false;
      }
      visited.add(thread);
      for (Object o : invocationMap.getInvocationStack(thread)) {
        // Any Connection in a stack counts as a hit, whatever the target object, so a thread
        // blocked inside stop or close is reported as waiting.
        if (o instanceof Connection || o == obj) {
          return true;
        } else {
          Thread otherThread = null;
          synchronized (sessionMap) {
            // Maps the waited-on object back to its dispatch thread; null means it is not a
            // dispatched session, so the search does not continue past it.
            otherThread = (Thread) sessionMap.getKey(o);
          }
          if (otherThread != null && isPath(otherThread, obj, visited)) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Reads every setting from the environment table and configures the z-connection before connect.
   * A failure that happens after the z-connection exists is mapped in the catch blocks below,
   * which call cleanUp before throwing a JMSException.
   */
  public Connection(String connectID,
                    String username,
                    String password,
                    Applet  applet,
                    String clientID,
                    Hashtable environment) throws JMSException {
    m_closeLock = new Lock(this);

    // Cloned so that later lookups are unaffected by changes the caller makes to its table.
    Hashtable env = null;
    if (environment != null) {
      env = (Hashtable)environment.clone();
    }

    String pingInterval = null;
    long pingIntervalValue = -1;

    // The final fields are assigned here, before the try block, so each is definitely set exactly
    // once; missing keys fall back to ConnectionFactory defaults.
    Integer asyncDeliveryMode = null;
    if (env != null) {
      asyncDeliveryMode = (Integer) env.get("ASYNCHRONOUS_DELIVERY_MODE");
    }
    if (asyncDeliveryMode != null) {
      m_asyncDeliveryMode = asyncDeliveryMode;
    } else {
      m_asyncDeliveryMode = ConnectionFactory.ASYNCHRONOUS_DELIVERY_MODE_DEFAULT;
    }

    Long deliveryCloseTimeout = null;
    if (env != null) {
      deliveryCloseTimeout = (Long) env.get("DELIVERY_CLOSE_TIMEOUT");
    }
    if (deliveryCloseTimeout != null) {
      m_deliveryCloseTimeout = deliveryCloseTimeout;
    } else {
      // The default is an Integer, widened to long through intValue.
      m_deliveryCloseTimeout = ConnectionFactory.DELIVERY_CLOSE_TIMEOUT_DEFAULT.intValue();
    }

    Integer deliveryDoubtWindow = null;
    if (env != null) {
      deliveryDoubtWindow = (Integer) env.get("DELIVERY_DOUBT_WINDOW");
    }
    if (deliveryDoubtWindow != null) {
      m_deliveryDoubtWindow = deliveryDoubtWindow;
    } else {
      m_deliveryDoubtWindow = ConnectionFactory.DELIVERY_DOUBT_WINDOW_DEFAULT;
    }

    m_rejectionProc = new RejectionProcessor(this);

    try {
      // Usernames containing '*', '#' or '$' are rejected. The dots that remain are then changed
      // to '$', so "a.b" becomes "a$b"; any '$' in the result therefore came from a '.'.
      if (username != null && (username.indexOf("*") != -1 || username.indexOf("#") != -1 || username.indexOf("$") != -1)) {
        throw JMSExceptionUtil.createJMSSecurityException(
              prAccessor.getString("CONN_INVALID_USER"), null);
      }
      if (username != null)
        username = username.replace('.','$');

      ILogin loginSpi = null;
      /*
       * If we are using login_spi_object then use that instance.
       */
      if ((env != null) && env.containsKey("login_spi_object")) {
        loginSpi = (ILogin)env.get("login_spi_object");
      }
      /*
       * If login_spi_object was missing, and vm level property is set to use a custom login_spi
       * then instantiate a login_spi_object based on login_spi class name.
       */
      if (loginSpi == null) {
        // Used only when the class name is non-blank.
        if (SessionConfig.LOGIN_SPI_CLASS_NAME != null && ! (SessionConfig.LOGIN_SPI_CLASS_NAME.trim().length() == 0)) {
          loginSpi = SessionConfig.createILoginInstance(SessionConfig.LOGIN_SPI_CLASS_NAME);
        }
      }

      // The credentials carry the login object's SPI, or null when no login object was found; the
      // same choice later sets setAuthenticationSPIEnabled.
      Credentials credentials = new Credentials(username, password, loginSpi != null ? loginSpi.getLoginSPI(): null);

      m_zmessageHandler = new DefaultMessageHandler();
      // The factory gets the original value, which may be null, while the z-connection gets it
      // with "$CONNECTION$" appended: null becomes "$CONNECTION$" and "app" becomes
      // "app$CONNECTION$".
      String connectIdParm = connectID;
      if (connectID == null)
        connectID = "";
      connectID = connectID + "$CONNECTION$";
      if (clientID != null)
        m_clientID = clientID;

      m_zConnectionFactory = new ZConnectionFactory(this, env, connectIdParm);
      m_zconnection =  m_zConnectionFactory.createZConnection(connectID, credentials, m_zmessageHandler, true, m_rejectionProc);
      if (loginSpi != null) {
        m_zconnection.setAuthenticationSPIEnabled(true);
      } else {
        m_zconnection.setAuthenticationSPIEnabled(false);
      }
 
      
      // Registered so that closeAllZConnections can reach it; this succeeds because m_closing is
      // still false.
      addZConnection(m_zconnection);

      m_ackSession = m_zmessageHandler.getSession();

      // These settings are applied after the creation of the
      // connection and session, but before the connect
      mZConnectionSetApplet(applet);

      m_storeDir = (String) env.get("LocalStoreDirectory");

      // Fault tolerance is requested from the environment here and read back from the z-connection
      // after connecting.
      Boolean faultTolerant = (Boolean) env.get ("faultTolerant");
      m_isFaultTolerant = (faultTolerant != null) ? faultTolerant.booleanValue() : false;
      m_zconnection.setEnableFaultTolerance(m_isFaultTolerant);
      if (m_isFaultTolerant) {
        m_zconnection.setApplicationLevelResolver(this);
      }

      // Given in seconds and stored in milliseconds: 30 becomes 30000.
      Integer failoverReconnectTimeout = (Integer)env.get("faultTolerantReconnectTimeout");
      if (failoverReconnectTimeout != null) {
        m_zconnection.setFailoverReconnectTimeout(failoverReconnectTimeout.intValue() * 1000);
      }

      // A negative value is normalised to -1L; other values are converted from seconds, so 10
      // becomes 10000.
      Integer initialConnectTimeout = (Integer)env.get("initialConnectTimeout");
      if (initialConnectTimeout != null) {
        int ict = initialConnectTimeout.intValue();
        if (ict < 0) {
          m_zconnection.setInitialConnectTimeout(-1L);
        } else {
          m_zconnection.setInitialConnectTimeout(ict * 1000);
        }
      }

      Integer socketConnectTimeout = (Integer)env.get("SOCKET_CONNECT_TIMEOUT");
      configConnectionTimeout(socketConnectTimeout);

      // extract the ping interval from the hashtable
      pingInterval = (String)env.get("pingInterval");

      // Defaults to 60 when the key is missing or empty. A non-numeric value cleans up the
      // z-connection and throws here, before any broker contact.
      pingIntervalValue = 60L;
      if(pingInterval!=null && !"".equals(pingInterval)){
          try {
              pingIntervalValue = Long.parseLong(pingInterval);
          } catch(NumberFormatException nfe){
              if (m_zconnection !=null) m_zconnection.cleanUp();
              throw JMSExceptionUtil.createJMSException(nfe);
          }
      }

      // Chooses a synchronous or asynchronous ping; see setPingInterval.
      setPingInterval(pingIntervalValue);
      
      // Set the size of the client transaction buffer
      Long txBufferSize = (Long)env.get("clientTransactionBufferSize");
      if (txBufferSize != null) {
        m_zconnection.setTxBufferSize(txBufferSize.longValue());
      }

      // decide state of loadbalance based on the hashtable loadbalancing attribute
      // default to false
      String loadBalancing = (String)env.get("loadBalancing");
      // Boolean.valueOf is true only for "true", ignoring case, so any other text disables load
      // balancing.
      boolean enableLoadBalancing = (loadBalancing != null) ? Boolean.valueOf(loadBalancing.trim()).booleanValue() : false;

      String persistentDelivery = (String)env.get("persistentDelivery");
      m_defaultToPersistentDelivery = (persistentDelivery != null) ? Boolean.valueOf(persistentDelivery.trim()).booleanValue() : false;

      if(env.containsKey("durableSubscriberMessageOrder")){
        m_defaultDurableMessageOrder = ((Boolean)env.get("durableSubscriberMessageOrder")).booleanValue();
      }

      // extract the monitor interval from the hashtable
      String monitorIntervalString = (String)env.get("monitorInterval");
      // -1 when absent. The string is parsed with new Integer, which throws NumberFormatException
      // on text that is not a number.
      Integer monitorInterval = monitorIntervalString != null ? new Integer(monitorIntervalString) : new Integer(-1);

      // Set the monitor interval
      m_zconnection.setMonitorInterval(monitorInterval.intValue());

      String clientPreferences = (String)env.get("clientData");

      // If the local host name cannot be determined, "localhost" is used instead.
      String clientHost;
      try {
        clientHost = ProgressInetAddress.getLocalHostName();
      } catch(Exception e) {
        clientHost = "localhost";
      }

      ClientData clientData = new ClientData(clientHost, 0, m_clientID, clientPreferences);

      // The resolved list must be non-empty. Otherwise the exception reports both the raw
      // brokerList and the resolved value, and the catch below turns it into a JMSException.
      String brokerList = (String)env.get("RESOLVED_BROKER_LIST");
      if (brokerList == null || brokerList.length() == 0) {
        throw new EUnresolvedConnectionURLs((String)env.get("brokerList"),
                                            brokerList);
      }

      String[] brokers = parseBrokerList(brokerList);

      String randomize = (String)env.get("randomizeBrokers");
      // Randomizing is enabled by randomizeBrokers or, in any case, by the presence of
      // brokerRandomFactors.
      boolean enableRandomize = (randomize != null) ? Boolean.valueOf(randomize.trim()).booleanValue() : false;

      String factorList = (String)env.get("brokerRandomFactors");

      int[] factors = null;
      if (factorList != null) {
        factors  = parseFactorList(factorList);
        enableRandomize = true;
      }

      Integer size = (Integer)env.get("defaultTxnBatchSize");
      if (size != null)
        m_defaultTxnBatchSize = size.intValue();

      Integer setting = (Integer)env.get("FLOW_TO_DISK");
      if (setting != null)
        m_flowToDisk = setting.intValue();

      Boolean splitMTDelivery = (Boolean)env.get("MULTI_TOPIC_SPLIT_DELIVERY");
      if (splitMTDelivery != null)
        m_splitMultiTopicDelivery = splitMTDelivery.booleanValue();

      Boolean rethrowCCRuntimeExceptions = (Boolean)env.get("RETHROW_CC_RUNTIME_EXCEPTIONS");
      if (rethrowCCRuntimeExceptions != null)
        m_rethrowCCRuntimeExceptions = rethrowCCRuntimeExceptions.booleanValue();

      Integer qopCacheSize = (Integer)env.get("QOP_CACHE_SIZE");
      if (qopCacheSize != null)
        m_qopCacheSize = qopCacheSize.intValue();
 
      // Protocol defaults are set before the buffer sizes below.
      m_zconnection.setProtocolDefaults(brokers);
      m_zconnection.setQOPCacheSize(m_qopCacheSize);      

      // Order matters because each value is clamped against one set earlier: the minimum is capped
      // at the current maximum, and the initial size is raised to at least the current minimum.
      // For example, with a max of 8192 and a min of 16384, the min becomes 8192; an initial size
      // of 1024 with a min of 4096 becomes 4096.
      Integer maxSendIOBufSize = (Integer)env.get("MAX_IO_SEND_BUFFER_SIZE");
      if (maxSendIOBufSize != null)
        m_zconnection.setMaxSendBufferSize(maxSendIOBufSize.intValue());

      Integer minSendIOBufSize = (Integer)env.get("MIN_IO_SEND_BUFFER_SIZE");
      if (minSendIOBufSize != null)
        m_zconnection.setMinSendBufferSize(Math.min(minSendIOBufSize.intValue(),
                                                    m_zconnection.getMaxSendBufferSize()));

      Integer initSendIOBufSize = (Integer)env.get("INITIAL_IO_SEND_BUFFER_SIZE");
      if (initSendIOBufSize != null)
        m_zconnection.setInitialSendBufferSize(Math.max(initSendIOBufSize.intValue(),
                                                        m_zconnection.getMinSendBufferSize()));

      // The receive buffers follow the same max, then min, then initial clamping as the send
      // buffers.
      Integer maxRcvIOBufSize = (Integer)env.get("MAX_IO_RCV_BUFFER_SIZE");
      if (maxRcvIOBufSize != null)
        m_zconnection.setMaxRcvBufferSize(maxRcvIOBufSize.intValue());
 
      Integer minRcvIOBufSize = (Integer)env.get("MIN_IO_RCV_BUFFER_SIZE");
      if (minRcvIOBufSize != null)
        m_zconnection.setMinRcvBufferSize(Math.min(minRcvIOBufSize.intValue(),
                                                   m_zconnection.getMaxRcvBufferSize()));

      Integer initRcvIOBufSize = (Integer)env.get("INITIAL_IO_RCV_BUFFER_SIZE");
      if (initRcvIOBufSize != null)
        m_zconnection.setInitialRcvBufferSize(Math.max(initRcvIOBufSize.intValue(),
                                                       m_zconnection.getMinRcvBufferSize()));

      Boolean isLGInstrumented = (Boolean)env.get("LG_ENABLED");
      Integer  downStreamNodeType = (Integer)env.get("LG_DOWN_STREAM_NODE_TYPE");
      // The node type stays -1 unless LG_DOWN_STREAM_NODE_TYPE is given; nothing is set unless
      // LG_ENABLED is present.
      if (isLGInstrumented != null) {
        int  nodeType = -1;
        if (downStreamNodeType != null) {
          nodeType = downStreamNodeType.intValue();
        }
        m_zconnection.setLGSetting(isLGInstrumented.booleanValue(), nodeType);
      }

      // Set up our compression factory if it's enabled by the client
      Boolean isCompressionEnabled = (Boolean)env.get("ENABLE_COMPRESSION");
      String compressionFactory = (String)env.get("COMPRESSION_FACTORY");
      // The factory name is used only when ENABLE_COMPRESSION is true, and it may be null.
      if (isCompressionEnabled != null && isCompressionEnabled.booleanValue()) {
        m_zconnection.initCompressionFactory(compressionFactory);
      }

      // Connect to the broker
      try {
        // The final null argument and the arguments after the broker list are passed as given.
        m_zconnection.connect(brokers, enableLoadBalancing, enableRandomize, factors, clientData, null);
      } catch (EBrokerRedirected ebr){
        m_zconnection.cleanUp();

        m_zconnection = m_zConnectionFactory.createZConnection(connectID, credentials, m_zmessageHandler, true, m_rejectionProc);

        // after creating a new connection we need to re-apply the settings

        m_zconnection.setMonitorInterval(monitorInterval.intValue());

        configConnectionTimeout(socketConnectTimeout);

        mZConnectionSetApplet(applet);

        m_zconnection.setEnableFaultTolerance(m_isFaultTolerant);
        if (m_isFaultTolerant) {
          m_zconnection.setApplicationLevelResolver(this);
        }

        m_zconnection.setAuthenticationSPIEnabled(loginSpi != null);

        setPingInterval(pingIntervalValue);

        m_zconnection.connect(ebr.getNewBrokerURL(), false);
      }

      // Make sure the Client/Broker combination is kosher,
      // unless the application id contains "SonicMQ/mf/".
      if( !SessionConfig.isJmsClientSessionVersSupported(m_zconnection.getBrokerSessionVer()) &&
              (m_zconnection.getSecurityContext().getAppid().indexOf("SonicMQ/mf/") == -1) ) {
        throw new EBrokerVersionMismatchNoSSL(prAccessor.getString("VERSION_MISMATCH"),
                               m_zconnection.getBrokerSessionVer(),
                               32);
      }

      // Replaced by what the z-connection reports after connecting, so later ping and
      // reconnect-URL decisions use the actual state.
      m_isFaultTolerant = m_zconnection.isFaultToleranceEnabled();

      // add message handler for this topic
      m_zconnection.getDefaultSession().subscribe(SessionConfig.getClientPrefix()+"#");

      // Set directly rather than through changeConnectionState, because that method ignores any
      // transition out of the initial CLOSED state.
      m_connectionState = 0;
      
      m_isSecure = m_zconnection.isSecure();

      // Must follow connect, because it sends a request over the default session and waits for the
      // reply.
      setNewConnectionID();

      if (env != null && env.containsKey ( "selectorAtBroker" ) ) {
        m_isSelectorAtBroker = ((Boolean)env.get("selectorAtBroker")).booleanValue();
      }

      // Forced back to 0 when the broker session version is below 29.
      if (env != null && env.containsKey("MAX_DELIVERY_COUNT") ) {
        m_maxDeliveryCount =  ((Integer)env.get("MAX_DELIVERY_COUNT")).intValue();
        if (m_zconnection.getBrokerSessionVer() < 29) m_maxDeliveryCount = 0;
      }

      if(env !=null) {
        String prefetchCountString = (String)env.get("prefetchCount");
        // Both prefetch values are environment strings parsed with new Integer, and are applied
        // only when present.
        Integer prefetchCount = (prefetchCountString !=null) ? new Integer(prefetchCountString): null;

        if(prefetchCount != null) {
          setPrefetchCount(prefetchCount.intValue());
        }

        String prefetchThresholdString = (String)env.get("prefetchThreshold");
        Integer prefetchThreshold = (prefetchThresholdString !=null) ? new Integer(prefetchThresholdString): null;

        if(prefetchThreshold != null) {
          setPrefetchThreshold(prefetchThreshold.intValue());
        }

        if(env.containsKey("MINIMIZE_SUBSCRIBER_TRAFFIC")) {
          m_minimizeSubscriberTraffic = ((Boolean)env.get("MINIMIZE_SUBSCRIBER_TRAFFIC")).booleanValue();
        }

        if(env.containsKey("SEND_TIMEOUT")) {
          m_sendTimeoutMs = ((Integer)env.get("SEND_TIMEOUT")).intValue();
        }

        // Example: a SEND_TIMEOUT of 0 or less falls back to
        // SessionConfig.JMS_SEND_TIMEOUT_DEFAULT, and any value becomes 0 when the factory has
        // persistence enabled.
        m_sendTimeoutMs = (m_sendTimeoutMs > 0) ? m_sendTimeoutMs : SessionConfig.JMS_SEND_TIMEOUT_DEFAULT;
        m_sendTimeoutMs = (m_zConnectionFactory.isPersistenceEnabled()) ? 0 : m_sendTimeoutMs;
      }

      m_rejectionProc.onConnected(this);

    } catch (JMSException jmse) {
      throw jmse;
    } catch (EDefaultHandlerNotSet edhns) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(edhns);
    } catch (EInvalidSubjectSyntax eiss) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(eiss);
    } catch (ESocketConnectTimeout esct) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      // A socket connect timeout is reported with error code "-5001".
      throw JMSExceptionUtil.createJMSException(esct.toString(), "-5001", esct);
    } catch (ENetworkFailure enf) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(enf);
    } catch (EBrokerVersionMismatch ebvm) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(ebvm);
    } catch (EBrokerVersionMismatchNoSSL ebvm) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(ebvm);
    } catch (EParameterIsNull epis) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(epis);
    } catch (EConnectionLimitExceeded ecle) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      // A connection limit is reported with error code "-26".
      throw JMSExceptionUtil.createJMSException(ecle.getMessage(), "-26", ecle);
    } catch (ECredentialInUse ecin) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSSecurityException(ecin);
    } catch (EUnknownBrokerHost eubh){
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(eubh);
    } catch (EAlreadyConnected eac){
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(eac);
    } catch (EInauthenticBroker eib) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSSecurityException(eib);
    } catch (EUserAlreadyConnected euac) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      // The message names connectID with its "$CONNECTION$" suffix and the username after the '.'
      // to '$' replacement.
      String msgf = prAccessor.getString("CONN_ALREADY_EXISTS");
      Object[] obj={connectID,username};
      String result = prMessageFormat.format(msgf, obj);
      throw JMSExceptionUtil.createJMSException(result, euac);
    } catch (EAnonymousConnectionDisallowed eacd) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(eacd);
    } catch (EInvalidApplicationId eiad) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(eiad);
    } catch (EInvalidUserId eiad) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSSecurityException(
        prAccessor.getString("CONN_INVALID_USER"), eiad);
    } catch (EPasswordExpired epe) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSSecurityException(epe);
    } catch (EInvalidCompressionFactory eicf) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(eicf);
    } catch (EUnusableConnection euc) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(euc);
    } catch (EUnresolvedConnectionURLs eucu) {
      // rethrow this exception as a JMS Exception ...
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw  JMSExceptionUtil.createJMSException(eucu);
    } catch (ESecurityPolicyViolation espv) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw  JMSExceptionUtil.createJMSSecurityException(espv);
    } catch (ESecurityGeneralException esge) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw  JMSExceptionUtil.createJMSSecurityException(esge);
    } catch (EGeneralException ge) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw  JMSExceptionUtil.createJMSException(ge);
    } catch (IOException e) {
      if (m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw  JMSExceptionUtil.createJMSException(e);
    }
  }


  /**
   * A null applet leaves the z-connection's setting untouched, both at first setup and after a
   * redirect.
   */
  private void mZConnectionSetApplet(Applet applet) {
    if (applet != null) {
      m_zconnection.setApplet(applet);
    }
  }

  /**
   * Uses the current m_zconnection, so after a redirect it must be called again on the
   * replacement.
   */
  private void configConnectionTimeout(Integer socketConnectTimeout) {
    // if no socket connection timeout is configured, keep the default
    if(socketConnectTimeout != null) {
      m_zconnection.setSocketConnectTimeout(socketConnectTimeout.intValue());
    }
  }

  /**
   * False when no factory exists.
   */
  public boolean isPersistenceEnabled() {
    if (m_zConnectionFactory != null) {
      return m_zConnectionFactory.isPersistenceEnabled();
    }
    return false;
  }

  public progress.message.zclient.Connection getZConnection() {
    return m_zconnection;
  }

  /**
   * Operations that are not allowed with persistence enabled call this; it throws
   * IllegalStateException naming opname.
   */
  public void checkPersistence(String opname) throws JMSException {
    if (isPersistenceEnabled()) {
      throw new javax.jms.IllegalStateException(prMessageFormat.format(
              prAccessor.getString("SF_NOT_ALLOWED"), 
              new Object[] {opname}
                                                                      ));
    }
  }

  protected final String[] parseBrokerList(String brokerList) {

    String[] brokers = null;
    int numBrokers = 0;
    StringTokenizer st = new StringTokenizer(brokerList, ",");
    numBrokers = st.countTokens();

    if (numBrokers > 0) {
      brokers = new String[numBrokers];

      for(int i=0; i<numBrokers; i++)
        brokers[i] = st.nextToken();
    }

    return brokers;
  }

  /**
   * Splits on whitespace, the StringTokenizer default, and forces each entry to be at least 1: "3
   * 0 x" gives [3, 1, 1]. A null list gives an empty array.
   */
  final int[] parseFactorList(String factorList) {

    if (factorList != null) {

      StringTokenizer st = new StringTokenizer(factorList);
      int numFactors = st.countTokens();
      int[] factors = new int[numFactors];

      for (int i = 0; i < numFactors; i++) {
        try {
          factors[i] = Integer.parseInt(st.nextToken());
          if (factors[i] < 1)
            factors[i] = 1;
        }
        catch (NumberFormatException ex) {
          factors[i] = 1;
        }
      }
      return factors;
    }
    return new int[0];
  }

  public String getClientID() throws JMSException {
    checkClosed();
    return m_clientID;
  }

  public void setClientID(String clientID) throws JMSException {
    checkClosed();
    // A client ID may be set only once and only before any session exists; setting the same value
    // again still throws IllegalStateException. A null argument is accepted and leaves it unset.
    if ((m_clientID == null) && m_jmsSessions.isEmpty()) {
      // '.' is rejected here as well as '#', '*' and '$', which are the characters the constructor
      // treats specially in usernames.
      if (clientID != null && (clientID.indexOf("#") != -1 || clientID.indexOf("*") != -1 || clientID.indexOf("$")!= -1 || clientID.indexOf(".")!= -1)) {
        throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID") +clientID);
      }
      m_clientID = clientID;
    }
    else {
      throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET"));
    }
  }

  public javax.jms.ConnectionMetaData getMetaData() throws JMSException {
    checkClosed();
    return new ConnectionMetaData();
  }

  public void setExceptionListener(ExceptionListener listener) throws JMSException {
    checkClosed();
    exceptionListener = listener;

  }

  public ExceptionListener getExceptionListener() throws JMSException {
    checkClosed();
    return exceptionListener;
  }

  public void setRejectionListener(RejectionListener listener) throws JMSException {
    checkClosed();
    // Also given to the factory, so z-connections it creates later receive the same listener.
    m_rejectionProc.setRejectionListener(listener);
    m_zConnectionFactory.setRejectionListener(listener);
  }

  final RejectionProcessor getRejectionProcessor() {
    return m_rejectionProc;
  }

  /**
   * Holds m_startStopLock throughout. A second start is a no-op. Sessions start first, then
   * connection consumers, then the z-connection delivery. m_deliveryStarted changes only when
   * startDelivery succeeds, so a failed start can be retried.
   */
  public void start() throws JMSException {
    m_startStopLock.lock();
    try {
      checkClosing();
      if (m_deliveryStarted)
        return;
      
      JMSException exc = null;
      
      Vector<Session> sessionsClone;
      // Copied under the Vector's monitor, and session.start runs on the copy without holding it.
      synchronized (m_jmsSessions) {
        sessionsClone = new Vector<Session>(m_jmsSessions);
      }

      for (Session session : sessionsClone) {
        try {
          session.start();
        } catch (JMSException e) {
          if (exc == null)
            exc = e;
        }
      }

      exc = processStopClose(START, exc);

      try {
        m_zconnection.startDelivery();
        m_deliveryStarted = true;
      } catch  (EUnusableConnection e) {
        if (exc == null)
          exc = JMSExceptionUtil.createJMSException(e);
      } catch (ENetworkFailure e) {
        if (exc == null)
          exc = JMSExceptionUtil.createJMSException(e);
      } catch (ESecurityPolicyViolation e) {
        if (exc == null)
          exc = JMSExceptionUtil.createJMSException(e);
      } catch (EGeneralException e) {
        if (exc == null)
          exc = JMSExceptionUtil.createJMSException(e);
      }
      
      if (exc != null)
        throw exc;
    } finally {
      m_startStopLock.unlock();
    }
  }

  /**
   * The wait is recorded before the lock is requested, so even while blocked on m_startStopLock
   * this thread counts as waiting on the Connection for isPath. The record is popped only after
   * the lock is released.
   */
  public void stop() throws JMSException {
    beginWaitForConnection();
    m_startStopLock.lock();
    try {
      checkClosing();
      stopImpl();
    } finally {
      m_startStopLock.unlock();
      endWaitForConnection();
    }
  }

  /**
   * Does nothing unless delivery has started. While m_stopping is true, addJMSSession stops
   * waiting for the lock and leaves its new session unstarted.
   */
  private void stopImpl() throws JMSException {
    if (!m_deliveryStarted) {
      return;
    }
    m_stopping = true;
    try {
      JMSException exc = null;
      
      // Stop all the JMS sessions.
      // Note that if one of them throws a JMSException, we continue
      // processing, but we throw the first exception when we're done.
      if (m_jmsSessions != null) {
        Vector<Session> sessionsClone;
        synchronized (m_jmsSessions) {
          sessionsClone = new Vector<Session>(m_jmsSessions);
        }
        for (Session session : sessionsClone) {
          try {
            session.stop();
          } catch (JMSException e) {
            if (exc == null)
              exc = e;
          }
        }
      }
      exc = processStopClose(STOP, exc);
      try {
        // m_deliveryStarted stays true if stopDelivery fails, so a later stop will run the whole
        // sequence again.
        m_zconnection.stopDelivery();
        m_deliveryStarted = false;
      } catch  (EUnusableConnection e) {
        if (exc == null)
          exc = JMSExceptionUtil.createJMSException(e);
      } catch (ENetworkFailure e) {
        if (exc == null)
          exc = JMSExceptionUtil.createJMSException(e);
      } catch (ESecurityPolicyViolation e) {
        if (exc == null)
          exc = JMSExceptionUtil.createJMSException(e);
      } catch (EGeneralException e) {
        if (exc == null)
          exc = JMSExceptionUtil.createJMSException(e);
      }

      if (exc != null)
        throw exc;
    } finally {
      m_stopping = false;
    }
  }

  /**
   * Locks are taken in this order: wait record, start/stop lock, close lock. Only the first caller
   * sees m_closing and m_closed both false and does the work. The rejection processor is shut down
   * after the start/stop lock is released but while the close lock is still held.
   */
  public void close() throws JMSException {

    boolean close = false;
    beginWaitForConnection();
    m_startStopLock.lock();
    try {
      m_closeLock.lock();

      // if somebody already started or finished this work,
      // there is nothing to do
      if (!m_closing && !m_closed) {
        // record the fact that we are doing the work now
        m_closing = true;
        close = true;
        closeImpl();
      }
    } finally {
      m_startStopLock.unlock();
      try {
        if (close) {
          // Shut down the rejection processor--second phase of close
          m_rejectionProc.shutdown();
        }
      } finally {
        m_closeLock.unlock();
        endWaitForConnection();
      }
    }
  }

  /**
   * Teardown order: stop delivery, close sessions, close connection consumers, delete temporary
   * destinations, then disconnect. Each step runs even if an earlier one failed, and the first
   * exception is kept.
   */
  private void closeImpl() throws JMSException {
    JMSException exc = null;

    // Stop FT reconnect
    getZConnection().preemptFTReconnect();

    // Stop all delivery.  If a JMSException is thrown,
    // we continue, but will eventually throw it when we're done.
    try {
      stopImpl();
    } catch (JMSException e) {
      exc = e;
    }

    // Close all the JMS sessions.
    // Note that if one of them throws a JMSException, we continue
    // processing, but we throw the first exception when we're done.
    if (m_jmsSessions != null) {
      Vector<Session> sessionsClone;
      synchronized (m_jmsSessions) {
        // Use clone (shallow copy) to avoid possible deadlock
        sessionsClone = new Vector<Session>(m_jmsSessions);
      }
      for (Session session : sessionsClone) {
        try {
          // Each session is closed from the copy; a failure is recorded and the remaining sessions
          // are still closed.
          session.closeInternal();
        } catch (JMSException e) {
          if (exc == null)
            exc = e;
        }
      }
    }

    exc = processStopClose(CLOSE, exc);

    // delete the temp queues
     closeAndRemoveTemporaryQueues();

    // delete the temp topics
    closeAndRemoveTemporaryTopics();

    // Disconnect the underlying connection.
    // If it throws an exception, we continue but will throw the first
    // exception when we're done.
    try {
      // Removed before disconnecting, so that a later closeAllZConnections does not disconnect it
      // a second time.
      removeZConnection(m_zconnection);

      try {
        // An ENotConnected means the link is already down, so it is ignored; other failures are
        // converted and reported after cleanup.
        m_zconnection.disconnect(true);
      } catch (ENotConnected e) {
         // ignore it
      } catch  (ENetworkFailure e) {
         throw JMSExceptionUtil.createJMSException(e);
      } catch (ESecurityPolicyViolation e) {
         throw JMSExceptionUtil.createJMSException(e);
      } catch (EGeneralException e) {
         throw JMSExceptionUtil.createJMSException(e);
      }
      // finished the cleanup
      m_closed = true;
      // Can't do transitions from CLOSED.
      changeConnectionState(ConnectionStateChangeListener.CLOSED); 

    } catch (JMSException e) {
      if (exc == null)
        exc = e;
    }

    // Set again outside the try, so the connection counts as closed even when disconnect threw.
    m_closed = true;

    if (exc != null) {
      // see if this is a mechanism JMSException, if it is then
      // we expect it, so we don't throw it, otherwise we do
      Exception linked = exc.getLinkedException();
      if (linked != null && linked instanceof EGeneralException) {
        // expected, not rethrown
      } else {
        // re-throw the exception since we encountered an error
        throw exc;
      }
    }
  }

  // Processing for start, stop and close are similar.
  // If a JMSException is thrown, we continue, but throw the exception when we're done.
  private JMSException processStopClose(int opCode, JMSException previousExc) {
    // Connection consumers are touched only when at least one is registered. An exception passed
    // in from an earlier step wins over one raised by the consumers.
    JMSException exc = previousExc;

    if (hasConnectionConsumer()) {
      try {
        ccStartStopClose(opCode);
      } catch (JMSException e) {
        if (exc == null) {
          exc = e;
        }
      }
    }

    return exc;
  }

  public String getUsername() {
    return m_zconnection.getEffectiveUid();
  }

  public String getConnectID() {
    return m_zconnection.getApplicationId();
  }

  /**
   * The asynchronous ping is used when fault tolerance is on and SessionConfig.FT_SYNC_PING is
   * off; every other case uses the synchronous ping.
   */
  public final void setPingInterval(long interval){
    if (m_isFaultTolerant && !SessionConfig.FT_SYNC_PING) {
      m_zconnection.setAsyncPingInterval(interval);
    } else {
      m_zconnection.setSyncPingInterval(interval);
    }
  }

  public String getBrokerURL() {
    return m_zconnection.getBrokerURL();
  }

  /**
   * Returns null both when fault tolerance is off and when the z-connection reports no standby
   * URLs or an empty array.
   */
  public String[] getStandbyBrokerReconnectURLs() {
    if (isFaultTolerant()) {
      String[] urls = m_zconnection.getStandbyBrokerURLs();
      if (urls != null && urls.length > 0) {
        return urls;
      }
    }
    return null;
  }

  /**
   * Returns null when fault tolerance is off; otherwise it passes on the z-connection's list as
   * is.
   */
  public String[] getBrokerReconnectURLs() {
    if (isFaultTolerant()) {
      return m_zconnection.getLocalBrokerURLs();
    }
    return null;
  }
 
  public String getRoutingNodeName() {
    if (m_zconnection != null) {
      return m_zconnection.getRoutingNodeName();
    }
    return null;
  }

  public int getConnectionState() {
    return m_connectionState;
  }

  public void setConnectionStateChangeListener(ConnectionStateChangeListener listener) {
    connectionStateChangeListener = listener;
  }

  public ConnectionStateChangeListener getConnectionStateChangeListener() {
    return connectionStateChangeListener;
  }

  /**
   * Throws once close has begun, so no z-connection is added during teardown; duplicates are
   * ignored.
   */
  final void addZConnection(progress.message.zclient.Connection zconn) throws ENotConnected {
    if (isClosing())
      throw new ENotConnected();
    
    if (!m_zconnections.contains(zconn))
      m_zconnections.add(zconn);
  }

 void removeZConnection(progress.message.zclient.Connection zconn) {
    m_zconnections.remove(zconn);
  }

  /**
   * Used after the connection drops. It works on a copy, unregisters each z-connection before
   * calling disconnect(false), and ignores every failure so the remaining ones are still
   * disconnected.
   */
  void closeAllZConnections() {
    Vector<progress.message.zclient.Connection> zconnsClone;
    synchronized (m_zconnections) {
      zconnsClone = new Vector<progress.message.zclient.Connection>(m_zconnections);
    }

    for (progress.message.zclient.Connection zconn : zconnsClone) {
      try {
        if (zconn != null) {
          removeZConnection(zconn);
          zconn.disconnect(false);
        }
      } catch (Exception e) {
        // ignore
      }
    }
  }

  public final boolean contains(Session session) {
    return m_jmsSessions.contains(session);
  }

  /**
   * The session is listed at once and without duplicates. The lock is then retried in one-second
   * waits, ignoring interrupts, until it is acquired or a stop is in progress. If the stop wins,
   * the session stays listed but is not started here.
   */
  final void addJMSSession(Session session) throws JMSException {
    boolean locked;
    synchronized (m_jmsSessions) {
      if (!m_jmsSessions.contains(session))
        m_jmsSessions.add(session);
      locked = false;
    }

    while (!locked && !m_stopping) {
      try {
        locked = m_startStopLock.tryLock(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // ignore
      }
    }

    if (locked) {
      try {
        // Started only when delivery is already running; otherwise the next start() starts it
        // through the session list.
        if (m_deliveryStarted)
          session.start();
      } finally {
        m_startStopLock.unlock();
      }
    }
  }

  final void removeJMSSession(Session session) {
      m_jmsSessions.remove(session);
    
  }

  /**
   * A RuntimeException thrown by the listener is printed and not passed on; with no listener the
   * exception is dropped.
   */
  void onException(JMSException e){
   if(exceptionListener != null) {
    try {
      exceptionListener.onException(e);
    } catch (RuntimeException exc) {
      exc.printStackTrace();
    }
   }
  }

  // This handler is an internal handler for the connection. It is used
  // by the Connection object and not the Session object.
  // This message handler's session is also used as the ack session.

  class DefaultMessageHandler extends MessageHandler implements IMessageHandler {

    /**
     * Registers itself as the handler; subject-syntax and general failures become JMSExceptions.
     */
    public DefaultMessageHandler() throws JMSException {
      super(null, true, true);

      try {
        replaceHandler(this);
      } catch (EInvalidSubjectSyntax eiss) {
        throw JMSExceptionUtil.createJMSException(eiss);
      } catch (EGeneralException ge){
        throw JMSExceptionUtil.createJMSException(ge);
      }
    }

    /**
     * The three system subjects move the state to ACTIVE, RECONNECTING and FAILED. Any other
     * subject changes no state, but every envelope is still marked done at the end.
     */
    public void handleMessage(progress.message.zclient.Session session,
                              Envelope envelope)
    {
      if ("$SYS.client.brokerConnectionReconnected".equals(envelope.getMessage().getSubject().getSubjectString())) {
        changeConnectionState(ConnectionStateChangeListener.ACTIVE);
      }
      
      if ("$SYS.client.brokerConnectionReconnecting".equals(envelope.getMessage().getSubject().getSubjectString())) {
        changeConnectionState(ConnectionStateChangeListener.RECONNECTING);
      }

      if ("$SYS.client.brokerConnectionDropped".equals(envelope.getMessage().getSubject().getSubjectString())) {
        changeConnectionState(ConnectionStateChangeListener.FAILED);
        
        // Error details are read in this order: a byte code, an int info value and a UTF
        // description. If reading fails partway, the values already read are kept and defaults
        // fill the rest; for example, a readable code with an unreadable int keeps the code, info
        // 0 and "Connection dropped". Details are built only when an exception listener is set.
        JMSException jmse = null;
        ExceptionListener el = Connection.this.exceptionListener;
        if (el != null) {
          int errcode = IErrorCodes.ERR_CONNECTION_DROPPED;
          int errinfo = 0;
          String errdesc = "Connection dropped";
          try {
            errcode = envelope.getMessage().readByte();
            errinfo = envelope.getMessage().readInt();
            errdesc = envelope.getMessage().readUTF();
          }
          catch (Exception e) {
            // just use the defaults
          }
          Exception e = null;

          // A not-resumable code is reported as ERR_CONNECTION_DROPPED, with the specific
          // exception chosen by errinfo. Codes with no case of their own become an IOException
          // whose message is the numeric code.
          switch (errcode) {
            case IErrorCodes.ERR_CONNECTION_NOT_RESUMABLE:
              // Unresumable errors have error code of -5
              errcode = IErrorCodes.ERR_CONNECTION_DROPPED;
              if (errinfo == 129) {
                // Duplicate connection
                String msgf = prAccessor.getString("CONN_ALREADY_EXISTS");
                Object[] obj={getConnectID(),getUsername()};
                String result = prMessageFormat.format(msgf, obj);
                e = new EUserAlreadyConnected(result);
              } else if (errinfo == 126) {
                // The broker discarded the connection state
                e = new EBrokerStateDiscarded(prAccessor.getString("CONNECTION_STATE_DISCARDED"));
              } else if (errinfo == 124) {
                // Exclusive queue already open
                e = new EExclusiveQueueOpen(prAccessor.getString("EXCLUSIVE_Q_ALREADY_OPEN"));
              } else {
                // Unknown reason
                e = new EConnectionNotResumable("Unresumable because of error:" + Integer.toString(errinfo), null);
              }
              break;
            case IErrorCodes.ERR_INVALID_MG_FORMAT:
              e  = new EUnexpectedMgram(null);
              break;
            case IErrorCodes.ERR_INTEGRITY_FAILED:
              e = new EIntegrityCompromised();
              break;
            default:
              e = new IOException(""+errcode);
          }

          progress.message.zclient.Connection zConn;
          zConn = Connection.this.m_zconnection;
          if (zConn!=null) {
             // When the z-connection recorded why the socket dropped, that becomes the cause of
             // the chosen exception.
             Throwable cause = zConn.getSocketDropCause();
             if (cause!=null) {
               e.initCause(cause);
             }
          }
          
          jmse = JMSExceptionUtil.createJMSException(errdesc, new Integer(errcode).toString(), e);
        }

        // Closes the connection unless a close is already under way or finished, ignoring its
        // failure. All z-connections are then disconnected whatever close did.
        try {
          if (!m_closing && !m_closed) {
            Connection.this.close();
          }
        } catch (javax.jms.JMSException exc) {
        } finally {
          Connection.this.closeAllZConnections();
        }

        // The listener captured before close is notified only after teardown, using the details
        // built above.
        if (jmse != null) {
          el.onException(jmse);
        }
      }

      // Every envelope handled here is marked done, including those on unrelated subjects.
      envelope.handlerDone(m_zmessageHandler.isGuaranteed(), false);
    }
  }

  public long getBrokerID() {
    return m_brokerID;
  }

  long getConnectionID() {
    return m_connID;
  }

  ZConnectionFactory getZConnectionFactory() {
    return m_zConnectionFactory;
  }

  public String getLocalStoreDirectory() {
    return m_storeDir;
  }

  final boolean getNPReplUpgrade() {
    return m_zconnection.getNPReplUpgrade();
  }

  public boolean isFaultTolerant() {
    return m_isFaultTolerant;
  }

  /**
   * Returns the empty string here; subclasses may override it.
   */
  protected String getBrokerMIDPrefix() {
    return "";
  }

  /**
   * Each ID puts the connection ID's low 32 bits above bit 16 and the counter in the low 16 bits:
   * connID 3 with counter 5 gives (3 << 16) | 5 = 196613. When the counter passes 65535, a new
   * connection ID is fetched and the counter restarts at 0.
   */
  long getNextMessageID() throws EGeneralException, IOException {
    long l = 0;

    synchronized (m_lastLocalIdObject) {
      m_lastLocalID += 1;

      if (m_lastLocalID > MAX_LOCALID) {
        setNewConnectionID();
      }

      l = m_lastLocalID & 0xFFFFFFFFFFFFFFFFL |
          (m_connID & 0x00000000FFFFFFFFL) << 16;
    }
    return l;
  }

  /**
   * Sends the same admin request as setNewConnectionID but changes no field. It skips the first
   * long (the broker ID), returns the second, and returns 0 if the reply cannot be read.
   */
  public long getNewConnectionID() throws EGeneralException {
    
    //send off a request to get the connection id
    progress.message.zclient.Message idRequest = new progress.message.zclient.Message(SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(), m_zconnection.getApplicationId()) + ".getConnectionID");

    IJobResolver getConnectionIDResolver = (IJobResolver)m_zconnection;
    progress.message.zclient.Message reply = m_zconnection.getDefaultSession().request(idRequest, -1, getConnectionIDResolver);

    long result = 0L;

    try {
      reply.readLong();
      result = reply.readLong();
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Blocks on a request to the broker and reads the broker ID, then the connection ID. A non-zero
   * previous connection ID is first handed to saveOldConnectionID, and the message counter
   * restarts at 0.
   */
  private void setNewConnectionID() throws EGeneralException, IOException {
    //send off a request to get the connection id
    progress.message.zclient.Message idRequest = new progress.message.zclient.Message(SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(), m_zconnection.getApplicationId()) + ".getConnectionID");

    IJobResolver getConnectionIDResolver = (IJobResolver) m_zconnection;
    progress.message.zclient.Message reply = m_zconnection.getDefaultSession().request(idRequest, -1, getConnectionIDResolver);

    m_brokerID = reply.readLong();

    if (m_connID != 0) { // if this isn't the first connection id
      saveOldConnectionID(m_connID);
    }

    m_connID = reply.readLong();
    m_lastLocalID = 0;
  }

  public boolean isClosing() {
    return m_closing;
  }

  public boolean isClosed() {
    return m_closed;
  }

  protected void checkClosing() throws JMSException {
    if (isClosing()) {
      throw getJMSObjectClosedException();
    }
  }

  protected void checkClosed() throws JMSException {
    if (isClosed()) {
      throw getJMSObjectClosedException();
    }
  }

  protected JMSException getJMSObjectClosedException() {
    // The closed-state exception carries error code "-22".
    return new javax.jms.IllegalStateException(prAccessor.getString("CONNECTION_CLOSED"), new Integer(-22).toString());
  }

  progress.message.zclient.Session getAckSession() {
    return m_ackSession;
  }

  public byte getBrokerSessionVer() {
    // Reports 32 when no z-connection exists.
    return (m_zconnection == null) ? (byte) 32 : m_zconnection.getBrokerSessionVer();
  }

  boolean isSelectorAtBroker() {
    return m_isSelectorAtBroker;
  }

  boolean isDurableMessageOrderEnabled() {
    return m_defaultDurableMessageOrder;
  }

  public boolean isDefaultToPersistentDelivery() {
    return m_defaultToPersistentDelivery;
  }

  public int getFlowToDisk() {
    return m_flowToDisk;
  }

  public boolean getSplitMultiTopicDelivery() {
    return m_splitMultiTopicDelivery;
  }

  boolean getRethrowCCRuntimeExceptions() {
    return m_rethrowCCRuntimeExceptions;
  }

  public int getQopCacheSize() {
    return m_qopCacheSize;
  }

  public int getMaxDeliveryCount() {
    return m_maxDeliveryCount;
  }

  final int getAsyncDeliveryMode() {
    return m_asyncDeliveryMode;
  }

  final int getDeliveryDoubtWindow() {
    return m_deliveryDoubtWindow;
  }

  final long getDeliveryCloseTimeout() {
    return m_deliveryCloseTimeout;
  }

  /**
   * Returns an enumeration over a copy taken under the Vector's monitor, so callers can iterate
   * while sessions are added or removed.
   */
  public final Enumeration<Session> getSessions() {
    synchronized (m_jmsSessions) {
      Vector v = (Vector)m_jmsSessions.clone();
      return v.elements();
    }
  }

  public javax.jms.Session getDefaultJSession() {
    return m_defaultJSession;
  }

  public void setDefaultJSession(javax.jms.Session session) {
    m_defaultJSession = session;
  }
  
  // 3 = closed; no transitions out of it
  void changeConnectionState(int newState) {
    // The listener is called on the caller's thread, and only on an actual change: two FAILED
    // reports in a row produce one callback, and nothing follows CLOSED.
    if ((m_connectionState != ConnectionStateChangeListener.CLOSED) &&
        (m_connectionState != newState)) {
      m_connectionState = newState;
      if (connectionStateChangeListener != null) {
        connectionStateChangeListener.connectionStateChanged(newState);
      }
    }
  }

  IDoubtResolverCompletionListener m_doubtlistener = null;

  public void setCompletionListener(IDoubtResolverCompletionListener listener) {
    m_doubtlistener = listener;
  }

  /**
   * Completion is reported with 0 whether or not the connection is closing, so a waiting resolver
   * is never left without a callback; nothing happens when no listener is set.
   */
  public void initiateResolution() throws EGeneralException {
    if ( (!isClosing())
        && (!isClosed())
        ){
      //for connection, the doubts would be resolved while sessions is being resolved
      //all we need to do is to indicate completion
      if (m_doubtlistener != null)
        m_doubtlistener.completed(this,0);
      return;
    }

    //indicate completion so we don't end up stuck somewhere
    if (m_doubtlistener != null)
      m_doubtlistener.completed(this,0);
  }

  public void onDisconnectDuringResolution() {
  }

  int getDefaultTxnBatchSize(){ return m_defaultTxnBatchSize;}

  final void setPrefetchCount(int count){ m_prefetchCount = count; }

  final int getPrefetchCount(){ return m_prefetchCount; }

  final void setPrefetchThreshold(int val){ m_prefetchThreshold = val; }

  final int getPrefetchThreshold(){ return m_prefetchThreshold; }

  void setMinimizeSubscriberTraffic(boolean b) { m_minimizeSubscriberTraffic = b; }

  boolean getMinimizeSubscriberTraffic() { return m_minimizeSubscriberTraffic; }

  /**
   * Ignores a consumer that is already listed.
   */
  private void addNondurableCC(MessageConsumer consumer) {
    if (!m_NonDurConnConsumers.contains(consumer)) {
      m_NonDurConnConsumers.add(consumer);
    }
  }

  /**
   * The receiver is listed before the lock is taken. It is started here, with false, only if
   * delivery is already running; otherwise the next start() starts it from the list.
   */
  void addQueueReceiver(QueueReceiver receiver) throws JMSException {
    addNondurableCC(receiver);
    
    m_startStopLock.lock();
    try {
      if (m_deliveryStarted) {
        receiver.start(false);
      }
    } finally {
      m_startStopLock.unlock();
    }
  }

  void addTopicSubscriber(TopicSubscriber subscriber) throws JMSException {
    addNondurableCC(subscriber);
    m_startStopLock.lock();
    try {
      if (m_deliveryStarted) {
        subscriber.start();
      }
    } finally {
      m_startStopLock.unlock();
    }
  }

  final void removeNondurableCC(MessageConsumer consumer) {
    m_NonDurConnConsumers.remove(consumer);
  }

  /**
   * put replaces any subscriber registered under the same name, and the replaced one is
   * unsubscribed. If that fails, the JMSException is thrown before the new subscriber is started,
   * but the new subscriber stays registered.
   */
  final void addDurableCC(String name, DurableSubscriber subscriber) throws JMSException {
    DurableSubscriber previousSubscriber = m_DurableConnConsumers.put(name, subscriber);
    
    if (previousSubscriber!=null) {
      unsubscribe(previousSubscriber);
    }

    m_startStopLock.lock();
    try {
      if (m_deliveryStarted) {
        subscriber.start();
      }
    } finally {
      m_startStopLock.unlock();
    }
  }

  final void removeDurableCC(String name) {
    m_DurableConnConsumers.remove(name);
  }

  /**
   * True when either the non-durable list or the durable map holds at least one consumer.
   */
  private final boolean hasConnectionConsumer() {
    if ((m_NonDurConnConsumers != null && !m_NonDurConnConsumers.isEmpty())
            || (m_DurableConnConsumers != null && !m_DurableConnConsumers.isEmpty())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Creates a new factory instance reflectively on each call; a load or instantiation failure
   * becomes a JMSException naming the class.
   */
  public ConnectionConsumer createConnectionConsumer(javax.jms.Destination dest,
                                                      String messageSelector,
                                                      ServerSessionPool sessionPool,
                                                      int maxMessages) throws JMSException {
    checkClosing();

    ICCFactory factory = null;

    try {
      Class<?> c = Class.forName(CONNECTION_CONSUMER_FACTORY_CLASS);
      factory = (ICCFactory) c.newInstance();
    } catch (Exception e) {
      throw JMSExceptionUtil.createJMSException(
              prAccessor.getString("LOAD_CLASS_FAILED") + CONNECTION_CONSUMER_FACTORY_CLASS,
              e);
    }

    if (factory == null) {
      return null;
    }

    return factory.createConnectionConsumer(this,
                                            dest,
                                            messageSelector,
                                            sessionPool,
                                            maxMessages);
  }

  @Override
  public ConnectionConsumer createSharedConnectionConsumer(javax.jms.Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    // The shared subscription is validated against the client ID and the existing non-durable
    // consumers before the ordinary creation path is used with the wrapped topic.
    Topic sharedTopic = SharedSubscriptionUtil.createSharedTopic(topic,
                                                                 subscriptionName,
                                                                 this);
    SharedSubscriptionUtil.checkSharedSubscriptionRequest(sharedTopic,
                                                          subscriptionName,
                                                          messageSelector,
                                                          m_clientID,
                                                          m_NonDurConnConsumers);
    return createConnectionConsumer(sharedTopic,
                                    messageSelector,
                                    sessionPool,
                                    maxMessages);
  }

  /**
   * Uses the same reflective factory as createConnectionConsumer, and is final so subclasses
   * cannot change it.
   */
  public final ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic,
                                                            String subscriptionName,
                                                            String messageSelector,
                                                            ServerSessionPool sessionPool,
                                                            int maxMessages) throws JMSException {
    checkClosing();

    ICCFactory factory = null;

    try {
      Class<?> c = Class.forName(CONNECTION_CONSUMER_FACTORY_CLASS);
      factory = (ICCFactory) c.newInstance();
    } catch (Exception e) {
      throw JMSExceptionUtil
              .createJMSException(prAccessor
                                          .getString("LOAD_CLASS_FAILED")
                                          + CONNECTION_CONSUMER_FACTORY_CLASS, e);
    }

    if (factory == null) {
      return null;
    }

    return factory.createDurableConnectionConsumer(this,
                                                   topic,
                                                   subscriptionName,
                                                   messageSelector,
                                                   sessionPool,
                                                   maxMessages);
    }

  public ConnectionConsumer createSharedDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    // Shared durable requests are checked against the durable consumer map before delegating.
    Topic sharedTopic = SharedSubscriptionUtil.createSharedTopic(topic,
                                                                 subscriptionName,
                                                                 this);
    SharedSubscriptionUtil.checkSharedDurableSubscriptionRequest(sharedTopic,
                                                                 subscriptionName,
                                                                 messageSelector,
                                                                 m_clientID,
                                                                 m_DurableConnConsumers);
    return createDurableConnectionConsumer(sharedTopic,
                                           subscriptionName,
                                           messageSelector,
                                           sessionPool,
                                           maxMessages);
  }
    
  /**
   * Works on copies of both collections: the non-durable consumers first, then the durable ones. A
   * JMSException from any consumer ends the pass at once, and the remaining consumers are not
   * processed.
   */
  private final void ccStartStopClose(int opCode) throws JMSException {
      if (m_NonDurConnConsumers != null) {
        Vector<MessageConsumer> ccs;
        synchronized (m_NonDurConnConsumers) {
          ccs = new Vector<MessageConsumer>(m_NonDurConnConsumers);
        }
        for (MessageConsumer cc : ccs) {
          switch(opCode) {
            case START:
              cc.start();
              continue;
            case STOP:
              cc.stop();
              continue;
            case CLOSE:
              cc.close();
              continue;
          }
        }
      }

      if (m_DurableConnConsumers != null) {
        List<DurableSubscriber> dccs;
        synchronized (m_DurableConnConsumers) {
          dccs = new ArrayList<DurableSubscriber>(m_DurableConnConsumers.values());
        }
        for (DurableSubscriber dcc : dccs) {
          switch (opCode) {
            case START:
              dcc.start();
              continue;
            case STOP:
              dcc.stop();
              continue;
            case CLOSE:
              dcc.close();
              continue;
          }
        }
      }
    }

  /**
   * Each client-side failure from unsubscribe becomes a JMSException with that failure linked.
   */
  private void unsubscribe(DurableSubscriber sub) throws JMSException {
    try {
      sub.unsubscribe();
    } catch (ENotConnected e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch (ENetworkFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch (ESecurityPolicyViolation e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Returns a collection of <code>Channel</code> objects that are unfinished.
   *
   * @return enumeration of the unfinished channels
   * @exception JMSException if a failure occurs in the underlying JMS implementation
   * @exception IOException if a failure occurs with file I/O
   */
  public final Enumeration getUnfinishedChannels()
          throws JMSException, IOException {
    // A ChannelAdmin is created through its factory on each call; class-not-found, access and
    // instantiation failures map to codes "-2000", "-2003" and "-2002".
    try {
      ChannelAdmin ca =
              ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
      return ca.getUnfinishedChannels(this);
    } catch (ClassNotFoundException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000",e);
    } catch (IllegalAccessException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
    } catch (InstantiationException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
    }
  }

  /**
   * Returns an enumeration of channelIDs for unfinished <code>Channel</code>s.
   * @return enumeration of the channel IDs of the unfinished channels
   * @exception JMSException if a failure occurs in the underlying JMS implementation
   * @exception IOException if a failure occurs with file I/O
   */
  public final Enumeration getUnfinishedChannelIDs()
          throws JMSException, IOException {
    try {
      ChannelAdmin ca =
              ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
      return ca.getUnfinishedChannelIDs(this);
    } catch (ClassNotFoundException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000",e);
    } catch (IllegalAccessException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
    } catch (InstantiationException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
    }
  }

  /**
   * Returns the unfinished <code>Channel</code> with the specified <code>channelID</code>,
   * or <code>null</code> if there is none.
   * @param channelID the ID of the channel to return
   * @return the channel with the specified identifier
   * @exception JMSException if a failure occurs in the underlying JMS implementation
   * @exception IOException if a failure occurs with file I/O
   */
  public final Channel getChannel(String channelID)
          throws JMSException, IOException {
    try {
      ChannelAdmin ca =
              ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
      // Returns null without attempting a restore when no unfinished channel has this ID.
      if (!ca.hasUnfinishedChannel(channelID, this)) {
        return null;
      }

      Channel channel = ca.restoreChannel(channelID, this);

      return channel;
    } catch (ClassNotFoundException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000",e);
    } catch (IllegalAccessException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
    } catch (InstantiationException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
    }
  }

  /**
   * Indicates whether an unfinished channel with the specified identifier exists.
   * @param channelID the ID of the channel to check
   * @return <code>true</code> if a channel with the <code>channelID</code> exists;
   * <code>false</code> otherwise
   * @exception JMSException if a failure occurs in the underlying JMS implementation
   */
  public final boolean hasUnfinishedChannel(String channelID) throws JMSException {
    boolean result = false;
    try {
      ChannelAdmin ca =
              ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
      result = ca.hasUnfinishedChannel(channelID, this);
      return result;
    } catch (ClassNotFoundException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000",e);
    } catch (IllegalAccessException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
    } catch (InstantiationException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
    }
  }

  /**
   * Indicates whether there are any unfinished channels.
   * @return <code>true</code> if there are any unfinished <code>Channel</code>s;
   * <code>false</code> if there are no unfinished channels
   * @exception JMSException if a failure occurs in the underlying JMS implementation
   */
  public final boolean hasUnfinishedChannels() throws JMSException {
    boolean result = false;
    try {
      ChannelAdmin ca =
              ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
      result = ca.hasUnfinishedChannels(this);
      return result;
    } catch (ClassNotFoundException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000",e);
    } catch (IllegalAccessException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
    } catch (InstantiationException e) {
      throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
    }
  }

  void addTemporaryQueue(String tempQueueName, TemporaryQueue queue) throws JMSException {
      // A maxSize of -1 means no size attribute is sent.
      addTemporaryQueue(tempQueueName, queue, -1);
  }

  /**
   * m_tempQueuesSync is held across the broker round trip, so adds and removes of temporary queues
   * run one at a time. A name already registered locally fails with the literal message
   * "QUEUE_NAME_ALREADY_EXISTS".
   */
  void addTemporaryQueue(String tempQueueName, TemporaryQueue queue, int maxSize) throws JMSException {
    synchronized(m_tempQueuesSync) {
      if (null == m_tempQueues) {
        m_tempQueues = new Hashtable<String, TemporaryQueue>();
      }

      //check if temp queue name exists
      if (null != getTemporaryQueue(tempQueueName)) {
              throw JMSExceptionUtil.createJMSException("QUEUE_NAME_ALREADY_EXISTS", null);
      }
    
        progress.message.zclient.Message req = null;
        progress.message.zclient.Message rep = null;
        boolean b = false;

        try {
          String prefix = SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(), m_zconnection.getApplicationId());
          req = new progress.message.zclient.Message(prefix+".setTempQueue");

          try {
            req.writeUTF(tempQueueName);
            // The request carries the name, an attribute count, then name/value pairs. A global
            // queue with maxSize 100 gives a count of 2, then "global"/true, then
            // "maxQueueSize"/100.
            int numAttrs = (queue.isGlobal()? 1: 0) + ((maxSize != -1) ? 1 : 0);
            req.writeInt(numAttrs);
            if (queue.isGlobal()) {
              req.writeUTF("global");
              req.writeBoolean(true);
            }
            if (maxSize != -1) {
              req.writeUTF("maxQueueSize");
              req.writeInt(maxSize);
            }
          } catch (Exception e) {
            throw JMSExceptionUtil.createJMSException(e);
          } finally {
            // The request is closed in a finally block, so it is closed before sending and also
            // when writing fails.
            req.close();
          }
          IJobResolver setTempQueueResolver = (IJobResolver)m_zconnection;
          rep = m_zconnection.getInternalSession().request(req, -1, setTempQueueResolver);
        } catch (Exception e) {
          throw  JMSExceptionUtil.createJMSException(e);
        }

        try {
          b = rep.readBoolean();
        } catch (Exception e) {
          throw JMSExceptionUtil.createJMSException(e);
        }

        // A failed reply holds a message and a code. The limit-exceeded code raises
        // ETemporaryQueueLimitExceeded, but the inner catch wraps it, like the plain error, into a
        // JMSException.
        if (!b) {
          //send failed
          try {
            String errmsg = rep.readUTF();
            int errcode = rep.readInt();
            if (errcode == IErrorCodes.ERR_MAX_TEMPORARY_QUEUE_LIMIT_EXCEEDED) {
              throw new ETemporaryQueueLimitExceeded(errmsg);
            }
            throw JMSExceptionUtil.createJMSException(errmsg, null);
          } catch (Exception ee) {
            throw JMSExceptionUtil.createJMSException(ee);
          }
        }

      // The queue is recorded locally only after the broker reports success.
      m_tempQueues.put(tempQueueName, queue);
    }
  }

  /**
   * Does nothing when no temporary queues are registered. For a name that is not registered, dest
   * is null, so the session check is skipped and the delete request is still sent.
   */
  void removeTemporaryQueue(String tempQueueName) throws JMSException {
    synchronized(m_tempQueuesSync) {

      if (null == m_tempQueues || m_tempQueues.isEmpty()) return;

      javax.jms.Destination dest = m_tempQueues.get(tempQueueName);

      // Every session may object that the destination is still in use, and that exception leaves
      // the queue in place.
      sessionsAssertTempDestIsDeletable(dest);
          
        progress.message.zclient.Message req = null;
        progress.message.zclient.Message rep = null;
        boolean b = false;

        try {
          String prefix = SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(), m_zconnection.getApplicationId());
          req = new progress.message.zclient.Message(prefix+".delTempQueue");

          try {
            req.writeUTF(tempQueueName);
          } catch (Exception e) {
            throw JMSExceptionUtil.createJMSException(e);
          } finally {
            req.close();
          }
          IJobResolver delTempQueueResolver = (IJobResolver)m_zconnection;
          rep = m_zconnection.getInternalSession().request(req, -1, delTempQueueResolver);
        } catch (Exception e) {
          throw  JMSExceptionUtil.createJMSException(e);
        }

        try {
          b = rep.readBoolean();
        } catch (Exception e) {
          throw JMSExceptionUtil.createJMSException(e);
        }

        if (!b) {
          //delete failed
          try {
            String errmsg = rep.readUTF();
            // The error code is read to consume it, but only the message is reported.
            rep.readInt();
            throw JMSExceptionUtil.createJMSException(errmsg, null);
          } catch (Exception ee) {
            throw JMSExceptionUtil.createJMSException(ee);
          }
        }

      m_tempQueues.remove(tempQueueName);
    }
  }

  TemporaryQueue getTemporaryQueue(String tempQueueName) {
    synchronized(m_tempQueuesSync) {
      if (null == m_tempQueues || m_tempQueues.isEmpty()) return null;
      return m_tempQueues.get(tempQueueName);
    }
  }

  /**
   * Each queue is deleted from a copy of the values, ignoring failures. The map is then discarded,
   * so a later add starts a new one.
   */
  private void closeAndRemoveTemporaryQueues() {
    synchronized(m_tempQueuesSync) {
    if (null == m_tempQueues || m_tempQueues.isEmpty()) {
      m_tempQueues = null;
      return;
    }

      List<TemporaryQueue> tempQueuesClone;
      synchronized (m_tempQueues) {
        tempQueuesClone = new ArrayList<TemporaryQueue>(m_tempQueues.values());
      }
      for (TemporaryQueue tempQueue : tempQueuesClone) {
        try{
            tempQueue.delete();
        } catch(Exception e){}
      }
      
      m_tempQueues.clear();
      m_tempQueues = null;

    }
  }

  /**
   * Temporary topics are only tracked locally; unlike queues, no broker request is made here.
   */
  void addTemporaryTopic(String tempTopicName, TemporaryTopic topic) throws JMSException {
    synchronized(m_tempTopicsSync) {
      if (null == m_tempTopics) {
        m_tempTopics = new Hashtable<String, TemporaryTopic>();
      }

      //check if temp topic name exists
      if (null != getTemporaryTopic(tempTopicName)) {
        throw JMSExceptionUtil.createJMSException("TOPIC_NAME_ALREADY_EXISTS", null);
      }

      m_tempTopics.put(tempTopicName, topic);
    }
  }

  /**
   * The entry is removed only when no session objects; an unknown name leaves the map unchanged.
   */
  void removeTemporaryTopic(String tempTopicName) throws JMSException {
    synchronized(m_tempTopicsSync) {

      if (null == m_tempTopics || m_tempTopics.isEmpty()) return;

      javax.jms.Destination dest = m_tempTopics.get(tempTopicName);

      sessionsAssertTempDestIsDeletable(dest);

      m_tempTopics.remove(tempTopicName);
    }
  }

  /**
   * Sessions are checked one by one from a snapshot; the first one that throws stops the check.
   */
  private void sessionsAssertTempDestIsDeletable(javax.jms.Destination dest) throws JMSException {
    //check all sessions to see if there are subscribers/producers using this dest
    if (dest != null) {
      Enumeration<Session> sessions = getSessions();
      while (sessions.hasMoreElements()) {
        Session sess = sessions.nextElement();
        sess.assertTempDestIsDeletable(dest);
      }
    }
  }

  TemporaryTopic getTemporaryTopic(String tempTopicName) {
    synchronized(m_tempTopicsSync) {
      if (null == m_tempTopics || m_tempTopics.isEmpty()) return null;
      return m_tempTopics.get(tempTopicName);
    }
  }

  /**
   * Deletes each topic from a copy of the values, ignoring failures, then discards the map as for
   * queues.
   */
  private void closeAndRemoveTemporaryTopics() {
    synchronized(m_tempTopicsSync) {
    if (null == m_tempTopics || m_tempTopics.isEmpty()) {
      m_tempTopics = null;
      return;
    }

      List<TemporaryTopic> tempTopicsClone;
      synchronized (m_tempTopics) {
        tempTopicsClone = new ArrayList<TemporaryTopic>(m_tempTopics.values());
      }
      for (TemporaryTopic tempTopic: tempTopicsClone) {
        try {
          tempTopic.delete();
        } catch(Exception e) {}
      }
      m_tempTopics.clear();
      m_tempTopics = null;

    }
  }

  public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return createSession(transacted, acknowledgeMode, null);
  }

  public javax.jms.Session createSession(int sessionMode) throws JMSException {
    // Under the JMS constants, a mode of 0 (SESSION_TRANSACTED) gives a transacted session.
    return createSession(0 == sessionMode, sessionMode, null);
  }

  public javax.jms.Session createSession() throws JMSException {
    // Non-transacted with acknowledge mode 1, which is AUTO_ACKNOWLEDGE in JMS.
    return createSession(false, 1, null);
  }

  public javax.jms.Session createSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException {
    // Unlike start and stop, only a finished close blocks this; the session's constructor receives
    // the connection.
    checkClosed();

    Session sess =  new progress.message.jimpl.Session(this, transacted, acknowledgeMode, sessionName);
    if (!transacted) {
      // Transacted sessions do not receive the connection's send timeout.
      sess.setSendTimeout(m_sendTimeoutMs);
    }
    return sess;
  }

  /**
   * Does nothing here; setNewConnectionID calls it with each replaced non-zero connection ID.
   */
  protected void saveOldConnectionID(long connID) {
  }

  /**
   * Always false here; subclasses can override it together with saveOldConnectionID.
   */
  protected boolean wasOldConnID(long connID) {
    return false;
  }
  public void setEnableActionalInstrumentation(boolean isInstrumented, boolean isJmsNodeRequired) throws JMSException {
    // The node type is 1 when a JMS node is required and -1 otherwise; any failure from the
    // z-connection becomes a JMSException.
    int nodeType =  -1;
    if (isJmsNodeRequired)
      nodeType = 1;

    try {
      m_zconnection.notifyNewLGSetting(isInstrumented, nodeType);
    } catch (Exception e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  private void beginWaitForConnection() {
    // Pushes this Connection, which isPath treats as a hit for any target; it must be paired with
    // endWaitForConnection on the same thread.
    m_invocationMap.push(Thread.currentThread(), this);
  }
  private void endWaitForConnection() {
    m_invocationMap.pop(Thread.currentThread());
  }
  
  void beginWaitForSession(Session session) {
    // Pushing through the StopCloseInvocationMap also wakes any thread waiting on this thread's
    // own session close lock.
    m_invocationMap.push(Thread.currentThread(), session);
  }
  void endWaitForSession(Session session) {
    // Pops the top entry whatever session is passed, so begin and end calls must nest strictly.
    m_invocationMap.pop(Thread.currentThread());
  }
  boolean isWaitingForSession(Thread thread, Session session) {
    // Walks the invocation graph from the given thread; see InvocationGraph.isPath.
    return m_invocationGraph.isPath(thread, session);
  }

  // Registers the dispatch thread of a session.
  void addDispatcher(Thread dispatcher, Session session) {
    // Lets the invocation graph follow a waited-on session to the thread that dispatches it, and
    // lets a push find the session whose close lock to notify.
    synchronized (m_sessionMap) {
      m_sessionMap.put(dispatcher, session);
    }
  }
  
  void removeDispatcher(Thread dispatcher) {
    // After removal, waits on that session's objects no longer lead through this thread.
    synchronized (m_sessionMap) {
      m_sessionMap.removeKey(dispatcher);
    }
  }

  public void setMetricsListener(IMetricsListener listener){
     m_zconnection.setMetricsListener(listener);
  }

  public IMetricsListener getMetricsListener(){
     return m_zconnection.getMetricsListener();
  }

  public boolean isCompressionEnabled() {
    // Compression counts as enabled exactly when the z-connection holds a compression factory.
    return m_zconnection.getCompressionFactory() != null;
  }

  public int getMonitorInterval() {
    return m_zconnection.getMonitorInterval();
  }

  /**
   * Determines if the connected broker is an Enterprise edition or not.
   * 
   * @return <code>true</code> if the connected broker is an Enterprise edition, otherwise <code>false</code> 
   */
  public boolean isEnterpriseEnabled() {
    return m_zconnection.isEnterpriseEdition();
  }

}
