/*
 * Records one long connection id in the log. The body is always 8 bytes, written with
 * StreamUtil.writeLong and read back with StreamUtil.readLong. During recovery, redo passes the id
 * to RecoveryMgr.redoConnectionId.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Log event that stores a connection id.
 */
class ConnectionIdEvt extends LogEvent {

    private long m_id;

    ConnectionIdEvt(long id) {
        m_id = id;
    }
    
    /**
     * Used when reading an event; m_id is filled by readBodyFromStream.
     */
    ConnectionIdEvt() {
        
    }
    
    public short type() {
        return CONNECTION_ID_TYPE;
    }

    protected int memSizeBody() {
        return 8;
    }

    public int streamSizeBody() {
        return serializedSizeBody();
    }
    
    public int serializedSizeBody() {
        return 8;
    }
    
    protected void writeBodyToLog(
            OutputStream out, long maxbytes) throws IOException, ELogEventTooLong {
        // The check runs before anything is written, so a short log gets no partial body.
        if (maxbytes < serializedSizeBody()) {
            throw new ELogEventTooLong(this);
        }
        writeBody(out);
    }

    private void writeBody(OutputStream os) throws IOException  {
        StreamUtil.writeLong(m_id, os);
    }
    
    protected void writeBodyToStream(
            OutputStream os, boolean tteTTLConvert) throws IOException {
        writeBody(os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException {
        // Reads the same 8 bytes that writeBody writes.
        m_id =StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm) {
        rm.redoConnectionId(m_id);
    }

    public String toString() {
        return super.toString() + "Connection id: " + m_id;
    }
 }
