/*
 * Holds messages awaiting routing in a BaseQueue priority queue, wrapping each message in a pooled
 * SavableQElement and keeping a second linked list of the elements whose payloads are in memory.
 * When an enqueue pushes the in-memory byte total past the save threshold, enforceSaveThreshold
 * walks that list from the lowest priority's newest entry. It sends unsaved elements to the queue
 * message saver, drops payloads already in the database, and delinks each one. Dequeue paths
 * cancel pending saves and reload stub payloads through retrieve. They pass expired or
 * remote-subscription-orphan messages to the cleanup thread and copy the element's enqueue time
 * and reenqueue count onto the message before the element goes back to the pool. restore rebuilds
 * the queue from saved elements, and clear empties it and then waits, outside the lock, for the
 * log and saver to flush.
 */
package progress.message.broker;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.gs.GSOrphanedMessageChecker;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;

public final class RoutingQueue extends BaseQueue implements IExpirable,  
                                                              IRecycler, 
                                                              ISavable
{
  /**
   * Byte limit for m_currentInMemorySize. enqueue evicts only when the total is strictly greater
   * than it, and restore keeps a payload in memory only while the total queue size plus that
   * payload stays below it.
   */
  long m_saveThreshold;
  /**
   * Sum of getPayloadSize() over the elements linked into the in-memory lists: linkInMemory and
   * relinkInMemory add to it, delinkInMemory subtracts, and clear resets it to zero.
   */
  long m_currentInMemorySize;
  /**
   * numPriorities+1 sentinel tokens in one chain. Priority p's in-memory elements sit between
   * token p+1 (head, reached through m_next) and token p (tail, reached through m_prev), so the
   * chain runs from the highest priority down to token 0.
   */
  QToken[] m_inMemoryListTokens;
  /**
   * Pool of unsaved elements that recycle returns and reuse takes out, so enqueue can avoid
   * allocating.
   */
  Vector m_recycledQElements;
  long m_maxRecycledQElementCount;
  /**
   * Fetched from the registrar when the queue is built, so the registrar and its GS manager must
   * already exist at construction.
   */
  LogManager m_logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
  GSOrphanedMessageChecker m_gsChecker = AgentRegistrar.getAgentRegistrar().getGSManager().getGSOrphanedMessageChecker();

  /**
   * Equals 1536 * 1024, so getSaveThresholdInKiloBytes reports 1536 by default.
   */
  static final long s_DFLT_SAVE_THRESHOLD = 1572864L; // 1.5MB
  static final long s_DFLT_MAX_QUEUE_SIZE = 1048576L; // 1.0MB
  /**
   * The only type code that recycle and reuse act on; any other code is ignored.
   */
  static final int s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE = 1;

  public RoutingQueue(String qName,
                      int numPriorities,
                      int maxQueueSize,
                      ISavableQueueContext sqc, Hashtable env)
  {
    super(qName, numPriorities, maxQueueSize, sqc);
    m_saveThreshold = s_DFLT_SAVE_THRESHOLD;
    m_currentInMemorySize = 0L;
    // One more token than there are priorities, so every priority has a token on both sides.
    m_inMemoryListTokens = new QToken[m_numPriorities + 1];
    // instantiate the tokens used as the head placeholders of each List
    for(int i = 0; i <= m_numPriorities; i++) {
      m_inMemoryListTokens[i] = new QToken();
      if(i > 0){
       // link adjacent tokens, i.e. each list starts with a token
        m_inMemoryListTokens[i - 1].m_prev = m_inMemoryListTokens[i];
        m_inMemoryListTokens[i].m_next = m_inMemoryListTokens[i - 1];
      }
    }
    // Caps the pool: recycle stops adding once 50 elements are held.
    m_maxRecycledQElementCount = 50L;
    m_recycledQElements = new Vector();
  }

  /**
   * Wraps the message, appends it to its priority and to the tail of that priority's in-memory
   * segment, and evicts payloads if the in-memory total now exceeds the threshold.
   */
  public synchronized void enqueue(IMgram m)
  {
    if(m == null) { // it could be.
      return;
    }

    long tracking = m.getGuarenteedTrackingNum();
    int prio = m.getPriority();
    long len = m.getEnqueuedSize();
    long tte = m.getTTE();
    // retrieve a container for the message and update a few of its fields
    SavableQElement elem = (SavableQElement)reuse(s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
    if(elem != null) {
      elem.repopulate(m, tracking, prio, len, tte);
    } else {
      elem = new SavableQElement(m, tracking, prio, len, tte);
    }

    m.getBrokerHandle().setLocalQueueName(m_qName);
    if(m.getBrokerHandle().isFromDB()){
     // a message coming from DB is already saved
      elem.setSaved();
      elem.setInDB();
    }
   // reset any carried-over PTP enqueue time
    m.getBrokerHandle().setPtpEnqueueTime(0L);
    elem.setEnqueueTime(System.currentTimeMillis());
    super.enqueue(elem, prio, len);
    // Adds the payload size to m_currentInMemorySize, which the threshold test below reads.
    linkInMemory(elem, prio);
    notifyEnqueue(m);
    // under no circumstances could any message-specific info be referenced past this point
    if(m_currentInMemorySize > m_saveThreshold) {
      // The test is strict: a total exactly equal to the threshold leaves every payload in memory.
      enforceSaveThreshold();
    }

    notifyAll();
  }

  /**
   * Puts a message back at the front of its priority and of the in-memory segment, keeping its
   * saved state and original enqueue time. The threshold is checked only by a later enqueue.
   */
  public synchronized void reenqueue(IMgram m, boolean preserveRedelivery)
  {
    if(m == null) {
      return;
    }

    long tracking = m.getGuarenteedTrackingNum();
    int prio = m.getPriority();
    long len = m.getEnqueuedSize();
    long tte = m.getTTE();
    // retrieve a container for the message and update a few of its fields
    SavableQElement elem = (SavableQElement)reuse(s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
    if(elem != null) {
      elem.repopulate(m, tracking, prio, len, tte);
    } else {
      elem = new SavableQElement(m, tracking, prio, len, tte);
    }
    if(m.getBrokerHandle().isFromDB()) {
      elem.setSaved();
      elem.setInDB();
    } else if(m.getBrokerHandle().isDBSaveRequested()){
      elem.setSaved();
    }
    // A value above zero is the time that configPayloadRedeliveredFlag stored at dequeue. Reusing
    // it keeps the message's original age, and clearing it stops it carrying over to a later call.
    long tm = m.getBrokerHandle().getPtpEnqueueTime();
    if(tm > 0) { // keep the previously recorded enqueue time
      elem.setEnqueueTime(tm);
      m.getBrokerHandle().setPtpEnqueueTime(0L);
    } else {
      elem.setEnqueueTime(System.currentTimeMillis());
    }

    super.reenqueue(elem, prio, len, preserveRedelivery);
    relinkInMemory(elem, prio); // put reenqueued one at the front of inmemory list
    notifyReenqueue(m);
    // under no circumstances could any message-specific info be referenced past this point
    notifyAll();
  }

  /**
   * Loops until it finds a message that is neither expired nor a remote-subscription orphan, or
   * until the priority is empty. A single call can therefore discard several elements before
   * returning one.
   */
  @Override
  public synchronized Object dequeue(int prio)
  {
    boolean dequeuedOneOrMore = false;

    SavableQElement elem;
    while(true){
      elem = (SavableQElement)super.dequeue(prio);
      if(elem == null) {
        break;
      }
      // this handles the both possible cases of a cancel save request with this element
      // still on its way to saving or already in db but.
      cancelPendingSave(elem);
      IMgram payload = (IMgram)elem.getPayload();
 // in-memory messages only are linked into the inmemory lists
      if(payload != null) {
        delinkInMemory(elem);
      } else {
        // RETRIEVE MSG FROM DISK
        payload = retrieve(elem);
        // The payload is attached so that both the cleanup handoff and the caller get the full
        // message. retrieve throws EAssertFailure if the store has no copy.
        elem.setPayload(payload);
      }

      dequeuedOneOrMore = true;
      notifyDequeue(payload);
      int reason = 0; // initialize to normal reason, non-cleanup
      if(hasMsgExpired(elem)) {
        reason = 1; // expired
      } else if(isMsgRemoteSubscriptionOrphan(payload)){
        reason = -1; // remote subscription orphan
      }
      // reason is set for a cleanup if an expiration or GSA tag deletion occurred
      if(reason == 0) {
        break;
      } else {
        // The rejected element is recycled here, and the loop goes on to the next one.
        m_bqc.getAgentQueueProcessor().getCleanupThread().addMsgForCleanup(payload, reason);
        recycle(elem,  s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
      }
    } //end while

    IMgram payload = null;
    // elem is null only when super.dequeue ran dry, and null is then returned.
    if(elem != null) {
     // send up the reenqueue count, if any, to firm up whether it is redelivered
      byte reenqueues = elem.getReenqueueCount();
      payload = (IMgram)elem.getPayload();
      configPayloadRedeliveredFlag(elem, payload, reenqueues);
    }
    // Space is signalled whenever anything left the queue, including elements that were only sent
    // to cleanup.
    if(dequeuedOneOrMore) {
      notifySpaceAvailable();
    }

    notifyAll();  // this is always called but not necessarily required all the times
    return payload;
  }

  /**
   * Takes from the highest non-empty priority, so higher priorities always drain first.
   */
  @Override
  public synchronized Object dequeue()
  {
    if(m_totalEnqueuedCount == 0) {
      notifyAll();
      return null;
    }

    return dequeue(m_highestNonEmptyPriority);
  }

  // returns a valid message if one with given tracking exists in queue
  public synchronized Object dequeueByTrackingNum(long tracking)
  {
    // Unlike dequeue(int), this does no expiry or orphan check, so a matching message is returned
    // even if it has expired.
    SavableQElement elem = (SavableQElement)super.dequeue(tracking);
    if(elem == null) {
      notifyAll();
      return null;
    }
    cancelPendingSave(elem);

    IMgram payload = (IMgram)elem.getPayload();
    if(payload != null){
      delinkInMemory(elem);
    } else {
      // RETRIEVE MSG FROM DISK
      payload = retrieve(elem);
      elem.setPayload(payload);
    }

    notifyDequeue(payload);
  // send up the reenqueue count, if any, to firm up whether it is redelivered
    byte reenqueues = elem.getReenqueueCount();
    configPayloadRedeliveredFlag(elem, payload, reenqueues);
  // notify any possible blocked consumers
    notifySpaceAvailable();
    notifyAll();  // this is always called but not necessarily required all the times
    return payload;
  }

  /**
   * Marks a reenqueued message as redelivered and stores the element's enqueue time on the handle
   * for reenqueue to reuse. It then returns the element to the pool, so callers must not touch
   * elem afterwards.
   */
  private void configPayloadRedeliveredFlag(SavableQElement elem,
    IMgram payload, byte reenqueues)
  {
    if(reenqueues > 0){
      payload.setSuccessor(true);
      payload.setReenqueueCount(reenqueues);
    }

    payload.getBrokerHandle().setPtpEnqueueTime(elem.getEnqueueTime());
    recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
  }

  /**
   * receiverID is not used; the call takes the next message by priority.
   */
  @Override
  public synchronized Object dequeue(long receiverID)
  {
    if(m_totalEnqueuedCount == 0)
    {
      notifyAll();
      return null;
    }
    return dequeue();
  }

  /**
   * Removes every message, cancelling pending saves and either cancelling its tracker or deleting
   * its saved copy, then resets all counters.
   */
  @Override
  public void clear()
    throws InterruptedException
  {
    QueueMsgAckedEvt lastAckEvt = null;
    // lock queue to prevent interruption of removing from the active list
    synchronized(this) {
      if(m_totalEnqueuedCount == 0) {
        return;
      }

      // Starts past the token above the highest non-empty priority and follows getNext through
      // every lower priority, skipping tokens.
      QElement next = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();
      QElement sqe;
      AgentQueueMsgTracker tracker;
      while(next != null) {
        if(next instanceof QToken) {
          next = next.getNext();
          continue;
        }

        sqe = (SavableQElement)next;
        boolean lastOne = false;
        // True when this element is the only one still counted, so its ack event becomes the one
        // waited on after the loop.
        lastOne = (m_totalEnqueuedCount == 1);
        cancelPendingSave((SavableQElement)sqe);
        tracker = AgentQueueMsgTracker.getTracker(((SavableQElement)sqe).getTracking());
        if(tracker != null) {
          QueueMsgAckedEvt evt = tracker.canceled(lastOne, false);
          if(lastOne && evt != null) {
            lastAckEvt = evt;
          }
        } else if(((SavableQElement)sqe).isSaved()){
          boolean deleted = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().deleteMsg("SonicMQ.routingQueue",
                                                                                        ((SavableQElement)sqe).getTracking(),
                                                                                        true);
          QueueMsgAckedEvt evt = new QueueMsgAckedEvt(((SavableQElement)sqe).getTracking(), null, deleted);
          m_logMgr.addEvent(evt, lastOne);
          if(lastOne) {
            lastAckEvt = evt;
          }
        }

        next = sqe.getNext();  // prefetch to prevent null value after super.dequeue(sqe)
        super.dequeue((SavableQElement)sqe);
        // remove only if the msg is in-memory, not the case for just-restored messages
        if(((SavableQElement)sqe).getPayload() != null){
          delinkInMemory((SavableQElement)sqe);
        }
        recycle(sqe, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
      } //end while

      // Counters are set directly rather than trusting per-element updates, leaving the queue
      // fully empty.
      m_totalEnqueuedCount = 0; 
      setCurrentEnqueuedSize(0L);
      m_currentInMemorySize = 0L;
      for(int i = 0; i < m_numPriorities; i++) {
        m_elementsEnqueuedCount[i] = 0;
      }

      m_highestNonEmptyPriority = -1;
      notifySpaceAvailable();
      notifyClear();
      notifyAll();  // this is always called but not necessarily required
    }
  // synchronously flush all pending batched saves
    if(lastAckEvt != null) {
      m_logMgr.waitForFlush(lastAckEvt);
    }
    ((ISavableQueueContext)m_bqc).getQueueMsgSaver().flush();
  }

  /**
   * Releases reserved space, then wakes producers that may be waiting for room.
   */
  @Override
  public synchronized void unreserve(int size)
  {
    super.unreserve(size);
    notifySpaceAvailable();
  }

  /**
   * Forwards to the routing queue held by the registrar's queue processor instead of BaseQueue's
   * version.
   */
  @Override
  synchronized void notifySpaceAvailable()
  {
    AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().notifySpaceAvailable();
  }

  /**
   * TTE is an absolute time in milliseconds, and 0 means the message never expires. With tte 1000
   * and a clock of 1000, the message counts as expired because the test is >=.
   */
  @Override
  public boolean hasMsgExpired(QElement elem)
  {
    SavableQElement selem = (SavableQElement) elem; 
    long tte = selem.getTTE();
    if (tte == 0)
      return false;
    if (System.currentTimeMillis() >= tte)
      return true;
    return false;
  }

  /**
   * Delegates to the GS orphan checker fetched at construction.
   */
  boolean isMsgRemoteSubscriptionOrphan(IMgram m)
  {
    return m_gsChecker.isGSAOrphan(m);
  }


  @Override
  public synchronized void checkForExpiredMsgs()
  {
    checkForExpiredMsgs(false);
  }
  /**
   * Scans every element and sends expired ones to cleanup. When the flag is set, it also sends
   * remote-subscription orphans, which may require loading stubs from the store.
   */
  public synchronized void checkForExpiredMsgs(boolean checkRemoteSubscriptionDeletion)
  {
    if(m_totalEnqueuedCount == 0){
      notifyAll();
      return;
    }
    QElement next = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();
    while(next != null) {
      if(next instanceof QToken) {
        next = next.getNext();
        continue;
      }

      SavableQElement elem = (SavableQElement)next;
      // The next element is read before dequeueMsgForCleanup can unlink this one.
      next = elem.getNext();

      int reason = 0;
      IMgram m = null;
    // 1. First check for expired
      if(hasMsgExpired(elem)) {
        reason = 1;
    // 2. Check for Global Subscription tag deleted
      } else if(checkRemoteSubscriptionDeletion){
        m = (IMgram)elem.getPayload();
        if(m == null) { // is in db
          if(checkDebugFlags(64)) {
            debug("About to test for GSA. Will incur message retrieval.");
          }
        // The loaded message is only inspected and not attached, so the element stays a stub.
        m = retrieve(elem);
        }
        if(isMsgRemoteSubscriptionOrphan(m)) {
          reason = -1;
        }
      }
       
      if(reason != 0) {
        dequeueMsgForCleanup(elem, reason);
        notifyDequeue(elem.getTracking());
      }
    } // end of while

    notifySpaceAvailable();
 // this is always called but not necessarily required all the times
    notifyAll();
  }

  @Override
  public synchronized void recycle(Object obj, int typeCode)
  {
    if(typeCode == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE) {
      SavableQElement elt = (SavableQElement)obj;
      if(!elt.isSaved()){ // saved elements are not pooled
        elt.recycle();
        // Pooled elements are always unsaved; saved ones fall out of the pool and are left to
        // garbage collection.
        if(m_recycledQElements.size() < m_maxRecycledQElementCount) {
          m_recycledQElements.add(elt);
        }
      }
    }
  }

  /**
   * Hands out pooled elements oldest first. It returns null for an unknown type code or an empty
   * pool, and callers then create a new element.
   */
  @Override
  public synchronized Object reuse(int typeCode)
  {
    Object obj = null;
    if(typeCode == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE
       && !m_recycledQElements.isEmpty()) {
      obj = m_recycledQElements.firstElement();
      m_recycledQElements.removeElement(obj);
    }

    return obj;
  }

  @Override
  public synchronized void setSaveThresholdInBytes(int saveThreshold)
  {
    // The value is cast to long before Math.abs, so Integer.MIN_VALUE becomes 2147483648 instead
    // of staying negative.
    m_saveThreshold = Math.abs((long)saveThreshold);
  }

  @Override
  public synchronized void setSaveThresholdInKiloBytes(int svThreshold)
  {
    long saveThreshold = Math.abs((long)svThreshold);
    if(saveThreshold > Long.MAX_VALUE/1024L){
      m_saveThreshold = Long.MAX_VALUE;
    } else {
      // For example, 1536 KB becomes 1572864 bytes, the default.
      m_saveThreshold = saveThreshold * 1024L;
    }
  }

  @Override
  public synchronized long getSaveThresholdInBytes()
  {
    return m_saveThreshold;
  }

  @Override
  public synchronized int getSaveThresholdInKiloBytes()
  {
    // Integer division truncates: 1572864 gives 1536, while 1000 bytes gives 0.
    return (int)(m_saveThreshold / 1024L);
  }

  /**
   * Loads the payload from the store if the element is a stub and stamps this queue's name on the
   * handle either way. It does not attach the payload; callers call setPayload.
   */
  private IMgram retrieve(SavableQElement elem)
  {
    IMgram payload = (IMgram)elem.getPayload();
    if(payload == null) {
      payload = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, elem.getTracking());
      // NOTE: if msg is not found on disk, must assert
      if(payload == null) {
        throw new EAssertFailure("Message to retrieve for queue " + m_qName + " was not found in db, SavableQElement: "
                                 + elem.toString());
      }
    }
    payload.getBrokerHandle().setLocalQueueName(m_qName);
    return payload;
  }

///////////////  methods dedicated for queue restoration operation from DB  //////////////

  @Override
  public synchronized int restore(List elements)
  {
    // Rebuilds the queue from saved elements. Each element is dropped if its tracking number is
    // bad, if it has expired, if the store has no copy or if it is a remote-subscription orphan;
    // otherwise it is linked in and marked saved and in the database. Returns the number linked.
    if (elements == null)
      return 0;
    Iterator it = elements.iterator();
    SavableQElement elem = null;
    int restoredCount = 0;
    long tracking = 0L;
    IMgram payload = null;
    while (it.hasNext()) {
      elem = (SavableQElement)it.next();
      payload = (IMgram)elem.getPayload();
      tracking = elem.getTracking();
      if (tracking <= 0) { // skip bad ones
        elem.recycle();
        continue;
      }

      //.. First check validity recency to drop off immediately
      if (hasMsgExpired(elem)) {
        m_bqc.getAgentQueueProcessor().getCleanupThread().addExpiredMsg(payload, m_qName, tracking);
        elem.recycle();
        continue;
      }
      // The message is loaded even when it will be kept as a stub, because the orphan check needs
      // it.
      IMgram m = payload;
      if (m == null) {
        m = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, tracking);
        if (m == null) {
          elem.recycle();
          continue;
        }
      }
      
      if (isMsgRemoteSubscriptionOrphan(m)) {
        int reason = -1;
        m_bqc.getAgentQueueProcessor().getCleanupThread().addMsgForCleanup(m_qName,
                                                                           tracking,
                                                                           reason);
        elem.recycle();
        continue;
      }

      // For example, with a threshold of 1572864, a current total of 1500000 and an 80000-byte
      // payload, the sum of 1580000 is not below the limit, so the element is restored as a stub.
      if((getCurrentTotalSize()+elem.getPayloadSize()) < getSaveThresholdInBytes()) {
        m.getBrokerHandle().setFromDB(true);
        elem.setPayload(m);
      } else {
        elem.setPayload(null);
      }

      // Totals and counts are updated here directly, because restore links elements with link
      // instead of super.enqueue.
      updateTotalSize(elem.getPayloadSize());
      incrementEnqueuedCounts(elem.getPriority());
      notifyEnqueue(m);

      AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
      if (tracker == null) {
        try {
          tracker = new AgentQueueMsgTracker(tracking,
                                             m_qName,
                                             (byte)elem.getPriority(),
                                             elem.getTTE(),
                                             elem.getPayloadSize());
        } catch (EDuplicateKey edk) { // already tracked, use the existing one
          // Another path created the tracker first, so the existing one is reused.
          tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
        }
      }
      tracker.setLocalQueueName(m_qName);
      tracker.saved();
      if (m != null){
        tracker.setReplicateOnly(m.isNonPersistentReplicated());
      }
      elem.setInDB();
      elem.setSaved();
      elem.setEnqueueTime(System.currentTimeMillis());
      // Queue order follows the list order because every element is linked at the tail of its
      // priority.
      link(elem, elem.getPriority());
      if(elem.getPayload() != null) {
        linkInMemory(elem, elem.getPriority());
      }
   
      // The minimum enqueue time is recomputed only after the first restored element.
      if (++restoredCount == 1)
        updateMinEnqueueTime();
    }

    return restoredCount;
  }

  /**
   * Saves every JMS-persistent in-memory message that is not yet in the database, walking in the
   * same order as enforceSaveThreshold.
   */
  @Override
  public synchronized void forcedSave()
  {
    QElement elem = m_inMemoryListTokens[0].getPrevious();
    while(elem != null){
      if(elem instanceof QToken){
        elem = elem.getPrevious();
        continue;
      }
      SavableQElement sqe = (SavableQElement)elem;
      IMgram mg = (IMgram)sqe.getPayload();
      if(mg == null) {
        throw new EAssertFailure("InMemory SavableQElement does not have payload in memory: "+sqe.toString());
      }
      if(!mg.isJMSPersistent()) {
        elem = sqe.getPrevInMemory();
        continue;
      }

      // Unlike enforceSaveThreshold, every branch clears the post-process mark and nothing is
      // delinked, so payloads stay linked in memory.
      if (sqe.isSaved() && !sqe.isInDB()) {
        // inflight or queued for saving
        sqe.unsetPostProcess();
      } else if (!sqe.isInDB() && !mg.getBrokerHandle().isFromDB()) {
        sqe.unsetPostProcess();
        ((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg(m_qName, sqe);
        sqe.setSaved();
      } else { // else already in db and the message indicates that
        sqe.setSaved();
        sqe.setInDB();
        sqe.unsetPostProcess();
      }
      elem = sqe.getPrevInMemory();
    }
  }

////////////////////  PRIVATE deliverance stuff ///////////////////
  private void cancelPendingSave(SavableQElement elem)
  {
    // The post-process mark is cleared first, so a removed element is never left marked.
    elem.unsetPostProcess();
    if(elem.isSaved() && !elem.isInDB()) {
      // message inflight queued for saving
      boolean cancelled = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().cancelSave(elem.getTracking());
      // When cancellation fails the save still completes, so the handle flag lets a later
      // reenqueue mark the new element as saved.
      if(cancelled) {
        elem.unsetSaved();
      } else {
        IMgram payload = (IMgram)elem.getPayload();
        if(payload != null) {
        // we only need to set this flag for in-memory messages not stub messages
          payload.getBrokerHandle().setDBSaveRequested(true);
        }
      }
    }
  }

  ///////// Debug purpose information /////////////////
  void notifyClear()
  {
    // Debug tracing only, printed when checkDebugFlags allows it; it has no effect on queue state.
    if(checkDebugFlags(64)){
      debug("RoutingQueue:notifyClear("+m_totalEnqueuedCount+")");
    }
  }

  void notifyEnqueue(IMgram m)
  {
    if(checkDebugFlags(64)){
      debug("RoutingQueue:notifyEnqueue("+m_totalEnqueuedCount+")"+m);
    }
  }

  void notifyDequeue(IMgram m)
  {
    if(checkDebugFlags(64)){
      debug("RoutingQueue:notifyDequeue("+m_totalEnqueuedCount+")"+m);
    }
  }

  void notifyDequeue(long tracking)
  {
    if(checkDebugFlags(64)){
      debug("RoutingQueue:notifyDequeue("+m_totalEnqueuedCount+"); tracking= "+tracking);
    }
  }

  void notifyReenqueue(IMgram m)
  {
    if(checkDebugFlags(64)){
      debug("RoutingQueue:notifyReenqueue("+m_totalEnqueuedCount+")"+m);
    }
  }

  private void linkInMemory(SavableQElement newLast, int prio)
  {
    // Inserts before token prio, at the tail of that priority's segment. When the segment is
    // empty, oldLast is token prio+1.
    QToken token = m_inMemoryListTokens[prio];
    QElement oldLast = token.m_prev;
    if(oldLast instanceof QToken){
      oldLast.m_next = newLast;
    } else {
      (((SavableQElement)oldLast)).setNextInMemory(newLast);
    }

    newLast.setPrevInMemory(oldLast);
    newLast.setNextInMemory(token);
    token.m_prev = newLast;
    m_currentInMemorySize += newLast.getPayloadSize();
  }

  private void relinkInMemory(SavableQElement newFirst, int prio)
  {
    // Inserts right after token prio+1, at the head of the priority's segment, which is what gives
    // reenqueued messages their front position.
    QToken token = m_inMemoryListTokens[prio+1];
    QElement oldFirst = token.m_next;
    if(oldFirst instanceof QToken){
      oldFirst.m_prev = newFirst;
    } else {
      (((SavableQElement)oldFirst)).setPrevInMemory(newFirst);
    }

    newFirst.setNextInMemory(oldFirst);
    newFirst.setPrevInMemory(token);
    token.m_next = newFirst;
    m_currentInMemorySize += newFirst.getPayloadSize();
  }

  private void delinkInMemory(SavableQElement sqe)
  {
    QElement prev = sqe.getPrevInMemory();
    QElement next = sqe.getNextInMemory();
    // Null links mean the element is not in the in-memory list, for example after
    // enforceSaveThreshold removed it, so the size total is left alone.
    if(prev == null || next == null){
      return;
    }

    if(prev instanceof QToken){
      prev.setNext(next);
    } else {
      ((SavableQElement)prev).setNextInMemory(next);
    }
    if(next instanceof QToken){
      next.setPrevious(prev);
    } else {
      ((SavableQElement)next).setPrevInMemory(prev);
    }
    sqe.setPrevInMemory(null);
    sqe.setNextInMemory(null);
    m_currentInMemorySize -= sqe.getPayloadSize();
  }

  private void enforceSaveThreshold()
  {
    // Starts at the newest element of the lowest priority and walks backwards, so low-priority,
    // recent payloads are evicted first.
    QElement elem = m_inMemoryListTokens[0].getPrevious();
    // Stops as soon as the total falls to the threshold or below, or when it walks past the top
    // token, whose m_prev is null.
    while(elem != null && (m_currentInMemorySize > m_saveThreshold)) {
      if(elem instanceof QToken){
        elem = elem.getPrevious();
        continue;
      }

      SavableQElement sqe = (SavableQElement)elem;
      IMgram mg = (IMgram)sqe.getPayload();
      if(mg == null) {
        // Every element in the in-memory list must hold a payload; a stub here breaks that rule.
        throw new EAssertFailure("InMemory SavableQElement does not have payload in memory: "+sqe.toString());
      }

      if (sqe.isSaved() && !sqe.isInDB()) {
        // inflight or queued for saving
        sqe.setPostProcess();
      } else if (!sqe.isInDB() && !mg.getBrokerHandle().isFromDB()) {
        sqe.setPostProcess();
        ((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg("SonicMQ.routingQueue", sqe);
        sqe.setSaved();
      } else { 
        // already in db, so the in-memory payload can be dropped
        sqe.setSaved();
        sqe.setInDB();
        sqe.setPostProcess();
        sqe.setPayload(null);
      }

      // The previous link is read before delinkInMemory clears it, and delinking subtracts the
      // payload size that the loop condition rechecks.
      elem = sqe.getPrevInMemory();
      delinkInMemory(sqe);
    }
  }

  private void dequeueMsgForCleanup(SavableQElement elem, int reason)
  {
    // Removes the element from the queue, then cancels any pending save before the cleanup
    // handoff.
    super.dequeue(elem);
    cancelPendingSave(elem);
    IMgram payload = (IMgram)elem.getPayload();
    if(payload != null) {
      delinkInMemory(elem);
    }

    // An in-memory payload is handed over whole; a stub is handed over by tracking number only.
    if(payload != null) {
      m_bqc.getAgentQueueProcessor().getCleanupThread().addMsgForCleanup(payload, reason);
    } else {
      m_bqc.getAgentQueueProcessor().getCleanupThread().addMsgForCleanup("SonicMQ.routingQueue", elem.getTracking(), reason);
    }
    recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
  }
}
