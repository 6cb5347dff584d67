package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentQueueMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.GuarAckDoneEvt;
import progress.message.broker.GuarAckXchgEvt;
import progress.message.broker.GuarQAckDoneEvt;
import progress.message.broker.GuarQAckXchgEvt;
import progress.message.broker.IClientContext;
import progress.message.broker.IMinEnqueuePriorityListener;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.IRoutingConfigListener;
import progress.message.broker.InDoubtQMsgReenqueueEvt;
import progress.message.broker.LogEvent;
import progress.message.broker.LogManager;
import progress.message.broker.PublishLimiterNotify;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.msg.IMgram;
import progress.message.net.http.client.tunnel.HttpProxyConfig;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.xonce.IMsgTracker;

/**
 * This class provides the interface to a remote Broker, from a local Broker's
 * view.
 * <p>
 * RemoteBroker instances also serve as remote clients of the local Broker.
 */

public class RemoteBroker extends DebugObject implements IRemoteBroker, IRoutingConfigListener {
  private String m_userid = null;

  private String m_password = null;

  private String m_appid = null;

  private long m_cid; // The ClientId that this Broker gave to the remote
                      // Broker.

  private String m_node = null; // Node name of the remote Broker.

  private String m_directUrl = null; // Preferred connect URL

  private String m_standbyUrl = null; // Standby connect URL (used when ft peer
                                      // connection specified)

  private String m_brokerName = null; // Last known Broker name for that
                                      // specific remote node.

  RoutingConnectionInfo m_connectInfo = null;

  // Object containing info such as remote node name, userid/pwd and url, all of
  // which are gleaned from the associated Routings item in the RoutingConfig.

  private RouterManager m_rtmgr = null; // Convenient backpointer to this

  // RouterManager.

  private LogManager m_logMgr = null; // Convenient pointer to the log manager

  private IClientContext m_cc = null; // The client context object for this

  // remote Broker.

  private boolean m_registered = false; // True when this local Broker has a

  // registration for this remote Broker. (It may be
  // either connected or not.)

  private boolean m_connected = false; // True when this instance of

  // RemoteBroker has a stream
  // connection.

  private boolean m_connecting = false; // True when this local Broker is in

  // the process of trying to connect to this
  // remote Broker.

  private int m_disconnectReason = -1;

  // cause of closing connection socket

  private Object m_flagMutex = new Object();

  // Synchronization object guarding the connection state flags.

  private long m_inDoubtTime;

  // time when connection went in-doubt

  private LongHashTable m_guarQAcks = new LongHashTable();

  // Guaranteed ackhandles sent to the remote Broker that have not yet been
  // acked. Fields are:
  // key: tracking number of ackhandle
  // value: tracking number of message

  private LongHashTable m_rcvdXOnceQTrackNums = new LongHashTable();

  // Messages previously received from the remote Broker whose guaranteed
  // acks are still outstanding. Fields are:
  // key: tracking num of message
  // value: IMsgTracker object for the message

  private IndexedList m_inDoubtQTrackNums = new IndexedList();

  // Tracking numbers of messages sent to the remote Broker that are in-doubt,
  // i.e. still awaiting their acks.

  private Object m_tableSyncObj = new Object();

  // Mutex for synchronizing the updating and accessing of the tables
  // m_rcvdXOnceQTrackNums, m_guarQAcks and m_inDoubtQTrackNums

  private GuarAckExchanger m_guarAckXchanger;

  // Guaranteed ack exchange object used for the passive side of the ack
  // exchange; created in brokerAckExchange().

  private int m_routingConfigIndex = -1; // the index of this object in the

  // RoutingConfig

  private static Label s_label = new Label();

  // class-level label object used for sending routed queue messages

  private long m_convertToken; // token assigned for current conversion

  private boolean m_passiveGAXIsRunning;

  // True while the passive guaranteed ack exchange is pending.

  private boolean m_routeDeleted = false;

  private boolean DEBUG1;

  /* return true if the dynconf specified route has been deleted */
  boolean isRouteDeleted()
  {
    return m_routeDeleted;
  }
  
  RemoteBroker(RouterManager rtmgr, RoutingConnectionInfo connectInfo) {
    super();

    debugNameHelper("RemoteBroker @" + Integer.toHexString(hashCodeHelper()) + " [" + connectInfo.getRoutingNodeName()
        + "] (" + connectInfo.getUserName() + ")");
    DEBUG1 = ((debugFlags & 0x40) > 0);
    m_connectInfo = connectInfo;
    m_node = m_connectInfo.getRoutingNodeName();
    m_rtmgr = rtmgr;
    m_logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
    m_registered = false;
    if (DEBUG) debug("Constructing unbound: " + connectInfo);
  }

  private void debugNameHelper(String string) {
    debugName(string);
  }

  private int hashCodeHelper() {
    return this.hashCode();
  }

  RemoteBroker(RouterManager rtmgr, long cid, String node, String broker, String url, String standbyUrl, String user, String password) {
    super();

    debugName("RemoteBroker @" + Integer.toHexString(hashCodeHelper()) + " [" + node + "]" + broker + " CID:" + cid);
    this.DEBUG1 = ((debugFlags & 0x40) > 0);
    m_node = node;
    m_directUrl = url;
    m_standbyUrl = standbyUrl;
    m_rtmgr = rtmgr;
    m_logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
    m_cid = cid;
    m_brokerName = broker;
    m_userid = user;
    m_password = password;
    m_appid = RouterManager.getRouterAppID(node, broker);
    m_registered = true;
    m_inDoubtTime = 0;
    if (DEBUG) debug("Constructing bound: " + this);
  }

