package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import progress.message.util.LongHashTable;
import progress.message.util.StreamUtil;
import progress.message.zclient.FastVector;

/**
 * SyncDeleteMsgEvt records (for a transaction) the durable subscribers who
 * have consumed each message, the message ids consumed from queues and the
 * subject acknowledgements.  On recovery the event is handed to the
 * RecoveryMgr.
 */

public class SyncDeleteMsgEvt extends LogEvent {

    private LongHashTable m_pubSub; // message id -> table of subscriber cids
    private LongHashTable m_queues; // message ids consumed from queues
    private FastVector m_subjectAcks = null;

    /**
     * -1 means not yet computed; sizes are cached on first use, so the tables must not change
     * after a size is requested.
     */
    private int m_memSize = -1;
    private int m_serializedSize = -1;
    private int m_subjectAckLength = -1;

    /**
     * Set only by the reading constructor; readBodyFromStream reads subject acks only when it is
     * at least SYNC_DELETE_MSG_EVT.
     */
    private short m_eventType;

    /**
     * subjectAckLength is the byte length of subjectAcks, or -1 to compute it on demand.
     */
    SyncDeleteMsgEvt(LongHashTable pubSub, LongHashTable queues, FastVector subjectAcks, int subjectAckLength) {
        m_pubSub = pubSub;
        m_queues = queues;
        m_subjectAcks = subjectAcks;
        m_subjectAckLength = subjectAckLength;
    }

    /**
     * Constructor for reading; the tables are filled by readBodyFromStream.
     */
    SyncDeleteMsgEvt(short type) {
        m_eventType = type;
    }

    public short type() { return SYNC_DELETE_MSG_EVT; }

    protected int memSizeBody() {
        if (m_memSize == -1) {
            // Estimate of 8 bytes per message id, per cid and per queue id, plus the ack bytes;
            // e.g. 2 messages with 3 cids each and 1 queue id give 8 + 16 + 48 + 8 = 80 plus the
            // ack length.
            int result = 8;
            Enumeration ids = m_pubSub.elements();
            while (ids.hasMoreElements()) {
                result += 8;

                LongHashTable lht = (LongHashTable)ids.nextElement();
                result += lht.size() * 8;
            }

            result += m_queues.size() * 8;
            result += getSubjecAckLength();

            m_memSize = result;
        }
        return m_memSize;
    }

    public int streamSizeBody()
    {
        return serializedSizeBody();
    }

    public int serializedSizeBody() {
        if (m_serializedSize == -1) {
            // Matches writeBody: 4 per count, 8 per id. E.g. 2 messages with 3 cids each, 1 queue
            // id and no acks give 4 + 2*(8+4+24) + 4 + 8 + 4 = 92.
            int result = 4;
            Enumeration ids = m_pubSub.elements();
            while (ids.hasMoreElements()) {
                result += 8;

                LongHashTable lht = (LongHashTable)ids.nextElement();
                result += 4;
                result += lht.size() * 8;
            }

            result += 4;
            result += m_queues.size() * 8;
            
            result += 4;
            result += getSubjecAckLength();

            m_serializedSize = result;
        }
        return m_serializedSize;
    }

