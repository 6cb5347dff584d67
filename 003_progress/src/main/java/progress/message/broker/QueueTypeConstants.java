package progress.message.broker;

/**
 * Defines the integer codes for the kinds of queue the broker handles and the fixed names of its
 * built-in dead-message, routing and delayed-delivery queues.
 */
public interface QueueTypeConstants
{
    int	ADMINISTRATIVELY_CREATED_QUEUE_TYPE	= 0;
    int	TEMPORARY_QUEUE_TYPE				= 1;
    int	PENDING_QUEUE_TYPE					= 2;
    int	DEAD_MESSAGE_QUEUE_TYPE				= 3;
    int	ROUTING_QUEUE_TYPE         			= 4;
    int	HTTP_DIRECT_TEMPORARY_QUEUE_TYPE	= 5;
    int DELAYED_DELIVERY_QUEUE_TYPE     	= 6;

    final static String DEAD_MESSAGE_QUEUE_NAME = "SonicMQ.deadMessage";
    final static String ROUTING_QUEUE_NAME   = "SonicMQ.routingQueue";
    final static String DELAYED_DELIVERY_QUEUE_NAME = "SonicMQ.delayedDeliveryQueue";
    
}
