package progress.message.zclient;

public class Job
{
    private Session m_jobCompletionListener;
    private int m_status;
    private boolean m_unrecoverable;

    public boolean isRunning()
    {
        return false;
    }

    public void setJobCompletionListener(Session arg0)
    {
        m_jobCompletionListener = arg0;
    }

    public boolean getUnrecoverable()
    {
        return m_unrecoverable;
    }

    public void setStatus(int arg0)
    {
        m_status = arg0;
    }

    public void resolve()
    {
    }

    public void setUnrecoverable(boolean arg0)
    {
        m_unrecoverable = arg0;
    }

    public void setStatus(int arg0, String arg1)
    {
    }

    public boolean isComplete()
    {
        return false;
    }
}
