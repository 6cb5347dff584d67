package progress.message.msg.v26;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

/**
 * An ObjectInput over the body of a default payload, as the payload's input stream handle
 * gives it out: it reads the body from its start up to the body length. Objects can be read in
 * the broker only.
 */
public class DefaultPayloadInputWrapper extends DataInputStream implements ObjectInput
{
  private final ByteArrayInputStream m_bais;
  private ObjectInputStream m_ois;

  public DefaultPayloadInputWrapper(DefaultPayload pay)
  {
    this(body(pay));
  }

  private DefaultPayloadInputWrapper(ByteArrayInputStream bais)
  {
    super(bais);
    m_bais = bais;
  }

  private static ByteArrayInputStream body(DefaultPayload pay)
  {
    byte[] body = pay.getRawBodyBuffer();
    // A payload without a body buffer reads as an empty stream, so the first read hits end of
    // stream.
    return (body == null) ? new ByteArrayInputStream(new byte[0])
                          : new ByteArrayInputStream(body, 0, pay.getBodyLength());
  }

  public Object readObject()
  throws ClassNotFoundException, IOException
  {
    if(!SessionConfig.IN_BROKER)
      throw new EAssertFailure("Cannot use mgram object serialization from client");
    if(m_ois == null)
      m_ois = new ObjectInputStream(m_bais);
    return m_ois.readObject();
  }

  public void close()
  throws IOException
  {
    // Closing the object stream also closes the byte stream. Closing a byte array stream has no
    // effect.
    if(m_ois != null) m_ois.close();
    super.close();
  }
}
