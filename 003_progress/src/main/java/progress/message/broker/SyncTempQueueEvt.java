package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.util.LongHashTable;
import progress.message.util.StreamUtil;

/**
 * Event used in synchronous replication subsystem.  This event is used to replicate
 * information about temp queues on a non-primary server.
 *
 */
public class SyncTempQueueEvt extends LogEvent {

    /**
     * Maps a container id to the temp queues under it; each list holds at least one entry.
     */
    private LongHashTable<LinkedList<TempQueueData>>        m_tempQueues;

    /** create an empty object into which temp queues can be added. */
    public SyncTempQueueEvt() {
        m_tempQueues = new LongHashTable<LinkedList<TempQueueData>>();
    }

    /** type tag. */
    public short type() { return SYNC_TEMP_QUEUE_EVT; }

    /**
     * Compute in-memory size of event body, in bytes.
     */
    protected int memSizeBody() {
        // Eight bytes for each container id key, plus the size of every queue entry.
        int size = m_tempQueues.size() * 8;
        Enumeration<LinkedList<TempQueueData>> entries = m_tempQueues.elements();
        while( entries.hasMoreElements() ) {
            LinkedList<TempQueueData> list = entries.nextElement();
            Iterator<TempQueueData> iter = list.iterator();
            while( iter.hasNext() ) {
                size+=iter.next().size();
            }
        }
        return size;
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
        int size = 0;
        Enumeration<LinkedList<TempQueueData>> entries = m_tempQueues.elements();
        size += 4; // Size of header
        while( entries.hasMoreElements() ) {
            LinkedList<TempQueueData> list = entries.nextElement();
            Iterator<TempQueueData> iter = list.iterator();
            while( iter.hasNext() ) {
                size+=iter.next().size();
            }
            // Twelve bytes per container: an 8-byte id and a 4-byte list count.
            size += 12; // Size of header and container id
        }
        return size;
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
        // The count of container ids comes first; each id is followed by its list size and its
        // entries.
        int size = m_tempQueues.size();
        StreamUtil.writeInt(size, os);
        Enumeration<Long> entries = m_tempQueues.keys();
        while( entries.hasMoreElements() ) {
            Long cid = entries.nextElement();
            StreamUtil.writeLong(cid.longValue(), os);
            LinkedList<TempQueueData> tq = m_tempQueues.get(cid.longValue());
            StreamUtil.writeInt(tq.size(), os);
            Iterator<TempQueueData> iter = tq.iterator();
            while( iter.hasNext() ) {
                TempQueueData tqd = iter.next();
                tqd.writeToStream(os);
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

    protected void readBodyFromStream(InputStream is,boolean tteTTLConvert)
        throws IOException
    {
        int cidSize = StreamUtil.readInt(is);
        for( int cidCount = 0; cidCount < cidSize; cidCount++ ) {
            long cid = StreamUtil.readLong(is);
            int tqdSize = StreamUtil.readInt(is);
            for( int tqdCount = 0; tqdCount < tqdSize; tqdCount++ ) {
                TempQueueData tqd = new TempQueueData();
                tqd.readFromStream( is );
                // Entries are grouped again by cid, so the in-memory layout matches the layout
                // that was written.
                addTempQueueData( cid, tqd );
            }
        }
    }

    /**
     * Method invoked by the recovery manager to replay this event.
     */
    public void redo(RecoveryMgr r) {
        r.redoSyncTempQueueEvt(this);
    }

    /**
     * Return string representation.
     */
    public String toString() {

        return super.toString() + "SyncTempQueueEvt";
    }

    /**
     * Add a temp queue to this event.
     */
    public void addTempQueue(long cid, String queueName, int type, boolean isGlobal, int maxSize ) {
        TempQueueData tqd = new TempQueueData(queueName, type, isGlobal, maxSize);
        addTempQueueData( cid, tqd );
    }

    private void addTempQueueData( long cid, TempQueueData tqd ) {
        // Lists are created on first use, so a cid never maps to an empty list.
        LinkedList<TempQueueData> queues = m_tempQueues.get(cid);
        if( queues == null ) {
            queues = new LinkedList<TempQueueData>();
            m_tempQueues.put(cid, queues );
        }
        queues.add(tqd);
    }

    public Enumeration getCIDs() {
        return m_tempQueues.keys();
    }

    public LinkedList getTempQueueData( long cid ) {
        return m_tempQueues.get(cid);
    }

}
