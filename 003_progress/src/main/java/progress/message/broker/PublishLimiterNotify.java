package progress.message.broker;

/* A publish limiter without a publisher client context:
 * flow control changes are signalled by calling notifyAll()
 * on the notify target.
 */
public class PublishLimiterNotify extends PublishLimiter
{
    private Object m_notifyTarget;
    private String m_notifyName;

    public PublishLimiterNotify(Object notifyTarget, String name)
    {
        m_notifyTarget = notifyTarget;
        m_notifyName = name;
    }

    public IClientContext getPublisherCC()
    {
        // With no publisher context, generateBlockedEvent and generateUnblockedEvent do nothing
        // for this limiter.
        return null;
    }
    
    public boolean isPublisherAdminClient()
    {
        return false;
    }
    
    public Object getNotifyTarget()
    {
        return m_notifyTarget;
    }
    
    /**
     * Priority 0 is only an argument to satisfy the generic path.
     */
    protected synchronized void notifyPrioChange()
    {
        // send flow control to myself, just to reuse generic methods
        s_flowSender.sendFlowControl(this, getPrioritites()[0]);
    }
        
    public void sendFlowControl(int prio)
    {
        // notifyAll needs the target's monitor; the priority is ignored, so waiters must re-check
        // state themselves.
        synchronized (m_notifyTarget)
        {
            m_notifyTarget.notifyAll();
        }
    }

    public String toString()
    {   
        return "PublishLimiterNotify for " + m_notifyName;
    }
}
