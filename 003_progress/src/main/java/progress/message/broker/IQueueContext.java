/*
 * Extends the base queue context with access to the agent queue processor, agent registrar and
 * flow control manager.
 */
package progress.message.broker;

public interface IQueueContext extends IBaseQueueContext
{
    public AgentQueueProcessor getAgentQueueProcessor();

    public AgentRegistrar getAgentRegistrar();

    public FlowControlManager getFlowControlManager();
}
