package progress.message.broker;

import javax.crypto.Cipher;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pcs.PluggableSecureInputStream;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.durable.CWADSListXferOp;
import progress.message.broker.durable.CWADSListXferReplyOp;
import progress.message.broker.durable.CWADSPingOp;
import progress.message.broker.durable.CWADSPingReplyOp;
import progress.message.broker.durable.DurableBrowseOp;
import progress.message.broker.durable.DurableBrowseReplyOp;
import progress.message.broker.durable.DurableClientContextReplyQueue;
import progress.message.broker.durable.DurableGetMgramOp;
import progress.message.broker.durable.DurableGetMgramReplyOp;
import progress.message.broker.durable.DurableRemoveOp;
import progress.message.broker.durable.DurableRemoveReplyOp;
import progress.message.broker.durable.DurableSearchOp;
import progress.message.broker.durable.DurableSearchReplyOp;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.DurableTrimReplyOp;
import progress.message.broker.durable.IDurableOperation;
import progress.message.broker.durable.IDurableReplyOperation;
import progress.message.broker.fc.FlowControlMonitor;
import progress.message.broker.loadbalancing.ILoadBalancer;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EChecksumValidationFailed;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EInauthenticClient;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EUnsupportedMgramException;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EUserAlreadyConnectedPendingReconnect;
import progress.message.crypto.SecureInputStream;
import progress.message.ft.FailoverConfig;
import progress.message.ft.ReplicationChannel;
import progress.message.gr.RouterManager;
import progress.message.interbroker.Interbroker;
import progress.message.interbroker.InterbrokerConfig;
import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;
import progress.message.security.SecurityBean;
import progress.message.strm.StreamFactory;
import progress.message.util.AutoVec;
import progress.message.util.CompressionFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.FilterTypeEnumeration;
import progress.message.util.ICompressionFactory;
import progress.message.util.IDumpable;
import progress.message.util.IMetricsListener;
import progress.message.util.InputStreamWrapper;
import progress.message.util.capture.CaptureBuffer;
import progress.message.util.capture.CaptureInputStream;
import progress.message.zclient.BrokerConnectHandshaker;
import progress.message.zclient.BrokerConnectParms;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ConnectData;
import progress.message.zclient.Connection;
import progress.message.zclient.ConnectionFailoverStatus;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.EMsgTooBigException;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.IErrorCodes;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISubject;
import progress.message.zclient.Listener;
import progress.message.zclient.NegotiatedConnectParms;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.ConnectionSyncData;
import progress.message.zclient.xonce.MgramTrace;

/**
 * The AgentListener accepts all requests on a connection.
 */
public class AgentListener extends Listener implements IErrorCodes, IMgramStatusListener {
  //~ static fields/initializers -------------------------------------------------------------------

  private static final String MISSING_EMBEDDED_MGRAM_IN_WRAPPED_GUAR_FORMAT_MGRAM =
    "Missing embedded mgram in WRAPPED_GUAR_FORMAT_MGRAM";
  private static final String RECEIVED_REQUEST_TO_DUMP_SENDER_MGRAM_HISTORY_FOR =
    "Received request to dump sender mgram history for ";
  private static final String RECEIVED_UNRECOGNIZED_DIAGNOSITC_MGRAM_OPERATION =
    "Received unrecognized diagnositc mgram operation: ";
  private static final String UNKNOWN_OPERATION_TYPE = "Unknown Operation Type: ";

  /**
   * cached static references to object singletons.
   */
  protected static volatile AgentRegistrar      s_reg;
  private static volatile AgentMessageProcessor s_msgproc;
  private static volatile AgentQueueProcessor   s_qproc;
  private static volatile TransactionMgr        s_txnmgr;

  /**
   * Guards the lazy reload of s_qproc in fatalError, which rechecks the field inside this lock so
   * only one thread fetches the queue processor when initClass ran before it was available.
   */
  private static Object QPROC_LOCK_OBJ = new Object();

  /**
   * Connection Phases.
   */
  protected static final int PRE_CONNECT  = 0;
  /**
   * IN_CONNECT has the same value as PRE_CONNECT, so a subclass's handleUnexpectedMgramType cannot
   * tell the preconnect phase from the connect phase by this argument alone.
   */
  protected static final int IN_CONNECT   = 0;
  protected static final int POST_CONNECT = 2;

  //~ instance fields ------------------------------------------------------------------------------

  private byte m_clientSessionVer = 32;

  private static IMetricsRegistrar  m_metricsRegistrar;
  /**
   * These flags only say whether a statistic exists; they are set and cleared by enableMetrics and
   * disableMetrics, and the per-mgram paths test them before computing lengths or batch sizes.
   */
  private static boolean            m_hasEnabledBytesMetrics = false;
  private static boolean            m_hasEnabledMsgsMetrics  = false;
  public static final IMetricIdentity BROKER_BYTES_RECEIVEDPERSECOND_METRIC =
    MetricsFactory.createMetricIdentity(new String[] { "broker", "bytes", "ReceivedPerSecond" });
  private static IStatistic         m_bytesReceivedPerSecond;
  public static final IMetricIdentity BROKER_MSGS_RECEIVEDPERSECOND_METRIC =
    MetricsFactory.createMetricIdentity(new String[] { "broker", "messages", "ReceivedPerSecond" });
  private static IStatistic         m_msgsReceivedPerSecond;
  public static final IMetricIdentity BROKER_MSGS_RECEIVED_METRIC =
    MetricsFactory.createMetricIdentity(new String[] { "broker", "messages", "Received" });
  private static IStatistic         m_msgsReceived;
  public static final IMetricIdentity BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC =
    MetricsFactory.createMetricIdentity(new String[] { "broker", "connections",
      "RejectedPerMinute" });
  private static IStatistic m_connRejectedPerMinute;
  /**
   * The user we are speaking for.
   */
  ProgressPasswordUser m_user;

  //~ methods --------------------------------------------------------------------------------------

  /**
   * Initialize the static classes.
   *
   * @param   reg  the agent registrar
   *
   * @throws  IOException  IOError during initialization
   */
  public static void initClass(AgentRegistrar reg) throws IOException {
    // Cache the singleton object references once
    s_reg     = reg;
    s_msgproc = reg.getMsgProc();

    // Written under QPROC_LOCK_OBJ so the double-checked read in fatalError sees either null or
    // the fully set reference.
    synchronized (QPROC_LOCK_OBJ) {
      s_qproc = reg.getQueueProc();
    }

    s_txnmgr = reg.getTransactionMgr();
  }

  private byte[]            m_masterSecret = null; // master secret key for the connection to the
                                                   // JMS component
  private byte[]            m_rawMacKey = null; // raw MAC key for the connection to the JMS
                                                // component (used FOR SONIC CIPHER SUITE only)
  private byte[]            m_rawSessionKey = null; // raw session key for connection to the JMS
                                                    // component
  protected AgentConnection m_connection;
  private final boolean     m_isAdminConnection;

  /**
   * Time at which the listener became inactive, 0 while active.
   */
  private volatile long m_inactiveSince = 0;

  /**
   * array of clients identified by channel.
   */
  protected AutoVec m_ccs = new AutoVec();

  /**
   * Common security context is used before the connection request determines
   * which channel user the request should be associated with, so the common
   * client security context is displayed until channel specific data is pulled
   * from the m_ccs.
   */
  protected ClientSecurityContext m_commonCsc = null;

  public void setCommonSecurityContext(ClientSecurityContext csc) {
    m_commonCsc = csc;
  }

  /**
   * Common message protection scratch pad is used before the connection request
   * determines which channel user the request should be associated with, so the
   * common client security context is displayed until channel specific data is
   * pulled from the m_ccs.
   */
  private IMessageProtection m_commonMp = null;

  /**
   * Scratch pad area for each channel.
   */
  private final AutoVec m_scratchPads = new AutoVec();

  /**
   * This uid is used only for use with for connection request mgrams connect
   * mgrams.
   */
  private String m_uid;

  /**
   * This appid is used only for use with for connection request mgrams connect
   * mgrams.
   */
  private String m_chan0_appid;

  /**
   * This is used for updating and fetching state for m_scratchPad member
   * variable.
   */
  private final Object m_synchvar = new Object();

  /**
   * Guards the critical connect region while channel connections are resumed.
   */
  private final Object m_criticalConnectRegionLock = new Object();

  protected Object getCriticalConnectRegionLock() {
    return m_criticalConnectRegionLock;
  }


  /**
   * Set when reading an mgram failed during the preconnect phase.
   */
  protected boolean m_failedConnectAttempt = false;

  /** set to true if this listener accepted local node connection */
  private boolean m_isRouter = false;

  protected void setRouter(boolean router) {
    m_isRouter = router;
  }

  protected InputStream    m_is = null;
  protected InputStream    m_socketStream = null;
  protected InputStreamWrapper m_compressionStreamWrapper = null;
  /**
   * Final per listener: true when the session config asks for mgram history or debug flag 8192 is
   * set. It controls capture buffers and history dumps on corruption.
   */
  private final boolean    DIAG_MGRAM_HISTORY;
  private CaptureBuffer    m_cb = null;
  private ISecureInputStream m_sis = null;


  /** Copies the input streams of another listener. */
  public void copyInputStreams(AgentListener listener) {
    m_is                  = listener.m_is;
    m_socketStream        = listener.m_socketStream;
    m_sis                 = listener.m_sis;
    m_cb                  = listener.m_cb;
  }

  /**
   * The version of mgrams that the client is prepared to accept as input.
   * Clients prior to version 24 are not supported.
   */
  private byte                 m_clientMgramVersion = 26;

  /**
   * This is a reference to the current mgram converter for the connection.
   */
  protected IMgramConverter    m_converter = null;

  /**
   * Stuff used to inform caller that Listener has reached main loop.
   */
  private final Object m_mainLoopNotify    = new Object();
  /**
   * Both flags are read and written only while holding m_mainLoopNotify; m_exited lets
   * waitForMainLoop return when the loop never started.
   */
  private boolean      m_reachedMainLoop   = false;
  private boolean      m_exited            = false;
  private ICompressionFactory m_compressionFactory = null;
  private IMetricsListener m_metricsListener = null;
  protected String m_threadNamePrefix;

  //~ constructors ---------------------------------------------------------------------------------

  /**
   * Create a new Listener.
   *
   * @param   connection  the connection to listen to
   *
   * @throws  IOException  IOError during creation
   */
  public AgentListener(AgentConnection connection) throws IOException {
    this("AgentListener of", connection);
  }

  /**
   * Create a new Listener.
   *
   * @param   threadName  the thread name
   * @param   connection  the connection to listen to
   *
   * @throws  IOException  IOError during creation
   */
  public AgentListener(String threadName, AgentConnection connection) throws IOException {
    super(threadName, connection);
    m_connection        = connection;
    m_isAdminConnection = m_connection.isAdminConnection();
    m_threadNamePrefix = threadName;
    setThreadNameHelper();
    // Connections made over a PipeSocket are marked as admin clients in the filter data.
    getFilterData().add(FilterTypeEnumeration.ADMINCLIENT, m_connection.getSocket() instanceof PipeSocket);
    // Until the client's version mgram arrives, mgrams are parsed with the version 26 converter.
    m_converter = MgramFactory.getMgramConverter(26);
    DIAG_MGRAM_HISTORY = SessionConfig.DIAG_MGRAM_HISTORY || checkDebugFlags(8192);
  }

  /**
   * Lookup client id by channel.
   *
   * @param   channel  connection channel
   *
   * @return  client id
   */
  protected long getClientId(int channel) {
    return m_connection.getClientId(channel);
  }

  /**
   * Get inactive time.
   *
   * @return  time at which the listener became inactive, 0 while active
   */
  public long getInactive() {
    return m_inactiveSince;
  }

  /**
   * Set listener status.
   *
   * @param  status  the status
   */
  @Override
  public void setStatus(byte status) {
    // Status 0 marks the listener inactive from now, 1 marks it active, and any other value is
    // ignored.
    switch (status) {
      case 0:
        m_inactiveSince = System.currentTimeMillis();

        break;

      case 1:
        m_inactiveSince = 0;

        break;

      default:
        break;
    } // end switch
  } // end setStatus()

  /**
   * Runs the listener loop and notifies waiters when it exits.
   *
   * @throws  Exception  any failure of the listener loop
   */
  @Override
  public void threadMain() throws Exception {
    // The finally block always wakes waitForMainLoop callers, even when listenerLoop throws before
    // reaching mainLoop; otherwise they would wait forever.
    try { 
      listenerLoop();    
    } finally {
      synchronized (m_mainLoopNotify) {
        m_exited = true;
        m_mainLoopNotify.notifyAll();
      }
    }
  }

