/*
 * For every envelope delivered to it, drops the connection of the STOMP agent session given at
 * construction, then marks the envelope handled, passing along whether it was guaranteed.
 */
package progress.message.broker.stomp.agent;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

public class StompConnectionDroppedHandler implements IMessageHandler {
  private final StompAgentSession m_session;

  public StompConnectionDroppedHandler(StompAgentSession session) {
    m_session = session;
  }

  @Override
  public void handleMessage(Session s, Envelope env) {
    m_session.dropConnection();
    env.handlerDone(env.isGuaranteed());
  }
}