  /**
   * Connects to the remote Broker.
   */
  public synchronized RemoteBroker connect(AgentRegistrar reg) throws EGeneralException {
    RemoteBroker registered = null;
    RouterConnect connect = null;
    String userid = null;
    String password = null;
    String[] urls = null;
    // Interrupts of this thread are only allowed while the convert is in progress.
    RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.getAgentRegistrar().getQueueProc()
        .getRemoteBrokerHelper().getConnectThreadMonitor();

    if (DEBUG) {
      debug("Request for connect() with registered=" + m_registered + ", connected=" + m_connected + ", connecting="
          + m_connecting);
    }

    // The listener is removed before connecting and only added back in setClientContext(), so
    // routing changes are not applied while no client context is bound.
    AgentRegistrar.getAgentRegistrar().getRoutingConfig().removeRoutingConfigListener(this);

    synchronized (m_flagMutex) {
      // connect() is only for an unregistered broker; a registered one must use reconnect(), which
      // asserts the opposite.
      if (m_registered) {
        throw new EAssertFailure("Already registered, unexpected connect()");
      }

      m_connected = false;
      m_connecting = true;
    }

    RoutingConnectionInfo currentRCI = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection(m_node);

    // The info gleaned from RoutingConfig may have changed since the RoutingConnectionInfo
    // that was passed to this object's constructor. So switch over to the current one,
    // unless an advertised connection is overridden by a dynamic one.
    if (currentRCI != null) {
      // An advertised connection overridden by a dynamic (non-static) route keeps its current info
      // and hands the new info to the route forwarder; in every other case the current config
      // replaces the constructor's info.
      if ((m_connectInfo != null) && m_connectInfo.isAdvertised() && !currentRCI.isStaticRouting())
        m_rtmgr.getRouteForwarder().overrideAdvertisedConnectionInfo(m_connectInfo, currentRCI);
      else m_connectInfo = currentRCI;
    }

    try {
      userid = m_connectInfo.getUserName();
      password = m_connectInfo.getPassword();
      urls = m_connectInfo.getArrayOfURLs(); // Can be null

      if (urls == null) {
        throw new EGeneralException(0, "Connection URL's cannot be resolved");
      }

      connect = new RouterConnect(reg, // The AgentRegistrar
          m_rtmgr, // Backpointer to the RouterManager
          this, // Pointer to us
          userid, // Userid to register as
          password // Password for above userid
          );
      IHttpProxyConfig pConfig = m_connectInfo.getProxyConfig();
      // A blank or whitespace-only proxy host counts as no proxy. The broker-wide settings are
      // then used only when Config.PROXY_HOST is non-blank; Config.PROXY_PORT must then parse as
      // an integer, or the NumberFormatException is caught and logged by the generic handler
      // below.
      if (((pConfig == null) || (pConfig.getHost() == null) || pConfig.getHost().trim().length() == 0)) {

        // the connectInfo does not have proxy parameters
        // fall back to the broker-wide proxy settings
        pConfig = null;
        String brokerWideProxyHost = Config.PROXY_HOST;
        if (brokerWideProxyHost != null && brokerWideProxyHost.trim().length() != 0) {
          String brokerWideProxyProtocol = Config.PROXY_PROTOCOL;
          pConfig = new HttpProxyConfig(brokerWideProxyProtocol, brokerWideProxyHost, Integer
              .parseInt(Config.PROXY_PORT), Config.PROXY_USER_NAME, Config.PROXY_PASSWORD);
        } else
        {
          pConfig = null;
        }
      }
      // Redirected connects (EBrokerRedirected) are caught below and retried once against the new
      // URL without load balancing or proxy.
      connect.connect(urls, m_connectInfo.isLoadBalance(), false, null, null, pConfig);
      registered = startConvert(connect, monitorThread);

      synchronized (m_flagMutex) {
        m_connecting = false;
      }

    }
    catch (EBrokerRedirected e) {
      // The connect succeeded, but since we've been redirected,
      // we have to connect to the new URL.

      cleanUpMessageHandlerSMPThreads(connect);
      try {
        connect = new RouterConnect(reg, // The AgentRegistrar
            m_rtmgr, // Backpointer to the RouterManager
            this, // Pointer to us
            userid, // Userid to register as
            password // Password for above userid
            );
        connect.connect(e.getNewBrokerURL(), false);
        registered = startConvert(connect, monitorThread);
      }
      catch (EGeneralException ege) {
        synchronized (m_flagMutex) {
          m_connecting = false;
        }
        cleanUpMessageHandlerSMPThreads(connect);
        if (DEBUG) debug("RemoteBroker.connect: redirected connect to " + this + " failed; url= "
            + e.getNewBrokerURL() + " " + ege.toString());
        throw ege;
      }
      catch (Exception ex) {
        synchronized (m_flagMutex) {
          m_connecting = false;
        }
        cleanUpMessageHandlerSMPThreads(connect);
        BrokerComponent.getComponentContext().logMessage(
            "RemoteBroker.connect: redirected connect to " + this + " failed; url= " + e.getNewBrokerURL(), ex,
            Config.WARNING);
      }
      finally {
        synchronized (m_flagMutex) {
          m_connecting = false;
        }
      }
    }

    catch (EGeneralException e) {

      synchronized (m_flagMutex) {
        m_connecting = false;
      }
      cleanUpMessageHandlerSMPThreads(connect);
      if (DEBUG) {
        debug("RemoteBroker.connect: connect to " + this + " failed;" + e.toString());
      }
      if (urls == null) {
        BrokerComponent.getComponentContext().logMessage(
            "RemoteBroker.connect: connect to " + this + " failed, as Connection URL's cannot be resolved",
            Config.WARNING);
      }
      throw e;
    }
    catch (Exception e) {
      synchronized (m_flagMutex) {
        m_connecting = false;
      }
      cleanUpMessageHandlerSMPThreads(connect);
      BrokerComponent.getComponentContext().logMessage("RemoteBroker.connect: connect to " + this + " failed;", e,
          Config.WARNING);
    }
    finally {
      // Runs on every path so the monitor never stays allowed to interrupt this thread after the
      // convert, and any interrupt it delivered is cleared.
      configOkToInterruptToFalse(monitorThread);
    }
    return registered;
  }

