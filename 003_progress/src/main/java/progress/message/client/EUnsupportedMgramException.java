package progress.message.client;

/**
 * The mgram type is not supported.
 */
public class EUnsupportedMgramException extends EGeneralException
{
    private static final int ERROR_ID = 142;

    public EUnsupportedMgramException()
    {
        super(ERROR_ID);
    }

    public EUnsupportedMgramException(String msg)
    {
        super(ERROR_ID, msg);
    }
}
