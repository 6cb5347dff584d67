/*
 * Holds one log record marking the start of a no-duplicate commit: the transaction id, client id,
 * commit id, timestamp, channel details, request id, chained flag and lifespan. Writing to the log
 * or to a stream goes through one private writer, which always emits the newest layout. Reading
 * picks one of three layouts from the type given to the deserializing constructor, so older
 * records still load. The size methods count the same bytes that writeBody emits. startNoDupCommit
 * hands the recorded values to a Transaction.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * This class represents a record in the log.
 */
public class NoDupCommitBegEvt extends LogEvent
{

    private String m_noDupCommitId;
    private int m_tid;
    private int m_uid;
    private long m_timestamp;
    /**
     * Default status, also passed by the short constructor; older record layouts without channel
     * fields keep it.
     */
    private int m_channelStatus = 14;
    private boolean m_isChannel = false;
    private String m_channelId = "";

    /**
     * The values -1, false and 0 remain for records read from layouts older than V6_0, which do
     * not store these three fields.
     */
    private long m_requestId = -1;
    private boolean m_chained = false;
    private long m_lifespan = 0;

    /**
     * This affects only reading; type() and writeBody always use the V6_0 layout, so an older
     * record is written back in the newer format.
     */
    private short m_eventType = NO_DUP_COMMIT_BEG_TYPE_V6_0;

    /**
     * Constructor used to deserialize log record
     */
    NoDupCommitBegEvt(short type)
    {
        m_eventType = type;
    }

    NoDupCommitBegEvt(int tid, int uid, String noDupCommitId, long timestamp, long requestId, boolean chained, long lifespan)
    {
        // Builds a non-channel event; note that the long constructor takes lifespan before
        // requestId.
        this(tid, uid, noDupCommitId, timestamp, false, "", 14, lifespan, requestId, chained);
    }

    /**
     * @param tid
     * @param uid
     * @param noDupCommitId
     * @param isChannel
     * @param channelId
     * @param channelStatus
     * @param requestId
     * @param chained
     * @param lifespan
     */
    NoDupCommitBegEvt(int tid, int uid, String noDupCommitId, long timestamp, boolean isChannel, String channelId, int channelStatus, long lifespan,
            long requestId, boolean chained)
    {
        m_tid = tid;
        m_uid = uid;
        m_noDupCommitId = noDupCommitId;
        m_timestamp = timestamp;
        m_channelStatus = channelStatus;
        m_isChannel = isChannel;
        // A null channel id keeps the empty string, so writeBody, memSizeBody and
        // serializedSizeBody always have a string to measure.
        if (channelId != null)
        {
            m_channelId = channelId;
        }
        m_requestId = requestId;
        m_chained = chained;
        m_lifespan = lifespan;
    }

    @Override
    public short type()
    {
        return NO_DUP_COMMIT_BEG_TYPE_V6_0;
    }

    public int getTid()
    {
        return m_tid;
    }

    public String getNoDupCommitId()
    {
        return m_noDupCommitId;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public int getChannelStatus()
    {
        return m_channelStatus;
    }

    public String getChannelId()
    {
        return m_channelId;
    }

    public boolean isChannel()
    {
        return m_isChannel;
    }

    long getRequestId()
    {
        return m_requestId;
    }

    boolean getChained()
    {
        return m_chained;
    }

    long getLifespan()
    {
        return m_lifespan;
    }

    @Override
    protected int memSizeBody()
    {
        // Each character of the commit id counts as two bytes, and the channel id counts as one
        // byte per character.
        int ret = 51 + (m_noDupCommitId.length() * 2);
        ret += m_channelId.length();

        return ret + 8 + 1 + 8;
    }

    /**
     * Method to write body of event to a file.
     * 
     * @param out
     *            OutputStream
     * @throws IOException
     */
    @Override
    protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The size check runs before any byte is written, so a record that is too long never
        // leaves a partial body in the log.
        if (maxbytes < serializedLength())
            throw new ELogEventTooLong(this);
        writeBody(out);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        byte[] utfNoDupCommitId = StringUtil.stringToUTF(m_noDupCommitId);
        byte[] utfChannelId = StringUtil.stringToUTF(m_channelId);
        // The field order here must match readFields followed by readChannelFields and then the
        // three V6_0 reads; changing one side breaks reading of stored records.
        StreamUtil.writeInt(m_tid, os);
        StreamUtil.writeInt(m_uid, os);
        StreamUtil.writeLong(m_timestamp, os);
        os.write(utfNoDupCommitId, 0, utfNoDupCommitId.length);
        StreamUtil.writeBoolean(m_isChannel, os);
        StreamUtil.writeInt(m_channelStatus, os);
        os.write(utfChannelId, 0, utfChannelId.length);
        StreamUtil.writeLong(m_requestId, os);
        StreamUtil.writeBoolean(m_chained, os);
        StreamUtil.writeLong(m_lifespan, os);
    }

