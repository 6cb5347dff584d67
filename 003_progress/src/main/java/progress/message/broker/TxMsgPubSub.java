/*
 * Pub/sub form of a transacted message, backed by a guaranteed-message tracker. The constructor
 * takes the original sender and the message from the tracker's event. Delivery re-marks the
 * message as guaranteed with the tracker's tracking number and as coming from the log before the
 * base class publishes it, and cancelling tells the tracker.
 */
package progress.message.broker;

import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;

class TxMsgPubSub extends TxMsg {

    AgentGuarMsgTracker m_tracker;

    TxMsgPubSub(int tid, AgentGuarMsgTracker trk) {
        super(tid, trk.getEvent().getOrigSender(), trk.getEvent().getMessage());
        m_tracker = trk;
        if (DebugState.GLOBAL_DEBUG_ON) {
            debugName("TxMsgPubSub " + tid + " trk= " + m_tracker.getTracking());
        }
        if (DEBUG)
            debug("Created ");
    }

    @Override
    void deliverMsg(int seq, boolean retry, Transaction txn) throws EIntegrityCompromised, InterruptedException {
        if (DEBUG)
            debug("delivering ");
        // The message is fetched from the tracker's event again rather than from getMsg(), so the
        // flags below go on whatever the event holds now.
        IMgram msg = m_tracker.getEvent().getMessage();
        msg.setGuarenteed(m_tracker.getTracking());
        msg.getBrokerHandle().setTxnPublishFromLog(true);
        // The caller's seq is ignored: pub/sub messages always go out with sequence 0.
        super.deliverMsg(0, retry, txn);
    }

    @Override
    void cancelMsg() {
        if (DEBUG)
            debug("Canceling " + m_tracker.getTracking());
        m_tracker.canceled();
    }

}//end of class
