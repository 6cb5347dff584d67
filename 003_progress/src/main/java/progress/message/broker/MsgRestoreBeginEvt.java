package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Records the start of a restore of a client's messages from the store.
 */
public class MsgRestoreBeginEvt extends LogEvent
{
    private long m_clientId;
    private long m_restoreId;
    private boolean m_remote;
    private boolean m_SMO;

    MsgRestoreBeginEvt(long clientId, long restoreId, boolean remote, boolean SMO)
    {
        m_clientId = clientId;
        m_restoreId = restoreId;
        m_remote = remote;
        m_SMO = SMO;
    }

    /**
     * Used when reading from a stream; the fields are set by readBodyFromStream.
     */
    MsgRestoreBeginEvt()
    {
    }

    public short type()
    {
        return MSG_RESTORE_BEGIN_EVT;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    public long getRestoreId()
    {
        return m_restoreId;
    }

    public boolean getRemote()
    {
        return m_remote;
    }

    public boolean getSMO()
    {
        return m_SMO;
    }

    protected int memSizeBody()
    {
        // Two longs and two booleans, 18 bytes in all, taking each boolean as one byte.
        return 8 + 8 + 1 + 1;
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
        // This field order is the stored layout, and readBodyFromStream must read in the same
        // order.
        StreamUtil.writeLong(m_clientId, os);
        StreamUtil.writeLong(m_restoreId, os);
        StreamUtil.writeBoolean(m_remote, os);
        StreamUtil.writeBoolean(m_SMO, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_clientId = StreamUtil.readLong(in);
        m_restoreId = StreamUtil.readLong(in);
        m_remote = StreamUtil.readBoolean(in);
        m_SMO = StreamUtil.readBoolean(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Redo goes to the registrar's restore manager; rm is not used.
        AgentRegistrar.getAgentRegistrar().getMsgRestoreMgr().redoBegin(this);
    }

    public String toString()
    {
        return super.toString() + " clientId: " + m_clientId + " restoreId: " + m_restoreId + " remote: " + m_remote + " SMO: " + m_SMO;
    }
}
