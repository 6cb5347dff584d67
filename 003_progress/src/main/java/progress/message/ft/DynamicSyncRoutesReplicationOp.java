package progress.message.ft;

import java.io.IOException;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.dbq.IRoutingDBQ;
import progress.message.gr.RouteSaverOp;

/**
 * Collects up all routing information and replicates the entire
 * routing database.
 */

public final class DynamicSyncRoutesReplicationOp 
    implements RouteSaverOp
{
    /**
     * Registrar used in doit() to reach the replication manager.
     */
    AgentRegistrar m_reg = null;

    /**
     * Create a replication operation.
     */
    DynamicSyncRoutesReplicationOp(
        AgentRegistrar reg)
    {
        m_reg = reg;
    }
        
    /* --- Methods required by RouteSaverOp --- */

    /**
     * Indicates whether this should be executed outside of the routing 
     * database transaction (true) or inside this operation (false).
     */
    public boolean executeOutsideRoutingDBTx()
    {
        // The routes are read and sent outside the routing database transaction, so the replicated
        // snapshot is not part of any write transaction.
        return true;
    }
    
    /**
     * This method should perform the routes DB operation.
     */
    public void doit(IRoutingDBQ dbq)
        throws IOException
    {
        Vector routes = null;

        // get all the routes
        routes = dbq.getRoutes();
        if (null == routes)
        {
            // A null route set is sent as an empty vector, so the receiver still gets a route
            // message.
            routes = new Vector(0);
        }

        // replicate the operation
        m_reg.getReplicationManager().replicateRoutes(routes);
    }

    /**
     * MEMSIZE: Returns the difference in memory size (in bytes) that 
     * the current state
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
        // This operation itself is not replicated again; its job is to send the routes through
        // replicateRoutes.
        return false;
    }
}
