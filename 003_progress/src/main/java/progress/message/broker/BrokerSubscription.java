package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.QueueUtil;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.Label;
import progress.message.zclient.SearchResults;
import progress.message.zclient.SessionConfig;

/**
 * This class contains the subscription information for both transient and
 * durable subscriptions.
 */

public class BrokerSubscription extends DebugObject implements IBrokerSubscription, ISubjectMatchObject {

  /**
   * the number of milliseconds in 10 years. if the ttl is greater than this, it won't
   * be converted to an expiration date
   */
  private static final long s_maxTTL = 10*365*24*60*60*1000L;  
  
  /**
   * enforce message order for guaranteed messages
   */
  private boolean m_enforceDurableStrictMessageOrder = false;
  
  /**
   * Flow to disk setting of this subscription.
   */
  private int m_flowToDisk = 0;
  
  /**
   * Creation Time of this Subscription. 
   */
  private long m_creationTime = -1;
  
  /**
   * Previous Broker CID. For Durable Resubscribe only
   */
  private long m_previousBrokerCID = -1;
  /**
   * Broker CID of Broker when this Subcription was restored. For Durable Resubscribe only
   */
  private long m_restoreToBrokerCID = -1; 
  
  /**
   *  For Resubscribe Only -- ModDurable In Doubt Proxies of Sub at craation time.
   */
  private HashSet m_inDoubtProxies    = null; 
  
  
  private ISubject m_subject              = null;      // contains the subject
  /**
   * is this subject for a group?
   */
  private boolean m_isGroup             = false;
  /**
   * The parent group subscription
   */
  private volatile GroupSubscription m_group               = null;
  private Label   m_label         = null;      // contains the label
  private long    m_TTE           = 0;         // time to expire (optional)
  private IClientContext m_client = null;
  
  /**
   * If the message delivery label differs from the subscription processing label.
   */
  private Label m_msgDeliveryLabel = null;// message processing label and message delivery labels differ when subscription is on an intermediate node.
  
  private MergedBrokerSubscription m_parent = null;

  /**
   * retrieve the client id associated with this subscription
   */
  public long getClientId(){
        return m_client.getId();
  }
  public MergedBrokerSubscription getParent() {
    return m_parent;
  }
  public void setParent(MergedBrokerSubscription parentSub) {
    m_parent = parentSub;
  }
  /**
   * Retrieve the client context associated with this subscription
   */
  public IClientContext getClient() {
    return m_client;
  }    // getClient

  public void setClient(IClientContext cc) {
    m_client = cc;
  }
  
  /**
   * Retrieve the label associated with this subscription
   */
  @Override
  public synchronized Label getLabel() {
    return m_label;
  }    // getLabel

  /**
   * Sets the label associated with this subscription
   */
  synchronized void setLabel(Label l) {
        
        final Label oldLabel = m_label;

        // For subcriptions on neighbors, a copy of the specified label
        // is maintained for every subscription out of which the guaranteed
        // bit is removed. This copy is used for all processing of non-guaranteed
        // messages. 
        m_label = l;
        
        if (!SessionConfig.isSystemSubject(m_subject) &&            
            InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(getClientId())) {
                if (m_label.isGuaranteed()) {
                        m_msgDeliveryLabel = (Label) m_label.clone();
                        m_msgDeliveryLabel.setGuaranteed(false);
                }
                else {
                        m_msgDeliveryLabel = null;
                }
                
                if (checkDebugFlags(64)) {                
                        debug("*****BrokerSubscription.setLabel: oldLabel= " + oldLabel + " new label= " + m_label
                                        + " m_msgDeliveryLabel: " + m_msgDeliveryLabel 
                                        + " subj= " + m_subject.getSubjectString() + " "
                                        + m_client + " " + Thread.currentThread());
                }                   
        }   
  }    // setLabel

  /**
   * Retrieve the subject associated with this subscription
   */
  public ISubject getSubject() {
    return m_subject;
  }    // getSubject

  /**
   * Sets the subject associated with this subscription
   */
  void setSubject(ISubject subject) {
    m_subject = subject;
  }    // setSubject

  // implementing IBrokerSubscription
  public String getTopic() {
    return m_subject.getLookupName();
  }

