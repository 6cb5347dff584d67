/*
 * Client side of a broker connection, where one instance stands for one channel. Channel 0 owns
 * the socket, the sender and listener threads and the ConnectionContext, and child channels are
 * multiplexed over that socket through a shared brethren table indexed by channel. A root connect
 * opens the socket, starts the threads and then waits on this object's monitor until the listener
 * calls connectSuccess or connectFailure; afterwards the recorded error code is mapped to an
 * exception. A child connect publishes a tunnelingChannel admin request through its parent and
 * waits on a TunnelRequest. Pending publications, requests, synchronous acks and solicitations are
 * held in m_jobs by tracking number; acks and replies complete them, while drops, disconnects and
 * recovery reject or resend them. Sends wait while failover recovery runs, except on the recovery
 * thread and the listener, and state changes notify both this monitor and m_stateMutex.
 */
package progress.message.zclient;

import java.applet.Applet;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.client.Anonymous;
import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerFailoverRedirected;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerStateDiscarded;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInterrupted;
import progress.message.client.EInterruptedByFailover;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidCompressionFactory;
import progress.message.client.EInvalidPort;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESessionLimitExceeded;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EUserAlreadyConnectedPendingReconnect;
import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.MgramFactory;
import progress.message.net.ESocketConnectTimeout;
import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.CompressionFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.ICompressionFactory;
import progress.message.util.IMetricsListener;
import progress.message.util.LongHashTable;
import progress.message.util.VersionData;
import progress.message.zclient.api.IConnection;
import progress.message.zclient.xonce.ConnectionSyncData;
import progress.message.zclient.xonce.IConnectionSyncHandler;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IIDRTransport;
import progress.message.zclient.xonce.IRecoveryMutex;

/**
 * Each instance is one channel. Channel 0 holds its own ConnectionContext, while higher channels
 * reach the root's context and shared tables through m_conZero and m_brethren.
 */
public class Connection extends BaseConnection implements IErrorCodes, IJobResolver, IMetricsListener, IConnection
{

	static final boolean DEBUG_SECURITY =  false;

	private String m_hostPrefix = null;

	/** Security context of the connection; set when the connect succeeds. */
	protected ClientSecurityContext m_csc;

 	/** Sorts the messages and dispatches them */
	protected MessageSorter m_msgSorter;

	/** Application specified default message handler. */
	protected MessageHandler m_defMsgHandler;


	/** Message handler for directed messages gets messages for subjects like:
		<client address>.<other>+ */
	protected MessageHandler m_dirMsgHandler;

	/**
	 * Subject table handed to the MessageSorter in the constructor. addSubject and removeSubject
	 * register handler containers in it under their subjects.
	 */
	protected SubjectSpace m_subjects;

	/** Directed address subject assigned on connect. */
	protected String m_clientAddrSubject;

	/** connected, unconnected, unusable, connecting or disconnecting */
	protected volatile int m_state;

	/** Thread currently performing recovery, if any. */
	private volatile Thread m_recoveryThread = null;
	/**
	 * Refers to the same object as m_connectionInfo, because initConnectionInfo and initCon0Data
	 * assign both together. isConnected skips the recovery wait while this is null, but every
	 * non-recovery send synchronizes on it, so it must be set before anything is sent.
	 */
	private IRecoveryMutex m_recoveryMutex = null;
	/**
	 * Monitor used by waitState and notifyStateChange. It is separate from this object's monitor,
	 * so threads waiting for a state here do not hold the connection lock. setUnconnected and
	 * disconnectInternal change m_state under it.
	 */
	private final Object m_stateMutex = new Object();

	
	/**
	 * startDelivery and stopDelivery change this flag even while the connection is unconnected.
	 * performPostConnectOperations then acts on it after the next connect, unless that connect is
	 * a recovery.
	 */
	protected boolean m_deliveryStarted = true;

	/** publication tracking numbers are hi 32 bits set to a 
		vm-instance-specific number, which stays constant for the vm instance;
		and the low 32 bits incrementing as required */
	private long m_pubTrackHiBits;
	/**
	 * Low 32 bits of the next publication tracking number. genPubTrackingNum increments it under
	 * the m_jobs lock and lets it wrap.
	 */
	private int m_nextPubTracking;

	/** Handlers registered with this connection */
	private final Vector m_handlers;

	/** the default session */
	protected  Session m_defaultSession;

	/** list of child sessions */
	private final Vector m_sessions;

	/** map of transaction id to child sessions */
	private final LongHashTable m_sessionByTid;

	/** the session used for broker generated events. */
	protected Session m_internalSession;

	/**
	 * Validated in the constructor. It may later be replaced by a suffixed unique form from
	 * makeConnectionAppid, or by the broker's appid in connectSuccess.
	 */
	private String m_appid;

	/** The credentials of the user, if any. */
	protected Principal m_principal;

	/**
	 * Error code recorded by connectFailure. connectWithRecoveryOpt reads it, together with
	 * m_errinfo, after its wait and turns it into an exception, and connectSuccess resets both to
	 * 0.
	 */
	private int m_errcode;
	private int  m_errinfo;
	/**
	 * Cause reported with the last connect failure.
	 */
	private Throwable m_error;
	/**
	 * First non-null cause passed to socketDropped from the current context. connectSuccess clears
	 * it, so it describes only the most recent connection.
	 */
	private Throwable m_socketDropCause;

	/** Hashtable of TrackingNum to Job */
	private final Hashtable m_jobs;

	/**
	 * Local Subscription records keyed by subject. addSubscription and removeSubscription keep a
	 * count on each record, and an entry is removed once that count drops below 1.
	 */
	private final Hashtable m_subscriptions;

	/**
	 * Returns the live table held in the field, so changes made by callers and by this class are
	 * visible to each other.
	 */
	public Hashtable getLocalSubscriptionTable()
	{
		return m_subscriptions;
	}

	/**
	 * Set by the first disconnectReply call. A later call still rejects messages, ends synchronous
	 * jobs and clears the brethren slot, but it returns before resource removal and before the
	 * state change.
	 */
	private boolean m_disconnectReplyReceived = false;

	/** the connect timeout value in seconds; 0 waits indefinitely */
	private int m_connectTimeout = 0;

	/**
	 * Value in seconds. connectWithRecoveryOpt uses it to bound the handshake wait, and
	 * requestRoutingNodeName uses it as the admin request timeout, where 0 becomes -1.
	 */
	public void setConnectTimeout (int timeout){
		m_connectTimeout = timeout;
	}

	public int getConnectTimeout(){
		return m_connectTimeout;
	}

	private boolean m_isAuthenticationSPIEnabled;
	final boolean isAuthenticationSPIEnabled () { return m_isAuthenticationSPIEnabled;}
	
	/**
	 * Proxy settings handed to the socket factory in openSocket. The broker-list connect sets this
	 * only when the proxy host is non-blank, and child channels copy it from the parent.
	 */
	private IHttpProxyConfig m_httpProxyConfig;

	/**
	 * This value is what the connection is willing to request for
	 * returnDurableDBLimitExceptions.  
	 * 
	 */
	private int m_returnDbLimitExceptions = 0;

	public final void setAuthenticationSPIEnabled (boolean flag){
		m_isAuthenticationSPIEnabled = flag;
	}

	public String getClientAddrSubject()
		{ return m_clientAddrSubject; }

	/**
	 * Channel 0 returns its own context. A child returns the root's context through m_conZero, and
	 * it returns null if m_conZero is not set yet. Before the first connect the root's context is
	 * also null.
	 */
	protected ConnectionContext getContext()
	{
		if (m_channel == 0)
			return m_context;
		if (m_conZero == null)
			return null;
		return m_conZero.getContext();
	}

	public Sender getSender()
	{
	    return getClientSender();
	}

	public Listener getListener()
	{
	    return getClientListener();
	}

	/**
	 * Null while no context exists; the ping setters and other callers check for that before using
	 * the sender.
	 */
	public ClientSender getClientSender()
	{
		ConnectionContext context = getContext();
		if (context == null)
			return null;
	    return context.getClientSender();
	}

	public ClientListener getClientListener()
	{
		ConnectionContext context = getContext();
		if (context == null)
			return null;
	    return context.getClientListener();
	}

	/**
	 * Values for m_state. The usual path is UNCONNECTED, then CONNECTING, then CONNECTED, then
	 * DISCONNECTING, then UNCONNECTED. cleanUp() ends in UNUSABLE, after which handler changes,
	 * delivery control and new connects throw EUnusableConnection.
	 */
	public static final int CONNECTED = 0;
	public static final int UNCONNECTED = 1;
	public static final int UNUSABLE = 2;
	public static final int CONNECTING = 3;
	public static final int DISCONNECTING = 4;

	//this is either the props (a Hashtable) or the applet object	
	private Object m_props;

	/**
	 * m_props holds either an Applet or a properties Hashtable, never both. parseHost and
	 * resolveHostName read the same keys from whichever one is set.
	 */
	public void setApplet (Applet a){
		m_props = a;
	}

	/** The properties that were used on the creation of the session. Needed for http tunneling */
	public void setProperties (Hashtable props){
		m_props = props;
	}

	public boolean isAppletConnection (){
		return m_props != null && m_props instanceof Applet;
	}

	/**
	 * Stores the settings so that a later connect can apply them to the new sender. If a sender
	 * already exists, async pinging is first switched off with interval 0 and then the sync
	 * interval is set.
	 */
	public synchronized void setSyncPingInterval(long interval) {
		m_ping = true;
		m_asyncPing = false;
		m_pingInterval = interval;
		if (getClientSender() != null) {
			getClientSender().setAsyncPingInterval(0);
			getClientSender().setSyncPingInterval(interval);
		}
	}

	/**
	 * Only the async interval is pushed to a sender that already exists; the stored flags make the
	 * next connect choose async pinging.
	 */
	public synchronized void setAsyncPingInterval(long interval) {
		m_ping = true;
		m_asyncPing = true;
		m_pingInterval = interval;
		if (getClientSender() != null)
			getClientSender().setAsyncPingInterval(interval);
	}

	private boolean m_enableLoadBalancing  = false;

	public void setEnableLoadBalancing(boolean t) {
		m_enableLoadBalancing = t;
	}

	boolean isLoadBalancingEnabled() {
		return m_enableLoadBalancing;
	}	

	/* When true the Fault Tolerance is enabled */
	private boolean m_enableFaultTolerance  = false;

	public void setEnableFaultTolerance(boolean t) {
		m_enableFaultTolerance = t;
	}

	public boolean isFaultToleranceEnabled() {
		return m_enableFaultTolerance;
	}	

	/**
	 * connectSuccess sets this to true when the broker parameters report it, and nothing in this
	 * class sets it back to false. Child channels copy the parent's value when they connect.
	 */
	private boolean m_NPReplUpgrade = false;

	public boolean getNPReplUpgrade() {
		return m_NPReplUpgrade;
	}


	/** Default for the timeout when reconnecting to FT acceptors */
	private long m_failoverReconnectTimeout = 60000;
	
	/**
	 * The value is read into a new ClientConnectParms at the start of each top-level connect, so a
	 * change takes effect on the next connect.
	 */
	public void setFailoverReconnectTimeout(long l) {
		m_failoverReconnectTimeout = l;
	}
	long getFailoverReconnectTimeout() {
		return m_failoverReconnectTimeout;
	}


	/**
	 * Default of 30 * 1000 = 30000, which the inline note calls 30 seconds; it is exposed only to
	 * this package through the getter below.
	 */
	private long m_initialConnectTimeout = 30 * 1000; //30 secs

	public void setInitialConnectTimeout(long timeout) {
		m_initialConnectTimeout = timeout;
	}

	long getInitialConnectTimeout() {
		return m_initialConnectTimeout;
	}

	/** transaction buffer size (0 means the broker's value is used) */
	private long m_txBufferSize = 0;
	/**
	 * 0 means "use the broker's value". getNegotiatedTxBufferSize falls back to the broker
	 * parameters only while this is 0, and child channels copy the parent's value.
	 */
	public void setTxBufferSize(long l) {
 		m_txBufferSize = l;
	}

	long getTxBufferSize() {
		return m_txBufferSize;
	}

	
	boolean m_standbyBrokerConnectAllowed = false;

	protected void setStandbyBrokerConnectAllowed(boolean t) {
		m_standbyBrokerConnectAllowed = t;
	}

	boolean standbyBrokerConnectAllowed() {
		return m_standbyBrokerConnectAllowed;
	}

	/***
	 * If disableConnectException is true then a connect failure which would
	 * usually cause an exception will cause connect to return false instead.
	 */
	boolean m_disableConnectException = false;
	/**
	 * When true, parseHost returns null for hosts that do not resolve, and connectWithRecoveryOpt
	 * returns false for unknown hosts, socket connect timeouts, SocketExceptions and
	 * connection-limit failures. Other failures still throw, and so does a malformed URL.
	 */
	public void setDisableConnectException(boolean t) {
		m_disableConnectException = t;
	}

	/**
	 * Only the first redirect check after the handshake uses this flag. When it is false,
	 * ERR_BROKER_REDIRECTED falls through to the switch, runs cleanUp(UNCONNECTED) and then still
	 * throws EBrokerRedirected.
	 */
	private boolean m_followRedirect = false;

	/**
	 * Client data comes from the broker-list connect. The connect parameters below are rebuilt by
	 * each top-level connect from the tx buffer size, failover timeout and monitor interval
	 * current at that moment.
	 */
	private ClientData m_clientData;
	private ClientConnectParms m_clientConnectParms;

	public void setClientData(ClientData c) {
		m_clientData = c;
	}

	/**
	 * Host carried by EBrokerRedirected and EBrokerFailoverRedirected when the handshake ends in
	 * one of the redirect codes.
	 */
	private String m_redirectedHost; // set on redirect errors to redirected host

	void setRedirectedHost(String nh) {
		m_redirectedHost = nh;
	}

	ClientData getClientData() {
		return m_clientData;
	}

	ClientConnectParms getClientConnectParms() {
		return m_clientConnectParms;
	}

	/**
	 * Stays -1 unless connect(Connection, long) sets it; it is written as a long into the
	 * tunnelingChannel request.
	 */
	private long m_parentID = -1;
	public long getParentId() {
		return m_parentID;
	}


	/**
	 * requestRoutingNodeName fills this on a successful reply, and child channels copy the
	 * parent's value when they connect.
	 */
	private String m_routingNodeName = null;

	public String getRoutingNodeName() {
		return m_routingNodeName;
	}

	/***
	 *Most of the connection info and functionality is in this field.
	 */
	private ConnectionInfo m_connectionInfo = null;

	public ConnectionInfo getConnectionInfo() {
		return m_connectionInfo;
	}

	public void setFollowRedirect(boolean t) {
		m_followRedirect  = t;
	}

	public boolean getFollowRedirect() {
		return m_followRedirect;
	}

	public boolean getDeliveryStarted() {
		return m_deliveryStarted;
	}

	/**
	 * Defaults to -1. It is written as a short into the tunnelingChannel request and copied into
	 * ConnectionSyncData by getSyncData.
	 */
	private short m_ackMode=-1;
	public short getAckMode(){return m_ackMode;}
	public void setAckMode(short ackMode){m_ackMode=ackMode;}

	private long m_lastSocketId = 0;
	public void setLastSocketId(long lastSocketId) {
		m_lastSocketId = lastSocketId;
	}
	public long getLastSocketId() {
		return m_lastSocketId;
	}

	/** Indicates the socket connect timeout period */
	private long m_socketConnectTimeout = 0;
	public void setSocketConnectTimeout(long timeout){m_socketConnectTimeout = timeout;}
	public long getSocketConnectTimeout(){return m_socketConnectTimeout;}

	/** The cache size of QOP keys */
	private int m_qopCacheSize = 128;
	/**
	 * Has no effect on a child channel, because createQopCache takes the root's size whenever
	 * m_conZero is set.
	 */
	public void setQOPCacheSize(int size){m_qopCacheSize = size;}
	public int getQOPCacheSize(){return m_qopCacheSize;}

	/** The listener to be triggered on rejected messages*/
	private IRejectionListener m_rejectionListener = null;
	/**
	 * handleRejection calls this listener directly, so it must be set before any rejection is
	 * handled.
	 */
	public final void setRejectionListener(IRejectionListener listener) 
		{m_rejectionListener = listener;}


	private VersionData m_partnerProductVersion;
	public void setPartnerProductVersion(VersionData dat){m_partnerProductVersion=dat;} 
	public VersionData getPartnerProductVersion(){return m_partnerProductVersion;}

	/**
	 * Combined by bitwise OR with the recovery flag value 4 in the flags short of the
	 * tunnelingChannel request.
	 */
	public void setReturnDbLimitExceptions (int value){
		m_returnDbLimitExceptions = value;
	}
	
	/** Used to upper bound send buffer tuning.*/
	private int m_maxSendBufferSize =  SessionConfig.MAX_SEND_IO_BUFFER_SIZE;

	/** Used to upper bound receive buffer tuning. */
	private int  m_maxRcvBufferSize = SessionConfig.MAX_RCV_IO_BUFFER_SIZE;

	/** Used to lower bound send buffer tuning.*/
	private int m_minSendBufferSize = SessionConfig.MIN_SEND_IO_BUFFER_SIZE;

	/** Used to lower bound receive buffer tuning. */
	private int m_minRcvBufferSize = SessionConfig.MIN_RCV_IO_BUFFER_SIZE;

	/** Send buffer size that is used for I/O buffer auto-tuning mechanism. */
	private int  m_initialSendBufferSize  = SessionConfig.INITIAL_SEND_IO_BUFFER_SIZE;

	/** Receive buffer size that is used for I/O buffer auto-tuning mechanism. */
	private int m_initialRcvBufferSize  = SessionConfig.INITIAL_RCV_IO_BUFFER_SIZE;

