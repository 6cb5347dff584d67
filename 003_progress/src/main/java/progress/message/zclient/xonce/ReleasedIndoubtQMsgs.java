package progress.message.zclient.xonce;

import java.util.LinkedList;

import progress.message.broker.InDoubtQMsgReenqueueEvt;
import progress.message.zclient.IStateEvent;

/**
 * What releasing a client's in-doubt queue messages gave: the event that
 * puts the messages back on their queues (to be logged) and the ids of the
 * queue messages whose delivery was cancelled.
 */
public class ReleasedIndoubtQMsgs
{
    private InDoubtQMsgReenqueueEvt m_reenqueueEvt;
    private final LinkedList m_cancelled = new LinkedList();

    public void setReenqueueEvt(InDoubtQMsgReenqueueEvt evt)
    {
        m_reenqueueEvt = evt;
    }

    /** @return the re-enqueue event; null if no message goes back */
    public IStateEvent getReenqueueEvt()
    {
        return m_reenqueueEvt;
    }

    public void addCancelledID(long id)
    {
        // Ids are kept in the order added; duplicates are kept.
        m_cancelled.add(Long.valueOf(id));
    }

    /** @return the ids (Long) of the cancelled queue messages */
    public LinkedList getCancelledList()
    {
        // Returns the internal list itself, so changes by the caller show here.
        return m_cancelled;
    }
}
