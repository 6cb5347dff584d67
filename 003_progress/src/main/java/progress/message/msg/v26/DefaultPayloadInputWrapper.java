package progress.message.msg.v26;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

public class DefaultPayloadInputWrapper implements ObjectInput
{
  private DefaultPayload m_pay;
  private ByteArrayInputStream m_bais;
  private ObjectInputStream m_ois;
  private DataInputStream m_dis;

  public DefaultPayloadInputWrapper(DefaultPayload pay)
  {
    m_pay = pay;
    m_bais = new ByteArrayInputStream(m_pay.getRawBodyBuffer());
    m_dis = new DataInputStream(m_bais);
  }

  public Object readObject()
  throws ClassNotFoundException, IOException
  {
    if(!SessionConfig.IN_BROKER)
      throw new EAssertFailure("Cannot use mgram object serialization from client");
    if(m_ois == null) {
      m_ois = new ObjectInputStream(m_bais);
    }
    return m_ois.readObject();
  }

  public int read()
  throws IOException
  {
    return m_dis.read();
  }

  public int read(byte[] b)
  throws IOException
  {
    return m_dis.read(b);
  }

  public int read(byte[] b, int off, int len)
  throws IOException
  {
    return m_dis.read(b, off, len);
  }

  public long skip(long n)
  throws IOException
  {
    return m_dis.skip(n);
  }

  public int available()
  throws IOException
  {
    return m_bais.available();
  }

  public void close()
  throws IOException
  {
    m_dis.close();
    if(m_ois != null) m_ois.close();
    m_bais.close();
  }

  public void readFully(byte[] b)
  throws IOException
  {
    m_dis.readFully(b);
  }

  public void readFully(byte[] b, int off, int len)
  throws IOException
  {
    m_dis.readFully(b, off, len);
  }

  public int skipBytes(int n)
  throws IOException
  {
    return m_dis.skipBytes(n);
  }

  public boolean readBoolean()
  throws IOException
  {
    return m_dis.readBoolean();
  }

  public byte readByte()
  throws IOException
  {
    return m_dis.readByte();
  }

  public int readUnsignedByte()
  throws IOException
  {
    return m_dis.readUnsignedByte();
  }

  public short readShort()
  throws IOException
  {
    return m_dis.readShort();
  }

  public int readUnsignedShort()
  throws IOException
  {
    return m_dis.readUnsignedShort();
  }

  public char readChar()
  throws IOException
  {
    return m_dis.readChar();
  }

  public int readInt()
  throws IOException
  {
    return m_dis.readInt();
  }

  public long readLong()
  throws IOException
  {
    return m_dis.readLong();
  }

  public float readFloat()
  throws IOException
  {
    return m_dis.readFloat();
  }

  public double readDouble()
  throws IOException
  {
    return m_dis.readDouble();
  }

  public String readLine()
  throws IOException
  {
    return m_dis.readLine();
  }

  public String readUTF()
  throws IOException
  {
    return m_dis.readUTF();
  }
}
