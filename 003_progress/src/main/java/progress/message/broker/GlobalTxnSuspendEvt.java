/*
 * Log event marking a global transaction as suspended, holding only the inherited transaction id
 * and request id; replay routes it to the recovery manager's suspend handler.
 */
package progress.message.broker;

/**
 * This event logs the suspension of a global transaction.
 */
class GlobalTxnSuspendEvt extends GlobalTxnStateChangeEvt {
    GlobalTxnSuspendEvt(int tid,long requestId) {

        super(tid,requestId);
    }

    GlobalTxnSuspendEvt(short typ) {
        super(typ);
    }

    public short type() {
        return GLB_TXN_SUSPEND_TYPE_V6_0;
    }

    public void redo(RecoveryMgr rm) {
        rm.redoTxnSuspend(this);
    }

    protected String typeStr() {
        return "suspend";
    }
}