  /**
   * Tries to reconnect to the remote Broker, optionally to the fault tolerant peer broker
   */
  private RouterConnect reconnect(AgentRegistrar reg, RouterManager rtmgr, RemoteBroker rb, String user,
      String password, String directUrl, String ftPeerUrl)
    throws ENetworkFailure, EGeneralException
  {    
    RouterConnect connect = null;
    boolean connected = false;
    
    try {
      // try to connect to node
      connect = new RouterConnect(reg, rtmgr, rb, user, password);
      connected = connect(connect, directUrl);
    }
    catch (ENetworkFailure e) {
      /* Couldn't connect to primary node */
      if (DEBUG)
       debug("Connection to " + directUrl + " failed: " + e.getMessage() );      
      
      /* If no ft peer configured, rethrow */
      if (ftPeerUrl == null)
        throw e;
      
      /* Prepare for ft peer connect attempt */
      connect.cleanUp();
      // Nulled so the finally block does not clean up the primary connection a second time if the
      // peer constructor fails.
      connect = null;

      try {
        // try to connect to ft peer
        connect = new RouterConnect(reg, rtmgr, rb, user, password);
        connected = connect(connect, ftPeerUrl);
      }
      catch (ENetworkFailure ee) {
        /* Couldn't connect to ft peer */
        String newMessage = MessageFormat.format( prAccessor.getString( "NETWORK_FAILURE_FT_PAIR" ), e.getMessage(), ee.getMessage() );
        if (DEBUG)
         debug("Connection to " + ftPeerUrl + " failed: " + ee.getMessage() );          
        
        // The new exception carries both failure messages and the peer's error id.
        throw new ENetworkFailure(ee.getErrorId(), newMessage);
      }
    }
    finally {
      // Releases a connection whose connect threw; a successful one is returned to the caller,
      // which owns its cleanup.
      if (connect != null && !connected)
        connect.cleanUp();
    }

    return connect;
  }
  
  /**
   * Tries to connect to the remote Broker via the specified url
   * 
   */
  private boolean connect(RouterConnect connect, String ftPeerUrl)
    throws EGeneralException 
  {
    /* Connect */
    connect.connect(ftPeerUrl, false);
    
    if (DEBUG) debug("Created client connection to " + ftPeerUrl);
    return true;
  }

  public RemoteBroker reconnect(AgentRegistrar reg) throws EGeneralException {
    return reconnect(reg, false);
  }
  
  public RemoteBroker reconnect(AgentRegistrar reg, boolean useFtPeer) throws EGeneralException {
    if (CALLBACK) {
      callback("Invoking CALLBACK upon re-connecting to node " + getNodeName(), 9, null);
    }
    RemoteBroker registered;
    synchronized (this) {
      if (DEBUG) {
        debug("Request for reconnect() with registered=" + m_registered + ", connected=" + m_connected + ", connecting="
            + m_connecting);
      }

      RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.getAgentRegistrar().getQueueProc()
          .getRemoteBrokerHelper().getConnectThreadMonitor();

      AgentRegistrar.getAgentRegistrar().getRoutingConfig().removeRoutingConfigListener(this);

      if (!m_registered) {
        throw new EAssertFailure("Not yet registered, cannot reconnect()");
      }

      RouterConnect connect;
      synchronized (m_flagMutex) {
        // If the connection is already up, another thread reconnected; return without touching the
        // flags.
        if (m_connected) {
          // Another thread beat us to it. OK, we'll allow this.
          return this;
        }
        m_connected = false;
        m_connecting = true;
        connect = null;
        registered = null;
      }
      try {
        if (DEBUG) {
          debug("RemoteBroker.reconnect connecting to " + getNodeName() + "::" + getBrokerName() + " connect url = "
              + m_directUrl + " info =  " + getConnectInfo());
        }

        connect = reconnect(reg, // The AgentRegistrar
            m_rtmgr, // Backpointer to the RouterManager
            this, // Pointer to us
            m_userid, // Userid to register as
            m_password, // Password for above userid
            m_directUrl, // direct URL to connect to
            useFtPeer ? m_standbyUrl : null );// fault tolerant peer URL, if appropriate
        registered = startConvert(connect, monitorThread);
      }
      catch (EGeneralException e) {
        synchronized (m_flagMutex) {
          m_connecting = false;
        }
        cleanUpMessageHandlerSMPThreads(connect);
        if (DEBUG) debug("RemoteBroker.reconnect failed; rb= " + this.toString() + "; " + e.toString());
        throw e;
      }
      catch (Exception e) {
        synchronized (m_flagMutex) {
          m_connecting = false;
        }
        cleanUpMessageHandlerSMPThreads(connect);
        BrokerComponent.getComponentContext().logMessage("RemoteBroker.reconnect failed; rb= " + this.toString(), e,
            Config.WARNING);
      }
      finally {
        configOkToInterruptToFalse(monitorThread);
      }

      synchronized (m_flagMutex) {
        m_connecting = false;
      }
    }
    // Properly log the event...
    String node = null;
    String broker = null;

    // Reached when a non-EGeneralException failure was swallowed above; reported as a
    // NullPointerException so no success is logged.
    if (registered == null) {
      throw new NullPointerException(new StringBuilder().append("'registered' is null at ").append(RemoteBroker.class) //$NON-NLS-1$
          .append(".reconnect( AgentRegistrar reg, boolean useFtPeer )").toString()); //$NON-NLS-1$
    }
    
    node = registered.getNodeName();
    broker = registered.getBrokerName();
    // The URL is appended to the broker name only for the success log message.
    if (registered.getConnectURL() != null) {
      broker = broker + " (" + registered.getConnectURL() + ")";
    }

    Object[] obj = { Config.ROUTING_NODE_NAME, Config.BROKER_NAME, (node == null ? "<unknown node>" : node),
        (broker == null ? "<unknown broker>" : broker) };

    BrokerComponent.getComponentContext().logMessage(
        java.text.MessageFormat.format(prAccessor.getString("RTCONN_SUCCESS"), //$NON-NLS-1$
            obj), Config.INFO);
    return registered;
  }

  private static RemoteBroker startConvert(RouterConnect connect,
      RemoteBrokerHelper.ConnectThreadMonitor monitorThread) throws EGeneralException {
    // Interrupts are permitted only while convert() blocks, at most 60 (units set by convert());
    // configOkToInterruptToFalse() must follow on every path.
    if (monitorThread != null) monitorThread.setOkToInterrupt(true);

    return connect.convert(60);
  }

  private static void configOkToInterruptToFalse(RemoteBrokerHelper.ConnectThreadMonitor monitorThread) {
    if (monitorThread != null) {
      monitorThread.setOkToInterrupt(false);

      // Clear any pending interrupt.

      Thread.interrupted();
    }
  }

  private static void cleanUpMessageHandlerSMPThreads(RouterConnect connect) {
    if (connect != null) connect.cleanUp();
  }

  void update(String url, String userid, String password) {
    m_directUrl = url;
    m_userid = userid;
    m_password = password;
  }

  // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
  // Marks this RemoteBroker as disconnected for the given reason and
  // aborts a running passive guaranteed ack exchange.
  //
  // @param reason cause of closing the connection
  // @return none
  //
  void disconnect(int reason) {

    AgentRegistrar.getAgentRegistrar().getRoutingConfig().removeRoutingConfigListener(this);

    synchronized (m_flagMutex) {
      m_disconnectReason = reason;
      m_connected = false;
      m_connecting = false;
      // A pending passive exchange is aborted, so okToConvert() blocked on it can fail and the
      // stale token cannot complete.
      if (m_passiveGAXIsRunning) {
        if (m_guarAckXchanger != null) m_guarAckXchanger.abort();
        m_passiveGAXIsRunning = false;
      }
    }
    // Wake up the RemoteBroker helper's connect thread.

    RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
    rbh.wakeUpConnectThread();
    if (DEBUG) countInDoubtMessages();
  }

  // -----------------------------------------------------------------------
  // hasConnectionTimedOut
  //
  // Return true if the connection has timed out
  //
  public boolean hasConnectionTimedOut() {
    synchronized (m_flagMutex) {
      // Disconnect reasons 2 and 3 count as timeouts, and only for a registered broker that is not
      // connected.
      return isRegistered() && !isConnected()
          && (m_disconnectReason == 3 || m_disconnectReason == 2);
    }
  }

  public boolean isNeighbor() {
    return false;
  }

  public boolean isHttp() {
    return false;
  }

  public void sendThrough(IMgram m) {
    if (DEBUG) debug("in sendThrough(IMgram m)");

    m_cc.sendThrough(m);
  }

