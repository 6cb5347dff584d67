/*
 * Implements a JMS session over an internal zclient connection. The constructor creates a child
 * zclient connection and takes its ack session, and from then on the session creates messages,
 * producers, consumers, browsers and temporary destinations. Outgoing messages go through send.
 * For a transacted session with a batch size, send buffers envelopes per destination until commit
 * or a threshold flushes them; otherwise it publishes at once, optionally tracking in-doubt
 * deliveries and rejections. Incoming messages reach listeners in one of two ways: a SessionThread
 * loops over consumers when the session is ASYNC, or run/deliver hands on one message loaded by a
 * connection consumer (ASYNC_CC). The ack session and unacknowledged queue can be swapped for an
 * XA transaction's and restored later. close, start and stop serialize on m_closeSyncObject plus
 * m_stateLock, and wait/notifyAll on that same object coordinates them with delivery and sending
 * threads.
 */
package progress.message.jimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.TransactionRolledBackException;

import org.w3c.dom.Document;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EClientNotRegistered;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnauthorizedHttpNode;
import progress.message.client.EUnauthorizedOverrideDestination;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.Constants;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.JMSAsynchronousDeliveryException;
import progress.message.jclient.JMSSendTimeoutException;
import progress.message.jclient.MultiDestination;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.jclient.SharedSubscriptionUtil;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EConnectionClosing;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobCompletionListener;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.IRejectionListener;
import progress.message.zclient.Job;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.RejectionTracker;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

/**
 * This class is the Sonic Application Framework implementation 
 * of the javax.jms.Session interface.
 * 
 */