    /**
     * Retrieve the creationTime for the subscription. 
     * 
     * @return creationTime of this Subscription.
     */
    public long getCreationTime() {
        return m_creationTime;
    }
    
    /**
     * Retrieve the Broker CID associated with previous instance of this Subscription.  
     * 
     * @return previousBrokerCID of this Subscription.
     */
    public long getPreviousBrokerCID() {
        return m_previousBrokerCID;
    }
    
    /**
     * Retrieve the Broker CID associated with Broker to which durable was 
     * restored.
     * 
     * @return restoreToBrokerCID of this Subscription.
     */
    public long getRestoreToBrokerCID() {
        return m_restoreToBrokerCID;
    }
    
    /**
     * Sets the creationTime of this Subscription.
     */
    void setCreationTime(long creationTime) {
        m_creationTime = creationTime;
    }
    
    /**
     * Sets the previousBrokerCID of this Subscription.
     */
    void setPreviousBrokerCID(long previousBrokerCID) {
        m_previousBrokerCID = previousBrokerCID;
    }
    
    /**
     * Sets the restoreToBrokerCID of this Subscription.
     */
    void setRestoreToBrokerCID(long restoreToBrokerCID) {
        m_restoreToBrokerCID = restoreToBrokerCID;
    }
    
    /**
     * As part of ModDurable, for CWADS resubscribe only
     *  
     */
    public void setInDoubtProxies(HashSet proxies) {
        m_inDoubtProxies = proxies;
    }
    
    /**
     * As part of ModDurable, for CWADS resubscribe only
     *  
     */
    public HashSet getInDoubtProxies() {
        return m_inDoubtProxies;
    }  
        

  /**
   * is this a group member subscription
   */
  public boolean isGroupMember() {
    return m_isGroup;
  }    // isGroupMember

  /**
   * sets the group subscription when the group is a member of the subscription.
   */
  public void setGroup(GroupSubscription group) {
    m_group = group;
  }    // setGroup

  /**
   * Retrieve the group subscription of this subscription
   */
  public GroupSubscription getGroup() {
    return m_group;
  }    // getGroup

  // selector string -> SelectorInfo
  protected Hashtable m_selectors = null;
  protected boolean m_hasEmptySelector = false;
  private SelectorInfo m_singleSelector = null;    // set when there is exactly one selector
  protected String[] m_messageSelectorStrings = null;
  private boolean m_selectorsUnknown = false;

  boolean hasSelectors() {
    // An empty selector makes the subscription count as having no selectors, even if other
    // selectors are present.
    return (((m_selectors.size() > 0) && (!m_hasEmptySelector)));
  }    // hasSelectors

  final boolean hasSelector() {

    assertSelectorsSize();
    // Throws EAssertFailure when more than one selector is held; callers must only use it on
    // single-selector subscriptions.
    return (m_singleSelector != null && m_singleSelector.m_messageSelector != null);
  }

  SubscribeEvt getSubscribeEvt() {
    SubscribeEvt evt = null;
    String[] selectorStrs = getSelectorStrings();
    // The event type depends on the state: a virtual clock takes precedence over selectors, and
    // only the non-clock events carry the creation time and the broker CID fields.
    if (m_virtualClock != null) {
      evt = new GSSubscribeEvt(null, m_client.getId(), m_subject, m_label, selectorStrs, 
          m_isSelectorAtBroker, m_virtualClock);
    }
    else if (selectorStrs != null) {
      evt = new SubscribeEvtForSelector(null, m_client.getId(), m_subject, m_label, selectorStrs,
          m_isSelectorAtBroker);
      configNewCwadsFields(evt);
    }
    else {
     evt = new SubscribeEvt(null, m_client.getId(), m_subject, m_label);
     configNewCwadsFields(evt);
    }
    evt.setTTE(getTTE());
    evt.setReplicateOnly(m_replicateOnly);
    return evt;
  }// getSubscribeEvt

  /**
   * helper method to config non-selector fields for CWADS.
   * @param evt
   */
  private void configNewCwadsFields(SubscribeEvt evt) {
      
      evt.setCreationTime(m_creationTime);
      evt.setPreviousBrokerCID(m_previousBrokerCID);
      evt.setRestoreToBrokerCID(m_restoreToBrokerCID);
     
  }
  
