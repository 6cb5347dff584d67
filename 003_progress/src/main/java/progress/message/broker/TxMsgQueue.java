/*
 * Queue form of a transacted message. Delivery marks the message as coming from the log, strips
 * its transaction through prepareForDelivery, resolves the publisher if needed, and hands the
 * message straight to the registrar's queue processor instead of using the base class's listener
 * path. An optional AgentQueueMsgTracker, attached with addDeliveryInfo, is switched to
 * non-transacted on delivery and cancelled on cancelMsg.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;

class TxMsgQueue extends TxMsg {
    IClientContext m_publisher;
    AgentQueueMsgTracker m_tracker;

    TxMsgQueue(IClientContext publisher, int tid, IMgram m) {
        super(tid, publisher.getId(), publisher, m);
        m_publisher = publisher;
        debugNameTxMsgQueue(tid);
    }

    /**
     * Used when only the publisher id is known; m_publisher stays null until deliverMsg looks up
     * the transaction's owner.
     */
    TxMsgQueue(long id, int tid, IMgram m) {
        super(tid, id, null, m);
        debugNameTxMsgQueue(tid);
    }

    private void debugNameTxMsgQueue(int tid) {
        if (DebugState.GLOBAL_DEBUG_ON) {
            debugName("TxMsgQueue " + tid);
        }
    }

    /**
     * Optional; without a tracker, both deliverMsg and cancelMsg skip the tracker steps.
     */
    void addDeliveryInfo(AgentQueueMsgTracker trk) {
        if (DEBUG)
            debug("Added delivery info for message " + trk);
        m_tracker = trk;
    }

    @Override
    void deliverMsg(int seq, boolean retry, Transaction txn) throws InterruptedException {
        if (DEBUG)
            debug("Delivering committed queue message; " + getMsg().getGuarenteedTrackingNum() + " seq=" + seq + " retry= " + retry);

        getMsg().getBrokerHandle().setTxnPublishFromLog(true);
        prepareForDelivery(getMsg(), seq, retry);

        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

        // If the lookup fails, the warning is logged and the message is still queued, with a null
        // publisher.
        if (m_publisher == null) {
            try {
                m_publisher = reg.getClient(txn.getOwner());
            }
            catch (EClientNotRegistered e) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }

        // The tracker is told the message is no longer transacted before the queue processor
        // receives it.
        if (m_tracker != null)
            m_tracker.setNonTransacted();
        reg.getQueueProc().newMgram(getMsg(), m_publisher, true, true);
    }

    @Override
    void cancelMsg() throws InterruptedException {
        if (DEBUG)
            debug("Canceling " + getMsg().getGuarenteedTrackingNum() + " tracker " + m_tracker);
        // With no tracker attached, cancelling has no effect.
        if (m_tracker != null) {
            m_tracker.canceled(false);
        }
    }

} // End of class TxMsgQueue
