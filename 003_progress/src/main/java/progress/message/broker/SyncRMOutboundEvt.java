/*
 * Sync-replication form of the outbound RM event; it changes only the type tag, the string form
 * and how the event is replayed.
 */
package progress.message.broker;

import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

/**
 * Event for RMTransport sync replication
 *
 */
public class SyncRMOutboundEvt extends RMOutboundEvt {

    public SyncRMOutboundEvt (RMSendSequence rss) {
          super(rss);
    }

    SyncRMOutboundEvt (short t) { super(t); }

    public void redo(RecoveryMgr r) {
        // Replay goes through the RM manager singleton, and the recovery manager argument is
        // ignored.
        RMManager.getRMManager().redoSync(this);
    }

    /**
     * type tag.
     */
    public short type() { return SYNC_RM_OUTBOUND_EVT_V7_5; }

     public String toString() {
       return "SyncRMOutboundEvt: "+summary();
    }
}