	public void setProtocolDefaults(String[] urls) {
		boolean is_http = false;
		String url = urls[0];

		if (url == null)
			return;

		// The length test stops substring(0, 7) from throwing on URLs shorter than seven
		// characters.
		if (url.length() >= 7 && 
			"http://".equalsIgnoreCase(url.substring(0, 7)) == true) {
			is_http = true;
		}

		if (is_http) {
			// HTTP defaults

			m_maxSendBufferSize = 
				SessionConfig.HTTP_MAX_SEND_IO_BUFFER_SIZE;

			m_minSendBufferSize = 
				SessionConfig.HTTP_MIN_SEND_IO_BUFFER_SIZE;

			m_initialSendBufferSize = 
				SessionConfig.HTTP_INITIAL_SEND_IO_BUFFER_SIZE;

			m_maxRcvBufferSize = 
				SessionConfig.HTTP_MAX_RCV_IO_BUFFER_SIZE;

			m_minRcvBufferSize = 
				SessionConfig.HTTP_MIN_RCV_IO_BUFFER_SIZE;

			m_initialRcvBufferSize = 
				SessionConfig.HTTP_INITIAL_RCV_IO_BUFFER_SIZE;

		} // HTTP
	}

	public void setMaxSendBufferSize(int size) {
		m_maxSendBufferSize = size;
	}

	public void setMaxRcvBufferSize(int size) {
		m_maxRcvBufferSize = size;
	}

	public void setMinSendBufferSize(int size) {
		m_minSendBufferSize = size;
	}

	public void setMinRcvBufferSize(int size) {
		m_minRcvBufferSize = size;
	}

	public void setInitialSendBufferSize(int size) {
		m_initialSendBufferSize  = size;
	}

	public void setInitialRcvBufferSize(int size){
		m_initialRcvBufferSize = size;
	}

	public int getMaxSendBufferSize() {
		return m_maxSendBufferSize;
	}

	public int getMinSendBufferSize() {
		return m_minSendBufferSize;
	}

	public int getMaxRcvBufferSize(){
		return m_maxRcvBufferSize;
	}

	public int getMinRcvBufferSize() {
		return m_minRcvBufferSize;
	}

	public int getInitialSendBufferSize() {
		return m_initialSendBufferSize;
	}

	public int getInitialRcvBufferSize() {
		return m_initialRcvBufferSize;
	}

	/**
	 * Returns 0 until a socket has been opened; after that the value comes from the socket.
	 */
	public long getKeepAliveTimeout()
		{ 
		if (m_socket != null)
			return m_socket.getKeepAliveTimeout();

		return 0; 
		}

	/**
	 * This method returns the tx buffer size
	 * that should be used for Session creation.
	 * @return long
	 */
	public long getNegotiatedTxBufferSize()
	{
		// Example: with m_txBufferSize 0 and broker parameters present, the broker's size is
		// returned. With 0 before the parameters arrive, 0 is returned. Any non-zero local setting
		// always wins.
		if (m_txBufferSize == 0 && m_brokerConnectParms != null)
			return m_brokerConnectParms.getBrokerTransactionBufferSize();
		else return m_txBufferSize;
	}

	/**
	 * Delegates to the full constructor with useSingleMessageLimiter set to false.
	 */
	public Connection(String appId, Principal principal, 
		MessageHandler defaultMessageHandler)
		throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, 
		EInvalidUserId
	{
		this(appId, principal, defaultMessageHandler, false);
	}

	/**
	 * Validates the arguments, loads SessionConfig on first use, builds the job, session and
	 * subscription tables, two sessions and the MessageSorter, and registers the default and
	 * directed handlers. No network work happens here, and the state starts as UNCONNECTED.
	 */
	public Connection(String appId, Principal principal, 
		MessageHandler defaultMessageHandler,
		boolean useSingleMessageLimiter)
		throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, 
		EInvalidUserId
	{
		super();
		if (DebugState.GLOBAL_DEBUG_ON)
			debugName("Connection");

		// The sorter and the handler registration below both need a default handler, so null is
		// rejected before anything is built.
		if (defaultMessageHandler == null)
			throw new EDefaultHandlerNotSet();

		if (DEBUG) {
			debug("Connection: principal = " + principal);
			if (principal != null)
				debug("Connection: principal name = " + principal.getName());
			debug("Connection: appId = " + appId);
		}


		if (DEBUG)
			debug("Connection: appId = " + appId);

		// A null or empty appid becomes SessionConfig.REQUEST_TMP_APPID before the character check
		// below runs.
		if (appId == null || "".equals(appId))
			appId = SessionConfig.REQUEST_TMP_APPID;

	    // Disallow dots, stars, and hashes in appids.
		if (appId.indexOf(".") != -1 || appId.indexOf("*") != -1
			|| appId.indexOf("#") != -1)
			throw new EInvalidApplicationId();

	    // Principal names with '.', '*' or '#' are rejected in the same way as appids; a principal
	    // whose name is null passes this check.
	    if (principal != null && principal.getName() != null
	        && (principal.getName().indexOf(".") != -1
	            || principal.getName().indexOf("*") != -1
	            || principal.getName().indexOf("#") != -1))
			throw new EInvalidUserId();

    	// The configuration is loaded only while SessionConfig.CONFIGURED is false, which is
    	// normally on the first construction in the VM.
    	if (!SessionConfig.CONFIGURED){
        	SessionConfig.sessionLoadConfig();
		}

	    m_subjects = new SessionSubjectTable();
	    // Assigned here because the field is final. getSubscriptions and disconnectInternal both
	    // serialize on it.
	    m_subscriptionMutex = new Object();

		// blank initialization
		m_state = UNCONNECTED;
		m_handlers = new Vector();
		m_sessions = new Vector();
		m_sessionByTid = new LongHashTable();
		m_jobs = new Hashtable();
		m_subscriptions = new Hashtable();

		// assignments
		m_principal = principal;
		m_appid = appId;
		m_defMsgHandler = defaultMessageHandler;
		// Two sessions are created. The default session carries admin requests such as
		// getRoutingNodeName, getSubscriptions and tunnelingChannel, and the internal session
		// carries startDelivery, stopDelivery and unsubscribeAll.
		m_defaultSession = new Session(this);
		m_internalSession = new Session(this);
		// Starts as this connection's own table. For a child channel it is replaced by the
		// parent's table in connectWithRecoveryOpt and assignChannelAddresses.
		m_brethren  = new AutoVec();
		m_msgSorter = new MessageSorter(this, m_subjects, useSingleMessageLimiter);

    	// Keeps 16 random bits (mask 0xffff), shifts them into bits 32 to 47 and retries while the
    	// result is 0, so the high half is never zero. For example, a nextInt of 0x12345678 gives
    	// 0x0000567800000000.
    	do {
			m_pubTrackHiBits = (long)(ProgressSecureRandom.theSecureRandom().nextInt())&0xffff;
			m_pubTrackHiBits <<= 32;
		}
		while (m_pubTrackHiBits == 0);

		m_nextPubTracking = 0;

		// initialization stuff that must happen on creation
		m_msgSorter.defaultHandler(defaultMessageHandler);
	    // The state is still UNCONNECTED at this point, so the synchronized public method accepts
	    // the handler and calls assignConnection on it.
	    addMessageHandler(defaultMessageHandler);
	    
		boolean noThread = defaultMessageHandler.isJMS();

	    m_dirMsgHandler = new DirectedMsgHandler(noThread);

		// create the default failover state manager
        m_connectionFailoverStateManager = new ConnectionFailoverStateManager(this);		
		// create the reconnector
		m_reconnector  = new ReconnectHelper(this);

	    // The directed handler is registered here but bound to its subject only at connect time,
	    // once the effective uid and appid are known.
	    addMessageHandler(m_dirMsgHandler);
		// connectWithRecoveryOpt builds m_dropHandler from whatever factory is set at connect
		// time, so a replacement factory must be installed before connecting.
		m_socketDropHandlerChainFactory = new DefaultSocketDropHandlerChainFactory();
    }

	/**
	 * m_host is the host from the URL, which resolveHostName may replace with a suffixed name.
	 * m_resolvedHost is the host or address passed to openSocket. m_hostArg is the raw connect
	 * argument, kept for messages and for reconnect.
	 */
	private String m_host = null;
	private String m_resolvedHost = null;
	protected String m_hostArg = null;
	/**
	 * Stays -1 until parseHost runs; getPort throws an EAssertFailure while it is still -1.
	 */
	private int m_portNum = -1;

	/**
	 * Falls back to the local host name while no URL has been parsed.
	 */
	public String getHost(){
		return m_host==null?ProgressInetAddress.getLocalHostName():m_host;
	}
    			
	/**
	 * Throws EAssertFailure until a URL has been parsed, and getBrokerURL throws with it.
	 */
	public int getPort(){
		if (m_portNum != -1)
		  	return m_portNum;
		else
		  	throw new EAssertFailure(prAccessor.getString("STR018"));
	}

	/**
	 * Returns 32 while no context or listener exists; otherwise it returns the listener's value.
	 */
	public byte getBrokerSessionVer(){
		ConnectionContext context = getContext();
		if (context == null)
			return 32;
			
		ClientListener listener = context.getClientListener();

		return listener == null ? 
			(byte) 32 : (listener.getBrokerSessionVer());
		
	}

	public String getBrokerURL(){
		return getPrefix() + getHost() + ":" + getPort();
    }

	public String[] getStandbyBrokerURLs() {
		return m_reconnector.getStandbyBrokerURLs();
	}
	
	public String[] getLocalBrokerURLs() {
		return m_reconnector.getLocalBrokerURLs();
	}

	public Credentials getCredentials(){
		if (m_principal instanceof Credentials) 
		 	return (Credentials)m_principal;
		else return null;
    }
  
	/**
	 * Optional. updateBytesRcvdStats and updateBytesDelvdStats forward to it only when it is set.
	 */
	private IMetricsListener m_metricsListener = null;

	/**
	 * Null until initCompressionFactory succeeds, and null again after resetCompressionFactory.
	 */
	private ICompressionFactory m_compressionFactory = null;

	/** Interval for pinging the broker. */
	private long m_pingInterval =  -1;
	/** Ping the broker:
		true: ping on intervals
		false: no pings
	 */
	private boolean m_ping = false;
	/** Ping the broker: 
		true: asynchronously
		false: synchronously
		*/
	private boolean m_asyncPing = false;

	public long getPingInterval(){ return m_pingInterval ; }
	public boolean pingEnabled(){ return m_ping ; }
	public boolean isPingAsync(){ return m_asyncPing ; }

	private boolean m_brokerRetainsJMSNonDurableState = false;

	/**
	 * Set through setBrokerConnectParms. connectSuccess, getNegotiatedTxBufferSize,
	 * isEnterpriseEdition and the monitor interval logic all treat null as "no broker values";
	 * children copy the parent's reference.
	 */
	protected BrokerConnectParms m_brokerConnectParms = null;
	void setBrokerConnectParms(BrokerConnectParms parms) 
		{ m_brokerConnectParms = parms; }

	/**
	 * Last LG values. performPostConnectOperations republishes them on every connect while
	 * m_isLGInstrumented is true, and publishLGSetting skips a non-init publish when both values
	 * are unchanged.
	 */
	private boolean m_isLGInstrumented = false;
	private int m_downStreamLGNodeType = -1;

	/*
	 * Connects this Connection to the given broker URL.
	 * param brokerHostNamePort : the broker URL or host:port combination
	 * return
	 *  true if connected
	 *  false if connect is not allowed for some reason.
	 * throws
	 *  EUnusableConnection  - if the connection is unusable
	 *  ENetworkFailure      - if the negotiation failed due to network failure
	 *  EInauthenticBroker   - if the broker is not authentic
	 *  EAnonymousConnectionDisallowed - if the credentials are anonymous
	 *  EBrokerVersionMismatch - if the client and broker versions do not match
	 *  EConnectionLimitExceeded - if there are too many connections to this broker
	 *  EParameterIsNull - if either credentials or brokerHostNamePort was null
	 *  EAlreadyConnected - if the connection was already established.
	 */
	
	public boolean connect (String brokerHostNamePort)
			throws EAlreadyConnected,
				EUnusableConnection,
				EParameterIsNull,
				ECredentialInUse,
				EUnknownBrokerHost,
				EUserAlreadyConnected,
				EBrokerVersionMismatch,
				EInauthenticClient,
				EInauthenticBroker,
				EAnonymousConnectionDisallowed,
			EConnectionLimitExceeded,
			ENetworkFailure,
			EPasswordExpired,
			ESecurityPolicyViolation,
			ESecurityGeneralException,
						   EBrokerRedirected,
						   EGeneralException,
						   ESocketConnectTimeout
	{

		
			// The parameters are rebuilt on each call, so changes made since the last connect to
			// the tx buffer, failover timeout or monitor interval are picked up; the two -1 values
			// are passed as they are.
			m_clientConnectParms = new ClientConnectParms(m_txBufferSize,     m_failoverReconnectTimeout, -1,  -1, m_monitorIntervalSecs);
	
			//Not routed to reconnector
			boolean rc = ReconnectHelper.connectAndChaseSingleFailoverRedirect(this, brokerHostNamePort, false);
			// Post-connect work (LG publish, delivery start and routing node name) runs only when
			// the helper reports success.
			if (rc)
				performPostConnectOperations(false);
			return rc;
	}

	/**
	 * Socket-level connect for channel 0. It parses and resolves the URL, opens the socket, starts
	 * the sender and listener, and waits until connectSuccess or connectFailure moves m_state out
	 * of CONNECTING. With recovery true it skips the wait for a concurrent connect and keeps the
	 * existing ConnectionInfo, which is also the recovery mutex. It returns false only where
	 * m_disableConnectException turns a failure into a return value.
	 */
	public boolean connectWithRecoveryOpt(String brokerHostNamePort, boolean recovery)
			throws EAlreadyConnected,
				EUnusableConnection,
				EParameterIsNull,
				ECredentialInUse,
				EUnknownBrokerHost,
				EUserAlreadyConnected,
				EBrokerVersionMismatch,
				EInauthenticClient,
				EInauthenticBroker,
				EAnonymousConnectionDisallowed,
				EConnectionLimitExceeded,
				ENetworkFailure,
				EPasswordExpired,
				ESecurityPolicyViolation, 
				ESecurityGeneralException, 
				EBrokerRedirected,
				EGeneralException,
				ESocketConnectTimeout
	{    

		// this is needed for the ftreconnect code to be able to reuse it
		m_hostArg = brokerHostNamePort;

		debug("Connection" + (recovery ? "(recovery)" : "") + "m: connect = " + brokerHostNamePort);
		// The whole connect runs holding this monitor. The wait() calls below release it, so
		// connectSuccess and connectFailure, which both synchronize on this object, can run and
		// call notifyAll.
		synchronized(this) {
			if (brokerHostNamePort == null)
				throw new EParameterIsNull("brokerHostName");

			if (m_principal == null)
				throw new EParameterIsNull("userCredentials");

			//Make sure a connection is not in progress or already connected.
			if (!recovery)
				waitForAnotherConnectComplete();

			if (m_principal instanceof Anonymous)
				throw new EAnonymousConnectionDisallowed();

			//this is the root connection, so its channel is 0
			m_channel = 0;

			// Registers the root at slot 0 of the brethren table, where children,
			// hierarchicallyConnected and disconnectReply look it up by channel.
			m_brethren.setElementAt(this,m_channel);

			// Also sets m_host, m_resolvedHost and m_portNum. A null result means the host did not
			// resolve while exceptions are disabled.
			String socketType = parseHost(brokerHostNamePort, m_disableConnectException);
			if (socketType == null)
				return false;
			// Declared outside the try so the finally block can clear connect-in-progress on the
			// context, even when a later step throws.
			ConnectionContext cc = null;
				try {
                    // The drop handler is built before the socket opens; socketDropped ignores
                    // drops while it is null.
                    m_dropHandler = m_socketDropHandlerChainFactory.create(this);

					m_socket = openSocket(socketType, this.m_resolvedHost, m_portNum);

					// Bound with the uid and appid known before the handshake. connectSuccess
					// moves the binding if the broker returns a different appid or uid.
					m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(),
						m_appid,
						"*",
						"#",
						"*"));


					debug("Connection: got socket entering handshake");

					// Creates the ConnectionInfo, which is also the recovery mutex, before any
					// traffic; on recovery the existing one is kept.
					initConnectionInfo(recovery);
		
					m_socket.startProgressHandshake();

					ClientSender sender = new ClientSender(this);
					ClientListener listener = new ClientListener(this);
					// The context must be in m_context before the threads start, because
					// getClientSender, getClientListener and socketDropped all go through it, and
					// socketDropped ignores drops from any other context.
					this.m_context = cc = new ConnectionContext(m_socket, sender,
																listener);
					cc.setConnectInProgress(); //protect the socket from being closed
											// by others during login.
					listener.setConnectionContext(cc);
					sender.setConnectionContext(cc);
					sender.start();
					listener.start();

					// The threads cannot complete the handshake before this line takes effect:
					// connectSuccess and connectFailure need this monitor, which is held until
					// wait() releases it.
					m_state = CONNECTING;

					try {
						if (DEBUG || SessionConfig.DEBUG)
						{
						 	String errMsg = "Connecting over opened socket to "+ m_hostArg +", connect timeout = " + m_connectTimeout
							 + ", socket connect timeout = " + m_socketConnectTimeout;
							SessionConfig.logMessage(errMsg, SessionConfig.getLevelWarning());
						}
						// 0 waits with no limit through waitConnecting. Otherwise the deadline is
						// m_connectTimeout seconds from now, and each wakeup waits only for the
						// remaining time. For example, a timeout of 10 started at t=1000 ms first
						// waits 10000 ms, and after a wakeup at t=4000 ms waits 7000 ms.
						if (m_connectTimeout == 0) {//wait forever
							waitConnecting();
						} else { //wait at least once
							long startTime = System.currentTimeMillis();
							long endTime = startTime + m_connectTimeout*1000;
							while (m_state == CONNECTING && startTime < endTime) {
								wait(endTime - startTime);
								startTime = System.currentTimeMillis();
							}
							if (m_state == CONNECTING) {//still connecting bail out
								cc.close();
								listener.interrupt();
								sender.interrupt();
								throw new ETimeout(prAccessor.getString("CONNECT_TIMEOUT") + ": " + m_hostArg);
							}
						}
					} catch (InterruptedException e) {
						// An interrupt during the wait gets the same teardown as a timeout (close
						// the context, interrupt both threads), then EInterrupted is thrown.
						cc.close();
						listener.interrupt();
						sender.interrupt();
						throw new EInterrupted();
					}

					//determine cause of failure if any
					if(m_state != CONNECTED) {
						// The two redirect cases throw before cleanUp(UNCONNECTED) and leave the
						// state that connectFailure set. Every other code goes through cleanUp
						// first, including a plain redirect when m_followRedirect is false.
						if (m_errcode == IErrorCodes.ERR_BROKER_REDIRECTED && m_followRedirect){
							throw new EBrokerRedirected(m_redirectedHost);
						} else if (m_errcode == IErrorCodes.ERR_BROKER_FAILOVER_REDIRECTED){
							throw new EBrokerFailoverRedirected(m_redirectedHost);
						} else {
					  		// At this point the state is not CONNECTED, so cleanUp skips the
					  		// disconnect exchange, leaves the handlers attached, sets UNCONNECTED
					  		// and notifies state waiters.
					  		cleanUp(UNCONNECTED);
					  		switch (m_errcode) {	

							case IErrorCodes.ERR_MG_VERS_MISMATCH :
								throw new EBrokerVersionMismatch(prAccessor.getString("STR019"),  m_errinfo, 26);

					  		case IErrorCodes.ERR_PROTO_VERS_MISMATCH :
								throw new EBrokerVersionMismatch(prAccessor.getString("STR020"), m_errinfo, 32);

							case IErrorCodes.ERR_ALREADY_CONNECTED :
								throw new EUserAlreadyConnected(m_principal.getName());
				
							case IErrorCodes.ERR_MAX_CONNECT_EXCEEDED :
								//connection limit exceeded
						  			throw new EConnectionLimitExceeded(SessionConfig.CONNECT_MAX_EXCEEDED);
				      
							case IErrorCodes.ERR_IB_CONNECT_REFUSED : //login attempt is not allowed
								throw new EConnectFailure(179, SessionConfig.IB_CONNECT_REFUSED);
				      
							case IErrorCodes.ERR_INAUTHENTIC_CLIENT :
								throw new EInauthenticClient();
				      
							case IErrorCodes.ERR_INAUTHENTIC_BROKER :
								throw new EInauthenticBroker();

							case IErrorCodes.ERR_CLIENT_CONNECTIONS_DISABLED :
								throw new ENetworkFailure(104, prAccessor.getString("STR021"));

							case IErrorCodes.ERR_IP_ADDRESS_LIMIT_EXCEEDED :
								throw new EConnectionLimitExceeded(SessionConfig.IP_ADDRESS_MAX_EXCEEDED);

							case IErrorCodes.ERR_UNEXPECTED_EXCEPTION :
								// initNetworkFailureCause attaches m_error, the Throwable given to
								// connectFailure, when there is one.
								throw initNetworkFailureCause(new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION));
							case IErrorCodes.ERR_CONNECT_TIMEOUT : {
								String errMsg = prAccessor.getString("CONNECT_TIMEOUT") + ": " + m_hostArg;
								if (DEBUG || SessionConfig.DEBUG)
									SessionConfig.logMessage(errMsg, SessionConfig.getLevelWarning());
							 	throw new ESocketConnectTimeout (errMsg);		
							}
							case IErrorCodes.ERR_ALREADY_CONNECTED_PENDING_RECONNECT :
								throw new EUserAlreadyConnectedPendingReconnect(m_principal.getName());

							// An errinfo of 126 selects the variant that carries an
							// EBrokerStateDiscarded cause; any other errinfo gives the plain
							// exception.
							case IErrorCodes.ERR_CONNECTION_NOT_RESUMABLE : {
								EConnectionNotResumable ecnr = new EConnectionNotResumable();
								if (m_errinfo == 126)
									ecnr = new EConnectionNotResumable(prAccessor.getString("STR156"), new EBrokerStateDiscarded());
								else ecnr = new EConnectionNotResumable();
								throw ecnr;
							}
							case IErrorCodes.ERR_CONNECTION_DROPPED :
								throw initNetworkFailureCause(new ENetworkFailure(153, SessionConfig.CONNECT_REJECTED));
							case IErrorCodes.ERR_BROKER_FAILOVER_REDIRECTED :
								throw new EBrokerFailoverRedirected(m_redirectedHost);

							case IErrorCodes.ERR_BROKER_REDIRECTED /* EBrokerRedirected */ :
								throw new EBrokerRedirected(m_redirectedHost);

						    // Codes with no mapping become ENetworkFailure with "code/info"
						    // appended. For example, code 7 with info 3 gives the message suffix
						    // ": 7/3".
						    default:
									throw initNetworkFailureCause(new ENetworkFailure(152, 
										SessionConfig.CONNECT_LOW_LEVEL_ERR + ": " + m_errcode+ "/" 
											+ m_errinfo));
					  		}
						}
					  }

