package progress.message.zclient;

import progress.message.msg.IMgram;

public class SynchronousAck extends Job
{
    private int m_status;
    private IMgram m_ctorArg0;
    private Connection m_ctorArg1;

    public SynchronousAck(IMgram arg0, Connection arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public void join()
    {
    }

    public SynchronousAck getAck()
    {
        return null;
    }

    public void setStatus(int arg0)
    {
        m_status = arg0;
    }
}
