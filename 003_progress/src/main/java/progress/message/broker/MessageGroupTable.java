package progress.message.broker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import progress.message.zclient.DebugObject;

public class MessageGroupTable extends DebugObject
    implements IQMsgStateListener
{
    // Group-to-consumer mapping, with the entries also kept in an LRU chain
    // (m_head is the least recently used, m_tail the most recently used).
     
    private AdministrativelyCreatedQueue m_queue = null;
    
    private final int m_maxEntries;
    private MessageGroupEntry m_head, m_tail;
    private OpenReceiverTable m_receivers;
    private PendingReceiverTable m_pendingReceivers = null;
    private Map<String,MessageGroupEntry> m_groupToConsumerTable;
    private Map<Long,String> m_trackingToGroupTable;

    private int m_groupIdleTimeout = -1;

    private boolean m_isDispatchingDelayed = false;

    private MessageGroupExpirer m_expirer = new MessageGroupExpirer(this);

    public MessageGroupTable(int initialCapacity, int maxEntries, 
                             AdministrativelyCreatedQueue queue)
    {
        debugName("MessageGroupTable");
        m_queue = queue;
        m_receivers = new OpenReceiverTable();
        m_groupToConsumerTable = Collections.synchronizedMap(
            new HashMap<String,MessageGroupEntry>(initialCapacity));
        m_maxEntries = maxEntries;
        m_trackingToGroupTable = Collections.synchronizedMap(
             new HashMap<Long,String>());
    }
 

    public synchronized void redoQueueMessageGroupAssign(long receiverId, String group)
    {
        if (DEBUG)
            debug("adding message group " + group + " for (pending) ft receiver " + receiverId);

        if (m_pendingReceivers == null)
            m_pendingReceivers = new PendingReceiverTable();

        // An existing assignment is moved off its old pending receiver first, so each group stays
        // listed under exactly one owner.
        MessageGroupEntry entry = get(group);
        if (entry != null) {
            long oldReceiver = entry.m_uid;
            m_pendingReceivers.removeGroupMapping(oldReceiver, group);
        }
        m_pendingReceivers.addGroupMapping(receiverId, group);
        // The last-active time is not set here, so expireGroups will first stamp the group with
        // the current time instead of expiring it.
        put(group, receiverId, false);
    }

    public synchronized void redoQueueMessageGroupUnassign(List<String> groupNames)
    {
        if (DEBUG)
            debug("removing " + groupNames.size() + " message groups for (pending) ft receivers");

        for (String group : groupNames)
        {
            // If the group was not in the table, receiverId is -1 and removeGroupMapping is called
            // with -1.
            long receiverId = removeGroup(group);
            if (m_pendingReceivers != null)
                m_pendingReceivers.removeGroupMapping(receiverId, group);
        }
    }


    public synchronized void redoSyncQueueMessageGroups(long receiverId, List<String> groups)
    {
        if (DEBUG)
            debug("syncing message groups for (pending) ft receiver " + receiverId);

        for (String group : groups)
            redoQueueMessageGroupAssign(receiverId, group);
    }

    /**
     * Sets the message group idle timeout, in miliseconds
     */
    public void setGroupIdleTimeout(int timeoutInMiliseconds) 
    {
        if (DEBUG)
            debug("Setting group idle timeout = " + timeoutInMiliseconds + " mili seconds.");
            
        m_groupIdleTimeout = timeoutInMiliseconds;
        m_expirer.initIfNeeded();
    }

    /**
     * Retrievest the set timeout (in miliseconds)
     */
    public int getGroupIdleTimeout() 
    {
        return m_groupIdleTimeout;
    }

    public void setDispatchingDelayed(boolean delay, int waitTimeInMiliseconds)
    {
        if (DEBUG)
        {
            if (delay)
                debug("delay message dispatch for " + waitTimeInMiliseconds + " miliseconds...");
            else
                debug("start message dispatch by " + Thread.currentThread().getName());
        }

	// The flag is checked and changed under the lock, but startMessageGroupDispatch runs outside
	// it so the queue can call back into this table.
	boolean startDispatch = false;
        synchronized (this) 
        {
            // Only the first delay request arms a timer; further requests while delayed are
            // ignored, so the first wait time wins.
            if (delay && !m_isDispatchingDelayed)
            {
                m_isDispatchingDelayed = true;
                Thread timerCallback = new Thread()
				{
                    @Override
                    public void run()
    				{
                        // The watchdog timer clears the delay and starts dispatch through this
                        // same method.
                        setDispatchingDelayed(false, 0);
    				}
    			};
                AgentRegistrar.getAgentRegistrar().getWatchDogThread().addRelativeTimer(
                    timerCallback, waitTimeInMiliseconds);
            } 
            else if (!delay && m_isDispatchingDelayed)
            {
                m_isDispatchingDelayed = false;
                startDispatch = true;
            }
        }

	if (startDispatch)
        {
            m_queue.startMessageGroupDispatch(true);
        }
    }	  

    public synchronized boolean isDispatchingDelayed()
    {
        return m_isDispatchingDelayed;
    }

    /** 
     * Signals that the receiver identified by a certain identifier has been
     * opened for an atttached client.
     * @param receiver a system-wide unique receiver identifier
     */
    public synchronized void onOpenReceiver(long receiver)
    {
        m_expirer.initIfNeeded();  
        m_receivers.addReceiver(receiver);
        // Pending receivers exist only once a redo call has created the table, so on other queues
        // a reconnect has nothing to restore.
        if (m_pendingReceivers == null) // not a ft queue
            return;
        PendingReceiverTable.PendingReceiverEntry entry = m_pendingReceivers.remove(receiver);
        if (entry != null)
        {
            if (DEBUG)
                debug("onOpenReceiver: pending reconnect receiver " + receiver +
                        " reconnects.");
            if (!entry.m_groupTable.isEmpty())
            {
                if (DEBUG)
                    debug("onOpenReceiver: " + entry.m_groupTable.size() + 
                            " group(s) previously assigned to pending reconnect " +
                            "receiver " + receiver);
                // Groups assigned while the receiver was pending move to it, so it keeps its
                // groups after reconnecting.
                m_receivers.addGroupsToReceiver(receiver, entry.m_groupTable);
            }
        }
    }
 
    /** 
     * Signals that the receiver identified by a certain identifier has been
     * closed by the attathced client.
     * @param receiver a system-wide unique receiver identifier
     * @return true if the closed open receiver had groups assigned to it,
     * which have now been reset
     */
    public synchronized boolean onCloseReceiver(long receiver)
    {
        OpenReceiverTable.OpenReceiverEntry closedReceiver = m_receivers.removeReceiver(receiver);
        if (closedReceiver != null)
        {
            // A receiver with no groups returns false, since nothing was reset.
            if (!closedReceiver.m_table.isEmpty())
            {
                for (String group : closedReceiver.m_table)
                {
                    // Passing true skips removal from the receiver table, because the closed
                    // receiver's entry has already been removed. The group stays in the table with
                    // no consumer, and match reassigns it later.
                    long id = clearGroupConsumer(group, true /*consumer closed*/);
                    // Each group listed under the receiver must be owned by it in the main table;
                    // any mismatch means the two tables have drifted apart.
                    if (id != receiver)
                        throw new AssertionError("Group " + group + " belonging to " + id + 
                            " was incorrectly removed for receiver " + receiver); 
                }   
                return true;
            }
        }
        else // not in the open receiver list; check if in the pending stale receiver list
        {
            if (m_pendingReceivers == null) // not a ft queue
                return false;
            PendingReceiverTable.PendingReceiverEntry pendingClient = m_pendingReceivers.remove(receiver);
            if (pendingClient != null)
            {
                for (String group : pendingClient.m_groupTable)
                {
                    if (DEBUG)
                        debug("updating message group " + group + 
                              " previously owned by (pending) ft receiver " + receiver);
                    long id = clearGroupConsumer(group, true /* consumer closed */);
                    if (id != receiver)
                        throw new AssertionError("Group " + group + " belonging to " + id +
                            " was incorrectly reset for receiver " + receiver); 
                }
            }
        }
        // Resetting groups of a pending receiver still returns false; true is only for open
        // receivers.
        return false;
    } 

    /**
     * Trigger when a message has been delivered. Updates the last active time
     * value of the given group, if the idle timeout has been specified.
     *
     * @return always true
     */
    public synchronized boolean onNewMessage(String group)
    {
        MessageGroupEntry entry = m_groupToConsumerTable.get(group);
        // Activity is tracked only when an idle timeout is set. A timeout of zero or less leaves
        // the timestamps alone.
        if (entry != null && m_groupIdleTimeout > 0)
            entry.setLastActiveTime(System.currentTimeMillis());
        return true;
    }

    /**
     * 1. Remove the given group from the MessageGroupTable, and 
     *    corresponding queue/receiver's group table if the table still exists. 
     * 2. If logUnassign is true, log a group unassign event.
     *
     * @return boolean whether the calling thread should initiate the queue msg dispatch.
     */
    private synchronized boolean closeGroup(String group, boolean logUnassign)
    {
        boolean ret = false;
        long uid = removeGroup(group);
        if (uid != -1)
        {
            // A pending receiver's mapping is kept in the pending table, so it is removed there.
            // Otherwise it comes out of the open receiver table, and only that path can ask for
            // dispatch.
            if (m_pendingReceivers != null &&
                m_pendingReceivers.get(uid) != null) 
            {
                if (DEBUG)
                    debug("closeGroup updating pending receiver's group table: " +
                          "group " + group + " removed.");
                m_pendingReceivers.removeGroupMapping(uid, group);
            }
            else
            {
                if (DEBUG)
                    debug("closeGroup updating receiver's group table: " +
                          "group " + group + " removed.");
                ret = m_receivers.removeGroup(uid, group);
            }
            if (logUnassign)
                logGroupUnassign(uid, group);
        }

        if (DEBUG)
            debug("Group " + group + " closed: the group->consumer mapping has been removed.");
        
        return ret;
    }

    /**
     * Method called when the last msg in a group has been matched. This method
     * stores the mapping from the tracking id of this last msg to the closing
     * group, registers for its acknowledgement and marks the group as pending
     * close. When the tracking id has been acknowledged the group will be
     * closed or re-assigned.
     */
    private void prepareToCloseGroup(String group, long tracking)
    {
        if (DEBUG)
            debug("Preparing to close group " + group + " - found last msg in the group");
        // The tracking id is mapped to the group before the ack is requested, so the ack callback
        // can always find the group.
        m_trackingToGroupTable.put(tracking, group);
        AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().addPendingAckedMsg(tracking, this);
        get(group).setPendingClose();
    }

    /**
     * Logs group assignment
     *
     * @param receiverId - the receiver whos group table has the assignment
     * @param groupName - the name of the group to be assigned to the above
     * receiver
     */
    private void logGroupAssign(long receiverId, String groupName)
    {
        QueueMsgGroupAssignEvt evt = new QueueMsgGroupAssignEvt(
            m_queue.m_qName, groupName, receiverId);
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
    }

    /**
     * Logs group unassignment
     *
     * @param receiverId - the receiver whos group table had the assignment
     * @param groupName - the name of the group to be unassigned from the above
     * receiver
     */
    private void logGroupUnassign(long receiverId, String groupName)
    {
        QueueMsgGroupUnassignEvt evt = new QueueMsgGroupUnassignEvt(
            m_queue.m_qName, groupName);
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
    }




    /**
     * Matches a msg's group name with the group<->consumer mappings. If the
     * group has no consumer, it is assigned to the next receiver. If this is
     * the last message in the group and it matched, the group is closed, or
     * prepared to be closed once the message is acknowledged.
     *
     * @return true if the given receiver owns the group of the message
     */

    public synchronized boolean match(
            String group, 
            long   receiverID,
            boolean lastMessageInGroup,
            long tracking) 
    {
        // While dispatch is delayed no message matches and no group gets assigned;
        // setDispatchingDelayed(false, ...) restarts dispatch.
        if (m_isDispatchingDelayed)
            return false;

        boolean matched = false;
        long owner;
        MessageGroupEntry entry = get(group);
        if (entry == null) 
        {
            // new group: assign it to the next available receiver
            owner = m_receivers.nextReceiver(group);
            // nextReceiver returns -1 when no receiver is open, and match is only expected to be
            // called with at least one receiver connected.
            if (owner == -1) 
                throw new AssertionError("Failed to assign group " + group + 
                        " to any consumer while there is at least one receiver was connected.");
            entry = put(group, owner, true);
            logGroupAssign(owner, group);
            matched = owner == receiverID;
        }
        else 
        {
            owner = entry.m_uid;
            if (owner != -1) 
            {
                // Once the last message is waiting for its ack, later messages are not given to
                // any receiver. They only mark the entry so that onMsgAcknowledged hands the group
                // on instead of closing it.
                if (entry.isPendingClose())
                    entry.setNewMessageAfterPendingClose();
                else
                    matched = owner == receiverID;
            }
            else 
            {
                // re-assign to someone else;
                owner = m_receivers.nextReceiver(group);
                if (owner == -1) 
                    throw new AssertionError("Failed to assign group " + group + 
                            " to any consumer while there is at least one receiver was connected.");
                put(group, owner, true);
                logGroupAssign(owner, group);
                matched = owner == receiverID;
            }
        }
        if (DEBUG)
            debug("MessageGroupTable.match(): group = "  + group + ", receiver id = " + 
                  receiverID + ", group owner = " + owner);

        // close/re-balance the group if this is the last message
        if (matched && lastMessageInGroup) 
        {
            // with a tracking id, keep the group until the message is acked;
            // otherwise close it here
            if (tracking > 0)
            {
                prepareToCloseGroup(group, tracking);
            }
            else 
            {
                if (DEBUG)
                    debug("Found last msg in group " + group + 
                          " - close/re-balance the group immediately");
                closeGroup(group, true);
            }
        }
        return matched;
    }

    public final int size()
    {
        return m_groupToConsumerTable.size();
    }

    public final boolean isEmpty()
    {
        return m_groupToConsumerTable.isEmpty();
    }

    // needs to  be protected by the object lock
    private final MessageGroupEntry get(String group) 
    { 
        MessageGroupEntry entry = m_groupToConsumerTable.get(group);
        if (entry != null)
           moveKeyToTail(entry);
        return entry;
    }

    // needs to  be protected by the object lock
    private final MessageGroupEntry put(String group, long uid, boolean setLastActive) 
    {
	if (DEBUG)
	    debug("MessageGroupTable.put(): group = " + group + ", owner = " + uid);

        // Null keys are refused so the map and the chain never hold a group that removeGroup would
        // reject.
        if (group == null)
            throw new java.lang.NullPointerException();

        // Reusing the existing entry keeps its place in the map and moves it to the most recently
        // used end.
        MessageGroupEntry entry = m_groupToConsumerTable.get(group);
        if (entry != null) 
        {
            moveKeyToTail(entry);
            entry.setConsumer(uid);
            if (setLastActive)
                entry.setLastActiveTime(System.currentTimeMillis());
            return entry;
        }

        entry = new MessageGroupEntry(group, uid);
        if (setLastActive)
            entry.setLastActiveTime(System.currentTimeMillis());
        m_groupToConsumerTable.put(group, entry);
        addToTail(entry);
        return entry;
    }

    // needs to  be protected by the object lock
    private final void addToTail(MessageGroupEntry entry)
    {
        if (m_tail == null) 
            m_head = m_tail = entry;
        else 
        {
            m_tail.m_next = entry;
            entry.m_prev = m_tail;
            entry.m_next = null;
            m_tail = entry;
        }
    }
    
    // needs to  be protected by the object lock
    private final void removeFromLRU(MessageGroupEntry entry)  
    {
        // The removed entry's own m_prev and m_next are left as they were; addToTail overwrites
        // both only when the chain is not empty.
        if (entry == null)
            return;
        if (entry.m_prev != null)
            entry.m_prev.m_next = entry.m_next;
        if (entry.m_next != null)
            entry.m_next.m_prev = entry.m_prev;
        if (m_head == entry)
            m_head = entry.m_next;
        if (m_tail == entry)
            m_tail = entry.m_prev;
    }

    // needs to  be protected by the object lock
    private void moveKeyToTail(MessageGroupEntry entry)
    {
        // Returning early for the tail keeps removeFromLRU from clearing m_tail and then re-adding
        // the same node onto itself.
        if (m_tail == entry)
            return;
        removeFromLRU(entry);
        addToTail(entry);
    }

    // needs to  be protected by the object lock
    private final void clearLRUStack()
    {
        MessageGroupEntry node = m_head;
        MessageGroupEntry next;
        while (node != null) 
        {
            next = node.m_next;
            node.m_prev = null;
            node.m_next = null;
            node = next;
        }
        m_head = m_tail = null;
        node = null;
    }

    /**
     * Remove a group from the MessageGroupTable's hashmap and from the LRU
     * chain.
     *
     * @return the consumer id of the removed group, or -1 if not found.
     */
    private long removeGroup(String group) throws java.lang.NullPointerException
    {
        if (group == null)
            throw new NullPointerException();
        MessageGroupEntry entry = m_groupToConsumerTable.remove(group);
        if (entry != null) 
        {
            if (DEBUG)
                debug(entry.m_group + "<->" + entry.m_uid + " mapping was removed");
            removeFromLRU(entry);
            return entry.m_uid;
        }
        return -1;
    }

    /**
     * Clear the consumer from the given group, but still remain in the
     * existence.
     *
     * @return the consumer id of the group being cleared
     */
    public synchronized long clearGroupConsumer(String group, boolean consumerClosed) 
        throws java.lang.NullPointerException
    {
        if (group == null)
            throw new AssertionError("Unable to clear group consumer - group not specified.");
        long old = -1L;
        MessageGroupEntry entry = get(group);
        if (entry != null)
        {
            old = entry.m_uid;
            if (DEBUG)
                debug("Updating " + entry.m_group + "<->" + old + " mapping: consumer reset.");
            entry.clearConsumer();
            // When the consumer closed, the caller has already dropped the receiver's entry, so
            // only live or pending owners have the group removed from their table.
            if (!consumerClosed)
            {
                if (m_pendingReceivers != null &&
                    m_pendingReceivers.get(old) != null)
                {
                    if (DEBUG)
                        debug("clearGroupConsumer updating pending receiver's group table: " +
                              "group " + group + " removed.");
                    m_pendingReceivers.removeGroupMapping(old, group);
                }
                else
                {
                    if (DEBUG)
                        debug("clearGroupConsumer updating receiver's group table: " +
                              "group " + group + " removed.");
                    m_receivers.removeGroup(old, group);
                }
            }
            logGroupUnassign(old, group);
        }
        return old;
    }

    public void clear()
    {
        // The map is cleared without the object lock, unlike the other chain changes.
        m_groupToConsumerTable.clear();
        clearLRUStack();
    }

    /**
     * Called when the tracking Id from a last message in a message group has
     * been acknowledged. If the group received new messages while pending
     * close, it is re-assigned to the next receiver and dispatch is started;
     * otherwise the group is closed.
     */
    @Override
    public void onMsgAcknowledged(long tracking)
    {
        long newConsumer = -1L;

        // The new consumer is chosen and recorded under the table lock, but dispatch is started
        // only after the lock is released, because the queue calls back into this table.
        synchronized (this) 
        { 
            // A group that is no longer in the table, for example one expired while pending
            // close, has no entry and the acknowledgement is ignored.
            String group = m_trackingToGroupTable.remove(tracking);
			
            MessageGroupEntry entry = get(group);
            if (entry == null)
                return;

            long currentConsumer = entry.m_uid;
            if (DEBUG)
                debug("Received last msg ack for group " + entry.m_group +
                " from current consumer " + currentConsumer);

            // A receiver is taken only when messages arrived during pending close; otherwise
            // newConsumer stays -1 and the group is closed below.
            if (entry.hasNewMessageAfterPendingClose())
                newConsumer = m_receivers.nextReceiver(group);

            if (newConsumer != -1) {
                // The old owner is cleared and dropped from its receiver's group table before the
                // new owner is set, so the group is never listed under both.
                clearGroupConsumer(group, false);
                entry.setConsumer(newConsumer);
                logGroupAssign(newConsumer, group);
            } else {
                closeGroup(group, true); 
            }
        }
        // outside the locks, to avoid deadlock
        if (newConsumer != -1)
        {
            m_queue.updateMessageGroupConsumerSelector(newConsumer);
            m_queue.startMessageGroupDispatch(false);
        }
    }

    public String getQueueName() {
        return m_queue.m_qName;
    }

    /**
     * Expire idle groups if group idle timeout was set for this message group table.
     */
    public void expireGroups() 
    {
        if (m_groupIdleTimeout <= 0)
            return;
        boolean initiateDispatch = false;
        int countMarkLastActive = 0;
        int countExpired = 0;
        synchronized (this) {
            long now = System.currentTimeMillis();
            List<String> groupsToExpire = new ArrayList<String>();
            
            QueueMsgGroupUnassignEvt evt = 
                new QueueMsgGroupUnassignEvt(m_queue.m_qName);
            for (Map.Entry<String, MessageGroupEntry> entry : m_groupToConsumerTable.entrySet())
            {
                long lastActive = entry.getValue().getLastActiveTime();
                // A zero timestamp means the group was never stamped, for example after a redo. It
                // gets one full timeout from now, not an immediate expiry.
                if (lastActive == 0) {
                    entry.getValue().setLastActiveTime(System.currentTimeMillis());
                    ++countMarkLastActive;
                } else if (now >= (lastActive + m_groupIdleTimeout)) {
                    groupsToExpire.add(entry.getKey());
                }
            }
            // Groups are closed after the scan so the map being iterated is not changed during the
            // iteration.
            for (String group : groupsToExpire) {
                // Unassigns are collected into one event instead of being logged one by one.
                initiateDispatch |= closeGroup(group, false);
                evt.addGroupName(group);
                ++countExpired;
            }
            if (countExpired > 0)
                AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
        }
        // closing the groups asked for a dispatch to be started
        if (initiateDispatch)
            m_queue.startMessageGroupDispatch(true);
        if (DEBUG) 
            debug(getQueueName() + " - expired " + countExpired + 
                  " groups; set " + countMarkLastActive + " last-active timestamps");
    }

    public synchronized void writeSyncGroupAssignments() throws ECannotFlushEvents
    {
        m_receivers.writeSyncGroupAssignments(m_queue.m_qName);
    }

    final class MessageGroupEntry
    {
        static final int GROUP_WITH_NO_ACTIVE_CONSUMER = 0;
        static final int GROUP_WITH_ACTIVE_CONSUMER = 1;
        static final int GROUP_IN_PENDING_CLOSE = 2;
        static final int GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES = 3;

        String m_group;
        /**
         * -1 means the group currently has no consumer.
         */
        long m_uid; 			
        int m_state;     
        MessageGroupEntry m_prev; // it's null if this entry is the first entry.
        MessageGroupEntry m_next; // it's null if this entry is the last entry.
        private long m_lastActiveTime = 0;

        MessageGroupEntry(String group, long uid)
        {
            m_group = group;
            m_uid = uid;
            m_state = GROUP_WITH_ACTIVE_CONSUMER;
        }

        synchronized long getLastActiveTime() 
        {
            return m_lastActiveTime;
        }

        synchronized void setLastActiveTime(long lastActiveTime) 
        {
            m_lastActiveTime = lastActiveTime;
        }
        
	    synchronized long clearConsumer()
        {
            long old = m_uid;
            m_uid = -1L;
            m_state = MessageGroupEntry.GROUP_WITH_NO_ACTIVE_CONSUMER;
            return old;
        }

        synchronized long setConsumer(long newConsumer)
        {
            long old = m_uid;
            m_uid = newConsumer;
            m_state = MessageGroupEntry.GROUP_WITH_ACTIVE_CONSUMER;
            return old;
        }

        /**
         * Only an entry with an active consumer can enter pending close; anything else is an
         * illegal transition.
         */
        synchronized void setPendingClose()
        {
            if (m_state != MessageGroupEntry.GROUP_WITH_ACTIVE_CONSUMER)
                throw new IllegalStateException("Group " + m_group + 
                                " has no active consumer, state = " + m_state);
            m_state = MessageGroupEntry.GROUP_IN_PENDING_CLOSE;
            if (DEBUG) 
                debug("Group " + m_group + " changed state to GROUP_IN_PENDING_CLOSE");
        }
 
        synchronized boolean isPendingClose()
        {
            // Both pending-close states count, so a second message after pending close keeps the
            // group out of matching.
            return (m_state >= MessageGroupEntry.GROUP_IN_PENDING_CLOSE);
        }

        synchronized void setNewMessageAfterPendingClose()
        {
            // Repeated messages during pending close are accepted; only the first changes the
            // state.
            if (m_state == GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES)
                return;
            if (m_state != MessageGroupEntry.GROUP_IN_PENDING_CLOSE)
                throw new IllegalStateException("Group " + m_group + 
                                " not in pending close, state = " + m_state);
            m_state = MessageGroupEntry.GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES;
            if (DEBUG)
                debug("Group " + m_group + " changed state to GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES");
        }

        synchronized boolean hasNewMessageAfterPendingClose()
        {
            return (m_state == MessageGroupEntry.GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES);
        }
    }
};
