package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Records the disconnect of a durable subscriber: its last connected time and whether
 * messages to it were in doubt.
 */
public class DurableDisconnectEvt extends LogEvent
{
    private long m_clientId;
    private long m_lastConnectedTime;
    private boolean m_inDoubt;

    DurableDisconnectEvt(long clientId, long lastConnectedTime, boolean inDoubt)
    {
        m_clientId = clientId;
        m_lastConnectedTime = lastConnectedTime;
        m_inDoubt = inDoubt;
    }

    DurableDisconnectEvt()
    {
    }

    public short type()
    {
        return DURABLE_DISCONNECT_TYPE;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    public long getLastConnectedTime()
    {
        return m_lastConnectedTime;
    }

    public boolean getInDoubt()
    {
        return m_inDoubt;
    }

    protected int memSizeBody()
    {
        // Two longs (client id and last connected time) and one boolean byte give 17 bytes. This
        // must match writeBody.
        return 8 + 8 + 1;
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
        StreamUtil.writeLong(m_lastConnectedTime, os);
        // The order client id, last connected time, in-doubt flag is the stored layout;
        // readBodyFromStream must read it in the same order.
        StreamUtil.writeBoolean(m_inDoubt, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_clientId = StreamUtil.readLong(in);
        m_lastConnectedTime = StreamUtil.readLong(in);
        m_inDoubt = StreamUtil.readBoolean(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Recovery replays the disconnect with the recorded time and in-doubt flag.
        rm.redoDurableDisconnect(m_clientId, m_lastConnectedTime, m_inDoubt);
    }

    public String toString()
    {
        return super.toString() + " clientId: " + m_clientId + " lastConnectedTime: " + m_lastConnectedTime + " inDoubt: " + m_inDoubt;
    }
}
