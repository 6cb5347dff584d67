package progress.message.broker.mqtt.agent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Subscription;

// Holds the Message Consumer connection, handler and subscription used for
// receiving MQTT messages from the Message Consumer
public class MqttAgentSubscription
{
  private final Connection          m_consumerConnection;
  private final MessageHandler      m_messageHandler;
  private final Subscription        m_subscription;
  private final MqttSubscriptionHandler m_subscriptionHandler;

  /**
   *
   * @param connection The Message Consumer Connection
   * @param messageHandler The handler for Message Consumer Connection - for subject unbind
   * @param subscription The Message Consumer Subscription
   * @param subscriptionHandler The Message Consumer SubscriptionHandler
   */
  public MqttAgentSubscription(Connection connection, MessageHandler messageHandler,
                               Subscription subscription, MqttSubscriptionHandler subscriptionHandler)
  {
    m_consumerConnection   = connection;
    m_messageHandler       = messageHandler;
    m_subscription         = subscription;
    m_subscriptionHandler  = subscriptionHandler;
  }

  public Connection getConsumerConnection()
  {
    return m_consumerConnection;
  }

  public MessageHandler getMessageHandler()
  {
    return m_messageHandler;
  }

  public Subscription getSubscription()
  {
    return m_subscription;
  }

  public MqttSubscriptionHandler getSubscriptionHandler()
  {
    return m_subscriptionHandler;
  }

  /**
   * Tears down in a fixed order: stop the subscription, remove its handler from the subject, then
   * drop the connection. Does nothing once the consumer connection is already down, so calling it
   * twice is harmless.
   */
  public void unsubscribe() throws EGeneralException
  {
    if (m_consumerConnection.isConnected()) {
      m_subscription.cancel();
      m_messageHandler.unbind(m_subscription.getSubject(), m_subscriptionHandler);
      // Passing false to disconnect is kept as is; changing it alters how the consumer connection
      // shuts down.
      m_consumerConnection.disconnect(false);
    }
  }



}
