/*
 * Protocol error raised by STOMP handling. It is built from a message, from a cause, or from
 * nothing, in which case a generic message is used.
 */
package progress.message.broker.stomp.proto;

import progress.message.broker.protocol.proto.ProtocolException;

public class StompException extends ProtocolException
{
  private static final long serialVersionUID = 1L;

  public StompException()
  {
    super("STOMP protocol exception");
  }
  
  public StompException(String message)
  {
    super(message);
  }

  public StompException(Exception cause)
  {
    super(cause);
  }
}
