package progress.message.zclient;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

/**
 * Instances of this class handle producer flow control for jms p2p destinations.
 */
public class PTPFlowControlHandlerP28 extends DebugObject implements IPTPFlowControlHandler
{
  /**
   * The parent queue managed by this Nack list.
   */
  IFlowControllableOutputQueue m_queue;

  IOutboundContext m_outboundContext;
  
  /**
   * The actual output queue this handler manages.
   */
  PriorityQueue         m_outQueue;
  
  PrioQueueLimiter       m_outLimiter;
  
  IndexedList m_pendingQueue;
  
  /**
   * Number of blocked messages, both ptp and pub/sub.
   */
  private int m_blockedCount = 0; 
  
  /**
   * The list of blocked ptp destinations.
   */
  Hashtable m_ptpBlocked;

  /**
   * Manages Pub/Sub blocking
   */ 
  PSBlockedList m_psBlocked;
  
  /**
   * Constructor.
   *
   * @param queue the queue managed by this Nack list.
   */
  public PTPFlowControlHandlerP28(IFlowControllableOutputQueue queue,
                              IOutboundContext outboundContext)
  {
    // The debug name is only built when global debugging is on; otherwise the base object gets
    // null.
    super((DebugState.GLOBAL_DEBUG_ON) ? "PTPFlowControlHandler" : null);
    m_ptpBlocked = new Hashtable();
    m_psBlocked = new PSBlockedList();

    m_queue = queue;
    m_outboundContext = outboundContext;

    m_outQueue    = queue.getOutputQueue();
    m_outLimiter  = queue.getOutputQueueLimiter();
    m_pendingQueue= queue.getQueueMsgPendingQueue();
  }
  
  /**
   * Handle incoming flow control messages.
   */
  public void handlePTPFlowControlMgram(IMgram m)
  {
    // Any mgram type other than the flow control type is logged as severe and otherwise ignored.
    if(m.getType() != 37)
    {
      SessionConfig.logMessage("Unexpected flow control received.",SessionConfig.SEVERE);
      return;
    }

    IPTPFlowControlHandle handle = m.getPTPFlowControlHandle();
    
    if( DEBUG)
      debug("PTP Flow Control mgram received: "+ handle.getSubType());
    
    // Sub-type 1 blocks a destination, 2 begins a resume and 4 completes it; any other sub-type is
    // ignored.
    switch(handle.getSubType())
    {
      case 1:
        // State changes run under the outbound context's sync object; onNack and onResumeBegin
        // expect to be called while it is held.
        synchronized (m_outboundContext.getSyncObj()){
          onBlock(handle);
        }
        
        // The callback is made after the lock is released.
        if(CALLBACK) callback("", 101,
                              new Object [] {handle.getFlowSubject().getJMSName(),
                                             handle.getRouting(), m_outboundContext.getUid(), m_outboundContext.getAppid()} );

        break;
      // The resume begin is acknowledged by rewriting its sub-type to 3 and sending the same mgram
      // back. This happens before local state changes and outside the sync lock.
      case 2:
        //ack it.
        handle.setSubType((byte) 3);
        m_outboundContext.sendThrough(m);
        
        synchronized (m_outboundContext.getSyncObj()){
          onResumeBegin(handle);
        }
        
        if(CALLBACK) callback("", 102,
                              new Object [] {handle.getFlowSubject().getJMSName(),
                                             handle.getRouting(), m_outboundContext.getUid(), m_outboundContext.getAppid()} );
        break;
        
      case 4:
        synchronized (m_outboundContext.getSyncObj()){
          onResumeComplete(handle);
        }
        
        if(CALLBACK) callback("", 103,
                              new Object [] {handle.getFlowSubject().getJMSName(),
                                             handle.getRouting(), m_outboundContext.getUid(), m_outboundContext.getAppid()} );
        break;
        
      default:
        break;
    }
  }
  
  /**
   * Handle nack mgrams. Looks up the nacked message in the pending queue and hands it to the blocked lists. 
   */
  public INackable handleNack(IMgram nack)
  {
    // The nack's tracking number is the key into the pending queue of sent but unacknowledged
    // messages.
    long tracking = nack.getAckHandle().getTrackingNumber();
    INackable nackable = null;
    synchronized (m_outboundContext.getSyncObj()){
      
      nackable =(INackable)m_pendingQueue.get(tracking);
      // A null result means no pending message matches the tracking number; nothing is changed and
      // null is returned.
      if(nackable == null) 
        // Nothing to do.
        return nackable;
 
      // Pub/sub nacks are blocked per subject; PTP nacks are blocked per routing and subject key.
      if(nackable.isPubSub())
        m_psBlocked.onNack(nackable);
      else
        onNack(nackable);
      
      if(CALLBACK) callback("", 100,
          new Object [] {nackable.getSubject().getJMSName(),
                         nackable.getRouting(), m_outboundContext.getUid(), m_outboundContext.getAppid()} );        
    }

    return nackable;
  }
  
