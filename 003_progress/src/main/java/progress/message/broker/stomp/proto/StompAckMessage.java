/*
 * Holds a client ACK frame's ack id on top of the receipt handling of StompClientMessage; toString
 * shows only the ack id.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompAckMessage extends StompClientMessage implements IStompAckIdHolder
{
  private String ackId;

  public StompAckMessage() {
    super(StompCommand.ACK);
  }

  @Override
  public String toString()
  {
    return "ACK: ackId [" + getAckId() + "]";
  }

  @Override
  public String getAckId()
  {
    return ackId;
  }

  @Override
  public void setAckId(String ackId)
  {
    this.ackId = ackId;
  }
}
