/*
 * Log event marking the start of a transaction abort, carrying the transaction id, request id,
 * chained flag and reason. The body is int tid, long request id, boolean chained and short reason,
 * 15 bytes in the current format. The one-argument constructor is used while reading the log, so
 * readBodyFromStream knows from the record type whether the trailing fields exist. redo passes the
 * event to RecoveryMgr.redoTxnAbortBegin during recovery.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

class TxnAbortBeginEvt extends LogEvent {
    private int m_tid;
    private long m_requestId;
    private boolean m_chained;
    /**
     * Only the reading constructor changes this. type() still reports the current type, so a
     * record read in the older layout is written back in the new layout with default fields.
     */
    private short m_type = TXN_ABORT_BEGIN_TYPE_V6_0;
    private short m_reason = 0;

    /**
     * Used when logging an abort start; m_type keeps its current-format default.
     */
    TxnAbortBeginEvt(int tid, long requestId, boolean chained, short reason) {
        m_tid = tid;
        m_requestId = requestId;
        m_chained = chained;
        m_reason = reason;
    }

    // used when reading log
    TxnAbortBeginEvt(short type) {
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
        // Fixed constant, independent of m_type.
        return TXN_ABORT_BEGIN_TYPE_V6_0;
    }

    @Override
    protected int memSizeBody() {
        // 4 for the int tid, 8 for the long request id, 1 for the boolean and 2 for the short
        // reason, giving 15.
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

        // The check comes before any write, so a budget under 15 bytes leaves the stream untouched
        // and throws instead.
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

        // Every layout begins with the tid. Older record types stop there, so request id and
        // reason become 0 and chained becomes false.
        if (m_type == TXN_ABORT_BEGIN_TYPE_V6_0) { // current
            m_requestId = StreamUtil.readLong(in);
            m_chained = StreamUtil.readBoolean(in);
            m_reason = StreamUtil.readShort(in);
        }
        else { // prior
            m_requestId = 0;
            m_chained = false;
            m_reason = 0;
        }
    }

    @Override
    public void redo (RecoveryMgr rm) {
        rm.redoTxnAbortBegin(this);
    }

    @Override
    public String toString() {
        return super.toString() +
            "Txn " + m_tid + ", requestId " + m_requestId + 
            ", chained " + m_chained + ", reason " + m_reason + ": abort begin";
    }
}
