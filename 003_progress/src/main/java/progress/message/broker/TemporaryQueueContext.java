/*
 * Holds the agent queue processor, agent registrar and flow control manager passed to the
 * constructor and returns them through the IQueueContext getters, which a queue uses to reach
 * these broker services.
 */
package progress.message.broker;

public class TemporaryQueueContext implements IQueueContext {
    private AgentQueueProcessor m_aqp;
    private AgentRegistrar m_ar;
    private FlowControlManager m_fcm;
    
    public TemporaryQueueContext(AgentQueueProcessor aqp, AgentRegistrar ar, FlowControlManager fcm) {
        m_aqp = aqp;
        m_ar = ar;
        m_fcm = fcm;
    }

    @Override
    public AgentQueueProcessor getAgentQueueProcessor() {
        return m_aqp;
    }

    @Override
    public AgentRegistrar getAgentRegistrar() {
        return m_ar;
    }
    
    @Override
    public FlowControlManager getFlowControlManager() {
        return m_fcm;
    }
}
