package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.Envelope;

/**
 * Log event removing all subscriptions of a client.
 */

class UnsubscribeAllEvt
    extends LogEvent
{

    private long    m_id;     // AgentClient Id
    
    /**
     * The request envelope used to send the reply message.
     * Null when there is no reply to send or the reply has already been sent.
     */
    private Envelope m_request = null;

    UnsubscribeAllEvt(long id, Envelope request)
    {
        m_id = id;
        m_request = request;
    }

    UnsubscribeAllEvt()
    {
    }


    public short type()
    {
        return UNSUBSCRIBE_ALL_TYPE;
    }

    /**
     * Do we use the client registry?
     */

    public boolean usesClientRegistry()
    {
        return true;
    }

    /**
     * Sends the pending reply once the event has been flushed
     */

    @Override
    public void onFlush()
    {
        // The reply is held until the event has been flushed, so the requester is answered only
        // after the event is durable.
        this.localUnsubscribeDone();
    }
    
    public final void localUnsubscribeDone()
    {
        Envelope request = null;
        
        // Taking and clearing the request under the lock means the reply goes out at most once,
        // even if flush and a direct call race.
        synchronized (this)
        {
            if (m_request == null)
            {
                // if m_request is null, it means we've already handled this
                return;
            }
        
            // copy the envelope and set it to null
            request = m_request;
            m_request = null;
        }
        
        // send the reply to the producer
        UnsubscribeAll.sendReply(request, 0);
    }

    /**
     * Get the id of the client involved in this log event (if usesClientRegistry returns true)
     */
    public long getClientID()
    {
        return m_id;
    }

    protected int memSizeBody()
    {
        return 8;
    }


    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }


    protected int serializedSizeBody()
    {
        return 8;
    }


    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        StreamUtil.writeLong(m_id, out);
    }


    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_id, os);
    }


    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
        throws IOException
    {
        m_id = StreamUtil.readLong(in);
    }


    public void redo(RecoveryMgr rm)
    {
        // Replays the registry change first, and then passes the sequence number and the
        // replicate-only flag to the delete-subscription manager.
        rm.redoUnsubscribeAll(m_id);
        
        AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().redoUnsubscribeAllEvt(m_id,
                                                                                                getSeqNo(),
                                                                                                isReplicateOnly());
    }


    public String toString()
    {
        return super.toString() + "Client " + m_id + " unsubscribe all";
    }
}
