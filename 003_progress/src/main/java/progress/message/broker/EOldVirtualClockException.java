package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A subscription carries a virtual clock older than the one the broker already
 * holds, so the change is vetoed.
 */
public class EOldVirtualClockException extends EGeneralException
{
    /**
     * Both constructors report this same error id.
     */
    private static final int ERROR_ID = 174;

    public EOldVirtualClockException()
    {
        super(ERROR_ID);
    }

    public EOldVirtualClockException(String msg)
    {
        super(ERROR_ID, msg);
    }
}
