package progress.message.client;

/**
 * A method was used wrongly.
 */
public class EUsage extends EGeneralException
{
    /**
     * Unlike its siblings, this has no fixed error id; the caller supplies it.
     */
    public EUsage(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