  /**
   * Intercept messages to blocked destinations and add them to the unsent list.
   * 
   * @param paramNackable The nackable that is somehow blocked.
   */
  public final boolean interceptBlocked(INackable paramNackable)
  {
    if(paramNackable.isPubSub())
      return m_psBlocked.checkBlocked(paramNackable);
    else
    {
      // A null key, for example from a multi-subject or unset subject, is never treated as
      // blocked.
      String fcDest = buildFullDestinationName(paramNackable);
      if(fcDest != null && m_ptpBlocked.containsKey(fcDest))
      {
        if( DEBUG)
          debug(m_queue.getFlowControlName() +": Handling blocked on: " +fcDest + " trk: "+ paramNackable.getGuarenteedTrackingNum());
        
        // A discardable message to a blocked destination is swallowed. True is returned so the
        // caller does not send it, but it is neither stored nor counted.
        if(paramNackable.isDiscardable())
          return true;
        
        BlockedDestList bdl = (BlockedDestList)m_ptpBlocked.get(fcDest);
        bdl.addUnsent(paramNackable);
        // m_blockedCount covers every message held in both the PTP and pub/sub lists; each path
        // that releases a message must decrement it.
        m_blockedCount++;
        return true;
      }
    }
    return false;
  }
  
  /**
   * Quick check if the blocked list is empty.
   */
  public final boolean hasBlocked()
  {
    // This reads the shared counter only, so it reports pub/sub and PTP blocking together.
    return (m_blockedCount > 0);
  }
  
  /**
   * Handle a Nack mgram. Expects to be called whilst holding the sync object.  
   */
  private final void onNack(INackable paramNackable)
  {
    String blockedDest = buildFullDestinationName(paramNackable);
    BlockedDestList bdl =(BlockedDestList)m_ptpBlocked.get(blockedDest);
    boolean notify = false;
    
    if(DEBUG)
      debug(m_queue.getFlowControlName()+ ": Handling Nack for " +blockedDest + " trk: " + paramNackable.getGuarenteedTrackingNum());
    
    // A null list means the destination is not blocked, so the nacked message simply goes back on
    // the output queue.
    if(bdl != null)
    {
      synchronized (bdl)
      {
        // While resuming, nacks bypass the blocked list so they are resent at once rather than
        // waiting for resume complete.
        if(bdl.isResuming() )
        {
          if(DEBUG)
            debug(m_queue.getFlowControlName()+ ": Putting Nack on OQ for " +blockedDest +blockedDest + " trk: " + paramNackable.getGuarenteedTrackingNum());
          m_outQueue.enqueue(paramNackable, paramNackable.getPriority());
          // On each path the nacked message's limiter size is added back to the output limiter,
          // whether it is queued or held.
          m_outLimiter.add(paramNackable.getLimiterSize(), paramNackable.getPriority());
          notify = true;
        }
        else
        {
          if(DEBUG)
            debug(m_queue.getFlowControlName()+ ": Putting Nack on block list for " +blockedDest + " trk: " + paramNackable.getGuarenteedTrackingNum());
          bdl.addNacked(paramNackable);
          m_outLimiter.add(paramNackable.getLimiterSize(), paramNackable.getPriority());
          // Only held messages are counted; a message put on the output queue is not blocked.
          m_blockedCount++;
        }
      }   
    }
    else
    {
      if(DEBUG)
        debug(m_queue.getFlowControlName()+ ": Reenqueuing Nack on block list for " +blockedDest + " trk: " + paramNackable.getGuarenteedTrackingNum());
      m_outQueue.enqueue(paramNackable, paramNackable.getPriority());
      m_outLimiter.add(paramNackable.getLimiterSize(), paramNackable.getPriority());
      notify = true;
    }
    
    // Senders waiting on flow control are woken only when something was put on the output queue.
    if(notify) m_outboundContext.notifyPTPFlowControlRelease();
  }
  
  
  
