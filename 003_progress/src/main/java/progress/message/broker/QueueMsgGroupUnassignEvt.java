/*
 * Replicate-only log event recording that one or more groups on a queue were unassigned; names are
 * collected with addGroupName before the event is written. The body is the UTF queue name, a
 * 4-byte group count, then each UTF group name. redo hands the queue name and the whole list to
 * the recovery manager.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

public class QueueMsgGroupUnassignEvt extends LogEvent
{
  private String		m_queueName;
  /**
   * Created at declaration so every constructor and readBodyFromStream can append; order is kept
   * and duplicates are not removed.
   */
  private List<String>	m_groupNames = new ArrayList<String>();

  public QueueMsgGroupUnassignEvt()  // for re-create
  {
    setReplicateOnly(true);
  }

  public QueueMsgGroupUnassignEvt(String queueName)
  {
    m_queueName = queueName;
    
    // this event is always replicate-only
    setReplicateOnly(true);
  }
  
  public QueueMsgGroupUnassignEvt(String queueName, String groupName)
  {
    this(queueName);
    addGroupName(groupName);
  }  
  
  public final void addGroupName(String groupName)
  {
    m_groupNames.add(groupName);
  }

  public short type()
  {
    return QUEUE_MSG_GROUP_UNASSIGN_EVT;
  }

  public void redo(RecoveryMgr rm)
  {
    rm.redoQueueMsgGroupUnassign(m_queueName, m_groupNames);
  }

  protected int memSizeBody()
  {
    // estimated in main memory
    int size = m_queueName.length() << 1;
    
    for(String groupName : m_groupNames)
      size +=  groupName.length() << 1;
    
    return size;
  }

  protected int serializedSizeBody()  // on disk
  {
    return streamSizeBody();
  }

  protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
  {
    if (maxbytes < serializedSizeBody())
    {
      throw new ELogEventTooLong(this);
    }
    
    writeBody(os);
  }

  protected int streamSizeBody()
  {
    int size = 0;

    try
    {
      size += StringUtil.stringToUTF(m_queueName).length;
      // Counts the int written before the names, so the count and the names must stay together in
      // writeBody.
      size += 4;  // number of group names
      
      for(String groupName : m_groupNames)
        size += StringUtil.stringToUTF(groupName).length;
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
    m_queueName = StreamUtil.readUTF(in);
    // The count is read first and governs the loop. Zero leaves the list as is, and the names are
    // appended to any already present.
    int numGroups = StreamUtil.readInt(in);
    
    for (int i = 0; i < numGroups; i++)
      addGroupName(StreamUtil.readUTF(in));
  }

  private void writeBody(OutputStream out) throws IOException
  {
    byte[] utfQueueName = StringUtil.stringToUTF(m_queueName);

    out.write(utfQueueName,0,utfQueueName.length);
    // The count precedes the names so readBodyFromStream knows how many UTF strings to read.
    StreamUtil.writeInt(m_groupNames.size(), out);
    
    for(String groupName : m_groupNames)
    {
      byte[] utfGroupName = StringUtil.stringToUTF(groupName);
      out.write(utfGroupName,0,utfGroupName.length);
    }
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder(super.toString());

    sb.append(m_queueName);
    // Produces text like: orders groups[2]: "a" "b".
    sb.append(" groups[").append(m_groupNames.size());
    sb.append("]:");
    
    for(String groupName : m_groupNames)
      sb.append(" \"").append(groupName).append('"');
    
    return sb.toString();
  }
}
