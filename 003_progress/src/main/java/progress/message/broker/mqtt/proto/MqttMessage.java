/*
 * Base class for every MQTT packet, holding the fixed-header fields. The type is fixed at
 * construction, while dup, QoS, retain and remaining length are mutable. QoS defaults to
 * AT_MOST_ONCE, and subclasses such as PubRelMessage, SubscribeMessage and UnsubscribeMessage
 * overwrite it in their constructors.
 */
package progress.message.broker.mqtt.proto;

public abstract class MqttMessage
{
	protected final byte m_messageType;

	protected boolean m_dupFlag;
	protected MqttQoS m_qos;
	protected boolean m_retainFlag;

	/**
	 * Set while decoding. UnsubscribeDecoder compares the bytes it has read against this value to
	 * know when the packet body ends.
	 */
	protected int m_remainingLength;

	public MqttMessage(byte messageType)
	{
		m_messageType = messageType;
		m_qos = MqttQoS.AT_MOST_ONCE;
	}

	public byte getMessageType()
	{
		return m_messageType;
	}

	public boolean isDupFlag()
	{
		return m_dupFlag;
	}

	public void setDupFlag(boolean dupFlag)
	{
		m_dupFlag = dupFlag;
	}

	public MqttQoS getQos()
	{
		return m_qos;
	}

	public void setQos(MqttQoS qos)
	{
		m_qos = qos;
	}

	public boolean isRetainFlag()
	{
		return m_retainFlag;
	}

	public void setRetainFlag(boolean retainFlag)
	{
		m_retainFlag = retainFlag;
	}

	public int getRemainingLength()
	{
		return m_remainingLength;
	}

	public void setRemainingLength(int remainingLength)
	{
		m_remainingLength = remainingLength;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}
