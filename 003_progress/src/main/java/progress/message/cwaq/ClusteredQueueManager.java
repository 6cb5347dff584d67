package progress.message.cwaq;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AgentAdministrativelyCreatedQueue;
import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConfiguration;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.gr.RouteInfo;
import progress.message.gr.RouteRequest;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Clustered Queue Manager is a broker component that manages clustered queue
 * routing. The ClusteredQueueManager advertise clustered
 * queue(s) defined on this broker to its neighbors and collects clustered queue(s)
 * advertisements of its neighbors.
 * 
 */
public class ClusteredQueueManager extends DebugObject
{
	// this table contains clustered queue name as key and a vector
	// of IRemoteBrokers as value.
	private Hashtable m_clusteredQtoNeighborListTable;

	// this table contains active neighbor's clientId as a key and ir as context
	private Hashtable m_activeNeighbors;

	// reference to agent registrar
	private AgentRegistrar m_reg = null;

	// this is the nodename that this broker is running on.
	private volatile static String m_localNodeName = null;

	/**
	 * Constructor
	 * 
	 * @param reg - AgentRegistrar reference for this broker
	 */
    public ClusteredQueueManager(AgentRegistrar reg)
	{
		super((DebugState.GLOBAL_DEBUG_ON) ?  "ClusteredQueueManager" : null);

		m_reg = reg;
		// Static and shared by all instances, so building a second manager overwrites the node
		// name the first one uses.
		m_localNodeName = Config.ROUTING_NODE_NAME;
		m_clusteredQtoNeighborListTable = new Hashtable();
		m_activeNeighbors = new Hashtable();
	}

    /**
	 * Send a list of all clustered queue instances hosted on this broker
	 * 
     * @param irb The IRemoteBroker of a new established connection.
	 */
    public void advertiseClusteredQueues(IRemoteBroker irb)
	{
		// Create a RequestInfo object and add every clustered queue hosted
		// by this broker into it.
		RouteRequest rr = new RouteRequest(RouteRequest.CLUSTERED_ADVERTISE);
		if (DEBUG)
			debug("advertiseClusteredQueues to irb = " + irb); //$NON-NLS-1$

		RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig(); 
		RoutingConnectionInfo rci = rc.getRoutingConnection(m_localNodeName);

		AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc(); 
		Enumeration clusteredQueues = null;
	
		clusteredQueues = aqp.getClusteredQueues();

		IAgentQueue iaq = null;
		String clusteredName = null;
		while (clusteredQueues.hasMoreElements())
		{
			iaq = (IAgentQueue) clusteredQueues.nextElement();
			clusteredName = iaq.getQueueName();
			createRouteInfoObject(clusteredName, rci, rr);
		}

		// Sends one type-4 message listing every hosted clustered queue; it is still sent if that
		// list is empty. Nothing is sent if the link has already dropped.
		if (irb.isConnected())
		   irb.sendThrough(rr.getIMgram((short)-1));
	}	

    /**
	 * Disconnect an IRemoteBroker from all vectors in the Clustered Queue hashtable.
	 * 
     * @param clientId client id of the disconnecting client.
	 */
    public void disconnectAllClusteredQueueInstances(Long clientId)
	{
		if (DEBUG)
			debug("disconnectAllClusteredQueueInstances: entering.... clientId= " + clientId); //$NON-NLS-1$
		// Look the broker up before removing it, since the removal below needs the same reference
		// to drop it from every queue's neighbor list. If the id is unknown, irb is null and
		// Vector.remove(null) simply finds nothing.
		IRemoteBroker irb = (IRemoteBroker) m_activeNeighbors.get(clientId);
		m_activeNeighbors.remove(clientId);
		if (DEBUG)
			debug("disconnectAllClusteredQueueInstances: removed from neighbor list " + //$NON-NLS-1$
				" clientId = " + clientId + " irb = " + irb); //$NON-NLS-1$
		// remove disconnecting client from m_clusteredQtoNeighborListTable
		Enumeration entries = m_clusteredQtoNeighborListTable.elements();
		Vector neighbors = null;
		while (entries.hasMoreElements())
		{
			neighbors = (Vector) entries.nextElement();
			neighbors.remove(irb);
			if (DEBUG)
				debug("disconnectAllClusteredQueueInstances: removed from each clustered queue's list of neighbors list " + //$NON-NLS-1$
					" clientId = " + clientId); //$NON-NLS-1$
		}

		AgentAdministrativelyCreatedQueue aac = null;
		// Every clustered queue is told about the lost instance by client id, even those whose
		// neighbor list did not hold this broker.
		Enumeration cqs = AgentRegistrar.getAgentRegistrar().getQueueProc().getClusteredQueues();
		IAgentQueue iaq = null;
		while (cqs.hasMoreElements())
		{
			iaq = (IAgentQueue)cqs.nextElement();
			if (iaq.isClustered())
			{
				aac = (AgentAdministrativelyCreatedQueue) iaq;
				aac.onRemoveClusteredQueueInstance(clientId);
			}
		}
	}

