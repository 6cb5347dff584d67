package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

/**
 * An ObjectOutput that writes a new body for a default payload, as the payload's output stream
 * handle gives it out: the payload's body is replaced by what was written so far after every
 * write, without copying. Objects can be written in the broker only.
 */
public class DefaultPayloadOutputWrapper extends DataOutputStream implements ObjectOutput
{
  /**
   * Kept so that an object stream can be layered on the same body later.
   */
  private final BodyStream m_body;
  private ObjectOutputStream m_oos;

  /** Collects the bytes and hands its buffer to the payload as the body after each write. */
  private static final class BodyStream extends ByteArrayOutputStream
  {
    private final DefaultPayload m_pay;

    BodyStream(DefaultPayload pay)
    {
      m_pay = pay;
    }

    public synchronized void write(int b)
    {
      super.write(b);
      // The live buffer is passed together with count because it is usually longer than the data.
      // It is also replaced when it grows, so the payload has to be told again after every write.
      m_pay.setBody(buf, count);
    }

    public synchronized void write(byte[] b, int off, int len)
    {
      super.write(b, off, len);
      m_pay.setBody(buf, count);
    }
  }

  public DefaultPayloadOutputWrapper(DefaultPayload pay)
  {
    this(new BodyStream(pay));
  }

  private DefaultPayloadOutputWrapper(BodyStream body)
  {
    super(body);
    m_body = body;
  }

  public void writeObject(Object obj)
  throws IOException
  {
    if(!SessionConfig.IN_BROKER)
      throw new EAssertFailure("Cannot use mgram object serialization from client");
    if(m_oos == null)
      m_oos = new ObjectOutputStream(m_body);
    m_oos.writeObject(obj);
    // the object stream buffers; its bytes must reach the body now
    m_oos.flush();
  }

  public void close()
  throws IOException
  {
    // Closing the object stream flushes it and closes the body stream.
    if(m_oos != null) m_oos.close();
    super.close();
  }
}
