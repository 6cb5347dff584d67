/*
 * Tracks, for each client id, the highest message id up to which stored messages are being
 * deleted, for persistent subscription deletes and durable trims. It keeps two maps, split by the
 * replicate-only flag. A delete begins by recording the id and its max, then hands the work to the
 * message saver. Its end logs a DeleteEndEvt and drops the entry once the ended max covers the
 * registered one. During log replay the redo methods rebuild these maps, and end events that
 * arrive during a sync, or before their begin, are parked in a recovering list and applied later.
 * syncBegin sets the maps aside, writeSyncRecords snapshots them into log events, and
 * recoverDeleteSubscriptions merges everything and resubmits each open deletion to the message
 * saver.
 */
package progress.message.broker;

import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import progress.message.broker.durable.DurableTrimOp;
import progress.message.db.EDatabaseException;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

public class DeleteSubscriptionManager extends DebugObject {
  
  /**
   * Maps a Long client id to the Long highest message id to delete for persistent,
   * non-replicate-only deletions. It stays null until registerIdForDeletion first creates it, and
   * syncBegin sets it back to null.
   */
  private HashMap m_deletions; // clientId, maxMessageId
  /**
   * Same shape as m_deletions, for deletions submitted with replicateOnly true; every lookup picks
   * between the two maps by that flag.
   */
  private HashMap m_replicateOnlyDeletions; // clientId, maxMessageId
  private AgentRegistrar m_reg;

  // Deletions set aside at sync begin; merged back on recovery
  private HashMap m_prevDeletions;
  /**
   * Paired with m_prevDeletions: recoverDeleteSubscriptions merges both back, while syncEnd simply
   * drops them.
   */
  private HashMap m_prevReplicateOnlyDeletions;

  /**
   * True between syncBegin and syncEnd or recoverDeleteSubscriptions; while true, redoEndEvt parks
   * every end event instead of applying it.
   */
  private boolean m_inSync = false;
  /**
   * Set only by syncBegin and cleared by recoverDeleteSubscriptions. When true, an end event
   * replayed outside a sync is applied and never parked, even if no registration was found.
   */
  private boolean m_syncAware = false; // if false, assume the old behavior
                                       // (not aware of sync)
  
  private LinkedList  m_recoveringDeletes; 
  /**
   * Indexes the parked DeleteInfo entries by client id, so that repeated end events for one client
   * and flag raise a single entry's max. The map holds one entry per id, but the list can hold two
   * for an id seen with both flags, which is why the map can be smaller.
   */
  private HashMap m_recoveringDeletesMap; // recovering deletes by client id

  /**
   * The debug name is passed only when global debugging is on. The registrar fetched here later
   * supplies the message saver, log manager, database and clients.
   */
  public DeleteSubscriptionManager() {
    super((DebugState.GLOBAL_DEBUG_ON) ? "DeleteSubscriptionManager" : null);
    m_reg = AgentRegistrar.getAgentRegistrar();
  }
  
  /**
   * Takes the deletion id from the client context, so cc must not be null on this overload.
   */
  public void beginDeleteSubscription(IClientContext cc, long maxMessageId,
       boolean persistent, boolean replicateOnly) {
    long id = cc.getId();
    beginDeleteSubscription(cc, id, maxMessageId,
           persistent, replicateOnly);
  }
  
  /**
   * Registration happens before the message saver is asked to delete, so a later
   * endDeleteSubscription for the same id finds an entry to clear.
   */
  public void beginDeleteSubscription(IClientContext cc,
                                      long id,
                                      long maxMessageId, 
                                      boolean persistent, 
                                      boolean replicateOnly) {
    // keeping all noops in beginDeleteSubscriptionInternal because
    // of recovery path
    beginDeleteSubscriptionInternal(cc, id, maxMessageId,  persistent, replicateOnly);
    
    if (checkDebugFlags(64)){
      debug ("beginDeleteSubscription: submitting db delete for id= " 
          + id  + " maxMessageId= " + maxMessageId
          + " persistent= " + persistent + " replicateOnly= " + replicateOnly 
          + " " + cc);
    }
    
    
    // The submit happens even for non-persistent deletes, which the internal step returned from
    // without registering anything.
    m_reg.getMsgSaver().deleteAllMsgs(id, maxMessageId, persistent, replicateOnly);
  }

