package progress.message.zclient;

public class MessageSorter
{
    private Connection m_ctorArg0;
    private SubjectSpace m_ctorArg1;
    private boolean m_ctorArg2;

    public MessageSorter(Connection arg0, SubjectSpace arg1, boolean arg2)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
    }

    public void defaultHandler(MessageHandler arg0)
    {
    }

    public void dispatchLocalEnv(Envelope arg0)
    {
    }

    public Object sendSyncSplitDeliveryAck(long arg0, short arg1)
    {
        return null;
    }

    public void sendAck(long arg0)
    {
    }

    public void freeQueueMemory(int arg0, byte arg1)
    {
    }

    public void dispatchRemoteEnv(Envelope arg0)
    {
    }

    public Object notifyStartOfRecovery()
    {
        return null;
    }

    public Object resetMinEnqueuePriority()
    {
        return null;
    }

    public Object notifyEndOfRecovery()
    {
        return null;
    }
}
