package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.server.EpochClock;
import progress.message.util.server.LongHolder;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IFlowControllableOutputQueue;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Represents all the state associated with a single broker client.
 *
 * The "client" includes all of the following: PTP clients, Pub/Sub clients,
 * durable subscribers, and subclasses to durable subscribers.
 *
 */
public class BaseClientContext extends DebugObject implements IClientContext {
  /**
   * The real implementation this wraps
   * 
   * It very well could be this, but calls will still be made as
   * m_delegator.x()
   */
  IClientContext m_delegator;

  /**
   * The agent registrar
   *
   */
  protected static volatile AgentRegistrar s_reg;

  /**
   * The current number of outgoing messages that are intended for this client
   * but have not been added to its outgoing queue since they may have been offloaded to disk.
   */
  protected int m_msgsToBeAddedToOffloadedQueue;

  /**
   * Queue of outgoing messages for this client.  Will be null if
   * it's a subclass to a durable Pub/Sub client.
   *
   */
  protected ClientContextMgramQueue m_outQueue;

  /**
   * Per-session flow controller.
   *
   * Will be null for Pub/Sub clients.
   *
   */
  protected IFlowController m_flowController = null;

  /**
   * Publish limiter for this publisher.
   *
   */
  protected PublishLimiter m_pubLimiter = null;

  /**
   * Unique id for this client
   *
   */
  long m_id;

  /**
   * Security context for this client.  Will be null for durable Pub/Sub clients
   * and subclasses.
   *
   */
  protected ClientSecurityContext m_secctx;

  /**
   * The connection this sub-session belongs to (null for non-sub-session)
   */
  AgentConnection m_connection;

  /**
   * Table of all this client's subscriptions.
   *
   */
  private SubscriptionsTable m_subscriptions;

  /**
   * true if client represents a remote broker, false if not
   *
   */
  boolean m_isRemoteBroker;

  /**
   * true if this is a session used by JMS
   * */
  boolean m_isJMSSession = false;

  /**
   * true if this is a connection used by JMS
   * */
  boolean m_isJMSConnection = false;

  /**
   * true if this is a session used by JMS and implements a PTP receiver
   * */
  boolean m_isJMSQueueReceiver = false;

  /**
   *
   * true if this is a session used by JMS and implements a queue browser
   * */
  boolean m_isJMSQueueBrowser = false;

  /**
   * true if the session has some JMS CC
   * */
  boolean m_isJMSTopicCC = false;

  /**
   * true if the session is a JMS session that implements a topic publisher or a durable subscriber
   * */
  boolean m_isJMSTopic = false;

  /**
   * when the clientcontext was created
   */
  private final long m_creationTime = System.currentTimeMillis();

  /**
   * time of last state change
   */
  private long m_lastStateChangeTime = -1;

  /**
   * Ack mode for this client
   *
   */
  private volatile short m_ackMode = -1;

  private GroupSubscriptionClientContext m_groupSubCC = null;

  private IPTPFlowControlHandler m_ptpFlowControlHandler = null;

  private CCFlowControlTracker m_CCFlowControlTracker;

  /**
   * This object centralizes the logic related to the in doubt messages produced by this CC.
   */
  private final GuarDoubtManager m_guarDoubtManager = new GuarDoubtManager();

  /**
   * True if the ftdstarted (offloadingstarted) event has been log for a FTD channel.
   */
  private boolean m_sentOffloadingStartedEvent = false;

  private Object m_ftdNotificationSyncObj = new Object();

  /**
   * List of diagnostic info to help us diagnose the cause of EFCs (negative dispatchCounts).
   */
  private ArrayList m_diagnostics = null;

  /**
   * lock to protect state
   */
  protected final Object m_syncObj;

  @Override
  public void checkFTDNotifyEventRequired(boolean starting) {
    // The started/stopped notification is sent only when the state actually changes. The flag is
    // flipped under the lock before sending, so repeated calls with the same value emit nothing.
    synchronized (m_ftdNotificationSyncObj) {
      // Make sure FTD notification events are enabled.
      if (Config.FLOW_TO_DISK_NOTIFY) {
        if (m_sentOffloadingStartedEvent && !starting) {
          IClientContext cc = m_delegator;
          m_sentOffloadingStartedEvent = false;
          OffloadedMsgRestorer.sendFlowToDiskStateChangeNotification(cc, false);
        } else if (!m_sentOffloadingStartedEvent && starting) {
          IClientContext cc = m_delegator;
          m_sentOffloadingStartedEvent = true;
          OffloadedMsgRestorer.sendFlowToDiskStateChangeNotification(cc, true);
        }
      }
    }
  }

