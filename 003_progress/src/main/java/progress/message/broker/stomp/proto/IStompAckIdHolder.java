/*
 * Lets the ACK and NACK messages expose their ack id through one type.
 */
package progress.message.broker.stomp.proto;

public interface IStompAckIdHolder
{
  String getAckId();

  void setAckId(String ackId);
}
