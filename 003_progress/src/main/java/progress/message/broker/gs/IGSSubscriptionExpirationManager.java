package progress.message.broker.gs;

import progress.message.broker.BrokerSubscription;
import progress.message.broker.IRemoteBroker;

/** 
 * Expired subscriptions interface for Global Subscriptions.
 */
public interface IGSSubscriptionExpirationManager 
{
  /**
   * Handle the removal of subscriptions with the ttl
   * @param sub
   */
  public void onExpire(BrokerSubscription sub);

  /**
   * Connection lifecycle callbacks for a neighboring remote broker.
   */
  public void onFailedConnectInitiation(IRemoteBroker neighbor);
  public void onFailedConnection(IRemoteBroker neighbor);
  public void notifyRemoteNodeWayOutUpdate(String nodeName);

  public void onNewConnection(IRemoteBroker neighbor, boolean initiator);
  /**
   * Monitoring and timers are keyed by remote node name, and each start has a matching stop.
   */
  public void startExpirationMonitoring(String nodeName);
  
  /**
   * start a global subscriptions ttl timer
   * @param nodeName
   */
  public void startExpirationTimer(String nodeName);
  public void stopExpirationMonitoring(String nodeName);
  public void stopExpirationTimer(String nodeName);
  
  public void start();
  public void shutdown();
}
