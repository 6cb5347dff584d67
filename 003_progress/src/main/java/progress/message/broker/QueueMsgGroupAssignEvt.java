/*
 * Replicate-only log event recording that a message group on a queue is assigned to a receiver id;
 * redo hands all three values to the recovery manager. The body is the UTF queue name, the UTF
 * group name and an 8-byte receiver id. Stream and log share one layout and one size.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

public class QueueMsgGroupAssignEvt extends LogEvent
{
  private String	m_queueName;
  private String	m_groupName;
  private long		m_receiverId;

  /**
   * Fields stay null until readBodyFromStream fills them.
   */
  public QueueMsgGroupAssignEvt()  // for re-create
  {
    setReplicateOnly(true);
  }

  public QueueMsgGroupAssignEvt(String queueName, String groupName, long receiverId)
  {
    m_queueName = queueName;
    m_groupName = groupName;
    m_receiverId = receiverId;
    
    // this event is always replicate-only
    setReplicateOnly(true);
  }

  public short type()
  {
    return QUEUE_MSG_GROUP_ASSIGN_EVT;
  }

  public void redo(RecoveryMgr rm)
  {
    rm.redoQueueMsgGroupAssign(m_queueName, m_groupName, m_receiverId);
  }

  /**
   * Counts 2 bytes per char for each name plus 8 for the id; queue "q1" with group "g" gives 4+2+8
   * = 14.
   */
  protected int memSizeBody()
  {
    // estimated in main memory
    return (m_queueName.length() << 1 ) + (m_groupName.length() << 1) + 8;
  }

  protected int serializedSizeBody()  // on disk
  {
    return streamSizeBody();
  }

  protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
  {
    // The size is checked before writing, so an oversize event writes nothing.
    if (maxbytes < serializedSizeBody())
    {
      throw new ELogEventTooLong(this);
    }
    
    writeBody(os);
  }

  protected int streamSizeBody()
  {
    // The 8 id bytes plus each name's UTF byte length, the same order writeBody uses.
    int size = 8;  // receiverId

    try
    {
      size += StringUtil.stringToUTF(m_queueName).length;
      size += StringUtil.stringToUTF(m_groupName).length;
    }
    catch (UTFDataFormatException e)
    { if (DEBUG) BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); }

    return size;
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
  {
    writeBody(os);
  }
  
  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
  {
    // Reads in exactly the order writeBody writes; changing either side alone misaligns the
    // fields.
    m_queueName = StreamUtil.readUTF(in);
    m_groupName = StreamUtil.readUTF(in);
    m_receiverId = StreamUtil.readLong(in);
  }

  private void writeBody(OutputStream out) throws IOException
  {
    byte[] utfQueueName = StringUtil.stringToUTF(m_queueName);
    byte[] utfGroupName = StringUtil.stringToUTF(m_groupName);

    out.write(utfQueueName,0,utfQueueName.length);
    out.write(utfGroupName,0,utfGroupName.length);
    StreamUtil.writeLong(m_receiverId,out);
  }
  
  public String toString()
  {
    return super.toString() + m_queueName + " group=\"" + m_groupName + "\" receiver=" + m_receiverId;
  }
}
