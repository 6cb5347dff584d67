/*
 * Runs on a DRA worker thread to dispatch one remote broker's pending queue through the queue
 * processor's RemoteBrokerHelper, keeping the returned count for toString.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

public class DRADispatchPendingTask extends DRATaskBase implements IDRATask
{
    private IRemoteBroker m_irb;
    private int m_result;

    public DRADispatchPendingTask(IRemoteBroker irb)
    {
        m_irb = irb;
    }
    
    /**
     * Identifies the task by the broker's pending queue name, the same ident DRARemovePendingTask
     * reports for that broker.
     */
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
                m_result = rbh.dispatchPendingQueue(m_irb);
            } catch (InterruptedException ie) {
                // Restoring the interrupt flag lets the worker loop see isInterrupted and stop;
                // m_result then keeps 0.
                Thread.currentThread().interrupt();
            }
        } finally {
        }
    }
    
    public String toString()
    {
        return "DRADispatchPendingTask for "+m_irb+" ct= "+m_result+" "+m_irb.hashCode();
    }
}
