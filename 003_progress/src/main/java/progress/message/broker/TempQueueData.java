/*
 * Carries a temporary queue's name, type, global flag and maximum size, and writes or reads them
 * as a stream record. The order is name, type, flag, size, and readFromStream must keep it
 * matching writeToStream. The no-argument constructor exists for filling an instance from a
 * stream.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

public class TempQueueData
{
  private int m_type;
  private String m_queueName;
  private boolean m_isGlobal;
  private int m_maxSize;
  
  public TempQueueData()
  {
    super();
  }
  
  public TempQueueData(String name, int type, boolean isGlobal, int maxSize)
  {
    super();
    m_queueName = name;
    m_type = type;
    m_isGlobal = isGlobal;
    m_maxSize = maxSize;
  }
  
  public String getQueueName()
  {
    return m_queueName;
  }
  
  public int getQueueType()
  {
    return m_type;
  }
  
  public boolean isGlobal()
  {
    return m_isGlobal;
  }
  
  public int getMaxSize()
  {
    return m_maxSize;
  }
  
  public int size()
  {
    // An estimate that counts characters of the name, not encoded bytes, plus 4 + 1 + 4 for type,
    // flag and max size.
    return m_queueName.length() + 4 + 1 + 4;
  }
  
  public void writeToStream(OutputStream os) throws IOException
  {
    StreamUtil.writeUTF(m_queueName, os);
    StreamUtil.writeInt(m_type, os);
    StreamUtil.writeBoolean(m_isGlobal, os);
    StreamUtil.writeInt(m_maxSize, os);
    
  }
  
  public void readFromStream(InputStream is) throws IOException
  {
    m_queueName = StreamUtil.readUTF(is);
    m_type = StreamUtil.readInt(is);
    m_isGlobal = StreamUtil.readBoolean(is);
    m_maxSize = StreamUtil.readInt(is);
    
  }
}
