package progress.message.broker.mqtt.proto;

public enum MqttQoS
{
	// Fire and Forget
	AT_MOST_ONCE((byte) 0x00),
	// Delivery at least Once
	AT_LEAST_ONCE((byte) 0x01),
	// Delivery only once
	EXACTLY_ONCE((byte) 0x02),
	// Failure
	FAILURE((byte) 0x80);

	private final byte value;

	private MqttQoS(byte value)
	{
		this.value = value;
	}

	/**
	 * Unknown values throw rather than returning null, e.g. 3 raises MqttException.
	 */
	public static MqttQoS valueOf(byte value)
	{
		for (MqttQoS q : values())
		{
			if (q.value == value)
			{
				return q;
			}
		}
		throw new MqttException("Invalid QoS = " + value);
	}

	public byte value()
	{
		return value;
	}
}
