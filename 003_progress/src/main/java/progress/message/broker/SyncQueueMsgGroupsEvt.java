/*
 * Records one queue's name, one receiver id and a list of message group names as a replicate-only
 * log event. Callers build it with the two-argument constructor and addGroupName. writeBody writes
 * it for both the log and the stream path. readBodyFromStream reads it back in the same field
 * order. On redo the three values are handed to the recovery manager.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Event used in synchronous replication subsystem.  This event is used to replicate
 * critical information about message grouping for queues.
 *
 */
public class SyncQueueMsgGroupsEvt extends LogEvent {

    private String                      m_queueName;
    private long                        m_receiverId;
    private List<String>                m_groupNames = new ArrayList<String>();

    public SyncQueueMsgGroupsEvt() {
        // Every instance is replicate-only, including the empty one that readBodyFromStream fills
        // in.
        setReplicateOnly(true);
    }

    public SyncQueueMsgGroupsEvt( String queueName, long receiverId ) {
        m_queueName = queueName;
        m_receiverId = receiverId;
        setReplicateOnly(true);
    }

    public void addGroupName( String groupName ) {
        m_groupNames.add(groupName);
    }

    public short type() {
        return SYNC_QUEUE_MSG_GROUPS_EVT;
    }

    public void redo(RecoveryMgr rm) {
        // The group name list is passed by reference, not copied.
        rm.redoSyncQueueMsgGroups( m_queueName, m_receiverId, m_groupNames );
    }

    /**
     * Compute in-memory size of event body, in bytes.
     */
    protected int memSizeBody() {
        // The in-memory size of a String is approximated as its length in chars times two.
        int size = m_queueName.length() << 1;
        // Eight bytes for the long receiver id; for queue "Q1" with one group "g" the total is 4 +
        // 8 + 2 = 14.
        size += 8;
        for( String groupName : m_groupNames ) {
            size += groupName.length() << 1;
        }
        return size;
    }

    /**
     * Compute serialized-size of this event, in bytes.
     */
    protected int serializedSizeBody() {
        return streamSizeBody();
    }

    /**
     * Write body to log if not larger than max bytes.
     */
    protected void writeBodyToLog( OutputStream os, long maxbytes )
    throws IOException, ELogEventTooLong
    {
        // The size is checked before anything is written, so this method throws without writing to
        // the stream.
        if(maxbytes < (long)serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBody( os );
    }

    /**
     * Compute size of event when streamed through an unbounded stream.
     */
    protected int streamSizeBody() {
        // Starts at 8 for the receiver id; 4 more is added below for the group count, which is
        // written as an int.
        int size = 8;
        try {
            size += StringUtil.stringToUTF(m_queueName).length;
            size += 4;
            for( String groupName : m_groupNames ) {
                size += StringUtil.stringToUTF(groupName).length;
            }
        }
        catch( UTFDataFormatException e ) {
            // If a name cannot be encoded, no exception escapes and the size summed so far is
            // returned.
            if( DEBUG ) {
                BrokerComponent.getComponentContext().logMessage(
                        e, Config.WARNING);
            }
        }
        return size;
    }

    /**
     * Write body to stream.
     */
    protected void writeBodyToStream( OutputStream os, boolean tteTTLConvert )
    throws IOException
    {
        writeBody( os );
    }

    protected void readBodyFromStream( InputStream in, boolean tteTTLConvert )
    throws IOException {
        m_queueName = StreamUtil.readUTF(in);
        m_receiverId = StreamUtil.readLong(in);
        // Names are appended to the existing list, which is empty for an event built by the
        // no-argument constructor.
        int numGroups = StreamUtil.readInt(in);
        for( int i = 0; i < numGroups; ++i ) {
            addGroupName( StreamUtil.readUTF(in) );
        }
    }

    /**
     * Field order must match readBodyFromStream: queue name, receiver id, group count, then each
     * name in list order.
     */
    private void writeBody( OutputStream out ) throws IOException {
        byte[] utfQueueName = StringUtil.stringToUTF(m_queueName);
        out.write(utfQueueName,0,utfQueueName.length);
        StreamUtil.writeLong(m_receiverId, out);
        StreamUtil.writeInt(m_groupNames.size(),out);
        for( String groupName : m_groupNames ) {
            byte[] utfGroupName = StringUtil.stringToUTF(groupName);
            out.write(utfGroupName,0,utfGroupName.length);
        }
    }

    /**
     * Return string representation.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(m_queueName);
        sb.append(" receiver=").append(m_receiverId);
        sb.append(" groups[").append(m_groupNames.size()).append("]:");
        for( String groupName : m_groupNames ) {
            sb.append(" \"").append(groupName).append('"');
        }
        return sb.toString();
    }
}
