/*
 * Log event recording the start of a transaction, with its tid, the previous tid, the client's uid
 * and appid, a request id and a reply status. The body is int tid, uid and appid encoded by
 * StringUtil.stringToUTF, int previous tid, long request id and short reply status. The strings
 * are read back with StreamUtil.readUTF, so those two methods must agree on the encoding. Records
 * read in an older type hold only tid, uid and appid. Recovery replays the event through
 * RecoveryMgr.redoTxnBegin.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

class TxnBeginEvt extends LogEvent {
    private int m_tid;
    private int m_previousTid;
    private String m_uid;
    private String m_appid;
    private long m_requestId;
    private short m_replyStatus = 0;
    /**
     * Changed only by the reading constructor; it decides in readBodyFromStream whether the
     * trailing fields are present.
     */
    private short m_type = TXN_BEGIN_TYPE_V6_0;

    TxnBeginEvt(int tid,
                int previousTid,
                String uid,
                String appid,
                long requestId,
                short replyStatus) {
        m_tid = tid;
        m_uid = uid;
        m_appid = appid;
        m_requestId = requestId;
        m_replyStatus = replyStatus;
        m_previousTid = previousTid;
    }

    // to read from log
    TxnBeginEvt(short type) {
        m_type = type;
    }

    int getTid() {
        return m_tid;
    }

    int getPreviousTid() {
        return m_previousTid;
    }

    String getUid() {
        return m_uid;
    }

    String getAppid() {
        return m_appid;
    }

    long getRequestId() {
        return m_requestId;
    }

    @Override
    public short type() {
        return TXN_BEGIN_TYPE_V6_0;
    }

    @Override
    protected int memSizeBody() {
        // A memory estimate that counts two bytes per char for both strings plus fixed parts. For
        // example, uid "ab" and appid "xyz" give 12 + 5*2 + 4 + 8 + 2 = 36.
        return 12 + (m_uid.length() + m_appid.length()) * 2 + 4 + 8 + 2;
    }

    @Override
    protected int streamSizeBody() {
        return serializedSizeBody();
    }

    @Override
    protected int serializedSizeBody() {
        // Uses the real encoded byte arrays, so the size depends on the characters and not just
        // the string lengths; a conversion error is logged only when DEBUG is on.
        byte[] utfuid = null, utfappid = null;
        try {
            utfuid = StringUtil.stringToUTF(m_uid);
            utfappid = StringUtil.stringToUTF(m_appid);
        }
        catch (UTFDataFormatException e) {
            if (DEBUG)
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        // 4 for the tid, the two encoded strings, then 4 for the previous tid, 8 for the request
        // id and 2 for the reply status.
        return 4 + utfuid.length + utfappid.length + 4 + 8 + 2;
    }

    @Override
    protected void writeBodyToLog(OutputStream out, long maxbytes)
            throws IOException, ELogEventTooLong {

        // Computing the size here encodes both strings once, and writeBody encodes them again.
        if (maxbytes < serializedSizeBody()) throw new ELogEventTooLong(this);

        writeBody(out);
    }

    @Override
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
        writeBody(os);
    }

    /**
     * Both write paths share this method, so log and stream records are byte-for-byte identical.
     * Both strings are encoded before the first write, so an encoding failure leaves the stream
     * untouched.
     */
    private void writeBody(OutputStream os) throws IOException {
        byte[] uid = StringUtil.stringToUTF(m_uid);
        byte[] appid = StringUtil.stringToUTF(m_appid);

        StreamUtil.writeInt(m_tid, os);
        os.write(uid, 0, uid.length);
        os.write(appid, 0, appid.length);
        StreamUtil.writeInt(m_previousTid, os);
        StreamUtil.writeLong(m_requestId, os);
        StreamUtil.writeShort(m_replyStatus, os);
    }

    @Override
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException {
        m_tid = StreamUtil.readInt(in);
        m_uid = StreamUtil.readUTF(in);
        m_appid = StreamUtil.readUTF(in);

        // The local and global current begin types share one layout, and both carry the trailing
        // fields.
        if (m_type == TXN_BEGIN_TYPE_V6_0 || m_type == GLB_TXN_BEGIN_TYPE_V6_0) {
            m_previousTid = StreamUtil.readInt(in);
            m_requestId = StreamUtil.readLong(in);
            m_replyStatus = StreamUtil.readShort(in);
        }
        else {
            // Older records get -1 for previous tid and request id, unlike the abort events, which
            // default the request id to 0.
            m_previousTid = -1;
            m_requestId = -1;
            m_replyStatus = 0;
        }
    }

    @Override
    public void redo(RecoveryMgr rm) {
        rm.redoTxnBegin(this);
    }

    @Override
    public String toString() {
        return super.toString() +
            "Txn " + m_tid + 
            "Prev Txn " + m_previousTid + 
            " for client " + m_uid + ", " + m_appid +
            ", requestId " + m_requestId + 
            ", m_replyStatus " + m_replyStatus + ": begin";
    }
}
