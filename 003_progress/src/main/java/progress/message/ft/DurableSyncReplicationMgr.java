package progress.message.ft;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * This class keeps track of the synchronization of pub/sub reliable messages during dynamic
 * synchronization.
 */
public class DurableSyncReplicationMgr extends DebugObject
{
  private long m_maxTrackingNum;
  private long m_currentTrackingNum;
  /**
   * Volatile so that threads calling suppressSynchronization see changes made by the syncing
   * thread.
   */
  private volatile boolean m_inDurableSync   = false;
  private boolean  m_replUndelMsgs    = false;

  public DurableSyncReplicationMgr()
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "DurableSyncReplicationMgr" : null);
  }

  /**
   * Called by agents to indicate that they are beginning a pub/sub reliable synchronization
   * @param maxTrackingNumber the maximum tracking number of a message to be synchronized
   */
  public void setInDurableDynamicSync(long maxTrackingNumber)
  {
    m_maxTrackingNum = maxTrackingNumber;
    // The maximum is written before the volatile flag, so a thread that sees the flag set also
    // sees the new maximum.
    m_inDurableSync  = true;
    m_replUndelMsgs  = true;
  }

  /**
   * Called by agents to indicate that the durable dynamic sync is complete
   */
  public void dynamicSyncComplete()
  {
    m_inDurableSync = false;
    m_replUndelMsgs = false;
  }

  /**
   * Called by agents to indicate that undelivered messages have been synchronized during
   * dynamic synchronization.
   */
  public void setUndelMsgsComplete()
  {
    // From here on, nothing is suppressed, even while the sync mode is still set.
    m_replUndelMsgs = false;
  }

  /**
   * Updates the current value for the max tracking number replicated,
   * so we can decide whether a check point update should be propagated or not based on whether
   * it is before or after this value.
   * @param currentTrackingNum the max tracking number replicated so far
   */
  public void setCurrentTrackingNum(long currentTrackingNum)
  {
    m_currentTrackingNum = currentTrackingNum;
  }

  /**
   * Determine if replication should be synchronized for a checkpoint msg with the given
   * <code>trackingNum</code>.
   *
   * @param trackingNum a message track ID to be queried for replication during durable syncing
   * @return true if the given message tracking ID should NOT be replicated, false otherwise.
   */
  public boolean suppressSynchronization(long trackingNum)
  {
    // A tracking number of -1 is never suppressed.
    if (trackingNum != -1 && m_inDurableSync)
    {
      if(m_replUndelMsgs)
      {
        // Only IDs in the range (current, max] are suppressed. With current 100 and max 500, ID
        // 100 replicates, 101 to 500 are suppressed, and 501 replicates.
        if(trackingNum <= m_currentTrackingNum)
        {
          if (DEBUG) debug("Update on replicated data, replicate: " + trackingNum);
          return false;
        }

        else if (trackingNum > m_maxTrackingNum)
        {
          if (DEBUG) debug("Update outside snapshot, replicate: " + trackingNum);
          return false;
        }

        if (DEBUG) debug("Suppressing: " + trackingNum + " Max Syncd: " + m_maxTrackingNum);
        return true;
      }
    }

    // Also reached while in sync mode once undelivered messages are complete.
    if (DEBUG) debug("Not in dynamic sync, replicate: " + trackingNum);
    return false;
  }
}
