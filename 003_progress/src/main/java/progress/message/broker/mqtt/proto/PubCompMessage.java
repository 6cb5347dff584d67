/*
 * An MQTT PUBCOMP packet carrying the message id it completes.
 */
package progress.message.broker.mqtt.proto;

public class PubCompMessage extends MessageIdMessage
{
	public PubCompMessage()
	{
		super((byte) 7);
	}

	@Override
	public String toString()
	{
		return "PUBCOMP: " + getMessageId();
	}
}
