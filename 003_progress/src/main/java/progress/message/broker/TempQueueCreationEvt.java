/*
 * Logs the creation of a temporary queue so that recovery can replay it through
 * RecoveryMgr.redoTempQueueCreationEvt. The body holds the queue type, name, client id, global
 * flag and maximum size, written and read in the same order. The creating request's envelope stays
 * in memory only. When the event is flushed, onFlush sends that requestor a single true reply, at
 * most once.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;

public class TempQueueCreationEvt 
    extends LogEvent
{
  private int m_maxSize;
  private int m_type;
  private long m_cid;
  private boolean m_isGlobal;
  private String m_queueName;
  // used only at runtime: to send a reply to the requestor if the
  // queue creation effect is persisted; the envelope is not persisted
  private Envelope m_env;
  /**
   * Starts true when there is no envelope, so onFlush never replies for events read back from the
   * log or built without a requestor.
   */
  private boolean  m_replyDone;

  public TempQueueCreationEvt()
  {
    super();
  }

  public TempQueueCreationEvt(long clientId,
                              int  queueType, 
                              String queueName, 
                              boolean isGlobal, 
                              int  maxSize,
                              Envelope env)
  {
    super();
    m_queueName = queueName;
    m_type = queueType;
    m_cid = clientId;
    m_isGlobal = isGlobal;
    m_maxSize  = maxSize;
    m_env = env;
    m_replyDone = env == null;
  }
  
  public short type()
  {
    return TEMP_QUEUE_CREATION_EVT;
  }

  protected int memSizeBody()
  {
    // Counts one unit per character of the queue name plus fixed terms, unlike serializedSizeBody,
    // which measures the encoded name.
    return m_queueName.length()
      + 4
      + 8  // cid
      + 1
      + 4
      + 8;
  }

  /* (non-Javadoc)
   * @see progress.message.broker.LogEvent#streamSizeBody()
   */
  public int streamSizeBody()
  {
    return serializedSizeBody();
  }

  public int serializedSizeBody()
  {
    // Sums to the same total as writeBody's fields: the encoded name, then 8 + 1 + 4 + 4 for cid,
    // flag, type and max size.
    return StringUtil.lengthUTF(m_queueName)
           + 8 // m_cid
           + 1 // m_isGlobal
           + 4 // m_type
           + 4;// m_maxSize
  }

  protected void writeBodyToLog(OutputStream os, long maxbytes)
    throws IOException, ELogEventTooLong
  {
    // Refuses to write a body larger than maxbytes, before anything is written.
    if (maxbytes < serializedSizeBody()) {
      throw new ELogEventTooLong(this);
    }

    writeBody(os);
  }

  private void writeBody(OutputStream os) throws IOException
  {
    StreamUtil.writeInt(m_type, os);
    StreamUtil.writeUTF(m_queueName, os);
    StreamUtil.writeLong(m_cid, os);
    StreamUtil.writeBoolean(m_isGlobal, os);
    StreamUtil.writeInt(m_maxSize, os);
  }

  /* (non-Javadoc)
   * @see progress.message.broker.LogEvent#writeBodyToStream(java.io.OutputStream, boolean)
   */
  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
    throws IOException
  {
    writeBody(os);
  }

   protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
   {
     // This must read in writeBody's order: type, then name, cid, global flag and max size.
     m_type = StreamUtil.readInt(is);
     m_queueName = StreamUtil.readUTF(is);
     m_cid = StreamUtil.readLong(is);
     m_isGlobal = StreamUtil.readBoolean(is);
     m_maxSize = StreamUtil.readInt(is);
   }

  public String getQueueName()
  {
    return m_queueName;
  }

  public long getClientID()
  {
    return m_cid;
  }

  public boolean isGlobal()
  {
    return m_isGlobal;
  }

  public int getMaxSize()
  {
    return m_maxSize;
  }

  public int getType()
  {
    return m_type;
  }

  /* (non-Javadoc)
   * @see progress.message.broker.LogEvent#redo(progress.message.broker.RecoveryMgr)
   */
  public void redo(RecoveryMgr rm)
  {
    rm.redoTempQueueCreationEvt(this);
  }
  public String toString()
  {
    return super.toString() + "TempQueueCreationEvt";
  }
  protected void onFlush()
  {
    boolean reply = false;
    // The flag is tested and set together under the lock, so concurrent or repeated flushes send
    // at most one reply.
    synchronized (this) {
      reply = ! m_replyDone;
      m_replyDone = true;
    }
    if (reply) {
      try {
	// The reply holds a single true value and goes through the admin session to the stored
	// envelope.
	Message rep = new Message();
	rep.writeBoolean(true);
	AgentRegistrar.getAgentRegistrar().getAdminSession().reply(rep, m_env, false);
      }
      catch (ESecurityPolicyViolation spv) {
      }
      catch (EGeneralException ge) {
      }
    }
  }
}
