/*
 * Extends a transaction sync event with a channel id and a channel status. Each size method adds
 * this class's bytes, the encoded id plus four bytes of status, to the superclass figure. Writing
 * emits the superclass body first and then status followed by id, and reading consumes them in the
 * same order.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

public class ChannelTxnSyncEvt extends SyncTxnEvt
{
    private String  m_channelId;
    private int m_channelStatus;

    ChannelTxnSyncEvt(int tid, int previousTid, String uid,
            String appid, short state, String userXid, String noDupCommitId,
            long noDupTimestamp, String channelId, int channelStatus,
            TxnAckPool txnAckPool, byte persistenceType, long requestId,
            long lifespan, boolean chained, short replyStatus)
    {
        super(tid, previousTid, uid, appid, state, userXid, noDupCommitId,
                noDupTimestamp, txnAckPool, persistenceType, requestId,
                lifespan, chained, replyStatus);

        m_channelId = channelId;
        m_channelStatus = channelStatus;
    }

    /**
     * The fields hold defaults until readBodyFromStream replaces them with the streamed values.
     */
    ChannelTxnSyncEvt(short type)
    {
        super(type);
        m_channelId = "";
        m_channelStatus = 14;
    }

    String getChannelId()
    {
        return m_channelId;
    }

    int getChannelStatus()
    {
        return m_channelStatus;
    }

    /**
     * Returns the same type constant whichever constructor built the event.
     */
    public short type()
    {
        return CHANNEL_TXN_SYNC_TYPE_V6_0;
    }

    protected int memSizeBody()
    {
        int channelIdLength = (m_channelId.length() << 1); // (java string internal = 2*chars)

        return super.memSizeBody() + baseSize();
    }

    public int streamSizeBody()
    {
        return super.streamSizeBody() + baseSize();
    }

    public int serializedSizeBody()
    {
        return super.serializedSizeBody() + baseSize();
    }

    /**
     * Example: an id whose encoding takes 10 bytes gives 14, counting 4 more for the int status.
     */
    private int baseSize()
    {
        byte[] utfChannelId = null;

        try
        {
            utfChannelId = StringUtil.stringToUTF(m_channelId);
        }
        catch (UTFDataFormatException e)
        {
            // the channel id cannot be encoded
            if (DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }

        // Without an encoding the size cannot be computed, so an unencodable id ends in a
        // NullPointerException.
        if (utfChannelId == null)
        {
            throw new NullPointerException("utfChannelId is null at "
                    + this.getClass().getName() + ".baseSize()");
        }

        return utfChannelId.length
                + 4;    // channel status 
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
            throws IOException, ELogEventTooLong
    {
        // Encodes the id before the superclass writes anything, so a UTFDataFormatException stops
        // the write before any bytes reach the log.
        final byte[] utfChannelId = StringUtil.stringToUTF(m_channelId);
        int length = baseSize();

        // The superclass is given maxbytes minus this class's own bytes, which leaves room for the
        // status and id written after it.
        super.writeBodyToLog(out, maxbytes - length);

        this.writeBody(out, utfChannelId);
    }

    /**
     * Status comes before id; readBodyFromStream reads in this order, so the two must change
     * together.
     */
    private void writeBody(OutputStream os, byte[] utfChannelID)
            throws IOException
    {
        StreamUtil.writeInt(m_channelStatus, os);
        os.write(utfChannelID);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
            throws IOException
    {
        byte[] utfChannelId = StringUtil.stringToUTF(m_channelId);

        super.writeBodyToStream(os, tteTTLConvert);

        writeBody(os, utfChannelId);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
            throws IOException
    {
        super.readBodyFromStream(in, tteTTLConvert);

        m_channelStatus = StreamUtil.readInt(in);
        // The id is read back with StreamUtil.readUTF, which must accept the bytes produced by
        // StringUtil.stringToUTF.
        m_channelId = StreamUtil.readUTF(in);
    }

}
