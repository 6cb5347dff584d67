/*
 * Server MESSAGE frame model. It carries the message id, subscription id, ack id and destination,
 * which StompMessageMessageEncoder writes out as headers, plus the inherited body.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

import progress.message.broker.stomp.StompUtils;

public class StompMessageMessage extends StompServerMessage
{
  /**
   * This class has its own destination field, separate from the protected one in StompMessage; the
   * getter and setter here use this one.
   */
  private StompDestination destination;
  private String subscriptionId;
  private String ackId;
  private String m_messageId;


  public StompMessageMessage() {
    super(StompCommand.MESSAGE);
  }

  public String getMessageId()
  {
    return m_messageId;
  }

  public void setMessageId(String messageId)
  {
    this.m_messageId = messageId;
  }

  public String getSubscriptionId()
  {
    return subscriptionId;
  }

  public void setSubscriptionId(String subscriptionId)
  {
    this.subscriptionId = subscriptionId;
  }

  public String getAckId()
  {
    return ackId;
  }

  public void setAckId(String ackId)
  {
    this.ackId = ackId;
  }

  public StompDestination getDestination()
  {
    return destination;
  }

  public void setDestination(StompDestination topic)
  {
    this.destination = topic;
  }

  /**
   * The body is printed only as its length, so payload bytes never reach the log; the ack goes
   * through StompUtils.ifNullOrEmpty.
   */
  @Override
  public String toString()
  {
    return "MESSAGE: subscription [" + getSubscriptionId() + "] message-id [" + getMessageId()
        + "] destination [" + getDestination() + "] ack [" + StompUtils.ifNullOrEmpty(getAckId()) + "] payload length["
        + (getContent().length) + "]";
  }
}