    private final int getSubjecAckLength()
    {
        // Cached on first use; a null ack vector counts as 0 bytes.
        if (m_subjectAckLength == -1) {
            int length = 0;
            if (m_subjectAcks != null) {
                for (int i = 0; i < m_subjectAcks.m_count; i++) {
                    length += ((SubjectDeleteTracker)m_subjectAcks.m_data[i]).serializedLength();
                }
            }
            m_subjectAckLength = length;
        }
        return m_subjectAckLength;
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong {
         writeBody(out);
    }

    private void writeBody(OutputStream os) throws IOException 
    {
        // First write the acked contents of the pub/sub table
        int pubSubsize = m_pubSub.size();
        // Layout: pubsub count, then each message id with its cid count and cids; queue count and
        // ids; ack count and trackers. readBodyFromStream reads in this order.
        StreamUtil.writeInt(pubSubsize, os);
        if (pubSubsize > 0) {
            Enumeration midEnum = m_pubSub.keys();
            while (midEnum.hasMoreElements()) {
                // Write the message id so that we know where to put the cids
                Long messageId = (Long)midEnum.nextElement();
                StreamUtil.writeLong(messageId.longValue(), os);

                // Now write out the count of cids, and keep the count so that we know
                // how many cids to read in later on
                LongHashTable table = (LongHashTable)m_pubSub.get(messageId.longValue());
                int cidSize = table.size();
                StreamUtil.writeInt(cidSize, os);

                // Cids are represented by longs
                if (cidSize > 0) {
                    Enumeration cidEnum = table.keys();
                    while (cidEnum.hasMoreElements()) {
                        Long cid = (Long)cidEnum.nextElement();
                        StreamUtil.writeLong(cid.longValue(), os);
                    }
                }
            }
        }

        // Now write the consumed queue message ids
        int queueSize = m_queues.size();
        StreamUtil.writeInt(queueSize, os);
        if (queueSize > 0) {
            // Values are written, not keys; this relies on queue entries being stored key equal to
            // value, as addData stores them.
            Enumeration queueEnum = m_queues.elements();
            while (queueEnum.hasMoreElements()) {
                // Represented by longs
                StreamUtil.writeLong(((Long)queueEnum.nextElement()).longValue(), os);
            }
        }

        if (m_subjectAcks != null) {
            StreamUtil.writeInt(m_subjectAcks.m_count, os);
            for (int i = 0; i < m_subjectAcks.m_count; ++i) {
                ((SubjectDeleteTracker)m_subjectAcks.m_data[i]).writeToStream(os);
            }
        } else {
            // A null ack vector is written as a count of 0, so the reader still finds the count.
            StreamUtil.writeInt(0, os);
        }
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
        writeBody(os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException {
        // First read in the pubsub entries, each is a message id -> cids map
        int pubSubSize = StreamUtil.readInt(in);
        m_pubSub = new LongHashTable<LongHashTable>(pubSubSize);

        // Each set of cids is preceeded by their message id
        for (int count = 0; count < pubSubSize; count++) {
            long messageId = StreamUtil.readLong(in);

            // Now we need to read in the size of the cids, and keep track of this count
            int cidSize = StreamUtil.readInt(in);
            LongHashTable cids = new LongHashTable(cidSize);

            // This routine will read in our cids and add them to the newly created LongHashTable
            addData(cidSize, in, cids);

            // We are keying by message id
            m_pubSub.put(messageId, cids);
        }

        // Now read the consumed queue entries
        int queueSize = StreamUtil.readInt(in);
        m_queues = new LongHashTable(queueSize);

        // Add them to the queue objects list
        addData(queueSize, in, m_queues);

        // Only types at or after SYNC_DELETE_MSG_EVT carry subject acks; for earlier types
        // m_subjectAcks stays null.
        if (m_eventType >= SYNC_DELETE_MSG_EVT) {
            int count = StreamUtil.readInt(in);
            m_subjectAcks = new FastVector(count);
            for (int i = 0; i < count; ++i) {
                SubjectDeleteTracker tracker = new SubjectDeleteTracker();
                tracker.readFromStream(in);
                m_subjectAcks.addElement(tracker);
            }
        }
    }

    /**
     * Want to read in long entries from an input stream and add them to the
     * LongHashTable in the proper slot, key=value
     */
    private void addData(int cidSize, InputStream in, LongHashTable cids) throws IOException {
        // We need to keep track of how many cids we have read in
        for (int cidCount = 0; cidCount < cidSize; cidCount++) {
            // Read each cid and then place it into our table
            long cid = StreamUtil.readLong(in);
            // Key and value are the same id, so keys() and elements() enumerate the same ids.
            cids.put(cid, new Long(cid));
        }
    }

    public Enumeration getPubSubMsgIds() {
        return m_pubSub.keys();
    }

    public Enumeration getPubSubCIDs(long messageId) {
        LongHashTable lht = (LongHashTable)m_pubSub.get(messageId);

        if (lht != null) {
            return lht.keys();
        }

        // null when the message id has no entry.
        return null;
    }

    final FastVector getSubjectAcks() {
        return m_subjectAcks;
    }

    public Enumeration getQueueMsgIds() {
        return m_queues.elements();
    }

    public void redo(RecoveryMgr rm) {
        rm.redoSyncDeleteMsgEvt(this);
    }

    public String toString() {
        return super.toString() + "SyncDeleteMsgEvt";
    }
}
