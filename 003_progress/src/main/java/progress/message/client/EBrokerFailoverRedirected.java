package progress.message.client;

/**
 * The broker redirected the connect to its fault tolerant peer.
 */
public class EBrokerFailoverRedirected extends EBrokerRedirected
{
    /**
     * A different id from EBrokerRedirected (-34), so the receiver can tell a failover redirect
     * apart.
     */
    private static final int ERROR_ID = -37;

    public EBrokerFailoverRedirected(String newBrokerURL)
    {
        super(ERROR_ID, newBrokerURL);
    }
}
