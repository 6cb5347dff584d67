/*
 * Represents a client's unsubscribe from one subject as a log event. It carries the client id, the
 * subject and, for live requests, the request envelope, so the broker can log the event, replay it
 * and reply once the local unsubscribe finishes. A live event replies through
 * localUnsubscribeDone, which onFlush reaches, and the synchronized flag makes that reply go out
 * at most once. Events rebuilt by readBodyFromStream mark the reply as done and suppress CWADS
 * propagation, so replaying them through redo sends no reply. Only the client id and the subject
 * are written to a stream.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.gs.GSVirtualClock;
import progress.message.util.StreamUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

// Log event recording that a client unsubscribed from a subject.

public class UnsubscribeEvt extends LogEvent
{
    /**
     * Client id, written first as an 8-byte long.
     */
    protected long			m_id;

    private ISubject		m_subject;
    private Envelope		m_req;
    private GSVirtualClock	m_vc;
    private boolean			m_localUnsubscribeDone;
    private boolean			m_replyDone;
    private boolean			m_suppressCWADS = false;
    /**
     * Chooses how readBodyFromStream reads the subject: as a UTF string for types up to
     * UNSUBSCRIBE_TYPE_V6_2, otherwise through Subject.createFromStream.
     */
    private short			m_eventType		= UNSUBSCRIBE_TYPE;

    /**
     * When set, the reply goes through UnsubscribeDurable.sendReply instead of
     * Unsubscribe.sendSuccessReply, and it is cleared after that reply.
     */
    private UnsubscribeDurable m_replyHandler;


    public UnsubscribeEvt(Envelope req, long id, ISubject subject, GSVirtualClock vc)
    {
        this(req, id, subject, vc, null);
    }

    public UnsubscribeEvt(Envelope req, long id, ISubject subject, GSVirtualClock vc,
                            UnsubscribeDurable ud)
    {
        m_req = req;
        m_id = id;
        m_subject = subject;
        m_replyDone = (req == null);  // Replying unnecessary when no request.
        m_vc = vc;
        m_replyHandler = ud;
    }

    /**
     * Creates an event without a virtual clock or reply handler.
     */
    public UnsubscribeEvt(Envelope req, long id, ISubject subject)
    {
        this(req, id, subject, null, null);
    }

    /**
     * Builds an empty event that is filled by readBodyFromStream; the type selects the subject
     * format used there.
     */
    UnsubscribeEvt(short type)
    {
        m_eventType = type;
    }

    public long getClientId()
    {
        return m_id;
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    public Envelope getRequest()
    {
        return m_req;
    }

    public GSVirtualClock getVirtualClock()
    {
        return m_vc;
    }

    public boolean getSuppressCWADSPropagation()
    {
        return m_suppressCWADS;
    }

    /**
     * Sets whether CWADS propagation is suppressed for this unsubscribe.
     */
    public void setSuppressCWADSPropagation(boolean suppressCWADS)
    {
        m_suppressCWADS = suppressCWADS;
    }


    /**
     * Called when the local unsubscribe is completed; sends the reply at most once.
     */
    void localUnsubscribeDone()
    {
        boolean reply = false;

        synchronized (this)
        {
            m_localUnsubscribeDone = true;
            // Assignment inside the test: only the first caller that finds m_replyDone false gets
            // reply true, and it claims the reply while still holding the lock.
            if (reply = !m_replyDone)
                m_replyDone = true;
        }

        // The reply itself is sent outside the lock.
        if (reply)
        {
            if(m_replyHandler != null)
            {
                // The durable path passes status 0 and returns early, so it skips the client
                // lookup.
                UnsubscribeDurable.sendReply(m_req, 0);
                m_replyHandler = null;
                return;
            }

            IClientContext cc = null;
            try
            {
                cc = AgentRegistrar.getAgentRegistrar().getClient(m_id);
            }
            catch (EClientNotRegistered e)
            {
                // client is gone; cc stays null and no reply is sent
            }

            // Only reply to locally connected clients.
            if (cc != null && cc.getRemoteNode() == null)
                Unsubscribe.sendSuccessReply(this);
        }
    }

    protected void onFlush()
    {
        localUnsubscribeDone();
    }

    public short type()
    {
        return UNSUBSCRIBE_TYPE;
    }

    public boolean usesClientRegistry()
    {
        return true;
    }

    public boolean usesSubscriptionTable()
    {
        return true;
    }

    public long getClientID()
    {
        return m_id;
    }

    protected int memSizeBody()
    {
        // Estimate made of a fixed part, the subject's memory length and the request length, which
        // counts 0 when there is no request.
        return
            22+  /* fixed fields and subject header */
            m_subject.memoryLength()+  /* String: subject*/
            (m_req == null ? 0 : m_req.length());
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
    throws IOException, ELogEventTooLong
    {
        // The size is checked before anything is written, so an oversized event writes no partial
        // body.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBody(out);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        // Layout is the 8-byte id followed by the subject, and serializedSizeBody must match it.
        StreamUtil.writeLong(m_id, os);        
        m_subject.writeToStream(os);            
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os);            
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_id = StreamUtil.readLong(in);
        // older event types store the subject as a UTF string
        if( m_eventType <= UNSUBSCRIBE_TYPE_V6_2)
            m_subject = new Subject(StreamUtil.readUTF(in));
        else
            m_subject = Subject.createFromStream(in);

        m_replyDone = true;     // Replying unnecessary as this type is used only on replay.
        // Replayed events never propagate CWADS.
        setSuppressCWADSPropagation(true);
    }


    public void redo(RecoveryMgr rm)
    {
        // The recovery manager redoes the unsubscribe first, and then the delete-subscription
        // manager is told about it with this event's sequence number.
        rm.redoUnsubscribe(this);
        AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().redoUnsubscribeEvt(
            m_id, getSeqNo(), isReplicateOnly());
    }


    public String toString()
    {
        return super.toString() + "Client " + m_id + " unsubscribe to " + m_subject;
    }


    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected int serializedSizeBody()
    {
        byte[] utfsub = null;
        // The 8 bytes of the id plus the subject's serialized length; for example, a 20-byte
        // subject gives 28.
        return 8 + m_subject.getSerializedLength();
    }

}
