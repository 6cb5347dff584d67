package progress.message.client;

/**
 * The connection is not connected.
 */
public class ENotConnected extends ENetworkFailure
{
    private static final int ERROR_ID = 125;

    public ENotConnected()
    {
        // The default text comes from STR008, and id 125 travels through ENetworkFailure.
        super(ERROR_ID, prAccessor.getString("STR008"));
    }

    public ENotConnected(String msg)
    {
        super(ERROR_ID, msg);
    }
}
