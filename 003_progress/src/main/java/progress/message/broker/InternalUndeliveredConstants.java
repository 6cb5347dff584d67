package progress.message.broker;

/**
 * This class is used to 
 * store the constants used for routing
 * in response to unknown destinations.
 */

public final class InternalUndeliveredConstants
{

	/**
	 * Used during the routing of remote messages when a remote subscription
	 * is gone by the time the message is dequeued.
	 */
	public static final int UNDELIVERED_ROUTING_REMOTE_SUBSCRIPTION_DELETED = -1;

}
