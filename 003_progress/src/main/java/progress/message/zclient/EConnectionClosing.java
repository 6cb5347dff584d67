package progress.message.zclient;

import progress.message.client.ENetworkFailure;

/**
 * The connection is closing (a network failure: nothing more can be sent on it).
 */
public class EConnectionClosing extends ENetworkFailure
{
    /**
     * As an ENetworkFailure, a closing connection is caught wherever network failures are caught.
     */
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
