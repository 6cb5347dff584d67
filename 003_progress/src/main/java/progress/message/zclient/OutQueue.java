package progress.message.zclient;

import java.util.Iterator;
import progress.message.msg.IMgram;

public class OutQueue
{
    private int m_ctorArg0;

    public OutQueue(int arg0)
    {
        m_ctorArg0 = arg0;
    }

    public Iterator removeTargeted(long arg0, PrioQueueLimiter arg1)
    {
        return null;
    }

    public boolean hasEnqueuedAtOrAbove(int arg0)
    {
        return false;
    }

    public boolean contains(IMgram arg0, byte arg1)
    {
        return false;
    }

    public int getEnqueued()
    {
        return 0;
    }

    public long[] getCountSizeOutgoingMsgs(boolean arg0, boolean arg1)
    {
        return null;
    }

    public Object getMaxNonEmptyPriorityBelow(int arg0)
    {
        return null;
    }
}
