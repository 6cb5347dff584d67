package progress.message.zclient;

/**
 * The broker's answer to a connect when it is a standby of a fault
 * tolerant pair: the URL of the active broker to connect to instead.
 */
public class FailoverRedirectData
{
    private final String m_newBrokerURL;

    /**
     * The URL is kept as given; it is neither parsed nor checked here.
     */
    public FailoverRedirectData(String newBrokerURL)
    {
        m_newBrokerURL = newBrokerURL;
    }

    public String getNewBrokerURL()
    {
        return m_newBrokerURL;
    }
}
