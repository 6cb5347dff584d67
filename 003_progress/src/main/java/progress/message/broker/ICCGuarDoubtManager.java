package progress.message.broker;

import java.util.List;

import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;

/**
 * Tracks per-context sets of message ids: in-doubt ids, acknowledged ids, ids restored from the db
 * and pending group txn members. Every entry is keyed by a long id.
 */
public interface ICCGuarDoubtManager
{
    public boolean isMessageInDoubt(long id);
    public void setMessageInDoubt(long id);
    /**
     * setDoubtList supplies a whole list of doubt entries at once. clearDoubtList drops them,
     * while setMessageInDoubt and removeMessageInDoubt work on one id.
     */
    public void setDoubtList(List pDoubtList);
    public void clearDoubtList();
    public void msgAcknowledged(long ackMsgId, boolean isQueueMsg);
    /**
     * takeAcknowledgeSnapshot and clearAcknowledgeSnapshot bracket a snapshot of the
     * acknowledgements recorded by msgAcknowledged.
     */
    public void takeAcknowledgeSnapshot();
    public void clearAcknowledgeSnapshot();

    /**
     * Called when ack semantics on publishing are supported, and
     * the message was not saved or restored from a remote broker,
     * to create a successor copy of the message to be sent/ack'd
     * in place of the original mgram. Use of the original is restricted
     * (will be rejected during restore) if a successor clone is created.
     * <p>
     * The successor clone is not supported for interBroker; and can only
     * be made if no subscriptions have earlier non-persistent delivery
     * times than the restore pause duration
     * @param m the Mgram message that will be sent to the unacked list
     * @return Mgram successorClone if a successor clone is made, 
     *         otherwise the original Mgram (pass to unack list)
     */
    public IMgram makeSuccessorClone(IMgram m);

    /**
     * addRestoredFromDb and removeRestoredFromDb adjust the set whose size getRestoredFromDbCount
     * reports.
     */
    public void addRestoredFromDb(long id);
    public void removeRestoredFromDb(long id);
    public int getRestoredFromDbCount();
    public void msgDeleteDone(long id);
    public boolean wasMessageAcknowledged(long id);
    
    public void removeMessageInDoubt(long id);
    public void filterAckedSubjectTrackings(IMgram m);
    
    /**
     * Subject ids are shorts, so a subject acknowledged per message is identified in 16 bits.
     */
    public void msgSubjectAcked(long msgId, short subjId);

    /**
     * Cause px to look for proxy messages to redeliver
     * Note: does not cause proxy re-delivery
     */
    public void syncRedeliveries();


    /** 
     * Used during recovery to keep track of
     * pending group txn members which have not 
     * yet made it to disk.
     * This is to prevent commit/rollback down respective
     * queue before the member entries make it so the 
     * XQ can determine if all have arrived or not...
     */
    public void addPendingGroupTxnMessage(long id);

    /**
     * Clear pending group txn member table clearing the entries
     */
    public LongHashTable clearPendingGroupTxnMessages();

    /**
     * Does this txnId contain pending group members?
     */
    public boolean isPendingGroupTxnMessage(long id);

    /**
     * Remove this one from list of pending members
     */
    public void removePendingGroupTxnMessage(long id);

    /**
     * Add a new DNR to be added to group member returns
     * Used by commit/rollback after recovery...
     */
    public void addRecoveredGroupMemberDNRs(IClientContext cc, List dnrs);

    /**
     * Remove this to-do...
     */
    public void clearRecoveredGroupMemberDNRs(List dnrs);

    /**
     * Get the DNR for this one (must call
     * clearRecoveredGroupMemberDNR call when finished with it...
     */
    public IClientContext getRecoveredGroupMemberDNR(long id);

}
