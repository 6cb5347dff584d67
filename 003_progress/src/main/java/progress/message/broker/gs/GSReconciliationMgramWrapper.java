package progress.message.broker.gs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

/**
 * 
 * Wrapper for a global reconciliation message. Note: the global reconciliation
 * message is already constructed because it's created per routing node (not per
 * broker).
 *  
 */
public class GSReconciliationMgramWrapper implements IGSRemoteRequest 
{

	private String m_remoteNodeName = null;
	private IMgram m_mgram;
	private int m_seqnr = 0;
	private boolean m_initiateReverseReconcile = false;
	
    public GSReconciliationMgramWrapper(IMgram mgram, String remoteNodeName, 
    		int seqnr, boolean initiateReverseReconcile)
    {
    	m_mgram = mgram;
    	m_remoteNodeName = remoteNodeName;
    	m_seqnr = seqnr;
    	m_initiateReverseReconcile = initiateReverseReconcile;
    }
      
    
    /**
     * Get the name of the remote node
     */
    public String getRemoteNodeName()
    {
    	return m_remoteNodeName;
    }
    
    /**
     * Create the wrapped delivery's unique key that will be 
     * used for duplicate deliveries.
     */
    public String getUniqueKey()
    {
    	// Each segment gets its own key, for example seqnr 3 gives "$ISYS.GSA.globalReconcile:3".
    	// Segments of one list never replace each other, while a resend of the same segment does.
    	return "$ISYS.GSA.globalReconcile" + ":" + m_seqnr;
    }
    
    /**
     * Create the mgram to be delivered to the actual node.
     * 
     * @return the mgram to be delivered to the node.
     * @exception IOException if the message could not be created
     */
    public IMgram createMgram() throws IOException
    {
    	return m_mgram; 	
    }

    
    public String opStr()
    {
        return "reconcile";
    }
   
   
    /**
     * Returns true if the request should be added to the list
     * if a request to the same topic is already on the list
     *
     */
	public boolean preNodeQueueInsertionInterceptor(IndexedList list)
	{
		/**
		if the request is to reconcile a node and there is already a request to reconcile the node
		in the outqueue for that broker we remove the request that is already in the queue
		before adding this one.
		**/

		//if seqnr = 0, then remove all marked delete and subscribe reconcile list requests to reconcile node
		//from the outqueue
		if (m_seqnr == 0)
		{
			//if it is a call to initiate reverse reconciliation we just nuke
			//anything thats in the outqueue
			if (m_initiateReverseReconcile)
			{
				// A reverse-reconcile start also drops queued pings and earlier reconcile
				// segments.
				list.clearList();
			}
			else
			{
				//we find all the requests in the queue
				//we only leave a globalPingSubscription and a globalReconcile in the queue
				//we just need to do this check if it is not an initialize reverse reconciliation list
				Enumeration entries = list.elements();
				Vector deletes = new Vector();
				while (entries.hasMoreElements())
				{
					IGSRemoteRequest req = (IGSRemoteRequest) entries.nextElement();
					// Ping and reconcile entries are kept. Per-topic requests are removed because
					// their keys are topic names.
					if (!req.getUniqueKey().startsWith("$ISYS.GSA.globalPingSubscriptions") && 
							!req.getUniqueKey().startsWith("$ISYS.GSA.globalReconcile"))
					{
						deletes.add(req);
					}
				}
				
				// Removal happens only after the walk finishes, so the list is not changed while
				// it is being enumerated.
				entries = deletes.elements();
				while (entries.hasMoreElements())
				{
					IGSRemoteRequest req = (IGSRemoteRequest) entries.nextElement();
					list.remove(req.getUniqueKey());
				}
			}
		}
			
		// The new segment is always queued.
		return true;
	}
}
