package progress.message.broker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;

/**
 * Log event that records a batch of guaranteed-queue acknowledgement tracking numbers. Each number
 * is stored as an 8-byte long, one after another, in a single byte buffer.
 */
public final class GuarQAckXchgEvt extends LogEvent
{
    /** An output stream to accumulate tracking numbers for guaranteed queue acknowledgements. Use
     *  m_trackDos to write the tracking numbers to m_trackingBuf.
     */
    private ByteArrayOutputStream m_trackingBuf;

    /** The data output stream for writing the tracking numbers to m_trackingBuf. */
    private DataOutputStream      m_trackDos;

    public GuarQAckXchgEvt()
    {
        m_trackingBuf = new ByteArrayOutputStream();
        m_trackDos = new DataOutputStream(m_trackingBuf);
    }

    /** Add the given tracking number to the set of acknowledgements committed by this event.
     * This method is not synchronized; callers adding from several threads must synchronize.
     */
    public void addTracking(long tracking)
    {
        try
        {
            m_trackDos.writeLong(tracking);
        }
        catch (IOException ex)
        {
            // Writing to an in-memory byte array is not expected to fail, so an IOException here
            // is treated as an assertion failure rather than passed on to the caller.
            throw new EAssertFailure("IOException writing to byte array output stream: " + ex, ex);
        }
    }

    public short type()
    {

        return GR_GUAR_QUEUEACK_XCHG_TYPE;
    }


    /** The size of the body of this event. */
    protected int memSizeBody()
    {
        return 16 + m_trackingBuf.size();
    }

    /** The stream size of the body of this event. */
    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    /** The serialized size of the body of this event. */
    protected int serializedSizeBody()
    {
        // The body is a 4-byte length followed by the raw buffer. For example, three tracking
        // numbers give 4 + 3 * 8 = 28 bytes.
        return 4 + m_trackingBuf.size();
    }

    /** Write the body of this event to the transaction event log.
     * 
     * @param out output stream.
     * @param maxbytes max number of bytes available to write to the log.
     */
    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // The size is checked before anything is written, so an event that is too long leaves
        // nothing partial in the log.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);

        writeBody(out);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        int bufsize = m_trackingBuf.size();
        StreamUtil.writeInt(bufsize, os);
        os.write(m_trackingBuf.toByteArray(), 0, bufsize);
    }

    /** Write the body of this event to the given stream. */
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os);
    }

    /** Read the body of this event from the given stream. */
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        int len = StreamUtil.readInt(in);
        byte[] data = new byte[len];
        StreamUtil.readBytes(in, data, 0, len);
        // The buffer is reset first so that reading the event again replaces its contents instead
        // of appending to them.
        m_trackingBuf.reset();
        m_trackingBuf.write(data, 0, len);
    }

    /** Redo this event. */
    public void redo(RecoveryMgr rm)
    {
        byte[] data = m_trackingBuf.toByteArray();
        // Steps by 8 because each entry was written with writeLong. The body length is expected to
        // be a multiple of 8.
        for (int i = 0; i < data.length; i += 8)
        {
            rm.redoGuarQAckDone(ArrayUtil.readLong(data, i));
        }
    }

    /** Debugging string output. */
    public String toString()
    {
        return super.toString() + "GR Queue guaranteed acknowledgment exchange";
    }



}
