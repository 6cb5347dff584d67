package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Priority queue kept as one doubly linked list. Token p+1 opens priority p and token p closes it,
 * so walking m_next from token m_numPriorities visits the highest priority first. Byte sizes are
 * guarded by m_qSizeLock; counts and links are guarded by this.
 */
public abstract class BaseQueue extends DebugObject
{
  protected final String          m_qName;                       /* this is only for informational purpose */
  protected final int             m_numPriorities;     
  protected       long            m_maxQueueSize;
  protected final IQueueContext   m_bqc; 
  
  protected final QToken          m_queuePriorityToken[];      /* the qtokens, one per priority plus an end token */
  protected final int             m_elementsEnqueuedCount[];   /* per priority, i.e., # elements in this priority */
  protected       int             m_totalEnqueuedCount;        /* total # of elements enqueued in this queue */
  
  private final Object      m_qSizeLock      = new Object();
  private       long        m_totalEnqueuedSize;   /* this is the total size( number of bytes) of the enqueued items - all priority */  
  private       long        m_reservedSize;        /* # of bytes reserved for future enqueues */

  protected      int             m_highestNonEmptyPriority;

  private volatile long          m_minEnqueueTime;
  
  public static final float s_DEFAULT_STOP_FACTOR = 0.9f;
  public static final float s_DEFAULT_RESUME_FACTOR = 0.85f;
  
  
  public BaseQueue(String qName, int numPriorities, int maxQueueSize, IQueueContext bqc) {
    super(DebugState.GLOBAL_DEBUG_ON ? "BaseQueue" : null);

    m_qName           = qName;
    m_numPriorities   = numPriorities;
    m_bqc             = bqc;

    m_queuePriorityToken = new QToken[m_numPriorities+1];        // note, we allocate extra space for the end token
    for (int i = 0; i <= m_numPriorities; i++) {
      m_queuePriorityToken[i] = new QToken();
      
      // Linked so that token[i].m_next is token[i-1]; elements are later inserted between
      // neighbouring tokens.
      if(i > 0) {
              m_queuePriorityToken[i-1].m_prev = m_queuePriorityToken[i];
              m_queuePriorityToken[i].m_next = m_queuePriorityToken[i-1];
      }
    }
    m_elementsEnqueuedCount = new int[m_numPriorities+1];
    for (int i = 0; i < m_numPriorities; i++){
      m_elementsEnqueuedCount[i]=0;
    }    
    m_highestNonEmptyPriority = -1;  //nothing is enqueued - initial value
    
    // size is given in KB; cap at Long.MAX_VALUE to avoid overflow
    long szInKB = maxQueueSize; 	
    // 9007199254740991 is Long.MAX_VALUE / 1024 rounded down; any larger value would overflow on
    // the multiply. E.g. 2048 KB gives 2097152 bytes.
    if(szInKB > 9007199254740991L) {
      m_maxQueueSize =  Long.MAX_VALUE;
    }
    else {
      m_maxQueueSize = szInKB * 1024L;
    }
  }
  
  
  /**
   * 
   * @param elem
   * @param prio
   * @param len
   */
  synchronized void enqueue(QElement elem, int prio, long len) {
    // A null element changes nothing, including the reservation.
    if(elem == null) return;
    
    // link appends at the tail of the priority, so order within a priority is first in, first out.
    link(elem, prio);
        
    //return the reserved size back, actual msg size added next
    updateReservedSize(-len); //need to unreserve first before update total queue size
    
    // The caller is expected to have reserved len beforehand; the reserved size is clamped at
    // zero, so releasing more than was reserved leaves it at zero.
    updateTotalSize(len);    

    incrementEnqueuedCounts(prio);
    
    updateMinEnqueueTime();
  }
  
