package progress.message.msg.v26.broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.IMgram;
import progress.message.msg.IReplicatedMgramHandle;
import progress.message.msg.MgramFactory;
import progress.message.msg.StreamUtilCounter;
import progress.message.msg.v26.Mgram;
import progress.message.msg.v26.Payload;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * Specializes Payload for the replicated mgram (type 35), which carries a stored message to the
 * standby broker:
<pre>
tteTTLConvert   boolean   how the carried mgram's expiration is written
tracking        6 bytes   only if the mgram is guaranteed
mgram           the carried mgram in its stored (serialized) form, version byte first
</pre>
 */

final class ReplicatedMgramPayload extends Payload implements IReplicatedMgramHandle
{
  static final int s_replicatedMgramPayloadMemSize;

  static {
    s_replicatedMgramPayloadMemSize =
      MemoryUtil.estimateBaseSize(ReplicatedMgramPayload.class);
  }

  private IMgram m_replicatedMgram = null;

  private boolean m_tteTTLConvert = false;

  private long m_trackingNum;

  public ReplicatedMgramPayload(Mgram m)
  {
    super(m);
  }

  public ReplicatedMgramPayload(Mgram m, IMgram replicatedMgram,
				boolean tteTTLConvert)
  {
    super(m);
    m_replicatedMgram = replicatedMgram;
    m_tteTTLConvert = tteTTLConvert;
  }

  protected void dump()
  {
    PrintStream log = SessionConfig.getLog();
    synchronized(log) {
      // The tracking number exists only for a guaranteed mgram, matching the stream layout.
      if (m_mgram.isGuarenteed()) {
	log.println("Tracking Num: " + m_trackingNum);
      }
    }
    if (m_replicatedMgram != null)
      m_replicatedMgram.dump();
  }

  public void setGuarenteed(long tracking)
  {
    // Only stored here. It reaches the stream only if the outer mgram is guaranteed.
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
    // Needs m_replicatedMgram to be set. A payload with no carried mgram cannot be measured.
    return(s_replicatedMgramPayloadMemSize + m_replicatedMgram.memoryLength());
  }

  /**
   * The stored form of an operation mgram adds the count of its contained mgrams (an int) to
   * what the mgram itself counts.
   */
  public int length()
  {
    // Example: a guaranteed mgram whose carried mgram serializes to 100 bytes and has an operation
    // list gives 1 + 6 + 100 + 4 = 111.
    int result = 1 + (m_mgram.isGuarenteed() ? 6 : 0)
      + m_replicatedMgram.serializedLength();
    if (m_replicatedMgram.supportsOperationHandle()
	&& m_replicatedMgram.getOperationHandle().getMgramList() != null)
      result += 4;
    return result;
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
	   throws IOException, EMgramFormatError
  {
    m_tteTTLConvert = StreamUtil.readBoolean(is);
    if (m_mgram.isGuarenteed()) {
      // Whether tracking bytes are present is decided by the outer mgram. Its guaranteed state
      // must be known before this payload is read, and must match the writer's.
      m_trackingNum = StreamUtil.read6ByteLong(is);
    }
    // the version byte written first by the stored form
    StreamUtil.readByte(is);
    // The flag read first is passed on, so the carried mgram is read the way it was written.
    m_replicatedMgram =
      MgramFactory.getMgramFactory().unserialize(is, m_tteTTLConvert);
  }

  public void writeToStream(OutputStream os)
    throws IOException
  {
    // Write order must mirror initPayloadFromStream: flag, optional tracking, then the stored form
    // through the same factory.
    StreamUtil.writeBoolean(m_tteTTLConvert, os);
    if (m_mgram.isGuarenteed()) {
      StreamUtil.write6ByteLong(m_trackingNum, os);
    }
    MgramFactory.getMgramFactory().serialize(os, m_replicatedMgram,
					     m_tteTTLConvert);
  }

  protected IReplicatedMgramHandle getReplicatedMgramHandle()
  {
    return(this);
  }

  public IMgram getReplicatedMgram()
  {
    return(m_replicatedMgram);
  }

  /**
   * Payload bytes only. An IOException yields null instead of being thrown.
   */
  protected byte[] toByteArray()
  {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      writeToStream(baos);
      return(baos.toByteArray());
    }
    catch (IOException e) {
      return null;
    }
  }
}
