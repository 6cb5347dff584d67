package progress.message.client;

/**
 * The broker redirected the connect to another broker; carries the url of
 * the broker to connect to instead.
 */
public class EBrokerRedirected extends EGeneralException
{
    private static final int ERROR_ID = -34;

    private final String m_newBrokerURL;

    public EBrokerRedirected(String newBrokerURL)
    {
        this(ERROR_ID, newBrokerURL);
    }

    /**
     * Lets subclasses such as EBrokerFailoverRedirected supply their own id.
     */
    protected EBrokerRedirected(int errorId, String newBrokerURL)
    {
        // The url serves both as the message and as the stored field.
        super(errorId, newBrokerURL);
        m_newBrokerURL = newBrokerURL;
    }

    /** @return the url of the broker the client was sent to */
    public String getNewBrokerURL()
    {
        return m_newBrokerURL;
    }
}
