package progress.message.broker.gs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per remote routing node, this holds the topics that have subscribers and the latest subscription
 * request for each topic.
 */
public class GSNodeInfo
{
	private String m_nodeName;

	private Hashtable m_topicInfoList = new Hashtable();

	// Subscription requests made for this node, used when sending pings.
	// The "Key" of this Hashtable is Topic name and the value is of GSRequest obj
	private Hashtable m_requestList = new Hashtable();

        /**Constructors */
        GSNodeInfo(String nodeName)
        {
          m_nodeName = nodeName;
        }

	//This method adds a topic key if NOT present
	//Returns: boolean when successful, a reconciliation is needed 
	//based on the delta with a prev. state
	boolean addOrUpdateTopic(String topic, boolean newSubscription, Vector addedSelectors, Vector removedSelectors)
        {

		boolean updateNeeded = false;
		boolean firstSubscriber = false;

		GSTopicInfo ti = (GSTopicInfo)m_topicInfoList.get(topic);

		// The first subscriber on a topic always reports that reconciliation is needed, whatever
		// the selector delta says.
		if (ti == null)
		{
			firstSubscriber = true;
			ti = new GSTopicInfo(topic);
			m_topicInfoList.put(topic, ti);
                }

		//Add the subscriber to the topic 

		updateNeeded = ti.addOrUpdateSubscriber(newSubscription, addedSelectors, removedSelectors);

		return (firstSubscriber||updateNeeded);

        }

	//This method deletes a topic
	//Returns: boolean when successful, a reconciliation is needed 
	//based on the delta with a prev. state
	boolean deleteTopic(String topic, String[] selectors)
        {
		boolean updateNeeded = false;
		GSTopicInfo ti = (GSTopicInfo)m_topicInfoList.get(topic);
		// An unknown topic changes nothing and returns false.
		if (ti != null)
		{
			updateNeeded = ti.deleteSubscriber(selectors);
			// When the last subscriber leaves, the topic entry is dropped and an update is always
			// reported.
			if (ti.getSubscriberCount() == 0)
			{
			  //Remove the hashtable entry
			  m_topicInfoList.remove(topic);
			  updateNeeded = true;
                        }
                }
		return (updateNeeded);
        }

	Hashtable getTopicInfoList()
        {
          return m_topicInfoList;
        }

	String getNodeName()
        {
          return m_nodeName;
        }

	boolean isConfigured()
        {
          Vector allNodes = GSManager.getAllRoutingNodes();
          // A node counts as configured only when its name appears in the list of all routing
          // nodes.
          return allNodes.contains(m_nodeName.intern());
        }

	//Dump the complete state Information of this Node
        void dump()
        {

		System.out.println("    [GSNodeInfo Dump] for [node] "+m_nodeName);
		Enumeration e = m_topicInfoList.elements();
		while (e.hasMoreElements())
		{
			((GSTopicInfo)e.nextElement()).dump();
		}
        }

	//Maintain the subscription requests keyed by topic
	public void register(GSRequest req)
        {
	     // Only one request is kept per topic, and a later register for the same topic replaces
	     // the earlier one.
	     m_requestList.put(req.getTopic(), req);
        }

	//Delete the subscription from Request list m_RequestList
	//Assumption here is that topic string MATCHES.
	public void unregister(GSRequest req)
	{
	//Removes the request from the request list. If the request isn't found, it's a no-op
	//will not throw an exception
	  m_requestList.remove(req.getTopic());
	}

	public void unregister(String key)
	{
	//Removes the request from the request list. If the request isn't found, it's a no-op
	//will not throw an exception
	  m_requestList.remove(key);
	}

	//for debugging
	private void dumpRequestList()
	{
	 System.out.println("[RequestList Dump]: ");
	 Enumeration enums = m_requestList.elements();
	 while (enums.hasMoreElements())
	  {
	    ((GSRequest)enums.nextElement()).dump();
          }
        }

	/**
	 * Callers get the live table, and GSPingHandler looks up requests in it directly.
	 */
	public Hashtable getRequestList()
	{
	//warning! does not return a copy!
	//A Hashtable of GSRequests
	  return m_requestList;
        }
}
