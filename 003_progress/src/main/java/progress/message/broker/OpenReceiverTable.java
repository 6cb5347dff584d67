package progress.message.broker;

import java.util.HashSet;

import progress.message.zclient.DebugObject;

/**
 * This class maintains a mapping of each open queue receiver to the set of groups
 * whose next messages to be delivered to that receiver is open.
 */
final class OpenReceiverTable extends DebugObject {
    /**
     * Entry for this table.
     */
    class OpenReceiverEntry {
        long m_uid;
        HashSet<String> m_table;

        OpenReceiverEntry    m_prev;
        OpenReceiverEntry    m_next;

        OpenReceiverEntry(long uid) {
            m_uid = uid;
            m_table = new HashSet<String>();
        }
    }

    /**
     * Pointer to be used in the open receivers list.
     */
    private OpenReceiverEntry   m_head;
    private OpenReceiverEntry   m_tail;
    private OpenReceiverEntry   m_current;

    /**
     * Default constructor.
     */
    public OpenReceiverTable() {
        debugName("OpenReceiverTable");
    }

    /**
     * Remove a receiver from open receiver list.  The groups, whose 
     * head is open and deliverable to the receiver, will be assigned to 
     * others.
     * 
     * @param id
     *      the id of receiver to be removed.
     * @return the instance of OpenReceiverEntry of this receiver. The
     *      calling code will use the value to do the group assignment.
     */
    public OpenReceiverEntry removeReceiver(long id) {
        // Returns null when no entry has this id; the list and the cursor are then left untouched.
        OpenReceiverEntry rec = locateEntryCorrespondingReceiver(id);

        if (rec == null) {
            return null;
        }

        // Unlink the entry from both neighbours and fix head/tail first, so the cursor step below
        // wraps to the new head rather than to the removed entry.
        if (rec.m_prev != null) {
            rec.m_prev.m_next = rec.m_next;
        }

        if (rec.m_next != null) {
            rec.m_next.m_prev = rec.m_prev;
        }

        if (m_head == rec) {
            m_head = rec.m_next;
        }

        if (m_tail == rec) {
            m_tail = rec.m_prev;
        }

        // The removed entry still points at its old successor, so the cursor moves there, or wraps
        // to the new head. If the list is now empty, the cursor becomes null.
        if (m_current == rec) {
            updatePointerForNextReceiver();
        }

        if (DEBUG) {
            dumpOpenReceiver("Dumping receivers after removing receiver "
                                + id + "...");
        }

        return rec;
    }

    /**
     * Remove a group, whose head is open, from the slot of this receiver.
     * 
     * @param rec
     *      the id of the open receiver to be removed from.
     * @param group
     *      group to be removed.
     * @return true for successful removing.
     */
    public boolean removeGroup(long rec, String group) {
        // An unknown receiver is an assertion failure, not a false return. False means only that
        // the group was not in the receiver's set.
        OpenReceiverEntry uid = locateEntryCorrespondingReceiver(rec);

        if (uid == null) {
            String err = null;
            try {
                // Builds a readable message from the registered client. If the client is no longer
                // registered, it falls back to the raw id.
                IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(rec);
                err = "Queue receiver not found, uid = " + cc.getUid() + ", appid = " + cc.getAppid();
            } catch (EClientNotRegistered em) {
                err = "Queue receiver not found (not registered), id = " + rec;
            }
            throw new AssertionError(err);
        }

        return uid.m_table.remove(group);
    }

    /**
     * Locate the entry corresponding a receiver.
     * 
     * @param rec
     *      id of the receiver.
     * @return the instance of OpenReceiverEntry for the receiver.
     */
    private OpenReceiverEntry locateEntryCorrespondingReceiver(long rec) {
        OpenReceiverEntry start = m_head;
        // Linear scan from the head. When ids repeat, the first matching entry wins.
        while (start != null && start.m_uid != rec) {
            start = start.m_next;
        }

        return start;
    }

