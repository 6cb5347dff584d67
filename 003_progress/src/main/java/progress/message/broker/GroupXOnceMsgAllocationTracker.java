/*
 * Keeps one group's in-doubt exactly-once message allocations in a map keyed by message tracking
 * number, each entry naming the recipient id, the recipient's tracking number and whether the
 * allocation is replication-only. Allocations are added and removed one tracking number at a time,
 * read back as copies or split into all and persistent lists, and, when any exist, written to the
 * log as a single sync event.
 */
package progress.message.broker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class is used by recovery to track which messages were XONCE-delivered to which
 * GroupSubscriptionCC for a given GroupCC.
 *
 */
public class GroupXOnceMsgAllocationTracker {
  private final long m_groupId;
  /**
   * Keys are the boxed Long msgTracking of each GroupMsgAllocation; lookups box the primitive with
   * new Long, which still matches because Long compares by value.
   */
  private final HashMap m_inDoubtAllocations = new HashMap();
  
  GroupXOnceMsgAllocationTracker(long groupId) {
   m_groupId = groupId; 
  }
  
  public long getGroupId() {
    return m_groupId;
  }
  public synchronized Collection getAllocations() {
    // An empty tracker returns the shared immutable empty set; otherwise the caller gets a fresh
    // list, so later adds and removes do not change what it iterates.
    if (m_inDoubtAllocations.isEmpty()) return Collections.EMPTY_SET;
    ArrayList ret = new ArrayList(m_inDoubtAllocations.size());
    ret.addAll(m_inDoubtAllocations.values());
    return ret;
  }
  
  /**
   * Every allocation goes to allAllocations but only those not marked replOnly go to
   * persistentAllocations, so three allocations with one replOnly add 3 and 2 entries.
   */
  synchronized void getAllocations(LinkedList allAllocations, LinkedList persistentAllocations) {
    if (m_inDoubtAllocations.isEmpty()) return;
    Iterator allocations = m_inDoubtAllocations.values().iterator();
    while (allocations.hasNext()) {
      GroupMsgAllocation gma = (GroupMsgAllocation) allocations.next();
      allAllocations.add(gma);
      if (!gma.replOnly) persistentAllocations.add(gma);
    }
    return;
  }
  
  
  /**
   * A later allocation with the same msgTracking replaces the earlier entry.
   */
  public synchronized void addXOnceAllocation(GroupMsgAllocation gma) {
    m_inDoubtAllocations.put(
                             gma.msgTracking,
                             gma
    );
  }

  public synchronized void addXOnceAllocation(boolean replOnly, long recipientId, long msgTracking, long recipientTracking) {
    GroupMsgAllocation gma = new GroupMsgAllocation(replOnly, recipientId, msgTracking, recipientTracking);
    addXOnceAllocation(gma);
  }

  public synchronized boolean removeXOnceAllocation(long msgTracking) {
    return m_inDoubtAllocations.remove(new Long(msgTracking))!=null;
  }

  public boolean isAllocated(long msgTracking) {
    return m_inDoubtAllocations.containsKey(new Long(msgTracking));
  }
  

  /**
   * This will be called when group-level XONCE message allocation state is being periodically
   * flushed to the log.
   * @throws ECannotFlushEvents 
   */
  public void writeSyncRecords( ) throws ECannotFlushEvents
  {
    SyncGroupMsgAllocationEvt evt=null;
    synchronized(this) {
     // The event is built while holding the lock and handed to the log manager after releasing it;
     // with nothing in doubt no event is logged.
     if (m_inDoubtAllocations.isEmpty()) return;
     evt = new SyncGroupMsgAllocationEvt(this);
    }
    AgentRegistrar.getAgentRegistrar().getLogManager().tryAddEvent(evt,false);
  }
  
  

  
  /**
   * Immutable record whose tracking numbers are stored boxed so that msgTracking can serve
   * directly as the map key.
   */
  public static class GroupMsgAllocation {
    public final boolean replOnly;
    public final Long msgTracking;
    public final Long recipientTracking;
    public final long recipientId;
    GroupMsgAllocation(boolean replyOnly, long recipientId, long msgTracking, long recipientTracking) {
      this.replOnly=replyOnly;
      this.msgTracking = new Long(msgTracking);
      this.recipientTracking = new Long (recipientTracking);
      this.recipientId = recipientId;
    }
  }

  public String toString() {
    return "GroupXOnceMsgAllocationTracker: groupCC= "+m_groupId + "; m_inDoubtAllocations.size= "+ m_inDoubtAllocations.size();
 }

}
