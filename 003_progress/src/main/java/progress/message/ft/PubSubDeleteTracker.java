package progress.message.ft;

import java.util.HashSet;

import progress.message.broker.IPubSubDeleteTracker;

/**
 * Remembers the pub/sub message deletes a standby receives while it is being
 * synchronized (between syncBegin and syncEnd), so that recovery does not bring
 * those messages back.
 */
public class PubSubDeleteTracker implements IPubSubDeleteTracker
{
    private final HashSet m_deleted = new HashSet();
    private boolean m_tracking = false;

    public synchronized void msgDelete(long mid, long clid, boolean jupro, short dtyp, boolean shared)
    {
        // Deletes outside syncBegin/syncEnd are not kept. The key joins message, subscriber,
        // delivery type and shared flag, so the same message for another subscriber is a separate
        // entry. jupro plays no part.
        if (m_tracking)
            m_deleted.add(mid + ":" + clid + ":" + dtyp + ":" + shared);
    }

    /** Whether a delete of the message for the subscriber was seen. */
    public synchronized boolean isDeleted(long mid, long clid, short dtyp, boolean shared)
    {
        return m_deleted.contains(mid + ":" + clid + ":" + dtyp + ":" + shared);
    }

    public synchronized void syncBegin()
    {
        m_tracking = true;
    }

    public synchronized void syncEnd()
    {
        m_tracking = false;
    }

    public synchronized void completeRecovery()
    {
        // Only clears the deletes. Tracking stays on or off as it was, while reset also turns it
        // off.
        m_deleted.clear();
    }

    public synchronized void reset()
    {
        m_deleted.clear();
        m_tracking = false;
    }
}