  /**
   * Shared by the live path and the redo methods; the redo methods pass a null context and
   * persistent true, so replayed deletes are always registered.
   */
  private void beginDeleteSubscriptionInternal(IClientContext cc,
      long id,
      long maxMessageId,
      boolean persistent, 
      boolean replicateOnly) {
    if (cc != null) {
      // Tells a live client the id up to which its messages are going away; skipped during replay,
      // where no context is supplied.
      cc.deletingAllMsgs(maxMessageId);
    }
    
    if (DEBUG) {
      debug("beginDeleteSubscriptionInternal starting: " + id +
      " MaxId: " + maxMessageId +
      " pers= " + persistent + " replOnly= " + replicateOnly +
      " " + cc);
    }

    // note - for non persistent, nothing is registered
    if (!persistent) {
      return;
    }

    // Only persistent deletes reach this point; these are the entries that writeSyncRecords logs
    // and recovery resubmits.
    registerIdForDeletion(cc, id, maxMessageId, replicateOnly);
  }

  /**
   * Keeps only the largest max per id. For example, with 100 registered, a new max of 80 leaves
   * 100, a new max of 150 replaces it, and an equal max changes nothing.
   */
  public void registerIdForDeletion(IClientContext cc,
                                    long id,
                                    long maxMessageId,
                                    boolean replicateOnly) {

    synchronized (this) {
      HashMap deletions;
      if (replicateOnly) {
        m_replicateOnlyDeletions = 
          initDeletionMap(m_replicateOnlyDeletions);
        deletions = m_replicateOnlyDeletions;
      }
      else {
        m_deletions = initDeletionMap(m_deletions);
        deletions = m_deletions;
      }

      Long ID = new Long(id);
      Long currentMax = (Long)deletions.get(ID);
      // The second test only runs when an entry exists, so a first registration for an id is
      // always stored.
      if ((currentMax == null) || 
          ((currentMax != null) && (maxMessageId > currentMax.longValue()))) {
        deletions.put(ID, new Long(maxMessageId));
                if (checkDebugFlags(64)){
          debug ("registerIdForDeletion: added/replaced " + ID +
                 ", " + maxMessageId
                 + " oldMax= " + currentMax + " replOnly= " + replicateOnly 
                 + getDebugString() + " " + cc);
        } 

      }
    }
  }

  /**
   * Returns the given map, or a new empty one if it is null; callers must store the result back
   * into their field.
   */
  private HashMap initDeletionMap(HashMap m_deletionsParam) {
    HashMap m_deletions = m_deletionsParam;
    if (m_deletions == null) {
      m_deletions = new HashMap();
    }
    return m_deletions;
  }

  
  /**
   * The end is logged before the in-memory entry is cleared, so replaying the log can clear it
   * again through redoEndEvt.
   */
  public void endDeleteSubscription(
              long id, long maxMessageId, boolean replicateOnly) {
    if (DEBUG) {
      debug("endDeleteSubscription logging DeleteEndEvt: " + id + 
            " MaxId: " + maxMessageId);
    }

    LogEvent evt = new DeleteEndEvt(id, maxMessageId);
    evt.setReplicateOnly(replicateOnly);
    m_reg.getLogManager().addEvent(evt, false);

    endDeleteSubscriptionInternal(id, maxMessageId, replicateOnly);
  }

  /**
   * Returns true whenever an entry exists for the id, even if it is kept. For example, with 150
   * registered, an end at 100 returns true and leaves 150; an end at 150 or more removes it.
   */
  public boolean endDeleteSubscriptionInternal(long id, long maxMessageId,
           boolean replicateOnly) {
    boolean found = false;
    boolean debugDelete = checkDebugFlags(64);
    synchronized(this) {
      HashMap deletions;
      if (replicateOnly) {
        deletions = m_replicateOnlyDeletions;
      }
      else {
        deletions = m_deletions;
      }
      
      // No map yet for this flag means nothing was registered, so it reports not found.
      if (deletions == null) {
        return found;
      }
      
      Long ID = new Long(id);
      Long currentID = (Long)deletions.get(ID);
      if (currentID == null) {
        if (DEBUG) {
          debug("endDeleteSubscriptionInternal: clientId not found= " + id +
                " maxMessageId= " + maxMessageId + " replOnly= " + replicateOnly 
                + getDebugString());
        }
        
        return found;
      }
      
      found = true;
      // The registered max is covered by this delete, so the
      // registration is complete and can be removed.
      if (currentID.longValue() <= maxMessageId) {
        deletions.remove(ID);
        if (debugDelete){
          debug("endDeleteSubscriptionInternal: removedId= " + id +
                " maxMessageId= " + maxMessageId + " registeredMaxId= " + 
                currentID.longValue() + " replOnly= " + replicateOnly 
                + getDebugString());
        }
      }
      else {
        // A registration with a higher max was made after this delete
        // started; keep it.
        if (DEBUG) {
          debug("endDeleteSubscriptionInternal: registered maxMessageId is " +
                "greater than max deleted; cid= " + id + 
                "  MaxMessageId In Db Op= " + maxMessageId +
                " registered maxMessageId= " + currentID + " replOnly= " + replicateOnly 
                + getDebugString());
        }
      }
    }
    
    return found;
  }
  