  public synchronized String[] getSelectorStrings() {
    // The array is cached until the next setMessageSelectors. A cached null is remembered through
    // m_selectorsUnknown, so an empty table keeps returning null without being rebuilt.
    if (m_messageSelectorStrings != null) {
      return m_messageSelectorStrings;
    }
    if (m_selectorsUnknown) {
      return null;
    }

    String[] selectorStrings = null;
    if (m_singleSelector != null) {
      selectorStrings = new String[] { m_singleSelector.m_messageSelectorString };
    }
    else if (!m_selectors.isEmpty()) {
      selectorStrings = new String[m_selectors.size()];
      int ii = 0;
      SelectorInfo selectorInfo = null;
      for (Enumeration selectors = m_selectors.elements(); selectors.hasMoreElements(); ii++) {
        selectorInfo = (SelectorInfo) selectors.nextElement();
        selectorStrings[ii] = selectorInfo.m_messageSelectorString;
      }
    }
    else {
      m_selectorsUnknown = true;
    }
    m_messageSelectorStrings = selectorStrings;
    return selectorStrings;
  }

  public String getSelectorString() {
    assertSelectorsSize();
    if (m_singleSelector != null) {
      return m_singleSelector.m_messageSelectorString;
    }
    return null;
  }

  private void assertSelectorsSize() throws EAssertFailure {
    if (m_selectors.size() > 1) {
      throw new EAssertFailure("Not a single selector");
    }
  }

  boolean hasVirtualClock() {
    return m_virtualClock != null;
  }

  public GSVirtualClock getVirtualClock() {
    return m_virtualClock;
  }

  synchronized void setMessageSelectors(String[] selectorStrings, Vector addedSelectors, Vector removedSelectors) 
        throws ParseException, TokenMgrError {
    SelectorInfo currentSelector = null;
    if (DEBUG) {
      debug("Entering setMessageSelectors for " + toString());
    }
    // The cached string array is cleared before any change, so getSelectorStrings rebuilds it from
    // the new table.
    m_messageSelectorStrings = null;
    m_selectorsUnknown = false;
    if (addedSelectors != null) addedSelectors.clear();
    if (removedSelectors!= null) removedSelectors.clear();
    
    // A null array means the selectors are unknown. Every held selector is removed from this table
    // and from the parent, and each one is reported as removed.
    if (selectorStrings == null) {
      if (DEBUG) {
        debug("Selectors are unknown");
      }
      if (!(m_selectors.isEmpty())) {
        Enumeration selectors = m_selectors.elements();
        while (selectors.hasMoreElements()) {
          currentSelector = (SelectorInfo) selectors.nextElement();
          parentRemoveSelector(currentSelector, removedSelectors);
        }
        m_selectors.clear();
      }
      setSelectorsFlags();
      return;
    }
    String selectorString = null;
    // Every selector still held starts out as a candidate for deletion. Each string present in the
    // new array is taken off the list, so whatever is left afterwards was dropped by the caller.
    Hashtable deletedSelectors = (Hashtable) m_selectors.clone();
    boolean newSelector = false;
    for (int ii = 0; ii < selectorStrings.length; ii++) {
      selectorString = selectorStrings[ii];
      if (selectorString != null) {
        currentSelector = (SelectorInfo) m_selectors.get(selectorString);
        if (currentSelector == null) { // New selector
          if (DEBUG) debug("New selector: " + selectorString);
          currentSelector = new SelectorInfo();
          m_selectors.put(selectorString, currentSelector); // add to selector
                                                            // repository
          if (addedSelectors != null) {
            addedSelectors.addElement(selectorString);
          }
          newSelector = true;
        }
        else { // old selector
          if (DEBUG) {
            debug("Found previous selector for: " + selectorString);
          }
          deletedSelectors.remove(selectorString);
          newSelector = false;
        }

        // Parsing happens only once per selector; an existing entry keeps its parsed form. A
        // ParseException or TokenMgrError escapes after the new entry has already been put into
        // m_selectors and addedSelectors.
        if (selectorString != null && selectorString.length() > 0) {
          if (currentSelector.m_messageSelector == null) {
            StringReader fs = new StringReader(selectorString);
            Selector parser = new Selector(fs);
            try {
              currentSelector.m_messageSelector = parser.MessageSelector();
            }
            catch (ParseException e) {
              throw e;
            }
            catch (TokenMgrError e) {
              throw e;
            }
            currentSelector.m_messageSelectorString = selectorString;
            if (DEBUG) debug("Selector successfully parsed");
          }
        }
        else {
          if (DEBUG) {
            debug("No selector or unknown");
          }
          // An empty selector is stored with no parsed form. setSelectorsFlags then turns it into
          // the match-everything flag.
          currentSelector.m_messageSelectorString = selectorString; // NULL or empty
          currentSelector.m_messageSelector = null;
        }
        // Only selectors that are new to this subscription are pushed to the parent, so a repeated
        // string in the array is added once.
        if (newSelector && m_parent != null) {
          m_parent.addSelector(currentSelector);
        }
      }
    }

    for (Enumeration selectors = deletedSelectors.elements(); selectors.hasMoreElements();) {
      currentSelector = (SelectorInfo) selectors.nextElement();
      m_selectors.remove(currentSelector.m_messageSelectorString);
      parentRemoveSelector(currentSelector, removedSelectors);
      if (DEBUG) {
        debug("Removed selector: " + currentSelector.m_messageSelectorString);
      }
    }
    // Flags are recomputed after both adds and removes, so the single/empty state matches the
    // final table.
    setSelectorsFlags();
    if (m_parent != null) {
      m_parent.setSelectorsFlags();
    }
  }

