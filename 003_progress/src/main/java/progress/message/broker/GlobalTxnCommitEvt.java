/*
 * Extends the transaction commit log event with a global transaction id. The id is appended after
 * the base body when writing to the log or a stream, and read back in the same order. The
 * live-transaction constructor always passes false as the base constructor's third argument. The
 * type-only constructor creates an empty Xid for readBodyFromStream to fill, and the size methods
 * add the Xid's memory size to the base size.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.xa.XidImpl;

class GlobalTxnCommitEvt
extends TxnCommitEvt {
    private XidImpl m_xid;

    GlobalTxnCommitEvt(int tid, Object xid, long requestId) {
        super(tid, requestId, false);
        if (xid instanceof XidImpl) {
            this.m_xid = (XidImpl)xid;
        } else {
            System.out.println("[GlobalTxnCommitEvt]unknow xid type");
        }
    }

    GlobalTxnCommitEvt(short typ) {
        super(typ);
        this.m_xid = new XidImpl();
    }

    XidImpl getXid() {
        return this.m_xid;
    }

    public short type() {
        return GLB_TXN_COMMIT_TYPE_V6_0;
    }

    protected int memSizeBody() {
        return super.memSizeBody() + this.m_xid.getMemorySize();
    }

    public int streamSizeBody() {
        return super.streamSizeBody() + this.m_xid.getMemorySize();
    }

    public int serializedSizeBody() {
        return super.serializedSizeBody() + this.m_xid.getMemorySize();
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong {
        // Rejects the event before writing if the body with its Xid exceeds maxbytes, so no
        // partial record reaches the log.
        if (maxbytes < (long)this.serializedSizeBody()) {
            throw new ELogEventTooLong(this);
        }
        super.writeBodyToLog(out, maxbytes);
        this.m_xid.writebody(out);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
        super.writeBodyToStream(os, tteTTLConvert);
        this.m_xid.writebody(os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException {
        super.readBodyFromStream(in, tteTTLConvert);
        this.m_xid.readbody(in);
    }

    public String toString() {
        return super.toString() + "[" + this.m_xid.toString() + "]";
    }
}