					// Thread names are set only after the handshake has succeeded.
					sender.setThreadName();
					listener.setThreadName();
					if (m_brokerConnectParms != null)
					{
						// A broker value of -999 keeps the client's value. Negative results clamp
						// to 0, and only a positive result starts the sender's monitor. For
						// example, client -999 and broker -999 gives 0, so no monitor runs; client
						// -999 and broker 30 gives 30. The result is stored back in the field, so
						// the next connect passes the clamped value into ClientConnectParms.
						int brokerVal = m_brokerConnectParms.getClientFCMonitorInterval();
						m_monitorIntervalSecs = (brokerVal == -999)
										? m_monitorIntervalSecs
										: brokerVal;

						m_monitorIntervalSecs = (m_monitorIntervalSecs < 0) ? 0 : m_monitorIntervalSecs;										

						if (m_monitorIntervalSecs > 0)
							sender.setMonitorInterval(m_monitorIntervalSecs);
					}
				} catch (UnknownHostException e) {
					if (DEBUG || SessionConfig.DEBUG)
						SessionConfig.logMessage(e.toString(), e, SessionConfig.getLevelWarning());
					// Unknown hosts found while opening the socket follow the same disable rule as
					// those found in parseHost.
					if (m_disableConnectException) {
						return false;
					} else {
						throw new EUnknownBrokerHost(e.toString() + ": " + m_hostArg);
					}
				} catch (ESocketConnectTimeout e){
					if (m_disableConnectException) {
						return false;
					} else {
						throw e;
					}
				} catch (IOException e) {
					if (e instanceof EConnectionLimitExceeded && m_disableConnectException) {
						return false;
					}
					// Library exceptions that are IOExceptions are rethrown unchanged. Any other
					// IOException becomes ENetworkFailure 104 with the host appended and the
					// original kept as its cause.
					if (e instanceof EGeneralException)
						throw (EGeneralException) e;
					
					if (e instanceof SocketException && m_disableConnectException)
						return false;

					if (DEBUG || SessionConfig.DEBUG)
						SessionConfig.logMessage(e.toString()+":"+m_hostArg, SessionConfig.getLevelInfo());
					ENetworkFailure enf = new ENetworkFailure(104, e + ": " + m_hostArg);
					enf.initCause(e);  // to preserve the root cause
					throw enf;
				} catch (NumberFormatException e) {
					if (DEBUG || SessionConfig.DEBUG)
						SessionConfig.logMessage(e.toString()+":"+m_hostArg, SessionConfig.getLevelWarning());
					throw new EUnknownBrokerHost(SessionConfig.BAD_HOST_FORMAT + ": " + m_hostArg);
				}finally{ //clear the connect in progress
					// cc is null only when the failure happened before the context was built, for
					// example in openSocket, and then there is nothing to clear.
					if(cc != null)
						cc.clearConnectInProgress();
				}

				//set the flush-on-write to "true" for tunneled socket connections (http, https)
				if(("http".equals(socketType) && !SessionConfig.USE_EVS_HTTP)
					||  "https".equals(socketType))
					getClientSender().setFlushOnWrite(true);

				// Ping settings stored earlier by setSyncPingInterval or setAsyncPingInterval are
				// applied here, because the sender created by this connect did not exist when they
				// were set.
				if (pingEnabled()) {
					if (isPingAsync())
						getClientSender().setAsyncPingInterval(getPingInterval());
					else 
						getClientSender().setSyncPingInterval(getPingInterval());
				}   
			}
			debug(this + " end of connect");
			// Reached only with m_state CONNECTED; every other outcome either returned false or
			// threw above.
			return true;  //socket was opened
		}

	private ENetworkFailure initNetworkFailureCause(ENetworkFailure enf) {
		if(m_error != null)
			enf.initCause(m_error);
		return enf;
	}

	/**
	 * Runs after a successful top-level connect, in this order: LG publish, delivery start (only
	 * when the flag is set and this is not a recovery), then the routing node name. The name is
	 * fetched again unless it is already known on an enterprise-edition broker.
	 */
	public void performPostConnectOperations(boolean recovery) throws EGeneralException {
		if (m_isLGInstrumented) {
			publishLGSetting(m_isLGInstrumented, m_downStreamLGNodeType, true);
		}

		//begin delivery as requested, but not on recovery
 		if (m_deliveryStarted && !recovery)
 	 		startDelivery();

		//we may already have the routing node name on failover reconnect
		if (!"".equals(m_hostArg) && (m_routingNodeName == null || !isEnterpriseEdition()))
			requestRoutingNodeName();
	}

	/*
	 * Requests the routing node name from the broker.
	 */
	public void requestRoutingNodeName() throws EGeneralException {
		// Sends getRoutingNodeName on the default session and waits for the reply.
		// m_connectTimeout 0 becomes -1, the same value getSubscriptions passes as its timeout.
		Message req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + 
				".getRoutingNodeName");
		int	timeout = m_connectTimeout > 0?m_connectTimeout:-1;
		
		Message rep = null;
		String errmsg;

		try {
			rep = m_defaultSession.requestAdmin(req, timeout, this);
			errmsg = null;
		} catch (ETimeout e) {
			// A timeout is reported as a connect timeout after close() and a listener interrupt,
			// so the caller sees the connect fail even though the socket handshake succeeded.
			close();
			getListener().interrupt();
			throw new ETimeout(prAccessor.getString("CONNECT_TIMEOUT"), e);
		} 

		try {
			// Reply layout is a boolean, then either the routing node name or an error text, both
			// in UTF. A false flag leaves m_routingNodeName unchanged.
			boolean success = rep.readBoolean();
			if (success){
				m_routingNodeName = rep.readUTF();
			} else {
				errmsg = rep.readUTF();
			}
		} catch (IOException e) {
			throw new ENetworkFailure(2154, errmsg, e);
		}
	}

	/**
	 * The client flow control monitor interval in seconds.
	 * A value of zero or less means that the monitor is disabled. 
	*/
	private int m_monitorIntervalSecs = -999; 
	/**
	 * The value is read into ClientConnectParms at connect time and merged with the broker's value
	 * after the handshake.
	 */
	public synchronized void setMonitorInterval(int secs) 
		{m_monitorIntervalSecs = secs;}
	public synchronized int getMonitorInterval(){return m_monitorIntervalSecs;}

	/**
	 * Parses the broker URL and resolves the host; returns the socket type.
	 */
	private String parseHost(String hostName, boolean disableConnectException)
			throws EUnknownBrokerHost
	{
		BrokerURL	brokerURL;
		try {
			brokerURL = new BrokerURL( hostName );
		} catch ( MalformedURLException e ){
		  	// A malformed URL throws EUnknownBrokerHost even when exceptions are disabled; only
		  	// resolution failures follow the disable flag.
		  	throw new EUnknownBrokerHost(e);
		}

		String socketType = brokerURL.getBrokerProtocol();
		m_host = brokerURL.getBrokerHostName();
		m_resolvedHost = m_host;
		m_portNum = brokerURL.getBrokerPort();

		try {

			boolean need_to_resolve_host = true;

			// Only http and https can skip resolution. If HTTP_MAP_HOST_TO_IP holds any value
			// other than "true" (case ignored), m_resolvedHost stays equal to the URL host.
			if("http".equalsIgnoreCase(socketType)
				|| "https".equalsIgnoreCase(socketType)) {

				final String host_map_key = "HTTP_MAP_HOST_TO_IP";

				String host_map_value = null;
				
				// the setting is read from the connection properties when present
				if(m_props == null) {
					// Without connection properties the system property is used. A
					// SecurityException leaves the value null, which keeps resolution on.
					try {
						host_map_value =System.getProperty(host_map_key);
					} catch(SecurityException e) {}
				} else if(m_props instanceof Hashtable) {
					host_map_value = (String)((Hashtable)m_props).get(host_map_key);
				} else if (m_props instanceof Applet) {
					host_map_value = ((Applet)m_props).getParameter(host_map_key);
				} 

				if(host_map_value != null && (new Boolean(host_map_value)).booleanValue() == false)
							need_to_resolve_host = false;

			} // HTTP and HTTPS

			if (need_to_resolve_host)
				resolveHostName(socketType);

		} catch( UnknownHostException e ) {
			if (SessionConfig.DEBUG) {
				SessionConfig.logMessage(e.toString(), e, SessionConfig.getLevelWarning());
			}
			// With exceptions disabled the caller receives null instead of an exception, and
			// connectWithRecoveryOpt then returns false.
			if (disableConnectException){
				
				return null;
			}
			EUnknownBrokerHost	ex;
			ex = new EUnknownBrokerHost(e.toString() + " (broker url: " + hostName + ")");
			ex.initCause(e);
			throw ex;
		}

		return socketType;
	}


	/**
	 * Stores the delivery choice before connecting; false leaves delivery stopped after the
	 * connect until startDelivery is called.
	 */
	public boolean connect(String brokerHostNamePort, boolean deliveryStarted)
			throws EAlreadyConnected,
				EUnusableConnection,
				EParameterIsNull,
				ECredentialInUse,
				EUnknownBrokerHost,
				EUserAlreadyConnected,
				EBrokerVersionMismatch,
				EInauthenticClient,
				EInauthenticBroker,
				EAnonymousConnectionDisallowed,
			EConnectionLimitExceeded,
			ENetworkFailure,
			EPasswordExpired,
			ESecurityPolicyViolation,
			ESecurityGeneralException
						   ,EBrokerRedirected,
						   EGeneralException
	{
		m_deliveryStarted = deliveryStarted;
		return connect(brokerHostNamePort);
	}

	/**
	 * connect - variant connecting to one of a list of brokers.
	 * @param brokerHostNamePorts - array of broker urls
	 * @param enableLoadBalancing - whether load balancing is enabled
	 * @param enableRandomize -  if true, the first broker is chosen at random
	 * @param weightedRandomValues - weighting of random values
	 * @param userData - user provided data for client tracking 
	 * @param pConfig - http proxy configurations
	 */
	public void connect(String[] brokerHostNamePorts, boolean enableLoadBalancing, boolean enableRandomize, int[] weightedRandomValues, ClientData userData, IHttpProxyConfig pConfig)
					throws EAlreadyConnected,
						EUnusableConnection,
						EParameterIsNull,
						ECredentialInUse,
						EUnknownBrokerHost,
						EUserAlreadyConnected,
						EBrokerVersionMismatch,
						EInauthenticClient,
						EInauthenticBroker,
						EAnonymousConnectionDisallowed,
						EConnectionLimitExceeded,
						ENetworkFailure,
						EPasswordExpired,
						ESecurityPolicyViolation,
						ESecurityGeneralException,
						EBrokerRedirected,
						EGeneralException,
						ESocketConnectTimeout


	{
		if(DEBUG)
		{
			String bl = "";
			if(brokerHostNamePorts!=null)
			{
				for(int i =0; i< brokerHostNamePorts.length; i++)
					bl  += brokerHostNamePorts[i] + ",";
			} else bl = "null";
			String fac = "";
			if(weightedRandomValues!=null)
			{
				for(int i =0; i< weightedRandomValues.length; i++)
					bl  += weightedRandomValues[i] + ";";
			}

			debug("connect: broker list = " + bl + ";LB = " + enableLoadBalancing + ";Rnd = " + enableRandomize + (weightedRandomValues != null? ";Factors = " + fac:"") + (userData != null? ";CDdata = " + userData:""));
		}
		m_enableLoadBalancing = enableLoadBalancing;
		//This ensures that recovery does not restart delivery except after ALL reconnects succeeded
		m_deliveryStarted = false;
		m_clientData = userData;
		m_clientConnectParms = new ClientConnectParms(m_txBufferSize,     m_failoverReconnectTimeout, -1,  -1, m_monitorIntervalSecs);
		// A config with a null or blank host is ignored, and any proxy config set earlier stays in
		// place.
		if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0) {
			m_httpProxyConfig = pConfig;
		}
		
		int numHosts = brokerHostNamePorts.length;
		int startHost = 0;
		// With a single URL, or with randomizing off, the reconnector starts at index 0.
		if (numHosts > 1 && enableRandomize)
			startHost = computeWeightedRandom(weightedRandomValues,numHosts);
		//must be notified before connecting to go through connect list correctly on initial connect
		m_reconnector.notifyInitialChoices(brokerHostNamePorts, startHost);

		// Unlike connect(String), nothing is returned; a false result from the reconnector only
		// skips the post-connect work.
		if (m_reconnector.connect(false))
			performPostConnectOperations(false);

	}

	/**
	 * Chooses a start index from the clock, using the current time in tenths of a second modulo
	 * the total weight. Without weights, t=12345 ms and 3 hosts give 123 % 3 = 0. With weights,
	 * missing entries count as 1 and extra entries beyond len are ignored. Weights {2,1,1} at
	 * t=12345 ms give tot 4 and totRandom 123 % 4 + 1 = 4; the running sums 2, 3, 4 first reach 4
	 * at index 2.
	 */
	private int computeWeightedRandom(int[] factorList, int len) 
	{
		if (factorList==null)
		{			
			long t = System.currentTimeMillis();
			int random = (int)((t/100) % (long)len);
			if (DEBUG)
				debug("connect: non-weighted random t=" + t + " [0" + (len-1) + "] = " + random);
			return random;				
		} 
		
		int [] factors = new int[len];
		int i;
		for (i = 0; i<len;i++)
			factors[i]= 1;
			
		int numFactors = factorList.length;
		if (numFactors > len)
			numFactors = len;
			
		for (i=0; i < numFactors;i++)
			factors[i]=factorList[i];


		//get a weighted random value
		int tot = 0;
		for (i = 0; i<len;i++)
			tot = tot+ factors[i];

		long t = System.currentTimeMillis();
		int totRandom = (int)((t/100) % (long)tot) + 1;

		if (DEBUG)
			debug("connect: weighted random: totRandom = " + totRandom + " [1 - " + tot + "]");
		tot = 0;
		// While all weights are positive the final running sum equals tot, which is at least
		// totRandom, so the loop always breaks at an index below len.
		for (i = 0; i<len;i++) {
			tot = tot + factors[i];
		 	if (tot>=totRandom)
		 		break;
		}
		int random = i;

		if (DEBUG)
			debug("connect: weighted random = " + random);
		return random;
	}
	/**
	* Connects this connection as a child channel of the connection 'con'.
	*/
	public void connect(Connection con)
		throws EAlreadyConnected, 
			EAnonymousConnectionDisallowed,
			EConnectionLimitExceeded,
			EGeneralException,
			ENetworkFailure,
			ENoSubscribersFound,
			ESecurityPolicyViolation,
			EUserAlreadyConnected
	{
		// A child channel records delivery as started only for $QR$ appids whose parent has
		// delivery on. connectWithRecoveryOpt starts delivery only for non-$QR$ appids, so this
		// path records the flag but sends no startDelivery.
		m_deliveryStarted = (m_appid.indexOf("$QR$") >= 0) && con.getDeliveryStarted();
		connectWithRecoveryOpt(con, false);
	}

	/**
	 * Attaches this connection as a channel on con's socket. It inherits the principal,
	 * fault-tolerance flags, broker parameters, tx size and proxy config, takes a brethren slot,
	 * then publishes a tunnelingChannel request through con and waits on a TunnelRequest. The loop
	 * retries on an appid collision that makeConnectionAppid can resolve, or on a socket id
	 * mismatch after the parent's socket changed. Success runs configQOP, which ends in
	 * connectSuccess.
	 */
	public void connectWithRecoveryOpt(Connection con, boolean recovery)
		throws EAlreadyConnected, 
			EAnonymousConnectionDisallowed,
			EConnectionLimitExceeded,
			ESessionLimitExceeded,
			EGeneralException,
			ENetworkFailure,
			ENoSubscribersFound,
			ESecurityPolicyViolation,
			EUserAlreadyConnected
	{
		m_conZero = con;

		m_principal = con.m_principal;
		m_enableFaultTolerance = con.m_enableFaultTolerance;
		m_NPReplUpgrade = con.m_NPReplUpgrade;
		m_brokerConnectParms = con.m_brokerConnectParms;
		m_txBufferSize = con.m_txBufferSize;

		m_httpProxyConfig = con.m_httpProxyConfig;
		
		if (!recovery) {
			synchronized (con.m_brethren) {
				// The size of the shared brethren table is checked under its lock against
				// MAX_CHANNELS before a slot is taken.
				if (con.m_brethren.size() >= MAX_CHANNELS)
					throw new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION);
			}
			//Make sure a connection is not in progress or already connected
			waitForAnotherConnectComplete();
		}

		if (m_principal instanceof Anonymous)
			throw new EAnonymousConnectionDisallowed();


		// The state becomes CONNECTING before the request goes out. needsConnectionSynchronization
		// treats CONNECTING together with an ENQUEUED pending request as needing failover sync.
		m_state = CONNECTING;

		initConnectionInfo(recovery);

		// The child shares the parent's brethren table and drop handler. On recovery
		// assignChannelAddresses is skipped, so the existing channel number and appid are kept.
		m_brethren = con.m_brethren;

		m_dropHandler = con.m_dropHandler;
		
		m_routingNodeName = con.getRoutingNodeName();

		// Appid before any counter suffix. Collision retries rebuild from it, so suffixes do not
		// pile up across retries.
		String baseAppid = m_appid;
		if (!recovery)
			assignChannelAddresses(con);

		ClientSecurityContext csc = null;
		synchronized(this) {
			// socket id of the parent connection presented to the broker
			long presentedSocketId = 0;
			// Each pass is one full request round trip. continue retries, break ends on success,
			// and every other outcome throws below.
			while (true)
			{
				try
				{
					TunnelRequest request = null;
					boolean success = false;
					int errcode = 0;
					String errmsg = null;

					// Send request to broker to add this channel and steer back the response.
					try 
					{
						// The parent's socket id is read again on each attempt;
						// ERR_SOCKET_ID_MISMATCH triggers a retry only if the id has changed since
						// it was sent.
						presentedSocketId = con.getSocketId();
						Message req = new Message(SessionConfig.getAdminPrefix(con.getEffectiveUid(),
							con.getApplicationId()) + ".tunnelingChannel");
						// Request body order: parent socket id (long), parent uid, this appid,
						// this channel (int), parent id (long), flags (short, 4 on recovery, OR-ed
						// with m_returnDbLimitExceptions), then ack mode (short).
						req.writeLong(presentedSocketId);
						req.writeUTF(con.getEffectiveUid());
						req.writeUTF(getApplicationId());
						req.writeInt(getChannel());
						req.writeLong(m_parentID);
						short flags = 0;
						if (recovery)
							flags |= 4;
						flags |= m_returnDbLimitExceptions;
						req.writeShort(flags);
						req.writeShort(m_ackMode);
							
						Label l = new Label(); l.setPriority((byte)10); l.setRouteLimit(1);
						Envelope requestEnv = new Envelope(req, l);

						request = new TunnelRequest(requestEnv, con);
						// The tracking number comes from con's job table and the reply subject is
						// con's directed address, so the reply is matched on the parent.
						int replyTracking = con.addRequest(request);
						requestEnv.setRequest(replyTracking, con.getClientAddrSubject());
						// Published as pending before the request is sent, so
						// internallyConnectTunnel and needsConnectionSynchronization can find it
						// while the reply is outstanding.
						this.setPendingTunnelRequest(request);
						con.m_defaultSession.publishInternal(requestEnv, -1, false, true, request);

						// Both completion paths of TunnelRequest synchronize on the request; one
						// fills a reply envelope and the other fills ConnectionSyncData.
						synchronized(request) { // fall into wait if reply not yet arrived
							
							request.join();
							ConnectionSyncData csd = request.getConnectionSyncData();
							Message rep = null;
							
							// A null ConnectionSyncData means the normal reply arrived. Otherwise
							// completeInternally ran during failover sync, and only the synced
							// state decides success.
							if (csd == null)
							{
								rep = request.getReply().getMessage();
							} 
							if (csd != null) { //connected through failover sync
								success = csd.getState() ==  CONNECTED;
								if (success) {
									csc =  csd.getClientSecurityContext();
								} else {
									errcode = IErrorCodes.ERR_UNABLE_TO_CONNECT;
									errmsg = "Unable to connect during failover sync";
								}
							} else {
								// Reply layout is a success flag, then either the security context
								// or an int error code and a UTF message. For the
								// already-connected codes a version byte follows, and when the
								// version is 1 a collision flag follows it.
								success = rep.readBoolean();
								if (success) {
									csc =  ClientSecurityContext.getClientSecurityContext(rep, (short) -1);
								} else { 
									errcode = rep.readInt();
									try 
									{
										errmsg = rep.readUTF();
										byte version;
										boolean collision;
										if (errcode == IErrorCodes.ERR_ALREADY_CONNECTED || errcode == IErrorCodes.ERR_ALREADY_CONNECTED_PENDING_RECONNECT) { // user already connected
											// Collision retries happen only on a first connect.
											// makeConnectionAppid returns false for appids without
											// one of its listed forms, and in that case the error
											// is thrown below.
											if (!recovery) {
												version = rep.readByte();
												if (version == 1) { // I can recognize the format
													collision = rep.readBoolean();
													if (collision) { // And there is a collision on appid
														boolean result = this.makeConnectionAppid(con, baseAppid);
														if (result == true)
															continue; // retry with the new appid
													}
												}
											}
										}
									} catch (IOException ioe) {
										// A reply cut short keeps any message already read, or
										// falls back to a default text when none was read.
										if (errmsg == null)
											errmsg = "Unable to create connection tunneling channel";
									}
									if (errcode == IErrorCodes.ERR_SOCKET_ID_MISMATCH) {									
										// the parent socket changed while the request was pending; retry
	                               if (getSocketId() != presentedSocketId) {
										  		continue;
											}
									}
								}
							}
							// configQOP sets up key exchange when needed and then calls
							// connectSuccess, which sets CONNECTED and notifies waiters.
							if (success) {
								configQOP(csc);
								break;
							}
							
							// Failure path: free the brethren slot, go UNCONNECTED and wake
							// threads waiting on this monitor before the error is thrown after the
							// try.
							cleanupConnectionAndNotify();
						}
					} catch (ENoSubscribersFound e) {
						// No receiver for the admin request; it is reported as ENetworkFailure 176
						// after the same cleanup.
						cleanupConnectionAndNotify();
						throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
					} catch (IOException e){
						cleanupConnectionAndNotify();
						throw new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION, e);
					}

					if (!success) {
						switch (errcode) {
			
						case IErrorCodes.ERR_ALREADY_CONNECTED :
							throw new EUserAlreadyConnected(errmsg);
			  
						case IErrorCodes.ERR_MAX_CONNECT_EXCEEDED :
							//connection limit exceeded
							throw new EConnectionLimitExceeded(SessionConfig.CONNECT_MAX_EXCEEDED);
			     
						case IErrorCodes.ERR_IB_CONNECT_REFUSED : //login attempt is not allowed
							throw new EConnectFailure(179, SessionConfig.IB_CONNECT_REFUSED);
			     
						case IErrorCodes.ERR_UNABLE_TO_CONNECT :
							throw new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION + ": " + errmsg);
					
						case IErrorCodes.ERR_IP_ADDRESS_LIMIT_EXCEEDED :
							throw new EConnectionLimitExceeded(SessionConfig.IP_ADDRESS_MAX_EXCEEDED);

						case IErrorCodes.ERR_ALREADY_CONNECTED_PENDING_RECONNECT :
							throw new EUserAlreadyConnectedPendingReconnect(errmsg);

						case IErrorCodes.ERR_MAX_SESSION_LIMIT_EXCEEDED :
							throw new ESessionLimitExceeded(errmsg);

						default :
							throw new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION + ": " + errmsg);
						}
					}
				} finally {
					// Cleared on every exit from the pass, including continue and throw, so a
					// later failover sync never finds a finished request.
					this.setPendingTunnelRequest(null);
				}
			}
		}
		// Bound after the loop with the final appid, which may carry a collision suffix.
		m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(),
					m_appid,
					"*",
					"#",
					"*"));

		if (m_deliveryStarted && !recovery && 
			m_appid.indexOf("$QR$")== -1)
			startDelivery();
		debug(this + "(child of " + con + ") end of subchannel - connect");
	}


	/**
	 * Callers hold this monitor, which notifyAll requires; all three call sites are inside
	 * synchronized(this) in connectWithRecoveryOpt.
	 */
	private void cleanupConnectionAndNotify() {
      cleanupConnectingBrethren();
		m_state = UNCONNECTED;
		notifyStateChange();
		this.notifyAll();  // callers are waiting for a connect.
	}
	/**
	 * Skipped on recovery, so the existing ConnectionInfo, on which threads may be waiting as the
	 * recovery mutex, stays in place.
	 */
	private void initConnectionInfo(boolean recovery) {
		if (!recovery)
			m_recoveryMutex = m_connectionInfo = 
				new ConnectionInfo(this);
	}

    /**
     * Sets the parent id that goes into the tunnelingChannel request, then connects as a child.
     */
    public void connect(Connection con, long parentID)
            throws EAlreadyConnected,
                EUnusableConnection,
                EParameterIsNull,
                ECredentialInUse,
                EUnknownBrokerHost,
                EUserAlreadyConnected,
                EBrokerVersionMismatch,
                EInauthenticClient,
                EInauthenticBroker,
                EAnonymousConnectionDisallowed,
			EConnectionLimitExceeded,
            ENetworkFailure,
            EPasswordExpired,
            ESecurityPolicyViolation,
            ESecurityGeneralException,
								 EGeneralException
    {
		m_parentID  = parentID;
		this.connect(con);
    }

	/**
	 * Set by setConnectionDropped and cleared by connectSuccess. disconnectInternal uses it to
	 * choose status -5 instead of -17 when it rejects undelivered messages.
	 */
	private boolean m_connDropped = false;

	public synchronized void setConnectionDropped() {
		m_connDropped = true;
	}

	public synchronized boolean getConnectionDropped() {
		return m_connDropped;
	}

  /**
   * Waits while another thread is CONNECTING, then refuses if the outcome was CONNECTED or
   * UNUSABLE; UNCONNECTED and DISCONNECTING let the connect go ahead. An interrupt becomes
   * EInterrupted.
   */
  private void waitForAnotherConnectComplete() 
		throws EAlreadyConnected, EInterrupted, EUnusableConnection {
		try {
			synchronized(this) {
				waitConnecting();
			}
		} catch (InterruptedException e) {
			throw new EInterrupted();
		}

		if (m_state == CONNECTED) throw new EAlreadyConnected();
		if (m_state == UNUSABLE) throw new EUnusableConnection();
	}

	/**
	 * The caller must hold this monitor. Wakeups come from notifyAll in connectSuccess,
	 * connectFailure, disconnectReply and cleanupConnectionAndNotify.
	 */
	private void waitConnecting() throws InterruptedException {
		while (m_state == CONNECTING)
			wait();
	}
	
	/**
	 * Takes a slot in the parent's table under its lock. A "$SESSION$" appid that does not end in
	 * "$" keeps a positive channel it already has, so channel 5 stays 5 while 0 takes the first
	 * empty slot; every other appid takes the first empty slot.
	 */
	protected void assignChannelAddresses(Connection parent)
	{
		m_brethren = parent.m_brethren;
		
		synchronized(m_brethren) {
			if (m_appid.indexOf("$SESSION$") >= 0 && !m_appid.endsWith("$"))
				{
					if (m_channel <= 0)
						m_channel = m_brethren.getFirstEmpty();
				}
			else {
				m_channel = m_brethren.getFirstEmpty();
			}
			m_brethren.setElementAt(this, m_channel);
		}

	  makeConnectionAppid(parent,m_appid);
	}
		
	/**
	 * For the listed appid forms, builds the parent appid (with a trailing $CONNECTION$ removed)
	 * plus baseAppid plus a VM-wide counter. For example, parent "app$CONNECTION$", base "$QR$"
	 * and counter 7 give "app$QR$7". Other appids are left unchanged and false is returned.
	 */
	private boolean makeConnectionAppid(Connection parent, String baseAppid) {
		String connAppid=parent.m_appid;
		boolean result = false;
		
		if (connAppid.endsWith("$CONNECTION$"))
			connAppid=connAppid.substring(0,connAppid.lastIndexOf("$CONNECTION$"));

		//Assign a pseudo unique id to appid so that the queue is not orphaned.
		if (baseAppid.equals("$QR$")             || 
			baseAppid.equals("$CC$$QR$")         || 
			(baseAppid.startsWith("$SESSION$") && baseAppid.endsWith("$")) || 
			baseAppid.equals("$QB$")             || 
			baseAppid.startsWith("$CC$")         || 
			baseAppid.equals("$NONDURABLE$"))
		{
			m_appid = connAppid + baseAppid + getNextCounter();
			result = true;
		}	
		return result;
	}


	/**
	 * Frees this channel's slot. Only when that leaves the table empty (size 1 before, 0 after)
	 * are the listener, sender and socket torn down.
	 */
	private void cleanupConnectingBrethren() {
		//cleanup brethren
		synchronized(m_brethren) {
			int before = m_brethren.size();
			m_brethren.setElementAt( null, m_channel );
			int after = m_brethren.size();
			boolean lastManOut = before == 1 && after == 0;
			if (lastManOut)
				removeConnectionResources();
		}
	}


	/** Returns the security context of this connection, or null if
	  * the connection has not been established.
	  */
	public final ClientSecurityContext getSecurityContext () {
		return m_csc;
	}

	public final boolean isAuthenticated(){
		return m_csc != null;
	}

	/**
	 * called when the Listener gets a flow control mgram from the broker.
	 *
	 */
	public void flowControlMgramReceived(IMgram m)
	{
		if (SessionConfig.FLOW_DEBUG)
			System.out.println("Client " +m_csc.getUid() + "/" + m_csc.getAppid() + " got flow control mgram, prio " + m.getRawBody()[0]);

		// The minimum priority is applied on the shared sender for the mgram's own channel, not
		// necessarily this connection's channel.
		this.getSender().setMinSendPriority(m.getFlowControlHandle().getMinPriority(), m.getChannel());
	}

	public void disconnect(boolean forceUnsubscribeAll)
			throws ENotConnected,
				ENetworkFailure,
				ESecurityPolicyViolation,
				EGeneralException
	{

		try
		{
			// Called with no reply timeout (-1). The finally then runs cleanUp(), which leaves the
			// connection UNUSABLE even when the disconnect threw.
			disconnectInternal(forceUnsubscribeAll, -1);
		} finally {
			cleanUp();
		}
	}



	/**
	 * A null argument changes nothing and returns the current handler. The replaced handler stays
	 * registered, and since it is no longer the default, removeMessageHandler can remove it.
	 */
	public final synchronized MessageHandler setDefaultMessageHandler(MessageHandler defMsgHandler)
			throws EUnusableConnection, EGeneralException
	{

		if (unusable() )
			throw new EUnusableConnection();

		MessageHandler oldHandler = m_defMsgHandler;
	// add the new default handler to the existing collection
	//
		if (defMsgHandler != null) {
			m_defMsgHandler = defMsgHandler;
			m_msgSorter.defaultHandler(defMsgHandler);
			addMessageHandler(defMsgHandler);
		}
		return oldHandler;
	}



	public final MessageHandler getDefaultMessageHandler()
		throws EUnusableConnection
	{
		if (unusable() )
			throw new EUnusableConnection();
		return m_defMsgHandler;
	}


	public void setFlowControlDisabled(boolean disabled)
	{
		m_disableFlowControl = disabled;
	}

	public boolean isFlowControlDisabled()
	{
		return m_disableFlowControl;
	}

	public String getApplicationId()
		{ return m_appid; }

	public Principal getPrincipal()
		{ return m_principal; }


	public Session getDefaultSession()
		{ return m_defaultSession; }

	/**
	*  Returns the internal session, which is used for broker generated events.
	*/
	public Session getInternalSession()
	{
		if (m_internalSession.isInWorkScope())
			throw new EAssertFailure("getInternalSession called " +
				"while inWorkScope() is true");
		return m_internalSession;
	}


	/**
	 * Duplicates are ignored, so assignConnection runs once per handler; the membership test and
	 * the add both happen under the m_handlers lock.
	 */
	public final synchronized void addMessageHandler( MessageHandler mh )
		throws EParameterIsNull, EUnusableConnection, EGeneralException
	{
		if (m_state == UNUSABLE)
			throw new EUnusableConnection();

		if (mh == null)
			throw new EParameterIsNull("MessageHandler");

		synchronized (m_handlers) {
			if (m_handlers.contains(mh) == false) {
				m_handlers.addElement(mh);
				mh.assignConnection(this);
			}
		}
	}


	public synchronized void removeMessageHandler( MessageHandler mh )
		throws EUnusableConnection, EDefaultHandlerNotSet, EGeneralException
	{
		if (m_state == UNUSABLE)
			throw new EUnusableConnection();

		// The current default cannot be removed; install a different default with
		// setDefaultMessageHandler first.
		if (mh == m_defMsgHandler)
			throw new EDefaultHandlerNotSet();

		synchronized (m_handlers) {
			if (m_handlers.removeElement(mh))
				mh.deassignConnection();
		}
	}	// removeMessageHandler()



	/**
	 * Returns an array of all visible MessageHandlers currently registered with the Connection.
	 * @return array of MessageHandler that are registered with this Connection
	 */
	public synchronized MessageHandler[] getMessageHandlers( )
		throws EUnusableConnection, EGeneralException
	{
		if (m_state == UNUSABLE)
			throw new EUnusableConnection();
		
		MessageHandler[] handlers;
		synchronized (m_handlers) {
			// number of visible handlers
			int origSize = m_handlers.size();
			int numHandlers = origSize;
	
			// Two passes over the locked vector: the first counts the visible handlers, the second
			// copies them in registration order, so the array is sized exactly.
			for (int i=0; i<origSize; ++i)
			if (!((MessageHandler)m_handlers.elementAt(i)).isVisible())
			--numHandlers;

			handlers = new MessageHandler[numHandlers];
			for (int i=0, j=0; i<origSize; ++i) {
				MessageHandler mh = (MessageHandler) m_handlers.elementAt(i);
				if (mh.isVisible())
					handlers[j++] = (MessageHandler) m_handlers.elementAt(i);
				}
		} // synchronized
		return handlers;
	} // getMessageHandlers

	public void cleanUp(){
		cleanUp(UNUSABLE);
	}

	/**
	 * When still connected, a disconnect is sent with a 30-second reply wait and its errors are
	 * ignored. With UNUSABLE as the target every handler is also detached. An already UNUSABLE
	 * connection returns at once, which stops repeated cleanups.
	 */
	public void cleanUp(int nextState)
	{
		if (m_state == UNUSABLE) { //we can get to an infinite loop trying to disconnect
			return; // if there was an error disconnecting.
		}

		if (isConnected()) {
			try {
				// wait up to 30 seconds for the disconnect reply
				disconnectInternal(false, 30);
			}
			catch (EGeneralException e){}
		}

		if (nextState == UNUSABLE) {
			synchronized(m_handlers) {
				int numHandlers = m_handlers.size();
				for (int i = 0; i < numHandlers; i++)
					((MessageHandler)m_handlers.elementAt(i)).deassignConnection();
			}
		}

		m_state = nextState;
		notifyStateChange();
	}


	public Subscription[] getBrokerSubscriptions() throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
	{
		// Uses subject "#" without selector or subscription name details.
		return getSubscriptions(new Subject("#") , false);	
	}
	/**
	 * Requests from the broker a list of all subscriptions matching the indicated subject.
	 * @param subject The subject to match.
	 * @param fullInfo Whether selector and subscription name are requested as well.
	 * @return array of subscription.
	*/
	public Subscription[] getSubscriptions(ISubject subject,boolean fullInfo)
		throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
	{
		Subscription[]	result;

		synchronized( m_subscriptionMutex )
		{
			// Only UNCONNECTED is refused; the other states send the request.
			if (m_state == UNCONNECTED)
				throw new ENotConnected();
	
			try {
				Message req = null;
				if (fullInfo)
					req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), 
		 									getApplicationId())+".getSubscriptionsInfo");

				else 
					req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), 
		 									getApplicationId())+".getSubscriptions");
	
				try {
	  				// The request body is just the subject string.
	  				req.writeUTF(subject.getSubjectString());
				}
				catch (IOException e) {
					throw new EInvalidSubjectSyntax(subject + ", " + e, e);
				}

				Message rep = m_defaultSession.requestAdmin(req, -1, this);

				// Reply: a count (-1 for a subject the broker rejects), then for each entry the
				// subject, a serialized Label, the optional selector, at-broker flag and name when
				// fullInfo is set, a strict-order flag and a flow-to-disk int. Every field is read
				// even for skipped $ISYS entries, so the stream stays aligned.
				int count = rep.readInt();
				if (count == -1)
					throw new EInvalidSubjectSyntax(subject.getSubjectString());

				Vector	subscriptions = new Vector(count);

				while (count > 0) {
					String subj  = rep.readUTF();

					Label lbl  = Label.unserialize(rep);

					String selector = null;
					boolean isSelectorAtBroker = false;
					String subName = null;
					boolean enforceStrictMessageOrder = false;
					int flowToDisk = 0;
					if (fullInfo) {
						if(rep.readBoolean())
							selector = rep.readUTF();
						isSelectorAtBroker = rep.readBoolean();
						if(rep.readBoolean())
							subName = rep.readUTF();
					}
					enforceStrictMessageOrder = rep.readBoolean();
			 		flowToDisk = rep.readInt();

					// $ISYS subscriptions are internal and are not reported
					if (!subj.startsWith("$ISYS")) {
						// addSubscription reuses the local record for a known subject and raises
						// its count, so results share Subscription objects with the local table.
						Subscription s = addSubscription(new Subject(subj,true));
						s.setStatus(Subscription.SUBSCRIBED);
						s.setDeliveryLabelInternal(lbl);
						if (fullInfo) {
							s.setMessageSelector(selector);
							s.setSelectorAtBroker(isSelectorAtBroker);
							s.setSubscriptionName(subName);
						}
						s.setDurableStrictMessageOrder(enforceStrictMessageOrder);
				  		s.setFlowToDisk(flowToDisk);
						subscriptions.addElement(s);
					}
					count--;
				}
				result = new Subscription[subscriptions.size()];
				subscriptions.copyInto(result);
			} catch (ENoSubscribersFound e) {
				throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
			} catch (EGeneralException e) {
				// Rethrown unchanged, so library exceptions that are also IOExceptions are not
				// wrapped again by the branch below.
				throw e;
			} catch (IOException e) {
				throw new ENetworkFailure(177, SessionConfig.SUB_REQ_ERROR + ": " + e, e);
			}
		}
		return result;
	}



	/**
	 * Collects and returns all solicitations that are open on this Client.
	 */
	synchronized public Solicitation[] getSolicitations( )
			throws ENetworkFailure, ESecurityPolicyViolation,
				   EGeneralException
	{
		if (m_state == UNUSABLE)
			throw new EUnusableConnection();
		if (!connected())
			throw new ENotConnected();

		Solicitation[]	ret;

		// Counting and filling happen under one m_jobs lock, so the array size matches the number
		// of solicitations copied.
		synchronized(m_jobs) {
			// in first pass count solicitations
			int count = 0;
			Enumeration	enu = m_jobs.elements();
			while (enu.hasMoreElements())
				if (enu.nextElement() instanceof Solicitation) ++count;

			// create return array, and fill it
			ret = new Solicitation[count];
			int i = 0;
			enu = m_jobs.elements();
			while (enu.hasMoreElements()) {
				Object o;
				if ((o=enu.nextElement()) instanceof Solicitation)
					ret[i++] = (Solicitation) o;
			}
		}
		return ret;
	}


	/**
	 * Asks the broker to stop message delivery.
	 */
	public void stopDelivery()
		throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
	{
		// The flag is cleared before the connectivity check, so stopping while disconnected still
		// keeps delivery off after the next connect.
		checkStateIsUsable();
		m_deliveryStarted = false;

		if (!isConnected())
			return;

		try {
			getInternalSession().requestAdmin(new Message(
				SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".stopDelivery"), -1, this);
		}
		catch ( ENoSubscribersFound e ) {
				throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
		}
	}

	/**
	 * Asks the broker to start message delivery.
	 */
	public void startDelivery()
		throws EUnusableConnection, 
				ENetworkFailure,
				ESecurityPolicyViolation,
				EGeneralException
	{
		checkStateIsUsable();

		m_deliveryStarted = true;
		if (!isConnected()) {
			//can't send a message, but the above marks it for future.
			return;
		}

		try {
			getInternalSession().requestAdmin(new Message(
				SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".startDelivery"), -1, this);
		}
		catch (ENoSubscribersFound e) {
				throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
		}
	}

	private void checkStateIsUsable() throws EUnusableConnection {
			if (m_state == UNUSABLE)
				throw new EUnusableConnection();
	}

	/**
	 * With timeout 0, waitForRecovery waits until recovery ends with no deadline, so ETimeout is
	 * not raised through this path.
	 */
	public boolean isConnected(){
		try { return isConnected(0); }
		catch(ETimeout e) { return false; }
	}

	/**
	 * Threads other than the recovery thread and the listener block until failover recovery
	 * finishes and then read the state. An interrupt during the wait restores the interrupt flag
	 * and the current state is returned.
	 */
	private boolean isConnected(long timeoutMs) throws ETimeout {
		if (this.m_recoveryMutex != null && !isRecoveryThread()) {
			synchronized(m_recoveryMutex) {
				if (m_recoveryMutex.isRecovering())
				if (DEBUG)
					debug("Spinning in isConnected");
				try {
					waitForRecovery(timeoutMs);
				}
				catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
				return m_state == CONNECTED;
			}
			
		}

		return  m_state == CONNECTED;
	}

	/**
	 * The caller thread re-acquires m_recoveryMutex around each wait. timeoutMs 0 waits until
	 * notifyEndOfRecovery calls notifyAll. A positive value throws ETimeout once the deadline
	 * passes; for example, 5000 waits at most 5000 ms in total across wakeups.
	 */
	private void waitForRecovery(long timeoutMs)
	throws
	ETimeout,
	InterruptedException
	{
		long timeoutEnd = System.currentTimeMillis() + timeoutMs;

		while (m_recoveryMutex.isRecovering()) {
			long waitTime = 0;
			
			if (timeoutMs > 0) 
			{
				waitTime = timeoutEnd - System.currentTimeMillis();
				if (waitTime <=0)
					throw new ETimeout("Timeout while waiting for FT reconnect");
			}
			
			synchronized (m_recoveryMutex) {
			  m_recoveryMutex.wait(waitTime);
			}
		}
	}

	/**
	 * No deadline, so the ETimeout catch is never reached.
	 */
	private void waitForRecovery() throws InterruptedException {
		try {
			waitForRecovery(0);
		}
		catch (ETimeout timeout) {}
	}

	protected int getState() {
		return m_state;
	}

	/**
	 * Shared by getSubscriptions and disconnectInternal, so a disconnect does not start while a
	 * subscription query holds it.
	 */
	private final Object m_subscriptionMutex;

	Object getSubscriptionMutex() {
		return m_subscriptionMutex;
	}

	MessageSorter getMsgSorter() {
		return m_msgSorter;
	}

	/**
	 * 0 skips waiting for delivery at disconnect; -1 or a positive value is passed to
	 * waitForMessageDelivery.
	 */
	private long m_deliveryCloseTimeout = 0;
	public final void setDeliveryCloseTimeout(long timeout) {
		this.m_deliveryCloseTimeout = timeout;
	}

	/** Closes a connection with a server.
	  * timeout is the number of seconds to wait for the disconnect reply; -1 waits indefinitely.
	 */
	public void disconnectInternal(boolean forceUnsubscribeAll, int timeout)
			throws ENotConnected,
				ENetworkFailure,
				ESecurityPolicyViolation,
				EGeneralException
	{
		// Under the subscription mutex: optionally unsubscribe all, require the channel hierarchy
		// to be connected, then mark DISCONNECTING. A library failure here first rejects
		// undelivered messages (-5 after a drop, else -17) and is rethrown.
		synchronized (m_subscriptionMutex) 
		{
			try		{
				if (forceUnsubscribeAll)
					m_internalSession.unsubscribeAll();

				// For a child channel this also requires channel 0 to be connected.
				if (!hierarchicallyConnected())
				{
					throw new ENotConnected();
				}
			} catch(EGeneralException ege) {
				if(this.m_connectionInfo != null) {
					if(m_connDropped)
						m_connectionInfo.rejectUndeliveredMessages(-5);
					else
						m_connectionInfo.rejectUndeliveredMessages(-17);			
				}
					throw ege;
			}

			//mark a disconnect
			synchronized(m_stateMutex) {
				if(m_state != UNCONNECTED) 
					m_state = DISCONNECTING;

			}
		}

		// After setClosing, undelivered messages may be waited for according to
		// m_deliveryCloseTimeout, unsent ones are cancelled, and a disconnect mgram at priority 11
		// is sent.
		m_connectionInfo.setClosing();
		

		if (m_deliveryCloseTimeout > 0 || m_deliveryCloseTimeout == -1) 
			if(m_connectionInfo.waitForMessageDelivery(m_deliveryCloseTimeout))
				m_connectionInfo.rejectUndeliveredMessages(-42);

		m_connectionInfo.cancelUnsentMessages();
		IMgram m = MgramFactory.getMgramFactory().buildDisconnectRequest(this.getChannel(), true);

		m.setPriority((byte)11); // set high  priority

		send(m);

		// -1 waits for UNCONNECTED with no limit; cleanUp passes 30, which waitState counts in
		// seconds.
		if (timeout == -1) {
			waitState(UNCONNECTED);
		} else { // wait for timeout
			waitState(UNCONNECTED, timeout);
		}


		// With no reply in time, disconnectReply runs locally to release the channel and wake
		// waiters.
		if (m_state != UNCONNECTED) {
			// No disconnect reply was received; synthesize one now.
			disconnectReply();

		}

	}

	/**
	 * Runs for the broker's reply, or locally after a timeout, possibly both. It returns true
	 * while other channels remain in the table. The first call frees the socket resources when no
	 * channel is left or when this is channel 0, resets the security context, sets UNCONNECTED and
	 * wakes waiters on both monitors.
	 */
	synchronized boolean disconnectReply()
	{
		if (m_connectionInfo != null) {
			m_connectionInfo.rejectUndeliveredMessages(-17);
		}

		terminateSyncOps(-17);

		synchronized(m_brethren) {
			// The connection in this slot is marked closed before the slot is cleared.
			Connection conn = (Connection) m_brethren.elementAt(m_channel);
			if (conn != null)
				conn.getConnectionInfo().setClosed();
			m_brethren.setElementAt( null, m_channel );
			boolean noneLeft = m_brethren.numElements() == 0;

			if (m_disconnectReplyReceived) return !noneLeft; // we already retrieved a reply

			m_disconnectReplyReceived = true;

			if (noneLeft) {
				removeConnectionResources();
			} else if (getChannel() == 0) {
				// channel 0 releases the shared resources even if child channels remain
				if (DEBUG) {
					debug("Connection.disconnectReply for channel 0 but there are m_brethren entries: " + m_brethren.numElements());
				}
				removeConnectionResources();
			}

			//now we can reset the security state
			if (this.isAuthenticated()) {
				this.getSecurityContext().reset();
			}

			m_state = UNCONNECTED;
			notifyStateChange();
			this.notifyAll();

			return !noneLeft;
		}
	}

	/**
	 * Interrupts the listener unless it is the calling thread, kills the sender for this channel
	 * and closes the socket. An interrupted close is tried once more and its error is ignored,
	 * while other close errors are logged.
	 */
	private void removeConnectionResources() {
		ClientListener listener = getClientListener();
		ClientSender sender = getClientSender();

		if(listener != null && Thread.currentThread() != listener)
			listener.interrupt();

		if(sender != null)
			sender.kill(false, getChannel(), false);

		try {
			ISocket s = getSocket();
			if(s != null)
				s.close();
		}
		catch(InterruptedIOException e) {
			try { getSocket().close(); }
			catch(IOException ex) {}
		}
		catch(IOException e) {
			SessionConfig.logMessage(e.toString(), e, SessionConfig.getLevelWarning());
		}
	}


	/**
	 * The reply tracking is an int widened as unsigned, so -1 becomes 4294967295, matching the
	 * keys that addRequest stores.
	 */
	public Solicitation getSolicitation(Envelope reply)
	{
		Solicitation s = null;
		try {
			Job j = getJob(reply.getReplyTracking()&0xffffffffL);
			if (j instanceof Solicitation)
				s = (Solicitation)j;
		} catch (ENoTrackingNum num) {}
		return s;
	}

	
	public Request getRequest(long replyTracker)
	{
		Request r = null;
		Job j = getJob(replyTracker);
		if (j != null && j instanceof Request)
			r = (Request) j;

		return r;
	}

	public Publication getPublication(long guarTracker)
	{
		Publication p = null;
		Job j = getJob(guarTracker);
		if (j != null && j instanceof Publication)
			p = (Publication) j;
		return p;
	}

	void addSession(Session child){
		m_sessions.addElement(child);
	}
	void removeSession(Session child) {
		m_sessions.removeElement(child);
	}

	/**
	 * Lets ackReceived and windowAckReceived find a session by its transaction id.
	 */
	void addSessionTid(Session s, int tid) {
		m_sessionByTid.put(tid, s);
	}

	void removeSessionTid(int tid) {
		m_sessionByTid.remove(tid);
	}

	Session getSessionByTid(int tid) {
		return (Session) m_sessionByTid.get(tid);
	}


	protected boolean connected(){
		return isConnected();
	}

	public boolean hierarchicallyConnected(){
		try { return hierarchicallyConnected(0); }
		catch(ETimeout e) { return false; }
	}

	/**
	 * A child counts as connected only when channel 0 in the brethren table is connected as well;
	 * if slot 0 is empty, only this channel is checked.
	 */
	public boolean hierarchicallyConnected(int timeoutMs) throws ETimeout {
		if (getChannel() == 0){
			return isConnected(timeoutMs);
		}

		Connection primary = (Connection)m_brethren.elementAt(0);

		if (primary != null) {
			return primary.isConnected(timeoutMs) && isConnected(timeoutMs);
		}

		return isConnected(timeoutMs);
	}


	/**
	 * Called when the connect to the broker succeeded.
	 */
	public synchronized void connectSuccess (ClientSecurityContext csc) {

		// Runs with this monitor held. It stores the security context, limits fault tolerance to
		// what the broker supports, moves the directed binding if needed, clears the recorded
		// errors, sets CONNECTED and wakes the connect wait.
		m_csc = csc;

		// Fault tolerance stays on only when broker parameters exist and report a fault-tolerant
		// broker; nothing here switches it on.
		if (null == m_brokerConnectParms)
	    	m_enableFaultTolerance = false;
		else {
	    	if (!m_brokerConnectParms.getFaultTolerantBroker())
	    		m_enableFaultTolerance = false;
			if (m_brokerConnectParms.getNPReplUpgrade()) {
				m_NPReplUpgrade = true;
			}
		}

		m_clientAddrSubject = csc.getDirectedAddrString();

		// Create the QOP cache if security is used.
		if (csc.isSecurityEnabled() && csc.isQopSecurityEnabled())
			createQopCache();

		try{

			// If the broker's appid or uid differs from the local values, the directed subject is
			// unbound and bound again with the broker's appid.
			if (!m_appid.equals(csc.getAppid()) || !m_principal.getName().equals(csc.getUid())){
				// the broker assigned a different appid or uid; rebind the directed subject
				m_dirMsgHandler.unbind(SessionConfig.getDirectedSubject(getEffectiveUid(),
										m_appid,
										"*",
										"#",
										"*"));
			
				m_appid = csc.getAppid();

				m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(),
										m_appid,
										"*",
										"#",
										"*"));

			}
			// Unbinding first means a repeated connect does not register a second acceptor handler
			// for the same subject.
			if(this.isFaultToleranceEnabled()) {
				m_dirMsgHandler.unbind("$ISYS.acceptor.*");
				m_dirMsgHandler.bind("$ISYS.acceptor.*", new AcceptorUpdateHandler(this.getReconnector()));
			}
					
		} catch (EGeneralException e) {
			// Binding errors are only logged; the connect still completes.
			SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		}

		m_errcode = 0;//no error
		m_errinfo = 0;//no errinfo
		m_error = null;//no throwable

		m_socketDropCause = null;
		m_state = CONNECTED;
    	m_connDropped = false;
		// Only the root owns a context whose sender needs this notification.
		if (m_channel == 0) {
			m_context.getClientSender().connectSuccess();
		}
		this.notifyAll();
	}

	/**
	 * Ignored unless it concerns the current socket, so a late failure from a replaced socket
	 * cannot override a newer connect. Otherwise the out queue is dumped, the error is recorded
	 * for connectWithRecoveryOpt to map, and waiters on both monitors are woken.
	 */
	void connectFailure (int errcode, int errinfo, ISocket socket, Throwable thrown) {

		if (socket != m_socket) return;

		m_connectionInfo.dumpOutQueue();

		synchronized (this) {
			m_errcode = errcode;
			m_errinfo = errinfo;
			m_state = UNCONNECTED;
			m_error = thrown;

			notifyStateChange();
			this.notifyAll();
		}

	}


	/**
	 * Only CONNECTED or DISCONNECTING move to UNCONNECTED here; CONNECTING and UNUSABLE are left
	 * unchanged.
	 */
	public void setUnconnected( ) {
		synchronized (m_stateMutex) {
			int previous_state = m_state;
			if(previous_state == CONNECTED ||
					previous_state == DISCONNECTING) {
				m_state = UNCONNECTED;
				notifyStateChange();
			}	
		}
	}


	void terminateSyncOps( int statcode){
		terminateSyncOps( statcode, true) ;
	}
	/**
	 * Iterates a clone, so removals do not disturb the enumeration. Publications, requests and
	 * synchronous acks receive statcode; with includeRecoverables false, only those marked
	 * unrecoverable do. Solicitations and other jobs stay in the table.
	 */
	public void terminateSyncOps( int statcode , boolean includeRecoverables)
	{
		// terminate all synchronous calls
		Hashtable h = (Hashtable) m_jobs.clone();

		Enumeration enu = h.keys();

		while (enu.hasMoreElements()) {
			Long jid = (Long)enu.nextElement();
			Job j = (Job)m_jobs.get(jid);
			if ((j instanceof Publication || 
				 j instanceof Request ||
				 j instanceof SynchronousAck)
				 && 
				 (includeRecoverables || j.getUnrecoverable())){
				m_jobs.remove(jid);
				j.setStatus(statcode);
			}
		}
	}

	/**
	 * Collects the job keys of Request jobs whose getXonce flag is set.
	 */
	List getPendingXONCERequests() {
		ArrayList v = new ArrayList();
		Enumeration enu = this.m_jobs.keys();

		while (enu.hasMoreElements()) {
			Long jid = (Long)enu.nextElement();
			Job j = (Job)m_jobs.get(jid);
			if (j instanceof Request) {
				Request req = (Request) j;
				if (req.getXonce())
					v.add(jid);
			}
		}
		return v;
	}
	/**
	 * Calls every child session in registration order; the first failure stops the loop and
	 * propagates.
	 */
	public void resendTransactedAcksInBatch()
		throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
		EGeneralException {
	        Enumeration enu = m_sessions.elements();
        	while (enu.hasMoreElements()) {
        		Session zsess = (Session)enu.nextElement();
        		zsess.resendTransactedAcksInBatch();
        	}
	}

	/**
	 * Passes CONNECTED as the previous state, so the brokerConnectionDropped event is always
	 * dispatched.
	 */
	synchronized void dropConnection(int errcode, int errinfo){
		connectionDropped(errcode, errinfo, CONNECTED) ;
	}

	synchronized void connectionDropped(int errcode, int errinfo){
		connectionDropped(errcode, errinfo, m_state) ;
	}

	/**
	 * Undelivered messages and every pending synchronous job get status -5. Only when the previous
	 * state was CONNECTED or DISCONNECTING is a local brokerConnectionDropped message, carrying
	 * errcode and errinfo, dispatched to the handlers.
	 */
	synchronized public void connectionDropped
	(int errcode, int errinfo, int previous_state)
	{
		setUnconnected();
		final int statcode = -5;
		if(m_connectionInfo != null)
			m_connectionInfo.rejectUndeliveredMessages(statcode);

		terminateSyncOps(statcode);

		if (getConnectionInfo() != null) {
			getConnectionInfo().notifyConnectionDropped();
		}

		if (previous_state == CONNECTED || previous_state == DISCONNECTING) {
			m_state = UNCONNECTED;

			Message m = new Message( SessionConfig.getClientPrefix()
						+"brokerConnectionDropped");
			m.writeByte(errcode);
			m.writeInt(errinfo);

			this.m_msgSorter.dispatchLocalEnv(new Envelope(m));
		}
		connDroppedIBHook();
		notifyStateChange();
	}

	/**
	 * Empty hook for subclasses; it runs on every drop before the state notification.
	 */
	protected void connDroppedIBHook(){}
	
	public final Throwable getSocketDropCause (){
		return m_socketDropCause;
	}


	/**
	 * Drops from an older context are ignored. The first cause is kept until connectSuccess clears
	 * it, and the drop handler chain decides what happens next.
	 */
	void socketDropped(int errcode, int errinfo, ConnectionContext context,
		Throwable cause)
	{
		//drop all socket drop signals if they are not from the current context
		if (context != this.m_context)
			return;
		if (cause != null && m_socketDropCause == null){
			m_socketDropCause = cause;
		}
		SocketDropHandler handler = m_dropHandler;
		if (handler != null)
			handler.socketDropped(errcode, errinfo, context);
	}


	/** 
	 *  notifyEndOfRecovery
	 *  Take the connection out of the recovering state
	 */
	protected void notifyEndOfRecovery(boolean success)
	{
		debug("ABOUT TO END RECOVERY STATE ! " );
		// Clears the recovering flag and the recovery thread and wakes every thread blocked in
		// waitForRecovery. After that, only a successful recovery of channel 0 dispatches
		// brokerConnectionReconnected.
		synchronized (m_recoveryMutex) {
			m_recoveryMutex.setRecovering(false);
			m_recoveryThread = null;
			m_recoveryMutex.notifyAll();
		}

		getConnectionInfo().notifyEndOfRecovery();

		
		if (success && m_channel == 0) {
			Message m = new Message( SessionConfig.getClientPrefix()
						+"brokerConnectionReconnected");
			m_msgSorter.dispatchLocalEnv(new Envelope(m));
		}	

	}

	/**
	 *  notifyStartOfRecovery
	 *  Set the connection to recovering state
	 */
	protected void notifyStartOfRecovery()
	{
		// The recovery thread is recorded before the flag is set. The root always dispatches
		// brokerConnectionReconnecting, and a connected $QB$ channel also dispatches it and moves
		// to DISCONNECTING.
		debug("ENTERING RECOVERY STATE ! " );

		boolean browser = (m_appid.indexOf("$QB$") >= 0);

		m_recoveryThread = Thread.currentThread();
		m_recoveryMutex.setRecovering(true);

		getConnectionInfo().notifyStartOfRecovery();


		//the browsers should get an event, so they know the channel is gone
		// make the state disconnecting so they don't block
		if (browser && m_state == CONNECTED) {
			Message m = new Message( SessionConfig.getClientPrefix()
						+"brokerConnectionReconnecting");
			m_msgSorter.dispatchLocalEnv(new Envelope(m));
			m_state = DISCONNECTING;
		}

		if (m_channel == 0) {
			Message m = new Message( SessionConfig.getClientPrefix()
						+"brokerConnectionReconnecting");
			m_msgSorter.dispatchLocalEnv(new Envelope(m));
		}
	}

	public boolean inRecoveryState(){
		return m_recoveryMutex.isRecovering();
	}

	/**
	 * The listener is treated like the recovery thread, so its sends and state checks go straight
	 * through instead of waiting for recovery.
	 */
	protected boolean isRecoveryThread() 
	{ 
		Thread t = Thread.currentThread();
	
    	return (t == m_recoveryThread || t == this.getClientListener()); 
    } 

	boolean isRecoveryInitiatingThread(Thread t)
	{
	  	return t == m_recoveryThread;
	}
	
	protected IRecoveryMutex getRecoveryMutex(){
		return m_recoveryMutex;
	}
  
  /**
   * Wakes waitState callers only; the connect wait uses this object's own monitor, which is
   * notified separately.
   */
  protected void notifyStateChange() {
  	synchronized(m_stateMutex) {
	  	m_stateMutex.notifyAll();
	  }
  }

	protected void waitState(int value) {
  	synchronized(m_stateMutex) {
	  	while (m_state != value) {
			try {
		  		m_stateMutex.wait();
			} 
			catch (InterruptedException e) {
                Thread.currentThread().interrupt();
				return;
			}
		}
	}
  }

	/*** Wait for the given state for a specified time in seconds 
	 */
	protected void waitState(int value, long timeout) {
  	// timeout is in seconds and each wakeup waits only for the remaining milliseconds. For
  	// example, 30 started at t=0 waits 30000 ms, and after a wakeup at t=12000 waits 18000 ms. An
  	// interrupt restores the flag and returns early.
  	synchronized(m_stateMutex) {
		long startTime = System.currentTimeMillis();
		long endTime = startTime + timeout*1000;
	  	while (m_state != value && startTime < endTime) {
			try {
				m_stateMutex.wait(endTime - startTime); /* in millisecs */
			} 
			catch (InterruptedException e) {
                Thread.currentThread().interrupt();
				return;
			}
			startTime = System.currentTimeMillis();
		}
	}
  }

	/**
	 * Opens the socket to the desired address.
	 */ 
	protected ISocket openSocket(String socketTypeName, String host, int port)
		throws IOException
	{
		// Sets the host prefix, rejects ports outside 0 to 65535 with EInvalidPort (for example
		// 70000), and creates the socket with the principal, properties, proxy config and socket
		// connect timeout.
		initHostPrefix(socketTypeName);
		int socketType = ProgressSocketFactory.getType(socketTypeName);

		
		if (port >= 0 && port <= 65535) {

				ProgressSocketFactory sf = ProgressSocketFactory.getFactory(socketType);

		   ProgressSocket socket =
		   	sf.createProgressSocket(this.m_principal, host, port, m_props, m_httpProxyConfig, m_socketConnectTimeout );

		   return socket;
		}
		else {
	   throw new EInvalidPort(prAccessor.getString("INVALID_PORT") + port);
		}
	}

	public String getPrefix(){
		return m_hostPrefix;
	}

	/**
	 * Adds the message handler specified by container to the
	 * set of handlers associated with the subject supplied as
	 * a parameter
	 */
	protected void addSubject(ISubject s,HandlerIHandlerContainer hih)
		throws EGeneralException, EInvalidSubjectSyntax
	{
		m_subjects.put(s, hih);
	}

    void removeSubject(ISubject s,HandlerIHandlerContainer hih)
	{
	    m_subjects.removeSubjectObject(s, hih);
	}


    /**
     * Returns 0 until a security context exists.
     */
    public long getClientId()
    {
        ClientSecurityContext csc = getSecurityContext();
		if(csc != null) {
		    return csc.getClientId();
		} else
		return 0;
    }

		/**
			Returns true if this connection instance has become unusable.
		*/
	boolean unusable(){
			return m_state == UNUSABLE;
	}

	/**
	 * The clone is taken under the m_jobs lock and resolved outside it, so the lock is not held
	 * while jobs are resent.
	 */
	public void resolveJobs(){
	
		Hashtable beforeImage;

		synchronized (m_jobs) {
			beforeImage = (Hashtable) m_jobs.clone(); 
		}

		Enumeration jobs = beforeImage.elements();
		while (jobs.hasMoreElements()) {
			Job job = (Job) jobs.nextElement();
			job.resolve();
		}
	}

	private boolean m_allowRecoveryJobs = false;
	public void allowRecoveryJobs(){
		m_allowRecoveryJobs = true;
	}

	public void disallowRecoveryJobs(){
		m_allowRecoveryJobs = false;
	}

	/**
	 * A child channel defers to channel 0, so only the root's flag counts.
	 */
	public boolean allowedRecoveryJobs(){
		if (m_channel > 0)
			return m_conZero.allowedRecoveryJobs();
		else
			return m_allowRecoveryJobs;
	}

	/**
	 * The job is marked unrecoverable and added first. If recovery jobs are not allowed it is
	 * removed again and ENotConnected is thrown.
	 */
	public void addJobForRecoveryPurposes(long jid, Job j) throws ENotConnected{
		j.setUnrecoverable(true);
		m_jobs.put(new Long(jid), j);
		if (!allowedRecoveryJobs()) {
			m_jobs.remove(new Long(jid));
			throw new ENotConnected();
		}
	}

	public void addJob(long jid, Job j){
		m_jobs.put(new Long(jid), j);
	}

	protected Job getJob(long jid){
		return (Job) m_jobs.get(new Long(jid));
	}

	public Job removeJob(long jid){
		return (Job)m_jobs.remove(new Long(jid));
	}

	/**
	 * Removes the job only when its class matches exactly, and subclasses do not count. Otherwise
	 * the job is put back under the same lock, so no other thread sees it missing.
	 */
	Object removeJobClass(long jid, Class c){
		synchronized (m_jobs) {
			Long Jid = new Long(jid);
			Object j = m_jobs.remove(Jid);
			if (j == null)
				return null;
			if (j.getClass() == c)
				return j;
			// put it back
			m_jobs.put(Jid,j);
			return null;
		}
	}

  	protected Solicitation addSolicitation(Envelope env,
												MessageHandler mh )
	{
		Solicitation s = new Solicitation (this, env, mh);
	
		synchronized(m_jobs) {
			int tracking = addRequest(s);
			s.setTracking(tracking);
		}
		return s;
	}
	
	/**
	 * Draws random non-zero ints until the unsigned key is free. The int is returned as the reply
	 * tracking, while the map key is its unsigned long form, so -2 maps to 4294967294. Jobs added
	 * on the recovery thread are marked unrecoverable.
	 */
	int addRequest(Job req){
		int tracking;
		synchronized(m_jobs) {
			Long key;
			do {
				tracking = ProgressSecureRandom.theSecureRandom().nextInt();
				key = new Long(tracking & 0xffffffffL);
			}
        	while (tracking == 0 || m_jobs.containsKey(key));
			if (isRecoveryThread())
				req.setUnrecoverable(true);
			m_jobs.put(key, req);
		}
		return tracking;
	}

	Job removeRequest(int reqTracking)
	{
		Long key = new Long(reqTracking & 0xffffffffL);
		return (Job)m_jobs.remove(key);
	}

	/**
	 * Combines the instance's high bits with a 32-bit counter; high bits 0x0000567800000000 and
	 * counter 5 give 0x0000567800000005. After 0xffffffff the low half wraps to 0.
	 */
	public long genPubTrackingNum()
	{
		long trk;

		synchronized(m_jobs) {
			trk = (m_nextPubTracking++ & 0xffffffffL) | m_pubTrackHiBits;
		}

		return trk;
	}

	/**
	 * Counts down a shared record and removes it once the count drops below 1.
	 */
	void removeSubscription(ISubject subject){
		Subscription s = (Subscription)m_subscriptions.get(subject);
		if (s != null && s.decrementCount() < 1)
			m_subscriptions.remove(subject);
	}

	Subscription addSubscription(ISubject subject){
		Subscription s = (Subscription) m_subscriptions.get(subject);
		if (s == null) {
			s = new Subscription(this, subject );
			m_subscriptions.put(subject, s);
		}
		else s.incrementCount();
		return s;
	}

  private IIDRTransport m_idrTransport;
  /**
   * Transport IO errors are logged and rethrown; the IDR transport must be set before any IDR
   * arrives.
   */
  void idrReceived(IMgram idr) throws IOException{
    try {
      m_idrTransport.handleIDR(idr);
    } catch (IOException ex) {
      SessionConfig.logMessage(ex, SessionConfig.getLevelWarning());
      throw ex;
    }
  }

  private IConnectionSyncHandler m_connectionSyncHandler;
  void connectionSyncReceived(IMgram connectionSync) throws IOException{
    try {
      m_connectionSyncHandler.handleConnectionSync(connectionSync);
    } catch (IOException ex) {
      SessionConfig.logMessage(ex, SessionConfig.getLevelWarning());
      throw ex;
    }
  }

	void txnReplyReceived(IMgram reply)
	{
		// reply to a transaction, which always goes back to the client
		// that issued the transaction.

		int replyTracking = ArrayUtil.readInt( reply.getRawBody(),2 );
		// The reply tracking is the int at offset 2 of the raw body, widened as unsigned to form
		// the job key.
		long jid = replyTracking & 0xffffffffL;

		Job j = getJob(jid);
		if (j instanceof Request) {
			removeJob(jid);
			((Request)j).setReplyMgram( reply );
		}

		// Guaranteed replies are acked whether or not a matching Request was found.
		if (reply.isGuarenteed())
		sendAck( reply.getGuarenteedTrackingNum() );
	}

  private AcknowledgementListener m_ackListener;
  public void setAckListener(AcknowledgementListener l)
  {
    m_ackListener = l;
  }

  public AcknowledgementListener getAckListener()
  {
    return m_ackListener;
  }

  public void setIDRTransport (IIDRTransport t){
    m_idrTransport = t;
  }

  public IIDRTransport getIDRTransport(){
    return m_idrTransport;
  }

  public void setConnectionSyncHandler (IConnectionSyncHandler t){
    m_connectionSyncHandler = t;
  }

  public IConnectionSyncHandler getConnectionSyncHandler(){
    return m_connectionSyncHandler;
  }

	/**
	 * Handles acks by mgram type. Types 14 and 3 are acks. Type 20 goes to the PTP flow control
	 * handler when flow control is on; otherwise it is a nack, where async ones release blocked
	 * senders and return, and sync ones report -18 for queue messages and -23 for others. The
	 * resulting error ends the matching Publication or SynchronousAck job.
	 */
	protected void ackReceived(IMgram m) {
		if (DEBUG)
			debug(m_appid + " Ack Received: tracking: " + m.getAckHandle().getTrackingNumber() + " channel: " + m.getChannel());
		
		ClientSender sender = getClientSender();
    	if (m_ackListener != null)
    		m_ackListener.ackReceived(m);

		IAckHandle ackHandle = m.getAckHandle();
		long tracking = ackHandle.getTrackingNumber();
		boolean qNack = false;
		boolean queueMessage = false;
		IMgram ackedMgram = null;
		if( m != null && ( m.getType() == 14 || m.getType() == 3 )) { // ack but not nack
			ackedMgram = sender.ack(tracking, m);
		} else if ( m != null && m.getType() == 20) {
			// with flow control enabled the nack is handled by the PTP flow control handler
			if (!isFlowControlDisabled()) {
			m_connectionInfo.getPTPFlowControlHandler().handleNack(m);
			return;
		} else {
				qNack = true;

				// true when the nack is for an asynchronous publish
				boolean async = sender.isAsyncDelivery(tracking, m);
				PayloadWrapper payload = null;
				// Async nacks are handed to the flow control handler and no job is ended here.
				if (async) {
					payload = (PayloadWrapper)m_connectionInfo.getPTPFlowControlHandler().handleNack(m);
					sender.notifyBlockedSenders(m.getChannel());
					return;
				} else {
				 	payload = sender.removeNackedMsg(tracking, m);
					if (payload != null)
						queueMessage = payload.isQueueMessage();
				} 
			}
		}

		short errno = 0;
		if (qNack) {
			// a flow control nack for a queue (PTP) message reports -18,
			// otherwise -23
			if (queueMessage)
				errno = -18;
			else
				errno = -23;
		} else {
			errno = ackHandle.getErr();
		}

		// terminateJob ends only Publication and SynchronousAck jobs; a job of any other kind
		// under this tracking is put back.
		terminateJob(tracking, errno);

		// This section is used to cleanup the pending message list for fault tolerant scenario
		if (errno != 0 && isFaultToleranceEnabled() && ackedMgram != null) {
			// A failed ack with fault tolerance on removes the acked mgram from the pending list
			// of the session found by its transaction id.
			Session s = getSessionByTid(ackedMgram.getTxnId());
			if (s != null) {
				s.removePendingTxnMsg(tracking, ackedMgram);
			}
		}
	}

  /**
   * Ends the receipt job with the ack's error, passes a storage tracking other than -1 to the
   * transaction's session, and always answers with a window ack that carries both tracking
   * numbers.
   */
  protected void windowAckReceived(IMgram m)
  {
    IWindowAckHandle ackHandle = m.getWindowAckHandle();
    long receiptTracking = ackHandle.getReceiptTrackingNumber();
    long storageTracking = ackHandle.getStorageTrackingNumber();
    int tid = ackHandle.getTxnId();
    short errno = ackHandle.getErr();
		
    if (DEBUG)
      debug(m_appid + " Window ack Received: tid = " + tid +
          ", receipt tracking: " + receiptTracking +
          ", storage tracking: " + storageTracking);

    terminateJob(receiptTracking, errno);
    if(storageTracking != -1L){
      Session s = getSessionByTid(tid);
      if (s!=null)
        s.receivedStorageAck(storageTracking);
    }
    // send ack of this ack
    send(MgramFactory.getMgramFactory().buildWindowAck(receiptTracking, storageTracking,
        (short)0, false, -1L, false,
        tid, m_channel));
  }


  public void terminateJob( long tracking, int status )
		{ terminateJob( tracking, status, null ); }

	/**
	 * Removing and checking the job under m_jobs means other threads never see a non-matching job
	 * missing; setStatus runs after the lock is released.
	 */
	public void terminateJob( long tracking, int status, String s )
	{
		Job j;
		synchronized(m_jobs) {
			if ((j=removeJob( tracking )) == null)
				return;

			if (!(j instanceof Publication ||
				  j instanceof SynchronousAck))
			{
				addJob( tracking, j );
				return;
			}
		}

		j.setStatus(status, s);
	}

	public void send(Envelope env)
		throws ENetworkFailure, EInterrupted, EFlowControlException {
		send (env, (IMgramEnqueuedToSendListener )null);
	}

	/**
	 * The recovery thread and the listener send at once with the recovery flag. Every other thread
	 * holds m_recoveryMutex, waits for recovery to end, requires the connection to be up, and
	 * retries after EInterruptedByFailover.
	 */
	public void send(Envelope env, IMgramEnqueuedToSendListener listener)
		throws ENetworkFailure, EInterrupted, EFlowControlException {

		if (isRecoveryThread()) {
			m_connectionInfo.send(env, listener, true);
			return;
		}
		synchronized (m_recoveryMutex) {
			if (m_recoveryMutex.isRecovering())
			if (DEBUG)
				debug("Spinning in send(env)");
			// Only EInterruptedByFailover repeats the attempt; an interrupt ends it with
			// EInterrupted.
			while(true){
				try {
				  	waitForRecovery();
					if(!isConnected())
						throw new ENotConnected();
					m_connectionInfo.send(env, listener, false);
					break;
				} catch (InterruptedException ie) {
				  	throw new EInterrupted();
				} catch (EInterruptedByFailover failover) {
				}
			}
		}
	}

	/**
	 * Flow-control exceptions are printed and dropped, so callers of this overload never receive
	 * them.
	 */
	public void send(IMgram m) {
		try {
			send(m, (IMgramEnqueuedToSendListener)null);
		} catch (EFlowControlException fcE) {
			fcE.printStackTrace();
		}
	}

	/**
	 * Unlike the envelope overloads, there is no connected check. An interrupt during the recovery
	 * wait restores the interrupt flag and returns without sending.
	 */
	public void send(IMgram m, IMgramEnqueuedToSendListener listener) throws EFlowControlException {
		if (isRecoveryThread()) {
			m_connectionInfo.send(m, listener, true);
			return;
		}
		synchronized (m_recoveryMutex) {
			if (m_recoveryMutex.isRecovering()) {
			if (DEBUG)
				debug("Spinning in send(m)");
			}
			try {
			  waitForRecovery();
		  } catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return;
		}
		m_connectionInfo.send(m, listener, false);
		}
		}

	public void preemptFTReconnect() {
		m_reconnector.preemptFTReconnect();
		}

	/**
	 * Like send(env, listener), but the recovery wait is limited to timeoutMillis and throws
	 * ETimeout once that passes; 0 waits without a limit.
	 */
	public void send(Envelope env, long timeoutMillis, IMgramEnqueuedToSendListener listener)
			throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException {
		if (isRecoveryThread()) {
			m_connectionInfo.send(env, timeoutMillis, listener, true);
			return;
		}
		synchronized (m_recoveryMutex) {
			if (m_recoveryMutex.isRecovering())
				if (DEBUG)
					debug("Spinning in send(env, timeoutMillis)");
			while(true){
				try {
			  	waitForRecovery(timeoutMillis);
			  	if(!isConnected())
						throw new ENotConnected();
					m_connectionInfo.send(env, timeoutMillis, listener,false);
					break;
				} catch (InterruptedException ie) {
				  	throw new EInterrupted();
				} catch (EInterruptedByFailover eibf){
			  }
		}
	}
	}

	
	/**
	 * Non-transacted ack on this channel, with transaction id 0 and client id -1.
	 */
	IMgram sendAck(long tracking)
		{ return sendAck(tracking, false, 0, -1); }

	IMgram sendSplitDeliveryAck(long tracking, short subjectTracking)
	{ return sendSplitDeliveryAck(tracking, false, 0, -1, subjectTracking); }

	
	IMgram sendSplitDeliveryAck(long tracking, boolean txn, int tid, long clientID, short subjectTracking){
		IMgram ack=MgramFactory.getMgramFactory().buildSplitDeliveryAck(tracking, clientID, (short)0, false, 0, txn, tid, m_channel, subjectTracking);
		
		this.send(ack);
		

		return ack;
	}

	
	IMgram sendAck (long tracking, boolean txn, int tid, long clientID) {
		IMgram ack=MgramFactory.getMgramFactory().buildAck(tracking, clientID, (short)0, false, 0, txn, tid, m_channel);

		this.send(ack);
		return ack;
	}

	void sendQAck (long tracking, boolean txn, int tid, long clientID) {
		this.send(MgramFactory.getMgramFactory().buildQAck(tracking, clientID, (short)0, false, 0, txn, tid, m_channel));
	}