  /**
   * private helper method that handles removeing selector from
   * parent of Broker Subscription.
   * @param currentSelector
   * @param removedSelectors
   */
  private void parentRemoveSelector(SelectorInfo currentSelector, Vector removedSelectors) {

      // The parent is told first, then the string is added to the caller's removed list when the
      // caller gave one.
      if (m_parent != null) {
          m_parent.removeSelector(currentSelector.m_messageSelectorString);
        }
        if (removedSelectors != null) {
          removedSelectors.addElement(currentSelector.m_messageSelectorString);
        }
  }

  void setSelectorsFlags() {
    // With exactly one entry the loop just picks that entry; any other size clears the
    // single-selector shortcut.
    if (m_selectors.size() == 1) {
      for (Enumeration selectors = m_selectors.elements(); selectors.hasMoreElements();) {
        m_singleSelector = (SelectorInfo) selectors.nextElement();
      }
    }
    else {
      m_singleSelector = null;
    }
    if (m_selectors.get("") != null) { // Empty selectors are treated specially
      m_hasEmptySelector = true;
    }
    else {
      m_hasEmptySelector = false;
    }
    if (DEBUG) {
      debug("For: "
          + toString()
          + " single selector - "
          + ((m_singleSelector == null) ? null : m_singleSelector.m_messageSelectorString)
          + " , empty selector - " + m_hasEmptySelector);
    }
  }

  void setVirtualClock(GSVirtualClock virtualClock) {
    m_virtualClock = virtualClock;
  }

  private boolean m_isSelectorAtBroker = false;

  public final boolean getSelectorAtBroker() {
    return m_isSelectorAtBroker;
  }    // getSelectorAtBroker

  void setSelectorAtBroker(boolean isSelectorAtBroker) {
    if (DEBUG) {
      debug("Setting selector at broker to " + isSelectorAtBroker + " for: " + toString());
    }
    m_isSelectorAtBroker = isSelectorAtBroker;
  }    // setSelectorAtBroker

  

  //*****************************************************************************
  // Support for enforcing Strict Message Order on durable subscriptions ***
  //-----------------------------------------------------------------------------
  /**
   * This method marks the subscription to enforce message order on guaranteed messages.
   * 
   * @param enforceDurableStrictMessageOrder
   */
  public void setDurableStrictMessageOrder(boolean enforceDurableStrictMessageOrder) {
    // Group subscriptions cannot take strict order. The request is logged and the previous setting
    // is kept.
    if (enforceDurableStrictMessageOrder && this.m_subject != null && this.m_subject.hasGroup() ) {
      BrokerComponent.getComponentContext().logMessage(getClient().getAppid()+" requested a durable subscription to be both part of a group and to have Strict Message Order.   These are not compatible and the Strict Message Order will be ignored. ", 
          Config.WARNING);
    } else {
     m_enforceDurableStrictMessageOrder = enforceDurableStrictMessageOrder;
    }
  }
  /**
   * This method returns the status of message order *
   * 
   * @return boolean
   */
  public boolean getDurableStrictMessageOrder() {
    return m_enforceDurableStrictMessageOrder;
  }
  
  
  /**
   * This method sets the flow to disk setting for this subscription
   * @param flowToDisk
   */
  public void setFlowToDisk(int flowToDisk) {
    m_flowToDisk = flowToDisk;
  }
  
  
  /**
   * This method returns the flow to disk setting for this subscription
   */
    public int getFlowToDisk() {
      return m_flowToDisk;
    }

  

