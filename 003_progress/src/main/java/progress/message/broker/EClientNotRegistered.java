package progress.message.broker;

/**
 * The client (by client id) is not registered with the broker.
 */
public class EClientNotRegistered extends progress.message.client.EClientNotRegistered
{
    private static final long serialVersionUID = 1L;

    public EClientNotRegistered()
    {
        super();
    }

    /**
     * The message is the decimal client id, e.g. 42 gives "42".
     */
    public EClientNotRegistered(long clientId)
    {
        super(String.valueOf(clientId));
    }

    public EClientNotRegistered(String msg)
    {
        super(msg);
    }
}