/**
   * Send a synchronous ack that can only be properly interpreted by a JMS Session.
   */
	void sendSynchronousAck( long tracking, boolean txn, int tid , Connection consumerConnection)
		throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
			// The ack gets its own publication tracking number, so the broker's answer can be
			// matched to the SynchronousAck job registered under it.
			long ackTracking = genPubTrackingNum();
			IMgram ack=MgramFactory.getMgramFactory().buildAck(tracking, (short)0, true, ackTracking, txn, tid, m_channel);
			sendAnyAckSynchonous(ackTracking, ack, consumerConnection);
	}

 	void sendSyncSplitDeliveryAck(long tracking, boolean txn, int tid , Connection consumerConnection, short subjectTracking)
		throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
			long ackTracking = genPubTrackingNum();
			  
			IMgram ack=MgramFactory.getMgramFactory().buildSplitDeliveryAck(tracking, -1L, (short)0, true, ackTracking, txn, tid, m_channel, subjectTracking);
			sendAnyAckSynchonous(ackTracking, ack, consumerConnection);
	}

	void sendSynchronousQAck (long tracking, boolean txn, int tid, Connection consumerConnection) 
		throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
	{
			sendSynchronousQAck (tracking, txn, tid, -1L,  consumerConnection);
	}

	void sendSynchronousQAck (long tracking, boolean txn, int tid, long clientId, Connection consumerConnection) 
		throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
	{
		long ackTracking = genPubTrackingNum();

		IMgram ack=MgramFactory.getMgramFactory().buildQAck(tracking, clientId, (short)0, true, ackTracking, txn, tid, m_channel);
		sendAnyAckSynchonous(ackTracking, ack, consumerConnection);
	}

	/**
	 * Registers a SynchronousAck job under ackTracking, tags the mgram with the consuming
	 * connection, sends it and blocks in join until the job is ended. When not connected, any job
	 * under that tracking is removed and ENotConnected is thrown before sending.
	 */
	void sendAnyAckSynchonous( long ackTracking, IMgram m, Connection consumerConnection)
	throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException{
		if (!isConnected()) {
			removeJob(ackTracking);
			throw new ENotConnected();
		}
		SynchronousAck ackjob = new SynchronousAck(m, this);
		addJob (ackTracking, ackjob);
		m.getJMSClientHandle().setConnection(consumerConnection);

		send(m);
		if (CALLBACK)
			callback("sabotageConnection", 0, new Object[] { this });
		ackjob.join();
	}


	/**
	* Called to resend the message of a pending job to the broker.
	*/
	public void resolveJob (Job job){
		// Resend logic per job kind. Synchronous acks are resent as they are. Requests whose
		// response is pending in the broker are left alone. A running request first drops its
		// guaranteed mgram from the pending-ack list and is then resent. A completed request only
		// clears its pending ack and reply job.
		if(job instanceof SynchronousAck){
			this.send (((SynchronousAck)job).getAck());
		}
		else if (job instanceof Request) {
			Request req = (Request)job;
			if (req.getPendingResponse()) {
				debug("Leaving request unresolved, response pending in broker: " +  req);
				return;
			}

			Envelope requestEnv = ((Request) job).getRequest();
			IMgram m = ((Request)job).getRequestMgram();
			IMgram requestMgram = null; 
				
			if(requestEnv != null)
				requestMgram = requestEnv.getMgram();
			else
				requestMgram = m;
				
			if (job.isRunning()) {
				if(requestMgram != null && requestMgram.isGuarenteed()) {
					m_connectionInfo.removeMsgPendingAck(requestMgram.getGuarenteedTrackingNum(),false);
				}	
			} else if (job.isComplete()) {
				IMgram oldmg = null;
				long replyTracking = 0;
				Job j = null;

				if(requestMgram != null ){
					if(requestMgram.isGuarenteed())
						oldmg = m_connectionInfo.removeMsgPendingAck(requestMgram.getGuarenteedTrackingNum(),true);
					if (requestMgram.getReplySubject() != null) {
						replyTracking = requestMgram.getReplySubject().getSubjectTracking() & 0xffffffffL;	
						j = removeJob(replyTracking);
					}
				}	
			}

			if (!job.isRunning())
				return;

			try{
				// Envelope requests are re-protected with the sender's current message protection
				// before the resend; bare mgrams are re-secured only when marked secure. IO errors
				// are logged and the job is left as it is.
				if (requestEnv != null) {
					requestEnv.syncAll(this, this.getClientSender().getMessageProtection());
					this.send(requestEnv.getMgram());
				} else if (m != null){
					if (m.isSecure()) {
						m.setMgramSecure(this.getClientSender().getMessageProtection());
						m.sync();
					}
					this.send(m);
				}
			} catch (IOException ioe) {
				SessionConfig.logMessage(ioe, SessionConfig.getLevelWarning());
			}
		}
	}

	/**
	 * During recovery the mgram is skipped rather than waited for.
	 */
	void sendFlowControlMgram(int priority) {
		synchronized (m_recoveryMutex) {
			if (m_recoveryMutex.isRecovering()) { //if recovering dont send
				if (DEBUG)
					debug("Skipped sending a flow control mgram of priority " + priority);
				return;
			}
		}
		send(MgramFactory.getMgramFactory().buildFlowControlMgram((byte)priority, this.m_channel));
	 }

	void sendIntegrityFailure(long tracking) {
		send(MgramFactory.getMgramFactory().buildAck(tracking,(short) -3, m_channel));
	}

	
	/**
	 * Order of preference: the broker-confirmed uid, then the principal's name, then for Anonymous
	 * a random int "@" local host, such as "-1837@host1". The anonymous form changes on every
	 * call.
	 */
	public final String getEffectiveUid()
	{
		if (m_csc != null) {
			return m_csc.getUid();
		}
		if(!(m_principal instanceof Anonymous)){
			return m_principal.getName();
		}
		//anonymous principal: use a random id at the local host
		String host = ProgressInetAddress.getLocalHostName();
		int port = ProgressSecureRandom.theSecureRandom().nextInt();
		return String.valueOf(port)+ "@" + host;
	}

	public String getAdminPrefix () { 
		return SessionConfig.getAdminPrefix(getEffectiveUid(), m_appid); 
	}

	/**
	 * Prepares a root without connecting: slot 0, host prefix and a new ConnectionInfo that also
	 * serves as the recovery mutex. An unknown host is ignored here.
	 */
	public void initCon0Data(String host) { //used to initialize minimal stuff for ftmgr work
		m_hostArg = host;
		m_channel = 0;
		m_brethren.setElementAt(this, m_channel);
		try {
			String socketType = parseHost(host,true);
			initHostPrefix(socketType);
		} catch (EUnknownBrokerHost host1) {
		
		}
		m_recoveryMutex = m_connectionInfo = new ConnectionInfo(this);
	}

	private void initHostPrefix (String socketTypeName) {
		if ("tcp".equalsIgnoreCase(socketTypeName))
			m_hostPrefix ="";	
		else 
			m_hostPrefix = socketTypeName + "://";
	
    }

    public static Connection getAdminConnection(){
		return s_adminConnection;
    }
    public static void setAdminConnection(Connection c){
		s_adminConnection = c;
	}
	
	protected void pauseIfMark() {
	}

	/**
	 * Uses the cached QOP for the subject, translated for the client-send stage, or the default
	 * query attributes when none is cached. m_qopcache must exist, and connectSuccess creates it
	 * only when QOP security is on.
	 */
	public byte getInternalQop (ISubject subject) 
	{
		byte protection = 0;
		IQop subjectQop = m_qopcache.find(subject);
		if (subjectQop != null) {
			protection = subjectQop.getProtection();

			try {
				return SecurityLogic.AttribsFromPublic(SecurityLogic.STAGE_CLIENT_SEND, protection);
			} catch (ESecurityInvalidLogistics log) {
				throw new EAssertFailure(prAccessor.getString("STR025"), log);
			}
		}
		return SecurityLogic.getQueryAttribs ();

	}

	/**
	* Return QOP cache
	*/

	public ClientQopCache getQopCache()
		{	return m_qopcache;	}

	public ConnectionFailoverStateManager getConnectionFailoverStateManager()
		{ return m_connectionFailoverStateManager; }

	public ReconnectHelper getReconnector()
		{ return m_reconnector; }

	/**
	 * The connection failover state manager
	 */
   private final ConnectionFailoverStateManager m_connectionFailoverStateManager;
	/**
	 * The reconnector
	 */
  	private ReconnectHelper m_reconnector = null;
  	/**
	** The QOP cache
	*/

	protected ClientQopCache m_qopcache;

	/**
	* Create QOP cache
	*/

	protected void createQopCache() 
	{	
	if (m_conZero != null)
	    m_qopCacheSize = m_conZero.getQOPCacheSize();
	m_qopcache = new ClientQopCache (m_qopCacheSize);
	}


	/** hex digits */
    private static char[] map =
    {
/* 0x30*/   '0', '1', '2', '3', '4', '5', '6', '7',
/* 0x38*/   '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
	/**
	 * Writes the 8 hex digits of num into rep, most significant first, reusing the caller's
	 * buffer. The unsigned shift makes negatives work: -1 gives "ffffffff" and 255 gives
	 * "000000ff".
	 */
	private static char[] convert(char[] rep, int num) {
		int i = 8;
		while (i-- > 0) {
	    	rep[i] = map[num & 0xf];
	    	num >>>= 4;
				}
		return rep;
    }

    /**
     * Builds "[", then each element as 8 hex digits joined by ".", then "]". For example {1, 255}
     * gives [00000001.000000ff], and the capacity length*9+2 covers that length.
     */
    public static StringBuffer convert(int[] subject) {
		StringBuffer sub = new StringBuffer(subject.length * 9 + 2);
		char[] num = new char[8];
		sub.append('[');
		for (int i = 0 ; i < subject.length ; ++i) {
	    	if (i>0)
				sub.append('.');
	    	sub.append(convert(num, subject[i]));
	    }
		sub.append(']');
		return sub;
    }

	public int getChannel() { 
		return m_channel; 
	}

	public ISocket getSocket() {
		ConnectionContext ctx = getContext();
		if (ctx != null)
			return ctx.getSocket();
		return null;
	}

	/**
	 * Reads from the shared context, so it needs a connected root or an attached child.
	 */
	public long getSocketId(){
		return this.getContext().getSocketId();
	}

	public void setSocketId(long id){
		this.getContext().setSocketId(id);
	}

	/** toString, for human inspection only. */
	public String toString(){ 
		return m_appid + " " + getEffectiveUid();
	}


    /**
     * The per channel connection state.
     */
    private ConnectionContext m_context = null;

	/** Channel 0 connection; used by subchannels. */
	private Connection m_conZero = null;

	/**
	 * First tries the host as given. On failure, with DOMAIN_SUFFIX_SEARCH_ORDER set, it tries the
	 * host's first label plus each ";"-separated suffix in order, and the first that resolves
	 * replaces both m_host and m_resolvedHost; host "b1.q" with "x;y" tries b1.x, then b1.y. If
	 * all fail, the last UnknownHostException is thrown.
	 */
	private void resolveHostName(String socketType)
		throws UnknownHostException
	{
		try
		{
			m_resolvedHost = ProgressInetAddress.getByName(m_host).
                getHostAddress(true);
		}
		catch( UnknownHostException e )
		{
			UnknownHostException uex=e;
			int idx;
			String hostName;
			if ((idx = m_host.indexOf("."))!=-1)
		  		hostName = m_host.substring(0,idx);
			else hostName = m_host;
				
			String domainSuffixSearchOrder=null;
				
			if( m_props != null ){
				if (m_props instanceof Hashtable) {
						domainSuffixSearchOrder = (String)((Hashtable)m_props).get(
												"DOMAIN_SUFFIX_SEARCH_ORDER");

			  		} else if (m_props instanceof Applet) {
					domainSuffixSearchOrder = 
						(String) ((Applet)m_props).getParameter(
												"DOMAIN_SUFFIX_SEARCH_ORDER");
				}
			}

			if (domainSuffixSearchOrder != null){
		  		StringTokenizer stz = new StringTokenizer(domainSuffixSearchOrder,";");
				String[] list =  new String[stz.countTokens()];

				for(int i=0;i < list.length ;i++){
					list[i] = stz.nextToken();
					try {

						String name = hostName +"."+ list[i] ;
				
						ProgressInetAddress	inet;
						inet = ProgressInetAddress.getByName(name);
						m_host = inet.getHostName();
						m_resolvedHost = inet.getHostAddress(true);

						return;

					} catch (UnknownHostException e2) {
						uex = e2;
					}
				}
			}
			//rethrow the exception as there is no domain suffix resolved
			throw uex;
		}
    }

	public AutoVec cloneBrethren(){
		return (AutoVec)m_brethren.clone();
	}

	
	/**
	 * Returns whether security is enabled on this connection.
	 * @return boolean
	 */
	public  boolean isSecure(){
		return getSecurityContext().isSecurityEnabled();
	}

  private ISocketDropHandlerChainFactory m_socketDropHandlerChainFactory;
    public ISocketDropHandlerChainFactory getSocketDropHandlerChainFactory(){
        return m_socketDropHandlerChainFactory;
    }
    public void setSocketDropHandlerChainFactory(ISocketDropHandlerChainFactory factory){
        m_socketDropHandlerChainFactory = factory;
    }
    
    IDoubtResolver m_applicationResolver = null;
	
	public void setApplicationLevelResolver (IDoubtResolver resolver){
		m_applicationResolver = resolver;
	}


	public IDoubtResolver getApplicationLevelResolver (){
		return m_applicationResolver;
	}

	protected SocketDropHandler m_dropHandler = null;

	/**
	 * Set connection state to connected 
	 */
	public void setConnected() {
		// Sets the state without notifying waiters on this monitor or on m_stateMutex.
		this.m_state = CONNECTED;
	}

	/**
	 * Returns true if this connection has to be synchronized after a failover.
	 */
	public boolean needsConnectionSynchronization() {
		// Without a pending tunnel request, CONNECTED and DISCONNECTING need sync. With one, the
		// check runs under the request's lock, and a CONNECTING channel whose request is still
		// ENQUEUED also needs sync.
		TunnelRequest pending = this.getPendingTunnelRequest();

		if (pending == null) {
			if (m_state == CONNECTED || m_state == DISCONNECTING)
				return true;
			else
				return false;
		} else {
			synchronized (pending) { 
				if (this.m_state == CONNECTED || this.m_state == DISCONNECTING)
					return true;
				if (this.m_state == CONNECTING && pending.getStatus() == Job.ENQUEUED)
					return true;
				return false;
			}
		}

	}
	
	/**
	 * Get synchronization data
	 * @return ConnectionSyncData
	 */
	public ConnectionSyncData getSyncData() {
		// A child reports the root's uid. The client id is built from that uid and this appid,
		// together with the current state, delivery flag and ack mode.
		String uid = null;
		
		if (m_channel > 0)
			uid = this.m_conZero.getEffectiveUid();
		else 
			uid = this.getEffectiveUid();

		return new ConnectionSyncData((byte) 0, m_channel, 
		  	SessionConfig.stringToClientId(uid, this.getApplicationId()), m_state, m_deliveryStarted, null, m_ackMode);
	}
	/**
	 * removeTunnelIfDisconnecting - returns true if we were told to disconnect 
	 * and now are removing this connection!
	 * 
	 * @return
	 */
	public boolean removeTunnelIfDisconnecting()
	{
		if(m_state == DISCONNECTING)
		{
			this.disconnectReply();
			return true;
		}
		return false;
	}
	

	/**
	 * Used to internally connect tunnel after a failover sync.
	 */
	public boolean internallyConnectTunnel(ConnectionSyncData csd) 
		throws EGeneralException 
	{
		// Failover sync entry point. A pending tunnel request is completed with the synced data,
		// and its waiter decides the outcome. A CONNECTED channel is re-registered on the current
		// context with the root's drop handler, its security is set up and its directed subject is
		// bound. Any other state returns false.
		TunnelRequest req = this.getPendingTunnelRequest();
		
		if (req != null) {
			req.completeInternally(csd);
			return true;
		} else if (m_state == CONNECTED) {
			m_dropHandler = this.m_conZero.m_dropHandler;

			ClientSecurityContext csc = csd.getClientSecurityContext();
			ConnectionContext connCtx = this.getContext();

			connCtx.newChannel(this, csd.getChannel());
			configQOP(csc);
			m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(),
																 m_appid,
																 "*",
																 "#",
																 "*"));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always ends in connectSuccess; key exchange on the listener starts only when QOP security is
	 * enabled.
	 */
	private void configQOP(ClientSecurityContext csc)
	{
		// Only start key exchange if security is enabled.
		if (csc.isQopSecurityEnabled())
			getContext().getClientListener().setupSecurity(csc, this.getChannel());

		this.connectSuccess(csc);
	}
	

	//tunnel request support
	private TunnelRequest m_pendingTunnelRequest = null;
	public TunnelRequest getPendingTunnelRequest()
		{ return m_pendingTunnelRequest; }
	public void setPendingTunnelRequest(TunnelRequest req)
		{ m_pendingTunnelRequest = req; }

	/**
	 * Request whose completion also attaches the channel. A true first reply flag, or a CONNECTED
	 * sync state, registers the channel on the context and sets CONNECTED before the waiter is
	 * released.
	 */
	class TunnelRequest extends Request {
		ConnectionSyncData m_csd = null;
		
		TunnelRequest(Envelope request, IJobResolver resolver) {
			super(request, resolver);
		}

		synchronized void setReply(Envelope rep) {
			try {
				boolean success = rep.getMessage().readBooleanAt(0);
				if (success) {
					Connection.this.getContext().newChannel(Connection.this, Connection.this.m_channel);
					Connection.this.m_state = CONNECTED;
				}
			} catch (IOException e) {
			}
			// The waiter is released even when the flag could not be read; connectWithRecoveryOpt
			// then reads the same reply itself.
			super.setReply(rep);
		}
		
		synchronized void completeInternally(ConnectionSyncData csd) {
			m_csd = csd;
			if (this.m_csd.getState() == CONNECTED) {
				Connection.this.getContext().newChannel(Connection.this, Connection.this.m_channel);
				Connection.this.m_state = CONNECTED;
			}
			// A null reply marks completion, and the now non-null sync data is how the waiter
			// tells the two paths apart.
			super.setReply(null);
		}
		
		ConnectionSyncData getConnectionSyncData()
			{ return m_csd; }
	}

	/**
	 * Wraps the error as a publication exception for the rejected envelope's subject.
	 */
	final void handleRejection(Envelope rejected, int errorCode, String message)
	{
		m_rejectionListener.onRejection(
			rejected, Publication.buildException(errorCode, 
				rejected.getSubject(), message));	
    }
	

	/**
	 * Returns the default version regardless of the broker's version; the method is public and not
	 * final, so subclasses can override it.
	 */
	public byte selectSessionVer 
		(byte defaultSessionVer, byte ServerSessionVer)
	{
		return defaultSessionVer;
	}
	
	/**
	 * A "listener" for updates to fault tolerance topologies
	 *
	 */
	
	class AcceptorUpdateHandler implements IMessageHandler {
		ReconnectHelper m_rh = null;
		
		AcceptorUpdateHandler(ReconnectHelper rh) {
			super();
			m_rh = rh;
		}

		/**
		 * Message body: an int count and that many UTF local URLs, then the same for standby URLs;
		 * a count of 0 or less gives null. The reconnector receives both lists and reloads its
		 * connect table, and any error is logged rather than thrown.
		 */
		public void handleMessage (Session s, Envelope env) {
			try {
				Message msg = env.getMessage();
				String[] localURLs = null;
				String[] standbyURLs = null;
				int count = msg.readInt();
				if (count > 0) {
					localURLs = new String[count];
					for (int i = 0; i < localURLs.length; i++) {
						localURLs[i] = msg.readUTF();
					}
				}
				count = msg.readInt();
				if (count > 0) {
					standbyURLs = new String[count];
					for (int i = 0; i < standbyURLs.length; i++) {
						standbyURLs[i] = msg.readUTF();
					}
				}
				this.m_rh.notifyRedundancyAssociation(localURLs, standbyURLs);
				this.m_rh.reloadConnectTable();
			} catch (Exception ex) {
				SessionConfig.logMessage(ex, SessionConfig.getLevelWarning());
			}
		}
	}

	/**
	 * Stores the values without publishing; performPostConnectOperations publishes them on the
	 * next connect when instrumented.
	 */
	public void setLGSetting(boolean isInstrumented, int downStreamNodeType) {
		m_isLGInstrumented = isInstrumented;
		m_downStreamLGNodeType = downStreamNodeType;
	}

	/**
	 * A null or blank name uses SessionConfig.COMPRESSION_FACTORY. An unknown name throws with a
	 * formatted message and leaves the field null.
	 */
	public void initCompressionFactory(String factoryNameParam) throws EInvalidCompressionFactory {
		String factoryName = factoryNameParam;
		
		if (factoryName == null || factoryName.trim().length() == 0)
			factoryName = SessionConfig.COMPRESSION_FACTORY;
			
		m_compressionFactory = CompressionFactory.getInstance(factoryName);
		
		if (m_compressionFactory == null) {
			String err = progress.message.client.prAccessor.getString("INVALID_COMPRESSION_FACTORY");
			String[] obj = new String[] { factoryName } ;
			String msg = prMessageFormat.format (err, obj);
			throw new EInvalidCompressionFactory(msg);
		}
	}

	public void resetCompressionFactory() { m_compressionFactory = null; }

	public ICompressionFactory getCompressionFactory() { 
		return m_compressionFactory;
	}

	public void setMetricsListener(IMetricsListener listener) {
		m_metricsListener = listener;
	}
	public IMetricsListener getMetricsListener() {
		return m_metricsListener;
	}
	


	public void updateBytesRcvdStats(long value) {
		if (m_metricsListener != null)
			m_metricsListener.updateBytesRcvdStats(value);
	}
	
	public void updateBytesDelvdStats(long value) {
		if (m_metricsListener != null)
			m_metricsListener.updateBytesDelvdStats(value);
	}

	public void notifyNewLGSetting(boolean isInstrumented, int downStreamNodeType) throws EGeneralException {
		this.publishLGSetting(isInstrumented, downStreamNodeType, false);
	}

	/**
	 * Publishes an LG admin message (a boolean, then an int) when init is true or either value
	 * changed, recording the new values first.
	 */
	public void publishLGSetting(boolean isInstrumented, int downStreamNodeType, boolean init) throws EGeneralException {
		if (init || !(isInstrumented == m_isLGInstrumented && downStreamNodeType == m_downStreamLGNodeType)) {
			m_isLGInstrumented = isInstrumented;
			m_downStreamLGNodeType = downStreamNodeType;

			Message req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".LG");
			req.writeBoolean(isInstrumented);
			req.writeInt(downStreamNodeType);
			m_defaultSession.publish(req);
		}
	}

  /**
  * Whether the broker retains the JMS non durable state.
  **/
  public boolean getBrokerRetainsJMSNonDurableState(){
	  return this.m_brokerRetainsJMSNonDurableState;
  }

  public void setBrokerRetainsJMSNonDurableState(boolean brokerRetainsJMSNonDurableState){
  	this.m_brokerRetainsJMSNonDurableState = brokerRetainsJMSNonDurableState;
  }

  private static volatile Connection s_adminConnection;

  /**
   * VM-wide counter behind appid suffixes. It is incremented under the class lock, so concurrent
   * channels never receive the same value, and it starts at 0.
   */
  private static long getNextCounter()
  {
    long result = 0;
    synchronized (Connection.class)
    {
      result = s_counter++;
    }
    return result;
  }

  private static long s_counter;
  private int m_channel;
  
  private boolean m_disableFlowControl = false;
  
  /**
   * Upper bound on the size of the shared brethren table, checked before a child channel takes a
   * slot.
   */
  public static final int MAX_CHANNELS = 0x40000000;

	/**
	 * Channel-indexed table of every connection sharing one socket; the root's table is handed to
	 * each child, and slot changes synchronize on it.
	 */
	protected AutoVec m_brethren;

  /**
   * A child asks the root; a root without broker parameters reports false.
   */
  public boolean isEnterpriseEdition() {
    if(m_channel == 0) {
      if(m_brokerConnectParms != null) {
        return m_brokerConnectParms.isEnterpriseEdition();
      }
      return false;
    }
    else {
      return m_conZero.isEnterpriseEdition();
    }
  }
  
}
