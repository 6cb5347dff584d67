package progress.message.zclient.xonce;

import java.util.ArrayList;
import java.util.List;

import progress.message.broker.IClientContext;

/**
 * The broker's outbound side of an in-doubt resolution for one client:
 * what the broker sent the client and has in doubt is settled by the
 * client's answer (the client context keeps what it did not receive
 * pending, to be delivered again).
 */
public class IDROutboundAdapter implements IIDROutboundSupport
{
    private final IClientContext m_cc;
    private IDoubtResolverCompletionListener m_listener;

    public IDROutboundAdapter(IClientContext cc)
    {
        m_cc = cc;
    }

    public void setCompletionListener(IDoubtResolverCompletionListener listener)
    {
        m_listener = listener;
    }

    /** Nothing in doubt: done at once; else done when the client's answer comes. */
    public void initiateResolution()
    {
        // With doubt, completion waits for resolved(), which comes with the client's answer.
        if (!m_cc.hasInDoubtState())
            complete(0);
    }

    public void onDisconnectDuringResolution()
    {
        m_cc.setInDoubtTime();
    }

    public boolean hasDoubt()
    {
        return m_cc.hasInDoubtState();
    }

    /** The broker's pending deliveries are kept by the client context; it names none here. */
    public List getUnackedPubSub()
    {
        // Always empty, so a request from this side names no unacknowledged messages, only pending
        // requests.
        return new ArrayList();
    }

    public List getUnackedPTP()
    {
        return new ArrayList();
    }

    public List getPendingRequests()
    {
        List l = m_cc.getPendingRequests();
        // A null from the client context becomes an empty list; a non-null list is returned as is.
        return (l == null) ? new ArrayList() : l;
    }

    public void resolved(List dnrPubSub, List dnrPTP, List pendingReplies)
    {
        // The argument order differs from resolved(): PTP comes first, then pub/sub.
        m_cc.allInDoubtMsgsAcked(nonNull(dnrPTP), nonNull(dnrPubSub), nonNull(pendingReplies));
        complete(0);
    }

    private static List nonNull(List l)
    {
        return (l == null) ? new ArrayList() : l;
    }

    private void complete(int status)
    {
        IDoubtResolverCompletionListener l = m_listener;
        if (l != null)
            l.completed(this, status);
    }
}
