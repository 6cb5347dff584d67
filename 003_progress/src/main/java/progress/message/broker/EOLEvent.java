package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Marks the end of the recovery log; reading stops here.
 */
public class EOLEvent extends LogEvent
{
    /**
     * Set on the end marker a standby's replication hands to its event queue:
     * 1 when the standby completed recovery and goes active, 2 when its
     * replication state was reset. Not written to the log.
     */
    private byte m_status = 0;

    public EOLEvent()
    {
    }

    public void setStatus(byte status)
    {
        // Kept only in memory and shown by toString. writeBody writes nothing and
        // readBodyFromStream sets nothing, so an event read back always has status 0.
        m_status = status;
    }

    public short type()
    {
        return EOL_TYPE;
    }

    protected int memSizeBody()
    {
        // The body is empty: the status is not written.
        return 0;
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
        // no body
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
    }

    public void redo(RecoveryMgr rm)
    {
        // nothing to redo
    }

    public String toString()
    {
        return super.toString() + " status= " + m_status;
    }
}
