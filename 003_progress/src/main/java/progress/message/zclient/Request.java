package progress.message.zclient;

import progress.message.msg.IMgram;

public class Request extends Job
{
    private IMgram m_replyMgram;
    private IMgram m_requestMgram;
    private boolean m_xonce;
    private Publication m_guarPub;
    private boolean m_pendingResponse;
    private Envelope m_ctorArg0;
    private IJobResolver m_ctorArg1;

    public Request(Envelope arg0, IJobResolver arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public boolean getXonce()
    {
        return m_xonce;
    }

    public void setReplyMgram(IMgram arg0)
    {
        m_replyMgram = arg0;
    }

    public boolean getPendingResponse()
    {
        return m_pendingResponse;
    }

    public Envelope getRequest()
    {
        return null;
    }

    public IMgram getRequestMgram()
    {
        return m_requestMgram;
    }

    public void join()
    {
    }

    public IMgram getReplyMgram()
    {
        return m_replyMgram;
    }

    public void setRequestMgram(IMgram arg0)
    {
        m_requestMgram = arg0;
    }

    public void setXonce(boolean arg0)
    {
        m_xonce = arg0;
    }

    public void setGuarPub(Publication arg0)
    {
        m_guarPub = arg0;
    }

    public void joinMillis(long arg0)
    {
    }

    public IMessage getReply()
    {
        return null;
    }

    public void setPendingResponse(boolean arg0)
    {
        m_pendingResponse = arg0;
    }
}
