package progress.message.ft;

import java.io.IOException;
import java.util.LinkedList;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.zclient.DebugObject;

/**
 * Replicates the content of a file based transaction (its txn file) to the standby broker,
 * where TxnFileReplicationMgr appends it to the standby's txn file of the same tid.
 * <p>
 * Each entry written becomes a tx wrapper: an operation mgram whose payload holds the original
 * tracking number and whose mgram list holds the replicated mgram. The wrappers are collected
 * and sent as one REPLICATE_TXN_MGRAM operation (tid and flags in its payload) on flush, or
 * when they pass the replication chunk size.
 * <p>
 * A live stream (sync false) replicates the messages as the transaction writes them; a sync
 * stream replicates a whole txn file during dynamic sync: its first batch carries
 * FIRST_MESSAGE_FLAG so the standby starts the file afresh, and its batches are sent
 * synchronously.
 */
public class TxnFileReplicationOutputStream extends DebugObject
{
    private final int m_tid;
    private final boolean m_sync;

    /** true until the first batch was sent */
    private boolean m_first = true;

    /** tx wrappers not sent yet */
    private LinkedList m_pending = new LinkedList();

    /** network length of the pending wrappers */
    private int m_pendingSize = 0;

    /**
     * @param tid  the transaction whose txn file is replicated
     * @param sync true for the dynamic sync of a whole txn file, false for live replication
     */
    public TxnFileReplicationOutputStream(int tid, boolean sync)
    {
        super("TxnFileReplicationOutputStream " + tid);
        m_tid = tid;
        m_sync = sync;
    }

    /**
     * Adds an entry of the txn file.
     *
     * @param origTracking the original tracking number stored with the mgram
     * @param m            the mgram stored in the txn file
     */
    public synchronized void write(long origTracking, IMgram m)
    {
        IMgram wrapper = MgramFactory.getMgramFactory().buildOperationMgram(23);
        try {
            wrapper.getPayloadOutputStreamHandle().writeLong(origTracking);
        } catch (IOException ex) {
            // writing to the in-memory payload does not fail
            throw new progress.message.util.EAssertFailure(ex);
        }
        IMgram replicated = MgramFactory.getMgramFactory().buildReplicatedMgram(m, true);
        wrapper.getOperationHandle().addMgram(replicated);

        // The wrapper is kept in the pending list and not sent on its own, so entries leave only
        // as a batch from flush.
        m_pending.add(wrapper);
        // Only the replicated mgram's network length is counted, not the wrapper's tracking
        // number, so the batch sent is slightly larger than m_pendingSize.
        m_pendingSize += replicated.networkLength();

        // The size is checked after the entry is added, so a batch passes the chunk size by at
        // most its last entry. A single entry larger than the chunk size is sent alone.
        if (m_pendingSize > Config.REPLICATION_CHUNK_SIZE)
            flush();
    }

    /**
     * Sends the pending entries to the standby broker.
     */
    public synchronized void flush()
    {
        // An empty flush sends nothing and leaves m_first set, so the first batch that is actually
        // sent still carries FIRST_MESSAGE_FLAG.
        if (m_pending.isEmpty())
            return;

        short flags = 0;
        // A live stream always sends flags of 0.
        if (m_sync) {
            flags |= TxnFileReplicationMgr.SYNC_REPLICATION_FLAG;
            if (m_first)
                flags |= TxnFileReplicationMgr.FIRST_MESSAGE_FLAG;
        }

        IMgram op = FTMgramFactory.createReplicateTxnMgramOp(m_tid, flags);
        IOperationHandle handle = op.getOperationHandle();
        for (int i = 0; i < m_pending.size(); i++)
            handle.addMgram((IMgram) m_pending.get(i));

        if (DEBUG)
            debug("replicating " + m_pending.size() + " entries of tid " + m_tid + ", flags = " + flags);

        // The state is reset before sending. The batch is not kept for another attempt, even when
        // there is no replication manager or the send is interrupted. Later batches never carry
        // FIRST_MESSAGE_FLAG.
        m_pending = new LinkedList();
        m_pendingSize = 0;
        m_first = false;

        ReplicationManager rm = AgentRegistrar.getAgentRegistrar().getReplicationManager();
        if (rm == null)
            return;

        if (m_sync) {
            try {
                // This blocks while the stream lock is held, so concurrent writes wait for the
                // standby. An interrupt restores the thread's flag.
                rm.replicateMgramSynchronously(op);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        } else {
            rm.replicateMgram(op);
        }
    }
}
