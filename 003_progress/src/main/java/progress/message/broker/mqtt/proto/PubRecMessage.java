/*
 * An MQTT PUBREC packet carrying the message id received.
 */
package progress.message.broker.mqtt.proto;

public class PubRecMessage extends MessageIdMessage
{
	public PubRecMessage()
	{
		super((byte) 5);
	}

	@Override
	public String toString()
	{
		return "PUBREC: " + getMessageId();
	}
}
