/*
 * A StompException subtype that callers can catch apart from other STOMP errors; it takes only a
 * message.
 */
package progress.message.broker.stomp.proto;

public class StompConnectException extends StompException
{
  private static final long serialVersionUID = 1L;

  public StompConnectException(String message)
  {
    super(message);
  }
}
