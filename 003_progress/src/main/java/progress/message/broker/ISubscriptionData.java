package progress.message.broker;

/**
 * Common interface for read-only access to subscription information.  To be
 * implemented by durable and non-durable subscriptions
 */
public interface ISubscriptionData
{
    /**
     * Client ID as a String, unlike the long IDs used elsewhere.
     */
    public String getClientID();

    public String getTopicName();

    public String[] getSelectors();

    public boolean getSelAtBroker();

    public long getMessageCount();

    public long getMessageSize();
}
