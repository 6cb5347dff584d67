/*
 * An MQTT PUBACK packet carrying the message id it acknowledges.
 */
package progress.message.broker.mqtt.proto;

public class PubAckMessage extends MessageIdMessage
{
	public PubAckMessage()
	{
		super((byte) 4);
	}

	@Override
	public String toString()
	{
		return "PUBACK: " + getMessageId();
	}
}
