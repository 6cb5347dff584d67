/*
 * BrokerContext describes one broker to the load-balancing code, either the local broker or a
 * remote neighbor, fixed at construction by m_isLocal. Each query branches on that flag: local
 * answers come from Config, Broker, AgentConnection and the stats manager, and remote answers are
 * delegated to the INeighbor. A local context can list its active neighbors as new remote
 * contexts. selectRedirectURL round-robins across an acceptor's URLs with a synchronized
 * per-acceptor index, and each remote redirect is counted on the neighbor.
 */
package progress.message.broker;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.jms.TopicConnection;

import progress.message.broker.loadbalancing.IBrokerContext;

public class BrokerContext implements IBrokerContext {

    /*
     * Indicates, if true, objects of this class will act as wrapper to the local
     * Broker; if false, to a remote Neighbor.
     */
    private boolean m_isLocal;
    /**
     * Set only by the remote constructor; every remote branch reads it.
     */
    private INeighbor m_neighbor;
    /**
     * Set only by the local constructor; getMetric reads it only when local, so it is never read
     * while null.
     */
    private StatsManager m_stats;

    BrokerContext() {
        m_isLocal = true;
        m_stats = AgentRegistrar.getAgentRegistrar().getStatsManager();
    }
    
    BrokerContext(INeighbor neighbor) {
        m_isLocal = false;
        m_neighbor = neighbor;
    }

    @Override
    public String getBrokerName() {
        if (m_isLocal) return Config.BROKER_NAME;
        return m_neighbor.getName();
    }

    @Override
    public String getAcceptorURLs(String acceptorName) {
    	// A null name yields null before either the local or the remote lookup is tried.
    	if (acceptorName == null) return null;
        
    	if (m_isLocal) {
        	return Broker.getBroker().getAcceptorURLs(acceptorName);
        }
        return m_neighbor.getAcceptorURLs(acceptorName);
    }

    @Override
    public String getClusterName() {
        // The cluster name is known only when interbroker support is enabled and the hook is set;
        // otherwise it is null for local and remote alike.
        if (Config.ENABLE_INTERBROKER && InterbrokerHook.isSet()) {
            if (m_isLocal) {
                String[] s = InterbrokerHook.getCollectiveNames();
                
                // The local broker reports the first of its collective names.
                return s[0];
            } else {
                return m_neighbor.getCollectiveName();
            }
        }
        return null;
    }

    @Override
    public int getLoadBalancingWeight() {
        if (Config.ENABLE_INTERBROKER && InterbrokerHook.isSet()) {
            if (m_isLocal) {
                return Config.LOAD_BALANCING_WEIGHT;
            }
            return m_neighbor.getWeight();
        }
        // Without interbroker support every context weighs 1, so all brokers count equally.
        return 1;
    }

    //retorna -1 - error
    public long getMetric(String name) {
        if (m_isLocal) {
            int metricId = GetStats.getMetricId(name);
            // Only ids above zero are valid; an unknown name gives -1, as does any remote context.
            if (metricId > 0)
                return m_stats.getMetric(metricId);
            else
                return -1L;
        }
        return -1L;
    }
    
    public Enumeration getMetricKeys() {
        if (m_isLocal) {
            // Metric names come from the keys of the stats table; remote contexts have no metrics
            // and return null.
            return GetStats.getMetricKeys().keys();
        }

        return null;
    }
    
    public TopicConnection createTopicConnection() {
        return retrieveConnection();
    }

    public TopicConnection createTopicConnection(String username, String password) {
        return retrieveConnection();
    }

    //retorna null - error
    private TopicConnection retrieveConnection() {
        if (!m_isLocal) {
            return null;
        }

        return null;
    }
    
    //retorna null - error
    @Override
    public IBrokerContext[] getNeighborBrokerContexts() {
        return getNeighborBrokerContexts(false);
    }
    
    @Override
    public IBrokerContext[] getNeighborBrokerContexts(boolean excludeWeightless) {
        // Only the local broker can enumerate neighbors.
        if (!m_isLocal) return null;

        if (Config.ENABLE_INTERBROKER && InterbrokerHook.isSet()) {
            INeighbor[] nlist = InterbrokerHook.getActiveNeighbors();
            Vector v = new Vector();
            
            for (int i=0, howmany=nlist.length; i < howmany; i++) {
                // With excludeWeightless, neighbors of weight zero or less are skipped; weights 2,
                // 0 and 1 give two contexts.
                if (!excludeWeightless || nlist[i].getWeight() > 0) {
                    v.add(new BrokerContext(nlist[i]));
                }
            }
            
            // Returns an empty array when no neighbor qualifies, and null only when interbroker
            // support is off.
            return (BrokerContext[])v.toArray(new BrokerContext[v.size()]);
        }
        return null;
    }
    
