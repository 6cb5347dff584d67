/*
 * An MQTT UNSUBACK packet carrying the message id it acknowledges.
 */
package progress.message.broker.mqtt.proto;

public class UnsubAckMessage extends MessageIdMessage
{
	public UnsubAckMessage()
	{
		super((byte) 11);
	}

	@Override
	public String toString()
	{
		return "UNSUBACK: " + getMessageId();
	}
}