  /**
   *
   * @param elem
   * @param prio
   * @param preserveRedelivery boolean

   */
  synchronized void reenqueue(QElement elem, int prio, long len, boolean preserveRedelivery) {
    if(elem == null) return;
		
	  byte reenqueues = 0;


	  IMgram m = (IMgram) elem.getPayload();
	  
	  if(m != null) {
	    reenqueues = m.getReenqueueCount(); //this is the OLD reenqueue value, need to be updated first
	  }
	  
	  // Without preserveRedelivery the message is marked as a successor and its count raised. With
	  // it, a successor keeps a count of at least 1 and anything else is reset to 0.
	  if(preserveRedelivery == false) {
      // The count is a byte, so it stops at 127 instead of wrapping negative.
      if(reenqueues < 127) reenqueues++;
	  	if(m != null) {
	  		m.setSuccessor(true);
	  		m.setReenqueueCount(reenqueues);
	  	}
	  }else {
	  	if(m != null && m.isSuccessor() == true) {
	  		reenqueues = (reenqueues == 0)? (byte)1 : reenqueues;
	  	}else {
	  		reenqueues = 0;
	  	}
		}
	  
    elem.setReenqueueCount(reenqueues);
    
    // relink puts the element at the head of its priority, so it comes out before anything
    // enqueued there earlier. Unlike enqueue, no reservation is released.
    relink(elem, prio);

    incrementEnqueuedCounts(prio);

    updateTotalSize(len);
        
    updateMinEnqueueTime();
  }

  protected synchronized void dequeue(QElement elem) {
    // The size drops by getPayloadSize(), so the len passed to enqueue or reenqueue must equal it
    // or the byte total drifts.
    delink(elem);
    decrementEnqueuedCounts(elem.getPriority());
    
    updateTotalSize(-elem.getPayloadSize());
   
    updateMinEnqueueTime();
  }

  
  
  synchronized Object dequeue(int prio) {
    if(prio < 0 || prio > m_numPriorities) {
      return null;
    }

    // if no elements enqueued at priority, we return null
    if (m_elementsEnqueuedCount[prio] == 0)
      return null;

    // Priority p starts right after token p+1.
    QToken token = m_queuePriorityToken[prio + 1]; // artificial array index
    QElement elem  = token.m_next;
    
    dequeue(elem);  //calls above
    
    return elem;
 
  }

  /**
   * Dequeue from the highest non-empty priority.
   * 
   * @return
   */
  synchronized Object dequeue() {
    // While empty, m_highestNonEmptyPriority is -1.
    if (m_totalEnqueuedCount == 0) // early return if nothing is enqueued
      return null;

	  Object obj = dequeue(m_highestNonEmptyPriority);  //dequeue from max prio
    
    return obj;    
  }
  
  
  /**
   * Dequeued message based on tracking
   * @param tracking long - the tracking number
   * @return the QElement payload
   */
  synchronized Object dequeue(long tracking) {
    if (m_totalEnqueuedCount == 0) // early return if nothing is enqueued
      return null;
    
    // Searches from the highest non-empty priority down through lower ones, skipping tokens. The
    // first match in that order is removed; null is returned if none matches.
    QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority+1];  /* it starts out as a token */
    while(elem != null) {  
      if(elem instanceof QToken) {
        elem = elem.m_next;
        continue;
      }
      else if(elem.getTracking()==tracking) {
        break;
      }
      else{
        elem = elem.m_next;
      }

    }
    if(elem==null)
      return null;
    
    dequeue(elem);

