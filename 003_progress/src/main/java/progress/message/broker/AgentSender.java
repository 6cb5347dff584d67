package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.PluggableSecureOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.crypto.Cipher;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.EUnsupportedMgramException;
import progress.message.crypto.SecureOutputStream;
import progress.message.ft.FailoverConfig;
import progress.message.interbroker.InterbrokerConfig;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IProtocolAdapter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.strm.StreamFactory;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.ICompressionFactory;
import progress.message.util.IDumpable;
import progress.message.util.IMetricsListener;
import progress.message.util.LongHashTable;
import progress.message.util.OutputStreamWrapper;
import progress.message.util.capture.CaptureBuffer;
import progress.message.util.capture.CaptureOutputStream;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISubject;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.MgramTrace;

/**
 a Sender for a AgentConnection
 */

public class AgentSender extends Sender implements IReenqueuer {

	/**
	 Maximum # of Channels(ClientContexts) allowed in a Default 
	 Dispatch List. If the # of channels exceeds this, switch
	 to use a different dispatch list class.
	 */
	private static final int MAX_CHANNELS_IN_DEF_DISPLIST = 100;

	// the connection over whose socket IO will be sent
	protected AgentConnection m_connection;

	/** currently attached ClientContexts */
	private AutoVec		m_ccs = new AutoVec();
	/** Provides ClientContext to channel lookup */
	private Hashtable		m_channels = new Hashtable();

	/** Provides access to sender state of queue applications
	 *  (used by ClientContexts) */
	private LongHashTable		m_qSenderState;

	/** Provides Sending ability to ClientContexts */
	private AutoVec		m_outboxes = new AutoVec();
	/** the Dummy OutBox */
	private IBrokerOutBox		m_dummyOutBox;

	/**
	 Used to (de)MAC/digest, encrypt AND decrypt message headers.
	 Null if <code>Config.ENABLE_QOPSECURITY == false</code>.
	 */
	private final IMessageProtection m_mp;	
	private final IMessageProtection m_decryptMp;	

	/** Indicates whether this agent sender thread has started */
	private boolean		m_started = false;

	/** signal to quit now */
	private volatile boolean		m_abort = false;

	/** indicates whether this agent sender thread has finished */
	private boolean		m_senderIsDone = false;

	/** version of client mgram (set after handshake) */
	private byte		m_clientMgramVersion = 26;

	/** secure output stream handed to the mgram converter */
	private ISecureOutputStream m_sos;

	/** converter to handle delivery of Sender-specific mgram flavors */
	private IMgramConverter m_converter;

	/**
	 * Maps each queue to a Vector of messages to restore. Locking this table also guards
	 * m_idmrEvtList.
	 */
	private Hashtable	m_reenqueueTable	= new Hashtable();
	private ArrayList	m_idmrEvtList	= new ArrayList();

	/** does the sender have any reenqueues to process? */
	private boolean		m_hasReenqueues;

	/** Default MgramDeliveryContext instance that is reused all the time. 
	  This default instance is to reduce memory recycling. Specific
	  MgramDeliveryContext instances should be instantiated on demand
	  by IMgramConverter implementations.
	  */
	private final MgramDeliveryContext m_deliveryContext;
	
	//upgrade issues, support older client correct Mgram
	private ASProtocolAdapter	m_protocolAdapter = null;
	
	/**
	 Factory for compression OutputStreams.
	 or null if compression not enabled
	 */
	private ICompressionFactory m_compressionFactory = null;

	/** Has bytes delivered metrics been enabled for some instance of the broker */
	private static boolean m_hasEnabledBytesMetrics = false;

	/** Has messages delivered metrics been enabled for some instance of the broker */
	private static boolean m_hasEnabledMsgsMetrics = false;

	/** Statistic: total number of bytes delivered (per second)
	 *  This is a statistic reserved for the internal use so that the broker
	 *  is able to calculate overall health */ 
	public static final IMetricIdentity BROKER_BYTES_DELIVEREDPERSECOND_METRIC
		= MetricsFactory.createMetricIdentity(new String[] { "broker", "bytes", "DeliveredPerSecond" });
	/**
	 * Static and shared by all senders. It stays null until enableMetrics registers it, and null
	 * updates are skipped.
	 */
	private static IStatistic m_bytesDeliveredPerSecond;

	/** Statistic: number of messages delivered (per second)
	 *  This is a statistic reserved for the internal use so that the broker
	 *  is able to calculate overall health */ 
	public static final IMetricIdentity BROKER_MSGS_DELIVEREDPERSECOND_METRIC
		= MetricsFactory.createMetricIdentity(new String[] { "broker", "messages", "DeliveredPerSecond" });
	private static IStatistic m_msgsDeliveredPerSecond;

	/** Statistic: number of messages delivered
	 *  This is a statistic reserved for the internal use so that the broker
	 *  is able to calculate overall health */ 
	public static final IMetricIdentity BROKER_MSGS_DELIVERED_METRIC
		= MetricsFactory.createMetricIdentity(new String[] { "broker", "messages", "Delivered" });
	private static IStatistic m_msgsDelivered;


	/** event listener for performance metrics **/
	private IMetricsListener m_metricsListener = null;
	

	/** <code>true</code> iff this connection is an admin connection. */
	private boolean m_isAdminConnection;
	
	
	// guards the lazy initialization of the output stream
	private Object m_initSyncObject = new Object();
	
	/**
	 * When set, pings follow a fixed interval even on a busy connection, and the idle wait is
	 * measured from the last ping.
	 */
	private boolean m_pingTimeoutEnabled = false; //set when ping timeout or socket keepalive is in effect
	private int m_pingInterval = 0;
	/**
	 * Built once; every ping sends this same instance.
	 */
	private IMgram m_pingMgram = MgramFactory.getMgramFactory().buildPingRequest(new byte[0], 0);
	protected boolean m_needExtendedPing = false;  // is initial ping to be an 
												//extended ping to communicate connection count
	
	protected IMgram getPingMgram(){
		return(m_pingMgram);
	}
	
	public void sendPingMgram() throws IOException {
		sendThrough(getPingMgram());
	}

	/** The dispatch list to handle channel selection */
	private IDispatchList m_dispatchList;
 
	/** reset the disatch list class if this is true */
	private boolean m_resetDispatchClass = false;

	/** Set to true after resetDispatchClass has been done */
	private boolean m_resetDispatchClassCompleted = false;
	
	/** store reference to the final Socket OutputStream for compressoing
	 * at a later time if negotiated that way
	 */
	private OutputStream m_socketStream;

	// out may change from socketStream to part of a compressionStream
	private OutputStreamWrapper m_compressionStreamWrapper = null;
	
	/**
	 * Fixed for the sender's lifetime.
	 */
	private final boolean DIAG_MGRAM_HISTORY;

	/** our diagnostics capture buffer, if enabled */
	private CaptureBuffer	m_cb;

	/** prefix of this sender's thread name */
	protected String m_threadNamePrefix;
	
	/** constructor used by non-default connections */
	public AgentSender ( AgentConnection connection )
		throws IOException
	{
		this("AgentSender of", connection);
		
        
	}
	/** constructor used by non-default connections */
	public AgentSender ( String name, AgentConnection connection)
		throws IOException
	{
		super(name, connection);
		m_connection = connection;
		// initialize as early as possible; the dummy outbox below uses it
		m_isAdminConnection = m_connection.isAdminConnection();
		m_deliveryContext = new MgramDeliveryContext();
        
		// remember the thread name prefix
		m_threadNamePrefix = name;
		setThreadNameHelper();
		// Either the session switch or debug flag 8192 enables mgram history capture.
		DIAG_MGRAM_HISTORY = SessionConfig.DIAG_MGRAM_HISTORY || checkDebugFlags(8192);
		
		m_dispatchList = new DefaultDispatchList();
		
		
		// Outbox for channels without one. It writes synchronously on the caller's thread and
		// drops IOExceptions, so send() never throws. It counts delivered bytes but not messages.
		class DummyOutBox implements IBrokerOutBox {
			public void sendThrough(IMgram mg) {
				try {
					AgentSender.this.sendThrough(mg);
					
					if (( m_hasEnabledBytesMetrics || m_connection.hasEnabledBytesDelvdMetrics() ) && !m_isAdminConnection) {
						long mgramLength = mg.networkLength();
						updateStatistic(m_bytesDeliveredPerSecond, mgramLength);

						if (m_metricsListener == null) {
							m_connection.updateBytesDelvdStats(mgramLength);
						}
					}
					
				} catch(IOException e) {
                    
				}
			}
			public void setMinSendPriority(int prio) {
			}
			/**
			 * One lock object for every send through the dummy outbox.
			 */
			public Object getSyncObj() {
				return this;
			}
		}
        
		m_dummyOutBox = new DummyOutBox();
        
		// Both fields are final, so each path must assign them. With QOP security off they stay
		// null.
		if (!Config.ENABLE_QOPSECURITY) {
			m_mp = null;
			m_decryptMp = null;
			return;
		}
        
		// Two separate protection instances: m_mp is later put in encrypt mode and m_decryptMp in
		// decrypt mode. A failure to create either surfaces as EAssertFailure.
		IMessageProtection mp = null;
		//
		// Initialize message protection (for computing message digests/MACs)
		// (TODO: EAssertFail should never occur)
		//
		try {
			mp = AbstractCipherSuite.getNewMessageProtectionInstance();
		}
		catch (Exception ex) {
			throw new EAssertFailure(ex);
		}
		finally {
			m_mp = mp;
		}
		try {
			mp = AbstractCipherSuite.getNewMessageProtectionInstance();
		}
		catch (Exception ex) {
			throw new EAssertFailure(ex);
		}
		finally {
			m_decryptMp = mp;
		}
	} 

	/** set our thread's name to something reasonable */
	private void setThreadNameHelper ( ) {
		setThreadName();
	} 

