/*
 * Client DISCONNECT frame with no fields beyond the receipt inherited from StompClientMessage.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompDisconnectMessage extends StompClientMessage implements IStompReceiptHolder
{
  public StompDisconnectMessage() {
    super(StompCommand.DISCONNECT);
  }


  @Override
  public String toString()
  {
    return "DISCONNECT";
  }
}
