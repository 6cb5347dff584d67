package progress.message.broker;

import java.util.ArrayList;

public interface IEventProcessor {
  
  public static final short LOG = 0;
  public static final short REPLICATION = 1;
  /**
   * This method processes log Events during initialization/recovery
   * time. The processor decides on how to deal with the different 
   * log events and in what order.
   * 
   * @return long the LSN for the replication log queue.
   * 
   * @throws EStartupFailure if the log events cannot be processed.
   */
  public long processEvents() throws EStartupFailure;

  /**
   * These redo calls replay log events during recovery.
   */
  public void redoDurableStats(ArrayList ids);
  public void redoSyncBegin();
  public void redoSyncEnd();
  /**
   * LOG and REPLICATION are short ids, 0 and 1, for the event sources processed.
   */
  public void redoSubscribe(SubscribeEvt se);

  /**
   * Method used to determine if this EventProcessor needs anything from
   * set up from recovery mechanism, the log. This method is different 
   * to needsRecovery in that this one check redo recovery while the other
   * checks undo recovery.
   * 
   * @return boolean, true if recovered, otherwise false.
   */
  public boolean recoveredFromLog();
}
