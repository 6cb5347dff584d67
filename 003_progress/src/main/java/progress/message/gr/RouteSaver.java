/*
 * Runs one worker thread that applies route saves, deletes and other RouteSaverOp operations to
 * the routing database tables. Producer threads add operations under this object's monitor;
 * size-limited calls block until the QueueLimiter reports room. threadMain takes the whole pending
 * list at once by swapping two FastVector buffers, then runs each operation inside a routing DB
 * transaction, replicating it first when replication is configured. flush lets a caller wait until
 * all operations queued before the call are processed, through the m_flushState handshake with
 * getTodolist.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.Config;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.StatsManager;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IRoutingDBQ;
import progress.message.ft.DynamicSyncRoutesReplicationOp;
import progress.message.ft.DynamicSyncRoutesSaveOp;
import progress.message.ft.ReplicationManager;
import progress.message.util.StreamUtil;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.FastVector;
import progress.message.zclient.QueueLimiter;

/**
 * Operations are queued to this class from other threads; this
 * thread takes them off the queue and applies them to the
 * routing database tables.
 */
public class RouteSaver extends DebugThread
{
    /**
     * Delete modes for RouteDeleteOp: BYNODE matches node and global name, BYBROKER also matches
     * the broker name.
     */
    public static final int BYNODE = 1;
    public static final int BYBROKER = 2;

    private BrokerDatabase m_db;
    private IRoutingDBQ m_dbq;
    private ReplicationManager m_replMgr;
    private StatsManager m_statsMgr;
    
    /**
     * Double buffer: producers fill m_todolist while the worker processes the other list.
     * getTodolist swaps them under the monitor, and the worker empties its list before it comes
     * back as the producer list.
     */
    private FastVector m_todolist;
    private FastVector m_prevTodolist;
    
    /**
     * Holds the estimated sizes queued since the last swap, checked against
     * Config.PS_DB_QUEUE_SIZE through hasRoom and reset each time the worker takes the list.
     */
    private QueueLimiter m_limiter;
    private int m_queueSize;

    /**
     * flush sets FLUSHSTART. getTodolist moves it to FLUSHPROCESS when it takes a list, and to
     * FLUSHEND once it finds the queue empty, which releases flush.
     */
    private int m_flushState;
    private static int FLUSHEND = 0;
    private static int FLUSHPROCESS = 1;
    private static int FLUSHSTART = 2;

    RouteSaver(AgentRegistrar reg) 
    {
	super("RouteSaver");
	m_db = reg.getBrokerDatabase();
	m_dbq = m_db.getIRoutingDBQ();
	m_statsMgr = reg.getStatsManager();

	m_todolist = new FastVector();
	m_prevTodolist = new FastVector();
	m_limiter = new QueueLimiter(Config.PS_DB_QUEUE_SIZE);
    }

    public RouteSaverOp buildRouteSaverOp(int type, InputStream is)
        throws IOException, EMgramFormatError {


        // An unknown type leaves result null, so null is returned without reading the stream.
        IReplicateableSaverOp result = null;
        switch (type) {
        case IReplicateableSaverOp.ROUTESAVEOP:
            result = new RouteSaveOp();
            break;
        case IReplicateableSaverOp.ROUTEDELETEOP:
            result = new RouteDeleteOp();
            break;
        }
        if (result != null) {
            result.readFromStream(is);
        }
        return (RouteSaverOp) result;
    }

    /**
     * Gets all routes (only) from dynamic routing table in database.
     * @return a vector of all routes, or null if DB lookup fails.
     */
    public synchronized Vector getRoutes() {
	// Runs under the monitor, so producers calling save or enqueue block until the read finishes.
	try {
		return m_dbq.getRoutes();
	} catch (EDatabaseException e) {
                BrokerComponent.getComponentContext().logMessage(
			"Error reading routes from dynamic routing table: " +
			e.getMessage(), e, Config.WARNING);
		return null;
	}
    }

    private void initReplication()
    {
	// Looked up on the first replicated operation and kept afterwards.
	if (m_replMgr == null) {
	    m_replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
	}
    }