  /**
   * Handle the block mgram.
   */
  private final void onBlock(IPTPFlowControlHandle handle)
  {
    // Pub/sub blocks are tracked by subject in PSBlockedList and never create a PTP entry.
    if(handle.isPubSub())
    {
      m_psBlocked.onBlock(handle);
      return;
    }
    
    // Remove all messages already on output queue going to blocked destinations. Drop discardable messages.
    String blockedDest = buildFullDestinationName(handle.getRouting(), handle.getFlowSubject(), handle.isPubSub());
    
    if(DEBUG)
      debug(m_queue.getFlowControlName()+ ": Removing blocked messages from outqueue - dest = "+blockedDest);
    
    BlockedDestList bdl = (BlockedDestList)m_ptpBlocked.get(blockedDest);
    // A repeated block for the same destination reuses the existing list, so earlier held messages
    // are kept.
    if(bdl == null)
    {
      bdl = new BlockedDestList(blockedDest);
      m_ptpBlocked.put(blockedDest,bdl);
    }
    
    // Scan the entire queue, building a new queue with only non-blocked destinations.
    PriorityQueue tempPQ = new PriorityQueue(m_outQueue.getNumPriorities());
    String dest = null;
    INackable nackable = null;
    while(!m_outQueue.isEmpty())
    {
      nackable = (INackable)m_outQueue.dequeue();
      dest = buildFullDestinationName(nackable );
      if(dest != null && dest.equals(blockedDest))
      {
        // Discardable messages for the blocked destination are dropped here rather than held.
        if(nackable.isDiscardable())
        {
          if(DEBUG)
            debug("Dropping discardable message");
          m_outLimiter.add(-nackable.getLimiterSize(), nackable.getPriority());
          continue;
        }
        
        if(DEBUG)
          debug(m_queue.getFlowControlName()+ ": Adding to blocked for dest: " + blockedDest + " trk: " + nackable.getGuarenteedTrackingNum());

        bdl.addUnsent(nackable);
        m_blockedCount++;
      }
      else
        tempPQ.enqueue(nackable, nackable.getPriority());
    }

    nackable = null;

    // Waiters are notified only if the rebuilt queue is not empty.
    boolean notify = !tempPQ.isEmpty();   
    // Swap queues.
    while(!tempPQ.isEmpty())
    {
      nackable = (INackable)tempPQ.dequeue();
      m_outQueue.enqueue(nackable, nackable.getPriority());
    }
    
    if(notify) m_outboundContext.notifyPTPFlowControlRelease();
  }
  
  /**
   * Handle the resume start mgram. Expects to be called whilst holding the sync object.
   */
  private final void onResumeBegin(IPTPFlowControlHandle handle)
  {
    // Re-enqueue all nacked. Will be released when the resume complete comes through.
    if(handle.isPubSub())
    {
      if( DEBUG)
        debug(m_queue.getFlowControlName()+ ": Handling Pub/Sub Resume begin on "+ 
            handle.getFlowSubject().getSubjectString());
      
      m_psBlocked.onResumeBegin(handle);
    }
    else
    {
      String dest = buildFullDestinationName(handle.getRouting(), handle.getFlowSubject(), 
                                             handle.isPubSub());
      
      BlockedDestList bdl = (BlockedDestList)m_ptpBlocked.get(dest);
      
      if( DEBUG)
        debug(" PtpFlowControlHandler.onResumeBegin: "+ m_queue.getFlowControlName()+ 
              ": Handling Resume begin on "+ dest+ " m_ptpBlocked.size " +m_ptpBlocked.size()
              +" "+m_outboundContext);
      
      if(bdl != null)
      {
        synchronized (bdl)
        {
          // Resuming is set first so that nacks arriving from now on go straight to the output
          // queue in onNack.
          bdl.setResuming(true);
          // Popping the stack decides the order in which held nacks are re-enqueued.
          Stack nacked = bdl.buildOrderedNackStack();
          
          if(!nacked.isEmpty())
          {
            INackable nackable = null;
            while(!nacked.isEmpty())
            {
              nackable = (INackable)nacked.pop();
              if(DEBUG)
                debug(m_queue.getFlowControlName()+ ": Reenqueuing on Resume begin on "+ dest +" trk: " + nackable.getGuarenteedTrackingNum());
              
              m_outQueue.enqueue(nackable, nackable.getPriority());
              // Each re-enqueued nack leaves the blocked count. Unsent messages stay held until
              // resume complete.
              m_blockedCount--;
            }

            m_outboundContext.notifyPTPFlowControlRelease();
          }
        }
      }
      
      // Resumed is reported even when no list exists for the destination.
      m_outboundContext.notifyPTPResumed(dest);
    }
  }
  
