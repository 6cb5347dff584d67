/*
 * Passes durable reply operations to a BrokerJob, adding the source object when one was given.
 * Marks the job completed once a reply reports that it is complete.
 */
package progress.message.broker.durable;

import progress.message.broker.BrokerJob;

public class DurableBrokerJobReplyQueue implements IDurableReplyQueue
{
    private BrokerJob m_job;
    private Object m_source;
    
    public DurableBrokerJobReplyQueue(BrokerJob job, Object source)
    {
        m_job = job;
        m_source = source;
    }
    
    public DurableBrokerJobReplyQueue(BrokerJob job)
    {
        this(job,null);
    }
    
    public void enqueue(IDurableReplyOperation op)
    {
        // A null source selects the one-argument form of enqueueReply.
        if( null == m_source )
        {
            m_job.enqueueReply(op);
        } 
        else
        {
            m_job.enqueueReply(op,m_source);   
        }
            
        
        if (op.isComplete())
            m_job.setCompleted();
    }
}
