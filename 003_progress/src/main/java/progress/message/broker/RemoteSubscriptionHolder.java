/*
 * Pairs a topic name with the names of the nodes added for it.
 */
package progress.message.broker;

import java.util.Vector;

/**
 * Holds a topic name and a Vector of node names.
 */
public class RemoteSubscriptionHolder 
{
	private String		m_topicName		= null;
	private Vector		m_nodes			= null;

	public RemoteSubscriptionHolder(String topicName)
	{
		m_topicName	= topicName;
		m_nodes		= new Vector();
	}

	public void addNode(String nodeName)
	{
		m_nodes.addElement(nodeName);
	}
	
	/**
	 * After clear the node vector is null, so addNode throws and getNodes returns null; the holder
	 * cannot take nodes again.
	 */
	public void clear()
	{
		m_topicName	= null;
		m_nodes.clear();
		m_nodes = null;
	}
	
	public String getTopic()
	{
		return m_topicName;
	}
	
	public Vector getNodes()
	{
		return m_nodes;
	}
}