  /**
   * Saves each Mgram of the list for this client context.
   *
   * @param msgList a linked list of IMgrams
   */
  private void saveMgramList(LinkedList msgList, boolean jmsRedelivery, boolean checkDoubt, boolean groupTxnParticipant)
  {
    if (msgList != null) {
      Iterator msgs = msgList.iterator();
      while (msgs.hasNext()) {
        IMgram m = (IMgram) msgs.next();
        boolean inDoubt = false;
        if(checkDoubt)
        {
          inDoubt = m_guarDoubtManager.isMessageInDoubt(m.getGuarenteedTrackingNum());
        }
        // The message is handed on as a redelivery if it is a successor, the caller asked for
        // redelivery, or it is in doubt.
        saveMgram(m, (m.isSuccessor() || jmsRedelivery || inDoubt), inDoubt, groupTxnParticipant);
      }
    }
  }

  /**
   * Saves the message for this client context, routing it to a group subscription
   * when it belongs to one.
   */
  private void saveMgram(IMgram m, boolean jms_redelivery, boolean inDoubt, boolean groupTxnParticipant)
  {
    // An in-doubt exactly-once group send takes precedence over every other route. The save is
    // marked done here and the group context takes over the message.
    ClientContextMgramQueue.InDoubtXOGroupSend idgs = m_outQueue.getInDoubtXOGroupSend(m.getGuarenteedTrackingNum());
    if (idgs != null) {
      msgSaveDone(m, /*postponedSave*/ true);
      idgs.groupcc.saveInDoubtXOGroupMessage(m, m_delegator, jms_redelivery, inDoubt);
    } else if (m.getBrokerHandle().getGroupSubscriptionCC() != -1) {
      try {
        IClientContext cc = s_reg.getClient(m.getBrokerHandle().getGroupSubscriptionCC());
        if (cc.isGroupSubscription()) {
          // If this client is a member reconnecting to a group, we route the acknowledged message to the group and it
          // will normally be resent to this client if it is the proper round robin target.
          ((GroupSubscriptionClientContext) cc).processGroupMemberMgram(m,
                                                                        /*pubLimiter*/null,
                                                                        m_delegator,
                                                                        jms_redelivery,
                                                                        inDoubt,
                                                                        true);
        }
      } catch (EClientNotRegistered ex) {
        // source group may be gone, will proceed as normal persistent, pub/sub message
      }
    } else if (m_delegator.isGroupSubscriptionMember()) {
      // For a member taking part in a recovered group transaction, the message is parked as
      // pending in the group's queue and tracked as in doubt instead of being dispatched.
      if (groupTxnParticipant) {
        m_delegator.getGuarDoubtManager().addPendingGroupTxnMessage(m.getGuarenteedTrackingNum());
        try {
          m_groupSubCC.getOutQueue().setGuarMsgPending(m);
        } catch (EDuplicateKey ex) {
          // should never occur because msg is part of a recovered pending txn
        }
      } else {
        // Outside a pending group transaction the message is no longer in doubt. It is cleared
        // before the group re-processes it.
        m_delegator.getGuarDoubtManager().removeMessageInDoubt(m.getGuarenteedTrackingNum());
        // If this client is a member reconnecting and was not part of a pending group txn, we process the acknowledged
        // message within its group and it may be resent to this client if it is the proper round robin target.
        m_groupSubCC.processGroupMemberMgram(m, /*pubLimiter*/null, m_delegator, jms_redelivery, inDoubt, true);
      }
    } else if (!m.getBrokerHandle().isFromDB()) { // If it is from DB then it is already persisted
      // Only messages not already read from the database are saved again. Messages from the
      // database just have their save marked done.
      s_reg.getMsgSaver().save(m, m_delegator, jms_redelivery, inDoubt, true);
    } else {
      msgSaveDone(m, /*postponedSave*/ true);
    }
  }

