/*
 * An MQTT PUBLISH packet holding an optional message id, a topic and a payload, plus the header
 * flags inherited from MqttMessage.
 */
package progress.message.broker.mqtt.proto;

public class PublishMessage extends MqttMessage
{
	/**
	 * Boxed, so it stays null until set. MqttLastWillTestament.createMessage leaves it unset.
	 */
	private Integer m_messageId;
	private MqttTopic m_topic;
	private byte[] m_payload;

	public PublishMessage()
	{
		super((byte) 3);
	}

	public Integer getMessageId()
	{
		return m_messageId;
	}

	public void setMessageId(Integer messageId)
	{
		m_messageId = messageId;
	}

	public MqttTopic getTopic()
	{
		return m_topic;
	}

	public void setTopic(MqttTopic topic)
	{
		this.m_topic = topic;
	}

	/**
	 * Returns a fresh empty array when no payload is set, so callers such as toString can read the
	 * length without a null check. A set array is returned as the same reference.
	 */
	public byte[] getPayload()
	{
		if (m_payload == null)
		{
			return new byte[0];
		}
		return m_payload;
	}

	public void setPayload(byte[] payload)
	{
		m_payload = payload;
	}

	@Override
	public String toString()
	{
		return "PUBLISH: id[" + getMessageId() + "] topic[" + getTopic() + "] payload length[" + getPayload().length
				+ "] qos[" + getQos() + "] retain[" + isRetainFlag() + "] dup[" + isDupFlag() + "]";
	}
}
