package progress.message.client;

/**
 * The network connection to the broker failed.
 */
public class ENetworkFailure extends EGeneralException
{
    /**
     * Has no id of its own; subclasses pass one, e.g. ENotConnected passes 125.
     */
    public ENetworkFailure(int errorId)
    {
        super(errorId);
    }

    public ENetworkFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }

    public ENetworkFailure(int errorId, String msg, Throwable cause)
    {
        super(errorId, msg, cause);
    }
}
