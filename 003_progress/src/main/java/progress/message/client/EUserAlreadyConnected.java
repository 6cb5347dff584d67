package progress.message.client;

/**
 * The user is already connected with this application id.
 */
public class EUserAlreadyConnected extends EConnectFailure
{
    /**
     * Both constructors pass this id; only the message differs.
     */
    private static final int ERROR_ID = 129;

    public EUserAlreadyConnected()
    {
        super(ERROR_ID);
    }

    public EUserAlreadyConnected(String msg)
    {
        super(ERROR_ID, msg);
    }
}
