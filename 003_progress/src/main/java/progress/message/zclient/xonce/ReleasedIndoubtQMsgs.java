package progress.message.zclient.xonce;

import java.util.LinkedList;
import progress.message.broker.InDoubtQMsgReenqueueEvt;
import progress.message.zclient.IStateEvent;

public class ReleasedIndoubtQMsgs
{
    private InDoubtQMsgReenqueueEvt m_reenqueueEvt;

    public IStateEvent getReenqueueEvt()
    {
        return null;
    }

    public LinkedList getCancelledList()
    {
        return null;
    }

    public void addCancelledID(long arg0)
    {
    }

    public void setReenqueueEvt(InDoubtQMsgReenqueueEvt arg0)
    {
        m_reenqueueEvt = arg0;
    }
}
