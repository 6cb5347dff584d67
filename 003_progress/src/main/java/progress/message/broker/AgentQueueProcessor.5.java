package progress.message.broker;
import com.bradetec.mq.common.runtime.impl.RoutingStatistic;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import progress.message.broker.parser.ParseException;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.client.EUnauthorizedClient;
import progress.message.db.EDatabaseException;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DestinationInfo;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IXOnceHandle;

public class AgentQueueProcessor extends DebugObject
    implements 
    IUndeliveredMessageProcessor,
    IStateListener,
    QueueTypeConstants
{
    private AgentRegistrar      m_agentReg;
    private LogManager          m_logMgr;

    // Open queues keyed by queue name
    private Hashtable<String, IAgentQueue> m_queues;

    private final Object        m_queues_lock     = new Object();
    private QueueFactory        m_qfactory;
    private QMsgStateMgr        m_qMsgStateMgr;
    private AgentRoutingQueue   m_routingQ;
    private AgentDelayedDeliveryQueue   m_delayedDeliveryQ;
    
    // Get info of remote brokers
    RemoteBrokerHelper          m_rbHelper = null;

    private static int          DFLT_DEAD_MSG_QUEUE_SIZE = 10000;
    private AgentDeadMessageQueue   m_dmq;

    private LongHashTable       m_clientBrowserReg = new LongHashTable();
  
    IMessageProtection m_mp = null;

    /* This function returns count of messages in pending queue for each
     * queue.
     *
     * It scans the pending queue data of the routing queue
     * and, for each remote broker, the indoubt messages and the pending
     * messages on that broker.
     */
    public ArrayList getRoutingStatistics(String prefix) {

        Collection pendingQueues = getRoutingQueue().getPendingQueueData();

        Enumeration rbEnum = m_agentReg.getRouterManager().getAllRemoteBrokers();

        // The HTTP broker list is cloned while holding its lock, so the loop below runs on a
        // snapshot and not on a list another thread may change.
        Iterator httpDirectIt = null;

        if (m_rbHelper != null) {
            ArrayList httpRemoteBrokers = m_rbHelper.getHttpRemoteBrokers();
            if (httpRemoteBrokers != null) {
                synchronized (httpRemoteBrokers) {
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

        // A null or empty prefix means all node names are counted.
        boolean useFilter = (prefix != null && prefix.length() > 0);

        //add all the pending queue msgs to the result
        Iterator iter = pendingQueues.iterator();
        while (iter.hasNext()) {

            IQueueInfo qd = (IQueueInfo) iter.next();
            String nodeName = qd.getQueueName();

            if (useFilter && !nodeName.startsWith(prefix)) {
                continue;
            }

            // Queues with nothing enqueued are left out, so the result holds no zero counts.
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
     * Adds the in-doubt and pending counts for one remote broker, e.g. 2 in doubt plus 5 pending
     * gives 7. A broker with a total of 0 adds no entry.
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
        // Example: 5 messages from the routing queue's pending data and 3 from a broker's pending
        // queue under the same node name give one statistic with 8.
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

            // queue is reassigned on every pass, so this check always applies to the current name.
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
        synchronized( m_queues_lock ) {
            // getQueues returns a clone of the Hashtable taken under the same lock, so callers
            // enumerate a snapshot that later opens and closes do not change.
            Enumeration e = ((Hashtable) getQueues()).elements();
            return e;
        }
    }

    /**
     * Returns the open queue with the given name.
     *
     * @param queueName name of the queue to return
     */
    public IAgentQueue getAgentQueue( String queueName ) {
        synchronized( m_queues_lock ) {
            IAgentQueue iaq = (IAgentQueue) m_queues.get( queueName );
            return iaq;
        }
    }

    
    /**
     * returns only the global queues that are currently open
     * such as temporary global queues and persistently defined queues
     */
    public Enumeration getGlobalQueues() {
        // Filtered into a new Vector under the lock, so the returned enumeration does not depend
        // on m_queues staying unchanged.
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
        Enumeration enu = getAgentQueues();
        IAgentQueue iaq = null;
        while ( enu.hasMoreElements() ) {
            iaq = (IAgentQueue) enu.nextElement();
            // Type 1 is the type createTempQueue uses for temporary queues, so those are never
            // saved here.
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
        // The dead-message queue has type 3 and a default size of 10000. A save threshold of 1536
        // KB is 1.5 MB, the same as the routing and delayed-delivery queues.
        m_dmq = (AgentDeadMessageQueue)  
                m_qfactory.createAgentQueue( 3, 
                                           "SonicMQ.deadMessage", 
                                           DFLT_DEAD_MSG_QUEUE_SIZE );
        m_dmq.setSaveThresholdInKiloBytes( 1536 );
        // turn off flow control for the dead-message queue
        m_dmq.setFlowControl( false );
        // Each queue is fully configured before connectQueue is called.
        connectQueue( m_dmq );
    }
 
    private void createRoutingQ() 
    throws EDatabaseException {

    // Type 4 is the routing queue; deleteQueueMessages and createQueueReceiver find it by this
    // exact name.
    m_routingQ = (AgentRoutingQueue) 
        m_qfactory.createAgentQueue(4,
                        "SonicMQ.routingQueue",
                        Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE);
    m_routingQ.setSaveThresholdInKiloBytes( 1536 );

    connectQueue( m_routingQ );
    }
    
    private void createDelayedDeliveryQ() 
    throws EDatabaseException {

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
            // Access modes and the global flag are set before start, and the queue is registered
            // before it is advertised.
            atq.setReadExclusiveMode( readExclusive );
            atq.setReadOnlyMode( readOnly );
            atq.setWriteExclusiveMode( writeExclusive );
            atq.setWriteOnlyMode( writeOnly );
            atq.setGlobal( global );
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
            }
            if (DEBUG) debug( "Queue started." );
        }
        else {
            atq.setReadExclusiveMode( attributes.getReadExclusive() );
            atq.setReadOnlyMode( attributes.getReadOnly() );
            atq.setWriteExclusiveMode( attributes.getWriteExclusive() );
            atq.setWriteOnlyMode( attributes.getWriteOnly() );
            // For an existing queue every access mode and the size limit are overwritten with the
            // new attributes. The global flag is never changed for the three system queues.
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
        // A client has at most one registered browser queue; registering again replaces the
        // earlier one.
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
        // Returns null on success and an error text otherwise; an exclusive queue that is already
        // open throws instead.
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
                // The client is connected to the queue before the receiver is opened. If opening
                // fails, the method throws and does not undo that connection.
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

    /**
     * Moves a message that a client received from a queue into newQ and acknowledges it on the
     * original queue. The sideband properties "tracking", "receiverClientID" and "origPersistent"
     * must be present, or the unboxing throws; "retriedAfterRecovery" is optional and defaults to
     * false.
     */
    private void ackAndMove( IClientContext forwarder,
                             IMgram         ackAndMoveMgram,
                             IAgentQueue    newQ,
                             boolean        forRemoteDestination)
        throws InterruptedException 
    {
        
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
        // newQ reserves space before the original is acknowledged. If the reservation fails, the
        // method returns with the original message still unacknowledged and no ack sent, so
        // nothing is lost.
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
        ack.getBrokerHandle().setAckNoReply(true);

        // The four branches cover every combination of original and moved persistence. When both
        // are persistent, the stored record is moved by moveMsg below instead of being
        // acknowledged, so the message is never deleted and rewritten.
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
        // Only a persistent-to-persistent move reuses the stored record under the new queue name;
        // every other case stores the message again through handlePutMgram.
        if (ackAndMoveMgram.isJMSPersistent() && origPersistent) {
            m_qMsgStateMgr.moveMsg(mgram, true, newQueueName, true, isTempQueue);
        }
        // Cleared so later handling treats the moved message as not loaded from the database.
        mgram.getBrokerHandle().setFromDB(false);
        // For a non-persistent original moved as persistent, the forwarder gets no ack here, and
        // the final false passed to handlePutMgram differs from the other path's true. In both
        // calls the reservation was already made above.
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
                            // This lookup only feeds debug output; a missing tracker is ignored on
                            // purpose.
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
            String destination = mgram.getSubject().getSubjectString();
            String routing = mgram.getRoutingHandle().getRouting();
            // The routing node is prefixed so the notification names a remote destination, e.g.
            // subject "$Q.orders" with routing "R" becomes "$Q.R::orders", and "prices" becomes
            // "R::prices".
            if (routing != null) {
                String qprefix = "$Q.";
                if (destination.startsWith(qprefix)) {
                    destination = qprefix + routing + "::" + destination.substring(qprefix.length());
                } else {
                    destination = routing + "::" + destination;
                }
            }

            boolean preservedInQueue = false;
            // Stays a single space when the message is not preserved. A preserved message without
            // destination info is reported as kept in the dead-message queue.
            String undelDestName = " ";
            if (preserve) {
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
        // The interceptor runs for every undelivered message, whatever preserve, notify and delete
        // were.
        m_agentReg.getGSManager().processUndeliveredInterceptor(mgram, reason);
    }

}
