package progress.message.broker;

import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.QueueUtil;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * The agent of SonicMQ.routingQueue, which holds the messages for other
 * routing nodes (remote brokers reached by dynamic routing, HTTP direct
 * targets, cluster neighbors).
 * <p>
 * A message for a remote node first lands in the routing queue proper (a
 * RoutingQueue) whenever messages are already waiting there, so that it never
 * overtakes them; the routing dispatch thread drains it through dispatch(),
 * which hands every message to the RemoteBrokerHelper to be routed. A message
 * that cannot be sent to its remote broker right away (not connected, flow
 * controlled, or messages already waiting for that broker) waits in the
 * pending queue of that broker (a PendingQueue, named by
 * IRemoteBroker.getPendingQueueName()), which the helper drains in order once
 * the broker can take messages again. Pending queues of cluster neighbors are
 * named "node$broker". All of them, and the routing queue proper, keep their
 * messages in the store under SonicMQ.routingQueue; the maximum size of the
 * routing queue covers all of them together.
 * <p>
 * Pending queues can be browsed (by clients through "SonicMQ.routingQueue$name",
 * and by the management API with browse tokens whose tracking starts with
 * "$PQBR$"), and their messages deleted by message id.
 */
public class AgentRoutingQueue
    extends BaseAgentQueue
    implements IAgentQueue, ISavableAgentQueue
{
  /** tracking prefix of the browse tokens of pending queue browsers */
  static final String BROWSE_TOKEN_PREFIX = "$PQBR$";

  /** inactivity timeout (ms) of a management browser until one is set */
  private static final int DEFAULT_BROWSER_TIMEOUT = 900000;

  /**
   * A browser selector as QueueUtil.createRoutingQueueBrowserSelector builds it:
   * the caller's selector (if any) and the routing node the browse is for.
   */
  private static final Pattern ROUTING_NODE_SELECTOR =
      Pattern.compile("^(?:\\((.*)\\) AND )?JMS_SonicMQ_routingNode = '((?:[^']|'')*)'$", Pattern.DOTALL);

  /** ids of the management browsers (negative, so never a client id) */
  private static final AtomicInteger s_nextBrowserId = new AtomicInteger(0);

  // pending queue states
  private static final int PENDING_NORMAL = 0;
  private static final int PENDING_DISCONNECTED = 1;
  private static final int PENDING_FLOW_CONTROLLED = 2;

  private String m_name;
  private String m_address;

  // Current state: 0 created, 3 running, 4 stopping, 5 stopped
  private int m_state = STOPPED;

  private boolean m_global = false;
  private boolean m_readOnly = false;
  private boolean m_readExclusive = false;
  private boolean m_writeOnly = false;
  private boolean m_writeExclusive = false;
  private int m_nonDelayableReceiverCount = 0;

  AgentRegistrar m_reg;

  /** the routing queue proper; also the dequeue lock of the whole routing queue */
  RoutingQueue m_queue;

  /** maximum size (bytes) of the routing queue and its pending queues together */
  private volatile long m_maxQueueSize;

  /**
   * Pending queues by name. Compound changes synchronize on the map; reads
   * (sizes, names) do not, so that queue locks can be held while reading.
   * Lock order: m_queue, then this map, then a PendingQueue.
   */
  private final ConcurrentHashMap<String, PendingEntry> m_pending = new ConcurrentHashMap<String, PendingEntry>();

  /** messages taken off the routing queue proper and not yet routed */
  private final AtomicInteger m_routingInProgress = new AtomicInteger(0);

  /** open browsers by client id */
  private final Map<Long, PendingQueueBrowser> m_browsers = new HashMap<Long, PendingQueueBrowser>();

  private Label m_emptyLabel = new Label();

  public AgentRoutingQueue(String qName, RoutingQueue rq, AgentRegistrar reg)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentRoutingQueue " + qName : null);
    m_queue = rq;
    m_name = qName;
    m_address = "$Q." + m_name;
    m_reg = reg;
    m_maxQueueSize = rq.getMaxQueueSizeInBytes();
    initMetrics();
  }

  // ------------------------------------------------------------------
  // the routing queue proper
  // ------------------------------------------------------------------

  /**
   * Queues a message for a remote node behind the ones already waiting and
   * wakes the routing dispatch thread.
   */
  public void enqueue(IMgram m)
  {
    m_queue.enqueue(m);
    updateQueueRcvdStats(m);
    updateQueueStats();
    AgentQueueDispatcher dispatcher = m_reg.getQueueProc().getDispatcher();
    // With no dispatcher yet, the message waits in the routing queue.
    if (dispatcher != null)
      dispatcher.routedMessageEnqueued();
    if (DEBUG)
      debug("Enqueued TKID:" + m.getGuarenteedTrackingNum() + ", PRI:" + m.getPriority());
  }

  public void put(IMgram mgrm, long sender_cid)
  {
    enqueue(mgrm);
  }

  /**
   * @return the number of messages in the routing queue proper (not yet routed)
   */
  public int getEnqueuedCount()
  {
    return m_queue.getCurrentEnqueuedCount();
  }

  /**
   * @return true when no message waits in (or is being routed from) the
   * routing queue proper, so a new one may be routed directly
   */
  public boolean isRoutingQueueEmpty()
  {
    // Both must be zero. A message taken off the queue but still being routed keeps this false.
    return m_routingInProgress.get() == 0 && m_queue.getCurrentEnqueuedCountUnsynchronized() == 0;
  }

  /**
   * Routes the next message of the routing queue proper (the parameters are
   * not used: the routing queue has no receivers).
   * @return the number of messages routed (0 or 1)
   */
  public int dispatch(long clientId, int count, boolean forRemoteBroker)
      throws InterruptedException
  {
    IMgram m;
    synchronized (m_queue)
    {
      // Counted as in progress before the dequeue, under the same lock. isRoutingQueueEmpty()
      // therefore never sees a zero count while a message is out of the queue but not yet routed.
      // Without this, a new message could be routed directly and overtake it.
      m_routingInProgress.incrementAndGet();
      m = (IMgram) m_queue.dequeue();
      if (m == null)
      {
        m_routingInProgress.decrementAndGet();
        return 0;
      }
    }
    try
    {
      updateQueueDelvStats(m);
      RemoteBrokerHelper rbh = m_reg.getQueueProc().getRemoteBrokerHelper();
      if (rbh != null)
      {
        rbh.route(m);
      }
      else
      {
        // routing is not available: the message cannot reach its node
        m_reg.getQueueProc().processUndelivered(m, 3, true);
      }
    }
    finally
    {
      // Stays counted until route() has returned or thrown, so the next direct route can't pass
      // this message.
      m_routingInProgress.decrementAndGet();
      updateQueueStats();
    }
    // The message counts as routed even when it went to undelivered handling.
    return 1;
  }

  public IMgram dequeue(long clientId) throws InterruptedException
  {
    return (IMgram) m_queue.dequeue(clientId);
  }

  public IMgram dequeueByTrackingNum(long trackingNum)
  {
    // The routing queue proper is searched first, then the pending queues in map order. The first
    // match is taken.
    IMgram m = (IMgram) m_queue.dequeueByTrackingNum(trackingNum);
    if (m != null)
      return m;
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
    {
      m = (IMgram) ((PendingEntry) it.next()).m_queue.dequeueByTrackingNum(trackingNum);
      if (m != null)
        return m;
    }
    return null;
  }

  /**
   * Messages a remote broker did not acknowledge go back to their pending
   * queues (through the RemoteBrokerHelper) in their original order.
   */
  public void restore(IndexedList unacked, boolean preserveRedelivery, boolean notifyMsgEnqueued)
  {
    restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
  }

  public void restore(Enumeration enu, boolean preserveRedelivery, boolean notifyMsgEnqueued)
  {
    if (!enu.hasMoreElements())
      return;
    RemoteBrokerHelper rbh = m_reg.getQueueProc().getRemoteBrokerHelper();
    if (rbh != null)
    {
      rbh.rerouteUnacknowledged(enu, preserveRedelivery);
      return;
    }
    // An Enumeration only walks forward, so the messages are collected first to be able to reverse
    // them.
    Vector v = new Vector();
    while (enu.hasMoreElements())
      v.addElement(enu.nextElement());
    synchronized (m_queue)
    {
      // Walked backwards because each reenqueue puts the message at the front. Unacked A, B, C are
      // reenqueued as C, B, A and end up as A, B, C again.
      for (int i = v.size() - 1; i >= 0; i--)
        m_queue.reenqueue((IMgram) v.elementAt(i), preserveRedelivery);
    }
  }

  /**
   * Restores the saved messages (broker start); they are routed again.
   */
  public void restore(List elems)
  {
    int numElements = elems.size();
    Object[] obj = { Integer.toString(numElements), getQueueName() };
    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_COUNT"),
                                                                          obj), Config.INFO);
    int count = m_queue.restore(elems);
    if (count < numElements)
    {
      Object[] obj1 = { Integer.toString(numElements - count), getQueueName() };
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("MESSAGES_EXPIRED"),
                                                                            obj1), Config.INFO);
    }
    Object[] obj2 = { Integer.toString(count), getQueueName() };
    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORED_COUNT"),
                                                                          obj2), Config.INFO);
    AgentQueueDispatcher dispatcher = m_reg.getQueueProc().getDispatcher();
    // With no dispatcher yet, the restored messages wait in the routing queue.
    if (count > 0 && dispatcher != null)
      dispatcher.routedMessageEnqueued();
  }

  /**
   * Removes every message of the routing queue and of all pending queues.
   */
  public void clear() throws InterruptedException
  {
    // The pending queues are cleared one after the other, not together with the routing queue.
    m_queue.clear();
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
      ((PendingEntry) it.next()).m_queue.clear();
    updateQueueStats();
  }

  /**
   * Looks for expired messages in the routing queue and the pending queues.
   */
  public void clearExpiredMsgs() throws InterruptedException
  {
    m_queue.checkForExpiredMsgs();
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
      ((PendingEntry) it.next()).m_queue.checkForExpiredMsgs();
  }

  /**
   * Looks for messages orphaned by deleted remote subscriptions (and expired
   * ones) in the routing queue and the pending queues.
   */
  void checkForRemoteSubscriptionOrphans()
  {
    m_queue.checkForExpiredMsgs(true);
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
      ((PendingEntry) it.next()).m_queue.checkForExpiredMsgs(true);
  }

  public void forcedSave()
  {
    m_queue.forcedSave();
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
      ((PendingEntry) it.next()).m_queue.forcedSave();
  }

  // ------------------------------------------------------------------
  // space
  // ------------------------------------------------------------------

  public boolean reserve(IMgram m)
  {
    return reserve(m.getEnqueuedSize());
  }

  /**
   * Reserves space when the routing queue and its pending queues together
   * have room for it.
   */
  public boolean reserve(int size)
  {
    synchronized (m_queue)
    {
      // Negative sizes bypass the limit check and go to the routing queue's own reserve.
      if (size < 0)
        return m_queue.reserve(size);
      // Counts the routing queue, all pending queues and the space already reserved against one
      // maximum. Example: max 1000, 600 enqueued, 300 reserved: 100 more fits (1000 <= 1000), 101
      // does not.
      if (getTotalSize() + m_queue.getCurrentReservedSize() + size <= m_maxQueueSize)
      {
        m_queue.forceReserve(size);
        return true;
      }
      return false;
    }
  }

  /**
   * Reserves space whether or not there is room.
   * @return true if the routing queue is over its maximum size now
   */
  public boolean forceReserve(IMgram m)
  {
    synchronized (m_queue)
    {
      int size = m.getEnqueuedSize();
      // Computed before reserving, so the result tells whether this message takes the queue past
      // its maximum. The space is reserved either way.
      long newSize = getTotalSize() + m_queue.getCurrentReservedSize() + size;
      m_queue.forceReserve(size);
      return newSize > m_maxQueueSize;
    }
  }

  public void unreserve(int size)
  {
    m_queue.unreserve(size);
  }

  /**
   * Tells flow control that there is room on the routing queue again. Called
   * by the routing queue and the pending queues under their own locks, so it
   * takes none of them.
   */
  void notifySpaceAvailable()
  {
    // Reads sizes without taking locks. The result may be slightly stale while queues change.
    long available = m_maxQueueSize - m_queue.getCurrentTotalSize() - getPendingSize();
    // A configured notify size above the maximum could never be reached, so the default notify
    // size is used instead.
    long minNotifySize = (Config.FLOW_CONTROL_NOTIFY_SIZE <= m_maxQueueSize)
        ? Config.FLOW_CONTROL_NOTIFY_SIZE
        : Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE;
    if (available > 0 && available >= minNotifySize)
    {
      m_reg.getFlowControlManager().onSpaceAvailable(m_address, available);
    }
  }

  private long getPendingSize()
  {
    long size = 0;
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
      size += ((PendingEntry) it.next()).m_queue.getCurrentEnqueuedSize();
    return size;
  }

  private int getPendingCount()
  {
    int count = 0;
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
      count += ((PendingEntry) it.next()).m_queue.getCurrentEnqueuedCountUnsynchronized();
    return count;
  }

  public Object getDequeueLock()
  {
    return m_queue;
  }

  public long getMaxQueueSizeInBytes()
  {
    return m_maxQueueSize;
  }

  public int getMaxQueueSizeInKiloBytes()
  {
    // Truncates: 1536500 bytes gives 1500 KB.
    return (int) (m_maxQueueSize / 1024L);
  }

  public void setMaxQueueSizeInBytes(long max)
  {
    m_queue.setMaxQueueSizeInBytes(max);
    // Read back from the routing queue, which holds the value it actually applied. Each pending
    // queue gets the same maximum, but reserve() here enforces it across all of them.
    m_maxQueueSize = m_queue.getMaxQueueSizeInBytes();
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
      ((PendingEntry) it.next()).m_queue.setMaxQueueSizeInBytes(max);
  }

  public void setMaxQueueSizeInKiloBytes(int max)
  {
    m_queue.setMaxQueueSizeInKiloBytes(max);
    m_maxQueueSize = m_queue.getMaxQueueSizeInBytes();
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
      ((PendingEntry) it.next()).m_queue.setMaxQueueSizeInKiloBytes(max);
  }

  public int getSaveThresholdInKiloBytes()
  {
    return m_queue.getSaveThresholdInKiloBytes();
  }

  public void setSaveThresholdInKiloBytes(int saveThreshold)
  {
    m_queue.setSaveThresholdInKiloBytes(saveThreshold);
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
      ((PendingEntry) it.next()).m_queue.setSaveThresholdInKiloBytes(saveThreshold);
  }

  /** all messages waiting for remote nodes, in the routing queue and the pending queues */
  public int getTotalEnqueued()
  {
    return m_queue.getCurrentEnqueuedCount() + getPendingCount();
  }

  public long getTotalSize()
  {
    return m_queue.getCurrentEnqueuedSize() + getPendingSize();
  }

  long getOldestEnqueueTime()
  {
    long oldest = m_queue.getMinEnqueueTime();
    for (Iterator it = m_pending.values().iterator(); it.hasNext(); )
    {
      long t = ((PendingEntry) it.next()).m_queue.getMinEnqueueTime();
      // A time of 0 or less marks an empty queue and is ignored. The result is 0 or less when all
      // are empty.
      if (t > 0 && (oldest <= 0 || t < oldest))
        oldest = t;
    }
    return oldest;
  }

  public long getPercentageFull()
  {
    // The maximum must not be 0. Long division truncates: 999 of 2000 bytes gives 49.
    return getTotalSize() * 100 / m_maxQueueSize;
  }

  // ------------------------------------------------------------------
  // pending queues
  // ------------------------------------------------------------------

  /**
   * @return true if the pending queue name is that of a cluster neighbor ("node$broker")
   */
  public static boolean isNeighborPendingQueue(String pendingQueueName)
  {
    // Any '$' in the name counts.
    return pendingQueueName.indexOf('$') != -1;
  }

  private PendingQueue newPendingQueue(String name)
  {
    AgentQueueProcessor qproc = m_reg.getQueueProc();
    // Every pending queue gets the current maximum and save threshold of the routing queue.
    PendingQueue pq = new PendingQueue(name, QueueFactory.NUM_PRIORITIES, getMaxQueueSizeInKiloBytes(),
                                       new SavableQueueContext(qproc, m_reg, m_reg.getFlowControlManager(),
                                                               m_reg.getQueueMsgSaver()),
                                       null);
    pq.setSaveThresholdInKiloBytes(m_queue.getSaveThresholdInKiloBytes());
    return pq;
  }

  /** must be called holding m_pending */
  private PendingEntry getOrCreateEntry(String name, IRemoteBroker irb)
  {
    PendingEntry e = m_pending.get(name);
    if (e == null)
    {
      e = new PendingEntry(newPendingQueue(name), irb);
      m_pending.put(name, e);
      if (DEBUG)
        debug("created pending queue " + name + " for " + irb);
    }
    else if (e.m_irb == null)
    {
      // A broker already set is kept. Only setPendingRemoteBroker replaces it.
      e.m_irb = irb;
    }
    return e;
  }

  /**
   * @param create true to create the pending queue if there is none
   * @return the pending queue of that name, or null
   */
  public PendingQueue getPendingQueue(String name, boolean create)
  {
    if (name == null)
      return null;
    if (!create)
    {
      PendingEntry e = m_pending.get(name);
      return (e == null) ? null : e.m_queue;
    }
    synchronized (m_pending)
    {
      return getOrCreateEntry(name, null).m_queue;
    }
  }

  /**
   * Creates the (empty) pending queue of the remote broker, if it has none:
   * messages for it now wait there rather than being sent directly.
   */
  public void createEmptyPendingForIRB(IRemoteBroker irb)
  {
    synchronized (m_pending)
    {
      getOrCreateEntry(irb.getPendingQueueName(), irb);
    }
  }

  /**
   * Puts the message on the pending queue of the remote broker when it has
   * one, even an empty one (it must not overtake the messages waiting there).
   * @return true if the message was queued
   */
  public boolean checkEnqueuePending(IRemoteBroker irb, IMgram m)
  {
    // Holding m_pending keeps checkDeletePendingIfEmpty from removing the entry between this
    // lookup and the enqueue.
    synchronized (m_pending)
    {
      // An existing but empty pending queue still takes the message. Sending it directly could
      // overtake messages just taken off for sending.
      PendingEntry e = m_pending.get(irb.getPendingQueueName());
      if (e == null)
        return false;
      if (e.m_irb == null)
        e.m_irb = irb;
      e.m_queue.enqueue(m);
      return true;
    }
  }

  /** Puts the message on the pending queue of the remote broker (created if needed). */
  public void enqueuePending(IRemoteBroker irb, IMgram m)
  {
    synchronized (m_pending)
    {
      getOrCreateEntry(irb.getPendingQueueName(), irb).m_queue.enqueue(m);
    }
  }

  /** Puts an unacknowledged message back at the front of the pending queue of the remote broker. */
  public void reenqueuePending(IRemoteBroker irb, IMgram m, boolean preserveRedelivered)
  {
    synchronized (m_pending)
    {
      getOrCreateEntry(irb.getPendingQueueName(), irb).m_queue.reenqueue(m, preserveRedelivered);
    }
  }

  /**
   * @return the next message of the pending queue, or null
   */
  public IMgram dequeuePending(String name)
  {
    PendingEntry e = m_pending.get(name);
    if (e == null)
      return null;
    return (IMgram) e.m_queue.dequeue();
  }

  /** The remote broker of the pending queue is not connected. */
  public void setPendingQueueDisconnected(String name)
  {
    PendingEntry e = m_pending.get(name);
    if (e != null)
      e.m_state = PENDING_DISCONNECTED;
  }

  /** The remote broker of the pending queue is connected but flow controlled. */
  public void setPendingQueueFlowControlled(String name)
  {
    PendingEntry e = m_pending.get(name);
    if (e != null)
      e.m_state = PENDING_FLOW_CONTROLLED;
  }

  public IRemoteBroker getPendingRemoteBroker(String name)
  {
    PendingEntry e = m_pending.get(name);
    return (e == null) ? null : e.m_irb;
  }

  /** Messages of the pending queue now go to another remote broker (object). */
  public void setPendingRemoteBroker(String name, IRemoteBroker irb)
  {
    PendingEntry e = m_pending.get(name);
    if (e != null)
      e.m_irb = irb;
  }

  /**
   * @return the names of the pending queues (a snapshot)
   */
  public Collection getPendingQueueNames()
  {
    return new ArrayList(m_pending.keySet());
  }

  /**
   * Replaces the pending queue by an empty one.
   * @return the old pending queue (with its messages), or null if there is none
   */
  public PendingQueue swapPendingQueue(String name)
  {
    synchronized (m_pending)
    {
      PendingEntry e = m_pending.get(name);
      if (e == null)
        return null;
      PendingQueue old = e.m_queue;
      // The old queue leaves the map with its messages. It no longer counts in getTotalSize() or
      // in the space checks.
      e.m_queue = newPendingQueue(name);
      // The new empty queue starts in the normal state.
      e.m_state = PENDING_NORMAL;
      return old;
    }
  }

  public boolean checkDeletePendingIfEmpty(String name, PublishLimiterNotify notify)
  {
    return checkDeletePendingIfEmpty(name, notify, false);
  }

  /**
   * Deletes the pending queue if it is empty: messages for its remote broker
   * may be sent directly again, and the publishers blocked on that route are
   * resumed.
   * @param messagesRemoved true if messages were taken off the queue
   * (rerouted), which frees routing queue space
   * @return true if there is no pending queue of that name (any more)
   */
  public boolean checkDeletePendingIfEmpty(String name, PublishLimiterNotify notify, boolean messagesRemoved)
  {
    boolean deleted = false;
    try
    {
      synchronized (m_pending)
      {
        PendingEntry e = m_pending.get(name);
        if (e == null)
          return true;
        // Lock order is m_pending, then the queue. Enqueues to pending queues also hold m_pending,
        // so nothing can arrive between the emptiness check and the removal below.
        synchronized (e.m_queue)
        {
          if (!e.m_queue.isEmpty())
            return false;
          e.m_queue.setRemoveFlag();
        }
        m_pending.remove(name);
        deleted = true;
      }
    }
    finally
    {
      // Runs after the m_pending lock is released, also on the early returns.
      // notifySpaceAvailable() takes no queue locks.
      if (messagesRemoved)
        notifySpaceAvailable();
    }
    if (deleted)
    {
      if (DEBUG)
        debug("deleted empty pending queue " + name);
      // Called outside every lock, and only when an entry was actually removed. Publishers held
      // back for this node may resume.
      m_reg.getFlowControlManager().onRemoteNodeAvailable(name);
    }
    // True both when the queue was deleted now and when there was none.
    return true;
  }

  /**
   * Finds the pending queues the connect thread can work on: those holding
   * messages whose remote broker can take messages (or whose messages are to
   * be removed). The remote brokers of pending queues that hold messages but
   * are neither connected nor connecting are added to needRetry.
   * @return true if there is a queue to process
   */
  public boolean canProcessAnyPendingQueue(Vector queuesToProcess, Vector needRetry, PublishLimiterNotify notify)
  {
    boolean canProcess = false;
    for (Iterator it = m_pending.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) it.next();
      String name = (String) entry.getKey();
      PendingEntry e = (PendingEntry) entry.getValue();
      IRemoteBroker irb = e.m_irb;
      // Entries made through getPendingQueue(name, true) have no broker until a message or broker
      // sets one. They are not processed until then.
      if (irb == null)
        continue;
      // Queues whose messages are to be removed are processed whatever their broker's state or
      // their size.
      if (e.m_queue.getRemoveMessagesFlag())
      {
        queuesToProcess.addElement(name);
        canProcess = true;
        continue;
      }
      if (e.m_queue.isEmpty())
        continue;
      if (irb.isOkToSend(notify))
      {
        e.m_state = PENDING_NORMAL;
        queuesToProcess.addElement(name);
        canProcess = true;
      }
      else if (!irb.isConnected() && !irb.isConnecting())
      {
        e.m_state = PENDING_DISCONNECTED;
        // Several pending queues can share one broker, so it is added once.
        if (!needRetry.contains(irb))
          needRetry.addElement(irb);
      }
      else if (irb.isConnected())
      {
        // A broker that is connecting but not connected leaves the state as it was.
        e.m_state = PENDING_FLOW_CONTROLLED;
      }
    }
    return canProcess;
  }

  /**
   * Removes all messages of the pending queue (management operation).
   */
  public void clearPendingQueue(String name) throws InterruptedException
  {
    PendingEntry e = m_pending.get(name);
    if (e == null)
      return;
    e.m_queue.clear();
    updateQueueStats();
  }

  /**
   * @return the statistics of every pending queue (IQueueInfo)
   */
  public Collection getPendingQueueData()
  {
    ArrayList result = new ArrayList();
    for (Iterator it = m_pending.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) it.next();
      result.add(new PendingQueueInfo((String) entry.getKey(), ((PendingEntry) entry.getValue()).m_queue));
    }
    return result;
  }

  /**
   * @return the statistics of the pending queue, or null if there is none
   */
  public IQueueInfo getPendingQueueData(String name)
  {
    PendingEntry e = m_pending.get(name);
    return (e == null) ? null : new PendingQueueInfo(name, e.m_queue);
  }

  // ------------------------------------------------------------------
  // browsing
  // ------------------------------------------------------------------

  public boolean openBrowser(long clientId) throws ParseException, TokenMgrError
  {
    return openBrowser(clientId, null);
  }

  /**
   * Opens a browser of the pending queues for the client. A selector made by
   * QueueUtil.createRoutingQueueBrowserSelector limits it to the pending
   * queues of that routing node.
   */
  public boolean openBrowser(long clientId, String selector) throws ParseException, TokenMgrError
  {
    PendingQueueBrowser browser = createBrowser(clientId, selector);
    PendingQueueBrowser old;
    synchronized (m_browsers)
    {
      old = m_browsers.put(Long.valueOf(clientId), browser);
    }
    // A browser replaced for the same client is closed outside the map lock.
    if (old != null)
      old.close();
    return true;
  }

  /**
   * Opens a browser for the management API.
   * @return its token, or null if the selector is not valid
   */
  public IBrowseToken openBrowser(String selector)
  {
    // Management browser ids count down from -1, apart from client ids. The token tracking is the
    // prefix plus the positive value, e.g. id -7 gives "$PQBR$7".
    long clientId = s_nextBrowserId.decrementAndGet();
    try
    {
      openBrowser(clientId, selector);
    }
    catch (ParseException e)
    {
      if (DEBUG)
        debug("invalid browser selector " + selector, e);
      return null;
    }
    catch (TokenMgrError e)
    {
      if (DEBUG)
        debug("invalid browser selector " + selector, e);
      return null;
    }
    PendingQueueBrowser browser;
    synchronized (m_browsers)
    {
      browser = m_browsers.get(Long.valueOf(clientId));
    }
    browser.watch();
    return RuntimeDataFactory.createBrowseToken(clientId, BROWSE_TOKEN_PREFIX + (-clientId));
  }

  /**
   * @return the next messages (copies) of the browse, at most maxMessages; empty at the end
   */
  public List<IMgram> browse(IBrowseToken token, Integer maxMessages)
  {
    PendingQueueBrowser browser = getBrowser(RuntimeDataFactory.getBrowseTokenClientId(token));
    if (browser == null)
      return new ArrayList<IMgram>();
    // A null maximum returns everything left in the browse.
    return browser.next(maxMessages == null ? Integer.MAX_VALUE : maxMessages.intValue());
  }

  /**
   * Sets how long (ms) the management browser may stay unused before it is
   * closed; 0 or less: never.
   */
  public void setBrowserInactiveTimeout(long clientId, Integer timeout)
  {
    PendingQueueBrowser browser = getBrowser(clientId);
    if (browser != null)
      browser.setTimeout(timeout.intValue());
  }

  public boolean closeBrowser(long clientId)
  {
    PendingQueueBrowser browser;
    synchronized (m_browsers)
    {
      browser = m_browsers.remove(Long.valueOf(clientId));
    }
    if (browser == null)
      return false;
    browser.close();
    return true;
  }

  private PendingQueueBrowser getBrowser(long clientId)
  {
    synchronized (m_browsers)
    {
      return m_browsers.get(Long.valueOf(clientId));
    }
  }

  private PendingQueueBrowser createBrowser(long clientId, String selectorParam)
      throws ParseException, TokenMgrError
  {
    String selector = selectorParam;
    String node = null;
    if (selector != null)
    {
      // A selector not of this form is kept whole, and the browse then covers every pending queue.
      Matcher m = ROUTING_NODE_SELECTOR.matcher(selector.trim());
      if (m.matches())
      {
        selector = m.group(1);
        // Doubled quotes in the node literal are unescaped: 'a''b' names node a'b. Group 1 is null
        // when the selector has only the node clause.
        node = m.group(2).replace("''", "'");
      }
    }
    // A blank selector, including what is left after stripping the node clause, means no selector.
    if (selector != null && selector.trim().length() == 0)
      selector = null;
    if (selector != null)
    {
      // reports a bad selector now rather than on the first browse
      new Selector(new StringReader(selector)).MessageSelector();
    }

    ArrayList names = new ArrayList();
    for (Iterator it = m_pending.keySet().iterator(); it.hasNext(); )
    {
      String name = (String) it.next();
      // A node covers its own queue, its neighbor queues "node$broker" and queues named
      // "node::...".
      if (node == null || name.equals(node) || name.startsWith(node + "$") || name.startsWith(node + "::"))
        names.add(name);
    }
    String[] queueNames = (String[]) names.toArray(new String[names.size()]);
    // A sorted snapshot: pending queues created after the browser opens are not browsed.
    Arrays.sort(queueNames);
    return new PendingQueueBrowser(clientId, selector, queueNames);
  }

  /**
   * Deletes the messages named by the tokens (from browses of the pending queues).
   * @return the number of messages deleted
   */
  public int deleteMessages(ArrayList<IMessageHeaderToken> tokens) throws InterruptedException
  {
    // Message ids are grouped by the browser that found them. Each group then needs one clear per
    // pending queue.
    HashMap<Long, ArrayList<String>> idsByBrowser = new HashMap<Long, ArrayList<String>>();
    for (Iterator<IMessageHeaderToken> it = tokens.iterator(); it.hasNext(); )
    {
      IMessageHeaderToken token = it.next();
      Long clientId = Long.valueOf(RuntimeDataFactory.getMHTClientId(token));
      ArrayList<String> ids = idsByBrowser.get(clientId);
      if (ids == null)
      {
        ids = new ArrayList<String>();
        idsByBrowser.put(clientId, ids);
      }
      ids.add(RuntimeDataFactory.getMHTJMSMessageID(token));
    }

    int deleted = 0;
    for (Iterator<Map.Entry<Long, ArrayList<String>>> it = idsByBrowser.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry<Long, ArrayList<String>> entry = it.next();
      PendingQueueBrowser browser = getBrowser(entry.getKey().longValue());
      // When that browser is closed, every current pending queue is searched.
      Collection names = (browser != null) ? Arrays.asList(browser.m_queueNames) : getPendingQueueNames();
      for (Iterator n = names.iterator(); n.hasNext(); )
      {
        PendingQueue pq = getPendingQueue((String) n.next(), false);
        if (pq != null)
          deleted += pq.clear(entry.getValue());
      }
    }
    if (deleted > 0)
      updateQueueStats();
    return deleted;
  }

  /**
   * Only browse requests (type 3) are served: the routing queue has no receivers.
   */
  public void get(long cid, short requestType, int countParam, boolean isRemoteGetRequest)
  {
    // 3 is the browse request. Everything else is dropped.
    if (requestType != 3)
    {
      if (DEBUG)
        debug("ignoring get request " + requestType + " from CID:" + cid);
      return;
    }
    PendingQueueBrowser browser = getBrowser(cid);
    List msgs = (browser == null) ? new ArrayList() : browser.next(countParam);
    try
    {
      IClientContext cc = m_reg.getClient(cid);
      for (Iterator it = msgs.iterator(); it.hasNext(); )
      {
        IMgram m = (IMgram) it.next();
        // Guaranteed messages are marked reliable before they go to the browsing client.
        if (m.isGuarenteed())
          m.setReliable();
        cc.send(m, m_emptyLabel, (PublishLimiter) null);
      }
      // Fewer messages than requested means the browse is at its end. The client is then told by
      // an endOfBrowse message, and a failed publish is ignored.
      if (msgs.size() < countParam)
      {
        Message reply = new Message();
        reply.setSubject(QueueUtil.getQueueClientSubject(cc.getUid(), cc.getAppid(), "endOfBrowse"));
        try
        {
          m_reg.getAdminSession().publish(reply, 0, false);
        }
        catch (EGeneralException e)
        {}
      }
    }
    catch (EClientNotRegistered e)
    {
      // The client is no longer registered, so its browser is closed.
      closeBrowser(cid);
    }
  }

  // ------------------------------------------------------------------
  // the rest of IAgentQueue
  // ------------------------------------------------------------------

  public String getQueueName()
  {
    return m_name;
  }

  public String getQueueAddress()
  {
    return m_address;
  }

  public int getQueueType()
  {
    return QueueTypeConstants.ROUTING_QUEUE_TYPE;
  }

  public void onOutstandingLocalClientGetRequests()
  {}

  public void acknowledge(long tracking, long ackTracking)
  {}

  public synchronized void start()
  {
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
    m_state = STARTED;
  }

  public synchronized void close()
  {
    // A second close() does nothing.
    if (m_state == CLOSING || m_state == CLOSED)
      return;
    m_state = CLOSING;
    Object[] browsers;
    synchronized (m_browsers)
    {
      // Keys are copied under the lock because closeBrowser takes that lock itself for each
      // browser.
      browsers = m_browsers.keySet().toArray();
    }
    for (int i = 0; i < browsers.length; i++)
      closeBrowser(((Long) browsers[i]).longValue());
    dispatchShutdown();
    cleanupMetrics();
    m_state = CLOSED;
  }

  public void closeReceiver(long clientId)
  {
    clearLocalRequests(clientId);
  }

  /** Clients do not receive from the routing queue. */
  public boolean openReceiver(long clientId) throws ParseException, TokenMgrError
  {
    return false;
  }

  /** Clients do not receive from the routing queue. */
  public boolean openReceiver(long clientId, String selector) throws ParseException, TokenMgrError
  {
    return false;
  }

  public int getReceiverCount()
  {
    return 0;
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

  /** The routing queue is never clustered. */
  public boolean isClustered()
  {
    return false;
  }

  public void setFlowControl(boolean fc)
  {
    // flow control of the routing queue is always on
  }

  public void setGlobal(boolean global)
  {
    m_global = global;
  }

  public void setClustered(boolean clustered)
  {
    // the routing queue is never clustered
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

  // ------------------------------------------------------------------
  // nested classes
  // ------------------------------------------------------------------

  /** A pending queue and the remote broker its messages are for. */
  private static final class PendingEntry
  {
    /**
     * Volatile because sizes, states and brokers are read without holding m_pending.
     */
    volatile PendingQueue m_queue;
    volatile IRemoteBroker m_irb;
    volatile int m_state = PENDING_NORMAL;

    PendingEntry(PendingQueue queue, IRemoteBroker irb)
    {
      m_queue = queue;
      m_irb = irb;
    }
  }

  /** Statistics of one pending queue. */
  private static final class PendingQueueInfo implements IQueueInfo
  {
    private final String m_name;
    private final int m_count;
    private final long m_size;
    private final long m_oldest;

    PendingQueueInfo(String name, PendingQueue pq)
    {
      m_name = name;
      // A snapshot taken now. Later changes to the queue do not show in it.
      m_count = pq.getCurrentEnqueuedCountUnsynchronized();
      m_size = pq.getCurrentEnqueuedSize();
      m_oldest = pq.getMinEnqueueTime();
    }

    public int getQueueType()
    {
      return QueueTypeConstants.ROUTING_QUEUE_TYPE;
    }

    public int getTotalEnqueued()
    {
      return m_count;
    }

    public long getTotalSize()
    {
      return m_size;
    }

    public String getQueueName()
    {
      return m_name;
    }

    public boolean isGlobal()
    {
      return false;
    }

    public boolean isClustered()
    {
      return false;
    }

    public boolean isReadExclusive()
    {
      return false;
    }

    public long getOldestMessageAge()
    {
      // 0 when the queue was empty at the snapshot.
      return (m_oldest > 0) ? System.currentTimeMillis() - m_oldest : 0;
    }
  }

  /**
   * A browse over the pending queues (those of one routing node, or all),
   * one queue after the other.
   */
  private final class PendingQueueBrowser implements IMonitoredObject
  {
    final long m_clientId;
    final String m_selector;
    final String[] m_queueNames;
    private int m_index = 0;
    private PendingQueue m_current;
    private boolean m_watched = false;
    private int m_timeout = DEFAULT_BROWSER_TIMEOUT;
    private long m_expiration;

    PendingQueueBrowser(long clientId, String selector, String[] queueNames)
    {
      m_clientId = clientId;
      m_selector = selector;
      m_queueNames = queueNames;
      // Starts with the default of 900000 ms, 15 minutes, until setTimeout changes it.
      m_expiration = System.currentTimeMillis() + m_timeout;
    }

    /** watches the browser for inactivity (management browsers) */
    synchronized void watch()
    {
      m_watched = true;
      m_reg.getWatchDogThread().register(this);
    }

    synchronized void setTimeout(int timeout)
    {
      m_timeout = timeout;
      if (timeout > 0)
      {
        m_expiration = System.currentTimeMillis() + timeout;
      }
      else
      {
        // Timeout 0 or less: no expiration, and the watchdog stops watching.
        m_expiration = -1;
        if (m_watched)
          m_reg.getWatchDogThread().unregister(this);
        m_watched = false;
      }
    }

    synchronized List<IMgram> next(int max)
    {
      // Every call to next() moves the inactivity deadline forward when a timeout is set.
      if (m_timeout > 0)
        m_expiration = System.currentTimeMillis() + m_timeout;
      ArrayList<IMgram> result = new ArrayList<IMgram>();
      while (result.size() < max && m_index < m_queueNames.length)
      {
        if (m_current == null)
        {
          // The queue may have been deleted or swapped since the browser opened. A missing one is
          // skipped.
          m_current = getPendingQueue(m_queueNames[m_index], false);
          if (m_current == null)
          {
            m_index++;
            continue;
          }
          try
          {
            // The selector was parsed in createBrowser, so this is not expected to fail.
            m_current.openBrowser(m_clientId, m_selector);
          }
          catch (ParseException e)
          {
            // checked when the browser was opened
            m_current = null;
            m_index++;
            continue;
          }
        }
        // An empty queue is skipped without browsing it. A null from browse ends that queue: its
        // browser is closed and the next name is tried.
        IMgram m = (m_current.getCurrentEnqueuedCountUnsynchronized() == 0) ? null
                                                                              : (IMgram) m_current.browse(m_clientId);
        if (m == null)
        {
          m_current.closeBrowser(m_clientId);
          m_current = null;
          m_index++;
          continue;
        }
        result.add(m);
      }
      return result;
    }

    synchronized void close()
    {
      if (m_current != null)
        m_current.closeBrowser(m_clientId);
      m_current = null;
      // After close(), and after the last queue, next() returns an empty list.
      m_index = m_queueNames.length;
      if (m_watched)
        m_reg.getWatchDogThread().unregister(this);
      m_watched = false;
    }

    public synchronized long getExpirationTime()
    {
      return m_expiration;
    }

    public void timeOutExpired()
    {
      if (DEBUG)
        debug("closing inactive pending queue browser " + m_clientId);
      // closeBrowser removes the browser from the map before close() takes this browser's lock.
      closeBrowser(m_clientId);
    }
  }
}
