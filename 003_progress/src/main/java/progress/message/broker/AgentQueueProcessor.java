/*
 * Manages the broker's point-to-point queues. At startup it builds the configured and system
 * queues, restores their messages from the recovery log or the store, and binds the admin request
 * handlers that create, delete, clear, list and open queues. Every incoming queue message goes
 * through newMgram, which picks a local queue, the routing queue or the delayed-delivery queue,
 * reserves space under that queue's dequeue lock, logs persistent messages, and hands the message
 * over. The name-to-queue table m_queues, guarded by m_queues_lock, is the shared state that
 * lookups use. Broker state changes drive setup: STARTUP creates queues, STANDALONE starts the
 * worker threads, and start() must already have made the dispatcher. Messages that cannot be
 * delivered are preserved to a chosen destination or to the dead message queue.
 */
package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.ft.ReplicationManager;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EUnauthorizedClient;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.dbsc.data.impl.DbQMsgData;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.msg.IMgram;
import progress.message.util.ArrayUtil;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import progress.message.broker.interceptor.InterceptorManager;
import progress.message.msg.IBatchHandle;
import com.bradetec.mq.common.runtime.impl.RoutingStatistic;
import java.util.Collection;
import java.util.Map;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.interbroker.Interbroker;
import progress.message.msg.MgramFactory;
import progress.message.util.DestinationInfo;
import progress.message.zclient.xonce.IXOnceHandle;
import java.io.IOException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;
import progress.message.util.QueueUtil;
import java.util.Date;
import java.util.HashSet;

/**
 * Acts as a broker state listener so status transitions drive its setup. Also acts as the
 * undelivered-message processor that other broker parts call for messages they could not deliver.
 */
