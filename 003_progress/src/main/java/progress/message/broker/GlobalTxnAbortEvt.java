/*
 * Extends the transaction abort log event with a global transaction id, an XidImpl written after
 * the base body in both log and stream forms and read back in the same order. One constructor
 * builds the event from a running transaction. The type-only constructor creates an empty Xid that
 * readBodyFromStream later fills. Each size method adds the Xid's memory size to the base size.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.xa.XidImpl;

class GlobalTxnAbortEvt
extends TxnAbortEvt {
    private XidImpl m_xid;

    GlobalTxnAbortEvt(int tid, Object xid, long requestId, boolean chained, short reason) {
        super(tid, requestId, chained, reason);
        if (xid instanceof XidImpl) {
            this.m_xid = (XidImpl)xid;
        } else {
            System.out.println("[GlobalTxnAbortEvt]unknow xid type");
        }
    }

    GlobalTxnAbortEvt(short typ) {
        super(typ);
        this.m_xid = new XidImpl();
    }

    XidImpl getXid() {
        return this.m_xid;
    }

    public short type() {
        return GLB_TXN_ABORT_TYPE_V6_0;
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
        // The full size, Xid included, is checked before anything is written, so a record that
        // does not fit raises ELogEventTooLong instead of being half written.
        if (maxbytes < (long)this.serializedSizeBody()) {
            throw new ELogEventTooLong(this);
        }
        super.writeBodyToLog(out, maxbytes);
        // The Xid must follow the base body because readBodyFromStream reads it from that
        // position.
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
