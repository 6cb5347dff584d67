package progress.message.broker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.msg.IMgram;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;

/**
 * A named group of BrokerSubscriptions sharing one subject. A matching message is delivered to one
 * member picked by selectBrokerSubscription, not to every member.
 */
public interface IGroupSubscription extends ISubjectMatchObject
{
	String getGroupName();
	
	ISubject getSubject();
	
	/*************************************************************************
     * Add the subscription to this group
     *************************************************************************/
    void addSubscription(BrokerSubscription bsub) throws EInvalidSubjectSyntax, ParseException;
    
	/*************************************************************************
	 * The subject has been changed on a subscription.
	 *************************************************************************/
	void subjectModified(ISubject subj, ISubject oldSubj) throws EInvalidSubjectSyntax;
	
	/*************************************************************************
	 * DupsOK needs set to true on the next send
	 *************************************************************************/
	void resetDupsOK();

	/*************************************************************************
	 * Remove the subscription from this group
	 *************************************************************************/
	void removeSubscription(BrokerSubscription bsub);

	/*************************************************************************
	 * Is this group empty
	 *************************************************************************/
	boolean isEmpty();

    /*************************************************************************
     * does this group get durable messages
     *************************************************************************/
    boolean hasDurables();

    /*************************************************************************
     * See if the msg comes through this group, and pick one
     *************************************************************************/
    BrokerSubscription selectBrokerSubscription(IMgram m, FastVector durableList, FastVector nondurableList);

    /*************************************************************************
     * See if this destination can be sent to in this Group
     *************************************************************************/
    boolean okToSend(FastVector subs);

	/**
	 * The client context acting for the whole group, set through setGroupCC.
	 */
	GroupSubscriptionClientContext getGroupCC();

	void setGroupCC(GroupSubscriptionClientContext cc);

	String getGroupAppid();

	Iterator getGroupMemberIds();
	
	boolean checkGroupInterestInMgram(IMgram m);
	
	/**
	 * Overload taking the set of group ids still unprocessed by the caller.
	 */
	public BrokerSubscription getOneSubscription(HashSet unprocessedGroupIds);
	
	public BrokerSubscription getOneSubscription();
	
	/**
	 * Adds every member subscription to dest.
	 */
	public int appendAllSubscriptions(Vector dest);
}