  /**
   * Handle the resume complete mgram. Queue up the unsent messages.
   */
  private final void onResumeComplete(IPTPFlowControlHandle handle)
  {
    if(handle.isPubSub())
    {
      if( DEBUG)
        debug(m_queue.getFlowControlName()+ ": Handling Pub/Sub ResumeComplete on "+ 
            handle.getFlowSubject().getSubjectString());
      m_psBlocked.onResumeComplete(handle);
    }
    else
    {
      String dest = buildFullDestinationName(handle.getRouting(), handle.getFlowSubject(), 
                                             handle.isPubSub());
      // Removing the entry first unblocks the destination, so interceptBlocked stops holding new
      // messages for it.
      BlockedDestList bdl = (BlockedDestList)m_ptpBlocked.remove(dest);
      
      if(DEBUG)
        debug(m_queue.getFlowControlName()+ ": Handling resume complete for: "+dest);
      
      if(bdl != null)
      {
        boolean notify = false;
        synchronized (bdl)
        {
          // Resuming is cleared on the removed list because no later nack will find it in the map.
          bdl.setResuming(false);
          Stack unsent = bdl.buildOrderedUnsentStack();
          notify = !unsent.isEmpty();
          INackable nackable = null;
          while (!unsent.isEmpty())
          {
            nackable = (INackable)unsent.pop();
            m_outQueue.enqueue(nackable, nackable.getPriority());
            m_blockedCount--;
            
            if(DEBUG)
              debug(m_queue.getFlowControlName() + ": Reenqueuing for: "+dest +" trk: "+ nackable.getGuarenteedTrackingNum());
          }
        }
        // Notification happens after the list's lock is released and only if something was queued.
        if(notify) m_outboundContext.notifyPTPFlowControlRelease();
      }
    }
  }
  
  /**
   * Quick check for the existence of a subject/routing combo.
   */
  public final boolean isDestinationBlocked(String routing, ISubject subject, boolean isPubSub)
  {
    if(isPubSub)
      return m_psBlocked.isBlocked(subject);
    else
    {
      String fcDest = buildFullDestinationName(routing, subject, isPubSub);
      // Only the PTP map is consulted on this path; a null key is never blocked.
      if(fcDest != null && m_ptpBlocked.containsKey(fcDest))
        return true;
      else 
        return false;
    }
  }
  
  /**
   * Remove expired from the nack list.
   * 
   * @param expChecker The class that checks for expired - stateful.
   * @param resultsContainer Vector to hold expired messages.
   */
  public void removeExpired(IExpireCheck expChecker, Vector resultsContainer)
  {
    boolean notify = false;
    
    if(!m_ptpBlocked.isEmpty())
    {
      // Each destination list is emptied into a stack and refilled with the messages that have not
      // expired; expired ones are collected instead.
      synchronized (m_ptpBlocked)
      {
        BlockedDestList bdl = null;
        Stack unsent = null;
        Stack nacked = null;
        INackable nackable = null;
        
        // For each destination.
        Enumeration enu = m_ptpBlocked.elements();
        while(enu.hasMoreElements())
        {
          bdl = (BlockedDestList)enu.nextElement();
          synchronized (bdl)
          {
            nacked = bdl.buildOrderedNackStack();
            // Nacked list
            while(!nacked.isEmpty())
            {
              nackable = (INackable)nacked.pop();
              if(expChecker.isMsgExpired(nackable))
              {
                // Expired messages have their limiter size released and leave the blocked count.
                resultsContainer = decrementOutgoingMsgQueueLimiter(nackable, resultsContainer);
                notify = true;
              }
              else
                bdl.addNacked(nackable);
            }
            
            unsent = bdl.buildOrderedUnsentStack();
            // Unsent list
            while(!unsent.isEmpty())
            {
              nackable = (INackable)unsent.pop();
              if(expChecker.isMsgExpired(nackable))
              {
                resultsContainer = decrementOutgoingMsgQueueLimiter(nackable, resultsContainer);
                notify = true;
              }
              else
                bdl.addUnsent(nackable);
            }
          }
        }
      }
    }

    // Pub/Sub blocked messages are not checked for expiry here.
    
    if(notify) m_outboundContext.notifyPTPFlowControlRelease();
    
  }
  
  /**
   * Releases the limiter space of an expired message and adds it to the result container,
   * creating the container if needed.
   */
  private Vector decrementOutgoingMsgQueueLimiter(INackable nackable, Vector resultContainerParam)
  {
    Vector resultContainer = resultContainerParam;
    // The negative size gives back the limiter space this message held.
    m_outLimiter.add(-nackable.getLimiterSize(), nackable.getPriority());
    
    // A null container is replaced by a new Vector, which is returned.
    if(resultContainer == null)
      resultContainer = new Vector();
    
    resultContainer.addElement(nackable);
    m_blockedCount--;

    return resultContainer;
  }
  
