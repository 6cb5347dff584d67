/*
 * Records one client request, identified by client id and request id, together with the reply
 * later stored for it through notifyReply. getReply returns null until a reply is stored, and a
 * later notifyReply replaces the earlier reply.
 */
package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;

public class XOnceRequestReplyTracker extends DebugObject
{
    private long	m_cid;
    private long	m_requestId;
    private IMgram	m_request;
    private IMgram	m_reply;

    XOnceRequestReplyTracker(long cid, long requestId, IMgram request)
    {
        if(DEBUG)
            debug("created with cid/requestId " + cid + ":" + requestId);

        m_cid = cid;
        m_requestId = requestId;
        m_request = request;
    }

    public void notifyReply(IMgram m)
    {
        m_reply = m;


    }

    public void notifyConfirmed()
    {

    }

    private long getCid()
    {
        return m_cid;
    }

    private long getRequestId()
    {
        return m_requestId;
    }

    public IMgram getRequest()
    {
        return m_request;
    }

    public IMgram getReply()
    {
        return m_reply;
    }

}
