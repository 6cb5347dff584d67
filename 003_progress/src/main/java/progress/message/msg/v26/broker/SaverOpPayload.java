package progress.message.msg.v26.broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.msg.ISaverOpHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.msg.v26.Mgram;
import progress.message.msg.v26.Payload;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.SessionConfig;

/**
 * Specializes Payload for the database mgram (type 29), which carries a store operation to the
 * standby broker:
<pre>
tracking     6 bytes   only if the mgram is guaranteed
op type      byte      IReplicateableSaverOp.getType()
op           the operation as its writeToStream writes it
</pre>
 * On reading, the operation is rebuilt by the saver that runs it (queue saver, message saver or
 * route saver, by its type code), since the operations are inner classes of those savers.
 */

final class SaverOpPayload extends Payload implements ISaverOpHandle
{
  static final int s_saverOpPayloadMemSize;

  static {
    s_saverOpPayloadMemSize =
      MemoryUtil.estimateBaseSize(SaverOpPayload.class);
  }

  private IReplicateableSaverOp m_op = null;

  private long m_trackingNum;

  public SaverOpPayload(Mgram m)
  {
    super(m);
  }

  public SaverOpPayload(Mgram m, IReplicateableSaverOp op)
  {
    super(m);
    m_op = op;
  }

  protected void dump()
  {
    PrintStream log = SessionConfig.getLog();
    synchronized(log) {
      if (m_op != null) {
	log.print("SaverOp type " + m_op.getType() + ": " + m_op);
	if (m_mgram.isGuarenteed()) {
	  log.print(" Tracking Num: " + m_trackingNum);
	}
      }
    }
  }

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
    // Needs m_op to be set. A payload built from the one-argument constructor has none until it is
    // read.
    return(s_saverOpPayloadMemSize + m_op.memsize());
  }

  public int length()
  {
    // Example: a guaranteed mgram with an operation of length 40 gives 6 + 1 + 40 = 47.
    return ((m_mgram.isGuarenteed() ? 6 : 0) + 1 + m_op.length());
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
	   throws IOException, EMgramFormatError
  {
    // The tracking number comes first, and only for a guaranteed mgram, as in writeToStream.
    if (m_mgram.isGuarenteed()) {
      m_trackingNum = StreamUtil.read6ByteLong(is);
    }
    byte type = StreamUtil.readByte(is);
    m_op = buildSaverOp(type, is);
    // At this point the type byte has been consumed and the operation bytes after it are left
    // unread.
    if (m_op == null)
      throw new EMgramFormatError("Unknown saver op type: " + type);
  }

  /**
   * Rebuilds the operation of the given type code from the stream, through the saver that owns
   * that kind of operation.
   */
  private static IReplicateableSaverOp buildSaverOp(byte type, InputStream is)
    throws IOException, EMgramFormatError
  {
    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
    switch (type) {
    // Each code must be listed under the saver that can rebuild it. A code in no group makes
    // reading fail with EMgramFormatError.
    case IReplicateableSaverOp.QMSGSAVEOP:
    case IReplicateableSaverOp.QMSGDELETEOP:
    case IReplicateableSaverOp.QMSGCOMMITOP:
    case IReplicateableSaverOp.DBQMSGSAVEOP:
    case IReplicateableSaverOp.DBQMSGDELETEOP:
      // The saver's result is cast, so it must implement IReplicateableSaverOp.
      return (IReplicateableSaverOp) reg.getQueueMsgSaver().buildQMsgSaverOp(type, is);
    case IReplicateableSaverOp.MSGSAVEOP:
    case IReplicateableSaverOp.MSGDELETEALLOP:
    case IReplicateableSaverOp.MSGDELETEOP:
    case IReplicateableSaverOp.MSGUPDATEREDELIVERYOP:
    case IReplicateableSaverOp.MSGCOMMITOP:
    case IReplicateableSaverOp.MSGDURABLEOP:
    case IReplicateableSaverOp.DURABLEMSGTRIMOP:
      return (IReplicateableSaverOp) reg.getMsgSaver().buildMsgSaverOp(type, is);
    case IReplicateableSaverOp.ROUTESAVEOP:
    case IReplicateableSaverOp.ROUTEDELETEOP:
      return (IReplicateableSaverOp)
        reg.getRouterManager().getRouteForwarder().getRouteSaver().buildRouteSaverOp(type, is);
    default:
      return null;
    }
  }

  public void writeToStream(OutputStream os)
    throws IOException
  {
    if (m_mgram.isGuarenteed()) {
      StreamUtil.write6ByteLong(m_trackingNum, os);
    }
    // The type byte goes before the operation so the reader can pick the saver before reading the
    // operation's own bytes.
    StreamUtil.writeByte(m_op.getType(), os);
    m_op.writeToStream(os);
  }

  protected ISaverOpHandle getSaverOpHandle()
  {
    return(this);
  }

  public ISaverOp getSaverOp()
  {
    return(m_op);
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
