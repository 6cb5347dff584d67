/*
 * Sync-replication form of the inbound RM event; it changes only the type tag, the string form and
 * how the event is replayed.
 */
package progress.message.broker;

import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;

/**
 * Event for RMTransport sync replication
 *
 */
public class SyncRMInboundEvt extends RMInboundEvt {

    public SyncRMInboundEvt (RMReceiveSequence rec) {
         super(rec);
    }

    SyncRMInboundEvt (short t) { super(t); }

    public short type() { return SYNC_RM_INBOUND_EVT_V7_5; }

    public void redo(RecoveryMgr r) {
        // Replay goes through the RM manager singleton; the recovery manager argument is not used.
        RMManager.getRMManager().redoSync(this);
    }

    /**
     * Return string representation.
     */
    public String toString() {
       return "SyncRMInboundEvt: "+summary();
    }
}
