/*
 * Log event for the join step of a global transaction, carrying only the base state-change data;
 * recovery replays it through the recovery manager's join handler, and typeStr labels it "join".
 */
package progress.message.broker;

class GlobalTxnJoinEvt
extends GlobalTxnStateChangeEvt {
    GlobalTxnJoinEvt(int tid, long requestId) {
        super(tid, requestId);
    }

    GlobalTxnJoinEvt(short typ) {
        super(typ);
    }

    public short type() {
        return GLB_TXN_JOIN_TYPE_V6_0;
    }

    public void redo(RecoveryMgr rm) {
        rm.redoTxnJoin(this);
    }

    protected String typeStr() {
        return "join";
    }
}