  /**
   * Order matters here. Set-aside maps are merged back first, then parked ends clear what they
   * cover, and only the remaining entries are resubmitted to the message saver.
   */
  public synchronized void recoverDeleteSubscriptions() {
    boolean debugDeletesEnabled = checkDebugFlags(32);
    
    if (debugDeletesEnabled) {
      String data = getDebugString(true);
      if (data != null) {
        debug("recoverDeleteSubscriptions starting: " + data);
      }
    }
    
    boolean hasPrev = false;
    if (m_prevDeletions != null) {
      hasPrev = true;
      // The merge keeps the higher max per id from both maps; the previous map object becomes the
      // field.
      m_deletions = mergeData(m_deletions, m_prevDeletions);
      m_prevDeletions = null;
    }

    if (m_prevReplicateOnlyDeletions != null) {
      hasPrev = true;
      m_replicateOnlyDeletions =  mergeData(m_replicateOnlyDeletions, 
                                            m_prevReplicateOnlyDeletions);
      m_prevReplicateOnlyDeletions = null;
    }
    
    if (debugDeletesEnabled && hasPrev) {
      debug("recoverDeleteSubscriptions; after merging with prev: " + getDebugString());
    }

    // The record set may span multiple syncs, so the delete ends
    // recorded before their delete begins can only be applied at the
    // end of all the recovery.
    applyRecoveringDeletes(); 

    // Recovery ends any sync in progress and drops sync awareness, so later redoEndEvt calls park
    // only the ends whose registration is missing.
    m_inSync = false;
    m_syncAware = false; // assume old behavior if this method called

    // Each entry left here began without an end that covered its max, so its delete is submitted
    // again.
    if (m_deletions != null) {
      Set ids = m_deletions.keySet();
      Iterator iter = ids.iterator();
      while (iter.hasNext()) {
        Long ID = (Long)iter.next();
        Long maxMessageId = (Long)m_deletions.get(ID);
        
        debugSubmittingMsgSaverDeleteAll(ID, maxMessageId);
        // Resubmitted as persistent and not replicate-only, matching the map it came from.
        m_reg.getMsgSaver().deleteAllMsgs(ID.longValue(), 
              maxMessageId.longValue(), true, false);
      }
    }
  
    if (m_replicateOnlyDeletions != null) {
      Set ids = m_replicateOnlyDeletions.keySet();
      Iterator iter = ids.iterator();
      while (iter.hasNext()) {
        Long ID = (Long)iter.next();
        Long maxMessageId = (Long)m_replicateOnlyDeletions.get(ID);
        
        debugSubmittingMsgSaverDeleteAll(ID, maxMessageId);
        // Resubmitted as persistent and replicate-only.
        m_reg.getMsgSaver().deleteAllMsgs(ID.longValue(), 
              maxMessageId.longValue(), true, true);
      }
    }
    
    if (debugDeletesEnabled) {
      String data = getDebugString(true);
      if (data != null) {
      debug("recoverDeleteSubscriptions completed: " + data);
      }
    }
  }

  /**
   * Merges the second argument into the first, keeping the higher max per id, and returns the
   * first. If the second argument is null, the first is returned unchanged. Example: {7:100} with
   * {7:120, 9:5} gives {7:120, 9:5}.
   */
  private HashMap mergeData(HashMap m_replicateOnlyDeletions,
         HashMap m_prevReplicateOnlyDeletions) {
    if (m_replicateOnlyDeletions != null) {
        // keep the higher max per id
      mergeDeletions(m_prevReplicateOnlyDeletions, m_replicateOnlyDeletions);
    }
    return m_prevReplicateOnlyDeletions;
}

