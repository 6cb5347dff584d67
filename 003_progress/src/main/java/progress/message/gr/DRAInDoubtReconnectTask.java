/*
 * Hands one remote broker to the RouterManager's in-doubt reconnect handling when a DRA worker
 * thread executes it; no result is kept.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

public class DRAInDoubtReconnectTask extends DRATaskBase implements IDRATask
{
    private IRemoteBroker m_irb;

    public DRAInDoubtReconnectTask(IRemoteBroker irb)
    {
        m_irb = irb;
    }
    
    public Object getTargetObjectIdent()
    {
        // Returns null, so unlike the pending-queue tasks this one names no target object.
        return null;
    }
    
    /**
     * Execute the task.  
     */
    public void execute()
    {
        RouterManager rm = AgentRegistrar.getAgentRegistrar().getRouterManager();
        try {
            try {
                rm.handleInDoubtReconnect(m_irb);
            } catch (InterruptedException ie) {
                // Restoring the interrupt flag lets the worker loop notice isInterrupted and exit.
                Thread.currentThread().interrupt();
            }
        } finally {
        }
    }
    
    public String toString()
    {
        return "DRAInDoubtReconnectTask for "+m_irb+" "+m_irb.hashCode();
    }
}
