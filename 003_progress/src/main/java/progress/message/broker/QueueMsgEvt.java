/*
 * Records in the log that a message was enqueued to a named queue. The event carries the message,
 * the original sender id and tracking number, a flag for whether a guaranteed ack is owed, a
 * transaction id, and cached priority, expiry and enqueued size. It is written as a pre-message
 * block, then the serialized message, then a post-message block, and it is read back in that same
 * order; which post-block fields are read depends on the type given at re-creation. On flush it
 * builds a tracker when a guaranteed ack is needed, then lets the transaction send storage acks or
 * falls back to sendAck. createTracker requires a sequence number, set by setSeqNo or by reading
 * the body.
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
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;

public class QueueMsgEvt extends LogEvent
{
  /**
   * Only the re-create constructor changes this, and it affects only which fields readPostMgram
   * reads. type() always reports V5_1, so a re-written event uses the newest layout.
   */
  private short m_eventType = QUEUE_MSG_TYPE_V5_1;
  private IMgram 			m_msg;
										
  private long 				m_orig_sender;
  private long 				m_orig_tracking;
  private String 			m_queueName;
  private boolean 			m_needGuarAck;
  private IClientContext	m_publisher;

  /**
   * Set under the lock in sendAck on the first call, whether or not an ack was actually sent, so
   * later calls send nothing.
   */
  private boolean			m_acked = false;
  // cache this for efficiency
  private AgentQueueMsgTracker m_tracker; 
  /**
   * Becomes true in setSeqNo or after a body is read; createTracker refuses to run while it is
   * false.
   */
  private boolean			m_seqNoSet = false;

  private int				m_tid;
  /**
   * Because this is never written, an event re-read from a log or stream always has it false.
   */
  private boolean 			m_batchedPublish; // not persisted
  private boolean 			m_splitBatch=false;
  private boolean 			m_isTempQueue;
  private byte 				m_priority;
  private long				m_expiration;
  private long				m_enqueuedSize; // 8b

  QueueMsgEvt(String queueName,
	      IClientContext publisher,
	      IMgram msg,
	      boolean needGuarAck,
	      boolean isTempQueue)
    {
      // Checked here because the name is interned below and later written as UTF.
      if (queueName == null) { throw new EAssertFailure("null queue name"); }

      m_publisher 		= publisher;
      m_orig_sender	= msg.getBrokerHandle().getSenderID();
      m_orig_tracking 	= msg.getGuarenteedTrackingNum();
      setReplicateOnly(msg.isNonPersistentReplicated()); // marks the event as non-persistent where applicable
      m_msg 			= msg;
      m_needGuarAck 	= needGuarAck;
      m_queueName 		= queueName.intern();
      m_isTempQueue 	= isTempQueue;
      m_priority    	= msg.getPriority(); 	 // for efficiency
      m_expiration  	= msg.getTTE(); 	 // for efficiency
      m_enqueuedSize	= msg.getEnqueuedSize(); // for efficiency

      // For type 27 the message carries a batch handle, and batchSize+1 sequence numbers are
      // reserved; a batch of 4 reserves 5. For these messages m_batchedPublish stays false.
      if (msg.getType() == 27)
	{
	  // Save sequence numbers for msgs in batch, might need to split
	  IBatchHandle batchHandle = msg.getBatchHandle();
	  int batchSize = batchHandle.getBatchSize();
	  // Allocate one sequence number for each batch member
	  // Parts of batch may be deleted and returned to PO event
	  setNumSeqNos(batchSize+1);
	}
      else 
	m_batchedPublish = msg.getBrokerHandle().isBatchedPublish();
    }

  /** For re-creation only; the given type selects the stored body layout to read. */  
  QueueMsgEvt(short type) { m_eventType = type; } 

  public IMgram getMessage() { return m_msg; }

  public short type() { return QUEUE_MSG_TYPE_V5_1; }
    
  public boolean isTempQueue() { return m_isTempQueue; }

  public long getOrigSender() { return m_orig_sender; }

  long getOrigTracking() { return m_orig_tracking; }

  boolean needGuarAck() { return m_needGuarAck; }

  String getLocalQueueName() { return m_queueName; }

  void setMessage(IMgram message) { m_msg = message; }

  void setLocalQueueName(String queueName) { m_queueName = queueName; }

  void setOrigSender(long origSender) { m_orig_sender = origSender; }
    
  void setOrigTracking(long origTracking) { m_orig_tracking = origTracking; }

  void setGuarAck(boolean needGuarAck) { m_needGuarAck = needGuarAck; }
  
  AgentQueueMsgTracker getTracker() { return m_tracker; }

  void setTransacted(int tid) { m_tid = tid; }
  void setNonTransacted() { m_tid = 0; }
  
  public boolean isTransacted() { return m_tid != 0; }

  int getTransactionId() { return m_tid; }

  // these are saved for efficiency
  byte getPriority() { return m_priority; }
  long getExpiration() { return m_expiration; }

  long getEnqueuedSize() { return m_enqueuedSize; }

  public boolean splitBatch() { return m_splitBatch; }

  public void setSplitBatch(boolean splitBatch) { m_splitBatch = splitBatch; }

  public boolean isBatchedPublish() { return m_batchedPublish; }

  /**
   * Besides storing the sequence number, this stamps it onto the message as its guaranteed
   * tracking number and enables createTracker.
   */
  public void setSeqNo(long seqno)
    {
      super.setSeqNo(seqno);
      m_seqNoSet = true;
      m_msg.setGuarenteed(seqno);
    }

  /**
   * Order matters: the tracker is created first, and only then can either the transaction or
   * sendAck acknowledge the publisher.
   */
  protected void onFlush()
    {
      // The tracker must be created before the ack is sent.
      if (m_needGuarAck)
	createTracker();
    
      if (isTransacted()) 
	{
	  // The transaction takes an array of tracking numbers; this event supplies only its own
	  // original tracking number.
	  long[] tracking = new long[1];
	  tracking[0] = m_orig_tracking;
	  try 
	    {
	      AgentRegistrar r = AgentRegistrar.getAgentRegistrar();
	      IBrokerTransaction t = r.getTransactionMgr().getTxn(m_tid);
	      boolean sent = t.sendStorageAcks(tracking,false);
	      // If the transaction reports the acks as sent, sendAck is skipped. If it reports false
	      // or throws EBrokerTxnFailure, control falls through to sendAck.
	      if (sent) return;
	    } 
	  catch (EBrokerTxnFailure ex)
	    { if (DEBUG) BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING); }
	}
	    
      sendAck();	      
    }

  /**
   * Adds 48 bytes of fixed cost, 2 bytes per queue-name char and the message's serialized length;
   * queue "orders" gives 48+12+len.
   */
  public int memSizeBody() 
    { 
      // fixed fields and overhead, plus queue name and message
      return 48 + (m_queueName.length()<<1) + m_msg.serializedLength();
    }

  public void saveMemory()
    {
      m_msg.saveMemory();
    }

  protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
    {
      // The size check runs before any byte is written, so an event too long for the log writes
      // nothing.
      if (maxbytes < serializedSizeBody())
	throw new ELogEventTooLong(this);
      writePreMgram(out);
      // The log form always passes false for the TTE/TTL conversion flag, and readBodyFromLog
      // reads it back without a flag.
      MgramSerializer.getMgramSerializer().serialize(out, m_msg, false);
      writePostMgram(out);
    }

  /**
   * Writes 8 bytes of sender, 8 bytes of tracking, 1 byte of ack flag, then the UTF queue-name
   * bytes. This must match readPreMgramFromStream and preMgramSize.
   */
  private void writePreMgram(OutputStream os) throws IOException
    {
      byte[] utfqname   = StringUtil.stringToUTF(m_queueName);
	    
      StreamUtil.writeLong(m_orig_sender,os);
      StreamUtil.writeLong(m_orig_tracking,os);
      StreamUtil.writeBoolean(m_needGuarAck,os);
      os.write(utfqname,0,utfqname.length);
    }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
      writePreMgram(os);
      MgramSerializer.getMgramSerializer().serialize(os, m_msg, tteTTLConvert);
      writePostMgram(os);
    }

  /**
   * The post block is 4+1+1+1+8+8 = 23 bytes, matching postMgramSize and the V5_1 branch of
   * readPostMgram.
   */
  private void writePostMgram(OutputStream os) throws IOException
    {
      StreamUtil.writeInt(m_tid,os);
      StreamUtil.writeBoolean(m_splitBatch,os);
      StreamUtil.writeBoolean(m_isTempQueue,os);
      StreamUtil.writeByte(m_priority,os);
      StreamUtil.writeLong(m_expiration, os);
      StreamUtil.writeLong(m_enqueuedSize, os);
    }

  private void readPreMgramFromStream(InputStream in) throws IOException
    {
      m_orig_sender   = StreamUtil.readLong(in);
      m_orig_tracking = StreamUtil.readLong(in);
      m_needGuarAck   = StreamUtil.readBoolean(in);

      m_queueName = StreamUtil.readUTF(in);
      // intern() ok here - once per event
      m_queueName = m_queueName.intern();
    }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException, EMgramFormatError
    {
      readPreMgramFromStream(in);
      m_msg = MgramSerializer.getMgramSerializer().unserialize(in,tteTTLConvert);
      finishReadyBody(in);
    }

  protected void readBodyFromLog(InputStream in) throws IOException, EMgramFormatError
    {
      readPreMgramFromStream(in);
      m_msg = MgramSerializer.getMgramSerializer().unserialize(in);
      finishReadyBody(in);
    }
  
  /**
   * Links the message back to this event and gives the same interned queue name to the message and
   * to every batch member. It reserves sequence numbers as the constructor does, then reads the
   * post block.
   */
  private void finishReadyBody(InputStream in) throws IOException
    {
      m_msg.getBrokerHandle().setLogEvent(this);
      String queueName = m_queueName.intern();
      m_msg.getBrokerHandle().setLocalQueueName(queueName);
      if (m_msg.getType() == 27)
	{
	  IBatchHandle batchHandle = m_msg.getBatchHandle();
	  int batchSize = batchHandle.getBatchSize();
	  // Allocate one sequence number for each batch member
	  // Parts of batch may be deleted and returned to PO event
	  setNumSeqNos(batchSize+1);
	  Iterator itr = batchHandle.getBatchIterator();
	  while (itr.hasNext())
	    {
	      IMgram submgram = (IMgram)itr.next();
	      submgram.getBrokerHandle().setLocalQueueName(queueName);
	    }
	}
      // A re-read event counts as sequenced, so createTracker can run on it without a call to
      // setSeqNo.
      m_seqNoSet = true;
      readPostMgram(in);
    }

  /**
   * V5_0 reads only the tid and clears the temp flag, V5_0_2 also reads splitBatch, and V5_1 reads
   * every post field.
   */
  private void readPostMgram(InputStream in) throws IOException
    {
      // Transactional entries
      if (m_eventType == QUEUE_MSG_TYPE_V5_0 ||
	  m_eventType == QUEUE_MSG_TYPE_V5_0_2 || 
	  m_eventType == QUEUE_MSG_TYPE_V5_1)
	{
	  m_tid = StreamUtil.readInt(in); 
	  m_isTempQueue = false;
	}
      // Batch entries
      if (m_eventType == QUEUE_MSG_TYPE_V5_0_2 || m_eventType == QUEUE_MSG_TYPE_V5_1)
	m_splitBatch = StreamUtil.readBoolean(in);
      if (m_eventType == QUEUE_MSG_TYPE_V5_1)
	{
	  m_isTempQueue = StreamUtil.readBoolean(in);
	  m_priority    = StreamUtil.readByte(in);
	  m_expiration	= StreamUtil.readLong(in);
	  m_enqueuedSize= StreamUtil.readLong(in);
	}
      else if (!m_splitBatch && (m_msg != null))
	{
	  m_priority 	= m_msg.getPriority();
	  if (m_msg.isTTE())
	    m_expiration = m_msg.getTTE();
	  m_enqueuedSize= m_msg.getEnqueuedSize();
	}
      			
    }
    
  public void redo(RecoveryMgr rm) { rm.redoQueueMsg(this); }

  /**
   * Sends the ack for this queued message to its publisher. If called more
   * than once, the ack is still sent at most once.
   */

  protected void sendAck()
    {
      AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

      boolean sendit;
      synchronized(this)
	{
	  // No ack goes out for a repeat call, a batched publish or a transactional publish, but
	  // m_acked is still set.
	  sendit = !m_acked && !m_batchedPublish && !m_msg.getBrokerHandle().isTransactionalPublish();
	  m_acked = true;
	}

      if (!sendit) return;

      // The client may no longer be registered; that case is caught below.
      try
	{
	  IClientContext cc = reg.getClient(m_orig_sender);

	  // Checking for isTransacted is redundant here, but we must prevent
	  // guaranteed acks from being sent for all transactional messages
	  // even if they are not transactional connections so check for both.
	  if (cc.isXOnce() && isTransacted()) return;
	    
	  if (m_needGuarAck)
	    {
	      boolean guar = true;
	      {
		// We must allocate our own seqno
		long ackTracking = reg.getLogManager().allocSeqNo();

		// Keeps only the low 48 bits; 0x0001000000000003 becomes 3.
		ackTracking = ackTracking & 0xffffffffffffL;
		// Interbroker and remote-broker senders have the ack recorded by their own component and
		// then get a built QAck mgram. Any other client is acked through sendQAck and the method
		// returns.
		if (InterbrokerHook.isSet() && cc.isInterbroker())
		  {
		    InterbrokerHook.sendingGuarQAck(ackTracking,m_orig_sender,m_orig_tracking);
		    if (DEBUG) debug("Sending guaranteed ack for QMessage " + m_orig_tracking +
				     " to IB sender " + m_orig_sender + " ackTracking= " + ackTracking);
		  }
		else if (cc.isRemoteBroker())
		  {
		    // Same logic as above
		    AgentRegistrar.getAgentRegistrar().getRouterManager().sendingGuarQAck(
											  ackTracking,m_orig_sender,m_orig_tracking);
		    if (DEBUG) debug("Sending guaranteed ack for QMessage " + m_orig_tracking +
				     " to GR Sender " + m_orig_sender + " ackTracking= " + ackTracking +
				     "our tracking= " + this.getSeqNo());
		  }
		// Let the clientconn send a buffered ack if possible
		else
		  {
		    cc.sendQAck(m_orig_tracking,m_msg);
		    return;
		  }
		// The ack tracking is carried as payload, so the tracking
		// field is set to -1.
		if (DEBUG) { debugSendingQAck(); }
		IMgram ack = MgramFactory.getMgramFactory().buildQAck(m_orig_tracking,-1,(short)0,guar,ackTracking,false, 0, cc.getChannel());
		// throwing EClientNotRegistered - racy!
		cc.sendThrough(ack);
		if (DEBUG) debug("QME - sent qack to " + m_orig_sender + "(CSC.NO_PARENT)" +
				 ", orig tracking " + m_orig_tracking + " for TK:" + m_msg.getGuarenteedTrackingNum());
	      }
	    }
	  else
	    {
	      // Without a guaranteed ack, the client connection alone sends the ack, keyed by the
	      // original tracking number.
	      if (DEBUG) { debugSendingQAck(); }
	      cc.sendQAck(m_orig_tracking,m_msg);
	      if (DEBUG) debug("QME - sent qack to " + m_orig_sender +
			       ", orig tracking " + m_orig_tracking + " for TK:" + m_msg.getGuarenteedTrackingNum());
	    }
	}
      catch (EClientNotRegistered e) { return; }
    }

 private void debugSendingQAck()
  {
    if (DEBUG)
      debug("QME - sending QAck; sender is " + m_orig_sender);
  }
    
  public String toString()
    {
      return super.toString() + "Persistent queue message; queue: " + m_queueName +
	(m_tid > 0?" Tid= "+ m_tid:"");
    }

  /**
   * The stream size uses the message's network length, while serializedSizeBody, which
   * writeBodyToLog checks, uses its serialized length.
   */
  public int streamSizeBody()
    {
      return preMgramSize() +
	m_msg.networkLength() +
	postMgramSize();
    }

  public int serializedSizeBody()
    {
      return preMgramSize() +
	m_msg.serializedLength() +
	postMgramSize();
    }

  private int preMgramSize()
    {
      byte[] utfqname = null;
      try { utfqname = StringUtil.stringToUTF(m_queueName); }
      catch (UTFDataFormatException e)
	{ if (DEBUG) BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); }
      // Mirrors writePreMgram: 8+8+1 bytes plus the UTF queue-name bytes.
      return
	+ 8 // orig_sender
	+ 8 // orig_tracking
	+ 1 // needGuarAck
	+ utfqname.length
	; // 
    }

  private int postMgramSize()
    {
      return 
	4+ // tid
	1+ // splitBatch
	1+ // isTempQueue
	1+ // getPriority
	8+ // getExpiration
	8; // getEnqueuedSize
    }

  /**
   * The tracker is created at most once under the lock. On EDuplicateKey a warning is logged and
   * m_tracker stays null.
   */
  void createTracker()
    {
      synchronized(this)
	{
	  if (m_tracker != null)
	    return;

	  if (!m_seqNoSet)
	    throw new EAssertFailure("Attempted to create queue message " +
				     "tracker without sequence nunber set!");
	  else
	    try 
	      {
		boolean startSplitting = splitBatch();
		m_tracker = new AgentQueueMsgTracker(getSeqNo(), this, m_needGuarAck,startSplitting);
	      } 

	    catch (EDuplicateKey e)
	      { BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR010") +
							   getSeqNo(),
							   e, Config.WARNING); }
	}
	
      // If the client disconnects, the publisher might be nulled out before
      // we get here.
      try
	{
	  // Only guaranteed, JMS-persistent, non-transactional publishes notify the publisher, which
	  // is looked up by sender id if it is null. The finally block always clears m_publisher, so
	  // only the first call can use the constructor's reference.
	  if (m_needGuarAck && m_msg.isJMSPersistent())
	    {
	      if (m_msg.getBrokerHandle().isTransactionalPublish()) return;
	      if (m_publisher == null)
		{
		  try
		    {
		      m_publisher = AgentRegistrar.getAgentRegistrar().getClient(m_orig_sender);
		    }
		  catch (EClientNotRegistered cnr) { return; }
		}

	      if (m_publisher.isInterbroker())
		{
		  InterbrokerHook.xOnceQMsgReceived(m_orig_sender, m_orig_tracking, m_tracker);
		  if (DEBUG) debug("Received xOnce qmsg from Interbroker: " + getSeqNo() + " Sender: " + m_orig_sender + " origTracking = " + m_orig_tracking);
		  return;
		}
	      else if (m_publisher.isRemoteBroker())
		{
		  AgentRegistrar.getAgentRegistrar().getRouterManager().xOnceQMsgReceived(m_orig_sender, m_orig_tracking, m_tracker);
		  if (DEBUG) debug("Received xOnce qmsg from RemoteBroker: " + getSeqNo() + " Sender: " + m_orig_sender + " origTracking = " + m_orig_tracking);
		  return;
		}
	      m_publisher.rcvdGuarQMsg(m_orig_tracking, m_tracker);
	    }
	}
      finally { m_publisher = null; }
    }
}