  private void listenerLoop() throws Exception {
    if (DEBUG) {
      logDebug(128, "starting");
    }

    ISocket socket                                = m_connection.getSocket();
    AMPScratchPad sp;

    // Channel 0 always gets a scratch pad before any mgram is read. Its message protection becomes
    // the common one used until the channel's user is known.
    sp = new AMPScratchPad();
    m_scratchPads.setElementAt(sp, 0);
    m_commonMp = sp.m_mp;

    IClientContext cc = null;

    if (!m_connection.isAuthenticated()) {
      /*
       * We need to perform an authentication handshake.
       */
      BrokerConnectHandshaker handshaker = null;

      try {
        /*
         * Set a socket timeout to avoid intruders stalling forever.
         */
        socket.setSoTimeout(Config.BROKER_CONNECT_TIMEOUT);

        /*
         * Start the transport level handshake. The Progress handshake
         * begins after that.
         */
        if (DEBUG) {
          logDebug(128, "Starting transport handshake");
        }

        socket.startTransportHandshake();

        if (DEBUG) {
          logDebug(128, "Starting SonicMQ handshake");
        }

        handshaker = new BrokerConnectHandshaker(m_connection);

        IAuthentication spi = AgentRegistrar.getAuthenticationSPI();
        boolean         flag = (spi != null);
        handshaker.setAuthenticationSPI(flag, spi);
        handshaker.setCipherSuite(AgentRegistrar.getCipherSuite());

        /*
         * Start the Progress security handshake at this point.
         */
        socket.startProgressHandshake();

        try {
          /*
           * Grab the stream associated with the socket..
           */
          m_socketStream  = StreamFactory.getListenerInputStream(socket, m_connection.getMaxRcvBufferSize(), m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize(), Config.ENABLE_CHECKSUM && !m_isAdminConnection);
          m_is            = m_socketStream;

          if (checkDebugFlags(64)) {
            logDebug(64, "Created InputStream " + m_is);
          }

          if (Config.ENABLE_COMPRESSION && !m_isAdminConnection)
          {
            m_is = m_compressionStreamWrapper = new InputStreamWrapper(m_socketStream);
          }

          if (DIAG_MGRAM_HISTORY && !m_isAdminConnection) {
            int captureSize = SessionConfig.LISTENER_CAPTURE_BUFFER_SIZE;

            // While a capture filter is set, capture starts with a small 4096 buffer; connectLoop
            // later grows it to the full size or drops it once uid and appid are known.
            if (SessionConfig.CAPTURE_BUFFER_FILTER.length() > 0) {
              captureSize = 4096;
            }

            CaptureInputStream cis = new CaptureInputStream(m_is, captureSize);
            m_is  = cis;
            m_cb  = cis.getCaptureBuffer();
          }

          secureInputStreamUntilHandshakeComplete();
        } catch (NullPointerException e) {
          String msg =
            prAccessor.getString("PREMATURELY_CLOSED_CONNECTION");

          BrokerComponent.getComponentContext().logMessage(msg, e, Config.WARNING);
          m_connection.close(0); // will also signal end to client

          return;
        }

        if (DEBUG) {
          logDebug(128, "preconnectloop");
        }

        preconnectLoop(handshaker);

        if (DEBUG) {
          logDebug(128, "connectloop");
        }

        connectLoop(handshaker);

        if (DEBUG) {
          logDebug(128, "success");
        }
      } catch (EBrokerRedirected e) {
        // The connection has been told to reconnect elsewhere.
        if (DEBUG) {
          BrokerComponent.getComponentContext().logMessage(e, Config.INFO);
        }

        m_connection.close(0); // will also signal end to client

        return;
      } catch (EInauthenticClient e) {
        logMessage(e);
          
        /*
         * The client is not able to authenticate for the purposes of
         * running the negotiated cipher suite.
         */
        sendErrorMgram(ERR_INAUTHENTIC_CLIENT, 0);
        publishRejectMessage();
        m_connection.close(0); // will also signal end to client

        return;
      } catch (EBrokerVersionMismatch e) {
        debugDataHandleMgramCorruption(e);
        sendErrorMgram(ERR_PROTO_VERS_MISMATCH, 32);
        m_connection.close(0); // will also signal end to client

        return;
      } catch (EUserAlreadyConnected e) {
        if (DEBUG || DEBUG_UNEXPECTED) {
          BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }

        // The pending-reconnect subtype is caught by the same handler and gets its own error code
        // so the client can tell the two cases apart.
        if (e instanceof EUserAlreadyConnectedPendingReconnect) {
          sendErrorMgram(ERR_ALREADY_CONNECTED_PENDING_RECONNECT, 0);
        } else {
          sendErrorMgram(ERR_ALREADY_CONNECTED, 0);
        }

        // force sender to exit
        m_connection.close(0);

        return;
      } catch (EIPAddressLimitExceeded e) {
        logMessage(e);
          
        sendErrorMgram(ERR_IP_ADDRESS_LIMIT_EXCEEDED, 0);

        // force sender to exit
        m_connection.close(0);

        return;
      } catch (EConnectionLimitExceeded e) {
        logMessage(e);
          
        sendErrorMgram(ERR_MAX_CONNECT_EXCEEDED, 0);
        // force sender to exit
        m_connection.close(0);

        return;
      } catch (EConnectionNotResumable e) {
        if (DEBUG || DEBUG_UNEXPECTED) {
          BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }

        sendErrorMgram(ERR_CONNECTION_NOT_RESUMABLE, 126);

        // force sender to exit
        m_connection.close(0);

        return;
      } catch (EConnectFailure e) {
        logMessage(e);
          
        int errcode = ERR_UNEXPECTED_EXCEPTION;
        int errinfo = e.getErrorId();

        // Error id 179 is reported with a separate code and no detail, and it also counts as a
        // rejected connection.
        if (errinfo == 179) {
          errcode = ERR_IB_CONNECT_REFUSED;
          errinfo = 0;
          
         publishRejectMessage();
        }

        sendErrorMgram(errcode, errinfo);

        // force sender to exit
        m_connection.close(0);

        return;
      } catch (EMgramFormatError e) {      
        logMessage(e);
          
        handleMgramCorruption(false);

        // handleMgramCorruption can run while the connection is being torn down, so m_connection
        // is checked again before it is used.
        if (m_connection == null) {
          return;
        }

        IMgram response;

        if (e instanceof EMgramVersionMismatch) {
          response = MgramFactory.getMgramFactory().buildErrorMgram(ERR_MG_VERS_MISMATCH, ((EMgramVersionMismatch)e).getVersion(),
                                                       null, 0);
        } else {
          response = MgramFactory.getMgramFactory().buildErrorMgram(ERR_INVALID_MG_FORMAT, 0, null, 0);
        }

        // When reading failed before connect, the sender is stopped and channel 0 cleaned up
        // directly. Otherwise close(0) makes the sender exit on its own.
        if (m_failedConnectAttempt) {
          m_connection.getSender().send(response);
          publishRejectMessage();
          stopSender();
          m_connection.close();
          cleanup(0);
        } else {
          m_connection.getSender().send(response);
          publishRejectMessage();
          m_connection.close(0); // force sender to exit
        }

        return;
      } catch (EUnexpectedMgram e) {     
        logMessage(e);
          
        if (m_connection == null) {
          return;
        }

        handleMgramCorruption(false);
        sendErrorMgram(ERR_UNEXPECTED_MG, (int) e.getMgram().getType());
        sendRejectionNoticeToAdminSession();
        return;
      } catch (EIntegrityCompromised ice) {
        if (DEBUG) {
          BrokerComponent.getComponentContext().logMessage(ice, Config.WARNING);
        }

        handleMgramCorruption(false);
        sendRejectionNoticeToAdminSession();
        return;
      } catch (EChecksumValidationFailed cvf) {
        printDebuggingInfo(cvf);
        handleMgramCorruption(false);
        
        if (DEBUG) {
          BrokerComponent.getComponentContext().logMessage(cvf, Config.WARNING);
        }
        sendRejectionNoticeToAdminSession();
        return;
      } catch (IOException e) {
        logMessage(e);
          
        if (m_connection == null) {
          return;
        }

        sendRejectionNoticeToAdminSession();
        return;
      } catch (InterruptedException e) {
        // This thread is being asked to terminate now.
        logMessage(e);
          
        m_connection.close(0); // will also signal end to client

        return;
      } catch (Exception e) {
        logMessage(e);
          
        publishRejectMessage();
        m_connection.close(0);

        throw e;
      } catch (Error e) {
        logMessage(e);
          
        // close the connection unless the thread is being killed
        if (!(e instanceof ThreadDeath)) {
          publishRejectMessage();
          m_connection.close(0);
        } else {
          m_connection.cleanupInstanceStats();
        }

        throw e;
      }

      // Reached only when the whole handshake succeeded; every catch above returns or rethrows.
      connectSender();
    } else {
      // Either the connection was authenticated in the SSL handshake,
      // or
      // this is a reconnect on channel 0 and the handshake has already been
      // performed.
      if (m_is == null) {
        m_is  = m_socketStream = socket.getInputStream(m_connection.getMaxRcvBufferSize(), m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize());

        if (DIAG_MGRAM_HISTORY && !m_isAdminConnection) {
          boolean enableCapture = true;

          // With a capture filter set, capture is turned on only if the known uid or appid match
          // it. If neither is known yet, capture stays on.
          if (SessionConfig.CAPTURE_BUFFER_FILTER.length() > 0) {
            // Try to use uid and appid by checking against
            // the common security context (m_commonCSC).
            if (m_commonCsc != null) {
              if (m_uid == null) {
                m_uid = m_commonCsc.getUid();
              }

              if (m_chan0_appid == null) {
                m_chan0_appid = m_commonCsc.getAppid();
              }
            }

            if ((m_uid != null) || (m_chan0_appid != null)) {
              enableCapture =
                SessionConfig.matchCaptureFilterToUidAppid(m_uid, m_chan0_appid);
            }
          }

          if (enableCapture) {
            CaptureInputStream cis =
              new CaptureInputStream(m_socketStream,
                                     SessionConfig.LISTENER_CAPTURE_BUFFER_SIZE);
            m_is  = cis;
            m_cb  = cis.getCaptureBuffer();
          }
        }

        secureInputStreamUntilHandshakeComplete();
      }

      // If QOP security is turned on:
      if (Config.ENABLE_QOPSECURITY) {
        byte[] sessKey = m_connection.getSecurityContext(0).getSessionKey();
        sp.m_mp.init(Cipher.DECRYPT_MODE, sessKey);
      }
    } // end if-else

    /*
     * Now, the authentication handshake is finished. Look up the client's
     * connection CC using channel 0 and start the mainloop.
     */
    int               pingTimeout   = 0;
	// Ping timeouts are logged only for cluster and fault-tolerance links, not for ordinary client
	// connections.
	boolean           logPingTimeouts = false;
	
    try {
      cc                    = s_reg.getClient(getClientId(0));
      m_ccs.setElementAt(cc, 0);
      setThreadName();
      indicateMinPublishPriorityReinstate(cc);
      sp.setClientContext(cc);
    } catch (EClientNotRegistered e) {
      if (Broker.isInShutdown()) {
        return;
      }

      String msgFormat = prAccessor.getString("STR002");
      Object[] msgArgs = {m_commonCsc.getUid()};
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(msgFormat, msgArgs), Config.WARNING);
      handleError(e);
      return;
    }

