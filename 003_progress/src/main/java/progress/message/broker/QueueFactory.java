package progress.message.broker;

/**
 * Creates the broker's queues: the queue that holds the messages (a
 * BaseQueue of the type) and the agent queue that serves the clients from it.
 * Types are those of QueueTypeConstants: 0 administratively created queue,
 * 1 temporary queue, 3 dead message queue, 4 routing queue, 5 HTTP direct
 * temporary queue, 6 delayed delivery queue. The factory made last by the
 * queue processor is the one getQueueFactory returns.
 */
public class QueueFactory implements IQueueFactory, QueueTypeConstants
{
    /** JMS priorities 0 to 9 */
    static final int NUM_PRIORITIES = 10;

    private static QueueFactory s_factory;

    public QueueFactory()
    {
        // Every construction replaces the shared instance, so the last one made is the one
        // getQueueFactory returns.
        s_factory = this;
    }

    public static synchronized QueueFactory getQueueFactory()
    {
        if (s_factory == null)
        {
            // A factory is made here only when none was constructed before.
            s_factory = new QueueFactory();
        }
        return s_factory;
    }

    private static ISavableQueueContext savableContext(AgentRegistrar reg)
    {
        // Each call builds a new context; the context is not shared between queues.
        return new SavableQueueContext(reg.getQueueProc(), reg, reg.getFlowControlManager(),
                                       reg.getQueueMsgSaver());
    }

    /**
     * Creates the message-holding queue of the type, with the default maximum
     * size of that kind of queue (in kilobytes).
     * @param threadHash not used: every queue of a type is created alike
     */
    public BaseQueue createQueue(int queueType, String queueName, int threadHash)
    {
        // Temporary queues get MAX_TEMPORARY_QUEUE_SIZE; every other type, including dead message,
        // routing and delayed delivery queues, gets the administratively created queue size.
        int maxSize = (queueType == TEMPORARY_QUEUE_TYPE) ? Config.MAX_TEMPORARY_QUEUE_SIZE
                                                          : Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE;
        return createBaseQueue(queueType, queueName, maxSize);
    }

    private BaseQueue createBaseQueue(int queueType, String queueName, int maxSizeKB)
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        // createAgentQueue casts the result to the class of the type, so each case must return the
        // class its agent queue expects.
        switch (queueType)
        {
            case ADMINISTRATIVELY_CREATED_QUEUE_TYPE:
                return new AdministrativelyCreatedQueue(queueName, NUM_PRIORITIES, maxSizeKB,
                                                        savableContext(reg), null);
            case TEMPORARY_QUEUE_TYPE:
                // The temporary queue context takes no queue message saver, unlike the savable
                // context the other types get.
                return new TemporaryQueue(queueName, NUM_PRIORITIES, maxSizeKB,
                                          new TemporaryQueueContext(reg.getQueueProc(), reg,
                                                                    reg.getFlowControlManager()),
                                          null);
            case DEAD_MESSAGE_QUEUE_TYPE:
                return new DeadMessageQueue(queueName, NUM_PRIORITIES, maxSizeKB,
                                            savableContext(reg), null);
            case ROUTING_QUEUE_TYPE:
                return new RoutingQueue(queueName, NUM_PRIORITIES, maxSizeKB,
                                        savableContext(reg), null);
            case DELAYED_DELIVERY_QUEUE_TYPE:
                return new DelayedDeliveryQueue(queueName, NUM_PRIORITIES, maxSizeKB,
                                                savableContext(reg), null);
            // HTTP direct temporary queues (type 5) have no message-holding queue, so they land
            // here with unknown types.
            default:
                throw new IllegalArgumentException("No message-holding queue for queue type " + queueType);
        }
    }

    /**
     * Creates the agent queue of the type with its message-holding queue.
     * @param maxSizeKB the maximum size of the queue in kilobytes
     */
    public IAgentQueue createAgentQueue(int queueType, String queueName, int maxSizeKB)
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        switch (queueType)
        {
            case ADMINISTRATIVELY_CREATED_QUEUE_TYPE:
                return new AgentAdministrativelyCreatedQueue(queueName,
                    (AdministrativelyCreatedQueue) createBaseQueue(queueType, queueName, maxSizeKB), reg);
            case TEMPORARY_QUEUE_TYPE:
                return new AgentTemporaryQueue(queueName,
                    (TemporaryQueue) createBaseQueue(queueType, queueName, maxSizeKB), reg);
            case DEAD_MESSAGE_QUEUE_TYPE:
                return new AgentDeadMessageQueue(queueName,
                    (DeadMessageQueue) createBaseQueue(queueType, queueName, maxSizeKB), reg);
            case ROUTING_QUEUE_TYPE:
                return new AgentRoutingQueue(queueName,
                    (RoutingQueue) createBaseQueue(queueType, queueName, maxSizeKB), reg);
            case HTTP_DIRECT_TEMPORARY_QUEUE_TYPE:
                // This agent queue is built without a message-holding queue.
                return new AgentHttpDirectTemporaryQueue(queueName, reg);
            case DELAYED_DELIVERY_QUEUE_TYPE:
                return new AgentDelayedDeliveryQueue(queueName,
                    (DelayedDeliveryQueue) createBaseQueue(queueType, queueName, maxSizeKB), reg);
            default:
                throw new IllegalArgumentException("Unknown queue type " + queueType);
        }
    }
}