public class AgentQueueProcessor extends DebugObject 
       implements IUndeliveredMessageProcessor, IStateListener,
                QueueTypeConstants
{
    
    /**
     * Given to the admin MessageHandler as its default handler; it takes no action beyond a debug
     * line naming the subject.
     */
    private class AdminDefaultHandler extends DebugObject 
                                      implements IMessageHandler 
    {
        AdminDefaultHandler() {
            super("AgentQueueProcessor.AdminDefaultHandler");
        }
        public void handleMessage(Session s, Envelope env) {
            if (DEBUG) debug("Default handler received message: "
                + env.getMessage().getSubject());
        }
    }

    /**
     * Source of the log manager, transaction manager, router manager, client contexts and the
     * other broker services this class calls.
     */
    private AgentRegistrar   m_agentReg;
    private LogManager       m_logMgr; 
    /**
     * Set only when AQPActive completes, so it stays null while the broker is still starting.
     */
    private ReplicationManager m_replMgr = null;
    private TransactionMgr   m_txnmgr;
    /**
     * Maps a queue name, without the "$Q." prefix, to its queue. It is created in AQPStartup, so
     * lookups made before the STARTUP state see a null table. Code reads and writes it under
     * m_queues_lock, which keeps check-then-put steps such as the one in createTempQueue atomic.
     */
    private Hashtable<String, IAgentQueue> m_queues;
    private final Object     m_queues_lock   = new Object();
    /**
     * Admin message handler created in start(); each admin request subject is bound to one of the
     * inner handler classes.
     */
    private MessageHandler   m_mh;
    /**
     * Used to create the default system queues and temporary queues. createConfiguredQueues uses
     * the shared QueueFactory instance for configured queues instead.
     */
    private QueueFactory     m_qfactory;
    /**
     * Created in start() and started in AQPActive, so start() has to run before the broker reaches
     * STANDALONE.
     */
    private AgentQueueDispatcher m_dispatcher;
    private QMsgStateMgr     m_qMsgStateMgr;

    /**
     * When set, it is told the name of each temporary queue after that queue is removed from its
     * client's vector.
     */
    private ITempQueueDeleteListener m_tempQDeleteListener = null;

    /**
     * Filled either from the configured queues or by createRoutingQ. Any message for another node,
     * and any local queue that is not global, ends up here.
     */
    private AgentRoutingQueue m_routingQ;
    private AgentDelayedDeliveryQueue m_delayedDeliveryQ;
    RemoteBrokerHelper m_rbHelper = null;

    /**
     * Maximum size passed to the factory when no dead message queue is configured.
     */
    private static int DFLT_DEAD_MSG_QUEUE_SIZE = 10000;
    private AgentDeadMessageQueue m_dmq;

    /**
     * Maps a client id to a Vector of that client's temporary queues. Callers lock the table for
     * lookups and inserts, and lock the Vector itself while removing queues from it.
     */
    private LongHashTable m_tempQueues         = new LongHashTable();
    /**
     * Maps a receiving client id to the queue it receives from. connectClient fills it and
     * disconnectClient removes entries; closeReceiver only looks entries up.
     */
    private LongHashTable m_clientReg          = new LongHashTable();
    /**
     * Maps a browsing client id to the queue it browses; an entry lives from registerQueueBrowser
     * until unregisterQueueBrowser.
     */
    private LongHashTable m_clientBrowserReg   = new LongHashTable();

    /**
     * Message-protection instance created in start(). ackAndMove passes it to
     * acknowledgeAndForward.
     */
    IMessageProtection    m_mp                 = null;
    /**
     * Allocated in start() with the secret key length of m_mp.
     */
    byte[]                m_tempMessageKeyBuffer = null;

    public IMessageProtection getMessageProtection() {return m_mp;}

    /**
     * Set at the end of startQueues and cleared by stopQueues. While it is false,
     * handlePutMgramInternal parks persistent recovered messages in m_msgsSentBeforeStart and
     * discards new non-persistent ones after releasing their space.
     */
    boolean m_started = false;
    /**
     * Built lazily by initCleanupThread as a daemon thread, so it cannot keep the JVM alive;
     * AQPActive starts it.
     */
    QueueCleanupThread m_cleanupThread = null;

    public static final int ERRCODE_GENERIC  = 0;
    public static final int ERRCODE_IO       = 1;

    /**
     * Guards m_queuesStarted. createQueueDynamic checks the flag under this mutex to decide
     * whether it must start a new queue itself or leave it to startQueues.
     */
    private Object m_queueStartMutex = new Object();
    private boolean m_queuesStarted = false;

    /**
     * Makes AQPActive a one-time step, so the cleanup thread and dispatcher are not started twice.
     */
    private boolean m_isActive      = false;

    // Holds messages, per queue name, that were delivered before the
    // queues have been started.
    private HashMap m_msgsSentBeforeStart = new HashMap();

    /**
     * Log templates used through logException. Entries with %1$s and %2$s placeholders are filled
     * by String.format from the params array the caller passes with the entry's index.
     */
    private final static String [] ERROR_MESSAGES = {
        "Exception while attempting to send close receiver notification...",
        "Message discarded for tid; %1$s %2$s ",
        "Unable to write %1$s reply",
        "Unable to read the request",
        "Exception while composing reply message",
        "Error while processing message in '%1$s'",
        "Exception while attempting to send open receiver notification..."}; 
    private static final String ERROR              = "error";

    /**
     * Only stores the registrar. Queues, handlers and threads are built later by stateChanged,
     * start and startQueues. The debug name is passed only when global debugging is on.
     */
    AgentQueueProcessor(AgentRegistrar reg) {
        //Set the debug to be local or global 
        super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueProcessor" : null);

        if (DEBUG) debug("Constructing.");
        m_agentReg = reg;
    }
    
    
    /**
     * Nothing is done before a state change; all reactions happen in stateChanged.
     */
    public  void stateChanging(int newState)  {
    }

      /**
       * Runs when the broker enters STARTUP. The log and transaction managers are fetched first
       * because restore and logging paths use them. m_queues must exist before
       * createConfiguredQueues, since that method fills the table through connectQueue.
       */
      private void AQPStartup() throws EDatabaseException 
      {
          m_logMgr = m_agentReg.getLogManager();
          m_txnmgr = m_agentReg.getTransactionMgr();
          
          synchronized (m_queues_lock) {
            m_queues = new Hashtable<>();
          }
                          
          // Only builds the cleanup thread; AQPActive starts it once the broker is active.
          initCleanupThread();
                          
          m_rbHelper = new RemoteBrokerHelper(m_agentReg,
                                              m_agentReg.getRouterManager(),
                                              m_agentReg.getRouterManager().getRouteForwarder());
          // A failure to register the remote-broker helper as a state listener is logged as a
          // warning, and startup continues without it.
          try
          {
              BrokerStateManager.getBrokerStateManager().registerListener(m_rbHelper);
          }
          catch (Exception e)
          {
              BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
          }
            
          // Must be set before createConfiguredQueues, because the default routing,
          // delayed-delivery and dead message queues are made with m_qfactory.
          m_qfactory = new QueueFactory();

          createConfiguredQueues();
        
      }
        

    /**
     * Runs when the broker goes STANDALONE. It blocks until the state manager reports a status
     * change for the registrar. If that wait throws, it logs (unless the broker is exiting) and
     * returns without setting m_isActive, so a later STANDALONE notification tries again.
     */
    private void AQPActive() {
        if (m_isActive) {
            return;
        }
        try {
            BrokerStateManager.getBrokerStateManager().waitForStatusChange(m_agentReg);
        }
        catch (Throwable t) {
            if (!Broker.exiting) {
                BrokerComponent.getComponentContext().logMessage(t, Config.WARNING);
            }
            return;
        }
        // Both threads start only after the wait; m_dispatcher is null here unless start() ran
        // earlier.
        m_cleanupThread.start();
        m_dispatcher.start();
        m_replMgr = m_agentReg.getReplicationManager();           
        m_isActive = true;
    }
    /**
     * Fills the template only when params has entries. For example, ERROR_MESSAGES[1] with
     * {"txnNotFound", 7} becomes "Message discarded for tid; txnNotFound 7 ". The message and
     * exception then go to the debug log.
     */
    private void logException(String messageParam, Object[] params, Throwable e)
    {
        String message = messageParam;
        if (params != null && params.length > 0) {
            message = String.format(message, params);
        }
        debug(message, e);
    }
    
    

     /**
      * Only STANDALONE and STARTUP trigger work; every other state is ignored here.
      */
     public void stateChanged(int newState) throws Exception {
		switch (newState) {
		case BrokerStatus.STANDALONE:
			AQPActive();
			break;
		case BrokerStatus.STARTUP:
			AQPStartup();
			break;
		default:
			break;
		}
	}

    boolean isStarted() {return m_started;}
    /**
     * Builds the admin handler and binds every admin request subject under the broker's admin
     * prefix. It also creates the message-protection instance and the dispatcher. Finally it
     * connects any temporary queues already registered by client, for example those added during
     * recovery, which skip connectQueue.
     */
    void start() throws EGeneralException, EDatabaseException {
        if (DEBUG) debug("Starting...");
        
        m_qMsgStateMgr = m_agentReg.getQMsgStateMgr();

        m_mh = new MessageHandler (new AdminDefaultHandler());
        m_mh.setName ("AQP admin handler");
        // The handler must be registered on the admin connection before its bindings can receive
        // requests.
        m_agentReg.getAdminConnection().addMessageHandler (m_mh);

        try
        {
            // Failing to get a message-protection instance is fatal: the warning is logged and an
            // EAssertFailure ends start().
            m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            throw new EAssertFailure(e);            
        }
        m_tempMessageKeyBuffer = new byte[m_mp.getSecretKeyLength()];
        // Each handler is bound to this wildcard admin prefix plus a fixed suffix, for example the
        // prefix followed by ".setQueue" for queue creation.
        String prefix      = Config.getAdminPrefix("*","*");
        // make the handlers..
        m_mh.bind (prefix + ".setQueue", new AdminCreateQueueHandler());
        if (DEBUG) debug("Bound AdminCreateQueueHandler to " 
                + prefix + ".setQueue");
        m_mh.bind (prefix + ".delQueue", new AdminDeleteHandler());
        if (DEBUG) debug("Bound AdminDeleteHandler to " + prefix + ".delQueue");
        m_mh.bind (prefix + ".getQueues", new AdminGetQueuesHandler());
        if (DEBUG) debug("Bound AdminGetQueuesHandler to " 
                + prefix + ".getQueues");
        m_mh.bind (prefix + ".clearQueue", new AdminClearQueueHandler ());
        if (DEBUG) debug("Bound AdminClearQueueHandler to " 
                + prefix + ".clearQueue");
        m_mh.bind (prefix + ".openReceiver", new OpenReceiverHandler());
        if (DEBUG) debug("Bound OpenReceiverHandler to " 
                + prefix + ".openReceiver");
        m_mh.bind (prefix + ".openSender", new OpenSenderHandler());
        if (DEBUG) debug("Bound OpenSenderHandler to " 
                + prefix + ".openSender");
        m_mh.bind (prefix + ".openBrowser", new OpenBrowserHandler());
        if (DEBUG) debug("Bound OpenBrowserHandler to " 
                + prefix + ".openBrowser");
        m_mh.bind (prefix + ".closeReceiver", new CloseReceiverHandler());
        if (DEBUG) debug("Bound CloseReceiverHandler to " 
                + prefix + ".closeReceiver");
        m_mh.bind (prefix + ".closeBrowser", new CloseBrowserHandler());
        if (DEBUG) debug("Bound CloseBrowserHandler to " 
                + prefix + ".closeBrowser");
        m_mh.bind (prefix + ".setTempQueue", new AdminCreateTempQueueHandler());
        if (DEBUG) debug("Bound AdminCreateTempQueueHandler to " 
                + prefix + ".setTempQueue");
        m_mh.bind (prefix + ".delTempQueue", new AdminDelTempQueueHandler());
        if (DEBUG) debug("Bound AdminDelTempQueueHandler to " 
                + prefix + ".delTempQueue");

        // AQPActive and startThreads both use this dispatcher, so both depend on start() having
        // run first.
        m_dispatcher = new AgentQueueDispatcher();

        Hashtable agentQueues = null;
        // The client-to-vector table is flattened into one name-keyed table, so a name listed for
        // two clients is connected once. Queues added with isRecovery true were never connected,
        // and here retrieveQName connects each of them.
        if (m_tempQueues != null && !m_tempQueues.isEmpty()) {
            // Get a copy of the (temp) queues
            agentQueues = new Hashtable(m_tempQueues.size());
            Vector v, tmpqueues;
            IAgentQueue tempQ;
            Enumeration cidEnum = m_tempQueues.elements();
            while (cidEnum.hasMoreElements()) {
                v = (Vector)cidEnum.nextElement();
                tmpqueues = v;
                Enumeration tqEnum = tmpqueues.elements();
                while (tqEnum.hasMoreElements()) {
                    tempQ = (IAgentQueue)tqEnum.nextElement();
                    agentQueues.put(tempQ.getQueueName(), tempQ);
                }
            }
        }

        if (agentQueues != null) {
            Enumeration enu = agentQueues.elements();
            IAgentQueue iaq = null;
            while (enu.hasMoreElements()) {
                iaq = (IAgentQueue)enu.nextElement();
                retrieveQName(iaq);
            }
        }
        
    }

    /**
     * Turns the broker's configured queue holders into agent queues, using each holder's name to
     * choose the type. Names matching the routing, delayed-delivery and dead-message queues get
     * those queue types; all others become administratively created queues with the holder's
     * exclusive, global, clustered and message-group settings. All queues are then connected. Any
     * missing system queue is created with defaults, so afterwards m_routingQ, m_delayedDeliveryQ
     * and m_dmq are all set.
     */
    void createConfiguredQueues() throws EDatabaseException 
    {
        Enumeration enu  = null;
        Hashtable   queues = Broker.s_broker.getQueuesHashtable();
        enu = queues.elements();
        QueueHolder qHolder = null;
        String queueName = null;
        Hashtable agentQueues = new Hashtable(queues.size());
        while (enu.hasMoreElements()) {
            qHolder = (QueueHolder)enu.nextElement();
            queueName = qHolder.getQueueName();

            if( queueName.equals( "SonicMQ.routingQueue" ) )
            {
                // The factory's type code 4 yields the routing queue, 6 the delayed-delivery queue
                // and 3 the dead message queue, as the casts show. The three system queues are
                // always made non-global and non-clustered by
                // populateAgentQueuePropertiesAndAddToQueues.
                AgentRoutingQueue arq = (AgentRoutingQueue)QueueFactory.getQueueFactory().createAgentQueue(4,
                                                                                              queueName,
                                                                                              qHolder.getMaxSize());
                arq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
                populateAgentQueuePropertiesAndAddToQueues(arq, qHolder, agentQueues, queueName);
            }
            else if( queueName.equals( "SonicMQ.delayedDeliveryQueue" ) )
            {
                AgentDelayedDeliveryQueue addq = (AgentDelayedDeliveryQueue)QueueFactory.getQueueFactory().createAgentQueue(6,
                    queueName,
                    qHolder.getMaxSize());
                addq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
                populateAgentQueuePropertiesAndAddToQueues(addq, qHolder, agentQueues, queueName);
            }
            else if( queueName.equals("SonicMQ.deadMessage") )
            {
                AgentDeadMessageQueue dmq = (AgentDeadMessageQueue)QueueFactory.getQueueFactory().createAgentQueue(3,
                                                                                               queueName,
                                                                                               qHolder.getMaxSize());
                dmq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
                // Flow control is turned off here and again after connecting, so the dead message
                // queue never blocks senders on space.
                dmq.setFlowControl(false);
                populateAgentQueuePropertiesAndAddToQueues(dmq, qHolder, agentQueues, queueName);
            }
            else
            {
                // Type code 0 is the administratively created queue used for every other
                // configured name.
                AgentAdministrativelyCreatedQueue aacq =
                    (AgentAdministrativelyCreatedQueue)QueueFactory.getQueueFactory().createAgentQueue(0,queueName,qHolder.getMaxSize());
                aacq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
                aacq.setReadExclusiveMode(qHolder.isReadExclusive());
                aacq.setGlobal(qHolder.isGlobal());
                aacq.setClustered(qHolder.isClustered());
                // JMS_SonicMQ_message_grouping
                if (checkDebugFlags(16384) || qHolder.isMessageGroupEnabled()) {
                    if (aacq.isClustered()) {
                    }
                    aacq.enableMessageGroup(qHolder.getMessageGroupIDPropertyName(),
                                            qHolder.getMessageGroupIdleTimeoutInSeconds(),
                                            qHolder.getMessageGroupMaxWaitTimeInSeconds(),
                                            qHolder.getMessageGroupMinReceivers());
                }
                agentQueues.put(queueName, aacq);
            }
            // Each holder is cleared once converted, and the broker's table is emptied afterwards,
            // so a second call would find no configured queues.
            qHolder.clear();
        }
        queues.clear();
        
        // Second pass: connect every built queue into m_queues and remember the system queues in
        // their fields.
        enu = agentQueues.elements();
        
        boolean hasRoutingQ = false;
        boolean hasDelayedDeliveryQ = false;    
        boolean hasExpiredQ = false;    
        
        IAgentQueue iaq = null;
        while (enu.hasMoreElements()) {
            iaq = (IAgentQueue)enu.nextElement();
            String qName = retrieveQName(iaq);
            
            if( qName.equals("SonicMQ.deadMessage") )
            {
                hasExpiredQ = true;
                m_dmq = (AgentDeadMessageQueue)iaq;
                iaq.setFlowControl(false);
            }
            else if( qName.equals("SonicMQ.routingQueue") )
            {
                hasRoutingQ = true;
                m_routingQ = (AgentRoutingQueue)iaq;
            }
            else if( qName.equals("SonicMQ.delayedDeliveryQueue") )
            {
                hasDelayedDeliveryQ = true;
                m_delayedDeliveryQ = (AgentDelayedDeliveryQueue)iaq;
            }
                
        }
        //If no REQ was specified among agent queues, add one for routing.
        if (!hasRoutingQ) {          
            createRoutingQ();
        }    
        //If no DDQ was specified among agent queues, add one for delayed delivery.
        if (!hasDelayedDeliveryQ) {          
            createDelayedDeliveryQ();
        }    
        //If no DMQ was specified among agent queues, add one for dead messages.
        if (!hasExpiredQ) { 
            createDeadMsgQ();
        }                    
 
    }
    /**
     * Copies the holder's read-exclusive setting and forces global and clustered off before
     * storing the queue under its name. Only the three system queues pass through here.
     */
    private void populateAgentQueuePropertiesAndAddToQueues(BaseAgentQueue dmq, QueueHolder qHolder, Hashtable agentQueues, String queueName) 
    {
        dmq.setReadExclusiveMode(qHolder.isReadExclusive());
        dmq.setGlobal(false);
        dmq.setClustered(false);
        agentQueues.put( queueName, dmq );

    }

    /**
     * Returns the queue's name, but its main effect is connectQueue: the queue is entered into
     * m_queues and the saver's async cache is grown.
     */
    private String retrieveQName(IAgentQueue iaq) {
        String qName = iaq.getQueueName();
        if (DEBUG) debug("NAME: " + qName);
    
        connectQueue(iaq);
    
        return qName;
    }
    

    /**
     * Fills every connected queue with its stored messages, then starts the queues. When the
     * recovery set cannot be loaded, messages come from the store; otherwise they come from the
     * recovered set. The dead message queue is started on its own before the rest, and m_started
     * is set last, which ends the before-start handling in handlePutMgramInternal.
     */
    void startQueues(RecoveryMgr.RecoveredQueueSet rqset) throws EGeneralException, EDatabaseException, InterruptedException {

        BrokerComponent.getComponentContext().logMessage(prAccessor.getString("RESTORING_QUEUES"), Config.INFO);

        if (!rqset.isLoadable())
        {
            if (DEBUG) debug("Loading queues from store...");
            loadQueuesFromDB();
        } 
        else {
            if (DEBUG) debug("Loading queues from log...");
            loadQueuesFromRecoverySet(rqset);
        }

        if (m_dmq != null) {
            m_dmq.start();
        }
        
        // Does nothing when AQPStartup already built the thread.
        initCleanupThread();

        // Starting the queues and setting m_queuesStarted happen under the same mutex that
        // createQueueDynamic takes. A queue that createQueueDynamic connects after this snapshot
        // therefore sees the flag set and is started by createQueueDynamic itself.
        synchronized (m_queueStartMutex) {
            Enumeration enu = getAgentQueues();
            IAgentQueue iaq = null;
            while (enu.hasMoreElements()) {
                iaq = (IAgentQueue)enu.nextElement();
                if (iaq != m_dmq) {
                    iaq.start();
                }
            }
            m_queuesStarted = true;
        }                                
        m_started = true;

    }                

    /**
     * Builds the thread once and marks it daemon; it is not started here.
     */
    private void initCleanupThread() 
    {
        if (m_cleanupThread == null) { 
            m_cleanupThread = new QueueCleanupThread(this);
            m_cleanupThread.setDaemon(true);
        }                
    }

    /**
     * True when the transaction manager reports the acknowledgement for this tracking number as
     * recommitted; the recovery restore then leaves the message out.
     */
    private boolean checkAndProcessRecommittedAcks(long tracking)
    {
        return m_txnmgr.isAckRecomitted(tracking);
    }
    
    /**
     * For a message still in doubt, records on its tracker the queue it belongs to and that it is
     * saved in the database. It returns true so the caller does not restore the message into the
     * queue.
     */
    private boolean checkAndProcessInDoubt(long tracking, String queueName) 
    {
        if (m_qMsgStateMgr.isMsgInDoubt(tracking)) {
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
            tracker.setLocalQueueName(queueName);
            tracker.setMsgSavedInDatabase(true);
            return true;            
        }
        else {
            return false;
        }
    }
    
    /**
     * Same as checkAndProcessInDoubt, for messages held by a prepared XA transaction. The tracker
     * may be absent here, in which case only true is returned.
     */
    private boolean checkAndProcessInTransaction(long tracking, String queueName) 
    {
        if (m_txnmgr.isMsgInPreparedXATxn(tracking, queueName)) {
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
            if (tracker != null) {
                tracker.setLocalQueueName(queueName);
                tracker.setMsgSavedInDatabase(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the restore element for one stored message. Dead-message-queue entries become
     * DMQElement and all others SavableQElement. A redelivered message starts with a re-enqueue
     * count of 1. Callers pass saved=true whenever the payload may be absent: getQMsgs always
     * passes a null payload with saved=true, and the recovery path marks saved exactly when the
     * recovered message is null.
     */
    private SavableQElement createQueueElement(String queueName,
                                               long tracking,
                                               int prio,
                                               long size,
                                               long tte, 
                                               boolean redelivered,
                                               boolean saved,
                                               Object payload)
    {
        SavableQElement element = null;
                
        if (queueName.equals("SonicMQ.deadMessage")) {
            element = new DMQElement(payload, tracking, prio, size, tte);
        }
        else {
            element = new SavableQElement(payload, tracking, prio, size, tte);                
        }
        element.setReenqueueCount(redelivered ? (byte)1 : (byte)0);
                
        if (saved) {
            element.setSaved();
            element.setInDB();            
        }
        return element;
    }
    
    /**
     * Restores queues from the recovery set. Each recovered queue that is no longer configured has
     * its messages cancelled and is dropped. For the others, messages that are recommitted, in
     * doubt or in a prepared transaction are filtered out, and the rest become elements. Messages
     * parked before start are merged in by tracking number, and the list is handed to the queue.
     * Queues known only from the parked messages are restored afterwards.
     */
    public void loadQueuesFromRecoverySet(RecoveryMgr.RecoveredQueueSet rqset) throws EDatabaseException, InterruptedException {
        if (DEBUG) debug ("starting loadQueuesFromRecoverySet()"); 
                        
        Iterator queues = rqset.getRecoveredQueues();
        RecoveryMgr.RecoveredQueue rq;
        RecoveryMgr.RecoveredQMsg rqm;
                        
        while (queues.hasNext()) {
            rq = (RecoveryMgr.RecoveredQueue)queues.next();
            String queueName = rq.getQueueName();
            IAgentQueue iaq = getAgentQueue(queueName);
            if (iaq == null) {
                // A queue present in the log but not configured any more: its messages are
                // cancelled with delete=true, and the entry is removed from the set.
                processOrphanedQMsgs(rq);
                queues.remove();
                continue;
            }
            List<RecoveryMgr.RecoveredQMsg> msgs = rq.getRecoveredMsgs();
            ArrayList<SavableQElement> loadable = new ArrayList<>(msgs.size());
            ListIterator<RecoveryMgr.RecoveredQMsg> msgsItr = msgs.listIterator();
            while (msgsItr.hasNext()) {
                rqm = (RecoveryMgr.RecoveredQMsg)msgsItr.next();
                if (checkAndProcessRecommittedAcks(rqm.getTracking())) {
                    // Debug flag bit 0x1000 turns on the trace lines for this restore path.
                    if ((debugFlags & 0x1000) != 0) {
                        debug("loadQueuesFromRecoverySet: checkAndProcessRecommittedAcks() is true; skipping " + rqm.getTracking());
                    }
                    // Each consumed entry is nulled in the recovered list, and the list is cleared
                    // after the loop, so the recovered queue keeps no references once the messages
                    // are in loadable.
                    msgsItr.set(null);
                    continue;
                }
                                
                if (checkAndProcessInDoubt(rqm.getTracking(), queueName)) {
                    msgsItr.set(null);
                    continue;
                }
                                
                if (checkAndProcessInTransaction(rqm.getTracking(), queueName)) {
                    msgsItr.set(null);
                    continue;
                }

                SavableQElement element = createQueueElement(queueName,
                                                             rqm.getTracking(),
                                                             rqm.getPriority(),
                                                             rqm.getEnqueuedSize(),
                                                             rqm.getExpiration(), 
                                                             false, /* redelivered */
                                                             rqm.getMessage() == null, /* saved? */
                                                             rqm.getMessage());
                loadable.add(element);
                msgsItr.set(null);                
            }
                        
            rq.clear();
                        
            Vector vec = (Vector)m_msgsSentBeforeStart.get(queueName);
            if (vec != null) {
                Iterator it = vec.iterator();
                while (it.hasNext()) {
                    IDbQMsgData msgdat = (IDbQMsgData)it.next();                  
                    // locateIndex treats loadable as sorted by tracking number. For example, with
                    // trackings [10, 20, 30] and id 25, the search ends with low=2 and returns -3,
                    // so -indx-1 inserts at index 2, before 30, and the order is kept.
                    int indx = locateIndex(loadable, msgdat.getMessageId());
                    // A negative index means the tracking number is not yet in the list. A message
                    // found in both the log and the parked list is restored only once.
                    if (indx < 0) {
                        SavableQElement element = createQueueElement(queueName,
                                                                     msgdat.getMessageId(),
                                                                     msgdat.getPriority(),
                                                                     msgdat.getMessageSize(),
                                                                     msgdat.getExpiration(), 
                                                                     false, /* redelivered */
                                                                     true, /* saved */
                                                                     msgdat.getMessage());
                        loadable.add(-indx-1, element);
                        if ((debugFlags & 0x1000) != 0) {
                            debug("loadQueuesFromRecoverySet: added msg from m_msgsSentBeforeStart (1); trk= " + msgdat.getMessageId());
                        }
                    } else {
                        if ((debugFlags & 0x1000) != 0) {
                            debug("loadQueuesFromRecoverySet: skipping msg from m_msgsSentBeforeStart; trk= " + msgdat.getMessageId());
                        }
                    }
                }
                                
                // Removing the entry now leaves only the queues that had no recovered counterpart
                // for the second loop.
                m_msgsSentBeforeStart.remove(queueName);
            } else {
                if ((debugFlags & 0x1000) != 0) {
                    debug("loadQueuesFromRecoverySet: no msgs in m_msgsSentBeforeStart for queue " + queueName);
                }
            }
            logMessageAndRestore(queueName, loadable, iaq);
            queues.remove();
        }
                        
        // Queues whose only messages were parked before start. An unknown name has its messages
        // cancelled instead of restored.
        Iterator it = m_msgsSentBeforeStart.keySet().iterator();
        while (it.hasNext()) {
            String qname = (String)it.next();
            IAgentQueue iaq = getAgentQueue(qname);
            Vector vec = (Vector)m_msgsSentBeforeStart.get(qname);
            if (iaq == null) {
                processOrphanedQMsgs(qname, vec);
                continue;
            }
                        
            ArrayList<SavableQElement> loadable = new ArrayList<>();
            IDbQMsgData msgdat;
            Iterator msgit = vec.iterator();
            while (msgit.hasNext()) {
                msgdat = (IDbQMsgData)msgit.next();                 
                SavableQElement element = createQueueElement(qname,
                                                             msgdat.getMessageId(),
                                                             msgdat.getPriority(),
                                                             msgdat.getMessageSize(),
                                                             msgdat.getExpiration(), 
                                                             false, /* redelivered */
                                                             true, /* saved */
                                                             msgdat.getMessage());
                loadable.add(element);
                if ((debugFlags & 0x1000) != 0) {
                    debug("loadQueuesFromRecoverySet: added msg from m_msgsSentBeforeStart (2); trk= " + msgdat.getMessageId());
                }
            }
                        
            logMessageAndRestore(qname, loadable, iaq);
        }
                        
        // Emptied once every parked entry has been restored or cancelled.
        m_msgsSentBeforeStart.clear();
    }

    /**
     * Logs the restoring-queue info line with the queue name, then passes the element list to the
     * queue's restore.
     */
    private void logMessageAndRestore(String qname, ArrayList<SavableQElement> loadableParam, IAgentQueue iaq) {
        ArrayList<SavableQElement> loadable = loadableParam;
        Object [] obj = { qname };
        BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_QUEUE"), obj), Config.INFO);
        if (DEBUG) debug ("Restoring " + loadable.size() + " msgs to " + qname);
        iaq.restore(loadable);
        loadable = null;
    }
                
    // Binary search by tracking number; returns -(insertion point + 1) when not found.
    private int locateIndex(ArrayList a, long id) {
        // Binary search over loadable by m_tracking. It only gives correct answers while the list
        // is in ascending tracking order.
        int low = 0, high = a.size()-1, mid = 0;
        while (low <= high) {
            mid = (low + high)/2;
            SavableQElement sq = (SavableQElement)a.get(mid);
            if (sq.m_tracking < id) { 
                low = mid + 1;
            } else if (sq.m_tracking > id) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // low is the first index whose tracking exceeds id, so the result is always negative when
        // id is missing. For example, an empty list gives -1, meaning insert at 0.
        return -(low+1);
    }

    /**
     * Restores queues from the store instead of the log. A stored queue with no entry in m_queues
     * has all its messages cancelled and deleted. For a known queue, the messages that are not in
     * doubt or in a prepared transaction become saved elements without a payload, and the queue
     * restores them.
     */
    public void loadQueuesFromDB()
        throws EDatabaseException, InterruptedException
    {

        if (DEBUG) {
            debug("starting loadQueuesFromDB()");
        }
        IDbDataEnum dbQueues =
           m_agentReg.getBrokerDatabase().getIPtpDBQ().getQueuesDbDataEnum();
        // queues in the database
        while(dbQueues.hasMoreElements()) {
            IDbQueueData qData = (IDbQueueData)dbQueues.nextElement();
            String qName = qData.getQueueName();

            // The check is made under the lock, but the later getAgentQueue takes the lock again.
            // The null branch below is reached only when the queue was removed in between.
            synchronized(m_queues_lock)
            {
                if(!m_queues.containsKey(qName))
                {
                    processOrphanedQMsgs(qName, qData);
                    continue;
                }
            }
            Object [] obj = {qName};
            BrokerComponent.getComponentContext().
                    logMessage(MessageFormat.format
                            (prAccessor.getString("RESTORING_QUEUE"), obj), Config.INFO);
            Vector elementList = getQMsgs(qName, qData);

            IAgentQueue iaq = getAgentQueue(qName);
            if(iaq != null)
            {
                iaq.restore(elementList);
            }
            else
            {
                BrokerComponent.getComponentContext().
                        logMessage(MessageFormat.format
                                (prAccessor.getString("WARNING_NOQUEUE"), obj),
                                Config.WARNING);
            }
        }
    }

     /**
      * Cancels, with deletion, every stored message of a queue that no longer exists.
      */
     private void processOrphanedQMsgs(String qName, IDbQueueData qData)
        throws EDatabaseException, InterruptedException
     {
         debugData(qName);

         IDbDataEnum dbQMsgs =
             m_agentReg.getBrokerDatabase().getIPtpDBQ().getQMsgsDbDataEnum(qData);
         while(dbQMsgs.hasMoreElements()) {
             IDbQMsgData msgData = (IDbQMsgData)dbQMsgs.nextElement();
             long msg_id = msgData.getMessageId();
             this.cancelMsg(msg_id, qName, true);
         }
     }

    /**
     * Cancels, with deletion, every message recovered for a queue that no longer exists.
     */
    private void processOrphanedQMsgs(RecoveryMgr.RecoveredQueue rq)
        throws EDatabaseException, InterruptedException
    {
        if (DEBUG) {
            debug("starting processOrphanedQMsgs(), qName = "
                + rq.getQueueName());
        }
        List qmsgList = rq.getRecoveredMsgs();
        Iterator qmsgs = qmsgList.iterator();

        while (qmsgs.hasNext()) {
            RecoveryMgr.RecoveredQMsg rqm =
                (RecoveryMgr.RecoveredQMsg)qmsgs.next();
            long msg_id = rqm.getTracking();

            this.cancelMsg(msg_id, rq.getQueueName(), true);
        }
    }

    /**
     * Cancels, with deletion, parked messages of an unknown queue. The cast relies on
     * handleMessageSentBeforeStart storing DbQMsgData entries in these vectors.
     */
    private void processOrphanedQMsgs(String qname, Vector qmsgvec)
        throws EDatabaseException, InterruptedException
    {
        debugData(qname);

        Iterator qmsgs = qmsgvec.iterator();
        while(qmsgs.hasNext()) {
            DbQMsgData qmsgdat = (DbQMsgData)qmsgs.next();

            long msg_id = qmsgdat.getMessageId();
            this.cancelMsg(msg_id, qname, true);
        }
    }

    /**
     * Writes only the debug line that marks the start of orphan processing for the queue.
     */
    private void debugData(String qname) {
        if (DEBUG) {
            debug("starting processOrphanedQMsgs(), qName = "
                + qname);
        }
    }

     /**
      * Reads a stored queue's messages into saved elements with null payloads, keeping the stored
      * redelivery flag. Unlike the recovery path, no recommitted-ack check is made.
      */
     private Vector getQMsgs(String qName, IDbQueueData qData)
        throws EDatabaseException
     {
         if (DEBUG) {
             debug("starting getQMsgs(), qName = " + qName);
         }
         Vector elementList = new Vector();

         IDbDataEnum dbQMsgs =
             m_agentReg.getBrokerDatabase().getIPtpDBQ().getQMsgsDbDataEnum(qData);
        while(dbQMsgs.hasMoreElements())
        {
            IDbQMsgData msgData = (IDbQMsgData)dbQMsgs.nextElement();
            int mgPrio = msgData.getPriority();
            long mgTrk = msgData.getMessageId();
            long mgEnqueuedSize = msgData.getMessageSize();
            boolean mgRedelivered = msgData.getRedelivery();
            long mgTTE = msgData.getExpiration();

            // Messages still in doubt or in a prepared XA transaction are tracked by those checks
            // and left out of the restore list.
            if(!(checkAndProcessInDoubt(mgTrk, qName)) &&
                !(checkAndProcessInTransaction(mgTrk, qName)))
            {
                    // create a savable element
                SavableQElement element = createQueueElement(qName, mgTrk, mgPrio,
                                                             mgEnqueuedSize, mgTTE,
                                                             mgRedelivered, true, null);
                     // add the savable element to the restoring list
                elementList.addElement(element);
            }
        }
        return elementList;
    }

    /**
     * Interrupts the cleanup thread when it is running and clears m_started. From then on,
     * handlePutMgramInternal treats new messages as arriving before start.
     */
    void stopQueues()
    {
        if (m_cleanupThread != null) {
            if (m_cleanupThread.isAlive()) {
                m_cleanupThread.interrupt();
            }
            else if(Broker.exiting) {
                m_cleanupThread.start();
            }
        }
        m_started = false;
    }

    /**
     * Both threads belong to the dispatcher, so start() must have created it before this is
     * called.
     */
    void startThreads()
    {
        m_dispatcher.startRoutingThread();

        // start thread for delayed message delivery
        m_dispatcher.startDelayedDeliveryThread();
    }

    void shutdown()
    {
        // Safe to call even when start() never ran.
        if(m_dispatcher != null) {
            m_dispatcher.shutdown();
        }
    }

    public QueueCleanupThread getCleanupThread()
    {
        return m_cleanupThread;
    }

    QueueFactory getQueueFactory()
    {
        return m_qfactory;
    }

    AgentQueueDispatcher getDispatcher()
    {
        return m_dispatcher;
    }

    public RemoteBrokerHelper getRemoteBrokerHelper()
    {
        return m_rbHelper;
    }

    /**
     * Returns the queue the client receives from, or null when the client is not connected.
     */
    IAgentQueue getQueueFromClientId(long clientId)
    {
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }

        return iaq;
    }

    /**
     * Opens a receiver for the client on the queue, using the selector only when it is non-empty.
     * When the queue refuses, false is returned at once. Otherwise the client's ack mode is
     * counted against the queue's non-delayable receivers, clients at session version 24 or later
     * are subscribed to their system subject and the queue subject, and a start-receive
     * notification is sent. Subscription failures turn the result false, except
     * EUnauthorizedClient, which is rethrown.
     */
    boolean openReceiver(long clientId, IAgentQueue iaq, String selector)
        throws ParseException, TokenMgrError, EUnauthorizedClient
    {
        if (DEBUG) {
            try {
                String uid = m_agentReg.getClient(clientId).getUid();
                String appid = m_agentReg.getClient(clientId).getAppid();
                String msg = "Opening receiver (" + uid + "," + appid + ") " +
                    "to " + iaq.getQueueName();
                if(selector != null) msg += ", selector = " + selector;
                debug(msg);
            }
            catch(EClientNotRegistered ecnr) {}
        }

        boolean ret = false;
        // The open runs under the queue's monitor, so concurrent opens on one queue are
        // serialized.
        synchronized(iaq) {
            if(selector != null && !"".equals(selector)) ret = iaq.openReceiver(clientId, selector);
            else ret = iaq.openReceiver(clientId);
        }

        if(!ret) return ret;

        // subscribe client system notifications on the connection
        Label lab = new Label();
        lab.setRouteLimit(1);
        lab.setPersistent(false);
        lab.setNonStop(false);

        IClientContext cc = null;
        try {
            cc = m_agentReg.getClient(clientId);
            // The increment here must match the decrement in closeReceiver, and both use the same
            // disableLogDelayFlush test.
            boolean nondelayable = disableLogDelayFlush(cc);
            if( nondelayable ) {
                iaq.incrementNonDelayableReceiverCount();
            }
        } catch (EClientNotRegistered e) {
            // An unregistered client makes the open fail, although the queue-side receiver has
            // already been opened.
            ret = false;
        }

        if(ret) {
            // Clients whose session version is below 24 get no subscriptions but still count as
            // opened.
            if( cc.getClientSessionVer() >= 24) {
                // subscribe to receive remote low-level system notifications
                try {
                    // The client system subject is "$QSYS.client." followed by the uid, a dot, the
                    // appid, and ".*".
                    SubscribeEvt evt = new SubscribeEvt(null, clientId,
                          new Subject("$QSYS.client." + m_agentReg.getClient(clientId).getUid() +
                               "." + m_agentReg.getClient(clientId).getAppid() + ".*"), lab);
                    m_agentReg.subscribe(evt);

                    // subscribe also to the queue's own subject
                    String subject = "$Q." + iaq.getQueueName();
                    // The dead message queue's receiver subscribes to "$Q.#" instead of its own
                    // subject.
                    if (subject.equals("$Q.SonicMQ.deadMessage")) {
                        subject="$Q.#";
                    }
                    evt = new SubscribeEvt(null, clientId,
                          new Subject(subject), lab);
                    m_agentReg.subscribe(evt);
                } catch(EUnauthorizedClient ucex) {
                    throw ucex;
                } catch(Exception ex) {
                    ret = false;
                }
            }
        }

        if (ret) {
            try {
                String userID = m_agentReg.getClient(clientId).getUid();
                String appID = retrieveAppID( clientId );
                String connectID = SessionConfig.getConnectIDFromQueueReceiverAppid(appID);
                // The notification is sent with an empty client id; the connect id comes from the
                // receiver's appid.
                String clientID = "";
                BrokerManagementNotificationsHelper.sendBrokerStartReceiveNotification( Config.BROKER_NAME,
                                                                                        Config.ROUTING_NODE_NAME,
                                                                                        userID,
                                                                                        clientID,
                                                                                        connectID,
                                                                                        iaq.getQueueName() );
            }
            catch( Exception e ) {
                // A notification failure does not change the result; it is only traced in debug
                // mode.
                if (DEBUG) {
                    logException(ERROR_MESSAGES[6], null, e);
                }
            }
        }

        return ret;
    }

    /**
     * Closes the client's receiver on its registered queue. The registry entry is kept;
     * disconnectClient removes it. Delivery is then stopped, the non-delayable count is
     * decremented with the same test used when opening, and an end-receive notification is sent.
     * Failures in these later steps are swallowed.
     */
    void closeReceiver(long clientId)
    {
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
            // Returns quietly when the client has no registered queue.
            if(iaq == null) return;
            iaq.closeReceiver(clientId);
        }
        try {
            IClientContext cc = m_agentReg.getClient(clientId);
            cc.stopDelivery();
            boolean nondelayable = disableLogDelayFlush(cc);
            if( nondelayable ) {
                iaq.decrementNonDelayableReceiverCount();
            }
        } catch( Exception e ) {}

        try
        {
            String userID = m_agentReg.getClient(clientId).getUid();
            String appID = retrieveAppID( clientId );
            String connectID = SessionConfig.getConnectIDFromQueueReceiverAppid(appID);
            String clientID = "";
            BrokerManagementNotificationsHelper.sendBrokerEndReceiveNotification( Config.BROKER_NAME,
                                                                                  Config.ROUTING_NODE_NAME,
                                                                                  userID,
                                                                                  clientID,
                                                                                  connectID,
                                                                                  iaq.getQueueName() );
        }
        catch( Exception e )
        {
            if (DEBUG)
            {
                logException(ERROR_MESSAGES[0], null, e);
            }
        }
    }


    /**
     * Never returns null: a client with no appid yields "".
     */
    private String retrieveAppID( long clientId ) throws EClientNotRegistered
    {
        String appID = m_agentReg.getClient(clientId).getAppid();
        if( appID == null )
        {
            appID = "";
        }
        return appID;
    }

    /**
     * True when the client's ack mode is 0, 4, 5 or 6, or when the client is exactly-once. For
     * example, ack mode 1 on a client that is not exactly-once gives false, so that receiver is
     * not counted as non-delayable.
     */
    private static boolean disableLogDelayFlush( IClientContext cc )
    {
        boolean nondelayable = false;
        switch( cc.getAckMode() ) {
            case 0 :
            case 4 :
            case 5 :
            case 6 :
                nondelayable = true;
        }
        if( cc.isXOnce() ) {
            nondelayable = true;
        }
        return nondelayable;
    }


    /**
     * Records which queue the client receives from. A second call for the same client replaces the
     * earlier mapping.
     */
    void connectClient(long clientId, IAgentQueue iaq)
    {
        if (DEBUG) {
            try {
                String uid = m_agentReg.getClient(clientId).getUid();
                String appid = m_agentReg.getClient(clientId).getAppid();
                debug("Connecting receiver (" + uid + "," + appid + ") " +
                      "to " + iaq.getQueueName());
            }
            catch(EClientNotRegistered ecnr) {}
        }

        synchronized(m_clientReg) {
            m_clientReg.put(clientId, iaq);
        }
    }

    // cancel all local GET-requests of the client's receiver
    final void clearGetRequests(long clientId) {
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }
        // The local requests are cleared outside the registry lock, using the queue read while the
        // lock was held.
        if(iaq != null) iaq.clearLocalRequests(clientId);
    }


    /**
     * Does nothing when the client has no registered queue.
     */
    final void startDelivery(long clientId) {
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }
        if(iaq != null)
            iaq.startDelivery(clientId);
    }

    /**
     * Removes the client's queue mapping and, for queues with message groups, tells the group
     * handle about the disconnect, both under the registry lock. The debug line afterwards needs
     * the queue read before removal.
     */
    void disconnectClient(long clientId)
    {
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
            if(iaq == null) return;
            m_clientReg.remove(clientId);

            if(iaq.getMessageGroupHandle() != null)
                iaq.getMessageGroupHandle().onDisconnectClient(clientId);
        }

        if (DEBUG)
        {
            try
            {
                String uid = m_agentReg.getClient(clientId).getUid();
                String appid = m_agentReg.getClient(clientId).getAppid();
                debug("Disconnecting receiver (" + uid + "," + appid + ") " +
                      "from " + iaq.getQueueName());
            }
            catch(EClientNotRegistered ecnr) {}
        }
    }

    /**
     * Closes and unregisters the client's browser under the browser registry lock.
     * unregisterQueueBrowser takes that lock again, which Java allows because monitors are
     * reentrant.
     */
    void disconnectBrowserClient(long clientId)
    {
        IAgentQueue iaq = null;

        synchronized(m_clientBrowserReg) {
            iaq = (IAgentQueue) m_clientBrowserReg.get(clientId);
            if(iaq == null) return ;
            iaq.closeBrowser(clientId);

            unregisterQueueBrowser(clientId);

            return ;
        }
    }

    /**
     * Enters the queue into m_queues under its name, replacing any queue already there. When the
     * configured async cache size is 0, the queue message saver's async cache limit grows by the
     * queue's save threshold in bytes. For example, a 1536 KB threshold adds 1536 × 1024 =
     * 1,572,864 bytes.
     */
    private void connectQueue(IAgentQueue iaq)
    {
        // The debug-only lookup reports whether a queue of that name was already connected; the
        // put below replaces it either way.
        if(DEBUG) {
            IAgentQueue aq = null;
            synchronized(m_queues_lock) {
                aq = (IAgentQueue)
                    m_queues.get(iaq.getQueueName());
            }
            if(aq != null) {
                debug("connectQueue: queue named "
                      + iaq.getQueueName()
                      + " is already connected...");
            } else {
                debug("connectQueue: no queue named "
                      + iaq.getQueueName()
                      + " currently connected - connecting it now...");
            }
        }
        synchronized(m_queues_lock) {
            m_queues.put(iaq.getQueueName(), iaq);
        }

        // adjust queue msg saver async cache
        if( iaq instanceof ISavableAgentQueue && Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE == 0 ) {
            long maxCacheSz = m_agentReg.getQueueMsgSaver().getMaxAsyncCacheSize();
            long svSz = ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes() * AdminCreateQueueHandler.KILOBYTE ;
            // Grows the limit only when the sum cannot exceed Long.MAX_VALUE; otherwise it stays
            // as it was.
            if( (Long.MAX_VALUE - maxCacheSz) > svSz ) {
                m_agentReg.getQueueMsgSaver().setMaxAsyncCacheSize( maxCacheSz + svSz );
            }
        }
    }

    /**
     * Removes the queue by its own name, so the entry under that name is dropped even if it is a
     * different object.
     */
    private void disconnectQueue(IAgentQueue iaq)
    {
        disconnectQueue(iaq.getQueueName());
    }

    /**
     * Removes the named queue and shrinks the saver's async cache by its save threshold. Since
     * instanceof is false for null, an unknown name changes nothing.
     */
    private void disconnectQueue(String queueName)
    {
        IAgentQueue iaq = null;
        synchronized(m_queues_lock) {
            iaq = (IAgentQueue)m_queues.remove(queueName);
        }

        // adjust queue msg saver async cache
        if( iaq instanceof ISavableAgentQueue && Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE == 0 ) {
            long maxCacheSz = m_agentReg.getQueueMsgSaver().getMaxAsyncCacheSize();
            long svSz = ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes() * AdminCreateQueueHandler.KILOBYTE ;
            // The limit only shrinks while the result stays positive. For example, with a
            // 1,000,000-byte limit and a 1536 KB threshold (1,572,864 bytes), the limit is left as
            // it is.
            if( (maxCacheSz - svSz) > 0 ) {
                m_agentReg.getQueueMsgSaver().setMaxAsyncCacheSize( maxCacheSz - svSz );
            }
        }
    }

    /**
     * Starts a queue by name; does nothing for an unknown name.
     */
    public void startQueue(String queueName)
    {
        IAgentQueue iaq = null;
        synchronized(m_queues_lock) {
            iaq = m_queues.get(queueName);
        }

        if(iaq == null) return;
        iaq.start();
    }

    /**
     * Creates a queue without message grouping; the group parameters are passed as null and -1.
     */
    public void createQueueDynamic(String qname, int maxSize, int saveThreshold,
                                   boolean isReadExclusive, boolean isGlobal, boolean isClustered) {

      createQueueDynamic(qname, maxSize, saveThreshold, isReadExclusive,
                         isGlobal, isClustered, false, null, -1, -1, -1);
    }

    /**
     * Creates an administratively created queue at run time unless the name is a system queue or
     * already connected. The queue is connected at once and started only when the queues have
     * already been started; otherwise the startQueues loop starts it.
     */
    public void createQueueDynamic(String qname, int maxSize, int saveThreshold,
                                   boolean isReadExclusive, boolean isGlobal, boolean isClustered,
                                   boolean isMessageGroupEnabled, String groupID,
                                   int groupIdleTimeoutInSeconds,
                                   int groupMaxWaitTimeInSeconds,
                                   int groupMinReceivers) {

        if (qname.equals ("SonicMQ.routingQueue")) return;
        if (qname.equals ("SonicMQ.deadMessage")) return;
        if (qname.equals ("SonicMQ.delayedDeliveryQueue")) return;

        Object obj = getAgentQueue(qname);
        // An existing queue is left untouched; none of the given settings are applied to it.
        if(obj != null) return;

        QueueFactory qf = QueueFactory.getQueueFactory();

        IAgentQueue iaq = (IAgentQueue)qf.createAgentQueue(
                                                           0,
                                                           qname,
                                                           maxSize);
        iaq.setReadExclusiveMode(isReadExclusive);
        iaq.setGlobal(isGlobal);
        iaq.setClustered(isClustered);
        ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveThreshold);

        // Message grouping is enabled when asked for or when debug flag bit 16384 is set.
        if( isMessageGroupEnabled || checkDebugFlags(16384) ) {
            if(iaq.isClustered()) {

            }
            ((AgentAdministrativelyCreatedQueue)iaq).
                enableMessageGroup(groupID, groupIdleTimeoutInSeconds, groupMaxWaitTimeInSeconds,
                                   groupMinReceivers);
        }

        connectQueue(iaq);

        synchronized(m_queueStartMutex) {
            if(m_queuesStarted) {
                iaq.start();
                // Global queues are announced to the router only when started here.
                if(isGlobal) advertiseGlobal(qname);
            }
        }
        if(DEBUG) debug("Queue started.");
    }

    /**
     * Tells the route forwarder that a new global queue exists. It does nothing when the broker
     * has no router manager.
     */
    private void advertiseGlobal(String qname)
    {
        RouterManager rm = m_agentReg.getRouterManager();
        if(rm != null) {
            RouteForwarder rf = rm.getRouteForwarder();
            rf.onNewGlobal(qname);
        }
    }

    /**
     * Withdraws the announcement of a global queue for this routing node; it does nothing without
     * a router manager.
     */
    private void unadvertiseGlobal(String qname)
    {
        RouterManager rm = m_agentReg.getRouterManager();
        if(rm != null) {
            RouteForwarder rf = rm.getRouteForwarder();
            rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, qname);
        }
    }

    /**
     * Deletes an administratively created queue. It is disconnected first, so name lookups in
     * newMgram and the handlers can no longer find it. Then it is closed and cleared, removed from
     * flow control, and withdrawn from routing when global. System queue names and unknown names
     * are ignored.
     */
    public void removeAdministrativelyCreatedQueue(String qname)
    {
        if (qname.equals ("SonicMQ.routingQueue")) return;
        if (qname.equals ("SonicMQ.deadMessage")) return;
        if (qname.equals ("SonicMQ.delayedDeliveryQueue")) return;

            // look up the queue object in the in-memory list
        Object obj = getAgentQueue(qname);
        if(obj == null) return;
        IAgentQueue iaq = (IAgentQueue)obj;

            // remove the queue from the in-memory list, close and clear it
        disconnectQueue(qname);
        iaq.close();
        // An interrupted clear is ignored, and the removal goes on.
        try { iaq.clear(); } catch(InterruptedException ie) { }

            // remove from the flow control manager
        m_agentReg.getFlowControlManager().onQueueDelete(iaq.getQueueAddress());

        if(iaq.isGlobal()) {
            RouterManager rm = m_agentReg.getRouterManager();
            if(rm != null) {
                RouteForwarder rf = rm.getRouteForwarder();
                rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, qname);
            }
        }
    }

    /**
     * Registers a temporary queue that is global and has the largest possible maximum size.
     */
    public void addTemporaryQueue(long clientID, String qname, boolean isRecovery)
        throws InterruptedException
    {
        addTemporaryQueue(clientID, qname, isRecovery, true, Integer.MAX_VALUE);
    }

    /**
     * Builds a temporary queue (factory type 1) with the given global flag and size, then
     * registers it for the client.
     */
    void addTemporaryQueue(long clientID, String qname,
                           boolean isRecovery, boolean isGlobal, int maxsize)
        throws InterruptedException
    {
        if(DEBUG) debug("AQP.addTemporaryQueue: clientID = "
                        + clientID
                        + ", qname = "
                        + qname);

        AgentTemporaryQueue atq =
            (AgentTemporaryQueue)m_qfactory.
            createAgentQueue(1, qname, maxsize);
        atq.setGlobal(isGlobal);
        addTemporaryQueue(clientID, atq, isRecovery);
    }

    /**
     * Adds the queue to the client's vector, creating the vector on the first temporary queue. The
     * vector is created under the table lock, but the add happens outside it. During recovery the
     * queue is not connected; start() connects it later.
     */
    private void addTemporaryQueue(long clientID, AgentTemporaryQueue atq, boolean isRecovery)
        throws InterruptedException
    {
        if(DEBUG) {
            debug("AQP.addTemporaryQueue: clientID = " + clientID );
            debug("AQP.addTemporaryQueue: tempQueue = " + atq );
        }

        Vector<Object> tqVec = null;
        synchronized(m_tempQueues) {

            if(m_tempQueues.isEmpty() == false) {
                tqVec = (Vector)m_tempQueues.get(clientID);
            }
            if(DEBUG) debug("AQP.addTemporaryQueue: tqVec = " + tqVec );
            if(tqVec == null) {
                tqVec = new Vector();
                m_tempQueues.put(clientID, tqVec);
                 if(DEBUG) {
                     debug("AQP.addTemporaryQueue: a new vecor create for client "
                           + clientID + " size of m_tempQueues: " + m_tempQueues.size());
                }
            }
        }
        tqVec.addElement(atq);
        if(DEBUG) debug("AQP.addTemporaryQueue: connect the queue " );
        if(!isRecovery) this.connectQueue(atq);
        if(DEBUG) debug("AQP.addTemporaryQueue: queue connected..." );
    }

    public void removeTemporaryQueue(long clientID, String qname)
        throws InterruptedException
    {
        if(DEBUG) debug("AQP.removeTemporaryQueue: clientID = "
                        + clientID
                        + ", qname = "
                        + qname);

        AgentTemporaryQueue atq
            = (AgentTemporaryQueue)getAgentQueue(qname);
        if(atq != null) {
            removeTemporaryQueue(clientID, atq);
        }
    }
    /**
     * Passes a null envelope, so no reply is sent and any deletion event carries no envelope.
     */
    public void removeTemporaryQueue(long clientID, AgentTemporaryQueue atq)
        throws InterruptedException
    {
        removeTemporaryQueue(clientID, atq, null);
    }

    //////////////////////////////////////////////////////////////////////////
    // Removes a client's temporary queue.
    //////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")	
    private void removeTemporaryQueue(long clientID, AgentTemporaryQueue atq,
									  Envelope env)
	{
	if (DEBUG) {
	debug(  "AQP.removeTemporaryQueue: clientID = " +
						 clientID );
	debug(  "AQP.removeTemporaryQueue: tempQueue = " +
				         atq );
	}
	// With exactly-once recovery, a deletion event carrying the request envelope is logged with
	// flush requested and no reply is sent here; otherwise the success reply is sent at once.
	// Either way this happens before the queue is actually removed.
	TempQueueDeletionEvt evt = null;
        boolean xonceRecovery = Config.XONCE_RECOVERY;
        if (xonceRecovery)
	    {
	    evt = new TempQueueDeletionEvt(clientID, atq.getQueueName(), env);
	    m_logMgr.addEvent(evt, true);
	    }
	else
	    sendSuccessReply(env, null);

	Vector<Object> tqVec = null;
        synchronized (m_tempQueues)
	{
	// Returns when no client, or not this client, has temporary queues.
	if (m_tempQueues.isEmpty()) return;
	tqVec = (Vector<Object>)m_tempQueues.get(clientID);
	}
        if (DEBUG) debug(  "AQP.removeTemporaryQueue: tqVec = " +
						 tqVec );
        if ( tqVec == null ) return;
        if (! tqVec.isEmpty())
	{
	AgentTemporaryQueue tq = null;
        synchronized (tqVec)
	    {
	    Enumeration<Object> enu = tqVec.elements();
	    while (enu.hasMoreElements())
		{
		tq = (AgentTemporaryQueue)enu.nextElement();
		// Compared by identity, so only this exact queue object is removed. A queue not in this
		// client's vector stays connected.
		if (tq == atq)
		    {
		    removeTemporaryQueue(tqVec, tq);
		    break;
		    }
		}
            }
	}
        if (DEBUG) debug(  "AQP.removeTemporaryQueue: tqVec again = " +
				         tqVec );
        }

    //////////////////////////////////////////////////////////////////////////
    // removes a specific client's temporary queues
    //////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    public void removeTemporaryQueues(long clientID)
	throws InterruptedException
	{
	// Removes every temporary queue of the client, for example when the client goes away. With
	// exactly-once recovery, a deletion event without a queue name is logged first, and the
	// finally block waits for that event to be flushed even when removal fails. The client's empty
	// vector is then removed from the table.
	if (m_tempQueues == null) return;
	Vector tqVec = null;
	synchronized (m_tempQueues)
	    {
	    if (m_tempQueues.isEmpty()) return;
	    tqVec = (Vector)m_tempQueues.get(clientID);
	    }

	if (tqVec == null) return;
	boolean xonceRecoverable = Config.XONCE_RECOVERY;
	TempQueueDeletionEvt evt = null;
	if (xonceRecoverable )
	    {
	    evt = new TempQueueDeletionEvt(clientID, null, null);
	    m_logMgr.addEvent(evt, true);
	    }
	try 
	    {
	    if (DEBUG) debug(  "AQP.removeTemporaryQueues: clientID = " +
			       clientID );
	    if ( ! tqVec.isEmpty() )
		{
		synchronized (tqVec)
		    {
		    IAgentQueue iaq = null;
		    // The loop works on a clone because each removal takes the queue out of tqVec, and a
		    // Vector iterator fails fast when its list changes during iteration.
		    Vector v = (Vector)tqVec.clone();
		    Iterator iter = v.iterator();
		    while (iter.hasNext())
			{
			iaq = (IAgentQueue)iter.next();
			removeTemporaryQueue(tqVec, iaq);
			}
		    tqVec.removeAllElements();
		    }
		}
            // The client's entry is dropped only when its vector ended up empty.
            if (tqVec.isEmpty())
		{
		synchronized (m_tempQueues)
		    {
		    m_tempQueues.remove(clientID);
		    }
		if (DEBUG) debug(  "AQP.removeTemporaryQueues remove empty vector," +
				   " clientID = " + clientID + 
				   " size of m_tempQueues: " + 
				   m_tempQueues.size() );
		}
            tqVec = null;
	    }
	finally
	    {
	    if (xonceRecoverable)
		{
		m_logMgr.waitForFlush(evt);
		}
	    }
	}

    //////////////////////////////////////////////////////////////////////////
    // Removes a specific temporary queue from the temporary queue vector
    //////////////////////////////////////////////////////////////////////////
    private void removeTemporaryQueue(Vector tqVec, IAgentQueue tq)
	{
	// Tears down one temporary queue in a fixed order while holding its vector's lock. The queue
	// is disconnected so lookups fail, cleared, closed, removed from flow control and from the
	// client's vector, and then the delete listener is told. Withdrawal from routing happens after
	// the lock is released.
	String queueName = tq.getQueueName();
        if (DEBUG) debug(  "removeTemporaryQueue: deleting " + queueName  );

	// Lock the tempQueues vector so no other threads access it while it's
	// being updated.
	synchronized (tqVec)
	    {
            if (DEBUG) debug(  "removeTemporaryQueue: disconnecting queue " + queueName  );
	    disconnectQueue( tq );
            if (DEBUG) debug(  "removeTemporaryQueue: disconnected queue " + queueName  );

	    // An interrupted clear is ignored and the teardown continues.
	    try { tq.clear(); 
                  if (DEBUG) debug(  "removeTemporaryQueue: cleared queue " + queueName  );
            } 
	    catch (InterruptedException e) {}

	    // Closes the queue
	    tq.close();
            if (DEBUG) debug(  "removeTemporaryQueue: closed queue " + queueName  );
	    
	    // notify the Flow Control Manager that the queue has been removed
	    m_agentReg.getFlowControlManager().onQueueDelete(tq.getQueueAddress());
            if (DEBUG) debug(  "removeTemporaryQueue: from fcm, removed queue " + queueName  );

	    // Remove the temporary queue from the client's temporary queues
	    // vector
	    tqVec.removeElement(tq);
	    if (m_tempQDeleteListener != null)
		{
		m_tempQDeleteListener.queueDeleted(tq.getQueueName());
		}
            if (DEBUG) debug(  "removeTemporaryQueue: removed from tqVec, queue " + queueName  );
	    }
        //
        // remove any advertising of this queue
        //
	if (DEBUG) debug(  "removeTemporaryQueue: remove any advertising of queue " + queueName  );

        if (tq.isGlobal()) {
            RouterManager rm  = m_agentReg.getRouterManager();
            if (rm != null) {
                RouteForwarder rf = rm.getRouteForwarder();
                rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, queueName);
            }            
            if (DEBUG) debug(  "removeTemporaryQueue: removed from rf, queue " + queueName  );
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Logs a snapshot of all clients' temporary queues
    //////////////////////////////////////////////////////////////////////////
    public void writeSyncTempQueues()
	throws ECannotFlushEvents
	{
	// Writes a snapshot of every client's temporary queues to the log, but only with exactly-once
	// recovery on and at least one temporary queue present. The table is cloned under its lock and
	// the clone is walked afterwards. Each client's vector is locked while its queues are read.
	// The event lists client id, name, type, global flag and maximum size in KB, and is added with
	// tryAddEvent without a flush.
	if (Config.XONCE_RECOVERY)
	    {
	    LongHashTable tempQueues = null;

	    if (m_tempQueues != null)
		{
		synchronized (m_tempQueues)
		    {
		    if (! m_tempQueues.isEmpty())
			{
			// Use unsynchronized version now
			tempQueues = (LongHashTable)m_tempQueues.clone();
			}
		    }
		}

	    SyncTempQueueEvt evt = null;
	    if (tempQueues != null)
		{
		evt = new SyncTempQueueEvt();
		Long cid = null;
		Vector tqVec = null;
		Enumeration keyEnum = tempQueues.keys();
		while (keyEnum.hasMoreElements())
		    {
		    cid = (Long)keyEnum.nextElement();
		    tqVec = (Vector)tempQueues.get(cid.longValue());
		    synchronized (tqVec)
			{
			IAgentQueue iaq = null;
			Enumeration tqEnum = tqVec.elements();
			while (tqEnum.hasMoreElements())
			    {
			    iaq = (IAgentQueue)tqEnum.nextElement();
			    evt.addTempQueue(cid, iaq.getQueueName(),
					     iaq.getQueueType(),
					     iaq.isGlobal(),
					     iaq.getMaxQueueSizeInKiloBytes());
			    }
			}
		    } // end of while
		}
	    if (evt != null)
		{
		m_logMgr.tryAddEvent(evt, false);
		}
	    }
	}

    //////////////////////////////////////////////////////////////////////////
    // Restores a client's unacknowledged messages. For remote broker and
    // interbroker clients the persistent messages are marked in doubt and
    // saved back to their original queue, the rest are deleted.
    //////////////////////////////////////////////////////////////////////////
    void restore(long cid, IndexedList unacked)
    {
	// Puts a client's unacknowledged messages back. For broker-type clients every message goes
	// through the routing queue's logic: persistent ones are marked in doubt and saved under their
	// recorded local queue, and the rest are deleted. For other clients the whole list is restored
	// to the client's queue. For an exactly-once client with no registered queue, that queue is
	// found from the first message's tracker.
	if (DEBUG) debug(  "restore: starting; cid= " + cid + ", unacked msg count = " + unacked.count()  );

	IAgentQueue iaq = getQueueFromClientId(cid);
	IClientContext cc = null;
	try
	    {
	    cc = m_agentReg.getClient(cid);
	    }
	catch (EClientNotRegistered registered) {}

	// Since && binds tighter than ||, this reads (hook set and interbroker) or remote broker; a
	// remote broker qualifies even when the hook is not set.
	if (cc != null && (InterbrokerHook.isSet() && cc.isInterbroker() || cc.isRemoteBroker()))
	{
	    if (DEBUG) debug(  "restore: starting; cid= " + cid  );
	    iaq = getRoutingQueue();
	    if (iaq == null)
		return;
	    if (DEBUG) debug(  "restore: starting; cid= " + cid + " queue= " + iaq.getQueueName()  );
	    if ((debugFlags & 0x100) != 0)
		debug(  "restore: adding messages to in-doubt list for " + cc  );

	    int count = 0;
	    int totCount = 0;
	    Enumeration enu = unacked.elements();
	    while (enu.hasMoreElements())
	    {
		totCount++;
		IMgram m = (IMgram)enu.nextElement();
		long tracking = m.getGuarenteedTrackingNum();
		String queueName = m.getBrokerHandle().getLocalQueueName();
		if (m.isJMSPersistent())
		{
		    count++;
		    // Interbroker clients record in-doubt state through the hook, while remote brokers use
		    // the router manager.
		    if (InterbrokerHook.isSet() && cc.isInterbroker())
			InterbrokerHook.setMsgInDoubt(cid, tracking);
		    else
			m_agentReg.getRouterManager().setMsgInDoubt(cid, tracking);
		    if (DEBUG) debug(  "AQP.restore cid: " + cid + " restoring message to original queue: " + queueName
				       + " totCount: " + totCount  );
		    // The message is saved back under the queue name from its broker handle, not under the
		    // routing queue.
		    m_agentReg.getQueueMsgSaver().saveMsg(queueName, m);
		    continue;
		}
		// non persistent messages are dropped
		m_agentReg.getQueueMsgSaver().deleteMsg(queueName, tracking, false);
	    }
	    if (DEBUG)
	    {
		debug(  "restore: added " + count + " persistent messages to in-doubt list for " + cc  );
		debug(  "restore: dropped " + (totCount - count) + " nonpersistent messages on disconnect for " + cc  );
	    }
	    return;
	}

	// For an exactly-once client without a queue, find the queue through the
	// tracker of the first unacked message
	if (cc != null && cc.isXOnce() && iaq == null)
	{
	    IMgram m = null;
	    ListNode head = unacked.head();
	    // An empty list has no head, so no message is read, no queue is found and nothing is
	    // restored.
	    if (head != null)
		m = (IMgram)unacked.head().obj;
	    if (m != null)
	    {
		long tracking = m.getGuarenteedTrackingNum();
		AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
		if (tracker != null)
		{
		    String qName = tracker.getLocalQueueName();
		    if (qName != null)
			iaq = getAgentQueue(qName);
		}
	    }
	}

	if (DEBUG) debug(  "restore: IAgentQueue iaq = " + iaq  );
	if (iaq == null)
	    return;
	if (DEBUG) debug(  "restore: starting; cid= " + cid + " queue= " + iaq.getQueueName()  );

	if ((debugFlags & 0x100) != 0)
	{
	    try
	    {
		String uid = m_agentReg.getClient(cid).getUid();
		String appid = m_agentReg.getClient(cid).getAppid();
		debug(  "Restoring queue messages from (" + uid + "," + appid + ")"  );
	    }
	    catch (EClientNotRegistered registered) {}
	}
	if ((debugFlags & 0x100) != 0)
	    debug(  "Restoring to queue " + iaq.getQueueName()  );

	// Hands the whole unacknowledged list back to the queue.
	iaq.restore(unacked, false, true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Finds the queue an MGram is going to
    ///////////////////////////////////////////////////////////////////////////
    IAgentQueue resolveQueue(IMgram m)
    {
	// Looks up the target queue from the message's subject, routing node and pub/sub flag.
	return resolveQueue(m.getSubject(), m.getRoutingHandle().getRouting(), m.isPubSub());
    }

    /**
     * Finds the target queue for a subject and routing node. For point-to-point subjects the part
     * up to the first "." is dropped, so "g.a.b" looks up "a.b"; with no "." at all, indexOf gives
     * -1 and the whole string is used. Without a routing node the result is that local queue or
     * null. With a node, only a global local queue addressed to this node or to "" is returned;
     * anything else gets the routing queue, including pub/sub subjects.
     */
    private IAgentQueue resolveQueue(ISubject subject, String node, boolean isPubSub)
    {
	IAgentQueue iaq = null;

	if (!isPubSub)
	{
	    // subject string is prepended by the generation
	    String fullSubjectName = subject.getSubjectString();
	    if (DEBUG) debug(  "resolveQueue: full subject name = " + fullSubjectName  );
	    if (fullSubjectName != null)
		fullSubjectName = fullSubjectName.substring(fullSubjectName.indexOf(".") + 1);
	    synchronized (m_queues_lock)
	    {
		iaq = m_queues.get(fullSubjectName);
	    }
	}

	if (DEBUG) debug(  "resolveQueue: mgram subject = " + subject.getJMSName()  );

	boolean routeFlag = false;
	if (node != null)
	    routeFlag = true;

	if (!routeFlag)
	{
	    if (iaq != null)
		return iaq;
	    return null;
	}
	if (iaq != null && iaq.isGlobal() &&
	    (node.equals(Config.ROUTING_NODE_NAME) || "".equals(node)))
	    return iaq;
	// anything else goes through the routing queue
	return m_routingQ;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Reserves queue space for an MGram sent to several PTP recipients.
    // Either all reservations succeed or the ones made are undone.
    ///////////////////////////////////////////////////////////////////////////
    boolean reserveQSpace(IMgram mgram, IClientContext publisher, FastVector ptpRecipients)
    {
	// Reserves space for one message sent to several point-to-point recipients, all or nothing.
	// Each recipient's local queue is used, except where that queue is the routing queue. There, a
	// reachable remote broker counts as unblocked and is force-reserved later, while an
	// unreachable one counts as blocked. All blocked recipients share one routing-queue
	// reservation sized for all of them. For example, with recipients [local A, routed-reachable,
	// routed-blocked, routed-blocked], A is reserved, the routing queue reserves 2 × size and then
	// gets 1 forced reserve.
	boolean failure = false;
	int numRecipients = ptpRecipients.m_count;
	IAgentQueue[] localQueues = new IAgentQueue[numRecipients];
	boolean forUnblockedRemoteDestination = false;
	IRemoteBroker irb = null;
	RecipientWrap rw = null;
	String nodeName = null;
	IClientContext cc = null;
	int numProcessed = 0;
	int numBlocked = 0;
	int numUnblocked = 0;
	boolean[] reservedSpace = new boolean[numRecipients];
	Vector blockedIRBs = null;

	mgram.setEnqueuedSize( mgram.getEnqueuedSize() );

	// All decisions and reservations run under the routing queue's dequeue lock, so the routing
	// queue cannot be dequeued from meanwhile.
	synchronized (m_routingQ.getDequeueLock())
	{
	    for (int ii = 0; ii < numRecipients; ii++)
	    {
		rw = (RecipientWrap)ptpRecipients.m_data[ii];
		cc = rw.getClient();
		IAgentQueue iaq = cc.getLocalQueue();
		nodeName = cc.getTargetNodeName();
		localQueues[ii] = iaq;
		forUnblockedRemoteDestination = false;
		if (iaq == m_routingQ)
		{
		    irb = m_rbHelper.selectRemoteBroker(nodeName, null, mgram);
		    // Only a selected broker that reports ok-to-send makes the recipient unblocked; a null
		    // selection keeps it blocked.
		    forUnblockedRemoteDestination = checkMessaageSentDirectly(forUnblockedRemoteDestination, irb);
		}
		reservedSpace[ii] = false;
		if (forUnblockedRemoteDestination)
		{
		    numUnblocked++;
		}
		else if (iaq == m_routingQ)
		{
		    numBlocked++;
		    if (irb != null)
		    {
			if (blockedIRBs == null)
			    blockedIRBs = new Vector<>();
			blockedIRBs.addElement(irb);
		    }
		}
		else
		{
		    if (!reserveQSpace(mgram, publisher,
				       (publisher != null) ? publisher.getFlowController() : null,
				       iaq, null))
		    {
			failure = true;
			// Only queues before the failing index were reserved, so only those are undone below.
			// A failure at index 0 undoes nothing.
			numProcessed = ii;
			break;
		    }
		    reservedSpace[ii] = true;
		}
	    }

	    // one reservation on the routing queue covers all blocked routes
	    if (!failure && numBlocked > 0)
	    {
		String[] blockedRoutes = null;
		if (blockedIRBs != null)
		{
		    blockedRoutes = new String[blockedIRBs.size()];
		    for (int ii = 0; ii < blockedIRBs.size(); ii++)
			blockedRoutes[ii] = ((IRemoteBroker)blockedIRBs.elementAt(ii)).getPendingQueueName();
		}
		if (!reserveQSpace(mgram, publisher,
				   (publisher != null) ? publisher.getFlowController() : null,
				   m_routingQ, null, numBlocked, blockedRoutes))
		{
		    failure = true;
		    // A failed routing-queue reservation undoes every local reservation made in the loop.
		    numProcessed = numRecipients;
		}
	    }
	}

	if (!failure)
	{
	    // Unblocked routed recipients are force-reserved only after the shared reservation
	    // succeeded, outside the dequeue lock.
	    for (int ii = 0; ii < numUnblocked; ii++)
		m_routingQ.forceReserve(mgram);
	}
	else
	{
	    for (int ii = 0; ii < numProcessed; ii++)
	    {
		if (reservedSpace[ii])
		    localQueues[ii].unreserve(mgram.getEnqueuedSize());
	    }
	}
	return !failure;
    }
    
    /**
     * Reserves space only for messages without a transaction; transacted ones are not reserved
     * here.
     */
    public void newMgram(IMgram m, IClientContext publisher) 
        throws InterruptedException
    {
        newMgram( m, publisher,
                  (publisher != null) ?
                      publisher.getFlowController() :
                      null,
                  ! m.hasTxn(), false );
    }

    /**
     * Always reserves space, using the given flow controller instead of the publisher's.
     */
    public void newMgram(IMgram m, IClientContext publisher, IFlowController flowController)
        throws InterruptedException
    {
        newMgram( m, publisher, flowController, true, false );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dispatch an MGram, with the publisher's flow controller
    ///////////////////////////////////////////////////////////////////////////
    void newMgram(IMgram m, IClientContext publisher, boolean reserveSpace,
		  boolean deliverOnly) 
        throws InterruptedException
    {
	newMgram( m, publisher, 
                  (publisher != null) ?
                      publisher.getFlowController() :
                      null,
		  reserveSpace, deliverOnly  );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dispatch an MGram. 
    ///////////////////////////////////////////////////////////////////////////
    private final void newMgram(IMgram m, IClientContext publisher, IFlowController flowController,
		      boolean reserveSpace, boolean deliverOnly)
        throws InterruptedException
    {
	// Looks up the local queue for a point-to-point message, then chooses a path by type and
	// routing. Type 13 (GET) requests go to handleGetMgram. Messages for the delayed-delivery
	// queue's full subject go straight to that queue. Messages without a routing node go to their
	// local queue or are nacked with code -15. Routed messages go to a local global queue when
	// addressed to this node, and otherwise to the routing queue, after a global temporary
	// destination is checked.
	IAgentQueue iaq = null;

	// Get the queue this MGram is going to, if it is not for a topic
	if (!m.isPubSub())
	{
	    // subject string is prepended by the generation
	    String fullSubjectName = m.getSubject().getSubjectString();
            if (DEBUG) debug(  "newMgram: full subject name = " + fullSubjectName  );
	    if (fullSubjectName != null)
	    {
		fullSubjectName = fullSubjectName.substring(fullSubjectName.indexOf(".") + 1);
		// special case where temporary queue's name begins with "SonicMQ.routingQueue"
                // check only GET messages
                // and only for msgs going to routing queue
		if (m.getType() == 13 && fullSubjectName.startsWith("SonicMQ.routingQueue")) {
                    fullSubjectName = "SonicMQ.routingQueue";
                }
	    }
	    // Look the queue up in the queue list
	    synchronized (m_queues_lock)
	    {
		iaq = (IAgentQueue)m_queues.get(fullSubjectName);
	    }
	}

	if (DEBUG) debug(  "newMgram: mgram subject = " + m.getSubject().getJMSName()  );

	// If this MGram is a GET MGram, then call the agent queue's get method
	if ( m.getType() == 13 )
	{
	    handleGetMgram(m, publisher, iaq);
	    return;
	}

	// Delayed Delivery messages are enqueued to their own queue
	String delayedDeliveryQueue = "$Q.SonicMQ.delayedDeliveryQueue";
	// The full subject, including "$Q.", is compared here, not the stripped name looked up above.
	if (m.getSubject().getSubjectString().equals(delayedDeliveryQueue))
	{
	    // Lock on the queues
	    synchronized (m_queues_lock)
	    {
		// Now Get the Delayed Delivery Queue
		iaq = (IAgentQueue)m_queues.get("SonicMQ.delayedDeliveryQueue");
	    }

	    // The delayed-delivery queue is never treated as a remote destination.
	    handlePutMgram(m, publisher, flowController, iaq, reserveSpace, false, deliverOnly);

	    return;
	}

	//////////////////////// ROUTING ////////////////////////////////

	// If this message has routing, then send the mgram to the routing queue
	// for processing by the remote route manager. We will only consult the
	// routing table if the message is to be forwarded to another node
	// (ie, only do this step if a node field exists in the Mgram).
	// Otherwise, route to the local queue or nack the publisher.
	boolean routeFlag = false;
	String node = m.getRoutingHandle().getRouting();
	if (node != null)
	    {
	    routeFlag = true;
	    }

	if (!routeFlag)
	{
	    // handle message to local queue
	    if (iaq != null)
	    {
		// local queue
		handlePutMgram(m, publisher, flowController, iaq, reserveSpace, false, deliverOnly);
	    }
	    else
	    {
		// send negative ack back to publisher 
		sendPublicationAckBackWithErrorCode(m, publisher);
		if (DEBUG) debug("Destination queue not found, mgram put on dead message queue:");
	    }
	}
	else // (routeFlag == true)
	{
	    // Msg is for a local queue, check for validity
	    if (iaq != null &&
					       iaq.isGlobal() &&
					       (node.equals(
					    Config.ROUTING_NODE_NAME) ||
					    ("".equals(node))))
	    {
		handlePutMgram(m, publisher, flowController, iaq, reserveSpace, false, deliverOnly);
	    }
	    else // The message didn't point to a valid local queue -> forward it
	    {
		// Verify that the target of this message exists
		if (node.equals(Config.ROUTING_NODE_NAME) && isForGlobalTemporaryDestination(m))
		{
		    // Validate the global temporary destination
		    boolean valid = validateGlobalTemporaryDestination(node, m, publisher);
		    if(!valid) 
		    return;
		}
		// Passing forRemoteDestination=true makes handlePutMgramInternal call handleRemotePut
		// instead of a local put.
		handlePutMgram(m, publisher, flowController, m_routingQ, reserveSpace, true, deliverOnly);
	    }
	}
    }


    // this method checks if the message is for a global destination
    private boolean isForGlobalTemporaryDestination(IMgram m)
    {
	// True only for routed messages whose subject is a temporary queue.
	boolean isForGlobalTemporaryDestination = false;

	String node = m.getRoutingHandle().getRouting();
	if (node != null)
	{
	    if (m.getSubject().isQueue() && m.getSubject().isTemporary())
	    {
		isForGlobalTemporaryDestination = true;
	    }
	}
	return isForGlobalTemporaryDestination;
    }

    // this method checks that a route to the global temporary destination exists
    private boolean validateGlobalTemporaryDestination(String nodeParam, IMgram m, IClientContext publisher)
    {
	// Checks with the route forwarder that this node knows a global destination for the message's
	// match vector. On failure the publisher is nacked with code -15 and false is returned, so
	// newMgram drops the message.
	String node = nodeParam;

	boolean valid = true;

	// Get the routing manager
	RouterManager rm = 
	    AgentRegistrar.getAgentRegistrar().getRouterManager();

	// Get the routing table
	RouteForwarder rf = rm.getRouteForwarder();

	// Get the subject string hierarchy
	int [] dest = null;
	if (!m.isPubSub())
	    dest = m.getSubject().getMatchVector();

	// Now look up the next destination for this mgram
		// an empty node means this node
	if ("".equals(node)) 
	    node = Config.ROUTING_NODE_NAME;
		// call Router Forwarder 
		boolean routeDefined = rf.lookupGlobalDestination(node, dest);
		if (!routeDefined)
		{
		    valid = false;
		    // nack the publisher; remote broker and interbroker publishers get the remote form
		    if (publisher != null)
		    {
			// Ordinary clients get the local form of the error ack; interbroker publishers (with
			// the hook set) and remote brokers get the remote form.
			boolean isRemoteBroker = publisher.isRemoteBroker();
			boolean isInterbroker = publisher.isInterbroker();
			if (!isRemoteBroker && !isInterbroker)
			{
				publisher.sendErrorAck(m, (short) -15, false);
			}
                	if (InterbrokerHook.isSet() && publisher.isInterbroker() || (publisher.isRemoteBroker()))
			{
			    publisher.sendErrorAck(m, (short) -15, true);
			}
		    }
		}
        return valid;
    }


    //////////////////////////////////////////////////////////////////////////
    // Puts a recovered message back on its queue.
    //////////////////////////////////////////////////////////////////////////
    private void recoveredMgram(IMgram m) throws InterruptedException
    {
	// Looks the recovered message's queue up by the part of its subject after the first ".". It
	// force-reserves space regardless of overflow and puts the message with deliverOnly=true and
	// no new reservation. Nothing happens when the queue is unknown.
	IAgentQueue iaq = null;

	// subject string is prepended by the generation
        String fullSubjectName = m.getSubject().getSubjectString();
        String subject = fullSubjectName.substring(fullSubjectName.indexOf(".") + 1);
	// Find queue
	synchronized (m_queues_lock)
	    {
    	    iaq = (IAgentQueue) m_queues.get(subject);
	    }

	if (iaq != null)
	    {
	    iaq.forceReserve(m);   // re-reserve the q space
	    m.setEnqueuedSize(  m.getEnqueuedSize() );
	    handlePutMgram(m, null, null, iaq, false, false, true  );
	    }
    }

    //////////////////////////////////////////////////////////////////////////
    // Puts a recovered message back on its queue, or cancels it if the
    // queue is not registered
    //////////////////////////////////////////////////////////////////////////
    public void recoveredTemporaryMgram(IMgram m)
        throws InterruptedException
    {
	// A recovered message for a temporary queue that is registered again is re-enqueued. Otherwise
	// it is cancelled without deleting its stored copy.
	IAgentQueue iaq = null;

	// subject string is prepended by the generation
	String fullSubjectName = m.getSubject().getSubjectString();
	String subject = fullSubjectName.substring(fullSubjectName.indexOf(".") + 1);
        synchronized (m_queues_lock)
           {
	   iaq = (IAgentQueue) m_queues.get(subject);
           }

	if (iaq != null)
	{
	    recoveredMgram(m);
	}
	else
	{
	    // The temporary queue is not registered with the broker
	    cancelMsg(m.getGuarenteedTrackingNum(), subject, false);
	}
    }

    //////////////////////////////////////////////////////////////////////////
    // Cancels a message from the database.
    //////////////////////////////////////////////////////////////////////////
    public void cancelMsg(long msgId, String queueName, boolean delete)
        throws InterruptedException
    {
	// Cancels a stored message. Any in-doubt entry is cleared. A message with a live tracker is
	// cancelled through the tracker, and then the delete flag has no effect. Without a tracker,
	// the stored copy is deleted only when delete is true.
	if (m_qMsgStateMgr.isMsgInDoubt(msgId))
	    {
	    m_qMsgStateMgr.removeInDoubtMsg(msgId);
	    }

	AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(msgId);
	if (tracker != null)
	    {
	    tracker.canceled(false);
	    }
	else
	    {
	    if (delete)
		{
		m_agentReg.getQueueMsgSaver().deleteMsg(queueName, msgId, false);
		}
	    }
    }

    // handleGetMgram passes a GET request on to the queue
    private void handleGetMgram(IMgram m, IClientContext publisher, IAgentQueue iaq)
	{
	// An unknown queue nacks the requester with code -15 and drops the GET request.
	if ( iaq == null )      // if queue is not found
	{
	    sendPublicationAckBackWithErrorCode( m, publisher ); // send nack back
	    if (DEBUG) debug( "Destination queue not found, dropping mgram:" );
	    if (DEBUG) m.dump(  );
	    return;
	}

	// Normal processing, we have found a destination queue
	int count = 1;                      // count of messages to be sent
	try {
	    // The body is read as a 2-byte get type at offset 0 and a 4-byte count at offset 2. Any
	    // read or queue failure is logged as a warning and the request is dropped.
	    byte[] body = m.getRawBody(  ); // Get body with the count in it
	    short getType = ArrayUtil.readShort(body, 0); // first two bytes = getType
	    count = ArrayUtil.readInt(body, 2);		// next four bytes = count
	    // The last argument tells the queue whether the request comes from another broker.
	    iaq.get(publisher.getId(), getType, count, publisher.isInterbroker() || publisher.isRemoteBroker());
	} catch (Exception e) {
	    if (DEBUG) debug("Error reading count from GET message");
            BrokerComponent.getComponentContext().logMessage( e, Config.WARNING);	    
	}
    } // handleGetMgram

    /**
     *   Sends a negative ack back to the publisher.
     */  
    private static void sendPublicationAckBackWithErrorCode( IMgram m, IClientContext publisher )
    {
        // Does nothing for messages without a publisher, such as recovered ones.
        if (publisher != null)
            {
            publisher.sendErrorAck(m, (short) -15, false);
            }
    }


    private boolean reserveQSpace( IMgram m,
                                   IClientContext publisher,
                                   IFlowController flowController,
                                   IAgentQueue iaq,
                                   IMgram nackMgram )
    {
        // Reserves space for exactly one copy of the message.
        return reserveQSpace( m, publisher, flowController, iaq, nackMgram, 1, null );
    }

    /**
     * Reserves queue space for messages being enqueued.  numReserves is the number
     * of messages this message represents (for reserving queue space.)
     * @return true if the message can be enqueued.
     */
    private boolean reserveQSpace(
            IMgram m,
            IClientContext publisher,
            IFlowController givenFlowController,
            IAgentQueue iaq,
            IMgram givenNackMgram,
            int numReserves,
            String[] blockedRoutes)
    {
        // Returns whether the message may be enqueued. The total is numReserves × enqueued size,
        // for example 3 × 2048 = 6144 bytes. Transactional publishes, non-guaranteed pub/sub,
        // discardable and batched messages are force-reserved and always accepted, and overflow or
        // a global block only makes the flow controller block the sender. Other messages are
        // rejected outright with code -16 when larger than the queue. Otherwise they must pass the
        // global block check and the queue's reserve, or the flow controller nacks them and false
        // is returned.
        IMgram nackMgram = givenNackMgram;
        IFlowController flowController = givenFlowController;

        boolean forceReserve = false;
        m.setEnqueuedSize(m.getEnqueuedSize());
        int totalSize = numReserves * m.getEnqueuedSize();

        if (nackMgram == null)
            nackMgram = m;
        // A caller-supplied flow controller wins; otherwise the publisher's controller is used
        // when there is a publisher.
        if (flowController == null && publisher != null)
            flowController = publisher.getFlowController();

        // test whether we can force reserve
        // if this a a transaction we MUST be able to deliver, since it
        // has already been through reserve and beyond
        // if we nack now, it will be as if the nack came after the commit,
        // which means it will simply be lost
        if (m.getBrokerHandle().isTransactionalPublish())
        {
            forceReserve = true;
        }
        else if ((m.isPubSub() && !m.isGuarenteed()))
        {
            // don't block non-persistent pubsub
            forceReserve = true;
        }
        else if (m.isDiscardable())
        {
            forceReserve = true;
        }
        else if (m.getBrokerHandle().isBatchedPublish())
        {
            // so that once a batch starts, we won't nack it
            forceReserve = true;
        }
        else
        {
            forceReserve = false;
        }

        // The forced path never returns false: the space is taken even past the limit.
        if (forceReserve)
        {
            // must synchronize the queue, since we don't know for certain
            // if queue is full if another thread can get in
            synchronized (iaq.getDequeueLock())
            {
                if (DEBUG)
                {
                    debug("Checking space for transactional publish " + m.getGuarenteedTrackingNum() + " on " + iaq);
                }

                boolean blocked = AgentRegistrar
                    .getAgentRegistrar()
                    .getFlowControlManager()
                    .isDestinationGloballyBlocked(iaq.getQueueAddress());

                boolean overflow = false;
                // One forced reservation per copy. Overflow on any of them is enough to block the
                // sender.
                for (int ii = 0; ii < numReserves; ii++)
                {
                    if (iaq.forceReserve(m))
                        overflow = true;
                }
                if (overflow || blocked)
                {
                    if (DEBUG)
                    {
                        debug("ForceReserved space (w. overflow) for tx publish " + m.getGuarenteedTrackingNum());
                    }

                    if (flowController != null)
                    {
                        flowController.block( m, totalSize, iaq, blockedRoutes);
                    }
                    else
                    {
                        if (DEBUG)
                        {
                            debug("Sender not found, message accepted");
                        }
                    }
                }
                else
                {
                    if (DEBUG)
                    {
                        debug("ForceReserved space (w/o overflow) for tx publish " + m.getGuarenteedTrackingNum());
                    }
                }
            }

        }
        else
        {
            // Checked outside the lock because the maximum size alone decides it: a 6144-byte
            // total against a 4096-byte maximum can never fit.
            if (iaq.getMaxQueueSizeInBytes() < totalSize)
            {
                if (DEBUG)
                {
                    debug("Message " + m.getGuarenteedTrackingNum() + " larger than queue, rejecting");
                }

                // The nack is sent only for guaranteed or rejectable messages; any other oversized
                // message is dropped without one.
                if (publisher != null &&
                    (nackMgram.isGuarenteed() || nackMgram.isRejectable()))
                {
                    if (InterbrokerHook.isSet() && publisher.isInterbroker()
                        || publisher.isRemoteBroker())
                    {
                        publisher.sendErrorAck(nackMgram,
                                               (short) -16,
                                               true);
                    }
                    else
                    {
                        publisher.sendErrorAck(nackMgram,
                                               (short) -16,
                                               false);
                    }
                }

                return false;
            }

            synchronized (iaq.getDequeueLock())
            {
                if (DEBUG)
                {
                    debug("Checking flow control for " + m.getGuarenteedTrackingNum() + " on " + iaq);
                }

                boolean reserveFailed = false;
                // A flow controller reporting a global block stops the reservation before the
                // queue is asked.
                if (flowController != null &&
                    !flowController.checkGlobalBlocked(iaq.getQueueAddress(), nackMgram))
                {
                    reserveFailed = true;
                }

                if (!reserveFailed &&
                    !iaq.reserve(totalSize))
                {
                    reserveFailed = true;
                }

                if (reserveFailed)
                {
                    // Without a flow controller, the failure only shows in the return value.
                    if (flowController != null)
                    {
                        flowController.nack(nackMgram,
                                            totalSize,
                                            iaq,
                                            blockedRoutes);
                    }

                    return false;
                }
            }
        }

        m.setEnqueuedSize(m.getEnqueuedSize());

        return true;
    }

    /**
     * Checks and reserves queue space, holding the dequeue lock when the
     * queue is the routing queue.
     */
    private boolean checkUnblockedAndReserveSync(
        IMgram m,
        IClientContext publisher,
        IFlowController flowController,
        IAgentQueue iaq,
        boolean forRemoteDestination,
        IMgram nackMgram)
        {
        // For the routing queue, choosing a remote broker and reserving happen together under its
        // dequeue lock. reserveQSpace takes the same lock again, which reentrant monitors allow.
        if (iaq == m_routingQ)
        {
            synchronized (iaq.getDequeueLock())
            {
                return checkUnblockedAndReserve(
                    m,
                    publisher,
                    flowController,
                    iaq,
                    forRemoteDestination,
                    nackMgram);
            }
        }
        else
        {
            return checkUnblockedAndReserve(
                m,
                publisher,
                flowController,
                iaq,
                forRemoteDestination,
                nackMgram);
        }

        }
    /**
     * Reserves space for a put, letting routed messages through when a remote broker can take them
     * now. For routing-queue destinations it selects a remote broker by the node and match vector
     * of nackMgram, treating an empty node as this node. A reachable broker or a discardable
     * message is force-reserved. Otherwise normal reservation runs, with the selected broker's
     * pending queue name passed as the blocked route.
     */
    private boolean checkUnblockedAndReserve(
            IMgram m,
            IClientContext publisher,
            IFlowController flowController,
            IAgentQueue iaq,
            boolean forRemoteDestination,
            IMgram givenNackMgram)
    {
        IMgram nackMgram = givenNackMgram;

        boolean forUnblockedRemoteDestination = false;

        // ackAndMove passes its forward request here, so routing and nack information come from
        // that request rather than from the moved message.
        if (nackMgram == null)
            nackMgram = m;

        IRemoteBroker irb = null;
        String node = null;
        int[] dest = null;
        if (forRemoteDestination)
        {
            if (!nackMgram.isPubSub())
                dest = nackMgram.getSubject().getMatchVector();

            node = nackMgram.getRoutingHandle().getRouting();
            if ("".equals(node))
                node = Config.ROUTING_NODE_NAME;

            irb = m_rbHelper.selectRemoteBroker(node, dest, nackMgram);

            forUnblockedRemoteDestination = checkMessaageSentDirectly(forUnblockedRemoteDestination, irb);
        }

        boolean forceReserve = false;
        if (forRemoteDestination &&
            forUnblockedRemoteDestination)
        {
            // the remote broker can take it now, so don't block
            forceReserve = true;
        }
        else if (m.isDiscardable())
        {
            forceReserve = true;
        }


        if (forceReserve)
        {
            iaq.forceReserve(m);

            m.setEnqueuedSize(m.getEnqueuedSize());
        }
        else
        {
            String[] blockedRoutes = null;
            if (irb != null)
            {
                blockedRoutes = new String[1];
                blockedRoutes[0] = irb.getPendingQueueName();
            }

            if (!reserveQSpace(
                    m,
                    publisher,
                    flowController,
                    iaq,
                    nackMgram,
                    1 /* no. of reserves */,
                    blockedRoutes))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the given remote broker is known and ok to send to,
     * otherwise the passed-in value.
     */
    private boolean checkMessaageSentDirectly(
        boolean forUnblocked,
        IRemoteBroker irb)
    {
        // Returns true when the broker is known and ok to send to, and otherwise the value passed
        // in.
        boolean forUnblockedRemoteDestination = forUnblocked;
        if (irb != null &&
            m_rbHelper.checkOkToSend(irb))
        {
            forUnblockedRemoteDestination = true;
        }
        return forUnblockedRemoteDestination;
    }

    /**
     * Takes the flow controller from the publisher, or null when there is none.
     */
    private void handlePutMgram(
            IMgram m,
            IClientContext publisher,
            IAgentQueue iaq,
            boolean reserve,
            boolean forRemoteDestination,
            boolean deliverOnly)
            throws InterruptedException
    {
        handlePutMgram(
            m,
            publisher,
            (publisher != null) ? publisher.getFlowController() : null,
            iaq,
            reserve,
            forRemoteDestination,
            deliverOnly);
    }

    /**
     * Handles putting new messages to the agent queue or message groups (if needed).
     * <br>
     * If the message is a non-transacted batch, it is split into its constituent
     * messages and each of them is put into the agent queue or message group.
     * @param mgram Messages to be processed.
     * @param publisher Client context who sent the message.
     * @param flowController
     * @param iaq Destination queue.
     * @param reserve
     * @param forRemoteDestination Denotes if the queue or group is remote.
     * @param deliverOnly
     */
    private void handlePutMgram(
            IMgram mgram,
            IClientContext publisher,
            IFlowController flowController,
            IAgentQueue iaq,
            boolean reserve,
            boolean forRemoteDestination,
            boolean deliverOnly)
            throws InterruptedException
    {

        // check message groups filter.
        if (!forRemoteDestination && iaq.getMessageGroupHandle() != null)
        {
            // A message-group handle can keep the message from being put here by returning false;
            // that check applies only to local destinations.
            if (!iaq.getMessageGroupHandle().onNewMgram(mgram, publisher))
            {
                return;
            }
        }
        // Ordinary messages and transacted batches go through as one unit. Only a non-transacted
        // batch (type 27) is split.
        if (mgram.getType() != 27 || mgram.hasTxn())
        {
            // Do it for regular messages and transacted batches
            handlePutMgramInternal(mgram, publisher, flowController,
                iaq, reserve, forRemoteDestination, deliverOnly);
            return;
        }

        // Handle not transacted batch

        int size = mgram.getBatchHandle().getBatchSize();
        IMgram[] subMgrams = new IMgram[size];
        // The interceptor sees the whole batch here, and each sub-message again in
        // handlePutMgramInternal.
        InterceptorManager.doActionalP2PReceiveJointPoint(mgram, publisher);
        splitBatch(mgram, publisher, iaq, deliverOnly,
                   mgram.getBatchHandle(), subMgrams);

        // Add sub messages to the queues
        for (int ii = 0; ii < subMgrams.length; ++ii)
        {
            // Sub-messages are put with deliverOnly=true, so handlePutMgramInternal neither logs
            // nor acks them again: splitBatch has already logged the persistent ones and assigned
            // tracking numbers.
            handlePutMgramInternal(subMgrams[ii], publisher, flowController,
                                   iaq, reserve, forRemoteDestination, true);
        }

    } // handlePutMgram

    /**
     * Split non-transacted batch into individual messages
     */
    private void splitBatch(IMgram batchMgram,
                            IClientContext publisher,
                            IAgentQueue iaq,
                            boolean deliverOnly,
                            IBatchHandle batchHandle,
                            IMgram[] subMgrams)
        throws InterruptedException
    {
        // Assert: mgram.hasTxn() == false

        long subLogSeqNo = -1;
        // Logs and numbers a non-transacted batch, then fills subMgrams with its members. A
        // persistent batch, unless bound for a temporary queue without exactly-once recovery, is
        // logged once: either through its existing tracker, when it is a transactional publish
        // read from the log, or as a new flushed queue event. Its members take the tracking
        // numbers that follow the batch's own. A non-persistent batch is acked and, unless
        // discardable, gets batchSize fresh sequence numbers. The batch's own tracker is cancelled
        // after splitting.
        boolean persistent = false;
        boolean discardable = batchMgram.isDiscardable();
        boolean isTempQ = checkQueueTypeIsTemporary(iaq);
        boolean needGuarAck = false;
        AgentQueueMsgTracker batchTracker = null;
        int batchSize = batchHandle.getBatchSize();

        batchHandle.syncBatch();
        if (batchMgram.isJMSPersistent() &&
            (!isTempQ || Config.XONCE_RECOVERY))
        {
            persistent = true;
            if (batchMgram.getBrokerHandle().isTransactionalPublish() &&
                batchMgram.getBrokerHandle().isTxnPublishFromLog())
            {
                // Assert: it is not coming in new
                long batchTracking = batchMgram.getGuarenteedTrackingNum();
                batchTracker = AgentQueueMsgTracker.getTracker(batchTracking);
                if (batchTracker == null)
                {
                    // A transactional batch from the log must already have a tracker; without one,
                    // processing stops with an assertion failure.
                    throw new EAssertFailure(
                        "Transacted message from log; can't find tracker " +
                        batchTracking);
                }

                batchTracker.setSplitBatch(true);
                BatchSplitEvt evt =
                    new BatchSplitEvt(batchTracking, false);
                evt.setReplicateOnly(batchMgram.isNonPersistentReplicated());

                m_logMgr.addEvent(evt, false);
            }

            else
            {
                // Add persistent batch event
                if (deliverOnly)
                {
                    // Assert: impossible: non-transacted batch
                    throw new EAssertFailure("Previously logged non-transacted batch");
                }
                if (publisher != null)
                {

                    // Broker publishers always get a guaranteed ack. Ordinary clients get one when
                    // they asked for it and the batch is not a transactional publish.
                    needGuarAck
                        = (((publisher.isInterbroker() &&
                            InterbrokerHook.isSet())
                           || publisher.isRemoteBroker())
                           || (publisher.needsGuarAck() &&
                               !batchMgram.getBrokerHandle().isTransactionalPublish()));
                }

                QueueMsgEvt evt =
                    new QueueMsgEvt(
                                iaq.getQueueName(),
                        publisher,
                                batchMgram,
                        needGuarAck,
                                isTempQ );

                evt.setSplitBatch(true);
                // Logged with flush, so the batch is in the log before any member is handed on.
                m_logMgr.addEvent(evt, true);

                //
                // assert batch logged
                //
                evt.createTracker();
                batchTracker = evt.getTracker();
            }
            // tracking of the first message
            subLogSeqNo = batchTracker.getTracking() + 1;
        } // persistent
        else
        {
            if (publisher != null &&
                batchMgram.isGuarenteed() &&
                !batchMgram.getBrokerHandle().isTransactionalPublish())
            {
                // Batch is not persistent but client wants guarantee
                // send back notification.
                publisher.sendQAck(batchMgram.getGuarenteedTrackingNum(),
                                   batchMgram);
            }
            // Discardable batches get no sequence numbers, and their members keep their own
            // tracking.
            if (!discardable)
            {
                // Allocate seq no's for the batch
                // NOTE: This must be done here, immediately before splitting
                // the bacth. All checks must be done at this point. No
                // potential batch rejects may happen.
                subLogSeqNo = m_logMgr.allocMultipleSeqNos(batchSize);
            }
        }

        // Split the batch

        IMgram subMgram = null;
        QueueMsgEvt subEvt = null;
        int ii = 0;

        for (Iterator iter = batchHandle.getBatchIterator();
             iter.hasNext();)
        {
            subMgram = (IMgram) iter.next();
            // Mark message as published in a batch
            subMgram.getBrokerHandle().setBatchedPublish(true);

            if (persistent && subMgram.isJMSPersistent())
            {
                // Handle each message individually

                subEvt =
                    new QueueMsgEvt(
                                iaq.getQueueName(),
                        publisher,
                                subMgram,
                                false,
                                isTempQ );

                // Each persistent member gets its own event and tracker at its position in the
                // sequence, and its tracking number becomes the logged one.
                subEvt.setSeqNo(subLogSeqNo);
                subEvt.createTracker();

                // Message tracking number is a logging tracking number
                subMgram.setGuarenteed(
                           subEvt.getTracker().getTracking());
            }
            else
            {
                if (!discardable && !subMgram.isDiscardable())
                {
                    // Non-persistent, but still needs tracking by broker
                    // This tracking is assigned only to overwrite possible
                    // user tracking number
                    subMgram.setGuarenteed(subLogSeqNo & PreserveUndeliveredResolver.MASK);
                }
            }
            // The counter advances for every member, persistent or not, so positions stay aligned
            // with the numbers allocated above.
            subLogSeqNo++;
            subMgrams[ii] = subMgram;
            ++ii;
        }
        if (batchTracker != null)
        {
            // Splitting ends on the batch tracker and it is cancelled; from here on the members
            // carry the tracking.
            batchTracker.endSplitting();
            batchTracker.canceled(false);
        }
    } // splitBatch

    /**
     * Handles putting new messages to the agent queue or message groups
     * @param m Message to be processed.
     * @param publisher Client context who sent the message.
     * @param flowController
     * @param iaq Destination queue.
     * @param reserve
     * @param forRemoteDestination Denotes if the queue or group is remote.
     * @param deliverOnly
     */
    private void handlePutMgramInternal(
            IMgram m,
            IClientContext publisher,
            IFlowController flowController,
            IAgentQueue iaq,
            boolean reserve,
            boolean forRemoteDestination,
            boolean deliverOnly)
            throws InterruptedException
    {
        // Puts one message into a queue and handles its logging, transaction and ack duties first.
        // Type 11 messages are ack-and-move requests and are handled elsewhere. After reservation,
        // persistent messages are logged (transacted ones go to the transaction manager and stop
        // there), non-persistent ones are acked and numbered, and messages arriving before start
        // are parked or discarded. What remains is put locally or sent through handleRemotePut.
        if (m.getType() == 11)
        {
            ackAndMove(publisher, m, iaq, forRemoteDestination);
            return;
        }

        // May be already filled if recovering messages
        QueueMsgEvt evt = null;

        // A log event is reused only for messages that were already logged, for example ones
        // recovered from the log.
        if (!deliverOnly)
        {
            // get the log event of a previously logged message, if any
            evt = (QueueMsgEvt)m.getBrokerHandle().getLogEvent();
        }
        long tracking = -1;
        boolean needGuarAck = false;
        boolean needTracking = true;
        boolean transacted = false;
        // The transaction id is read before removeTxn clears it from the message.
        int tid = -1;

        if (m.hasTxn())
        {
            transacted = true;
            tid = m.getTxnId();
            // so we don't give the client the txnid, too
            m.removeTxn();
        }

        if (transacted && (debugFlags & 0x800) != 0)
        {
            debug("handlePutMgram starting: message is transacted; tid= " +
                tid + " queue= " + iaq.getQueueName());
        }

        boolean isTempQ = checkQueueTypeIsTemporary(iaq);

        // Discardable messages receive no broker tracking number below.
        if (m.isDiscardable())
        {
            needTracking = false;
        }

        // reserve queue space if requested; give up if it can't be reserved
        if (reserve &&
            !checkUnblockedAndReserveSync(
            m,
                        publisher,
                        flowController,
            iaq,
            iaq == m_routingQ,
            null))
                {
            // A failed reservation has already been nacked or blocked through the flow controller;
            // the message is simply not put.
            return;
                }

        InterceptorManager.doActionalP2PReceiveJointPoint(m, publisher);

        // Used for recovering persistent messages
        if (deliverOnly &&
            (!isTempQ || !Config.XONCE_RECOVERY))
        {
            if (!m_started)
            {
                if (m.isJMSPersistent() && !isTempQ)
                {
                    if (DEBUG)
                    {
                        debug("Saving persistent recovered GSA message; tracking= " +
                            m.getGuarenteedTrackingNum());
                    }
                    handleMessageSentBeforeStart(m, iaq, true);
                }
                iaq.unreserve(m.getEnqueuedSize());

                return;
            }
        }
        else if (!deliverOnly && m.isJMSPersistent() &&
            ((isTempQ &&
              Config.XONCE_RECOVERY) ||
              !isTempQ))
        {
            if (evt == null)
            {
                IMgram logmg = m;
                if (transacted)
                {
                    // log a copy of a transacted message
                    try
                    {
                        logmg = (IMgram) m.protectedClone();
                    }
                    catch (CloneNotSupportedException bad)
                    {
                        ; // log the original message instead
                    }
                }

                if (publisher != null)
                {

                    // Broker publishers always need a guaranteed ack. Ordinary clients need one
                    // only when they asked for it and the message is not transacted in any form.
                    needGuarAck
                        = (((publisher.isInterbroker() &&
                            InterbrokerHook.isSet())
                           || publisher.isRemoteBroker())
                           || (publisher.needsGuarAck() &&
                               !transacted &&
                               !m.getBrokerHandle().isTransactionalPublish()));
                }

                // preserve the sender's value of tracking number
                long senderTrackingNum =
                (m.isGuarenteed() ? m.getGuarenteedTrackingNum() : 0);

                evt =
                    new QueueMsgEvt(
                                iaq.getQueueName(),
                        publisher,
                                logmg,
                        needGuarAck,
                                isTempQ);

                // flush only non-transacted, non-batched publishes
                boolean flush =
                    !m.getBrokerHandle().isTransactionalPublish() &&
                    !transacted &&
                    !m.getBrokerHandle().isBatchedPublish();

                // If logflushdelay on, we might want to delay the flush.
                if (Config.LOG_FLUSH_DELAY > 0 && flush)
                {
                    // With a log flush delay configured, the queue decides whether this flush may
                    // be postponed.
                    evt.setCanBeDelayed(iaq.canLogFlushBeDelayed());
                }
                if (transacted)
                {
                    evt.setTransacted(tid);

                    // If the transaction is unknown or out of sequence, the message is neither
                    // logged nor delivered; the exception is only traced.
                    try
                    {
                        m_txnmgr.addingMsgToLog(tid);
                    }
                    catch (ETxnSequenceError ex)
                    {
                        if ((debugFlags & 0x800) != 0)
                        {
                            logException(ERROR_MESSAGES[1], new Object[] {"txnSequenceError", ((Integer) tid) }, ex);
                        }
                        return;
                    }
                    catch (ETxnNotFound ex)
                    {
                        if ((debugFlags & 0x800) != 0)
                        {
                            logException(ERROR_MESSAGES[1], new Object[] {"txnNotFound", ((Integer) tid) }, ex);
                        }
                        return;
                    }
                }

                m_logMgr.addEvent(evt, flush);
                // The tracker is created right after logging, and transacted messages take it into
                // their delivery info.
                evt.createTracker();

                // A transacted persistent message is held by the transaction manager and not
                // delivered here. The sender is acked unless it is an exactly-once client, and
                // that ack uses the sender's own tracking number.
                if (transacted)
                {
                    TxMsgQueue txMsg = new TxMsgQueue(publisher, tid, logmg);
                    AgentQueueMsgTracker trk = evt.getTracker();
                    txMsg.addDeliveryInfo(trk);
                    txMsg.setOrigTracking(evt.getOrigTracking());
                    try
                    {
                        m_txnmgr.newMsg(txMsg);
                    }
                    catch (ETxnSequenceError e)
                    {
                        // ignored
                    }
                    catch (ETxnNotFound e)
                    {
                        // ignored
                    }

                    if (publisher != null &&
                        m.isGuarenteed() &&
                        (!transacted ||
                         !publisher.isXOnce()))
                    {
                        publisher.sendQAck(senderTrackingNum, m);
                    }
                    if ((debugFlags & 0x800) > 0) {
                        debug("handlePutMgram: logged persistent transacted message and gave to " +
                              "TM  tid= " + tid + "trk= " +
                              trk.getTracking() + " queue= " + evt.getLocalQueueName());
                    }
                    return;
                }
                else if (!m_started)
                {
                    if (DEBUG)
                    {
                        debug("Saving persistent message from recovered transaction; tracking= " +
                            logmg.getGuarenteedTrackingNum());
                    }
                    if (isTempQ)
                    {
                        // don't do anything, it's not recovered
                    }
                    else
                    {
                        handleMessageSentBeforeStart(logmg, iaq, logmg.isJMSPersistent());
                        iaq.unreserve(m.getEnqueuedSize());
                        return;
                    }
                }
            }
            else
            {
                // A message that was already logged cannot be transacted here; if it were,
                // processing stops with an assertion failure.
                if (transacted)
                {
                    throw new EAssertFailure("Persistent transacted message; " + "evt != null " );
                }

                // must set tracker before entering message to be safe
                evt.createTracker();

            }
        }
        else if (!deliverOnly)
        {
            // Non-persistent messages arriving before start are discarded after releasing their
            // space, without any ack.
            if (!m_started)
            {
                //
                // queue hasn't started to deliver messages
                // to its destination yet
                iaq.unreserve(m.getEnqueuedSize());
                return;
            }

            if (DEBUG)
            {
                debug("New nonpersistent qmsg; Sender: "
                                  + ((publisher != null) ? publisher.getId() : 0) + " ourTracking= " +
                    tracking);
            }

            // The sender's own tracking number is kept for the ack, since it is replaced below by
            // the broker's number.
            long senderTrackingNum = 0;

            // not for txn pubs provided by the user
            if (publisher != null &&
                m.isGuarenteed() &&
                !m.getBrokerHandle().isTransactionalPublish())
            {
                senderTrackingNum = m.getGuarenteedTrackingNum();

                if (!transacted)
                {
                    publisher.sendQAck(senderTrackingNum, m);
                }
            }

            if (needTracking)
            {
                // The new tracking number is masked to its low 48 bits, the same as split batch
                // members.
                tracking = m_logMgr.allocSeqNo() & PreserveUndeliveredResolver.MASK;
                m.setGuarenteed(tracking);
            }

            if (transacted)
            {
                if (DEBUG)
                {
                    debug("handlePutMgram: giving nonpersistent transacted message to TM, trk= " + tracking + "tid= " + tid);
                }
                // A transacted non-persistent message waits in the transaction manager; a
                // transaction error drops it silently.
                TxMsgQueue txm = new TxMsgQueue(publisher, tid, m);
                txm.setOrigTracking(senderTrackingNum);
                try
                {
                    m_txnmgr.newMsg(txm);
                }
                catch (ETxnSequenceError ex)
                {
                    return;
                }
                catch (ETxnNotFound ex)
                {
                    return;
                }
                // same logic as the persistent transacted case above
                if (publisher != null &&
                    m.isGuarenteed() &&
                    !publisher.isXOnce())
                {
                    publisher.sendQAck(senderTrackingNum, m);
                }
                return;
            }
            // else fall into deliver messages not in transactions
        }

        // We can deliver this message
        if (transacted)
        {
            // Every transacted message has returned above, so reaching this point with one is an
            // assertion failure.
            throw new EAssertFailure("AQP: can't deliver uncommitted message ");
        }

        if (m.getBrokerHandle().isTransactionalPublish())
        {
            if (DEBUG)
            {
                debug(
                    "Enqueuing transacted message to queue " +
                    iaq.getQueueName() + " committed tid= " +
                    m.getBrokerHandle().getTxnPublishTid() + " tracking= " +
                    m.getGuarenteedTrackingNum());
            }
        }

        // -1 marks a message without a publisher, such as a recovered or preserved one.
        long senderCID = -1;
        if (publisher != null )
        {
            senderCID = publisher.getId();
        }

        if (!forRemoteDestination)
        {
            // local destination
            iaq.put(m, senderCID);
        }
        else
       {
          handleRemotePut(m, iaq, senderCID);
        }
    }

    /**
     * Queue type 1 is the temporary queue type, as the AgentTemporaryQueue casts elsewhere show.
     */
    private static boolean checkQueueTypeIsTemporary(IAgentQueue iaq)
                        {
        boolean isTempQ = false;
                    if (iaq.getQueueType() == 1)
                    {
                        isTempQ = true;
                    }
        return isTempQ;
                }

    /**
     * Saves a message that arrived before the processor started and records
     * its data in m_msgsSentBeforeStart under the queue name.
     *
     * @param m Mgram to be saved.
     * @param iaq Destination queue.
     * @param persistent Whether the message is persistent.
     */
    private final void handleMessageSentBeforeStart(
        IMgram m,
        IAgentQueue iaq,
        boolean persistent)
        {
        // Saves the message to the queue store at once and records its data in
        // m_msgsSentBeforeStart, where loadQueuesFromRecoverySet later merges it by tracking
        // number. A message with no expiration is recorded with 0.
        m_agentReg.getQueueMsgSaver().saveMsg(iaq.getQueueName(), m);

        m.getBrokerHandle().setLocalQueueName(iaq.getQueueName());

        long exp = m.isTTE()
            ? m.getTTE()
            : 0L;

        IDbQMsgData msgDat =
            new DbQMsgData(
                m.getGuarenteedTrackingNum(),
                m.getEnqueuedSize(),
                exp,
                m.getPriority(),
                persistent,
                m,
                m.isSuccessor(),
                iaq.getQueueName());

        // Add msgDat to the list of saved messages

        Vector vec = (Vector)m_msgsSentBeforeStart.get(iaq.getQueueName());
        if (vec == null)
        {
            vec = new Vector();
            m_msgsSentBeforeStart.put(iaq.getQueueName(), vec);
        }
        vec.add(msgDat);

        if ((debugFlags & 0x1000)!= 0) debug(
            "added msg to m_msgsSentBeforeStart;; trk= " +
                msgDat.getMessageId() + " queue= " + iaq.getQueueName());
        }

    /**
     * Put a message to the given queue (routing).
     */
    private void handleRemotePut(IMgram m, IAgentQueue iaq, long senderCID)
        throws InterruptedException
    {
        // The routing queue takes the message while it still holds pending messages; a discardable
        // message is dropped there after releasing its space. Otherwise the message goes straight
        // to a remote broker, and its reservation is released because it never enters the queue.
        m.getBrokerHandle().setLocalQueueName(iaq.getQueueName());

        if (iaq == m_routingQ && !m_routingQ.isRoutingQueueEmpty())
        {
            if (!m.isDiscardable())
            {
                m_routingQ.put(m, senderCID);
            }
            else
            {
                iaq.unreserve(m.getEnqueuedSize());
            }
        }
        else
        {
            // route directly to the remote broker
            m_rbHelper.route(m);

            iaq.unreserve(m.getEnqueuedSize());
        }
    }
    /**
     * Returns the list of the queues.
     *
     * @param prefix Prefix, that selects queues with specific name.
     * @return list of IQueueData objects describing each queue.
     */
    public ArrayList getQueues(String prefix)
    {
        // Lists connected queues, optionally only those whose names start with prefix. The type
        // mask sets bit 2 for queue types 1 or 5, bit 1 for names with the system prefix, 4 for
        // clustered, 8 for global and 0x20 for read-exclusive. For example, a global temporary
        // queue gives 2 | 8 = 10.
        ArrayList queuesData = null;
        synchronized (m_queues_lock)
        {
            queuesData = new ArrayList(m_queues.size());
            boolean useFilter = prefix != null && prefix.length() > 0;
            for (Iterator iterator = m_queues.values().iterator(); iterator.hasNext();)
            {
                IQueueInfo queue = (IQueueInfo)iterator.next();
                String queueName = queue.getQueueName();
                if (useFilter)
                {
                    if (!queueName.startsWith(prefix))
                    {
                        continue;
                    }
                }
                int typeMask = 0;
                if (queue.getQueueType() == 1 || queue.getQueueType() == 5)
                {
                    typeMask |= 2;
                }
                if (queueName.startsWith("SonicMQ."))
                {
                    typeMask |= 1;
                }
                if (queue.isClustered())
                {
                    typeMask |= 4;
                }
                if (queue.isGlobal())
                {
                    typeMask |= 8;
                }
                if (queue.isReadExclusive())
                {
                    typeMask |= 0x20;
                }
                IQueueData queueData = RuntimeDataFactory.createQueueData(queueName
                                                                          , typeMask
                                                                          , queue.getTotalEnqueued()
                                                                          , queue.getTotalSize());
                queuesData.add(queueData);
            }
        }
        return queuesData;
    }

    /* This function returns count of messages in pending queue for each
     * queue.
     *
     * It scans the pending queue data of the routing queue
     * and, for each remote broker, the indoubt messages and the pending
     * messages on that broker.
     */
    public ArrayList getRoutingStatistics(String prefix) {

        // Counts routed messages waiting for each node, merged by node name. It takes the routing
        // queue's pending data, every HTTP remote broker known to the helper, every non-neighbor
        // remote broker from the router manager, and, with the interbroker hook set, every
        // neighbor. Entries with zero messages and names outside the prefix are skipped.
        Collection pendingQueues = getRoutingQueue().getPendingQueueData();

        Enumeration rbEnum = m_agentReg.getRouterManager().getAllRemoteBrokers();

        Iterator httpDirectIt = null;

        if (m_rbHelper != null) {
            ArrayList httpRemoteBrokers = m_rbHelper.getHttpRemoteBrokers();
            if (httpRemoteBrokers != null) {
                synchronized (httpRemoteBrokers) {
                    // The HTTP broker list is copied under its lock, so the iteration below does
                    // not hold it.
                    httpDirectIt = ((ArrayList) httpRemoteBrokers.clone()).iterator();
                }
            }
        }

        INeighbor[] neighbors = null;
        if (InterbrokerHook.isSet()) {
            neighbors = Interbroker.getInterbroker().getAllNeighbors();
        }

        // key is the Q name;  value is the RoutingStatistic object
        HashMap resultMap = new HashMap();

        boolean useFilter = (prefix != null && prefix.length() > 0);

        //add all the pending queue msgs to the result
        Iterator iter = pendingQueues.iterator();
        while (iter.hasNext()) {

            IQueueInfo qd = (IQueueInfo) iter.next();
            String nodeName = qd.getQueueName();

            if (useFilter && !nodeName.startsWith(prefix)) {
                continue;
            }

            int size = qd.getTotalEnqueued();
            if (size > 0) {
                checkPendingQueueTwiceListing(nodeName, resultMap, size);
            if (DEBUG) debug("PMQ Name: " + nodeName+" Size: " + qd.getTotalEnqueued());
        }
        }

        /*
         * add all messages from all the HTTPDirect's indoubt and pendingQ
         * which have node name
         */
        if (httpDirectIt != null) {
            while (httpDirectIt.hasNext()) {
                IRemoteBroker rb = (IRemoteBroker) httpDirectIt.next();
                String nodeName = rb.getPendingQueueName();
                if (rb.isHttp()) {
                    addRemoteBrokerStat(rb, resultMap, nodeName, useFilter, prefix);
                }
            }
        }

        /*
         * add all messages from all remote pseudo brokers indoubt and Pending Q
         * which have node name
         * this should not include neighbor brokers since they are included
         * in the neighbor list
         */
        while (rbEnum.hasMoreElements()) {
            IRemoteBroker rb = (IRemoteBroker) rbEnum.nextElement();

            String nodeName = rb.getPendingQueueName();

            if (!rb.isNeighbor()) {
                addRemoteBrokerStat(rb, resultMap, nodeName, useFilter, prefix);
        }
        }

        /*
         * add all messages from all remoteBroker
         * indoubt and Pending Queue which are neighbors
         */
        if (neighbors != null) {
            for (int neighborCount = 0; neighborCount < neighbors.length; neighborCount++) {
                IRemoteBroker rb = neighbors[neighborCount].getAsRemoteBroker();
                String nodeName = rb.getPendingQueueName();
                addRemoteBrokerStat(rb, resultMap, nodeName, useFilter, prefix);
            }
        }

        ArrayList result = new ArrayList();

        result.addAll(resultMap.values());

        return result;
    }

    /**
     * Adds a remote broker's in-doubt plus pending message count under its node name. For example,
     * 3 in doubt and 4 pending add 7, and a total of 0 adds no entry.
     */
    private void addRemoteBrokerStat(IRemoteBroker rb, HashMap resultMap, String nodeName, boolean useFilter, String prefix) {
        if (useFilter && !nodeName.startsWith(prefix)) {
            return;
        }

        /*
        * add indoubt msgs for this broker to the map
    */
        int size = rb.getInDoubtQMsgsCount();
        if (DEBUG) {
            debug("Indoubt Q Size: " + size);
        }
        size += rb.getPendingQMsgsCount();
        if (DEBUG) {
            debug("Indoubt Q Size + PendingQMsgs: " + size);
        }

        /*
        * add pending Q msgs for this broker to the map
    */
        if (size > 0) {
            checkPendingQueueTwiceListing(nodeName, resultMap, size);
        }
    }

    /*
    * The same node name may be listed by the routing queue's pending data
    * as well as by a remote broker's indoubt or pendingQ messages.
    * All counts for one node name are merged into a single
    * RoutingStatistic in the map by adding them up.
    */
    private static void checkPendingQueueTwiceListing(String nodeName, HashMap resultMap, int size) {
        // For example, node "B" with 5 messages in the routing queue's data and 7 from its remote
        // broker ends as one statistic of 12.
        RoutingStatistic stat = (RoutingStatistic) resultMap.get(nodeName);
        if (stat == null) {
            stat = RuntimeDataFactory.createRoutingStat(nodeName);
            resultMap.put(nodeName, stat);
        }
        stat.addMessageCount(size);
    }

    /*
     * If there are any messages on the specified queues, then
     * they are all deleted. An unknown queue name aborts the deletion
     * with an IllegalArgumentException.
     */
    public void deleteQueueMessages(ArrayList<String> queueNames) throws InterruptedException {

        // Clears the named queues in list order. Queues listed before an unknown name have already
        // been cleared when the exception is thrown.
        Iterator<String> iterator = queueNames.iterator();

        IAgentQueue queue = null;

        // go through the array of input queues and attempt to get the real queue object
        while (iterator.hasNext()) {
            String queueName = iterator.next();
            String pendingQueueName = null;

            synchronized (m_queues_lock) {

                //remote broker pending is represented as this same routing queue but
                //with additional argument
                if (queueName.startsWith("SonicMQ.routingQueue")) {
                    // Names starting with the routing queue's name select that queue. Text after
                    // the first "$" names one pending queue to clear; for example, the routing
                    // name followed by "$NodeB" clears only NodeB's pending messages, and with no
                    // "$" the whole routing queue is cleared.
                    queue = m_queues.get("SonicMQ.routingQueue");
                    //we use input format "SonicMQ.routingQueue$pendingQueue"
                    int index = queueName.indexOf("$");
                    if (index != -1) {
                        //extract pendingQueue name
                        index++;
                        pendingQueueName = queueName.substring(index);
                    }

                }
                else {
                    queue = m_queues.get(queueName);
                }
            }

            if (queue == null) {
                throw new IllegalArgumentException("Deleting of queue messages aborted due to unknown queue: " + queueName);
            }

            if (pendingQueueName != null) {

                ((AgentRoutingQueue) queue).clearPendingQueue(pendingQueueName);
            }

            else {
            // now do the input queue clearing one queue at a time
                queue.clear();
            }
        }
    }

    /**
     * Returns an enumeration over a snapshot of the open queues
     */
    Enumeration getAgentQueues() {
        // Enumerates a clone of the table, so callers can iterate while queues are added or
        // removed.
        synchronized( m_queues_lock ) {
            return ((Hashtable) getQueues()).elements();
        }
    }

    /**
     * Returns the open queue with the given name.
     *
     * @param queueName name of the queue to return
     */
    public IAgentQueue getAgentQueue( String queueName ) {
        // Returns null for unknown names, including names with the "$Q." prefix, since keys are
        // stored without it.
        synchronized( m_queues_lock ) {
            return m_queues.get( queueName );
        }
    }

    
    /**
     * returns only the global queues that are currently open
     * such as temporary global queues and persistently defined queues
     */
    public Enumeration getGlobalQueues() {
        // Collects into a new Vector under the lock, so the enumeration reflects that moment.
        Vector vec        = new Vector();
        IAgentQueue iaq  = null;
        synchronized( m_queues_lock ) {
            Enumeration enu = m_queues.elements();
            while ( enu.hasMoreElements() ) {
                iaq = (IAgentQueue) enu.nextElement();
                if ( iaq.isGlobal() )
                    vec.addElement( iaq );
            }
        }
        return vec.elements();
    }

    /**
     * Returns a Map containing only the queues that are currently open
     */
    public Map<String, IAgentQueue> getQueues() {
        // A shallow clone made under the lock; the queue objects are shared with m_queues.
        Map<String, IAgentQueue> map;
        synchronized( m_queues_lock ) {
            map = (Map<String,IAgentQueue>)m_queues.clone();
        }
        return map;
    }
    
    /**
     * This method will only return queues that currently contain a valid
     * cluster id
     */
    public Enumeration getClusteredQueues() {
        // Collects the clustered queues into a new Vector under the lock.
        Vector vec        = new Vector();
        IAgentQueue iaq  = null;
        synchronized( m_queues_lock ) {
            Enumeration enu = m_queues.elements();
            while ( enu.hasMoreElements() ) {
                iaq = (IAgentQueue) enu.nextElement();
                if ( iaq.isClustered() )
                    vec.addElement( iaq );
            }
        }
        return vec.elements();
    }

    public AgentRoutingQueue getRoutingQueue(){
    return m_routingQ;
    }
    
    AgentDeadMessageQueue getDeadMessageQueue() {
        return m_dmq;
    }
    
    AgentDelayedDeliveryQueue getDelayedDeliveryQueue(){
        return m_delayedDeliveryQ;
    }
    
    /**
     * Forces the save of all non-temporary queues.
     */
    void forcedSave() {
        // Temporary queues (type 1) are skipped.
        Enumeration enu = getAgentQueues();
        IAgentQueue iaq = null;
        while ( enu.hasMoreElements() ) {
            iaq = (IAgentQueue) enu.nextElement();
            if (iaq.getQueueType() != 1)
            iaq.forcedSave();
        }
    }
    
    /**
     * Does the initialization of created queue
     */
    private void createDeadMsgQ()
    throws EDatabaseException
    {
        // Default dead message queue: size DFLT_DEAD_MSG_QUEUE_SIZE, a 1536 KB save threshold and
        // flow control off.
        m_dmq = (AgentDeadMessageQueue)  
                m_qfactory.createAgentQueue( 3, 
                                           "SonicMQ.deadMessage", 
                                           DFLT_DEAD_MSG_QUEUE_SIZE );
        m_dmq.setSaveThresholdInKiloBytes( 1536 );
        // turn off flow control for the dead-message queue
        m_dmq.setFlowControl( false );
        connectQueue( m_dmq );
    }
 
    private void createRoutingQ() 
    throws EDatabaseException {

    // Default routing queue with the configured administrative maximum size and a 1536 KB save
    // threshold.
    m_routingQ = (AgentRoutingQueue) 
        m_qfactory.createAgentQueue(4,
                        "SonicMQ.routingQueue",
                        Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE);
    m_routingQ.setSaveThresholdInKiloBytes( 1536 );

    connectQueue( m_routingQ );
    }
    
    private void createDelayedDeliveryQ() 
    throws EDatabaseException {

    // Default delayed-delivery queue with the same defaults as the routing queue.
    m_delayedDeliveryQ = (AgentDelayedDeliveryQueue) 
        m_qfactory.createAgentQueue(6,
                        "SonicMQ.delayedDeliveryQueue",
                        Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE);
    m_delayedDeliveryQ.setSaveThresholdInKiloBytes( 1536 );

    connectQueue( m_delayedDeliveryQ );
    
    }


    /**
     * Gets or creates a temp queue with the given attributes
     */
    public AgentTemporaryQueue createTempQueue( 
                                               long             clientID, 
                                               QueueAttributes    attributes ) 
    throws InterruptedException
    {
        // No envelope or session is passed, so no reply is sent and any creation event carries no
        // envelope.
        return createTempQueue( clientID, attributes, null, null );
    }

    /**
     * For internal recover and external user calls
     */
    private AgentTemporaryQueue createTempQueue( 
                                             long          clientID, 
                                             QueueAttributes attributes,
                                             Envelope        env,
                                             Session         session)
    throws InterruptedException
    {
        // Creates the temporary queue or updates one of the same name. A new queue gets all
        // attributes, is registered under the client, started, and announced when global. With
        // exactly-once recovery a creation event carrying the envelope is logged and flushed
        // instead of replying directly. An existing queue gets the new attributes and maximum
        // size, and a changed global flag is announced or withdrawn, except for system queue
        // names.
        String queueName = attributes.getName();
        AgentTemporaryQueue atq = null;
        synchronized( m_queues_lock ) {
            atq = (AgentTemporaryQueue) m_queues.get( queueName );
        }
        // debug code
        if (DEBUG) debug(  "Set Queue NAME: " + queueName + ", ADDR:" + "$Q." + queueName);

        boolean readOnly            = attributes.getReadOnly();
        boolean readExclusive       = attributes.getReadExclusive();
        boolean writeOnly           = attributes.getWriteOnly();
        boolean writeExclusive      = attributes.getWriteExclusive();
        int     maxQSize            = attributes.getMaxQSize();
        boolean global              = attributes.getGlobal();
        if ( atq == null ) {
            if (DEBUG) debug( "Queue does not exist, creating..." );
            atq = (AgentTemporaryQueue) 
                    m_qfactory.createAgentQueue( 1, 
                                               queueName, 
                                               maxQSize );
            atq.setReadExclusiveMode( readExclusive );
            atq.setReadOnlyMode( readOnly );
            atq.setWriteExclusiveMode( writeExclusive );
            atq.setWriteOnlyMode( writeOnly );
            atq.setGlobal( global );
            // The queue is registered and connected before it is started.
            addTemporaryQueue( clientID, atq, false );
            atq.start();
            if ( global ) advertiseGlobal( queueName );

            TempQueueCreationEvt evt = null;
            if (Config.XONCE_RECOVERY) {
                evt = new TempQueueCreationEvt(   clientID, 
                                                  atq.getQueueType(), 
                                                  atq.getQueueName(), 
                                                  atq.isGlobal(),
                                                  atq.getMaxQueueSizeInKiloBytes(),
                                                  env );
                m_logMgr.addEvent(evt, true);
            } else {
                sendSuccessReply(env, session);
            }
            if (DEBUG) debug( "Queue started." );
        }
        else {
            // Unlike a new queue, whose size is fixed when the factory builds it, an existing one
            // has its maximum size reset here.
            atq.setReadExclusiveMode( attributes.getReadExclusive() );
            atq.setReadOnlyMode( attributes.getReadOnly() );
            atq.setWriteExclusiveMode( attributes.getWriteExclusive() );
            atq.setWriteOnlyMode( attributes.getWriteOnly() );
            atq.setMaxQueueSizeInKiloBytes( attributes.getMaxQSize() );
            global = attributes.getGlobal();
            if (DEBUG) debug( "Setting GLOBAL_QUEUE = " + global );
            if (queueName.equals("SonicMQ.deadMessage") ||
                queueName.equals("SonicMQ.routingQueue") ||
                queueName.equals("SonicMQ.delayedDeliveryQueue")
                ) {
            }
            else {
                boolean wasGlobal = atq.isGlobal();
                atq.setGlobal(global);
                // advertise or unadvertise change
                if (wasGlobal != global) {
                    if (global)
                        advertiseGlobal( queueName );
                    else
                        unadvertiseGlobal( queueName );
                }
            } // close else
            sendSuccessReply(env, session);
        } // close else

        return atq;
    }

    //////////////////////////////////////////////////////////////////////////
    //
    //  PTP relate interfaces
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Registers QueueBrowser with the Queue
     */
    public void registerQueueBrowser( 
            long clientId, 
            IAgentQueue iaq 
    ) {
        // Replaces any earlier browser registration for the same client.
        synchronized( m_clientBrowserReg ) {
            m_clientBrowserReg.put( clientId, iaq );    
        }
    }

    /**
     * Called at closeclient time when a browser needs to be removed
     */
    public void unregisterQueueBrowser( long clientId ) {
        synchronized( m_clientBrowserReg ) {
            m_clientBrowserReg.remove(clientId);
        }
    }
    
    /**
     * Creates a QueueReceiver and returns an error message if queue does not exists
     */
    public String createQueueReceiver(
            long clientId, 
            String queueName, 
            String selector 
    ) 
    throws ParseException, EUnauthorizedClient, EExclusiveQueueOpen {
        // Returns null when the receiver is open, or an error text. The routing queue, its pending
        // queues and the delayed-delivery queue cannot be received from. An unknown queue yields
        // the "queue not found" text that OpenReceiverHandler looks for to choose error code 3005.
        // A refused open raises EExclusiveQueueOpen.
        String errmsg = null;

        // the routing queue and the delayed delivery queue cannot be received from
        if (queueName == null || "".equals(queueName) || queueName.startsWith("SonicMQ.routingQueue")  
    		|| queueName.equals("SonicMQ.delayedDeliveryQueue")
           ) {
            errmsg = "Null or invalid queue name " + queueName;
        }
        else {
            IAgentQueue iaq = null;
            synchronized (m_queues_lock) {
                iaq = (IAgentQueue) m_queues.get(queueName);
            }
            if ( iaq != null ) {
                // The client is registered with the queue before the open is tried.
                connectClient(clientId, iaq);
                if (!openReceiver(clientId, iaq, selector)) {
                    if (DEBUG) debug( iaq.getQueueName() + " already open" );
                    throw new EExclusiveQueueOpen("Exclusive queue already open");
                }
            }
            else {
                errmsg = prAccessor.getString( "Q_NOT_FOUND" ) + queueName;
            }
        }
        return errmsg;
    }

    private void ackAndMove( IClientContext forwarder,
                             IMgram         ackAndMoveMgram,
                             IAgentQueue    newQ,
                             boolean        forRemoteDestination)
        throws InterruptedException 
    {
        
        // Moves a message a receiver holds unacknowledged to another queue. The original tracking
        // number, receiver id and persistence come from the request's sideband properties, and a
        // missing required one fails on unboxing. The message is found in the receiver's pending
        // list or in its exactly-once in-doubt list, space is reserved on the new queue, the
        // original is acknowledged according to the pair of persistence flags, and the message is
        // put on the new queue without a second reservation.
        String newQueueName = newQ.getQueueName();

        boolean isTempQueue = (newQ.getQueueType() == 1);


        Hashtable props = ackAndMoveMgram.getSidebandData().getProperties();

        long oldTracking = ((Long) props.get("tracking")).longValue();
        long receiverClientID = ((Long) props.get("receiverClientID")).longValue();
        boolean origPersistent = ((Boolean) props.get("origPersistent")).booleanValue();
        
        boolean retriedAfterRecovery = false;
        Object obj = null;
        if ((obj = props.get("retriedAfterRecovery")) != null) {
            retriedAfterRecovery = ((Boolean) obj).booleanValue();    
        }

        if (DEBUG) debug("ackAndMove: Moving message with tracking " + oldTracking + 
                                 " to queue " + newQueueName + "retry=" + retriedAfterRecovery);
        
        // The forwarder maps the receiver id to its client context; an unknown receiver is an
        // assertion failure.
        IClientContext receiverContext = forwarder.redirectAckForward(receiverClientID);
        
        if ( receiverContext == null ) {
            throw new EAssertFailure( this + ": acknowledge of msg " 
                    + oldTracking + " while unregistered" );
        }

        IMgram mgram = null;

        /*
         * There are four possibilities here:
         * 1) the mgram could be in pendingqmsgs, could be prior to or after recovery, the user could be non-xonce or xonce case
         * 2) the mgram could be in indoubt-qmsgs, for xonce or non-xonce user
         * 3) the mgram could be in neither, and this happens when there is ah retry or the client/broker failed b/w ah and ackandfwd
         * 4) this is the retry of the ah case after the broker failed.
         */ 

        if (retriedAfterRecovery) {
            IXOnceHandle xoh = receiverContext.getXOnceHandle();

            // get the mgram from the indoubt-qmsgs list first if it is a xonce case
            if (xoh != null)
                mgram = xoh.removeInDoubtQMsg(oldTracking);

            // not in the in-doubt list: acknowledge the retry and stop here
            if (mgram == null) {
                if (DEBUG) debug("AAF retry: msg " + oldTracking + " not found in the in-doubt q msg list of " + receiverContext);
                // A retried move whose message is not in doubt any more is treated as done: the
                // forwarder is acked with status 0 and nothing is moved.
                forwarder.sendThrough(MgramFactory.getMgramFactory().buildAck(ackAndMoveMgram.getGuarenteedTrackingNum(), (short) 0, forwarder.getChannel()));
                return;
            }

            if (DEBUG) debug("AAF retry: removed msg " + oldTracking +
                                 " from the in-doubt q msg list of " + receiverContext);
        } else { // it is not a retry after recovery case
            /*
             * is it in pending qmsgs list of the source pmq?
             */
            mgram = receiverContext.getPendingQMessage(oldTracking);

            /* 
             * if the msg is not in the pending qmsgs list, we can dig in the
             * indoubtmsgs list for a xonce case as the msg may have been dropped
             */
            if (mgram == null) {
                IXOnceHandle xoh = receiverContext.getXOnceHandle();
                if (xoh != null)   // xonce case
                    mgram = xoh.removeInDoubtQMsg(oldTracking);         
            }
        }

        // if the mgram is still null show an exception
        if (mgram == null)
            throw new EAssertFailure(this + ": Acknowledged message not found.");

        // ready to hand over the ownership of the mgram to the newQ
        boolean success = false;
        // Reservation comes before acknowledgement, so when the new queue is blocked the method
        // returns and the original stays unacknowledged.
        success = checkUnblockedAndReserveSync( mgram,
                                                forwarder,
                                                forwarder != null ? forwarder.getFlowController() : null,
                                                newQ,
                                                newQ == m_routingQ,
                                                ackAndMoveMgram );
        if (!success)
            return;

        /*
         * acknowledge the original queue message depending on whether the
         * original and the moved message are persistent
         */
        IMgram ack = MgramFactory.getMgramFactory().buildAck(0L, (short) 0, false, 0L, false, 0, 0);
        // The ack built here needs no reply.
        ack.getBrokerHandle().setAckNoReply(true);

        // Both persistent: the pending ack is removed and moveMsg below moves the stored copy.
        // Both non-persistent, or persistent from non-persistent: the original is acknowledged
        // normally. Non-persistent from persistent: the ack is marked guaranteed with tracking 1
        // before acknowledging.
        if (ackAndMoveMgram.isJMSPersistent() && origPersistent) {
            receiverContext.removeQMsgPendingAck(oldTracking);
        }
        else if (!ackAndMoveMgram.isJMSPersistent() && !origPersistent) {
            mgram = receiverContext.acknowledgeQueue(oldTracking, false, ack);
        }
        else if (!ackAndMoveMgram.isJMSPersistent() && origPersistent) {
            ack.setGuarenteed(1L);
            mgram = receiverContext.acknowledgeQueue(oldTracking, false, ack);
        }
        else if (ackAndMoveMgram.isJMSPersistent() && !origPersistent) {
            mgram = receiverContext.acknowledgeQueue(oldTracking, false, ack);
        }

        if (DEBUG) debug("ackAndMove: Message id is " + getMessageID(mgram));

        mgram.getBrokerHandle().acknowledgeAndForward(m_mp, ackAndMoveMgram);
        if (ackAndMoveMgram.isJMSPersistent() && origPersistent) {
            m_qMsgStateMgr.moveMsg(mgram, true, newQueueName, true, isTempQueue);
        }
        mgram.getBrokerHandle().setFromDB(false);
        // A persistent copy of a non-persistent original is put as a new message (deliverOnly
        // false) so it gets logged. Every other case acks the forwarder now and puts the message
        // with deliverOnly true.
        if (ackAndMoveMgram.isJMSPersistent() && !origPersistent) {
            mgram.getBrokerHandle().acknowledgeAndForward(ackAndMoveMgram);
            handlePutMgram(mgram, forwarder, newQ, false, forRemoteDestination, false); // reserve already done
        }
        else {
            forwarder.sendThrough(MgramFactory.getMgramFactory().buildAck(ackAndMoveMgram.getGuarenteedTrackingNum(), (short) 0, 
                                                                          forwarder.getChannel()));

            handlePutMgram(mgram, forwarder, newQ, false, forRemoteDestination,true); // reserve already done 
        }
    }

    /**
     * Handles an undelivered message without extra dead-message-queue properties.
     */
    @Override
    public void processUndelivered(
            IMgram mgram, 
            int reason, 
            boolean delete
    ) throws InterruptedException {
        processUndelivered(mgram, reason, delete, null);
    }

    /**
     * Called in case a message cannot be delivered. Preserves, deletes
     * and notifies as requested by the message properties.
     */
    public void processUndelivered(
            IMgram mgram, 
            int reason, 
            boolean delete, 
            Hashtable dmqprops
    ) throws InterruptedException {
        // Reads the preserve and notify flags from the message's own properties. Discardable
        // messages get neither. Pub/sub messages get neither for reason -1, or for reason 1 when
        // addressed to another node, and system subjects are never preserved. Preserved messages
        // go through PreserveUndeliveredResolver. Otherwise a guaranteed message that should be
        // deleted is acked through its tracker when persistent, or deleted from the store when
        // not. The GS manager interceptor runs in every case.
        boolean preserve = getBooleanProperty( mgram, "JMS_SonicMQ_preserveUndelivered" );
        boolean notify   = getBooleanProperty( mgram, "JMS_SonicMQ_notifyUndelivered" );

        // don't even bother preserving msgs that are discardable
        if (mgram.isDiscardable()) {
            preserve = false;
            notify   = false;
        } 

        // selectively handle sys msgs
        // do not attempt to preserve system messages
        if (mgram.isPubSub() ) {

            if (reason == 1 &&
                mgram.forRemoteNode(Config.ROUTING_NODE_NAME)) {
                preserve = false;
                notify   = false;        
            } else if (reason == -1) {
            preserve = false;
            notify   = false;        
            }
               else if (SessionConfig.isSystemSubject(mgram.getSubject()))
                preserve = false;

        } // close if isPubSub()
        if (DEBUG) debug("processUndelivered: " + getMessageID(mgram) + " " + formatReason( reason ) +
            " Notify = " + notify + " Preserve = "   + preserve );

        DestinationInfo undelDestInfo = null;
        if (checkDebugFlags(64)) {
            if (mgram.isPubSub())
                debug( "***AQP: calling preserveUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() +
                                  " m.isQueueMessage= " + mgram.isQueueMessage() );
        }
        if (preserve)
            undelDestInfo = preserveUndelivered( mgram,
                                                 reason,
                                                 delete,
                                                 dmqprops );
        // not preserved, just delete if necessary
        else
        if (delete && mgram.isGuarenteed())
        {
            if (mgram.isJMSPersistent()) {
                boolean pubsub = false;
                if (checkDebugFlags(64)) {
                    if (mgram.isPubSub()) {
                        debug( "***AQP: processUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() +
                                          " looking for QueueTracker; m.isQueueMessage= " + mgram.isQueueMessage() );
                        pubsub = true;
            }
        }
                AgentQueueMsgTracker msgTracker = AgentQueueMsgTracker.getTracker(mgram.getGuarenteedTrackingNum());
                if (msgTracker != null) {
                    msgTracker.acknowledged(null, false);
                    if (checkDebugFlags(64) && pubsub) {
                        debug( "***AQP: processUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() + " found QueueTracker" );          
                    } 
                } else {
                    if (checkDebugFlags(64) && pubsub) {
                        try {
                            AgentGuarMsgTracker.getTracker(mgram.getGuarenteedTrackingNum());
                            debug( "***AQP: processUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() + " got GuarTracker" );          
                        } catch (ETrackingNumNotFound e) {} //no output
                    } 
                }    
            } else   // non persistent guar msg, single key
                m_agentReg.getQueueMsgSaver().deleteMsg(
                                                        mgram.getBrokerHandle().getLocalQueueName(), 
                                      mgram.getGuarenteedTrackingNum(), 
                                      false);
        } 

        if (notify)
        {
            // The reported destination carries any routing node. For example, "$Q.orders" routed
            // to "nodeB" becomes "$Q.nodeB::orders", and a topic "prices" becomes "nodeB::prices".
            String destination = mgram.getSubject().getSubjectString();
            String routing = mgram.getRoutingHandle().getRouting();
            if (routing != null) {
                String qprefix = "$Q.";
                if (destination.startsWith(qprefix)) {
                    destination = qprefix + routing + "::" + destination.substring(qprefix.length());
                } else {
                    destination = routing + "::" + destination;
                }
            }

            boolean preservedInQueue = false;
            String undelDestName = " ";
            if (preserve) {
                // A null destination from the resolver means the message went to the local dead
                // message queue, and the notification names that queue.
                if (undelDestInfo != null) {
                    preservedInQueue = undelDestInfo.isQueue();
                    if (undelDestInfo.getRouting() != null) {
                        undelDestName = undelDestInfo.getRouting() + "::" + undelDestInfo.getSubject();
                    } else {
                        undelDestName = undelDestInfo.getSubject();
                    }
                } else {
                    preservedInQueue = true;
                    undelDestName = "SonicMQ.deadMessage";
            }
            }

            BrokerManagementNotificationsHelper.sendMessageUndeliveredNotification(Config.BROKER_NAME, getMessageID(mgram),
                                                                                   destination, reason, preserve, preservedInQueue, undelDestName);
        }
        m_agentReg.getGSManager().processUndeliveredInterceptor(mgram, reason);
    }

  private DestinationInfo preserveUndelivered(
      IMgram          mgram,
      int             reason,
      boolean         delete,
      Map<String, Object> dmqprops)
      throws InterruptedException
  {
    // The resolver clones the message and stamps the reason properties in its constructor before
    // routing the copy.
    return new PreserveUndeliveredResolver(
        reason, dmqprops, mgram).preserveUndelivered(delete);
  }


  private boolean checkPreviouslyUndelivered(
      DestinationInfo undelDestInfo
    , IMgram          mgram
    , Hashtable       props
    , ISidebandData   sd)
  {
    // Returns true when the message is being sent back to the destination it was previously marked
    // undelivered for. Routing is compared with null, empty, and, for GSA pub/sub, treated as this
    // node. The full subject must also match. In that case the original expiration, timestamp,
    // destination and type are restored from the properties when present. If the expiration or
    // timestamp property is missing, unboxing throws NullPointerException, the message is left
    // unchanged, and true is still returned.
    long          origExpiration;
    long          origTimestamp;
    String        origDest;

    String  routing     = mgram.getRoutingHandle().getRouting();
    String  undelRouting = undelDestInfo.getRouting();

    if (mgram.isPubSub() && (routing != null)) {
      if (mgram.getRoutingHandle().isGSAPublication())
        routing = null; 
    }

    if ((routing==null) || (routing.length()==0))
      routing = Config.ROUTING_NODE_NAME;

    if ((undelRouting==null) || (undelRouting.length()==0))
      undelRouting = Config.ROUTING_NODE_NAME;

    if (routing.equals(undelRouting) &&
        mgram.getSubject().getSubjectString().equals(undelDestInfo.getFullSubject()))
    {
      boolean origValuesFound = true;

      origExpiration = 0;
      origTimestamp  = 0;
      origDest       = null;

      try
      {
        origExpiration = ((Long)props.get("JMS_SonicMQ_undeliveredOriginalJMSExpiration")).longValue();
        origTimestamp  = ((Long)props.get("JMS_SonicMQ_undeliveredOriginalJMSTimestamp")).longValue();

        try
        {
          origDest = (String)props.get("JMS_SonicMQ_undeliveredOriginalJMSDestination");
        }
        catch (ClassCastException cce)
        {
        }

      }
      // a missing original expiration or timestamp leaves the message as it is
      catch (NullPointerException npe)
      {
        origValuesFound = false;
      }

      if (origValuesFound)
      {
        mgram.setTTE(origExpiration);
        sd.setTimestamp(origTimestamp);

        // The original destination is parsed with this node as the default routing.
        DestinationInfo origDestInfo = new DestinationInfo(origDest,Config.ROUTING_NODE_NAME);

        mgram.getRoutingHandle().setRouting(origDestInfo.getRouting());
        mgram.setSubject(new Subject(origDestInfo.getFullSubject()), 5);
        // Queue destinations get type 12 and topics type 2, the same choice setupNewMgram makes.
        if (origDestInfo.isQueue())
          mgram.setType((byte) 12);
        else
          mgram.setType((byte) 2);

        mgram.getBrokerHandle().setLocalQueueName(null); 
      }

      return true;
    }

    return false;
  } 


  public boolean getBooleanProperty(IMgram m, String p)
  {
    // A Boolean property is used as it is; a String is parsed with Boolean.valueOf, so "TRUE"
    // gives true and "yes" gives false. Missing properties and other types, such as Integer 1,
    // give false.
    Hashtable h = m.getSidebandData().getProperties();

    if (h.containsKey(p))
    {
      Object v = h.get(p);

      if (v instanceof Boolean)
      {
        return ((Boolean)v).booleanValue();
      }
      else if (v instanceof String)
      {
        return Boolean.valueOf(v.toString()).booleanValue();
      }
    }

    return false;
  }


  String getMessageID(IMgram m)
  {
    // Builds "ID:" plus hex broker id, hex connection/local id and upper-case hex timestamp,
    // separated by ":". For example, broker 255, id 16 and timestamp 171 give "ID:ff:10:AB"; only
    // the timestamp is upper-cased.
    String          sep = ":";
    ISidebandData   sd = m.getSidebandData();
    StringBuffer    id = new StringBuffer();

    id.append("ID:");
    id.append(Long.toHexString(sd.getBrokerID()));
    id.append(sep);
    id.append(Long.toHexString(sd.getConnectionAndLocalID()));
    id.append(sep);
    id.append(Long.toHexString(sd.getTimestamp()).toUpperCase());

    return id.toString();
  }


  String formatReason(int reason)
  {
    return "Reason = "  + reason;
  }


  void writeExceptionDetails(Envelope envelope,
                             Message  reply,
                             Exception e,
                             int errcode) throws IOException
  {
    // Writes error details in the form the requesting client's session version expects. When the
    // client cannot be found, version 32 is assumed. Version 22 receives an Exception object; all
    // others receive the text followed by the code.
    byte clientSessionVer = 32;

    // fall back to the default session version when the client cannot be found
    try
    {
      long clientID = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
      clientSessionVer = m_agentReg.getClient(clientID).getClientSessionVer();
    }
    catch (Exception ignore)
    { }

    String classname = e.getClass().getName();
    String errmsg    = e.getMessage();

    // Code -42 sends the bare message. Other codes prefix the class name, so IOException("disk")
    // becomes "java.io.IOException: disk", and a null message leaves only the class name.
    if (errcode != -42) 
      errmsg = (classname + (errmsg == null ? "" : ": " + errmsg));

    if (clientSessionVer == 22)
    {
      reply.writeObject(new Exception (errmsg));
    }
    else
    {
      reply.writeUTF(errmsg);
      reply.writeInt(errcode);
    }
  }
  public ITempQueueDeleteListener getTempQueueDeleteListener()
  {
    return m_tempQDeleteListener;
  }
  public void setTempQueueDeleteListener(ITempQueueDeleteListener listener)
  {
    m_tempQDeleteListener = listener;
  }

  private final void sendSuccessReply(Envelope env, Session session)
  {
    // Internal callers pass a null envelope, and then no reply is sent.
    if (null == env)
      return;
    try
    {
      Message reply = new Message ();
      reply.writeBoolean(true);
      // Without a session the admin session carries the reply.
      if (null != session)
      {
        session.reply(reply, env);
      }
      else 
      {
        AgentAdminSession adminSession = AgentRegistrar.getAgentRegistrar().getAdminSession();
        if (null != adminSession)
          adminSession.reply(reply, env, false);
      }
    }
    catch (IOException ioe)
    {
      if (DEBUG)
        logException(ERROR_MESSAGES[2], new Object[] {"success"}, ioe);
    }
  }
  /**
   * Replies false followed by the exception details; an IO failure while replying is only traced.
   */
  private final void sendErrorReply(Session session, Envelope env,
                                    Exception e, int errorCode)
  {
    try
    {
      Message reply = new Message();
      reply.writeBoolean(false);
      writeExceptionDetails(env, reply, e, errorCode);
      session.reply(reply, env);
    }
    catch (IOException ioe)
    {
      if (DEBUG)
        logException(ERROR_MESSAGES[2], new Object[] {"error"}, ioe);
    }
  }
  /**
   * Handles queue create-or-update requests. The request holds a queue name, an attribute count
   * and that many name/value pairs. An existing queue has the attributes applied in place; an
   * unknown one is created, connected and started. The reply is true, or false with the exception
   * when the request could not be read.
   */
  private class AdminCreateQueueHandler extends DebugObject implements IMessageHandler
  {
    /**
     * Also used by connectQueue and disconnectQueue to turn save thresholds in KB into bytes.
     */
    private static final int KILOBYTE = 1024;

    AdminCreateQueueHandler(){ super("AgentQueueProcessor.AdminCreateQueueHandler"); }

    @Override
    public void handleMessage(Session session, Envelope env)
    {
      // Only requests are handled; other envelopes get no reply.
      if (!env.isRequest())
        return ; 

      Message msg = env.getMessage();
      Message reply = new Message ();

      try
      {
        try
        {
          handleMessageInternal(msg);
        }
        catch (IOException e)
        {
          if (DEBUG)
            logException(ERROR_MESSAGES[3], null, e);

          try
          {
            reply.writeBoolean(false);
            reply.writeObject(e);

            session.reply(reply, env);
            return;
          }
          catch (IOException ioe)
          {
            if (DEBUG)
              logException(ERROR_MESSAGES[2], new Object[] {"error"}, ioe);
          }
        }

        reply.writeBoolean(true);
        session.reply(reply, env);
      }
      catch (EGeneralException e)
      {
        if (DEBUG)
          logException(ERROR_MESSAGES[5], new Object[] {this.getClass().getName()}, e);
      }

    } 

    private void handleMessageInternal(Message msg) throws IOException
    {
      String  queueName = msg.readUTF();
      int     numAttrs = msg.readInt();

      if (DEBUG)
        debug("Set Queue NAME: " + queueName +
                ", ADDR:" + "$Q." + queueName);

      IAgentQueue iaq;
      synchronized (m_queues_lock)
      {
        iaq = m_queues.get(queueName);
      }

      if (iaq == null) 
      {
        handleMessageWhenQueueNotFound(msg, queueName, numAttrs);
      }
      else
      {
        handleMessage(msg, iaq, queueName, numAttrs);
      }
    } 

    /**
     * Applies the received attributes to an existing queue in request order. The save threshold is
     * applied once after the loop, and only for queues that are not temporary.
     */
    private void handleMessage(Message msg, IAgentQueue iaq, String queueName, int numAttrs)
        throws IOException
    {
      int     ival;
      boolean saveSet  = false;
      int     saveValue = 0;

      for (int i = 0; i < numAttrs; i++)
      {
        String name = msg.readUTF();

        switch(name)
        {
          case "clustered":
            setClusteredQueueMode(msg, iaq, queueName);
            break;
          case "global":
            setGlobalQueueMode(msg, iaq, queueName);
            break;
          case "readExclusive":
            setReadExclusiveMode(msg, iaq);
            break;
          case "readOnly":
            setReadOnlyMode(msg, iaq);
            break;
          case "writeExclusive":
            setWriteExclusiveMode(msg, iaq);
            break;
          case "writeOnly":
            setWriteOnlyMode(msg, iaq);
            break;
          case "retrieveThreshold":
            setRetrieveThresholdMode(msg);
            break;
          case "saveThreshold":
            ival = msg.readInt();
            if (DEBUG)
              debug("Setting save threshold = " + ival);

            // queues of type 1 are not savable
            if (iaq.getQueueType() != 1) 
            {
              saveSet = true;
              saveValue = ival;
            }

            break;
          case "maxQueueSize":
            setMaxQueueSizeMode(msg, iaq);
            break;
        }
      } 

      if (saveSet) 
      {
        ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveValue);
        if (DEBUG)
          debug("Checking save threshold = " +
            (((ISavableAgentQueue) iaq).getSaveThresholdInKiloBytes()));
      }

      if (DEBUG)
        debug("updated attributes in Queue Registry");
    }

    private void setMaxQueueSizeMode(Message msg, IAgentQueue iaq) throws IOException
    {
      int ival;

      ival = msg.readInt();
      if (DEBUG)
        debug("Setting max queue size = " + ival);
      iaq.setMaxQueueSizeInKiloBytes(ival);
      if (DEBUG)
        debug("Checking max queue size = " + iaq.getMaxQueueSizeInKiloBytes());
    }

    /**
     * The value is read only to keep the request stream in step; the threshold itself is not
     * stored.
     */
    private void setRetrieveThresholdMode(Message msg) throws IOException
    {
      int ival;
      ival = msg.readInt();
      if (DEBUG)
        debug("Setting retrieve threshold = " + ival);
    }

    private void setWriteOnlyMode(Message msg, IAgentQueue iaq) throws IOException
    {
      boolean bval;

      bval = msg.readBoolean();
      if (DEBUG)
        debug("Setting WRITE_ONLY = " + bval);
      iaq.setWriteOnlyMode(bval);
    }

    private void setWriteExclusiveMode(Message msg, IAgentQueue iaq) throws IOException
    {
      boolean bval;

      bval = msg.readBoolean();
      if (DEBUG)
        debug("Setting WRITE_EXCLUSIVE = " + bval);
      iaq.setWriteExclusiveMode(bval);
    }

    private void setReadOnlyMode(Message msg, IAgentQueue iaq) throws IOException
    {
      boolean bval;

      bval = msg.readBoolean();
      if (DEBUG)
        debug("Setting READ_ONLY = " + bval);
      iaq.setReadOnlyMode(bval);
    }

    private void setReadExclusiveMode(Message msg, IAgentQueue iaq) throws IOException
    {
      boolean bval;

      bval = msg.readBoolean();
      if (DEBUG)
        debug("Setting READ_EXCLUSIVE = " + bval);
      iaq.setReadExclusiveMode(bval);
    }

    /**
     * Clustering can change only for queues other than the three system queues.
     */
    private void setClusteredQueueMode(Message msg, IAgentQueue iaq, String queueName) throws IOException
    {
      boolean clusteredval;
      clusteredval = msg.readBoolean();
      debug("Setting CLUSTERED_QUEUE = " + clusteredval);
      if (isDeadDelayedOrRoutingQueue(queueName))
      {
        final boolean wasClustered = iaq.isClustered();
        if (wasClustered != clusteredval)
        {
          iaq.setClustered(clusteredval);
        }
      }
    }

    /**
     * For queues other than the system queues, a change of the global flag is applied and
     * announced to, or withdrawn from, the route forwarder.
     */
    private void setGlobalQueueMode(Message msg, IAgentQueue iaq, String queueName) throws IOException
    {
      boolean gval;

      gval = msg.readBoolean();
      if (DEBUG)
        debug("Setting GLOBAL_QUEUE = " + gval);

      if (isDeadDelayedOrRoutingQueue(queueName))
      {
        final boolean wasGlobal = iaq.isGlobal();

        if (wasGlobal != gval)
        {
          iaq.setGlobal(gval);

          if (gval)
            advertiseGlobal(queueName);
          else
            unadvertiseGlobal(queueName);
        } 
      } 
    }

    /**
     * Returns true for every name except the three system queues.
     */
    private boolean isDeadDelayedOrRoutingQueue(String queueName)
    {
      return (!"SonicMQ.deadMessage".equals(queueName) &&
          !"SonicMQ.routingQueue".equals(queueName) &&
          !"SonicMQ.delayedDeliveryQueue".equals(queueName));
    }

    /**
     * Creates a queue from the request's attributes, starting from the defaults: 1536 KB save
     * threshold, the configured administrative maximum size and every flag false. The queue is
     * then connected, started and announced when global.
     */
    private void handleMessageWhenQueueNotFound(Message msg, String queueName, int numAttrs)
        throws IOException
    {
      IAgentQueue iaq;

      boolean readOnly          = false;
      boolean readExclusive     = false;
      boolean writeOnly         = false;
      boolean writeExclusive    = false;
      int  saveThreshold        = 1536;
      int     maxQSize          = Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE;
      boolean global            = false;
      boolean clustered         = false;

      logQueueNotExist();

      for (int i = 0; i < numAttrs; i++)
      {
        String name = msg.readUTF();
        switch(name)
        {
          case "global":
            global = msg.readBoolean();
            break;
          case "readExclusive":
            readExclusive = msg.readBoolean();
            break;
          case "readOnly":
            readOnly      = msg.readBoolean();
            break;
          case "writeExclusive":
            writeExclusive  = msg.readBoolean();
            break;
          case "writeOnly":
            writeOnly       = msg.readBoolean();
            break;
          case "retrieveThreshold":
            // read and ignored
            msg.readInt();    
            break;
          case "saveThreshold":
            saveThreshold = msg.readInt();
            break;
          case "maxQueueSize":
            maxQSize = msg.readInt();
            break;
          case "clustered":
            clustered = msg.readBoolean();
            break;
        }
      } 

      iaq = createQueue(queueName, saveThreshold, maxQSize, global, clustered);

      iaq.setReadExclusiveMode(readExclusive);
      iaq.setReadOnlyMode(readOnly);
      iaq.setWriteExclusiveMode(writeExclusive);
      iaq.setWriteOnlyMode(writeOnly);

      startQueue(queueName, global, iaq);
    } 

    /**
     * Connects the queue before starting it, then announces it when global.
     */
    private void startQueue(String queueName, boolean global, IAgentQueue iaq)
    {
      connectQueue(iaq);

      iaq.start();

      if (global)
        advertiseGlobal(queueName);
      if (DEBUG)
        debug("Queue started.");
    }

    private void logQueueNotExist()
    {
      if (DEBUG)
        debug("Queue does not exist, creating...");
    }

    /**
     * Chooses the queue type by name. The routing and delayed-delivery queues are always
     * non-global, the dead message queue keeps the requested global flag with flow control off,
     * and any other name becomes a type-0 queue with the requested global and clustered flags.
     */
    private IAgentQueue createQueue(String queueName, int saveThreshold, int maxQSize, boolean global, boolean clustered)
    {
      IAgentQueue iaq;

      switch(queueName)
      {
        case "SonicMQ.routingQueue":
          iaq = m_qfactory.createAgentQueue(4, "SonicMQ.routingQueue", maxQSize);
          ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveThreshold);
          iaq.setGlobal(false); 
          break;
        case "SonicMQ.delayedDeliveryQueue":
          iaq = m_qfactory.createAgentQueue(6, "SonicMQ.delayedDeliveryQueue", maxQSize);
          ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveThreshold);
          iaq.setGlobal(false); 
          break;
        case "SonicMQ.deadMessage":
          iaq = m_qfactory.createAgentQueue(3, "SonicMQ.deadMessage", maxQSize);
          ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveThreshold);
          iaq.setGlobal(global); 
          iaq.setFlowControl(false);    
          break;
        default:
          iaq = m_qfactory.createAgentQueue(0, queueName, maxQSize);
          ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveThreshold);
          iaq.setGlobal(global);
          iaq.setClustered(clustered);
          break;
      }
      return iaq;
    }

  }   

  /**
   * Handles queue delete requests. System queue names return without a reply. An unknown name gets
   * false with an EGeneralException. Otherwise the queue is disconnected, closed, cleared, removed
   * from flow control and withdrawn from routing when global, and the reply is true, or false with
   * the InterruptedException if clearing is interrupted.
   */
  private class AdminDeleteHandler extends DebugObject implements IMessageHandler
  {
    AdminDeleteHandler(){ super("AgentQueueProcessor.AdminDeleteHandler"); }

    @Override
    public void handleMessage(Session session, Envelope env)
    {
      if (DEBUG)
        debug("AgentQueueProcessor.AdminDeleteHandler starting");

      if (!env.isRequest())
        return ; 

      Message msg = env.getMessage();
      Message reply = new Message ();

      try 
      {
        IAgentQueue iaq = null;
        String      queueName = null;

        try
        {
          queueName = msg.readUTF();

          // system queues are never deleted
          if (queueName.equals("SonicMQ.routingQueue"))
            return;    

          if (queueName.equals("SonicMQ.deadMessage"))
            return;    

          if (queueName.equals("SonicMQ.delayedDeliveryQueue"))
            return;    

          if (DEBUG)
            debug("Delete Queue NAME: " + queueName +
                    ", ADDR:" + "$Q." + queueName);

          synchronized (m_queues_lock)
          {
            iaq = m_queues.get(queueName);
          }

          if (iaq == null)
          {
            reply.writeBoolean(false);
            EGeneralException re = new EGeneralException(0, "");
            reply.writeObject(re);
            session.reply(reply, env);
            return;
          }
        }
        catch (IOException e)
        {
          if (DEBUG)
            logException(ERROR_MESSAGES[3], null, e);

          try
          {
            reply.writeBoolean(false);
            reply.writeObject(e);

            session.reply(reply, env);
            return;
          }
          catch (IOException ioe)
          {
            if (DEBUG)
              logException(ERROR_MESSAGES[2], new Object[] {"error"}, ioe);

            return;
          }

        } 

        try
        {
          disconnectQueue(queueName);

          iaq.close();

          iaq.clear();

          m_agentReg.getFlowControlManager().onQueueDelete(iaq.getQueueAddress());

          if (iaq.isGlobal())
          {
            RouterManager rm = m_agentReg.getRouterManager();
            if (rm != null)
            {
              RouteForwarder rf = rm.getRouteForwarder();
              rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, queueName);
            }
          }

        } 
        catch (InterruptedException ex)
        {
          try
          {
            reply.writeBoolean(false);
            reply.writeObject(ex);

            session.reply(reply, env);
            return;
          }
          catch (IOException ioe)
          {
            if (DEBUG)
              logException(ERROR_MESSAGES[2], new Object[] {"error"}, ioe);
          }

        } 

        reply.writeBoolean(true);
        session.reply(reply, env);
      } 
      catch (ESecurityPolicyViolation e)
      {
        if (DEBUG)
          logException(ERROR_MESSAGES[5], new Object[] {this.getClass().getName()}, e);
      }
      catch (EGeneralException e)
      {
        if (DEBUG)
          logException(ERROR_MESSAGES[5], new Object[] {this.getClass().getName()}, e);
      }

    } 

  }
    
    /**
     * Handler class for processing QueueBrowser close requests
     */
    private class CloseBrowserHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        CloseBrowserHandler()
        {
            // Handles browser close requests. The client id comes from the admin subject, and an
            // invalid subject ends the request without a reply. The named queue must exist; its
            // browser for the client is closed and unregistered. The reply is true, or false with
            // an error text.
            super("AgentQueueProcessor.CloseBrowserHandler");
        }
        /**
         * Closes the client's browser on the named queue and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("received closeBrowser message");
            
            boolean success = false;
            String errmsg = null;
            long clientId = 0;
            
            try
            {
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            } catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject: " + env.getSubject();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                return;
            }
            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                String queueName = msg.readUTF();
                
                if (DEBUG)
                    debug("Name: " + queueName);
                
                if ((queueName == null) || (("").equals(queueName)))
                {
                    errmsg = "Null or empty queue name";
                }
                else
                {
                    IAgentQueue iaq = null;
                    synchronized (m_queues_lock)
                    {
                        iaq = (IAgentQueue)m_queues.get(queueName);
                    }
                    
                    if (iaq != null)
                    {
                        iaq.closeBrowser(clientId);
                        unregisterQueueBrowser(clientId);
                        success = true;
                        if (DEBUG)
                            debug("closed browser");
                    }
                    else
                        errmsg = "Queue not found" + queueName;
                }
            } catch (IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            }
            
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                } else
                {
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            }
        }
    }  

    /**
     * Handler class for processing QueueReceiver close requests
     */
    private class CloseReceiverHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        CloseReceiverHandler()
        {
            // Handles receiver close requests. An invalid admin subject is logged as a warning,
            // and processing continues with client id 0.
            super("AgentQueueProcessor.CloseReceiverHandler");
        }
        /**
         * Closes the client's receiver on the named queue and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("received CloseReceiver message");
            
            boolean success = false;
            String errmsg = null;
            long clientId = 0;
            
            try
            {
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            } catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject for closeReceiver request: " + env.getSubject();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                BrokerComponent.getComponentContext().logMessage(errmsg, Config.WARNING);
            }
            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                String queueName = msg.readUTF();
                
                if (DEBUG)
                    debug("Name: " + queueName);
                
                if ((queueName == null) || (("").equals(queueName)))
                {
                    errmsg = "Null or empty queue name";
                }
                else
                {
                    IAgentQueue iaq = null;
                    synchronized (m_queues_lock)
                    {
                        iaq = (IAgentQueue)m_queues.get(queueName);
                    }
                    
                    if (iaq != null)
                    {
                        // Closes the receiver on the client's registered queue; the named queue is
                        // only checked to exist.
                        closeReceiver(clientId);
                        success = true;
                        if (DEBUG)
                            debug("Closed Receiver");
                    }
                    else
                        errmsg = "Queue not found" + queueName;
                }
            } catch (IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            }
            
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                } else
                {
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[4], null, e);
            }
        }
    }    

    /**
     * Handler class for processing QueueSender open requests
     */
    private class OpenSenderHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        OpenSenderHandler()
        {
            // Handles sender open requests. The request holds a queue name, a remote flag and,
            // when remote, a node. Local senders only need the queue to exist; remote senders
            // always succeed. Failure replies carry false, the text and a code: 3005 for a missing
            // queue, otherwise 0.
            super("AgentQueueProcessor.OpenSenderHandler");
        }
        /**
         * Checks that a sender may be opened on the named queue and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("received message");
            
            boolean success = false;
            String errmsg = null;
            int errcode = 0;
            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                String queueName = msg.readUTF();
                
                String node = null;
                boolean isRemote = msg.readBoolean();
                if (isRemote){
                    node = msg.readUTF();
                }
                
                if (DEBUG)
                    debug("Name: " + queueName + " Routing Node: " + node);
                
                if ((queueName == null) || 
                    (("").equals(queueName)) ||
                    (queueName.startsWith("SonicMQ.routingQueue")) ||
                    (queueName.equals("SonicMQ.delayedDeliveryQueue")))
                {
                    errmsg = prAccessor.getString("NULL_Q_NAME");
                }
                else if (node == null) // local sender
                {
                    IAgentQueue iaq = null;
                    synchronized (m_queues_lock)
                    {
                        iaq = (IAgentQueue)m_queues.get(queueName);
                    }
                    
                    if (iaq != null)
                    {
                        success = true;
                        if (DEBUG)
                            debug("Opened sender");
                    }
                    else
                    {
                        errmsg = prAccessor.getString("Q_NOT_FOUND") + queueName;
                        errcode = 3005;
                    }    
                }
                else // remote sender
                {
                    success = true;
                    if (DEBUG)
                        debug("Opened remote sender");
                }
            } catch (IOException e)
            {
                errmsg = prAccessor.getString("EXCEPTION_READING_REQUEST") + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            }
            
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                } else
                {
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    reply.writeInt(errcode);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[4], null, e);
            }
        }
    }    
    

    /**
     * Handler class for processing QueueReceiver requests
     */
    private class OpenReceiverHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        OpenReceiverHandler()
        {
            // Handles receiver open requests through createQueueReceiver. Failure codes are 1 for
            // selector parse errors, 2 for unauthorized clients, 3 for an exclusive queue already
            // open, and 3005 when the error text contains the "queue not found" message.
            super("AgentQueueProcessor.OpenReceiverHandler");
        }
        /**
         * Creates a receiver on the named queue for the client and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("received message");
            
            boolean success = false;
            String errmsg = null;
            String queueName = null;
            int errcode = 0;
            long clientId = 0;
            
            try
            {
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            } catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject: " + env.getSubject();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                return;
            }

            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                queueName = msg.readUTF();
                String selector = msg.readUTF();
                
                if (DEBUG)
                    debug("Name: " + queueName + ", Selector: " + selector);
                
                errmsg = createQueueReceiver(clientId, queueName, selector);
                if (errmsg == null)
                    success = true;
            } catch (EExclusiveQueueOpen eqo)
            {
                errmsg = eqo.getMessage();
                errcode = 3;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, eqo);
            } catch (EUnauthorizedClient ucex)
            {
                errmsg = progress.message.client.prAccessor.getString("NOT_AUTH_RECV") + queueName;
                errcode = 2;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, ucex);
            } catch (IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            } catch (ParseException pe)
            {
                errmsg = pe.getMessage();
                errcode = 1;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, pe);
            } catch (TokenMgrError tme)
            {
                errmsg = tme.getMessage();
                errcode = 1;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, tme);               
            }
            
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                } else
                {
                    if (errmsg.indexOf(prAccessor.getString("Q_NOT_FOUND")) >= 0)
                    {
                        // a missing queue is reported with the destination-not-found code
                        errcode = 3005;
                    }
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    reply.writeInt(errcode);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[4], null, e);
            }
        }
    }    
    
    /**
     * Handler class for processing QueueBrowser requests
     */
    private class OpenBrowserHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        OpenBrowserHandler()
        {
            // Handles browser open requests. An empty selector becomes null. A name made of the
            // routing queue's name, "$" and a pending queue name browses only that pending queue,
            // through a selector built from it. A routing name without "$" finds no queue and gets
            // code 3005.
            super("AgentQueueProcessor.OpenBrowserHandler");
        }
        /**
         * Opens a browser on the named queue for the client and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("processing an open browser request...");
                
            boolean success = false;
            String errmsg = null;
            int errcode = 0;
            long clientId = 0;
            
            try
            {
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            } catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject: " + env.getSubject();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                return;
            }
            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                String queueName = msg.readUTF();
                String selector = msg.readUTF();
                
                if (DEBUG)
                    debug("Queue Name: " + queueName + ", Selector: " + selector);
                
                if ((queueName == null) || (("").equals(queueName)))
                {
                    errmsg = "Null or empty queue name";
                }
                else
                {
                    IAgentQueue iaq = null;
                    String pendingQueueName = null;
                    synchronized (m_queues_lock)
                    {
                        //allow browsing of a pending queue, for a routing queue by appending the queueName to
                        // the routingQueueName. e.g. "SonicMQ.routingQueue$QN":
                        if(queueName.startsWith("SonicMQ.routingQueue"))
                        {
                            int index = queueName.indexOf("$");
                            if(index != -1)
                            {
                                iaq = (IAgentQueue)m_queues.get("SonicMQ.routingQueue");
                                pendingQueueName = queueName.substring(index+1);   
                            }         
                        }
                        else
                        {
                            iaq = (IAgentQueue)m_queues.get(queueName);
                        }
                    }
                    
                    if (iaq != null)
                    {
                        
                        if (("").equals(selector))
                            selector = null;
                            
                        if(pendingQueueName != null)
                        {
                            selector = QueueUtil.createRoutingQueueBrowserSelector(selector, pendingQueueName);
                        }
                        if(iaq.openBrowser(clientId,selector))
                        {
                            registerQueueBrowser(clientId, iaq);
                            success = true;
                        }
                        else
                        {
                            errmsg  = "Unable to create queue browser for " + queueName;
                        }
                    }
                    else
                    {
                        errmsg = prAccessor.getString("Q_NOT_FOUND") + queueName;
                        errcode = 3005;
                    }
                }
            } catch (IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            } catch (ParseException pe)
            {
                errmsg = pe.getMessage();
                errcode = 1;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, pe);
            } catch (TokenMgrError tme)
            {
                errmsg = tme.getMessage();
                errcode = 1;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, tme);               
            }
            
            try
            {
                if (success)
                {
                    if (DEBUG)
                        debug("request succeeded.");
                    reply.writeBoolean(true);
                } else
                {
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    reply.writeInt(errcode);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[4], null, e);
            }
        }
    }


    /**
     * Handler class for processing AdminClearQueue requests
     */
    private class AdminClearQueueHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        AdminClearQueueHandler()
        {
            // Handles queue clear requests. An unknown name gets false with an EGeneralException,
            // an interrupted clear gets false with that exception, and success gets true.
            super("AgenQueueProcessor.AdminClearQueueHandler");
        }
        /**
         * Clears the named queue and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("AdminClearQueueHandler received message");
            
            if (!env.isRequest())
                return;
            
            Message msg = env.getMessage();
            Message reply = new Message();
            try
            {
                // Use agent queue to do the clear
                IAgentQueue iaq = null;
                try
                {
                    String queueName = msg.readUTF();
                    
                    if (DEBUG) 
                        debug("Clear Queue NAME: " + queueName + ", ADDR:" + 
                            "$Q." + queueName);
    
                    synchronized (m_queues_lock)
                    {
                        iaq = m_queues.get(queueName);
                    }
                    if (iaq == null) // otherwise error 
                    {
                        reply.writeBoolean(false);
                        EGeneralException re = new EGeneralException(0, "");
                        reply.writeObject(re);
                        session.reply(reply, env);
                        return;
                    }
                } catch (IOException e)
                {
                    if (DEBUG) 
                        AgentQueueProcessor.this.logException(ERROR_MESSAGES[3], null, e);
            
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(e);
                        session.reply(reply, env);
                    } catch (IOException ioe)
                    {
                        if (DEBUG)
                            AgentQueueProcessor.this.logException(ERROR_MESSAGES[2], new Object[] { "error"}, ioe);
                    }
                    return;
                }
                try
                {
                    iaq.clear();
                } catch (InterruptedException ex)
                {
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(ex);
                        session.reply(reply, env);
                        return;
                    } catch (IOException ioe)
                    {
                        if (DEBUG)
                            AgentQueueProcessor.this.logException(ERROR_MESSAGES[2], new Object[] { "error"}, ioe);
                    }
                }
                reply.writeBoolean(true);
                session.reply(reply, env);
            } catch (ESecurityPolicyViolation e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            } catch (EGeneralException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            }
            
            if (DEBUG)
                debug("AdminClearQueueHandler: processed message");
            
        }
    }

    /**
     * Handler class for processing AdminGetQueues requests
     */
    private class AdminGetQueuesHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        AdminGetQueuesHandler()
        {
            // Replies with the matching queues. The reply holds true, the count, and for each
            // queue its name, six flags (global, clustered, read-exclusive, read-only,
            // write-exclusive, write-only), a 0, the save threshold in KB (0 when not savable),
            // the maximum size in KB and the enqueued count. Matches are collected under the lock
            // and written outside it.
            super("AgentQueueProcessor.AdminGetQueuesHandler");
        }
        /**
         * Replies with the queues whose names start with the requested prefix,
         * together with their attributes and statistics.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (!env.isRequest())
                return;
            
            Message msg = env.getMessage();
            Message reply = new Message();
            try
            {
                String prefix = msg.readUTF();
            
                reply.writeBoolean(true);
            
                boolean useFilter = prefix.length() > 0;            
                Vector<IAgentQueue> matches = new Vector<IAgentQueue>();
                IAgentQueue iaq = null;
                synchronized (m_queues_lock)
                {
                    for (Enumeration<IAgentQueue> test = m_queues.elements(); test.hasMoreElements();)
                    {
                        iaq = test.nextElement();
                        if (!useFilter || iaq.getQueueName().startsWith(prefix))
                            matches.addElement(iaq);
                    }                
                }
                int numQueues = matches.size();
            
                Enumeration<IAgentQueue> enu = matches.elements();
            
                reply.writeInt(numQueues);
                iaq = null;
                while (enu.hasMoreElements())
                {
                    iaq = enu.nextElement();
                    try
                    {
                        reply.writeUTF(iaq.getQueueName());
                        // Add metadata system attributes
                        reply.writeBoolean(iaq.isGlobal());
                        reply.writeBoolean(iaq.isClustered());
                        reply.writeBoolean(iaq.isReadExclusive());
                        reply.writeBoolean(iaq.isReadOnly());
                        reply.writeBoolean(iaq.isWriteExclusive());
                        reply.writeBoolean(iaq.isWriteOnly());
                        
                        reply.writeInt(0); // placeholder
                    
                        // Add statistics
                        if (iaq instanceof ISavableAgentQueue)
                            reply.writeInt(((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes());
                        else
                            reply.writeInt(0); // no save threshold
                        
                        reply.writeInt(iaq.getMaxQueueSizeInKiloBytes());
                        reply.writeInt(iaq.getTotalEnqueued());
                    } catch (IOException ioe)
                    {
                        logErrorMessages(ioe);
                    }
                }
                session.reply(reply, env);
            } catch (ESecurityPolicyViolation e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            } catch (EGeneralException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            } catch (IOException ioe)
            {
                reply.writeBoolean(false);
                logErrorMessages(ioe);
            }
        }
        private void logErrorMessages(IOException ioe)
        {
            if (DEBUG)
                AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, ioe);
        }
    }

    private class AdminCreateTempQueueHandler extends DebugObject
            implements IMessageHandler {

        AdminCreateTempQueueHandler() {
            // Handles temporary queue creation requests. The reply comes from createTempQueue, or
            // directly through the log event when exactly-once recovery is on.
            super("AgentQueueProcessor.AdminCreateTempQueueHandler");
        }

        /**
         *  Handles a request for creating a temporary queue for the requesting client,
         *  unless the client has reached the configured limit of temporary queues.
         */
        @Override
        public void handleMessage(Session session, Envelope env) {

            if (!env.isRequest()) {
                return;
            }

            String errmsg = null;
            long clientID = 0;

            try {
                clientID = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG) {
                    debug("ClientID: " + clientID);
                }
            } catch (EInvalidAdminAddress e) {
                errmsg = "Invalid admin address format: " + env.getSubject();
                if (DEBUG) {
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                }
                return;
            }

            // A positive per-session limit is enforced. For example, with a limit of 5, a client
            // already holding 5 temporary queues is refused with code -42, which sends the bare
            // message.
            if (Config.MAX_TEMPORARY_QUEUES_PER_SESSION > 0) {
                int count = 0;
                synchronized (m_tempQueues) {
                    if (!m_tempQueues.isEmpty()) {
                        Vector<String> vec = (Vector) m_tempQueues.get(clientID);
                        if (vec != null) {
                            count = vec.size();
                        }
                    }
                }

                if (count >= Config.MAX_TEMPORARY_QUEUES_PER_SESSION) {
                    EGeneralException re = new EGeneralException(0,
                                   prAccessor.getString("MAX_TEMP_QUEUES_ERR") +
                                   Config.MAX_TEMPORARY_QUEUES_PER_SESSION);
                    sendErrorReply(session, env, re, -42);
                    return;
                }
            }

            Message msg = env.getMessage();
            try {

                boolean ret = true;

                try {

                    String queueName = msg.readUTF();
                    int numAttrs = msg.readInt();
                    if (DEBUG) { debug("AQP.AdminCreateTempQueueHandler: queueName = " + queueName); }
                    QueueAttributes attributes = new QueueAttributes(queueName);
                    String nm = null;
                    for (int i = 0; i < numAttrs; i++) {
                        nm = msg.readUTF();
                        if (nm.equals("global")) {
                            attributes.setGlobal(msg.readBoolean());
                        } else if (nm.equals("readExclusive")) {
                            attributes.setReadExclusive(msg.readBoolean());
                        } else if (nm.equals("readOnly")) {
                            attributes.setReadOnly(msg.readBoolean());
                        } else if (nm.equals("writeExclusive")) {
                            attributes.setWriteExclusive(msg.readBoolean());
                        } else if (nm.equals("writeOnly")) {
                            attributes.setWriteOnly(msg.readBoolean());
                        } else if (nm.equals("retrieveThreshold")){
                            // Save and retrieve thresholds do not apply to temporary queues; their
                            // values are read and dropped.
                            msg.readInt(); // no-op
                        } else if (nm.equals("saveThreshold")){
                            msg.readInt(); // no-op
                        } else if (nm.equals("maxQueueSize")) {
                            attributes.setMaxQSize(msg.readInt());
                        }
                    }

                    createTempQueue(clientID, attributes, env, session);

                } catch (IOException e) {
                    sendErrorReply(session, env, e, 1);
                    return;
                }

            } catch (InterruptedException e) {
                // restore the interrupted state
                Thread.currentThread().interrupt();
                return;
            }
        }

    }

    private class AdminDelTempQueueHandler extends DebugObject implements IMessageHandler {

        AdminDelTempQueueHandler() {
            // Handles temporary queue deletion requests. A known queue is removed with the
            // envelope, so the reply comes from removeTemporaryQueue or its log event. An unknown
            // name gets error code 0 with the "queue not found" text.
            super("AgentQueueProcessor.AdminDelTempQueueHandler");
        }

        /**
         * Handles a request for deleting a temporary queue of the requesting client.
         * @param session the connection to send the reply over
         * @param env the received request
         */
        @Override
        public void handleMessage(Session session, Envelope env) {
            if (DEBUG) { debug("AgentQueueProcessor.AdminDelTempQueueHandler starting"); }
            if (!env.isRequest()) {
                return;
            }

            String errmsg = null;
            long clientID = 0;

            try {
                clientID = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG) {
                    debug("ClientID: " + clientID);
                }
            } catch (EInvalidAdminAddress e) {
                errmsg = "Invalid admin address format: " + env.getSubject();
                if (DEBUG) {
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                }
                return;
            }

            Message msg = env.getMessage();
            try {
                AgentTemporaryQueue atq = null;
                String queueName = msg.readUTF();
                if (DEBUG) { debug("AQP.AdminDelTempQueueHandler: queueName = " + queueName); }

                synchronized (m_queues_lock) {
                    atq = (AgentTemporaryQueue) m_queues.get(queueName);
                }
                if (DEBUG) { debug("Delete Queue NAME: " + queueName + ", ADDR:" + "$Q." + queueName); }
                if (atq != null) {
                    removeTemporaryQueue(clientID, atq, env);
                    return;
                } else {
                    EGeneralException re = new EGeneralException(0, prAccessor.getString("Q_NOT_FOUND") + queueName);
                    sendErrorReply(session, env, re, 0);
                    return;
                }

            } catch (IOException e) {
                sendErrorReply(session, env, e, 1);
                return;
            }
        }
    }

    public void writeSyncQueueMessageGroups() throws ECannotFlushEvents {

        // Runs only in the ACTIVE_SYNC state. Each queue with message groups writes its group
        // assignments from a snapshot of the table.
        if (BrokerStateManager.getBrokerStateManager().getState() != BrokerStatus.ACTIVE_SYNC) {
            return;
        }

        Map<String, IAgentQueue> queues = getQueues();

        for (IAgentQueue queue : queues.values()) {
            if (queue.getMessageGroupHandle() != null) {
                queue.getMessageGroupHandle().writeSyncGroupAssignments();
            }
        }
    }

    /**
     * Moves a delayed message to its ultimate delivery destination.
     * Returns false if the target queue is blocked.
     */
    boolean moveDelayedMsgToUltimateDestination(IMgram mgram) throws InterruptedException {

        // Sends a message held in the delayed-delivery queue to its real target, which is restored
        // from its properties. A point-to-point message, or a pub/sub message for another node,
        // goes to the resolved queue. A missing queue makes it undelivered with reason 25 and
        // counts as handled. A blocked queue hands it back for another delay and returns false.
        // Local pub/sub is delivered to the listed subscribers.
        HashSet<Long> targetClients = new HashSet<>();
        setUltimateDeliveryDestination(mgram, targetClients);

        String remoteNode = ((mgram.forRemoteNode(Config.ROUTING_NODE_NAME))? mgram.getRouting():null);
        if (mgram.isPTP() || (mgram.isPubSub() && remoteNode != null)) {
            IAgentQueue ultimateQueue = resolveQueue(mgram);
            // The local target queue is gone (deleted or never made): the message is undelivered.
            if (ultimateQueue == null) {
                processUndelivered(mgram, 25, true);
                return true;
            }
            boolean temporary = (ultimateQueue.getQueueType() == 1);
            boolean remoteDestination = (ultimateQueue == m_routingQ);
            boolean deliveryOnly = false;

            if (!checkUnblockedAndReserveSync(mgram, null, null, ultimateQueue, remoteDestination, mgram)) {
                // queue is blocked
                m_agentReg.getMsgProc().doJMSDeliveryDelaySupportInternal(mgram, null);
                return false;
            }

            // The stored copy is moved to the target queue's name before the put, which is made
            // without a second reservation.
            m_qMsgStateMgr.moveMsg(mgram, true, ultimateQueue.getQueueName(), true, temporary);
            handlePutMgram(mgram, null, null, ultimateQueue, false, remoteDestination, deliveryOnly);
        }
        else if (mgram.isPubSub()) {
            AMPScratchPad scratch = new AMPScratchPad();
            scratch.m_ddqOverride = true;
            m_agentReg.getMsgProc().deliverNonBatchedMgram(mgram, scratch, targetClients);
        }

        return true;
    }
    /*
     * This method pulls the ultimate delivery properties from the sideband, applies them to the
     * mgram, and adds the local pub/sub subscribers to targetClients, if applicable
     */

    void setUltimateDeliveryDestination(IMgram mgram, HashSet<Long> targetClients) {
        // disassociate with the DB entry
        mgram.getBrokerHandle().setFromDB(false);
        // Restores the target stored in the properties and removes those properties, so they are
        // not applied twice. The subscriber list is comma-separated client ids; for example
        // "12,,34" adds 12 and 34, and empty entries are skipped.
        mgram.getBrokerHandle().setLocalQueueName(null);

        ISidebandData sd = mgram.getSidebandData();
        Hashtable props = sd.getProperties();
        String ultimateDeliveryAddress = (String) props.get("JMS_SonicMQ_ultimateDeliveryAddress");
        if (ultimateDeliveryAddress != null) {
            props.remove("JMS_SonicMQ_ultimateDeliveryAddress");
            mgram.setSubject(new Subject(ultimateDeliveryAddress, true), 5);
        }
        String ultimateDeliveryRoutingNode = (String) props.get("JMS_SonicMQ_ultimateDeliveryRoutingNode");
        if (ultimateDeliveryRoutingNode != null) {
            props.remove("JMS_SonicMQ_ultimateDeliveryRoutingNode");
            mgram.getRoutingHandle().setRouting(ultimateDeliveryRoutingNode);
        }
        if (mgram.isPubSub()) {
            String ultimateDeliverySubscribersList = (String) props.get("JMS_SonicMQ_ultimateDeliverySubscribers");
            props.remove("JMS_SonicMQ_ultimateDeliverySubscribers");
            String[] ultimateDeliverySubscribers = ((ultimateDeliverySubscribersList != null) ?
                        ultimateDeliverySubscribersList.split(",") : null);
            // add the local pub/sub subscribers to the passed in list
            if (targetClients != null && ultimateDeliverySubscribers != null && ultimateDeliverySubscribers.length > 0) {
                for (String clientId : ultimateDeliverySubscribers) {
                    if (clientId.length() > 0) {
                        targetClients.add(Long.parseLong(clientId));
                    }
                }
            }
        }
        sd.setProperties(props);
    }

    /**
     * Preserves an undelivered message. It does the following:
     * - Resolves the undelivered destination (or the local DMQ) and its queue
     * - Sets the undelivered properties on a copy of the message
     * - Moves the copy to the resolved queue or delivers it to the local subscribers
     */
    private final class PreserveUndeliveredResolver {

        /**
         * MASK keeps the low 48 bits of newly allocated tracking numbers.
         */
        private static final String EMPTY = "";
        private static final String EXCEPTION_ON_CLONE = "Exception on clone";
        private static final long MASK = 0xffffffffffffL;

        private String undelDest;
        private int reasonAddedToDMQ;
        private boolean useLocalDMQ;
        private boolean undelDestIsQueue;
        private boolean undelDestIsRemoteTopic;
        private boolean previouslyUndelivered;
        // Note: a DestinationInfo object is created only for the JMS_SonicMQ_destinationUndelivered
        // property on Undelivered Messages.
        private DestinationInfo undelDestInfo;
        private final Hashtable<String, Object> props;
        private final int origType;
        private final IMgram mgram;
        private final ISidebandData sidebandData;
        private IAgentQueue undelQueue;
        private AMPScratchPad scratch;

        /**
         * Everything below works on a clone, so the caller's message is changed only when cloning
         * fails. The default target is the local dead message queue. The target becomes the
         * message's undelivered destination when the property is a String and the message's flag
         * asks to keep it. When the property is present but the flag is off, reason 26 is recorded
         * for the dead-message-queue fallback.
         */
        private PreserveUndeliveredResolver(int reason, Map<String, Object> dmqprops, IMgram mgramParam) {

            mgram = getMgram(mgramParam);
            sidebandData = mgram.getSidebandData();
            props = sidebandData.getProperties();
            undelDest = getUndeliveredDestination();
            reasonAddedToDMQ = 0;
            useLocalDMQ = true;

            if (undelDest != null) {
                if (mgram.hasUndeliveredDestination()) {
                    // if flag is set to keep original destination
                    // then route the message to that destination
                    useLocalDMQ = false;
                } else {
                    // flag is turned off, route it to local DMQ
                    useLocalDMQ = true;
                    reasonAddedToDMQ = 26;
                }
            }
            undelDestIsQueue = true;
            undelDestIsRemoteTopic = false;
            previouslyUndelivered = false;
            undelDestInfo = null;
            if (!useLocalDMQ) {
                setRoutingInfo(reason);
            }
            setSidebandDataProperties(reason, dmqprops);
            origType = mgram.getType();
        }

        /**
         * Checks the undelivered destination and falls back to the dead message queue for system
         * queue names. A message already undelivered to that same destination falls back with its
         * own reason. A remote node whose configured routing connection has a different route type
         * than the one compared here falls back with reason 25. A node without routing
         * configuration stays as it is.
         */
        private void setRoutingInfo(int reason) {
            undelDestInfo = new DestinationInfo(undelDest, Config.ROUTING_NODE_NAME);
            if (undelDestInfo.isQueue()) {
                resolveBySubject();
            }
            if (!useLocalDMQ) {
                if (checkPreviouslyUndelivered(undelDestInfo, mgram, props, sidebandData)) {
                    previouslyUndelivered = true;
                    useLocalDMQ = true;
                    reasonAddedToDMQ = reason;
                }
            }

            if (!useLocalDMQ) {
                undelDestIsQueue = undelDestInfo.isQueue();
                if (undelDestInfo.getRouting() != null) {
                    undelDestIsRemoteTopic = undelDestInfo.isRemoteTopic();
                    if (!undelDestInfo.getRouting().isEmpty() &&
                            !undelDestInfo.getRouting().equals(Config.ROUTING_NODE_NAME)) {
                        RoutingConfiguration routingConfig = m_agentReg.getRoutingConfig();
                        RoutingConnectionInfo rci =
                                routingConfig.getRoutingConnection(undelDestInfo.getRouting());

                        if (rci != null) {
                            if (rci.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC) {
                                useLocalDMQ = true;
                                reasonAddedToDMQ = 25;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Stamps the reason code, the current time and the extra properties, but only on a message
         * not previously undelivered, so earlier stamps are kept. Extra keys are copied only when
         * they carry the prefix checked below and a non-null value.
         */
        private void setSidebandDataProperties(int reason, Map<String, Object> dmqprops) {
            if (!previouslyUndelivered) {
                props.put("JMS_SonicMQ_undeliveredReasonCode", reason);
                props.put("JMS_SonicMQ_undeliveredTimestamp", new Date().getTime());
                if (dmqprops != null) {
                    for (String key : dmqprops.keySet()) {
                        if (key != null && key.startsWith("JMS_SonicMQ_")) {
                            // Property MUST start with "JMS_SonicMQ_"
                            Object value = dmqprops.get(key);
                            if (value != null)
                                props.put(key, value);
                        }
                    }
                }
                sidebandData.setProperties(props);
            }
        }

        // Routes to the local DMQ when the undelivered destination is a system queue;
        // a local dead message queue is treated as though there were no undelivered destination.
        private void resolveBySubject() {
            // The routing and delayed-delivery queues can never hold undelivered messages, so both
            // fall back with reason 25.
            switch (undelDestInfo.getSubject()) {

                case "SonicMQ.routingQueue":
                    useLocalDMQ = true;
                    reasonAddedToDMQ = 25;
                    break;

                case "SonicMQ.delayedDeliveryQueue":
                    useLocalDMQ = true;
                    reasonAddedToDMQ = 25;
                    break;

                case "SonicMQ.deadMessage":
                    // treat as though no undelivered destination
                    if (undelDestInfo.getRouting() == null
                            || undelDestInfo.getRouting().equals(Config.ROUTING_NODE_NAME)) {
                        useLocalDMQ = true;
                        undelDest = null;
                        undelDestInfo = null;
                    } else {
                        // the dmq is remote, use localQ instead
                        useLocalDMQ = true;
                        reasonAddedToDMQ = 25;
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Returns the undelivered destination property only when it is a String.
         */
        private String getUndeliveredDestination() {
            String result = null;
            if (props.get("JMS_SonicMQ_destinationUndelivered") instanceof String) {
                result = (String) props.get("JMS_SonicMQ_destinationUndelivered");
            }
            return result;
        }

        /**
         * Prepares the copy and target for an undelivered destination. Local topics deliver
         * through a scratch pad; queues and remote topics resolve and reserve a queue. A failed
         * queue reservation switches back to the original message and the dead message queue.
         * Whenever the dead message queue is used, the target is set to it and treated as a queue.
         */
        private IMgram resolveQueues(IMgram existingMgram) {

            IMgram newM = existingMgram;
            if (undelDestInfo != null && !useLocalDMQ) {
                newM = setupNewMgram(newM);

                if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
                    undelQueue = null;
                    scratch = new AMPScratchPad();
                    scratch.m_dmqOverride = true;
                } else {
                    undelQueue = setupUndelQueue(newM);
                }

                if (useLocalDMQ) {
                    newM = mgram;
                } else {
                    processLocalDmqMessage(newM);
                }
            }

            if (undelDestInfo == null || useLocalDMQ) {
                undelDestIsQueue = true;
                undelDestIsRemoteTopic = false;
                undelQueue = m_dmq;
            }
            return newM;
        }

        /**
         * Copies the message to the undelivered destination. Its expiration is dropped, its
         * timestamp set to now, its type set to 12 for queues or 2 for topics, its local queue
         * name cleared and its routing set from the destination.
         */
        private IMgram setupNewMgram(IMgram existingMgram) {

            IMgram newMgram = getMgramCopy(existingMgram, mgram);
            newMgram.setSubject(new Subject(undelDestInfo.getFullSubject()), 5);

            // drop the original expiration
            newMgram.removeTTE();

            // reset timestamp:
            ISidebandData newSd = newMgram.getSidebandData();
            newSd.setTimestamp(System.currentTimeMillis());

            // Set the mgram type to match the kind of the undelivered destination.
            if (undelDestIsQueue) {
                if (checkDebugFlags(64) && origType == 2) {
                    debug("*** origType = NORMAL_TYPE; newType = QUEUE_NORMAL_TYPE");
                }
                newMgram.setType((byte) 12);
            } else {
                newMgram.setType((byte) 2);
            }

            newMgram.getBrokerHandle().setLocalQueueName(null);
            newMgram.getRoutingHandle().setRouting(undelDestInfo.getRouting());
            return newMgram;
        }

        /**
         * Finds the undelivered destination's queue and reserves space there. No queue gives
         * reason 22; a failed reservation gives reason 9 when the message is larger than the
         * queue, for example 5000 bytes against a 4096-byte maximum, and 23 otherwise.
         */
        private IAgentQueue setupUndelQueue(IMgram newM) {

            IAgentQueue queue = resolveQueue(undelDestInfo.getISubject(), undelDestInfo.getRouting(),
                    !undelDestIsQueue);
            if (queue == null) {
                useLocalDMQ = true;
                reasonAddedToDMQ = 22;
            } else if (!checkUnblockedAndReserveSync(newM, null, null,
                    queue, queue == m_routingQ, null)) {
                // redelivery destination is not available
                if (newM.getEnqueuedSize() > queue.getMaxQueueSizeInBytes()) {
                    reasonAddedToDMQ = 9;
                } else {
                    reasonAddedToDMQ = 23;
                }
                useLocalDMQ = true;
            }
            return queue;
        }

        /**
         * For a local topic, subscribers are looked up and the point-to-point ones reserved. If
         * that reservation fails, or topic flow control refuses durable or reliable subscribers,
         * reason 24 applies, the routing queue's reservation is released and the pub dispatch
         * undone.
         */
        private void processLocalDmqMessage(IMgram newM) {
            if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
                m_agentReg.getMsgProc().lookUpSubscribers(newM, scratch, null);

                if (scratch.m_ptpClients.m_count > 0) {
                    if (!reserveQSpace(newM, null, scratch.m_ptpClients)) {
                        useLocalDMQ = true;
                    }
                }

                if (m_agentReg.getMsgProc().checkTopicFlowControlForUndelivered(newM,
                        scratch.m_guarClients) ||
                        m_agentReg.getMsgProc().checkTopicFlowControlForUndelivered(newM,
                                scratch.m_relClients)) {
                    useLocalDMQ = true;
                    if (scratch.m_ptpClients.m_count > 0) {
                        m_routingQ.unreserve(
                                scratch.m_ptpClients.m_count * newM.getEnqueuedSize());
                    }
                }
                if (useLocalDMQ) {
                    reasonAddedToDMQ = 24;
                    scratch.undoPubDispatch();
                }
            }
        }

        /**
         * Falls back to the original message when cloning fails, so later changes then touch the
         * caller's message.
         */
        private IMgram getMgram(IMgram mgramParam) {
            IMgram result;
            try {
                result = (IMgram) mgramParam.protectedClone();
            } catch (CloneNotSupportedException e) {
                debug(EXCEPTION_ON_CLONE, e);
                result = mgramParam;
            }
            return result;
        }

        /**
         * Order matters: tracking is assigned before targets are resolved, and properties are
         * stamped before the message leaves. The copy is then detached from its database entry and
         * its GSA flag, and is delivered to local subscribers or put to the chosen queue. Returns
         * the undelivered destination, or null when the dead message queue was used.
         */
        private DestinationInfo preserveUndelivered(boolean delete) throws InterruptedException {

            IMgram newM = mgram;
            allocateTrackingNumber(delete, newM);
            newM = resolveQueues(newM);
            getNewProperties(mgram, newM);

            // disassociate with the DB entry
            newM.getBrokerHandle().setFromDB(false);

            if (newM.getRoutingHandle().isGSAPublication()) {
                // turn off GSA flag so it's not automatically delivered to the remote SC
                newM.getRoutingHandle().setGSAPublication(false);
            }

            if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
                // deliver the new message to all local subscribers:
                deliverNonBatchedMgram(newM);
            } else {
                handlePutMgramInternal(delete, newM);
            }

            return (useLocalDMQ ? null : undelDestInfo);
        }

        /**
         * With no dead message queue to use, a warning is logged and the message is lost.
         * Otherwise the stored copy is moved to the target queue's name, space is reserved on the
         * dead message queue (other targets reserved earlier), and the message is put with
         * deliverOnly true.
         */
        private void handlePutMgramInternal(boolean delete, IMgram newM) throws InterruptedException {
            if (undelQueue == m_dmq && m_dmq == null) {
                // The dead message queue (DMQ) is not available for preserving undelivered
                // messages. The undelivered message is lost.
                BrokerComponent.getComponentContext().logMessage(
                        "Warning: Could not preserve message " + getMessageID(mgram) + ". Dead message queue does not exist.",
                        Config.WARNING);
            } else {
                if (checkDebugFlags(64) && origType == 2) {
                    debug("*** origType = NORMAL_TYPE; calling moveMsg");
                }

                m_qMsgStateMgr.moveMsg(newM, true, undelQueue.getQueueName(), delete,
                        (undelQueue.getQueueType() == 1));

                if (undelQueue == m_dmq) {
                    // reserve space on DMQ:
                    m_dmq.reserve(newM);
                }
                AgentQueueProcessor.this.handlePutMgramInternal(newM, null, null, undelQueue, false,
                        undelQueue == m_routingQ, true);
            }
        }

        /**
         * Only non-persistent, non-guaranteed messages that are kept (delete false) get a new
         * 48-bit tracking number, so the preserved copy does not share one with the original.
         */
        private void allocateTrackingNumber(boolean delete, IMgram newM) {
            //Need to allocate new tracking number for non-JMS Persistent messages
            //need to set new tracking number othwise only one tracking number is
            //allocated and it is treated as delivery/undeliverable
            if (!newM.isJMSPersistent() && !delete) {
                if (!newM.isGuarenteed()) {
                    long tracking = (m_logMgr.allocSeqNo()) & MASK;
                    newM.setGuarenteed(tracking);
                }
            }
        }

        private void deliverNonBatchedMgram(IMgram newM) {
            if (checkDebugFlags(64) && origType == 2) {
                debug("*** origType = NORMAL_TYPE; calling deliverNonBatchedMgram ");
            }
            m_agentReg.getMsgProc().deliverNonBatchedMgram(newM, scratch, null);
        }

        /**
         * Returns the clone, or defaultValue when cloning fails.
         */
        private IMgram getMgramCopy(IMgram origNewM, IMgram defaultValue) {
            IMgram result = defaultValue;

            try {
                result = (IMgram) origNewM.protectedClone();
            } catch (CloneNotSupportedException ex) {
                debug("Got exception on clone", ex);
            }

            return result;
        }

        // Adds the undelivered reason, broker, node and original JMS header properties.
        private void getNewProperties(IMgram origNewM, IMgram newM) {

            // Adds the dead-message-queue reason when an undelivered destination existed but was
            // not used. Unless previously undelivered, it also adds this broker and node, the
            // original expiration (0 without one), the original timestamp and the original
            // destination. For example, a queue message "orders" routed to "nodeB" records
            // "$Q.nodeB::orders".
            ISidebandData newSd = newM.getSidebandData();
            Hashtable<String, Object> newProps = newSd.getProperties();
            boolean setProperties = false;

            if (undelDest != null && useLocalDMQ) {
                setProperties = true;
                newProps.put("JMS_SonicMQ_undeliveredReasonAddedToDMQ", reasonAddedToDMQ);
            }

            if (!previouslyUndelivered) {
                setProperties = true;

                newProps.put("JMS_SonicMQ_undeliveredBrokerName", Config.BROKER_NAME);
                newProps.put("JMS_SonicMQ_undeliveredNodeName", Config.ROUTING_NODE_NAME);

                if (origNewM.isTTE()) {
                    newProps.put("JMS_SonicMQ_undeliveredOriginalJMSExpiration",
                            origNewM.getTTE());
                } else {
                    newProps.put("JMS_SonicMQ_undeliveredOriginalJMSExpiration", 0L);
                }
                newProps.put("JMS_SonicMQ_undeliveredOriginalJMSTimestamp",
                        sidebandData.getTimestamp());

                // get original message's JMSDestination string from ISubject
                String origDest = origNewM.getSubject().getJMSName();
                if (origDest == null)
                    origDest = EMPTY;

                // prefix the routing node to the original JMSDestination
                String routingNode = origNewM.getRouting();
                if (routingNode != null)
                    origDest = routingNode + "::" + origDest;

                if (origNewM.isPTP())
                    origDest = "$Q." + origDest;

                newProps.put("JMS_SonicMQ_undeliveredOriginalJMSDestination", origDest);
            }

            if (setProperties)
                newSd.setProperties(newProps);
        }
    }
}
