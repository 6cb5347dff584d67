package progress.message.client;

/**
 * The connection can no longer be used.
 */
public class EUnusableConnection extends EGeneralException
{
    private static final int ERROR_ID = 143;

    public EUnusableConnection()
    {
        // The cast makes null select the superclass constructor that takes a String.
        super(ERROR_ID, (String) null);
    }

    public EUnusableConnection(String msg)
    {
        super(ERROR_ID, msg);
    }
}
