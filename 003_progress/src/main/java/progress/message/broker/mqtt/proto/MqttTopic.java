package progress.message.broker.mqtt.proto;

import progress.message.broker.mqtt.codec.MqttTopicValidator;

/**
 * A topic name (never a filter: no wildcards), as a PUBLISH or a will carries it.
 */
public class MqttTopic
{
	private final String m_name;

	/**
	 * Throws MqttException for a null or empty name, over 65535 UTF-8 bytes, NUL, '+' or '#'. An
	 * instance therefore always holds a name that passed these checks.
	 */
	public MqttTopic(String name)
	{
		MqttTopicValidator.validate(name, false);
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