  /**
   * Build the key value.
   * @param nackable A nackable, either fc or otherwise   
   * @return The key - likely a subject or subject/routing combination.
   */
  private final String buildFullDestinationName(INackable nackable)
  {
    // Messages with no subject, or an unset subject, get no key and so are never PTP-blocked.
    if(nackable == null || nackable.getSubject() == null || !nackable.getSubject().isSubjectSet())
      return null;

    return buildFullDestinationName( nackable.getRouting(), nackable.getSubject(), nackable.isPubSub());
  }
  
  //Build the key value.
  private final String buildFullDestinationName(String routing, ISubject subject, boolean isPubSub)
  {
    // Multi-subjects have no single key and return null.
    if(subject == null || !subject.isSubjectSet() || subject.isMultiSubject()) 
      return null;

    //***** Create key for the map
    String dest = null;

    // The key is the subject alone for pub/sub or null routing. Otherwise it is routing, "::",
    // subject: routing "r" with subject "s" gives "r::s", and empty routing gives "::s".
    if(routing == null || isPubSub)
      dest = subject.getSubjectString();
    else 
    {
      if (routing.equals("")) 
        dest = "::" + subject.getSubjectString();
      else              
        dest = routing + "::" + subject.getSubjectString();
    }
    
    return dest;
  }
  
  /**
   * Dump all blocked messages.
   * */
  public final void dropBlocked()
  {
    if(!m_ptpBlocked.isEmpty())
    {
      Enumeration enu = m_ptpBlocked.keys();
      Object dest = null;
      BlockedDestList bdl = null;
      
      while(enu.hasMoreElements())
      {
        dest = enu.nextElement();
        bdl  = (BlockedDestList)m_ptpBlocked.remove(dest);
        // Held PTP messages are discarded, not re-sent.
        bdl.emptyBlockedList();
      }
    }
    
    m_psBlocked.dropBlocked();
    // The count is reset once after both lists are dropped, since neither list's drop adjusts it.
    m_blockedCount = 0;
    // Waiters are notified unconditionally.
    m_outboundContext.notifyPTPFlowControlRelease();
  }
  
  /**
   * Return everything to the Output Queue
   */
  public final void releaseAll()
  {

    Iterator ptpBlocked = m_ptpBlocked.values().iterator();
    
    // Purge blocked messages and reenqueue
    while(ptpBlocked.hasNext())
    {
      BlockedDestList bdl = (BlockedDestList)ptpBlocked.next();
      // Nacked and unsent messages of every PTP destination are put back on the output queue in
      // stack pop order.
      Stack msgs = bdl.buildOrderedStack();
      INackable nackable = null;
      while (!msgs.isEmpty())
      {
        nackable = (INackable)msgs.pop();
        if(DEBUG)
          debug(m_queue.getFlowControlName()+ ": Reenqueuing on releaseAll on "+ buildFullDestinationName(nackable) +" trk: "+ nackable.getGuarenteedTrackingNum());
        m_outQueue.enqueue(nackable, nackable.getPriority());
      }
    }
    
    m_ptpBlocked.clear();
    m_psBlocked.releaseAll();
    
    // The count is reset once at the end instead of per message.
    m_blockedCount = 0;
    m_outboundContext.notifyPTPFlowControlRelease();
  }

  /**
   * Get an array of list of blocked destinations. 
   *
   */
  public final String [] getBlockedDestinations()
  {
    // The array is sized from the PTP keys plus the peer-blocked subjects, so it matches the two
    // loops below only if neither set changes meanwhile.
    int count = m_ptpBlocked.size() + m_psBlocked.m_peerBlocked.size();
    String [] list = new String[count];
    int index = 0;
    
    Enumeration enu = m_ptpBlocked.keys();
    while(enu.hasMoreElements())
    {
      list[index++] = (String)(enu.nextElement());
    }
    
    Iterator i = m_psBlocked.m_peerBlocked.iterator();
    ISubject blockedSub = null;
    while(i.hasNext())
    {
      blockedSub = (ISubject)i.next();
      list[index++] = blockedSub.getJMSName();
    }
    
    return list;
  }

  //  -- Inner class to manage pubsub blocking messages. Pub/Sub blocking acts on subject level rather then
  //       dest+routing so is more complicated and will be handled differently then the ptp messages.
  private class PSBlockedList
  {
    /** Subjects that we are peer blocked on - message from broker. */
    private HashSet m_peerBlocked = new HashSet();
    /** Subjects implicitly blocked by either peer blocked or messages in lists below. */
    private HashSet m_implicitlyBlocked = new HashSet();
    /** List of messages unsent but blocked. */
    private LinkedList m_unsentQueue = new LinkedList();
    /** List of messages nacked but blocked. */
    private LinkedList m_nackedQueue = new LinkedList();

