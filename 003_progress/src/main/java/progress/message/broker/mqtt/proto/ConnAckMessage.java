package progress.message.broker.mqtt.proto;

/**
 * CONNACK: the broker's answer to CONNECT. Return code 0 accepts the connection; 1 to 5 refuse it
 * (protocol version, client id, server unavailable, user name or password, not authorized).
 */
public class ConnAckMessage extends MqttMessage
{
	/**
	 * False by default, which tells the client that no stored session exists.
	 */
	private boolean m_sessionPresent;
	/**
	 * Defaults to 0, so a CONNACK whose code is never set accepts the connection.
	 */
	private byte m_returnCode;

	public ConnAckMessage()
	{
		// Type 2 is the MQTT CONNACK control packet.
		super((byte) 2);
	}

	public boolean isSessionPresent()
	{
		return m_sessionPresent;
	}

	public void setSessionPresent(boolean sessionPresent)
	{
		m_sessionPresent = sessionPresent;
	}

	public byte getReturnCode()
	{
		return m_returnCode;
	}

	public void setReturnCode(byte returnCode)
	{
		m_returnCode = returnCode;
	}

	@Override
	public String toString()
	{
		return "CONNACK: rc=" + m_returnCode + " sessionPresent=" + m_sessionPresent;
	}
}
