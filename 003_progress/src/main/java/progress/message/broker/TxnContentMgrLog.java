package progress.message.broker;

import java.util.ArrayList;
import java.util.List;

import progress.message.util.DebugState;

/**
 * Defines an object that can be used to manage buffering the contents
 * of a Transaction in memory and/or persisting the contents to a log.
 *
 */
class TxnContentMgrLog extends TxnContentMgr {

    TxnContentMgrLog(Transaction t) {
		super(t);
		if (DebugState.GLOBAL_DEBUG_ON) {
			this.debugName("TxnContentMgrLog "+t.getTid());
		}
    }

    void commitMsgs(int lastMsgSeqNo, boolean retry)
        throws Exception {
        // Always delivers every queued message from the start, whatever lastMsgSeqNo is.
        super.commitMsgs(0, retry);
    }

    /**
     * Finalize all messages after transaction is flushed,
     * by sending storage acks for the receipt acks still
     * pending a storage ack, and clearing that list.
     */
    void finalizeMsgsAfterEventFlush() {

        /*
         * If the XOnce protocol is in play, need to send storage acks
         * back to the originator of each message in the transaction.
         */
        IClientContext owner = m_transaction.getOwnerCC();
        // Storage acks are only sent to XOnce owners; a null owner gets none.
        if (owner != null && owner.isXOnce()) {

            // work on a copy of the pending storage acks
            List<Long> pendingStorageAcks = new ArrayList(
                m_transaction.getReceiptAcksPendingStorageAck());
            long[] backTrackings = new long[pendingStorageAcks.size()];
            int count = 0;
            for (Long tracking : pendingStorageAcks) {
                backTrackings[count++] = tracking.longValue();
            }
            // Cleared before sending, so each ack in the copy is sent once.
            m_transaction.clearReceiptAcksPendingStorageAck();
            m_transaction.sendStorageAcks(backTrackings, true);
        }
    }

}
