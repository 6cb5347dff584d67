package progress.message.broker.loadbalancing;

/**
 * What a load balancer sees of a broker: the local broker, or one of its cluster neighbors.
 */
public interface IBrokerContext
{
    /**
     * The name this broker is known by to a load balancer.
     */
    String getBrokerName();

    /** The comma separated URLs of the named acceptor on this broker. */
    String getAcceptorURLs(String acceptorName);

    String getClusterName();

    /**
     * Relative weight of this broker; brokers of weight 0 are left out by
     * getNeighborBrokerContexts(true).
     */
    int getLoadBalancingWeight();

    /** The cluster neighbors (null for a neighbor's context). */
    IBrokerContext[] getNeighborBrokerContexts();

    /** The cluster neighbors, without those of weight 0 when excludeWeightless. */
    IBrokerContext[] getNeighborBrokerContexts(boolean excludeWeightless);

    /**
     * Current client counts of this broker; these and the counts below let a balancer compare
     * brokers.
     */
    int getConnectionCount();

    /** One URL of the named acceptor to redirect a client to, or null. */
    String selectRedirectURL(String acceptorName);

    int getSessionCount();

    int getNonDurableTopicSubscriberCount();

    int getDurableTopicSubscriberCount();

    int getQueueReceiverCount();

    int getQueueBrowserCount();
}