  private void debugSubmittingMsgSaverDeleteAll(Long ID, Long maxMessageId) {
    if (DEBUG) {
      debug("recoverDeleteSubscriptions: Submitting msgSaver deleteAll for cid : " + 
            ID + " MaxId: " + maxMessageId);
    }
  }


  /**
   * The persistent map is checked first, so if both maps hold the id, its value wins. A result of
   * -1 means no delete is pending for this client.
   */
  public long getMaxDeleteMsgId(long clientId) {
    synchronized (this) {
      if (m_deletions != null) {
        Long maxId = (Long)m_deletions.get(new Long(clientId));
        if (maxId != null) {
          return maxId.longValue();
        }
      }
    
      if (m_replicateOnlyDeletions != null) {
        Long maxId = (Long)m_replicateOnlyDeletions.get(new Long(clientId));
        if (maxId != null) {
          return maxId.longValue();
        }
      }

      return -1;
    }
  }

  /**
   * Replay only registers the deletion; the message saver is asked to delete later, in
   * recoverDeleteSubscriptions.
   */
  public void redoUnsubscribeEvt(long id, long maxMessageId, 
                boolean replicateOnly)
  {
    // re-register the deletion recorded by the unsubscribe
    beginDeleteSubscriptionInternal(null, id, maxMessageId, true, replicateOnly);
  }

  /**
   * Registers the same way as redoUnsubscribeEvt, with no context and persistent true.
   */
  public void redoUnsubscribeAllEvt(long id, long maxMessageId, 
                                    boolean replicateOnly)
  {
    //note that here we need to add the ones that "are" to be deleted, in the
    //current session for this client.
    beginDeleteSubscriptionInternal(null, id, maxMessageId, true, replicateOnly);
  }

  /**
   * Replays a snapshot written by writeSyncRecords into the map chosen by the flag. During a sync
   * the field is null, so the passed map object itself becomes the field and is changed in place
   * afterwards.
   */
  public void redoSyncSubscriptionDelete(HashMap newDeletions, 
                                         boolean replicateOnly)
  {
    boolean debugDeleteSub = checkDebugFlags(64);

    if(debugDeleteSub) {
      debug("redoSyncSubscriptionDelete starting: replOnly= " + replicateOnly
            + getDebugString());
    }
    
    if (replicateOnly) {
      m_replicateOnlyDeletions = 
           retrieveOrMergeData(m_replicateOnlyDeletions, newDeletions);
    }
    else {
      m_deletions = retrieveOrMergeData(m_deletions, newDeletions);
    }

    if (debugDeleteSub) {
      debug("redoSyncSubscriptionDelete completed: " + getDebugString());
    }
  }

  /**
   * Returns the new map when there is none yet; otherwise it merges into the existing map and
   * returns that.
   */
  private HashMap retrieveOrMergeData(HashMap m_deletionsParam, 
                                      HashMap newDeletions) {
    HashMap m_deletions = m_deletionsParam;
    if (m_deletions == null) {
        m_deletions = newDeletions;
      }
      else {
        mergeDeletions(m_deletions, newDeletions);
      }
    return m_deletions;
  }


  /**
   * Changes currentDeletions in place and leaves newDeletions untouched. An id is written when it
   * is absent or its current max is smaller, so ties keep the current value.
   */
  private void mergeDeletions(HashMap currentDeletions, 
                              HashMap newDeletions) {
    Iterator iter = newDeletions.keySet().iterator();
    while (iter.hasNext()) {
      Long ID = (Long)iter.next();
      Long newMaxID = (Long)newDeletions.get(ID);
      Long currentMaxID = (Long)currentDeletions.get(ID);
      if ((currentMaxID == null) || 
          ((currentMaxID != null) && (currentMaxID.compareTo(newMaxID) < 0))) {
        currentDeletions.put(ID, newMaxID);
      }
    }
  }

