package progress.message.zclient;

/**
 * The broker's answer to a connect when it sends the client on to another
 * broker (load balancing): the URL of that broker.
 */
public class RedirectData
{
    /**
     * Set once at construction; the object never changes afterwards.
     */
    private final String m_newBrokerURL;

    public RedirectData(String newBrokerURL)
    {
        m_newBrokerURL = newBrokerURL;
    }

    public String getNewBrokerURL()
    {
        return m_newBrokerURL;
    }
}
