/*
 * Holds a client NACK frame's ack id alongside the inherited receipt; it is shaped like
 * StompAckMessage but tagged with the NACK command.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompNackMessage extends StompClientMessage implements IStompAckIdHolder
{
  private String ackId;

  public StompNackMessage() {
    super(StompCommand.NACK);
  }

  @Override
  public String toString()
  {
    return "NACK: ackId [" + getAckId() + "]";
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