	/**
	 * Return the IRemoteBroker that has the sender's client connection for this
	 * cluseterd queue.
	 * 
	 * @param  destination Name of the clustered queue.
	 * @param  ccid client ID of sender
	 * @return IRemoteBroker that has the same client ID of sender for this queue.
	 */
	public IRemoteBroker getRemoteBrokerforClusteredQueue(String destination, long ccid)
	{
		if (DEBUG)
			debug("getRemoteBrokerforClusteredQueue: entering look up with destination = " + //$NON-NLS-1$
						destination + " ccid=" + ccid); //$NON-NLS-1$
		IRemoteBroker irb = null;

		// find neighbors, select the neighbor with the sender's client ID
		Vector neighborList = (Vector)m_clusteredQtoNeighborListTable.get(destination);
		if (neighborList != null)
		{
			Enumeration entries = neighborList.elements();

			while (entries.hasMoreElements())
			{
				// if this a neighbor to select, save it.
				irb = (IRemoteBroker)entries.nextElement();
				// Reset to null on a mismatch, so a search that runs off the end returns null and
				// not the last broker checked.
				if (irb.getClientID() == ccid)
					break;
				else
					irb = null;
			}
		}

		if (DEBUG)
			debug("getRemoteBrokerforClusteredQueue: exiting look up with destination = " + //$NON-NLS-1$
				destination + " ccid=" + ccid + " is returning irb = " + irb); //$NON-NLS-1$ //$NON-NLS-2$
		return irb;
	}	

	public Enumeration getRemoteBrokersforClusteredQueue(String destination)
	{
		if (DEBUG)
			debug("getRemoteBrokerforClusteredQueue: entering... look up with destination = " + //$NON-NLS-1$
						destination);
		Vector neighborList = (Vector)m_clusteredQtoNeighborListTable.get(destination);
		if (neighborList != null)
		{
			if (DEBUG)
				debug("getRemoteBrokerforClusteredQueue: exiting with enumeration for look up with destination = " + //$NON-NLS-1$
					destination);
			// This is a live enumeration over the shared Vector, so it can see adds and removes
			// made while a caller walks it. Returns null, not an empty enumeration, for a queue no
			// neighbor has advertised.
			return neighborList.elements();
		}
		if (DEBUG)
			debug("getRemoteBrokerforClusteredQueue: exiting with null for look up with destination = " + //$NON-NLS-1$
						destination);
		return null;
	}


