/*
 * Captures one queued message's state at a syncpoint so recovery can rebuild the queue entry. A
 * tracker supplies the tracking ids, receiver, queue name, transaction, priority, expiration and
 * size. The body is written to both the log and the stream as a pre-message part, an optional
 * serialized message and a post-message part. Reading follows the same three steps, after which
 * the local queue name is pushed into the message and any batched sub-messages. Older event
 * versions lack some post-message fields, which are then filled from the message itself.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Iterator;

import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;

public class SyncQueueMsgEvt extends LogEvent
{

  /**
   ***********************************************************************
   ** The message and receiver
   **/
  long          m_tracking;
  IMgram        m_msg;
  long          m_origSender;
  long          m_origTracking;
  boolean       m_needGuarAck;

  long          m_receiverId;
  boolean       m_delivered;
  String        m_queueName;
  long          m_oldTracking;
  boolean       m_parentExists = false;
  int           m_tid;
  private boolean m_splitBatch = false;
  boolean       m_isTemp;

  byte          m_priority;
  long          m_expiration;
  long          m_enqueuedSize;

  /**
   * Version the event was read as, which controls which post-message fields readPostMgram expects;
   * type() always reports V5_1, the layout that is always written.
   */
  short         m_eventType = SYNC_QUEUE_MSG_TYPE_V5_1;
  
  SyncQueueMsgEvt(AgentQueueMsgTracker tracker)
  {
    m_tracking = tracker.getTracking();
    m_msg = tracker.getMessage();
    
    if (m_msg != null)
      setReplicateOnly(m_msg.isNonPersistentReplicated());
    else
      setReplicateOnly(tracker.isReplicateOnly());

    m_needGuarAck = tracker.needGuarAck();
    // The original sender and tracking are captured, and later written, only when a guarantee ack
    // is needed.
    if (m_needGuarAck)
    {
      m_origSender = tracker.getOrigSender();
      m_origTracking = tracker.getOrigTracking();
    }
    m_delivered = tracker.isDelivered();

    m_receiverId = tracker.getReceiverId();
    m_oldTracking = tracker.getOldTracking();
    m_queueName = tracker.getLocalQueueName();
    // A null queue name is rejected here and again on read, so later code such as
    // configLocalQueueNames can rely on it.
    if(m_queueName == null)
    {
      throw new EAssertFailure("null queue name");
    }
    // When a parent tracker is present, the message body is neither written nor counted in the
    // sizes; only the parent flag is kept.
    if (tracker.getParentTracker() != null) 
      m_parentExists = true;
    m_tid = tracker.getTransactionId();
    m_isTemp = tracker.isTemporary();
    
    m_expiration = tracker.getExpiration();
    m_priority = tracker.getPriority();
    m_enqueuedSize = tracker.getEnqueuedSize();
    
    m_splitBatch = tracker.splitBatch();

    if(DEBUG)
      debug("Created; queueName = " + m_queueName);
  }

  SyncQueueMsgEvt(short type)
  {
    m_eventType = type;
  }
  
  public short type() { return  SYNC_QUEUE_MSG_TYPE_V5_1; } 

  protected int memSizeBody() 
  {
    // Worked example: with no message and a 10-character queue name, the size is 48 + 4 + 20 + 8 +
    // 1 + 1 + 8 + 8 = 98, since the name is counted at two bytes per character.
    int size = 
      48 +
      (m_msg != null ? m_msg.serializedLength() : 0) +
      4 +
      (m_queueName != null ? m_queueName.length() << 1 : 0) +
      8 +
      1 +
      1 +
      8 +
      8;
    return size;
  }

  public void saveMemory()
  {
    if (m_msg != null)
      m_msg.saveMemory();
  }

  public boolean splitBatch()
  {
    return m_splitBatch;
  }

  public void setSplitBatch(boolean splitBatch)
  {
    m_splitBatch = splitBatch;
  }

  protected int streamSizeBody()
  {
    // The message is counted only when it is held and has no parent, matching what
    // writeBodyToStream emits.
    return baseSize() +
      ((m_msg != null && !m_parentExists)? m_msg.networkLength(): 0);
  }


  protected int serializedSizeBody()
  {
    return baseSize()
      + ((m_msg != null && !m_parentExists)? m_msg.serializedLength(): 0);
  }


  // Size of the fixed fields plus the UTF-encoded queue name
  private int baseSize()
  {
    int result = 0;
    int namelen = 0;
    byte[] utfqname = null;

    if(m_queueName != null)
    {
      try
      {
        utfqname = StringUtil.stringToUTF(m_queueName);
      }

      catch(UTFDataFormatException e)
      {
        if (DEBUG)
          BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
      }

      namelen = utfqname.length;
    }

    // The fixed parts add up to 69 bytes, so a queue name that encodes to 10 UTF bytes gives 79.
    result += 15;

    result += 32 + namelen;
 
    result += 4;

    result++;
    result += 8;

    result++;
    result += 8;
    
    return result;
  }
  
  /**
   * Starts true; prepareToFire releases the log manager's limiter for this event and then clears
   * it.
   */
  private boolean m_delayLogLimiterRelease = true;
  
  public boolean delayLogLimiterRelease() 
  {
    return m_delayLogLimiterRelease;
  }
  
  //-----------------------------------------------------------------
  // prepareToFire
  //-----------------------------------------------------------------
  public void prepareToFire()
  {
    // The release happens before the flag is cleared, so delayLogLimiterRelease keeps returning
    // true until the release call has returned.
    AgentRegistrar.getAgentRegistrar().getLogManager().releaseLimiter(this);
    m_delayLogLimiterRelease = false;
  }

  protected void writeBodyToLog(OutputStream out, long maxbytes)
    throws IOException, ELogEventTooLong
  {
    // The whole body, including the serialized message, must fit in maxbytes; nothing is written
    // if it does not.
    if (maxbytes < serializedSizeBody())
      throw new ELogEventTooLong(this);

    writePreMgramToStream(out);
    
    if (m_msg == null || m_parentExists)
      StreamUtil.writeBoolean(false, out);
    else
    {
      StreamUtil.writeBoolean(true, out);
      // The log form always passes false for the TTE/TTL conversion flag, while the stream form
      // passes tteTTLConvert through.
      MgramSerializer.getMgramSerializer().serialize(out, m_msg, false);
    }

    writePostMgramToStream(out);
  }


  private void writePreMgramToStream(OutputStream os) throws IOException
  {
    StreamUtil.writeLong(m_tracking, os);
    
    StreamUtil.writeBoolean(m_needGuarAck, os);
    if (m_needGuarAck)
    {
      StreamUtil.writeLong(m_origSender, os);
      StreamUtil.writeLong(m_origTracking, os);
    }
    StreamUtil.writeBoolean(m_delivered, os);
    // A delivered message has no receiver, so the receiver id is written only for undelivered
    // ones; readPreMgram mirrors each such condition.
    if (!m_delivered)
    {
      StreamUtil.writeLong(m_receiverId, os);
    }
    if (m_queueName != null)
    {
      byte[] utfqname = StringUtil.stringToUTF(m_queueName);
      StreamUtil.writeBoolean(true, os );
      os.write(utfqname, 0, utfqname.length);
    }
    else
    {
      StreamUtil.writeBoolean(false, os );
    }
  }
  
  private void writePostMgramToStream(OutputStream os) throws IOException
  {
    // Zero means no old tracking: only the flag is written, and on read m_oldTracking then stays
    // at its default of zero.
    if (m_oldTracking != 0)
    {
      StreamUtil.writeBoolean(true, os);
      StreamUtil.writeLong(m_oldTracking, os);
    }
    else
      StreamUtil.writeBoolean(false, os);

    // write parent flag
    StreamUtil.writeBoolean(m_parentExists, os);
    // A transaction id of zero is treated as none and costs only the flag byte.
    if (m_tid != 0)
    {
      StreamUtil.writeBoolean(true, os);
      StreamUtil.writeInt(m_tid, os);
    }
    else
      StreamUtil.writeBoolean(false, os);

    // These trailing fields are read back only for the V5_0_2 and V5_1 layouts, and the ones after
    // the split-batch flag only for V5_1.
    StreamUtil.writeBoolean(m_splitBatch, os);
     
    StreamUtil.writeBoolean(m_isTemp, os);
 
    StreamUtil.writeByte(m_priority, os);

    StreamUtil.writeLong(m_expiration, os);
    
    StreamUtil.writeLong(m_enqueuedSize, os);
  }


  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
    throws IOException
  {
    writePreMgramToStream(os);
    
    if (m_msg == null || m_parentExists)
      StreamUtil.writeBoolean(false, os);
    else
    {
      StreamUtil.writeBoolean(true, os);
      MgramSerializer.getMgramSerializer().serialize(os, m_msg, tteTTLConvert);
    }

    writePostMgramToStream(os);
  }
  
  protected void readBodyFromLog(InputStream in)
    throws IOException, EInvalidLogEvent, EMgramFormatError
  {
    readPreMgram(in);

    boolean hasMsg = StreamUtil.readBoolean(in);
    if (hasMsg)
    {
      m_msg = MgramSerializer.getMgramSerializer().unserialize(in);
      // This runs right after the message is decoded because readPreMgram has already set the
      // non-null queue name it needs.
      configLocalQueueNames();
    }

    readPostMgram(in);
  }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
    throws IOException, EMgramFormatError
  {
    readPreMgram(in);

    boolean hasMsg = StreamUtil.readBoolean(in);
    if (hasMsg)
    {
      m_msg = MgramSerializer.getMgramSerializer().unserialize(in, tteTTLConvert);
      configLocalQueueNames();
    }

    readPostMgram(in);
  }
  
  private void configLocalQueueNames()
  {
    // The name is interned so the message and each of its sub-messages share one string instance.
    String queueName = m_queueName.intern();
    
    m_msg.getBrokerHandle().setLocalQueueName(queueName);
    
    // batch message: every sub-message gets the queue name too
    if (m_msg.getType() == 27)
    {
      IBatchHandle batchHandle = m_msg.getBatchHandle();
      
      Iterator itr = batchHandle.getBatchIterator();
      
      while (itr.hasNext())
      {
        IMgram subMgram = (IMgram)itr.next();

        subMgram.getBrokerHandle().setLocalQueueName(queueName);
      }
    }
  }
  
  private void readPostMgram(InputStream in) throws IOException
  {
    boolean hasOldTracking = StreamUtil.readBoolean(in);
    if (hasOldTracking)
      m_oldTracking = StreamUtil.readLong(in);

    // The parent flag and transaction id are read only for the V5_0, V5_0_2 and V5_1 layouts;
    // other versions leave them at their defaults.
    if (m_eventType == SYNC_QUEUE_MSG_TYPE_V5_0 || 
        m_eventType == SYNC_QUEUE_MSG_TYPE_V5_0_2 || 
        m_eventType == SYNC_QUEUE_MSG_TYPE_V5_1)
    {
      m_parentExists = StreamUtil.readBoolean(in);
      boolean hasTid = StreamUtil.readBoolean(in);
      if (hasTid)
        m_tid = StreamUtil.readInt(in);
    }
    
    if (m_eventType == SYNC_QUEUE_MSG_TYPE_V5_0_2 ||
        m_eventType == SYNC_QUEUE_MSG_TYPE_V5_1)
    {
      m_splitBatch = StreamUtil.readBoolean(in);
    }
    
    if (m_eventType == SYNC_QUEUE_MSG_TYPE_V5_1)
    {
      m_isTemp = StreamUtil.readBoolean(in);
      
      m_priority = StreamUtil.readByte(in);
      
      m_expiration = StreamUtil.readLong(in);
      
      m_enqueuedSize = StreamUtil.readLong(in);
    }
    else
    {
      // Expiration is copied only when the message has a TTE; a split batch or a missing message
      // leaves priority, expiration and size at zero.
      m_isTemp = false;
     
      // populate these from the message, unless this is a split batch
      
      if (!m_splitBatch && m_msg != null)
      {
        m_priority = m_msg.getPriority();

        if (m_msg.isTTE())
          m_expiration = m_msg.getTTE();

        m_enqueuedSize = m_msg.getEnqueuedSize();
      }
    }
  }
  
  private void readPreMgram(InputStream in) throws IOException
  {
    m_tracking = StreamUtil.readLong(in);

    m_needGuarAck = StreamUtil.readBoolean(in);
    if (m_needGuarAck)
    {
      m_origSender = StreamUtil.readLong(in);
      m_origTracking = StreamUtil.readLong(in);
    }
    
    m_delivered = StreamUtil.readBoolean(in);
    if (!m_delivered)
      m_receiverId = StreamUtil.readLong(in);
    
    boolean hasName = StreamUtil.readBoolean(in);
    // A missing name flag leaves m_queueName null, which the check below turns into an assertion
    // failure.
    if (hasName)
      m_queueName = StreamUtil.readUTF(in);
    if(m_queueName == null)
    {
      throw new EAssertFailure("null queue name");
    }
  }

  public void redo(RecoveryMgr rm)
  {
    rm.redoSyncQueueMsg(this);
  }


  public String toString()
  {
    // A null message is shown as (db), and the transaction id appears only when it is positive.
    return super.toString()
    + "QueueSyncpoint: message " + m_tracking
    + " Queue=" + m_queueName
    + " MsgSize=" + m_enqueuedSize
    + (m_msg == null ? " (db)" : "")
    + (m_tid > 0 ? " Tid=" + m_tid : "");
  }


}
