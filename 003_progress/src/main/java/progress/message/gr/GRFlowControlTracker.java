/*
 * Tracks flow control for a routing client context and builds GRFCEvent objects for blocked and
 * resumed transitions. Each event is filled with this node's and broker's configured names, plus
 * the remote node and broker derived from the context's app id. Reports go to the agent
 * registrar's FC monitor. Monitoring counts as enabled only when the broker's monitor interval is
 * positive.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.broker.fc.FCEvent;
import progress.message.util.DebugState;

/**
 *  FlowControlTracker for GR/Routing. Sends flow-control monitoring events
 *  to the monitor. 
 */
public class GRFlowControlTracker extends CCFlowControlTracker
{
    private static short RESUMED_VERSION = 0;
    private static short BLOCKED_VERSION = 0;
    
    public GRFlowControlTracker(IClientContext cc)
    {
        // The debug name is built only when global debug is on; otherwise null is passed.
        super(DebugState.GLOBAL_DEBUG_ON?"GRFlowControlTracker "+cc:null, cc);
    }
    
    protected FCEvent createResumedFCEvent()
    {
        GRFCEvent fcevt = new GRFCEvent(true,RESUMED_VERSION);
        setCommonData(fcevt);
        return fcevt;
    }

    protected FCEvent createBlockedFCEvent()
    {
        GRFCEvent fcevt = new GRFCEvent(false,BLOCKED_VERSION);
        setCommonData(fcevt);
        return fcevt;
    }

    protected boolean isFCMonitoringEnabled()
    {
        // A zero or negative interval turns monitoring off.
        return Config.BROKER_FC_MONITOR_INTERVAL>0;
    }

    private void setCommonData(FCEvent fcevt)
    {
        fcevt.blockedRoutingNode = Config.ROUTING_NODE_NAME;
        fcevt.blockedBroker = Config.BROKER_NAME;
        // The blocking routing node and receiving broker are both derived from the same app id by
        // RouterManager.
        fcevt.blockingRoutingNode = RouterManager.getRemoteNodeFromGRAppID(m_cc.getAppid());
        fcevt.receivingBroker = RouterManager.getRemoteBrokerFromAppID(m_cc.getAppid());
    }

    /**
     * The cast to GRFCEvent holds for events built by the two create methods above.
     */
    public void sendFCReport(FCEvent evt)
    {
        // Send to the flow-control monitor
        AgentRegistrar.getAgentRegistrar().getFCMonitor().sendFCReport(m_cc,(GRFCEvent)evt);
    }
}
