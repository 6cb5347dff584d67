package progress.message.zclient;

/**
 * A request whose replies (any number) go to a message handler until it
 * is cancelled.
 */
public class Solicitation extends Job
{
    private final Connection m_connection;
    private final Envelope m_request;
    private final MessageHandler m_handler;
    private int m_tracking;

    public Solicitation(Connection connection, Envelope request, MessageHandler handler)
    {
        m_connection = connection;
        m_request = request;
        m_handler = handler;
    }

    public void setTracking(int tracking)
    {
        m_tracking = tracking;
    }

    public int getTracking()
    {
        return m_tracking;
    }

    public Envelope getRequest()
    {
        return m_request;
    }

    public MessageHandler getMessageHandler()
    {
        return m_handler;
    }

    /** Passes a reply to the handler of the solicitation. */
    void deliverReply(Envelope reply)
    {
        m_handler.deliver(reply, m_handler);
    }

    /**
     * Stops taking replies.
     *
     * @return true if the solicitation was still open
     */
    public boolean cancel()
    {
        // The request is removed by its tracking number, so setTracking must have run first; the
        // default is 0. The status becomes SUCCESS even when no request was found.
        Job j = m_connection.removeRequest(m_tracking);
        setStatus(SUCCESS);
        // True only if the connection still held a job under this tracking number.
        return j != null;
    }
}
