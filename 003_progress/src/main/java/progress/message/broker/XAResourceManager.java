package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;

/**
 * XAResourceManager maintains a global list of the (Xid, txn-id) for active XA transactions 
 * in the current broker.
 * This object can aid the recover method keep track of the Xids in memory.
 *
 */
class XAResourceManager extends DebugObject
{

	/**
	 * Maps each XidImpl to a Vector of Integer tids. An entry exists only while its Vector is
	 * non-empty.
	 */
	private Hashtable m_txnTable = new Hashtable();

    private XAResourceManager()
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "XARM" : null);
    }

    /**
     * Exploits lazy initialization for the holder class idiom
     */
    private static class XAResourceManagerLazyHolder
    {
        /**
         * Built on the first call to getXAResourceManager. Class initialization guarantees a
         * single instance even with concurrent first calls.
         */
        private static final XAResourceManager INSTANCE = new XAResourceManager();
    }

    static XAResourceManager getXAResourceManager()
    {
        return XAResourceManagerLazyHolder.INSTANCE;
    }
	
	
	void addTransaction(Transaction t)
	{
		// Non-XA transactions are never tracked.
		if(!t.isXAtransaction())
		    return;
		
		Object xid = t.getXid();
		
		if(xid instanceof XidImpl)
		    addTransaction((XidImpl)xid,t.getTid());
		else
		    if(DEBUG)
			debug("addTransaction(t): wrong Xid type: " + xid.getClass().getName());
	}
	
	/** stores the tid for each Xid coming from the client.
	 */
	private void addTransaction(XidImpl xid, int tid)
	{
		Integer tidObj = new Integer(tid);
		
		Vector txns;
		synchronized(m_txnTable)
		{
		// if Xid is already there, just add a new tid
		// else create the vector and put the new tid in it.
		if (m_txnTable.containsKey(xid))
		{
		    txns = (Vector)m_txnTable.get(xid);
		    
		    // A tid already recorded for this Xid is ignored, so repeated adds keep one entry.
		    if(!txns.contains(tidObj))
		        txns.addElement(tidObj);
			
            else // return if the tid is already recorded for this Xid
                return;
		}
		else
		{
			txns = new Vector();
			txns.addElement(tidObj);
		}
			  
		// For a new Xid this put creates the entry. For an existing one it stores the same Vector
		// again.
		m_txnTable.put(xid,txns);
		}

		if(DEBUG)
			printTxnTable("addTransaction");
	}

	void removeTransaction(final Transaction t)
	{
	    if(!t.isXAtransaction())
	        return;

	    final Object xid = t.getXid();
		int tid = t.getTid();
		
		// only XidImpl keys are tracked
		if(xid instanceof XidImpl)
		{
			Vector v;
			synchronized(m_txnTable) 
			{
			v = (Vector)m_txnTable.get(xid);

			if(v != null)
			{
			    Integer tidObj = new Integer(tid);
			    // Removal matches by Integer value, not object identity.
			    v.removeElement(tidObj);
					
			    // The Xid is dropped once its last tid is gone, so isThereXid then returns false
			    // for it.
			    if(v.isEmpty())
				synchronized(m_txnTable) 
				{	
		                m_txnTable.remove(xid);
				}		
			}
			}
		}
		else
                    if(DEBUG)
                        debug("removeTransaction: wrong xid type: " + xid.getClass().getName());
		
                if(DEBUG)
                    printTxnTable("removeTransaction");
	}

	/** checks if there is a transaction running for a given Xid
	 */
	boolean isThereXid(Object xid)
	{
               return ((Hashtable)m_txnTable).containsKey(xid);
	}
	
	/**debug
	*/
	private void printTxnTable(String methodName)
	{
		Enumeration xids = m_txnTable.keys();
		if(xids != null && xids.hasMoreElements())
		    while(xids.hasMoreElements())
		    {
	                XidImpl xid = (XidImpl)xids.nextElement();
	                debug(methodName + " " + xid + ": " + 
	                      ((Vector)m_txnTable.get(xid)).toString());		    
		    }
		else
		    debug(methodName + " m_txnTable: null");
	}
}
