package progress.message.gr;

import java.io.IOException;

import progress.message.dbq.IRoutingDBQ;

public interface RouteSaverOp
{
    public void doit(IRoutingDBQ dbq)
	throws IOException;

    public int memsize();

    /**
     * When this returns true and replication is configured, the op is replicated before doit runs.
     */
    public boolean okToReplicate();

    /**
     * Call this method only to determine whether
     * or not this RouteSaverOp can be executed in
     * the same transaction with other saver ops.
     */
    public boolean executeOutsideRoutingDBTx();
}
