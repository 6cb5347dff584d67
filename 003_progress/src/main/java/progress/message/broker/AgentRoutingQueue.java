package progress.message.broker;

public class AgentRoutingQueue extends BaseAgentQueue implements IAgentQueue, ISavableAgentQueue
{
}
