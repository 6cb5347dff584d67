/*
 * Extends the transaction begin log event with a global transaction id that follows the base body
 * in both log and stream forms. The first constructor records the Xid of a live global transaction
 * together with the user and application ids. The type-only constructor prepares an empty Xid for
 * readBodyFromStream to fill. During recovery, redo hands the event to the recovery manager's
 * begin handler, and DEBUG builds trace the Xid when it is set or read.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.xa.XidImpl;

class GlobalTxnBeginEvt
extends TxnBeginEvt {
    private XidImpl m_xid;

    GlobalTxnBeginEvt(int tid, String uid, String appid, Object xid, long requestId) {
        super(tid, -1, uid, appid, requestId, (short) 0);
        if (xid instanceof XidImpl) {
            this.m_xid = (XidImpl)xid;
        } else {
            System.out.println("[GlobalTxnBeginEvt]unknow xid type");
        }
        if (DEBUG) {
            this.debug("xid=" + this.m_xid);
        }
    }

    GlobalTxnBeginEvt(short typ) {
        super(typ);
        this.m_xid = new XidImpl();
    }

    XidImpl getXid() {
        return this.m_xid;
    }

    public short type() {
        return GLB_TXN_BEGIN_TYPE_V6_0;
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
        // The size, Xid included, is checked before the base body is written, so an oversize
        // record fails with ELogEventTooLong and writes nothing.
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
        // Reads the Xid after the base body, mirroring the write order.
        this.m_xid.readbody(in);
        if (DEBUG) {
            this.debug(" *** readbody().m_xid=" + this.m_xid);
        }
    }

    public void redo(RecoveryMgr rm) {
        rm.redoTxnBegin(this);
    }

    public String toString() {
        return super.toString() + "[" + this.m_xid.toString() + "]";
    }
}