    return elem;   

  }

  
  
  /**
   * Notify the <code>QueueIfc</code> that the maximum size has changed.
   */
  void notifyMaxQueueSizeChanged() {
    notifySpaceAvailable();
  }
  
  /**
   * Attempt to reserve the specified amount of bytes in the Queue.  
   * Return true if the amount is reserved.
   * 
   * @param m the message whose enqueued size will be reserved
   * @return true if space is reserved successfully
   */  
  public synchronized boolean reserve(IMgram m) {
    return reserve(m.getEnqueuedSize());
	  
  }
  
  public synchronized boolean reserve(int size) {
    
    long sz = size;
    
    // Negative sizes are always accepted; this is how unreserve releases space.
    if(sz < 0) {
      return  updateReservedSizeWithDebug(size, sz);
    }
    // Widened to long so the sum cannot overflow int. E.g. max 1024, enqueued 900, reserved 100:
    // 24 bytes fit, 25 do not.
    if(getCurrentTotalSize() + sz <= m_maxQueueSize) {
    	return  updateReservedSizeWithDebug(size, sz);
    }
    
    if (DEBUG) {         	 
    	debug("Space not available for " + size + " bytes.");         	
    }        
    return false;            
  }
  
	/**
	 * @param size
	 * @param sz
	 */
	private boolean updateReservedSizeWithDebug(int size, long sz) {
		updateReservedSize(sz);
    if (DEBUG) {         	 
     	debug("Reserved " + size + " bytes.");         	
    }        
    return true;
	}
  
  /*
   * Attempt to reserve the specified amount of bytes in the Queue.  
   * Return true if the size exceeds the max queue size.
   */  
  public synchronized boolean forceReserve(IMgram m) {
    return forceReserve(m.getEnqueuedSize());
	  
  }

	/**
	 * Reserve the size regardless of the max queue size.
	 * 
	 * @param size
	 * @return true if the new size exceeds the max queue size
	 */
  public synchronized boolean forceReserve(int size) {
    
    if (DEBUG) {         	 
      debug("forceReserve " + size + ", Size " +
                getCurrentEnqueuedSize() + ", Reserved " + getCurrentReservedSize() + ", Max " +
                    getMaxQueueSizeInBytes() + " (all values in bytes)");
    }
    
    long sz = size;

	  // Unlike reserve, the space is taken even past the maximum. A long sum that wraps turns
	  // negative and is caught here.
	  long newSize = getCurrentEnqueuedSize()+ getCurrentReservedSize() + sz;
	  
	  if(newSize < 0 || newSize > Long.MAX_VALUE) {
		  throw new EAssertFailure("Queue size overFlow: msg size= " + size + " bytes, new size= " + newSize + " bytes, max queue size= " + getMaxQueueSizeInBytes() + " bytes");
	  }
	 
	  updateReservedSize(sz);

    boolean bRet = false;

    // getCurrentAvailableSize reports 0 while the total is over the limit.
    if(newSize > getMaxQueueSizeInBytes()) {
      bRet = true;
    }
      
    if (DEBUG) {
    	debug("ForceReserved " + size + " bytes." + " overflow= " + bRet);          
    }
    
    return (bRet);  //true if overflow
  }
  
  /**
   * 
   * @param size
   */
  public synchronized void unreserve(int size){
    // Takes the negative branch of reserve, so it always succeeds.
    reserve(-size);
  }
  

  synchronized Object peek(int prio) {    
    if(prio < 0 || prio > m_numPriorities) {
      return null;
    }        
    
    // if no elements enqueued at priority, we return null
    if(m_elementsEnqueuedCount[prio] == 0)
      return null;        

    QToken token = m_queuePriorityToken[prio+1];  // artificial array index
    QElement elem = token.m_next;

    return elem;
    
  }

  /*
   * This version will make a copy of QElement so it can be modified without affecting
   * the QElement
   */
  synchronized Object peekWithCopy(int prio) {    
    if(prio < 0 || prio > m_numPriorities) {
      return null;
    }        
    
    // if no elements enqueued at priority, we return null
    if(m_elementsEnqueuedCount[prio] == 0)
      return null;        

    QToken token = m_queuePriorityToken[prio+1];  // artificial array index
    QElement elem = token.m_next;

    QElement clone = (QElement)elem.clone();
    
    return clone;
    
  }

  
 
  /**
   * 
   * @throws InterruptedException
   */
  public synchronized void clear() throws InterruptedException {
    if(m_totalEnqueuedCount == 0) return;

    
    QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority+1].m_next;
    
    int prio = m_highestNonEmptyPriority;

    QElement prev = null, next = null;
    
    // Walks every priority from the highest non-empty one down. Each token passed means the
    // following elements belong to the next lower priority.
    while(elem != null) {      
      if ( elem instanceof QToken  ) {
        prio --;
        elem = elem.m_next;
        continue;
      }

      prev = elem.getPrevious();
      next = elem.getNext();
      
      prev.setNext(next);
      next.setPrevious(prev);
      
      // Neighbours are read before recycle so the walk can continue from next.
      elem.recycle();   
      
      elem = next;
      
      m_elementsEnqueuedCount[prio]--;
      m_totalEnqueuedCount--;             
    }
    
    // Reserved bytes are left alone; only counts and the enqueued size are reset.
    m_totalEnqueuedCount = 0;    
    setCurrentEnqueuedSize(0);
    
    for (int i = 0; i < m_numPriorities; i++) {
      m_elementsEnqueuedCount[i]= 0;  
    }
      
    m_highestNonEmptyPriority = -1;
 
  }
  
  /**
   *  Return the current amount of memory consumed by this Queue in bytes.
   * 
   *  @return
   */
  public long getCurrentEnqueuedSize() { 
    // Uses m_qSizeLock rather than the queue monitor, so this getter does not wait on queue
    // operations.
    synchronized(m_qSizeLock) {
    	return m_totalEnqueuedSize;
    }
  }

  void setCurrentEnqueuedSize(long size) {
    synchronized(m_qSizeLock) {
    	m_totalEnqueuedSize = size;
    }   
  }
  
  /**
   * Return the current amount of space reserved by this Queue in bytes.
   * 
   * 
   * @return
   */
  public long getCurrentReservedSize() { 
    synchronized(m_qSizeLock) {
      return m_reservedSize;
    }
  }
  
  /**
   * Return the total of the current amount of memory consumed and the amount reserved in bytes.
   * 
   * @return
   */
  public long getCurrentTotalSize() {
    synchronized(m_qSizeLock) {
    	return m_reservedSize + m_totalEnqueuedSize;   	  
    }
  }
  
  /**
   *  Return the current amount of space available this Queue in bytes.  (Max - Total Size)
   * 
   *  @return
   *  @see #getMaxQueueSizeInBytes()
   */  
  public  synchronized long getCurrentAvailableSize() {
    synchronized(m_qSizeLock) {
      // Clamped at zero because forceReserve can push the total past the maximum.
      long avail = Math.max(m_maxQueueSize - m_totalEnqueuedSize - m_reservedSize, 0); 
      return(avail);
    }
  }
  
  /**
   * Return the maximum allowable queue size in bytes.
   * 
   * @return long
   */
  public synchronized long getMaxQueueSizeInBytes() {

    return m_maxQueueSize;

  }

  public synchronized int getMaxQueueSizeInKiloBytes() {

	    // Truncates: 2000000 bytes reports 1953 KB.
	    return (int)(m_maxQueueSize / 1024L);

  }
  
  public synchronized void setMaxQueueSizeInBytes(long  maxQueueSize) {
    // Negative input is taken as its magnitude. Waiters are notified because a larger limit may
    // leave room.
    m_maxQueueSize = Math.abs(maxQueueSize);
    notifyMaxQueueSizeChanged();
  }

  public synchronized void setMaxQueueSizeInKiloBytes(int maxQueueSize) {
  	// Widened before abs so Integer.MIN_VALUE becomes 2147483648 instead of staying negative.
  	long max = Math.abs((long)maxQueueSize);
  	
	  if(max > 9007199254740991L) {
      m_maxQueueSize = Long.MAX_VALUE;
    }
    else 
    	m_maxQueueSize = max * 1024L;
    
    notifyMaxQueueSizeChanged();
  }

  /**
   * Return the current total enqueued element count of all priorities
   * @return int
   */
  public synchronized int getCurrentEnqueuedCount() { 
    return m_totalEnqueuedCount;
  }
  /**
   * Return the current total enqueued element count without synchronization
   * @return int
   */
  public int getCurrentEnqueuedCountUnsynchronized() { 
    // Reads without the monitor, so the value may be stale.
    return m_totalEnqueuedCount;
  } 
  /**
   * 
   * @return
   */
  public synchronized boolean isEmpty() { 
    if(m_totalEnqueuedCount == 0) return true;
    return false;
  } 

  /**
   * Return the address of the queue.  All messages sent to this
   * queue are sent to this address.
   */ 
  String getQueueAddress() { 
    // E.g. queue name orders gives $Q.orders.
    return "$Q." + m_qName;
  }

  /**
   * Dumps the contents of the queue to the DEBUG stream.
   * <p>It distinguishes between the queue element nodes and queue element
   * priority nodes.
   */ 
  public synchronized void dump() { 
    QElement elem;

    debug("\nElement dump of queue " + m_qName + ":\n");                    
    debug("\ttotal # of enqueued elements = " + m_totalEnqueuedCount + "\n");
    debug("\tnumber of priorities = " + m_numPriorities + "\n");
    debug("\telements:\n");             

    elem = m_queuePriorityToken[m_numPriorities]; /* debug starts at the end token */

    while (elem != null) {
      debug("\t\t" + elem.toString() + "\n");             
      elem = elem.m_next;
    }

    debug("\ttokens:\n");

    for (int i = 0; i <= m_numPriorities; i++) {
      debug("\t\t" + m_queuePriorityToken[i] + "\n");
    }              
            
    debug("\n");             

  }

  /**
   * Add the element to the end of the list of the specified priority.
   * 
   */  
  protected synchronized void link(QElement elem, int prio) {   
    // Inserts just before token prio, which closes priority prio, i.e. at its tail.
    QElement end = m_queuePriorityToken[prio];     
    QElement e = end.m_prev;
    e.m_next = elem;
    elem.m_prev = e;
    end.m_prev = elem;     
    elem.m_next = end;
  }

  
  private synchronized void relink(QElement elem, int prio) {   
    // Inserts right after token prio+1, i.e. at the head of priority prio.
    QElement prev = m_queuePriorityToken[prio + 1]; //start is the token
    QElement next = prev.m_next;
    
    prev.m_next = elem;
    elem.m_prev = prev;
    next.m_prev = elem;
    elem.m_next = next;
  }
  
  /**
   * Unlink the element.
   */ 
  private synchronized void delink(QElement elem) {
    // The element's own m_prev and m_next are left unchanged.
    QElement prev = elem.m_prev;
    QElement next = elem.m_next;

    prev.m_next = next;
    next.m_prev = prev;;
  }
  

  /**
   * @param prio int
   */
  protected synchronized void incrementEnqueuedCounts(int prio){

    m_totalEnqueuedCount++;
    m_elementsEnqueuedCount[prio]++;
    
    if(prio > m_highestNonEmptyPriority) {
    	m_highestNonEmptyPriority = prio;
    }

  }

  /**
   * callback by dequeue()
   * @param prio int
   */
  private synchronized void decrementEnqueuedCounts(int prio) {

    m_totalEnqueuedCount--;
    m_elementsEnqueuedCount[prio]--;
    
    if(prio == m_highestNonEmptyPriority) { 	
      // Scans down to the next non-empty priority, stopping at -1 when every priority is empty.
      while(m_highestNonEmptyPriority !=-1 && m_elementsEnqueuedCount[m_highestNonEmptyPriority] == 0) {
      	--m_highestNonEmptyPriority;
      }
    }
  }
  
  /**
   * Sets the reserved size to the Max of(0 or the m_reservedSize + sz)
   */
  private void updateReservedSize(long sz) {
    
    synchronized(m_qSizeLock) {
    	// Clamped so releasing more than was reserved cannot drive the value below zero.
    	m_reservedSize = Math.max(m_reservedSize + sz, 0);
    }    
  }
  
	/**
	 * Adds sz to the total enqueued size
	 */
  protected void updateTotalSize(long sz) {
    
    synchronized(m_qSizeLock) {
      m_totalEnqueuedSize = m_totalEnqueuedSize + sz;
    }    
  }
    
  abstract void notifySpaceAvailable();
  
  /**
   * This should be called when a message is enqueued or dequeued from any priority.
   * 
   */
  protected synchronized void updateMinEnqueueTime() {
    
    if(m_totalEnqueuedCount == 0) {
      m_minEnqueueTime  = 0L;
      return;
    }
    
    // Looks only at the head element of each non-empty priority. Zero enqueue times are skipped,
    // and the result stays 0 if none is set. E.g. heads at 500, 0 and 300 give 300.
    long min = 0L;
        
    //iterate from highest priority
    
    for(int i = m_highestNonEmptyPriority; i >= 0; i--) {
      //empty queue
      if(m_elementsEnqueuedCount[i] == 0) {
        continue;
      }
      
      QElement elem = m_queuePriorityToken[i+1].m_next;  /* first element after the token */
      long enqtm = elem.getEnqueueTime();
      
      if(enqtm == 0) continue;
      
      if(min == 0) {
        min = enqtm;
      }
      if(min > enqtm) {
        min = enqtm;
      }
    }
    // Volatile, so getMinEnqueueTime reads it without locking.
    m_minEnqueueTime = min;
  }
  
 
  public long getMinEnqueueTime() { 
    return m_minEnqueueTime;
    
  }

  
}