	/**
	 * Initialize the message protection instances for computing message digests/MACs
	 * (and encryptions/decryptions of message headers).
	 */
	public void initMessageProtection(byte[] sessionKey){
		// Only valid with ENABLE_QOPSECURITY on, since otherwise both fields are null. Both must
		// use the same session key.
		m_mp.init(Cipher.ENCRYPT_MODE, sessionKey);
		m_decryptMp.init(Cipher.DECRYPT_MODE, sessionKey);
	}

	/** Callback override just to clean up raw casting */
	protected void callback ( String text,  int method,  Object params ) {
		super.callback(text, method, params);
	} 

	/**
	 * (Lazily) initialize the OutputStream once a Socket is available.
	 *     
	 * This method will be called during the lifetime of every AgentSender.  
     * Only the first thread to call this method will need to do the 
     * initialization. Other threads can simply return from this method.
	 */
	private final OutputStream initialize () throws IOException {
        
	    // Builds the output chain once, under m_initSyncObject. The chain is the socket stream,
	    // then an optional compression wrapper, then an optional capture stream. Later callers get
	    // the existing m_out.
	    synchronized (m_initSyncObject) {
	        
	        // already initialized
            if ( m_out != null ) {
                return (m_out);
            }
            
            try {
                m_out = m_socketStream = 
                    StreamFactory.getSenderOutputStream(
                        m_connection.getSocket(),
                        m_connection.getMaxSendBufferSize(), 
                        m_connection.getMinSendBufferSize(), 
                        m_connection.getInitialSendBufferSize(),
                        Config.ENABLE_CHECKSUM && !m_isAdminConnection );
                if (checkDebugFlags(64)) {
                    debug ( "Created OutputStream " + m_out);
                }
                // The wrapper goes in before compression is negotiated, so convertStream can swap
                // in a deflater without replacing m_out. Many methods use m_out as a lock, and
                // replacing it would break their mutual exclusion.
                if (Config.ENABLE_COMPRESSION && !m_isAdminConnection) {
                    m_out = m_compressionStreamWrapper = new OutputStreamWrapper(m_socketStream);
                    }
                if ( DIAG_MGRAM_HISTORY && !m_isAdminConnection ) {
                    int captureSize = SessionConfig.SENDER_CAPTURE_BUFFER_SIZE;
                    
                    // with a capture filter, start small; connect() resizes once the client is known
                    if (SessionConfig.CAPTURE_BUFFER_FILTER.length() > 0) {
                        // With a capture filter the buffer starts at 4096. connect() grows it or
                        // drops it once the channel 0 client is known.
                        captureSize = 4096;
                        }
                    
                    // The capture stream sits outermost and records the bytes before compression.
                    CaptureOutputStream cos 
                        = new CaptureOutputStream(m_out, captureSize);
                    m_cb = cos.getCaptureBuffer();
                    m_out = cos;
                }
                
            }
            catch ( NullPointerException ex ) {
                // the connection is already gone; close now
                BrokerComponent.getComponentContext().logMessage(
                                                                 prAccessor.getString("PREMATURELY_CLOSED_CONNECTION"),
                                                                 Config.WARNING);
                // Marks the connection failed before throwing, so both sendThrough callers and
                // threadMain see an IOException.
                fatalError();
                throw new IOException(prAccessor.getString("PREMATURELY_CLOSED_CONNECTION"));
            }
            
            
            // m_sos wraps the final m_out but is not installed as m_out. It is reachable only
            // through the converter's properties.
            if (Config.ENABLE_QOPSECURITY) {
                
                if (m_mp.isSonicCipherSuite()) {
                    m_sos = new SecureOutputStream(m_out, m_mp, new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]);
                }
                else {
                    m_sos = new PluggableSecureOutputStream(m_out, m_mp);
                }
                
            }

            // Must follow the m_sos assignment, because initializeConverter stores m_sos in the
            // converter properties.
            initializeConverter();

            return m_out;
		
	    }
	}

    /**
     * Initialize the MGram converter for this connection.
     */
	private void initializeConverter() {
		// Uses the version in effect at first initialize. A later setClientMgramVersion does not
		// rebuild the converter. An unsupported version falls back to 26, the field default.
		try {
            m_converter = 
                MgramFactory.getMgramConverter(m_clientMgramVersion);
        } 
        catch (EUnsupportedMgramException e) {
            m_converter = MgramFactory.getMgramConverter(26);
        }
        Hashtable mgramProperties = new Hashtable();
        if ( m_sos != null ) {
            mgramProperties.put(MgramConstants.SECURE_OUTPUT_STREAM, m_sos);
        }
        if ( m_mp != null ) {
            mgramProperties.put(MgramConstants.MESSAGE_PROTECTION, m_mp);
        }
        if ( m_decryptMp != null ) {
            mgramProperties.put(MgramConstants.DECRYPT_MESSAGE_PROTECTION, m_decryptMp);
        }
        mgramProperties.put( MgramConstants.TTE_TTL_CONVERT, new Boolean(true));
        m_converter.initializeConverter(mgramProperties);
	}

	/** Callback ...
	 @param cc ClientContext that needs to send IOs
	 @param channel ClientContext's channel
	 */
	public void connect ( IClientContext cc,  int channel ) {
        
		Integer Channel = new Integer(channel);
		//@todo check for duplicates
		//@todo check for attach timeout
        int ct=0;
		synchronized (this) {
            
			// add entries to lookup tables
			m_outboxes.setElementAt(cc, channel);
			// A channel already in use is overwritten without a check. The outbox and context
			// tables are indexed by channel; m_channels maps the context back to it.
			m_ccs.setElementAt(cc, channel);
			m_channels.put(cc, Channel);
            if (m_qSenderState != null) {
                m_qSenderState.remove(channel);
            }
            ct = m_ccs.numElements();
            // Only the channel 0 context sets the thread name, ping timing, protocol adapter and
            // capture filter.
            if ( channel == 0 ) {

                setThreadName();
                
                // setup our ping intervals (not for admin connections)
                if (!m_isAdminConnection) {
                	int appid = AddrUtil.clientIdToAppid(cc.getId());
                	
                	// Connections whose app id ends in $CONNECTION$ use the broker ping interval,
                	// with timeout only when it is positive.
                	if (cc.getAppid().endsWith("$CONNECTION$")) {
                		m_pingInterval = Config.BROKER_PING_INTERVAL;
                		if (m_pingInterval > 0) {
                			m_pingTimeoutEnabled = true;
                		}
                	} else if (appid == Config.BROKER_APPID_SCODE || appid == InterbrokerConfig.BROKER_CONNECT_APPID_SCODE) {
                		// Broker and interbroker links use the cluster interval. Load balancing
                		// forces the timeout on and an extended first ping.
                		m_pingInterval = Config.CLUSTER_PING_INTERVAL;
                		if (Config.CLUSTER_PING_TIMEOUT > 0) {
                			m_pingTimeoutEnabled = true;
                		}
                		/** if load balancing is enabled, send an extended ping
                		 *  to let the other broker know the connection count
                		 *  for the load balancing 
                		 */
                		if (Config.ENABLE_LOAD_BALANCING && Config.LOAD_BALANCING_WEIGHT > 0) {
                			m_pingTimeoutEnabled = true;
                			m_needExtendedPing = true;
                		}
                	} else if (appid == FailoverConfig.RM_CONNECT_APPID_SCODE || appid == FailoverConfig.RM_PRIMARY_APPID_SCODE || appid == FailoverConfig.RM_BACKUP_APPID_SCODE) {
                		m_pingInterval = (int) Config.FT_PING_INTERVAL;
                		if (Config.FT_PING_TIMEOUT > 0) {
                			m_pingTimeoutEnabled = true;
                		}
                	} else {
                		// Other clients get the broker interval but no ping timeout, so they are
                		// pinged only when idle.
                		m_pingInterval = Config.BROKER_PING_INTERVAL;
                	}
                	if (m_pingTimeoutEnabled && checkDebugFlags(4)) {
                		debug("enabling ping timeout, pingInterval=" + m_pingInterval);
                	}
                }
                
                //setup to use socket keepalive
                ISocket socket = m_connection.getSocket();
                
                if (socket != null) {
                    
                    int kat = (int)socket.getKeepAliveTimeout();
                    
                    if (kat > 0) {
                        
                        m_pingTimeoutEnabled = true;
                        // A positive keepalive always enables the timeout and caps the interval.
                        // Example: keepalive 30000 with interval 60000 gives 30000, and with
                        // interval 0 it also gives 30000.
                        if(m_pingInterval>0)
                        	m_pingInterval = Math.min(kat, m_pingInterval);
                        else
                        	m_pingInterval=kat;
                        if (checkDebugFlags(4)) {
                            debug("enabling ping keepalive " + m_pingInterval + " miliseconds.");
                        }
                    }
                }
                //set up our message upgrader
                if ( m_connection.getClientSessionVer() < 32 ) {
                	// Sessions below 32 get the adapter. The converter reaches it through
                	// m_deliveryContext.
                	m_protocolAdapter = new ASProtocolAdapter(m_connection, m_mp, 
                	m_decryptMp);
                	m_deliveryContext.protocolAdapter = m_protocolAdapter;
                	}
                
                // m_cb is only set inside initialize, so m_out is not null here. Locking m_out
                // keeps the resize from racing with writes through the capture stream. A context
                // that does not match the filter drops the buffer, and annotation stops.
                if (m_cb != null && SessionConfig.CAPTURE_BUFFER_FILTER.length() > 0) {
                    String appid = cc.getAppid();
                    String uid = cc.getUid();
                    synchronized(m_out) {
                        if (SessionConfig.matchCaptureFilterToUidAppid(uid, appid)) {
                            m_cb.resize(SessionConfig.SENDER_CAPTURE_BUFFER_SIZE);
                            }
                        else {
                            m_cb.resize(0);
                            m_cb = null;
                            }
                        }
                    }
                
                }

            }
		
        // Checked outside the this-lock. The flag is set once and only wakes the sender; the
        // switch itself happens on the sender thread.
        if ( ct > MAX_CHANNELS_IN_DEF_DISPLIST ) {
            
            synchronized ( m_enqueuedLock ) {
                
                if ( !m_resetDispatchClass ) {
                    m_resetDispatchClass = true;
                    
                    notifySender  ( );
                }
            }
        }
 	}

	/** Callback to enqueue message and wake up sender thread
	 @param m message to be sent
	 */
	public void send ( IMgram m ) {
        
		int channel = m.getChannel();
		// A channel with no registered outbox falls back to the dummy outbox.
		IBrokerOutBox ob = getOutBoxByChannel(channel);
        synchronized ( ob.getSyncObj ( ) ) {
            // the default dummyOutBox.send must be thread safe 
            ob.sendThrough(m);
        }
	}
	public void sendThrough ( IMgram mg )
		throws IOException
	{
		// Creates the stream and converter on first use, which lets this run before threadMain.
		initialize();
		if (CALLBACK) {
			callback("AgentSender:SENDTHROUGH", 2,
				new Object[] {m_connection, mg});
		}
		
		//Deliver the message
		synchronized (m_out) {
			// Write and flush stay under m_out so they cannot interleave with the sender loop.
			// Unlike the loop, this always flushes immediately.
			m_converter.deliver(mg, m_out);
			m_out.flush();
			
			diagCollectMgram(mg);
		}
		
	} 

	/** Logs a dump of our history. */	
	final void dumpMgramHistory() {
        
		if (m_out instanceof IDumpable) {
			StringBuffer buf = new StringBuffer();
			buf.append("Sender History Dump:\n");
			buf.append("CSC:\n");
			ClientSecurityContext csc = m_connection.getSecurityContext(0);
			if (csc != null) {
				csc.dump(buf);
			}
			synchronized(m_out) {
				((IDumpable)m_out).dump(buf);
			}
			BrokerComponent.logMessage(buf.toString(),
				BrokerComponent.getLevelSevere());
		}
		else {
			BrokerComponent.logMessage("Sender output not dumpable: " + m_out,
				BrokerComponent.getLevelSevere());
		}
	} 

	private final void diagCollectMgram ( IMgram mg ) {
		if (m_cb != null ) {
			m_cb.annotate(MgramTrace.diagnosticString("", m_connection, mg));
		}
	} 

	/** Callback to detach ClientContext. Note that calling this method out
	 of order (i.e. when not coming from ClientContext.disconnect or in
	 case of serious disconnect problem) can cause serious problems.

	 @param cc the ClientContext to be detached
	 @param sync if <code>true</code>, will block until complete
	 */
	public void kill (IClientContext cc, boolean sync) throws InterruptedException	{

		// A context that is not attached gives -1. Nothing is removed, but the sender is still
		// notified.
		Integer Channel = (Integer)m_channels.get(cc);
		int channel = Channel != null ? Channel.intValue() : -1;

		if (sync) {
			if (Channel != null) {
				// Waits for the sender to take up pending work and then finish its pass. Each wait
				// is capped at 60 seconds and rechecked, and the wait ends early if the thread
				// died or finished.
				synchronized (m_enqueuedLock) {
					while (m_msgEnqueued && isAlive() && !m_senderIsDone) {
						m_enqueuedLock.wait(60000);
					}
				}
				synchronized (m_dequeuedLock) {
					while (!m_allDequeued && isAlive() && !m_senderIsDone) {
						m_dequeuedLock.wait(60000);
					}
					removeChannel(channel);
					stopIfNoChannels();
				}
			}
		}
		else if (Channel != null) {
			removeChannel(channel);
			stopIfNoChannels();
			// Wakes anything blocked on the context once its channel is gone.
			synchronized (cc.getSyncObj()) {
				cc.getSyncObj().notifyAll();
			}
		}
		notifySender();
	} 
	/** Remove ClientContext from channel lookup tables

	 @param channel channel of cc
	 */
	protected synchronized void removeChannel(int channel) {
		IClientContext cc = (IClientContext)m_ccs.elementAt(channel);
		// A second removal of the same channel does nothing.
		if (cc == null) return;
		// clean entries from lookup
		m_ccs.setElementAt(null, channel);
		m_outboxes.setElementAt(null, channel);
		m_channels.remove(cc);
        
	} 

	/** Cleans up connection and sender if there are no more clients
	 attached.
	 */
	private synchronized void stopIfNoChannels() {
        
		if (m_ccs.numElements() == 0) {
			// Losing the last channel aborts the sender only when called from another thread.
			// Reenqueues are flushed on every call, on the caller's thread.
			if (Thread.currentThread() != this) {
				if (DEBUG) debug("thread interrupted by other thread");
				setAbort();
			}
		}
        
		flushReenqueues();
        
	} 

	public void setMinSendPriority(int prio, int channel)	{
		getOutBoxByChannel(channel).setMinSendPriority(prio);
		
	} 

	/** Sets the version of the Mgram that the client understands.  Called
	 after client handshake
	 */
	public void setClientMgramVersion ( byte version ) {
            
		m_clientMgramVersion = version;
        
	} 
    // switch from admin stream to regular stream
    public void convertStream ( byte streamVersion, 
			byte streamFlags,
			ICompressionFactory cf ) 	
    	throws IOException {
	    	
    	m_compressionFactory = cf;
    	
		if (checkDebugFlags(64)) {
			debug("Calling convertStream streamVersion= " 
				    	+ streamVersion
				    	+ " streamFlags= " 
				    	+ streamFlags);
		}
	    		
		/* -------------------------------
		 * START - critical section for m_out
		 * -------------------------------
		 */ 
		synchronized (m_out) {
			// Rebuilds the innermost socket stream under m_out so no mgram is half-written across
			// the change.
			StreamFactory.setupSegmentedStream(m_socketStream,
						    streamVersion,
						    streamFlags,
						    m_connection.getSocket(),
						    m_connection.getMaxSendBufferSize(), 
						    m_connection.getMinSendBufferSize(), 
						    m_connection.getInitialSendBufferSize());
			if (m_compressionFactory != null )	{
				// set up new compression stream
				
				if (DebugState.getDiagnosticFlags
					("IMetricsListener") > 0) {
					m_metricsListener = m_connection;
				}
				
				// Installs the deflater inside the wrapper created in initialize, so m_out itself
				// stays the same object.
				OutputStream cos = m_compressionFactory.getDeflaterOutputStream(m_compressionStreamWrapper.getOutputStream(),m_metricsListener);
				m_compressionStreamWrapper.setOutputStream(cos);
			}			    	
		}
		/* -------------------------------
		 * END - critical section for m_out
		 * -------------------------------
		 */ 
	
	} 
                   
	public byte getClientMgramVersion ( ) {
		return m_clientMgramVersion;
        
	}
	/**
	 * Check and possibly send a ping or keepalive
	 * if checkOnly is true, don't actually send
	 * @param lastPingTime last time a ping was sent
	 * @param idle running off of an idle timeout or checker
	 * @param checkOnly just check
	 * @return last ping time
	 * @throws IOException
	 */
	private long pingIfIdle(long lastPingTime, boolean idle, boolean checkOnly) throws IOException {
        long newPingTime = lastPingTime;
        // Pings only when idle or with ping timeout on, and only with a positive interval.
        // Example: interval 30000, last ping 100000, now 131000 gives a ping and returns 131000.
        // With checkOnly it returns the new time without sending, and callers send later outside
        // their lock.
        if ((idle || m_pingTimeoutEnabled) && m_pingInterval > 0) {
            long currentTime = System.currentTimeMillis();
            if ( (currentTime - lastPingTime) >= m_pingInterval ) {
            	if (!checkOnly) {
            		sendThrough(getPingMgram());
            	}
                newPingTime = currentTime;
                if (!checkOnly && checkDebugFlags(4)) {
                    debug("ping " + (idle ? "idle" : "") + " connection at " + lastPingTime);
                }
            }
        }
        return(newPingTime);
    }
	/**
	 * Sender thread body. Each pass waits under m_enqueuedLock for queued mgrams, reenqueues, a
	 * due flush, a due ping or idle expiry. It then clears the flags, does reenqueues, pings,
	 * flushes and disconnects outside that lock, drains every dispatchable ClientContext, decides
	 * whether to flush, and finally signals m_allDequeued for kill(sync).
	 */
	public void threadMain(){
		m_started = true;
		// An abort before the thread ran still cleans up stats and releases kill(sync) waiters.
		if (m_abort) {
			if (DEBUG) debug(" aborting...");
			if (m_connection != null)
				m_connection.cleanupInstanceStats();
			notifyEnqueueDequeueLocks();
			return;
		}

		long currentTimeout = 0;
		long idleTimeout = 0;
		long connectionInactiveTime = 0;
		long senderInactiveStart = 0;
		long lastPingTime = 0;
		boolean sendDisconnect = false;

		boolean doFlush = false; 

		// The inner finally marks the sender done and releases every lock waiter on any exit. The
		// outer catches then sort the cause: IOException and other exceptions call fatalError,
		// while InterruptedException (abort or close) only cleans up instance stats.
		try {
		try {
            initialize();

            // send an extended ping to communicate connection count 
            // to the ping receiver thread
            if (this.m_needExtendedPing) {
            	if (checkDebugFlags(16384)) {
            		debug("send ping to update neighbor with the connection count info");
            	}
            	// The extended ping goes out before any queued mgram.
            	sendPingMgram();
            }
			lastPingTime = System.currentTimeMillis();
            
			boolean prevCanDelayFlush = false;
			boolean hasUnflushedMessages = false;
			long oldestSend = 0;
            
			if (checkDebugFlags(64)) {
				debug ( "Starting...");
			}
            
            boolean doReenqueues = false;

			while (true) {

				boolean doPing = false;
				long newPingTime = 0;
				boolean processMsgs = true;
    			// getIdleTimeout is in seconds. For example 60 becomes 60000 ms, and 0 disables
    			// the idle path.
    			idleTimeout = m_connection.getIdleTimeout() * 1000;    			
    		                		
				connectionInactiveTime = 0;    		            		
				senderInactiveStart = 0;
				
				synchronized (m_enqueuedLock) {

					// Don't assume we won't overwrite m_canDelayFlush
					// between waiting on an synchroniztion object
					// below.
					while (!m_msgEnqueued && !m_abort) {

						doPing = false;
						processMsgs = true;
						doFlush = false;
                        
                        // Reenqueues leave the wait without setting m_msgEnqueued. They are
                        // processed after the lock is released.
                        if ( m_hasReenqueues ) {
                            
                            doReenqueues = true;
                            break;
                        }

                        // With unflushed data, waits at most BROKER_SEND_DELAY. If nothing new
                        // arrives the pass only flushes. If more arrives, the next drain joins the
                        // same flush.
                        if (hasUnflushedMessages && Config.BROKER_SEND_DELAY > 0) {
                            m_enqueuedLock.wait(Config.BROKER_SEND_DELAY);
                            if (m_abort) {
                                throw new InterruptedException();
                            }
                            if (!m_msgEnqueued) {
                                doFlush = true;
                            }
                            break;
                        }
                        
						try {

							// Idle connection timeout handling ...
							if ((idleTimeout == 0) || m_connection.hasTimedOut()) {
	                			connectionInactiveTime = 0;
	                			senderInactiveStart = 0;
	                			
	                			// Without ping timeout this is the full interval. An interval of 0
	                			// makes wait(0) block until a notify.
	                			long waitTime = m_pingInterval;
								if(m_pingTimeoutEnabled) {
									
									// Waits only until the next ping is due. Example: interval
									// 30000 and 29500 elapsed gives 500. With 31000 elapsed the
									// value is -1000 and is raised to 1, because wait(0) would
									// block until notified.
									waitTime = m_pingInterval -(System.currentTimeMillis()-lastPingTime);
									if ( waitTime <= 0 ) {
									    waitTime =1;
									}
                                    if (checkDebugFlags(4)) {
                                        debug("wait for " + waitTime +" miliseconds.");
                                    }
								}
								m_enqueuedLock.wait(waitTime);
								if (m_abort) {
									throw new InterruptedException();
	                			}
							
	                			// pick up a possibly changed idle timeout
								if(!m_msgEnqueued){
									idleTimeout = m_connection.getIdleTimeout() * 1000;
								}
							} else {
								// connection idle timeout is enabled - 
								// use an interval waiting approach to decide whether or not to send a disconnect request
								
								currentTimeout = idleTimeout - connectionInactiveTime;

								// initialize senderInactiveStart here so that curentTimeout
								// calculation becomes effective the 2+ time through this code block
								if (senderInactiveStart == 0) senderInactiveStart = System.currentTimeMillis();

								// Waits out the rest of the idle allotment. Example: idleTimeout
								// 60000 with 45000 already inactive waits 15000. The inactive
								// counters are reset at the top of every outer pass.
								m_enqueuedLock.wait(currentTimeout);

								if (m_abort) {
									throw new InterruptedException();
								}

								// A message arrived. A due ping is flagged and sent first.
								if (m_msgEnqueued) {
									newPingTime = pingIfIdle(lastPingTime, true, true);
									if (newPingTime > lastPingTime) {
										doPing = true;
										processMsgs = m_msgEnqueued;
									}
									break;
								}

								// timer continuing to wait - Detect if Idle timeout has changed since the
								// first time through, if so initialize and continue
	                			int newIdleTimeout = m_connection.getIdleTimeout() * 1000;
				    			
								if (newIdleTimeout != idleTimeout) {
									if ( checkDebugFlags(4)) {
		                                debug("Idle Timeout has changed - starting a new timeout interval; new idle timeout = " + newIdleTimeout); 
		    						}
									connectionInactiveTime = 0;
									senderInactiveStart = 0;
									idleTimeout = newIdleTimeout;
	    						} else {
			    					// idle timeout is in effect - accumulate inactve time across
			    					// timeout interval and compare with expiration allotment
	                				long listenerInactiveStart = m_connection.getAgentListener().getInactive();

	                				if (listenerInactiveStart == 0) {
	                					// the AgentListener is active - it's OK that the AgentSender is inactive for the moment
		        						if ( checkDebugFlags(4)) {
			                                debug("Listener is active - no timeout");
			    						}
		        						connectionInactiveTime = 0;
		        						senderInactiveStart = 0;
	                				} else {
	                					// AgentListener & AgentSender both inactive 
	                					// compute the combined inactive time,
	        							// check to see if inactive for longer than the Idle timeout 
	                					long now = System.currentTimeMillis();

	                					// The connection counts as idle only as long as both
	                					// directions are. Example: sender idle 70000 and listener
	                					// idle 40000 gives 40000.
	                					connectionInactiveTime = Math.min((now - senderInactiveStart), (now - listenerInactiveStart));

	        							if ( checkDebugFlags(4)) {
	        								debug("waited " + currentTimeout + 
	       		   							      "; connectionInactiveTime= " + connectionInactiveTime +
	        								      "; senderInactive= " + (now - senderInactiveStart) +
	        				                          "; listenerInactive= " + (now - listenerInactiveStart) +
	        								      " idleTimeout= " + idleTimeout);
	    						        }

	        							// Restarting the ping clock here means the ping checks
	        							// just below find no ping due right after an idle
	        							// interval.
	        							lastPingTime = System.currentTimeMillis();
	        							
	        							if (connectionInactiveTime >= idleTimeout) {
	        								IClientContext cc = (IClientContext) m_ccs.elementAt(0);

	        								if (cc != null && !cc.isMgramQueueEmpty()) {
	        									// idle timeout has expired - but the message queue is not empty - 
	        									// reset and continue
	        									if ( checkDebugFlags(4)) {
		                                            debug("Out queue is not empty - no timeout; " +
		                                        		  "inactive= " + connectionInactiveTime); 
		                                        }
	        									// Zero makes the following pingIfIdle check report a
	        									// ping as due, so a busy but quiet channel 0 still
	        									// gets a ping.
	        									lastPingTime = 0;
	        									connectionInactiveTime = 0;
	        									senderInactiveStart = 0;
	        								} else {
	        									if ( checkDebugFlags(4)) {
		                                            debug("Idle connection timeout has expired - closing connection; connectionInactiveTime= " + connectionInactiveTime
		                    										+ " " + cc);
	        	                                }
	        	                                connectionInactiveTime = 0;
	        	                                senderInactiveStart = 0;
	        	                                // Only sets the flag. The disconnect requests are
	        	                                // written after m_enqueuedLock is released.
	        	                                sendDisconnect = true;
	        									
	        	                                lastPingTime = System.currentTimeMillis();
	        	                                if (m_abort) {
	        	                                	throw new InterruptedException();
	        	                                }
	        	                                newPingTime = pingIfIdle(lastPingTime, true, true);
	        	                                if (newPingTime > lastPingTime) {
	        	                                	doPing = true;
	        	                                	processMsgs = m_msgEnqueued;
	        	                                }
	        									break;
	        								}
	        							} // end if - expiration detected
	        						} // end else - both listener AND sender inactive
								} // end else - timeout period stays the same
								if (m_abort) {
									throw new InterruptedException();
								}
							}
							// end - Idle connection timeout handling
						}
						catch (Throwable e) {
                            // Also catches the InterruptedException thrown by wait when close()
                            // interrupts the thread. An abort always ends the thread. Otherwise
                            // the error is ignored only if a ping is due, and rethrown if not.
                            if (m_abort) {
                                throw new InterruptedException();
                            }
							newPingTime = pingIfIdle(lastPingTime, true, true);
							if (newPingTime > lastPingTime) {
								doPing = true;
								processMsgs = m_msgEnqueued;
								break;
							}
							else {
								throw e;
							}
						}

						if (m_abort) {
							throw new InterruptedException();
						}
						// Pings are only detected under the lock and sent after it is released.
						// processMsgs follows m_msgEnqueued, so a ping-only wakeup skips the
						// dispatch pass.
						newPingTime = pingIfIdle(lastPingTime, true, true);
						if (newPingTime > lastPingTime) {
							doPing = true;
							processMsgs = m_msgEnqueued;
							break;
						}
					}
                                        if (m_abort) {
                                            throw new InterruptedException();
                                        }

					// Keeps whether the previous pass allowed a delayed flush, then re-arms the
					// flag. Any notifyEnqueue(cc, false) before the next pass sets it back to
					// false. Holding a flush needs both passes to allow it.
					prevCanDelayFlush = m_canDelayFlush;
					m_canDelayFlush = true;
					
                    // this variable needs to be past from this method to a downstream method method
                    // so use a local copy.
                    if ( doReenqueues ) {
                        m_hasReenqueues = false;
                    }
					// Cleared before draining, so a notifyEnqueue that arrives during the drain
					// forces one more pass instead of being lost.
					m_msgEnqueued = false;
					// Marks a pass as running. kill(sync) removes channels under m_dequeuedLock,
					// so removal happens only between passes.
					synchronized (m_dequeuedLock) {
						m_allDequeued = false;
                    }
                    // The dispatch list is replaced only on the sender thread and under
                    // m_enqueuedLock, so notifyEnqueue's addDispatchable cannot run during the
                    // copy. This happens at most once.
                    if ( m_resetDispatchClass == true 
                         && !m_resetDispatchClassCompleted ) {
						switchDispatchList( );
                        m_resetDispatchClassCompleted = true;
                    }
					
					m_enqueuedLock.notifyAll();
				}

                if ( doReenqueues ) {
                    flushReenqueues();
                    doReenqueues = false;
                }

				if (doPing) {
					doPing = false;
					sendThrough(getPingMgram());
					lastPingTime = newPingTime;
                    if (checkDebugFlags(4)) {
                        debug("ping idle connection at " + lastPingTime);
                    }
				}

				if (doFlush) {
					doFlush = false;
					synchronized (m_out) {
						m_out.flush();
						hasUnflushedMessages = false;
						oldestSend = 0;
					}
				}

				if (sendDisconnect) {
					sendDisconnect = false;
					synchronized (m_connection) {
						// Checked under the connection lock so the disconnect requests are sent
						// once even if the remote side timed out first.
						if (!m_connection.hasTimedOut()) {
							if (checkDebugFlags(4)) {
								debug("Idle timeout expired - sending disconnect request");
							}
							m_connection.setTimedOut();
							sendDisconnectAll();
							hasUnflushedMessages = false;
							oldestSend = 0;
						} else {
							if (checkDebugFlags(4)) {
								debug("Connection has already timed out on the remote side");
							}
						}
						lastPingTime = System.currentTimeMillis();
					}
					// A disconnect pass delivers nothing more.
					continue;
				}

				// Idle connection timeout handling ...
				if (m_connection.hasTimedOut()) {
					if (checkDebugFlags(4)) {
						debug("Not sending messages because idle timeout has expired");
					}
					
					// A timed-out connection never delivers, but still reports the pass as done so
					// kill(sync) callers do not wait the full 60 seconds.
					synchronized (m_dequeuedLock) {
						m_allDequeued = true;
						m_dequeuedLock.notifyAll();
					}
					
					continue;
				}
				// end - Idle connection timeout handling
				if (!processMsgs) {
					processMsgs = true;
					continue;
				}

				boolean sentOneOrMore = false;

                // For DefaultDispatchList this enumerates m_ccs live. Slots may be null or change
                // during the pass, so missing elements, nulls and detached contexts (channel -1)
                // are skipped.
                Enumeration dispatchEnum = m_dispatchList.getDispatchListEnum();
                
                // try-catch ensures that a concurrent change to the enum will not cause an exception
                while ( dispatchEnum.hasMoreElements() ) {
                    IClientContext cc = null;
                    try {
                        cc = (IClientContext)dispatchEnum.nextElement();    
                    } catch ( NoSuchElementException ex ) {
                        continue;
                    }
                    if ( cc == null ) {
                        continue;
                    }
                    // A finalize() of a cc may have null its m_channel.
                    int channel = cc.getChannel();
                    if ( channel == -1 ) {
                        continue;
                    }
					boolean cloned = false;
					IMgram mgram;
					
					// Each ClientContext is drained completely before the next one. The abort flag
					// is checked before every mgram.
					while (!m_abort && (mgram = cc.getNextMgram()) != null) {

						// Not checkOnly, so during a long drain with ping timeout on, a ping is
						// written between mgrams once the interval passes.
						lastPingTime = pingIfIdle(lastPingTime, false, false);
						
						if (CALLBACK) {
							callback("AgentSender", 0,
								new Object[] {m_connection, mgram});
						}

						// For multi-hop routing to a remote broker the mgram is cloned before its
						// next hop is removed, so the queued original keeps its full route. The
						// cloned flag stops a second clone later.
						cloned = false;
						if ( cc.isRemoteBroker() 
						     && mgram.supportsRouting() 
						     && mgram.getRoutingHandle().isMultiHopRouting() ){
							try{
								if (!cloned) {
									mgram = (IMgram) mgram.protectedClone();
									cloned = true;
								}
							}catch (CloneNotSupportedException e){
								BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
							}
							mgram.getRoutingHandle().removeNextRouting(cc.getNodeNameForRemoteBroker());
						}
						
						if (CALLBACK) {
							callback("AgentSender 1", 1,
								new Object[] {mgram,
									new Boolean(mgram.hasSubject() &&
										!SessionConfig.isSystemSubject(mgram.getSubject())), 
										m_connection});
						}

						boolean doingLGIntrumentedMgram = false;
						// check whether the message is LG-instrumented
						if ( InterceptorManager.isMessageLGInstrumented(mgram) )
						{
							doingLGIntrumentedMgram = true;
							
							// A LG-instrumented mgram carrying message-key MAC, digest or
							// encryption ends the session: EAssertFailure reaches the Exception
							// catch, which calls fatalError.
							if ( Config.ENABLE_QOPSECURITY
								&& mgram.isSecure()
								&& ( SecurityLogic.isMKeyMacHeader(mgram.getSecurity())
								     || SecurityLogic.isMKeyDigest(mgram.getSecurity())
								     || SecurityLogic.isMKeyEncryption(mgram.getSecurity())
								)
							) {
								// fatal error, session will die
								throw new EAssertFailure ( "AgentSender.threadMain: incorrect security attributes for LG-instrumented message; "
										+ SecurityLogic.debugStringPrivate(mgram.getSecurity())
										+ ( mgram.hasSubject() ? ( "; topic= " + mgram.getSubject().toString()) : "") );						
							}

							//
							// Instrumented mgram might be edited? Therefore we don't want to
							// propagate a reference to the original mgram.  (The original mgram
							// will still in the penting table.)
							//
							if ( !cloned ) {
								try{
									mgram = (IMgram)mgram.protectedClone();
									cloned = true;
								}catch (CloneNotSupportedException e){}
							}
						}
						
						// m_deliveryContext is shared by every mgram, so each per-mgram field is
						// overwritten here before delivery.
						m_deliveryContext.guarFormatCorrected = false;

						m_deliveryContext.subjectFilter =  
							mgram.getBrokerHandle().getSubjectFilter(cc.getSubjectFilterId());
						m_deliveryContext.cloned = cloned;
						
						if (m_protocolAdapter != null) {
							// The adapter works against whichever cc is being drained, so this
							// must be set before each delivery.
							m_protocolAdapter.m_cc = cc;
							m_deliveryContext.protocolAdapter = m_protocolAdapter;
						}
						
						if ( doingLGIntrumentedMgram ) {
							if ( mgram.isPTP() ) {
								InterceptorManager.doActionalP2PSendJointPoint(mgram, cc);
							} 
							else {
								InterceptorManager.doActionalPubSubSendJointPoint(mgram, cc);
							}
						}
						
						if (Config.ENABLE_QOPSECURITY) {
							// Security contexts are looked up per channel for every mgram.
							m_deliveryContext.csc = m_connection.getSecurityContext(channel);
							if (m_deliveryContext.csc == null) {
								// Client security context no longer exists, continue to next context
								break;
							}
							synchronized (m_out) {
							    m_converter.secureDeliver(mgram, channel, 
							        m_deliveryContext.csc,
							        m_out, m_deliveryContext);	
								sentOneOrMore = true;
								diagCollectMgram(mgram);
							}
						}
						else {
							synchronized (m_out) {
							    m_converter.deliver(
							            mgram, channel, m_out,
							            m_deliveryContext);
							    sentOneOrMore = true;
							    diagCollectMgram(mgram);							}
						}

						if ((m_hasEnabledBytesMetrics || m_connection.hasEnabledBytesDelvdMetrics()) && !m_isAdminConnection) {
							long mgramLength = mgram.networkLength();

							updateStatistic(m_bytesDeliveredPerSecond, mgramLength);
							if (m_metricsListener == null) {
								m_connection.updateBytesDelvdStats(mgramLength);
							}
						}
						
                        // Message counts cover only types 2, 27 and 12, and skip 12 for queue
                        // browsers. Any other type hits the continue at default and skips the
                        // counting below. System and SonicMQ subjects are not counted either.
                        if (( m_hasEnabledMsgsMetrics || m_connection.hasEnabledMsgsDelvdMetrics() ) && !m_isAdminConnection) {
                            
                            boolean countMsgs = true;
                                
                                switch ( mgram.getType() ){
                                    
                                    case 2: case 27: 
                                        break;
                                        
                                    case 12:
                                    	if ( cc != null && cc.isQueueBrowser() ) {
                                            countMsgs = false;
                                        }
                                        break;
                                        
                                    default:
                                        continue;
                                }
                                
                                if ( mgram.hasSubject() && countMsgs )  {
                                    ISubject subject = mgram.getSubject();
                                    
                                    if ( !SessionConfig.isSystemSubject(subject) && !subject.isSonicMQSubject() ) {
                                        int size = 1;
                                        
                                        // One mgram may stand for several. Example: an operation
                                        // handle listing 5 mgrams adds 5 to each message
                                        // statistic.
                                        if ( mgram.supportsOperationHandle( ) ) {
                                        	size = mgram.getOperationHandle().getMgramList().size();				
                                        }
                                        updateStatistic(m_msgsDeliveredPerSecond, size);
                                        updateStatistic(m_msgsDelivered, size);
                                    	m_connection.updateMsgsDelvdStats(size);
                                    }
                                }
						}
					}
					// Checked after each context, so an abort ends the pass between contexts.
					if (m_abort) {
						throw new InterruptedException();
					}
				}

				// Time of the first unflushed write in the current batch. It is reset on every
				// flush.
				if (sentOneOrMore && (oldestSend == 0)) {
					oldestSend = System.currentTimeMillis();
				}

				hasUnflushedMessages |= sentOneOrMore;

				// Flushes whenever anything is unflushed unless BROKER_SEND_DELAY allows holding.
				// Example with delay 20: if the oldest unflushed send was at 1000 and it is now
				// 1015, it holds; at 1025 it flushes. A pass that sent nothing but still has
				// unflushed data flushes, because the delayed wait already ran out.
				boolean doFlushNow = hasUnflushedMessages;
				if (Config.BROKER_SEND_DELAY > 0 && hasUnflushedMessages) {
					if (!sentOneOrMore) {
						doFlushNow = true;
					}
					else if ((System.currentTimeMillis() - oldestSend) <= Config.BROKER_SEND_DELAY) {
						synchronized (m_enqueuedLock) {
							if (prevCanDelayFlush && m_canDelayFlush) {
								doFlushNow = false;
							}
						}
					}
				}

				if (doFlushNow) {
					synchronized (m_out) {
						m_out.flush();
						hasUnflushedMessages = false;
						oldestSend = 0;
					}
				}

				// With ping timeout off, any write counts as traffic and postpones the next idle
				// ping. With it on, pings keep a fixed cadence regardless of traffic.
				if ((sentOneOrMore || doFlushNow) && !m_pingTimeoutEnabled) { 
					// update out write timestamp only if pings are disabled
					lastPingTime = System.currentTimeMillis();
				}

				// End-of-pass signal that releases kill(sync).
				synchronized (m_dequeuedLock) {
					m_allDequeued = true;
					m_dequeuedLock.notifyAll();
				}
			}
		}
		finally {
			m_senderIsDone = true;
			notifyEnqueueDequeueLocks();
		}
		}
		catch (IOException e) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
            }     
            if (DEBUG) debug("caught " + e);
			fatalError();
        } 
        catch (InterruptedException e) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
            }      
            if (DEBUG) debug("interrupted");
			if (m_connection != null)
				m_connection.cleanupInstanceStats();
		}
		catch (Exception e) {
		    if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
		    }
			if (DEBUG) debug("caught " + e);
			e.printStackTrace();
			fatalError();
		}
		if (checkDebugFlags(64)) {
			debug ( "Exited");
		}
	} 
	/** Notify AgentSender.run thread that there is a Mgram to send.

	 Note: This method may be called only by ClientContexts
	 */
	public void notifyEnqueue ( IClientContext cc){
		notifyEnqueue(cc, false);
	}

	/** Notify AgentSender.run thread that there is a Mgram to send.
	 *  if okToDelay = false then the buffer stream will be flushed when the
	 * agent sender loop comes around.  if it is true, the flush will wait for
	 * the next loop through too
	 *
	 * Note: This method may be called only by ClientContexts
	 */
	public void notifyEnqueue ( IClientContext cc, boolean okToDelay){
        
		// One caller asking for no delay forces a flush on the next pass. addDispatchable runs
		// under this lock, paired with switchDispatchList. A null cc only wakes the sender.
		synchronized (m_enqueuedLock) {
			if (!okToDelay) {
				m_canDelayFlush = false; 
                
			}
            if ( cc != null ){
            	m_dispatchList.addDispatchable(cc);
            }
            
			m_msgEnqueued = true; 
            
			m_enqueuedLock.notifyAll();
		}
	} 

	private void notifyEnqueueDequeueLocks() {
		// Clearing m_msgEnqueued and setting m_allDequeued releases both wait loops in kill(sync).
		synchronized (m_enqueuedLock) {
			m_msgEnqueued = false;
			m_enqueuedLock.notifyAll();
		}
		synchronized (m_dequeuedLock) {
			m_allDequeued = true;
			m_dequeuedLock.notifyAll();
		}
	} 

	private void sendDisconnectAll() throws IOException {
        
		// Enumerates the live context table and skips empty slots. Each request is written and
		// flushed directly.
		Enumeration ccs = m_ccs.elements();
        
		while (ccs.hasMoreElements()) {
            
            IClientContext cc = null;
            try {
                cc = (IClientContext)ccs.nextElement();    
            } catch ( NoSuchElementException ex ) {
                continue;
            }
            if ( cc == null ) {
                continue;
            }
            
		    int channel = cc.getChannel();
			IMgram discMgram = MgramFactory.getMgramFactory().buildDisconnectRequest( channel, false);
			sendThrough(discMgram);

			if (( m_hasEnabledBytesMetrics || m_connection.hasEnabledBytesDelvdMetrics() ) && !m_isAdminConnection) {
				long mgramLength = discMgram.networkLength();

				updateStatistic(m_bytesDeliveredPerSecond, mgramLength);
				if (m_metricsListener == null) {
					m_connection.updateBytesDelvdStats(mgramLength);
				}
			}
            }
        
	} 

	/** Indicates wheter this agent sender thread has started */
	public boolean isStarted() {
		return m_started;
	}
    public void setAbort() {
        m_abort = true;
    }
	public void close () {
		// The abort flag is set before interrupting, so the interrupted wait exits by the
		// InterruptedException path rather than being treated as a ping wakeup.
		setAbort();
        interrupt ( );
	} 
	
	/**
    * Helper function that sets the thread name of this instance based on
    * the first client context and the connection's security context
    */
	protected void setThreadName( ) {
		// The name is the prefix, the class name of the channel 0 context (or ClientContext), and
		// the client id, uid and app id of the channel 0 security context.
		StringBuilder threadNameBuf = new StringBuilder(m_threadNamePrefix);
		String ccClass = null;
		if (m_ccs.size() > 0) {
			Object cc = m_ccs.elementAt(0);
			if (cc != null)
				ccClass = cc.getClass().getSimpleName();
		}
		
		if (ccClass == null) {
			ccClass = "ClientContext";
		}
		
		threadNameBuf.append(" ").append(ccClass);
		if (null != m_connection) {
			ClientSecurityContext csc = m_connection.getSecurityContext(0);
			if (null != csc) {
				threadNameBuf.append(" ").append(csc.getClientId()).append(":").append(csc.getUid()).append(":").append(csc.getAppid());
			}
		}
		
		setThreadName(threadNameBuf.toString());
	}

	protected final void setThreadName ( String tname) {
		// debug name required even if thread name immutable
		if (DebugState.GLOBAL_DEBUG_ON) debugName(tname);
		try { setName(tname); } catch (SecurityException ex) { /* ignore */ }
	}
	protected void fatalError ( ) {
		m_connection.fatalError();
        
        // Runs after the connection is marked failed, so messages held for reenqueue are still
        // restored when the sender dies.
        flushReenqueues();
        if (DEBUG) debug("thread exiting");
	}

    
	/** Records messages (and in-doubt events) to be restored to a queue.
	 *  If sync is set, they are restored right away; otherwise the sender
	 *  thread is woken up to restore them.
	 */
    public void notifyReenqueue (
                  IAgentQueue q, List msgs, boolean sync, InDoubtQMsgReenqueueEvt idmrEvt) {
        
		boolean added = false;
		synchronized (m_reenqueueTable) {
			
			// Records the in-doubt event and its replication-only companion, if any.
			if ( idmrEvt != null ) {
				 m_idmrEvtList.add(idmrEvt);
				 if ( idmrEvt.getReplOnlyEvt() != null ) {
					 m_idmrEvtList.add(idmrEvt.getReplOnlyEvt());
				 }
				 added = true;
			}

			// msgs must be a Vector, because stored lists are cast to Vector. The caller's list
			// gets the earlier list for the same queue appended and replaces it in the table.
			if ( msgs != null && !msgs.isEmpty() ) {
				Vector prevMsgs = (Vector)m_reenqueueTable.get(q);
				if ( prevMsgs != null ) {
					
					msgs.addAll(prevMsgs);
				}
				m_reenqueueTable.put(q, msgs);
				added = true;
			}

		}

        // Synchronous callers restore on their own thread. Otherwise the sender is woken, but only
        // if something was recorded.
        if ( sync ) {
            flushReenqueues();
        } else if ( added ) {
            synchronized (m_enqueuedLock) {
                m_hasReenqueues = true;
                m_enqueuedLock.notifyAll();    
            }
					
        }
    }

	public void flushReenqueues() {
		Hashtable reenqueueTable;
		ArrayList idmrEvtList;
		// Swaps the pending work out under the lock and restores it after releasing it, so new
		// notifyReenqueue calls are not blocked by the restore.
		synchronized (m_reenqueueTable){
			reenqueueTable = (Hashtable)m_reenqueueTable.clone();
			m_reenqueueTable.clear();
			idmrEvtList = m_idmrEvtList;
			m_idmrEvtList= new ArrayList();
		}

		// Events are logged in reverse order of addition, so a replication-only companion is
		// logged before its event.
		for (int i = idmrEvtList.size() - 1; i >= 0; i--) {
			LogEvent evt = (LogEvent)idmrEvtList.remove(i);
			AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
		}

		// An empty table returns after the events are logged.
		if ( reenqueueTable.isEmpty() ){ return; }
        
		Enumeration queues = reenqueueTable.keys();
		while ( queues.hasMoreElements() ) {
            IAgentQueue q = (IAgentQueue) queues.nextElement();
            Vector msgs = (Vector)reenqueueTable.remove(q);
            if ( DEBUG ) debug 
                ( this + ": restoring " 
				    + msgs.size() 
				    + " msgs to " 
				    + q.getQueueName());
            AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().restoreXOnceMsgsToQueue(q, msgs, null);
			}
		reenqueueTable.clear();
		reenqueueTable= null;
    }

	final private IBrokerOutBox getOutBoxByChannel ( int channel ){
		IBrokerOutBox ob = (IBrokerOutBox) m_outboxes.elementAt(channel);
		if ( ob != null ){
			return ob;
		}

		return m_dummyOutBox;
	} 

	public String toString ( ) {
		return "AgentSender of " + m_connection;
	} 

    /** 
        Static method used by AgentRegistrar to give it
        all the metrics info about this class.
    */
    public static List getMetricsInfo() {
        if ( Config.DEBUG ) 
            BrokerComponent.getComponentContext().logMessage(
                                                             "AgentSender - getMetricsInfo ",
                                                             Config.INFO);

        ArrayList infos = new ArrayList();

        infos.add(MetricsFactory.createMetricInfo(
													BROKER_BYTES_DELIVEREDPERSECOND_METRIC,
													(short) 8,
													"Broker wide bytes delivered per second (includes " +
													"internal/management messages).",
													null,
													false,
													true,
													true,
													true,
													"bytes per second"
													));
		infos.add(MetricsFactory.createMetricInfo(
													BROKER_MSGS_DELIVEREDPERSECOND_METRIC,
													(short) 8,
													"Application messages delivered per second " +
													"(excludes internal/management messages).",
													null,
													false,
													true,
													true,
													true,
													"messages per second"
													));
		infos.add(MetricsFactory.createMetricInfo(
													BROKER_MSGS_DELIVERED_METRIC,
													(short) 0,
													"Application messages delivered since start/reset " +
													"(excludes internal/management messages).",
													null,
													false,
													true,
													false,
													false,
													"messages"
													));

        return infos;
    }
    

    /** 
        Static method used by AgentRegistrar to pass this class
        the registrar that can be used to enable metrics that belong
        to given IMetricIdentities and others that may be for usage by
        this class.
    */
    public static synchronized void enableMetrics(
                                                  IMetricsRegistrar metricsRegistrar,
                                                  IMetricIdentity[] ids
                                                  )
    {
        if ( Config.DEBUG ) {
        	
        	String s;
            if ( ids != null && ids.length != 0 ) {
                s = "";
                for ( int i = 0; i < ids.length; i++ ) {
                    s = s + "\n - " + ids[i];
                }
            } else {
                s = "NONE";
            }
            BrokerComponent.getComponentContext().logMessage(
                                                             "AgentSender - enableMetrics : " + s,
                                                             Config.INFO);
        }
        
        if ( ids == null ) {
            throw new NullPointerException(
											"IMetricIdentity ids is null at " +
											AgentSender.class.getName() +
											".enableMetrics(IMetricsRegistrar metricsRegistrar, " +
											"IMetricIdentity[] ids)");
		}
		
		for(int i = 0; i < ids.length; ++i){
			// Each statistic is created and registered only once. Enabling the same id again keeps
			// the existing one.
			if ( ids[i].equals(BROKER_BYTES_DELIVEREDPERSECOND_METRIC) 
				 && m_bytesDeliveredPerSecond == null) 
            {
				m_bytesDeliveredPerSecond = StatisticsFactory.createStatistic(
																				 (short) 2,
																				 true,
																				 null,
																				 (short) 1);
				metricsRegistrar.registerMetric(BROKER_BYTES_DELIVEREDPERSECOND_METRIC, m_bytesDeliveredPerSecond );
			}
			if ( ids[i].equals(BROKER_MSGS_DELIVEREDPERSECOND_METRIC) 
				 && m_msgsDeliveredPerSecond == null) 
            {
				m_msgsDeliveredPerSecond = StatisticsFactory.createStatistic(
																				 (short) 2,
																				 true,
																				 null,
																				 (short) 1);
				metricsRegistrar.registerMetric(BROKER_MSGS_DELIVEREDPERSECOND_METRIC, m_msgsDeliveredPerSecond );
			}
            if ( ids[i].equals(BROKER_MSGS_DELIVERED_METRIC) 
				 && m_msgsDelivered == null) 
            {
				m_msgsDelivered = StatisticsFactory.createStatistic(
																		(short) 2,
																		false,
																		null,
																		(short) 0);
				metricsRegistrar.registerMetric(BROKER_MSGS_DELIVERED_METRIC, m_msgsDelivered );
			}
        }
		
		// The flags are derived from which statistics exist after the loop.
		if ( m_bytesDeliveredPerSecond != null ) {
			m_hasEnabledBytesMetrics = true;
		}
		
		if ( m_msgsDeliveredPerSecond != null 
			 || m_msgsDelivered != null) 
        {
			m_hasEnabledMsgsMetrics = true;
		}
    }
    

    /** 
        Static method used by AgentRegistrar to pass this class
        the registrar that can be used to disable metrics that belong
        to given IMetricIdentities and others that may be for usage by
        this class.
    */
    public static synchronized void disableMetrics(
                                                   IMetricsRegistrar metricsRegistrar,
                                                   IMetricIdentity[] ids
                                                   ) 
    {
        if ( Config.DEBUG ) {
            String s;
            if ( ids != null && ids.length != 0 ) {
                s = "";
                for ( int i = 0; i < ids.length; i++ ) {
                    s = s + "\n - " + ids[i];
                }
            } else {
                s = "NONE";
            }
            BrokerComponent.getComponentContext().logMessage(
                                                             "AgentSender - disabling metrics = " + s,
                                                             Config.INFO);
        }
        
        if ( ids == null ) {
            throw new NullPointerException(
											"IMetricIdentity ids is null at " +
											AgentSender.class.getName() +
											".disableMetrics(IMetricsRegistrar metricsRegistrar, " +
											"IMetricIdentity[] ids)");
		}
		
		// Every matching id is unregistered and nulled, whether or not it was enabled.
		for(int i = 0; i < ids.length; ++i){
			if ( ids[i].equals(BROKER_BYTES_DELIVEREDPERSECOND_METRIC) ) {
				metricsRegistrar.unregisterMetric(ids[i]);
				m_bytesDeliveredPerSecond = null;
			}
			if ( ids[i].equals(BROKER_MSGS_DELIVEREDPERSECOND_METRIC) ) {
				metricsRegistrar.unregisterMetric(ids[i]);
				m_msgsDeliveredPerSecond = null;
			}
            if ( ids[i].equals(BROKER_MSGS_DELIVERED_METRIC) ) {
				metricsRegistrar.unregisterMetric(ids[i]);
				m_msgsDelivered = null;
			}
        }
		
		// The message flag clears only when both message statistics are gone.
		if ( m_bytesDeliveredPerSecond == null ) {
			m_hasEnabledBytesMetrics = false;
		}
		
		// this is set to false when BOTH statisics are null 
		if ( m_msgsDeliveredPerSecond == null 
			 && m_msgsDelivered == null) 
        {
			m_hasEnabledMsgsMetrics = false;
		}
			
    }


	private void updateStatistic(IStatistic statistic, long value) {
		// The value is the static statistic as read at the call. Null means the metric is
		// disabled, and nothing is updated.
		IStatistic s = statistic;
		if ( s != null ) {
			s.updateValue(value);
		}
	}
	
	private void switchDispatchList( ) throws IOException {
		// Copies whatever the current list enumerates into the new list. Called on the sender
		// thread under m_enqueuedLock.
		IDispatchList dispatchList = new DispatchListImpl();
		
		Enumeration enu = m_dispatchList.getDispatchListEnum();
		while (enu.hasMoreElements()) {
			Object obj = enu.nextElement();
			dispatchList.addDispatchable(obj);
		}
		m_dispatchList = dispatchList;
		if (checkDebugFlags(64)) {
			debug("Switched DispatchList to " + m_dispatchList.getClass().getName());
		}
	}
    
	public Enumeration getCCs() {
		// Callers enumerate a snapshot, not the live table.
		AutoVec ccs = (AutoVec)m_ccs.clone();
		return(ccs.elements());
	}

	/**
	 * Class to get around issues w/older clients that can't deal
	 * with new things
	 *
	 */ 

	private class ASProtocolAdapter implements IProtocolAdapter {
	
		private int m_sessionVersion = 0;
		
		private IMessageProtection m_mp = null;
		private IMessageProtection m_decryptMp = null;
		
		private IClientContext m_cc = null;
		
		private IMgram m_correctedMgram = null;
		private ISubject m_correctedSubject = null;
		
		private Iterator m_batchIterator = null;
		private Iterator m_subjectIterator = null;
		private IMgram m_batchSubMgram = null;
	
		public ASProtocolAdapter(AgentConnection conn, IMessageProtection mp, 
			IMessageProtection decryptMp) {
		
				this.m_sessionVersion = conn.getClientSessionVer();
				this.m_mp = mp;
				this.m_decryptMp = decryptMp;
		}
	
	
		/**
		 * Corrects an mgram for older sessions: below 28 the subject and reply format, below 27
		 * the guaranteed format, and below 25 the group subscription subject. False means deliver
		 * the mgram unchanged. True with no corrected mgram means deliver nothing.
		 */
		public final boolean makeProtocolCorrections(IMgram m, MgramDeliveryContext ctx) 
			throws ESecurityGeneralException {
		
			boolean correctSubject = false;
			boolean correctReply = false;
			boolean correctGuarFormat = false;
			boolean correctGroupSub = false;
			ISubject groupSub = null;
		
			if ( m_sessionVersion < 28 ){		
				if ( m.getSubjectFormat() >= 4) {
					correctSubject = true;
				}
	        
				if ( m.isRequest() && m.getReplyFormat() >= 4) {
					correctReply = true;
				}
			}
		
			if ( m_sessionVersion < 27 ){
				if ( m.getBrokerHandle().isGuarFormatIncorrect() ){
					correctGuarFormat = true;
				}
			}
		
			if ( m_sessionVersion < 25 ){
				if (m.hasSubject()) {
					ISubject subject = m.getSubject();
					if (!SessionConfig.isSystemSubject(subject)) {
						BrokerSubscription specialBs = m_cc.getSpecialGroupSubscription();
						if (specialBs != null) {
							correctGroupSub = true;
							groupSub = specialBs.getSubject();
						}
					}
				}
			}
		
			if (!(correctReply || correctSubject || correctGuarFormat || correctGroupSub) ){
				return false;
			}
		
			// Edits go to a clone unless the sender loop already cloned, so the queued original is
			// never changed.
			if (!ctx.cloned) {	
				try {
					m_correctedMgram = (IMgram) m.protectedClone();
				
				} catch (CloneNotSupportedException e ) {}
			} else {
				m_correctedMgram = m;
			}
		
			// Decrypt the IMgram if necessary
			if (m_correctedMgram.isSecure() && SecurityLogic.isMKeyEncryption(m_correctedMgram.getSecurity())) {
				// Message-key encrypted bodies are decrypted before editing. getNextCorrected
				// protects them again.
				m_correctedMgram.getBrokerHandle().decryptMessageWithMessageKey(m_decryptMp);
			}
		
			if ( correctSubject ) {
				m_correctedSubject = m_correctedMgram.getSubject();
            
             
				if ( ctx != null && ctx.subjectFilter != null ){
					if ( DEBUG ) {
						debug("Making protocol corrections for trk " + m.getGuarenteedTrackingNum() + " subject: " + m.getSubject() + " for " + m_cc.getAppid() );
					}
					m_correctedSubject = ctx.subjectFilter.filter(m_correctedSubject);
					// No subjects left after filtering means nothing is delivered.
					if ( m_correctedSubject == null ) {
						SessionConfig.logMessage
						( ctx.csc.getAppid() + " Attempt to deliver multitopic message with no subjects: " + m.getSubject(), SessionConfig.WARNING);
						m_correctedMgram = null;
						return true;
					}
					if ( !m_correctedSubject.isMultiSubject() &&
						m_correctedSubject.hasSubjectTracking() ) {		
						IXOnceHandle xoh = m_cc.getXOnceHandle();
						if ( xoh != null && m_correctedMgram.isGuarenteed() ){
							// The tracking number is shifted only for the DNR check and then
							// restored. Example: 1000 plus subject tracking 3 checks 1003, then
							// goes back to 1000.
							long sTrk = m_correctedSubject.getSubjectTracking();
							long mTrk = m_correctedMgram.getGuarenteedTrackingNum();
							m_correctedMgram.setGuarenteed(mTrk + sTrk);
				
							if ( xoh.isDNR(m_correctedMgram) ){
								if (DEBUG) debug("Found single DNR message");
								m_correctedMgram = null;
								return true;
							}
							m_correctedMgram.setGuarenteed(mTrk);
						}
						m_correctedSubject = 
							m_correctedSubject.protectedClone().clearSubjectTracking();
					}
				}
            
				
				if ( !m_correctedSubject.isMultiSubject() ) {
					
					m_correctedMgram.setSubject(m_correctedSubject, 3);
					if (m_correctedMgram.getType() == 27) {
						Iterator i = m_correctedMgram.getBatchHandle().getBatchIterator();
						while (i.hasNext()) {
							IMgram subMgram = (IMgram) i.next();
							subMgram.setSubject(m_correctedSubject, 3);
						}
					}
				
				}
			}
		
			if (correctReply) {
				m_correctedMgram.setReplyFormat(3);
			}
		
			if ( correctGroupSub) {
			
				if (DEBUG) {
					debug("GroupSubscription special backward compatability handling " +
						  "m_connection.getClientSessionVer()=" +
						  m_connection.getClientSessionVer() +
						  "\n  CHANGING elem.getSubject()=" +
						  m_correctedMgram.getSubject() +
						  " to " +
						  groupSub);
				}
				m_correctedMgram.setSubject(groupSub,3);
			}
		
			// Checked on every corrected mgram. A non-guaranteed one takes the stored db tracking
			// number as its guaranteed number; an already guaranteed one is made reliable instead.
			if ( m_correctedMgram.getBrokerHandle().isGuarFormatIncorrect() ){
				m_correctedMgram.getBrokerHandle().setGuarFormatIncorrect(false);
				if ( !m_correctedMgram.isGuarenteed() ){
					m_correctedMgram.setGuarenteed(m_correctedMgram.getBrokerHandle().getDbTracking());
				} else {
					
					m_correctedMgram.setReliable();
				}
			}
			
			if (m_correctedSubject != null && m_correctedSubject.isMultiSubject()) {
				m_subjectIterator = m_correctedSubject.getMultiSubjects();
				
			}
			 
			// The batch is split when the session is below 26 or when there are multiple subjects.
			if ( (m_correctedMgram.getType() == 27) && (m_sessionVersion < 26 || m_subjectIterator != null)) {
					m_batchIterator = m_correctedMgram.getBatchHandle().getBatchIterator();
			}
		
			return true;
		}
	
		public boolean hasCorrected() {
			return m_correctedMgram != null;
		}
		
		/**
		 * Yields one mgram per call. Callers repeat while hasCorrected. With a batch and multiple
		 * subjects, each sub-mgram is sent once per subject: for example 2 sub-mgrams and 3
		 * subjects take 6 calls.
		 */
		public IMgram getNextCorrected() throws ESecurityGeneralException {
			IMgram nextCorrected = null;
			if ((m_batchIterator != null) && (m_batchSubMgram == null)) {
				m_batchSubMgram = (IMgram) m_batchIterator.next();
				if (DEBUG) debug("Got message from batch mgram trk: " + 
								 m_batchSubMgram.getGuarenteedTrackingNum() + ", sTrk: " +
								 m_batchSubMgram.getSubject().getSubjectTracking());
			}
			
			if (m_batchSubMgram != null) {
				nextCorrected = m_batchSubMgram;
			} else {
				nextCorrected = m_correctedMgram;
			}
		
			if ( m_subjectIterator != null ) {
				ISubject s = (ISubject) m_subjectIterator.next();
				boolean dnr = false;
				try {
					IMgram m = 
						(IMgram) nextCorrected.protectedClone();
					if ( m.isGuarenteed() ) {
					
						long tracking = m.getGuarenteedTrackingNum();
					
						if ( DEBUG ) {
							debug("Splitting mgram with trk: " + 
								m.getGuarenteedTrackingNum() + 
								" and correcting with subject: " + 
								s.getSubjectTracking()
							);
						}
						
						if ( !s.hasSubjectTracking() ) {
							throw new EAssertFailure
								( "MultiSubject guaranteed message being delivered to older " +
								  "client with no subject tracking");
						}  
						
						// The copy's tracking number is the message number plus the subject's.
						// Example: 1000 plus 2 gives 1002, which is mapped back to 1000 through
						// the context.
						tracking += s.getSubjectTracking();
					
						m.setGuarenteed(tracking);
					
						IXOnceHandle xoh = m_cc.getXOnceHandle();

						if ( xoh != null && xoh.isDNR(m) ){
							dnr = true;
						} else {
							m_cc.addLegacySubjectAckMapping
								(tracking, 
								 nextCorrected.getGuarenteedTrackingNum());
						}	
					} 						
					// A DNR copy keeps its subject tracking and is not returned.
					if (!dnr) {
						m.setSubject(s.clearSubjectTracking(), 3);
						nextCorrected = m;
						
					}
					if ( !m_subjectIterator.hasNext() ) {
						if ( m_batchIterator != null && m_batchIterator.hasNext() ) {
							m_batchSubMgram = null;
							// The next sub-mgram starts again at the first subject.
							m_subjectIterator = m_correctedSubject.getMultiSubjects();
						} else {
							reset();
						}
					}
					if ( dnr ){
						if(DEBUG)debug("Found single DNR subject");
						// Null means skip this copy. The iterators have already advanced.
						return null;
					}
				} catch ( CloneNotSupportedException ex ) {
					SessionConfig.logMessage("Error cloning mgram.", ex, SessionConfig.SEVERE);
					throw new EAssertFailure(ex);
				}
			} else if (m_batchSubMgram != null && m_batchIterator.hasNext()) {
				// The next call takes the following sub-mgram from the batch.
				m_batchSubMgram = null;
			} else {
				reset();
			}
		
			// Sessions of 26 and up get the message-key MAC, then encryption, or a header MAC,
			// applied again after the edits.
			if (m_sessionVersion >= 26 && nextCorrected.isSecure()) {
				if( SecurityLogic.isMKeyDigest(nextCorrected.getSecurity())) {
					nextCorrected.getBrokerHandle().macMessageWithMessageKey(m_mp);
					if( SecurityLogic.isMKeyEncryption(nextCorrected.getSecurity()) ) {
						nextCorrected.getBrokerHandle().encryptMessageWithMessageKey(m_mp);
					}
				} else if( SecurityLogic.isMKeyMacHeader(nextCorrected.getSecurity())){
					nextCorrected.getBrokerHandle().macHeaderWithMessageKey(m_mp);
				}
			}
		
			return nextCorrected;
		}
	
	
		public final void reset() {
			m_correctedMgram = null;
			m_correctedSubject = null;
			m_batchIterator = null;
			m_subjectIterator = null;
			m_batchSubMgram = null;
		}
	
	}

	/**
	 * Ignores additions and always enumerates all of m_ccs, so every attached context is polled
	 * every pass. Above 100 channels it is replaced by DispatchListImpl.
	 */
	class DefaultDispatchList 
		extends DebugObject
		implements IDispatchList { 
        
		private int m_itr;
        
        public DefaultDispatchList(String ident) {
            super((DebugState.GLOBAL_DEBUG_ON)
                  ? ("DefaultDispatchList " + ident)
                  : null);
            if (DEBUG) {
                if (ident == null) {
                    debugName("DefaultDispatchList " + hashCodeHelper());
                }
            }
            if (DEBUG) debug("Constructed");
        }
        private int hashCodeHelper ( ) {
            return hashCode();
        }
        
        public DefaultDispatchList ( ) {
            this(null);
        }
        
		public final boolean addDispatchable ( Object obj ) {
			return true;
		}
        
		public final Enumeration getDispatchListEnum ( ) {
			return m_ccs.elements();
		}
        
		final void setIdent(String ident) {
			debugName("DefaultDispatchList " + ident);
		}
        
		public final int  getPendingSize ( ) {
			return m_ccs.size();
		}
    
        private void itrCtr ( ) {
            m_itr++;
            printCounts();
        }
        private void printCounts ( ) {
            if ( m_itr == 1000 ) {
                debug ( "Num iterators= " + m_itr );
                m_itr = 0;
            }
            
        }
	}
}
