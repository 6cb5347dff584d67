package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Records a change of the brokers (previous and restoring) of a durable subscription that
 * moves between brokers of a cluster.
 */
public class DurableSMOUpdateEvt extends LogEvent
{
    private long m_clientId;
    private long m_previousBrokerId;
    private long m_restoringBrokerId;

    public DurableSMOUpdateEvt(long clientId, long previousBrokerId, long restoringBrokerId)
    {
        m_clientId = clientId;
        m_previousBrokerId = previousBrokerId;
        m_restoringBrokerId = restoringBrokerId;
    }

    DurableSMOUpdateEvt()
    {
    }

    public short type()
    {
        return DURABLE_SMO_UPDATE_TYPE;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    public long getPreviousBrokerId()
    {
        return m_previousBrokerId;
    }

    public long getRestoringBrokerId()
    {
        return m_restoringBrokerId;
    }

    protected int memSizeBody()
    {
        // Three longs (client id, previous broker, restoring broker) give 24 bytes. This must
        // match writeBody.
        return 8 + 8 + 8;
    }

    protected int serializedSizeBody()
    {
        // Log, stream and memory sizes are the same, because the body is written the same way
        // everywhere.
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
        StreamUtil.writeLong(m_clientId, os);
        StreamUtil.writeLong(m_previousBrokerId, os);
        // The order client id, previous broker, restoring broker is the stored layout;
        // readBodyFromStream must read it in the same order.
        StreamUtil.writeLong(m_restoringBrokerId, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_clientId = StreamUtil.readLong(in);
        m_previousBrokerId = StreamUtil.readLong(in);
        m_restoringBrokerId = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Recovery replays the change with both broker ids as recorded.
        rm.redoDurableSMOUpdate(m_clientId, m_previousBrokerId, m_restoringBrokerId);
    }

    public String toString()
    {
        return super.toString() + " clientId: " + m_clientId + " previousBrokerId: " + m_previousBrokerId + " restoringBrokerId: " + m_restoringBrokerId;
    }
}
