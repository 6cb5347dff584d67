/*
 * An MQTT SUBACK packet holding a message id and the granted QoS values in the order they were
 * added.
 */
package progress.message.broker.mqtt.proto;

import java.util.ArrayList;
import java.util.List;

public class SubAckMessage extends MessageIdMessage
{
	private List<MqttQoS> m_grantedQos;

	public SubAckMessage()
	{
		super((byte) 9);
		m_grantedQos = new ArrayList<MqttQoS>();
	}

	/**
	 * Returns the live list, so changes made through it change this message.
	 */
	public List<MqttQoS> grantedQos()
	{
		return m_grantedQos;
	}

	public void addGrantedQos(MqttQoS type)
	{
		m_grantedQos.add(type);
	}

	@Override
	public String toString()
	{
		return "SUBACK: " + getMessageId() + " grantedQos[" + grantedQos() + "]";
	}
}