    synchronized void save(RouteInfo ri)
    {
	// The size is the route's estimated length. waitForQueueSpace blocks in wait, which releases
	// the monitor, so the worker can take the list and reset the limiter meanwhile.
	int size = ri.length();
	waitForQueueSpace(size);
	// RouteSaveOp is an internal class which implements RouteSaverOp
	m_todolist.addElement(new RouteSaveOp(ri));
	// for limiting
	m_limiter.add(size);
	
	m_queueSize++;
	if (CALLBACK) {
	    callback("Save route called", 0, ri.getGlobalName());
	}

	// Wakes the worker if it waits in getTodolist; any woken producers just recheck for room.
	notifyAll();
    }

    public synchronized void enqueue(RouteSaverOp op)
    {
	int size = op.memsize();
	waitForQueueSpace(size);
	m_todolist.addElement(op);
	m_limiter.add(size);
	m_queueSize++;
	notifyAll();
    }

    /**
     * Counts the operation against the limiter but never blocks, so the queued amount can exceed
     * the limit.
     */
    public synchronized void enqueueNoLimiterWait(RouteSaverOp op)
    {
	m_todolist.addElement(op);
	m_limiter.add(op.memsize());

	m_queueSize++;

	if (CALLBACK) {
	    callback("EnqueueNoLimiterWait called", 2, op);
	}

	notifyAll();
    }

    /**
     * Delete operations bypass the limiter entirely: they neither wait nor add a size.
     */
    public synchronized void deleteRouteNode(RouteInfo ri)
    {
	m_todolist.addElement(new RouteDeleteOp(ri, BYNODE));

	m_queueSize++;
	if (CALLBACK) {
	    callback("Delete route node", 1, ri.getGlobalName());
	}

	notifyAll();
    }

    public synchronized void deleteRouteBroker(RouteInfo ri)
    {
	m_todolist.addElement(new RouteDeleteOp(ri, BYBROKER));

	m_queueSize++;
	if (CALLBACK) {
	    callback("Delete route broker (specific global dest.)", 1, ri.getGlobalName());
	}

	notifyAll();
    }


    /**
     * flush will wait for operations in the queue to be committed which was
     * present at the time this function is called.
     */
    public synchronized void flush()
	throws InterruptedException
    {
	// With three operations queued, the worker's next getTodolist takes them and sets
	// FLUSHPROCESS. After it processes them, getTodolist finds the queue empty, sets FLUSHEND and
	// notifies, and this loop exits. With nothing queued, the state change alone wakes the idle
	// worker, which sets FLUSHEND at once. This blocks until the worker responds, so the worker
	// thread must be running.
	m_flushState = FLUSHSTART;
	notifyAll();

	while (m_flushState != FLUSHEND) {
	    wait();
	}
    }

    private synchronized FastVector getTodolist()
	throws InterruptedException
    {
	// The outer loop rechecks after every wake-up. A flush request on an empty queue is answered
	// with FLUSHEND, then the worker sleeps until operations arrive or another flush starts.
	while (m_todolist.m_count == 0) {
	    if (m_flushState != FLUSHEND) {
		m_flushState = FLUSHEND;
		notifyAll();
	    }
	    while ((m_todolist.m_count == 0) && (m_flushState == FLUSHEND)) {
		wait();
	    }
	}

	// The swap gives producers the list the worker emptied on its previous pass.
	FastVector ret = m_todolist;
	m_todolist  = m_prevTodolist;
	m_prevTodolist = ret;

	// Everything queued now belongs to the worker, so the limiter restarts from zero and the
	// notifyAll below releases producers blocked for room.
	m_limiter.reset();
	m_queueSize = 0;
	// Only an already requested flush moves to FLUSHPROCESS. This batch must finish and the queue
	// must be seen empty before flush returns.
	if (m_flushState == FLUSHSTART) {
	    m_flushState = FLUSHPROCESS;
	}

	notifyAll();

	return ret;
    }

