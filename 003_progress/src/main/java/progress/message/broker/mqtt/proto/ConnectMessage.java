package progress.message.broker.mqtt.proto;

/**
 * CONNECT: the first packet of a client, with its protocol version, flags, keep-alive, client id,
 * optional will and optional credentials.
 */
public class ConnectMessage extends MqttMessage
{
	/**
	 * Null until set.
	 */
	private MqttVersion m_version;
	private boolean m_cleanSession;
	private boolean m_willFlag;
	/**
	 * QoS 0 when the CONNECT carries no will.
	 */
	private MqttQoS m_willQos = MqttQoS.AT_MOST_ONCE;
	private boolean m_willRetain;
	private boolean m_passwordFlag;
	private boolean m_userFlag;
	/**
	 * Carried as two bytes on the wire, so 0..65535.
	 */
	private int m_keepAlive;
	private String m_clientID;
	/**
	 * The will topic and will message stay null unless set. They only matter when the will flag is
	 * set.
	 */
	private MqttTopic m_willTopic;
	private byte[] m_willMessage;
	private String m_username;
	private String m_password;

	public ConnectMessage()
	{
		// Type 1 is the MQTT CONNECT control packet.
		super((byte) 1);
	}

	public MqttVersion getVersion() { return m_version; }
	public void setVersion(MqttVersion version) { m_version = version; }

	public boolean isCleanSession() { return m_cleanSession; }
	public void setCleanSession(boolean cleanSession) { m_cleanSession = cleanSession; }

	public boolean isWillFlag() { return m_willFlag; }
	public void setWillFlag(boolean willFlag) { m_willFlag = willFlag; }

	public MqttQoS getWillQos() { return m_willQos; }
	public void setWillQos(MqttQoS willQos) { m_willQos = willQos; }

	public boolean isWillRetain() { return m_willRetain; }
	public void setWillRetain(boolean willRetain) { m_willRetain = willRetain; }

	/**
	 * The flag says whether a password is present. The password string stays null unless set.
	 */
	public boolean isPasswordFlag() { return m_passwordFlag; }
	public void setPasswordFlag(boolean passwordFlag) { m_passwordFlag = passwordFlag; }

	/**
	 * The flag says whether a user name is present. The user name string stays null unless set.
	 */
	public boolean isUserFlag() { return m_userFlag; }
	public void setUserFlag(boolean userFlag) { m_userFlag = userFlag; }

	/** Keep-alive in seconds; 0 turns the keep-alive off. */
	public int getKeepAlive() { return m_keepAlive; }
	public void setKeepAlive(int keepAlive) { m_keepAlive = keepAlive; }

	public String getClientID() { return m_clientID; }
	public void setClientID(String clientID) { m_clientID = clientID; }

	public MqttTopic getWillTopic() { return m_willTopic; }
	public void setWillTopic(MqttTopic willTopic) { m_willTopic = willTopic; }

	public byte[] getWillMessage() { return m_willMessage; }
	public void setWillMessage(byte[] willMessage) { m_willMessage = willMessage; }

	public String getUsername() { return m_username; }
	public void setUsername(String username) { m_username = username; }

	public String getPassword() { return m_password; }
	public void setPassword(String password) { m_password = password; }

	@Override
	public String toString()
	{
		// User name and password are never included. The will topic appears only when the will
		// flag is set.
		return "CONNECT: clientID=" + m_clientID + " cleanSession=" + m_cleanSession
			+ " keepAlive=" + m_keepAlive + (m_willFlag ? " will=" + m_willTopic : "");
	}
}