    /** Check if this should be intercepted and checked in the block list. */
    final boolean checkBlocked(INackable paramNackable)
    {
      // Pub/sub checks use the implicit set, which includes subjects with held messages as well as
      // peer-blocked ones. A new message therefore cannot overtake an earlier held one on the same
      // subject.
      ISubject subject = paramNackable.getSubject();

      if (subject != null && subject.isSubjectSet())
      {
        if (isBlocked(subject, m_implicitlyBlocked))
        {
          if(paramNackable.isDiscardable())
            return true;
          
          if(DEBUG)
            debug("CheckBlocked: Adding to PS unsent list sub: " + subject.getSubjectString()+ 
                  " trk: " + paramNackable.getGuarenteedTrackingNum());
          
          addUnsent(paramNackable);
          // Nothing else to do.
          return true;
        }
      }
      return false;
    }

    /**
     * Check to see if this subject is implicitly blocked.
     */
    final boolean isBlocked(ISubject subject)
    {
      if (subject == null) return false;
      return isBlocked(subject, m_implicitlyBlocked);
    }
    
    /**
     * Check to see if this subject is blocked in a custom list.
     * @return true - is blocked. false - not blocked.
     */
    private final boolean isBlocked(ISubject subject, HashSet blockedSubjects)
    {
      // An empty set is answered without iterating multi-subjects.
      if (blockedSubjects.isEmpty())
        return false;

      // A multi-subject is blocked if any of its component subjects is in the set.
      if(subject.isMultiSubject())
      {
        Iterator i = subject.getMultiSubjects();
        while(i.hasNext())
        {
          if(blockedSubjects.contains( i.next()))
            return true;
        }
        return false;
      }
      else
        return blockedSubjects.contains(subject);
    }

    /** 
     * Add the element to the unsent list.
     **/
    private final void addUnsent(INackable paramNackable)
    {
      if (DEBUG)
        debug("Adding to unsent list: " + paramNackable.getSubject().getSubjectString()+
            " trk: "+ paramNackable.getGuarenteedTrackingNum());
      
      m_unsentQueue.add(paramNackable);
      addBlocked(paramNackable.getSubject(), m_implicitlyBlocked);
      m_blockedCount++;
    }

    /**
     * Add all the subjects in the unbuilt subject to the blocked set.
     */
    private void addBlocked(ISubject s, HashSet set)
    {
      // Multi-subjects are flattened so the sets hold only single subjects.
      if (s.isMultiSubject())
      {
        Iterator i = s.getMultiSubjects();
        while (i.hasNext())
        {
          addBlocked( (ISubject)i.next(), set);
        }
      }
      else
        set.add(s);
    }
    
    private void removeBlocked(ISubject s, HashSet set)
    {
      if (s.isMultiSubject())
      {
        Iterator i = s.getMultiSubjects();
        while (i.hasNext())
        {
          removeBlocked( (ISubject)i.next(), set);
        }
      }
      else
        set.remove(s);
    }

    
    
    /** Add to the unsent list all that are dependent on the given subject. */
    final void onBlock(IPTPFlowControlHandle handle)
    {
      ISubject blockSubject = handle.getFlowSubject();

      if (DEBUG)
        debug("onBlock BEGIN for " + handle.getFlowSubject()+ this);

      // The subject goes into both sets: the peer set records the broker's block and the implicit
      // set stops new sends.
      addBlocked(handle.getFlowSubject(), m_peerBlocked);
      addBlocked(handle.getFlowSubject(), m_implicitlyBlocked);

      PriorityQueue.PriorityQueueElement elem = null;

      // Scan the entire queue, building a new queue with only non-blocked destinations.
      PriorityQueue tempPQ = new PriorityQueue(m_outQueue.getNumPriorities());
      INackable nackable = null;
      while (!m_outQueue.isEmpty())
      {
        elem = m_outQueue.dequeueElem();
        nackable = (INackable) elem.m_payload;

        // Pub/Sub check, subject level.
        ISubject subject = nackable.getSubject();
        // Any message whose subject intersects the blocked subject is held, including
        // multi-subjects that only partly overlap.
        if (subject != null && subject.hasIntersect(blockSubject))
        {
          if (nackable.isDiscardable())
          {
            // Dropped discardable messages give back their limiter space here.
            m_outLimiter.add(-nackable.getLimiterSize(), nackable.getPriority());
            continue;
          }
          
          if(DEBUG)
            debug(m_queue.getFlowControlName()+ ": OnBlock for  " + blockSubject.getSubjectString() + 
                "Adding subject " + nackable.getSubject().getSubjectString()+ " trk: " + nackable.getGuarenteedTrackingNum());
           
          addUnsent(nackable);
        } 
        else
          tempPQ.enqueue(nackable, nackable.getPriority());
      }

      nackable = null;


      boolean notify = !tempPQ.isEmpty();
      // Swap queues.
      while (!tempPQ.isEmpty())
      {
        elem = tempPQ.dequeueElem();
        // The element keeps its original priority when put back.
        m_outQueue.enqueue(elem.m_payload, elem.m_prio);
      }

      if (notify)
        m_outboundContext.notifyPTPFlowControlRelease();
      
      if (DEBUG)
        debug("onBlock END for " + handle.getFlowSubject()+ this);
    }

