package progress.message.zclient;

public class Solicitation extends Job
{
    private int m_tracking;
    private Connection m_ctorArg0;
    private Envelope m_ctorArg1;
    private MessageHandler m_ctorArg2;

    public Solicitation(Connection arg0, Envelope arg1, MessageHandler arg2)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
    }

    public void setTracking(int arg0)
    {
        m_tracking = arg0;
    }

    public boolean cancel()
    {
        return false;
    }

    public int getTracking()
    {
        return m_tracking;
    }
}
