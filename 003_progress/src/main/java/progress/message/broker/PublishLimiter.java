package progress.message.broker;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.IOException;
import java.util.ArrayList;

import progress.message.zclient.FastVector;
import progress.message.zclient.SessionConfig;

/**
 * A PublishLimiter encapsulates functionality to send flow control messages to a publisher
 * where the publisher may be an agent or a real client.
 * <p>Flow control messages are handed to a shared <code>FlowControlSender</code>.</p>
 */
public abstract class PublishLimiter {
  // shared Integer instances for priorities 0..12, compared by identity
  private final static Integer[] PRIORITIES;
  static {
    // One shared Integer per priority 0..12, so entries in m_minPriorities can be compared by
    // identity in getBlockingSubscribers and addBlockingSubscribers; any prio outside 0..12 throws
    // ArrayIndexOutOfBoundsException.
    PRIORITIES = new Integer[13];
    for (int i=0; i<=12; i++)
      PRIORITIES[i] = new Integer(i);
  }
  /** this entity sends flow control messages to publishers */
  protected static FlowControlSender s_flowSender;

  public abstract void sendFlowControl(int maxPriority);
  public abstract IClientContext getPublisherCC();
  public abstract boolean isPublisherAdminClient();

  static {
    // instantiate the flow control messages sender...
    s_flowSender = new FlowControlSender();

    // ...and start its thread.
    s_flowSender.start();
  }

  public static FlowControlSender getFlowControlSender() {
    return s_flowSender;
  }
  
  protected static Integer[] getPrioritites() { 
     return PRIORITIES; 
  }

  // the minimum priority of the subscribers blocking the flow of messages
  private int m_minPublishPriority = 0;
  /**
   * Parallel vectors: the subscriber at index i has its priority at index i of m_minPriorities, so
   * both must always be changed together.
   */
  private FastVector m_subscribers = new FastVector();
  private FastVector m_minPriorities = new FastVector();
  private boolean m_reinstateMinPublishPriority = false;

  int getMinPublishPriority() { return m_minPublishPriority; }

  /**
   * Sends the flow control resume notification for the publisher.
   *
   * @param connectID
   * @throws IOException 
   */
  public void generateUnblockedEvent(String connectID) throws java.io.IOException {
    IClientContext pub = getPublisherCC();
    if (pub != null) {
      synchronized(this) {
        BrokerManagementNotificationsHelper
            .sendFlowControlPubResumeNotification(progress.message.broker.Config.BROKER_NAME, pub, connectID);
      }
    }
  }

  void generateUnblockedEvent() throws java.io.IOException { 
    IClientContext pub = getPublisherCC();
    if (pub != null) {
      generateUnblockedEvent(SessionConfig.getConnectIDFromSessionAppID(pub.getAppid()));
    }
  }
 
  public void generateBlockedEvent(int publisherMinPriority, String connectID) throws  java.io.IOException {
    IClientContext pub = getPublisherCC();
    // Limiters without a publisher context send no notification.
    if (pub == null) return;

    synchronized(this) {       
      ArrayList blockingDurableSubs = new ArrayList();
      ArrayList blockingNondurableSubs = new ArrayList();
      addBlockingSubscribers(publisherMinPriority, blockingDurableSubs, blockingNondurableSubs);

      BrokerManagementNotificationsHelper
        .sendFlowControlPubPauseNotification( progress.message.broker.Config.BROKER_NAME, pub, connectID, 
            (IClientContext[]) blockingDurableSubs.toArray(EMPTY_CLIENTCONTEXT_ARRAY), 
            (IClientContext[]) blockingNondurableSubs.toArray(EMPTY_CLIENTCONTEXT_ARRAY));
    }
  }
 
  void generateBlockedEvent(int publisherMinPriority) throws  java.io.IOException {
    IClientContext pub = getPublisherCC();
    if (pub != null)
      generateBlockedEvent(publisherMinPriority, 
          SessionConfig.getConnectIDFromSessionAppID(pub.getAppid()));
  }

