package progress.message.broker;

/**
 * Implementations receive the broker context through initialize before any onConnect call, and
 * onConnect returning false rejects the new client connection.
 */
public interface ILoadBalancer
{
  /**
	 * Provides the load balancer with a reference to the global Broker context.
	 *
	 * @param broker_context		the global context
	 */
	void initialize(BrokerContext broker_context);

  /**
	 * Called when a new client connects.
	 *
	 * @param connection_context	connection context for the new connection
	 * @return						true if the connection should be accepted; false otherwise.
	 */
	boolean onConnect(ConnectionContext connection_context);

  /**
	 * Shuts down the load balancer.
	 */
	void shutdown();
}