  @Override
  public boolean isGroupSubscriptionMember() {
    return m_groupSubCC != null;
  }

  @Override
  public boolean isGroupSubscription() {
    return false;
  }

  @Override
  public void setGroupSubscriptionCC(GroupSubscriptionClientContext cc) {
    m_groupSubCC = cc;
  }

  @Override
  public GroupSubscriptionClientContext getGroupSubscriptionCC() {
    return m_groupSubCC;
  }

  @Override
  public void processGroupMemberMgram(IMgram msg,
                                      PublishLimiter pubLimiter,
                                      IClientContext cc,
                                      boolean jms_redelivery,
                                      boolean inDoubt,
                                      boolean postpone) {
  }

  /**
   * This method is defined in order to keep in sync with
   * IClientContext. This IClientContext deals neither with
   * durables nor Group subscriptions.
   */
  @Override
  public DurableCCTracker getDurableCCTracker() {
    return null;
  }

  /**
   * Get or create (for client the broker is connected to) the IPTPFlowControlHandler
   * for this IClientContext.
   *
   */
  @Override
  public final IPTPFlowControlHandler getPTPFlowControlHandler() {
    // The handler is created only when this context has a connection; otherwise null is returned.
    // The check is repeated under m_syncObj so that concurrent callers create just one handler.
    if (m_ptpFlowControlHandler == null) {
      synchronized(m_syncObj) {
        if (m_ptpFlowControlHandler == null && m_connection != null) {
          m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);
        }
      }
    }
    return m_ptpFlowControlHandler;
  }

  /**
   * Gets the IFlowControllableOutputQueue interface of the queue of outgoing messages to then
   * client context.
   */
  @Override
  public final IFlowControllableOutputQueue getFlowControllableOutputQueue() {
    return m_outQueue.m_senderQueue;
  }

  /**
   * Get the version of client session paired with the broker
   * for this IClientContext.
   */
  @Override
  public final byte getPeerSessionVer() {
    return m_delegator.getClientSessionVer();
  }

  /**
   * Notify this IClientContext the given dest is now accepting publish.
   */
  @Override
  public final void notifyPTPResumed(String dest) {
    if (m_CCFlowControlTracker != null) {
      m_CCFlowControlTracker.checkQueueResumed(dest);
    }
  }

  /**
   * Create a flow controller for this client depending on the version of the
   * client session paired with the broker.
   *
   */
  protected final void setupPTPFlowController() {
    // Disconnecting the old controller first unregisters its callback, so two controllers never
    // stay registered for one context.
    disconnectFlowController();
    // Only connected peers with a client session version below 28 get the P27 controller. Every
    // other case, including contexts without a connection, gets P28.
    if (m_connection != null && getClientSessionVer() < 28) {
      m_flowController = new FlowControllerP27(s_reg.getFlowControlManager(), m_delegator);
    } else {
      m_flowController = new FlowControllerP28(s_reg.getFlowControlManager(), m_delegator);
    }
  }

  private void disconnectFlowController() {
    if (m_flowController != null) { // unregister callback with flow controller thread
      m_flowController.disconnect();
    }
  }

  @Override
  public long getSubjectFilterId() {
    // Group members filter subjects under the group's id, not their own.
    if (m_groupSubCC != null) {
      return m_groupSubCC.getId();
    } else {
      return m_id;
    }
  }

  @Override
  public boolean recheckRestoredMgram(IMgram m) {
    // Restored messages whose time-to-expire has passed are acknowledged and rejected.
    // Non-guaranteed messages are just rejected.
    if (m.isTTE() && m.getTTE() <= EpochClock.getTime()) {
      delegatorHandleNormalAck(m);
      return false;
    } else {
      // With security, access mediation and restore-time ACL checks all enabled, a message the
      // principal may no longer access is acknowledged and dropped.
      if (Config.ENABLE_SECURITY && Config.ENABLE_ACCESS_MEDIATION && Config.ENABLE_ACL_CHECK_AT_RESTORE &&
        !Authorize.checkPermission(m_delegator.getPrincipal(), m.getSubject(), 2)) {
        delegatorHandleNormalAck(m);
        return false;
      }
    }
    return true;
  }

  private void delegatorHandleNormalAck(IMgram m) {
    if (m.isGuarenteed()) {
      m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(), /*expected*/false,/*acker*/null,m);
    }
  }

  @Override
  public boolean waitForRegistryUpdate() throws InterruptedException {
    return false;
  }

  @Override
  public boolean beginRegistryUpdate() {
    return true;
  }

  @Override
  public void endRegistryUpdate() {
  }

  @Override
  public long getCreationTime() {
    return m_creationTime;
  }

  @Override
  public long getLastStateChangeTime() {
    return m_lastStateChangeTime;
  }

  /**
   * Populates properties to be visible via management client
   *
   * @param properties
   */
  @Override
  public void appendConnectionMemberProperties(Map properties) {
    // account for the case when the security context is null (e.g. durable sub or sub-sub)
    String appId = m_secctx == null ? null : m_secctx.getAppid();

    addConnectionProperties(properties, appId);
    addSessionProperties(properties);
    addConsumerProperties(properties, appId);
    addCommonProperties(properties);
    flowControlPubSub(properties);
    flowControlInfoPtp(properties);
  }

  private void addConnectionProperties(Map<String, String> properties, String appId) {
    // Connection-level properties apply only to JMS connections, interbroker contexts and remote
    // brokers.
    if (m_isJMSConnection || m_delegator.isInterbroker() || m_isRemoteBroker) {
      if(m_connection != null) {
        m_connection.appendConnectionMemberProperties(properties);
      }
      // Add AMC specific connection property
      if (appId != null && appId.startsWith("SonicMQ/mf/")) {
        String type;
        if (appId.startsWith("SonicMQ/mf/JNDICLIENT/")) {
          type = "JNDI";
        } else if (appId.startsWith("SonicMQ/mf/JMXCLIENT/")) {
          type = "Management Client";
        } else {
          type = "Management Container";
        }
        properties.put("ConnectionType", type);
      }
    }
  }

  private void addSessionProperties(Map<String, String> properties) {
    if(m_isJMSSession) {
      String ackMode = null;
      // Only ack modes 2 to 6 are reported. Any other value, including the initial -1, adds no
      // property.
      switch(m_ackMode) {
        case 2:
          ackMode = "AUTO_ACKNOWLEDGE";
          break;
        case 3:
          ackMode = "DUPS_OK_ACKNOWLEDGE";
          break;
        case 4:
          ackMode = "CLIENT_ACKNOWLEDGE";
          break;
        case 5:
          ackMode = "SINGLE_MESSAGE_ACKNOWLEDGE";
          break;
        case 6:
          ackMode = "TRANSACTED";
          break;
      }
      if(ackMode != null) {
        properties.put("AcknowledgeMode", ackMode);
      }
    }
  }

  private void addConsumerProperties(Map<String, String> properties, String appId) {
    BrokerSubscription subscription = m_subscriptions.getUserSubscription();
    if (subscription != null) {
      if(m_isJMSTopic || m_isJMSTopicCC || m_isJMSQueueReceiver || m_isJMSQueueBrowser || m_delegator.isDurable()) {
        String selector = subscription.getSelectorString();
        if (selector != null && !selector.isEmpty()) {
          properties.put("Selector", selector);
          properties.put("SelectorAtBroker", Boolean.toString(subscription.getSelectorAtBroker()));
        }

        if (subscription.getDurableStrictMessageOrder()) {
          properties.put("DurableMessageOrder", Boolean.toString(true));
        }
      }

      if(m_isJMSTopic || m_isJMSTopicCC || m_delegator.isDurable()) {
        if(m_delegator.isDurable() && appId != null) {
          // non-durable Topic/TopicCC connections and session's destinations don't have explicitly set unique JMS ClientIDs
          String jmsClientID = DurableSubscriptionUtil.getJMSClientID(appId);
          if(jmsClientID != null && !jmsClientID.isEmpty()) {
            properties.put("ClientID", jmsClientID);
          }
        }

        properties.put("FlowToDiskEnabled", Boolean.toString(useFlowToDisk()));

        // The status reads "Offloading" while messages wait to be added to the offloaded queue, or
        // while this context's or its group's offloaded pub/sub queue is non-empty.
        if(m_msgsToBeAddedToOffloadedQueue > 0 ||
           (m_outQueue != null && !m_outQueue.getOffloadedPubSubQueue().isEmpty()) ||
           (m_groupSubCC != null && m_groupSubCC.getOutQueue() != null && !m_groupSubCC.getOutQueue().getOffloadedPubSubQueue().isEmpty())) {
          properties.put("FlowToDiskStatus", "Offloading");
        }
      }
    }
  }

  private void addCommonProperties(Map<String, String> properties)
  {
    if(getOutQueue() != null) {
      long[] countSize = getOutQueue().getCountSizeOutgoingMsgs(true, true);
      if(countSize[0] > 0) {
        properties.put("MessagesOutgoingCount", Long.toString(countSize[0]));
      }
      if(countSize[1] > 0) {
        properties.put("MessagesOutgoingSize", Long.toString(countSize[1]));
      }

      countSize = getOutQueue().getCountSizePendingGuars(true, true);
      // The pending totals add pending guaranteed messages to pending queue messages.
      long pendingCount = countSize[0];
      long pendingSize = countSize[1];

      countSize = getOutQueue().getCountSizePendingQMsgs();
      pendingCount += countSize[0];
      pendingSize += countSize[1];

      if(pendingCount > 0) {
        properties.put("MessagesPendingCount", Long.toString(pendingCount));
      }
      if(pendingSize > 0) {
        properties.put("MessagesPendingSize", Long.toString(pendingSize));
      }

      int minDequeuePriority = getOutQueue().getMinDequeuePriority();
      if(minDequeuePriority > 0) {
        properties.put("FlowControlByPeerMinPriority", Integer.toString(minDequeuePriority));
      }

      Set blockedSenders;
      // The blocked-sender set is fetched under m_syncObj.
      synchronized(m_syncObj) {
        blockedSenders = getOutQueue().getBlockedSenders();
      }
      if (!blockedSenders.isEmpty()) {
        StringBuilder blockedSendersString = new StringBuilder();
        boolean first = true;
        for (Object sender : blockedSenders) {
          if (first) {
            first = false;
          } else {
            blockedSendersString.append(", ");
          }
          IClientContext blockedSender = (IClientContext) sender;
          // A null entry still gets its separator, leaving an empty slot, e.g. "12, , 15".
          if (blockedSender != null) {
            blockedSendersString.append(blockedSender.getId());
          }
        }
        properties.put("FlowControlBlockedSenderRefs", blockedSendersString.toString());
      }
    }
  }

  private void flowControlPubSub(Map<String, String> properties) {
    if (m_pubLimiter != null) {
      int minPubPriority = m_pubLimiter.getMinPublishPriority();
      if (minPubPriority > 0) {
        properties.put("FlowControlMinPublishPriority", Integer.toString(minPubPriority));
      }
      List<Object> blockingSubs = m_pubLimiter.getBlockingSubscribers();
      if (!blockingSubs.isEmpty()) {
        StringBuilder blockingSubsString = new StringBuilder();
        for (int i = 0; i < blockingSubs.size(); i++) {
          if (i > 0) {
            blockingSubsString.append(", ");
          }
          IClientContext blockingSub = (IClientContext) blockingSubs.get(i);
          // As with blocked senders, a null subscriber leaves an empty slot between separators.
          if (blockingSub != null) {
            blockingSubsString.append(blockingSub.getId());
          }
        }
        properties.put("FlowControlBlockingConsumerRefs", blockingSubsString.toString());
      }
    }
  }

  private void flowControlInfoPtp(Map<String, String> properties) {
    if(m_flowController != null) {
      String blockedDestinations = m_flowController.getBlockedDestinationsAsString();
      if(blockedDestinations != null) {
        properties.put("FlowControlBlockingDestinations", blockedDestinations);
      }
    }
  }

  @Override
  public CCFlowControlTracker getCCFlowControlTracker() {
    return m_CCFlowControlTracker;
  }

  @Override
  public void setCCFlowControlTracker(CCFlowControlTracker ccfct) {
    m_CCFlowControlTracker = ccfct;
  }

  /**
   * Records each negative dispatch count. m_diagnostics holds a running tally at index 0, followed
   * by groups of four entries: publisher string, stack trace, error info and a LongHolder count.
   * Readers depend on this exact order.
   */
  private void debugNegativeDispatchCount(int origCount,
                                          int dispatchIncrement,
                                          IClientContext publisher,
                                          IMgram m) {
    String errorInfo = "; dispatchIncrement= "+dispatchIncrement;
    if (m != null) {
      errorInfo += " mtype= "+m.getType();
    }
    String pubInfo = publisher == null ? "" : publisher.getDelegator().toString();
    Throwable t = new EAssertFailure(m_delegator+": Negative dispatch count! currentCount= "+origCount+errorInfo+" Thread: "+Thread.currentThread().getName());
    StackTraceElement[] st = t.getStackTrace();
    // walk down the list, accumulating totals for each dup

    if (m_diagnostics == null || m_diagnostics.isEmpty()) {
      m_diagnostics = new ArrayList();
      m_diagnostics.add(new LongHolder(1));
    }
    // find an existing duplicate
    boolean found = false;
    // List
    //   LongHolder(tally)
    //   String(pubInfo)
    //   StackTraceElement[](st)
    //   String(errorInfo)
    //   LongHolder(count)
    //   String(pubInfo)
    //   StackTraceElement[](st)
    //   String(errorInfo)
    //   LongHolder(count)
    Iterator ii = m_diagnostics.listIterator(1); // skip initial count
    // Each pass consumes one whole four-entry group, even after a mismatch, so the iterator stays
    // aligned on group boundaries.
    while(ii.hasNext() && !found) {
      boolean match = true;

      // check pub: uses equals()
      String obj = (String)ii.next();
      if (!obj.equals(pubInfo)) {
        match = false;
      }
      // check stack trace: use equals()
      StackTraceElement[] stes = (StackTraceElement[])ii.next();
      // Traces of different lengths never match. The element loop is skipped so it cannot index
      // past the shorter array.
      if (stes.length != st.length) {
        match = false;
      }
      if (match) {
        for(int i=0;i<stes.length;i++) {
          if(!stes[i].equals(st[i])) {
            match = false;
            break;
          }
        }
      }
      // check error info: use equals()
      String s = (String)ii.next();
      if (match && !s.equals(errorInfo)) {
        match = false;
      }
      LongHolder count = (LongHolder) ii.next();

      if (match) {
        // Accumulate
        count.set(count.get()+1);
        found = true;
      }
    }
    LongHolder totalLH = (LongHolder) m_diagnostics.get(0);
    totalLH.set(totalLH.get()+1);
    // New signatures are kept only while the list has at most 21 entries (the tally plus five
    // groups). A sixth group brings it to 25, and later new signatures are only counted. That caps
    // the list at six distinct signatures.
    if (found || m_diagnostics.size() > 21) {
      // The tally starts at 1, so totalLH-1 is the number of occurrences so far, including this
      // one. Repeats and overflow are logged only on every 100th occurrence, e.g. "(100) previous
      // occurrences", then "(200)".
      if((totalLH.get()-1)%100 == 0) {
        String s = t.getMessage() + " ("+(totalLH.get()-1)+") previous occurrences";
        BrokerComponent.getComponentContext().logMessage(s, 2);
      }
    } else {
      // This is a new signature: store it with a count of 1 and log the full trace once, with the
      // message's diagnostic string when one is available.
      m_diagnostics.add(pubInfo);
      m_diagnostics.add(st);
      m_diagnostics.add(errorInfo);
      m_diagnostics.add(new LongHolder(1));
      t = new EAssertFailure(t.getMessage()+
                             (m != null ?
                              MgramTrace.diagnosticString(" ", null, m) :
                              " Mgram Unavailable"));
      BrokerComponent.getComponentContext().logMessage(t, 2);
    }
  }

  /**
   * Adds a one-shot persistent message to this client's queue.
   * This is used for sending an XOnceGroup message to a single group
   * member.
   */
  @Override
  public int xOnceGroupSend(IMgram m, PublishLimiter pubLimiter, Label opts, GroupMsgAllocationEvt xoGroupResult) {
    return sendInternal(m, opts, pubLimiter, false, xoGroupResult);
  }

  @Override
  public void xOnceGroupSendRelease(GroupMsgAllocationEvt evt) {
    synchronized(m_syncObj) {
      // The agent sender is informed only when the release succeeded.
      if (!m_outQueue.releaseXOnceGroupMessage(evt.getRecipientTracking())) {
        if (DEBUG_UNEXPECTED) {
          debug("Failed to release xonce to remote " + this.getAppid() + " - " + evt.getMessageTracking());
        }
      } else {
        informAgentSender();
      }
    }
  }

  @Override
  public void addInDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma, GroupSubscriptionClientContext gscc) {
    if (DEBUG) { debug("Adding in doubt xo group send " + gscc.getAppid() + " - " + gma.msgTracking); }
    synchronized(m_syncObj) {
      m_outQueue.addInDoubtXOGroupSend(gma, gscc);
    }
  }

  @Override
  public ClientContextMgramQueue.InDoubtXOGroupSend removeInDoubtXOnceGroupSend(long tracking) {
    ClientContextMgramQueue.InDoubtXOGroupSend send = null;
    synchronized(m_syncObj) {
      send = m_outQueue.removeInDoubtXOGroupSend(tracking);
    }
    return send;
  }

  public void deallocateXOGroupSends(IndexedList xoGroupSends) {
    if (xoGroupSends != null && xoGroupSends.count() > 0) {
      Enumeration deallocations = xoGroupSends.elements();
      while (deallocations.hasMoreElements()) {
        GroupMsgAllocationEvt toUndo = (GroupMsgAllocationEvt)deallocations.nextElement();
        boolean interrupted = false;
        // Polls every 50 ms until the allocation is queued or flushed. An interrupt does not end
        // the wait; it is remembered and restored once this allocation has been undone.
        while (!toUndo.isInQueue() && !toUndo.isFlushed()) {
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            interrupted = true;
          }
        }
        toUndo.getGroupCC().removeXOnceAllocation(toUndo.getMessageTracking());
        GroupMsgDeallocationEvt evt = new GroupMsgDeallocationEvt(m_delegator,
                                                                  toUndo.getGroupCC(),
                                                                  toUndo.getMessageTracking(),
                                                                  toUndo.getMessage());
        // The second argument is true only for the last deallocation in the list.
        s_reg.getLogManager().addEvent(evt, !deallocations.hasMoreElements());
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  @Override
  public void onInDoubtXOGroupSendsResolved() {
    IndexedList resolvedList = null;
    synchronized(m_syncObj) {
      // The in-doubt list is taken and reset under the lock, then processed outside it.
      resolvedList = m_outQueue.resetInDoubtXOGroupSends();
    }
    if (resolvedList != null && resolvedList.count() > 0) {
      Enumeration resolved = resolvedList.elements();
      while (resolved.hasMoreElements()) {
        ClientContextMgramQueue.InDoubtXOGroupSend idgs = (ClientContextMgramQueue.InDoubtXOGroupSend)resolved.nextElement();
        IMgram m = idgs.groupcc.getPendingGuar(idgs.gma.msgTracking);
        if (m != null) {
          // Marking the message as from the database makes saveMgram skip saving it again and only
          // mark its save done.
          m.getBrokerHandle().setFromDB(true);
        }
        idgs.groupcc.removeXOnceAllocation(idgs.gma.msgTracking);
        GroupMsgDeallocationEvt evt = new GroupMsgDeallocationEvt(idgs, m_delegator, m);
        s_reg.getLogManager().addEvent(evt, !resolved.hasMoreElements());
      }
    }
  }

  private static class HandleAckParameters {
    private final IMgram ackedMgram;
    private final boolean fromDb;
    private final boolean fromLog;
    private final boolean persisted;
    private boolean trackDbDelete;

    private HandleAckParameters(IMgram ackedMgram) {
      this.ackedMgram = ackedMgram;
      this.fromDb = ackedMgram.getBrokerHandle().isFromDB();
      this.fromLog = ackedMgram.getBrokerHandle().isFromLog();
      // && binds tighter than ||. A message read from the database or log counts as persisted.
      // Otherwise a JMS-persistent message counts only if it is not non-persistent-replicated or
      // the broker is replicated, e.g. fromDb=false, fromLog=false, JMSPersistent=true,
      // NonPersistentReplicated=true, REPLICATED=false gives false.
      this.persisted =
        fromDb ||
        fromLog ||
        ackedMgram.isJMSPersistent() && (!ackedMgram.isNonPersistentReplicated() || Config.REPLICATED);
    }
  }
}
