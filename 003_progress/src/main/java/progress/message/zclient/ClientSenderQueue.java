package progress.message.zclient;

import java.util.Enumeration;
import progress.message.msg.IMgram;

public class ClientSenderQueue
{
    private IPTPFlowControlHandler m_flowControlHandler;
    private ConnectionInfo m_ctorArg0;
    private ConnectionInfo m_ctorArg1;
    private IQuencher m_ctorArg2;
    private String m_ctorArg3;

    public ClientSenderQueue(ConnectionInfo arg0, ConnectionInfo arg1, IQuencher arg2, String arg3)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
        m_ctorArg3 = arg3;
    }

    public void setFlowControlHandler(IPTPFlowControlHandler arg0)
    {
        m_flowControlHandler = arg0;
    }

    public PayloadWrapper removePendingMsg(long arg0)
    {
        return null;
    }

    public void dumpOutQueue()
    {
    }

    public boolean isAsyncDelivery(long arg0)
    {
        return false;
    }

    public int getEnqueuedBelow(int arg0)
    {
        return 0;
    }

    public Object getMaxNonEmptyPriorityBelow(int arg0)
    {
        return null;
    }

    public boolean hasOutgoingMsgs()
    {
        return false;
    }

    public boolean hasPendingMsgs()
    {
        return false;
    }

    public IMgram dequeueAtOrAbove(int arg0)
    {
        return null;
    }

    public Enumeration getPendingMsgs()
    {
        return null;
    }

    public void clearPendingMsgs()
    {
    }

    public void enqueue(IMgram arg0, byte arg1)
    {
    }

    public void enqueue(IMgram arg0, byte arg1, long arg2, long arg3, String arg4, ISubject arg5, boolean arg6)
    {
    }

    public Object getPendingDebugInfo()
    {
        return null;
    }

    public Object getPendingMsg(long arg0)
    {
        return null;
    }

    public void enqueueDirect(PayloadWrapper arg0)
    {
    }

    public PayloadWrapper getPendingMsg(Long arg0)
    {
        return null;
    }
}
