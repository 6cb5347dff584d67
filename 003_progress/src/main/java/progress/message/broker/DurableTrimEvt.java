package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Records that the messages of a durable subscription older than a time were trimmed.
 */
public class DurableTrimEvt extends LogEvent
{
    private long m_clientId;
    private long m_trimTime;

    DurableTrimEvt(long clientId, long trimTime)
    {
        m_clientId = clientId;
        m_trimTime = trimTime;
    }

    /**
     * Used when the event is read back; readBodyFromStream sets both fields.
     */
    DurableTrimEvt()
    {
    }

    public short type()
    {
        return DURABLE_SUBSCRIPTION_MSG_TRIM_EVT_V7_0_2_99;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    public long getTrimTime()
    {
        return m_trimTime;
    }

    protected int memSizeBody()
    {
        // Two longs, client id and trim time: 16 bytes. This must match writeBody.
        return 8 + 8;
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
        // Client id first, then trim time; readBodyFromStream reads the same order.
        StreamUtil.writeLong(m_clientId, os);
        StreamUtil.writeLong(m_trimTime, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_clientId = StreamUtil.readLong(in);
        m_trimTime = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Replay passes the event's replicate-only flag on to the delete subscription manager.
        AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().redoTrimEvt(m_clientId, m_trimTime, isReplicateOnly());
    }

    public String toString()
    {
        return super.toString() + " clientId: " + m_clientId + " trimTime: " + m_trimTime;
    }
}
