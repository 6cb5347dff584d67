/*
 * Holds one message published inside a transaction and, at commit, turns it into an ordinary
 * non-transactional publish and passes it on for delivery. deliverMsg finds the publishing client
 * in one of three ways: the stored context, a registrar lookup by owner id, or the transaction's
 * owner when that id is 0. It fills a scratch pad from that client and calls prepareForDelivery to
 * strip the transaction marker. It then hands the message to the owner's connection listener or,
 * when there is none, to the registrar's message processor. Subclasses override deliverMsg and
 * cancelMsg for the pub/sub and queue cases.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

class TxMsg extends DebugObject {

    private IMgram m_msg;
    private int m_tid;
    private IClientContext m_owner;
    private long m_ownerCid;

    /**
     * Holds -1 until setOrigTracking is called, so callers can tell "never set" from a real
     * tracking number.
     */
    private long m_orig_tracking = -1;

    TxMsg(int tid, long ownerCid, IClientContext publisher, IMgram msg) {
        super(DebugState.GLOBAL_DEBUG_ON ? "TxMsg " + tid : null);
        m_msg = msg;
        m_tid = tid;
        m_owner = publisher;
        m_ownerCid = ownerCid;
    }

    /**
     * No client context is stored here, so deliverMsg must look the owner up through the registrar
     * using ownerCid.
     */
    TxMsg(int tid, long ownerCid, IMgram msg) {
        super(DebugState.GLOBAL_DEBUG_ON ? "TxMsg " + tid : null);
        m_msg = msg;
        m_tid = tid;
        m_ownerCid = ownerCid;
    }

    void setOrigTracking(long tracking) {
        m_orig_tracking = tracking;
    }

    long getOrigTracking() {
        return m_orig_tracking;
    }

    int getTid() {
        return m_tid;
    }

    int memoryLength() {
        return m_msg.memoryLength();
    }

    void deliverMsg(int seq, boolean retry, Transaction txn) throws EIntegrityCompromised, InterruptedException {
        if (DEBUG)
            debug("deliverMsg seq= " + seq + " ownercid= " + m_ownerCid + " owner= " + m_owner);

        // Only PTP or pub/sub mgrams are expected; any other type is logged as SEVERE, but
        // delivery still goes ahead.
        if (!m_msg.isPTP() && !m_msg.isPubSub()) {
            Throwable t = new EAssertFailure("Invalid mgram type in transaction: " + m_msg.getType());
            BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
        }

        AgentListener al = null;

        // The registrar is asked only when no context was given or found earlier; if the client is
        // not registered, EClientNotRegistered is thrown.
        try {
            if (m_owner == null)
                m_owner = AgentRegistrar.getAgentRegistrar().getClient(m_ownerCid);
        }
        catch (progress.message.broker.EClientNotRegistered e) {
            // Only an owner id of 0 falls back to txn.getOwner(); for any other unregistered id,
            // m_owner stays null and the message is delivered without a client context or
            // listener.
            if (m_ownerCid == (long) 0) {
                // no owner id known: fall back to the transaction's owner
                m_ownerCid = txn.getOwner();
                try {
                    m_owner = AgentRegistrar.getAgentRegistrar().getClient(m_ownerCid);
                }
                catch (progress.message.broker.EClientNotRegistered cnre) {
                    BrokerComponent.getComponentContext().logMessage(cnre, Config.WARNING);
                }
            }
        }

        AMPScratchPad scratch;
        scratch = new AMPScratchPad();

        // Setup the context from the clientContext.
        if (m_owner != null) {
            scratch.setClientContext(m_owner);
            AgentConnection conn = m_owner.getConnection();
            if (conn != null) {
                al = (AgentListener) conn.getListener();
            }
        }

        // This copies the reference, not the message, so prepareForDelivery and setSenderID change
        // m_msg itself.
        IMgram nonTxMgram = m_msg;
        prepareForDelivery(nonTxMgram, seq, retry);

        // must set the client id directly from the client
        if (m_owner != null) {
            // Runs after prepareForDelivery so the sender id reflects the resolved owner, which
            // may be the transaction owner found through the fallback.
            nonTxMgram.getBrokerHandle().setSenderID(m_owner.getId());
        }

        // deliver message
        // We have to handle this as a normal publish, now that it is a non-transactional
        // publish... set up a scratchpad to deliver the publish.
        if (al != null) {
            // A live connection's listener processes the message as a normal publish, using the
            // scratch pad's client context.
            al.handleNormalTxn(nonTxMgram, scratch);
        }
        else {
            // no listener available: hand the message to the message processor
            AgentMessageProcessor msgproc = AgentRegistrar.getAgentRegistrar().getMsgProc();
            msgproc.newMgram(nonTxMgram, scratch);
        }
    }

    IMgram getMsg() {
        return m_msg;
    }

    /**
     * Does nothing here; TxMsgPubSub and TxMsgQueue override it to cancel their trackers.
     */
    void cancelMsg() throws InterruptedException {
    }

    void forgetTracker() throws InterruptedException {
    }

    /**
     * Removes any transaction from the mgram, stamps it with this message's tid and the given
     * sequence, and marks it as a successor only on retry. For example, tid 7 and seq 3 give
     * setTxnPublish(7, 3).
     */
    void prepareForDelivery(IMgram m, int seq, boolean retry) {
        if (m.hasTxn()) {
            m.removeTxn();
        }

        m.getBrokerHandle().setTxnPublish(m_tid, seq);

        if (retry) {
            m.setSuccessor(true);
        }
    }
}
