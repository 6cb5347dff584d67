/*
 * Server ERROR frame whose text is the inherited content; toString decodes it with the platform
 * default charset.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompErrorMessage extends StompServerMessage
{
  private byte[] m_payload;

  public StompErrorMessage() {
    super(StompCommand.ERROR);
  }

  @Override
  public String toString()
  {
    return "ERROR: payload [" + new String(getContent()) + "]";
  }
}
