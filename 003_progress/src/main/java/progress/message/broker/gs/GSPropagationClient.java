package progress.message.broker.gs;

import java.io.DataInput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.UnsubscribeEvt;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * The receiving side of global subscription propagation. It binds the broker's handlers for the
 * GSA subjects on the admin connection, and itself applies the proxy subscribe and unsubscribe
 * requests that other nodes send here (on behalf of the remote broker's GS client) and records
 * the request failures reported back for requests sent from here.
 */
class GSPropagationClient extends DebugObject implements IMessageHandler
{
    /** Failure reason sent back for a request that could not be applied (as for a refused reconcile entry). */
    private static final int REQUEST_REJECTED_REASON = 19;

    /**
     * Assigned last, after the subscription is submitted; if any step below throws, m_mh stays
     * null.
     */
    private AgentRegistrar m_reg;
    private GSManager m_manager;
    private GSTransport m_transport;
    private MessageHandler m_mh = null;
    private volatile boolean m_started = false;

    GSPropagationClient(AgentRegistrar reg, GSManager manager, GSTransport transport)
    {
        super("GSPropagationClient");
        m_reg = reg;
        m_manager = manager;
        m_transport = transport;
    }

    /** Requests are applied once the manager has started. */
    void start()
    {
        m_started = true;
    }

    synchronized void setupGSPropagationClientHandlers() throws EGeneralException
    {
        // Set-up runs at most once: a second call returns here, and the method lock keeps two
        // callers from both adding a handler.
        if (m_mh != null) {
            return;
        }
        MessageHandler mh = new MessageHandler();
        mh.setName("GS admin handler");
        mh.bind(GSTransport.SUBSCRIBE_SUBJECT, this);
        mh.bind(GSTransport.UNSUBSCRIBE_SUBJECT, this);
        mh.bind(GSTransport.REQUEST_FAILURE_SUBJECT, this);
        mh.bind(GSTransport.RECONCILE_SUBJECT, new GSReconciliationHandler(m_reg, m_manager, m_transport));
        mh.bind(GSTransport.RECONCILE_REJECTS_SUBJECT, new GSReconciliationRejectsHandler(m_reg, m_manager, m_transport));
        mh.bind(GSTransport.IB_RECONCILE_SUBJECT, new GSIBReconciliationHandler(m_reg, m_manager, m_transport));
        mh.bind(GSTransport.PING_SUBJECT, new GSPingHandler(m_reg, m_manager, m_transport));
        mh.bind(GSTransport.ADMIN_DELETE_SUBJECT, new GSAdminDeleteHandler(m_reg, m_manager, m_transport));
        // Guaranteed delivery is set before the handler is added to the admin connection.
        mh.setGuaranteed(true);
        m_reg.getAdminConnection().addMessageHandler(mh);
        // the requests of the remote nodes, for this broker alone
        mh.getSession().submitSubscription(GSTransport.GSA_SUBJECT_PREFIX + "#", m_manager.getLabel());
        m_mh = mh;
    }

    public void handleMessage(Session s, Envelope env)
    {
        // Requests arriving before start() or while the broker is not active are dropped, and no
        // failure is sent back.
        if (!m_started || !BrokerStateManager.getBrokerStateManager().isActive()) {
            return;
        }
        try {
            IMgram mgram = env.getMgram();
            // Only REQUEST_FAILURE_SUBJECT is bound here besides subscribe and unsubscribe, so
            // anything else is read as a failure report.
            if (m_transport.isGSASubscribe(mgram) || m_transport.isGSAUnsubscribe(mgram)) {
                applyRequest(env, GSRequest.deserialize(mgram.getPayloadInputStreamHandle()));
            }
            else {
                onRequestFailure(mgram.getPayloadInputStreamHandle());
            }
        }
        catch (IOException e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /**
     * Subscribes (or unsubscribes) the topic for the requesting remote broker's GS client. A stale
     * request (older virtual clock) is dropped; any other failure is reported back.
     */
    private void applyRequest(Envelope env, GSRequest req)
    {
        String node = req.getHomeNodeName();
        String broker = req.getHomeBrokerName();
        if (DEBUG) debug("applyRequest: " + req);
        try {
            // Called before the GS client id is looked up for the same node and broker.
            m_manager.createRemoteBrokerCC(node, broker);
            long clientID = m_reg.getRouterManager().getRemoteBrokerGSClientID(node, broker);
            if (req.getOpCode() == GSTransport.GS_UNSUBSCRIBE) {
                m_reg.unsubscribe(new UnsubscribeEvt(null, clientID, new Subject(req.getTopic()),
                                                     req.getVirtualClock()));
            }
            else {
                GSSubscribeEvt evt = new GSSubscribeEvt(env, clientID, new Subject(req.getTopic()),
                    m_manager.getLabel(), req.getSelectors(), true, req.getVirtualClock());
                // Waits for the flush; an interruption lands in the handler below.
                m_reg.subscribeAndWaitForFlush(evt, true, false, null);
            }
        }
        catch (EOldVirtualClockException e) {
            if (DEBUG) debug("applyRequest: stale request dropped: " + req);
        }
        catch (InterruptedException e) {
            // An interrupted request is neither applied nor reported as failed; the interrupt flag
            // is restored for the caller.
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            // The report names this node and broker as the reporter, with reason 19.
            m_transport.sendRequestFailure(req, Config.ROUTING_NODE_NAME, REQUEST_REJECTED_REASON,
                                           Config.BROKER_NAME);
        }
    }

    /**
     * A request sent from this broker failed: version, op code, remote node, home broker,
     * reporting broker, topic, clock, reason (as GSTransport.sendRequestFailure writes it).
     */
    private void onRequestFailure(DataInput in) throws IOException
    {
        // The version byte is read and ignored.
        in.readByte();
        int opCode = in.readInt();
        String remoteNode = in.readUTF();
        String homeBroker = in.readUTF();
        String reportingBroker = in.readUTF();
        String topic = in.readUTF();
        GSVirtualClock vc = GSVirtualClock.unserialize(in);
        int reason = in.readInt();
        // Reports for requests from other home brokers are read fully but not applied.
        if (homeBroker.equals(Config.BROKER_NAME)) {
            m_manager.onRequestFailure(opCode, remoteNode, topic, vc, reason, reportingBroker);
        }
    }
}
