package progress.message.zclient;

import progress.message.msg.IMgram;

public class ExpirationPriorityQueue
{
    private IExpirePrecheck m_expirePrecheck;
    private int m_ctorArg0;

    public ExpirationPriorityQueue(int arg0)
    {
        m_ctorArg0 = arg0;
    }

    public void setExpirePrecheck(IExpirePrecheck arg0)
    {
        m_expirePrecheck = arg0;
    }

    public void deleteDiscardables(IMgram arg0, PrioQueueLimiter arg1)
    {
    }

    public int getEnqueued()
    {
        return 0;
    }

    public IMgram dequeue()
    {
        return null;
    }

    public IMgram peek()
    {
        return null;
    }
}
