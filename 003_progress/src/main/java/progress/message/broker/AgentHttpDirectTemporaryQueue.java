/*
 * Runs a temporary queue that holds at most one message at a time, in a single slot field.
 * enqueue, put and restore fill the slot, and dispatch, the no-wait branch of get, dequeue and
 * dequeueByTrackingNum empty it. dispatch and get take the message under m_dequeueLock and hand it
 * to the client context through deliver. If delivery is rejected or the client lookup fails, the
 * message goes back into the slot. reserve succeeds only while the slot is empty, so the slot acts
 * as the whole capacity check. start attaches the queue to the queue processor's dispatcher, and
 * close shuts that dispatching down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;
import java.util.List;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * Most size, browser and flow-control operations are fixed answers or no-ops, because only the
 * single slot is ever stored.
 */
public class AgentHttpDirectTemporaryQueue extends BaseAgentQueue
        implements IAgentQueue {

  private String m_name;
  /**
   * Derived from the name in initInstance, so a queue named tmp1 gets the address $Q.tmp1.
   */
  private String m_address;
  AgentRegistrar m_reg;
  private Label m_emptyLabel;
  /**
   * The one-message slot, where null means empty; reserve, put, getTotalEnqueued and getTotalSize
   * all decide from whether this is null.
   */
  IMgram m_mgrm;
  /**
   * dispatch and the no-wait get hold this lock across take, deliver and put-back, so the two
   * cannot both take the same message; getDequeueLock exposes it.
   */
  Object m_dequeueLock;

  /**
   * Goes from STOPPED to STARTED in start, and to CLOSING and then CLOSED in close.
   */
  private int m_state = STOPPED;
  private boolean m_global = false;
  private boolean m_clustered = false;
  private boolean m_readOnly = false;
  private boolean m_readExclusive = false;
  private boolean m_writeOnly = false;
  private boolean m_writeExclusive = false;
  private int m_nonDelayableReceiverCount = 0;

  public AgentHttpDirectTemporaryQueue(String qName, AgentRegistrar reg) {
    // The debug name is built only when global debugging is on; otherwise null is passed.
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentHttpDirectTemporaryQueue " + qName : null);
    initInstance(qName, reg);
  }

  @Override
  public synchronized void clearExpiredMsgs() throws InterruptedException {

  }

  @Override
  public void onOutstandingLocalClientGetRequests() {
  }

  /**
   * Request type 1 records a pending receive through addRequest, and type 2 serves a no-wait
   * receive at once; any other value does nothing.
   */
  @Override
  public void get(long cid, short requestType, int count,
          boolean isRemoteGetRequest) {
    IMgram m = null;
    switch (requestType) {
      case 1:
        if (DEBUG) {
          debug("RCV request from CID:" + cid + ", Count:" + count);
        }
        addRequest(cid, count, isRemoteGetRequest);
        break;

      case 2:
        if (DEBUG) {
          debug("RCVNOWAIT request from CID:" + cid + ", Count:" + count);
        }
        boolean sent = false;
        synchronized (m_dequeueLock) {
          // The slot is cleared before anything else, so the message is owned by this call; each
          // exception branch below puts it back and returns without delivering.
          m = m_mgrm;
          m_mgrm = null;
          try {
            IClientContext cc = m_reg.getClient(cid);
            // The subject combines the client's uid and appid with queueEmpty or queueNotEmpty,
            // depending on whether the slot held a message. It is published on the admin session
            // before any delivery.
            String subject = QueueUtil.getQueueClientSubject(cc.getUid(),
                  cc.getAppid(), m == null ? "queueEmpty" : "queueNotEmpty");
            Envelope env = new Envelope(new Message(subject));
            m_reg.getAdminSession().publish(env, 0, false);
            if (DEBUG) {
              debug("Sent notification to:" + subject);
            }
            if (m != null) {
              // A rejected send returns false from deliver, which has already refilled the slot,
              // so the message stays queued.
              sent = deliver(m, cid);
            }
          } catch (EClientNotRegistered e) {
            m_mgrm = m;
            return;
          } catch (ESecurityGeneralException e) {
            m_mgrm = m;
            return;
          } catch (EGeneralException e) {
            m_mgrm = m;
            return;
          }
          break;
        }
    }
  }

  @Override
  public String getQueueName() {
    return m_name;
  }

  @Override
  public String getQueueAddress() {
    return m_address;
  }

  @Override
  public void restore(IndexedList unacked, boolean preserveRedelivery,
          boolean notifyMsgEnqueued) {
    restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
  }

  @Override
  public void restore(Enumeration mgrms, boolean preserveRedelivery,
          boolean notifyMsgEnqueued) {
    // Only the first element is kept and written into the slot, replacing any message already
    // there; the rest of the enumeration is not read.
    if (!mgrms.hasMoreElements()) {
      return;
    }

    if (mgrms.hasMoreElements()) {
      m_mgrm = (IMgram) mgrms.nextElement();
    }

    // notify of any new dispatch requests
    if (notifyMsgEnqueued) {
      initiateDispatching();
    }
  }

  @Override
  public void unreserve(int size) {
  }

  @Override
  public void acknowledge(long tracking, long ackTracking) {
  }

  @Override
  public void clear() throws InterruptedException {
    m_mgrm = null;
  }

  @Override
  public synchronized void close() {
    // close is synchronized like start, and the state reads CLOSING while dispatchShutdown runs.
    m_state = CLOSING;
    dispatchShutdown();
    m_state = CLOSED;
  }

  @Override
  public boolean closeBrowser(long clientId) {
    return false;
  }

  @Override
  public void closeReceiver(long clientId) {
    // Drops the pending receive requests this client registered through get with type 1.
    clearLocalRequests(clientId);
  }

  @Override
  public IMgram dequeue(long clientId) throws InterruptedException {
    // An empty slot gives null, so a second dequeue right after a successful one also returns
    // null.
    if (m_mgrm == null) {
      if (DEBUG) {
        debug("Dequeued NULL for CID:" + clientId + ", from Queue:"
            + getQueueName());
      }
      return null;
    }

    IMgram m = m_mgrm;
    m_mgrm = null;

    if (DEBUG) {
      debug("Dequeued TKID:" + m.getGuarenteedTrackingNum() + " for CID:"
          + clientId + ", from Queue:" + getQueueName());
    }
    return m;
  }

  @Override
  public IMgram dequeueByTrackingNum(long trackingNum) {

    IMgram m = m_mgrm;

    // The slot is cleared only when the tracking number matches; on a mismatch the held message
    // stays in place.
    if (m == null || m.getGuarenteedTrackingNum() != trackingNum) {
      if (DEBUG) {
        debug("Dequeued NULL, from Queue:" + getQueueName());
      }
      return null;
    }

    m_mgrm = null;

    if (m != null) {
      debug("Dequeued TKID:" + m.getGuarenteedTrackingNum() + ", from Queue:"
              + getQueueName());
    } else {
      debug("Dequeued NULL, from Queue:" + getQueueName());
    }

    return m;
  }

  /**
   * Returns -1 when the client is not started, 0 when it is unregistered, the slot is empty or the
   * send is rejected, and 1 after a delivery; count is not used.
   */
  @Override
  public int dispatch(long clientId, int count, boolean forRemoteBroker)
          throws InterruptedException {
    if (DEBUG) {
      debug("dispatch from queue " + getQueueName() + ", for clientId = "
              + clientId + ", count = " + count);
      if (m_mgrm != null) {
        debug("queue " + getQueueName() + " currently contains a message");
      } else {
        debug("queue " + getQueueName()
                + " currently does not contain a message");
      }
    }

    try {
      IClientContext cc = m_reg.getClient(clientId);
      // The client must be started for delivery.
      if (!cc.isStarted()) {
        return -1;
      }
    } catch (EClientNotRegistered cnre) {
      // If the client this request is for does not exist,
      // then there is nothing to do, and we certainly cannot
      // count it in the # of dispatched messages.
      return 0;
    }

    int deliveredCount = 0;
    boolean delivered = false;
    IMgram m = null;

    // On EClientNotRegistered or a security exception the message is put back in the slot. A
    // REJECTED send is refilled inside deliver, and in both cases deliveredCount stays 0.
    synchronized (m_dequeueLock) {
      m = m_mgrm;
      if (m != null) {
        m_mgrm = null;
        if (DEBUG) {
          debug("dequeued mgram " + m.getGuarenteedTrackingNum());
        }
        try {
          delivered = deliver(m, clientId);
          if (delivered) {
            deliveredCount++;
          }
        } catch (EClientNotRegistered e) {
          if (DEBUG) {
            debug("client not registered, restoring to queue");
          }
          m_mgrm = m;
        } catch (ESecurityGeneralException e) {
          // On a security failure the message is logged and put back into the slot.
          BrokerComponent.getComponentContext().logMessage(
                  "Security exception processing mgram: ", e, Config.SEVERE);
          m_mgrm = m;
        }
      }
    }
    if (DEBUG) {
      debug("mgram delivered = " + delivered + ", delivery count = "
              + deliveredCount);
    }
    return deliveredCount;

  }

  @Override
  public void enqueue(IMgram m) {
    // initMgrm stores m only if the slot is empty. The local queue name is then set on whatever
    // message the slot holds afterwards, and dispatching is started.
    initMgrm(m);
    // set local queue name for http clients to support disconnect
    // notification for temp queues.
    m_mgrm.getBrokerHandle().setLocalQueueName(m_name);
    initiateDispatching();
    if (DEBUG) {
      debug("enqueue: Enqueued TKID:" + m.getGuarenteedTrackingNum());
    }
  }

  @Override
  public boolean forceReserve(IMgram m) {
    return false;
  }

  @Override
  public void forcedSave() {
  }

  @Override
  public Object getDequeueLock() {
    return m_dequeueLock;
  }

  @Override
  public synchronized int getNonDelayableReceiverCount() {
    return m_nonDelayableReceiverCount;
  }

  @Override
  public int getMaxQueueSizeInKiloBytes() {
    // No size limit is reported, in either unit, because capacity is the single slot.
    return Integer.MAX_VALUE;
  }

  @Override
  public long getMaxQueueSizeInBytes() {
    return Long.MAX_VALUE;
  }

  @Override
  public long getPercentageFull() {
    return 0;
  }

  @Override
  public int getQueueType() {
    return 5;
  }

  @Override
  public int getReceiverCount() {
    return 0;
  }

  @Override
  public int getTotalEnqueued() {
    // Always 0 or 1, since the slot holds at most one message.
    if (m_mgrm != null) {
      return 1;
    }
    return 0;
  }

  @Override
  public long getTotalSize() {
    if (m_mgrm == null) {
      return 0;
    }
    // The size is the held message's limiter size, and 0 when the slot is empty.
    return (long) m_mgrm.getLimiterSize();
  }

  @Override
  public long getOldestEnqueueTime() {
    return 0;
  }

  @Override
  public boolean isReadExclusive() {
    return m_readExclusive;
  }

  @Override
  public boolean isReadOnly() {
    return m_readOnly;
  }

  @Override
  public boolean isWriteExclusive() {
    return m_writeExclusive;
  }

  @Override
  public boolean isWriteOnly() {
    return m_writeOnly;
  }

  @Override
  public boolean isGlobal() {
    return m_global;
  }

  @Override
  public boolean isClustered() {
    return m_clustered;
  }

  @Override
  public boolean openBrowser(long clientId) throws ParseException,
          TokenMgrError {
    return false;
  }

  @Override
  public boolean openBrowser(long clientId, String selector)
          throws ParseException, TokenMgrError {
    return false;
  }

  @Override
  public boolean openReceiver(long clientId) throws ParseException,
          TokenMgrError {
    // Every receiver is accepted and the selector is not applied; browsers are refused by both
    // openBrowser overloads.
    return true;
  }

  @Override
  public boolean openReceiver(long clientId, String selector)
          throws ParseException, TokenMgrError {
    return true;
  }

  @Override
  public void put(IMgram mgrm, long sender_cid) {
    // Fills only an empty slot and, unlike enqueue, does not start dispatching; a message arriving
    // while the slot is full is not stored.
    if (m_mgrm == null) {
      m_mgrm = mgrm;
    }
  }

  @Override
  public boolean reserve(IMgram m) {
    // Both overloads ignore the message and the size, so once the slot is filled every reservation
    // fails until it is emptied.
    return isMgrmAvailable();
  }

  @Override
  public boolean reserve(int size) {
    return isMgrmAvailable();
  }

  private boolean isMgrmAvailable() {
    if (m_mgrm == null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public synchronized void restore(List elems) {
  }

  @Override
  public void setFlowControl(boolean fc) {
  }

  @Override
  public void setGlobal(boolean global) {
    m_global = global;
  }

  @Override
  public void setClustered(boolean clustered) {
    m_clustered = false;
  }

  @Override
  public void setMaxQueueSizeInBytes(long max) {
  }

  @Override
  public void setMaxQueueSizeInKiloBytes(int max) {
  }

  @Override
  public void setReadExclusiveMode(boolean mode) {
    m_readExclusive = mode;
  }

  @Override
  public void setReadOnlyMode(boolean mode) {
    m_readOnly = mode;
  }

  @Override
  public void setWriteExclusiveMode(boolean mode) {
    m_writeExclusive = mode;
  }

  @Override
  public void setWriteOnlyMode(boolean mode) {
    m_writeOnly = mode;
  }

  @Override
  public synchronized void start() {
    // The dispatcher comes from the registrar's queue processor, and the state is marked STARTED
    // only after dispatchStartup returns.
    dispatchStartup(m_reg.getQueueProc().getDispatcher());
    m_state = STARTED;
  }

  /**
   * Exceptions from the client lookup or send reach the caller, which restores the slot. Only
   * REJECTED returns false; ACCEPTED, DISCARDED and any other status count as delivered.
   */
  private boolean deliver(IMgram im, long clientId)
          throws EClientNotRegistered, ESecurityGeneralException {

    IClientContext cc = null;
    int sendStatus = IClientContext.ACCEPTED;

    if (DEBUG) {
      debug("Message sent as " + (im.isGuarenteed() ? "guaranteed" : "reliable"));
    }
    cc = m_reg.getClient(clientId);
    if (DEBUG) {
      debug("Sending mgram: " + im + " to client " + clientId);
    }
    // The message is sent with the shared empty label and no publish limiter.
    sendStatus = cc.send(im, m_emptyLabel, (PublishLimiter) null);

    if (DEBUG) {
      String stat = null;
      switch (sendStatus) {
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
      }
      debug("IMgram sent to CID: " + clientId + ", status = " + stat);
    }

    // rejected: keep the message queued
    if (sendStatus == IClientContext.REJECTED) {
      // The rejected message is put back only if the slot is still empty, so it never replaces a
      // message that arrived meanwhile.
      initMgrm(im);
      return false;
    }
    // we've successfully sent the message
    // to the receiver.
    return true;

  }

  /**
   * Never overwrites: when the slot is occupied the given message is not stored.
   */
  private void initMgrm(IMgram im) {
    //if dequeue was called already, init m_mgrm here
    if(m_mgrm == null){
        m_mgrm = im;
    }
  }

  @Override
  public synchronized void decrementNonDelayableReceiverCount() {
    m_nonDelayableReceiverCount--;
  }

  @Override
  public synchronized void incrementNonDelayableReceiverCount() {
    m_nonDelayableReceiverCount++;
  }

  private void initInstance(String qName, AgentRegistrar reg) {
    m_name = qName;
    m_address = "$Q." + m_name;
    m_reg = reg;
    // Each queue gets its own lock object, so dispatch on one temporary queue does not block
    // others.
    m_dequeueLock = new Object();
    m_emptyLabel = new Label();
  }
}
