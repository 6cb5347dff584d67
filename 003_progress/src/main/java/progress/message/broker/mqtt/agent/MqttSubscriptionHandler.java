/*
 * Relays each message arriving on a subscription to the MQTT session, tagged with the QoS fixed
 * when the handler was created. It also lets callers switch delivery on or off through the sender
 * of the session's connection.
 */
package progress.message.broker.mqtt.agent;

import progress.message.broker.mqtt.MqttSession;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

public class MqttSubscriptionHandler implements IMessageHandler
{
  private final MqttSession m_session;
  /**
   * This QoS is passed with every message this handler relays and never changes.
   */
  private final MqttQoS     m_qos;

  public MqttSubscriptionHandler(MqttSession session, MqttQoS qos)
  {
    m_session = session;
    m_qos = qos;
  }

  @Override
  public void handleMessage(Session context, Envelope env)
  {
    // send the Message data to MQTT client
    m_session.receive(env, m_qos);
  }

  /**
   * Acts on the sender of the session's connection rather than on any state held by this handler.
   */
  public void setStartDelivery(boolean flag)
  {
    m_session.getConnection().getSender().setStartDelivery(flag);
  }
}