  /**
   * In a sync, the end is always parked. Outside a sync it is applied at once, and it is parked
   * only when the manager is not sync-aware and no registration existed yet, meaning the end was
   * replayed before its begin.
   */
  public void redoEndEvt(long clientId, long maxMessageId, boolean replicateOnly) {
    boolean needSave = false;
    
    if (m_inSync) {
      // while syncing, save the end to apply at syncEnd
      needSave = true;
    }
    else {
      boolean foundDeletion = endDeleteSubscriptionInternal(clientId, maxMessageId, replicateOnly);
      if (m_syncAware) {
        needSave = false;
      }
      else {
        needSave = !foundDeletion;
      }
    }

    if (needSave) {
      // don't have m_deletions for the client: save it
      if (m_recoveringDeletes == null) {
        m_recoveringDeletes = new LinkedList();
      }

      if (m_recoveringDeletesMap == null) {
        m_recoveringDeletesMap = new HashMap();
      }

      Long cidL = new Long(clientId);

      // An existing parked entry is reused only when its flag matches. For example, parked (5,
      // false, 100) then end (5, false, 120) raises the max to 120. An end (5, true, 50) instead
      // adds a new entry, which the map then points to.
      DeleteInfo di = (DeleteInfo)m_recoveringDeletesMap.get(cidL);
      if ((di != null) && 
          (((di.m_replicateOnly && replicateOnly) ||
            (!di.m_replicateOnly && !replicateOnly)))) {
        if (di.m_maxMessageId < maxMessageId) {
          di.m_maxMessageId = maxMessageId;
          
          if (checkDebugFlags(64)){
            debug("redoEndEvt completed; replaced in RecoveringDeletes: id= " + clientId 
                  + " maxMessageId= " + maxMessageId  
                  + " replOnly= " + replicateOnly 
                  + getDebugString());
          }
        }
      }
      else {
        di = new DeleteInfo();
        di.m_clientId = clientId;
        di.m_maxMessageId = maxMessageId;
        di.m_replicateOnly = replicateOnly;
        
        m_recoveringDeletes.add(di);
        m_recoveringDeletesMap.put(cidL, di);

        if (checkDebugFlags(64)){
          debug("redoEndEvt completed; addedTo RecoveringDeletes: id= " + clientId 
                  + " maxMessageId= " + maxMessageId  
                  + " replOnly= " + replicateOnly 
                + getDebugString());
        }
      }
    }
  }

  /**
   * Each map is cloned under the lock and logged outside it, so logging does not hold the instance
   * lock. A null or empty map writes no record.
   */
  public void writeSyncRecords() throws ECannotFlushEvents {
    HashMap deletions = null;

    synchronized(this) {
      if (m_deletions != null) {
        deletions = (HashMap)m_deletions.clone();
      }
    }
    if ((deletions != null) && !deletions.isEmpty()) {
      LogEvent evt = new SyncSubscriptionDeleteEvt(deletions);
      m_reg.getLogManager().tryAddEvent(evt, false);
      if (checkDebugFlags(32)) {
        debug("writeSyncRecords: numDeletions= " + deletions.size());
      }
    }

    deletions = null;
    synchronized(this) {
      if (m_replicateOnlyDeletions != null) {
        deletions = (HashMap)m_replicateOnlyDeletions.clone();
      }
    }
    if ((deletions != null) && !deletions.isEmpty()) {
      LogEvent evt = new SyncSubscriptionDeleteEvt(deletions);
      // Marks the second record, so that redoSyncSubscriptionDelete restores it into the
      // replicate-only map.
      evt.setReplicateOnly(true);
      m_reg.getLogManager().tryAddEvent(evt, false);
      if (checkDebugFlags(32)) {
        debug("writeSyncRecords: numReplOnlyDeletions= " + deletions.size());
      }
    }
  }

  /**
   * One parked end event: the client id, the max it covered, and which map it applies to.
   */
  final class DeleteInfo {
    long m_clientId;
    long m_maxMessageId;
    boolean m_replicateOnly;
  }
 