    /**
     * Add an open receiver into open receiver list.
     * 
     * @param id
     *      the open receiver to be added.
     */
    public void addReceiver(long id) {
        // Duplicate ids are not checked. Adding the same id twice gives two entries in the
        // round-robin.
        OpenReceiverEntry rec = new OpenReceiverEntry(id);
        if (m_tail == null) {
            // The first receiver also becomes the cursor. Later receivers are appended at the tail
            // without moving the cursor, so the rotation continues where it was.
            m_tail = m_head = m_current = rec;
        } else {
            m_tail.m_next = rec;
            rec.m_prev = m_tail;
            rec.m_next = null;
            m_tail = rec;
        }

        if (DEBUG) {
            dumpOpenReceiver("Dumping receivers after adding receiver "
                                + id + "...");
        }
    }

    /**
     * Get the next open receiver.
     * 
     * @param gid
     *      group id, for assignment.
     * @return the receiver id for the next open receiver.
     */
    public long nextReceiver(String gid) {
        // -1 means no open receiver exists. In that case the group is recorded nowhere.
        long ret = -1;
        if (m_current != null) {
            ret = m_current.m_uid;
            // Record the group before advancing, so calls rotate through the receivers. With A, B,
            // C and the cursor at A, four calls return A, B, C, A.
            m_current.m_table.add(gid);
            updatePointerForNextReceiver();
        }

        if (DEBUG) {
            dumpOpenReceiver("Dumping receivers after assigning receiver "
                                + ret + " to group " + gid);
        }

        return ret;
    }

    /**
     * Update the m_current for next receiver.
     */
    private void updatePointerForNextReceiver() {
        // Requires a non-null cursor. Moving past the tail wraps to the head.
        if (m_current.m_next == null) {
            m_current = m_head;
        } else {
            m_current = m_current.m_next;
        }
    }

    /**
     * Find the open receiver entry for a receiver.
     * 
     * @param rec
     *      id of the receiver.
     * @return the corresponding entry if any.  Null otherwise.
     */
    public OpenReceiverEntry find(long rec) {
        OpenReceiverEntry ret = null;
        OpenReceiverEntry next = m_head;

        while (next != null) {
            if (next.m_uid == rec) {
                ret = next;
                break;
            }

            next = next.m_next;
        }

        return ret;
    }

    /**
     * Add a set of groups to the receiver slot.
     * 
     * @param rec
     *      id of the receiver.
     * @param gids
     *      ids of the group names.
     */
    public void addGroupsToReceiver(long rec, HashSet<String> gids) {
        OpenReceiverEntry rentry = find(rec);
        // Groups for an unknown receiver are silently dropped.
        if (rentry != null) {
            rentry.m_table.addAll(gids);
        }

        if (DEBUG) {
            dumpOpenReceiver("Dumping receivers after adding groups to receiver "
                                + rec);
        }
    }

    /**
     * Write a set of sync group assignments when a checkpoint is going to
     * be generated.
     * 
     * @param qname
     *      name of this queue.
     */
    public void writeSyncGroupAssignments(String qname) throws ECannotFlushEvents {
        OpenReceiverEntry next = m_head;

        while (next != null) {
            long clientId = next.m_uid;
    
            // One event per receiver holding at least one group. Receivers with empty sets write
            // nothing.
            if (!next.m_table.isEmpty()) {
                SyncQueueMsgGroupsEvt le = new SyncQueueMsgGroupsEvt(qname,
                                                clientId);
                for (String gname : next.m_table) {
                    le.addGroupName(gname);
                }
    
                AgentRegistrar.getAgentRegistrar().getLogManager().tryAddEvent(le, false);
            }

            next = next.m_next;
        }
    }

    /**
     * Dump what is inside our open receiver.
     * 
     * @param prompt
     *      the title of this dump.
     */
    private void dumpOpenReceiver(String prompt) {
        StringBuffer sf = new StringBuffer(prompt + "\n");

        OpenReceiverEntry next = m_head;
        int count = 1;

        while (next != null) {
            sf.append("Receiver[" + count + "]: "
                         + "id = " + next.m_uid + ", groups = {");
            for (String gid : next.m_table) {
                sf.append(" " + gid + " ");
            }
            sf.append("}");

            // Marks the entry the next nextReceiver call will return.
            if (next == m_current) {
                sf.append(" <- is the next group owner");
            }

            count++;
            next = next.m_next;
        }

        sf.append("\nEnd of dumping open receiver(s).\n");

        this.debug(sf.toString());
    }
}
