/*
 * An MQTT DISCONNECT packet: it has no fields beyond message type 14.
 */
package progress.message.broker.mqtt.proto;

public class DisconnectMessage extends MqttMessage
{
	public DisconnectMessage()
	{
		super((byte) 14);
	}

	@Override
	public String toString()
	{
		return "DISCONNECT";
	}
}