  private boolean m_unfiltered = false;

  boolean getUnfiltered() {
    return m_unfiltered;
  }    // getUnfiltered

  void setUnfiltered(boolean unfiltered) {
    m_unfiltered = unfiltered;
  }    // setUnfiltered

  synchronized boolean isMessageForSubscription(IMgram message) {
    if (DEBUG) debug("Entering isMessageForSubscription for: " + toString());

    // An empty-string selector accepts every message, whatever the other selectors would say.
    if (m_hasEmptySelector) {
      if (DEBUG) {
        debug("Empty selector - returning true");
      }
      return (true);
    }

    Enumeration selectors = null;
    boolean match = true;
    SelectorInfo currentSelector = null;
    MessageSelector messageSelector = null;
    boolean more = true;
    if (m_singleSelector == null) {
      selectors = m_selectors.elements();
    }
    else {
      currentSelector = m_singleSelector;
      if (DEBUG) {
        debug("Evaluating a single selector");
      }
    }
    // With a single selector the loop runs once, because selectors stays null. With several, the
    // loop stops at the first match, so the result is an OR over all selectors. An EvalException
    // counts as no match for that selector, and running out of selectors returns the last result,
    // which is true when the table is empty.
    do {
      if (selectors != null) {
        more = selectors.hasMoreElements();
        if (more) {
          currentSelector = (SelectorInfo) selectors.nextElement();
        }
        else {
          break;
        }
      }

      try {
        match = true;
        // This can only be reached with a null single selector on a path that never sets
        // currentSelector; it is reported with the method name rather than as a bare NPE.
        if (currentSelector == null) {
          throw new NullPointerException("SelectorInfo currentSelector is null at "
              + getClass().getName()
              + ".isMessageForSubscription( IMgram message )");
        }

        messageSelector = currentSelector.m_messageSelector;
        if (messageSelector != null) { // Has non-empty selector 
          if (DEBUG) {
            debug("Evaluating selector: " + currentSelector.m_messageSelectorString);
          }
          match = messageSelector.match(message);
          if (DEBUG) {
            debug("Selector evaluated to " + match);
          }
        }
      }
      catch (EvalException e) {
        match = false;
      }
    } while (match == false && selectors != null);
    return (match);
  }

  /**
   * Checks if message should be sent based on the subject and filter it
   * @param m
   * @return true is message is not filtered
   */
  final boolean matchAndFilterSubject(IMgram m){    
      if (m_subject.isMultiSubject()) {
          // A multi-subject subscription removes message subjects the subscription does not cover.
          // If nothing of the message is covered, a guaranteed message is acked and dropped.
          // Otherwise each uncovered part is removed from the client's filter and acked as a split
          // delivery. Once the filter is empty it is discarded and the message is dropped.
          ISubject msgSubject = m.getSubject();
          ISubjectFilter filter = m.getBrokerHandle().getSubjectFilter(m_client.getSubjectFilterId());
          if (filter != null) {
              msgSubject = filter.filter(msgSubject);
          }
          // test if sending message
          ISubject matchSubject = m_subject;
          // A group member matches against the group's subject rather than its own.
          if(isGroupMember() && getGroup() != null){
              matchSubject = getGroup().getSubject();
          }
          ISubject complement = msgSubject.complement(matchSubject, true);
          if (complement != null) {
              if (complement.equals(msgSubject)) {
                  return clientHandNormalAck(m);
              }
              if (filter != null) {                 
                  for (Iterator comps = complement.getSingleSubjects(); comps.hasNext();) {
                      ISubject s = (ISubject) comps.next();
                      filter.removeTrackingNum(msgSubject, (short) s.getSubjectTracking());
                      if (filter.filterSize() == 0) {
                          m.getBrokerHandle().getSubjectFilters().remove(m_client.getSubjectFilterId());
                          return clientHandNormalAck(m);
                      }else {
                          if (m.isGuarenteed()) {
                              IMgram ack = MgramFactory.getMgramFactory().
                                              buildSplitDeliveryAck(m.getGuarenteedTrackingNum(),
                                                      m_client.getId(), (short) 0, 
                                                      false, -1L, false, -1, 
                                                      -1, (short)s.getSubjectTracking());
                              m_client.handleNormalAck(m.getGuarenteedTrackingNum(), false, ack, m);
                          }
                      }
                  }
              }
              else {
                  BrokerComponent.getComponentContext().logMessage(
                          m_client.getAppid() + " missing subject filter", 
                          new EAssertFailure( "Missing subject filter for: " + msgSubject),
                          Config.WARNING); 
              }
          }
      }
      return true;
  }
  /**
   * Acks a guaranteed message as handled and always returns false, which means the message is not
   * sent.
   */
  private boolean clientHandNormalAck(IMgram m){
      if(m.isGuarenteed()){
          m_client.handleNormalAck(m.getGuarenteedTrackingNum(), false, null, m);
      }
      return false;
  }