    /**
     * Method to write body of event to output stream.
     * 
     * @param os
     *            OutputStream
     * @throws IOException
     */
    @Override
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os);
    }

    /**
     * Deseralize from stream and set event's fields accordingly
     */
    @Override
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        // The base layout has only the four base fields, V4_0 adds the channel fields, and V6_0
        // also adds request id, chained and lifespan. Any other type reads nothing.
        if (m_eventType == NO_DUP_COMMIT_BEG_TYPE)
        {
            readFields(in);
        }
        else if (m_eventType == NO_DUP_COMMIT_BEG_TYPE_V4_0)
        {
            readChannelFields(in);
        }

        // This is a separate if rather than another else branch, but the types differ, so at most
        // one branch runs.
        if (m_eventType == NO_DUP_COMMIT_BEG_TYPE_V6_0)
        {
            readChannelFields(in);
            m_requestId = StreamUtil.readLong(in);
            m_chained = StreamUtil.readBoolean(in);
            m_lifespan = StreamUtil.readLong(in);
        }
    }

    private void readChannelFields(InputStream in) throws IOException
    {
        readFields(in);
        m_isChannel = StreamUtil.readBoolean(in);
        m_channelStatus = StreamUtil.readInt(in);
        // Channel fields come after the base fields, which matches the order used by writeBody.
        m_channelId = StreamUtil.readUTF(in);
    }

    private void readFields(InputStream in) throws IOException
    {
        m_tid = StreamUtil.readInt(in);
        m_uid = StreamUtil.readInt(in);
        m_timestamp = StreamUtil.readLong(in);
        m_noDupCommitId = StreamUtil.readUTF(in);
    }

    /**
     * Used during redo not normal processing.
     */
    @Override
    public void redo(RecoveryMgr rm)
    {
        rm.redoNoDupCommitBeg(this);
    }

    /**
     * override LogEvent.toString()
     */
    @Override
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer(super.toString());
        strBuf.append("no duplicate commit of transaction ");
        strBuf.append(m_tid);
        strBuf.append(" with transaction id ").append(m_noDupCommitId);
        strBuf.append(" for client ");
        strBuf.append(m_uid);
        strBuf.append(", requestId ");
        strBuf.append(m_requestId);
        strBuf.append(", chained ");
        strBuf.append(m_chained);
        strBuf.append(", lifespan ");
        strBuf.append(m_lifespan);
        strBuf.append(": begin");
        return strBuf.toString();
    }

    /**
     * Returns the size of stream represented this event
     */

    @Override
    public int streamSizeBody()
    {
        // Stream and log output both use writeBody, so both have the same size.
        return serializedSizeBody();
    }

    @Override
    public int serializedSizeBody()
    {
        int size = 0;
        byte[] utfNoDupCommitId = null;
        byte[] utfChannelId = null;
        try
        {
            utfNoDupCommitId = StringUtil.stringToUTF(m_noDupCommitId);
            utfChannelId = StringUtil.stringToUTF(m_channelId);
        }
        catch (UTFDataFormatException e)
        {
            if (DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
        // This adds two ints and a long; then the channel boolean and status; then a long, a
        // boolean and a long. The fixed total is 38 bytes plus both UTF array lengths. For
        // example, with UTF arrays of 5 and 2 bytes, the size is 45.
        size = 4 + 4 + 8;
        size += utfNoDupCommitId.length;
        size += utfChannelId.length + 4 + 1;
        size += 8 + 1 + 8;
        return size;
    }

    void startNoDupCommit(Transaction txn)
    {
        txn.startNoDupCommit(getNoDupCommitId(), getTimestamp(), isChannel(), getChannelStatus(), getChannelId(), getLifespan(), getRequestId(),
                getChained());

    }
}
