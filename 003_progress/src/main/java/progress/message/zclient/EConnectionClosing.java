package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * The connection is closing.
 */
public class EConnectionClosing extends EGeneralException
{
    private static final int ERROR_ID = -43;

    public EConnectionClosing()
    {
        super(ERROR_ID);
    }

    public EConnectionClosing(String msg)
    {
        super(ERROR_ID, msg);
    }
}