	/**
	 * Try to merge this neighbor to the neighborlists for all clustered
	 * q contained in our global queue table, if necessary create entries
	 * in the global queue table.
	 * 
	 */
    public void handleClusteredAdvertise(IRemoteBroker rb, RouteRequest rr)
	{
		if (DEBUG)
			debug("handleClusteredAdvertise: Remote Broker is " + rb.getNodeName() + "::" + rb.getBrokerName()); //$NON-NLS-1$ //$NON-NLS-2$

		String destination = null;
		Vector neighborList = null;

		// process the request
		// for each tuple, update the the routing table
		for (int i = rr.getInfoCount()-1; i >=0; i--)
		{
			// get the routing info and add the entry for the agent
			RouteInfo ri = rr.getInfo(i);
			destination = ri.getGlobalName();

			// find neighbors
			neighborList = (Vector)m_clusteredQtoNeighborListTable.get(ri.getGlobalName());

			// The first advertiser of a queue creates its row. Later advertisers are appended only
			// once, so repeated advertisements from one broker send no repeat notifications.
			if (neighborList == null)
			{
				// not in our list, add a row
				if (DEBUG)
					debug("handleClusteredAdvertise: adding new list for clustered queue " + destination + " with rb " + rb); //$NON-NLS-1$ //$NON-NLS-2$
				neighborList = new Vector();
				neighborList.add(rb);
				m_clusteredQtoNeighborListTable.put(destination, neighborList);
				// Called only when the broker is newly listed, so the queue learns of each remote
				// instance once per advertisement cycle.
				newClusteredQueueNotification(rb, destination);
			}
			else
			{
				// this entry already exists, make sure the broker is in list
				if (neighborList.contains(rb))
				{
					if (DEBUG)
						debug("handleClusteredAdvertise: neighbor already listed for  " + destination + " for the broker rb " + rb); //$NON-NLS-1$
				}
				else
				{
					if (DEBUG)
						debug("handleClusteredAdvertise: adding to existing list for clustered queue " + destination + " the broker rb " + rb); //$NON-NLS-1$ //$NON-NLS-2$
					neighborList.add(rb);
					newClusteredQueueNotification(rb, destination);
				}
			}
		}
		if (DEBUG)
			debug("handleClusteredAdvertise: ............exiting."); //$NON-NLS-1$
	}

