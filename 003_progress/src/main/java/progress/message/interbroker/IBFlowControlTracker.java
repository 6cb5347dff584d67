/*
 * Tracks flow control for one interbroker client context and builds IBFCEvent reports tagged with
 * that context. preMonitorFC records the neighbor's pending queue name only when that queue holds
 * enqueued items. createBlockedFCEvent then copies the name into the blocked event, while resumed
 * events carry no queue. Monitoring is on only when the broker FC monitor interval is positive and
 * the peer supports broker FC events.
 */
package progress.message.interbroker;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.IQueueInfo;
import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.broker.fc.FCEvent;
import progress.message.util.DebugState;
import progress.message.zclient.NegotiatedConnectParms;

public class IBFlowControlTracker extends CCFlowControlTracker
{  
  /**
   * Resumed events are stamped 0 and blocked events 1. This lets IBFCEvent.readEventData expect
   * the pending queue name only on blocked events.
   */
  private static short RESUMED_VERSION = 0;
  private static short BLOCKED_VERSION = 1;
  
  private String m_pendingQueue;
  
  public IBFlowControlTracker(IClientContext cc)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "IBFlowControlTracker "+cc : null, cc);
  }
  
  protected FCEvent createResumedFCEvent()
  {
    IBFCEvent fcevt = new IBFCEvent(true, RESUMED_VERSION);
    fcevt.setSendingSideCC(m_cc);
    return fcevt;
  }

  protected FCEvent createBlockedFCEvent()
  {
    IBFCEvent fcevt = new IBFCEvent(false, BLOCKED_VERSION);
    fcevt.setSendingSideCC(m_cc);
    fcevt.blockedPendingQueue = m_pendingQueue;
    return fcevt;
  }
  
  protected boolean isFCMonitoringEnabled()
  {
    boolean result = false;
    
    // With a non-positive interval, monitoring stays off whatever the peer supports. Otherwise the
    // negotiated parameters decide, and session version 31 or later forces it on.
    if (Config.BROKER_FC_MONITOR_INTERVAL > 0)
    {
      AgentConnection ac = m_cc.getConnection();
      if(ac != null)
      {
        NegotiatedConnectParms ncp = null;
        if((ncp = ac.getNegotiatedConnectParms()) != null)
        {
          result = ncp.getSupportsBrokerFCEvents();
        }
      }
      
      // session version 31 and later always supports broker FC events
      if (m_cc.getClientSessionVer() >= 31)
        result = true;
    }
    
    return result;
  }

  
  public void sendFCReport(FCEvent evt)
  {
    // The cast holds for events built by this tracker's create methods, which always produce
    // IBFCEvent.
    AgentRegistrar.getAgentRegistrar().getFCMonitor().sendFCReport( m_cc, (IBFCEvent)evt);
  }
  
  /*
   * Check if the queue exists and if it does, see how many items in the pending queue 
   * for this IB connection need to go across this IB connection.
   * 
   */
   public void preMonitorFC()
   {
     // Cleared first, so every early return leaves the next blocked event without a queue name.
     m_pendingQueue = null;
     
     //locate the neighbour being blocked...
     Neighbor n = Interbroker.getInterbroker().getNeighborByID(m_cc.getId());
     
     if (n == null)
       return;
     
     String pqname = n.getPendingQueueName();
     
     if (pqname == null || pqname.length() == 0)
       return;
     
     IQueueInfo qi = AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().getPendingQueueData(pqname);
     
     if (qi != null && qi.getTotalEnqueued() > 0)
       m_pendingQueue = pqname;
   }
   
}
