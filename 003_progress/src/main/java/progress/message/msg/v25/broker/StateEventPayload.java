/*
 * Carries an IStateEvent as an mgram payload, together with a tteTTLConvert flag and, for
 * guaranteed mgrams, a tracking number. The wire form is one flag byte, then a 6-byte tracking
 * number only when the owning mgram is guaranteed, then the event's own encoding written with that
 * flag. writeToStream and initPayloadFromStream follow this same order, so the mgram's guaranteed
 * state must be the same on both sides. The same three fields can also be exported and restored
 * through a property map.
 */
package progress.message.msg.v25.broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.broker.LogEvent;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.msg.v25.Mgram;
import progress.message.msg.v25.Payload;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.SessionConfig;

/**
 * Specializes Payload for use with StateEvents
 *
 */

final class StateEventPayload extends Payload implements IStateEventHandle
{
  /**
   * Estimated base memory size of this class, computed once; memoryLength adds the event's own
   * size to it.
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
  public void dump()
  {
    PrintStream log = SessionConfig.getLog();
    // Locks the shared log so that this dump's lines are not interleaved with output from other
    // threads. If no event is set, nothing is printed.
    synchronized(log) {
      if (m_event != null) {
	log.print(m_event.toString());
	if (m_mgram.isGuarenteed()) {
	  log.print("Tracking Num: " + m_trackingNum);
	}
      }
    }
  }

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
   * Only stores the tracking number. Whether the number is written or read is decided by
   * m_mgram.isGuarenteed(), not by this call.
   */
  public void setGuarenteed(long tracking)
  {
    m_trackingNum = tracking;
  }

  public long getGuarenteedTrackingNum()
  {
    return(m_trackingNum);
  }

  /**
   * Content is always produced on demand from the fields, so there is never cached state to flush,
   * and sync has nothing to do.
   */
  public boolean isDirty()
  {
    return(false);
  }

  public int memoryLength()
  {
    return(s_stateEventPayloadMemSize + m_event.memsize());
  }

  /**
   * The 1 counts the tteTTLConvert flag byte. The 6-byte tracking number written for guaranteed
   * mgrams is included when present.
   */
  public int length()
  {
    // For example, a guaranteed mgram whose event encodes to 40 bytes gives 1 + 6 + 40 = 47.
    return (1 + (m_mgram.isGuarenteed() ? 6 : 0) + m_event.length());
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
	   throws IOException, EMgramFormatError
  {
    m_tteTTLConvert = StreamUtil.readBoolean(is);
    if (m_mgram.isGuarenteed()) {
      m_trackingNum = StreamUtil.read6ByteLong(is);
    }
    // The event is decoded with the flag read just before it, which is why the flag byte must come
    // first in the stream.
    m_event = (LogEvent) LogEvent.readFromStream(is, m_tteTTLConvert);
  }

  protected void sync()
  {
    //  intentionally empty
  }

  public void writeToStream(OutputStream os)
    throws IOException
  {
    if (m_tteTTLConvert) {
      StreamUtil.writeBoolean(true, os);
    }
    else {
      StreamUtil.writeBoolean(false, os);
    }
    if (m_mgram.isGuarenteed()) {
      StreamUtil.write6ByteLong(m_trackingNum, os);
    }
    m_event.writeToStream(os, m_tteTTLConvert);
  }

  public IStateEventHandle getStateEventHandle()
  {
    return(this);
  }

  public IStateEvent getStateEvent()
  {
    return(m_event);
  }

  public void setStateEvent(IStateEvent event)
  {
    m_event = event;
  }

  protected byte[] toByteArray()
  {
    try {
      //exclude headers
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      writeToStream(baos);
      return(baos.toByteArray());
    }
    catch (IOException e) {
      return null;
    }
  }

  public HashMap getPayloadProperties()
  {
    HashMap result = new HashMap();
    result.put("SE_EVENT", m_event);
    result.put("SE_TRACKING_NUM", new Long(m_trackingNum));
    result.put("SE_TTE_TTL_CONVERT",
	       new Boolean(m_tteTTLConvert));
    return(result);
  }

  /**
   * Expects all three keys written by getPayloadProperties, with a Long for the tracking number
   * and a Boolean for the flag.
   */
  public void setPayloadProperties(HashMap map)
  {
    m_event = (IStateEvent) map.get("SE_EVENT");
    m_trackingNum = ((Long) map.get("SE_TRACKING_NUM"))
      .longValue();
    m_tteTTLConvert = ((Boolean)
		       map.get("SE_TTE_TTL_CONVERT"))
      .booleanValue();
  }

}
