package progress.message.dbsc.pse.pc.pubsub;

import com.odi.util.IndexIterator;
import com.odi.util.OSTreeSet;

import java.util.Collection;
import java.util.Date;

/**
 * Interface to PSE undelivered messages
 * 
 */
public interface IPSEClientUndelMsgs
{
  public long getClientId();
  public long getTotalSize();
  public long getMaxMessageId();
  public long getUndelSize();
  public OSTreeSet getAllUndel();
  public IPSEUndelMsg getUndelMsg(long msgId);

  public int getUndelCount();
  public IndexIterator getUndelIterator();
  /**
   * Positions at the given message id; PSEClientUndelMsgs falls back to the start of the set when
   * the id is negative.
   */
  public IndexIterator getUndelIterator(long msgId);

  // for adding a single message
  public boolean addUndel(
    long msgId, 
    long seqNum,
    int size,
    boolean redelivery,
    Date expiration,
    boolean fromRemote,
    boolean persistent,
    Collection multiSubjectIds,
    IPSEMessage message);
    
  // for deleting a single message
  public boolean deleteUndel(long msgId);
  // for deleting all messages up to AND INCLUDING  msgId
  public int deleteUndelLE(long msgId, int batchsize);
  // for deleting all messages
  public int deleteUndelAllNoCleanup(int batchsize);

  /**
   * Adds a signed delta, so a negative size reduces the running total.
   */
  public void updateTotalSize(int size);

  public String toStringAll();
}
