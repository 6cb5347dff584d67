package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;

/**
 * Records the acknowledgement of a queue message (by tracking number); the message is
 * deleted from the store with it when it was persistent.
 */
public class QueueMsgAckedEvt extends LogEvent
{
    private long m_tracking;
    private boolean m_delete;
    private final short m_type;

    private QueueMsgAckedEvt(short type, long tracking, boolean delete)
    {
        m_type = type;
        m_tracking = tracking;
        m_delete = delete;
    }

    /**
     * Builds an event with no body yet, for readBodyFromStream to fill.
     */
    QueueMsgAckedEvt(short type)
    {
        m_type = type;
    }

    public short type()
    {
        return m_type;
    }

    public long getTracking()
    {
        return m_tracking;
    }

    public boolean getDelete()
    {
        return m_delete;
    }

    protected int memSizeBody()
    {
        // The body is the tracking number (8) and the delete flag (1), so 9 for the memory,
        // serialized and stream sizes alike.
        return 8 + 1;
    }

    protected int serializedSizeBody()
    {
        return memSizeBody();
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // ELogEventTooLong is thrown when fewer than 9 bytes remain, so no partial body goes into
        // the log.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBody(os);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        StreamUtil.writeLong(m_tracking, os);
        StreamUtil.writeBoolean(m_delete, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        // The fields must be read in writeBody's order: tracking number first, then the delete
        // flag.
        m_tracking = StreamUtil.readLong(in);
        m_delete = StreamUtil.readBoolean(in);
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoQueueMsgAcked(m_tracking, m_delete, false);
    }

    /** The receiver's ack; once the event is in the log the receiver gets its ack-ack. */
    private IMgram m_ack;

    public QueueMsgAckedEvt(long tracking, IMgram ack, boolean delete)
    {
        // Events built with an ack are always of type QUEUE_MSG_ACKED_TYPE_V6_0.
        this(QUEUE_MSG_ACKED_TYPE_V6_0, tracking, delete);
        m_ack = ack;
    }

    protected void onFlush()
    {
        IMgram ack = m_ack;
        // m_ack is cleared before sending, so a repeated onFlush sends no second ack-ack.
        m_ack = null;
        if (ack == null || ack.getBrokerHandle() == null)
            return;
        try
        {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(ack.getBrokerHandle().getSenderID());
            cc.sendAckAck(ack);
        }
        catch (EClientNotRegistered e)
        {
            // the receiver is gone; nobody waits for the ack-ack
        }
    }

    public String toString()
    {
        return super.toString() + " tracking: " + m_tracking + " delete: " + m_delete;
    }
}
