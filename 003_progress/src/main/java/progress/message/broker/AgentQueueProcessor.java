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

public class AgentQueueProcessor extends DebugObject 
       implements IUndeliveredMessageProcessor, IStateListener,
                QueueTypeConstants
{
    
    private class AdminDefaultHandler extends DebugObject 
                                      implements IMessageHandler 
    {
        AdminDefaultHandler() {
            super("AgentQueueProcessor.AdminDefaultHandler");
        }
        public void handleMessage(Session s, Envelope env) {
            // Messages that reach this handler are only logged, and only when debug is on.
            if (DEBUG) debug("Default handler received message: "
                + env.getMessage().getSubject());
        }
    }

    private AgentRegistrar   m_agentReg;
    private LogManager       m_logMgr; 
    private ReplicationManager m_replMgr = null;
    private TransactionMgr   m_txnmgr;
    private Hashtable<String, IAgentQueue> m_queues;
    private final Object     m_queues_lock   = new Object();
    private MessageHandler   m_mh;
    private QueueFactory     m_qfactory;
    private AgentQueueDispatcher m_dispatcher;
    private QMsgStateMgr     m_qMsgStateMgr;

    private ITempQueueDeleteListener m_tempQDeleteListener = null;

    private AgentRoutingQueue m_routingQ;
    private AgentDelayedDeliveryQueue m_delayedDeliveryQ;
    RemoteBrokerHelper m_rbHelper = null;

    private static int DFLT_DEAD_MSG_QUEUE_SIZE = 10000;
    private AgentDeadMessageQueue m_dmq;

    private LongHashTable m_tempQueues         = new LongHashTable();
    private LongHashTable m_clientReg          = new LongHashTable();
    private LongHashTable m_clientBrowserReg   = new LongHashTable();

    IMessageProtection    m_mp                 = null;
    byte[]                m_tempMessageKeyBuffer = null;

    public IMessageProtection getMessageProtection() {return m_mp;}

    boolean m_started = false;
    QueueCleanupThread m_cleanupThread = null;

    public static final int ERRCODE_GENERIC  = 0;
    public static final int ERRCODE_IO       = 1;

    private Object m_queueStartMutex = new Object();
    private boolean m_queuesStarted = false;

    private boolean m_isActive      = false;

    // Holds messages, per queue name, that were delivered before the
    // queues have been started.
    private HashMap m_msgsSentBeforeStart = new HashMap();

    private final static String [] ERROR_MESSAGES = {
        "Exception while attempting to send close receiver notification...",
        "Message discarded for tid; %1$s %2$s ",
        "Unable to write %1$s reply",
        "Unable to read the request",
        "Exception while composing reply message",
        "Error while processing message in '%1$s'",
        "Exception while attempting to send open receiver notification..."}; 
    private static final String ERROR              = "error";

    AgentQueueProcessor(AgentRegistrar reg) {
        //Set the debug to be local or global 
        super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueProcessor" : null);

        if (DEBUG) debug("Constructing.");
        m_agentReg = reg;
    }
    
    
    public  void stateChanging(int newState)  {
    }

      private void AQPStartup() throws EDatabaseException 
      {
          m_logMgr = m_agentReg.getLogManager();
          m_txnmgr = m_agentReg.getTransactionMgr();
          
          // The queue table is replaced under m_queues_lock, so readers that take the lock never
          // see a half-initialised reference.
          synchronized (m_queues_lock) {
            m_queues = new Hashtable<>();
          }
                          
          initCleanupThread();
                          
          m_rbHelper = new RemoteBrokerHelper(m_agentReg,
                                              m_agentReg.getRouterManager(),
                                              m_agentReg.getRouterManager().getRouteForwarder());
          try
          {
              // A failure to register the remote broker helper is logged and startup continues.
              BrokerStateManager.getBrokerStateManager().registerListener(m_rbHelper);
          }
          catch (Exception e)
          {
              BrokerComponent.getComponentContext().logMessage(e, 2);
          }
            
          m_qfactory = new QueueFactory();

          createConfiguredQueues();
        
      }
        

    private void AQPActive() {
        // Guards against starting the cleanup thread and dispatcher twice. Thread.start on a
        // running thread throws.
        if (m_isActive) {
            return;
        }
        try {
            BrokerStateManager.getBrokerStateManager().waitForStatusChange(m_agentReg);
        }
        catch (Throwable t) {
            if (!Broker.exiting) {
                BrokerComponent.getComponentContext().logMessage(t, 2);
            }
            // If waiting for the status change fails, m_isActive stays false and nothing is
            // started, so a later call can try again. The failure is not logged while the broker
            // is exiting.
            return;
        }
        m_cleanupThread.start();
        m_dispatcher.start();
        m_replMgr = m_agentReg.getReplicationManager();           
        m_isActive = true;
    }
    private void logException(String messageParam, Object[] params, Throwable e)
    {
        String message = messageParam;
        if (params != null && params.length > 0) {
            // String.format is only applied when there are parameters. A message with no
            // parameters is used as written, even if it contains a % sign.
            message = String.format(message, (Object[]) params);
        }
        debug(message, e);
    }
    
    

     public void stateChanged(int newState) throws Exception {
		// Only state codes 1 and 7 are handled; every other state change is ignored. Startup (7)
		// must run before activation (1), because AQPActive uses the cleanup thread and the
		// dispatcher.
		switch (newState) {
		case 1:
			AQPActive();
			break;
		case 7:
			AQPStartup();
			break;
		default:
			break;
		}
	}

    boolean isStarted() {return m_started;}
    void start() throws EGeneralException, EDatabaseException {
        if (DEBUG) debug("Starting...");
        
        m_qMsgStateMgr = m_agentReg.getQMsgStateMgr();

        m_mh = new MessageHandler (new AdminDefaultHandler());
        m_mh.setName ("AQP admin handler");
        m_agentReg.getAdminConnection().addMessageHandler (m_mh);

        try
        {
            m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            // Start cannot continue without message protection, so a failure here aborts start
            // with an assertion failure.
            throw new EAssertFailure(e);            
        }
        // The buffer is sized to the cipher suite's secret key length.
        m_tempMessageKeyBuffer = new byte[m_mp.getSecretKeyLength()];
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

        m_dispatcher = new AgentQueueDispatcher();

        Hashtable agentQueues = null;
        // Temp queues are kept per client as Vectors. They are flattened into one table keyed by
        // queue name, so each name is connected once; if a name appears twice, the last one seen
        // wins.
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
                // retrieveQName connects the queue as a side effect; the returned name is not used
                // here.
                retrieveQName(iaq);
            }
        }
        
    }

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

            // The three system queue names get their own queue types. They go through
            // populateAgentQueuePropertiesAndAddToQueues, which forces them to be neither global
            // nor clustered.
            if( queueName.equals( "SonicMQ.routingQueue" ) )
            {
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
                // Flow control is turned off for the dead message queue when it is created, and
                // again when it is picked up below.
                dmq.setFlowControl(false);
                populateAgentQueuePropertiesAndAddToQueues(dmq, qHolder, agentQueues, queueName);
            }
            else
            {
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
            // The broker's queue holders and its queue table are cleared once they have been
            // converted. A second call would therefore find no configured queues.
            qHolder.clear();
        }
        queues.clear();
        
        enu = agentQueues.elements();
        
        boolean hasRoutingQ = false;
        boolean hasDelayedDeliveryQ = false;    
        boolean hasExpiredQ = false;    
        
        IAgentQueue iaq = null;
        while (enu.hasMoreElements()) {
            iaq = (IAgentQueue)enu.nextElement();
            // Every configured queue is connected here, and the references to the system queues
            // are recorded.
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
     * Applies the settings shared by the routing, delayed delivery and dead message queues; the
     * parameter named dmq can be any of the three.
     */
    private void populateAgentQueuePropertiesAndAddToQueues(BaseAgentQueue dmq, QueueHolder qHolder, Hashtable agentQueues, String queueName) 
    {
        dmq.setReadExclusiveMode(qHolder.isReadExclusive());
        dmq.setGlobal(false);
        dmq.setClustered(false);
        agentQueues.put( queueName, dmq );

    }

    private String retrieveQName(IAgentQueue iaq) {
        String qName = iaq.getQueueName();
        if (DEBUG) debug("NAME: " + qName);
    
        connectQueue(iaq);
    
        return qName;
    }
    

    void startQueues(RecoveryMgr.RecoveredQueueSet rqset) throws EGeneralException, EDatabaseException, InterruptedException {

        BrokerComponent.getComponentContext().logMessage(prAccessor.getString("RESTORING_QUEUES"), 3);

        // Queues come from the store when the recovery set cannot be loaded, and from the log set
        // otherwise.
        if (!rqset.isLoadable())
        {
            if (DEBUG) debug("Loading queues from store...");
            loadQueuesFromDB();
        } 
        else {
            if (DEBUG) debug("Loading queues from log...");
            loadQueuesFromRecoverySet(rqset);
        }

        // The dead message queue is started before every other queue. The loop below skips it so
        // it is not started twice.
        if (m_dmq != null) {
            m_dmq.start();
        }
        
        // initCleanupThread only creates the thread once, so calling it again after AQPStartup is
        // harmless. The thread is started in AQPActive, not here.
        initCleanupThread();

        // The queues are started and m_queuesStarted is set under the same mutex. Code that checks
        // the flag under this mutex therefore sees either no queues started or all of them
        // started.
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

    private void initCleanupThread() 
    {
        // Creates the cleanup thread but does not start it. Daemon status keeps it from holding
        // the JVM open.
        if (m_cleanupThread == null) { 
            m_cleanupThread = new QueueCleanupThread(this);
            m_cleanupThread.setDaemon(true);
        }                
    }

    private boolean checkAndProcessRecommittedAcks(long tracking)
    {
        return m_txnmgr.isAckRecomitted(tracking);
    }
    
    private boolean checkAndProcessInDoubt(long tracking, String queueName) 
    {
        // The message stays with its tracker, marked as saved, instead of being loaded into the
        // queue.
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
                
        // Only the dead message queue gets DMQElement entries; every other queue gets plain
        // SavableQElement entries.
        if (queueName.equals("SonicMQ.deadMessage")) {
            element = new DMQElement(payload, tracking, prio, size, tte);
        }
        else {
            element = new SavableQElement(payload, tracking, prio, size, tte);                
        }
        // The reenqueue count is 1 for a redelivered message and 0 otherwise. Every caller shown
        // passes false.
        element.setReenqueueCount(redelivered ? (byte)1 : (byte)0);
                
        if (saved) {
            element.setSaved();
            element.setInDB();            
        }
        return element;
    }
    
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
                processOrphanedQMsgs(rq);
                // Each processed queue is removed from the recovery set, whether it was restored
                // or orphaned.
                queues.remove();
                continue;
            }
            List<RecoveryMgr.RecoveredQMsg> msgs = rq.getRecoveredMsgs();
            ArrayList<SavableQElement> loadable = new ArrayList<>(msgs.size());
            ListIterator<RecoveryMgr.RecoveredQMsg> msgsItr = msgs.listIterator();
            while (msgsItr.hasNext()) {
                rqm = (RecoveryMgr.RecoveredQMsg)msgsItr.next();
                // The order of checks matters. Acks that were already recommitted are dropped
                // first. In-doubt and prepared XA messages are then handed to their tracker
                // instead of being loaded into the queue.
                if (checkAndProcessRecommittedAcks(rqm.getTracking())) {
                    if ((debugFlags & 0x1000) != 0) {
                        debug("loadQueuesFromRecoverySet: checkAndProcessRecommittedAcks() is true; skipping " + rqm.getTracking());
                    }
                    // The slot is nulled rather than removed, so the list keeps its size while it
                    // is iterated. rq.clear() discards the whole list after the loop.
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
                        
            // Merges messages that reached this queue before the queues were started. A tracking
            // number already present in loadable is skipped, so a message is never restored twice.
            Vector vec = (Vector)m_msgsSentBeforeStart.get(queueName);
            if (vec != null) {
                Iterator it = vec.iterator();
                while (it.hasNext()) {
                    IDbQMsgData msgdat = (IDbQMsgData)it.next();                  
                    // The binary search only finds duplicates if loadable is in ascending tracking
                    // order. Anything that adds to loadable out of order can let a message that
                    // was already recovered be added a second time.
                    int indx = locateIndex(loadable, msgdat.getMessageId());
                    if (indx < 0) {
                        SavableQElement element = createQueueElement(queueName,
                                                                     msgdat.getMessageId(),
                                                                     msgdat.getPriority(),
                                                                     msgdat.getMessageSize(),
                                                                     msgdat.getExpiration(), 
                                                                     false, /* redelivered */
                                                                     true, /* saved */
                                                                     msgdat.getMessage());
                        // locateIndex returns -(insertion point + 1) on a miss, so -indx-1
                        // recovers the slot. For example, indx = -3 inserts at position 2, which
                        // keeps loadable ordered by tracking number.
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
                                
                // Removing the entry here means the second pass below only sees queues that had
                // pre-start messages but no recovered entries.
                m_msgsSentBeforeStart.remove(queueName);
            } else {
                if ((debugFlags & 0x1000) != 0) {
                    debug("loadQueuesFromRecoverySet: no msgs in m_msgsSentBeforeStart for queue " + queueName);
                }
            }
            logMessageAndRestore(queueName, loadable, iaq);
            queues.remove();
        }
                        
        // Second pass over queues that had no recovery entry. Their pre-start messages are
        // restored on their own, or treated as orphaned when the queue no longer exists.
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
                        
        // After both passes, every pre-start message has been restored or orphaned, so the holding
        // map is emptied.
        m_msgsSentBeforeStart.clear();
    }

    private void logMessageAndRestore(String qname, ArrayList<SavableQElement> loadableParam, IAgentQueue iaq) {
        ArrayList<SavableQElement> loadable = loadableParam;
        Object [] obj = { qname };
        BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_QUEUE"), obj), 3);
        if (DEBUG) debug ("Restoring " + loadable.size() + " msgs to " + qname);
        iaq.restore(loadable);
        // This only clears the local reference; the list object passed to restore is untouched.
        loadable = null;
    }
                
    // Binary search by tracking number; returns -(insertion point + 1) when not found.
    private int locateIndex(ArrayList a, long id) {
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
        // Adding 1 keeps a miss negative even when the insertion point is 0. For an empty list,
        // low = 0 gives -1, and the caller inserts at index 0.
        return -(low+1);
    }
                
}
