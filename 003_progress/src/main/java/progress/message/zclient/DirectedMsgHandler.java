package progress.message.zclient;

/**
 * Handles the messages directed to the connection itself (its directed
 * address subject): replies to requests complete the request, replies to a
 * solicitation go to the solicitation's handler; anything else goes to the
 * connection's default handler.
 */
public class DirectedMsgHandler extends MessageHandler
{
    /**
     * @param noThread  true to handle the messages on the receiving thread
     */
    public DirectedMsgHandler(boolean noThread)
    {
        super(null, false, false);
        m_noThread = noThread;
        setName("DirectedMsgHandler");
        setVisible(false);
    }

    private final boolean m_noThread;

    public boolean isInline()
    {
        return m_noThread;
    }

    public boolean selfReportsDone()
    {
        return false;
    }

    public void handleMessage(Session session, Envelope env)
    {
        Connection c = getConnection();
        if (c == null)
            return;
        if (env.isReply())
        {
            long tracking = -1;
            try
            {
                tracking = env.getReplyTracking() & 0xffffffffL;
            }
            catch (ENoTrackingNum e)
            {
                // a reply without a tracking number completes no request
            }
            Request r = (tracking < 0) ? null : c.getRequest(tracking);
            if (r != null)
            {
                c.removeJob(tracking);
                r.setReply(env);
                return;
            }
            Solicitation s = c.getSolicitation(env);
            if (s != null)
            {
                s.deliverReply(env);
                return;
            }
        }
        try
        {
            MessageHandler def = c.getDefaultMessageHandler();
            if (def != null && def != this)
                def.handleMessage(session, env);
        }
        catch (progress.message.client.EUnusableConnection e)
        {
            // the connection is going away; the message is dropped
        }
    }
}
