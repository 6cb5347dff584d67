/*
 * Pairs a topic filter with its requested QoS. The filter is validated on construction.
 */
package progress.message.broker.mqtt.proto;

import progress.message.broker.mqtt.codec.MqttTopicValidator;

public class MqttSubscription
{
	private MqttQoS m_qos;
	private String m_topicFilter;

	public MqttSubscription(MqttQoS qos, String topicFilter)
	{
		// Validation runs before any field is assigned, so the filter is checked before the object
		// holds it.
		MqttTopicValidator.validate(topicFilter, true);
		this.m_qos = qos;
		this.m_topicFilter = topicFilter;
	}

	public MqttQoS getQos()
	{
		return m_qos;
	}

	public String getTopicFilter()
	{
		return m_topicFilter;
	}

	@Override
	public String toString()
	{
		return getTopicFilter() + " qos[" + getQos() + "]";
	}
}
