package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Log event for when a message is moved from a queue to a topic
 * destination. On redo the contained GuarMsgEvt is replayed.
 * <p>
 * Information logged includes:
 * <ol>
 * <li> oldTrk - the old message tracking number
 * <li> GuarMsgEvt to redo
 * </ol>
 *
 */
public class SyncQueueMsgMoveToTopicEvt extends LogEvent {

    /** the guarMsgEvt to restore to the topic destination. */
    private GuarMsgEvt        m_newGuarEvt;

    /** the old message tracking number. */
    private long          m_oldTracking;


    SyncQueueMsgMoveToTopicEvt( GuarMsgEvt guarMsgEvt, long oldTracking ) {
        m_newGuarEvt = guarMsgEvt;
        // we need to know if the underlying guarMsgEvt is repl only...
        if( m_newGuarEvt != null ) {
            // This event takes its replicate-only setting from the contained event, so both are
            // treated the same way.
            setReplicateOnly(m_newGuarEvt.isReplicateOnly());
        }
        m_oldTracking = oldTracking;
    }

    /** for de-serialization only. */
    SyncQueueMsgMoveToTopicEvt() {}

    /** type tag. */
    public short type() { return SYNC_QUEUE_MSG_MOVE_TO_TOPIC_TYPE; }

    /**
     * Get the old tracking number.
     */
    public long getOldTracking() { return m_oldTracking; }

    /**
     * Get the guarMsgEvt to redo.
     */
    public GuarMsgEvt getNewGuarEvt() { return m_newGuarEvt; }

    // Compute size of event body.
    public int memSizeBody() {
        // Four and two bytes of fixed overhead are added to the in-memory size of the contained
        // event.
        return baseSize() + 4 + 2 + m_newGuarEvt.memsize();
    }

    /**
     * Compute size of event's stream representation.
     */
    public int streamSizeBody() {
        return baseSize() + m_newGuarEvt.streamLength();
    }

    /**
     * Compute serialized size of this event.
     */
    public int serializedSizeBody() {
        return baseSize() + (m_newGuarEvt.serializedLength());
    }

    /**
     * Write body to log if not larger than max bytes.
     */
    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // Only the fixed prefix is checked here; the contained event checks its own size against
        // the bytes that remain.
        if(maxbytes < baseSize())
            throw new ELogEventTooLong(this);
        writePreGuarEvt(out);
        // The remaining budget is handed on, so the contained event can throw ELogEventTooLong
        // itself.
        maxbytes -= baseSize();
        m_newGuarEvt.write2log(out, maxbytes);
    }


    /**
     * Write member functions of this object to stream, but
     * do not write the guarMsgEvt we redo.
     */
    private void writePreGuarEvt(OutputStream out) throws IOException {
        StreamUtil.writeLong(m_oldTracking, out);
    }

    /**
     * Only the 8-byte old tracking number comes before the contained event.
     */
    private int baseSize(){
      // m_oldTracking
        return 8;
    }

    /**
     * Write member functions and message to given stream.
     *
     * @param tteTTLConvert passed on when writing the contained guarMsgEvt
     */
    protected void writeBodyToStream(OutputStream out, boolean tteTTLConvert)
        throws IOException
    {
        this.writePreGuarEvt(out);
        m_newGuarEvt.writeToStream(out, tteTTLConvert);
    }


    private void readPreGuarEvt(InputStream in) throws IOException {
        m_oldTracking = StreamUtil.readLong(in);
    }

    protected void readBodyFromStream(InputStream in,boolean tteTTLConvert)
        throws IOException, EMgramFormatError
    {
        this.readPreGuarEvt(in);
        // The contained event is read with its own type tag, then checked to be a GuarMsgEvt.
        LogEvent evt = (LogEvent) LogEvent.readFromStream(in, tteTTLConvert);
        try {
            m_newGuarEvt = (GuarMsgEvt)evt;
        } catch (ClassCastException cce) {
            // A contained event of the wrong type is reported as an unknown event type with its
            // type number.
            throw new EUnknownLogEventType(evt.type()+"");
        }
    }

    protected void readBodyFromLog(InputStream in)
        throws IOException, EMgramFormatError
    {
        this.readPreGuarEvt(in);
        LogEvent evt = LogEvent.readFromLog(in);
        try {
            m_newGuarEvt = (GuarMsgEvt)evt;
        } catch (ClassCastException cce) {
            throw new EUnknownLogEventType(evt.type()+"");
        }
    }

    public void redo(RecoveryMgr r) {
        r.redoSyncQueueMsgMoveToTopic(this);
    }

    /**
     * Return string representation.
     */
     public String toString() {
        // This assumes the contained event and its message are non-null.
        return super.toString() + "SyncQueueMsgMoveToTopic " + " newTrk= " +
            m_newGuarEvt.getSeqNo() + " " + m_newGuarEvt.getMessage().getSubject() + " oldtrk= " +
            m_oldTracking;
    }
}
