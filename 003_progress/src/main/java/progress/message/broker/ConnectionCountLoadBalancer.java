package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Arrays;
import java.util.Comparator;

import progress.message.broker.loadbalancing.IBrokerContext;
import progress.message.broker.loadbalancing.IConnectionContext;

/**
 * Load balancer that redirects a new connection to the active neighbor with the lowest weighted
 * connection count, where the weighted count is connections divided by load-balancing weight; it
 * returns false only to hand the decision to the next balancer.
 */
class ConnectionCountLoadBalancer extends LoadBalancer {
    
    /**
     * Tracks whether this balancer is in use, so the switch message is logged once per change
     * rather than on every connection.
     */
    private boolean m_active;

    ConnectionCountLoadBalancer() {
        super("ConnectionCountLoadBalancer");
        m_active = true;
    }

    /**
     * Synchronized so that m_active and the switch logging stay consistent when connections arrive
     * concurrently.
     */
    public synchronized boolean onConnect(IConnectionContext cctx) {
        // gather the up-to-date neighbor list, each will have weights and connection counts
        // sort them by weighted counts, lowest first.
        // If there are no active neighbors, just return true
        // walk down the sorted broker list:
        //    if the local broker has a positive weight and its weighted count is not bigger
        //      than that of the neighbor, no redirection and return true
        //    otherwise, if the neighbor has an acceptor whose name is the same as from the
        //      IConnectionContext, redirect to one of its acceptor URLs and return true
        //    if none of the neighbors have acceptors of the same name, call setNewBrokerURL with null and return true;
        IBrokerContext[] activeNeighbors = m_brokerContext.getNeighborBrokerContexts(true);
        if (activeNeighbors == null || activeNeighbors.length == 0) {
            if (DEBUG) debug("no redirection - no active neighbor");
            return true;
        }
        
        // After sorting, index 0 holds the neighbor with the lowest weighted count, so only that
        // entry needs the unknown-count check below.
        if (activeNeighbors.length > 1) Arrays.sort(activeNeighbors, s_connectionCountComparator);
        
        // fallback on using the next load balancer if the neighbor
        // is active but the connection count is unknown
        if (activeNeighbors[0].getConnectionCount() < 0) {
            if (DEBUG) debug("neighbor " + activeNeighbors[0].getBrokerName() + 
                             " is active but its connection is unknown..fall back to use " + getNext());
            
            // Returning false here leaves the choice to the next balancer in the chain.
            if (m_active) {
                m_active = false;
                BrokerComponent.getComponentContext().logMessage(
                    "Switching to " + getNext().getName() + " for connection load balanacing",
                    Config.WARNING);
            }
            
            return false;
        }
        
        // Counts are known again, so this balancer takes over and logs the switch back once.
        if (!m_active) {
            m_active = true;
            BrokerComponent.getComponentContext().logMessage(
                "Using " + getName() + " for connection load balanacing", 
                Config.INFO);
        }
        
        String acceptorName = cctx.getAcceptorName();
        int localConnectionCount = m_brokerContext.getConnectionCount();
        int localLoadBalancingWeight = m_brokerContext.getLoadBalancingWeight();
        
        // Integer division truncates, so with weight 3 and 10 connections the weighted count is 3;
        // a zero weight yields 0 instead of dividing by zero.
        int localWeightedConnectionCount = 
            (localLoadBalancingWeight == 0) ? 0 : (localConnectionCount / localLoadBalancingWeight);

        if (DEBUG) debug("load balancing connection to acceptor " + acceptorName + 
                         " @ = " + m_brokerContext.getAcceptorURLs(acceptorName) + 
                         " on broker " + m_brokerContext.getBrokerName() + 
                         " [weight = " + localLoadBalancingWeight + "]" +
                         " [count = " + localConnectionCount + "]" +
                         " within cluster " + m_brokerContext.getClusterName() +
                         " [active neighbor count = " + 
                         ((activeNeighbors != null)? activeNeighbors.length : 0) + "]");
        
        String redirectURL = null;
        try {
            for (IBrokerContext neighborCtx : activeNeighbors) {

                if (DEBUG) {
                    debug("processing broker " + neighborCtx.getBrokerName() + 
                          " [weight = " + neighborCtx.getLoadBalancingWeight() + "]" +
                          " connection count = " + neighborCtx.getConnectionCount() + 
                          " redirect URLs = " + neighborCtx.getAcceptorURLs(acceptorName));
                }

                // With a positive local weight, the first neighbor in sorted order whose weighted
                // count is not below the local one ends the walk with no redirection; every later
                // neighbor is at least as loaded.
                if (localLoadBalancingWeight > 0 &&
                    (neighborCtx.getConnectionCount() / neighborCtx.getLoadBalancingWeight())  >= 
                     localWeightedConnectionCount ) {
                    if (DEBUG) debug("no redirection - local broker has less (or equal) connections");
                    return true;
                } 
                
                // A null result means this neighbor has no acceptor with the same name, so the
                // walk moves to the next neighbor.
                redirectURL = neighborCtx.selectRedirectURL(acceptorName);
                if (redirectURL == null) {
                    if (DEBUG) debug("neighbor " + neighborCtx.getBrokerName() + 
                                     " has no acceptor of the same name");
                    continue;
                }
                
                if (DEBUG) debug("redirecting to URL = " + redirectURL); 
                return true;
            }
        } finally {
            // Always runs, so the context receives the chosen URL, or null when the connection
            // stays local, on every return path.
            cctx.setNewBrokerURL(redirectURL);
        }
        return true;
    }
    
    // orders brokers by weighted connection count, lowest first
    private static final Comparator<IBrokerContext> s_connectionCountComparator = new Comparator<IBrokerContext>(){
        
        // Ranks by truncated connections divided by weight, for example 10/3 = 3 ranks below 8/2 =
        // 4.
        public int compare(IBrokerContext ctx1, IBrokerContext ctx2){
        
            int weightedCount1  = ctx1.getConnectionCount() / ctx1.getLoadBalancingWeight();
            int weightedCount2  = ctx2.getConnectionCount() / ctx2.getLoadBalancingWeight();

            if (weightedCount1 < weightedCount2) return -1;
            
            if (weightedCount1 == weightedCount2)
                return 0; 
                
            return 1;
        }
    };
}
