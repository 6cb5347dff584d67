/*
 * An MQTT SUBSCRIBE packet holding a message id and its subscriptions. Its QoS defaults to
 * AT_LEAST_ONCE instead of the base AT_MOST_ONCE.
 */
package progress.message.broker.mqtt.proto;

import java.util.ArrayList;
import java.util.List;

public class SubscribeMessage extends MessageIdMessage
{
	private List<MqttSubscription> m_subscriptions;

	public SubscribeMessage()
	{
		super((byte) 8);
		m_subscriptions = new ArrayList<MqttSubscription>();
		m_qos = MqttQoS.AT_LEAST_ONCE;
	}

	/**
	 * Returns the live list, so entries added through it or through addSubscription appear in the
	 * same order in toString.
	 */
	public List<MqttSubscription> subscriptions()
	{
		return m_subscriptions;
	}

	public void addSubscription(MqttSubscription subscription)
	{
		m_subscriptions.add(subscription);
	}

	@Override
	public String toString()
	{
		return "SUBSCRIBE: " + getMessageId() + " " + subscriptions();
	}
}