    @Override
    public int getConnectionCount() {
        if (m_isLocal) {
            // The remote count includes the increments that selectRedirectURL makes for each
            // redirect to that neighbor.
            return AgentConnection.getClientConnectionCount();
        }
        return m_neighbor.getNeighborConnectionCount();
    }
    
    /*** redirection-specific BrokerContext functions ***/

    // used by selectRedirectURL
    private HashMap<String, Integer>
        m_indexByAcceptorName = new HashMap<String, Integer>();

    // returns null if no broker URL for the acceptor could be found
    @Override
    public String selectRedirectURL(String acceptorName) {
    	if (acceptorName == null) return null;
        
    	String redirectURL = null;
        // The finally block runs on both return paths, so every non-null URL handed out by a
        // remote context is counted.
        try {
            String urlsByName = null;
            
            // fetch redirect URL (or comma separated list of redirect URLs)
            if (m_isLocal)
            	urlsByName = Broker.getBroker().getAcceptorURLs(acceptorName);
            else
            	urlsByName = m_neighbor.getAcceptorURLs(acceptorName);
            
            // if the string doesn't contain a comma, just return urlsByName 
            if (urlsByName == null || urlsByName.indexOf(",") < 0)
            {
                // A single URL or null is returned as is, and no index is stored.
                redirectURL = urlsByName;
                return redirectURL;
            }

            // round-robin over the URLs of this acceptor
            synchronized (m_indexByAcceptorName) {
                // The lock makes the read, advance and store atomic, so concurrent callers take
                // distinct turns.
                Integer savedIndex = m_indexByAcceptorName.get(acceptorName);
                int acceptorIndex = (savedIndex == null ? 0
                            : savedIndex.intValue());
                // Splitting does not trim, so spaces around commas stay in the returned URL.
                String[] urls = urlsByName.split(",");
                // The modulo keeps the index in range even if the list has shrunk since the last
                // call. For "a,b,c" the calls return a, b and c, storing 1, 2 and 3; on the fourth
                // call 3 % 3 = 0 gives a again.
                acceptorIndex %= urls.length;

                redirectURL = urls[acceptorIndex];

                m_indexByAcceptorName.put(acceptorName, ++acceptorIndex);
            }
            return redirectURL;
        } finally {
            if ((redirectURL != null) && !m_isLocal) {
                m_neighbor.incrementNeighborConnectionCount();
            }
        }
    }

    
    @Override
    public int getSessionCount()
    {
        // Each of these count queries returns -1 outside the enterprise edition, meaning
        // unavailable rather than zero.
        if (BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition()) {
            if (m_isLocal) 
                return AgentConnection.getJMSSessionCount();
            else
                return m_neighbor.getSessionCount();
        }
        else
            return -1;
    }

    @Override
    public int getNonDurableTopicSubscriberCount()
    {
        if (BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition()) {
            if (m_isLocal) 
                return AgentConnection.getNonDurableTopicSubscriberCount();
            else
                return m_neighbor.getNonDurableSubscribersCount();
        }
        else
            return -1;
    }

    @Override
    public int getDurableTopicSubscriberCount()
    {
        if (BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition()) {
            if (m_isLocal) 
                return AgentConnection.getDurableTopicSubscriberCount();
            else
                return m_neighbor.getDurableSubscribersCount();
        }
        else
            return -1;
    }
    
    @Override
    public int getQueueReceiverCount()
    {
        if (BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition()) {
            if (m_isLocal) 
                return AgentConnection.getQueueReceiverCount();
            else
                return m_neighbor.getQueueReceiversCount();
        }
        else
            return -1;
    }
    
    @Override
    public int getQueueBrowserCount()
    {
        // Queue browsers follow the same pattern, local from AgentConnection and remote from the
        // neighbor.
        if (BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition()) {
            if (m_isLocal) 
                return AgentConnection.getQueueBrowserCount();
            else
                return m_neighbor.getQueueBrowsersCount();
        }
        else
            return -1;
    }
    

}
