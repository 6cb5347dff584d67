package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * This class abstracts a global transaction state change.
 */
abstract class GlobalTxnStateChangeEvt extends LogEvent {
    /**
     * Constructs an instance with the supplied parameters.
     * 
     * @param tid
     *            The id of the transaction.
     * @param requestId
     *            The requestId of the transaction.
     */
    GlobalTxnStateChangeEvt(int tid, long requestId) {
        m_tid = tid;
        m_requestId = requestId;
    }

    /**
     * Constructs an instance with the supplied parameters. This constructor is
     * called when reading from stream or log.
     * 
     * 
     * @param typ
     *            The event type.
     */
    GlobalTxnStateChangeEvt(short typ) {
        m_type = typ;
    }

    // ~ Methods
    // ................................................................................

    /**
     * Returns the id of the transaction.
     * 
     * @return The id of the transaction.
     */
    int getTid() {
        return m_tid;
    }

    /**
     * Returns the requestId assigned by app.
     * 
     * @return requestId.
     */
    long getRequestId() {
        return m_requestId;
    }

    /**
     * Returns the type of log event.
     * 
     * @return the type of log event.
     */
    public abstract short type();

    /**
     * Calculates and returns the amount of memory this object uses, in bytes.
     * 
     * @return the amount of memory this object uses, in bytes.
     */
    protected int memSizeBody() {
        // Transaction id int plus requestId long: 4 + 8 = 12 bytes.
        return 12;
    }

    /**
     * Returns the size needed to stream the contents of this object.
     * 
     * @return the size needed to stream the contents of this object.
     */
    protected int streamSizeBody() {
        return serializedSizeBody();
    }

    /**
     * Returns the amount of bytes needed to serialize the contents of this
     * object.
     * 
     * @return the amount of bytes needed to serialize the contents of this
     *         object.
     */
    protected int serializedSizeBody() {
        // Must match what the write methods emit: a 4-byte int and an 8-byte long, so 12.
        return 12;
    }

    /**
     * Writes the body of the log entry for this log to the stream: the
     * transaction id followed by the requestId.
     * 
     * @param out
     *            stream to write to.
     * @param maxbytes
     *            the maximum number of bytes that can be written.
     */
    protected void writeBodyToLog(OutputStream out, long maxbytes)
            throws IOException, ELogEventTooLong {
        // Rejects the event before writing so the log never holds a truncated 12-byte body.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);

        StreamUtil.writeInt(m_tid, out);
        StreamUtil.writeLong(m_requestId, out);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
            throws IOException {
        // Same field order as the log body, so one reader serves both.
        StreamUtil.writeInt(m_tid, os);
        StreamUtil.writeLong(m_requestId, os);
    }

    /**
     * Reads the body from the stream.
     * 
     * @param in
     *            stream to read from.
     */
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
            throws IOException {
        // Reads in write order: tid, then requestId.
        m_tid = StreamUtil.readInt(in);
        m_requestId = StreamUtil.readLong(in);
    }

    /**
     * Each subclass sends itself to its own RecoveryMgr replay method.
     */
    public abstract void redo(RecoveryMgr rm);

    protected abstract String typeStr();

    /**
     * Returns the message string for this event.
     * 
     * @return the message string for this event.
     */
    public String toString() {
        return super.toString() + "Txn " + m_tid + ", requestId "
                + m_requestId + ": " + typeStr();
    }

    // ~ Instance fields
    // ..........................................................................

    /** The id of transaction. */
    private int m_tid;

    /** The requestId assigned by app */
    private long m_requestId;

    /**
     * The event type given when reading from stream or log.
     */
    private short m_type = 0;

}
