/*
 * An MQTT PUBREL packet carrying a message id.
 */
package progress.message.broker.mqtt.proto;

public class PubRelMessage extends MessageIdMessage
{
	public PubRelMessage()
	{
		super((byte) 6);
		// This overrides the AT_MOST_ONCE default set by MqttMessage, so a new PUBREL starts at
		// AT_LEAST_ONCE.
		m_qos = MqttQoS.AT_LEAST_ONCE;
	}

	@Override
	public String toString()
	{
		return "PUBREL: " + getMessageId();
	}
}
