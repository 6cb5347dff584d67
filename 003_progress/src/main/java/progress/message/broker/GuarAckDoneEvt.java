/*
 * Log event carrying one guaranteed-message tracking number. Its body is exactly that 8-byte long,
 * written the same way to the log and to a stream and read back by readBodyFromStream; on recovery
 * redo hands the number to the recovery manager's redoGuarAckDone.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 *
 * Log event recording that the guaranteed message with the given tracking
 * number has been acknowledged.
 *
 */
public final class GuarAckDoneEvt extends LogEvent
{
  private long m_tracking;

  public GuarAckDoneEvt(long tracking)
  {
    super();
    m_tracking = tracking;
  }

  /**
   * Used when the event is rebuilt from a stream; the tracking number stays 0 until
   * readBodyFromStream sets it.
   */
  public GuarAckDoneEvt()
  {
    super();
  }

  long getTracking()
  {
    return m_tracking;
  }
  

  public short type()
  {
    return IB_GUAR_ACK_DONE_TYPE;
  }

  protected int memSizeBody()
  {
    return 8;   
  }
  
  protected int streamSizeBody()
  {
    return serializedSizeBody();
  }

  protected int serializedSizeBody()
  {
    return 8;
  }

  protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
  {
    // Refuses to write when the space left in the log is smaller than the 8-byte body.
    if (maxbytes < serializedSizeBody())
      throw new ELogEventTooLong(this);
    StreamUtil.writeLong(m_tracking,out); 
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
  {
    StreamUtil.writeLong(m_tracking,os);
  }
  
  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
  {
    m_tracking = StreamUtil.readLong(in);
  }
  
  
  public void redo(RecoveryMgr rm)
  {
    rm.redoGuarAckDone(m_tracking);
  }

    public String toString() {
        return super.toString() + "Guar ack " + m_tracking + " acknowledged";
    }
}
