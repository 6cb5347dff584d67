/*
 * Removes one remote broker's pending messages through RemoteBrokerHelper, passing the reason code
 * through unchanged and keeping the returned count for toString.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

public class DRARemovePendingTask extends DRATaskBase implements IDRATask
{
    private IRemoteBroker m_irb;
    /**
     * Given at construction and read only by removePendingMsgs.
     */
    private int m_reason;
    /**
     * Count returned by removePendingMsgs; it stays 0 if the task is interrupted or never runs.
     */
    private int m_result;

    public DRARemovePendingTask(IRemoteBroker irb, int reason)
    {
        m_irb = irb;
        m_reason = reason;
    }
    
    public Object getTargetObjectIdent()
    {
        return m_irb.getPendingQueueName();
    }
    
    /**
     * Execute the task.  
     */
    public void execute()
    {
        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        try {
            try {
                m_result = rbh.removePendingMsgs(m_irb, m_reason);
            } catch (InterruptedException ie) {
                // Restore the interrupt flag so the DRA worker loop sees isInterrupted and stops.
                Thread.currentThread().interrupt();
            }
        } finally {
        }
    }
    
 
    public String toString()
    {
        return "DRARemovePendingTask for "+m_irb+" "+m_irb.hashCode()+" reason= "+m_reason+" ct="+m_result;
    }
}
