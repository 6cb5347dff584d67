package progress.message.zclient;

import progress.message.client.EGeneralException;

public class Publication extends Job
{
    private int m_status;
    private IJobCompletionListener m_jobCompletionListener;
    private Envelope m_envelope;
    private Connection m_ctorArg0;
    private Object m_ctorArg1;
    private IJobResolver m_ctorArg2;

    public Publication(Connection arg0, Object arg1, IJobResolver arg2)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
    }

    public Publication(Connection arg0, Object arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public static Object buildException(int arg0, ISubject arg1, String arg2)
    {
        return null;
    }

    public Object join()
    {
        return null;
    }

    public void setStatus(int arg0)
    {
        m_status = arg0;
    }

    public void joinMillis(long arg0)
    {
    }

    public EGeneralException getStatus()
    {
        return null;
    }

    public void setJobCompletionListener(IJobCompletionListener arg0)
    {
        m_jobCompletionListener = arg0;
    }

    public void setEnvelope(Envelope arg0)
    {
        m_envelope = arg0;
    }

    public Object getSubject()
    {
        return null;
    }

    public Object getMessage()
    {
        return null;
    }
}
