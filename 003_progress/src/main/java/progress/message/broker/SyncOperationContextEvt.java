/*
 * Syncpoint variant of an operation-context add event: it reuses the parent's body and
 * constructors, reports its own type, and on replay re-adds the context through the
 * OperationContextManager singleton.
 */
package progress.message.broker;

import com.bradetec.wsp.OperationContext;
import com.bradetec.wsp.OperationContextManager;

public class SyncOperationContextEvt extends OperationContextAddEvt
{
  
  SyncOperationContextEvt(short type)
  {
    super(type);
  }
  
  public SyncOperationContextEvt(OperationContext oc)
  {
    super(oc);
  }
  
  public short type() { return  SYNC_OPERATION_CONTEXT_EVT_V7_5; } 

  public void redo(RecoveryMgr rm)
  {
    OperationContextManager.getOperationContextManager().redoAdd(this);
  }
}