  public boolean send(IMgram m) throws InterruptedException {
    // pubsub messages can only be delivered to v2.5 or greater
    if (m.isPubSub()) {
      // Session version below 25 cannot take pubsub and below 28 cannot take multi-subject
      // messages; both are reported undelivered and the send counts as failed.
      if (m_cc.getClientSessionVer() < 25) {
        AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m, 18, true);
        return false;
      }
      else if ((m.getSubject().isMultiSubject()) && (m_cc.getClientSessionVer() < 28)) {
        AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m, 27,
            true);
        return false;
      }
    }
    IMgram correctedMgram = removeJMSXUserID(m);
    // The cleaned message is sent but the persistence check and reroute below use the original.
    int status = m_cc.xOnceQSend(correctedMgram, s_label, false);
    /*
     * Persistent messages that were not sent successfully are rerouted as unacknowledged.
     */
    boolean successfulSend = false;
    // Non-persistent messages always return false here, whatever the send status; persistent ones
    // succeed on status 0 or 2 and are otherwise rerouted as unacknowledged.
    if (m.isJMSPersistent()) {
      switch (status) {
      case 0:
      case 2:
        successfulSend = true;
        break;
      default:
        RemoteBrokerHelper rbh =
            AgentRegistrar.getAgentRegistrar()
                .getQueueProc().getRemoteBrokerHelper();
                rbh.rerouteUnacknowledged(m); 
        break;
      }
    }// ends if
    return successfulSend;
  }

  private IMgram removeJMSXUserID(IMgram m) {
    RoutingConnectionInfo routingInfo = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection(
        m_node);

    // With no routing entry for the node the message passes unaltered.
    if ((routingInfo == null) || routingInfo.getPropagateJMSXUserID()) {
      // Let the message through unaltered.
      return m;
    }

    // Messages under a message-key encryption or digest must not reach this point, because
    // removing a property would alter the protected content.
    if (m.isSecure() && (SecurityLogic.isMKeyEncryption(m.getSecurity()) || SecurityLogic.isMKeyDigest(m.getSecurity()))) {
      throw new EAssertFailure("Unexpected SA_ENCRYPT_MESSAGE_MESSAGE_KEY or SA_MAC_MESSAGE_MESSAGE_KEY in removeJMSXUserID");
    }

    // This is a message heading for a node configured with non propagating JMSXUserID routing configuration.	
    // If there is a JMSXUserID property, then we must remove it (by cloning the mgram)
    Hashtable table = m.getSidebandDataReadOnly().getProperties();

    if (table.get("JMSXUserID") == null) {
      return m;
    }
    IMgram modifiedMgram = null;
    try {
      // The property is removed from a clone so other destinations keep it; if cloning is
      // unsupported, the original message is modified in place.
      modifiedMgram = (IMgram)m.clone(); //lets try to do this first on a clone of the mgram
    }
    catch (CloneNotSupportedException ex) {
      modifiedMgram = m;
    }
    table = modifiedMgram.getSidebandData().getProperties();
    table.remove("JMSXUserID");
    modifiedMgram.getSidebandData().setProperties(table);

    return modifiedMgram;
  }

  String getUserID() {
    return m_userid;
  }

  void setClientContext(IClientContext cc) {
    if (DEBUG) debug(" setclientContext " + cc);
    m_cc = cc;
    // The flags are only set after the client context is stored, so isOkToDispatch() never sees
    // connected with a null context.
    m_cc.setRemoteBroker();
    if (m_cc.getCCFlowControlTracker() == null) {
      m_cc.setCCFlowControlTracker(new GRFlowControlTracker(m_cc));
    }
    synchronized (m_flagMutex) {
      m_connected = true;
      m_connecting = false;
    }

    if (DEBUG) debug("setClientContext() registering for routing config changes.");
    // register interest in any changes to the routing config
    AgentRegistrar.getAgentRegistrar().getRoutingConfig().addRoutingConfigListener(this);
  }

  String getAppID() {
    return m_appid;
  }

  public long getClientID() {
    return m_cid;
  }

  public String getNodeName() {
    // Before registration the node name comes from the connect info, so an unbound instance needs
    // a non-null m_connectInfo.
    if (m_registered) {
      return m_node;
    }
    else {
      return m_connectInfo.getRoutingNodeName();
    }
  }

  public String getPendingQueueName() {
    return getNodeName();
  }

  public RoutingConnectionInfo getConnectInfo() {
    return m_connectInfo;
  }

  public String getBrokerName() {
    return m_brokerName;
  }

  public String getConnectURL() {
    return m_directUrl;
  }

  public String getStandbyConnectURL() {
    return m_standbyUrl;
  }

  public String getUser() {
    return m_userid;
  }

  public String getPassword() {
    return m_password;
  }

  public boolean isConnected() {
    synchronized (m_flagMutex) {
      return m_connected;
    }
  }

  public boolean isConnecting() {
    synchronized (m_flagMutex) {
      return m_connecting;
    }
  }

  public boolean isRegistered() {
    synchronized (m_flagMutex) {
      return m_registered;
    }
  }

  /**
   * isOkToDispatch
   * <p>
   * If either this RemoteBroker (via m_connected) or the associated client context CC
   * thinks that it is not ready to process requests, then processing is stalled (return false). This allows flow
   * control for routed messages.
   */
  public boolean isOkToDispatch(IMinEnqueuePriorityListener iMinEnqPrioListener) {
    if (!this.isConnected()) return false;

    if (m_cc == null) return false;

    return m_cc.okToDispatch(iMinEnqPrioListener);
  }

  /**
   * isOkToSend
   * <p>
   * Indicates if it is ok to send a publish message to the remote broker.
   * <p>
   *
   * @param notifyLimiter PublishLimiterNotify object to help determine publish-to-remote-broker policy
   * @returns boolean true if ok to send, false otherwise
   */
  public boolean isOkToSend(PublishLimiterNotify notifyLimiter)
  {
    if ((m_cc != null) && (m_cc.okToDispatchRemote() == false))
      return (false);

    int prio = this.getMinSendPriority(notifyLimiter);
    // Priorities run to 9; a minimum send priority of 10 means nothing may be sent.
    if (prio <= 9 && isConnected()) {
      return true;
    }
    else return false;
  }

  /**
   * getMinSendPriority
   * <p>
   * Return the lowest message priority that may currently be sent to the remote broker.
   * <p>
   *
   * @param notifyLimiter PublishLimiterNotify object to help determine publish-to-remote-broker policy
   * @returns int the value of next message ok to send to remote broker, 10 if can't send any
   */
  public int getMinSendPriority(PublishLimiterNotify notifyLimiter)
  {
    if (isConnected() == false)
      return (10);
    if (m_cc == null)
      return (10);

    return (m_cc.getMinSendPriority(notifyLimiter));
  }

  /**
   * expireSent Clears expired messages sent to the remote Broker.
   */
  public void expireSent() throws InterruptedException {
    // Reads m_connected without m_flagMutex, unlike isConnected().
    if (m_connected == false)
      return;
    if (m_cc == null)
      return;

    m_cc.clearExpiredMsgs();
  }

  // ------------------------------------------------------------------------
  // getToken - return the current session token
  //
  // @param none
  // @return num
  //
  long getToken() {
    synchronized (m_flagMutex) {
      return m_convertToken;
    }
  }

  // ------------------------------------------------------------------------
  // setToken - set the current session token
  //
  // @param num
  // @return none
  //
  void setToken(long token) {
    synchronized (m_flagMutex) {
      m_convertToken = token;
    }
  }

  // -----------------------------------------------------------------------
  // brokerAckExchange
  //
  // create a guaranteed ack exchanger and initiate the
  // passive state of the exchange
  //
  // @param
  // @return token
  //
  long brokerAckExchange(String myCertificateCommonName) throws EGeneralException {
    if (Config.DISABLE_ACKEXCHANGE) {
      if (DEBUG) debug("AckExchange disabled ");
      return 0;
    }

    // next generate a new tokenId
    long token = 0;
    // Cleared before the new exchanger is built so that a concurrent okToConvert() cannot run the
    // previous exchanger against the new token.
    synchronized (m_flagMutex) {
      m_passiveGAXIsRunning = false;
    }
    // Token 0 is reserved: brokerAckExchange() returns 0 when ack exchange is disabled, so a
    // generated token of 0 would be indistinguishable from that case; keep drawing until it is
    // non-zero.
    while ((token = TokenGen.generateToken()) == 0)
      ; // token == 0 special
    setToken(token);
    // user id of this broker on the remote node
    String userIdToRemote = m_rtmgr.getUserIDForNode(m_node, myCertificateCommonName);
    // application id of this broker
    String thisBroker = RouterManager.getLocalRouterAppID();
    long remoteClientId = AddrUtil.stringToClientId(userIdToRemote, thisBroker);

    if (DEBUG) {
      debug("Constructing AckExchanger: this Broker= " + thisBroker);
      debug(" thisB's Usrid= <" + userIdToRemote + ">");
      debug(" thisB's ClientId on remote Broker= " + remoteClientId);
      debug(" RemoteBroker's ClientId= " + m_cid);
      debug("token= " + token);
      countInDoubtMessages();
    }

    // The exchanger is created as the passive side (false) and keyed by this broker's client id on
    // the remote node and the remote broker's client id here; doExchange() is only called later
    // from okToConvert().
    m_guarAckXchanger = new GuarAckExchanger(m_rtmgr.getRouterSession(), remoteClientId, m_cid, token, false, this);
    synchronized (m_flagMutex) {
      m_passiveGAXIsRunning = true;
    }
    return token;
  }

  private void countInDoubtMessages() {
    debug("In-doubt received messages = " + m_rcvdXOnceQTrackNums.size());
    Enumeration enumeration = m_inDoubtQTrackNums.elements();
    int count = 0;
    while (enumeration.hasMoreElements()) {
      count++;
      enumeration.nextElement();
    }
    debug("In-doubt sent messages = " + count);
  }

  // -----------------------------------------------------------------------
  // OkToConvert
  //
  // if the passive state of the guar ack xchg has terminated and the
  // exchange completed without exception, this method will return true.
  //
  // parm: token - the conversion token
  //
  // @return boolean
  //
  boolean okToConvert(long token) {
    if (Config.DISABLE_ACKEXCHANGE) {
      if (DEBUG) debug("AckExchange disabled ");
      return true;
    }

    // The exchange only runs when the caller's token matches the current one, so a convert started
    // for an earlier session, before a newer brokerAckExchange() replaced the token, is refused
    // rather than completed against the wrong exchanger.
    if ((token == m_convertToken) && m_passiveGAXIsRunning) {
      try {
        if (DEBUG) debug("blocking for completion of GAX");
        m_guarAckXchanger.doExchange();
        if (DEBUG) debug("GAX complete");
      }
      catch (EGeneralException e) {
        if (DEBUG) {
          debug("okToConvert() returning false due to exception in guar ack exchange, thread "
              + Thread.currentThread());
          BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        synchronized (m_flagMutex) {
          m_passiveGAXIsRunning = false;
        }
        return false;
      }
      synchronized (m_flagMutex) {
        m_passiveGAXIsRunning = false;
      }
      return true;
    } // end if
    else {
      if (DEBUG) {
        debug("okToConvert() returning false for thread " + Thread.currentThread() + ", token= " + token
            + ", m_convertToken= " + m_convertToken);
      }
      return false;
    }
  }// end okToConvert()

  /**
   * IRoutingConfigChanged Implementation; Called when routing configuration has changed
   * 
   * @param newRouting After change has been made
   * @param oldRouting Before change has been made
   */
  public void IRoutingConfigChanged(RoutingConnectionInfo newRouting, RoutingConnectionInfo oldRouting) {
    IClientContext clientContext = null;
    AgentConnection connection = null;
    // A null new routing means the route was deleted; closing the socket while registered and
    // connected for the old node drives the normal disconnect path, and m_routeDeleted marks the
    // cause.
    if (newRouting == null) {
      /*
       * Route was deleted, if this is the previous route for us and we're connected we're supposed to close down the
       * connection.
       */
      if (this.isRegistered() && this.isConnected() && this.getNodeName().equals(oldRouting.getRoutingNodeName())) {

        if (DEBUG) {
          debug("default route deleted, old route = " + oldRouting);
        }

        /*
         * Flag the route as deleted.
         */
        m_routeDeleted = true;

        /*
         * Close the socket of the connection.
         */
        try {
          this.getCC().getConnection().getSocket().close();
        }
        catch (Throwable t) {
        }
    }

      return;
    }
    // For a live route to this node only the idle timeout follows the new config; a client no
    // longer registered is skipped.
    if (this.isRegistered() && this.isConnected() && this.getNodeName().equals(newRouting.getRoutingNodeName())) {
      try {
        clientContext = AgentRegistrar.getAgentRegistrar().getClient(this.getClientID());

      }
      catch (EClientNotRegistered ex) {
        // Nothing to do for a dropped client
        return;
      }

      connection = clientContext.getConnection();
      if (connection != null) {
        // This is a direct route of ours, set its idle timeout to
        // match the new routing configuration
        connection.setIdleTimeout(newRouting.getTimeout());
      }
    }
  }

  /**
   * sets the index of this remote broker object in the routing config
   * 
   */
  public void setRoutingConfigIndex(int index) {
    m_routingConfigIndex = index;
  }

  /**
   * returns the index of this remote broker object in the routing config
   * 
   */
  public int getRoutingConfigIndex() {
    return m_routingConfigIndex;
  }

  /** returns the time when this object went in-doubt */
  public long getInDoubtTime() {
    synchronized (m_flagMutex) {
      return m_inDoubtTime;
    }
  }

  /** get the size of m_inDoubtQTrackNums, ie.: the size of unresolved in-doubt msgs */
  public int getInDoubtQMsgsCount() {
    return m_inDoubtQTrackNums.count();
  }

  /** get the count of pending queue messages */
  public int getPendingQMsgsCount() {
    IClientContext cc = m_cc;
    if (cc != null) {
      return cc.getPendingQCount();
    }
    else {
      return 0;
    }
  }

  /** sets the time when this object went in-doubt */
  public void setInDoubtTime(long inDoubtTime) {
    synchronized (m_flagMutex) {
      this.m_inDoubtTime = inDoubtTime;
    }
  }

  /**
   * returns true if guaranteed acks are still expected for received messages, or if sent messages are still
   * in-doubt.
   */
  public boolean hasInDoubtState() {
    synchronized (m_tableSyncObj) {
      // Either received messages awaiting ack confirmations or sent messages awaiting acks count
      // as in-doubt state.
      if (!m_rcvdXOnceQTrackNums.isEmpty()) {
        if (DEBUG) {
          debug("Has pending state; expecting " + m_rcvdXOnceQTrackNums.size() + " responses to guaranteed acks");
        }
        return true;
      }
      Enumeration enumeration = m_inDoubtQTrackNums.elements();
      if (enumeration.hasMoreElements()) {
        if (DEBUG) {
          int count = 0;
          while (enumeration.hasMoreElements()) {
            enumeration.nextElement();
            count++;
          }
          debug("Has pending state; expects " + count + " acks to resolve in-doubt messages");
        }
        return true;
      }
    }
    // no pending deliveries have been received from the other node
    return false;
  }

  /**
   * Tracks a guaranteed message received from the remote Broker until its guaranteed ack is done.
   */
  void xOnceQMsgReceived(long tracking, IMsgTracker tracker) {
    synchronized (m_tableSyncObj) {
      m_rcvdXOnceQTrackNums.put(tracking, tracker);
    }
    if (this.isConnected() && CALLBACK) {
      callback("Invoking CALLBACK upon receipt of an xonce msg from node " + getNodeName(),
          7, getCC().getConnection().getSocket());
    }
  }

  /** remembers the ackhandle's tracking from this msg and the msg's tracking */
  void addGuarQAck(long ackTracking, long msgTracking) {
    synchronized (m_tableSyncObj) {
      m_guarQAcks.put(ackTracking, new Long(msgTracking));
    }
  }

  /**
   * adds the tracking number of a queue message to the in-doubt list. This means that it was sent and is expecting an
   * ack.
   */
  void setQMsgInDoubt(long tracking) {
    synchronized (m_tableSyncObj) {
      if (DEBUG) {
        debug("Added to in-doubt list " + tracking);
      }
      // appendNoDup keeps a tracking number from being listed twice when a message is marked
      // in-doubt again.
      m_inDoubtQTrackNums.appendNoDup(tracking, new Long(tracking)); // key and value are the same...
    }

    if (CALLBACK) {
      callback("Invoking CALLBACK upon restoring of an in-doubt msg against node " + getNodeName(), 8, new Integer(m_inDoubtQTrackNums.count()));
    }
  }

  /**
   * Handles the ack for a guaranteed ackhandle previously sent to the other broker, and logs
   * the completion of the guaranteed ack if needed.
   * 
   * @param ack ack received from the
   *          other broker. Note that the tracking number of the
   *          ack, not the message, is used to find and remove
   *          the message from any of the lists.
   * @return true if the ack was for one of our ackhandles.
   */
  public boolean handleQAckAck(IMgram ack) {
    long acktrk = ack.getAckHandle().getTrackingNumber();
    if (DEBUG) {
      debug("In handleQAckAck for " + acktrk);
    }
    Long msgTracking = null;
    boolean needEvent = false;
    boolean isQueueTracker = false;
    long ourTrackNum = 0;
    IMsgTracker msgTracker = null;
    // Both tables are updated under one lock so a concurrent allXOnceQAcksDone() cannot clear one
    // map between the two removals.
    synchronized (m_tableSyncObj) {
      // get message's tracking number via ackhandle's tracking number
      msgTracking = (Long) m_guarQAcks.remove(acktrk);
      if (msgTracking == null) {
        // not one of ours...
        return false;
      }
      if (DEBUG) {
        debug("In handleQAckAck for " + acktrk + " remote's TrackingNum= " + msgTracking.longValue());
      }
      // and then use the message's tracking number to retrieve the tracker
      msgTracker = (IMsgTracker) m_rcvdXOnceQTrackNums.remove(msgTracking.longValue());

    }// ends sync

    // if the msgTracker is null then the ack for the message has already been handled
    if (msgTracker != null) {
      AgentQueueMsgTracker queueTracker = null;
      AgentGuarMsgTracker guarTracker = null;
      // Type 0 is a queue tracker and gets a queue event; types 1 and 2 get the pubsub event. Any
      // other type leaves needEvent false and logs nothing.
      switch (msgTracker.getType()) {
        case 0: {
          isQueueTracker = true;
          queueTracker = (AgentQueueMsgTracker) msgTracker;
          ourTrackNum = queueTracker.getTracking(); // the msg's tracking
          needEvent = queueTracker.guarAckDone();
          break;
        }
        case 1:
          isQueueTracker = false;
          guarTracker = (AgentGuarMsgTracker) msgTracker;
          ourTrackNum = guarTracker.getTracking(); // the msg's tracking
          needEvent = guarTracker.guarAckDone();
          break;
        case 2:
          isQueueTracker = false;
          needEvent = msgTracker.guarAckDone();
          ourTrackNum = msgTracker.getTracking(); // the msg's tracking
          break;
      }// ends switch

      if (needEvent) {
        LogEvent evt;
        if (isQueueTracker) {
          evt = new GuarQAckDoneEvt(ourTrackNum);
        }
        else {
          evt = new GuarAckDoneEvt(ourTrackNum);
        }
        // The event inherits the tracker's replicate-only flag so replicate-only completions are
        // logged as such.
        evt.setReplicateOnly(msgTracker.isReplicateOnly());
        m_logMgr.addEvent(evt, true);
      }
      if (DEBUG) {
        debug("In handleQAckAck for " + acktrk + " returning true ");
      }
    }
    return true;
  }

  /**
   * expireInDoubt expires the In-Doubt Messages and moves them to dead message queue.
   * 
   * @throws InterruptedException
   * 
   */
  public void expireInDoubt() throws InterruptedException {
    IndexedList inDoubtList = null;
    int count = 0;

    synchronized (m_tableSyncObj) {
      // In-doubt state is dropped in the state manager for every entry before the list is swapped,
      // so the messages are handled as undelivered, not resent later.
      for (Enumeration enu = m_inDoubtQTrackNums.elements(); enu.hasMoreElements();) {
        count++;
        long tracking = ((Long) enu.nextElement()).longValue();
        AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().removeInDoubtMsg(tracking);
      }

      if (count == 0) {
        if ((debugFlags & 0x40) > 0) {
          debug("Expiring " + count + " in-doubt messages to routing queue");
        }
        return;
      }
      // Swap the list out under the lock so the slower retrieval and undelivered handling below
      // runs without holding m_tableSyncObj; acks arriving meanwhile find nothing to remove.
      inDoubtList = m_inDoubtQTrackNums;
      m_inDoubtQTrackNums = new IndexedList();

      // The result of this expression is discarded and has no effect on state.
      new IndexedList();

    }

    for (Enumeration enu = inDoubtList.elements(); enu.hasMoreElements();) {
      long tracking = ((Long) enu.nextElement()).longValue();
      IMgram m = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().retrieveMgram(tracking);

      if (m == null) {
        if (DEBUG) {
          debug("Restoring inDoubt messages to queue: No mgram in db for tracking " + tracking);
        }
        continue;
      }

      /*
       * Hand the message over as undelivered.
       */
      AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m, 6, true);
    }

    if (DEBUG) {
      debug("Moved " + count + " in-doubt messages to dead message queue");
    }

  }

  /**
   * inDoubtQMsgAcknowledged Called once an acknowledgement has been received
   * for a message previously sent to the remote broker.
   */
  void inDoubtQMsgAcknowledged(long tracking) {
    Object obj;
    synchronized (m_tableSyncObj) {
      if (DEBUG) {
        debug("Received ack for " + tracking);
      }
      // by using remove() we know if it was in the indoubt list or not
      obj = m_inDoubtQTrackNums.remove(tracking);
      if (obj != null) {
        if (DEBUG) {
          debug("Message " + tracking + " foung in in-doubt list");
        }
        AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().removeInDoubtMsg(tracking);
      }
    }

    // Acknowledge the tracker outside of the synchronized block above,
    // so that m_tableSyncObj is not held while notifying the tracker.
    if (obj != null) {
      AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
      if (tracker != null) {
        tracker.acknowledged(null, false);
      }
    }
  }

  /** get count of number of expected XOnceQ messages */
  int getNumXOnceQMsgs() {
    synchronized (m_tableSyncObj) {
      return m_rcvdXOnceQTrackNums.size();
    }
  }

  /** enumeration of msg tracking numbers */
  Enumeration getXOnceQMsgTrackNums() {
    // The returned enumeration is used after the lock is released, so concurrent table changes are
    // not guarded during iteration.
    synchronized (m_tableSyncObj) {
      return m_rcvdXOnceQTrackNums.keys();
    }
  }

  /** This method is called when all acks for XOnce messages are received. */
  void allXOnceQAcksDone() {
    // Log batched guaranteed ack exchange events for all tracked messages,
    // split into queue and pubsub messages and by their replicate-only flag.
    GuarQAckXchgEvt queueXchgEvt = new GuarQAckXchgEvt();
    GuarAckXchgEvt pubsubXchgEvt = new GuarAckXchgEvt();
    
    GuarQAckXchgEvt replOnlyQueueXchgEvt = new GuarQAckXchgEvt();
    GuarAckXchgEvt replOnlyPubsubXchgEvt = new GuarAckXchgEvt();

    int queueCt = 0;
    int pubsubCt = 0;
    
    int replOnlyQueueCt = 0;
    int replOnlyPubsubCt = 0;

    // Each tracker is marked done and both tables are cleared under one lock, so a late
    // handleQAckAck() finds no entry and returns false instead of logging a second completion.
    synchronized (m_tableSyncObj) {
      for (Enumeration enu = m_rcvdXOnceQTrackNums.elements(); enu.hasMoreElements();) {
        IMsgTracker msgTracker = (IMsgTracker) enu.nextElement(); // get tracker object
        switch (msgTracker.getType()) {
          case 0:
            if (msgTracker.isReplicateOnly()) {
              replOnlyQueueCt++;
              replOnlyQueueXchgEvt.addTracking(msgTracker.getTracking());
            }
            else {
              queueCt++;
            queueXchgEvt.addTracking(msgTracker.getTracking()); // add tracking to queue batch
            }
            break;
          case 1:
          case 2:
            if (msgTracker.isReplicateOnly()) {
              replOnlyPubsubCt++;
              replOnlyPubsubXchgEvt.addTracking(msgTracker.getTracking());
            }
            else {
            pubsubCt++;
            pubsubXchgEvt.addTracking(msgTracker.getTracking()); // add tracking to pubsub batch
            }
            break;
        } // ends switch

        msgTracker.guarAckDone(); // tell tracker to not expect the ack now.
      }// ends for loop

      m_rcvdXOnceQTrackNums.clear();
      m_guarQAcks.clear();

    }// ends sync

    // Up to four events are logged, one per non-empty batch; empty batches are skipped so no event
    // with zero trackings is written.
    if (queueCt > 0) {
      queueXchgEvt.setReplicateOnly(false);
      m_logMgr.addEvent(queueXchgEvt, false); // add batched queue acks event
    }

    if (replOnlyQueueCt > 0) {
      replOnlyQueueXchgEvt.setReplicateOnly(true);
      m_logMgr.addEvent(replOnlyQueueXchgEvt, false); // add batched queue acks event
    }    
    
    if (pubsubCt > 0) {
      pubsubXchgEvt.setReplicateOnly(false);
      m_logMgr.addEvent(pubsubXchgEvt, false); // add batched pubsub acks event
    }

    if (replOnlyPubsubCt > 0) {
      replOnlyPubsubXchgEvt.setReplicateOnly(true);
      m_logMgr.addEvent(replOnlyPubsubXchgEvt, false); // add batched pubsub acks event
    }

    if ((debugFlags & 0x40) > 0) {
      debug("Acks confirmed for " + (queueCt + pubsubCt + replOnlyQueueCt + replOnlyPubsubCt) + " messages");
    }
  }

  /**
   * allInDoubtQAcksReceived. Called when all acks for in-doubt messages have been received. The in-doubt
   * messages are logged as re-enqueued and those still found in the DB are restored to the pending queue.
   * 
   * @throws InterruptedException
   */
  void allInDoubtQAcksReceived() throws InterruptedException {
    IndexedList inDoubtList = null;
    int count = 0;
    InDoubtQMsgReenqueueEvt evt = new InDoubtQMsgReenqueueEvt();
    InDoubtQMsgReenqueueEvt replOnlyEvt = new InDoubtQMsgReenqueueEvt();
    replOnlyEvt.setReplicateOnly(true);

    synchronized (m_tableSyncObj) {
      for (Enumeration enu = m_inDoubtQTrackNums.elements(); enu.hasMoreElements();) {
        count++;
        long tracking = ((Long) enu.nextElement()).longValue();
        AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().removeInDoubtMsg(tracking);

        AgentQueueMsgTracker tracker = null;
        tracker = AgentQueueMsgTracker.getTracker(tracking);
        // A missing tracker is counted as a regular (not replicate-only) message.
        if (tracker != null && tracker.isReplicateOnly()) {
          replOnlyEvt.addTracking(tracking);
        }
        else {
          evt.addTracking(tracking);
        }

        // Clear the receiver ID of the tracked message.
        if (tracker != null) {
          // A receiver id of 0 detaches the message from this remote broker before it is restored
          // to the pending queue.
          tracker.setReceiverId(0);
        }
        else if (DEBUG) debug("Tracker for " + tracking + " not found");
      } // end for

      // With nothing in doubt the log is still flushed, so callers can rely on the log being
      // flushed when this returns either way.
      if (count == 0) {
        // nothing to do

        debugRestoredCount(count);

        AgentRegistrar.getAgentRegistrar().getLogManager().flush();
        return;
      }

      // Same swap as in expireInDoubt(): the restore work below runs outside m_tableSyncObj
      // against the detached list.
      inDoubtList = m_inDoubtQTrackNums;
      m_inDoubtQTrackNums = new IndexedList();
    }
    // The replicate-only event is queued first, unflushed; the regular event is then added with
    // flush requested and waited on, so both are on the log before any message is rerouted back to
    // the pending queue.
    m_logMgr.addEvent(replOnlyEvt, false);
    m_logMgr.addEvent(evt, true);
    m_logMgr.waitForFlush(evt);
    IndexedList mgrams = new IndexedList();

    for (Enumeration enu = inDoubtList.elements(); enu.hasMoreElements();) {
      long tracking = ((Long) enu.nextElement()).longValue();
      IMgram m = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().retrieveMgram(tracking);

      if (m == null) {
        if (DEBUG) {
          debug("Restoring inDoubt messages to queue: No mgram in db for tracking " + tracking);
        }
        continue;
      }

      mgrams.appendNoDup(tracking, m);
    }

    RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();

    if (DEBUG) {
      debug(this + "Restoring: " + mgrams.count() + " to pending queue.");
    }

    rbh.rerouteUnacknowledged(mgrams.elements(), false);
    debugRestoredCount(count);
  }

  private void debugRestoredCount(int count) {
    if ((debugFlags & 0x40) > 0) {
      debug("Restored " + count + " recovered in-doubt messages to routing queue");
    }
  }

  /** Accessor for client context */
  IClientContext getCC() {
    return m_cc;
  }

  public String toString() {
    return "RemoteBroker(NODE:" + m_node + ",BROKER:" + m_brokerName + ",URL:" + m_directUrl + ",CID:" + m_cid;
  }
} // End RemoteBroker
