/*
 * Adapts ObjectOutput onto a DefaultPayload body. Primitive writes go through a DataOutputStream
 * into a byte buffer, and after every write that buffer and its filled length are handed to the
 * payload with setBody(). Objects are serialized into a separate ObjectOutputStream, and only the
 * bytes added since the last hand-off are appended, which keeps them in call order among the
 * primitive writes. close() finishes by giving the payload an exact-size copy.
 */
package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

public class DefaultPayloadOutputWrapper implements ObjectOutput {
  private DataOutputStream             m_os;
  private SneakyByteArrayOutputStream  m_baos;
  
  private ObjectOutputStream           m_oos;
  private ByteArrayOutputStream        m_obaos;
  /**
   * Number of object-stream bytes already appended to m_baos. For example, if the object stream
   * holds 30 bytes and this is 20, the next sync appends bytes 20 to 29 and sets it to 30.
   */
  private int                          m_oboasPos = 0;

  private DefaultPayload               m_pay;
  

  /**
   * Exposes ByteArrayOutputStream's protected buf so the payload can use it directly. The array
   * can be longer than size() and is replaced whenever the stream grows, so it must be handed over
   * again after each write.
   */
  class SneakyByteArrayOutputStream extends ByteArrayOutputStream {
    public byte[] getUnderlyingByteArray() {
      return buf;
    }
  }
  
  public DefaultPayloadOutputWrapper(DefaultPayload pay) {
    m_pay = pay;
    m_baos = new SneakyByteArrayOutputStream();
    m_os = new DataOutputStream(m_baos);
  }

  public void flush() throws IOException {
    synchronizeUnderlyingByteArrayReference();
  }

  /**
   * Flushes pending object-stream bytes and the DataOutputStream before reading the buffer;
   * otherwise setBody() would get a length that misses the latest write.
   */
  public void synchronizeUnderlyingByteArrayReference() throws IOException {
    if (m_obaos != null) {
      m_oos.flush();
      byte[] objBuff = m_obaos.toByteArray();
      int objBytesToWrite = objBuff.length - m_oboasPos;
      m_baos.write(objBuff, m_oboasPos, objBytesToWrite);
      m_oboasPos = objBuff.length;
    }
    m_os.flush();
    byte[] buf = m_baos.getUnderlyingByteArray();
    int bufLength = m_baos.size();
    m_pay.setBody(buf, bufLength);
  }

  
  /**
   * Each write method syncs right after writing, so the payload body is current after every call,
   * at the price of one setBody() per call.
   */
  public void writeShort(int v) throws IOException {
     m_os.writeShort(v);
     synchronizeUnderlyingByteArrayReference();
  }

  public void writeShort(short v) throws IOException {
    m_os.writeShort(v);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void writeInt(int v) throws IOException {
    m_os.writeInt(v);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void writeLong(long v) throws IOException {
    m_os.writeLong(v);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void write(int b) throws IOException {
    m_os.write(b);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void write(byte[] b) throws IOException {
    m_os.write(b);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void write(byte[] b, int off, int len) throws IOException {
    m_os.write(b, off, len);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void writeBoolean(boolean v) throws IOException {
    m_os.writeBoolean(v);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void writeByte(int v) throws IOException {
    m_os.writeByte(v);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void writeChar(int v) throws IOException {
    m_os.writeChar(v);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void writeFloat(float v) throws IOException {
    m_os.writeFloat(v);
    synchronizeUnderlyingByteArrayReference();    
  }

  public void writeDouble(double v) throws IOException {
    m_os.writeDouble(v);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeBytes(String s) throws IOException {
    m_os.writeBytes(s);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeChars(String s) throws IOException {
    m_os.writeChars(s);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeUTF(String str) throws IOException {
    m_os.writeUTF(str);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeObject(Object obj) throws IOException {
    // Object serialization is allowed only inside the broker; elsewhere it fails with
    // EAssertFailure before anything is written.
    if (!SessionConfig.IN_BROKER) {
      throw new EAssertFailure("Cannot use mgram object serialization from client");
    }
    // The object stream is created on the first object, so its stream header bytes enter the body
    // at that point and not before.
    if (m_obaos == null) {
      m_obaos = new ByteArrayOutputStream();
      m_oos = new ObjectOutputStream(m_obaos);
    }
    m_oos.writeObject(obj);
    synchronizeUnderlyingByteArrayReference();
  }

  /**
   * This appends only the object-stream bytes not yet copied, starting from m_oboasPos, and then
   * gives the payload a right-sized copy.
   */
  public void close() throws IOException {
    if (m_obaos != null) {
      m_oos.flush();
      byte[] objBuff = m_obaos.toByteArray();
      m_baos.write(objBuff, m_oboasPos, objBuff.length - m_oboasPos);
      m_oboasPos = objBuff.length;
    }
    byte[] buf = m_baos.toByteArray();
    m_pay.setBody(buf, buf.length);
    m_os.close();
    if (m_oos != null) {
      m_oos.close();
    }
  }
}