  private long m_expQKey = -1;
  private int m_expQIndex = -1;

  @Override
  public long getExpQKey() {
    return m_expQKey;
  }

  @Override
  public void setExpQKey(long key) {
    m_expQKey = key;
  }

  @Override
  public int getExpQIndex() {
    return m_expQIndex;
  }

  @Override
  public void setExpQIndex(int i) {
    m_expQIndex = i;
  }

  @Override
  public boolean hasIBMark() {
    return m_ibMark;
  }

  @Override
  public void setIBMark(boolean mark) {
    m_ibMark = mark;
  }

  private boolean m_ibMark;

  /**
   * Creates a subscription of the client to the subject with the given label.
   * 
   * @param client The client context
   * @param subject The subscribed subject
   * @param lbl The subscription label
   */
  BrokerSubscription( IClientContext client, ISubject subject, Label lbl ) {           
    super( "BrokerSubscription" );

    m_client = client;
    m_label = lbl;                             
    m_TTE = -1;
    m_subject = subject;
    m_isGroup   = subject.hasGroup();
    m_parent = null;
    m_selectors = new Hashtable<String, SelectorInfo>(1);
    m_hasEmptySelector = false;

    // Replicate only for non-durable subscribers of exactly-once clients, or for guaranteed
    // subscriptions of neighbor brokers; never for system subjects.
    m_replicateOnly = 
       Config.REPLICATED &&
       ((m_client.isXOnce() &&
           m_client.getClientSessionVer() >= 28 &&
           SessionConfig.isNonDurableSubscriber(m_client.getAppid()))
       || 
       (m_label.isGuaranteed() && InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(getClientId()))) &&
       !SessionConfig.isSystemSubject(m_subject);
    
    // Applications on neighbor brokers should receive guaranteed messages flowing through the link.
    // The subscription is forwarded without the guaranteed bit turned on. This way a single copy of guaranteed message 
    // is moved over the link and messages are forwarded by the subscription to other subscribers based on the strict match
    // rule.
    if ( m_label.isGuaranteed() && InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(getClientId()) &&
            !SessionConfig.isSystemSubject(m_subject)) {
            m_msgDeliveryLabel = (Label) m_label.clone();
            m_msgDeliveryLabel.setGuaranteed(false);
            
            if (checkDebugFlags(64)) {                
                    debug("*****BrokerSubscription constructor created m_msgDeliveryLabel: " + m_msgDeliveryLabel
                                    + " subj= " + m_subject.getSubjectString() + " "
                                    + m_client + " " + Thread.currentThread());
            }                   
    }

    // exactly-once queue receivers on a queue message group subject are always replicate only
    if (Config.REPLICATED &&(m_client != null && m_client.isXOnce() && m_client.isQueueReceiver()
        && m_subject != null && QueueUtil.isQueueMessageGroupSubject(m_subject.getJMSName())) ) {
        m_replicateOnly = true;
        if (checkDebugFlags(16384)) {
            debug("adjusting the replication flag to true for bs " + m_subject);
        }
    }
    
    if (DEBUG) debug("[" + new Date(System.currentTimeMillis()) + "] constructor for: " + toString());
 }    // constructor

