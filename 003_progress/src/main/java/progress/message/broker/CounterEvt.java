package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Log record holding a counter category and the first value of a newly started block.
 */
class CounterEvt extends LogEvent
{
  private short m_category;
  private long m_id;
  
  CounterEvt(short category, long id)
  {
    m_category = category;
    m_id      = id;
  }
  
  CounterEvt()
  {
  }
  
  public short type()
  {
    return COUNTER_TYPE;
  }
  
  protected int memSizeBody()
  {
    return 12;
  }
  
  // figure out how big the event writes itself to the stream
  public int streamSizeBody()
  {
    return serializedSizeBody();
  }

  public int serializedSizeBody()
  {
    return 12;
  }


  protected void writeBodyToLog(OutputStream out,
                                long maxbytes) 
    throws IOException, ELogEventTooLong
  {
    // Throws instead of writing when the remaining space is smaller than the body, so no partial
    // record is written.
    if (maxbytes < serializedSizeBody()) {
      // not enough room to write the event
      throw new ELogEventTooLong(this);

    } else {
      this.writeBody(out);
    }
  }
  
  // write the contents of the event to the stream
  private void writeBody(OutputStream os) throws IOException
  {
    // The write order, category then id, must match readBodyFromStream.
    StreamUtil.writeShort(m_category, os);
    StreamUtil.writeLong(m_id, os);
  }
  
  
  
  protected  void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
  {
    this.writeBody(os);
  }
  
  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
  {
    m_category = StreamUtil.readShort(in);
    m_id       = StreamUtil.readLong(in);
  }

  // replay the counter value during recovery
  public void redo(RecoveryMgr rm)
  {
    // During recovery the logged value goes to RecoveryMgr for the matching counter.
    rm.redoCounter(m_category, m_id);
  }

  public String toString()
  {
    return super.toString() + "Counter category:"+m_category+", id="+m_id;
  }
}
