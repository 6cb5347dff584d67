package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

public class DefaultPayloadOutputWrapper implements ObjectOutput
{
  private DataOutputStream m_os;
  private SneakyByteArrayOutputStream m_baos;
  private ObjectOutputStream m_oos;
  private ByteArrayOutputStream m_obaos;
  private int m_oboasPos = 0;
  private DefaultPayload m_pay;

  /** Exposes the internal buffer so it can be handed to the payload without copying. */
  class SneakyByteArrayOutputStream extends ByteArrayOutputStream
  {
    public byte[] getUnderlyingByteArray()
    { return buf; }
  }

  public DefaultPayloadOutputWrapper(DefaultPayload pay)
  {
    m_pay = pay;
    m_baos = new SneakyByteArrayOutputStream();
    m_os = new DataOutputStream(m_baos);
  }

  public void flush()
  throws IOException
  {
    synchronizeUnderlyingByteArrayReference();
  }

  public void synchronizeUnderlyingByteArrayReference()
  throws IOException
  {
    if(m_obaos != null) {
      // Append only the object bytes not yet copied into the body
      m_oos.flush();
      byte[] byteInfo = m_obaos.toByteArray();
      int objectSize = byteInfo.length - m_oboasPos;
      m_baos.write(byteInfo, m_oboasPos, objectSize);
      m_oboasPos = byteInfo.length;
    }
    m_os.flush();
    byte[] latest = m_baos.getUnderlyingByteArray();
    int len = m_baos.size();
    m_pay.setBody(latest, len);
  }

  public void writeShort(int x)
  throws IOException
  {
    m_os.writeShort(x);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeShort(short x)
  throws IOException
  {
    m_os.writeShort(x);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeInt(int x)
  throws IOException
  {
    m_os.writeInt(x);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeLong(long x)
  throws IOException
  {
    m_os.writeLong(x);
    synchronizeUnderlyingByteArrayReference();
  }

  public void write(int x)
  throws IOException
  {
    m_os.write(x);
    synchronizeUnderlyingByteArrayReference();
  }

  public void write(byte[] b)
  throws IOException
  {
    m_os.write(b);
    synchronizeUnderlyingByteArrayReference();
  }

  public void write(byte[] b, int off, int len)
  throws IOException
  {
    m_os.write(b, off, len);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeBoolean(boolean b)
  throws IOException
  {
    m_os.writeBoolean(b);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeByte(int b)
  throws IOException
  {
    m_os.writeByte(b);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeChar(int c)
  throws IOException
  {
    m_os.writeChar(c);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeFloat(float f)
  throws IOException
  {
    m_os.writeFloat(f);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeDouble(double d)
  throws IOException
  {
    m_os.writeDouble(d);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeBytes(String s)
  throws IOException
  {
    m_os.writeBytes(s);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeChars(String s)
  throws IOException
  {
    m_os.writeChars(s);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeUTF(String s)
  throws IOException
  {
    m_os.writeUTF(s);
    synchronizeUnderlyingByteArrayReference();
  }

  public void writeObject(Object obj)
  throws IOException
  {
    if(!SessionConfig.IN_BROKER)
      throw new EAssertFailure("Cannot use mgram object serialization from client");
    if(m_obaos == null) {
      m_obaos = new ByteArrayOutputStream();
      m_oos = new ObjectOutputStream(m_obaos);
    }
    m_oos.writeObject(obj);
    synchronizeUnderlyingByteArrayReference();
  }

  public void close()
  throws IOException
  {
    if(m_obaos != null) {
      m_oos.flush();
      byte[] byteInfo = m_obaos.toByteArray();
      m_baos.write(byteInfo, m_oboasPos, byteInfo.length - m_oboasPos);
      m_oboasPos = byteInfo.length;
    }
    byte[] b = m_baos.toByteArray();
    m_pay.setBody(b, b.length);
    m_os.close();
    if(m_oos != null) m_oos.close();
  }
}
