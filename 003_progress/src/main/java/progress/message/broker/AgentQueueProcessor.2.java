package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EUnauthorizedClient;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.dbsc.data.impl.DbQMsgData;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Broker-side registry of agent queues by name, the queue each receiver client is attached to,
 * browser clients, and the temporary queues each client owns.
 */
public class AgentQueueProcessor extends DebugObject
    implements IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants
{
    private AgentRegistrar m_agentReg;
    private Hashtable<String, IAgentQueue> m_queues;
    private final Object m_queues_lock = new Object();
    private QueueFactory m_qfactory;
    private         AgentQueueDispatcher m_dispatcher;
    RemoteBrokerHelper m_rbHelper = null;

     private LongHashTable m_tempQueues = new LongHashTable();

        // Note: m_clientReg and m_clientBrowserReg should always lock itself when perform
        // look-up, insertion and deletion
    private LongHashTable m_clientReg = new LongHashTable();
    private LongHashTable m_clientBrowserReg = new LongHashTable();

    boolean m_started = false;
    QueueCleanupThread m_cleanupThread = null;
    private Object m_queueStartMutex = new Object();
    private boolean m_queuesStarted = false;

     private static final String[] ERROR_MESSAGES = {
        "Exception while attempting to send close receiver notification...",
        "Message discarded for tid; %1$s %2$s ",
        "Unable to write %1$s reply",
        "Unable to read the request",
        "Exception while composing reply message",
        "Error while processing message in '%1$s'",
        "Exception while attempting to send open receiver notification...",
    };

    /**
     * Only queues already registered in m_queues get their stored messages restored; messages of
     * any other queue in the database are cancelled.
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

            // The lock covers only the membership test, so the queue can still be removed before
            // the later lookup.
            synchronized(m_queues_lock)
            {
                if(!m_queues.containsKey(qName))
                {
                    // The queue in the database has no registered queue, so every stored message
                    // for it is cancelled and nothing is restored.
                    processOrphanedQMsgs(qName, qData);
                    continue;
                }
            }
            Object [] obj = {qName};
            BrokerComponent.getComponentContext().
                    logMessage(MessageFormat.format
                            (prAccessor.getString("RESTORING_QUEUE"), obj), 3);
            Vector elementList = getQMsgs(qName, qData);

            IAgentQueue iaq = getAgentQueue(qName);
            // If the queue disappeared after the check, the messages read are not restored and
            // only a level-2 warning is logged.
            if(iaq != null)
            {
                iaq.restore(elementList);
            }
            else
            {
                BrokerComponent.getComponentContext().
                        logMessage(MessageFormat.format
                                (prAccessor.getString("WARNING_NOQUEUE"), obj),
                                2);
            }
        }
    }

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

    private void debugData(String qname) {
        if (DEBUG) {
            debug("starting processOrphanedQMsgs(), qName = "
                + qname);
        }
    }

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

            // Messages for which either the in-doubt or the in-transaction check returns true are
            // left out of the restore list.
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

    void stopQueues()
    {
        // A live cleanup thread is interrupted; one that is not alive is started only while the
        // broker is exiting.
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

    void startThreads()
    {
        m_dispatcher.startRoutingThread();

        // start thread for delayed message delivery
        m_dispatcher.startDelayedDeliveryThread();
    }

    void shutdown()
    {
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

    IAgentQueue getQueueFromClientId(long clientId)
    {
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }

        return iaq;
    }

    /**
     * Returns false if the queue refuses the receiver, the client is not registered, or the
     * notification subscriptions fail. EUnauthorizedClient from subscribing is passed to the
     * caller.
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
        synchronized(iaq) {
            // An empty selector is treated the same as no selector.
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
            // This count is raised here and lowered in closeReceiver with the same test, so the
            // two stay paired only while the client's ack mode and XOnce setting do not change.
            boolean nondelayable = disableLogDelayFlush(cc);
            if( nondelayable ) {
                iaq.incrementNonDelayableReceiverCount();
            }
        } catch (EClientNotRegistered e) {
            ret = false;
        }

        if(ret) {
            // Clients with a session version below 24 get no system-notification subscriptions,
            // but the receiver stays open.
            if( cc.getClientSessionVer() >= 24) {
                // subscribe to receive remote low-level system notifications
                try {
                    SubscribeEvt evt = new SubscribeEvt(null, clientId,
                          new Subject("$QSYS.client." + m_agentReg.getClient(clientId).getUid() +
                               "." + m_agentReg.getClient(clientId).getAppid() + ".*"), lab);
                    m_agentReg.subscribe(evt);

                    // subscribe also to the queue's own subject
                    String subject = "$Q." + iaq.getQueueName();
                    // A receiver on the dead message queue is subscribed to "$Q.#" instead of its
                    // own queue subject.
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
                // The notification is always sent with an empty client ID.
                String clientID = "";
                BrokerManagementNotificationsHelper.sendBrokerStartReceiveNotification( Config.BROKER_NAME,
                                                                                        Config.ROUTING_NODE_NAME,
                                                                                        userID,
                                                                                        clientID,
                                                                                        connectID,
                                                                                        iaq.getQueueName() );
            }
            catch( Exception e ) {
                // A failed notification does not change the return value and is logged only in
                // debug mode.
                if (DEBUG) {
                    logException(ERROR_MESSAGES[6], null, e);
                }
            }
        }

        return ret;
    }

    /**
     * Closes the receiver under the m_clientReg lock but leaves the client's entry in place;
     * disconnectClient removes it.
     */
    void closeReceiver(long clientId)
    {
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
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
     * Returns an empty string when the client has no appid.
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
     * True for ack modes 0, 4, 5 and 6, and for any XOnce client whatever its ack mode.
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

        // A second connect for the same client replaces the earlier queue entry.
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
        if(iaq != null) iaq.clearLocalRequests(clientId);
    }


    final void startDelivery(long clientId) {
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }
        if(iaq != null)
            iaq.startDelivery(clientId);
    }

    void disconnectClient(long clientId)
    {
        IAgentQueue iaq = null;
        // Removal and the message-group disconnect happen under the same lock, so no lookup sees
        // the client after its group has been told it left.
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

    void disconnectBrowserClient(long clientId)
    {
        IAgentQueue iaq = null;

        // The browser is closed and unregistered while m_clientBrowserReg is held.
        synchronized(m_clientBrowserReg) {
            iaq = (IAgentQueue) m_clientBrowserReg.get(clientId);
            if(iaq == null) return ;
            iaq.closeBrowser(clientId);

            unregisterQueueBrowser(clientId);

            return ;
        }
    }

    private void connectQueue(IAgentQueue iaq)
    {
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
        // A queue with the same name replaces the one already registered.
        synchronized(m_queues_lock) {
            m_queues.put(iaq.getQueueName(), iaq);
        }

        // adjust queue msg saver async cache
        if( iaq instanceof ISavableAgentQueue && Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE == 0 ) {
            long maxCacheSz = m_agentReg.getQueueMsgSaver().getMaxAsyncCacheSize();
            long svSz = ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes() * 1024 ;
            // Growth is skipped when adding would overflow a long.
            if( (Long.MAX_VALUE - maxCacheSz) > svSz ) {
                m_agentReg.getQueueMsgSaver().setMaxAsyncCacheSize( maxCacheSz + svSz );
            }
        }
    }

    private void disconnectQueue(IAgentQueue iaq)
    {
        disconnectQueue(iaq.getQueueName());
    }

    private void disconnectQueue(String queueName)
    {
        IAgentQueue iaq = null;
        // If no queue was registered under the name, iaq is null and the instanceof test skips the
        // resize.
        synchronized(m_queues_lock) {
            iaq = (IAgentQueue)m_queues.remove(queueName);
        }

        // adjust queue msg saver async cache
        if( iaq instanceof ISavableAgentQueue && Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE == 0 ) {
            long maxCacheSz = m_agentReg.getQueueMsgSaver().getMaxAsyncCacheSize();
            long svSz = ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes() * 1024 ;
            // The cache shrinks only if the result stays above zero, so repeated connects and
            // removals need not return it to its starting size.
            if( (maxCacheSz - svSz) > 0 ) {
                m_agentReg.getQueueMsgSaver().setMaxAsyncCacheSize( maxCacheSz - svSz );
            }
        }
    }

    public void startQueue(String queueName)
    {
        IAgentQueue iaq = null;
        synchronized(m_queues_lock) {
            iaq = m_queues.get(queueName);
        }

        if(iaq == null) return;
        iaq.start();
    }

    public void createQueueDynamic(String qname, int maxSize, int saveThreshold,
                                   boolean isReadExclusive, boolean isGlobal, boolean isClustered) {

      createQueueDynamic(qname, maxSize, saveThreshold, isReadExclusive,
                         isGlobal, isClustered, false, null, -1, -1, -1);
    }

    public void createQueueDynamic(String qname, int maxSize, int saveThreshold,
                                   boolean isReadExclusive, boolean isGlobal, boolean isClustered,
                                   boolean isMessageGroupEnabled, String groupID,
                                   int groupIdleTimeoutInSeconds,
                                   int groupMaxWaitTimeInSeconds,
                                   int groupMinReceivers) {

        // Reserved system queue names are never created or removed by these methods.
        if (qname.equals ("SonicMQ.routingQueue")) return;
        if (qname.equals ("SonicMQ.deadMessage")) return;
        if (qname.equals ("SonicMQ.delayedDeliveryQueue")) return;

        Object obj = getAgentQueue(qname);
        // An existing queue of that name is left as it is, and the new settings are ignored.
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

        // Message groups are enabled when requested or when debug flag 16384 is set. The cast
        // requires an AgentAdministrativelyCreatedQueue.
        if( isMessageGroupEnabled || checkDebugFlags(16384) ) {
            if(iaq.isClustered()) {

            }
            ((AgentAdministrativelyCreatedQueue)iaq).
                enableMessageGroup(groupID, groupIdleTimeoutInSeconds, groupMaxWaitTimeInSeconds,
                                   groupMinReceivers);
        }

        connectQueue(iaq);

        // Under m_queueStartMutex the queue is started and advertised only if queues are already
        // started; otherwise it stays connected but unstarted here.
        synchronized(m_queueStartMutex) {
            if(m_queuesStarted) {
                iaq.start();
                if(isGlobal) advertiseGlobal(qname);
            }
        }
        if(DEBUG) debug("Queue started.");
    }

    private void advertiseGlobal(String qname)
    {
        RouterManager rm = m_agentReg.getRouterManager();
        // Without a router manager a global queue is not advertised.
        if(rm != null) {
            RouteForwarder rf = rm.getRouteForwarder();
            rf.onNewGlobal(qname);
        }
    }

    private void unadvertiseGlobal(String qname)
    {
        RouterManager rm = m_agentReg.getRouterManager();
        if(rm != null) {
            RouteForwarder rf = rm.getRouteForwarder();
            rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, qname);
        }
    }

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
        // An interrupt during clear is swallowed and removal continues.
        try { iaq.clear(); } catch(InterruptedException ie) { }

            // remove from the flow control manager
        m_agentReg.getFlowControlManager().onQueueDelete(iaq.getQueueAddress());

        // This unadvertises the same way as unadvertiseGlobal.
        if(iaq.isGlobal()) {
            RouterManager rm = m_agentReg.getRouterManager();
            if(rm != null) {
                RouteForwarder rf = rm.getRouteForwarder();
                rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, qname);
            }
        }
    }

    public void addTemporaryQueue(long clientID, String qname, boolean isRecovery)
        throws InterruptedException
    {
        // Public temporary queues are always global and have a max size of Integer.MAX_VALUE.
        addTemporaryQueue(clientID, qname, isRecovery, true, Integer.MAX_VALUE);
    }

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

    private void addTemporaryQueue(long clientID, AgentTemporaryQueue atq, boolean isRecovery)
        throws InterruptedException
    {
        if(DEBUG) {
            debug("AQP.addTemporaryQueue: clientID = " + clientID );
            debug("AQP.addTemporaryQueue: tempQueue = " + atq );
        }

        Vector<Object> tqVec = null;
        // Each client's list is created on first use under the m_tempQueues lock. The element
        // itself is added after the lock is released.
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
        // During recovery the queue is recorded for the client but not registered in m_queues.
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

        // The cast throws ClassCastException if the name belongs to a queue that is not temporary.
        AgentTemporaryQueue atq
            = (AgentTemporaryQueue)getAgentQueue(qname);
        if(atq != null) {
            removeTemporaryQueue(clientID, atq);
        }
    }
    public void removeTemporaryQueue(long clientID, AgentTemporaryQueue atq)
        throws InterruptedException
    {
        removeTemporaryQueue(clientID, atq, null);
    }

}
