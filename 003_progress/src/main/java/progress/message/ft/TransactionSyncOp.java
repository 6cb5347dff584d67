package progress.message.ft;

import progress.message.msg.IMgram;

/**
 * Utility class for file based transaction IMgram syncing between the Active
 * and the Standby broker.  Executing it hands the replicated operation to the
 * TxnFileReplicationMgr.
 */
public class TransactionSyncOp
{

    private IMgram m_mgram = null;
    private TxnFileReplicationMgr m_txnFileReplMgr = null;
    private int m_tid = -1;
    private short m_flags = 0;

    private boolean m_txnSyncComplete = false;

    /**
     * Used for the completion marker: no mgram or manager is set, so execute() must not be called
     * on it.
     */
    TransactionSyncOp()
    {
    }

    TransactionSyncOp(int tid, short flags, IMgram mgram, TxnFileReplicationMgr txnFileReplMgr)
    {
        this.m_tid = tid;
        this.m_flags = flags;
        this.m_mgram = mgram;
        this.m_txnFileReplMgr = txnFileReplMgr;
    }

    public void execute() throws InterruptedException
    {
        // Fails on an instance built with the no-argument constructor because the manager is still
        // null.
        this.m_txnFileReplMgr.onReplicatedMgram(m_tid,
                                                m_flags,
                                                m_mgram.getOperationHandle(),
                                                m_mgram.getGuarenteedTrackingNum());
    }

    boolean isTxnSyncComplete()
    {
        return m_txnSyncComplete;
    }

    void setTxnSyncComplete(boolean complete)
    {
        m_txnSyncComplete = complete;
    }

}
