/*
 * Holds the stored description of one subscription: the owning client id, subject, topic label,
 * expiry, selector settings, virtual clock, creation time, broker connection ids, strict-order
 * flag and in-doubt proxies. The constructor sets every field and the getters hand each back
 * unchanged, so the object is a plain carrier. Only the selector strings can be replaced
 * afterwards, through setSelectorStrs.
 */
package progress.message.broker;

import java.util.HashSet;

import progress.message.broker.gs.GSVirtualClock;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

//
// SUBSCRIPTION DATA
//
public class DBSubscription 
{
  long m_clientid;

  ISubject m_subject; //subject object 

  // Topic Label
  Label m_label;

  long m_TTE;

  String[] m_selectorStrings;

  boolean m_isSelectorAtBroker;

  boolean m_unfiltered;

  GSVirtualClock m_virtualClock; //prompt's virtual clock

  /**
   * The constructor assigns every field, so the -1 starting values of these three are always
   * overwritten.
   */
  private long m_creationTime   = -1;

  private long m_previousBrokerCID   = -1;

  private long m_restoreToBrokerCID   = -1;

  private boolean m_isSMOEnabled;

  private HashSet m_inDoubtProxies;

  public DBSubscription(long clientid, 
           ISubject subject,
           Label lbl, 
           long tte, 
           String[] selectorStrings, 
           boolean isSelectorAtBroker, 
           boolean unfiltered,
           GSVirtualClock virtualClock,
	   long creationTime,
	   long previousBrokerCID,
	   long restoreToBrokerCID,
	   boolean isSMOEnabled,
	   HashSet inDoubtProxies) 
  {
    m_clientid = clientid;
    m_subject = subject;
    m_label   = lbl;
    m_TTE     = tte;
    m_selectorStrings = selectorStrings;
    m_isSelectorAtBroker  = isSelectorAtBroker;
    m_unfiltered = unfiltered;
    m_virtualClock = virtualClock;
    m_creationTime = creationTime;
    m_previousBrokerCID = previousBrokerCID;
    m_restoreToBrokerCID = restoreToBrokerCID;
    m_isSMOEnabled = isSMOEnabled;
    // The set is stored by reference, not copied, so later changes the caller makes to it show
    // through getInDoubtProxies.
    m_inDoubtProxies = inDoubtProxies;
  }

  
  public long getClient()
  { return m_clientid; } 

  public ISubject getSubject()
  { return m_subject; } 

  Label getLabel() 
  { return m_label; } 

  long getTTE()
  { return m_TTE; } 

  String[] getSelectorStrs()
  { return m_selectorStrings; } 
  
  /**
   * This replaces the array reference itself, so callers that already fetched the old array from
   * getSelectorStrs keep seeing the old selectors.
   */
  public void setSelectorStrs(String[] selectorStrings) {
    m_selectorStrings = selectorStrings;
  }

  boolean getSelectorAtBroker()
  { return m_isSelectorAtBroker; } 

  boolean getUnfiltered()
  { return m_unfiltered; } 

  GSVirtualClock getVirtualClock() 
  { return m_virtualClock; } 

  long getCreationTime()
  { return m_creationTime;}

  long getPreviousBrokerCID()
  { return m_previousBrokerCID;}

  long getRestoreToBrokerCID()
  { return m_restoreToBrokerCID;}

  boolean getDurableStrictMessageOrder()
  { return m_isSMOEnabled;}

  HashSet getInDoubtProxies()
  { return m_inDoubtProxies; }


  public String toString()
    {
      return "DBSubscription: Subject: " + m_subject;
    }
}
