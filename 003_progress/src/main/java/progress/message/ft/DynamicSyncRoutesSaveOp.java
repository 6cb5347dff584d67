package progress.message.ft;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.AgentRegistrar;
import progress.message.dbq.IRoutingDBQ;
import progress.message.gr.RouteInfo;
import progress.message.gr.RouteSaverOp;

/**
 * Add routes inside the routing database transaction.
 */
public final class DynamicSyncRoutesSaveOp
    implements RouteSaverOp
{
    /** routes */
    private LinkedList m_ris = new LinkedList();

    /** last chunk of recvd data? */
    private boolean m_lastChunk = false;
    
    
    /**
     * Create a save operation with nothing to save.
     */
    public DynamicSyncRoutesSaveOp() {}

    /**
     * Create a save operation from the routes read from the given input.
     */
    public DynamicSyncRoutesSaveOp(
        DataInput di)
        throws IOException
    {
        // The fields are read in the order createRouteInfosSyncOp writes them after the header:
        // last-chunk flag, count, then each RouteInfo written with version -1.
        m_lastChunk = di.readBoolean();
        int size = di.readInt();
        m_ris = new LinkedList();
        for(int i=0; i<size; i++) {
            RouteInfo ri = new RouteInfo();
            // The -1 version must match the value passed to writeToStream on the sending side.
            ri.readFromStream(di, (short)-1);
            m_ris.add(ri);
        }
    }
        
    /* --- Methods required by RouteSaverOp --- */

    /**
     * Indicates whether this should be executed outside of the routing 
     * database transaction (true) or inside this operation (false).
     */
    public boolean executeOutsideRoutingDBTx()
    {
        // This runs inside the routing transaction so that all routes in the chunk are added
        // together.
        return false;
    }
    
    /**
     * This method should perform the routes DB operation.
     */
    public void doit(IRoutingDBQ dbq)
        throws IOException
    {
        // Write the routes to db
        Iterator it = m_ris.iterator();
        RouteInfo ri = null;
        while(it.hasNext()) {
            ri = (RouteInfo)it.next();
            dbq.addRouteTx(ri);
        }

        // Record sync status into replication mgr once the last chunk is saved.
        if (m_lastChunk)
            AgentRegistrar.getAgentRegistrar().getReplicationManager().
                setDynamicSyncStatus(DynamicSyncManager.ROUTES_SYNC_DONE);

    }

    /**
     * MEMSIZE: Returns the difference in memory size (in bytes) 
     * that the current state
     * of the system will be relative to its state prior to the doit() 
     * operation.
     */
    public int memsize()
    {
        return 0;
    }

    /**
     * Indicates whether this operation should be replicated 
     * (only applicable if
     * replication is turned on).
     */
    public boolean okToReplicate()
    {
        return false;
    }
}
