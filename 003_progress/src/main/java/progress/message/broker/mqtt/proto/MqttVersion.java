/*
 * Lists the supported protocol versions. Each constant carries a protocol name, a level byte and a
 * readable label.
 */
package progress.message.broker.mqtt.proto;

public enum MqttVersion
{
	MQTT_3_1_1("MQTT", (byte) 4, "MQTT 3.1.1");

	private final String name;
	private final byte level;
	private final String version;

	private MqttVersion(String name, byte level, String version)
	{
		this.name = name;
		this.level = level;
		this.version = version;
	}

	/**
	 * Looks up a constant by name first, then by level. For example, ("MQTT", 4) returns
	 * MQTT_3_1_1, while ("MQTT", 3) throws a mismatch with return code 1. A name matching no
	 * constant, including null, falls through to the unknown-name exception, also with code 1.
	 */
	public static MqttVersion fromProtocolNameAndLevel(String name, byte level)
	{
		for (MqttVersion mv : values())
		{
			if (mv.name.equals(name))
			{
				if (mv.level == level)
				{
					return mv;
				}
				else
				{
					throw new MqttConnectException(name + " and " + level + " are not match",
							(byte) 1);
				}
			}
		}
		throw new MqttConnectException(name + "is unknown protocol name",
				(byte) 1);
	}

	public String getName()
	{
		return name;
	}

	public byte getLevel()
	{
		return level;
	}

	public String getVersion()
	{
		return version;
	}
}
