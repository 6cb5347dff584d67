package progress.message.ft;

import progress.message.zclient.IStateEvent;

/**
 * Wraps a replicated event on the standby: once it has been logged (exec), the
 * active broker is acknowledged for the event's tracking number, so that it knows
 * the standby holds the event persistently.
 */
public class StateEventAckActive extends StateEventNullExec
{
    private final ReplicationManager m_replMgr;
    private final long m_trackingNum;

    public StateEventAckActive(IStateEvent evt, ReplicationManager replMgr, long trackingNum)
    {
        super(evt);
        m_replMgr = replMgr;
        m_trackingNum = trackingNum;
    }

    public void exec()
    {
        // The event is logged before the acknowledgement is sent, so the active broker is never
        // told the standby holds an event it has not logged yet.
        super.exec();
        // A tracking number of zero or below is never acknowledged.
        if (m_trackingNum > 0)
            m_replMgr.acknowledge(m_trackingNum);
    }

    public String toString()
    {
        return "StateEventAckActive(" + m_trackingNum + ") for " + m_evt.toString();
    }
}
