/*
 * Log event marking the completion of a transaction abort. It has the same four fields and the
 * same 15-byte body as the abort-begin event: int tid, long request id, boolean chained, short
 * reason. Records are read through the type-taking constructor, and both the current local and the
 * current global abort types carry the full body. Recovery replays the event through
 * RecoveryMgr.redoTxnAbort.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

class TxnAbortEvt extends LogEvent {
    private int m_tid;
    private long m_requestId;
    private boolean m_chained;
    private short m_reason = 0;
    /**
     * Stays at the local current type unless the record was read with another type; type() ignores
     * it and always reports TXN_ABORT_TYPE_V6_0.
     */
    private short m_type = TXN_ABORT_TYPE_V6_0;

    TxnAbortEvt(int tid, long requestId, boolean chained, short reason) {
        m_tid = tid;
        m_requestId = requestId;
        m_chained = chained;
        m_reason = reason;
    }

    // to read from log
    TxnAbortEvt(short type) {
        m_type = type;
    }

    int getTid() {
        return m_tid;
    }

    long getRequestId() { return m_requestId; }

    boolean getChained() { return m_chained; }

    short getReason() { return m_reason; }

    @Override
    public short type() {
        return TXN_ABORT_TYPE_V6_0;
    }

    @Override
    protected int memSizeBody() {
        // Same 15-byte layout as the serialized form: int, long, boolean and short.
        return 4 + 8 + 1 + 2;
    }

    @Override
    protected int streamSizeBody() {
        return serializedSizeBody();
    }

    @Override
    protected int serializedSizeBody() {
        return 4 + 8 + 1 + 2;
    }

    @Override
    protected void writeBodyToLog(OutputStream out, long maxbytes)
            throws IOException, ELogEventTooLong {

        // The size is checked before anything is written, so an event that does not fit throws
        // ELogEventTooLong without writing a partial record.
        if (maxbytes < serializedSizeBody()) {
            throw new ELogEventTooLong(this);
        }

        StreamUtil.writeInt(m_tid, out);
        StreamUtil.writeLong(m_requestId, out);
        StreamUtil.writeBoolean(m_chained, out);
        StreamUtil.writeShort(m_reason, out);
    }

    @Override
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
        StreamUtil.writeInt(m_tid, os);
        StreamUtil.writeLong(m_requestId, os);
        StreamUtil.writeBoolean(m_chained, os);
        StreamUtil.writeShort(m_reason, os);
    }

    @Override
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException {
        m_tid = StreamUtil.readInt(in);

        // Global abort records share the local layout, so both read the trailing fields; any other
        // type is treated as the older tid-only form.
        if (m_type == TXN_ABORT_TYPE_V6_0 || m_type == GLB_TXN_ABORT_TYPE_V6_0) {
            m_requestId = StreamUtil.readLong(in);
            m_chained = StreamUtil.readBoolean(in);
            m_reason = StreamUtil.readShort(in);
        }
        else { // prior
            // Older records get request id 0, chained false and reason 0.
            m_requestId = 0;
            m_chained = false;
            m_reason = 0;
        }
    }

    @Override
    public void redo(RecoveryMgr rm) {
        rm.redoTxnAbort(this);
    }

    @Override
    public String toString() {
        return super.toString() +
            "Txn " + m_tid + ", requestId " + m_requestId +
            ", chained " + m_chained + ", reason " + m_reason + ": abort";
    }
}
