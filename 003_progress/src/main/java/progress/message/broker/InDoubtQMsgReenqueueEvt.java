package progress.message.broker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;

/**
 * Log event recording the tracking numbers of in-doubt queue messages
 * that are reenqueued.
 */
public final class InDoubtQMsgReenqueueEvt extends LogEvent
{
  
    /**
     * Tracking numbers are stored as 8-byte big-endian longs one after another.
     */
    private ByteArrayOutputStream m_trackingBuf;

    private DataOutputStream m_trackDos;

    public InDoubtQMsgReenqueueEvt()
    {
        m_trackingBuf = new ByteArrayOutputStream();
        m_trackDos = new DataOutputStream(m_trackingBuf);
    }

    public void addTracking(long tid)
    {
        try
        {
          // Writing to an in-memory stream does not normally throw, so an IOException here is
          // treated as an assertion failure.
          m_trackDos.writeLong(tid);
        }
        catch (IOException ex)
        {
          throw new EAssertFailure("IOException writing to byte array " +
                                   "output stream: " + ex, ex);
        }
    }

    /**
     * Get the type of this log event.
     *
     * @return the type of this log event.
     */
    public short type()
    {
        // Type code written to the log; it must not clash with the codes of other events.
        return GR_INDOUBT_QREENQUEUE_TYPE;
    }

    /*================= Memory Size ===============*/

    /**
     * Return the memory size of this class.
     *
     * @return the memory size of this class.
     */
    protected int memSizeBody()
    {
	// Fixed overhead plus the buffered tracking numbers.
      return 16 + m_trackingBuf.size();
    }

    /*================= StreamSize ===============*/

    /**
     * Return the stream size of this LogEvent.
     *
     * @return the stream size of this LogEvent.
     */
    protected int streamSizeBody()
    {
        // The stream size and the replication size are the same because both use writeBody.
        return serializedSizeBody();
    }

    /*================= ReplicationSize ===============*/

    /**
     * Return the replication size of this LogEvent.
     *
     * @return the replication size of this LogEvent.
     */
    protected int serializedSizeBody()
    {
	// The four is for the int holding the length of the buffer.
        return 4 + m_trackingBuf.size();
    }

    /*================= Stream IO ===============*/

    /**
     * Write this log event to a stream.
     * Note: this method does NOT write the type of or the length of this
     * log event.
     *
     *
     * @exception IOException if I/O error occurs
     * @exception ELogEventTooLong if the payload of this log event is
     *                             longer than longbytes
     */
    protected void writeBodyToLog(OutputStream out, long longbytes)
        throws IOException, ELogEventTooLong
    {
        // Refuses to write when the body does not fit in the space left, for example 4 + 3*8 = 28
        // bytes for three tracking numbers.
        if (longbytes < serializedSizeBody()) throw new ELogEventTooLong(this);
        writeBody(out);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        int bufSize = m_trackingBuf.size();
        // The byte count is written first, before the packed tracking numbers.
        StreamUtil.writeInt(bufSize, os);
        os.write(m_trackingBuf.toByteArray(), 0, bufSize);
    }

    /**
     * Write this log event to a stream.
     * Note: this method does NOT write the type of or the length of this
     * log event.
     *
     * @param os the stream to write the log event to.
     * @exception IOException if I/O error occurs
     */
    protected void writeBodyToStream(OutputStream os, boolean sequenced)
        throws IOException
    {
      writeBody(os);
    }

  
    /**
     * Read a log event from an input stream.
     *
     * @param in the input stream to read the log event from.
     * @exception IOException if I/O error occurs
     */
  
    protected void readBodyFromStream(InputStream in, boolean sequenced)
        throws IOException
    {
        // The length prefix gives the byte count, not the number of tracking numbers.
        int len = StreamUtil.readInt(in);
        byte data[] = new byte[len];
        StreamUtil.readBytes(in, data, 0, len);
        // The buffer is reset first so data from an earlier read is not kept.
        m_trackingBuf.reset();
        m_trackingBuf.write(data, 0, len);
    }

    /**
     * Redo this logevent.
     *
     * @param mgr the recovery manager taking care of the recovery.
     */
    public void redo(RecoveryMgr mgr)
    {
        // Hands the raw packed bytes to recovery for replay.
        mgr.redoInDoubtQMsgReenqueue(m_trackingBuf.toByteArray());
    }

    /*================= debugging ===============*/

    public String toString()
    {
        return super.toString() +
            "GR Reenqueue of In-doubt Queue messages";
    }
}