  /**
   * Only the client id and trim timestamp are logged, not the computed max; replay recomputes the
   * max from the timestamp in redoTrimEvt.
   */
  public long beginTrimDurableSubscription(DurableTrimOp op, IClientContext cc)
    throws EDatabaseException, InterruptedIOException, InterruptedException {

    long maxMessageId = -1;
    /*
         Steps
           1. Log the DurableTrimEvt event
           2. call the database directly to determine max msg ID to delete
           3. call beginTrimSubscriptionInternal to start the trim
     */
    if (DEBUG) {
      debug("DSM.beginTrimDurableSubscription determineMaxMessageIDFromTrimDateTime = "
          + op.getTrimTimestamp());
    }

    LogEvent evt = new DurableTrimEvt(op.getClientID(), op.getTrimTimestamp());
    evt.setReplicateOnly(false);      
    m_reg.getLogManager().addEvent(evt, false);
    if (DEBUG) {
      debug("DSM.beginTrimDurableSubscription event logged: " + op.getClientID() +
          " trimDateTimex: " + op.getTrimTimestamp());
    }

    // Determine the Max Message Id
    maxMessageId = m_reg.getBrokerDatabase().determineMaxMessageIdForTrimOp(op.getClientID(), op.getTrimTimestamp());
    
    // A negative max sends a notification with 0 and returns -1 without registering or trimming.
    if(maxMessageId < 0) {
    	op.sendDBMsgDeleteNotification(0);
    	return -1;
    }

    return beginTrimSubscriptionInternal(cc, op, maxMessageId);
  }

  /**
   * Works like a subscription delete: it notifies the client and always registers a persistent,
   * non-replicate-only entry before starting the trim. It returns the max it used.
   */
  private long beginTrimSubscriptionInternal(IClientContext cc, DurableTrimOp op, long maxMessageId)
       throws EDatabaseException, InterruptedIOException, InterruptedException {
    
    if (cc != null) {
      cc.deletingAllMsgs(maxMessageId);
    }
    
    if (DEBUG) {
      Long ccId = null;
      if (cc != null) {
        ccId = cc.getId();
      }
      debug("DSM.beginTrimDurableSubscription Registering id for DurableTrimEvt logging " + 
               ccId + " MaxId: " + maxMessageId);
    }
    // Register the client so the trim is tracked like a delete, using the max message id
    registerIdForDeletion(cc, op.getClientID(), maxMessageId, false);
    
    if (DEBUG) {
      debug("DSM.beginTrimDurableSubscription trimming msgs for client "
          + (cc != null ? cc.getUid() + ":" + cc.getAppid() : null)
          + " trimDateTime: " + op.getTrimTimestamp());
    }
    
    // Start the Trim op, after metadata log events and registration in the DeleteSubscription Manager have completed
    m_reg.getMsgSaver().trimMessages(op, maxMessageId);

    return maxMessageId;
  }

  /**
   * Rebuilds a replayed trim by looking up the max message id again inside a pub-sub database
   * transaction. The transaction is released in the finally block, even on the shutdown return. If
   * the lookup fails, the trim is skipped with a warning.
   */
  public void redoTrimEvt(long clientId, long trimDateTime, boolean replicateOnly)
  {
    try {
  	  long maxMessageId = -1;
  	  IClientContext cc = m_reg.getClient(clientId);
  	  DurableTrimOp op   = new DurableTrimOp(null, clientId, trimDateTime, AgentRegistrar.getAgentRegistrar().getId());
  	  
      try {
      	// Arrange a db transaction as we are reading the database on this thread
        m_reg.getBrokerDatabase().beginPubSubDBTran();
        if (Broker.exiting || Broker.isInShutdown()) return;

        maxMessageId = m_reg.getBrokerDatabase().determineMaxMessageIdForTrimOp(clientId, trimDateTime);
      } catch (EDatabaseException dbe) { // Log DB exceptions but do not throw
        SessionConfig.logMessage(dbe, SessionConfig.getLevelWarning());
        return; 
      } catch (Exception e) { // Log other exceptions but do not throw
        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        return;
      } finally {
        m_reg.getBrokerDatabase().releasePubSubDBTran();
      }

      // Runs outside the transaction. If the client lookup or the trim start throws one of the
      // exceptions caught below, this replayed trim is silently dropped.
      beginTrimSubscriptionInternal(cc, op, maxMessageId);
  		
  	} catch (EClientNotRegistered ignore) { // ignored
  	} catch (EDatabaseException dbEx)     { // ignored
  	} catch (InterruptedIOException irEx) { // ignored
  	} catch (InterruptedException irEx)   { // ignored
  	}
  }


