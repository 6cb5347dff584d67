/*
 * Tracks a named group of Neighbor members, the subset currently marked active, and a table of
 * reference-counted subscriptions keyed by subject. Subscribe, unsubscribe and label-change
 * requests go through an IBSubscription. The op it returns decides what, if anything, is proxied
 * to each active neighbor through the interbroker session. CWADS events are forwarded to the same
 * active set. Both neighbor arrays are replaced by fresh copies on every add or remove rather than
 * edited in place, and activate only appends, so a neighbor receives only the proxy calls made
 * while it is active.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.Config;
import progress.message.client.EGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

class CollectiveGroup
{
  /**
   * Each neighbor in the vector is pointed back at this group and copied into the member array in
   * the same order; the vector itself is not kept.
   */
  CollectiveGroup(String name, Vector members)
    {
      this(name);

      int length = members.size();
      m_members = new Neighbor[length];
      for (int i = 0; i < length; i++)
	{
	  Neighbor n = (Neighbor)members.elementAt(i);
	  n.setGroup(this);
	  m_members[i] = n;
	}
    }

  CollectiveGroup(String name)
  {
    m_name = name;
    m_members = new Neighbor[0];

    m_creationVTime = Interbroker.getInterbroker().getVTime();
    
    // Field initializers have already run here, so the active set is empty and the two
    // subscriptions below are only entered in the table, with no proxy calls sent.
    Label lab = new Label();
    addSubscription(
		    new Subject(SessionConfig.getDirectedSubject("*", "*", "*", 
								 Config.BROKER_UID, "*") + ".#"), 
		    lab); 

    addSubscription
      (new Subject(SessionConfig.getDirectedSubject("*", "*", "*", 
						    Config.BROKER_UID, "*")), 
							lab); 
  }

  String getName()
  {
    return m_name;
  }

  long getCreationVTime()
  {
    return m_creationVTime;
  }

  void addNeighbor(Neighbor n)
  {
    n.setGroup(this);
    m_members = appendToArray(m_members, n);
  }

  void removeNeighbor(Neighbor n)
  {
    m_members = removeFromArray(m_members, n);
  }

  /**
   * A subject seen for the first time gets a new IBSubscription; addRef's result then picks the
   * proxy op, and values other than SUBSCRIBE or LABEL_CHANGE send nothing.
   */
  final void addSubscription(ISubject subject, Label label)
  {
    IBSubscription sub = (IBSubscription)m_subscriptions.get(subject);
    if (sub == null)
      {
	sub = new IBSubscription(subject);
	m_subscriptions.put(subject, sub);
      }
    doProxySubscribeOp(sub.addRef(label), sub);
  }

  /**
   * Removing a subject with no entry is an assertion failure (message STR002 with this group and
   * the subject); the entry itself is dropped only when removeRef yields UNSUBSCRIBE.
   */
  void removeSubscription(ISubject subject, Label label)
  {
    IBSubscription sub = (IBSubscription)m_subscriptions.get(subject);
    if (sub == null)
      {
	String message = prAccessor.getString("STR002");
	Object[] args = {this, subject};
	throw new EAssertFailure(MessageFormat.format(message, args));
      }

    doProxySubscribeOp(sub.removeRef(label), sub);
  }

  void updateSubscription(ISubject subject, Label fromLabel, Label toLabel)
  {
    IBSubscription sub = (IBSubscription)m_subscriptions.get(subject);
    if (sub == null)
      {
	String message = prAccessor.getString("STR004");
	Object[] args = {this, subject};
	throw new EAssertFailure(MessageFormat.format(message, args));
      }

    doProxySubscribeOp(sub.updateRef(fromLabel, toLabel), sub);
  }

  void sendCWADSEvent(CWADSEvent ce)  throws EGeneralException
  {
    doCWADSUpdateOp(ce);
  }

  Enumeration getSubscriptions()
  {
    return m_subscriptions.elements();
  }

  /**
   * If a proxy call throws, the exception is logged as a warning with the op, subject and cause,
   * and the remaining active neighbors are not visited; on UNSUBSCRIBE the table entry is then
   * kept.
   */
  private void doProxySubscribeOp(int op, IBSubscription sub)
  {
    try
      {
	ISubject subject = sub.getSubject();

	switch (op)
	  {
	  case IBSubscription.SUBSCRIBE:
	  case IBSubscription.LABEL_CHANGE:
	    Label lab = sub.getLabel();
	    for (int i = 0; i < m_actives.length; i++)
	      {
		if (InterbrokerConfig.DEBUG)
		  System.out.println("Subscribing to " + subject + " at " + 
				     m_actives[i]);
		s_ib.getIBSession().proxySubscribe(m_actives[i].getID(),
							subject, lab);
	      }
	    break;

	  case IBSubscription.UNSUBSCRIBE:
	    for (int i = 0; i < m_actives.length; i++)
	      {
		if (InterbrokerConfig.DEBUG)
		  System.out.println("Unubscribing from " + subject + " at " + 
				     m_actives[i]);
		s_ib.getIBSession().proxyUnsubscribe(m_actives[i].getID(),
						      subject);
	      }
	    // no more refs, can get rid of the subscription object
	    m_subscriptions.remove(subject);
	    break;
	  }
      }
    catch (EGeneralException e)
      {
	String message = prAccessor.getString("STR006");
	Object[] args     = {Integer.toString(op), sub.getSubject().getSubjectString(), e};
	BrokerComponent.getComponentContext().logMessage( MessageFormat.format(message, args), e, Config.WARNING );
      }
  }

  private void doCWADSUpdateOp(CWADSEvent ce) throws EGeneralException 
  {
	    for (int i = 0; i < m_actives.length; i++)
	      {
		if (InterbrokerConfig.DEBUG)
		  System.out.println("sending CWADS subscription update to " + 
				     m_actives[i]);
		s_ib.getIBSession().notifyCWADSUpdate(m_actives[i].getID(), ce);
	      }
  }

  /**
   * Linear scan from the last member back, comparing IDs rather than object identity.
   */
  boolean isInGroup(long id)
  {
    for (int i = m_members.length; i-- != 0; )
      if (m_members[i].getID() == id)
	return true;
    
    return false;
  }

  void activate(Neighbor ibc)
  {
    m_actives = appendToArray(m_actives, ibc);
  }

  void deactivate(Neighbor n)
  {
    m_actives = removeFromArray(m_actives, n);
  }

  /**
   * Add and remove replace the array, so an array already returned is never changed by them.
   */
  Neighbor[] getMembers()
  {
    return m_members;
  }

  Neighbor[] getActiveMembers()
  {
    return m_actives;
  }


  public String toString()
  {
    return new String("Cluster " + m_name);
  }

  static Neighbor[] appendToArray(Neighbor[] array, Neighbor ibc)
  {
    Neighbor[] tmp = new Neighbor[array.length + 1];
    System.arraycopy(array, 0, tmp, 0, array.length);
    tmp[array.length] = ibc;

    return tmp;
  }

  /**
   * Matches by identity and removes only the first match; an absent neighbor returns the same
   * array unchanged. Example: removing b from [a, b, c] stops at i = 1, copies a, then copies c
   * into slot 1, giving [a, c].
   */
  static Neighbor[] removeFromArray(Neighbor[] array, Neighbor n)
  {
    Neighbor[] tmp = array;
    int i;
    for (i = 0; i < array.length; i++)
      {
	if (array[i] == n)
	  break;
      }

    if (i < array.length)
      {
	tmp = new Neighbor[array.length - 1];
	System.arraycopy(array, 0, tmp, 0, i);
	System.arraycopy(array, i+1, tmp, i, array.length-i-1);
      }

    return tmp;
  }

  private static Interbroker s_ib = Interbroker.getInterbroker();

  private String m_name;
  private Neighbor[] m_members;
  private Neighbor[] m_actives      = new Neighbor[0];
  private Hashtable m_subscriptions = new Hashtable();

  private long m_creationVTime;

}
