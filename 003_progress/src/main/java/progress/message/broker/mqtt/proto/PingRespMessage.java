/*
 * An MQTT PINGRESP packet: it has only message type 13.
 */
package progress.message.broker.mqtt.proto;

public class PingRespMessage extends MqttMessage
{
	public PingRespMessage()
	{
		super((byte) 13);
	}

	@Override
	public String toString()
	{
		return "PINGRESP";
	}
}
