package progress.message.msg.v26.broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.broker.LogEvent;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.msg.v26.Mgram;
import progress.message.msg.v26.Payload;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.SessionConfig;

/**
 * Specializes Payload for use with StateEvents (mgram type 24):
<pre>
tteTTLConvert   boolean   how the event's times are written
tracking        6 bytes   only if the mgram is guaranteed
event           the event as IStateEvent.writeToStream writes it
</pre>
 */

final class StateEventPayload extends Payload implements IStateEventHandle
{
  /**
   * Fixed object overhead, measured once per class; memoryLength adds the event's own size to it.
   */
  static final int s_stateEventPayloadMemSize;

  static {
    s_stateEventPayloadMemSize =
      MemoryUtil.estimateBaseSize(StateEventPayload.class);
  }

  private IStateEvent m_event = null;

  private boolean m_tteTTLConvert = false;

  private long m_trackingNum;

  //Extract information useful for debugging
  protected void dump()
  {
    PrintStream log = SessionConfig.getLog();
    // Locking on the shared log keeps these lines from interleaving with other output.
    synchronized(log) {
      if (m_event != null) {
	log.print(m_event.toString());
	if (m_mgram.isGuarenteed()) {
	  log.print("Tracking Num: " + m_trackingNum);
	}
      }
    }
  }

  /**
   * Leaves the event null until initPayloadFromStream reads one from the stream.
   */
  public StateEventPayload(Mgram m)
  {
    super(m);
  }

  public StateEventPayload(Mgram m, IStateEvent event,
			   boolean tteTTLConvert)
  {
    super(m);
    m_tteTTLConvert = tteTTLConvert;
    m_event = event;
  }

  /**
   * The number is kept either way but is written and read only when the mgram is guaranteed.
   */
  public void setGuarenteed(long tracking)
  {
    m_trackingNum = tracking;
  }

  public long getGuarenteedTrackingNum()
  {
    return(m_trackingNum);
  }

  protected boolean isDirty()
  {
    return(false);
  }

  protected int memoryLength()
  {
    // Needs an event. After the one-argument constructor this is only true once
    // initPayloadFromStream has read one.
    return(s_stateEventPayloadMemSize + m_event.memsize());
  }

  /**
   * The flag byte, the tracking number of a guaranteed mgram, and the event.
   */
  public int length()
  {
    // Must match writeToStream byte for byte. Example: a guaranteed mgram with a 40-byte event
    // gives 1 + 6 + 40 = 47, and the same event unguaranteed gives 41.
    return (1 + (m_mgram.isGuarenteed() ? 6 : 0) + m_event.length());
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
	   throws IOException, EMgramFormatError
  {
    // The read order must match writeToStream: flag, tracking number only if guaranteed, then the
    // event. The flag decides how the event itself is read.
    m_tteTTLConvert = StreamUtil.readBoolean(is);
    if (m_mgram.isGuarenteed()) {
      m_trackingNum = StreamUtil.read6ByteLong(is);
    }
    // The event read from the stream is always a LogEvent, whatever IStateEvent was used when
    // sending.
    m_event = LogEvent.readFromStream(is, m_tteTTLConvert);
  }

  public void writeToStream(OutputStream os)
    throws IOException
  {
    StreamUtil.writeBoolean(m_tteTTLConvert, os);
    if (m_mgram.isGuarenteed()) {
      StreamUtil.write6ByteLong(m_trackingNum, os);
    }
    // Uses the same flag written first, so a reader decodes the event's times the way they were
    // written.
    m_event.writeToStream(os, m_tteTTLConvert);
  }

  protected IStateEventHandle getStateEventHandle()
  {
    return(this);
  }

  public IStateEvent getStateEvent()
  {
    return(m_event);
  }

  /**
   * Payload bytes only. An IOException yields null instead of being thrown.
   */
  protected byte[] toByteArray()
  {
    try {
      //exclude headers
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // A fresh in-memory stream receives only this payload, with no mgram header.
      writeToStream(baos);
      return(baos.toByteArray());
    }
    catch (IOException e) {
      return null;
    }
  }
}
