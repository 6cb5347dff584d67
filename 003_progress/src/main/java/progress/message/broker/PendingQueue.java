package progress.message.broker;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.gs.GSOrphanedMessageChecker;
import progress.message.broker.gs.GSRoutingQueueListener;
import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Envelope;

/**
 * This queue stores gateway messages that reside on the routingQueue.
 */
public final class PendingQueue extends BrowsableBaseQueue
  implements IExpirable, IRecycler, ISavable
{

  /* Remove flag set to true means that the queue will be
   * permanently removed from the db. Used when an outbound connection/inbound
   * listener goes away.
   */
  private boolean  m_remove = false;
  private LogManager m_logMgr = 
    AgentRegistrar.getAgentRegistrar().getLogManager();

  /**
   * GSOrphanedMessageChecker
   */
  private GSOrphanedMessageChecker m_gsChecker = 
    AgentRegistrar.getAgentRegistrar().getGSManager().getGSOrphanedMessageChecker();

  /**
   * RouteQueueConsumer for global subscriptions 
   * tracking.
   */
  private GSRoutingQueueListener m_routingListener =
    AgentRegistrar.getAgentRegistrar().getGSManager().getRoutingQueueListener();

/**
 * The reason the messages are removed.
 */
private int  m_removeMessagesReasonCode;
  /**
   * Remove all the messages.
   */
  private boolean  m_removeMessages;

   //in memory storage bookeeping attributes
  
  private long    m_saveThreshold = s_DFLT_SAVE_THRESHOLD;
  private long    m_currentInMemorySize = 0;
  private QToken  m_inMemoryListTokens[];
  
  private Vector  m_recycledQElements;
  private long    m_maxRecycledQElementCount;   
                  
  static final long s_DFLT_SAVE_THRESHOLD = 1572864; //1.5MB in bytes
  static final long s_DFLT_MAX_QUEUE_SIZE = 1048576; //1MB in bytes
  
  static final int s_PENDING_QUEUE_ELEMENT_TYPE_CODE = 1;
  
  public PendingQueue (String qName, int numPriorities, int maxQueueSize,  ISavableQueueContext sqc, Hashtable env)
  {   
    super (qName, numPriorities, maxQueueSize, sqc );

    // One token more than there are priorities: elements of priority p sit between token[p+1] and
    // token[p], so every band has a token on each side even when it is empty.
    m_inMemoryListTokens = new QToken [m_numPriorities+1];

    // double link the different tokens
    for( int i = 0; i <= m_numPriorities; i++ )
    {
      m_inMemoryListTokens[i] = new QToken();
      // Tokens are chained from index 1 down. Walking getPrevious from token[0] climbs through the
      // priorities and ends at token[m_numPriorities], whose m_prev stays null.
      if( i > 0 )
      {
        // connect current to the previous Token
        // and current to the upper Token
        m_inMemoryListTokens[i-1].m_prev = m_inMemoryListTokens[i];
        m_inMemoryListTokens[i].m_next = m_inMemoryListTokens[i-1];
      }
    }

    m_maxRecycledQElementCount =50; 

    m_recycledQElements = new Vector();

  }

  public synchronized void enqueue( IMgram m )
  {
    if( m == null )
    {
      return;
    }

    String dest = null;

    // get target destination:
    // externalConfigName.targetDest
    //
    String fullSubjectName = m.getSubject().getSubjectString();
    
    if( DEBUG )
    { 
      debug( "resolveQueue: full subject name = " +
	     fullSubjectName);
    }
    if( fullSubjectName != null )
    { // get just the targetDest portion of the full subject name string
      // Keeps everything after the first dot: "cfg.orders" gives "orders" and "a.b.c" gives "b.c".
      // With no dot, indexOf is -1 and the whole name is kept.
      dest = fullSubjectName.substring(
        fullSubjectName.indexOf(".") + 1);
    }
	
    // Get routing node
    String node = m.getRoutingHandle().getRouting();
    // An empty routing string means the local routing node.
    if( ((String)node).equals("") )
    {
      node = Config.ROUTING_NODE_NAME;
    }
	
    long tracking = m.getGuarenteedTrackingNum();
    int prio = m.getPriority();
    long len = m.getEnqueuedSize();
    long tte = m.getTTE();
    long enqTime = m.getBrokerHandle().getPtpEnqueueTime();

    // create a new PendingQElement wrapper
    PendingQElement elem =
      createQueueElementForPayload( dest, len, m, node, prio, tracking, tte );
    // A message loaded from the store is already saved and in the DB. Threshold enforcement and
    // forcedSave then do not write it again, and recycle does not pool it.
    if( m.getBrokerHandle().isFromDB() )
    {
      elem.setSaved();
      elem.setInDB();
    }
    // A time of 0 means none was carried on the handle; a carried time keeps the original order.
    if (enqTime == 0)
      elem.setEnqueueTime( System.currentTimeMillis() );
    else
      elem.setEnqueueTime(enqTime);
    
    // call super.
    // note this will not checkNotify() which we don't want 
    // to do until after all appropriate data structs are
    // up to date
    super.enqueue( elem, prio, len );

    // link into memory
    linkInMemory( elem, prio );

    // gs tracking - notify routingListener 
    notifyEnqueue(m);
    
    // enforce threshold - might be postToBeWritten or saved 
    if( m_currentInMemorySize > m_saveThreshold )
      enforceSaveThreshold();
      
    // The entry is now ready for asyncRetrieval if necessary. 
    // The monitor can now be notified. 
    notifyAll();
  }

  public synchronized void reenqueue ( IMgram m, boolean preserveRedelivery )
  {
    if( m == null )
    {
      return;
    }

    String dest = null;

    // get target destination:
    // externalConfigName.targetDest
    //
    String fullSubjectName = m.getSubject().getSubjectString();
    
    if( DEBUG )
    { 
      debug( "resolveQueue: full subject name = " +
	     fullSubjectName);
    }
    if( fullSubjectName != null )
    {// get just the targetDest portion of the full subject name string
      dest = fullSubjectName.substring(
        fullSubjectName.indexOf(".") + 1);
    }

    // Get routing node
    String node = m.getRoutingHandle().getRouting();
    if( ((String)node).equals("") )
    {
      node = Config.ROUTING_NODE_NAME;
    }
	
    long tracking = m.getGuarenteedTrackingNum();
    int prio = m.getPriority();
    long len = m.getEnqueuedSize();
    long tte = m.getTTE();

    // create a new PendingQElement wrapper
    PendingQElement elem =
      createQueueElementForPayload( dest, len, m, node, prio, tracking, tte );
    if( m.getBrokerHandle().isFromDB() )
    {
      elem.setSaved();
      elem.setInDB();
    }
    else
    if( m.getBrokerHandle().isDBSaveRequested() )
      elem.setSaved();

    // check if the qelement has an enqueued time set.
    // If yes, then it's not a duplicate message reenqueued after a transaction
    // rollback. We preserve the original order.
    //
    long tm = m.getBrokerHandle().getPtpEnqueueTime();
    if(tm > 0)
    {
      elem.setEnqueueTime(tm);
      // Cleared so the handle does not carry a stale time into a later enqueue.
      m.getBrokerHandle().setPtpEnqueueTime(0);
    }
    else
      elem.setEnqueueTime(System.currentTimeMillis());

    // call super.
    // note this will not checkNotify() which we don't want 
    // to do until after all appropriate data structs are
    // up to date
    super.reenqueue( elem, prio, len, preserveRedelivery );

    // relink p inMemory list
    relinkInMemory( elem, prio );

    // gs tracking - notify routingListener 
    notifyReenqueue(m);
    
    // enforce threshold - might be postToBeWritten or saved 
    if( m_currentInMemorySize > m_saveThreshold )
      enforceSaveThreshold();
      
    // The entry is now ready for asyncRetrieval if necessary. 
    // The monitor can now be notified. 
    notifyAll();
  }

  /**
   * Wrap the newly enqueued IMgram up in a PendingQElement
   *
   * @param dest    destination name of msg
   * @param len     MgramWithDeliveryFags size
   * @param pay     IMgram payload
   * @param route   routing node name for msg
   * @param pri     msg priority
   * @param locid   local id number for msg (used in tracking)
   * @param tte     time to expire for this msg
   * @return        QElement PendingQElement in same format as wrapped payload
   *
   */
  private PendingQElement createQueueElementForPayload(
       String dest, long len, IMgram pay, String route, int pri, long locid, long tte )
  {
    // A pooled element is reused when one exists; reuse returns null when the pool is empty.
    PendingQElement elem = (PendingQElement) reuse( s_PENDING_QUEUE_ELEMENT_TYPE_CODE );
    if ( elem != null )
    {
      elem.repopulate( pay, locid, pri, len, tte, route, dest );
    }
    else
    {
      elem = new PendingQElement( pay, locid, pri, len, tte, route, dest );
    }

    return elem;
  }

  /**
   * Dequeue a message by priority.
   *
   * @param prio             Priority of message
   * @return IMgram          Message
   */
  public Object dequeue(int prio)
  {
    // The routing queue's dequeue lock is taken before this queue's monitor, and every public
    // dequeue path uses this order.
    synchronized(AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().getDequeueLock())
    {
      return internalDequeue(prio);
    }
  }

  /**
   * Dequeue a message by priority.
   *
   * @param prio             Priority of message
   * @return IMgram          Message
   */

  private synchronized Object internalDequeue(int prio)
  {
    boolean dequeuedOneOrMore = false;
    PendingQElement elem;
    // Loops until a message that is neither expired nor orphaned comes out, or the queue is empty.
    // Skipped messages go to the cleanup thread and are never returned.
    while (true)
    {
      elem =(PendingQElement)super.dequeue(prio);
      if (elem == null)
      {
        break;
      }

      // A save that is still queued is cancelled here; if the write already ran, the handle is
      // flagged DBSaveRequested instead.
      cancelPendingSave( elem );
      IMgram payload = (IMgram)elem.getPayload();
      // A payload in memory means the element is on the in-memory list. Otherwise it was released
      // and is read back from the store, which throws EAssertFailure if the message is missing.
      if (payload != null)
      {
        delinkInMemory( elem );
      }
      else
      {
        payload = retrieve(elem);
        elem.setPayload(payload);
      }

      dequeuedOneOrMore = true;
      notifyDequeue(payload);
      // Reason 1 marks an expired message and -1 an orphan of a remote subscription; expiry is
      // tested first.
      int reason = 0;
      if (hasMsgExpired(elem))
      {
        reason = 1;
      }
      else
      if (isMsgRemoteSubscriptionOrphan(payload))
      {
        reason = -1;
      }

      if (reason != 0)
      {
        // Enqueue the msg for cleanup but don't return it from this method.
        m_bqc.getAgentQueueProcessor().getCleanupThread().addMsgForCleanup(payload, reason);
        updateBrowsersOnDequeue(elem);
        recycle(elem, s_PENDING_QUEUE_ELEMENT_TYPE_CODE);
      }
      else
      {
        break;
      }
    }
    IMgram payload = null;
    if (elem != null)
    {
      byte reenqueues = elem.getReenqueueCount();
      payload = (IMgram) elem.getPayload();
      if (reenqueues > 0)
      {
        payload.setSuccessor( true );
        payload.setReenqueueCount( reenqueues );
      }
      // The element's enqueue time goes back onto the message, so a later reenqueue keeps the
      // original order, because reenqueue uses any time above 0 as is.
      payload.getBrokerHandle().setPtpEnqueueTime(elem.getEnqueueTime());
      updateBrowsersOnDequeue(elem);
      // Recycled only after the payload, count and enqueue time were read off the element; saved
      // elements are not pooled.
      recycle(elem, s_PENDING_QUEUE_ELEMENT_TYPE_CODE);
    }

    // Only after a removal: the payloads for the new front are prefetched and the routing queue is
    // told that space was freed.
    if (dequeuedOneOrMore)
    {
      asyncRetrievalCheck();
      notifySpaceAvailable();
    }

    notifyAll();

    return payload;
  }

  public Object dequeue()
  {
    synchronized(AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().getDequeueLock())
    {
      return internalDequeue();
    }
  }

  /**
   * Dequeue whichever message is in the front of the queue in may be different
   * from priority to priority.
   *
   * @return IMgram Message
   */
  private synchronized Object internalDequeue()
  {
    // check the totalEnqueuedCount for quick return
    if (m_totalEnqueuedCount == 0)
    {
      notifyAll();
      return null;
    }

    // if not empty find the first non empty queue and return the
    // message
    return dequeue(m_highestNonEmptyPriority);
  }

  public Object dequeueByTrackingNum(long tracking)
  {
    synchronized(AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().getDequeueLock())
    {
      return internalDequeueByTrackingNum(tracking);
    }
  }

  /**
   * Dequeue the message with the specific tracking number
   *
   * @param tracking         Tracking number
   * @return IMgram          Message
   */
  private synchronized Object internalDequeueByTrackingNum(long tracking)
  {
    // Removes by tracking number. Unlike internalDequeue(int), no expiry or orphan check is made
    // here.
    PendingQElement elem = (PendingQElement)super.dequeue(tracking);
    if (elem == null)
    {
      notifyAll();
      return null;
    }

    cancelPendingSave( elem );
    IMgram payload = (IMgram)elem.getPayload();
    if (payload != null)
    {
      delinkInMemory( elem );
    }
    else
    {
      payload = retrieve(elem);
      elem.setPayload(payload);
    }

    notifyDequeue(payload);
    updateBrowsersOnDequeue(elem);
    byte reenqueues = elem.getReenqueueCount();
    if (reenqueues > 0)
    {
      payload.setSuccessor( true );
      payload.setReenqueueCount( reenqueues );
    }

    payload.getBrokerHandle().setPtpEnqueueTime(elem.getEnqueueTime());
    recycle(elem, s_PENDING_QUEUE_ELEMENT_TYPE_CODE);
    checkAndNotify();
    return payload;
  }

  /**
   * Dequeue a message based on the specific receiverID
   *
   * @param receiverID       Receiver ID that want the message
   * @return IMgram          Message
   */
  public Object dequeue(long receiverID)
  {
    // An int argument selects dequeue(int prio); only a long reaches this overload.
    synchronized(AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().getDequeueLock())
    {
      return internalDequeue(receiverID);
    }
  }

  /**
   * Dequeue the front message; the receiverID is not used for selection.
   *
   * @param receiverID       Receiver ID that want the message
   * @return IMgram          Message
   */
  private synchronized Object internalDequeue(long receiverID)
  {
    if (m_totalEnqueuedCount == 0)
    {
      notifyAll();
      return null;
    }
    // This re-enters the routing queue's dequeue lock already held by this thread. Java monitors
    // are reentrant, so it does not block.
    return dequeue();
  }

  /**
   * Clears all the messages in the Pending Queue
   *
   */
  public void clear() throws InterruptedException
  {
    QueueMsgAckedEvt lastAckEvt = null;

    synchronized (this)
    {
      if (m_totalEnqueuedCount == 0)
      {
        return;
      }

      //
      // Browse thru the queue and delete all messages
      //
      QElement next = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();
      SavableQElement sqe = null;
      while (next != null)
      {
        if (next instanceof QToken)
        {
          next = next.getNext();
          continue;
        }

        sqe = (SavableQElement)next;
        // Next is read before deleteMessage, which unlinks sqe and may recycle it.
        next = sqe.getNext();

        // Browsers are not updated per message; they are reset after the clear instead.
        QueueMsgAckedEvt evt = deleteMessage(sqe, false);
        if (evt != null)
          lastAckEvt = evt;
      }

      // The counters are reset directly once every element has been removed.
      m_totalEnqueuedCount = 0;
      setCurrentEnqueuedSize(0L);
      m_currentInMemorySize = 0;
      for (int i=0; i < m_numPriorities; i++)
      {
        m_elementsEnqueuedCount[i] = 0;
      }
      m_highestNonEmptyPriority = -1;

      notifySpaceAvailable();
      notifyClear();
      notifyAll();
    }

    // The wait for the log happens outside the monitor, so the queue is not held during the flush;
    // only the last ack event is awaited.
    if (lastAckEvt != null)
    {
      m_logMgr.waitForFlush(lastAckEvt);
    }

    ((ISavableQueueContext)m_bqc).getQueueMsgSaver().flush();

    //
    // Reset the iterators
    //
    if (m_browsers != null)
    {
      Enumeration<BrowserElement> enumeration = m_browsers.elements();
      BrowserElement be = null;
      while (enumeration.hasMoreElements())
      {
        be = enumeration.nextElement();
        if (be != null)
        {
          be.resetOnClear();
        }
      }
    }
  }

  /**
   * Clears the selected messages from the Pending Queue
   *
   */
  public void clear(SavableQElement sqe) throws InterruptedException
  {
    QueueMsgAckedEvt evt = null;
    synchronized(this)
    {
      evt = deleteMessage(sqe, true);

      checkAndNotify();
    }
    if (evt != null)
    {
      m_logMgr.waitForFlush(evt);
    }
  }

  /**
   * Deletes the messages specified in the jmsMessageIDs.
   */
  public int clear(ArrayList<String> jmsMessageIDs) throws InterruptedException
  {
    int result = 0;
    QueueMsgAckedEvt lastAckEvt = null;
    synchronized(this)
    {
      if (m_totalEnqueuedCount == 0)
        return 0;

      String messageID;
      Iterator<String> iter = jmsMessageIDs.iterator();
      while (iter.hasNext())
      {
        messageID = iter.next();

        if (messageID == null || messageID.trim().length() == 0)
          continue;

        // Each lookup parses a selector and scans the whole queue, reading payloads back from the
        // store where needed.
        SavableQElement sqe = selectByJMSMessageID(messageID);
        if (sqe != null)
        {
          if (checkDebugFlags(16384))
            debug(this + ": deleting message with id = " + messageID);
          QueueMsgAckedEvt evt = deleteMessage(sqe, true);
          if (evt != null)
            lastAckEvt = evt;

          ++result;
        }
        else
        {
          if (checkDebugFlags(16384))
            debug(this + ": message with id = " + messageID + " NOT found.");
        }
      }

      checkAndNotify();
    }
    if (lastAckEvt != null)
      m_logMgr.waitForFlush(lastAckEvt);

    ((ISavableQueueContext)m_bqc).getQueueMsgSaver().flush();

    return result;
  }

  private void checkAndNotify()
  {
    asyncRetrievalCheck();
    notifySpaceAvailable();
    notifyAll();
  }

  private QueueMsgAckedEvt deleteMessage(SavableQElement sqe, boolean updateBrowsers) throws InterruptedException
  {
    if ( sqe.getEnqueueTime() == 0 )
    {
      // already been dequeued!
      return null;
    }

    QueueMsgAckedEvt ackEvt = null;

    // Taken before the element is removed; it is true when this is the only queued message.
    boolean lastOne = (m_totalEnqueuedCount == 1);
    cancelPendingSave(sqe);
    AgentQueueMsgTracker tracker =
      AgentQueueMsgTracker.getTracker(sqe.getTracking());
    // A tracker handles the ack. Without one, a saved copy is deleted from the routing queue store
    // and an ack event is logged.
    if (tracker != null)
    {
      ackEvt = tracker.canceled(lastOne,false);
    }
    else
    if (sqe.isSaved())
    {
      // tracking num
      boolean deleted = 
        ((ISavableQueueContext)m_bqc).getQueueMsgSaver().deleteMsg("SonicMQ.routingQueue", 
                            sqe.getTracking(), 
                            true);
      ackEvt = new QueueMsgAckedEvt(sqe.getTracking(), null, deleted);
      m_logMgr.addEvent(ackEvt,lastOne);
    }
  
    if (updateBrowsers)
      updateBrowsersOnDequeue(sqe);
    super.dequeue(sqe);
    IMgram payload = retrieve(sqe);
    notifyDequeue(payload);
    // delink
    delinkInMemory( sqe );
    // recycle if possible
    recycle( sqe, s_PENDING_QUEUE_ELEMENT_TYPE_CODE );
    return ackEvt;
  }

  private SavableQElement selectByJMSMessageID(String jmsMessageId)
  {
    if (m_totalEnqueuedCount == 0)
      return null;

    QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority+1];
    IMgram m;
    elem = elem.getNext();

    // quotes in the id are doubled so it stays a single string literal
    String selectorString = "JMSMessageID= 'ID:" + jmsMessageId.replace("'", "''") + "'";
    StringReader sr = new StringReader(selectorString);
    Selector parser =
      new Selector (sr);
    MessageSelector ms = null;
    try
    {
      ms = parser.MessageSelector();
    }
    catch (ParseException ex)
    {
      ex.printStackTrace();
      // A selector that fails to parse finds nothing, so the caller counts the id as not found.
      return null;
    }

    boolean match = false;
    while (!match)
    {
      while (elem != null && elem instanceof QToken)
        elem = elem.getNext();

      if (elem == null)
        break;

      m = retrieve(elem);
      try
      {
        System.out.println("Inspecting message with id = " +
                         Envelope.getMessageID(m));
        if (ms.match(m))
        {
          return (SavableQElement)elem;
        }
      }
      catch (EvalException ee)
      {
        // A message the selector cannot evaluate is skipped and the scan goes on.
        ee.printStackTrace();
      }

      elem = elem.getNext();
    }

    return null;
  }

  /**
   * Release messages that were previously reserved.
   *
   * @param size Quantity
   */
  public synchronized void unreserve(int size)
  {
    super.unreserve(size);
    notifySpaceAvailable();
  }

  /**
   * Message space is available for the queue.
   */
  synchronized void notifySpaceAvailable()
  {
    AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().notifySpaceAvailable();
  }

  void notifyMaxQueueSizeChanged()
  {
     // no -op for now - clients do not hear of a the pending queue size changing
  }

  /**
   * Test to see if a msg has expired.
   *
   * @param elem msg consistent with queueContants
   * @return true if msg has expired, false otherwise
   */
  public boolean hasMsgExpired(QElement elem)
  {
    SavableQElement selem = (SavableQElement)elem;
    long tte = selem.getTTE();
    if (tte == 0)
    {
      // no expiration for this msg
      return false;
    }

    // tte is an absolute time in milliseconds, and a message counts as expired from that exact
    // millisecond on.
    if ( System.currentTimeMillis() >= tte )
      return true;
    else
      return false;
  }

  /**
   * Determine whether m (coming from the routing queue) is an orphan
   * message.
   *
   * @param m IMgram
   * @return Flag indicating whether 'm' is an orphan
   */
  boolean isMsgRemoteSubscriptionOrphan( IMgram m )
  {
    return ( m_gsChecker.isGSAOrphan( m ) );
  }

  public void checkForExpiredMsgs()
  {
    checkForExpiredMsgs(false);
  }

  public synchronized void checkForExpiredMsgs(boolean checkRemoteSubscriptionDeletion)
  {
    // check the totalEnqueuedCount for quick return
    if (m_totalEnqueuedCount == 0)
    {
      notifyAll();
      return;
    }

    // grab the first un-removed element from this pending queue
    QElement next = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();

    while (next != null)
    {
      if (next instanceof QToken)
      {
        next = next.getNext();
        continue;
      }
	
      PendingQElement elem = (PendingQElement)next;
      // The next link is read before dequeueMsgForCleanup removes elem.
      next = elem.getNext();
      int reason = 0;
      IMgram m = null;
      if ( hasMsgExpired( elem ) )
      {
        reason = 1;
      }
      else
      if (checkRemoteSubscriptionDeletion)
      {
        // The orphan test needs the message, which may mean a read from the store.
        m = (IMgram) elem.getPayload();
        if (m == null)
        {
          // need to retrieve the msg to test for GSA.
          if (checkDebugFlags(64))
          {
            debug("About to test for GSA. Will incur message retrieval.");
          }
          m = retrieve(elem);
        }
        if (isMsgRemoteSubscriptionOrphan(m))
        {
          reason = -1;
        }
      }

      if (reason != 0)
      {
        // Listeners need the message, so an expired one is read back here if its payload is not in
        // memory.
        if (m == null)
          m = retrieve(elem);
        dequeueMsgForCleanup(elem, reason);

        notifyDequeue(m);
      }
    }

    notifySpaceAvailable();
    notifyAll();
  }

  /**
   * Dequeue an expired/orphaned IMgram so it can be addded to the Cleanup Thread's
   * msg list.
   *
   * @param elem PendingQElement corresponding to an expired or orphaned msg
   * @param reason Why the msg is being dequeued.
   */
  private void dequeueMsgForCleanup(PendingQElement elem, int reason)
  {
    super.dequeue(elem);
    cancelPendingSave(elem);
    IMgram payload = (IMgram)elem.getPayload();
    // A message in memory goes to cleanup as is. Otherwise cleanup gets only the queue name and
    // tracking number, with no store read.
    if (payload != null)
    {
      delinkInMemory( elem );
    }
    if (payload != null)
    {
      m_bqc.getAgentQueueProcessor().getCleanupThread().addMsgForCleanup(payload, reason);
    }
    else
    {
      m_bqc.getAgentQueueProcessor().getCleanupThread().
	addMsgForCleanup("SonicMQ.routingQueue", elem.getTracking(), reason);
    }
    updateBrowsersOnDequeue(elem);
    recycle(elem, s_PENDING_QUEUE_ELEMENT_TYPE_CODE);
  }

  /**
   * Recycles a queue element for later reuse.
   * Note: a queue element that has been saved is not recycled.
   */
  public synchronized void recycle(Object obj, int typeCode)
  {
    if (typeCode == s_PENDING_QUEUE_ELEMENT_TYPE_CODE)
    {
      PendingQElement elt = (PendingQElement)obj;
      // Saved elements are left out of the pool. The pool holds at most m_maxRecycledQElementCount
      // (50) elements, and extra ones are dropped.
      if( !elt.isSaved() )
      {
        elt.recycle();
        if (m_recycledQElements.size() < m_maxRecycledQElementCount)
          m_recycledQElements.add(elt);
      }
    }
  }

  /**
   * Returns a previously recycled queue element, if any.
   * @return PendingQElement the QElement that is being reused
   */
  public synchronized Object reuse(int typeCode)
  {
    Object obj = null;
    if ((typeCode == s_PENDING_QUEUE_ELEMENT_TYPE_CODE) && (!m_recycledQElements.isEmpty()))
    {
      // The oldest pooled element is handed out first.
      obj = m_recycledQElements.firstElement();
      m_recycledQElements.removeElement(obj);
    }
    return obj;
   }

  /**
   * Set the threshold for how many bytes this queue can put in memory.
   * before it starts saving messages.
   *
   * @param saveThreshold how many BYTES this queue can put in memory before it starts saving payloads.
   */
  public synchronized void setSaveThresholdInBytes(int saveThreshold)
  {
    // Widening to long before abs keeps Integer.MIN_VALUE positive: it gives 2147483648 rather
    // than a negative value.
    m_saveThreshold = Math.abs((long) saveThreshold);
  }

  /**
   * Set the threshold for how many Kilobytes this queue can put in memory before it starts saving payloads.
   *
   * @param svThreshold how many KB this queue can put in memory before it starts saving payloads.
   */
  public synchronized void setSaveThresholdInKiloBytes(int svThreshold)
  {
    long saveThreshold = Math.abs((long) svThreshold);
    if(saveThreshold > 9007199254740991L)
      m_saveThreshold = Long.MAX_VALUE;
    else
      m_saveThreshold = saveThreshold * 1024;
  }

  /**
   * @return the save threshold in bytes
   */
  public synchronized long getSaveThresholdInBytes()
  {
    return m_saveThreshold;
  }

  /**
   * @return the save threshold in kilobytes
   */
  public synchronized int getSaveThresholdInKiloBytes()
  {
    // Truncates: 1572864 bytes gives 1536, and 1500 bytes gives 1.
    return (int)(m_saveThreshold / 1024);
  }

  protected IMgram retrieve(QElement elem)
  {
    IMgram payload = (IMgram)elem.getPayload();
    if (payload == null)
    {
      // The payload was released from memory, so it is read back from the routing queue store by
      // tracking number.
      payload = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgram("SonicMQ.routingQueue", elem.getTracking());
      if (payload == null)
      {
        throw new EAssertFailure("Message to retrieve for queue " +
                                 m_qName + "(" + "SonicMQ.routingQueue" +
                                 ")" +
                                 "was not found in db, SavableQElement: " +
                                 elem.toString());
      }
    }

    // Set on every return, whether the payload was in memory or loaded.
    payload.getBrokerHandle().setLocalQueueName("SonicMQ.routingQueue");

    return payload;
  }

  /*
   * Does nothing.
   */
  public synchronized int restore (List elements)
  {
    return 0;
  }

  public synchronized void forcedSave()
  {
    // Same walk order as enforceSaveThreshold, but nothing is delinked, so the payloads stay in
    // memory.
    QElement elem = m_inMemoryListTokens[0].getPrevious();
    IMgram mg;

    // this code does not change m_currentInMemorySize;
    while( elem != null )
    {
      if (elem instanceof QToken)
      {
        elem = elem.getPrevious();
        continue;
      }

      SavableQElement sqe = (SavableQElement)elem;

      mg = (IMgram)sqe.getPayload();

      if( mg == null )
        throw new EAssertFailure("InMemory SavableQElement does not have payload in memory: " + sqe.toString()  );

      // Non-persistent messages are never written here.
      if (!( mg.isJMSPersistent()))
      {
        elem = sqe.getPrevInMemory();
        continue;
      }

      if (sqe.isSaved() && !(sqe.isInDB()))
      {
        // already scheduled for saving; clear the postProc bit
        sqe.unsetPostProcess();
      }
      else
      if (!sqe.isInDB() && !mg.getBrokerHandle().isFromDB())
      {
          //ok need to write the payload. seems like it is not
          // scheduled!!
         //unset the postProc bit first. that will be safe!
         sqe.unsetPostProcess();
         ((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg("SonicMQ.routingQueue", sqe);
         sqe.setSaved();
      }
      else
      {
         // IN db
         sqe.setSaved() ;
         sqe.setInDB();
         sqe.unsetPostProcess();
      }

      elem = sqe.getPrevInMemory(); 
    } 
  }

  private void cancelPendingSave( SavableQElement elem )
  {
    elem.unsetPostProcess();  //unset postproc bit

    // Saved but not in the DB means a write is still queued.
    if (elem.isSaved() && !(elem.isInDB()))
    {
      //see if it still needs to be writen
      boolean cancelled = 
        ((ISavableQueueContext)m_bqc).getQueueMsgSaver().cancelSave(elem.getTracking());
      if (cancelled)
          elem.unsetSaved();

      else
      {
        //well it was already written off . done. will be deleted from the db
        // as well.
        IMgram payload = (IMgram)elem.getPayload();
        // The flag lets reenqueue mark the element saved again.
        if(payload != null)
          payload.getBrokerHandle().setDBSaveRequested(true);
      }
    } 
  }

  private void asyncRetrievalCheck()
  {
    QElement elem;
    long totSz;

    if( m_totalEnqueuedCount == 0 )
      return;

    // The count check above guarantees a front element exists.
    elem = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();

    // check to see whether the front element has its payload
    if( elem.getPayload() != null ||
        ((SavableQElement)elem).isAsyncReq() )
      // either in memory already or already requested;
      // nothing else to do
      return;
    else
    {
      if( !(((SavableQElement)elem).isAsyncReq()) )
      {
        if( !((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgramAsync("SonicMQ.routingQueue", 
                                         elem.getTracking()) )
        {
          // If the saver refuses the request, nothing further is prefetched.
          return;
        }

        ((SavableQElement)elem).setAsyncReq();
      }

      totSz = elem.getPayloadSize();
      
      while (true)
      {
        elem = elem.getNext();

        if( elem == null )
          return;

        if (elem instanceof QToken)
          continue;

        // Prefetch continues across bands while the running size stays within the save threshold.
        // Example: a 1048576-byte front plus a 614400-byte next gives 1662976, above the 1572864
        // default, so the scan stops.
        if( totSz + elem.getPayloadSize() <= m_saveThreshold )
        {
          if( elem.getPayload() == null )
          {
            // agressively try to get read back as long as we have the memory.
            if( !(((SavableQElement)elem).isAsyncReq()) )
            {
              if( !((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgramAsync("SonicMQ.routingQueue", 
                                                                                       elem.getTracking()) )
              {
                return;
              }

              ((SavableQElement)elem).setAsyncReq();
            }
          }

          // Payloads already in memory count toward the total too.
          totSz = totSz + elem.getPayloadSize();
        }
        else
          break;
      }
    }

  }

  public synchronized void setRemoveFlag()
  {
    m_remove = true;
  }

  public synchronized void unsetRemoveFlag()
  {
    m_remove = false;
  }

  public synchronized boolean getRemoveFlag()
  {
    return m_remove;
  }

  /**
   * Gateway messages have been flushed from the
   * routing queue.
   */
  void notifyClear ()
  {
    if ( checkDebugFlags( 64 ) )
      debug( "PendingQueue:notifyClear(" + m_qName + ")" );

    m_routingListener.clear( m_qName );
  }

  /**
   * A gateway message has been added to the
   * pending queue.
   *
   * @param m IMgram
   */
  void notifyEnqueue ( IMgram m )
  {
    if ( checkDebugFlags (64) )
    {
      debug("PendingQueue:notifyEnqueue(" +
            m_totalEnqueuedCount + ")" + m );
    }
    m_routingListener.messageAdded(m);
  }

  /**
   * A gateway message has been removed from the
   * pending queue.
   *
   * @param m IMgram
   */
  void notifyDequeue ( IMgram m )
  {
    if ( checkDebugFlags (64) )
    {
      debug("PendingQueue:notifyDequeue(" +
            m_totalEnqueuedCount + ")" + m );
    }
    m_routingListener.messageRemoved(m);
  }

  /**
   * A gateway message has been re-added to the
   * pending queue.
   *
   * @param m IMgram
   */
  void notifyReenqueue ( IMgram m )
  {
    if ( checkDebugFlags (64) )
    {
      debug("PendingQueue:notifyReenqueue(" +
            m_totalEnqueuedCount + ")" + m );
    }
    // A reenqueue is reported to the listener as an added message, the same as an enqueue.
    m_routingListener.messageAdded(m);
  }

    /**
   * Sets the removeMessage flag and the reason for removing the messages to true
   * @param reasonCode The reason for removing the messages
   */
  public synchronized void setRemoveMessages(int reasonCode)
  {
    m_removeMessages = true;
    m_removeMessagesReasonCode = reasonCode;
  }

  /**
   * @return The reason for the messages being moved.
   */
  public synchronized int getRemoveMessagesReasonCode()
  {
    return m_removeMessagesReasonCode;
  }

  /**
   * @return The flag that indicates that the messages have to be removed due to clearing the queue or some other reason
   */
  public synchronized boolean getRemoveMessagesFlag()
  {
    return m_removeMessages;
  }

  private void linkInMemory( SavableQElement newLast, int prio )
  {
    // Appends at the tail of the band, just before token[prio], so within a band the list runs
    // from oldest to newest.
    QToken    token   = m_inMemoryListTokens[prio];
    QElement  oldLast = token.m_prev;

    if( oldLast instanceof QToken)
    {
      // last element of list is currently at higher priority
      oldLast.m_next = (QElement)newLast;
    }
    else
    {
      ((SavableQElement)oldLast).setNextInMemory( newLast );
    }

    newLast.setPrevInMemory( oldLast );
    newLast.setNextInMemory( token );
    
    token.m_prev = newLast;

    m_currentInMemorySize += newLast.getPayloadSize();
  }

  private void relinkInMemory( SavableQElement newFirst, int prio )
  {
    // Inserts at the head of the band, just after token[prio+1], so a reenqueued message is again
    // first of its priority.
    QToken    token    = m_inMemoryListTokens[prio+1];
    QElement  oldFirst = token.m_next;

    if( oldFirst instanceof QToken)
    {
      // first element of list is currently at lower priority
      oldFirst.m_prev = (QElement)newFirst;
    }
    else
    {
      ((SavableQElement)oldFirst).setPrevInMemory( newFirst );
    }

    newFirst.setNextInMemory( oldFirst );
    newFirst.setPrevInMemory( token );
    
    token.m_next = newFirst;

    m_currentInMemorySize += newFirst.getPayloadSize();
  }


  private void delinkInMemory( SavableQElement sqe )
  {
    QElement    prev = sqe.getPrevInMemory();
    QElement    next = sqe.getNextInMemory();

    // Null links mean the element is not on the in-memory list, either never linked or already
    // delinked. Repeated calls are then no-ops and the size is not subtracted twice.
    if( prev == null || next == null )
      return;

    if( prev instanceof QToken)
    {
      // first element of list is currently at lower priority
      prev.setNext( next );
    }
    else
    {
      ((SavableQElement)prev).setNextInMemory( next );
    }

    if( next instanceof QToken)
    {
      // last element of list is currently at higher priority
      next.setPrevious( prev );
    }
    else
    {
      ((SavableQElement)next).setPrevInMemory( prev );
    }


    // Clearing both links is what makes a second delink a no-op.
    sqe.setPrevInMemory(null);
    sqe.setNextInMemory(null);

    m_currentInMemorySize -= sqe.getPayloadSize();
  }

  private void enforceSaveThreshold()
  {
    // The walk starts at the newest in-memory element of priority 0 and moves backwards through
    // each band in rising priority, so low-priority, most recently linked payloads are released
    // first. It stops as soon as the in-memory size is back within the threshold.
    QElement elem = m_inMemoryListTokens[0].getPrevious();
    IMgram mg;

    while( elem != null )
    {
      if( m_currentInMemorySize <= m_saveThreshold )
        break;
      if (elem instanceof QToken)
      {
        elem = elem.getPrevious();
        continue;
      }

      SavableQElement sqe = (SavableQElement)elem;

      mg = (IMgram)sqe.getPayload();

      if( mg == null )
        throw new EAssertFailure("InMemory SavableQElement does not have payload in memory: " + sqe.toString()  );

      // if it has been saved and not already written, must be in toBeWritten state
      // set the post process bit, the save that is scheduled will
      // write to the db.
      // if it is not saved and does not have an associated payload,
      // which is the case if it is a tracking only SavableQElement
      // that has been read in from the db, this is a no-op
      // 
      // if it is not saved and does have an associated payload,
      // and it is not a tracking only SavableQElement
      // write the payload to the db
      // and mark page as being saved

      if (sqe.isSaved() && !(sqe.isInDB()))
      {
        // has been scheduled for saving
        // set postProc Bit
        sqe.setPostProcess();
      }
      else 
      if (!sqe.isInDB() && !mg.getBrokerHandle().isFromDB())
      {
        //ok need to write the payload to the database now.
        sqe.setPostProcess();

        ((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg("SonicMQ.routingQueue", sqe);
        sqe.setSaved();
      }
      else
      {
              //means it was read in from db
              // and requires no memory! releasing object
              // will not corrupt structures as it is
              // tracking only 
              // already tagged as post processed 

        sqe.setSaved() ;
        sqe.setInDB();
        sqe.setPostProcess();
        sqe.setPayload(null); //free up the space!
      }

      sqe.unsetAsyncReq(); //  just in case!

      // The previous link must be read before delinking, since delinkInMemory nulls both links of
      // sqe.
      elem = sqe.getPrevInMemory(); 
      
      delinkInMemory( sqe );
                
    } // while
  }

public synchronized String getDebugInfo()
{
    StringBuffer buf = new StringBuffer();

    buf.append( "CurrentSize= ");
    buf.append( getCurrentEnqueuedSize() );
    buf.append( " InMemorySize= ");
    buf.append( m_currentInMemorySize );

    return buf.toString();
}
}
