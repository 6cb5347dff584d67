package progress.message.broker.gs;

import progress.message.broker.Config;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IExpirePrecheck;

/*
 * Flags GSA messages for a remote routing node that has no GSA tracker,
 * so they can be abandoned before further processing.
 */

public class GSOrphanedMessageChecker extends DebugObject implements IExpirePrecheck
{
    private GSManager m_man=null;

    public GSOrphanedMessageChecker(GSManager man )
    {
	m_man=man;
    }

    /**
     * Returns -1 for an orphaned GSA message and 0 for everything else.
     */
    public int precheck(IMgram m)
    {
	if ( isGSAOrphan(m) )
	{
	    return -1;
	}
	return 0;
    }

    public boolean isPrecheckCandidate(IMgram m)
    {
	// Candidates are GSA publications that forRemoteNode reports as bound for a node other than
	// this routing node.
	return ( isGSAMessage(m) &&  m.forRemoteNode(Config.ROUTING_NODE_NAME ) );
    }

    public boolean isGSAOrphan(IMgram m)
    {
	if(! isGSAMessage(m) )
	{
	    return false;
	}
	String node=m.getRouting();
	// An orphan is a remote-bound GSA message whose routing node has no GS tracker.
	return (m.forRemoteNode(Config.ROUTING_NODE_NAME ) && m_man.locateGSTracker(node) == null );
    }

    public boolean isGSAMessage(IMgram m)
    {
	// Non-pub/sub messages are rejected before the routing handle is consulted.
	if ( ! m.isPubSub() )
	{
	    return false;
	}
	return m.getRoutingHandle().isGSAPublication();
    }

}
