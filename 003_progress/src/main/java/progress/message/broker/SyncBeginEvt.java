package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A syncpoint beginning on a transaction.
 */
class SyncBeginEvt extends LogEvent {
    // No parameters to store
    SyncBeginEvt() { ; }

    public short type() { return SYNC_BEGIN_TYPE; }

    /**
     * No body: both sizes are 0 and the stream methods move no bytes, so only what LogEvent itself
     * writes is stored.
     */
    protected int memSizeBody() {
        // There are no fields to sum up
        return 0;
    }

    public int streamSizeBody()
    {
        return serializedSizeBody();
    }

    public int serializedSizeBody() {
        return 0;
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong {
        ; // no variable parts
    }
    
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException {
    }

    /**
     * Recovery replays this event by telling the RecoveryMgr that a syncpoint began.
     */
    public void redo(RecoveryMgr rm) {
        rm.redoSyncBegin();
    }

    public String toString() {
        return super.toString() + "Syncpoint begin";
    }
}
