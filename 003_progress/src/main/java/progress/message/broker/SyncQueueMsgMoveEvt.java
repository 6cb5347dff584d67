package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Log event for when a message is moved to another queue, possibly a
 * temp queue. On redo the mgram is restored to the new queue.
 * <p>
 * Information logged includes:
 * <ol>
 * <li>Tracking number (sender side)
 * <li>New queue name
 * <li>Whether the new queue is a temp queue
 * <li>Mgram to restore
 * </ol>
 */
public class SyncQueueMsgMoveEvt extends LogEvent {

    /** new queue name */
    private String        m_newQueueName;

    /** the msg to restore to another queue */
    private IMgram        m_msg;

    /** the old message tracking number. */
    private long          m_oldTracking;

    /*True if we are adding this mgram to a tmp queue on the broker */
    private boolean m_isTemp  = false;

    /**
     * A null msg leaves the replicate-only flag at its default; the size methods still need a
     * non-null msg.
     */
    SyncQueueMsgMoveEvt( String queue, IMgram msg,
                         long oldTracking, boolean isTempQueue ) {
        m_newQueueName = queue;
        m_msg = msg;
        // msg handles nonpersistent replication support:
        if (msg != null) {
            // Persistent messages get logged, while nonpersistent replicated ones are only sent to
            // the replica.
            setReplicateOnly( msg.isNonPersistentReplicated() );
        }
        m_oldTracking = oldTracking;
        m_isTemp = isTempQueue;
    }

    /** for de-serialization only. */
    SyncQueueMsgMoveEvt() {}

    /** type tag. */
    public short type() { return SYNC_QUEUE_MSG_MOVE_TYPE; }


    /**
     * Get name of the queue the message is moved to.
     */
    public String getNewQueueName() { return m_newQueueName; }

    /**
     * Get the message to restore.
     */
    public IMgram getMessage() { return m_msg; }

    /**
     * Get the old Message id or Tracking Num.
     */
    public long getOldTracking() { return m_oldTracking; }

    public boolean isNewTempQueue () {return m_isTemp;}

    protected void onFlush() {
        // Do nothing.
    }

    // Compute size of event body.
    public int memSizeBody() {
        // 16 is fixed overhead for the tracking long and other fields; the name counts two bytes
        // per char.
        return 16 + 2*this.m_newQueueName.length()+m_msg.serializedLength();
    }

    /**
     * Compute size of event's stream representation.
     */
    public int streamSizeBody() {
        // The stream form carries the mgram in network length, but the log form uses serialized
        // length.
        return preMgramSize() + m_msg.networkLength();
    }

    /**
     * Compute serialized size of event.
     */
    public int serializedSizeBody() {
        return preMgramSize() + m_msg.serializedLength();
    }

    private int preMgramSize() {
        byte[] utfqname = null;
        try
        {
            utfqname = StringUtil.stringToUTF(m_newQueueName);
        }
        catch( UTFDataFormatException e )
        {
          if( DEBUG ) {
              BrokerComponent.getComponentContext().logMessage(
              e, Config.WARNING);
          }
        }
        // 9 bytes is the 8-byte old tracking number plus the 1-byte temp flag. If the name cannot
        // be encoded, utfqname stays null and this line throws.
        return 9 + utfqname.length;
    }

    /**
     * Write body to log if not larger than max bytes.
     */
    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // The whole event must fit, because the mgram is written in one piece with no byte limit.
        if(maxbytes < this.serializedSizeBody())
            throw new ELogEventTooLong(this);
        writePreMgram(out);
        MgramSerializer.getMgramSerializer().serialize(out, m_msg, false);
    }

    /**
     * Write member functions of this object to stream, but do not
     * write the message.
     */
    private void writePreMgram(OutputStream out) throws IOException {
        byte[] utfname = StringUtil.stringToUTF(m_newQueueName);
        // Field order is tracking, name, temp flag; readPreMgram reads them in the same order.
        StreamUtil.writeLong(m_oldTracking, out);
        out.write(utfname, 0, utfname.length );
        StreamUtil.writeBoolean(m_isTemp, out);
    }

    /**
     * Write member functions and message to given stream.
     *
     * @param tteTTLConvert passed on when serializing the payload mgram
     */
    protected void writeBodyToStream(OutputStream out, boolean tteTTLConvert)
        throws IOException
    {
        this.writePreMgram(out);
        MgramSerializer.getMgramSerializer().serialize(out, m_msg, tteTTLConvert);
    }


    private void readPreMgram(InputStream in) throws IOException {
        m_oldTracking = StreamUtil.readLong(in);
        m_newQueueName = StreamUtil.readUTF(in);
        m_isTemp = StreamUtil.readBoolean(in);
    }

    protected void readBodyFromStream(InputStream in,boolean tteTTLConvert)
        throws IOException, EMgramFormatError
    {
        this.readPreMgram(in);
        m_msg = MgramSerializer.getMgramSerializer().unserialize(in,
                                                      tteTTLConvert);

        // restore the local queue name on the mgram's broker handle:
        m_msg.getBrokerHandle().setLocalQueueName(m_newQueueName);
    }

    protected void readBodyFromLog(InputStream in)
        throws IOException, EMgramFormatError
    {
        this.readPreMgram(in);
        m_msg = MgramSerializer.getMgramSerializer().unserialize(in);

        // restore the local queue name on the mgram's broker handle:
        m_msg.getBrokerHandle().setLocalQueueName(m_newQueueName);
    }

    public void redo(RecoveryMgr r) {
        r.redoSyncQueueMsgMove(this);
    }

    /**
     * Return string representation.
     */
     public String toString() {
        long trk = (m_msg!=null) ? m_msg.getGuarenteedTrackingNum() : -1;
        return super.toString() + "SyncQueueMsgMoveEvt: newQueueName= " +
            m_newQueueName + " newtrk= " + trk + " oldtrk= " + m_oldTracking +
            " isTemp= " + m_isTemp;
    }
}
