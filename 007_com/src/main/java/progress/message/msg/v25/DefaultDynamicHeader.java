/*
 * Implements the plain dynamic header as a single 4-byte message length. Before the payload is
 * attached, the length is the value read from the stream or set directly. Once the mgram's status
 * reaches 3, it is taken live from the mgram's payload length, so payload edits are reflected
 * without calling setMessageLength(). Protection hooks are no-ops, and getSecureDynamicHeader()
 * wraps this header in a SecureDynamicHeader.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SessionConfig;

public final class DefaultDynamicHeader
  extends DynamicHeader
{
  static final int s_dhMemSize = MemoryUtil.estimateBaseSize(DefaultDynamicHeader.class);

  /**
   * Last known length; authoritative only while the mgram's status is below 3.
   */
  private int m_messageLen = 0;

  private static final int DEFAULT_DYNAMIC_HEADER_LEN = 4;

  void dump()
  {
    PrintStream err = SessionConfig.getLog();
    synchronized(err){
       err.println("Message Length: " + getMessageLength());
    }
  }

  public Object clone(Mgram mgram) throws CloneNotSupportedException
  {
    return super.clone(mgram);
  }

  public Object shallowClone(Mgram mgram) throws CloneNotSupportedException
  {
    return super.shallowClone(mgram);
  }

  public Object protectedClone(Mgram mgram) throws CloneNotSupportedException
  {
    DefaultDynamicHeader clonedDynamicHeader =
                                           (DefaultDynamicHeader)super.clone(mgram);
    return clonedDynamicHeader;
  }

  public void protect()
  {
    //No-op
  }

  public DefaultDynamicHeader(Mgram mgram)
  {
    super(mgram);
  }

  /**
   * Reads the 4-byte length and moves the mgram to status 2, ahead of the payload.
   */
  void initDynamicHeaderFromStream(InputStream is) throws IOException {
    m_messageLen = StreamUtil.readInt(is);
    m_mgram.setStatus(2);
  }
  
  /**
   * At status 3 or more, it also stores the live payload length in m_messageLen, so the stored
   * value follows the payload.
   */
  public int getMessageLength()
  {
    if (m_mgram != null && m_mgram.getStatus() >= 3) {
      m_messageLen = m_mgram.getPayloadLength();
      return m_messageLen;
    }

    return m_messageLen;
  }

  /**
   * This uses the live payload length once the payload is present (status 3 or more), and falls
   * back to the stored length otherwise.
   */
  public byte[] toByteArray()
  {
    byte[] dHeader = new byte[DEFAULT_DYNAMIC_HEADER_LEN];
    if (m_mgram != null && m_mgram.getStatus() >= 3) {
      ArrayUtil.writeInt(dHeader, 0, m_mgram.getPayloadLength());
    } else {
      ArrayUtil.writeInt(dHeader, 0, m_messageLen);
    }

    return dHeader;
  }

  int length()
  {
    return DEFAULT_DYNAMIC_HEADER_LEN;
  }

  public void setMessageLength(int messageLen)
  {
    m_messageLen = messageLen;
  }
  
  /**
   * Writes the length into the first 4 bytes of a whole message array, matching the layout
   * produced by toByteArray().
   */
  static public void setMessageLength(int messageLen, byte[] msg)
  {
    ArrayUtil.writeInt(msg, 0, messageLen);
  }

  int memoryLength() 
  {
    return s_dhMemSize;
  }
  
  void writeToStream(OutputStream os) throws IOException {
    StreamUtil.writeInt(getMessageLength(), os);
  }

  /**
   * The protection argument is ignored; the output is the same 4 bytes as writeToStream(os).
   */
  void writeToStream(OutputStream os, IMessageProtection imp) throws IOException {
    writeToStream(os);
  }  

  public void writeToStream(OutputStream os, IMessageProtection imp, byte[] messageKey, byte[] digest) throws IOException {
    writeToStream(os);
  }  
  
  void sync() {
    //NoOp
  }
  
  boolean isDirty() {
    return false;
  }
  
  DynamicHeader getSecureDynamicHeader(IMessageProtection imp) {
    return new SecureDynamicHeader(imp, this);
  }
  
  DynamicHeader getNonSecureDynamicHeader() {
    return this;
  }
}
