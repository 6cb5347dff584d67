package progress.message.broker.stomp.agent;

import progress.message.broker.stomp.proto.StompAck;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;
import progress.message.zclient.Label;
import progress.message.zclient.Subject;
import progress.message.zclient.Subscription;

/**
 * A STOMP subscriber JMS topic subscription.
 */
public class StompAgentTopicSubscription extends StompAgentSubscription {

  // The subscription instance assigned during the subscription request.
  private Subscription sonicTopicSubscription;

  /**
   * Constructs a STOMP JMS topic subscriber
   * 
   * @param stompSubscriptionId
   * @param stompDestination
   * @param stompAgentSession
   * @param consumerConnection
   * @param stompAck
   */
  public StompAgentTopicSubscription(String stompSubscriptionId,
      StompDestination stompDestination,
      StompAgentSession stompAgentSession,
      Connection consumerConnection,
      StompAck stompAck) {
    // The superclass constructor must run first because getStompDestination() reads the
    // destination it stores; the subject is built from that destination's JMS topic.
    super(stompSubscriptionId, stompDestination, stompAgentSession, consumerConnection,
        stompAck);
    subscriptionSubject = new Subject(getStompDestination().getJmsTopic());
  }

  /**
   * @return the Sonic subscription.
   */
  public Subscription getSonicTopicSubscription() {
    return sonicTopicSubscription;
  }

  /**
   * @param sonicTopicSubscription
   *          the Sonic subscription.
   */
  public void setSonicTopicSubscription(Subscription sonicTopicSubscription) {
    this.sonicTopicSubscription = sonicTopicSubscription;
  }

  /**
   * Subscribes and starts message delivery after subscription.
   */
  @Override
  protected void subscribe() throws EGeneralException {
    // Issue non-durable subscription.
    Label label = new Label();
    label.setPersistent(false);

    // The subscription is submitted before delivery is started, so no message can arrive ahead of
    // the subscription being registered.
    getClientConsumerConnectionMessageHandler().getSession().submitJMSSubscription(
        getSubscriptionSubject(), label, null, false, false, 0, false);

    // Unblock delivery for this subscription; getting the handler binds it, which must happen
    // before delivery starts, or a message published right after subscribing finds no handler.
    getSubscriptionHandler().setStartDelivery(true);

    // Start delivery after subscription.
    getStompAgentSession().startStopConnection(getClientConsumerConnection(), false);
  }

  /**
   * Unsubscribe this subscription from the Sonic JMS topic.
   */
  @Override
  public void unsubscribe() throws EGeneralException {
    // Only a connected consumer is cancelled and disconnected; on an already disconnected
    // connection this does nothing, so calling it twice is harmless. It relies on
    // setSonicTopicSubscription having been called first.
    if (getClientConsumerConnection().isConnected()) {
      sonicTopicSubscription.cancel();
      getClientConsumerConnection().disconnect(false);
    }
  }
}