  synchronized void addSubscriber(IClientContext subscriber, 
      int prio) {
    m_subscribers.addElement(subscriber);
    m_minPriorities.addElement(PRIORITIES[prio]);
    // Flow control goes out only when this subscriber raises the highest priority; equal or lower
    // priorities change nothing seen by the publisher.
    if (prio > m_minPublishPriority) {
      m_minPublishPriority = prio;
      s_flowSender.sendFlowControl(this, PRIORITIES[prio]);
    }
  }

  synchronized void setReinstateMinPublishPriority(boolean b) {
    m_reinstateMinPublishPriority = b;
  }

  synchronized void reinstateMinPublishPriority(IClientContext subscriber, int prio) {
    // The flag allows one reinstate per setReinstateMinPublishPriority(true) and is cleared after
    // it.
    if (!m_reinstateMinPublishPriority) return;

    int i = findSubscriberIndex(subscriber);
    // findSubscriberIndex returns m_count when the subscriber is not present.
    if (i == m_subscribers.m_count) return;

    m_minPriorities.m_data[i] = PRIORITIES[prio];
    if (prio > m_minPublishPriority) m_minPublishPriority = prio;
    // Sent even when the priority did not change, unlike addSubscriber.
    s_flowSender.sendFlowControl(this, PRIORITIES[m_minPublishPriority]);
    m_reinstateMinPublishPriority = false;
  }

  /**
   * Handles a subscriber's priority change. Unknown subscribers are ignored.
   * If the priority 'prio' is zero, the subscriber is removed from the set of
   * subscribers; otherwise its prio is changed to 'prio'.
   *
   * When the changed subscriber held the current minimum publish prio, that
   * prio is recalculated and a flow control message is sent if it has
   * actually changed.
   */
  protected synchronized void subscriberPrioChange(IClientContext subscriber, int prio) {
    final int i = findSubscriberIndex(subscriber);
    if (i == m_subscribers.m_count) return;

    // Must be decided before the entry is replaced or removed, since its old value is lost after
    // that.
    boolean recalcMin = ((Integer) m_minPriorities.m_data[i]).intValue() == m_minPublishPriority;

    if (prio == 0) {
      m_subscribers.removeElementAt(i);
      m_minPriorities.removeElementAt(i);
    } else {
      m_minPriorities.m_data[i] = PRIORITIES[prio];
    }

    if (recalcMin) {
      // Recomputed as the highest remaining priority; with no subscribers left it is 0.
      int newmin = 0;
      for (int j = 0; j < m_minPriorities.m_count; j++) {
        newmin = Math.max(newmin, ((Integer) m_minPriorities.m_data[j]).intValue());
      }
      if (newmin != m_minPublishPriority) {
        m_minPublishPriority = newmin;
        s_flowSender.sendFlowControl(this, PRIORITIES[newmin]);
        if (subscriber.isGroupSubscriptionMember()) {
          GroupSubscriptionClientContext groupcc = subscriber.getGroupSubscriptionCC();
          if (groupcc != null) {
            groupcc.notifyGroupRestoreThreads();
          }
        }
      }
    }
  }

  /**
   * Matches by identity, not equals.
   */
  private int findSubscriberIndex(IClientContext subscriber) {
    int i = 0;
    for (; i < m_subscribers.m_count; i++) {
      if (m_subscribers.m_data[i] == subscriber) break;
    }
    return i;
  }

  public synchronized ArrayList getBlockingSubscribers() {
    ArrayList result = new ArrayList();
    // A value of 0 means nothing is blocking, so the list is empty.
    if (m_minPublishPriority > 0) {
      for (int i = 0; i < m_subscribers.m_count; i++) {
        if (m_minPriorities.m_data[i] == PRIORITIES[m_minPublishPriority])
          result.add(m_subscribers.m_data[i]);
      }
    }
    return result;
  }
  
  public synchronized void addBlockingSubscribers(int publisherMinPriority, ArrayList durCCs, ArrayList nondurCCs) {
    for (int i = 0; i < m_subscribers.m_count; i++) {
      if (m_minPriorities.m_data[i] == PRIORITIES[publisherMinPriority]) {
        IClientContext sub = (IClientContext) m_subscribers.m_data[i];
        if (sub.isDurable()) {
          durCCs.add(sub);
        }
        else {
          nondurCCs.add(sub);
        }
      }
    }
  }

  private static final IClientContext[] EMPTY_CLIENTCONTEXT_ARRAY = new IClientContext[0];
}
