/*
 * An MQTT UNSUBSCRIBE packet holding a message id and the topic filters to remove.
 * UnsubscribeDecoder fills it, and UnsubscribeEncoder reads it.
 */
package progress.message.broker.mqtt.proto;

import java.util.ArrayList;
import java.util.List;

public class UnsubscribeMessage extends MessageIdMessage
{
	private List<String> m_topicFilters;

	public UnsubscribeMessage()
	{
		super((byte) 10);
		m_topicFilters = new ArrayList<String>();
		// Starting at AT_LEAST_ONCE means a newly built message already meets the QoS check in
		// UnsubscribeEncoder.
		m_qos = MqttQoS.AT_LEAST_ONCE;
	}

	/**
	 * Returns the live list. The encoder refuses the message when this list is empty.
	 */
	public List<String> topicFilters()
	{
		return m_topicFilters;
	}

	public void addTopicFilter(String topicFilter)
	{
		m_topicFilters.add(topicFilter);
	}

	@Override
	public String toString()
	{
		return "UNSUBSCRIBE: " + getMessageId() + " topicFilters[" + topicFilters() + "]";
	}
}
