/*
 * Log event for the end step of a global transaction, carrying only the base state-change data;
 * recovery replays it through the recovery manager's end handler, and typeStr labels it "end".
 */
package progress.message.broker;

class GlobalTxnEndEvt
extends GlobalTxnStateChangeEvt {
    GlobalTxnEndEvt(int tid, long requestId) {
        super(tid, requestId);
    }

    GlobalTxnEndEvt(short typ) {
        super(typ);
    }

    public short type() {
        return GLB_TXN_END_TYPE_V6_0;
    }

    public void redo(RecoveryMgr rm) {
        rm.redoTxnEnd(this);
    }

    protected String typeStr() {
        return "end";
    }
}
