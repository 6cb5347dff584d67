package progress.message.broker.mqtt.proto;

/**
 * Used for signalling errors which should be reported to the client within the connect sequence.
 */
public class MqttConnectException extends MqttException
{
	private final byte m_returnCode;

	public MqttConnectException(String message, byte returnCode)
	{
		super(message);
		m_returnCode = returnCode;
	}

	/**
	 * Leaves the exception message null; only the return code is carried.
	 */
	public MqttConnectException(byte returnCode)
	{
		m_returnCode = returnCode;
	}

	public byte getReturnCode()
	{
		return m_returnCode;
	}
}