    try {
      if (!m_isAdminConnection) {
        int appid = AddrUtil.clientIdToAppid(cc.getId());

        // The order matters: connection-level appids take the broker ping timeout first, then
        // broker-to-broker links take the cluster timeout, then replication links take the
        // fault-tolerance timeout. Admin connections never get a timeout.
        if (cc.getAppid().endsWith("$CONNECTION$")) {
          pingTimeout = Config.BROKER_PING_TIMEOUT;
        } else if ((appid == Config.BROKER_APPID_SCODE)
                   || (appid == InterbrokerConfig.BROKER_CONNECT_APPID_SCODE)) {
          pingTimeout = Config.CLUSTER_PING_TIMEOUT;
		  logPingTimeouts = true;
        } else if ((appid == FailoverConfig.RM_CONNECT_APPID_SCODE)
		          || (appid == FailoverConfig.RM_PRIMARY_APPID_SCODE)
		          || (appid == FailoverConfig.RM_BACKUP_APPID_SCODE)) {
          pingTimeout = Config.FT_PING_TIMEOUT;
		  logPingTimeouts = true;
        }
      }
            
      if (pingTimeout > 0) {
        socket.setSoTimeout(pingTimeout);

        if (checkDebugFlags(4)) {
          logDebug(4,
                   "setting socket timeout "
                   + pingTimeout
                   + " milliseconds.");
        }
      } else {
        /*
         * Either no timeout, or this is an admin connection.
         * Clear the timeout that may have been used in the
         * handshake phase. If it is not cleared, any delay
         * in read transmission of mgrams beyond the timeout
         * period will cause a socket timeout exception.
         */
        socket.setSoTimeout(0);
      }
        
      mainLoop();
    } catch (java.io.IOException e) {
      // A SocketTimeoutException here means the peer missed a ping. For a replication channel the
      // peer is named by its role, the opposite of this broker's role.
      if (e instanceof SocketTimeoutException && pingTimeout > 0 && logPingTimeouts) {
	    Object[] params = new Object[1];
		params[0] = (m_connection instanceof ReplicationChannel)?(
		            Config.PRIMARY?"BACKUP":"PRIMARY"):cc.getUid();
        String msg = MessageFormat.format(prAccessor.getString("DETECTED_PING_TIMEOUT"), params);
        BrokerComponent.getComponentContext().logMessage(msg, e, Config.WARNING);
      }
	
      if (DEBUG) {
        logDebug(32, "mainLoop caught " + e);
      }

      if (checkDebugFlags(4)) {
        logDebug(4,
                 "mainLoop caught " + e + " at "
                 + System.currentTimeMillis());
      }

      // Any I/O failure in the main loop disconnects all channels and closes the connection.
      fatalError(null);
    } catch (Exception e) {
      handleError(e);
      throw e;
    } catch (Error e) {
      // ThreadDeath skips the full disconnect and only releases stats and acceptor resources
      // before being rethrown.
      if (!(e instanceof ThreadDeath)) {
        fatalError(null);
      } else {
        m_connection.cleanupInstanceStats();
        m_connection.cleanupAcceptorConnection();
      }

      throw e;
    }
  }

  private <T0 extends Throwable> void logMessage(T0 e) {
    if (DEBUG) {
      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);						
    }
  }
  
  private <T0 extends Exception> void handleError(T0 e) {
    if (DEBUG) {
      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }

    fatalError(null);
  }

  private void sendRejectionNoticeToAdminSession() {
    publishRejectMessage();
      
    if (m_failedConnectAttempt) {
      stopSender();
      m_connection.close();
      cleanup(0);
    } else {
      m_connection.close(0);
    }
  }

  private void secureInputStreamUntilHandshakeComplete() {
    if (m_commonMp != null) {
      // The secure stream wraps the fully assembled m_is, so it must be created after the
      // compression and capture layers. It is set only when common message protection exists.
      if (m_commonMp.isSonicCipherSuite()) {
        m_sis = new SecureInputStream(m_is, m_commonMp, new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]);
      } else {
        m_sis = new PluggableSecureInputStream(m_is, m_commonMp, new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]);
      }
    }
  }

  /**
   * Wait until Listener has reached main loop.
   * In order to ensure maximum responsiveness on the server side,
   * some threads need to handshake on socket creation.
   * Returns true if main loop was reached.
   * Otherwise, false is returned.
   * @return true if main loop reached.
   * @throws java.lang.InterruptedException if waiting thread interrupted.
   */
  public boolean waitForMainLoop() throws InterruptedException {
    boolean bRet;
    // If the thread is not alive or is shutting down, there is no wait and the current flag is
    // returned; waiting then could block forever.
    boolean bAlive = isAlive() && !isShuttingDown();

    if (bAlive) {
      synchronized (m_mainLoopNotify) {
        // The loop guards against spurious wakeups and also ends when the listener exits without
        // reaching the main loop.
        while ((!m_reachedMainLoop) && (!m_exited)) {
          m_mainLoopNotify.wait();
        }

        bRet = m_reachedMainLoop;
      }
    } else {
      synchronized (m_mainLoopNotify) {
        bRet = m_reachedMainLoop;
      }
    }

    return bRet;
  }

  /**
   * Deallocate client context and scr pad references, allowing GC to work.
   * @param channel connection channel
   */
  protected synchronized void cleanup(int channel) {
    // Synchronized with fatalError and putToClientContextByChannel, so a channel slot is never
    // cleared while it is being filled.
    m_ccs.setElementAt(null, channel);
    m_scratchPads.setElementAt(null, channel);
  }

  /**
   * Set the thread name, so that it's meaningful in the debugger.
   */
  protected void setThreadName() {
    setThreadNameHelper();
  }

  private void setThreadNameHelper() {
    StringBuilder threadNameBuf = new StringBuilder(m_threadNamePrefix);
    String ccClass = null;
    // Before channel 0 has a client context, the generic label "ClientContext" is used in the
    // thread name.
    if (m_ccs.size() > 0) {
      Object cc = m_ccs.elementAt(0);
      if (cc != null) {
        ccClass = cc.getClass().getSimpleName();
      }
    }
    if (ccClass == null) {
      ccClass = "ClientContext";
    }
    threadNameBuf.append(" ").append(ccClass);
    if (null != m_commonCsc) {
      threadNameBuf.append(" ")
                   .append(m_commonCsc.getClientId())
                   .append(":")
                   .append(m_commonCsc.getUid())
                   .append(":")
                   .append(m_commonCsc.getAppid());
    }
    setThreadName(threadNameBuf.toString());
  }
  
  protected final void setThreadName(String threadName) {
    setThreadNameHelper(threadName);
  }
  
  private void setThreadNameHelper(String threadName) {
    if (DebugState.GLOBAL_DEBUG_ON)
      debugName(threadName);

    // A thread that may not be renamed keeps its name; the refusal is only logged at debug level.
    try {
      setName(threadName);
    } catch (SecurityException se) {
      logDebug(8192, "Unexpected exception: " + se);
    }
  }

  /**
   * Cleanup after an error.
   *
   * <p>for subclass.</p>
   *
   * @param  m  message causing fatal error
   */
  synchronized protected void fatalError(IMgram m) {
    fatalError(m, false);
  }

  /**
   * Cleanup after an error.
   *
   * <p>for subclass.</p>
   *
   * @param  m                   message causing fatal error
   * @param  disableReconnects  indicate if lost connections should be disabled from reconnecting
   */
  synchronized protected void fatalError(IMgram m, boolean disableReconnects) {
    // The size is read once, so channels added while the loop runs are not disconnected here.
    int size = m_ccs.size();

    // s_qproc may still be null if initClass ran before the registrar had a queue processor, so it
    // is fetched again under QPROC_LOCK_OBJ.
    if (s_qproc == null) {
      synchronized (QPROC_LOCK_OBJ) {
        if (s_qproc == null) {
          s_qproc = s_reg.getQueueProc();
        }
      }
    }

    for (int channel = 0; channel < size; ++channel) {
      IClientContext cc = (IClientContext) m_ccs.elementAt(channel);

      if (cc != null) {
        if (disableReconnects) {
          sRegPrepareDisconnect(cc);
        }
        
        // The error mgram is sent only on its own channel, and before the disconnect, so it is the
        // last thing that client receives.
        if ((m != null) && (m.getChannel() == channel)) {
          m_connection.getSender().send(m); // let it be last transmitted
          
          if (checkDebugFlags(64)) {
            logDebug(64, "*****fatalError (m); m!=null; type= " + m.getType());
          }
          s_reg.disconnect(getClientId(channel), false, true, m_connection);
        } else {
          s_reg.disconnect(getClientId(channel), false, true, m_connection);
        }

        cleanup(channel);
      }
    }

    // A single-channel failure is handled by the overload below, which closes only that channel.
    m_connection.close(); // will close all the clients' sender too
  }

  /**
   * Cleanup after an error.
   *
   * <p>for subclass.</p>
   *
   * @param  m        message causing fatal error
   * @param  channel  the connection channel
   */
  protected void fatalError(IMgram m, int channel) {
    if (m == null) {
      s_reg.disconnect(getClientId(channel), false, true, m_connection);
    } else {
      m_connection.getSender().send(m); // let it be last transmitted
      if (checkDebugFlags(64)) {
        logDebug(64, "fatalError (m, channel); m!=null; type= " + m.getType());
      }
      s_reg.disconnect(getClientId(channel), false, true, m_connection);
    }

    cleanup(channel);
    m_connection.close(channel);
  }

  /**
   * Send connection success reply using Connection client security context.
   *
   * @param  handshaker  the connect handshaker
   *
   * @throws  IOException           IOError when sending
   * @throws  InterruptedException  if the broker is shutting down
   */
  private void sendConnectSuccessReply(BrokerConnectHandshaker handshaker)
                                throws IOException, InterruptedException {
    ClientSecurityContext csc = m_connection.getSecurityContext(0);

    // With no channel 0 security context, a shutdown is reported as an interruption and any other
    // cause as an internal error.
    if (csc == null) {
      if (Broker.isInShutdown()) {
        throw new InterruptedException();
      }

      throw new AssertionError(
                "Internal error: csc is null in sendConnectSuccessReply");
    }

    ConnectData cd =
      new ConnectData(csc, Config.BROKER_NAME, s_reg.getCollective(),
                      m_connection.getSocketId());
    m_connection.getSender().send(handshaker.buildSuccessMgram(cd));
  }

  private void sendErrorMgram(int errcode, int errinfo) {
    m_connection.getSender().send(MgramFactory.getMgramFactory().buildErrorMgram(errcode, errinfo, null, 0));
  }

  private void handleQueueOpenRemoteReceiver(IMgram m) {
    String            queueName = m.getSubject().getJMSName();
    IAgentQueue iaq = s_reg.getQueueProc().getAgentQueue(queueName);

    try {
      String selector = m.getPayloadInputStreamHandle().readUTF();
      if (DEBUG) {
         logDebug(128, "handleQueueOpenRemoteReceiver: queueName = " + queueName + " selector = "+selector);
      }

      // The cast assumes any queue found by this name is administratively created. A missing queue
      // is ignored.
      if (iaq != null) {
        ((AgentAdministrativelyCreatedQueue) iaq).openRemoteReceiver(getClientId(0), selector);
      } else {
        if (DEBUG) {
          logDebug(128, 
              "handleQueueOpenRemoteReceiver: queueName = " + queueName + " does not exist on this broker");
        }
      }
    } catch (java.io.IOException ioe) {
      BrokerComponent.getComponentContext().logMessage(ioe, Config.WARNING);
    }
  }

  private void handleQueueCloseRemoteReceiver(IMgram m) {
    String queueName  = m.getSubject().getJMSName();
    IAgentQueue iaq = s_reg.getQueueProc().getAgentQueue(queueName);

    try {
      String selector = m.getPayloadInputStreamHandle().readUTF();
      if (DEBUG) {
        logDebug(128, "handleQueueCloseRemoteReceiver: queueName = " + queueName + " selector = "+selector);
      }

      if (iaq != null) {
        ((AgentAdministrativelyCreatedQueue) iaq).closeRemoteReceiver(getClientId(0), selector);
      } else {
        if (DEBUG) {
          logDebug(128,
              "handleQueueCloseRemoteReceiver: queueName = " + queueName + " does not exist on this broker");
        }
      }
    } catch (java.io.IOException ioe) {
      BrokerComponent.getComponentContext().logMessage(ioe, Config.WARNING);
    }
  }

  /**
   * Receive PING.
   *
   * <p>for subclass.</p>
   *
   * @param   m  the message
   *
   * @throws  EUnexpectedMgram  unexpected m
   */
  protected void handlePing(IMgram m) throws EUnexpectedMgram {
    if (m.isRequest()) {

      // return ping
      if (DEBUG) {
        logDebug(128, "Returning PING");
      }

      Sender sender = m_connection.getSender();

      if (sender != null) {
        sender.send(MgramFactory.getMgramFactory().buildPingReply(m));

        if (DEBUG) {
          logDebug(128, "PING Returned");
        }
      } else {
        if (DEBUG) {
          logDebug(128, "Unable to return PING: Sender == null");
        }
      }
    } else if (m.isReply()) { // we received a reply to our last ping
      s_reg.pingReplyRcvd(getClientId(m.getChannel()));
    }
  }

  /**
   * Check the version given in the version mgram against the versions supported by the broker.
   *
   * @param   m  the message
   *
   * @throws  EMgramVersionMismatch  mgram version mismatch exception
   * @throws  IOException            IOError when writing
   */
  private void handleVersion(IMgram m) throws EMgramVersionMismatch, IOException {
    byte version = m.getVersion();

    // Versions below 24 are refused; the caller answers with a version mismatch error carrying
    // this version.
    if (version < 24) {
      throw new EMgramVersionMismatch(m.getVersion());
    }
    
    m_clientMgramVersion = version;
    m_connection.getAgentSender().setClientMgramVersion(m_clientMgramVersion);
    initializeConverter();

    // Clients that are not post-SV22 get only a plain version reply; no stream, checksum or
    // compression negotiation happens for them.
    if (m.isPostSV22()) {
      if (Config.ENABLE_COMPRESSION && m.isCompressionEnabled() && !m_isAdminConnection)
      {
        m_compressionFactory = CompressionFactory.getInstance(Config.COMPRESSION_FACTORY);

        // Compression is used only if the client's compression id matches the local factory;
        // otherwise the request is declined by leaving the factory null.
        if (m.getCompressionId() != m_compressionFactory.getCompressionID())
        {
          if (DEBUG)
          {
            debug("Rejecting compression request for the connection"
                  +", requested compression id = " + m.getCompressionId()
                  +", local compression id = " + m_compressionFactory.getCompressionID());
          }

          m_compressionFactory = null;
        }
        else
        {
          if (DEBUG)
          {
            debug("Accepting compression request for the connection"
                  +", compression cf = " + m_compressionFactory.getClass().getName()
                  +", compression id = " + m_compressionFactory.getCompressionID());
          }
        }
      }

      boolean needCRC = false;
      byte    streamVersion = 0;
      byte    streamFlags = 0;

      IMgram vm = null;

      // Segmented checksummed streams are used only when this mgram asks for a stream version,
      // checksums are enabled and this is not an admin connection. Otherwise the input is set to
      // plain stream mode.
      if (m.hasStreamVersion() && Config.ENABLE_CHECKSUM && !m_isAdminConnection) {
        // Remember the desired receipt stream version and flags
        streamVersion = m.getStreamVersion();
        streamFlags   = m.getStreamFlags();

        if (StreamFactory.supportsStream(streamVersion, streamFlags)) {
          needCRC = true;
          // convert the segmented stream
          StreamFactory.setupSegmentedStream(m_socketStream,
                                             streamVersion, streamFlags,
                                             m_connection.getSocket(),
                                             m_connection.getMaxRcvBufferSize(),
                                             m_connection.getMinRcvBufferSize(),
                                             m_connection.getInitialRcvBufferSize());

          if (checkDebugFlags(64)) {
            logDebug(64, "Converted to segmented stream; streamVersion= " + streamVersion + " streamFlags= " +
                     streamFlags);
          }

          vm =
            MgramFactory.getMgramFactory().buildVersionMgram(0, m_converter.getVersion(),
                                                (byte) 32,
                                                streamVersion,
                                                streamFlags);

          if (checkDebugFlags(64)) {
          logDebug(64, "Sent version response;  streamVersion= " + streamVersion + " streamFlags= " +
                   streamFlags);
          } 
        } else {
          // Client has requested an unsupported stream ...
          vm = convertInputStreamNotToUseStreams();
          
          if (checkDebugFlags(64)) {
            logDebug(64, "Sent version response;  requested stream version and/or flags not supported; replying no streams");
          }
        }
      } else {
        vm = convertInputStreamNotToUseStreams();
        if (checkDebugFlags(64)) {
          logDebug(64, "Sent version response;  no streams");
        }
      }

      // When the requested stream was not accepted, version and flags are reset to 0 so
      // convertStream below sets up no segmented stream.
      if (!needCRC) {
         streamVersion  = 0;
         streamFlags    = 0;
      }

    // This relies on m_compressionStreamWrapper existing whenever a factory was accepted. Both
    // require compression to be enabled and a non-admin connection.
    if (m_compressionFactory != null)
    {
      vm.setCompressionEnabled(true);
      vm.setCompressionId(m_compressionFactory.getCompressionID());

      if (DebugState.getDiagnosticFlags(IMetricsListener.class.getSimpleName()) > 0) {
        m_metricsListener = m_connection;
      }

      InputStream cis = m_compressionFactory.getInflaterInputStream(m_compressionStreamWrapper.getInputStream(), m_metricsListener);
      m_compressionStreamWrapper.setInputStream(cis);
    }

      // do not send the mgram through the segmented stream if we are not using the stream NOR doing compression; otherwise, send the mgram through the stream
      if (!needCRC && m_compressionFactory == null)
      {
        m_connection.getAgentSender().send(vm);
      }
      else
      {
        m_connection.getAgentSender().sendThrough(vm);
      }

      m_connection.getAgentSender().convertStream(streamVersion, streamFlags, m_compressionFactory);
    } else {
      // reply with the current version mgram
      m_connection.getSender().send(MgramFactory.getMgramFactory().buildVersionMgram(0, m_converter.getVersion()));
    }
  }

  /**
   * Convert the input stream so that streams will not be used on this connection.
   */
  private IMgram convertInputStreamNotToUseStreams() throws IOException
  {
    StreamFactory.setupSegmentedStream(m_socketStream,
                                       (byte)0, (byte)0,
                                       m_connection.getSocket(),
                                       m_connection.getMaxRcvBufferSize(),
                                       m_connection.getMinRcvBufferSize(),
                                       m_connection.getInitialRcvBufferSize());
    return MgramFactory.getMgramFactory().buildVersionMgram(0, m_converter.getVersion(),
                                                            (byte) 32);
  }

  /**
   * Handle a mgram that both needs to be decrypted and routed (based on this scratch pad).
   *
   * <p>for subclass.</p>
   *
   * @param   m  message to handle
   *
   * @throws  EIntegrityCompromised  if not Secure mgram
   * @throws  InterruptedException  Mgram processing got interrupted
   */
  protected void handleNormal(IMgram m) throws EIntegrityCompromised, InterruptedException {
    handleNormal(m, null);
  }

      protected void handleNormalTxn(IMgram m, AMPScratchPad scr)
                              throws EIntegrityCompromised, InterruptedException {
    // The channel scratch pad is used when present. If it has no publisher yet, only its
    // forced-delivery-on-flush flag is updated from the transaction's scratch pad; the transaction
    // pad itself is used only when the channel has none.
    synchronized (m_synchvar) { 
      AMPScratchPad             sp = (AMPScratchPad) m_scratchPads.elementAt(m.getChannel());

      if (sp == null) {
        sp = scr;
        if (checkDebugFlags(64)) {
          logDebug(64, "handleNormalTxn: ScratchPad is null; using scratchpad from tm");
        }
      } else { // sp not NULL

        IClientContext publisher = sp.m_publisher;

        if (publisher == null) { // need to update sp
          publisher = scr.m_publisher;

          if (publisher != null) {
            if (publisher.needsGuarAck()) {
              sp.m_forceDeliverOnFlush = true;
            }

            // On a broker that does not replicate, a non-persistent replicated message never
            // forces delivery on flush, even when the publisher needs a guaranteed ack.
            if (!Config.REPLICATED && m.isNonPersistentReplicated()) {
              /*
               * Never force delivery on flush
               * for a non-persistent replicated message
               */
              sp.m_forceDeliverOnFlush = false;
            }
          }
        }
      } // end else sp not null

      handleNormal(m, sp);
    }
  }
  
  
   /**
   * Handle a mgram that both needs to be decrypted and routed (based on this scratch pad).
   *
   * <p>for subclass.</p>
   *
   * @param   m              message to handle
   * @param   spParam        AMPScratchPad for the channel
   *
   * @throws  EIntegrityCompromised      if not Secure mgram
   * @throws  InterruptedException       Mgram processing got interrupted
   */
  protected void handleNormal(IMgram m, AMPScratchPad spParam)
                       throws EIntegrityCompromised, InterruptedException {
    AMPScratchPad sp = spParam;
    synchronized (m_synchvar) { 
      // With QOP security on, every normal mgram must be secure; an unsecured one ends the
      // connection through EIntegrityCompromised.
      if (Config.ENABLE_QOPSECURITY) {
        if (!m.isSecure()) {
          throw new EIntegrityCompromised();
        }
      }
      m.getCorrectedRemoteNode(Config.ROUTING_NODE_NAME);

      if (Config.ENABLE_SECURITY && m.isSecure()) {
        m.getSecurity();
        byte attr = s_msgproc.handleQopSecurity(m, m_isRouter);
        m.setSecurityAttribute(attr);
      }

      if (sp == null) {
        sp = (AMPScratchPad) m_scratchPads.elementAt(m.getChannel());
      }

      s_msgproc.newMgram(m, sp);
    }
  }

  /**
   * Gets the ScratchPad object for the current channel number in the passed mgram.
   *
   * @param   m  the mgram
   *
   * @return the scratch pad of the mgram's channel
   */
  protected AMPScratchPad getScratchPad(IMgram m) {
    return (AMPScratchPad) m_scratchPads.elementAt(m.getChannel());
  }

  /**
   * Disconnect channel. Disconnect the connection and let the sender send the disconnect reply when
   * the queue is empty.
   *
   * @param   mgram  disconnect mgram
   *
   * @throws  EUnexpectedMgram  unexpected m exception
   * @throws  IOException       IOError during disconnecting
   */
  protected void handleDisconnect(IMgram mgram)
                           throws EUnexpectedMgram, IOException {
    IClientContext clientContext = (IClientContext) m_ccs.elementAt(mgram.getChannel());
    boolean idleTimeout = isIdleTimeout(clientContext);
    // Disconnect reason codes: 1 is normal, 2 is an idle-timeout request from the remote broker,
    // and 3 is an accepted idle-timeout reply.
    int reason = 1;
    
    if (mgram.isReply()) {
      // Byte 0 of a reply's body is nonzero when the remote side rejected the disconnect. A
      // rejected idle-timeout disconnect cancels the local timeout and keeps the channel open.
      boolean disconnectRejected = mgram.getRawBody()[0] != 0;
      if (checkDebugFlags(4)) {
        logDebug(4, "Received disconnect reply");
      }
      if (clientContext == null || !disconnectRejected) {
        if (idleTimeout) {
          reason = 3;
        }
      } else {
        if (idleTimeout) {
          if (checkDebugFlags(4)) {
            logDebug(4, 
            "Disconnect request has been rejected by the remote side - cancelling timeout");
          }
          m_connection.cancelTimeOut();
        }
        // no disconnection
        return;
      }
    } else if (mgram.isRequest()) {
      // Byte 0 of a request's body is nonzero for an unconditional disconnect, which skips the
      // check that the out queue is empty.
      boolean forceDisconnect = mgram.getRawBody()[0] != 0; 
      if (!forceDisconnect) {
        if (checkDebugFlags(4)) {
          logDebug(4, "Received disconnect request");
        }
      } else {
        if (checkDebugFlags(4)) {
          logDebug(4, "Received unconditional disconnect request");
        }
      }
      if (!forceDisconnect) {
        // Sending the rejection under the connection lock keeps it ordered with the timeout state
        // changes made in isAlreadyTimedOut.
        synchronized (m_connection) {
          if (sendDisconnectReply(mgram, clientContext, idleTimeout)) {
            // no disconnection
            return;
          }
        }
      }
      if (idleTimeout) {
        reason = 2;
      }
    } else {
      throw new EUnexpectedMgram(mgram);
    }
    // The sequence is: unregister the client, clear the channel slot, send the accept reply, then
    // close the channel. The reply goes out before the close so the peer receives it.
    disconnect(mgram, reason);
    cleanup(mgram.getChannel());
    
    // reply before closing the connection
    sendSuccessDisconnectReply(mgram, idleTimeout);
    m_connection.close(mgram.getChannel());
  }

  private boolean sendDisconnectReply(IMgram mgram, IClientContext clientContext, boolean idleTimeout)
      throws IOException {
    // Once this side has already timed out, the out queue is not checked and the disconnect goes
    // ahead.
    if (idleTimeout && m_connection.hasTimedOut()) {
      if (checkDebugFlags(4)) {
        logDebug(4, "Connection has already timed out on this side - not checking the out queue");
      }
    } else if (clientContext != null && !clientContext.isMgramQueueEmpty()) {
      if (checkDebugFlags(4)) {
        logDebug(4, "Out queue not empty - rejecting disconnect request");
      }
      m_connection.getAgentSender().sendThrough(MgramFactory.getMgramFactory().buildDisconnectReply(mgram.getChannel(), true));
      return true;
    }
    return false;
  }

  private void disconnect(IMgram mgram, int reason) {
    try {
      s_reg.prepareDisconnect(getClientId(mgram.getChannel()), reason);
    } catch (EClientNotRegistered ex) {
      debug("Exception on prepareDisconnect", ex);
    }
    s_reg.disconnect(getClientId(mgram.getChannel()), false);
  }

  private void sendSuccessDisconnectReply(IMgram mgram, boolean idleTimeout) {
    if (mgram.isRequest()) {
      boolean alreadyTimedOut = isAlreadyTimedOut(idleTimeout);
      if (alreadyTimedOut) {
        if (checkDebugFlags(4)) {
          logDebug(4, "Connection has already timed out on this side");
        }
      } else {
        if (checkDebugFlags(4)) {
          logDebug(4, "Sending accept disconnect reply");
        }
        m_connection.getSender().send(MgramFactory.getMgramFactory().buildDisconnectReply(mgram.getChannel(), false));
      }
    }
  }

  /**
   * Returns true if this side had already timed out. Otherwise it marks the connection timed out,
   * so only one of the two sides sends the accept reply.
   */
  private boolean isAlreadyTimedOut(boolean idleTimeout) {
    boolean alreadyTimedOut = false;
    if (idleTimeout) {
      synchronized (m_connection) {
       if (m_connection.hasTimedOut()) {
         alreadyTimedOut = true;
       } else {
         if (checkDebugFlags(4)) {
           logDebug(4, "Connection timed out on the remote side");
         }
         m_connection.setTimedOut();
       }
      }
    }
    return alreadyTimedOut;
  }

  private static boolean isIdleTimeout(IClientContext clientContext) {
    boolean idleTimeout = false;
    // Only disconnects involving a remote broker are treated as idle-timeout disconnects.
    if (clientContext != null && clientContext.isRemoteBroker()) {
      idleTimeout = true;
    }
    return idleTimeout;
  }
  
  /**
   * Handle an Ack List mgram.
   *
   * <p>for subclass.</p>
   *
   * @param   m  AckList mgram
   *
   * @throws  InterruptedException  Mgram processing got interrupted
   */
  protected void handleAckList(IMgram m) throws InterruptedException {
    handleAckSubList(m.getAckListHandle().getPtpList(), m);
    handleAckSubList(m.getAckListHandle().getPubSubList(), m);
  }

  /**
   * Handles each ack of an ack sub list.
   *
   * @param   c  the acks
   * @param   m  the AckList mgram
   *
   * @throws  InterruptedException  Mgram processing got interrupted
   */
  private void handleAckSubList(Collection c, IMgram m) throws InterruptedException {
    if (c != null) {
      Iterator       iter = c.iterator();
      IMgram subAck;
      while (iter.hasNext()) { // while there are more acks
        subAck                              = (IMgram) iter.next();
        long clientId = getClientId(subAck.getChannel());
        subAck.getBrokerHandle().setSenderID(clientId);

        // Only the last sub-ack takes the list mgram's guaranteed tracking number, so the
        // guaranteed ack sent back to the client uses the number the client sent, and only once.
        if (iter.hasNext()) { // subAck is not the last ack
        } else { // subAck is the last ack then add the tracknum of the original m to the subAck so that
                 // when broker sends up guarAck if Delivered then it will use the tracknum of original m
                 // since the original m was being sent reliable by the client. keeping invariant
          if (m.isGuarenteed()) {
            subAck.setGuarenteed(m.getGuarenteedTrackingNum());
          }
        }

        handleAck(subAck);
      } // while loop
    } // if subList not null
  }

  /**
   * Handler WindowAckAckMgram.
   *
   * @param m    the WindowAckAckMgram from client.
   */
  private void handleWindowAckAck(IMgram m) {
    IWindowAckHandle ackHandle = m.getWindowAckHandle();
    long receiptTracking = ackHandle.getReceiptTrackingNumber();
    long storageTracking = ackHandle.getStorageTrackingNumber();
    int tid = ackHandle.getTxnId();
    IClientContext cc = (IClientContext) m_ccs.elementAt(m.getChannel());

    if (cc != null && cc.isXOnce()) {
      if (DEBUG) {
        logDebug(128, "Received window ack ack for " + cc + ", tid = " + tid
                + ", receipt tracking: " + receiptTracking + ", storage tracking: " + storageTracking);
      }
      cc.getWindowAckManager().receivedWindowAckAck(tid, receiptTracking, storageTracking);
    }
  }

  /**
   * Receive Ack.
   *
   * <p>for subclass.</p>
   *
   * @param   m  message
   *
   * @throws  InterruptedException  Mgram processing got interrupted
   */
  protected void handleAck(IMgram m) throws InterruptedException {
    IClientContext cc = (IClientContext) m_ccs.elementAt(m.getChannel());

    // Clients with a session version below 28 always ack the oldest outstanding request, so type 3
    // acks from them are converted first. An interrupt during that conversion drops the ack and
    // keeps the interrupt flag set.
    if (cc != null && m_clientSessionVer < 28 && m.getType() == 3) {
      /*
       * An older client does not know about acknowledging specific request
       * tracking numbers so it always assumes that the ack is for the oldest
       * outstanding request, so the ack is converted.
       */
      try {
        cc.convertLegacySubjectAck(m);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return;
      }
    }

    // Transacted acks go to the transaction manager; acks for channels with no client context are
    // dropped.
    if (m.hasTxn()) {
      s_txnmgr.newMgram(m);
    } else {
      if (cc != null) {
        cc.acknowledge(m);
      }
    }
  }

  /**
   * Handle operation mgram.
   *
   * @param   opMgram  message
   *
   * @throws  IOException           IO exception
   * @throws  EUnexpectedMgram      unexpected message
   * @throws  EIntegrityCompromised IC exception
   * @throws  InterruptedException  thread interrupted
   */
  protected void handleOperation(IMgram opMgram)
                          throws IOException, EUnexpectedMgram, EIntegrityCompromised,
                                 InterruptedException {

    try {
      IOperationHandle iOpHandle = opMgram.getOperationHandle();

      switch (iOpHandle.getOperationType()) {
        case 1: {
          s_reg.getCWADSMsgHandler().handleFirstMessageNotification(opMgram);
          break;
        }
        case 2: {
          s_reg.getCWADSMsgHandler().handleLastMessageNotification(opMgram);
          break;
        }
        case 3: {
          handleSingleTargetOp(opMgram);
          break;
        }
        case 12: {
          handleOperationDurableTrackingMgram(opMgram, iOpHandle);
          break;
        }
        case 15:
        case 16:
        case 17:
        case 18:
        // Operation types 15 to 19 are valid only inside a durable tracking wrapper (type 12);
        // arriving directly they are an assertion failure.
        case 19: {
          throw new EAssertFailure(UNKNOWN_OPERATION_TYPE + opMgram.getOperationHandle().getOperationType());
        }
        case 20: {
          s_reg.getCWADSMsgHandler().handleRemoteRestorePhasesDoneMgram(opMgram);
          break;
        }
        case 21: {
          s_reg.getCWADSMsgHandler().handleDeliveryFinishedNotification(opMgram);			
          break;
        }
        case 25: {
          handleOperationWrappedGuarFormat(opMgram);
          break;
        }
        case 27: {
          handleUndeliverableOp(opMgram);
          break;
        }
        case 31: {
          handleOperationDiagOp(opMgram);
          break;
        }
        
        default: {
          handleDefaultOperation(opMgram);
          break;
        }
        
      }
    } catch (EClientNotRegistered e) {
      // A client that is not registered, or an I/O error inside an operation, is logged only in
      // debug mode and does not end the connection.
      handleException(e);
    } catch (IOException e) {
      handleException(e);
    }
    
  }

  private void handleException(Exception exception) {
    if (DEBUG) {
      BrokerComponent.getComponentContext().logMessage(exception, Config.WARNING);
    }
  }

  private void handleOperationDurableTrackingMgram(IMgram opMgram, IOperationHandle iOpHandle)
      throws IOException, EClientNotRegistered {
    DataInput input = opMgram.getPayloadInputStreamHandle();
    // The tracking type byte must be read past before the tracking string, even though its value
    // is not used.
    input.readByte(); // read the TypeOfDurableTracking
    String tracking = input.readUTF();
    IMgram durableMgram = (IMgram) iOpHandle.getMgramList().getFirst();
    durableMgram.getBrokerHandle().setSenderID(opMgram.getBrokerHandle().getSenderID());
    handleDurableOperation(durableMgram, tracking);
  }

  private void handleOperationWrappedGuarFormat(IMgram opMgram)
      throws EIntegrityCompromised, InterruptedException, EAssertFailure {
    IMgram mgram = (IMgram) opMgram.getOperationHandle().getMgramList().getFirst();
    if (mgram != null) {
      // The inner mgram takes the wrapper's delivery guarantee: its tracking number if guaranteed,
      // otherwise reliable. It is marked as not from the database, and any transaction publish
      // flag is cleared.
      if (opMgram.isGuarenteed()) {
        mgram.setGuarenteed(opMgram.getGuarenteedTrackingNum());
      } else {
        mgram.setReliable();
      }
      if (opMgram.isSuccessor()) {
        mgram.setSuccessor(true);
      }
      if (opMgram.getBrokerHandle().isFromRemoteBroker()) {
        mgram.getBrokerHandle().setFromRemoteBroker(true);
      }
      mgram.getBrokerHandle().setFromDB(false);
      mgram.getBrokerHandle().setSenderID(opMgram.getBrokerHandle().getSenderID());
      mgram.getBrokerHandle().clearTransactionPublish();
      handleNormal(mgram);
    } else {
      throw new EAssertFailure(MISSING_EMBEDDED_MGRAM_IN_WRAPPED_GUAR_FORMAT_MGRAM);
    }
  }
  
  private void handleOperationDiagOp(IMgram opMgram) throws IOException {
    ObjectInput input = opMgram.getPayloadInputStreamHandle();
    short type = input.readShort();
    short operation = input.readShort();
    
    // Only operation 0, dump sender history, is recognised; any other value is logged with the
    // type, not the operation.
    if (operation == 0) {
      SessionConfig.logMessage(
          RECEIVED_REQUEST_TO_DUMP_SENDER_MGRAM_HISTORY_FOR + getChan0Appid(), SessionConfig.WARNING);
      dumpSenderHistory();
    } else {
      SessionConfig.logMessage(RECEIVED_UNRECOGNIZED_DIAGNOSITC_MGRAM_OPERATION + type, SessionConfig.WARNING);
    }
  }

  private void handleDefaultOperation(IMgram opMgram) throws EAssertFailure {
    if (!handleUnexpectedMgramType(opMgram, POST_CONNECT)) {
      // ERROR
      throw new EAssertFailure(UNKNOWN_OPERATION_TYPE + opMgram.getOperationHandle().getOperationType());
    }
  }

  private void handleDurableOperation(IMgram m, String tracking) throws EClientNotRegistered {
    IOperationHandle iOpHandle = m.getOperationHandle();
    switch (iOpHandle.getOperationType()) {
      case 4: {
        DurableSearchOp dso =
          new DurableSearchOp(new DurableClientContextReplyQueue(
              AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()), tracking), m);
        handleDurableRequestOp(dso);
        break;
      }
      case 5: {
        DurableSearchReplyOp dso = new DurableSearchReplyOp(m);
        handleDurableReplyOp(dso, tracking);
        break;
      }
      case 6: {
        DurableGetMgramOp op =
          new DurableGetMgramOp(new DurableClientContextReplyQueue(
              AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()), tracking), m);
        handleDurableRequestOp(op);
        break;
      }
      case 7: {
        DurableGetMgramReplyOp op = new DurableGetMgramReplyOp(m);
        handleDurableReplyOp(op, tracking);
        break;
      }
      case 8: {
        DurableBrowseOp op =
          new DurableBrowseOp(new DurableClientContextReplyQueue(
              AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()), tracking), m);
        handleDurableRequestOp(op);
        break;
      }
      case 9: {
        DurableBrowseReplyOp dbo = new DurableBrowseReplyOp(m);
        handleDurableReplyOp(dbo, tracking);
        break;
      }
      case 10: {
        DurableRemoveOp op =
          new DurableRemoveOp(new DurableClientContextReplyQueue(
              AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()), tracking), m);
        handleDurableRequestOp(op);
        break;
      }
      case 11: {
        DurableRemoveReplyOp dro = new DurableRemoveReplyOp(m);
        handleDurableReplyOp(dro, tracking);
        break;
      }
      case 15: {
        CWADSPingOp op =
          new CWADSPingOp(new DurableClientContextReplyQueue(
              AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()), tracking), m);
        handleCWADSDurableRequestOp(op);
        break;
      }
      case 16: {
        CWADSPingReplyOp dro = new CWADSPingReplyOp(m);
        handleDurableReplyOp(dro, tracking);
        break;
      }
      case 17: {
        CWADSListXferOp op =
          new CWADSListXferOp(new DurableClientContextReplyQueue(
              AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()), tracking), m);
        handleCWADSDurableRequestOp(op);
        break;
      }
      case 18: {
        CWADSListXferReplyOp op = new CWADSListXferReplyOp(m);
        handleDurableReplyOp(op, tracking);
        break;
      }
      case 28: {
        IClientContext sendercc = AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID());
        DurableTrimOp op =
            new DurableTrimOp(
                new DurableClientContextReplyQueue(sendercc, tracking),
                m,
                sendercc.getId());
        IClientContext cc = null;
        try {
          // The trim-in-progress flag is set on the target client before the trim runs and cleared
          // in finally, so it is reset even when the target is not registered. In that case the
          // trim still runs, with no flag set.
          cc = AgentRegistrar.getAgentRegistrar().getClient(op.getClientID());
          if (cc != null && cc.getDurableCCTracker() != null) {
            cc.getDurableCCTracker().setSubscriptionTrimInProgress(
                true, op);
          }
        } catch (EClientNotRegistered registered) {
        } finally {
          handleDurableRequestOp(op);
          if (cc != null && cc.getDurableCCTracker() != null) {
            cc.getDurableCCTracker().setSubscriptionTrimInProgress(
                false, op);
          }          
        }
        break;
      }
      case 29: {
        DurableTrimReplyOp dro = new DurableTrimReplyOp(m);
        handleDurableReplyOp(dro, tracking);
        break;
      }
    default: {
      break;
    }
    }
  }

  private void handleDurableReplyOp(IDurableReplyOperation op, String tracking) {
    BrokerJob job = AgentRegistrar.getAgentRegistrar().getDurableManager().getBrokerJob(tracking);
    if ( job != null) {
      INeighbor neighbor = Interbroker.getInterbroker().getNeighborByID(getClientId(0));
      job.enqueueReply(op, neighbor);
      // Trim replies never complete the job here; other replies complete it once they report
      // completion.
      if (!(op instanceof DurableTrimReplyOp) && op.isComplete())
      {
        job.setCompleted();
      }
    }
  }

  private void handleDurableRequestOp(IDurableOperation op) {
    AgentRegistrar.getAgentRegistrar().getMsgSaver().performDurableOperation(op);
  }
  
  private void handleCWADSDurableRequestOp(IDurableOperation op) {
    AgentRegistrar.getAgentRegistrar().getDurableManager().getDurableOpProcessor().performDurableOperation(op);
  }  
  
  private void handleSingleTargetOp(IMgram m) throws EIntegrityCompromised, IOException, InterruptedException {
    AMPScratchPad sp = (AMPScratchPad) m_scratchPads.elementAt(m.getChannel());
    IMgram fwdMgram = (IMgram)m.getOperationHandle().getMgramList().getFirst();

    if (DEBUG) {
      logDebug(128,"Received Single Target Message: " 
          + fwdMgram.getGuarenteedTrackingNum());
    }
    long clientID = m.getPayloadInputStreamHandle().readLong();
    fwdMgram.getBrokerHandle().setSenderID(m.getBrokerHandle().getSenderID());
    fwdMgram.getBrokerHandle().setFromRemoteBroker(true);
    IClientContext client = null;
    try {
      client = s_reg.getClient(clientID);
    } catch (EClientNotRegistered ecnr) {
      // Client no longer registered ....
      // Send Ack to the RDest ...
      try {
        IClientContext sender =
            s_reg.getClient(m.getBrokerHandle().getSenderID());
        sender.sendAck(fwdMgram.getGuarenteedTrackingNum(), fwdMgram, clientID);
      } catch (EClientNotRegistered eRDestNR) {
        // Nothing to be done..
        // If Remote Dest is no longer Registered no one to send the ack
      }
      return;
    }

    // The filter limits delivery to the single target client.
    HashSet clientFilter = new HashSet();
    clientFilter.add(new Long(clientID));
    
    retrieveBatchSizeAndUpdateStats(fwdMgram);
    
    if (Config.ENABLE_QOPSECURITY) {
      if (!fwdMgram.isSecure()) {
        throw new EIntegrityCompromised();
      }
    }

    if (Config.ENABLE_SECURITY
        && fwdMgram.isSecure()) {
      fwdMgram.setSecurityAttribute(s_msgproc.handleQopSecurity(fwdMgram,
          m_isRouter));
    }

    fwdMgram.getBrokerHandle().clearTransactionPublish();

    client.rcvdSingleTargetMsg(fwdMgram);
    if (CALLBACK) {
      callback("AgentListener", 103, new Object[] { m_connection, m });
    }

    s_msgproc.newMgram(fwdMgram, sp, clientFilter);    
  }
  
  private void handleUndeliverableOp(IMgram m) 
    throws IOException, EUnexpectedMgram, InterruptedException 
  {
    DataInput dis = m.getPayloadInputStreamHandle();
    short reason = dis.readShort();
    // Only reason -41 is handled here; any other reason must be taken by the subclass hook or the
    // mgram is rejected.
    if (reason != -41 &&
        !handleUnexpectedMgramType(m, POST_CONNECT)) {
      throw new EUnexpectedMgram(m);
    }
    
    if (checkDebugFlags(64)) {
      logDebug(64,"handleUndeliverableOp starting");
    }
    IMgram wrappedMg = (IMgram)m.getOperationHandle().getMgramList().getFirst();
    if (wrappedMg.getType() == 28) {
      Collection c = wrappedMg.getAckListHandle().getPtpList();
      if (c != null) {
        Iterator iter = c.iterator();
        // Only the first PTP ack is processed and the method returns. Pub/sub acks and other
        // wrapped types raise an assertion.
        if (iter.hasNext()) {
          // there shld be only one Ack in this List.. 
          IMgram subAck = (IMgram) iter.next();
          IClientContext cc = 
            (IClientContext) m_ccs.elementAt(subAck.getChannel());
          subAck.getAckHandle().setErr(reason);
          subAck.getBrokerHandle().setAckNoReply(true);
          if (checkDebugFlags(64)) {
            logDebug(64, "handleUndeliverableOp:  about to call acknowledgeQueue; trk= " + 
                      subAck.getAckHandle().getTrackingNumber() + " cc= " + cc.toString());
          }
          cc.acknowledgeQueue(subAck.getAckHandle().getTrackingNumber(), false, subAck);

          // After processing the undeliverable op mgram
          // an ack mgram will be sent back to the Sender to reflect the state
          cc.sendThrough(MgramFactory.getMgramFactory().buildAck(
              m.getGuarenteedTrackingNum(), 
              (short) 0,
              m.getChannel()));
        
          if (checkDebugFlags(64)) {
            logDebug(64, "handleUndeliverableOp:  processed QueueAck trk= " + 
                    subAck.getAckHandle().getTrackingNumber());
          }
          return;
        }
      }
      c = wrappedMg.getAckListHandle().getPubSubList();
      if (c != null) {
        throw new EAssertFailure(
                "HandleUndeliverableOp: support for pubsub acks not implemented yet");
      }
    } else {
      throw new EAssertFailure(
              "HandleUndeliverableOp: support for wrappedMg.getType()= " + wrappedMg.getType() +
               " not implemented yet");
    }
  }
  
  /**
   *  Removes ACL-created entries of the external user from the groups and processes
   *  the external user and group mapping.
   */
  private void addUserToGroup()
  {
    // Runs only with security on and for external users: the user is removed from group
    // memberships created by ACL entries, then the registrar rebuilds the external user and group
    // mapping.
    if( Config.ENABLE_SECURITY && !m_user.isInternalPrincipal() )
    {
      SecurityBean secBean = s_reg.getSecurityBean();
      if (secBean == null)
        return;
        
      Vector groupNames = secBean.getGroupNames();
      if (groupNames == null)
        return;
      
      ArrayList usersOldExternalGroups = new ArrayList();
            
      for(int i=0; i<groupNames.size(); ++i)
      {
        ProgressGroup group = secBean.getGroup((String)groupNames.get(i));
        if (group != null)
        {
          ProgressPasswordUser user = secBean.getUser(m_user.getName());
          if (user != null) 
          {
            ArrayList externalGroupList = user.getExternalGroups();
            if (externalGroupList != null)
            {
              Iterator iter = externalGroupList.iterator();
              
              while (iter.hasNext())
              {
                Object externalGroupName = (Object) iter.next();
                usersOldExternalGroups.add(externalGroupName);
              }
              
              Enumeration enumeration = group.members();
              
              while( enumeration.hasMoreElements() ) 
              {
                Object element = enumeration.nextElement();
                if( element instanceof ProgressPasswordUser )
                {
                  ProgressPasswordUser p = (ProgressPasswordUser) element;
                  if( !p.isInternalPrincipal() && p.getName().equals( user.getName() ) &&
                      p.isCreatedDueToACLEntry()) 
                  {
                    group.removeMember( user );
                  }
                }
              } 
            }
          } 
        }
      }
      
      AgentRegistrar.getAgentRegistrar().processExternalUsersAndGroupMap(m_user);
    }
  }

  /**
   * Connects the client authenticated by the handshaker on channel 0, resuming the connection
   * if requested.
   *
   * @param   handshaker  the connect handshaker
   *
   * @throws  EUserAlreadyConnected         user already connected
   * @throws  EConnectionLimitExceeded      connection limit exceeded
   * @throws  EConnectFailure               connect failure
   * @throws  InterruptedException          thread interrupted
   * @throws  IOException                   IOError during connection
   */
  private void connectClient(BrokerConnectHandshaker handshaker)
                      throws EUserAlreadyConnected, EConnectionLimitExceeded,
                             EConnectFailure, InterruptedException, IOException {
    /*
     * connect the client. note that the following code peeks in connection and client information to get
     * client ID information it's the price of avoiding coupling between the Broker's
     * BrokerConnectHandshaker class and the client ID association
     */
    String               appid;
    String               uid;
    long                 clientId;
    
    // Channel 0 must not have a security context yet; connectClient runs once per handshake.
    if (m_connection.getSecurityContext(0) != null) {
      throw new EAssertFailure(
                "AgentListener.connectClient(): m_connection.m_csc != null");
    }
    
    m_user = handshaker.getUser();
    getFilterData().add(FilterTypeEnumeration.USERID, m_user.getName());

    ArrayList externalGroup = m_user.getExternalGroups();
    boolean isInternalUser = m_user.isInternalPrincipal();
    boolean isCreatedDueToACLEntry = m_user.isCreatedDueToACLEntry();
    // A fresh user object is built from the handshaker's user, keeping only the name, test
    // pattern, external groups and flags.
    m_user = new ProgressPasswordUser(m_user.getName(), m_user.getTestPattern());
    m_user.setExternalGroups(externalGroup);
    m_user.setInternalPrincipal(isInternalUser);
    m_user.setCreatedDueToACLEntry(isCreatedDueToACLEntry);
    
    addUserToGroup();
    
    appid = handshaker.getAppid();          
    getFilterData().add(FilterTypeEnumeration.CONNID, appid);
    m_masterSecret    = handshaker.getMasterSecret();
    uid               = m_user.getName();
    clientId          = AddrUtil.stringToClientId(uid, appid);

    m_connection.setResumed(handshaker.isResumedConnection());

    // QOP security handshake

    if (Config.ENABLE_QOPSECURITY) {
      AMPScratchPad sp = (AMPScratchPad) m_scratchPads.elementAt(0);
      m_rawMacKey = sp.m_mp.generateDigestKey(m_masterSecret);
      m_rawSessionKey = sp.m_mp.generateSessionKey(m_masterSecret, SessionConfig.getKeyBits());
      sp.m_mp.init(Cipher.DECRYPT_MODE, m_rawSessionKey);
      m_connection.getAgentSender().initMessageProtection(m_rawSessionKey);
    }

    ClientSecurityContext csc =
      new ClientSecurityContext(m_user, uid, appid, clientId,
                                Config.ENABLE_SECURITY, Config.ENABLE_QOPSECURITY, m_rawMacKey,
                                m_rawSessionKey, -1);
    configDirectedAddr(appid, clientId, csc, uid);
    boolean ft = m_connection.getFaultTolerant();
    csc.setFaultTolerant(ft);
    csc.setClientIPAddress(m_connection.getHostIpAddrStr());
    if (ft) {
      csc.setFaultTolerantReconnectTimeout(m_connection.getClientConnectParms().
        getFaultTolerantReconnectTimeout());
    }
    m_commonCsc = csc;

    // Broker and router connections skip the connection limit checks.
    if (!appid.equals("Broker connect") &&
        !RouterManager.isRouterAppID(appid)) {
      m_connection.checkLimits(0, appid, csc); // validation step
    }
   
    // commit connect success to m_connection.
    
    m_connection.connectSuccess(0, csc, clientId);
    setThreadName();
    
    if (m_connection.getResumed()) {
      s_reg.resume(getClientId(0), m_connection, false);
    } else {
      s_reg.connect(getClientId(0), m_connection, false);
    }

    // the connection counts for the real clientID are released once the connect succeeds
    AgentConnection.releaseConnectionCounts(clientId, null);
    if (handshaker.getBrokerConnectParms() != null) {
      m_connection.setNegotiatedConnectParms(NegotiatedConnectParms.buildNegotiatedConnectParms(handshaker.getBrokerConnectParms()));
    }
    
    // Now that we are connected - send reply.
    sendConnectSuccessReply(handshaker);
    // The sender learns the client mgram version only after the success reply, so that reply uses
    // the sender's earlier format.
    m_connection.getAgentSender().setClientMgramVersion(m_clientMgramVersion);
  } // end connectClient()

  /**
   * Initializes the message protection of channel 0 with the session key.
   *
   * @param  rawSessionKey  the raw session key
   */
  public void initMessageProtection(byte[] rawSessionKey) {
    AMPScratchPad sp = (AMPScratchPad) m_scratchPads.elementAt(0);
    sp.m_mp.init(Cipher.DECRYPT_MODE, rawSessionKey);
  }

  /**
   * Stop the Sender for when catching subsequent connect exceptions prior to completing connect.
   */
  protected void stopSender() {
    m_connection.getSender().stop();
  }

  /**
   * Reads the mgrams preceding the connect phase until the client hello was handled.
   *
   * @param   handshaker  the connect handshaker
   *
   * @throws  IOException           IOError when reading
   * @throws  EUnexpectedMgram      unexpected mgram
   * @throws  EMgramFormatError     malformed mgram
   * @throws  InterruptedException  thread interrupted
   * @throws  EBrokerVersionMismatch  broker version mismatch
   */
  protected void preconnectLoop(BrokerConnectHandshaker handshaker)
                         throws EBrokerVersionMismatch, EMgramFormatError, EUnexpectedMgram, IOException, InterruptedException {
    IMgram             m;
    ClientConnectParms ccp;

    while (true) {
      m = null;

      try {
        m = m_converter.createMgram(m_is);

      } catch (EIntegrityCompromised ice) {
        // Any read failure here marks the attempt as failed, so the handlers in listenerLoop stop
        // the sender and clean up channel 0 directly.
        m_failedConnectAttempt = true;

        throw ice;
      } catch (IOException ioe) {
        m_failedConnectAttempt = true;

        throw ioe;
      } catch (EMgramFormatError mfe) {
        m_failedConnectAttempt = true;

        throw mfe;
      }

      if ((debugFlags & 1) > 0) {
        PrintStream log = SessionConfig.getLog();

        synchronized (log) {
          logDebug(1, "RECEIVED Mgram:");
          m.dump();
        }
      }

      if (CALLBACK) {
        callback("AgentListener", 100,
                 new Object[] { m_connection, m });
      }

      switch (m.getType()) {
        case 1: {
          boolean client = handshaker.isClientHello(m);

          if (client) {
            // save the client session protocol version (independent of this broker's)
            m_clientSessionVer = m.getRawBody()[1];

            // Check State Manager to see if broker is ready ...
            ConnectionFailoverStatus cfs = 
              BrokerStateManager.getBrokerStateManager().getConnectionFailoverStatus(
              m_connection);
            if (handshaker.isFaultToleranceRequested()) {
              m_connection.setFaultTolerant(true);
            }
            ccp = handshaker.getClientConnectParms();
            m_connection.setClientConnectParms(ccp);
            if (ccp != null) {
              m_connection.setPartnerProductVersion(ccp.getProductVersion());
            }
            //Normal client-broker connections
            long txBufferSize = Config.TXN_BUFFER_SIZE;
            handshaker.setBrokerConnectParms(new BrokerConnectParms(txBufferSize, 
              faultToleranceLicensed(),  Config.FT_REPLICATE_NON_PERSISTENT, ccp,
              Config.CLIENT_DEFAULT_FC_MONITOR_INTERVAL, 
              BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition()));
            // Clients at version 27 and up get the full failover status with URLs, version 25 and
            // 26 get only the state, and the broker's own agent connection gets none. Older
            // clients are refused outright while the broker is not active.
            if (m_connection != s_reg.getAgentConnection() &&
                m_clientSessionVer >= 27) {
              m_connection.getSender().send(
                MgramFactory.getMgramFactory().buildFailoverStatusNotification(
                cfs.getState(), 
                cfs.getLocalURLs(), 
                cfs.getStandbyURLs()));
            } else if (m_connection != s_reg.getAgentConnection() &&
                m_clientSessionVer >= 25) {
              m_connection.getSender().send(
                MgramFactory.getMgramFactory().buildFailoverStatusNotification(
                cfs.getState(), null, null));
            } else {
              if (cfs != null && m_clientSessionVer < 27) {
                if (!BrokerStateManager.isActive(cfs.getState())) {
                  m_failedConnectAttempt = true;
                  throw new IOException("Broker not is active state.");
                }
              }
            }
            if (handshaker.isLoadBalancingRequested()) {
              ConnectionContext cctx = new ConnectionContext();
              cctx.setAcceptorName(m_connection.getSocket().getAcceptorName());
              cctx.setClientData(handshaker.getClientData());
              if (handshaker.getExtendedClientData() != null) {
                cctx.setJMSClientID(handshaker.getExtendedClientData().getJMSClientID());
                cctx.setConnectID(handshaker.getExtendedClientData().getConnectID());
                cctx.setLocalClientHost(handshaker.getExtendedClientData().getLocalClientHost());
              }
              cctx.setClientPort(m_connection.getSocket().getLocalPort());
              if (Config.ENABLE_REVERSE_DNS_LOOKUP) {
                cctx.setClientHost(m_connection.getSocket().getInetAddress().getHostName());
              }
              // Load balancers are asked in chain order until one handles the connect. A redirect
              // reply is always sent; a null URL there means stay connected to this broker.
              for (ILoadBalancer lb = s_reg.getLoadBalancer(); lb != null; lb = lb.getNext()) {
                if (lb.onConnect(cctx)) {
                  break;
                }
              }
              String newBrokerURL = cctx.getNewBrokerURL();
              m_connection.getSender().send(BrokerConnectHandshaker.buildBrokerRedirectedReply(newBrokerURL));
              if (newBrokerURL != null) {
                BrokerManagementNotificationsHelper.sendConnectionRedirectNotification(
                  Config.BROKER_NAME, newBrokerURL, 
                  m_connection.getHostIpAddrStr());
                throw new EBrokerRedirected(newBrokerURL);
              }
            }
            // The client hello ends the preconnect phase; pings and version mgrams may come before
            // it.
            return;
          } else {
            throw new EUnexpectedMgram(m);
          }
        }

        case 0: {
          handlePing(m);

          break;
        }

        case 4: {
          handleVersion(m);

          break;
        }

        default: {
          // ERROR
          if (!handleUnexpectedMgramType(m, PRE_CONNECT)) {
            throw new EUnexpectedMgram(m);
          }
        } // end default
      } // end switch
    }
  }

  private boolean faultToleranceLicensed() {
    return BrokerLicenseMgr.getLicenseMgr().isFaultToleranceAllowed();
  }

  /**
   * Initiates the Progress auth renegotiation, then sends a PING request and completes the
   * post connect phase of channel 0.
   *
   * @throws Exception any unexpected failure, after the connection was cleaned up
   */
  protected void connectSender()
                        throws Exception {
    try {
      // initiate the progress auth renegotiation which will give the
      // client a renegotiate request
      m_connection.getSocket().startProgressRenegotiate();

      m_connection.getSender().send(
        MgramFactory.getMgramFactory().buildPingRequest(getNegotiateLayLoad(), 0));
      
      // complete the post connect phase
      s_reg.postConnect(getClientId(0), 0);
    } catch (EIntegrityCompromised ec) {
      logWarning(ec);
          
      if (DEBUG) {
        logDebug(32, "Integrity Compromised on Mgram from Client:  "
                 + getClientId(0));
      }

      fatalError(MgramFactory.getMgramFactory().buildErrorMgram(ERR_INTEGRITY_FAILED, 0,
                                                   null, 0));
        
    } catch (IOException e) {
      if (DEBUG) {
        logDebug(32, "caught " + e);
      }

      fatalError(null);
    } catch (Exception e) {      
      fatalError(null);

      throw e;
    } catch (Error e) {      
      // clean up the connection unless the thread is being killed
      if (!(e instanceof ThreadDeath)) {
        fatalError(null);
      } else {
        m_connection.cleanupInstanceStats();
      }

      throw e;
    }
  }

  /**
   * Reads the connect mgrams until the handshake is done, then connects the client.
   *
   * @param   handshaker  the connect handshaker
   *
   * @throws  IOException             IOError when reading
   * @throws  EInauthenticClient      client failed to authenticate
   * @throws  EUserAlreadyConnected   user already connected
   * @throws  EConnectionLimitExceeded  connection limit exceeded
   * @throws  EConnectFailure         connect failure
   * @throws  EUnexpectedMgram        unexpected mgram
   * @throws  EMgramFormatError       malformed mgram
   * @throws  InterruptedException    thread interrupted
   */
  protected void connectLoop(BrokerConnectHandshaker handshaker)
                      throws EInauthenticClient, EUserAlreadyConnected, EConnectionLimitExceeded,
                             EConnectFailure, EUnexpectedMgram, EMgramFormatError, IOException, InterruptedException {
    IMgram  m;

    // The broker side of the connect exchange is started before any connect mgram is read.
    handshaker.connectBroker(s_reg, false, Config.ENABLE_SECURITY);

    try {
      while (!handshaker.isDone()) {
        m = m_converter.createMgram(m_is);

        if (CALLBACK) {
          callback("AgentListener", 101,
                   new Object[] { m_connection, m });
        }

        if ((debugFlags & 1) > 0) {
          PrintStream log = SessionConfig.getLog();

          synchronized (log) {
            logDebug(1, "RECEIVED Mgram:");
            m.dump();
          }
        }

        switch (m.getType()) {
          case 1: {
            handshaker.handleConnectMgram(m);

            break;
          }

          case 0: {
            handlePing(m);

            break;
          }

          default: {
            // ERROR
            if (!handleUnexpectedMgramType(m, IN_CONNECT)) {
              throw new EUnexpectedMgram(m);
            }
          } // end default
        } // end switch

        if (DEBUG) {
          logDebug(128, "got mgram type " + m.getType() + ", size "
                   + m.getBodyLength());
        }
      } // while more

      // A fault-tolerance request without a license is quietly downgraded. The downgrade is logged
      // only for non-internal appids.
      if (m_connection.getFaultTolerant()
        && !faultToleranceLicensed()) {
        m_connection.setFaultTolerant(false);
        String appid = handshaker.getAppid();
        String user = handshaker.getUser().getName();
        if (!isInternalAppid(appid)) {
          Object[] obj = {user, appid};
          String desc = prAccessor.getString("FT_NOT_LICENCED_DOWNGRADE");
          BrokerComponent.getComponentContext().logMessage(MessageFormat.format(desc, obj), Config.INFO);
        }
      }
      
      connectClient(handshaker); // online with client
      /*
       * Record the most recent client connect time.
       */
      String appid = handshaker.getAppid();
      if ((appid != null) && (appid.indexOf("$CONNECTION$") >= 0)) {
        AgentConnection.setMostRecentClientConnectTime();
      }
    } finally {
      // turn off capturing if the uid and appid don't match the capture filter
      m_uid         = handshaker.getUid();
      m_chan0_appid = handshaker.getAppid();

      if ((m_cb != null) && (SessionConfig.CAPTURE_BUFFER_FILTER.length() > 0)) {
        if (SessionConfig.matchCaptureFilterToUidAppid(m_uid, m_chan0_appid)) {
          m_cb.resize(SessionConfig.LISTENER_CAPTURE_BUFFER_SIZE);
        } else {
          // A capture buffer that does not match the filter is emptied and dropped, so no further
          // history is kept for this connection.
          m_cb.resize(0);
          m_cb = null;
        }
      }
    }
  }

  private boolean isInternalAppid(String appid) {
    return appid.startsWith("SonicMQ/mf/");
  }

  private void publishRejectMessage() {
      if (m_connection == null) {
        BrokerManagementNotificationsHelper.sendConnectionRejectNotification(
            Config.BROKER_NAME, m_uid, m_chan0_appid, "<unknown>");  // didn't get valid socket from which to extract address
      }
      else {
     	BrokerManagementNotificationsHelper.sendConnectionRejectNotification(
        Config.BROKER_NAME, m_uid, m_chan0_appid, 
    	  m_connection.getHostIpAddrStr()
      );
      }
      
      updateStatistic(m_connRejectedPerMinute, 1);
  }
  
  /**
   * Initializes the converter for the client's mgram version, so that the mgrams read in
   * will be assembled by the correct converter.
   *
   * <p>for subclass.</p>
   */
  protected void initializeConverter() {
    try {
      m_converter = MgramFactory.getMgramConverter(m_clientMgramVersion);
    } catch (EUnsupportedMgramException e) {
      // An unsupported client mgram version falls back to the version 26 converter.
      m_converter = MgramFactory.getMgramConverter(26);
    }
	
    Hashtable mgramProperties = new Hashtable();
	mgramProperties.put(MgramConstants.MGRAM_STATUS_LISTENER, this);
	
	if (m_sis != null) {
	  mgramProperties.put(MgramConstants.SECURE_INPUT_STREAM, m_sis);
	}
	
	if (m_commonMp != null) {
	  mgramProperties.put(MgramConstants.MESSAGE_PROTECTION, m_commonMp);
	}
	
	if (m_commonCsc != null) {
	  mgramProperties.put(MgramConstants.CLIENT_SECURITY_CONTEXT, m_commonCsc);
	}
	
	mgramProperties.put(MgramConstants.TTE_TTL_CONVERT, new Boolean(true));	
    m_converter.initializeConverter(mgramProperties);
  }

  /**
   * Main Loop.
   *
   * @throws  IOException             IOError reading mgram
   * @throws  InterruptedException    Mgram processing got interrupted
   */
  private void mainLoop() throws IOException, InterruptedException {
    boolean stay_in_loop = true;
    IMgram  m = null;

    /*
     * synchronization between comm. threads after handshake.
     */
    synchronized (m_mainLoopNotify) {
      m_reachedMainLoop = true;
      m_mainLoopNotify.notifyAll();
    }
    
    /*
     * The converter is initialized here since the values it depends on
     * may change during the handshake.
     */
    initializeConverter();

    while (stay_in_loop) {
      try {
        m = null;
        m = m_converter.createMgram(m_is);

        if ( (m_cb != null) && (m != null) ) {
          m_cb.annotate(MgramTrace.diagnosticString("", m_connection, m));
        }

        if (CALLBACK) {
          callback("AgentListener", 102,
                   new Object[] { m_connection, m });
        }

        if ((debugFlags & 1) > 0) {
          PrintStream log = SessionConfig.getLog();

          synchronized (log) {
            logDebug(1, "RECEIVED Mgram:");
            m.dump();
          }
        } else if (((debugFlags & 4) > 0)
                   && (m.getType() == 0)) {
          logDebug(4, "received ping "
                   + (m.isReply() ? " reply" : " request")
                   + " at " + System.currentTimeMillis());
        }

        try {
          long clientId = getClientId(m.getChannel());

          // Client id -1 during shutdown means the client is already gone, and the mgram is
          // skipped.
          if ((clientId == -1) && Broker.isInShutdown()) {
            /*
             * Possibly in shutdown: the client is already gone,
             * so the mgram is ignored since the disconnect
             * will be done.
             */
            continue;
          }

          // A null pointer here means the connection was cleared mid-read, and the mgram is
          // dropped.
          m.getBrokerHandle().setSenderID(clientId);
        } catch (NullPointerException npe) {
          /*
           * The connection has been cleared while the mgram was
           * processed; ignore the mgram.
           */
          continue;
        }

        // Byte metrics are skipped on admin connections. When a metrics listener is set, the
        // connection-level byte count is left to it.
        if ((m_hasEnabledBytesMetrics
                || m_connection.hasEnabledBytesRecvdMetrics())
        && !m_isAdminConnection)
        {
          long mgramLength = m.networkLength();
          updateStatistic(m_bytesReceivedPerSecond, mgramLength);
          if (m_metricsListener == null)
            m_connection.updateBytesRcvdStats(mgramLength);
        }

        switch (m.getType()) {
          case -1: {
            int errorCode = m.getErrorHandle().getErrCode();
            dumpSenderHistory();

            // Only an integrity error from the peer (-3) ends the loop quietly; any other error
            // mgram is treated as unexpected.
            if (errorCode == ERR_INTEGRITY_FAILED) {
              fatalError(null);
              stay_in_loop = false;

              break;
            }

            throw new EUnexpectedMgram(m);
          }

          case 0: {
            handlePing(m);

            break;
          }

          // Message types 2, 12 and 27 are counted in the received metrics, then fall through to
          // the normal handling shared with types 11 and 13.
          case 2:
          case 12:
          case 27: {
            retrieveBatchSizeAndUpdateStats(m);
          }
          //FALLTHROUGH
          case 11:
          case 13: {
            m.getBrokerHandle().clearTransactionPublish();
            handleNormal(m);

            break;
          }

          case 3:
          case 14:
          case 36: {
            handleAck(m);

            break;
          }

          case 5: {
            if (InterbrokerHook.isSet()) {
              InterbrokerHook.convertEvent(m_connection, m);

              break;
            } else {
              throw new EUnexpectedMgram(m);
            }
          }

          case 6: {
            m_connection.flowControlMgramReceived(m);
            break;
          }
          case 7: {
            handleDisconnect(m);

            break;
          }
          case 8:
          case 26: {
            if (m.isReply()) {
              throw new EUnexpectedMgram(m);
            } else {
              s_reg.getTransactionMgr().processTxnOp(m);
            }

            break;
          }
          case 16: {
            s_reg.getRouterManager().onConvertMgram(m_connection, m);

            break;
          }
          case 17: {
            s_reg.getRouterManager().onRouteInfoMgram(m_connection, m);

            break;
          }
          case 18: {
            IClientContext cc = (IClientContext) m_ccs.elementAt(m.getChannel());
            if (cc != null) {
              cc.getPTPFlowControlHandler().handlePTPFlowControlMgram(m);
            }
            break;
          }
          case 19: {
            IClientContext cc = (IClientContext) m_ccs.elementAt(m.getChannel());
            if (cc != null) {
              if (m.isReply()) {
                cc.getFlowController().onResumeReply(m);
              } else {
                cc.getPTPFlowControlHandler().handlePTPFlowControlMgram(m);
              }
            }
            break;
          }
          case 20: {
            IClientContext cc = (IClientContext) m_ccs.elementAt(m.getChannel());
            if (cc != null) {
              cc.getPTPFlowControlHandler().handleNack(m);
            }
            break;
          }
          case 22: {
            if (s_reg.getReplicationManager() != null) {
              s_reg.getReplicationManager().onConvert(m_connection, m);
            }
            break;
          }
          case 23: {
            s_reg.getIDRMgramHandler().processIDR(m);
            break;
          }
          case 25: {
            handleOperation(m);
            break;
          }
          case 28: {
            handleAckList(m);
            break;
          }
          case 30: {
            handleQueueOpenRemoteReceiver(m);
            break;
          }
          case 31: {
            handleQueueCloseRemoteReceiver(m);
            break;
          }
          case 32: {
            processConnectionSync(m);
            break;
          }
          case 33: {
            handleWindowAckAck(m);
            break;
          }
          case 37: {
            IClientContext cc = (IClientContext) m_ccs.elementAt(m.getChannel());
            if (cc != null) {
              IPTPFlowControlHandle handle = m.getPTPFlowControlHandle();
              if (handle.getSubType() == 3) {
                cc.getFlowController().onResumeReply(m);
              } else {
                cc.getPTPFlowControlHandler().handlePTPFlowControlMgram(m);
              }
            }
            break;
          }
          case 38: {
            IClientContext cc = 
              (IClientContext) m_ccs.elementAt(m.getChannel());
            FlowControlMonitor fcm = s_reg.getFCMonitor();
            if (fcm != null) {
              fcm.processFlowControlReport(cc, m);
            }
            break;
          }
          default: {
            // ERROR
            if (!handleUnexpectedMgramType(m, POST_CONNECT)) {
              throw new EUnexpectedMgram(m);
            }
          }
        } // end switch

        if (DEBUG) {
          logDebug(128, "got mgram type " + m.getType() + ", size "
                   + m.networkLength());
        }
      } catch (EMsgTooBigException e) {
        printDebuggingInfo(e);
        handleMgramCorruption(true);
        // An oversized message also turns off reconnects for every client on the connection.
        fatalError(null, true); // flag tells fatalError to disable reconnects
        stay_in_loop = false;
      } catch (EChecksumValidationFailed ck) {
        printDebuggingInfo(ck);
        handleMgramCorruption(true);
        
        if (DEBUG) {
          logDebug(32, "Checksum Validation failed:  "
                   + getClientId((m != null) ?m.getChannel() : 0));
        }

        fatalError(null);
        stay_in_loop = false;
      } catch (EIntegrityCompromised ec) {
        printDebuggingInfo(ec);
        logWarning(ec);
        handleMgramCorruption(false);
        
        if (DEBUG) {
          logDebug(128,"Integrity Compromised on Mgram from Client:  "
                   + getClientId((m != null) ?m.getChannel() : 0));
        }

        fatalError(MgramFactory.getMgramFactory().buildErrorMgram(ERR_INTEGRITY_FAILED, 0,
                                                     null, 0));
        stay_in_loop = false;
      } catch (EUnexpectedMgram e) {
        printDebuggingInfo(e);
        handleMgramCorruption(false);
        
        if (DEBUG) {
          SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }

        fatalError(MgramFactory.getMgramFactory().buildErrorMgram(ERR_UNEXPECTED_MG, 0, null, 0));
        stay_in_loop = false;
      } catch (EMgramFormatError e) {
        printDebuggingInfo(e);
        debugDataHandleMgramCorruption(e);

        fatalError(MgramFactory.getMgramFactory().buildErrorMgram(ERR_INVALID_MG_FORMAT, 0, null, 0));
        stay_in_loop = false;
      }      
    } // while true
    // At this point we are no longer listening to this connection.
    if (m_connection != null) {
      m_connection.cleanupInstanceStats();
    }
  }

  private <T0 extends Exception> void debugDataHandleMgramCorruption(T0 e) {
    handleMgramCorruption(false);
    if (DEBUG) {
      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
  }

  // integrity warnings are not logged
  private void logWarning(EIntegrityCompromised ec) {
  }

  /**
   * Updates the received message metrics for application messages.
   * @param fwdMgram the mgram.
   */
  private void retrieveBatchSizeAndUpdateStats(IMgram fwdMgram) {
    if ((m_hasEnabledMsgsMetrics || m_connection.hasEnabledMsgsRecvdMetrics()) 
        && !m_isAdminConnection) {
      if (fwdMgram.hasSubject()) {
        ISubject subject = fwdMgram.getSubject();
        if (!SessionConfig.isSystemSubject(subject) &&
            !subject.isSonicMQSubject()) {
          // A batch mgram (type 27) counts as its batch size, and any other mgram as one message.
          // System and SonicMQ subjects are not counted.
          int size = 1;
          if (fwdMgram.getType() == 27) {
            size = fwdMgram.getBatchHandle().getBatchSize();
          }
          updateStatisticsReceivedSize(size);
        }
      }
    }
  }

  /**
   * Updates the statistics (msgsReceivedPerSecond, msgsReceived, and connection level msgsReceivedPerSecond).
   * @param size value to increment by.
   */
  private void updateStatisticsReceivedSize(int size) {
    updateStatistic(m_msgsReceivedPerSecond, size);
    updateStatistic(m_msgsReceived, size);
    m_connection.updateMsgsRcvdStats(size);
  }

  /**
   * Handles a connection synchronization Mgram sent from Client.
   *
   * @param   m  the connection sync mgram
   */
  void processConnectionSync(IMgram m)
                      throws IOException, InterruptedException {
    IConnectionSyncHandle handle = m.getConnectionSyncHandle();
    AutoVec clientSyncData = handle.getConnectionSyncData();
    AutoVec brokerSyncData = new AutoVec();
    IClientContext cc = null;
    ClientSecurityContext csc = null;
    ConnectionSyncData cclient = null;
    ConnectionSyncData cbroker = null;

    // The first element of the ConnectionSyncHandle will always be a ConnectionSyncData object
    // that refers to the selected client (by tuples given).
    cclient = (ConnectionSyncData) clientSyncData.elementAt(0);

    try {
      cc = s_reg.getClient(cclient.getClientId());
    } catch (EClientNotRegistered ex) {
      throw new EAssertFailure(
                "Connection Sync Mgram received for unregistered connection client:"
                + cclient.getClientId(), ex);
    }

    // always add the selected connection back to the broker state store
    brokerSyncData.setElementAt(clientSyncData.elementAt(0), 0);
    // Set the delivery state so we know in preparation of setting the CC state that it should
    // not be changed (since deliveryStarted should remain true
    m_connection.setDeliveryStartedFromId(cclient.getClientId(),
                                          cclient.getDeliveryStarted());
      
    for (int i = 1; i < clientSyncData.size(); i++) {
      cclient = (ConnectionSyncData) clientSyncData.elementAt(i);

      // A null entry means the client sent no tuple for that channel; the slot stays empty in the
      // reply, which tells the client the channel is gone.
      if (cclient == null) {
        // Meaning there wasn't a client tuple present and so
        // therefore the broker CCs connect state should be removed as a connection
        cc = null;
      } else {
        try {
          cc = s_reg.getClient(cclient.getClientId());
        } catch (EClientNotRegistered ex) {
          cc = null;
        }
      }

      // Client state 4 means disconnect, 0 means resume, and 3 with a broker-side connected client
      // means the two sides drifted apart. Any other combination is left out of the reply.
      if ((cclient != null) && (cc != null)
          && (cclient.getState() == Connection.DISCONNECTING)) {
        // Disconnect the connection clients connection
        internallyDisconnectChannelCC(cc);
      } else if ((cclient != null) && (cc != null)
                 && (cclient.getState() == Connection.CONNECTED)) {
        validateCSC(cc);

        csc =
          internallyResumeChannelCC(cc, cclient, cc.getCSC().getParentId()); 
        if (csc != null) {
          byte flags = retrieveFlags(cc);
          // Set the delivery state so we know in preparation of setting the CC state that it should
          // not be changed (since deliveryStarted should remain true
          m_connection.setDeliveryStartedFromId(cclient.getClientId(),
                                                cclient.getDeliveryStarted());
          cbroker =
            new ConnectionSyncData(flags, cclient.getChannel(),
                                   cclient.getClientId(), Connection.CONNECTED,
                                   false, csc, cclient.getAckMode()); // add back the connected connection to
                                                                // the broker state store
          brokerSyncData.setElementAt(cbroker, i);
        }
      } else if ((cclient != null) && (cc != null) && cc.isConnected()
                 && (cclient.getState() == Connection.CONNECTING)) {
        // The client thinks that it was disconnected but the broker
        // thinks that it is connected. Bring the connection back into
        // a synchronized state.
        validateCSC(cc);
        Object criticalConnectRegionLock = null;
        AgentConnection associatedConnection = cc.getConnection();
        if (associatedConnection != null) {
          AgentListener associatedListener = associatedConnection.getAgentListener();
          if (associatedListener != null) {
            criticalConnectRegionLock = associatedListener.getCriticalConnectRegionLock();
          }
        }
        // The resume runs under the critical connect lock of the listener that currently owns the
        // client, so it cannot interleave with that listener's own connect.
        if (criticalConnectRegionLock != null) {
          synchronized (criticalConnectRegionLock) {
            csc =
              internallyResumeChannelCC(cc, cclient, cc.getCSC().getParentId());
          }
        } else {
          csc =
            internallyResumeChannelCC(cc, cclient, cc.getCSC().getParentId());
        }
        // Set the delivery state so we know in preparation of setting the CC state that it should
        // not be changed (since deliveryStarted should remain true
        m_connection.setDeliveryStartedFromId(cclient.getClientId(),
                                              cclient.getDeliveryStarted());
        if (csc != null) {
          byte flags = retrieveFlags(cc);
          // add back the connected connection to the broker state store
          cbroker =
            new ConnectionSyncData(flags, cclient.getChannel(),
                                   cclient.getClientId(), Connection.CONNECTED,
                                   false, csc, cclient.getAckMode());
          brokerSyncData.setElementAt(cbroker, i);
        }
      }
    }

    IMgram returnSync =
      MgramFactory.getMgramFactory().buildConnectionSyncMgram(brokerSyncData);
    m_connection.getAgentSender().sendThrough(returnSync);
  } // end processConnectionSync()

  private void validateCSC(IClientContext cc) throws EAssertFailure {
    if (cc.getCSC() == null) {
      throw new EAssertFailure(
        "Attempting to resume a cc with no prior security context: " + cc);
    }
  }

  private byte retrieveFlags(IClientContext cc) {
    byte flags = 0x0;
    // Flag bit 1 tells the client that a non-durable client with a user subscription keeps its
    // state.
    if (retainsJMSNonDurableState(cc)) {
      flags |= 1;
    }
    return flags;
  }

  private boolean retainsJMSNonDurableState(IClientContext cc) {
    if (cc.isDurable()) {
      return false;
    }

    BrokerSubscription bs = cc.getSubscriptions().getUserSubscription();
    return bs != null;
  }

  private ClientSecurityContext internallyResumeChannelCC(IClientContext cc,
                             ConnectionSyncData csdClient, long parentID) throws InterruptedException {
    return internallyCompleteChannelCC(cc, csdClient, parentID, true);
  }

  private ClientSecurityContext internallyCompleteChannelCC(IClientContext cc,
                             ConnectionSyncData csdClient, long parentID, boolean resume)
                                                         throws InterruptedException {
    ClientSecurityContext csc = null;
    // A client context with channel -1 has no channel yet, so the channel from the client's sync
    // data is used.
    int channel = ((cc.getChannel() == -1) ? csdClient.getChannel() : cc.getChannel());
    try {
      csc =
        newChannelConnection(channel, cc.getUid(), 
          cc.getAppid(), parentID, resume, csdClient.getAckMode(), -1);
    } catch (InterruptedException ie) {
      throw ie;
    } catch (EConnectionNotResumable ecnr) {
      if (DEBUG || DEBUG_UNEXPECTED) {
        BrokerComponent.getComponentContext().logMessage(ecnr, Config.WARNING);
      }
    } catch (Exception e) {
      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
    return csc;
  }

  private void internallyDisconnectChannelCC(IClientContext cc) {
    sRegPrepareDisconnect(cc);
    s_reg.cancelDisconnectTimer(cc);
    s_reg.disconnect(cc.getId(), false); // No further reconnects of this client are allowed
  }

  private static void sRegPrepareDisconnect(IClientContext cc) {
    try {
      s_reg.prepareDisconnect(cc.getId());
    } catch (EClientNotRegistered registered) {
    }
  }

  /**
   * Establishes a new channel connection if the newly requested user does not match the users for each
   * existing channel connection.
   *
   * @param channel the connection channel
   * @param uid the user id
   * @param appid the application id
   * @param parentID the parent client id
   * @param resume true to resume the client
   * @param ackMode the acknowledge mode
   * @param dblimitExceptionHandling
   *            Use input value for exception handling for overflow db limit exception when > -1.
   *            Otherwise, cc's current setting is used.
   * @return the client security context of the channel
   * @throws EConnectFailure connect failure
   * @throws EClientNotRegistered client not registered
   * @throws InterruptedException thread interrupted
   */
  public ClientSecurityContext newChannelConnection(int channel, 
                                                    String uid, 
                                                    String appid, 
                                                    long parentID, 
                                                    boolean resume,
                                                    short ackMode, int dblimitExceptionHandling)
                                             throws EConnectFailure, 
                                                    EClientNotRegistered,
                                                    InterruptedException {
    // A channel already holding a security context, or a client id already connected on another
    // channel, is refused as already connected.
    if (m_connection.getSecurityContext(channel) != null) {
      Object[] obj = {uid, appid};
      throw new EUserAlreadyConnected(
        MessageFormat.format(prAccessor.getString("USER_ALREADY_CONNECTED"), obj));
    }

    // Check that the clientId being connected is not already
    // connected on an alternate channel
    long clientId = getClientId(uid, appid);
    int  tmpChannel = m_connection.getChannel(clientId);

    if ((tmpChannel >= 0) && (tmpChannel != channel)) {
      Object[] obj = {uid, appid};
      throw new EUserAlreadyConnected(
                MessageFormat.format(prAccessor.getString("USER_ALREADY_CONNECTED"), obj));
    }

    AMPScratchPad sp = new AMPScratchPad();
    // The new channel's scratch pad replaces any earlier one before the connect, and it shares the
    // connection's session key.
    m_scratchPads.setElementAt(sp, channel);
    
    if (Config.ENABLE_QOPSECURITY) {
      sp.m_mp.init(Cipher.DECRYPT_MODE, m_rawSessionKey);
    }

    ClientSecurityContext csc =
      new ClientSecurityContext(m_user, uid, appid, clientId,
				Config.ENABLE_SECURITY, Config.ENABLE_QOPSECURITY, m_rawMacKey,
    m_rawSessionKey, parentID);
    configDirectedAddr(appid, clientId, csc, uid);
    csc.setFaultTolerant(m_connection.getFaultTolerant());
    csc.setClientIPAddress(m_connection.getHostIpAddrStr());
    if (csc.isFaultTolerant()) {
      csc.setFaultTolerantReconnectTimeout(m_connection.getClientConnectParms().
        getFaultTolerantReconnectTimeout());
    }
    m_connection.connectSuccess(channel, csc, clientId);

    connectAgentRegistar(channel, resume, ackMode, clientId);
    s_reg.postConnect(clientId, channel);

    IClientContext clientContext = getClientContext(dblimitExceptionHandling, clientId, sp);
      
    return putToClientContextByChannel(channel, appid, csc, clientContext);
  }

  private static void configDirectedAddr(String appid,
                                    long clientId,
                                    ClientSecurityContext csc,
                                    String uid) {
    csc.setDirectedAddr(AddrUtil.directedAddr(clientId, 0, null));
    csc.setDirectedAddrString(SessionConfig.getDirectedSubject(uid, appid,
        AgentRegistrar.getAgentRegistrar().getCollective(),
          Config.BROKER_UID, "reply"));
  }

  private void connectAgentRegistar(int channel, boolean resume, short ackMode, long clientId)
      throws EConnectFailure, InterruptedException {
    // On any connect failure the channel is closed before rethrowing, so no half-connected channel
    // stays open.
    try {
      if (resume) {
        s_reg.resume(clientId, m_connection, false, ackMode);
      } else {
        s_reg.connect(clientId, m_connection, null, false, ackMode);
      }
    } catch (InterruptedException e) {
      m_connection.close(channel);
      throw e;
    } catch (EUserAlreadyConnected e) {
      m_connection.close(channel);
      throw e;
    } catch (EConnectFailure e) {
      m_connection.close(channel);
      throw e;
    }
  }

  private IClientContext getClientContext(int dblimitExceptionHandling, long clientId, AMPScratchPad scratchPad) throws EClientNotRegistered {
    try {
      IClientContext cc = s_reg.getClient(clientId);
      if (dblimitExceptionHandling > -1) {
        cc.setDbOverflowChecks(dblimitExceptionHandling);
      }
      indicateMinPublishPriorityReinstate(cc);
      scratchPad.setClientContext(cc);
      return cc;
    } catch (EClientNotRegistered e) {
      String msgFormat = prAccessor.getString("STR007");
      Object[] msgArgs = {m_connection.getSecurityContext(0).getUid()};
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(msgFormat, msgArgs), Config.WARNING);
      throw e;
    }
  }

  private static void indicateMinPublishPriorityReinstate(IClientContext cc) {
    if (cc.getPublishLimiter() != null) {
      if (cc.isInterbroker() || cc.isXOnce()) {
        cc.getPublishLimiter().setReinstateMinPublishPriority(true);
      }
    }
  }

  private ClientSecurityContext putToClientContextByChannel(int channel, String appid, ClientSecurityContext csc, IClientContext cc) {
    IClientContext connectionCC = null;
    synchronized (this) {  // If we are not still connected to that client-channel, don't bother connecting an invalid channel
      connectionCC = (IClientContext) m_ccs.elementAt(0);
      // If channel 0 has already been cleared, the whole connection is gone. The new channel is
      // torn down instead of being stored.
      if (connectionCC == null) {
        fatalError(null, channel);
        return csc;
      }
      
      m_ccs.setElementAt(cc, channel);
    }
    // A queue receiver appid ($QR$) on a started connection starts delivery at once.
    if ((appid.indexOf("$QR$") >= 0) && connectionCC.isStarted()) {
      // If we are dealing with a QueueReceiver client and the
      // connection is started, start delivery to the queue.
      cc.startDelivery(null);
    }
    return csc;
  }

  private long getClientId(String uid, String appid) {
    return AddrUtil.stringToClientId(uid, appid);
  }

  /**
   * @return  the client session version
   */
  public byte getClientSessionVer() {
    return m_clientSessionVer;
  }

  /**
   * @param  clientSessionVer  the client session version
   */
  protected void setClientSessionVer(byte clientSessionVer) {
    m_clientSessionVer = clientSessionVer;
  }

  /**
   * Sets the client mgram version.
   *
   * @param  clientMgramVer  client mgram version
   */
  protected void setClientMgramVer(byte clientMgramVer) {
    m_clientMgramVersion = clientMgramVer;
  }

  /**
   * Hook for subclasses to handle mgrams not expected in the given phase.
   *
   * @param  m      the mgram
   * @param  phase  the connection phase
   * @return  true if the mgram was handled
   */
  protected boolean handleUnexpectedMgramType(IMgram m, int phase) {
    return false;
  }

  /** @return This is the appid for the connection channel. */
  public String getChan0Appid() {
    return m_chan0_appid;
  }

  /**
   * Describes the metrics managed by the AgentListener.
   * 
   * @return A List containing metric info. Each element is an IMetricInfo.
   */
  public static List getMetricsInfo() {
    if (Config.DEBUG) {
      BrokerComponent.getComponentContext().logMessage("AgentListener - getMetricsInfo ", Config.INFO);
    }
    ArrayList infos = new ArrayList();
    infos.add(MetricsFactory.createMetricInfo(BROKER_BYTES_RECEIVEDPERSECOND_METRIC,
        (short) 8, 
        "Broker wide bytes received per second (includes internal/management messages).",
        null, 
        false, 
        true, 
          true, true, 
        "bytes per second"));
    infos.add(MetricsFactory.createMetricInfo(BROKER_MSGS_RECEIVEDPERSECOND_METRIC,
        (short) 8,
        "Application messages received per second (excludes internal/management messages)."
        , 
        null,
        false, 
        true, 
        true, 
        true, 
        "messages per second"));
    infos.add(MetricsFactory.createMetricInfo(BROKER_MSGS_RECEIVED_METRIC,
        (short) 0, 
        "Application messages received since start/reset (excludes internal/management messages)."
        , 
        null,
        false, 
        true, 
        false, 
        false, 
        "messages"));
    infos.add(MetricsFactory.createMetricInfo(BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC,
        (short) 10, 
        "Rejected connect attempts per minute.", 
        null,
        false, 
        true, 
        true, 
        false, 
        "attempts per minute"));
    return infos;
  }
  
  /**
   * Enable one or more metrics.
   * @param metricsRegistrar the registrar where IStatistic objects are to be registered
   * @param ids the identities of the metrics to be enabled
   */
  public static synchronized void enableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) {
    if (Config.DEBUG) {
      String s;
      if (ids == null || ids.length == 0) s = "NONE";
      else {
        s = "";
        for (int i=0; i<ids.length; ++i) {
          s += "\n - " + ids[i];
        }
      }
      BrokerComponent.getComponentContext().logMessage("AgentListener - enableMetrics : " + s, Config.INFO);
    }
    m_metricsRegistrar = metricsRegistrar;
    // The registrar is recorded before the null check, so a null ids array still replaces it.
    if (ids == null) throw new NullPointerException("'ids' cannot be null.");
    for (int i=0; i<ids.length; ++i) {
      // Each statistic is created only once; asking again for a metric that is already enabled
      // does not register it twice.
      if (ids[i].equals(BROKER_BYTES_RECEIVEDPERSECOND_METRIC) &&
          m_bytesReceivedPerSecond == null) {
        m_bytesReceivedPerSecond = StatisticsFactory.createStatistic(
            (short) 2, true, null, 
            (short) 1);
        metricsRegistrar.registerMetric(BROKER_BYTES_RECEIVEDPERSECOND_METRIC,
            m_bytesReceivedPerSecond);
      }
      if (ids[i].equals(BROKER_MSGS_RECEIVEDPERSECOND_METRIC) &&
          m_msgsReceivedPerSecond == null) {
        m_msgsReceivedPerSecond = StatisticsFactory.createStatistic(
            (short) 2, true, null,
            (short) 1);
        metricsRegistrar.registerMetric(BROKER_MSGS_RECEIVEDPERSECOND_METRIC,
            m_msgsReceivedPerSecond);
      }
      if (ids[i].equals(BROKER_MSGS_RECEIVED_METRIC) &&
          m_msgsReceived == null) {
        m_msgsReceived = StatisticsFactory.createStatistic(
            (short) 2, false, null, 
            (short) 0);
        metricsRegistrar.registerMetric(BROKER_MSGS_RECEIVED_METRIC,
            m_msgsReceived);
      }
      if (ids[i].equals(BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC) &&
          m_connRejectedPerMinute == null) {
        m_connRejectedPerMinute = StatisticsFactory.createStatistic(
            (short) 2, true, null, 
            (short) 1);
        metricsRegistrar.registerMetric(BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC,
            m_connRejectedPerMinute);
      }
    }
    if (m_bytesReceivedPerSecond != null)
      m_hasEnabledBytesMetrics = true;
    if (m_msgsReceivedPerSecond != null ||
        m_msgsReceived != null)
      m_hasEnabledMsgsMetrics = true;
  }
  
  /**
   * Disable one or more metrics.
   * @param metricsRegistrar the registrar where IStatistic objects are to be registered
   * @param ids the identities of the metrics to be disabled.
   */
  public static synchronized void disableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) {
    if (Config.DEBUG) {
      String s;
      if (ids == null || ids.length == 0) s = "NONE";
      else {
        s = "";
        for (int i=0; i<ids.length; ++i) {
          s += "\n - " + ids[i];
        }
      }
      BrokerComponent.getComponentContext().logMessage("AgentListener - disabling metrics = " + s, Config.INFO);
    }
    if (ids == null) throw new NullPointerException("'ids' cannot be null.");
    for (int i=0; i<ids.length; ++i) {
      if (ids[i].equals(BROKER_BYTES_RECEIVEDPERSECOND_METRIC)) {
        metricsRegistrar.unregisterMetric(ids[i]);
        m_bytesReceivedPerSecond = null;
      }
      if (ids[i].equals(BROKER_MSGS_RECEIVEDPERSECOND_METRIC)) {
        metricsRegistrar.unregisterMetric(ids[i]);
        m_msgsReceivedPerSecond = null;
      }
      if (ids[i].equals(BROKER_MSGS_RECEIVED_METRIC)) {
        metricsRegistrar.unregisterMetric(ids[i]);
        m_msgsReceived = null;
      }
      if (ids[i].equals(BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC)) {
        metricsRegistrar.unregisterMetric(ids[i]);
        m_connRejectedPerMinute = null;
      }
    }
    if (m_bytesReceivedPerSecond == null)
      m_hasEnabledBytesMetrics = false;
    if (m_msgsReceivedPerSecond == null &&
        m_msgsReceived == null)
      m_hasEnabledMsgsMetrics = false;
  }

  /**
   * Update a statistic which can be null by adding it to the given value.
   * @param statistic the statistic. 
   * @param value the value.
   */
  private void updateStatistic(IStatistic statistic, long value) {
    IStatistic s = statistic;
    if (s != null) {
      s.updateValue(value);
    }
  }
  
  private void printDebuggingInfo(Exception e) {
    String NEWLINE = System.getProperty("line.separator");
    StringBuffer sb = new StringBuffer("Unexpected exception:");
    if (m_connection != null) {
      ISocket socket = m_connection.getSocket();
      if (socket != null) {
        sb.append(NEWLINE).append("...acceptor name: ").append(socket.getAcceptorName());
        ProgressInetAddress inetAddress = socket.getInetAddress();
        if (inetAddress != null) {
          sb.append(NEWLINE).append("...IP causing exception: ").append(inetAddress.getHostAddress(true));
        } else {
          sb.append(NEWLINE).append("...IP is null");    
        }
      } else {
        sb.append(NEWLINE).append("...socket is null");    
      }
    } else {
      sb.append(NEWLINE).append("...connection is null");    
    }
    
    if (m_commonCsc != null) {
      sb.append(NEWLINE).append("...user name: ").append(m_commonCsc.getUid());
      sb.append(NEWLINE).append("...application ID: ").append(m_commonCsc.getAppid());
    } else {
      sb.append(NEWLINE).append("...client security context is null");
    }
    sb.append(NEWLINE).append("...trace follows...");
    
    BrokerComponent.getComponentContext().logMessage(sb.toString(), e, Config.WARNING);    
  }

  private final void handleMgramCorruption(boolean requestPeerDump) {
    if (DIAG_MGRAM_HISTORY) {
      dumpMgramHistory();

      if (requestPeerDump) {
        if (m_connection != null) {
          // A peer dump is requested only from clients at session version 30 or later, and only
          // when mgram history is on.
          if (m_clientSessionVer >= 30) {
            try {
              m_connection.getAgentSender().sendThrough(
                MgramFactory.getMgramFactory().buildDiagnosticOpMgram(
                  (short) 0, 0));
            } catch (IOException e) {
              BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
          }
        }
      }
    }
  }

  private final void dumpMgramHistory() {
    // Only a dumpable stream such as the capture stream can give history; otherwise a warning is
    // logged only if a capture buffer was expected.
    if (m_is instanceof IDumpable) {
      StringBuffer buf = new StringBuffer();
      buf.append("Listener History Dump\n");
    
      AgentConnection c = m_connection;
    
      if (c != null) {
        ClientSecurityContext csc =
          c.getSecurityContext(0);
      
        if (csc != null) {
          csc.dump(buf);
        }
      }
    
      ((IDumpable) m_is).dump(buf); // Dumps the ring buffer...
      
      BrokerComponent.getComponentContext().logMessage(buf.toString(), Config.SEVERE);
    } else {      
      if (m_cb != null) {
        BrokerComponent.getComponentContext().logMessage(
            "Listener input stream not dumpable: " + m_is, Config.WARNING);
      }
    }
  }

  private final void dumpSenderHistory() {
    if (DIAG_MGRAM_HISTORY) {
      Sender sender = m_connection.getSender();

      if (sender instanceof AgentSender) {
	      ((AgentSender) sender).dumpMgramHistory();
      }
    }
  }
  
  public ICompressionFactory getCompressionFactory() {
    return m_compressionFactory;
  }
}
