/*
 * Declares one client's undelivered entry for a stored message. It holds the delivery flags, size,
 * dates, sequence number and an optional set of subject ids, and links back to the shared message
 * through getMessage. PSEClientUndelMsgs keys its set of entries by getMessageId.
 */
package progress.message.dbsc.pse.pc.pubsub;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Interface to a PSE undelivered message
 *  
 */
public interface IPSEUndelMsg
{
  public long getMessageId();
  public long getSequenceNumber();
  public boolean  getRedelivery();
  public boolean  getPersistent();
  public int      getMessageSize();
  public Date     getExpiration();
  public Date     getTimestamp();
  public boolean  getFromRemoteBroker();
  public IPSEMessage getMessage();

  public boolean isExpired(long now);
  public void setPersistent(boolean persistent);
  public void setFromRemote(boolean fromRemote);
  public void setRedelivery(boolean redelivery);
  public void setSequenceNumber(long seqNo);
 
  public void setUndelSubjectIds(Collection undelSubjectIds);
  public HashSet getUndelSubjectIds();
  public String toStringAll();
}
