package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/**
 * A Group subscription containing multiple topic subscriptions.
 * This SubscriptionCollection will subscribe to the intersection of all
 * of the multi-topic subscriptions that are added to it.
 */
public class GroupMultiTopicSubscription extends GroupSubscription {

	/**
	 * Counts of the members that are interested in subscribing to a particular subject
	 */
	private Hashtable<ISubject,SubjectCounts> m_allSubjects = new Hashtable<ISubject,SubjectCounts>();

	/**
	 * Class to keep track of subject use counts in the GroupMultiTopicSubscription
	 */
	private static class SubjectCounts{
		/**
		 * Number of members that want to subscribe to the subject
		 */
		int m_count = 0;
	}

	/**
	 * Reference to the AgentRegistrar so this object may handle the registration
	 * and unregistration of SubjectSpace objects
	 */
	private AgentRegistrar m_reg = null;

	/**
	 * Constructor for a MultiTopic subscription
	 */
	GroupMultiTopicSubscription(ISubject groupSubject, AgentRegistrar reg)
	{
		super(groupSubject, reg);
		m_reg = reg;
		// Seeds a zero count for each subject of the group subject so that every one has an entry.
		for(Iterator iter = groupSubject.getMultiSubjects();iter.hasNext();){
			ISubject subject =(ISubject)iter.next();
			m_allSubjects.put(subject,new SubjectCounts());
		}
		// The group name gets the subject group prefix added before it is stored.
		setGroupName(SubjectUtil.wrapSubjectGroupPrefix(groupSubject.getGroupName()));
	}

	@Override
	public String getGroupAppid()
	{
		return "$GROUPSUBSCRIPTION$MULTITOPIC$";
	}

	/**
	 * An added subject is counted before a removed one, inside one sync block each.
	 */
	public void subjectModified(ISubject added, ISubject removed) throws EInvalidSubjectSyntax{
		if(added != null)
			recalculateIntersection(added,true);
		if(removed != null)
			recalculateIntersection(removed,false);
	}

	/**
	* Adds the subscription and recalculates the intersection of subjects.
	**/
	public void addSubscription(BrokerSubscription bs) throws EInvalidSubjectSyntax, ParseException
	{
		if(DEBUG) { debug("add GroupMultiTopicSubscription: " + bs);}
		super.addSubscription(bs);
		// The superclass add runs first so m_subs already includes the new member when the
		// intersection is counted.
		recalculateIntersection(bs.getSubject(),true);
	}

	public void removeSubscription(BrokerSubscription bs)
	{
		if(DEBUG) { debug("removeSubscription: " + bs);}
		// The superclass remove runs first so the member count used in the intersection has
		// already dropped.
		super.removeSubscription(bs);
		try
		{
			recalculateIntersection(bs.getSubject(),false);
		}
		catch(EInvalidSubjectSyntax e)
		{
			// ignored
		}
	}

    public boolean okToSend(LBSTrackingInfo groups)
    {
        return super.okToSend(groups);
    }

	/**
	 * Changes per-subject counts by one, then rebuilds the subscribed subject as the subjects
	 * wanted by every member.
	 */
	void recalculateIntersection(ISubject groupSubject, boolean addSubject)
		throws EInvalidSubjectSyntax
	{
		synchronized(getGroupSubscriptionSyncObj())
		{
			for(Iterator iter = groupSubject.getMultiSubjects();iter.hasNext();){
				ISubject subject =(ISubject)iter.next();
				// A subject not seen before gets a new entry; counts are never removed and may
				// drop below zero.
				SubjectCounts counter = m_allSubjects.get(subject);
				if(counter == null){
					counter = new SubjectCounts();
					m_allSubjects.put(subject,counter);
				}
				if(addSubject)
					counter.m_count++;
				else
					counter.m_count--;
			}
			Subject gsSubject = new Subject();
			Enumeration<ISubject> keys = m_allSubjects.keys();
			//count only ref-counted subjects
			int numMembers = m_subs.size();
			while(keys.hasMoreElements()){
				ISubject key = keys.nextElement();
				SubjectCounts counter = m_allSubjects.get(key);
				// Example: with 3 members, a subject counted 3 is kept and one counted 2 is
				// dropped.
				if(counter.m_count == numMembers) //the intersection includes a subject if all group members want it
					gsSubject.addSubject(key);
			}
			// The subject space is touched only when the intersection actually changed.
			if (!getSubject().equals(gsSubject))
			{
				synchronized(m_reg.getSubjectSpace())
				{
				  // Remove ourselves if the multitopic subscription has changed.
				  ISubject oldSubject = getSubject();
				  // Only a subject that was set was registered, so only that one is removed.
				  if (oldSubject.isSubjectSet()) {
				    m_reg.getSubjectSpace().removeSubjectObject(getSubject(),this);
				  }

				  // The new subject is stored even when empty, but it is registered only if
				  // members remain and it is set.
				  setSubject(gsSubject);
				  // And add a new registered if a real subscription exist
				  if (numMembers > 0 && gsSubject.isSubjectSet())
				    m_reg.getSubjectSpace().put(gsSubject, this);
				}
			}
		}
	}
}
