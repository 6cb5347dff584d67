package progress.message.broker;

/**
 * A subscription carries a virtual clock older than the one the broker already
 * holds, so the change is vetoed.
 */
public class EOldVirtualClockException extends Exception
{
    public EOldVirtualClockException()
    {
        super();
    }

    public EOldVirtualClockException(String msg)
    {
        super(msg);
    }
}
