package progress.message.zclient.xonce;

import java.util.ArrayList;
import java.util.List;

import progress.message.broker.IClientContext;

/**
 * The broker's inbound side of an in-doubt resolution for one client: it
 * answers the client's question about what the client sent. The broker
 * answers that it did not get any of it, so that the client sends all of
 * it again; the broker's duplicate detection drops what it did get
 * (nothing is lost, nothing is delivered twice).
 */
public class IDRInboundAdapter implements IIDRInboundSupport
{
    private final IClientContext m_cc;
    private IDoubtResolverCompletionListener m_listener;
    /**
     * Set once the client's request was answered; cleared on disconnect, so a new resolution waits
     * for a new answer.
     */
    private boolean m_answered;

    public IDRInboundAdapter(IClientContext cc)
    {
        m_cc = cc;
    }

    public void setCompletionListener(IDoubtResolverCompletionListener listener)
    {
        m_listener = listener;
    }

    /** Done once the client's request is answered. */
    public void initiateResolution()
    {
        // The flag is read under the lock, but the listener is called outside it.
        boolean done;
        synchronized (this)
        {
            done = m_answered;
        }
        // If the answer went out before initiation, complete now; otherwise requestAnswered
        // completes later.
        if (done)
            complete(0);
    }

    public void onDisconnectDuringResolution()
    {
        synchronized (this)
        {
            m_answered = false;
        }
    }

    public List notReceivedPubSub(List trackingNums)
    {
        // A copy of every number given: all count as not received, so the client resends all. Null
        // gives an empty list.
        return (trackingNums == null) ? new ArrayList() : new ArrayList(trackingNums);
    }

    public List notReceivedPTP(List trackingNums)
    {
        return (trackingNums == null) ? new ArrayList() : new ArrayList(trackingNums);
    }

    /** @return those of the requests whose reply the client context still has to send */
    public List repliesPending(List requestTrackingNums)
    {
        List result = new ArrayList();
        List pending = m_cc.getPendingReplies();
        // No requests or no pending list: nothing is reported pending.
        if (requestTrackingNums == null || pending == null)
            return result;
        for (int i = 0; i < requestTrackingNums.size(); i++)
        {
            Object t = requestTrackingNums.get(i);
            // contains compares with equals, so both lists must hold the same type (Long).
            if (pending.contains(t))
                result.add(t);
        }
        return result;
    }

    public void requestAnswered()
    {
        synchronized (this)
        {
            m_answered = true;
        }
        complete(0);
    }

    private void complete(int status)
    {
        // Read once into a local, so the null check and the call use the same listener.
        IDoubtResolverCompletionListener l = m_listener;
        if (l != null)
            l.completed(this, status);
    }
}
