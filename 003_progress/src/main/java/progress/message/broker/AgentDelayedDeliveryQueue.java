package progress.message.broker;

public class AgentDelayedDeliveryQueue extends BaseAgentQueue implements IAgentQueue, ISavableAgentQueue
{
}
