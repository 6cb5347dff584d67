/*
 * Moves a batch of pending queues from an old routing node to a destination node through
 * RemoteBrokerHelper, storing the returned message count. toString reports both node names, the
 * queue count and that message count.
 */
package progress.message.gr;

import java.util.Vector;

import progress.message.broker.AgentRegistrar;

public class DRAReroutePendingTask extends DRATaskBase implements IDRATask
{
    private String m_destNodeName;
    private String m_oldNodeName;
    /**
     * Raw Vector held by reference; toString calls size() on it, so it must not be null.
     */
    private Vector m_pendingQueues;
    private int m_result;

    public DRAReroutePendingTask(String destinationNodeName, String oldNodeName, Vector queues)
    {
        m_destNodeName = destinationNodeName;
        m_oldNodeName = oldNodeName;
        m_pendingQueues = queues;
    }
    
    public Object getTargetObjectIdent()
    {
        // The whole queue list serves as the ident, unlike the single-broker tasks, which use one
        // queue name.
        return m_pendingQueues;
    }
    
    /**
     * Execute the task.  
     */
    public void execute()
    {
        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        try {
            m_result = rbh.reroutePendingQueues(m_pendingQueues,m_destNodeName,m_oldNodeName);
        } catch (InterruptedException ie) {
            // Restoring the flag lets the worker loop stop; m_result then stays 0.
            Thread.currentThread().interrupt();
        }
    }
    
    public String toString()
    {
        return "DRAReroutePendingTask oldDest "+m_oldNodeName+" ; newNode= "+m_destNodeName+"; numQueues= "+m_pendingQueues.size()
                +"; ctMsgs= "+m_result;
    }
}
