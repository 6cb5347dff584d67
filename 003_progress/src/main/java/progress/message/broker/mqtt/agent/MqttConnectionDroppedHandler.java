/*
 * Reacts to a connection-dropped notification by dropping the MQTT session it was built with, then
 * acknowledges the envelope, passing along the envelope's own guaranteed flag.
 */
package progress.message.broker.mqtt.agent;

import progress.message.broker.mqtt.MqttSession;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/**
 * Handles the Connection Dropped Event for MQTT sessions.
 *
 */
public class MqttConnectionDroppedHandler implements IMessageHandler
{
  private final MqttSession m_session;

  public MqttConnectionDroppedHandler(MqttAgentSession session)
  {
    m_session = session;
  }

  @Override
  public void handleMessage(Session context, Envelope env)
  {
    // The session is dropped before the envelope is acknowledged.
    m_session.dropConnection();

    // always acknowledge Connection Dropped
    env.handlerDone(env.isGuaranteed());
  }

}
