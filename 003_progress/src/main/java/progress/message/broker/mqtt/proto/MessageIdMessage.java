/*
 * Base for packets identified by a message id.
 */
package progress.message.broker.mqtt.proto;

public abstract class MessageIdMessage extends MqttMessage
{
	/**
	 * Boxed, so the id is null until setMessageId is called, and toString then prints "null".
	 */
	private Integer m_messageId;

	public MessageIdMessage(byte messageType)
	{
		super(messageType);
	}

	public Integer getMessageId()
	{
		return m_messageId;
	}

	public void setMessageId(Integer messageId)
	{
		m_messageId = messageId;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ": " + getMessageId();
	}
}
