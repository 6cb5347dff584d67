package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;

/**
 * A request waiting for its reply, kept by the connection under the reply
 * tracking number. The reply is an envelope (for requests published as
 * messages) or an mgram (transaction operations).
 */
public class Request extends Job implements IMgramEnqueuedToSendListener
{
    private final Envelope m_request;
    private Envelope m_reply;
    private IMgram m_requestMgram;
    private IMgram m_replyMgram;
    private boolean m_xonce;
    private Publication m_guarPub;
    /**
     * Volatile because it is read and written by other threads without the request's monitor.
     */
    private volatile boolean m_pendingResponse;

    public Request(Envelope request, IJobResolver resolver)
    {
        super(resolver);
        m_request = request;
    }

    public Envelope getRequest()
    {
        return m_request;
    }

    public IMgram getRequestMgram()
    {
        return m_requestMgram;
    }

    public void setRequestMgram(IMgram m)
    {
        m_requestMgram = m;
    }

    /** Completes the request with its reply envelope (null: completed without a reply). */
    void setReply(Envelope reply)
    {
        // The reply is stored before the status turns SUCCESS, so a thread woken from join finds
        // it already set.
        synchronized (this)
        {
            m_reply = reply;
        }
        setStatus(SUCCESS);
    }

    public Envelope getReply()
    {
        return m_reply;
    }

    /** Completes the request with its reply mgram. */
    public void setReplyMgram(IMgram m)
    {
        // Same order as setReply: store the reply first, then signal completion.
        synchronized (this)
        {
            m_replyMgram = m;
        }
        setStatus(SUCCESS);
    }

    public IMgram getReplyMgram()
    {
        return m_replyMgram;
    }

    public boolean getXonce()
    {
        return m_xonce;
    }

    public void setXonce(boolean xonce)
    {
        m_xonce = xonce;
    }

    /** Ties the publication that carries this request to it: its failure fails the request. */
    public void setGuarPub(Publication pub)
    {
        m_guarPub = pub;
        // A null pub only clears this side. The publication tied before keeps its link to this
        // request.
        if (pub != null)
            pub.setRequest(this);
    }

    public Publication getGuarPub()
    {
        return m_guarPub;
    }

    public boolean getPendingResponse()
    {
        return m_pendingResponse;
    }

    public void setPendingResponse(boolean pending)
    {
        m_pendingResponse = pending;
    }

    public void enqueuedToSend(IMgram m)
    {
        setStatus(ENQUEUED);
    }

    private ISubject requestSubject()
    {
        // A request built without an envelope gives statusException a null subject.
        return (m_request == null) ? null : m_request.getSubject();
    }

    /** Waits for the reply; a failed request throws. */
    public void join() throws EGeneralException
    {
        waitComplete();
        // A null exception means the request completed without failing.
        EGeneralException e = statusException(requestSubject());
        if (e != null)
            throw e;
    }

    /** Waits at most millis for the reply. */
    public void joinMillis(long millis) throws ETimeout, EGeneralException
    {
        // The wait itself throws ETimeout if no reply comes in time. A request that completed and
        // failed throws its status exception instead.
        waitComplete(millis);
        EGeneralException e = statusException(requestSubject());
        if (e != null)
            throw e;
    }
}
