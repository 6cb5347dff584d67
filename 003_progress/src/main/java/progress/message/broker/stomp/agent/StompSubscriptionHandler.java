/*
 * Delivers broker messages for one STOMP agent subscription. For each envelope, handleMessage
 * wraps it in a new StompSubscriptionDelivery carrying the subscription's subject, ack mode, ID
 * and session, and passes it to the session's receive method. It can also trace the message, and
 * for queue subjects it publishes a fresh GET request so the next queue message is pulled.
 * setStartDelivery switches delivery on the session connection's sender.
 */
package progress.message.broker.stomp.agent;

import com.bradetec.mq.components.BrokerComponent;

import java.io.PrintStream;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.MgramTrace;
import progress.message.broker.Config;
import progress.message.broker.stomp.StompUtils;

public class StompSubscriptionHandler extends DebugObject implements IMessageHandler {

  private final StompAgentSubscription stompAgentSubscription;

  public StompSubscriptionHandler(StompAgentSubscription stompAgentSubscription) {
    super("StompSubscriptionHandler");
    this.stompAgentSubscription = stompAgentSubscription;
  }

  @Override
  public void handleMessage(Session s, Envelope env) {
    StompAgentSession stompAgentSession = stompAgentSubscription.getStompAgentSession();

    // Notify STOMP session for externally created JMS message.
    StompSubscriptionDelivery stompSubscriptionDelivery = createStompSubscriptionDelivery();
    stompSubscriptionDelivery.setEnvelope(env);
    stompAgentSession.receive(stompSubscriptionDelivery);
    // Tracing runs only when the STOMP diagnostic bit is set in debugFlags, and it holds the
    // session log's lock so lines from other threads don't interleave.
    if ((debugFlags & StompUtils.DIAG_STOMP_SPECIFIC) > 0) {
      IMgram m = env.getMgram();
      String out = MgramTrace.diagnosticString("HANDLE JMS for STOMP subscriber", stompAgentSubscription.getClientConsumerConnection(), m, true);
      PrintStream log = SessionConfig.getLog();
      synchronized (log){
        debug(out);
      }
    }
    // Queue messages are pulled one at a time, so each delivery requests the next one. If that
    // request can't be published, the error is logged and the STOMP client is closed with a fatal
    // error.
    if (stompSubscriptionDelivery.subject.isQueue()) {
      // Create a JMS GET request for a queue subject.
      Envelope getEnvelope = stompAgentSession.prepareGetRequest(stompSubscriptionDelivery.subject);
      try {
        s.publish(getEnvelope, 0, false);
      } catch (EGeneralException sendGetEx) {
        String errMessage = "Unable to request new queue message for STOMP subscriber";
        BrokerComponent.getComponentContext().logMessage(errMessage, sendGetEx, Config.WARNING);
        stompAgentSession.getConnection().closeStompClientWithFatalError(errMessage);
      }
    }
  }

  public void setStartDelivery(boolean setting) {
    stompAgentSubscription.getStompAgentSession().getConnection().getSender().setStartDelivery(
        setting);

  }

  // Builds the delivery context from this handler's subscription.
  private StompSubscriptionDelivery createStompSubscriptionDelivery() {
    return new StompSubscriptionDelivery(
        stompAgentSubscription.getSubscriptionSubject(), stompAgentSubscription.getStompAck(),
        stompAgentSubscription.getStompSubscriptionId(),
        stompAgentSubscription.getStompAgentSession());
  }

}
