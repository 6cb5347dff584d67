package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.zclient.ISidebandData;

/**
 * The agent of SonicMQ.delayedDeliveryQueue. Messages sent with a JMS delivery
 * time wait here (the broker has put their ultimate destination into their
 * properties) until that time has come; the DelayedDeliveryDispatchThread then
 * calls dispatch, which moves every message that is due on to its ultimate
 * destination. Clients neither receive from nor browse this queue.
 */
public class AgentDelayedDeliveryQueue
    extends BaseAgentQueue
    implements IAgentQueue, ISavableAgentQueue
{
  // Name of the queue
  private String m_name;

  // Address of the queue
  private String m_address;

  // Current state: 0 created, 3 running, 4 stopping, 5 stopped
  private int m_state = STOPPED;

  /**
   * Within this class these flags are only stored and returned; dispatch ignores them.
   */
  private boolean m_global = false;
  private boolean m_readOnly = false;
  private boolean m_readExclusive = false;
  private boolean m_writeOnly = false;
  private boolean m_writeExclusive = false;

  // Counted to keep track of Non Delayable receivers
  private int m_nonDelayableReceiverCount = 0;

  AgentRegistrar m_reg;

  /** the queue that holds the delayed messages */
  DelayedDeliveryQueue m_queue;

  /**
   * The DelayedDeliveryDispatchThread waits on this lock while the queue is
   * empty; enqueues notify it.
   */
  final Object m_dispatchLock = new Object();

  /**
   * Delivery times (JMSDeliveryTime) of the queued messages by tracking number,
   * so that a message the queue keeps only in the store is not read back on
   * every dispatch pass. Guarded by m_queue.
   */
  private Map<Long, Long> m_deliveryTimes = new HashMap<Long, Long>();

  public AgentDelayedDeliveryQueue(String qName,
                                   DelayedDeliveryQueue ddq,
                                   AgentRegistrar reg)
  {
    // The debug name is built only when global debug is on.
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentDelayedDeliveryQueue " + qName : null);
    m_queue = ddq;
    m_name = qName;
    m_address = "$Q." + m_name;
    m_reg = reg;
    initMetrics();
  }

  /**
   * Moves every message whose delivery time has come on to its ultimate
   * destination. The parameters are not used: the queue has no receivers.
   * A destination that is blocked ends the pass (the message stays queued).
   * @return the number of messages moved
   */
  public int dispatch(long clientId, int count, boolean forRemoteBroker)
      throws InterruptedException
  {
    int moved = 0;
    // One timestamp serves the whole pass, so a message that comes due during the pass waits for
    // the next one.
    long now = System.currentTimeMillis();
    // m_queue is also the dequeue lock returned by getDequeueLock, and it guards m_deliveryTimes.
    synchronized (m_queue)
    {
      if (m_queue.getCurrentEnqueuedCount() == 0)
      {
        // With an empty queue, cached times are dropped so they cannot outlive their messages.
        m_deliveryTimes.clear();
        return 0;
      }
      // Times of messages still waiting, collected during this pass to replace or extend the
      // cache.
      Map<Long, Long> seen = new HashMap<Long, Long>();
      QElement elem = m_queue.m_queuePriorityToken[m_queue.m_highestNonEmptyPriority + 1].getNext();
      while (elem != null)
      {
        // Priority tokens are part of the element list; only message elements are considered.
        if (elem instanceof QToken)
        {
          elem = elem.getNext();
          continue;
        }
        // Taken before a possible dequeue, so the walk does not depend on the links of a removed
        // element.
        QElement next = elem.getNext();
        long tracking = elem.getTracking();
        // On a cache miss the message is read through retrieve. A message with no delivery time
        // counts as due now.
        Long deliveryTime = m_deliveryTimes.get(tracking);
        if (deliveryTime == null)
          deliveryTime = getDeliveryTime(m_queue.retrieve(elem));

        // A delivery time equal to now counts as due.
        if (deliveryTime.longValue() <= now)
        {
          // The payload is read before dequeuing, for the delivery statistics.
          IMgram m = (IMgram) elem.getPayload();
          if (!m_queue.dequeueMsgForUltimateDelivery((SavableQElement) elem))
          {
            // the destination is blocked: try again on the next pass
            seen.put(tracking, deliveryTime);
            // Messages after the blocked one also wait, even when their own destination is free.
            break;
          }
          moved++;
          updateQueueDelvStats(m);
          if (DEBUG)
            debug("moved delayed message " + tracking + " to its destination");
        }
        else
        {
          seen.put(tracking, deliveryTime);
        }
        elem = next;
      }
      // a full pass keeps only what is still queued (cleared or expired messages drop out);
      // a pass that stopped early keeps what it did not get to
      if (elem == null)
        m_deliveryTimes = seen;
      else
        m_deliveryTimes.putAll(seen);
    }
    // Queue statistics are updated outside the lock, once per pass that moved something.
    if (moved > 0)
      updateQueueStats();
    return moved;
  }

  /**
   * @return the JMSDeliveryTime of the message, 0 (due now) when it has none
   */
  private static Long getDeliveryTime(IMgram m)
  {
    // A missing or non-Long property value counts as no delivery time, so the message is due at
    // once.
    if (m != null && m.hasSidebandData())
    {
      ISidebandData sd = m.getSidebandDataReadOnly();
      Hashtable props = (sd == null) ? null : sd.getProperties();
      Object value = (props == null) ? null : props.get(Config.DELIVERY_TIME_PROPERTY);
      if (value instanceof Long)
        return (Long) value;
    }
    return Long.valueOf(0L);
  }

  /**
   * Enqueue a message (mgram) and wake up the delayed delivery dispatcher.
   */
  public void enqueue(IMgram m)
  {
    // A message that is not guaranteed throws EAssertFailure and is not enqueued.
    if (!m.isGuarenteed())
    {
      throw new EAssertFailure("Attemped to enqueue unguaranteed message");
    }

    m_queue.enqueue(m);
    updateQueueRcvdStats(m);
    updateQueueStats();

    // Wakes the dispatch thread if it is waiting while the queue is empty. notifyAll requires
    // holding the monitor.
    synchronized (m_dispatchLock)
    {
      m_dispatchLock.notifyAll();
    }

    if (DEBUG)
      debug("Enqueued TKID:" + m.getGuarenteedTrackingNum() + ", PRI:"
            + m.getPriority() + (m.isJMSPersistent() ? " PERSISTENT" : ""));
  }

  public void put(IMgram mgrm, long sender_cid)
  {
    enqueue(mgrm);
  }

  /**
   * Clients do not receive from this queue: get requests are ignored.
   */
  public void get(long cid, short requestType, int countParam,
                  boolean isRemoteGetRequest)
  {
    if (DEBUG)
      debug("ignoring get request " + requestType + " from CID:" + cid);
  }

  public void clearExpiredMsgs() throws InterruptedException
  {
    m_queue.checkForExpiredMsgs();
  }

  public void onOutstandingLocalClientGetRequests()
  {}

  public String getQueueName()
  {
    return m_name;
  }

  public String getQueueAddress()
  {
    return m_address;
  }

  public void restore(IndexedList unacked,
                      boolean preserveRedelivery,
                      boolean notifyMsgEnqueued)
  {
    restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
  }

  /**
   * Puts messages back on the queue, in the order the enumeration gives them.
   */
  public void restore(Enumeration enu,
                      boolean preserveRedelivery,
                      boolean notifyMsgEnqueued)
  {
    // With nothing to restore, no lock is taken and no wake-up is sent.
    if (!enu.hasMoreElements())
      return;

    // Copied first so that the enumeration is read outside the m_queue lock and can then be walked
    // backwards.
    Vector v = new Vector();
    while (enu.hasMoreElements())
      v.addElement(enu.nextElement());

    synchronized (m_queue)
    {
      // re-enqueued in reverse order so that the queue keeps the original order
      for (int i = v.size() - 1; i >= 0; i--)
        m_queue.reenqueue((IMgram) v.elementAt(i), preserveRedelivery);
    }

    // The dispatcher is woken only when the caller asks for it.
    if (notifyMsgEnqueued)
    {
      synchronized (m_dispatchLock)
      {
        m_dispatchLock.notifyAll();
      }
    }
  }

  /**
   * Restores the saved messages of the queue (broker start).
   */
  public synchronized void restore(List elems)
  {
    int numElements = elems.size();
    Object[] obj = { Integer.toString(numElements), getQueueName() };
    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_COUNT"),
                                                                          obj), Config.INFO);

    // The restored count can differ from the number of saved elements; both are logged.
    int count = m_queue.restore(elems);

    Object[] obj1 = { Integer.toString(count), getQueueName() };
    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORED_COUNT"),
                                                                          obj1), Config.INFO);
    // Wakes the dispatcher so restored messages that are already due move without waiting for a
    // new enqueue.
    synchronized (m_dispatchLock)
    {
      m_dispatchLock.notifyAll();
    }
  }

  public void unreserve(int size)
  {
    m_queue.unreserve(size);
  }

  public boolean reserve(IMgram m)
  {
    return m_queue.reserve(m);
  }

  public boolean reserve(int size)
  {
    return m_queue.reserve(size);
  }

  public boolean forceReserve(IMgram m)
  {
    return m_queue.forceReserve(m);
  }

  public void forcedSave()
  {
    m_queue.forcedSave();
  }

  public void acknowledge(long tracking, long ackTracking)
  {}

  public void clear() throws InterruptedException
  {
    // The delivery time cache is emptied under m_queue, the same lock dispatch holds while it
    // walks the queue.
    m_queue.clear();
    synchronized (m_queue)
    {
      m_deliveryTimes.clear();
    }
    updateQueueStats();
  }

  public synchronized void close()
  {
    // Only a started queue is shut down; a repeated close, or a close before start, does nothing.
    if (m_state == STARTED)
    {
      m_state = CLOSING;
      dispatchShutdown();
      cleanupMetrics();
      m_state = CLOSED;
    }
  }

  public boolean closeBrowser(long clientId)
  {
    return m_queue.closeBrowser(clientId);
  }

  public void closeReceiver(long clientId)
  {
    clearLocalRequests(clientId);
  }

  public IMgram dequeue(long clientId) throws InterruptedException
  {
    return (IMgram) m_queue.dequeue(clientId);
  }

  public IMgram dequeueByTrackingNum(long trackingNum)
  {
    return (IMgram) m_queue.dequeueByTrackingNum(trackingNum);
  }

  /**
   * Callers locking this object share the lock that dispatch and clear use for the delivery time
   * cache.
   */
  public Object getDequeueLock()
  {
    return m_queue;
  }

  public int getMaxQueueSizeInKiloBytes()
  {
    return m_queue.getMaxQueueSizeInKiloBytes();
  }

  public long getMaxQueueSizeInBytes()
  {
    return m_queue.getMaxQueueSizeInBytes();
  }

  public synchronized int getNonDelayableReceiverCount()
  {
    return m_nonDelayableReceiverCount;
  }

  public synchronized void decrementNonDelayableReceiverCount()
  {
    m_nonDelayableReceiverCount--;
  }

  public synchronized void incrementNonDelayableReceiverCount()
  {
    m_nonDelayableReceiverCount++;
  }

  public int getQueueType()
  {
    return QueueTypeConstants.DELAYED_DELIVERY_QUEUE_TYPE;
  }

  public int getReceiverCount()
  {
    // Always 0, matching openReceiver's refusal.
    return 0;
  }

  public int getSaveThresholdInKiloBytes()
  {
    return m_queue.getSaveThresholdInKiloBytes();
  }

  public void setSaveThresholdInKiloBytes(int newSaveThreshold)
  {
    m_queue.setSaveThresholdInKiloBytes(newSaveThreshold);
  }

  public int getTotalEnqueued()
  {
    return m_queue.getCurrentEnqueuedCount();
  }

  public long getTotalSize()
  {
    return m_queue.getCurrentEnqueuedSize();
  }

  long getOldestEnqueueTime()
  {
    return m_queue.getMinEnqueueTime();
  }

  public long getPercentageFull()
  {
    // Multiplying before dividing keeps the percentage. Example: 512000 * 100 / 1024000 = 50,
    // whereas dividing first would give 0. The result rounds down.
    return m_queue.getCurrentEnqueuedSize() * 100 / m_queue.getMaxQueueSizeInBytes();
  }

  public boolean isReadExclusive()
  {
    return m_readExclusive;
  }

  public boolean isReadOnly()
  {
    return m_readOnly;
  }

  public boolean isWriteExclusive()
  {
    return m_writeExclusive;
  }

  public boolean isWriteOnly()
  {
    return m_writeOnly;
  }

  public boolean isGlobal()
  {
    return m_global;
  }

  /** The delayed delivery queue is never clustered. */
  public boolean isClustered()
  {
    return false;
  }

  public boolean openBrowser(long clientId)
      throws ParseException, TokenMgrError
  {
    return m_queue.openBrowser(clientId, null);
  }

  public boolean openBrowser(long clientId, String selector)
      throws ParseException, TokenMgrError
  {
    return m_queue.openBrowser(clientId, selector);
  }

  /** Clients do not receive from this queue. */
  public boolean openReceiver(long clientId)
      throws ParseException, TokenMgrError
  {
    return false;
  }

  /** Clients do not receive from this queue. */
  public boolean openReceiver(long clientId, String selector)
      throws ParseException, TokenMgrError
  {
    return false;
  }

  public void setFlowControl(boolean fc)
  {
    // flow control is ignored on this queue
  }

  public void setGlobal(boolean global)
  {
    m_global = global;
  }

  public void setClustered(boolean clustered)
  {
    // the delayed delivery queue is never clustered
  }

  public void setMaxQueueSizeInBytes(long max)
  {
    m_queue.setMaxQueueSizeInBytes(max);
  }

  public void setMaxQueueSizeInKiloBytes(int max)
  {
    m_queue.setMaxQueueSizeInKiloBytes(max);
  }

  public void setReadExclusiveMode(boolean mode)
  {
    m_readExclusive = mode;
  }

  public void setReadOnlyMode(boolean mode)
  {
    m_readOnly = mode;
  }

  public void setWriteExclusiveMode(boolean mode)
  {
    m_writeExclusive = mode;
  }

  public void setWriteOnlyMode(boolean mode)
  {
    m_writeOnly = mode;
  }

  public synchronized void start()
  {
    // The starting message is logged only while the queue processor has not started yet.
    if (!m_reg.getQueueProc().isStarted())
    {
      Object[] obj =
          {
          getQueueName(),
          prAccessor.getString("LOCAL"),
          prAccessor.getString("NONCLUSTERED"),
          prAccessor.getString("SHARED"),
          Integer.toString(getSaveThresholdInKiloBytes()),
          Integer.toString(getMaxQueueSizeInKiloBytes())
      };
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STARTING_QUEUE"),
                                                                            obj), Config.INFO);
    }

    dispatchStartup(m_reg.getQueueProc().getDispatcher());
    // The state is set after dispatch starts up; close acts only on STARTED.
    m_state = STARTED;
  }
}
