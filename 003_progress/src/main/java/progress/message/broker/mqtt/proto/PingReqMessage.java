/*
 * An MQTT PINGREQ packet: it has only message type 12.
 */
package progress.message.broker.mqtt.proto;

public class PingReqMessage extends MqttMessage
{
	public PingReqMessage()
	{
		super((byte) 12);
	}

	@Override
	public String toString()
	{
		return "PINGREQ";
	}
}
