package progress.message.broker;

/**
 * The broker cannot resume the connection of a client context.
 */
public class EConnectionNotResumable extends progress.message.client.EConnectionNotResumable
{
    /**
     * Each constructor passes its arguments straight to the client-side exception of the same
     * name.
     */
    public EConnectionNotResumable()
    {
        super();
    }

    public EConnectionNotResumable(String msg)
    {
        super(msg);
    }

    public EConnectionNotResumable(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public EConnectionNotResumable(Throwable cause)
    {
        super(cause);
    }
}
