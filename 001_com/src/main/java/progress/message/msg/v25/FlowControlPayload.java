/*
 * Carries a flow control payload that is a single byte holding a minimum priority. The byte field
 * is its own wire form, so there is no cached encoding: isDirty always answers false and sync does
 * nothing. Each call to toByteArray builds a fresh one-byte array. The static setMinPriority
 * patches that byte inside a buffer that is already encoded.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * Object representing the flow control mgram payload
 */
final class FlowControlPayload extends Payload implements IFlowControlHandle
{
  public FlowControlPayload( Mgram mgram )
  {
    super( mgram );
  }

  protected void dump() {
    PrintStream ps = SessionConfig.getLog();
    synchronized (ps) {
      ps.println("Min priority: "+m_priority);
    }
  }

  /**
   * Whole content of the payload; FLOW_CONTROL_PAYLOAD_LEN is its encoded size in bytes.
   */
  private byte m_priority;
  static final int FLOW_CONTROL_PAYLOAD_LEN = 1;

  protected boolean isDirty() {
    return false; // always in sync
  }

  static final int s_fcMemSize =
    MemoryUtil.estimateBaseSize(FlowControlPayload.payloadClass==null
                          ? (FlowControlPayload.payloadClass = classForName("progress.message.msg.v25.FlowControlPayload"))
                          : FlowControlPayload.payloadClass);

  static Class payloadClass;

  protected int memoryLength() {
    return s_fcMemSize;
  }

  /**
   * Reads exactly one byte and does not use the counter c.
   */
  protected void initPayloadFromStream( InputStream is, StreamUtilCounter c )
    throws IOException, EMgramFormatError
  {
    m_priority = StreamUtil.readByte(is);
  }

  protected byte[] toByteArray()
  {
    byte[] rval = new byte[FLOW_CONTROL_PAYLOAD_LEN];
    rval[0]=m_priority;
    return rval;
  }

  protected void sync() {
    // do nothing - always in sync
  }

  public void writeToStream( OutputStream os ) throws IOException
  {
      // OutputStream.write(int) writes only the low eight bits, which here is exactly the priority
      // byte, so no buffer is built.
      os.write(m_priority);
  }

  public int length() {
    return FLOW_CONTROL_PAYLOAD_LEN;
  }

  public byte getMinPriority() {
    return m_priority;
  }

  public void setMinPriority( byte p ) {
    m_priority=p;
  }

  /**
   * Overwrites byte 0 of an encoded buffer in place, for example one returned by toByteArray; an
   * empty array throws ArrayIndexOutOfBoundsException.
   */
  static void setMinPriority(byte p, byte[] b) {
    b[0]=p;
  }

  public IFlowControlHandle getFlowControlHandle() {
    return this;
  }

  public HashMap getPayloadProperties() {
    HashMap props = new HashMap();
    props.put("FC_MIN_PRIORITY", new Byte( m_priority ));
    return props;
  }

  public void setPayloadProperties(HashMap props) {
    // Needs a Byte under "FC_MIN_PRIORITY"; if the key is missing, unboxing throws
    // NullPointerException.
    m_priority = ((Byte)props.get("FC_MIN_PRIORITY")).byteValue();
  }
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