  // Applies the delete ends saved during recovery to the registered
  // deletions, then clears them.
  private synchronized void applyRecoveringDeletes() {

    // The count is shown only when there are parked ends.
    if (checkDebugFlags(64)) {
      if((m_recoveringDeletes != null) 
          && !m_recoveringDeletes.isEmpty()) {
        debug("applyRecoveringDeletes: numRecovering= " + 
              m_recoveringDeletes.size());
      }
    }

    // With neither map present, the parked ends have nothing to clear, so they are discarded.
    // Without parked ends, the fields are simply reset.
    if (((m_deletions == null) 
          && (m_replicateOnlyDeletions == null))
       || (m_recoveringDeletes == null)) {

      m_recoveringDeletes = null;
      m_recoveringDeletesMap = null;
      return;
    }

    // at end of log, apply the stuff to be deleted to the actual list
    Iterator delIter = m_recoveringDeletes.iterator();
    while (delIter.hasNext()) {
      DeleteInfo di = (DeleteInfo)delIter.next();
      // Applied in arrival order; each removes the entry for its flag if its max covers the
      // registered one.
      endDeleteSubscriptionInternal(di.m_clientId, di.m_maxMessageId,
              di.m_replicateOnly);
    }
    m_recoveringDeletes = null;
    m_recoveringDeletesMap = null;
  }

  private String getDebugString() {
    return getDebugString(false);
  }

  /**
   * With nullIfZero true, it returns null when both maps and the parked list are empty, so the
   * callers skip their log line.
   */
  private String getDebugString(boolean nullIfZero) {
    int delsize = 0;
        int rdelsize = 0;
    int recDelSize = 0;
    if (m_replicateOnlyDeletions != null) {
            rdelsize = m_replicateOnlyDeletions.size();
        }
    if (m_deletions != null) {
      delsize = m_deletions.size();
    }
    if (m_recoveringDeletes != null) {
      recDelSize = m_recoveringDeletes.size();
    }
    
    if (nullIfZero && (delsize + rdelsize + recDelSize == 0)) {
      return null;
    }

    StringBuffer buf = new StringBuffer();
    buf.append(" delsize= ").append(delsize);
    buf.append(" rdelsize= ").append(rdelsize);
    buf.append(" recoveringDel= ").append(recDelSize);
    
    if (m_recoveringDeletesMap != null) {
      // For example, 3 parked entries with only 2 mapped ids (one id parked under both flags) adds
      // the map size to the output.
      if (recDelSize > m_recoveringDeletesMap.size()) {
        // don't show this if both numbers are the same
        buf.append(" recoveringDelMap= ").append(
                    m_recoveringDeletesMap.size());
      }
    }

    return buf.toString();
  }


  // handle sync: set the deletions aside while syncing;
  // apply recovered deletions at end
  public synchronized void syncBegin() {
    // Read once, so the start and end messages use the same setting.
    boolean debugDeletesEnabled = checkDebugFlags(32);
    
    // Set on every call, even when already in a sync.
    m_syncAware = true;

    // A repeated syncBegin during a sync keeps the maps set aside by the first call.
    if (!m_inSync) {
      if (debugDeletesEnabled) {
        String data = getDebugString(true);
        if (data != null) {
          debug("SyncBegin starting: " + data);
        }
      }
      
      // The live maps are moved aside and the fields cleared, so the sync records replayed next
      // rebuild them from nothing.
      m_prevDeletions = m_deletions;
      m_prevReplicateOnlyDeletions = m_replicateOnlyDeletions;

      m_deletions = null;
      m_replicateOnlyDeletions = null;

      m_inSync = true;
    }
  }

  /**
   * Does nothing unless syncBegin started a sync.
   */
  public synchronized void syncEnd() {
    boolean debugDeletesEnabled = checkDebugFlags(32);

    if (m_inSync) {
      if (debugDeletesEnabled) {
        String data = getDebugString(true);
        if (data != null) {
          debug("syncEnd starting: " + data);
        }
      }
      
      // Parked ends are applied to the maps rebuilt during the sync.
      applyRecoveringDeletes();

      // Unlike recoverDeleteSubscriptions, the set-aside maps are discarded here rather than
      // merged, so the rebuilt maps replace them.
      m_prevDeletions = null;
      m_prevReplicateOnlyDeletions = null;

      m_inSync = false;
      
      if (debugDeletesEnabled) {
        String data = getDebugString(true);
        if (data != null) {
          debug("syncEnd: completed: " + data);
        }
      }
    }
  }
}