public class Session extends DebugObject 
                     implements progress.message.jclient.Session,
                                IJobCompletionListener,
                                IRejectionListener {
    /**
     * Loaded by reflection in createXMLMessage and createMultipartMessage; each call loads the
     * class and creates a new factory instance, so a missing class shows up only when one of those
     * methods is called.
     */
    private static final String XMESSAGE_FACTORY_CLASS          = "progress.message.jimpl.xmessage.XMessageFactory";
    /**
     * Lower bound applied by setSendTimeout: any positive timeout below it is raised to it, so a
     * request for 40 ms becomes 100 ms, while 0 or a negative value means no timeout.
     */
    private static final int    SEND_TIMEOUT_MINIMUM            = 100;
    /**
     * Placeholder put into security exception texts when the override URL, routing name or
     * destination cannot be read from the message, or when no message is available.
     */
    private static final String QUESTION_MARKS                  = "???";
    /**
     * Keys looked up through prAccessor.getString to build exception texts; the looked-up text is
     * followed by the URL, routing name or destination where one applies.
     */
    private static final String NOT_AUTH_DEST                   = "NOT_AUTH_DEST";
    private static final String NOT_AUTH_HTTP_NODE_URL          = "NOT_AUTH_HTTP_NODE_URL";
    /**
     * Literal text pieces, not lookup keys; debugErrorMappingJmsException joins them around the
     * two exceptions when a security mapper fails to read a message property.
     */
    private static final String ERROR_MAPPING_JMSEXCEPTION      = "Error maping JMSException: ";
    private static final String BECAUSE_MESSAGE_PROPERTY_ACCESS_GENERATED = " because Message property access generated: ";
    private static final String DELIVERY_TIMEOUT_ON_CLOSE       = "DELIVERY_TIMEOUT_ON_CLOSE";
    private static final String NOT_AUTH_SEND                   = "NOT_AUTH_SEND";
    private static final String NOT_AUTH_PUBLISH                = "NOT_AUTH_PUBLISH";
    private static final String SESSION_CLOSED_TXN_TIMEOUT      = "SESSION_CLOSED_TXN_TIMEOUT";
    /**
     * Broker error ids matched in mapGeneralException. INVALID_DESTINATION and QUEUE_NOT_FOUND
     * become InvalidDestinationException, and the others become JMSException with their own codes;
     * for example MESSAGE_TOO_BIG_FOR_QUEUE becomes "-17" and NO_ROOM_IN_DB becomes "-29".
     */
    private static final int    QUEUE_NOT_FOUND                 = 3005;
    private static final int    MESSAGE_TOO_BIG_FOR_QUEUE       = 3004;
    private static final int    PERSISTENT_STORE_ERROR_2500     = 2500;
    private static final int    PERSISTENT_STORE_ERROR_2501     = 2501;
    private static final int    NO_ROOM_IN_DB                   = 3006;
    private static final int    INVALID_DESTINATION             = 2505; 
    /**
     * Passed as the selector by the two-argument shared-consumer overloads, so they behave the
     * same as the three-argument forms with no selector.
     */
    private static final String NO_MESSAGE_SELECTOR             = null;
    private static final String METHOD_NAME_CREATE_SHARED_DURABLE_CONSUMER = "createSharedDurableConsumer";

    // connection associated with the Session
    Connection m_jconnection    = null; 
    // SAF Connection associated with Session
    progress.message.zclient.Connection  m_zconnection = null;
    // Internal Message Handler for the Session
    MessageHandler m_zmessageHandler                = null;
    // default Interface MessageHandler for Async delivery
    private IMessageHandler m_defaultIHandler       = null;
    // Delivery mode for the Session
    int m_deliveryMode                                  = 0;
    // Delivery Thread for Session
    SessionThread   m_thread                            = null;
    // Session name
    String m_name                                       = null;
    // Vector of MessageConsumers
    Vector m_consumers                                  = new Vector();
    // Vector of MessageProducers
    Vector m_producers                                  = new Vector();
    // Vector of QueueBrowsers
    Vector m_browsers                                   = new Vector();
    // Durable Subscribers by name
    Hashtable m_durableSubscribers                      = new Hashtable();
    // indicates if Session delivery has been started
    private boolean m_deliveryStarted                   = false;
    // Client id for the Session
    String m_clientId;	
    // Delivery mode for Async (JMS) consumers 
    static final int DONTKNOW   = 0;
    /**
     * m_deliveryMode starts at DONTKNOW and is fixed by the first checkDeliveryMode call. After
     * that, asking for a different mode throws. setMessageListener(null) is the only shown path
     * back to DONTKNOW. ASYNC uses the SessionThread; ASYNC_CC uses messages pushed in through
     * loadMsgFromCC.
     */
    static final int SYNC       = 1;
    static final int ASYNC      = 2;
    static final int ASYNC_CC   = 3;
    // Acknowledge mode for Session
    int m_ackMode;
    /**
     * Copies taken at construction, after a transacted session has been forced to
     * AUTO_ACKNOWLEDGE. dissociateToXAtxn restores m_ackMode and m_transacted from them, and
     * closeImpl decides whether to roll back from m_transacted_original.
     */
    int m_ackMode_original;
    // Transacted flag for Session
    boolean m_transacted;
    boolean m_transacted_original;
    // flag for if Session is closed internally
    protected volatile boolean m_internalClose = false;   

    /**
     * Session used for publishing, batching and acks. associateToXAtxn replaces it with the XA
     * transaction's session and dissociateToXAtxn puts m_ackSession_original back. commit,
     * rollback and closeImpl always use the original.
     */
    protected progress.message.zclient.Session m_ackSession = null;
    private boolean m_defaultToPersistentDelivery = false;
    
    /**
     * Count of messages waiting in consumer queues, guarded by m_msgCntLock.
     * waitForReceivedMessages blocks while it is zero or below, and recoverReceivedMessageQueue
     * adds one for each non-CC message it puts back.
     */
    int 	m_rxMsgCnt          = 0;
    int		numCalls = 0;
    int		numWaits = 0;
    /**
     * Volatile so that isClosing can be read without a lock by delivery and sending threads.
     * m_closing is set when close begins and m_closed once closeImpl has finished its steps.
     */
    private volatile boolean m_closing		= false;
    private volatile boolean m_closed		= false;
    /**
     * Set by setStopped and cleared only by startDeliveryThread. The delivery loop in run checks
     * it between steps, so it ends at the next check after a stop.
     */
    private volatile boolean	m_stopped		= false;		
    private final Object m_msgCntLock		= new Object();
    /**
     * The queue acks currently go to. m_ackQueue_original keeps the session's own queue, which
     * commit, recover and rollback always use even while m_ackQueue points at an XA transaction's
     * queue.
     */
    private UnacknowledgedMessagesQueue m_ackQueue =
        new UnacknowledgedMessagesQueue();
    private UnacknowledgedMessagesQueue m_ackQueue_original = m_ackQueue;
    private progress.message.zclient.Session m_ackSession_original = null;
    /**
     * True between associateToXAtxn and dissociateToXAtxn. While it is true, closeImpl and
     * rollbackBatch first flush batched messages and acks.
     */
    private boolean associatedToGT = false;
    private Vector eventHandlerList = null;
    private boolean m_getFromXASession = false;
    /**
     * Set when associateToXAtxn could not move deliveredMsg into the transaction's queue. While it
     * is set, acknowledgeLastAsyncMsg will not ack that message.
     */
    private boolean asyncAckNotPermittedForDeliveredMsg = false;
	/**
	 * Monitor shared by state changes, delivery, send and close. notifyAll on it wakes
	 * stopDeliveryThread and waitForDeliveringMessage, which wait on it for up to 60 seconds at a
	 * time.
	 */
	private final Object m_closeSyncObject = new Object();
    /**
     * Both flags are written under m_closeSyncObject. closeImpl waits while a delivery is running,
     * and sleeps briefly before rolling back if a send is under way.
     */
    private boolean m_deliveringMessage = false;
    private boolean m_sendingMessage = false;
    /**
     * Built on m_closeSyncObject and taken inside that monitor by close, start and stop, so these
     * three serialize with each other.
     */
    private final Lock m_stateLock = new Lock(m_closeSyncObject);
	/**
	 * The message most recently handed to a listener, or loaded by loadMsgFromCC. It is
	 * acknowledged later by releaseResources or acknowledgeLastAsyncMsg. rollback and recover
	 * clear it so it is not acked.
	 */
	Message deliveredMsg = null;
	/**
	 * Holds a message whose ack is delayed. The next setDelayedAcknowledgeMessage call acks it and
	 * replaces it.
	 */
	private ClientAcknowledgedMessageHolder m_clientAckdMsg = new ClientAcknowledgedMessageHolder();
    MessageListener m_jlistener                 = null;
    ServerSession m_serverSession               = null;
    IBeforeDeliveryListener m_beforeDeliveryListener    = null;
    IAfterDeliveryListener m_afterDeliveryListener      = null;
    boolean m_useInternalThreadForCCDelivery    = false; //default

    IServerSessionReleaseListener m_serverSessionReleaseListener = null;
	/**
	 * Non-null only while a connection-consumer message is pending; deliver picks the CC path from
	 * it. m_lastcc keeps the last one after releaseResources clears m_cc, and sendBatchedCCAcks
	 * uses it.
	 */
	IConnectionConsumer m_cc = null;
    IConnectionConsumer m_lastcc = null;
	/**
	 * Thread running the current connection-consumer delivery. waitForDeliveringMessage waits on
	 * it instead of m_thread while m_cc is set.
	 */
	Thread m_ccThread = null;
	/**
	 * Set by SessionThread when it exits, under m_closeSyncObject, so that stopDeliveryThread
	 * stops waiting.
	 */
	private boolean m_threadExited = false;
	protected boolean m_waitingForDeliveryThread	= false;	
    /**
     * A positive value turns on send batching (isTxnBatchable) and is also the byte threshold that
     * batch compares m_batchSize against.
     */
    private int m_txnBatchSize = 0;
    /**
     * One envelope per destination. Later messages to the same destination are appended to that
     * envelope through addToBatch rather than stored separately.
     */
    private HashMap m_batchTable; // Destination -> Envelope
    /**
     * Running total of raw body lengths and number of batched messages. resetData zeroes both
     * after a flush or a discard.
     */
    private int m_batchSize = 0;
    private int m_batchCount = 0;
    
    /**
     * Set once a MultiTopic message joins an existing batch entry. While set, the next message to
     * a new destination flushes the whole table first.
     */
    private boolean m_batchTableHasMultiTopic = false;
    /**
     * Whether acknowledge lists are used to delay acks.
     */
	private boolean  m_AckListEnabled = true;
	/**
	 * Created on demand by startSAP. postClose interrupts the processor and drops the queue,
	 * except on a transaction-timeout close.
	 */
	private SessionAcknowledgeProcessor m_sap = null;
    private SessionAcknowledgeQueue m_acknowledgeQueue = null;
    
    /**
     * The session value replaces the connection default only after setDurableMessageOrder has been
     * called; see getDurableMessageOrder.
     */
    private boolean m_sessionDurableMessageOrder = false; // message ordering set on the TopicSession
    private boolean m_useDurableMessageOrderSetting = false; // use the TopicSession settings (TS isn't null)
    private int m_flowToDisk = 0;
    /**
     * Zero means synchronous sends wait with no limit: send passes -1 in that case.
     */
    private int m_sendTimeoutMs = 0;
    private boolean m_splitMultiTopicDelivery;
    private boolean m_rethrowCCRuntimeExceptions;

    /**
     * Copied from the connection in the constructor. m_inDoubtDeliveries is non-null only when
     * doubt tracking is on, that is a positive window on a non-transacted session, and send and
     * onJobComplete also use it as a monitor.
     */
    private final int m_asyncDeliveryMode;
    private final int m_deliveryDoubtWindow;
    private final boolean m_trackDeliveryDoubt;
    private final HashSet m_inDoubtDeliveries;
    private final long m_deliveryCloseTimeout;
    private final boolean m_rejectableSupported;
        
    /**
     * Identity-compared tokens passed to close. The private constructor limits them to these three
     * instances.
     */
    protected static final class CloseType {
        public static final CloseType CLOSE_EXTERNAL = new CloseType();
        public static final CloseType CLOSE_INTERNAL = new CloseType();
        public static final CloseType CLOSE_TXN_TIMEOUT = new CloseType();
        private CloseType() {}
    }
    
	/** 
     * Create a session object. Instantiate zconnection to abstract away
     * all communication with the Zhunh library 
     *
	 * @param conn jclient connection object to which this session is 
	 * 			 associated to
	 * @param transacted sets the transaction mode of Session
	 * @param ackMode sets the acknowledge mode of session
	 * @param sessionName name of the session
	 */
	public Session(Connection conn, boolean transacted, int ackMode, String sessionName)
        throws JMSException {
		// The debug name is passed only when global debugging is on.
		super(DebugState.GLOBAL_DEBUG_ON ? "jimpl.Session" : null );
        // Checked before any field is set, so a connection that refuses persistence for transacted
        // sessions throws before a zclient connection exists.
        if (transacted) {
            conn.checkPersistence("Transacted Session");
        }        
        
        m_transacted    = transacted;
        m_ackMode       = ackMode;
		m_jconnection   = conn;
        m_defaultToPersistentDelivery = conn.isDefaultToPersistentDelivery();
        // Brokers whose session version is below 30 cannot mark messages rejectable. For them send
        // always asks for an ack when a rejection tracker is attached.
        m_rejectableSupported = m_jconnection.getBrokerSessionVer() >= 30;
        m_clientId = m_jconnection.getClientID();
        m_asyncDeliveryMode = m_jconnection.getAsyncDeliveryMode();
        m_deliveryCloseTimeout = m_jconnection.getDeliveryCloseTimeout();
        m_deliveryDoubtWindow = m_jconnection.getDeliveryDoubtWindow();
        // Doubt tracking applies only to non-transacted sessions with a positive window;
        // transacted sends never allocate the set.
        if (m_deliveryDoubtWindow > 0 && !transacted) {
            m_trackDeliveryDoubt = true;
            m_inDoubtDeliveries = new HashSet();
        } else {
            m_inDoubtDeliveries = null;
            m_trackDeliveryDoubt = false;
        }

        // A transacted session ignores the ackMode argument and uses AUTO_ACKNOWLEDGE. A
        // non-transacted session must pass one of the four accepted values, or construction throws
        // INVALID_ACKMODE before any connection is made.
        if (m_transacted) {
            m_ackMode = Session.AUTO_ACKNOWLEDGE;
            // Runs during construction: m_transacted is already true and m_closing false, so
            // checkTransactedAndIsClosing passes, and m_batchCount is still 0, so nothing is
            // flushed before the size is stored.
            setTxnBatchSize(m_jconnection.getDefaultTxnBatchSize());
        } else if ((m_ackMode != Session.AUTO_ACKNOWLEDGE) &&
                   (m_ackMode != Session.CLIENT_ACKNOWLEDGE) &&
                   (m_ackMode != Session.DUPS_OK_ACKNOWLEDGE) &&
                   (m_ackMode != 1004)) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_ACKMODE"), null);
        }
        // setFlowToDisk ignores values above 2, so such a connection setting leaves m_flowToDisk
        // at 0.
        setFlowToDisk(m_jconnection.getFlowToDisk());
        setSplitMultiTopicDelivery(m_jconnection.getSplitMultiTopicDelivery());
        m_rethrowCCRuntimeExceptions = m_jconnection.getRethrowCCRuntimeExceptions();
        
        // save for after close
		m_ackMode_original = m_ackMode;
		m_transacted_original = m_transacted;
		
        try {
            m_defaultIHandler = new DefaultIHandler();
            // The handler's third constructor argument is true only for non-transacted sessions.
            if (!m_transacted) { 
			    m_zmessageHandler = new MessageHandler(m_defaultIHandler, true, true);
            } else { 
                m_zmessageHandler = new MessageHandler(m_defaultIHandler, true, false);
            }
            m_zmessageHandler.setName("Session default handler");
            m_zmessageHandler.setGuaranteed(true);
            // A null name becomes the configured default and an empty name becomes null. For
            // example "" gives baseAppId "$SESSION$", while "orders" gives "$SESSION$orders$".
            sessionName = (sessionName == null) ? SessionConfig.JMS_SESSION_NAME_DEFAULT
                                                : sessionName;
            if((sessionName != null) && (sessionName.length() == 0)) {
                sessionName = null;
            }
            
    	    // check session name 
            if ((sessionName != null) && ((sessionName.indexOf("#") != -1) || (sessionName.indexOf("*") != -1) || (sessionName.indexOf("$") != -1) || (sessionName.indexOf(".") != -1))) { 
    	        throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESS_INVALID_NAME")+sessionName, null); 
    	    }
            m_name = sessionName;
    	    String baseAppId = (m_name == null) ? "$SESSION$" : ("$SESSION$" + m_name + '$');
            m_zconnection = m_jconnection.getZConnectionFactory().
                createZConnection(baseAppId, null, m_zmessageHandler, true, m_jconnection.getRejectionProcessor());
			// The zclient ack mode comes from j2zAckMode; for example a non-transacted
			// CLIENT_ACKNOWLEDGE session gets 4.
			m_zconnection.setAckMode(j2zAckMode(m_ackMode, m_transacted));
			m_zconnection.setRejectionListener(this);
            m_zconnection.setDeliveryCloseTimeout(m_deliveryCloseTimeout);
            m_zconnection.setReturnDbLimitExceptions(2);            
            // Registered with the Connection before connect, then connected as a child of the
            // connection's own zclient connection under its client id.
            m_jconnection.addZConnection(m_zconnection);
            long parentID = m_jconnection.m_zconnection.getClientId();
            m_zconnection.connect(m_jconnection.m_zconnection, parentID);
            // The ack session exists only after connect. It is stored twice so that XA association
            // can later replace m_ackSession while the original stays reachable.
            this.m_ackSession = m_zmessageHandler.getSession();
			
			m_ackSession_original = m_ackSession;
            
            // The session joins the connection's list only after its zclient connection is up, so
            // a failed construction leaves no entry behind.
            conn.addJMSSession(this);
			
			// Transacted sessions open their first unit of work at once, so sends and receives
			// before the first commit are already inside it.
			if (m_transacted) {
				m_ackSession.beginWork();
			}
        } catch (EUnusableConnection euc) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(euc);
        } catch (EParameterIsNull epin) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(epin);
        } catch (EAlreadyConnected e) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EAnonymousConnectionDisallowed e) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EConnectionLimitExceeded e) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e.getMessage(), "-26", e);
        } catch (EUserAlreadyConnected e) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ESecurityPolicyViolation e) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ENoSubscribersFound e) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ENetworkFailure e) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EGeneralException ege) {
            if (m_zconnection != null) {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(ege);
        }
	}

 	/** 
     * mapping between zclient accessor ack modes and jclient ack mode accessors
     *
	 * @param jmode jclient ack mode determined in createSession for non-transacted
	 * @param transacted jclient transacted flag auto sets ack mode to transacted
     * @return short zclient AckMode
	 */
	static public short j2zAckMode(int jmode, boolean transacted) {
        // transacted wins over jmode, so j2zAckMode(CLIENT_ACKNOWLEDGE, true) returns 6 and
        // j2zAckMode(CLIENT_ACKNOWLEDGE, false) returns 4. An unrecognized jmode returns 0.
        if (transacted) {
            return 6;
        }
 
		switch(jmode) {
			case Session.AUTO_ACKNOWLEDGE:
				return 2;
			case Session.CLIENT_ACKNOWLEDGE:
				return 4;
			case Session.DUPS_OK_ACKNOWLEDGE:
				return 3;
			case 1004:
				return 5;
			default:
				return 0;
		}
	}

 	/** 
     * wrapper fnction to access zclient
     *
     * @return short zclient AckMode
	 */
    public short getZAckMode() {
        return m_zconnection.getAckMode();
    }
    
    public void setBeforeDeliveryListener(IBeforeDeliveryListener ibdl) {
        m_beforeDeliveryListener = ibdl;
    }
    
    public IBeforeDeliveryListener getBeforeDeliveryListener() {
        return m_beforeDeliveryListener;
    }

    public void setAfterDeliveryListener(IAfterDeliveryListener iadl) {
        m_afterDeliveryListener = iadl;
    }
    
    public IAfterDeliveryListener getAfterDeliveryListener() {
        return m_afterDeliveryListener;
    }

    public void setServerSessionReleaseListener(IServerSessionReleaseListener isrl) {
        m_serverSessionReleaseListener = isrl;
    }
    
    public IServerSessionReleaseListener getServerSessionReleaseListener() {
        return m_serverSessionReleaseListener;
    }

    public void setUseInternalThreadForCCDelivery(boolean value) {
        m_useInternalThreadForCCDelivery = value;
    }
    
    public boolean getUseInternalThreadForCCDelivery() {
        return m_useInternalThreadForCCDelivery;
    }

    /** 
     * Creates a session, recording whether it comes from an XASession getSession request
     *
	 * @param conn jclient connection object to which this session is 
	 * 			 associated to
	 * @param transacted sets the transaction mode of Session
	 * @param ackMode sets the acknowledge mode of session
     * @param fromXASession boolean denoting that this is from getSession from a XAConn
     * @param sessionName name of the session
	 */
	protected Session(Connection conn, boolean transacted, int ackMode, boolean fromXASession, String sessionName)
        throws JMSException {
		// m_getFromXASession is assigned only after the full constructor has run, so it reads
		// false during construction.
		this(conn, transacted, ackMode, sessionName);
		m_getFromXASession = fromXASession;
	}	
    
    /** 
     * sets session to getFromXASession
     *
     * @return void
	 */
	public void setFromXASession(boolean fromXASession) {
		m_getFromXASession = fromXASession;
	}
	
    /** 
     * gets getFromXASession member for session
     *
     * @return boolean if from XASession getSession
	 */
	boolean isGetFromXASession() {
		return m_getFromXASession;
	}  
	
	/** 
     * Create a BytesMessage object. A BytesMessage object is used 
     * to send a message containing a stream of uninterpreted bytes.  
     * 
     * @return BytesMessage object
	 */
	public javax.jms.BytesMessage createBytesMessage() throws JMSException {
        // Each message factory method here throws the IllegalStateException from
        // getJMSObjectClosedException once close has begun.
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
		return new BytesMessage();
	}	
	
    /** 
     * Create a MapMessage object. A MapMessage object is used 
     * to send a self-defining set of name-value pairs.
     * 
     * @return MapMessage object
	 */
	public javax.jms.MapMessage createMapMessage() throws JMSException {  
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
		return new MapMessage();
	}	
    
	/** 
     * Create a Message object. A Message object
     * which consists of only a header and properties. 
     * Used when only header and property information is necessary.
     * 
     * @return Message object
	 */
	public javax.jms.Message createMessage() throws JMSException {
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
		return new Message();
	}
	
	/** 
     * Create an ObjectMessage object. An ObjectMessage object is used
     * to send an Object that contains a serializable Java object.
     * 
     * @return ObjectMessage object
	 */
    public javax.jms.ObjectMessage createObjectMessage() throws JMSException {
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
        return new ObjectMessage();
    }
    
    /** 
     * Create an ObjectMessage object. An ObjectMessage object is used
     * to send a message that contains a serializable Java object.
     * 
     * @param object that can be set in the created object message
     * @return ObjectMessage created object
     */
    public javax.jms.ObjectMessage createObjectMessage(
        Serializable object) throws JMSException {
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
        ObjectMessage msg = new ObjectMessage();
        msg.setObject(object);
        return msg;
    }
	
	/** 
     * Create an StreamMessage object. A StreamMessage object is used
     * to send a stream of Java primitives.
     * 
     * @return StreamMessage object
	 */
	public javax.jms.StreamMessage createStreamMessage() throws JMSException {
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
		return new StreamMessage();
	}

	/** 
     * Create an TextMessage object. A TextMessage object is used
     * to send a java.lang.String.
     * 
     * @return TextMessage object
	 */
	public javax.jms.TextMessage createTextMessage() throws JMSException {
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
		return new TextMessage();
	}
	
    /** 
     * Create an TextMessage object. A TextMessage object is used
     * to send a java.lang.String. 
     * 
     * @param text that is set as the body of TextMessage
     * object 
     * 
     * @return TextMessage object
   */
    public javax.jms.TextMessage createTextMessage(
                   String text) throws JMSException {
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
        TextMessage msg = new TextMessage();
        msg.setText(text);
        return msg;
    }
	
	/** 
     * Create an XMLMessage object. An XMLMessage object is used
     * to send an org.w3c.dom.Document. 
     * 
     * @return XMLMessage object 
	 */
	public XMLMessage createXMLMessage() throws JMSException {
		IXMessageFactory factory = null;
		try {
			// Any failure to load, instantiate or cast the factory is wrapped in a JMSException
			// with LOAD_CLASS_FAILED followed by the class name.
			Class c = Class.forName(XMESSAGE_FACTORY_CLASS);
			factory = (IXMessageFactory) c.newInstance();
		} catch (Exception e) {
			throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + XMESSAGE_FACTORY_CLASS, e);
		}
		if (factory == null) {
			return null;
		}                
		
		return factory.createXMLMessage();
	}
	
    public XMLMessage createXMLMessage(String str) throws JMSException {
        // The String and Document overloads build an empty XMLMessage first and then set its body.
        XMLMessage msg = createXMLMessage();
        msg.setText(str);
        return msg;
    }

    public XMLMessage createXMLMessage(Document aDocument) throws JMSException {
        XMLMessage msg = createXMLMessage();
        msg.setDocument(aDocument);
        return msg;
    }

    public MultipartMessage createMultipartMessage() throws JMSException {
        IXMessageFactory factory = null;
        try {
            Class c = Class.forName(XMESSAGE_FACTORY_CLASS);
            factory = (IXMessageFactory) c.newInstance();
        } catch (Exception e) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + XMESSAGE_FACTORY_CLASS, e);
        }
        if (factory == null) {
            return null;
        }                
        
        return factory.createMultipartMessage();
    }
	
	/** 
     * Sets the session to transacted mode. If transacted is true then the ack mode
     * is set to AUTO_ACKNOWLEDGE and the default txn batch size is applied
     *
     * @param transacted sets transacted mode to true and false
     * @return void
	 */
	public void setTransacted(boolean transacted) {
        // Turning transacted on resets the ack mode to AUTO_ACKNOWLEDGE and the batch size to the
        // connection default without flushing anything. Turning it off leaves both unchanged.
        m_transacted = transacted;
        if (m_transacted) {
            m_ackMode = Session.AUTO_ACKNOWLEDGE;
            m_txnBatchSize = m_jconnection.getDefaultTxnBatchSize();
        }
	}
	
	/** 
     * Returns the session's transaction mode is transacted.
     *
     * @return boolean transactionality of session true=transacted false=non-transacted
	 */
	public boolean getTransacted() throws JMSException {
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
		return getTransactedFlag();
	}
	
	public boolean getTransactedFlag() {
		return m_transacted;
	}

    /** 
     * Commit all messages done in this transaction.
     *
     * @return void
	 */
	public synchronized void commit() throws JMSException {
        // The shorter commit overloads default to no transaction id, lifespan 0, a non-channel
        // commit with status 14 and an empty channel id.
        commit(null, 0);
    }

    /** 
     * Commit all messages done in this transaction, with a specified GXID
     *
     * @return void
	 */
    public synchronized void commit(String transactionId) throws JMSException {
        commit(transactionId, 0);
    }
    
    /**
     * Commit all messages done in this transaction, with a specified
     * transactionId and lifespan
     * 
     * @return void
     */
    public synchronized void commit(String transactionId, long lifespan)
        throws JMSException {
        commit(transactionId, lifespan, false, 14, "");
    }
    
	/** 
     * Commit all messages done in this transaction. Called here so other
     * classes can access method. Wrapper function to access method in zconnection
     * to send commit message headed for broker.
     *
     * @return void
	 */
	public synchronized void commit(String transactionId, long lifespan, boolean isChannel, 
                                    int channelStatus, String channelID) throws JMSException {
		// Non-transacted is checked before closed, so a closed non-transacted session reports
		// NON_TRANSACTED.
		if (!m_transacted) {
			throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
		}
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }
        
        // force cc batched sends to be associated with txn mgr
        if ((transactionId != null) && isTxnBatchable()) {
            getAckSession().setTxnMgrUsed(true);
        }
		try {
            // The message currently delivered to a listener is acked first, so its ack is part of
            // this commit.
            acknowledgeLastAsyncMsg();
            // When batching, buffered envelopes are published first. If the ack session's
            // txn-manager flag is still false afterwards, commit returns without flushing acks or
            // calling commitWork; the finally block still clears the flag.
            if (isTxnBatchable()) {
                sendBatch();
                if (!getAckSession().isTxnMgrUsed()) {
                    return;
                }
            }
            // Acks are flushed and the session's own unacked queue is emptied before commitWork,
            // so a later recover does not redeliver messages this commit covers.
            sendBatchedAcks();
            getOriginalUnacknowledgedMessagesQueue().removeAllMessages();
            getOriginalAckSession().commitWork(true, transactionId, lifespan, 
                                               isChannel, channelStatus, channelID);
		} catch (EAlreadyInTransaction e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EUnknownTransaction e) {
            throw JMSExceptionUtil.createJMSException(e);
		} catch (ENotInTransaction e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ESecurityPolicyViolation e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EUnusableConnection e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EConnectionClosing ecc) {
            // A session closed by a transaction idle timeout reports SESSION_CLOSED_TXN_TIMEOUT
            // with code "-23" instead of the mapped closing error.
            if (wasClosedInternally()) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString(SESSION_CLOSED_TXN_TIMEOUT),
                    "-23",
                    null);
            }
            throw mapJMSException(ecc, null);
        } catch (ENetworkFailure e) {
            throw mapJMSException(e, null);
        } catch (ETransactionRollbackByBroker e) {
            TransactionRolledBackException exc =
                new TransactionRolledBackException(e.getMessage());
            exc.setLinkedException(e);
            throw exc;
        } catch (EChannelTransactionFailure e) {
            ChannelActiveException exc = new ChannelActiveException(e.getMessage(),
                             e.getTime());
            exc.setLinkedException(e);
            throw exc;
        } catch (ETransactionFailure e) {
            JMSException exc = null;
            // Error ids 7 to 10 become TransactionRolledBackException with codes -18 to -21 in
            // order; for example id 8 gives "-19". Any other id gives a generic JMSException.
            switch(e.getErrorId()) {
                case 7:
                    exc = new TransactionRolledBackException(e.getMessage(),
                        new Integer(-18).toString());
                    break;
                case 8:
                    exc = new TransactionRolledBackException(e.getMessage(),
                        new Integer(-19).toString());
                    break;
                case 9:
                    exc = new TransactionRolledBackException(e.getMessage(),
                        new Integer(-20).toString());
                    break;
                case 10:
                    exc = new TransactionRolledBackException(e.getMessage(),
                        new Integer(-21).toString());
                    break;
                default:
                    exc = JMSExceptionUtil.createJMSException(e);
                    break;
            }
            exc.setLinkedException(e);
            throw exc;
        } catch (EFlowControlException fcE) {
            // A flow-control failure rolls the transaction back and reports
            // TransactionRolledBackException with "-16". If that rollback itself fails, its
            // exception, linked to the flow-control error, is thrown instead.
            try {
                rollback();
            } catch (JMSException rbE) {
                rbE.setLinkedException(fcE);
                throw JMSExceptionUtil.createJMSException("Rollback caused by flow control is failed.", rbE);
            }
            TransactionRolledBackException trbE = new TransactionRolledBackException(fcE.getMessage(),
                                                                                     Integer.toString(-16));
            trbE.setLinkedException(fcE);
            throw trbE;
        } catch (EGeneralException e) {
            throw mapJMSException(e, null);
        } finally {
            // Runs on every path, including the early batch return, so the next transaction starts
            // with the flag cleared on the current ack session.
            setTxnMgrUsed(false);
        }
	}
	
    /** 
     * Returns int value for session's ack mode.
     *
     * @return int ack mode of session
	 */
	public int getAcknowledgeMode() {
		return m_ackMode;
	}

    public void setTxnMgrUsed(boolean txnMgrUsed) {
        // Acts on the current ack session, which is the XA transaction's session while one is
        // associated.
        getAckSession().setTxnMgrUsed(txnMgrUsed);
    }
    
    public final void setTxnBatchSize(int size) throws javax.jms.IllegalStateException, JMSException {
        // Requires an open transacted session. A non-empty batch is flushed under the transaction
        // manager before the size changes; the finally block stores the new size even when that
        // flush throws.
        checkTransactedAndIsClosing();

        try {
            if (isTxnBatchable() && (m_batchCount > 0)) {
                setTxnMgrUsed(true);
                sendBatch();
            }
        } catch (EFlowControlException fcE) {
            throw JMSExceptionUtil.createJMSException(fcE.getMessage(),
                    Integer.toString(-16),
                    fcE);
        } finally {
            m_txnBatchSize = size;
        }
    }    
    
    public int getTxnBatchSize() throws JMSException {
        return m_txnBatchSize;
    }

	public void acknowledgeLastAsyncMsg() throws JMSException {
		// Acks only when this thread is the ASYNC delivery thread or the session came from an
		// XASession, or in ASYNC_CC mode, and in each case only when the XA move did not flag the
		// message. deliveredMsg is cleared in all of those cases.
		if (((getDeliveryMode() == Session.ASYNC) &&
             ((m_thread == Thread.currentThread() && !asyncAckNotPermittedForDeliveredMsg) ||
              (isGetFromXASession() && !asyncAckNotPermittedForDeliveredMsg)))||
           ((getDeliveryMode() == Session.ASYNC_CC) && !asyncAckNotPermittedForDeliveredMsg)) {
            if (deliveredMsg != null) {
                deliveredMsg.getConsumer().acknowledge(deliveredMsg.m_zenvelope);
            }
			deliveredMsg = null;
			asyncAckNotPermittedForDeliveredMsg = false;
		}
	}

    public synchronized void associateToXAtxn(progress.message.zclient.Session zSession, 
                                              UnacknowledgedMessagesQueue unackQueue) {
        // Enforce transacted on XA txn enlistment
        if (getEnforceLocallyTransactedOnXAEnlistment()) {
            // With enforcement on, enlistment makes the session transacted with AUTO_ACKNOWLEDGE
            // until dissociateToXAtxn restores the saved values.
            m_transacted = true;
            m_ackMode = Session.AUTO_ACKNOWLEDGE;
        }
        
        // move the message being delivered asynchronously into the txn's unacked queue
        if ((deliveredMsg != null) &&
           (((getDeliveryMode() == Session.ASYNC) && (m_thread == Thread.currentThread() || isGetFromXASession()) ||
           (isGetFromXASession() && isDeferredAckInXATxn())) ||
           (getDeliveryMode() == Session.ASYNC_CC))) {
            try {
                if (getOriginalUnacknowledgedMessagesQueue().dequeueFromEnd(deliveredMsg) != null) {
                    unackQueue.enqueue(deliveredMsg);
                    asyncAckNotPermittedForDeliveredMsg = false;
                } else {
                    asyncAckNotPermittedForDeliveredMsg = true;
                }
            } catch (NoSuchElementException e) {
                asyncAckNotPermittedForDeliveredMsg = true;
            }
        }

        // From here on, sends and acks use the transaction's session and queue; commit and
        // rollback still use the originals.
        m_ackSession = zSession;
		m_ackQueue = unackQueue;
        associatedToGT = true;
		
        // A batching session marks the new ack session as using the transaction manager, so batch
        // flushes request acks.
        if (isTxnBatchable()) {
            setTxnMgrUsed(true);
        }
	}

    private boolean m_AckDelayedInXATxn = false;
    public void setDeferredAckInXATxn(boolean value) {
        m_AckDelayedInXATxn = value;
    }
    
    public boolean isDeferredAckInXATxn() {
        return m_AckDelayedInXATxn;
    }
	
	/**
     * Dissociates Session from the GlobalTransaction. Called by XAResource when txn completes
     * and this session is ok to close
     *
     * @return void
     */
	public synchronized void dissociateToXAtxn() {
        // For an XASession with deferred acks, the held message is acked before the swap back; a
        // failure is only printed and does not stop the restore.
        if (isGetFromXASession() && (isDeferredAckInXATxn() == true)) {
            try {
                setDelayedAcknowledgeMessage(null);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
		//revert back to original ack session for this session
        m_ackSession = getOriginalAckSession();
    	m_ackQueue = getOriginalUnacknowledgedMessagesQueue();
		
        //reset
        m_transacted = m_transacted_original;
        m_ackMode = m_ackMode_original;
        
        associatedToGT = false;
	}
    	
	/**
    * Checks if session is associated with a Global Transaction in the XAResource.
    *
    * @return boolean if assoc of false if not
    */
	protected boolean isAssociatedToGT() {
		return associatedToGT;
	}
	
	/**
    * Gets the original zclient session
    *
    * @return zclient.Session
    */
	protected progress.message.zclient.Session getOriginalAckSession() {
		return m_ackSession_original;
	}
	
	/**
    * Gets the original UnackMessage queue
    *
    * @return UnacknowledgedMessagesQueue
    */
	private UnacknowledgedMessagesQueue getOriginalUnacknowledgedMessagesQueue() {
		return m_ackQueue_original;
	}
	
	/**
    * gets zconnection associated with Session
    *
    * @return zconnection
    */
	protected progress.message.zclient.Connection getZconnection() {
		return m_zconnection;
	}

    /**
     * Add an EventHandler to the session. Adding events like
     * FTCompete event allows the user to handle any logic of these
     * session specific events. The Session intializes the handle event 
     * for SessionCloseEvent
     *
     * @param handler EventHandler object 
     * @returns void
     */
    public void addEventHandler(EventHandler handler) {
        // The list is created without locking; add and remove then synchronize on it. contains
        // compares by equals, so adding an equal handler twice keeps a single entry.
        if (eventHandlerList == null) {
            eventHandlerList = new Vector();
        }
        synchronized (eventHandlerList) {
            if (! eventHandlerList.contains(handler)) {
                eventHandlerList.addElement(handler);
            }
        }
    }

    /**
     * Remove an EventHandler from the session. It is similar to the add handler
     * method.
     *
     * @param handler EventHandler object
     * @return void
     */
    public void removeEventHandler(EventHandler handler) {
        if (eventHandlerList == null) {
            return;
        }
        synchronized(eventHandlerList) {
            eventHandlerList.removeElement(handler);
        }
    }
    
    /**
     * Intializes the process of delivering any events in the system.
     * The user must implement a listener of the event to receive
     * the associated event.
     *
     * @param evt EventObject
     */
    protected void processEvent(EventObject evt) {
        if (eventHandlerList == null) {
            return;
        }
        // Dispatch walks a copy, so a handler may add or remove handlers during handleEvent
        // without affecting this round.
        Vector evtlist = (Vector) eventHandlerList.clone();
        if (evtlist == null) {
            return;
        }
        for (int i = 0; i < evtlist.size(); i++) {
            EventHandler handler = (EventHandler) evtlist.elementAt(i);
            handler.handleEvent(evt);
        }
    }

	/**
     * Sends all batched messages to the broker for Session. Used 
     * by JConnection to coordinate batching for transacted sessions.
     *
     * @return void
	 */
    public void sendJSessionBatchedMsgs() throws JMSException {
        // Batched sends go through sendBatchInternal, which forces the txn-manager flag on, and
        // batched acks for every consumer follow.
        if (isTxnBatchable()) {
            sendBatchInternal();
        }
        sendBatchedAcks();
    }

    boolean hasUnackedMessages(MessageConsumer consumer) {
        // Checks the current queue, which is the XA transaction's queue while one is associated.
        return m_ackQueue.contains(consumer);
    }

    progress.message.zclient.Session getAckSession() {
        return m_ackSession;
    }
    
	/**
     * Roll back all messages done in this transaction. Called here so other
     * classes can access method. Wrapper function to access method in zconnection
     * to send rollback message headed for broker.
     *
     * @return void
	 */
	public synchronized void rollback() throws JMSException {
        if (!m_transacted)
            throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }
        
		try {
			// The delivered message is dropped in the same modes that acknowledgeLastAsyncMsg
			// acks, so no ack for it is sent after the rollback.
			if (((getDeliveryMode() == Session.ASYNC) && (m_thread == Thread.currentThread())) ||
                (getDeliveryMode() == Session.ASYNC_CC)) {
                deliveredMsg = null;
                asyncAckNotPermittedForDeliveredMsg = false;
            }
            // Unacked messages go back to their consumers before batch handling. If rollbackBatch
            // reports that the batch alone made up the transaction, rollbackWork is skipped.
            recoverInternal();
            if (rollbackBatch()) {
                return;
            }
            getOriginalAckSession().rollbackWork(true);
		} catch (EAlreadyInTransaction e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EUnknownTransaction e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ENotInTransaction e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ESecurityPolicyViolation e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EUnusableConnection e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EConnectionClosing ecc) {
            if (wasClosedInternally()) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString(SESSION_CLOSED_TXN_TIMEOUT),
                    "-23",
                    null);
            }
            throw mapJMSException(ecc, null);
        } catch (ENetworkFailure e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ETransactionFailure e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
		} finally {
            setTxnMgrUsed(false);
		}
	}
	
	private void closeImpl(CloseType type) throws JMSException {
        JMSException exc = null;

        // A transaction-timeout close does not wait for an in-progress delivery to finish; the
        // other close types do.
        if (type != CloseType.CLOSE_TXN_TIMEOUT) {
            waitForDeliveringMessage();
        }

		// Batched messages and acks for an associated global transaction are flushed before
		// anything is stopped or closed.
		if (isAssociatedToGT()) {
			try{
				sendJSessionBatchedMsgs();
			} catch(JMSException e) {
                exc = e;
			}
		}
            
        // stop delivery thread
		if (m_deliveryStarted) {
			try {
                m_waitingForDeliveryThread = true;
				stopImpl();
			} catch (JMSException e) {
                exc = e;
			} finally {
                m_waitingForDeliveryThread = false;
            }
		}

		// close all consumers & producers
		Enumeration consumers = ((Vector)m_consumers.clone()).elements();
		while (consumers.hasMoreElements()) {
			MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
			try {
				consumer.closeInternal();
			} catch (JMSException e) {
                if (exc == null) {
                    exc = e;
                }
			}
		}
		Enumeration dsubs = ((Hashtable)m_durableSubscribers.clone()).elements();
		while (dsubs.hasMoreElements()) {
			DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
			try {
				dsub.closeInternal();
			} catch (JMSException e) {
                if (exc == null) {
                    exc = e;
                }
			}
		}
		Enumeration browsers = ((Vector)m_browsers.clone()).elements();
		while (browsers.hasMoreElements()) {
			QueueBrowser browser = (QueueBrowser)browsers.nextElement();
			try {
				browser.close();
			} catch (JMSException e) {
                if (exc == null) {
                    exc = e;
                }
			}
		}
		Enumeration producers = ((Vector)m_producers.clone()).elements();
		while (producers.hasMoreElements()) {
			MessageProducer producer = (MessageProducer)producers.nextElement();
			try {
				producer.close();
			} catch (JMSException e) {
                if (exc == null) {
                    exc = e;
                }
			}
		}
	
        // rollback if necessary
		if (getOriginalAckSession().getConnection().hierarchicallyConnected() && m_transacted_original == true) {	
			try {
                if (isSendingMessage()) {
                    // give a send in progress a short time before rolling back
                    Thread.sleep(200L);
                }
				getOriginalAckSession().rollbackWork(false, false, null);
			} catch (ENotConnected connected) {
                // ignore
            } catch (EGeneralException e) {
                if (exc == null) {
                    exc = JMSExceptionUtil.createJMSException(e);
                }
			} catch (InterruptedException ie) {
                if (exc == null) {
                    // An interrupted sleep is reported with code "-24", unless an earlier failure
                    // is already held.
                    exc = JMSExceptionUtil.createJMSException(ie.getMessage(), 
                                                              new Integer(-24).toString(),
                                                              ie);
                }
            }
		}

        //Invoked only when the session gets closed. 
        SessionCloseEvent closeEvt = new SessionCloseEvent(this);
        processEvent(closeEvt);
        try {
			m_zconnection.disconnect(true);
        } catch (ENotConnected connected) {
            // ignore
        } catch (EGeneralException e) {
            if (exc == null) {
                exc = JMSExceptionUtil.createJMSException(e);
            }
		} 
        
        // The session is marked closed and removed from the connection even when a failure is
        // pending; that failure is thrown only afterwards.
        m_closed = true;
        m_jconnection.removeZConnection(this.m_zconnection);
        m_jconnection.removeJMSSession(this);
        if (exc != null) {
            throw exc;
        }
    }
	
	/**
     * Close the Session object. Close all Consumer and Producers as well.
     * Stops any dispathcing done due to MessageListener
     *
     * @return void
	 */	
	public void close() throws JMSException {
        close(CloseType.CLOSE_EXTERNAL);
    }
    
    public void closeInternal() throws JMSException {
        close(CloseType.CLOSE_INTERNAL);
    }

    protected void close(CloseType type) throws JMSException {
        // The session registers as waiting with its connection before taking the locks, so
        // delivery and stop paths can see the wait through isWaitingForSession.
        boolean close = false;
        beginWaitForSession();
        try {
            synchronized (m_closeSyncObject) {
                m_stateLock.lock();
                
                // A second close, or a close racing with one already under way, returns at once;
                // the finally blocks still unlock and end the wait.
                if (m_closing || m_closed) {
                    return;
                }
    
                // Only a transaction-timeout close marks the session as closed internally, which
                // changes the error codes reported later from -22 or -5 to -23.
                m_internalClose = (type == CloseType.CLOSE_TXN_TIMEOUT);
                m_closing = true;
                close = true;
                closeImpl(type);
            }
		} finally {
            try {
                if (close) {
                    // postClose runs after the monitor is released but before m_stateLock is
                    // unlocked, and only for the call that actually performed the close.
                    postClose(type);
                }
            } finally {
                m_stateLock.unlock();
                endWaitForSession();
            }
        }	  
    }
    
    private void postClose(CloseType type) {
        // A transaction-timeout close leaves the acknowledge processor and its queue in place; the
        // other close types interrupt the processor and drop the queue.
        if (type != CloseType.CLOSE_TXN_TIMEOUT) {
            if (m_sap != null) {
                m_sap.interrupt();
            }
            
            if (m_acknowledgeQueue != null) {
                m_acknowledgeQueue = null;
            }
        }
        
        // Wakes senders blocked on a full doubt window, so they see isClosing and throw the closed
        // exception.
        if (m_trackDeliveryDoubt) {
            synchronized (m_inDoubtDeliveries) {
                m_inDoubtDeliveries.notifyAll();
            }
        }
        
        // Only an external close waits for pending rejection processing to finish.
        if (type == CloseType.CLOSE_EXTERNAL) {
            m_jconnection.getRejectionProcessor().waitForRejectionProcessing();
        }
    }

    private boolean isXASession() {
        // Decides by class name, so any subclass whose name contains one of these words counts.
        String className = this.getClass().getName();
        return className.indexOf("XASession") >= 0 ||
            className.indexOf("XAQueueSession") >= 0 ||
            className.indexOf("XATopicSession") >= 0;
    }


	/**
     * Recovers the session: unacknowledged messages are put back
     * for redelivery.
     *
     * @return void
	 */
	public void recover() throws JMSException {
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }
        
		// recover is only for non-transacted sessions; transacted ones use rollback.
		if (m_transacted) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("TRANSACTED"));
        }
        
        //if in async mode add the delivered message to this session's unacked queue
		if ((((getDeliveryMode() == Session.ASYNC) && (m_thread == Thread.currentThread())) ||
            (getDeliveryMode() == Session.ASYNC_CC)) &&
            (m_ackMode != Session.CLIENT_ACKNOWLEDGE) && 
            (m_ackMode != 1004)) {
            getUnacknowledgedMessagesQueue().addMessage(
                (Message)deliveredMsg.clone());
			deliveredMsg = null;
			asyncAckNotPermittedForDeliveredMsg = false;
		}
        // like a NAK
        setDelayedAcknowledgeMessage(null);
        
        recoverInternal();
    }
    
    /**
     * Drains the session's own unacked queue into connection-consumer messages and ordinary ones,
     * then hands both lists on for redelivery.
     */
    void recoverInternal() throws JMSException {
        //put all unacked messages back onto the consumers for redelivery
        UnacknowledgedMessagesQueue q = getOriginalUnacknowledgedMessagesQueue();
        LinkedList ccMsgs = new LinkedList();
        LinkedList nonCCMsgs = new LinkedList();
        q.removeAllMessages(ccMsgs, nonCCMsgs);

        recoverReceivedMessageQueue(ccMsgs, nonCCMsgs);
    }

    public void recoverReceivedMessageQueue(LinkedList ccMsgs, LinkedList nonCCMsgs) {
        // Connection-consumer messages are marked as re-enqueued and passed back to their
        // connection consumer in list order; they do not change m_rxMsgCnt.
        if (!ccMsgs.isEmpty()) {
            ListIterator iter = ccMsgs.listIterator();
            while(iter.hasNext()) {
                Message m = (Message)iter.next();
                m.incrementReenqueue();

                // CC messages are not counted in the received message count
                ((IConnectionConsumer)m.getConnectionConsumer()).redeliver(m.getEnvelope());
            }
        }
		// Ordinary messages are walked from last to first, each put back on its consumer's
		// received queue and counted, so a waiting delivery thread wakes.
		if (!nonCCMsgs.isEmpty()) {
            ListIterator iter = nonCCMsgs.listIterator(nonCCMsgs.size());
            while(iter.hasPrevious()) {
                Message m = (Message)iter.previous();
                m.incrementReenqueue();
                m.getConsumer().getReceivedMessagesQueue().putMessageBack(m);
                incrementReceivedMessageCount();
            }
		}
    }
	
	/**
     * Returns the session's MessageListener
     *
     * @return MessageListener
	 */
	public MessageListener getMessageListener() throws JMSException {
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
		return m_jlistener;
	}
	
	/**
     * Sets the session's MessageListener; a non-null listener puts the
     * session in connection consumer delivery mode
     *
     * @return void
	 */
	public final void setMessageListener(MessageListener listener) throws JMSException {
		// A non-null listener needs an open session and connection, passes the persistence check
		// and fixes the mode to ASYNC_CC, throwing if it is already SYNC or ASYNC. A null listener
		// resets the mode to DONTKNOW without those checks.
		if (listener != null) {
            if (isClosing() || m_jconnection.isClosing()) {
                throw getJMSObjectClosedException();
            }
            
			m_jconnection.checkPersistence("setMessageListener");
			checkDeliveryMode(Session.ASYNC_CC);
		} else {
			m_deliveryMode = Session.DONTKNOW;
		}
		m_jlistener = listener;
	}

	/**
     * Starts the delivery to this session. Session is a local queue of messages
     * for this connection
     *
     * @return void
	 */
	public final void start() throws JMSException {
        synchronized (m_closeSyncObject) {
            m_stateLock.lock();
            
            try {
                // Calling start on a closed session does nothing.
                if (!m_closed) {
                    startImpl();
                }
            } finally {
                m_stateLock.unlock();
            }
        }
	}
	
	private void startImpl() throws JMSException {
		JMSException exc = null;
		// m_deliveryStarted becomes true only if the zclient start succeeds. The child objects are
		// started even when it fails, and the first failure is thrown at the end.
		try {
			m_zconnection.startDelivery();
			m_deliveryStarted = true;
		} catch (EUnusableConnection e) {
            exc = JMSExceptionUtil.createJMSException(e);
        } catch (ENetworkFailure e) {
            exc = JMSExceptionUtil.createJMSException(e);
        } catch (ESecurityPolicyViolation e) {
            exc = JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EGeneralException e) {
            exc = JMSExceptionUtil.createJMSException(e);
		}

        // start consumers for delivery
		Enumeration consumers = ((Vector)m_consumers.clone()).elements();
		while (consumers.hasMoreElements()) {
			MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
			try {
				consumer.start();
			} catch (JMSException e) {
                if (exc == null) {
                    exc = e;
                }
			}
		}
		Enumeration dsubs = ((Hashtable)m_durableSubscribers.clone()).elements();
		while (dsubs.hasMoreElements()) {
			DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
			try {
				dsub.start();
			} catch (JMSException e) {
                if (exc == null) {
                    exc = e;
                }
			}
		}
		Enumeration browsers = ((Vector)m_browsers.clone()).elements();
		while (browsers.hasMoreElements()) {
			QueueBrowser browser = (QueueBrowser)browsers.nextElement();
			try {
				browser.start();
			} catch (JMSException e) {
                if (exc == null) {
                    exc = e;
                }
			}
		}
		// The delivery thread starts only in ASYNC mode; ASYNC_CC delivery runs on the caller's
		// thread through run.
		if (m_deliveryMode == Session.ASYNC) {
			startDeliveryThread();
		}
        if (exc != null) {
            throw exc;
        }
	}
	
	/**
     * Stops the delivery to this session. Session is a local queue of messages
     * for this connection
     *
     * @return void
	 */
	public void stop() throws JMSException {
        beginWaitForSession();
        
        try {
            synchronized (m_closeSyncObject) {
                m_stateLock.lock();
                try {
                    // Stopping a session whose delivery never started does nothing.
                    if (m_deliveryStarted) {
                        stopImpl();
                    }
                } finally {
                    m_stateLock.unlock();
                }
            }
        } finally {
            endWaitForSession();
        }
	}

	private void stopImpl() throws JMSException {
        JMSException exc = null;
        
        // The delayed ack is flushed first. A failure linked to ENotConnected is ignored, while
        // any other failure is thrown before anything has been stopped.
        try {
            setDelayedAcknowledgeMessage(null);
        } catch (JMSException e) {
            Exception ex = e.getLinkedException();
            if (ex == null || !(ex instanceof ENotConnected)) {
                throw e;
            } // else ignore
        }

        // The delivery thread is stopped before zclient delivery, so it no longer pulls from
        // consumers that are about to stop.
        if (m_deliveryMode == Session.ASYNC) {
			stopDeliveryThread();
		}
        try {
            m_zconnection.stopDelivery();
            m_deliveryStarted = false;
        } catch (EUnusableConnection e) {
            exc = JMSExceptionUtil.createJMSException(e);
        } catch (ENetworkFailure e) {
            exc = JMSExceptionUtil.createJMSException(e);
        } catch (ESecurityPolicyViolation e) {
            exc = JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EGeneralException e) {
            exc = JMSExceptionUtil.createJMSException(e);
        }

		// stop consumers
		Enumeration consumers = ((Vector)m_consumers.clone()).elements();
		while (consumers.hasMoreElements()) {
			MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
			exc = stopMessageConsumer(consumer, exc);
		}
		Enumeration dsubs = ((Hashtable)m_durableSubscribers.clone()).elements();
		while (dsubs.hasMoreElements()) {
			DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
			exc = stopMessageConsumer(dsub, exc);
		}
		Enumeration browsers = ((Vector)m_browsers.clone()).elements();
		while (browsers.hasMoreElements()) {
			QueueBrowser browser = (QueueBrowser)browsers.nextElement();
			try {
				browser.stop();
			} catch (JMSException e) {
                if (exc == null) {
                    exc = e;
                }
			}
		}
        if (exc != null) {
            throw exc;
        }
	}
    
    /**
     * Consumers already closing are skipped. The first failure is kept and returned so the caller
     * can go on stopping the rest.
     */
    private <T extends MessageConsumer> JMSException stopMessageConsumer(T dsub, JMSException excParam) {
        JMSException exc = excParam;
        try {
            if (!dsub.isClosing()) {
                dsub.stop();
            }
        } catch (JMSException e) {
            if (exc == null) {
                exc = e;
            }
        }
        return exc;
    }

	/**
     * implementation of Runnable interface. This starts the 
     * Session delivery if set in ASYC mode
     *
     * @return void
	 */
	public final void run() {
        // In ASYNC_CC mode run delivers the single loaded message once. Otherwise it loops only
        // while this thread is still m_thread, so a replaced or stopped thread leaves at its next
        // check.
        if (m_deliveryMode == Session.ASYNC_CC) {
            if ((deliveredMsg != null) && !isClosing()) {
                deliver(deliveredMsg.getConsumer());
            }
		} else {
			while (!isStopped() && (m_thread == Thread.currentThread())) {
                try {
                    // Blocks until a message is counted or the session is stopped; setStopped
                    // wakes it by notifying m_msgCntLock.
                    waitForReceivedMessages();
                    if (isStopped()) {
                        return;
                    }
                    Enumeration consumers = ((Vector)m_consumers.clone()).elements();
                    while (consumers.hasMoreElements() && !isStopped()) {
                        MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
                        deliver(consumer);
                        if (isStopped()) {
                            return;
                        }
                        // After each QueueReceiver delivery a further get request is made, under
                        // the close lock, only if the receiver is still open.
                        if (consumer instanceof QueueReceiver) {
                            synchronized(m_closeSyncObject) { // the consumer may be closed in the interim
                                if (consumer.isClosing() == false) {
                                    ((QueueReceiver)consumer).makeGetRequest();
                                }
                            }
                        }
                    }
                    // Durable subscribers are walked directly rather than through a copy.
                    Enumeration dsubs = m_durableSubscribers.elements();
                    while (dsubs.hasMoreElements() && !isStopped()) {
                        DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
                        deliver(dsub);
                    }
                } catch (InterruptedException e) {
                    // ignore 
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
			}
		}
	}

    boolean isAcknowledged(Message msg) throws JMSException {
        // Checks the current queue, so a message moved to an XA transaction's queue counts as
        // acknowledged here.
        return !getUnacknowledgedMessagesQueue().contains(msg);
    }
    
	void acknowledge(Message msg) throws JMSException {
		// In CLIENT_ACKNOWLEDGE every unacked message in the session is acked, whatever msg is;
		// the mode written 1004 acks msg alone; any other mode returns without acking.
		switch (m_ackMode) {
        case Session.CLIENT_ACKNOWLEDGE: {
			ArrayList msgs = new ArrayList();
            // Acks are batched per consumer, each consumer's batch is sent once, and only then are
            // the envelopes marked user-acked. If the queue was empty, the method goes on to the
            // single-message path below.
            if (getUnacknowledgedMessagesQueue().removeAllMessages(msgs)) {
                // client acks all messages, so acks are batched per consumer
                // and each consumer's batch is then sent
                HashMap consumerMap = new HashMap();
                Iterator msgsToAck = msgs.iterator();
                while (msgsToAck.hasNext()) {
                    Message aMsg = (Message)msgsToAck.next();
                    MessageConsumer consumer = aMsg.getConsumer();
                    if (consumer != null) {
                        consumer.batchAck(aMsg.m_zenvelope);
                        consumerMap.put(consumer,consumer);
                    }
                }
                
                Iterator consumerIter = consumerMap.values().iterator();
                while (consumerIter.hasNext()) {
                    MessageConsumer consumer = (MessageConsumer)consumerIter.next();
                    consumer.sendBatch(m_ackMode == Session.DUPS_OK_ACKNOWLEDGE);
                    //if consumers were unsubscribed then lazily call close
                    closeConsumer(consumer);
                }
                       
                msgsToAck = msgs.iterator();
                while (msgsToAck.hasNext()) {
                    Message aMsg = (Message)msgsToAck.next();
                    aMsg.m_zenvelope.setUserAcked();
                }
                return;
            }
            break;
        }
        case 1004:
            break;
		default:
            return;
		}
        // Only a message still in the unacked queue is acked, so acking the same message twice
        // sends one ack.
        if (getUnacknowledgedMessagesQueue().removeSingleMessage(msg)) {
            MessageConsumer consumer = msg.getConsumer();
            if (consumer != null) {
                consumer.acknowledge(msg.m_zenvelope);
                msg.m_zenvelope.setUserAcked();

                //if consumers were unsubscribed then lazily call close
                closeConsumer(consumer);
            }
        }
	}


    private static void closeConsumer(MessageConsumer consumer) throws JMSException {
        // A consumer whose close was postponed until its acks were done is closed here.
        if (consumer.isClosing() && consumer.isClosePending()) {
            consumer.close();
        }
    }
    
    protected boolean isStopped() {
        return m_stopped;
    }

	private void setStopped() {
		// The flag is set before notifying, so a woken waitForReceivedMessages sees it and
		// returns.
		m_stopped = true;
		synchronized(m_msgCntLock) {
			m_msgCntLock.notifyAll();		
		}
	}

	void stopDeliveryThread() {
        synchronized (m_closeSyncObject) {
            // Callers other than the delivery thread wait in rounds of up to 60 seconds. They stop
            // waiting when the thread dies or exits, the session was closed internally, or the
            // thread is itself waiting on this session's close, which would otherwise block both
            // threads.
            if ((m_thread != null) && !m_thread.isStopped()) {
                SessionThread deliveryThread = m_thread;                            
                deliveryThread.setStopped();
                if (Thread.currentThread() != deliveryThread) {
                    try {
                        // client threads can't hang
                        while (deliveryThread.isAlive() && 
                               !wasClosedInternally() && 
                               !m_threadExited &&
                               !isWaitingForSession(deliveryThread)) {
                        m_closeSyncObject.wait(60000L);
                    } 
                } catch (InterruptedException e) {} // ignore
            }
        }
	}
    }
    
	boolean isDeliveryThreadStarted() {
	    return (m_thread != null);
	}
    
    public void startDeliveryThread() {
        // A new thread is created only when none exists or the last one was stopped. m_stopped is
        // cleared before start so the new loop does not end at once.
        if ((m_thread == null) || m_thread.isStopped()) {
            m_thread = new SessionThread();
            m_thread.setDaemon(true);		// setting thread as a daemon
            m_stopped = false;
            addDispatcher(m_thread);
            m_thread.start();
            m_threadExited = false;
        }
    }

    private final class SessionThread extends Thread {
        SessionThread() {
            // Named after the zclient application id and client id, for example "JMS Session
            // Delivery Thread - app:7".
            super("JMS Session Delivery Thread" +
                  ((m_zconnection == null) ? "" :
                   (" - " +  m_zconnection.getApplicationId() + ':' +
                   m_zconnection.getClientId())));
        }
        
	    public void run() {
            try {
                Session.this.run();
            } finally {
                // On exit, m_thread is cleared unless the session was closed internally, and
                // waiters in stopDeliveryThread are woken.
                Session.this.removeDispatcher(Thread.currentThread());
                synchronized (m_closeSyncObject) {
					m_threadExited = true;
                    if (!wasClosedInternally()) {
                        m_thread = null;
                    }
                    m_closeSyncObject.notifyAll();
                }
            }
        } 

        public void setStopped() {
            Session.this.setStopped();
        }
        
        public boolean isStopped() { 
            return Session.this.isStopped();
        }
    }

    private static final class ListenerMessageBinding {
        MessageListener m_listener;
        Message m_message;

        ListenerMessageBinding(MessageListener listener, Message message) {
            m_listener = listener;
            m_message = message;
        }
    }

    private class DummyHandler extends MessageHandler {
        /**
         * Ignores every message; unsubscribe uses it for the temporary connections it opens.
         */
        public void handleMessage(progress.message.zclient.Session s, Envelope env) {}
    }

    // handles messages for the session's default handler; closes the session on a
    // transaction idle timeout notification
    private class DefaultIHandler implements IMessageHandler {
        public void handleMessage(progress.message.zclient.Session session, Envelope envelope) {
            // Only the transaction idle-timeout subject closes the session and reports "-23" to
            // the connection's exception listener. handlerDone is called for every envelope,
            // whatever its subject.
            if (envelope.getSubject().getSubjectString().equals("$SYS.TRANSACTION.IDLE_TIMEOUT")) {
                try {
                    Session.this.close(CloseType.CLOSE_TXN_TIMEOUT);
                    Session.this.m_jconnection.onException(JMSExceptionUtil.createJMSException(
                        prAccessor.getString(SESSION_CLOSED_TXN_TIMEOUT),
                        "-23",
                        null));
                } catch (JMSException jmse) {
                    if (SessionConfig.DEBUG) {
                        Session.this.debug(jmse.toString(), jmse);
                    }
                }
            }
            envelope.handlerDone(Session.this.m_zmessageHandler.isGuaranteed(), false);
        }
    }
    
    boolean wasClosedInternally() {
        return m_internalClose;
    }

	void checkDeliveryMode(int mode) throws JMSException {
		// The first caller fixes the mode. Choosing ASYNC after delivery has started launches the
		// thread immediately, and a later conflicting request throws a text chosen from the mode
		// already set.
		if (m_deliveryMode == Session.DONTKNOW) {
			m_deliveryMode = mode;
			if (mode == Session.ASYNC) {
                synchronized (m_closeSyncObject) {
                    if (m_deliveryStarted) {
                        startDeliveryThread();
                    }
                }
			}
		} else if (m_deliveryMode != mode) {
			String s = null;
			if (m_deliveryMode == Session.SYNC) {
				s = prAccessor.getString("SESSION_IS_SYNC");
			} else if (m_deliveryMode == Session.ASYNC) {
				s = prAccessor.getString("SESSION_IS_ASYNC");
			} else {
				s = prAccessor.getString("SESSION_IS_CC");
			}
            throw JMSExceptionUtil.createJMSException(s, null);
		}
	}
	
	int getDeliveryMode() {
		return m_deliveryMode;
	}
	
	boolean okToCloseConsumer(MessageConsumer consumer) {
        // consumer should be closed now unless it has messages pending ack
		boolean result = true; 
        // In CLIENT_ACKNOWLEDGE or the mode written 1004, an open session keeps a consumer that
        // still has unacked messages open; in every other case it may close now.
        if (!isClosing() && 
            ((m_ackMode == Session.CLIENT_ACKNOWLEDGE) || 
            (m_ackMode == 1004)) && 
            hasUnackedMessages(consumer)) {
			result = false;
		} 
        return result;
	}

    void deliver(MessageConsumer consumer) {
        boolean isCC = (m_cc != null);
        
        // prepareToDeliver returns true when the consumer or session is closing, and nothing is
        // delivered then. Otherwise the delivering flag is set, and cleanupDeliver always clears
        // it.
        if (prepareToDeliver(consumer, isCC)) {
            return;
        }
        try {
            Message msg = getMessage(consumer, isCC);
            if (msg == null) {
                return;
            }
            // The listener gets a protected clone bound to the consumer. The original msg is what
            // gets queued for acks and released.
            Message clientMsg = (Message)msg.protectedClone();
            clientMsg.setConsumer(consumer);
            if (m_beforeDeliveryListener != null) {
                m_beforeDeliveryListener.beforeDelivery(this, clientMsg);
            }
            processAckMode(msg, clientMsg);
            MessageListener msgListener = null;
            try {
                msgListener = isCC ? getMessageListener() : consumer.getMessageListener();
                msgListener.onMessage(clientMsg);
            } catch (RuntimeException e) {
                clientMsg = retryClientMsgProcessing(consumer, isCC, msg, clientMsg, msgListener);
                processRuntimeException(isCC, e);
            } catch (JMSException e) {
                m_jconnection.onException(e);
            } finally {
                releaseResources(consumer, isCC, msg, clientMsg);
            }
        } finally {
            cleanupDeliver(isCC);
        }
    }

    private void releaseResources(MessageConsumer consumer, boolean isCC, Message msg, Message clientMsg) {
        // Nothing is acked or released once the consumer or session is closing.
        boolean closing = isClosing(consumer);
        if (!closing) {
            // In auto and dups-ok modes the message is acked here only if deliveredMsg is still
            // set; rollback, recover or an earlier ack clears it, which prevents a second ack.
            if ((m_ackMode != Session.CLIENT_ACKNOWLEDGE) && 
                (m_ackMode != 1004)) { 
                try {
                    if (deliveredMsg != null) {
                        consumer.acknowledge(msg.getEnvelope());
                    }
                } catch (JMSException e) {
                    handleJMSExceptionOnDelivery(e, isCC);
                }
            }

            consumer.release(msg);
            if (m_afterDeliveryListener != null) {
                m_afterDeliveryListener.afterDelivery(this, clientMsg);
            }
            // A connection-consumer delivery ends by telling the release listener that the session
            // may be released, and by clearing m_thread and m_cc.
            if (isCC) {
                if (m_serverSessionReleaseListener != null) {
                    m_serverSessionReleaseListener.okToClose(this);
                }
                m_thread = null;
                m_cc = null;
            }		
        }
    }

    private boolean isClosing(MessageConsumer consumer) {
        boolean closing;
        synchronized (m_closeSyncObject) {
            closing = consumer.isClosing() || isClosing();
        }
        return closing;
    }

    private void processRuntimeException(boolean isCC, RuntimeException exception) {
        // With the connection's rethrow option on, connection-consumer deliveries pass the
        // exception up to the caller. Otherwise it is printed and reported with code "-15".
        if (isCC && m_rethrowCCRuntimeExceptions) {
            throw exception;
        } else {
            exception.printStackTrace(System.err);
            JMSException exc = JMSExceptionUtil.createJMSException(
                prAccessor.getString("SSN_EXCEPT_IN_MSG_LSTNR")+exception.getMessage(),
                String.valueOf(-15),
                exception);
            m_jconnection.onException(exc);
        }
    }

    private Message retryClientMsgProcessing(MessageConsumer consumer, boolean isCC, Message msg, Message originalClientMsg,
            MessageListener msgListener) {
        Message clientMsg = originalClientMsg;
        // Retries apply only to non-transacted auto or dups-ok sessions. Each round counts a
        // redelivery. When checkUndeliverable returns null, retrying stops; otherwise a fresh
        // clone marked redelivered is offered to the listener.
        if (!m_transacted && (m_ackMode == Session.AUTO_ACKNOWLEDGE || m_ackMode == Session.DUPS_OK_ACKNOWLEDGE)) {
            while (true) {
                try {
                    msg.incrementReenqueue();
                    if (consumer.checkUndeliverable(msg) == null) {
                        break;
                    }
                } catch (JMSException jmse) {
                    handleJMSExceptionOnDelivery(jmse, isCC);
                }
                // Retrying also stops once the consumer or session is closing. A listener failure
                // during a retry is printed and leads to another round.
                synchronized (m_closeSyncObject) {
                    if (consumer.isClosing() || isClosing()) {
                        break;
                    }
                }
                try {
                    clientMsg = (Message)msg.protectedClone();
                    clientMsg.setConsumer(consumer);
                    clientMsg.setJMSRedelivered(true, true);
                    msgListener.onMessage(clientMsg);
                    break;
                } catch (JMSException | RuntimeException e1) {
                    e1.printStackTrace(System.err);
                    if (DEBUG) {
                        debug(e1.toString(), e1);
                    }
                }
            }
        }
        return clientMsg;
    }

    private void processAckMode(Message msg, Message clientMsg) {
        // Messages that need an explicit ack or a commit are queued as unacknowledged before the
        // listener runs.
        if (m_ackMode == Session.CLIENT_ACKNOWLEDGE || m_ackMode == 1004 || m_transacted) {
            clientMsg.unprotectSuccessor();
            getUnacknowledgedMessagesQueue().addMessage(msg);
        }
    }

    private Message getMessage(MessageConsumer consumer, boolean isCC) {
        Message msg = null;
        // Connection-consumer deliveries use the message loaded by loadMsgFromCC. Other deliveries
        // take the next deliverable message from the consumer and record it as deliveredMsg,
        // clearing the XA flag.
        if (isCC) {
            msg = deliveredMsg;
        } else {
            try {
                msg = getNextMessage(consumer);
            } catch (JMSException ex) {
                handleJMSExceptionOnDelivery(ex, isCC);
            }
            if (msg == null) {
                return null;
            }
            msg.setConsumer(consumer);
            deliveredMsg = msg;
            asyncAckNotPermittedForDeliveredMsg = false;
        }
        return msg;
    }

    private boolean prepareToDeliver(MessageConsumer consumer, boolean isCC) {
        synchronized (m_closeSyncObject) {
            // Both checks and the flag update happen under the close lock, so a close either sees
            // the delivering flag or stops this delivery from starting.
            if (consumer.isClosing()) {
                return true;
            }
            
            if (isClosing()) {
                return true;
            }
            
            m_deliveringMessage = true;
            
            if (isCC) {
                m_ccThread = Thread.currentThread();
                addDispatcher(m_ccThread);
            }
        }
        return false;
    }

    private void cleanupDeliver(boolean isCC) {
        // The dispatcher registration and the flag are cleared, and close waiters are notified,
        // whatever happened during delivery.
        if (isCC) {
            removeDispatcher(m_ccThread);
        }
        synchronized (m_closeSyncObject) {
            m_deliveringMessage = false;
            m_ccThread = null;
            m_closeSyncObject.notifyAll();
        }
    }
    
    void incrementReceivedMessageCount() {
        synchronized(m_msgCntLock) {
            // Each increment notifies m_msgCntLock so a waiting delivery thread wakes.
            ++m_rxMsgCnt;
            m_msgCntLock.notifyAll();
        }
    }
    
    void decrementReceivedMessageCount() {
        synchronized(m_msgCntLock) {
            --m_rxMsgCnt;
        }
    }

    void waitForReceivedMessages() throws InterruptedException {
        synchronized(m_msgCntLock) {
            while ((m_rxMsgCnt <= 0) && !isStopped()) {
                m_msgCntLock.wait();
            }
        }
    }
    
    protected final void setDelayedAcknowledgeMessage(Message msg)
        throws JMSException {
        // Acks the message held so far, if any, and then holds msg. Passing null flushes the held
        // ack without holding a new one.
        synchronized(m_clientAckdMsg) {
            Message heldMsg = m_clientAckdMsg.getMessage();
            if (heldMsg != null) {
                // Acknowledge of the previous message
                MessageConsumer consumer = heldMsg.getConsumer();
                if (consumer != null) {
                    consumer.acknowledge(heldMsg.m_zenvelope);
                }
            }
            m_clientAckdMsg.setMessage(msg);
        }
    }

    // = The class to hold the client-acknowledged message.
    private class ClientAcknowledgedMessageHolder  { 
        Message heldMessage = null;

        ClientAcknowledgedMessageHolder() {}

        Message getMessage() { return heldMessage; }

        void setMessage(Message msg) {
            heldMessage = msg;
        }
    }

    UnacknowledgedMessagesQueue getUnacknowledgedMessagesQueue() {
        return m_ackQueue;
    }
    
    JMSException getJMSObjectClosedException() {
        // Codes: "-23" after a transaction-timeout close, "-5" when the zclient connection was
        // dropped, and "-22" otherwise.
        if (wasClosedInternally()) {
            return new javax.jms.IllegalStateException(
                prAccessor.getString(SESSION_CLOSED_TXN_TIMEOUT),
                new Integer(-23).toString());
        } else {
            int errorCode = -22;
            if (m_zconnection.getConnectionDropped()) {
                errorCode = -5;
            }
            return new javax.jms.IllegalStateException(prAccessor.getString("SESSION_CLOSED"),
                                                       new Integer(errorCode).toString());
        }
    }

    /**
     * Returns whether the Session is closing or closed
     *
     * @return true if closing or closed
     */
    public boolean isClosing() {
        return (m_closing || m_closed);
    }

    public synchronized void loadMsgFromCC(Message msg) throws JMSException {
        // Both m_cc and m_lastcc are set, so run's CC branch delivers this message and
        // sendBatchedCCAcks still knows a connection consumer was used after m_cc is cleared.
        if (isClosing()) {
            throw getJMSObjectClosedException();    
        }
        
    	deliveredMsg = msg;
    	m_lastcc = m_cc = (IConnectionConsumer) deliveredMsg.getConnectionConsumer();
    }

    public void setServerSession(ServerSession serverSession) {
        m_serverSession = serverSession;
    }

    public ServerSession getServerSession() {
        return m_serverSession;
    }

    public Connection getJconnection() {
        return m_jconnection;
    }
    
    public Object getCloseLock() {
        return m_closeSyncObject;
    }
    
    public boolean isDeliveringMessage() {
        return m_deliveringMessage;
    }
    
    public boolean isSendingMessage() {
        return m_sendingMessage;
    }
    
    public void waitForDeliveringMessage() {
        // Waits on the thread doing the delivery. It returns at once when there is none or when
        // the caller is that thread, which would otherwise wait on itself.
        Thread deliveryThread = (m_cc == null) ? m_thread : m_ccThread;
        if ((deliveryThread == null) || (deliveryThread == Thread.currentThread())) {
            return;
        }                        
        
        boolean interrupted = false;
        // Waits in rounds of up to 60 seconds, and stops early if the delivering thread is itself
        // waiting on this session's close. An interrupt does not end the wait; it is restored on
        // the thread afterwards.
        while (isDeliveringMessage() &&
               !isWaitingForSession(deliveryThread)) {
            try {
                synchronized (m_closeSyncObject) {
                    m_closeSyncObject.wait(60000L);
                }
            } catch (InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    
    public boolean isDefaultToPersistentDelivery() {
        return m_defaultToPersistentDelivery;
    }

    private boolean m_enforceLocallyTransactedOnXAEnlistment = false;    
    public void setEnforceLocallyTransactedOnXAEnlistment(boolean b) {
        m_enforceLocallyTransactedOnXAEnlistment = b;        
    }
    
    public boolean getEnforceLocallyTransactedOnXAEnlistment() {
        return m_enforceLocallyTransactedOnXAEnlistment;
    }

    void batch(javax.jms.Destination dest, Envelope env) throws JMSException {
        // The table is created on first use; resetData empties it but keeps the object.
        if (m_batchTable == null) {
            m_batchTable = new HashMap();
        }

        int messageSize = env.getMessage().getRawBodyLength();

        // check if sending batches because thresholds were exceeded
        if (m_batchSize > m_txnBatchSize) {
            sendBatchInternal();
        }
        Envelope e = (Envelope) m_batchTable.get(dest);
        // A destination's entry is flushed when the new envelope's replication flag differs from
        // the envelope already buffered for it.
        if (e != null && e.isNonPersistentReplicated() != env.isNonPersistentReplicated()) {
            sendBatchInternal();
            e = null;
        }
        // X-HTTP-DestinationURL override can cause a change in routing node destination in the middle of a batch
        if (e != null) {
            // The entry is also flushed when the X-HTTP-DestinationURL override differs from the
            // one on its first buffered message, including when either side has none.
            String existingOverride = (String)getProperty(getFirstSubMgram(e), "X-HTTP-DestinationURL");
            String newOverride = (String)env.getProperty("X-HTTP-DestinationURL");
            if ((newOverride == null && existingOverride != null) || (newOverride != null && !newOverride.equals(existingOverride))) {
                sendBatchInternal();
                e = null;
            }
        }
        boolean isMultiTopic = dest instanceof MultiTopic;
        // A message for a destination not yet in the table flushes the table if either it or an
        // earlier member is a MultiTopic.
        if (e == null && m_batchTable.size() > 0 && (isMultiTopic || m_batchTableHasMultiTopic)) {
            // Only send immediately if batch table contains MultiTopic or if batch table has a multi-topic batch 
            // member.   This prevents thrashing.  If we weren't careful we would send the entire batch on every
            // message sent to MultiTopic
            sendBatchInternal();
            e = null;
        }
        // Do this here to prevent batch from being sent while different destinations are being iterated
        env.syncEnvelopeBatch();
        if (e == null) {
            // add to batch table
            Envelope envClone = (Envelope)env.protectedClone();
            envClone.setTxnBatchable(getAckSession().getTid());
            if (!m_batchTable.isEmpty()) {
                setTxnMgrUsed(true);
            }
            m_batchTable.put(dest, envClone);
        } else {
            if (isMultiTopic) {
                m_batchTableHasMultiTopic = true;
            }
            // Later messages for the same destination are appended to the stored envelope.
            e.addToBatch(env);
        }

        m_batchSize += messageSize;
        ++m_batchCount;
    }


    private void sendBatchInternal() throws JMSException {
        // Batches flushed here always ask for acks. A flow-control failure becomes a JMSException
        // with code "-16".
        setTxnMgrUsed(true);
        try {
            sendBatch();
        } catch (EFlowControlException fcE) {
            throw JMSExceptionUtil.createJMSException(fcE.getMessage(),
                                                      String.valueOf(-16),
                                                      fcE);
        }
    }

    private static IMgram getFirstSubMgram(Envelope e) {
        // Reads the first message in the batch envelope, whose properties batch compares against
        // the new message.
        return (IMgram)e.getMgram().getBatchHandle().getBatchIterator().next();
    }

    private static Object getProperty(IMgram mgram, String property) {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandDataReadOnly().getProperty(property);
    }

    final void send(javax.jms.Destination d, Message msg, boolean sync, boolean needsAckParam)
        throws JMSException {
        boolean needsAck = needsAckParam;
        Envelope env = msg.getEnvelope();
        // The async flag is set before the doubt-window logic, which may force a send to be
        // synchronous.
        env.setAsyncDelivery(!sync);
        // Per-message encryption is applied only on secure connections and follows the
        // JMS_SonicMQ_perMessageEncryption property, defaulting to off.
        if (m_jconnection.isSecure()) {
            boolean perMsgEnc = false;
            Boolean value = (Boolean)env.getProperties().get("JMS_SonicMQ_perMessageEncryption");
            if (value != null) {
                perMsgEnc = value.booleanValue();
            }
            env.setPerMsgEncrypted(perMsgEnc);
        }
        
        // The closed check and the sending flag are set together under the close lock, so
        // closeImpl either sees the send or the send throws.
        synchronized (m_closeSyncObject) {
            if (isClosing()) {
                throw getJMSObjectClosedException();
            }
            m_sendingMessage = true;
        }
        
        try {
            // Batched sends return once buffered; the finally block still clears the sending flag
            // and notifies waiters.
            if (isTxnBatchable()) {
                batch(d, env);
                return;
            } else {
                // check if delivery doubt (which tracks publications that have completed)
                // or a rejection listener requires explicit completion notifications from the broker
                boolean trackDeliveryDoubt = !sync && m_trackDeliveryDoubt && !env.isDiscardable();
                // Doubt tracking covers async, non-discardable sends. A window of 1 turns the send
                // synchronous; larger windows request an ack, so the job completes only when the
                // broker answers.
                if (trackDeliveryDoubt) {
                    // a doubt window of 1 is sent as a synchronous publication
                    if (m_deliveryDoubtWindow == 1) {
                        sync = true;
                        env.setAsyncDelivery(false);
                        trackDeliveryDoubt = false;
                    } else {
                        needsAck = true;
                    }
                }
                // When async delivery mode is on and the connection has a rejection listener, each
                // async non-discardable send gets a rejection tracker.
                if (!sync && m_asyncDeliveryMode == Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue()) {
                    if (m_jconnection.getRejectionProcessor().hasRejectionListener() && !env.isDiscardable()) {
                        env.setRejectionTracker(new RejectionTracker(this, env));
                        // for brokers that do not support the rejectable flag, always send with ack request
                        if (!m_rejectableSupported) {
                            needsAck = true;
                        }
                    }
                }
                try {
                    // Timeout passed to publishMs: a sync send with m_sendTimeoutMs 500 passes
                    // 500, a sync send with no timeout set passes -1, and an async send passes 0.
                    int timeoutValue = sync 
                                       ? (m_sendTimeoutMs > 0) ? m_sendTimeoutMs : -1  
                                       : 0;
                    Job j = m_ackSession.publishMs(env, timeoutValue, needsAck);
                    if (trackDeliveryDoubt) {
                        synchronized (m_inDoubtDeliveries) {
                            synchronized (j) {
                                // Only jobs still running are added, with this session as their
                                // completion listener; onJobComplete removes them.
                                if (j.isRunning()) {
                                    j.setJobCompletionListener(this);
                                    if (DEBUG && checkDebugFlags(128)) {
                                        debug("ADDED IN DOUBT PUBLICATION: " + j);                                        
                                    }
                                    m_inDoubtDeliveries.add(j);
                                }
                            }
                            // note, that we don't add a publication to InDoubt deliveries if it
                            // is completely done already.
                            while (m_inDoubtDeliveries.size() >= m_deliveryDoubtWindow) {
                                if (isClosing()) {
                                    throw getJMSObjectClosedException();
                                }
                                try {
                                    m_inDoubtDeliveries.wait();
                                } catch (InterruptedException ie) {
                                    throw JMSExceptionUtil.createJMSException(ie.getMessage(),
                                                                              new Integer(-24).toString(),
                                                                              ie);
                                }
                            }
                        }
                    }
                } catch (EGeneralException ege) {
                    // if rejection tracker is in asyncDelivery mode, try to cancel
                    // the rejection tracker so asynchronous failure won't occur
                    RejectionTracker rt = env.getRejectionTracker();
                    // The error is thrown only if there is no tracker or the tracker could be
                    // cancelled; when cancelling fails, the send returns normally. ETimeout
                    // becomes JMSSendTimeoutException with code "-60".
                    if (rt == null || rt.cancel()) {
                        if (ege instanceof ETimeout) {                        
                            throw new JMSSendTimeoutException(prAccessor.getString("SEND_TIMEOUT"),
                                                              "-60",
                                                              ege);                    
                        } else {
                            throw mapJMSException(ege, msg);
                        }
                    }
                }
            }
        } finally {
            synchronized (m_closeSyncObject) {
                m_sendingMessage = false;
                m_closeSyncObject.notifyAll();
            }
        }
    }
    
    // implement IJobCompletionListener interface
    public final void onJobComplete(Job job) {
        // Removing a job notifies senders blocked on the doubt window. Jobs that were never added
        // cause no notify.
        if (m_trackDeliveryDoubt) {
            synchronized (m_inDoubtDeliveries) {
                if (m_inDoubtDeliveries.remove(job)) {
                    if (DEBUG && checkDebugFlags(128)) {
                        debug("PUBLICATION COMPLETE: " + job);
                    }
                    m_inDoubtDeliveries.notifyAll();
                }
            }
        }
    }

    // IRejectionListener implementation
    public final void onRejection(Envelope env, Exception error) {
        Message msg = null;
        try {
            // If the message cannot be rebuilt from the envelope, the error is logged and mapping
            // continues with a null message.
            msg = Message.createMessage(env);
        } catch (JMSException e) {
            SessionConfig.logMessage(prAccessor.getString("MESSAGE_CREATION_ERROR"),
                                     e, SessionConfig.SEVERE);
        }
        JMSException jmse = mapJMSException(error, msg);
        JMSAsynchronousDeliveryException jade =
            new JMSAsynchronousDeliveryException(jmse, null, null);
        // The mapped error is wrapped as an asynchronous delivery exception and passed to the
        // connection's rejection processor.
        m_jconnection.getRejectionProcessor().handleRejection(jade, msg, false);
    }
    
    final JMSException mapJMSException(Exception error, Message msg) {
        // Specific subclasses are tested before EGeneralException, so their mappings take
        // precedence over mapGeneralException. A closing error maps to "-23" only when the session
        // was closed internally.
        if (error instanceof EUnauthorizedOverrideDestination) {
            return mapEUnauthorizedOverrideDestinationException(error, msg);
        }
        if (error instanceof EUnauthorizedHttpNode) {
            return mapEUnauthorizedHttpNodeException(error, msg);
        }
        if (error instanceof ESecurityPolicyViolation) {
            return mapESecurityPolicyViolationException(error, msg);
        } 
        if (error instanceof ESubjectNotSet) {
            return new InvalidDestinationException(error.getMessage());
        } 
        if (error instanceof EConnectionClosing && wasClosedInternally()) {
            return JMSExceptionUtil.createJMSException(
                    prAccessor.getString(SESSION_CLOSED_TXN_TIMEOUT),
                    String.valueOf(-23),
                    null);
        }
        if (error instanceof EFlowControlException) {
            return JMSExceptionUtil.createJMSException(error.getMessage(), String.valueOf(-16), error);
        }
        if (error instanceof EInterrupted) {
            return JMSExceptionUtil.createJMSException(error.getMessage(), String.valueOf(-24), error);
        }
        if (error instanceof EGeneralException) {
            return mapGeneralException((EGeneralException)error);
        }
        return JMSExceptionUtil.createJMSException(error);
    }

    private JMSException mapEUnauthorizedOverrideDestinationException(
        Exception error, Message msg) {
        // this exception is thrown if the user is authorized to publish/send to the broker but not 
        // to the override destination
        
        String url = QUESTION_MARKS;
        // Without a message, or when the property cannot be read, the text ends with the
        // placeholder.
        try {
            if (msg != null) {
                url = msg.getStringProperty("X-HTTP-DestinationURL");
            }
        } catch (JMSException jmse) {
            debugErrorMappingJmsException(error, jmse);
        }  
        return JMSExceptionUtil.createJMSSecurityException(
            prAccessor.getString(NOT_AUTH_DEST) + url, error);
    }   
    
    private JMSException mapEUnauthorizedHttpNodeException(
        Exception error, Message msg) {
        // this exception is thrown if the user is authorized to publish/send to the broker but not 
        // over the http node of the message's destination
        
        String routing = QUESTION_MARKS;
        try {
            if (msg != null) {
                // The routing name comes from the message's JMS destination; failures fall back to
                // the placeholder.
                routing = DestUtil.getRoutingName(msg.getJMSDestination());
            }
        } catch (JMSException jmse) {
            debugErrorMappingJmsException(error, jmse);
        }  
        return JMSExceptionUtil.createJMSSecurityException(
            prAccessor.getString(NOT_AUTH_HTTP_NODE_URL) + routing, error);
    }
    
    private JMSException mapESecurityPolicyViolationException(Exception error,
        Message msg) {
        // this exception is thrown if the user is not authorized to publish/send to the broker over 
        // the specified connection (could be http or normal protocol)
        
        String dest = QUESTION_MARKS;
        boolean topic = true;
        try {
            if (msg != null) {
                // Queue destinations use the NOT_AUTH_SEND text and everything else uses
                // NOT_AUTH_PUBLISH, which is also the choice when there is no message.
                Destination destination = (Destination) DestinationFactory.createSonicDestination(msg.getJMSDestination());
                dest = destination.getDestinationName();
                if (destination.isQueue()) {
                    topic = false;
                }
            }
        } catch (JMSException jmse) {
            debugErrorMappingJmsException(error, jmse);
        }   
        if (topic) {
            return JMSExceptionUtil.createJMSSecurityException(
                prAccessor.getString(NOT_AUTH_PUBLISH) + dest, error);
        } else {
            return JMSExceptionUtil.createJMSSecurityException(
                prAccessor.getString(NOT_AUTH_SEND) + dest, error);
        }
    }
    
    private void debugErrorMappingJmsException(Exception error, JMSException jmse) {
        // Both exceptions are logged only when debugging is on with flag 8192.
        if (DEBUG && checkDebugFlags(8192)) {
            debug(ERROR_MAPPING_JMSEXCEPTION + error.toString() + BECAUSE_MESSAGE_PROPERTY_ACCESS_GENERATED + jmse, jmse);
            debug(error.toString(), error);
        }
    }
    
    private JMSException mapGeneralException(EGeneralException error) {
        EGeneralException ege = error;
        int errorId = ege.getErrorId();
        switch(errorId) {
        // Error 106 gives "-5" if the zclient connection was dropped and "-22" otherwise; 202
        // gives "-28" with the DELIVERY_TIMEOUT_ON_CLOSE text; 200 gives "-22"; the store errors
        // give "-4002" and "-4000".
        case 106:
            // the error code depends on whether the connection was dropped
            int errorCode = -22;
            if(m_zconnection.getConnectionDropped()) {
                // This means the broker went down and we got no acknowledgement before it went down
                errorCode = -5;
            } 
            return JMSExceptionUtil.createJMSException(ege.getMessage(), 
                                                       String.valueOf(errorCode), 
                                                       ege);
        case 202:
            return JMSExceptionUtil.createJMSException(prAccessor.getString(DELIVERY_TIMEOUT_ON_CLOSE), 
                                                       String.valueOf(-28),
                                                       ege);
        case 200:
            return JMSExceptionUtil.createJMSException(ege.getMessage(),
                                                       String.valueOf(-22),
                                                       ege);
        case PERSISTENT_STORE_ERROR_2500:
            return JMSExceptionUtil.createJMSException(ege.getMessage(),
                                                       (new Integer(-4002)).toString(),
                                                       ege); 
        case PERSISTENT_STORE_ERROR_2501:
            return JMSExceptionUtil.createJMSException(ege.getMessage(),
                                                       String.valueOf(-4000),
                                                       ege);
        case NO_ROOM_IN_DB:
            return JMSExceptionUtil.createJMSException(ege.getMessage(),
                                                       String.valueOf(-29),
                                                       ege);
        case INVALID_DESTINATION:
            return new InvalidDestinationException(ege.getMessage());
        case QUEUE_NOT_FOUND:
            return new InvalidDestinationException(ege.getMessage());
        case MESSAGE_TOO_BIG_FOR_QUEUE:
            return JMSExceptionUtil.createJMSException(ege.getMessage(),
                                                       String.valueOf(-17),
                                                       ege);
        default:
            return JMSExceptionUtil.createJMSException(ege);
        }
    }
    
    public void sendBatch() throws JMSException, EFlowControlException {
        try {
            // One publish per destination envelope, asking for an ack only when the transaction
            // manager is in use. The table is reset only after every envelope is published, so a
            // failure part-way leaves it intact.
            if (m_batchCount > 0) {
                // m_batchTable is strictly associated with m_ackSession, so when it is ready to go
                // we flush it there...
                Iterator iter = m_batchTable.values().iterator();
                while (iter.hasNext()) {
                    Envelope e = (Envelope) iter.next();
                    // we only need an ack if we are in the context of a Session Txn
                    getAckSession().publish(e, -1, false, getAckSession().isTxnMgrUsed());            
                    if (CALLBACK) {
                        callback("Batch Sent", 0, new Object[] {e.getMgram().getSubject().getSubjectString()});
                    }
                }
                
                resetData();
            }
            
        } catch (EConnectionClosing ecc) {
            if (wasClosedInternally()) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString(SESSION_CLOSED_TXN_TIMEOUT),
                    "-23",
                    null);
            }
            throw mapJMSException(ecc, null);
        } catch (ENetworkFailure e) {
            throw mapJMSException(e, null);
        } catch (ETransactionFailure e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ESecurityPolicyViolation e) {
            throw JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EFlowControlException fcE) {
            throw fcE;
        } catch (EGeneralException e) {
            throw mapJMSException(e, null);
        }
    }

    public boolean rollbackBatch() throws JMSException {
        // An associated global transaction flushes its batched messages and acks before anything
        // is discarded.
        if (isAssociatedToGT()) {
            sendJSessionBatchedMsgs();
        }
        
        // Buffered messages are dropped unsent. Returning true tells rollback that no
        // transaction-manager work exists and that rollbackWork must be skipped.
        if (isTxnBatchable()) {
            if (m_batchCount > 0) {
                resetData();
            }
            
            if (!getAckSession().isTxnMgrUsed()) {
                return true;
            }
        }
        
        // Batched acks are discarded only on the false path, where rollbackWork follows.
        getAckSession().discardBatchedAcks();
        return false;
    }
            
    private void resetData() {
        m_batchTable.clear();
        m_batchSize = 0;
        m_batchCount = 0;
        m_batchTableHasMultiTopic = false;
    }

    public final boolean isTxnBatchable() {
        return (m_txnBatchSize > 0);
    }

    protected void sendBatchedCCAcks() throws JMSException {
		// send remaining acks
		// use last cc since transacted sessions can only have 1
		if (m_lastcc != null) {
            try {
                getAckSession().sendBatchedAcks(m_ackMode == Session.DUPS_OK_ACKNOWLEDGE);
            } catch (EGeneralException ege) {
                throw JMSExceptionUtil.createJMSException(ege);
            }
        }
    }    
       
	/**
	 * Sends connection-consumer acks first, then every consumer's and durable subscriber's batched
	 * acks, passing whether the session is in dups-ok mode.
	 */
	void sendBatchedAcks() throws JMSException {
		// send remaining acks
		sendBatchedCCAcks();
		
		// acknowledge all listeners
		Enumeration consumers = ((Vector)m_consumers.clone()).elements();
		while (consumers.hasMoreElements()) {
			MessageConsumer consumer = (MessageConsumer)consumers.nextElement();
			consumer.sendBatch(m_ackMode == Session.DUPS_OK_ACKNOWLEDGE);
		}
			
		Enumeration dsubs = ((Hashtable)m_durableSubscribers.clone()).elements();
		while (dsubs.hasMoreElements()) {
			DurableSubscriber dsub = (DurableSubscriber)dsubs.nextElement();
			dsub.sendBatch(m_ackMode == Session.DUPS_OK_ACKNOWLEDGE);
		}		
	}

    /**
     * Enable/Disable Acknowledge Lists.
     * 
     * @param enabled  true = Enable Acknowledge Lists (Default); false = Disable Ack Lists.
     * 
     * 
     */
    public void setAckBatchingEnabled(boolean enabled) throws javax.jms.IllegalStateException, JMSException {
       // Like setTxnBatchSize, this needs an open transacted session.
       checkTransactedAndIsClosing();
      
       m_AckListEnabled = enabled;
    }
    
    private void checkTransactedAndIsClosing() throws JMSException {
        if (!m_transacted) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
        }
        
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }
    }
    
    boolean getAckListEnabled() {
        return m_AckListEnabled;
    }

    private void addConsumer(MessageConsumer consumer) {
        m_consumers.addElement(consumer);
    }

    /**
     * A receiver added after delivery started is started at once, with the false argument; the
     * closed-session check is done by its creator.
     */
    void addQueueReceiver(QueueReceiver receiver) throws JMSException {
        addConsumer(receiver);
        synchronized (m_closeSyncObject) {
            if (m_deliveryStarted) {
                receiver.start(false);
            }
        }            
    }

    void addTopicSubscriber(TopicSubscriber subscriber) throws JMSException {
        addConsumer(subscriber);
        synchronized (m_closeSyncObject) {
            if (m_deliveryStarted) {
                subscriber.start();
            }
        }            
    }

    final void removeConsumer(MessageConsumer consumer) {
        m_consumers.removeElement(consumer);
    }

    final void addProducer(MessageProducer producer) {
        m_producers.addElement(producer);
    }

    final void removeProducer(MessageProducer producer) {
        m_producers.removeElement(producer);
    }

    final void addBrowser(QueueBrowser browser) {
        m_browsers.addElement(browser);
    }

    final void removeBrowser(QueueBrowser browser) {
        m_browsers.removeElement(browser);
    }

    /**
     * Creates a browser associated with this session and attached to specified Queue
     *
     * @return QueueBrowser object
     */
	public final javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue)
        throws JMSException {
        // Rejects TopicSession instances and closed sessions, then checks persistence for
        // createBrowser.
        createTopicSessionAndIsClosingAndPersistence();
		return new QueueBrowser(this, queue);
	}
	
    /**
     * Creates a browser associated with this session and attached to specified Queue
     * Takes a message Selector as well
     *
     * @param queue Queue and messageSelector String message Selector
     *
     * @return QueueBrowser created
     */
	public final javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String messageSelector)
        throws JMSException {
        createTopicSessionAndIsClosingAndPersistence();
		return new QueueBrowser(this, queue, messageSelector);
	}
	
    private void createTopicSessionAndIsClosingAndPersistence() throws JMSException {
        if (this instanceof TopicSession) {
			throw new javax.jms.IllegalStateException("Cannot create QueueBrowser from a TopicSession");
		}
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }
		m_jconnection.checkPersistence("createBrowser");
    }
	
	/**
     * Creates a consumer to specified queue or topic using this session
     *
     * @param destination to which to attach consumer
     *
     * @return MessageConsumer created
     */
	public final javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination)
            throws JMSException {
        // The destination is converted and validated first. A destination that is neither queue
        // nor topic leaves consumer null, and null is returned.
        javax.jms.MessageConsumer consumer = null;
        
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
		m_jconnection.checkPersistence("createConsumer");
        Destination d = validateConsumerDestination(destination);
        if (d.isQueue()) {
            consumer = new QueueReceiver(this, (javax.jms.Queue)destination);
        } else if (d.isTopic()) {
            consumer = new TopicSubscriber(this, (javax.jms.Topic)destination);
        }
        return consumer;
	}
	
	/**
     * Creates a consumer to specified queue or topic using this session
     * Takes a message Selector as well
     *
     * @param destination to which to attach consumer and String message Selector
     *
     * @return MessageConsumer created
     */
	public final javax.jms.MessageConsumer createConsumer(
        javax.jms.Destination destination, String messageSelector)
        throws JMSException {
        javax.jms.MessageConsumer consumer = null;
        
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
		m_jconnection.checkPersistence("createConsumer");
        Destination d = validateConsumerDestination(destination);
        if (d.isQueue()) {
            consumer = new QueueReceiver(this, (javax.jms.Queue)destination, messageSelector);
        } else if (d.isTopic()){
            consumer = new TopicSubscriber(this, (javax.jms.Topic)destination, messageSelector, false);
        }
        return consumer;
	}
	
    public MessageConsumer createConsumer(
        javax.jms.Destination destination, String messageSelector, IMessageHandler ihr) 
        throws JMSException {
        MessageConsumer consumer = null;
        
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }
        m_jconnection.checkPersistence("createConsumer");
        Destination d = validateConsumerDestination(destination);
        if (d.isQueue()) {
            consumer = new QueueReceiver(m_jconnection, this, (javax.jms.Queue)destination, messageSelector, ihr);
        } else if (d.isTopic()){
            consumer = new TopicSubscriber(m_jconnection, this, (javax.jms.Topic)destination, messageSelector, ihr);
        }
        return consumer;
    }
    
    /**
    * Create producer for this destination
    */
    public javax.jms.MessageProducer createProducer( javax.jms.Destination destination)
            throws JMSException {
        MessageProducer producer;
        
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }
        // The producer class follows the destination type, with a plain MessageProducer for
        // anything else, including null. Sessions set to default to persistent delivery set each
        // new producer to PERSISTENT.
        if (destination instanceof javax.jms.Queue) {
            producer = new QueueSender(this, (javax.jms.Queue)destination);
        } else if (destination instanceof javax.jms.Topic) {
            producer = new TopicPublisher(this, (javax.jms.Topic)destination);
        } else {
		producer = new MessageProducer(this, destination);
        }
        
        if (isDefaultToPersistentDelivery() == true) {
            ((javax.jms.MessageProducer)producer).setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
        }
        return (javax.jms.MessageProducer)producer;
    }
	
    /**
     * Create a consumer on the specific dest with msg selector and jms2 param
     */
	public final javax.jms.MessageConsumer createConsumer(
        javax.jms.Destination destination, String messageSelector, boolean NoLocal)
        throws JMSException {
        javax.jms.MessageConsumer consumer = null;
        
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
		m_jconnection.checkPersistence("createConsumer");
        Destination d = validateConsumerDestination(destination);
        if (d.isQueue()) {
            consumer = new QueueReceiver(this, (javax.jms.Queue)destination, messageSelector);
        } else if (d.isTopic()) {
            consumer = new TopicSubscriber(this, (javax.jms.Topic)destination, messageSelector, NoLocal);
        }
        return consumer;
	}
	
    @Override
    public javax.jms.MessageConsumer createSharedConsumer(javax.jms.Topic topic, String sharedSubscriptionName) throws JMSException {
        return createSharedConsumer(topic, sharedSubscriptionName, NO_MESSAGE_SELECTOR);
    }
    
    @Override
    public javax.jms.MessageConsumer createSharedConsumer(javax.jms.Topic topic, String sharedSubscriptionName, String messageSelector)
        throws JMSException {
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }
        javax.jms.MessageConsumer consumer;
        // The shared topic is derived, checked against this client's existing consumers and used
        // for creation, all under the close lock.
        synchronized (m_closeSyncObject) {
            javax.jms.Topic sharedTopic = SharedSubscriptionUtil.createSharedTopic(topic, sharedSubscriptionName, m_jconnection);
            SharedSubscriptionUtil.checkSharedSubscriptionRequest(sharedTopic, sharedSubscriptionName, messageSelector, m_clientId, m_consumers);
            consumer = createConsumer(sharedTopic, messageSelector);
        }
        return consumer;
    }

	public final javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException {
        // Topic-style factories reject QueueSession instances, and queue-style ones reject
        // TopicSession instances, before the closed check.
        if (this instanceof QueueSession) {
			throw new javax.jms.IllegalStateException("Cannot create TemporaryTopic from a QueueSession");
		}
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
		m_jconnection.checkPersistence("createTemporaryTopic");
        return new TemporaryTopic(this);
	}
	
	public final javax.jms.Topic createTopic(String topicName)
        throws JMSException {
        if (this instanceof QueueSession) {
			throw new javax.jms.IllegalStateException("Cannot create Topic from a QueueSession");
		}
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }

        return  DestinationFactory.createTopic(topicName);
	}
    	
	public final javax.jms.Queue createQueue(String queueName)
        throws JMSException {
        if (this instanceof TopicSession) {
			throw new javax.jms.IllegalStateException("Cannot create Queue from a TopicSession");
		}
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
        return DestinationFactory.createQueue(queueName);
	}
    
    public final progress.message.jclient.MultiTopic createMultiTopic() throws JMSException {
        if (this instanceof QueueSession) {
			throw new javax.jms.IllegalStateException("Cannot create MultiTopic from a QueueSession");
		}
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }

        return DestinationFactory.createMultiTopic();
    }
	
	/**
     * Creates a temporary queue for the connection. This queueuses 
     * only this connection and other connection objects associated 
     * to it
     *
	 * @return TemporaryQueue created
	 */
	public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException {
        return createTemporaryQueue("");
	}
    
    public javax.jms.TemporaryQueue createTemporaryQueue(String customID)
        throws JMSException {
        if (this instanceof TopicSession) {
            throw new javax.jms.IllegalStateException("Cannot create TemporaryQueue from a TopicSession");
        }
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
        m_jconnection.checkPersistence("createTemporaryQueue");
        long connectID = m_jconnection.getConnectionID();
        long brokerID = m_jconnection.getBrokerID();
        String routingNodeName = m_jconnection.getRoutingNodeName();
        // Concatenates customID, connection id, broker id and routing node name as text; for
        // example "x" with ids 12 and 3 and node "nodeA" gives "x123nodeA".
        String uniqueID = customID + connectID + brokerID + routingNodeName;
        return new TemporaryQueue(this,true,uniqueID);
    }

    public final javax.jms.TemporaryQueue createGlobalTemporaryQueue(String uniqueId)
        throws JMSException {
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
        m_jconnection.checkPersistence("createGlobalTemporaryQueue");
        // Unlike createTemporaryQueue, this checks no session type and uses the caller's id as it
        // is.
        return new TemporaryQueue(this,true,uniqueId);
    }

    final void addDurableSubscriber(
        String name, DurableSubscriber subscriber) throws JMSException {
        // Registering a second subscriber under the same name replaces the first in the table and
        // unsubscribes it. The new one starts at once if delivery is running.
        DurableSubscriber previousSubscriber = (DurableSubscriber)
                m_durableSubscribers.put(name, subscriber);
        if (previousSubscriber != null) {
            unsubscribe(previousSubscriber);
        }
        synchronized (m_closeSyncObject) {
            if (m_deliveryStarted) {
                subscriber.start();
            }
        }
    }

    final void removeDurableSubscriber(String name) {
        m_durableSubscribers.remove(name);
    }
    
	private final void unsubscribe(DurableSubscriber sub) throws JMSException {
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
	
  final void startSAP() {
    //Acknowledge Queue
    if (m_acknowledgeQueue == null) {
        m_acknowledgeQueue = new SessionAcknowledgeQueue(this);
    }
    
    if (m_sap == null) {
        //Consumes from the queue above.
        m_sap = new SessionAcknowledgeProcessor(this);
        m_sap.setDaemon(true);
        m_sap.start();
    }
  }
    
  
  final SessionAcknowledgeQueue getAcknowledgeQueue() {
      return m_acknowledgeQueue;
  }
  
	/**
     * Unsubscribe a durable subscription that has been created by a 
     * client. This method deletes the state being maintained on behalf 
     * of the subscriber by its provider.
     *
	 * @param name durable subscription name specified in
     *                createDurableSubscriber 
     * @return void
	 */
	public final void unsubscribe(String name) throws JMSException {
		if (this instanceof QueueSession) {
			throw new javax.jms.IllegalStateException("Cannot unsubscribe a DurableSubscriber from a QueueSession");
		}
        if (isClosing()) { 
            throw getJMSObjectClosedException();
        }
        
		progress.message.zclient.Connection tmp_zconnection = null;
		try {
			// Brokers with session version 28 or later unsubscribe in one call on the internal
			// session.
			if (m_zconnection.getBrokerSessionVer() >= 28) {
                m_zconnection.getInternalSession().unsubscribeDurable(name, m_clientId);
                return;
            }
			// first try connecting with the non-internal app-id
			String appId = SessionConfig.createDurableAppid(m_clientId, name, false);
			tmp_zconnection = new progress.message.zclient.Connection(appId, null, 
				new DummyHandler());
            long parentID = m_zconnection.getClientId();
			tmp_zconnection.connect(m_jconnection.m_zconnection, parentID);
			Subscription[] subs = tmp_zconnection.getBrokerSubscriptions();
			disconnectLogicalConnection(subs, tmp_zconnection);
			if (subs.length == 0) {
				// now try the internal app-id
				appId = SessionConfig.createDurableAppid(m_clientId, name, true);
				tmp_zconnection = new progress.message.zclient.Connection(appId, null, 
					new DummyHandler());
                parentID = m_zconnection.getClientId();
				tmp_zconnection.connect(m_jconnection.m_zconnection, parentID);
				subs = tmp_zconnection.getBrokerSubscriptions();
				disconnectLogicalConnection(subs, tmp_zconnection);	
				// if we get here then not found
				if (subs.length == 0) {
					throw new EClientNotRegistered();
				}			
			}
		} catch (EClientNotRegistered ensf) {
			// Each failure cleans up the temporary connection if one was created. A missing
			// subscription becomes InvalidDestinationException, and an active one becomes
			// DUR_SUB_ALREADY_ACTIVE.
			if (tmp_zconnection != null) {
				tmp_zconnection.cleanUp();
			}
            throw new InvalidDestinationException(prAccessor.getString("DUR_SUB_DOES_NOT_EXIST"));
        } catch (EUserAlreadyConnected e) {
			if (tmp_zconnection != null) {
				tmp_zconnection.cleanUp();
			}
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("DUR_SUB_ALREADY_ACTIVE"), e);	
        } catch (EInvalidApplicationId e) {
			if (tmp_zconnection != null) {
				tmp_zconnection.cleanUp();
			}
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EDefaultHandlerNotSet e) {
			if (tmp_zconnection != null) {
				tmp_zconnection.cleanUp();
			}						        
            throw JMSExceptionUtil.createJMSException(e);
		} catch (EInvalidUserId e) {
			if (tmp_zconnection != null) {
				tmp_zconnection.cleanUp();
			}	
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ENoSubscribersFound e) {
			if (tmp_zconnection != null) {
				tmp_zconnection.cleanUp();
			}			
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EGeneralException e){
			if (tmp_zconnection != null) {
				tmp_zconnection.cleanUp();
			}
            throw JMSExceptionUtil.createJMSException(e);
        }
	}

	private static void disconnectLogicalConnection(
        Subscription[] subs,
        progress.message.zclient.Connection tmp_zconnection) throws EGeneralException {
		// Cancels the subscription only when exactly one exists, and always disconnects the
		// temporary connection.
		if (subs.length == 1) {
			subs[0].cancel();
		}
		tmp_zconnection.disconnect(false);
	}

	public javax.jms.TopicSubscriber createDurableSubscriber(
		javax.jms.Topic topic, String name)
		throws JMSException {
		// Each durable-subscriber overload checks closing, destination validity and persistence
		// before creating the subscriber.
		checkIsClosingValidateAndCheckCreateDurableSubscriber(topic);
		return new DurableSubscriber(m_jconnection, this, name, topic);
	}

	public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, 
																	  String name, 
																	  long timeToLive) throws JMSException {
		checkIsClosingValidateAndCheckCreateDurableSubscriber(topic);
		return new DurableSubscriber(m_jconnection, this, name, topic, timeToLive);
	}

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
        String messageSelector, boolean noLocal) 
        throws JMSException {
        checkIsClosingValidateAndCheckCreateDurableSubscriber(topic);
        return new DurableSubscriber(m_jconnection, this, name, topic, messageSelector, noLocal);
    }

    @Override
    public javax.jms.MessageConsumer createDurableConsumer(javax.jms.Topic topic, String name) throws JMSException {
        return createDurableSubscriber(topic, name);
    }

    @Override
    public javax.jms.MessageConsumer createDurableConsumer(javax.jms.Topic topic, String name, String messageSelector, boolean noLocal)
        throws JMSException {
        return createDurableSubscriber(topic, name, messageSelector, noLocal);
    }

    @Override
    public javax.jms.MessageConsumer createSharedDurableConsumer(javax.jms.Topic topic, String sharedSubscriptionName) throws JMSException {
        return createSharedDurableConsumer(topic, sharedSubscriptionName, NO_MESSAGE_SELECTOR);
    }

    @Override
    public javax.jms.MessageConsumer createSharedDurableConsumer(javax.jms.Topic topic, String sharedSubscriptionName, String messageSelector)
        throws JMSException {
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }
        DurableSubscriber subscriber;
        // Derives the shared topic, checks the request against this client's durable subscribers,
        // checks persistence and creates the subscriber, all under the close lock; noLocal is
        // always false here.
        synchronized (m_closeSyncObject) {
            javax.jms.Topic sharedTopic = SharedSubscriptionUtil.createSharedTopic(topic, sharedSubscriptionName, m_jconnection);
            SharedSubscriptionUtil.checkSharedDurableSubscriptionRequest(sharedTopic, sharedSubscriptionName, messageSelector,
                                                                         m_clientId, m_durableSubscribers);
            m_jconnection.checkPersistence(METHOD_NAME_CREATE_SHARED_DURABLE_CONSUMER);
            subscriber = new DurableSubscriber(m_jconnection, this, sharedSubscriptionName,
                                               sharedTopic, messageSelector, false);
        }
        return subscriber;
    }
	
    public javax.jms.TopicSubscriber createDurableSubscriber(
        javax.jms.Topic topic, String name, String messageSelector, boolean noLocal, long timeToLive) 
        throws JMSException {
        checkIsClosingValidateAndCheckCreateDurableSubscriber(topic);
        return new DurableSubscriber(m_jconnection, this, name, topic, messageSelector, noLocal, timeToLive);
    }

    private void checkIsClosingValidateAndCheckCreateDurableSubscriber(
        javax.jms.Topic topic) throws JMSException {
		if (isClosing()) {
			throw getJMSObjectClosedException();
        }
        validateConsumerDestination(topic);
        m_jconnection.checkPersistence("createDurableSubscriber");
    } 
    
    public void setFlowControlDisabled(boolean disabled) {
        m_zconnection.setFlowControlDisabled(disabled);
    }
    
    public boolean isFlowControlDisabled() {
        return m_zconnection.isFlowControlDisabled();
    }

    public final void setDurableMessageOrder(boolean durableSubscriberMessageOrder) {        
        m_sessionDurableMessageOrder = durableSubscriberMessageOrder;
        m_useDurableMessageOrderSetting = true;
    }
    
    public final boolean getDurableMessageOrder() {
        // The session value applies only after setDurableMessageOrder; until then the connection's
        // setting is returned.
        if(m_useDurableMessageOrderSetting) { 
            return m_sessionDurableMessageOrder;
        } else {
            return m_jconnection.isDurableMessageOrderEnabled();
        }
    }
    
    public final boolean useTopicSessionDurableMessageOrder() { 
        return m_useDurableMessageOrderSetting;
    } 
    
    public final void setFlowToDisk(int setting)
    {
        // Values above 2 are ignored and the old setting stays; zero and negative values are
        // stored.
        if(setting <= 2)
            m_flowToDisk = setting;
    }

    public void setSendTimeout(int milliseconds) throws JMSException {
        // A positive timeout is refused for transacted sessions and when client persistence is on,
        // and is raised to at least 100 ms. Zero or a negative value clears the timeout.
        if (milliseconds > 0) {
            if (m_transacted) {
                throw new JMSException("Send timeout not supported for transacted sessions.");
            }
            if (m_jconnection.getZConnectionFactory().isPersistenceEnabled()) {
                throw new JMSException("Send timeout not supported with Client Persistence.");
            }
            // put a lower limit on this value
            m_sendTimeoutMs = (milliseconds < SEND_TIMEOUT_MINIMUM) ? SEND_TIMEOUT_MINIMUM : milliseconds;
        } else {
            m_sendTimeoutMs = 0; // default to be INFINITE wait    
        }
    }
    
    public int getSendTimeout() {
        return m_sendTimeoutMs;
    }
    
    public final void setSplitMultiTopicDelivery(boolean value) {
        m_splitMultiTopicDelivery = value;
    }

    public boolean getSplitMultiTopicDelivery() {
        return m_splitMultiTopicDelivery;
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
    
    public int getFlowToDisk() {
        return m_flowToDisk;
    }

    public String getSessionName() {
        return m_name;
    }

    // asserts whether or not "dest" is deletable on behalf of this
    // client Session. 
    protected void assertTempDestIsDeletable(javax.jms.Destination dest)     
      throws JMSException {     
        String destName = null;  
        // A null destination or a closing session returns without checks. A destination that is
        // not a Queue is treated as a Topic.
        if((dest == null) || isClosing()) {
            return;
        }
        if(dest instanceof javax.jms.Queue) {     
          destName = ((javax.jms.Queue)dest).getQueueName();     
        } else {     
          destName = ((javax.jms.Topic)dest).getTopicName();     
        }     
        // Throws if any open consumer, durable subscriber or browser uses the destination,
        // counting multi-destinations that contain it. A receiver whose queue lookup throws
        // IllegalStateException is skipped.
        Enumeration consumers = ((Vector)m_consumers.clone()).elements();     
        while (consumers.hasMoreElements()) {     
          MessageConsumer consumer =
             (MessageConsumer)consumers.nextElement();
          if(consumer.isClosing()) {
              // it doesn't matter that it is still on the list, it is going away
              continue;
          }
          if(consumer instanceof QueueReceiver) { 
              try {
                if(destName.equals( ((QueueReceiver) consumer).getQueue().getQueueName())) { 
                  throw new JMSException("A MessageConsumer is still active for " +
                                         destName);       
                }         
              } catch (javax.jms.IllegalStateException e) {
                  // we could get here if the session is getting closed 
                  continue;
              }
          } else if(consumer instanceof TopicSubscriber) {
              Destination d = 
                  (Destination)DestinationFactory.createSonicDestination(((TopicSubscriber)consumer).getTopic());
              if((d.isMultiDestination() && ((MultiDestination) d).contains(dest)) 
                  || destName.equals(d.getDestinationName())) {         
                  throw new JMSException("A MessageConsumer is still active for " +         
                                          destName);       
              }       
          }
          
        }     
     
        Enumeration dsubs = ((Hashtable)m_durableSubscribers.clone()).elements();     
        while (dsubs.hasMoreElements()) {     
          DurableSubscriber consumer = 
              (DurableSubscriber)dsubs.nextElement();
          if(consumer.isClosing()) {
              // it doesn't matter that it is still on the list, it is going away
              continue;
          }
          Destination d = 
              (Destination)DestinationFactory.createSonicDestination(consumer.getTopic());
          if((d.isMultiDestination() && ((MultiDestination) d).contains(dest))
              || destName.equals(d.getDestinationName())) {
              throw new JMSException("A DurableSubscriber is still active for " +         
                  destName);       
          }       
        }     
        
        Enumeration browsers = ((Vector)m_browsers.clone()).elements();     
        while (browsers.hasMoreElements()) {     
          QueueBrowser browser =
              (QueueBrowser)browsers.nextElement();  
          if(browser.isClosing()) {
              // it doesn't matter that it is still on the list, it is going away
              continue;
          }
          if(destName.equals(browser.getQueue().getQueueName())) {           
              throw  new JMSException("A QueueBrowser is still active for " +      
                              destName);        
          }      
        }           
      }     


    private final Destination validateConsumerDestination(javax.jms.Destination dest) throws JMSException {
        return SharedSubscriptionUtil.convertToConsumerDestination(dest, m_jconnection);
    }

    Message getNextMessage(MessageConsumer consumer) throws JMSException {
        Message msg = null;
        // checkUndeliverable returns null for a message it will not deliver. After each such
        // message the loop stops if the consumer or session is closing, and otherwise asks a
        // QueueReceiver for another message. Returns null once the queue is empty.
        while ((msg = (consumer.getReceivedMessagesQueue().nextMessageIfAny())) != null) {
            msg = consumer.checkUndeliverable(msg);
            if (msg != null) {
                return msg;
            }

            synchronized (m_closeSyncObject) {
                if (consumer.isClosing()) {
                    return null;
                } else if (isClosing()) {
                    return null;
                } else if (consumer instanceof QueueReceiver) {
                    try {
                        ((QueueReceiver)consumer).makeGetRequest();
                    } catch (EGeneralException ex) {
                        if (DEBUG) {
                            debug(ex.toString(), ex);
                        }
                    }
                }
            }
        }
        return msg;
    }

    private void handleJMSExceptionOnDelivery(JMSException e, boolean isCC) {
        // Once the delivery thread is stopping, interrupts are not reported, and network failures
        // are not reported for non-CC deliveries; every other error goes to the connection's
        // exception listener.
        boolean raiseException = true;
        // network failures and interrupts while the delivery thread is stopping
        // are not reported
        if (m_thread != null && m_thread.isStopped()) { 
            Exception el = e.getLinkedException();
            if (!isCC && (el != null) && (el instanceof ENetworkFailure)) {
                raiseException = false;
            }
            if ((el != null) && (el instanceof EInterrupted)) {
                raiseException = false;
            }
        }
        if (raiseException) {
            m_jconnection.onException(e);
        }
    }
    
    /**
    * Begin wait for  session.close();
    */
    void beginWaitForSession() {
        // These helpers forward to the connection, which keeps the waiting and dispatcher state
        // that isWaitingForSession later checks.
        m_jconnection.beginWaitForSession(this);
    }
    
    /**
    * End wait for session.close();
    */
    void endWaitForSession() {
        m_jconnection.endWaitForSession(this);
    }
    
    private boolean isWaitingForSession(Thread thread) {
        return m_jconnection.isWaitingForSession(thread, this);
    }
    
    private void addDispatcher(Thread dispatcher) {
        m_jconnection.addDispatcher(dispatcher, this);
    }
    
    private void removeDispatcher(Thread dispatcher) {
        m_jconnection.removeDispatcher(dispatcher);
    }
}
