/*
 * Records a transaction commit in the broker log as a 13-byte body: an int tid, a long request id
 * and a boolean chained flag. The three-argument constructor builds an event for writing, while
 * the type-only constructor builds an empty event whose type decides how readBodyFromStream parses
 * the body. During recovery, redo hands the event to the RecoveryMgr's redoTxnCommit.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Defines an event to persist a log which indicates that a
 * transaction has committed.
 *
 */
class TxnCommitEvt extends LogEvent {

    private int     m_tid;
	private long	m_requestId;
	private boolean m_chained;
    /**
     * Only read by readBodyFromStream to pick the body layout; the write constructor keeps this
     * default.
     */
    private short m_type = TXN_COMMIT_TYPE_V6_0;
    
    TxnCommitEvt(int tid, long requestId, boolean chained) {
        m_tid = tid;
		m_requestId = requestId;
		m_chained = chained;
    }

    /**
     * Call before readBodyFromStream with the type the event was logged under, since it decides
     * whether the request id and chained flag are read.
     */
    TxnCommitEvt(short typ) {
        m_type = typ;
    }

    int getTid() {
        return m_tid;
    }
    
	long getRequestId() {
		return m_requestId;
	}

	boolean getChained() {
		return m_chained;
	}

    public short type() {
        return TXN_COMMIT_TYPE_V6_0;
    }

    protected int memSizeBody() {
        return 4	/* m_tid */
				+ 8	/* requestId */
				+ 1	/* chained */;
    }

    protected int streamSizeBody() {
        return serializedSizeBody();
    }

    protected int serializedSizeBody() {
        return 4	/* m_tid */
				+ 8	/* requestId */
				+ 1	/* chained */;
    }

    protected void writeBodyToLog(OutputStream out,
                                  long maxbytes)
        throws IOException, ELogEventTooLong {

        // The body is written whole or not at all: it needs 13 bytes, so a maxbytes of 12 throws
        // before anything reaches out.
        if ( maxbytes < serializedSizeBody() ) throw new ELogEventTooLong(this);

        StreamUtil.writeInt(m_tid, out);			// tid
		StreamUtil.writeLong(m_requestId, out);		// requestId
		StreamUtil.writeBoolean(m_chained, out);	// chained
    }

	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
		throws IOException {
		// Uses the same field order as writeBodyToLog, so readBodyFromStream reads either output,
		// but no size limit is checked here.
		StreamUtil.writeInt(m_tid, os);			// tid
		StreamUtil.writeLong(m_requestId, os);	// requestId
		StreamUtil.writeBoolean(m_chained, os);	// chained
	}

	// only the event types 83 and 98 carry the requestId and chained fields
	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
		throws IOException {
		m_tid = StreamUtil.readInt(in);		// tid
		if ( (m_type == TXN_COMMIT_TYPE_V6_0) ||
			 ( m_type == GLB_TXN_COMMIT_TYPE_V6_0) ) {
			m_requestId = StreamUtil.readLong(in); //requestId
			m_chained = StreamUtil.readBoolean(in); //chained
		} else {
			// Older commit types store only the tid, so the other fields are reset rather than
			// left with earlier values.
			m_requestId = 0;
			m_chained = false;
		}
	}

    public void redo(RecoveryMgr rm) { rm.redoTxnCommit(this); }

    public String toString() {
        return super.toString() + "Txn " + m_tid + ", requestId " +
			m_requestId + ", chained " + m_chained + ": commit";
    }

}
