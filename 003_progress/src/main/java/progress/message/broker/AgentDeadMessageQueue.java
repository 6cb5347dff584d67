package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public class AgentDeadMessageQueue
    extends BaseAgentQueue
    implements IAgentQueue, ISavableAgentQueue
{

  // <queue attributes>
  // Name of the queue
  private String m_name;

  // Address of the queue
  private String m_address;

  // type of the Queue managed my this Agent
  protected int m_qType;

  // Current state: 0 created, 3 running, 4 stopping, 5 stopped
  private int m_state = STOPPED;

  // Queue is global or local
  private boolean m_global = false;

  // Queue is clustered or non-clustered.
  private boolean m_clustered = false;

  // Queue is read only or read/write
  private boolean m_readOnly = false;

  // Queue is exclusive read or shared read
  private boolean m_readExclusive = false;

  // Queue is write only or read/write
  private boolean m_writeOnly = false;

  // Queue is exclusive write or shared write
  private boolean m_writeExclusive = false;

  // Counted to keep track of Non Delayable receivers
  private int m_nonDelayableReceiverCount = 0;
  // </queue attributes>

  AgentRegistrar m_reg;

  // Label is immutable so use one, empty label
  private Label m_emptyLabel;

  /**
   * The internal transient queue used to queue up undeliverable and undelivered
   * messages for clients.
   */
  DeadMessageQueue m_queue;

  /**
   * This code tags this queue's entries in saved state. Keep it distinct from other savable queue
   * types.
   */
  static final int s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE = 0x01;

  /**
   * Creates a new queue.
   * @param qName String the name of the queue to create
   * @param dmq DeadMessageQueue the queue to be managed by this Agent
   * @param reg AgentRegistrar the agent registry, needed to access session
   */
  public AgentDeadMessageQueue(String qName,
                               DeadMessageQueue dmq,
                               AgentRegistrar reg)
  {
    // The debug name is built only when global debugging is on. Otherwise the superclass gets
    // null.
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentDeadMessageQueue " + qName : null);
    m_queue = dmq;
    initInstance(qName, reg);
  }

  /**
   * Expiry clearing does nothing for this queue.
   */
  public synchronized void clearExpiredMsgs() throws InterruptedException
  {}

  public void onOutstandingLocalClientGetRequests() 
  {}

  /**
   * Accepts requests from clients to receive
   * messages from the queue. In addition, allows
   * for sending notifications to the administrative
   * listeners if a specified queue is or becomes
   * empty.
   * @param cid long, the client id of the client issuing the request
   * @param requestType short, the type of request being made
   * @param countParam int, the number of messages to send (if a request for msgs)
   * @param isRemoteGetRequest boolean, true if request is from a remote
   * broker, false if the request is from a local client 
   * @see progress.message.msg.IMgram
   */
  public void get(long cid, short requestType, int countParam,
                  boolean isRemoteGetRequest)
  {
    int count = countParam;
    IMgram m = null;

    switch (requestType)
    {
      case 1: // RCV
        if (DEBUG)
          debug("RCV request from CID:" + cid + ", Count:" + count);

        addRequest(cid, count, isRemoteGetRequest);

        break;
      case 2: // RCVNOWAIT
        if (DEBUG)
          debug("RCVNOWAIT request from CID:" + cid + ", Count:" + count);

        // The dequeue, the admin notification and the delivery happen under one lock. Any
        // re-enqueue after a failure therefore lands before another reader can dequeue past it.
        synchronized (m_queue)
        {
          m = (IMgram) m_queue.dequeue(cid);

          try
          {
            // Send a message to the administrative listeners
            // indicating the queue is empty or no longer empty.
            IClientContext cc = m_reg.getClient(cid);
            // The subject depends on whether the non-blocking dequeue found a message. A null
            // result publishes "queueEmpty", otherwise "queueNotEmpty". The notification goes out
            // even when no message follows.
            String subject = QueueUtil.getQueueClientSubject(cc.getUid(),
                                                             cc.getAppid(),
                                                             (m == null) ?
                                                                     "queueEmpty" :
                                                                             "queueNotEmpty");
            Envelope env = new Envelope(new Message(subject));
            m_reg.getAdminSession().publish(env, 0, false);
            if (DEBUG)
              debug("Sent notification to:" + subject);

            // if queue is not empty attempt to process the message.
            if (m != null)
              deliver(m, cid);
          }
          catch (EClientNotRegistered e)
          {
            // If mgram couldn't be delivered restore it to
            // the queue at the original place (sequence id order).
            m_queue.reenqueue(m, true);

            return;
          }
          catch (ESecurityGeneralException e)
          {
            // If mgram couldn't be delivered restore it to
            // the queue at the original place (sequence id order).
            m_queue.reenqueue(m, true);

            return;
          }
          catch (EGeneralException e)
          {
            // If mgram couldn't be delivered restore it to
            // the queue at the original place (sequence id order).
            m_queue.reenqueue(m, true);

            return;
          }

          break;
        }
      // RCVNOWAIT ends with break inside the synchronized block, so it never falls through into
      // BROWSE. All three of its catch paths return.
      case 3: // BROWSE
        if (DEBUG)
          debug("BROWSE request from CID:" + cid + ", Count:" + count
                + ", for queue:" + getQueueName());

        try
        {
          // Each browsed message is marked reliable when it is guaranteed. Browsing only copies,
          // so the count drops per delivered message but nothing is dequeued.
          while (count > 0 && (m = (IMgram) m_queue.browse(cid)) != null)
          {
            if (m.isGuarenteed())
              m.setReliable();
            deliver(m, cid);
            --count;
          }

          // count is still positive only when the browse ran out of messages before the requested
          // number. Only then is "endOfBrowse" published to the client. A request for exactly as
          // many messages as remain gets no end marker.
          if (count > 0)
          {
            IClientContext cc = null;

            cc = m_reg.getClient(cid);
            String uid = cc.getUid();
            String appid = cc.getAppid();

            // final mgram 
            Session sn = m_reg.getAdminSession();
            Message reply = new Message();

            reply.setSubject(QueueUtil.getQueueClientSubject(uid, appid,
                                                             "endOfBrowse"));

            try
            {
              sn.publish(reply, 0, false);
            }
            catch (EGeneralException e)
            {}
          }
        }
        catch (EClientNotRegistered e)
        {
          return;
        }
        catch (ESecurityGeneralException e)
        {}

        break;
    }
  }

  /**
   * Get the queue name.
   * @return String the name of the queue managed by this agent
   */
  public String getQueueName()
  {
    return (m_name);
  }

  /**
   * Get the queue address.
   * @return String the queue address of the queue
   * managed by this agent
   */
  public String getQueueAddress()
  {
    return (m_address);
  }

  /**
   * Restore messages (mgrams).
   * @param unacked IndexedList the upacknowledged mgrams
   * @param preserveRedelivery boolean, true to preserve
   * the mgrams redelivery state, false otherwise
   * @param notifyMsgEnqueued boolean, if true, the QueueDispatcher
   * will get notified of availability of messages
   */
  public void restore(IndexedList unacked,
                      boolean preserveRedelivery,
                      boolean notifyMsgEnqueued)
  {
    restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
  }

  /**
   * Restore messages (mgrams).
   * @param enu Enumeration, the unacked mgrams
   * @param preserveRedelivery boolean, true to preserve
   * the mgrams redelivery state, false otherwise
   * @param notifyMsgEnqueued boolean, if true, the QueueDispatcher
   * will get notified of availability of messages
   */
  public void restore(Enumeration enu,
                      boolean preserveRedelivery,
                      boolean notifyMsgEnqueued)
  {
    // It is possible nothing is left unacked.
    if (!enu.hasMoreElements())
      return;

    // The messages are re-enqueued in reverse order of the way they
    // appear in the enumeration, so that the queue keeps the original
    // order in which they were stored.

    Vector v = new Vector();
    while (enu.hasMoreElements())
      v.addElement(enu.nextElement());

    // The enumeration is drained into an array first because it can only be walked forward, and
    // the loop below needs reverse order.
    Object[] msgs = new Object[v.size()];
    v.copyInto(msgs);

    if (DEBUG)
      debug("restoring " + msgs.length + " messages to queue");

    // The whole batch is re-enqueued under the queue lock, which is also the lock returned by
    // getDequeueLock. A concurrent dequeue therefore never sees a partly restored batch.
    synchronized (m_queue)
    {
      // Walk the snapshot from the last element back to the first, so the first element ends up
      // re-enqueued last. With elements A, B, C the calls run C, B, A. The queue keeps the order
      // in which they were stored.
      for (int i = msgs.length - 1; i >= 0; i--)
      {
        IMgram m = (IMgram) msgs[i];
        if (DEBUG)
          debug("restoring " + m.getGuarenteedTrackingNum());
        m_queue.reenqueue(m, preserveRedelivery);
      }
    }

    // Give the queue dispatcher a chance to send
    // the newly queued messages.
    if (notifyMsgEnqueued)
      initiateDispatching();
  }

  /**
   * Unreserve bytes (reservations made previously by the
   * reserve method of this class).
   * @param size int, the number of bytes to unreserve
   */
  public void unreserve(int size)
  {
    m_queue.unreserve(size);
  }

  /**
   * Acknowledge a message (mgram) receipt
   * @param tracking long, the tracking number
   * @param ackTracking long, the acknowledged tracking number
   */
  public void acknowledge(long tracking, long ackTracking)
  {}

  /**
   * Clear the queue
   */
  public void clear() throws InterruptedException
  {
    m_queue.clear();
  }

  /**
   * Close the queue
   */
  public synchronized void close()
  {

    // State moves to 4 (stopping) while the dispatcher shuts down, then to 5 (stopped). Both steps
    // run under this object's lock, which close shares with start.
    m_state = CLOSING;
    dispatchShutdown();
    m_state = CLOSED;
  }

  /**
   * Closes the browser specified by the client id.
   * @param clientId long, the client id
   * @return boolean, the result of closing the browser on the queue
   */
  public boolean closeBrowser(long clientId)
  {
    return (m_queue.closeBrowser(clientId));
  }

  /**
   * Closes the receiver specified by the client id.
   * @param clientId long, the client id
   */
  public void closeReceiver(long clientId)
  {
    m_queue.closeLocalJMSReceiver(clientId);
    // Pending receive requests for the client are dropped along with the receiver, so no later
    // dispatch targets a closed receiver.
    clearLocalRequests(clientId);
  }

  /**
   * Dequeues and returns a message (mgram).
   * @return IMgram, the dequeued message
   */
  public IMgram dequeue(long clientId)
      throws InterruptedException
  {
    IMgram m = (IMgram) m_queue.dequeueWait(clientId);

    if (DEBUG)
    {
      if (m != null)
        debug("Dequeued TKID:" + m.getGuarenteedTrackingNum() + " for CID:"
              + clientId + ", from Queue:" + getQueueName()
              + ", Total Queue Size:" + m_queue.getCurrentTotalSize()
              + ", Total Enqueued Count:" + m_queue.getCurrentEnqueuedCount());
      else
        debug("Dequeued NULL for CID:" + clientId + ", from Queue:"
              + getQueueName());
    }

    return (m);
  }

  /**
   * Dequeues and returns a message (mgram). The message is
   * specified by the tracking number.
   * @return IMgram, the dequeued message
   */
  public IMgram dequeueByTrackingNum(long trackingNum)
  {
    IMgram m = (IMgram) m_queue.dequeueByTrackingNum(trackingNum);

    if (DEBUG)
    {
      if (m != null)
        debug("Dequeued TKID:" + m.getGuarenteedTrackingNum()
              + ", from Queue:" + getQueueName() + ", Total Queue Size:"
              + m_queue.getCurrentTotalSize() + ", Total Enqueued Count:"
              + m_queue.getCurrentEnqueuedCount());
      else
        debug("Dequeued NULL, from Queue:" + getQueueName());
    }

    return (m);
  }

  /**
   * Dispatch messages  to the specified remote client
   * @param clientId long, the client id
   * @param count int, the number of messages to send
   * @param forRemoteBroker boolean, true if the request
   * came from a remote broker, false otherwise
   * @return int, the number of delivered messages
   * @throws InterruptedException in case some blocking operation has been aborted
   */
  public int dispatch(long clientId, int count, boolean forRemoteBroker)
      throws InterruptedException
  {
    if (DEBUG)
    {
      debug("AgentQueue.dispatch: clientId = " + clientId + ", count = "
            + count);
      debug("AgentQueue.dispatch: count of enqueued msgs = "
            + getTotalEnqueued());
    }

    try
    {
      IClientContext cc = m_reg.getClient(clientId);
      // The client is asked first whether it will take queue messages. An unregistered or
      // unwilling client gets 0 without any dequeue, so nothing has to be put back.
      if (!cc.okToDispatchQueueMsgs(this))
        return (0);
    }
    catch (EClientNotRegistered cnre)
    {
      return (0);
    }

    // delivery count
    int deliveredCount = 0;
    boolean delivered = false;

    // Deliver at most count messages.
    synchronized (m_queue)
    {
      // Delivers at most count messages. A count of zero or less delivers nothing. The loop also
      // stops early at the first null dequeue.
      for (int i = 0; i < count; i++)
      {
        // Non-blocking dequeue; stops the loop once the queue is empty.
        IMgram m = (IMgram) m_queue.dequeue(clientId);

        if (DEBUG)
          debug("AgentQueue.dispatch: in loop, count of enqueued msgs = "
                + getTotalEnqueued());

        if (m != null)
        {
          if (DEBUG)
            debug("dequeued mgram " + m.getGuarenteedTrackingNum());

          try
          {
            // A rejected send returns false and is already re-enqueued inside deliver. It still
            // uses up one of the count iterations but is not counted as delivered.
            delivered = deliver(m, clientId);
            if (delivered)
              ++deliveredCount;
            if (DEBUG)
              debug("mgram delivered = " + delivered + ", delivery count = "
                    + deliveredCount);
          }
          catch (EClientNotRegistered e)
          {
            if (DEBUG)
              debug("client not registered, restoring to queue", e);

            // If mgram couldn't be delivered restore it to
            // the queue at the original place (sequence id order).
            m_queue.reenqueue(m, true);
          }
          catch (ESecurityGeneralException e)
          {
            // On a security failure the message is logged and restored to the queue at the
            // original place (sequence id order).
            BrokerComponent.getComponentContext().logMessage("Security exception processing mgram: ", e,
                              Config.SEVERE);
            m_queue.reenqueue(m, true);
          }
        }
        else
        {
          if (DEBUG)
            debug("dequeue returned null, delivery count = " + deliveredCount);
          break;
        }
      }
    }

    return (deliveredCount);
  }

  /**
   * Enqueue a message (mgram).
   * @param m IMgram the message to be enqueued
   */
  public void enqueue(IMgram m)
  {
    long size = 0;
    // Only guaranteed messages are accepted. Anything else fails an assertion before the queue is
    // touched.
    if (!m.isGuarenteed())
    {
      throw new EAssertFailure("Attemped to enqueue unguaranteed message");
    }

    synchronized (m_queue)
    {
      m_queue.enqueue(m);

      if (DEBUG)
        size = m_queue.getCurrentTotalSize();

      // notify local receivers
      m_queue.notifyAll();
    }

    // wake up dispatcher if dispatching is needed.
    initiateDispatching();

    if (DEBUG)
      debug("Enqueued TKID:" + m.getGuarenteedTrackingNum() + ", PRI:"
            + m.getPriority() + ", Queue Size:" + size
            + (m.isJMSPersistent() ? " PERSISTENT" : ""));
  }

  /**
   * Reserve bytes.
   * @param m IMgram, based on which the number of bytes
   * to be reserved is dtermined.
   */
  public boolean forceReserve(IMgram m)
  {
    return (m_queue.forceReserve(m));
  }

  /**
   * Conside the queue for saving and or trim
   */
  public void forcedSave()
  {
    m_queue.forcedSave();
  }

  /**
   * Get the dequeueLock
   * @return Object
   */
  public Object getDequeueLock()
  {
    return (m_queue);
  }

  /**
   * Get the maximum size in kilobytes of this queue.
   * @return int, the maximum size of this queue in kilobytes
   */
  public int getMaxQueueSizeInKiloBytes()
  {
    return (m_queue.getMaxQueueSizeInKiloBytes());
  }

  /**
   * Get the value of the counter keeping track of non-delayable receivers.
   * @return int, the number of non-delayable receivers
   */
  public synchronized int getNonDelayableReceiverCount()
  {
    return (m_nonDelayableReceiverCount);
  }

  /**
   * Get the maximum size in bytes of this queue.
   * @return long, the maximum size of this queue in bytes
   */
  public long getMaxQueueSizeInBytes()
  {
    return (m_queue.getMaxQueueSizeInBytes());
  }

  /**
   * Get the queue type
   * @return int, the type of the queue
   */
  public int getQueueType()
  {
    // The type is always 3 for this queue. m_qType is never read or set here.
    return 3;
  }

  /**
   * Get the number of local receivers for this queue.
   * @return int, the number of local receivers for this queue
   */
  public int getReceiverCount()
  {
    return (m_queue.getLocalJMSReceiverCount());
  }

  /**
   * Get the save threshold for this queue.
   * @return int, the save threshold in kilobytes
   */
  public int getSaveThresholdInKiloBytes()
  {
    return (m_queue.getSaveThresholdInKiloBytes());
  }

  /**
   * Get the total count of enqueued messages (mgrams) for this queue.
   * @return int, the total count of enqueued messages
   */
  public int getTotalEnqueued()
  {
    return (m_queue.getCurrentEnqueuedCount());
  }

  /**
   * Get the total number of bytes for this queue.
   * @return long, the total number of bytes for this queue
   */
  public long getTotalSize()
  {
    return (m_queue.getCurrentEnqueuedSize());
  }

  /**
   * Returns the time the oldest message was enqueued.
   * @return long, the time the oldest message was enqueued
   */
  protected long getOldestEnqueueTime()
  {
    return (m_queue.getMinEnqueueTime());
  }

  /**
   * Tests if this queue is read exclusive.
   * @return boolean true, if this queue is read exclusive;
   * otherwise false
   */
  public boolean isReadExclusive()
  {
    return (m_readExclusive);
  }

  /**
   * Tests if this queue is read only.
   * @return boolean true, if this queue is read only;
   * otherwise false
   */
  public boolean isReadOnly()
  {
    return (m_readOnly);
  }

  /**
   * Tests if this queue is write exclusive.
   * @return boolean true, if this queue is write exclusive;
   * otherwise false
   */
  public boolean isWriteExclusive()
  {
    return (m_writeExclusive);
  }

  /**
   * Tests if this queue is write only.
   * @return boolean true, if this queue is write only;
   * otherwise false
   */
  public boolean isWriteOnly()
  {
    return (m_writeOnly);
  }

  /**
   * Tests if this queue is global.
   * @return boolean true, if this queue is global;
   * otherwise false
   */
  public boolean isGlobal()
  {
    return (m_global);
  }

  /**
   * Tests if this queue is clustered.
   * @return boolean true, if this queue is clustered;
   * otherwise false
   */
  public boolean isClustered()
  {
    return (m_clustered);
  }

  /**
   * Opens a browser on the queue managed by this agent
   * for the specified by clientId remote client
   * @param clientId long, the client id
   * @return true if JMS browser successfully opened, false otherwise
   * @exception ParseException
   * @exception TokenMgrError
   */
  public boolean openBrowser(long clientId)
      throws ParseException, TokenMgrError
  {
    return (m_queue.openBrowser(clientId, null));
  }

  /**
   * Opens a browser on the queue managed by this agent
   * for the specified by clientId remote client
   * @param clientId long, the client id
   * @param selector String, the JMS message selector
   * @return true if JMS browser successfully opened, false otherwise
   * @exception ParseException
   * @exception TokenMgrError
   */
  public boolean openBrowser(long clientId, String selector)
      throws ParseException, TokenMgrError
  {
    return (m_queue.openBrowser(clientId, selector));
  }

  /**
   * Opens a receiver for client specified by clientId
   * on the queue managed by this agent
   * @param clientId long, the client id
   * @return true if JMS receiver successfully opened, false otherwise
   * @exception ParseException
   * @exception TokenMgrError
   */
  public boolean openReceiver(long clientId)
      throws ParseException, TokenMgrError
  {
    // If read exclusive return false if there
    // is already an attached receiver.
    if (m_readExclusive)
    {
      // With exclusive read, a second client is refused while any receiver is open. The client
      // that already holds the open receiver may reopen.
      if (m_queue.getLocalJMSReceiverCount() > 0)
      {
        if (!m_queue.isLocalJMSReceiverOpen(clientId))
        {
          // This is a bad case. Some other client has open receiver
          return false;
        }
      }
    }

    m_queue.openLocalJMSReceiver(clientId, null);

    return true;
  }

  /**
   * Opens a receiver for client specified by clientId
   * on the queue managed by this agent
   * @param clientId long, the client id
   * @param selector String, the JMS message selector
   * @return true if JMS receiver successfully opened, false otherwise
   * @exception ParseException
   * @exception TokenMgrError
   */
  public boolean openReceiver(long clientId, String selector)
      throws ParseException, TokenMgrError
  {
    // If read exclusive return false if there
    // is already an attached receiver.
    if (m_readExclusive)
    {
      // Same exclusive-read rule as openReceiver without a selector. A reopen by the owning client
      // is let through with the new selector.
      if (m_queue.getLocalJMSReceiverCount() > 0)
      {
        if (!m_queue.isLocalJMSReceiverOpen(clientId))
        {
          // This is a bad case. Some other client has open receiver
          return false;
        }
      }
    }

    m_queue.openLocalJMSReceiver(clientId, selector);

    return true;
  }

  /**
   * Add the message (mgram) to the queue and notify
   * receivers based on type of delivery.
   * In this class the remote client id is ignored.
   * @param mgrm IMgram, the message to be added to the queue
   * @param sender_cid long, the remote client id that put the
   * message to the queue
   */
  public void put(IMgram mgrm, long sender_cid)
  {
    enqueue(mgrm);
  }

  /**
   * Reserve bytes.
   * @param m IMgram, based on which the number of bytes
   * to be reserved is dtermined.
   */
  public boolean reserve(IMgram m)
  {
    return (m_queue.reserve(m));
  }

  /**
   * Reserve bytes
   * @param size int, the number of bytes to reserve
   */
  public boolean reserve(int size)
  {
    return (m_queue.reserve(size));
  }

  /**
   * Restores saved mgrams to the queue
   * @param elems List, the saved mgrams
   */
  public synchronized void restore(List elems)
  {
    int numElements = elems.size();
    Object[] obj =
        {
        new Integer(elems.size()).toString(), getQueueName()
    };
    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_COUNT"),
                                           obj), Config.INFO);

    // The queue restore returns how many elements it kept. The shortfall is logged as expired. For
    // example, 10 saved and 7 kept logs 3 expired, then 7 restored.
    int count = m_queue.restore(elems);

    if (count < numElements)
    {
      Object[] obj1 =
          {
          new Integer(numElements - count).toString(), getQueueName()
      };
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("MESSAGES_EXPIRED"),
                                             obj1), Config.INFO);
    }

    Object[] obj1 =
        {
        new Integer(count).toString(), getQueueName()
    };
    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORED_COUNT"),
                                           obj1), Config.INFO);
  }

  /**
   * Modify the flow control magagement to value specified by fc.
   * @param fc boolean, true to switchg ro flow control, false otherwise
   */
  public void setFlowControl(boolean fc)
  {
    // flow control is ignored on this queue
  }

  /**
   * Modify the queue object to global if isGlobal is true
   * or local if isGlobal is false
   * @param global boolean, true to set queue to global,
   * false to set queue iff local
   */
  public void setGlobal(boolean global)
  {
    m_global = global;
  }

  /**
   * Modify the queue object to clustered if clustered is true
   * or not clustered if clustered is false
   * @param clustered boolean, true to set queue to clustered,
   * false to set queue to non-clustered
   */
  public void setClustered(boolean clustered)
  {
    // Clustering can't be set dynamically; the flag always stays false.
    m_clustered = false;
  }

  /**
   * Set the maximum size of the queue
   * @param max long, the maximum size of the queue
   */
  public void setMaxQueueSizeInBytes(long max)
  {
    m_queue.setMaxQueueSizeInBytes(max);
  }

  /**
   * Set the maximum size of the queue
   * @param max int, the maximum size of the queue in kilobytes
   */
  public void setMaxQueueSizeInKiloBytes(int max)
  {
    m_queue.setMaxQueueSizeInKiloBytes(max);
  }

  /**
   * Set the read exclusive mode
   * @param mode boolean, true to set the read exclusive mode to true
   * false otherwise
   */
  public void setReadExclusiveMode(boolean mode)
  {
    m_readExclusive = mode;
  }

  /**
   * Set the read only mode
   * @param mode boolean, true to set the read only mode to true
   * false otherwise
   */
  public void setReadOnlyMode(boolean mode)
  {
    m_readOnly = mode;
  }

  /**
   * Set the save threshold for this queue.
   * @param newSaveThreshold int, the save threshold to be set
   */
  public void setSaveThresholdInKiloBytes(int newSaveThreshold)
  {
    m_queue.setSaveThresholdInKiloBytes(newSaveThreshold);
  }

  /**
   * Set the write exclusive mode
   * @param mode boolean, true to set the write exclusive mode to true
   * false otherwise
   */
  public void setWriteExclusiveMode(boolean mode)
  {
    m_writeExclusive = mode;
  }

  /**
   * Set the write only mode
   * @param mode boolean, true to set the write only mode to true
   * false otherwise
   */
  public void setWriteOnlyMode(boolean mode)
  {
    m_writeOnly = mode;
  }

  /**
   * Start the queue by changing from Configuration to
   * Operational mode.
   */
  public synchronized void start()
  {
    // Only log the startup message if the
    // QueueProcessor hasn't been started yet.
    if (!m_reg.getQueueProc().isStarted())
    {
      String gl = isGlobal() ? prAccessor.getString("GLOBAL") : prAccessor.getString("LOCAL");
      String se = isReadExclusive() ? prAccessor.getString("EXCLUSIVE") : prAccessor.getString("SHARED");
      String cl = isClustered() ? prAccessor.getString("CLUSTERED") : prAccessor.getString("NONCLUSTERED");

      Object[] obj =
          {
          getQueueName(),
          gl,
          cl,
          se,
          new Integer(getSaveThresholdInKiloBytes()).toString(),
          new Integer(getMaxQueueSizeInKiloBytes()).toString()
      };

      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STARTING_QUEUE"),
                                             obj), Config.INFO);
    }

    dispatchStartup(m_reg.getQueueProc().getDispatcher());
    // State 3 (running) is set only after the dispatcher is attached.
    m_state = STARTED;
  }

  /**
   * Delivery a message
   * @param m IMgram, the message to be delivered
   * @param clientId long, the receiver client id
   * @return true if message delivered, false otherwise
   * @throws EClientNotRegistered, if the client is not registered
   * @throws ESecurityGeneralException security general exception
   * @see progress.message.msg.IMgram
   */
  private boolean deliver(IMgram m, long clientId)
      throws EClientNotRegistered,
             ESecurityGeneralException
  {
    IClientContext cc = null;
    // 0 accepted, 1 rejected, 2 discarded
    int sendStatus = IClientContext.ACCEPTED;

    if (DEBUG)
      debug("Message sent as "
            + (m.isGuarenteed() ? "guaranteed" : "reliable"));

    cc = m_reg.getClient(clientId);
    if (DEBUG)
      debug("Sending mgram: " + m + " to client " + clientId);
    sendStatus = cc.send(m, m_emptyLabel, (PublishLimiter) null);
    if (DEBUG)
    {
      String stat = null;
      switch (sendStatus)
      {
        case IClientContext.ACCEPTED:
          stat = "ACCEPTED";
          break;
        case IClientContext.REJECTED:
          stat = "REJECTED";
          break;
        case IClientContext.DISCARDED:
          stat = "DISCARDED";
          break;
        default:
          stat = "UNKNOWN";
          break;
      }

      debug("IMgram sent to CID: " + clientId + ", status = " + stat);
    }

    // Only REJECTED (1) puts the message back. ACCEPTED and DISCARDED both count as delivered, and
    // a discarded message is not restored.
    if (sendStatus == IClientContext.REJECTED)
    {
      // Restore message to the queue at the original open place
      // but do not increase the message's redelivery count.
      synchronized(m_queue){
        m_queue.reenqueue(m, true);
        // notify local receivers
        m_queue.notifyAll();
      }

      return (false);
    }

    return (true);
  }

  /**
   * Decrements the value of the non-delayable counter.
   */
  public synchronized void decrementNonDelayableReceiverCount()
  {
    m_nonDelayableReceiverCount--;
  }

  /**
   * Increments the value of the non-delayable counter.
   */
  public synchronized void incrementNonDelayableReceiverCount()
  {
    m_nonDelayableReceiverCount++;
  }

  /**
   * Initialize the instance of the agent.
   * @param qName String, the name of the queue
   * @param reg AgentRegistrar, the registry to be used to access
   * the administrative session
   */
  private void initInstance(String qName, AgentRegistrar reg)
  {
    m_name = qName;
    // The address is the name with a "$Q." prefix. A queue named "X" gets "$Q.X".
    m_address = "$Q." + m_name;
    m_reg = reg;
    // One empty Label is shared by every send, so deliver allocates nothing per message.
    m_emptyLabel = new Label();
  }

  public long getPercentageFull()
  {
        // This is integer percent, truncated. 512 bytes enqueued with a 1024-byte maximum gives
        // 50. A maximum of 0 throws ArithmeticException. Size times 100 overflows only above about
        // 9.2e16 bytes.
        return(m_queue.getCurrentEnqueuedSize() * 100 / m_queue.getMaxQueueSizeInBytes());
  }
}
