package progress.message.broker.gs;

import progress.message.broker.BrokerSubscription;
import progress.message.broker.IRemoteBroker;

/**
 * The expiration manager of a standby broker: a standby neither times remote nodes nor expires
 * their subscriptions (the active broker does, and replicates the result).
 */
class GSStandbySubscriptionExpirationManager implements IGSSubscriptionExpirationManager
{
    /**
     * Every method is a no-op, start and shutdown included, so a standby never creates the timer
     * thread.
     */
    public void onExpire(BrokerSubscription sub) {}
    public void onFailedConnectInitiation(IRemoteBroker neighbor) {}
    public void onFailedConnection(IRemoteBroker neighbor) {}
    public void notifyRemoteNodeWayOutUpdate(String nodeName) {}
    public void onNewConnection(IRemoteBroker neighbor, boolean initiator) {}
    public void startExpirationMonitoring(String nodeName) {}
    public void startExpirationTimer(String nodeName) {}
    public void stopExpirationMonitoring(String nodeName) {}
    public void stopExpirationTimer(String nodeName) {}
    public void start() {}
    public void shutdown() {}
}
