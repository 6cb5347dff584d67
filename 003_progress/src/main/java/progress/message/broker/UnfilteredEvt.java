/*
 * Log event recording whether the client with a given id is unfiltered, tied to the client
 * registry through getClientID. The body holds the id, the flag and a last sequence number to
 * filter. It is written the same way to the log and to a stream and read back in the same order.
 * redo passes only the id and flag to the recovery manager.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Log event recording whether a client is unfiltered
 */

class UnfilteredEvt
    extends LogEvent
{
    private long m_id;
    private boolean m_unfiltered;
    /**
     * Last sequence number to filter; -1 if not set.
     */
    private long m_lastSeqNumToFilter = -1;

    UnfilteredEvt(long id, boolean unfiltered)
    {
        m_id = id;
        m_unfiltered = unfiltered;
    }

    UnfilteredEvt()
    {
    }


    public short type()
    {
        return UNFILTERED_TYPE;
    }


/**
 * Do we use the client registry?
 */

    public boolean usesClientRegistry()
    {
        return true;
    }


/**
 * Get the id of the client in this log event (if usesClientRegistry returns true)
 */

    public long getClientID()
    {
        return m_id;
    }

    protected int memSizeBody()
    {
        // 8 bytes for the id, 1 for the flag and 8 for the last sequence number, 17 in all,
        // matching serializedSizeBody.
        return 8 + 1 + 8;
    }


    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }


    protected int serializedSizeBody()
    {
        return 8 + 1 + 8;
    }


    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // Throws before writing when fewer than 17 bytes remain.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBody( out);
    }


    private void writeBody(OutputStream os)
        throws IOException
    {
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeBoolean(m_unfiltered, os);
        // Written even when unset, as -1, so the body always takes 17 bytes.
        StreamUtil.writeLong(m_lastSeqNumToFilter, os);
    }


    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os);
    }
    

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
        throws IOException
    {
        m_id = StreamUtil.readLong(in);
        m_unfiltered = StreamUtil.readBoolean(in);
        m_lastSeqNumToFilter = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Replay uses only the id and flag.
        rm.redoUnfiltered(m_id, m_unfiltered);
    }
    

    public String toString()
    {
        return super.toString() + " id: " + m_id;
    }

}
