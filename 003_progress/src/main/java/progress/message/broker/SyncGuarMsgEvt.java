/*
 * Wraps a guaranteed-message event with three syncpoint flags (delivered, needs inbound guarantee
 * ack, canceled) so recovery can replay it. In both the log and stream forms, the flags are
 * written as three booleans ahead of the wrapped event. They are read back in the same order
 * before the inner event is decoded and cast to GuarMsgEvt. Replay passes the inner event and the
 * flags to the recovery manager.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * An event for a guar msg syncpoint
 **/
class SyncGuarMsgEvt extends LogEvent
{

  /**
   ***********************************************************************
   ** The event.
   **/
  private GuarMsgEvt m_evt;
  private boolean m_delivered;
  private boolean m_needIBGuarAck;
  private boolean m_canceled = false;
  /**
   * The default is 106, the type being written now. An event that was read keeps the type it was
   * read as here; type() always reports 106, the layout that is written.
   */
  private short m_eventType = SYNC_GUAR_MSG_EVT_V6_0;

  // Constructors

  SyncGuarMsgEvt(short version)
  {
    // Used when reading: the stored version decides whether the canceled byte is present in the
    // data.
    m_eventType = version;
  }
  
  SyncGuarMsgEvt(GuarMsgEvt evt, boolean delivered, boolean needIBGuarAck, boolean canceled)
  {
    m_evt = evt;
    m_delivered = delivered;
    m_needIBGuarAck = needIBGuarAck;
    m_canceled = canceled;
    setReplicateOnly(evt.isReplicateOnly());
  }

  public short type() { return  SYNC_GUAR_MSG_EVT_V6_0 ; } 

  protected int memSizeBody() 
  {
    return 9 + m_evt.memsize();
  }
  
  public boolean isCancelled()
  {
    return m_canceled;
  }

  protected int streamSizeBody()
  {
    return baseSize() + m_evt.streamLength();
  }

  protected int serializedSizeBody()
  {
    return baseSize() + m_evt.serializedLength();
  }

  private int baseSize()
  {
    return 
      1 +  // delivered
      1 +  // needIBGuarAck
      1;   // canceled

  }

  protected void writeBodyToLog(OutputStream out, long maxbytesParam)
    throws IOException, ELogEventTooLong
  {
    long maxbytes = maxbytesParam;
    // Only the three flag bytes are checked here; the remaining budget is handed to the wrapped
    // event's write2log, so a maxbytes of 100 leaves it 97.
    if (maxbytes < baseSize())
      throw new ELogEventTooLong(this);

    writePreEvent(out);
    maxbytes -= baseSize();
    m_evt.write2log(out, maxbytes);
  }

  private void writePreEvent(OutputStream os) throws IOException
  {
    StreamUtil.writeBoolean(m_delivered, os);
    StreamUtil.writeBoolean(m_needIBGuarAck, os);
    StreamUtil.writeBoolean(m_canceled, os);
  }
  
  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
    throws IOException
  {
    writePreEvent(os);
    m_evt.writeToStream(os, tteTTLConvert);
  }
  
  private void readPreEvent(InputStream in) throws IOException
  {
    m_delivered = StreamUtil.readBoolean(in);
    m_needIBGuarAck = StreamUtil.readBoolean(in);
    // Only the current version carries the canceled byte; records of other versions leave
    // m_canceled at false.
    if(m_eventType == SYNC_GUAR_MSG_EVT_V6_0)
    {
      m_canceled = StreamUtil.readBoolean(in);
    }
  }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
    throws IOException, EInvalidLogEvent, EMgramFormatError
  {
    readPreEvent(in);
    LogEvent evt = (LogEvent) LogEvent.readFromStream(in, tteTTLConvert);
    // Any decoded event that is not a GuarMsgEvt is reported as an unknown log event type, using
    // that event's own type number.
    try {
      m_evt = (GuarMsgEvt) evt;
    } catch (ClassCastException e) {
      throw new EUnknownLogEventType(evt.type()+"");
    }
  }
  
  protected void readBodyFromLog(InputStream in)
    throws IOException, EInvalidLogEvent, EMgramFormatError
  {
    readPreEvent(in);
    // The log form decodes the inner event with the log reader rather than the stream reader,
    // mirroring writeBodyToLog, which writes it with write2log.
    LogEvent evt = LogEvent.readFromLog(in);
    try {
      m_evt = (GuarMsgEvt) evt;
    } catch (ClassCastException e) {
      throw new EUnknownLogEventType(evt.type()+"");
    }
  }

  public void redo(RecoveryMgr rm)
  {
    rm.redoSyncGuarMsg(m_evt, m_delivered, m_needIBGuarAck, m_canceled);
  }

  public String toString()
  {
    return super.toString() + "Syncpoint: message " + m_evt.toString();
  }


}
