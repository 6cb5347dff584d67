package progress.message.zclient;

public class RejectionTracker
{
    private Session m_ctorArg0;
    private Envelope m_ctorArg1;

    public RejectionTracker(Session arg0, Envelope arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public boolean cancel()
    {
        return false;
    }
}
