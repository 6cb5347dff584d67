package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DestinationInfo;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Queue-side work for the agent: temporary queue create and delete requests, writing message group
 * assignments, moving delayed messages to their destination, and preserving undelivered messages.
 */
public class AgentQueueProcessor extends DebugObject implements IUndeliveredMessageProcessor,
        IStateListener, QueueTypeConstants {

    // Reference to some of the agent's services
    private AgentRegistrar m_agentReg;
    private LogManager m_logMgr;
    private Hashtable<String, IAgentQueue> m_queues;
    /**
     * Guards lookups in m_queues. m_tempQueues is guarded by synchronizing on itself instead.
     */
    private final Object m_queues_lock = new Object();
    private QMsgStateMgr m_qMsgStateMgr;
    private AgentRoutingQueue m_routingQ;
    private AgentDeadMessageQueue m_dmq;
    /**
     * Maps a client ID to a Vector of that client's temporary queue names. Its size is what the
     * per-session limit is compared against.
     */
    private LongHashTable m_tempQueues = new LongHashTable<Vector<String>>();

    private class AdminCreateTempQueueHandler extends DebugObject
            implements IMessageHandler {

        AdminCreateTempQueueHandler() {
            super("AgentQueueProcessor.AdminCreateTempQueueHandler");
        }

        /**
         *  Handles a request for creating a temporary queue for the requesting client,
         *  unless the client has reached the configured limit of temporary queues.
         */
        @Override
        public void handleMessage(Session session, Envelope env) {

            // Only request envelopes are handled. Anything else is dropped without a reply.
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
                // A malformed admin subject gets no reply at all. The exception is logged only
                // under DEBUG.
                return;
            }

            // A limit of zero or less turns the check off.
            if (Config.MAX_TEMPORARY_QUEUES_PER_SESSION > 0) {
                int count = 0;
                synchronized (m_tempQueues) {
                    // A client with no entry counts as holding zero queues.
                    if (!m_tempQueues.isEmpty()) {
                        Vector<String> vec = (Vector) m_tempQueues.get(clientID);
                        if (vec != null) {
                            count = vec.size();
                        }
                    }
                }

                // With a limit of 5, a client already holding 5 temporary queues is refused.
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

                    // The body is read in a fixed order: queue name, attribute count, then that
                    // many name/value pairs. Each value's type depends on its name.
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
                            // Threshold values are read and discarded so the stream stays aligned
                            // for the next attribute name.
                            msg.readInt(); // no-op
                        } else if (nm.equals("saveThreshold")){
                            msg.readInt(); // no-op
                        } else if (nm.equals("maxQueueSize")) {
                            attributes.setMaxQSize(msg.readInt());
                        }
                    }

                    createTempQueue(clientID, attributes, env, session);

                } catch (IOException e) {
                    // A truncated or malformed body is answered with an error reply carrying code
                    // 1.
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

                // Only the lookup is done under the lock. Removal happens after the lock is
                // released.
                synchronized (m_queues_lock) {
                    // The cast assumes the named queue is temporary. A queue of another class
                    // under that name throws ClassCastException.
                    atq = (AgentTemporaryQueue) m_queues.get(queueName);
                }
                if (DEBUG) { debug("Delete Queue NAME: " + queueName + ", ADDR:" + "$Q." + queueName); }
                if (atq != null) {
                    removeTemporaryQueue(clientID, atq, env);
                    return;
                } else {
                    // An unknown queue name gets an error reply carrying code 0.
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

        // Runs only while the broker state manager reports state 3. In any other state this is a
        // silent no-op.
        if (BrokerStateManager.getBrokerStateManager().getState() != 3) {
            return;
        }

        Map<String, IAgentQueue> queues = getQueues();

        // Queues without a message group handle are skipped. The first ECannotFlushEvents stops
        // the remaining queues from being written.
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

        // Filled with local pub/sub subscriber IDs by setUltimateDeliveryDestination. It is used
        // only in the pub/sub branch.
        HashSet<Long> targetClients = new HashSet<>();
        // Must run before the routing check and resolveQueue, because it rewrites the subject and
        // routing from sideband properties.
        setUltimateDeliveryDestination(mgram, targetClients);

        String remoteNode = ((mgram.forRemoteNode(Config.ROUTING_NODE_NAME))? mgram.getRouting():null);
        // PTP messages, and pub/sub messages routed to another node, go through a queue. Local
        // pub/sub goes straight to subscribers.
        if (mgram.isPTP() || (mgram.isPubSub() && remoteNode != null)) {
            IAgentQueue ultimateQueue = resolveQueue(mgram);
            boolean temporary = (ultimateQueue.getQueueType() == 1);
            boolean remoteDestination = (ultimateQueue == m_routingQ);
            boolean deliveryOnly = false;

            // Space must be reserved before moveMsg. If the queue is blocked, the message is
            // handed back to delivery delay handling and false is returned.
            if (!checkUnblockedAndReserveSync(mgram, null, null, ultimateQueue, remoteDestination, mgram)) {
                // queue is blocked
                m_agentReg.getMsgProc().doJMSDeliveryDelaySupportInternal(mgram, null);
                return false;
            }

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
        mgram.getBrokerHandle().setLocalQueueName(null);

        ISidebandData sd = mgram.getSidebandData();
        Hashtable props = sd.getProperties();
        String ultimateDeliveryAddress = (String) props.get("JMS_SonicMQ_ultimateDeliveryAddress");
        if (ultimateDeliveryAddress != null) {
            // Each ultimate-delivery property is removed once applied, so it is not carried on the
            // delivered message.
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
            // The list is a comma-separated string of decimal client IDs. Empty entries are
            // skipped, so "12,,40" yields {12, 40}. A non-numeric entry throws
            // NumberFormatException.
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

        private static final String EMPTY = "";
        private static final String EXCEPTION_ON_CLONE = "Exception on clone";
        /**
         * Keeps the low 48 bits of a sequence number. For example, 2^48 + 5 becomes 5.
         */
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
         * Works on a clone when cloning is supported, otherwise on the message passed in. The
         * order matters: setRoutingInfo settles useLocalDMQ and previouslyUndelivered, which
         * setSidebandDataProperties reads.
         */
        private PreserveUndeliveredResolver(int reason, Map<String, Object> dmqprops, IMgram mgramParam) {

            mgram = getMgram(mgramParam);
            sidebandData = mgram.getSidebandData();
            props = sidebandData.getProperties();
            undelDest = getUndeliveredDestination();
            reasonAddedToDMQ = 0;
            useLocalDMQ = true;

            // With no undelivered destination, the local DMQ is used and reasonAddedToDMQ stays 0.
            if (undelDest != null) {
                if (mgram.hasUndeliveredDestination()) {
                    // if flag is set to keep original destination
                    // then route the message to that destination
                    useLocalDMQ = false;
                } else {
                    // flag is turned off, route it to local DMQ
                    useLocalDMQ = true;
                    // A destination is named but the message's flag is off, so the message goes to
                    // the local DMQ with reason 26.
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

        private void setRoutingInfo(int reason) {
            undelDestInfo = new DestinationInfo(undelDest, Config.ROUTING_NODE_NAME);
            // Only queue destinations are checked against the system queue names.
            if (undelDestInfo.isQueue()) {
                resolveBySubject();
            }
            if (!useLocalDMQ) {
                // A message flagged by checkPreviouslyUndelivered goes to the local DMQ under the
                // current reason. It keeps its earlier undelivered properties, because
                // setSidebandDataProperties skips it.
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
                    // An empty routing or the local node name counts as local. For a remote node,
                    // only a known connection of another route type forces the local DMQ with
                    // reason 25. An unknown node keeps the remote destination.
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

        private void setSidebandDataProperties(int reason, Map<String, Object> dmqprops) {
            // Reason and timestamp are stamped only the first time a message is undelivered.
            if (!previouslyUndelivered) {
                props.put("JMS_SonicMQ_undeliveredReasonCode", reason);
                props.put("JMS_SonicMQ_undeliveredTimestamp", new Date().getTime());
                if (dmqprops != null) {
                    for (String key : dmqprops.keySet()) {
                        // Only keys with the vendor prefix are copied. Null keys and null values
                        // are ignored. A matching key overwrites the reason code set above.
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

        private String getUndeliveredDestination() {
            String result = null;
            // A non-String value is treated as if no undelivered destination were set.
            if (props.get("JMS_SonicMQ_destinationUndelivered") instanceof String) {
                result = (String) props.get("JMS_SonicMQ_destinationUndelivered");
            }
            return result;
        }

        private IMgram resolveQueues(IMgram existingMgram) {

            IMgram newM = existingMgram;
            // Each step below may switch useLocalDMQ on, so it is checked again after the queue is
            // set up.
            if (undelDestInfo != null && !useLocalDMQ) {
                newM = setupNewMgram(newM);

                if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
                    undelQueue = null;
                    scratch = new AMPScratchPad();
                    scratch.m_dmqOverride = true;
                } else {
                    undelQueue = setupUndelQueue(newM);
                }

                // The queue check failed, so the copy is dropped and the resolver's own mgram goes
                // to the DMQ.
                if (useLocalDMQ) {
                    newM = mgram;
                } else {
                    processLocalDmqMessage(newM);
                }
            }

            // Fallback target. m_dmq may be null, which handlePutMgramInternal checks for.
            if (undelDestInfo == null || useLocalDMQ) {
                undelDestIsQueue = true;
                undelDestIsRemoteTopic = false;
                undelQueue = m_dmq;
            }
            return newM;
        }

        private IMgram setupNewMgram(IMgram existingMgram) {

            // If cloning fails, the copy is the resolver's own mgram, so the edits below apply to
            // it.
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

        private IAgentQueue setupUndelQueue(IMgram newM) {

            // The last argument is true for non-queue destinations, which reach here only as
            // remote topics.
            IAgentQueue queue = resolveQueue(undelDestInfo.getISubject(), undelDestInfo.getRouting(),
                    !undelDestIsQueue);
            // An unresolvable destination sends the message to the local DMQ with reason 22.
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

        private void processLocalDmqMessage(IMgram newM) {
            if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
                m_agentReg.getMsgProc().lookUpSubscribers(newM, scratch, null);

                if (scratch.m_ptpClients.m_count > 0) {
                    // PTP subscribers need queue space reserved before dispatch.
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
                        // Releases the space reserved above, count times enqueued size. For
                        // example, 3 clients × 2,000 bytes gives 6,000.
                        m_routingQ.unreserve(
                                scratch.m_ptpClients.m_count * newM.getEnqueuedSize());
                    }
                }
                if (useLocalDMQ) {
                    reasonAddedToDMQ = 24;
                    // Any failure here records reason 24 and undoes the pending dispatch.
                    scratch.undoPubDispatch();
                }
            }
        }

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

        private DestinationInfo preserveUndelivered(boolean delete) throws InterruptedException {

            IMgram newM = mgram;
            // Must run before resolveQueues so that the copy made there inherits the tracking
            // number.
            allocateTrackingNumber(delete, newM);
            newM = resolveQueues(newM);
            // Properties are written onto whichever mgram resolveQueues returned, copy or
            // original.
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

            // Null means the message went to the local DMQ, not to the undelivered destination.
            return (useLocalDMQ ? null : undelDestInfo);
        }

        private void handlePutMgramInternal(boolean delete, IMgram newM) throws InterruptedException {
            // Only the local DMQ fallback can be null. In that case the message is logged at level
            // 2 and not stored.
            if (undelQueue == m_dmq && m_dmq == null) {
                // The dead message queue (DMQ) is not available for preserving undelivered
                // messages. The undelivered message is lost.
                BrokerComponent.getComponentContext().logMessage(
                        "Warning: Could not preserve message " + getMessageID(mgram) + ". Dead message queue does not exist.",
                        2);
            } else {
                if (checkDebugFlags(64) && origType == 2) {
                    debug("*** origType = NORMAL_TYPE; calling moveMsg");
                }

                m_qMsgStateMgr.moveMsg(newM, true, undelQueue.getQueueName(), delete,
                        (undelQueue.getQueueType() == 1));

                // Other targets already reserved their space through checkUnblockedAndReserveSync
                // in setupUndelQueue.
                if (undelQueue == m_dmq) {
                    // reserve space on DMQ:
                    m_dmq.reserve(newM);
                }
                AgentQueueProcessor.this.handlePutMgramInternal(newM, null, null, undelQueue, false,
                        undelQueue == m_routingQ, true);
            }
        }

        private void allocateTrackingNumber(boolean delete, IMgram newM) {
            //Need to allocate new tracking number for non-JMS Persistent messages
            //need to set new tracking number othwise only one tracking number is
            //allocated and it is treated as delivery/undeliverable
            if (!newM.isJMSPersistent() && !delete) {
                // An already guaranteed message keeps its tracking number.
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

            ISidebandData newSd = newM.getSidebandData();
            Hashtable<String, Object> newProps = newSd.getProperties();
            boolean setProperties = false;

            // Added only when a destination was named but not used.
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
                    // 0 marks a message that had no expiration.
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

                // A queue subject "orders" routed through node "NodeA" becomes "$Q.NodeA::orders".
                if (origNewM.isPTP())
                    origDest = "$Q." + origDest;

                newProps.put("JMS_SonicMQ_undeliveredOriginalJMSDestination", origDest);
            }

            if (setProperties)
                newSd.setProperties(newProps);
        }
    }
}