    /** 
     * Add the nack to the nack list. BUT, if it is not implicitely blocked - reenqueue since it is the 
     * only way that we will be enqueuing it.
     */
    final INackable onNack(INackable paramNackable)
    {
      // A nack is held only while its subject is implicitly blocked; otherwise resending it now is
      // the only way it gets sent again.
      if (isBlocked(paramNackable.getSubject(),  m_implicitlyBlocked))
      {
        if (DEBUG)
          debug(m_queue.getFlowControlName()+ ": PS Adding nack to nack list "
                + paramNackable.getSubject().getSubjectString() + " trk: " + paramNackable.getGuarenteedTrackingNum());
        
        m_nackedQueue.add(paramNackable);
        m_blockedCount++;
        // As on the PTP path, a nacked message's limiter size is added back whether it is held or
        // queued.
        m_outLimiter.add(paramNackable.getLimiterSize(), paramNackable.getPriority());
        
        // Holding the nack also marks its subjects implicitly blocked, so later sends queue behind
        // it.
        addBlocked(paramNackable.getSubject(), m_implicitlyBlocked);        
      }
      else
      {
        if(DEBUG)
          debug(m_queue.getFlowControlName()+ ": PS Reenqueuing Nack with no block list list for "+ 
              paramNackable.getSubject().getSubjectString() +" trk: " + paramNackable.getGuarenteedTrackingNum());
        m_outQueue.enqueue(paramNackable, paramNackable.getPriority());
        m_outLimiter.add(paramNackable.getLimiterSize(), paramNackable.getPriority());
        m_outboundContext.notifyPTPFlowControlRelease(); 
      }
      
      return paramNackable;
    }

    /**
     * Remove the blocking subject from the peer blocked list. For each subsequent
     * nack element that is no longer blocked, just put it up on the queue so it can get re-passed.
     */
    final void onResumeBegin(IPTPFlowControlHandle handle)
    {
      if (DEBUG)
        debug("ResumeBegin START for " + handle.getFlowSubject()+ this);

      // Only the peer block is lifted here; the implicit set still holds new sends until resume
      // complete.
      removeBlocked(handle.getFlowSubject(), m_peerBlocked);
      
      // List to run through to repass all nacked messages.
      boolean notify = false;
      INackable nackable = null;
      int i = 0;
      for (; i < m_nackedQueue.size(); i++)
      {
        nackable = (INackable) m_nackedQueue.get(i);
        // The loop stops at the first nack still peer-blocked, so later nacks are never resent
        // ahead of it.
        if (!isBlocked(nackable.getSubject(), m_peerBlocked))
        {
          // The index is stepped back because removing shifts the next element into position i.
          m_nackedQueue.remove(i--);
          if (DEBUG)
            debug("Doing RB reenqueue for nacked message: "+ nackable.getSubject().getSubjectString() + 
                "trk: "+ nackable.getGuarenteedTrackingNum());
          // The helper always returns true, so one re-enqueue is enough to cause a notification.
          notify = mOutQueueEnqueue(nackable);
        }
        else
        {
          if (DEBUG)
            debug("PS RB: Found message in nacked that is still peer blocked, bailing: "+ nackable.getSubject().getSubjectString() + 
                "trk: "+ nackable.getGuarenteedTrackingNum());
          break;          
        }
      }

      if (notify)
        m_outboundContext.notifyPTPFlowControlRelease();

      m_outboundContext.notifyPTPResumed(handle.getFlowSubject().getJMSName());
      
      if (DEBUG)
        debug("ResumeBegin DONE for " + handle.getFlowSubject()+ this);
    }

