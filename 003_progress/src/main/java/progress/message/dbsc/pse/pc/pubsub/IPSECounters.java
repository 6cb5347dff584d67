/*
 * Declares getters and setters for three long counters: the sequence number, the topic database
 * size and the message id.
 */
package progress.message.dbsc.pse.pc.pubsub;

public interface IPSECounters 
{
  public void setSequenceNumber(long seq);
  public void setTopicDBSize(long size);
  public void setMessageId(long mid);
  public long getMessageId();
  public long getSequenceNumber();
  public long getTopicDBSize();
  public String toStringAll();
}
