package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

/**
 * A task that (re)connects to a remote broker that has messages pending for it: a neighbor
 * (interbroker link) gets its retry prepared, a routing remote broker is connected or
 * reconnected. The retry bookkeeping of the connect request travels with the task.
 */
public class DRAConnectTask extends DRATaskBase implements IDRATask
{
    private IRemoteBroker m_irb;
    private RemoteBrokerHelper.RetryElem m_re;

    public DRAConnectTask(IRemoteBroker irb, RemoteBrokerHelper.RetryElem re)
    {
        m_irb = irb;
        m_re = re;
    }

    public Object getTargetObjectIdent()
    {
        // The task's target is named by the remote broker's pending queue name.
        return m_irb.getPendingQueueName();
    }

    /**
     * Execute the task.
     */
    public void execute()
    {
        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        try {
            // A neighbor only gets its retry prepared. A routing remote broker is connected or
            // reconnected.
            if (m_irb.isNeighbor())
                rbh.handleNeighbor(m_irb, m_re);
            else
                rbh.handleRemoteBroker(m_irb, m_re);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored, and the task ends without handling the retry.
            Thread.currentThread().interrupt();
        }
    }

    public String toString()
    {
        // The hash code tells apart tasks for remote brokers that print alike.
        return "DRAConnectTask for " + m_irb + " " + m_irb.hashCode();
    }
}
