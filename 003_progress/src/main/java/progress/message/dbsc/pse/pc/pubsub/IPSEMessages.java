/*
 * Declares a set of stored messages that can be looked up by message id or by JMS message id, with
 * an iterator over each index. An iterator can start at a given message id. A message can be added
 * with its body as a plain byte array or as a PSEByteArrayWrapper. deleteIfNoRecips can be called
 * with either the message object or its id.
 */
package progress.message.dbsc.pse.pc.pubsub;

import com.odi.util.IndexIterator;

import java.util.Date;

import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;

/**
 * Interface to a set of PSE messages
 * 
 */
public interface IPSEMessages
{
  public long getMaxMessageId();
  public boolean messageExists(long seqNum);
  public int getCount();
  public boolean deleteIfNoRecips(IPSEMessage msg);
  public boolean deleteIfNoRecips(long msgId);
  public IPSEMessage getMessage(long msgId,
             long seqNum,
             int  size,
             Date expiration,
             Date timestamp);
  public boolean addMessage(long msgId,
            long seqno,
            int  size,
            Date expiration,
            Date timestamp,
            String jmsMsgId,
            byte[] body);
  public boolean addMessage(long msgId,
            long seqno,
            int  size,
            Date expiration,
            Date timestamp,
            String jmsMsgId,
            PSEByteArrayWrapper body);
  
  public void removingMsg(IPSEMessage msg);
  
  public IPSEMessage get(String jmsMsgId);
  public IPSEMessage get(long msgId);
  public IndexIterator getIterator();
  public IndexIterator getIterator(long msgId);
  public IndexIterator getJMSIdIterator(String jmsMsgId);
  
  public String toStringAll();
}