  /**
   * Returns the Label that should be used for delivering the message for this subscription.
   * If a separate delivery label (without the guaranteed bit) exists and the message is not
   * non-persistent replicated, that label is returned; otherwise the subscription label.
   * 
   * @param m message under consideration
   * @return Label which is to be used for sending message to a remote node
   */         
  public synchronized Label getMsgDeliveryLabel(IMgram m) {
          
          Label lab = m_label;

          // Non-persistent replicated messages always use the subscription label, even when a
          // separate delivery label exists.
          if (m_msgDeliveryLabel != null && !m.isNonPersistentReplicated()) {
                  lab = m_msgDeliveryLabel;
          }

          return lab;
  }


  /**
   * Verify valid TTL of message. A TTL is valid if it is positive and
   * not longer than {@link #s_maxTTL}.
   * @param time the time from the current time that the message is valid for
   * @return true if the TTL is a valid time.
   */
  public static boolean isValidTTL(long time)
  {
    // Zero and negative values are invalid, and so is anything over ten years, which is
    // 315,360,000,000 ms.
    if (time > s_maxTTL || time <= 0)
      return false;
    
    return true;
  }
  
  @Override
  public final String toString() {
    return "BrokerSubscription to " + m_subject + " for " + m_client.getUid() + "/" + m_client.getAppid();
  }    // toString

  public boolean isExpirable() {
      return (m_label.getExpiration() != null);
  }
  
  /**
   * If this flag is set to true, this sub will be broadcasted but
   * still cannot be applied to any messages 
   */
  private boolean m_replicateOnly = false;
  private GSVirtualClock m_virtualClock = null;

  public boolean isReplicateOnly() {
      return m_replicateOnly;
  }
    
  /**
   * -1 marks that no TTE is set. The constructor and unsetTTE both use this value.
   */
  public boolean hasTTE() {
      return m_TTE != -1;
  }
  
  @Override
  public long getTTE() {
      return m_TTE;
  }
  
  public void setTTE(long expiration) {
      m_TTE = expiration;
  }
  
  public void unsetTTE() {
      m_TTE = -1;
  }
  
  public boolean hasTTL() {
      // Only a relative expiration counts as a TTL; an absolute date above the ten-year limit does
      // not.
      return m_label.getExpiration() != null &&           
          m_label.getExpiration().getTime() <= s_maxTTL;
  }
  
  /**
   * Convert a TTL - time to live to a TTE - time to expire. 
   * The TTL is read from the label expiration. The resulting expiration date gets
   * set to the member variable: m_TTE. A value above {@link #s_maxTTL} is taken
   * as an expiration date already.
   * 
   * @return true if the TTL was converted to an expiration date
   */
  public boolean convertTTLtoExpirationDate() {
      if (m_label.getExpiration() != null) {
          long time = m_label.getExpiration().getTime();
          // Values up to ten years are read as a relative TTL and added to the current time. A TTL
          // of 60,000 at time T gives T+60,000. Larger values are already absolute times, so they
          // are copied without conversion and the method returns false.
          if (time <= s_maxTTL) {
              m_TTE = System.currentTimeMillis() + time;
              if (DEBUG) debug("time = " + time + " converted to expiration date = " + m_label.getExpiration());
              return true;
          }
          else {
              m_TTE = time;
              if (DEBUG) debug("No conversion needed expiration date = " + m_label.getExpiration());
          }          
      }     
      return false;
  }
  
  @Override
  public final void prefixMatch( ISubject subject, SearchResults result )
  {
  } // prefixMatch
  
  @Override
  public final boolean localEffect() {
      return true;
  } 

  class SelectorInfo {
    protected String m_messageSelectorString = null;
    protected MessageSelector m_messageSelector = null;
  }    // SelectorInfo 
  

  @Override
  public boolean isBatchable() 
  {
    IClientContext cc = getClient();
    if( cc.getRemoteNode() != null ||
        cc.isRemoteBroker() )
    {
      return false; //If the product batch is going to another memory store then don't batch
    }
    
    if( cc.isInterbroker() )
    {
      return false; // If the client is going to another broker in interbroker mode don't batch
    }
    
    if( cc.isHTTPDirect() )
    {
      return false; // If the client is http then don't batch
    }
    
    if( cc.isDurable() )
    {
      IClientContext activeCC = cc.getCWADSActiveBroker();
      if( (activeCC != null) && activeCC.isInterbroker() )
      {
        return false; // If client is durable/CWADS and the active client
                      // is interbroker then don't batch
      }
    }

    if( hasSelectors() )
    {
      return false; // If the subscription has message selectors don't batch
    }
    
    // Batchable unless the ack mode is 1, -1 or 0
    short ackMode = cc.getAckMode();
    if( ackMode != 1 &&
        ackMode != -1 &&
        ackMode != 0 )
    {
      return true;
    }
    return false;
  }
  