    /**
	 * Note the removal of an IRemoteBroker entry in the Clustered Queue 
	 * hashtable.
	 */
    public void handleClusteredRemove(IRemoteBroker rb, RouteRequest rr)
	{
		if (DEBUG)
			debug("handleClusteredRemove: Remote Broker is " + rb.getNodeName() + "::" + rb.getBrokerName()); //$NON-NLS-1$ //$NON-NLS-2$

		String destination = null;	
		Vector neighborList = null;

		// process the request
		// for each tuple, update the the routing table
		for (int i = rr.getInfoCount()-1; i >=0; i--)
		{
			// get the routing info of the removed queue
			RouteInfo ri = rr.getInfo(i);
			destination = ri.getGlobalName();

			// find neighbors
			neighborList = (Vector)m_clusteredQtoNeighborListTable.get(ri.getGlobalName());

			if (neighborList != null)
			{
				// this entry exists, remove the broker from its list
				if (DEBUG)
					debug("handleClusteredRemove: removing list for clustered queue " + destination + " with rb " + rb); //$NON-NLS-1$ //$NON-NLS-2$
				// Removal notices for a queue with no row are only logged. The notification goes
				// out even when rb was not in the list.
				neighborList.remove(rb);
				removedClusteredQueueNotification(rb, destination);
			}
			else
			{
				if (DEBUG)
					debug("handleClusteredRemove: no entry in list for clustered queue " + destination + " to remove for the broker rb " + rb); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (DEBUG)
			debug("handleClusteredRemove: ............exiting."); //$NON-NLS-1$
	}

    public void newClusteredQueueNotification(IRemoteBroker irb, String queueName)
	{
		if (DEBUG)
			debug("newClusteredQueueInstance: adding queueName = " + queueName + " for irb = " + irb); //$NON-NLS-1$ //$NON-NLS-2$

		// tell the clustered q that it was connected to
		IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue(queueName);
		if (iaq != null)
		{
			((AgentAdministrativelyCreatedQueue)iaq).onNewClusteredQueueInstance(irb);
		}
	}

    public void onMgram(IRemoteBroker rb, IMgram mg)
	{
		RouteRequest rr = new RouteRequest();
		// Type 4 is an advertisement and type 5 a removal, the same codes the senders below use.
		// Any other type is ignored.
		rr.fromIMgramPayload(mg.getRawBody(), (short)-1);
		switch (rr.getRequestType())
		{
		case RouteRequest.CLUSTERED_ADVERTISE: // clustered queue advertisement
			handleClusteredAdvertise(rb, rr);
			break;
		case RouteRequest.CLUSTERED_REMOVE: // clustered queue removal
			handleClusteredRemove(rb, rr);
			break;
		default:
			break;
		}
		return;
	}

    public void onNewConnection(IRemoteBroker irb)
	{
		// only neighbors on the same routing node take part
		boolean sameNode = m_localNodeName.equals(irb.getNodeName());
		if (sameNode)
		{
			// Register before advertising, so later onNewClustered and onRemoveClustered calls
			// reach this neighbor. disconnectAllClusteredQueueInstances removes it again by the
			// same client id.
			m_activeNeighbors.put(irb.getClientID(), irb);
			advertiseClusteredQueues(irb);
		}
	}

    public void onNewClustered(String clusteredName)
	{
		if (DEBUG)
			debug("onNewClustered: clustered name is " + clusteredName); //$NON-NLS-1$
		// With no neighbors there is nobody to tell, so the request is not built at all.
		if (m_activeNeighbors.isEmpty())
			return;

		RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig(); 
		RoutingConnectionInfo rci = rc.getRoutingConnection(m_localNodeName);

		// build the advertisement
		RouteRequest rr = new RouteRequest(RouteRequest.CLUSTERED_ADVERTISE);
		createRouteInfoObject(clusteredName, rci, rr);

		// send the entries to every client on the m_activeNeighbors table.
		Enumeration entries = m_activeNeighbors.elements();
		IRemoteBroker rba = null;
		while (entries.hasMoreElements())
		{
			rba = (IRemoteBroker)entries.nextElement();
			if (DEBUG)
				debug("onNewClustered advertising " + clusteredName + " to rb = " + rba); //$NON-NLS-1$ //$NON-NLS-2$

			// Neighbors that are no longer connected are skipped, not removed. They stay in
			// m_activeNeighbors until disconnectAllClusteredQueueInstances is called for them.
			if (rba.isConnected())
			    rba.sendThrough(rr.getIMgram((short)-1));
		}
	}	

	/**
	 * remove from neighborhood
	 * 
	 */
    public void onRemoveClustered(String clusteredName)
	{
		if (DEBUG)
			debug("onRemoveClustered: clustered name is " + clusteredName); //$NON-NLS-1$
		if (m_activeNeighbors.isEmpty())
			return;

		RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig(); 
		RoutingConnectionInfo rci = rc.getRoutingConnection(m_localNodeName);

		// build the removal notice
		RouteRequest rr = new RouteRequest(RouteRequest.CLUSTERED_REMOVE);
		createRouteInfoObject(clusteredName, rci, rr);

		Enumeration entries = m_activeNeighbors.elements();
		IRemoteBroker rba = null;

		// send the entries to every client on the m_activeNeighbors table.
		while (entries.hasMoreElements())
		{
			rba = (IRemoteBroker)entries.nextElement();
			if (DEBUG)
				debug("onRemoveClustered: advertising removal of clustered q = " + clusteredName + " to rb = " + rba); //$NON-NLS-1$ //$NON-NLS-2$
			if (rba.isConnected())
			    rba.sendThrough(rr.getIMgram((short)-1));
		}
	}

	private static void createRouteInfoObject(String clusteredName, RoutingConnectionInfo rci, RouteRequest rr)
	{
		// Create & fill in the Routing Info object for this clustered queue
		RouteInfo ri = new RouteInfo();
		ri.setGlobalName(clusteredName);
		// The advertisement names this broker's node and broker name, and receivers file the queue
		// under its global name.
		ri.setNodeName(m_localNodeName);
		ri.setBrokerName(Config.BROKER_NAME);
		ri.setConnectionInfo(rci);
		rr.addInfo(ri);
	}

    public void removedClusteredQueueNotification(IRemoteBroker irb, String queueName)
	{
		if (DEBUG)
			debug("removedClusteredQueueNotification: removing queueName = " + queueName + " for irb = " + irb); //$NON-NLS-1$ //$NON-NLS-2$

		// tell the clustered q that it was disconnected from
		IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue(queueName);
		// A queue that no longer exists locally is skipped silently.
		if (iaq != null)
		{
			((AgentAdministrativelyCreatedQueue)iaq).onRemoveClusteredQueueInstance(irb.getClientID());
		}
	}
}