    /**
     * Run through both the unsent queue and nacked queue and reenqueue all messages that are no longer strictly blocked either by 
     * peer blocking or implicit subject blocking.
     */
    final void onResumeComplete(IPTPFlowControlHandle handle)
    {
      if (DEBUG)
        debug("ResumeComplete START for " + handle.getFlowSubject()+ this);

      if (DEBUG)
        debug("Reenqueuing nacked messages:");

      // Set for implicitly blocked subjects, starting with the peer-blocked ones. Once we are sure that they are no longer 
      // blocked on either list, then we can release it.
      HashSet implicitlyBlocked = new HashSet(m_peerBlocked);
      
      boolean notify = false;
      // List to run through to repass all nacked messages.
      INackable nackable = null;
      for (int i = 0; i < m_nackedQueue.size(); i++)
      {
        nackable = (INackable) m_nackedQueue.get(i);

        // A message stays held if its subject is still peer-blocked or an earlier held message on
        // the same subject stays; this keeps per-subject order.
        if (!isBlocked(nackable.getSubject(), m_peerBlocked) && !isBlocked(nackable.getSubject(), implicitlyBlocked))
        {
          m_nackedQueue.remove(i--);
          if (DEBUG)
            debug("Doing RC reenqueue for nacked message: "+ nackable.getSubject().getSubjectString() + 
                "trk: "+ nackable.getGuarenteedTrackingNum());
          notify = mOutQueueEnqueue(nackable);
        }
        else
        {
          if (DEBUG)
            debug("Skipping RC nacked reenqueue b/c message is still blocked: "+ nackable.getSubject().getSubjectString() + 
                "trk: "+ nackable.getGuarenteedTrackingNum());
          addBlocked(nackable.getSubject(), implicitlyBlocked);          
        }
      }

      // Unsent messages are checked after the nacked ones, so a still-held nack also holds back
      // later unsent messages on its subject.
      for (int i = 0; i < m_unsentQueue.size(); i++)
      {
        nackable = (INackable) m_unsentQueue.get(i);

        if (!isBlocked(nackable.getSubject(), m_peerBlocked) && !isBlocked(nackable.getSubject(), implicitlyBlocked))
        {
          m_unsentQueue.remove(i--);
          if (DEBUG)
            debug("Doing RC reenqueue for unsent message: "+ nackable.getSubject().getSubjectString() + 
                "trk: "+ nackable.getGuarenteedTrackingNum());
          
          notify = mOutQueueEnqueue(nackable);
        }
        else
        {
          if (DEBUG)
            debug("Skipping RC unsent reenqueue b/c message is still blocked: "+ nackable.getSubject().getSubjectString() + 
                "trk: "+ nackable.getGuarenteedTrackingNum());
          addBlocked(nackable.getSubject(), implicitlyBlocked);          
        }
      }

      // Reset blocked sets.
      m_implicitlyBlocked = implicitlyBlocked;

      if (notify)
        m_outboundContext.notifyPTPFlowControlRelease();

      if (DEBUG)
        debug("ResumeComplete DONE for " + handle.getFlowSubject()+ this);
    }

    /** Helper method to enqueue on output queue; returns true so the caller sends a notification. */
    private boolean mOutQueueEnqueue(INackable nackable)
    {
      boolean notify;
      notify = true;
      m_outQueue.enqueue(nackable, nackable.getPriority());
      // Every message leaving a pub/sub list through here leaves the blocked count.
      m_blockedCount--;
      return notify;
    }

    /**
     * String representing (basically) the state of the queue. 
     **/
    public String toString()
    {
      return "Nacked Count: " + m_nackedQueue.size() + 
            " Unsent Count: "+ m_unsentQueue.size()+
            " Implicitly Blocked: "+ m_implicitlyBlocked + 
            " Explicitly Blocked: "+ m_peerBlocked;
    }
    
    final boolean isEmpty()
    {
      return (m_unsentQueue.isEmpty() && m_nackedQueue.isEmpty());
    }
    
    final void dropBlocked()
    {
      // Held messages are discarded and the blocked count is left to the caller.
      m_peerBlocked.clear();
      m_implicitlyBlocked.clear();
      m_unsentQueue.clear();
      m_nackedQueue.clear();
    }
    
    final void releaseAll()
    {
      INackable nackable = null;
      // Nacked messages are re-enqueued before unsent ones; the blocked count is left to the
      // caller.
      while(!m_nackedQueue.isEmpty())
      {
        nackable = (INackable)m_nackedQueue.removeFirst();
        
        if (DEBUG)
          debug("Doing releaseAll reenqueue for nacked message: "+ nackable.getSubject().getSubjectString() + 
              "trk: "+ nackable.getGuarenteedTrackingNum());
        
        m_outQueue.enqueue(nackable, nackable.getPriority());
      }
      
      while(!m_unsentQueue.isEmpty())
      {
        nackable = (INackable)m_unsentQueue.removeFirst();

        if (DEBUG)
          debug("Doing releaseAll reenqueue for blocked message: "+ nackable.getSubject().getSubjectString() + 
              "trk: "+ nackable.getGuarenteedTrackingNum());
        
        m_outQueue.enqueue(nackable, nackable.getPriority());
      }
      
      m_peerBlocked.clear();
      m_implicitlyBlocked.clear();
    }
  }
}
