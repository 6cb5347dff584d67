/*
 * Holds the will QoS, topic, payload and retain flag captured at construction. createMessage turns
 * them into a PublishMessage.
 */
package progress.message.broker.mqtt.proto;

/**
 * Last Will Testament(LWT) params wrapper
 */
public class MqttLastWillTestament
{
	private MqttQoS qos;
	private MqttTopic topic;
	/**
	 * The array reference is stored as given, and createMessage passes the same array on as the
	 * payload.
	 */
	private byte[] message;
	private boolean retain;

	public MqttLastWillTestament(MqttQoS qos, MqttTopic topic, byte[] message, boolean retain)
	{
		this.qos = qos;
		this.topic = topic;
		this.message = message;
		this.retain = retain;
	}

	public MqttQoS getQos()
	{
		return qos;
	}

	public MqttTopic getTopic()
	{
		return topic;
	}

	public byte[] getMessage()
	{
		return message;
	}

	public boolean isRetain()
	{
		return retain;
	}

	/**
	 * Builds a new PublishMessage on each call. Its message id is not set and stays null, and the
	 * dup flag keeps its default of false.
	 */
	public PublishMessage createMessage()
	{
		PublishMessage willMessage = new PublishMessage();
		willMessage.setTopic(getTopic());
		willMessage.setQos(getQos());
		willMessage.setPayload(getMessage());
		willMessage.setRetainFlag(isRetain());
		return willMessage;
	}
}
