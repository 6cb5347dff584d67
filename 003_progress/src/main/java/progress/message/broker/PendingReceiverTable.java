package progress.message.broker;

import java.util.HashSet;

import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;

/**
 * This class stores the map of pending receiver (<code>clientId</code>)
 * to a set of group names. The content of the table can be used to construct
 * and write the sync group assignment events.
 */
final class PendingReceiverTable extends DebugObject {

    /**
     * Pending groups of one receiver. The set never stays empty inside the table.
     */
    final class PendingReceiverEntry {
        long m_clientId;
        HashSet<String> m_groupTable;

        PendingReceiverEntry(long cid) {
            m_clientId = cid;
            m_groupTable = new HashSet<String>();
        }
    }

    private LongHashTable<PendingReceiverEntry>   m_receiverTable = null;

    /**
     * Constructor.
     */
    PendingReceiverTable() {
        debugName("PendingReceiverTable");
        m_receiverTable = new LongHashTable<PendingReceiverEntry>();
    }

    /**
     * Get the set of pending groups of a receiver.
     * 
     * @param cid
     *      the id of the receiver.
     * @return instance of PendingReceiverEntry.
     */
    PendingReceiverEntry get(long cid) {
        // Returns the live entry, or null when the receiver has no pending groups.
        return m_receiverTable.get(cid);
    }

    /**
     * Remove all pending groups of a receiver.
     * 
     * @param cid
     *      the id of the receiver.
     * @return instance of PendingReceiverEntry.
     */
    PendingReceiverEntry remove(long cid) {
        // Drops every pending group of the receiver at once. Returns the removed entry, or null.
        return m_receiverTable.remove(cid);
    }

    /**
     * Add the group name into receiver's pending group table.
     * 
     * @param cid
     *      the id of the receiver.
     * @param group
     *      the group name to be added to the group table.
     */
    void addGroupMapping(long cid, String group) {
        PendingReceiverEntry entry = get(cid);
        if (entry == null) {
            // Entries are created lazily on the first group. Putting an existing entry again just
            // replaces it with itself.
            entry = new PendingReceiverEntry(cid);
        }

        entry.m_groupTable.add(group);
        m_receiverTable.put(cid, entry);
    }

    /**
     * Remove the group name from receiver's pending group table.
     * 
     * @param cid
     *      the id of the receiver.
     * @param group
     *      the group name to be removed from the group table.
     */
    void removeGroupMapping(long cid, String group) {
        PendingReceiverEntry entry = get(cid);
        if (entry != null) {
            entry.m_groupTable.remove(group);
            // Empty entries are removed, so the table only holds receivers with at least one
            // pending group.
            if (entry.m_groupTable.isEmpty()) {
                m_receiverTable.remove(cid);
            }
        }
    }

}
