/*
 * Log event marking a global transaction as resumed; it stores only the inherited transaction id
 * and request id, and replay passes it to the recovery manager's resume handler.
 */
package progress.message.broker;

/**
 * This event logs the resumption of a global transaction.
 */
class GlobalTxnResumeEvt extends GlobalTxnStateChangeEvt {
    GlobalTxnResumeEvt(int tid,long requestId)
    {
        
        super(tid,requestId);
    }
    
    GlobalTxnResumeEvt(short typ)
    {
        super(typ);
    }
    
    public short type(){
        return GLB_TXN_RESUME_TYPE_V6_0;
    }

    
    public void redo(RecoveryMgr rm)
    {
        rm.redoTxnResume(this);
    }
    protected String typeStr()
    {
        return "resume";
    }
}