    /**
     * Callers must hold the monitor, as all callers here do; wait releases it. On interrupt the
     * flag is restored and the method returns, so the caller enqueues its operation even without
     * room.
     */
    private void waitForQueueSpace(int size)
    {
	try {
	    while (m_limiter.hasRoom(size) == false) {
		wait();
	    }
	}
	catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}
    }

    @Override
    public void threadMain()
	throws InterruptedException
    {
	try {
	    if (checkDebugFlags(64)) {
		debug("starting");
	    }

	    // Each pass takes the whole pending list and runs it in one routing DB transaction, except
	    // around operations that ask to run outside it.
	    while (!Broker.exiting && !Thread.currentThread().isInterrupted()) {
		FastVector todolist = null;
		try {
		    todolist = getTodolist();
		} catch (InterruptedException e) {
		    if(Broker.exiting == true) {
			// Exceptional exit (interrupt) during clean shutdown
			return;
		    }
		    throw e;
		}
		if (DEBUG) {
		    debug("beginning route information saves/deletes");
		}

		long start = System.currentTimeMillis();
		long count = 0;

		m_db.beginRoutingDBTran();
		boolean inTx = true;
		try {
		    for (int i = 0; i < todolist.m_count; i++) {
			if (Broker.exiting) {
			    break;
			}
            
			RouteSaverOp op = (RouteSaverOp) todolist.m_data[i];
			count++;

                        // An operation that must run outside commits and releases the current
                        // transaction first, and the next ordinary operation opens a new one. For
                        // example, A, X, B with X outside give two transactions, one for A and one
                        // for B.
                        if (op.executeOutsideRoutingDBTx()) {
                            if (checkDebugFlags(64)) {
                                debug("Switching out of RouteSaver tx for " +
                                      op);
                            }
                            m_db.commitRoutingTran();
                            m_db.releaseRoutingDBTran();
                            inTx = false;
                        } else if (!inTx) {
                            if (checkDebugFlags(64)) {
                                debug("Switching back to RouteSaver tx.");
                            }
                            m_db.beginRoutingDBTran();
                            inTx = true;
                        }

			// Replication happens before doit, for each operation that allows it and only while
			// the manager reports it is ready.
			if ((Config.REPLICATED) && (op.okToReplicate()))
			{
			    // initialize the replication manager as needed
			    initReplication();

			    if (m_replMgr.okToReplicate()) {
				m_replMgr.replicateSaverOp((IReplicateableSaverOp)op);
			    }
			}

			// pre-execute callback for route advertisement
			if (CALLBACK) {
			    if (op instanceof RouteSaveOp) {
				callback("Pre execute route save op", 3, op);
			    }
			    else if (op instanceof RouteDeleteOp) {
				callback("Pre to execute route save op", 5, op);
			    }
			}

			try {
			    if (checkDebugFlags(64)) {
				if (op instanceof DynamicSyncRoutesReplicationOp) {
				    debug("Starting DynamicSyncRoutesReplicationOp ");
				}
				if (op instanceof DynamicSyncRoutesSaveOp) {
				    debug("Starting DynamicSyncRoutesSaveOp ");
				}

			    }
			    op.doit(m_dbq);
			    if (checkDebugFlags(64)) {
				if (op instanceof DynamicSyncRoutesReplicationOp) {
				    debug("Completed DynamicSyncRoutesReplicationOp ");
				}

				if (op instanceof DynamicSyncRoutesSaveOp) {
				    debug("Completed DynamicSyncRoutesSaveOp ");
				}


			    }

			    // post execute callback on route advertisement
			    if (CALLBACK) {
				if (op instanceof RouteSaveOp) {
				    callback("Post execute route save op", 4, op);
				}
				else if (op instanceof RouteDeleteOp) {
				    callback("Post execute route save op", 6, op);
				}
			    }
			} catch (IOException e) {
			    // Rolls back the open transaction and, unless shutting down, logs the error and
			    // ends the thread; the later operations in the list are not run.
			    m_db.rollbackRoutingTran();
			    if (Broker.exiting) {
				Thread.currentThread().interrupt();
				break;
			    }
			    BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			    return;
			}
			// Drops the reference once the operation has run, so it can be collected while the
			// rest of the batch runs.
			todolist.m_data[i] = null;
		    }

                    if (inTx) {
                        m_db.commitRoutingTran();
                    }

		    if (checkDebugFlags(64)) {
			debug("Commited " + count + " RouteOps in " +
			      (System.currentTimeMillis() - start) + "ms");
		    }

		    // Marks the list empty so the next swap can hand it back to producers.
		    todolist.m_count = 0;
        	} finally {
                    // Releases only if still in a transaction; a switch to an outside operation
                    // has already released it.
                    if (inTx) {
                        m_db.releaseRoutingDBTran();
                    }
                }
	    }
	} catch (EDatabaseException e) {
	    // A database error ends the thread; during shutdown the interrupt flag is set instead of
	    // logging.
	    if (Broker.exiting) {
		Thread.currentThread().interrupt();
		return;
	    }
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
	    return;
	} finally {
	    if (checkDebugFlags(64)) {
		debug("Thread Exiting; Broker.exiting= " +Broker.exiting);
	    }
	}
    }

    /**
     * Saves a route to the routing database.
     */
    final class RouteSaveOp implements RouteSaverOp,IReplicateableSaverOp
    {
	private RouteInfo m_ri;

	RouteSaveOp(RouteInfo ri)
	{
	    m_ri = ri;
	}

        /**
         * Used by buildRouteSaverOp; m_ri stays null until readFromStream fills it.
         */
        RouteSaveOp() {}

        public boolean executeOutsideRoutingDBTx() {
            return false;
        }

	public void doit(IRoutingDBQ dbq)
	    throws IOException
	{
            if (DEBUG) {
                debug("saving route " + m_ri.getNodeName() +
                      "::" + m_ri.getGlobalName());
            }
	    dbq.addRouteTx(m_ri);
	}

	public void writeToStream(OutputStream os) 
	    throws IOException
	{
	    // Layout: a 0 marker byte, then the RouteInfo in its own fixed format. readFromStream must
	    // consume both, in this order.
	    StreamUtil.writeByte((byte)0, os); 
	    DataOutputStream output = new DataOutputStream(os);
	    m_ri.writeToStream(output, (short)-1);
	    output.flush();
	}

	public void readFromStream(InputStream is)
	    throws IOException
	{
	    StreamUtil.readByte(is); // read the null marker
	    m_ri = new RouteInfo();
	    DataInputStream input = new DataInputStream(is);
	    m_ri.readFromStream(input, (short)-1);
	}

	public int memsize()
	{
	    // This estimate is what the limiter counts for this operation in enqueue.
	    return m_ri.length();
	}

	public int length()
	{
	    return m_ri.length();
	}

	public byte getType()
	{
	    return 9;
	}

	public long getTracking()
	{
	    return -1;
	}

	public boolean okToReplicate()
	{
	    return true;
	}

	public boolean replicatePostDoit()
	{
	    return false;
	}
    }

    final class RouteDeleteOp implements RouteSaverOp,IReplicateableSaverOp {
	private RouteInfo m_ri;
	private int m_deleteType;

	RouteDeleteOp(RouteInfo ri, int deleteType)
	{
	    m_ri = ri;
	    m_deleteType = deleteType;
	}

        RouteDeleteOp() {}

        public boolean executeOutsideRoutingDBTx() {
            return false;
        }

	public void doit(IRoutingDBQ dbq)
	    throws IOException
	{
            if (DEBUG) {
                debug("deleting route " + m_ri.getNodeName() +
                      "::" + m_ri.getGlobalName());
            }
	    // BYNODE removes every route for the node and global name; any other type also filters by
	    // broker name.
	    if (m_deleteType == BYNODE) {
		dbq.deleteRoutesByNodeGlobalTx(m_ri.getNodeName(), m_ri.getGlobalName());
	    } else {
		dbq.deleteRoutesByNodeGlobalBrokerTx(m_ri.getNodeName(), m_ri.getGlobalName(), m_ri.getBrokerName());
	    }
	}

	public void writeToStream(OutputStream os) 
	    throws IOException
	{
	    // Layout: a 0 marker byte, an int delete type, then the RouteInfo. readFromStream reads
	    // them back in the same order.
	    StreamUtil.writeByte((byte)0, os); 
	    StreamUtil.writeInt(m_deleteType, os);
	    DataOutputStream output = new DataOutputStream(os);
	    m_ri.writeToStream(output, (short)-1);
	    output.flush();
	}

	public void readFromStream(InputStream is)
	    throws IOException
	{
	    StreamUtil.readByte(is); // read the null marker
	    m_deleteType = StreamUtil.readInt(is);
	    m_ri = new RouteInfo();
	    DataInputStream input = new DataInputStream(is);
	    m_ri.readFromStream(input, (short)-1);
	}

	public int memsize()
	{
	    return m_ri.length();
	}

	public int length()
	{
	    return m_ri.length();
	}

	public byte getType()
	{
	    return 10;
	}

	public long getTracking()
	{
	    return -1;
	}

	public boolean okToReplicate()
	{
	    return true;
	}

	public boolean replicatePostDoit()
	{
	    return false;
	}
    }
}
