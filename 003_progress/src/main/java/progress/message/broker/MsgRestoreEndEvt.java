package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Records the end of a restore of a client's messages from the store.
 */
public class MsgRestoreEndEvt extends LogEvent
{
    private long m_clientId;
    private long m_restoreId;

    MsgRestoreEndEvt(long clientId, long restoreId)
    {
        m_clientId = clientId;
        m_restoreId = restoreId;
    }

    /**
     * Used when reading from a stream; the fields are set by readBodyFromStream.
     */
    MsgRestoreEndEvt()
    {
    }

    public short type()
    {
        return MSG_RESTORE_END_EVT;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    public long getRestoreId()
    {
        return m_restoreId;
    }

    protected int memSizeBody()
    {
        // Two longs, 16 bytes.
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
        // Checked before writing, so a partial body never reaches the log.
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
        // The stored layout is client id then restore id, and readBodyFromStream reads them in
        // that order.
        StreamUtil.writeLong(m_clientId, os);
        StreamUtil.writeLong(m_restoreId, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_clientId = StreamUtil.readLong(in);
        m_restoreId = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // The manager drops the open restore only when its restore id matches this one.
        AgentRegistrar.getAgentRegistrar().getMsgRestoreMgr().redoEnd(this);
    }

    public String toString()
    {
        return super.toString() + " clientId: " + m_clientId + " restoreId: " + m_restoreId;
    }
}
