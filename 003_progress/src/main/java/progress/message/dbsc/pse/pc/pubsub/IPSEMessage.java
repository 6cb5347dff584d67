/*
 * Describes one stored message. It holds its id, sequence number, size, expiration and timestamp,
 * an optional JMS message id and body, and a set of recipient client ids. PSEClientUndelMsgs adds
 * its client as a recipient with addRecipient when it queues an entry for the message, and removes
 * it with removeRecipient when that entry is cleaned up.
 */
package progress.message.dbsc.pse.pc.pubsub;

import java.util.Date;
import java.util.Iterator;

import progress.message.dbsc.data.IDbRef;
import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;
import progress.message.msg.IMgram;

/**
 * Interface to a PSE message
 * 
 */
public interface IPSEMessage extends IDbRef
{
  public IMgram getMgram();
  public long getMessageId();
  public long getSequenceNumber();
  public int  getMessageSize();
  public Date getExpiration();
  public Date getTimestamp();
  public String getJMSMessageId();
  public Iterator getRecipients();
  public long[] getRecipsArray();
  public boolean hasBody();
  public boolean hasJMSMessageId();
  public boolean hasRecipients();
  public int getRecipientCount();
  public PSEByteArrayWrapper getMessageBody();
  public boolean isExpired(long now);
  public boolean addRecipient(long cid);
  public boolean removeRecipient(long cid);
  public int removeAllRecipients();
  // update the messagebody if it hasn't already been set
  public boolean setMessageBodyIfNull(byte[] bytes);
  public void setMessageBody(PSEByteArrayWrapper bytes);
  public void setMessageBodyNullNoDestroy();
  public void setJMSMessageId(String id);
  public String toStringAll();
}