  @Override
  public boolean isBatchAtomic(boolean batchAtomicIfNonDurable) 
  {
    IClientContext cc = getClient();
    short ackMode = cc.getAckMode();
    //Fault Tolerant sessions should not enable batched messaging
    if (cc.getCSC().isFaultTolerant()) {
      return false;
    }
    
    // Ack mode 3 is always batch atomic unless the session is fault tolerant.
    if( ackMode == 3 )
    {
      return true;
    }
    
    if( ackMode == 1 ||
        ackMode == -1 ||
        ackMode == 0 )
    {
      return false;
    }

    // Durable subscriptions, queue receivers and (unless requested otherwise)
    // non-durable subscribers of exactly-once clients are not batch atomic
    if( cc.isDurable() || 
        (!batchAtomicIfNonDurable && 
        cc.isXOnce() && 
        cc.getClientSessionVer() >= 28 && 
        SessionConfig.isNonDurableSubscriber(cc.getAppid()) ) || 
        cc.isQueueReceiver())
    {
      return false; 
    }
    
    return true;
  }
  
    /**
     * Queue Receiver re-subscribe with new selector order should and will be accepted if subject and selector 
     * are not changed. 
     * @param evt caller should have throw NPE if null. 
     * @return false only if subject and selector are not same. Disconnect Queue Receiver if false. A return of true 
     * does not mean anything has changed in the subscription.
     */
    boolean prepareForResubscribe(SubscribeEvtForSelector evt) {
        
        ISubject currentSubject = getSubject();
        // getSelectorString throws EAssertFailure when more than one selector is held, so this
        // check assumes a single-selector subscription.
        String currentSelector = getSelectorString();
       
        // required, but not adequate condition.
        if (currentSelector != null && !currentSelector.equals(evt.getMessageSelector())) {
            return false;
        }
    
        // required, but not adequate condition.
        if (currentSubject.isMultiSubject() != evt.getSubject().isMultiSubject()) {
            return false;
        }
        
        // Group name must be same
        if ((currentSubject.hasGroup() != evt.getSubject().hasGroup()) ||
                (currentSubject.hasGroup() && !currentSubject.getGroupName().equals( evt.getSubject().getGroupName())))
        {
            // group not matching, therefore we must not be resubscribing a QR.
            return false;
        }
        
        // if equal, we can return true. No Changes
        if (!currentSubject.equals( evt.getSubject())) {
            
            // From here on the subjects differ. A single subject that differs is refused, so only
            // a multi-subject can be changed in place.
            if (!currentSubject.isMultiSubject()) {
                // non-matching single subject cannot come from the same client    
                return false;  
            }
    
            // resubscribe with subject string change must be for a QR with 
            // multiple subjects; only overlapping changes are handled here.
            ISubject intersect = currentSubject.intersect( evt.getSubject(), false);

            if (intersect == null) {
                // non-overlapping. Caller will disconnect QR and its durables.
                return false; 
            }

            // record the removed and added parts of the subject as a durable modification
            byte mod = 0;

            // Parts of the current subject outside the overlap are recorded as removed and set bit
            // 2 of the modification byte.
            ISubject removed = currentSubject.complement( intersect, false);
            if ( removed != null) {
                mod |= 2;
                evt.setRemovedSubject(removed);
            }

            // Parts of the new subject outside the overlap are recorded as added and set bit 1 of
            // the modification byte; with bit 2 for removed parts, both changes give 3.
            ISubject added = evt.getSubject().complement( intersect, false);
            if ( added != null) {
                mod |= 1;
                evt.setAddedSubject(added);
            }

            // The modification byte is set even when it stays 0, which happens when neither
            // complement is non-null.
            evt.setDurableModification( mod);

        }
        
        return true;
    }
}    // BrokerSubscription
