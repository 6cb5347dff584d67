package progress.message.broker.stomp.agent;

import progress.message.broker.stomp.proto.StompAck;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;

/**
 * A JMS delivery container required to store the latest received message.
 */
public class StompSubscriptionDelivery {
  public final ISubject subject;
  public final StompAck stompAck;
  public final String stompSubscriptionId;
  public final StompAgentSession session;

  /**
   * Holds one subscription's context together with the envelope most recently received for it.
   */
  public Envelope getEnvelope() {
    return envelope;
  }

  public void setEnvelope(Envelope envelope) {
    this.envelope = envelope;
  }

  /**
   * Null until an envelope is set; the subscription handler sets it before passing the delivery to
   * the session.
   */
  public Envelope envelope =  null;

  /**
   * Stores the received message context.
   * 
   * @param subject
   * @param stompAck
   * @param stompSubscriptionId
   * @param session
   */
  public StompSubscriptionDelivery(
      ISubject subject, StompAck stompAck, String stompSubscriptionId,
      StompAgentSession session) {
    this.subject = subject;
    this.stompAck = stompAck;
    this.stompSubscriptionId = stompSubscriptionId;
    this.session = session;
  }
}
