package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Records that a guaranteed message (by tracking number) has been delivered to all its
 * recipients.
 */
public class MsgDeliveredEvt extends LogEvent
{
    private long m_tracking;

    MsgDeliveredEvt(long tracking)
    {
        m_tracking = tracking;
    }

    /**
     * Used when reading from a stream; the tracking number is set by readBodyFromStream.
     */
    MsgDeliveredEvt()
    {
    }

    public short type()
    {
        return MSG_DELIVERED_TYPE;
    }

    public long getTracking()
    {
        return m_tracking;
    }

    protected int memSizeBody()
    {
        // The body is the 8-byte tracking number, the same size in memory, in the log and in a
        // stream.
        return 8;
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
        // Checked before writing, so a body that does not fit is never partly written to the log.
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
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        // Reads back exactly what writeBody writes.
        m_tracking = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoMsgDelivered(m_tracking);
    }

    public String toString()
    {
        return super.toString() + " tracking: " + m_tracking;
    }
}
