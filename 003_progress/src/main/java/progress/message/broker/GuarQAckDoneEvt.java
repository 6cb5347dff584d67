/*
 * Log event carrying one guaranteed queue-message tracking number, acknowledged at the sending
 * broker. The body is exactly that 8-byte long, written identically for log and stream and
 * restored by readBodyFromStream; on recovery redo passes the number to the recovery manager's
 * redoGuarQAckDone.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 *
 * Log event recording that the guaranteed queue message with the given
 * tracking number has been acknowledged at the sending broker.
 *
 */
public final class GuarQAckDoneEvt extends LogEvent
{
  private long m_tracking;

  public GuarQAckDoneEvt(long tracking)
  {
    super();
    m_tracking = tracking;
  }

  /**
   * Used when the event is rebuilt from a stream; the tracking number is 0 until
   * readBodyFromStream fills it.
   */
  public GuarQAckDoneEvt()
  {
    super();
  }

  long getTracking()
  {
    return m_tracking;
  }
  

  public short type()
  {
    return GR_GUAR_QUEUEACK_DONE_TYPE;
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
    // Refuses to write when fewer bytes remain in the log than the 8-byte body needs.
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
    rm.redoGuarQAckDone(m_tracking);
  }

    public String toString() {
        return super.toString() + "QMessage " + m_tracking + " acknowledged at sending broker";
    }
}
