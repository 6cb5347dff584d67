package progress.message.broker.stomp.proto;

/**
 * The STOMP protocol versions the broker speaks. The version string is what a client lists in the
 * CONNECT frame's accept-version header.
 */
public enum StompVersion
{
	/**
	 * getName gives the protocol name and getVersion the number alone, here "1.2".
	 */
	STOMP_1_2("STOMP", "1.2");

	private final String name;
	private final String version;

	private StompVersion(String name, String version)
	{
		this.name = name;
		this.version = version;
	}

	public String getName()
	{
		return name;
	}

	public String getVersion()
	{
		return version;
	}
}
