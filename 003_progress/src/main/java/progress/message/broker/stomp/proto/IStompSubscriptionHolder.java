/*
 * Gives read and write access to a message's subscription id.
 */
package progress.message.broker.stomp.proto;

public interface IStompSubscriptionHolder
{
  String getSubscriptionId();

  void setSubscriptionId(String subscriptionId);
}
