/*
 * Flow control for a publisher that has its own client context: the constructor registers the
 * limiter with that publisher, and each priority is sent back to it as a flow control message.
 */
package progress.message.broker;

import progress.message.msg.MgramFactory;

public class PublishLimiterCC extends PublishLimiter
{
    private IClientContext m_publisher;

    PublishLimiterCC(IClientContext publisher)
    {
        m_publisher = publisher;
        publisher.setPublishLimiter(this);
    }

    public IClientContext getPublisherCC()
    {
        return m_publisher;
    }
    
    public boolean isPublisherAdminClient()
    {
        // True only when the publisher's id equals the agent registrar's id.
        return m_publisher.getId() == AgentRegistrar.getAgentRegistrar().getId();
    }
    
    public void sendFlowControl(int prio)
    {
        m_publisher.sendThrough(MgramFactory.getMgramFactory().buildFlowControlMgram((byte) prio, m_publisher.getChannel()));
    }

    public String toString()
    {   
        return "PublisherLimiterCC for " + m_publisher;
    }
}
