package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import progress.message.util.StreamUtil;

/**
 * Event for subscription delete deletion preparedness.
 */
public class SyncSubscriptionDeleteEvt extends LogEvent {

    /**
     * Keys and values must be Long: a subscriber id mapped to the max message id at the start of
     * the transaction.
     */
    private HashMap                     m_deletions;
    // The durable subscriber IDs currently undergoing deletion and their max messageid at start of transaction



    /** create object that can be serialized. */
    SyncSubscriptionDeleteEvt( HashMap deletions ) {

        m_deletions = deletions;
    }

    /** for de-serialization only. */
    SyncSubscriptionDeleteEvt() { }

    /** type tag. */
    public short type() { return SYNC_SUBSCRIPTION_DELETE_TYPE; }

    /**
     * Compute in-memory size of event body, in bytes.
     */
    protected int memSizeBody() {
        int result = 4;
        // Reserves 64 bytes per entry, more than the 16 bytes written, so the log size check is
        // generous.
        result += m_deletions.size() * 64;
        return result;
    }

    /**
     * Compute size of event when streamed through an unbounded stream.
     */
    public int streamSizeBody() {
        return this.serializedSizeBody();
    }

    /**
     * Compute serialized-size of this event, in bytes.
     */
    public int serializedSizeBody() {
        return this.memSizeBody();
    }

    /**
     * Write body to log if not larger than max bytes.
     */
    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        if(maxbytes < this.serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBody( out );
    }


    /**
     * Write the body of this object to stream.
     */
    private void writeBody(OutputStream os) throws IOException {

    int size = m_deletions.size();
    StreamUtil.writeInt(size,os);

    // With no entries only the count is written.
    if (size > 0) {
        Iterator iter = m_deletions.keySet().iterator();

        while (iter.hasNext()) {
            // A key or value that is not a Long throws ClassCastException here.
            Long ID = (Long)iter.next();
            StreamUtil.writeLong(ID.longValue(), os);
            StreamUtil.writeLong(((Long)m_deletions.get(ID)).longValue(), os);
        }
    }
}

    /**
     * Write body to stream.
     */
    protected void writeBodyToStream( OutputStream os, boolean tteTTLConvert )
        throws IOException
    {
        this.writeBody( os );
    }

    protected void readBodyFromStream(InputStream in,boolean tteTTLConvert)
        throws IOException
    {
        // Read count.
    int size = StreamUtil.readInt(in);

    // With a count of zero the map is not created and stays null, so redo receives null.
    if (size > 0) {
        m_deletions = new HashMap();

        for (int count = 0; count < size; count++) {
        long id = StreamUtil.readLong(in);
        long maxMessageId =  StreamUtil.readLong(in);

        m_deletions.put(new Long(id),new Long(maxMessageId));
        }
    }
    }

    /**
     * Method invoked by recovery manager to replay this event
     * through the delete subscription manager.
     */
    public void redo(RecoveryMgr r) {
        AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().redoSyncSubscriptionDelete(m_deletions, isReplicateOnly());
    }

    /**
     * Return string representation.
     */
    public String toString() {
        return super.toString() + "SyncDeleteBeginEvt";
    }
}


// End of SyncSubscriptionDeleteEvt.java
