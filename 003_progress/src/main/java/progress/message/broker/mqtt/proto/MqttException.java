/*
 * Unchecked protocol error thrown by the codecs and by MqttQoS.valueOf.
 */
package progress.message.broker.mqtt.proto;

/**
 * Extending IllegalStateException means callers are not forced to declare or catch it.
 */
public class MqttException extends IllegalStateException
{
	public MqttException()
	{
		super("MQTT protocol exception");
	}

	public MqttException(String message)
	{
		super(message);
	}

	public MqttException(Exception cause)
	{
		super(cause);
	}
}
