package progress.message.gr;

import com.bradetec.mq.common.runtime.IGlobalQueueRouteData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpRemoteBroker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IClientContext;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.MgramURLHelper;
import progress.message.broker.RoutingConfiguration;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.QueueUtil;
import progress.message.zclient.DebugObject;

/**
 * Keeps the route table, the node table of connection holders and the list of brokers that get
 * advertisements in step with route requests from other brokers. The route table is the lock for
 * the node table. Peers on this routing node are keyed by the node name plus the broker name, and
 * peers on other nodes by the node name alone.
 */
public class RouteForwarder extends DebugObject {
    private RouterManager m_rm; //router manager
    private RouteTable m_rt; //theRouteTable
    private RouteSaver m_rs;
    private RemoteBrokerHelper m_rbHelper = null; //helper for handling HTTP remote brokers
    /**
     * Maps a tracking node name to its RouteNodeHolder. It is read and written only while holding
     * the m_rt monitor, except in lookUpNeighbor, whose callers hold that monitor.
     */
    private Hashtable m_nodeTable = null; //holds outbound node to connection mapping of used connections
    /**
     * The brokers that receive forwarded route requests. Changes here are made under the
     * forwarder's monitor, and a removal puts a new list in place; the senders read a snapshot
     * reference and do not lock it.
     */
    private volatile Vector m_advertiseList; //holds collection of all IRemoteBrokers to advertise
    private String m_localNodeName; //local node name
    private int [] m_wildcardDest;
    public static final String WILDCARD_GLOBAL = "*";
    private final boolean DEBUG1 = (debugFlags & 0x40) > 0;


    public RouteForwarder(RouterManager rm) {
        super(DebugState.GLOBAL_DEBUG_ON ? "RouteForwarder" : null);
        m_rm = rm;
        m_localNodeName = Config.ROUTING_NODE_NAME;
        m_nodeTable = new Hashtable();
        // The route table shares the node table instance, so holders added here are the ones the
        // table sees.
        m_rt = new RouteTable(m_nodeTable);
        m_advertiseList = new Vector();
        // The saver is started here, before any route is loaded or saved.
        // loadSavedRouteTableFromDatastore reads from it.
        m_rs = new RouteSaver(AgentRegistrar.getAgentRegistrar()); //start the datastore
        m_rs.start();
        // The match vector for "*". getRemoteBroker uses it to build the wildcard key of a node.
        m_wildcardDest = QueueUtil.queueNameToMatchVector(WILDCARD_GLOBAL);
    }

    void setRemoteBrokerHelper(RemoteBrokerHelper rbHelper) {
        m_rbHelper = rbHelper;
    }

    /**
     * Retrieves a persistent route table from the db and sets it as the
     * system's route table.
     */
    public void loadSavedRouteTableFromDatastore() {

        // A null result means the store holds no routes; an empty vector simply skips the loop.
        Vector routes = m_rs.getRoutes();
        if (routes == null) {
            return;   //nothing in the datastore
        }

        for (int i = 0; i < routes.size(); i++) {
            RouteInfo ri = (RouteInfo)routes.elementAt(i);
            // Stored routes may carry connection info. It is flagged as advertised just as freshly
            // received info is, so both paths treat it alike.
            RoutingConnectionInfo rci = ri.getConnectionInfo(); // for upgrade path...
            configAdvertisedCheckingNull(rci);    
            // Restored routes have no remote node holder yet. processNeighborRoutes or later
            // advertisements attach one.
            this.m_rt.setRoute(ri, null); //set this route
        }
    }

    /**
     * Complete the backward advertise secure check informantion for inter-broker by setting
     * the remote node info to all neighbor tracking node RouteNodeHolder.
     *
     */
    public void processNeighborRoutes() {
        RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
        RouteNodeHolder rnh = null;
        String trackingNodeName = null;

        // The whole walk runs under the table lock, because lookUpNeighbor writes to the node
        // table.
        synchronized (m_rt) {                // synchronize routing table
            Enumeration routes = m_rt.getAll();
            while (routes.hasMoreElements()) {
                RouteInfo ri = (RouteInfo)routes.nextElement();
                // Only check advertise inbterbroker topic
                trackingNodeName = ri.getSendingBrokerName();
                // Only wildcard routes for other nodes qualify, and only those learned from a
                // neighbor on this node. Such a neighbor's tracking name starts with the local
                // node name.
                if (!ri.getNodeName().equals(m_localNodeName)
                && trackingNodeName != null && trackingNodeName.startsWith(m_localNodeName)
                && ri.getGlobalName().equals(WILDCARD_GLOBAL)) {
                    // Strips the local node name to get the neighbor's broker name. For example,
                    // local "NodeA" and tracking name "NodeAbrk2" give "brk2".
                    String neighborName = trackingNodeName.substring(m_localNodeName.length());
                    String outboundBrokerName = null;
                    if (Config.ENABLE_INTERBROKER) {
                        RoutingConnectionInfo rci = rc.getRoutingConnection(ri.getNodeName());
                        if (rci != null) {
                            outboundBrokerName = rci.getOutboundBrokerName();
                        }
                    }
                    // When an outbound broker is configured for the route's node, only that
                    // neighbor may carry the route. An empty name counts as not configured.
                    if (outboundBrokerName != null &&
                    outboundBrokerName.length() != 0 &&
                    !outboundBrokerName.equals(neighborName)) {
                        continue;
                    }
                    rnh = lookUpNeighbor(trackingNodeName);
                    if (rnh != null) {
                        ri.setRemoteNode(rnh);
                    }
                }
            } // end-while
        } // end-synchronized
    }

    /**
     * Triggered by IRemoteBroker when it receives a RouteRequest.
     *
     * @param rb IRemoteBroker sending the IMgram
     * @param mg data
     */
    public void onMgram(IRemoteBroker rb, IMgram mg) {

        RouteRequest rr = new RouteRequest();
        // The whole payload is parsed before dispatch. Request types 1, 2 and 3 are handled here;
        // 4 and 5 go to the clustered queue manager with the original mgram. Any other type is
        // ignored.
        rr.fromIMgramPayload(mg.getRawBody(), (short)-1);

        switch (rr.getRequestType()) {
        case RouteRequest.ADVERTISE:
            handleAdvertise(rb, rr);
            break;
        case RouteRequest.UPDATE:
            handleUpdate(rb, rr);
            break;
        case RouteRequest.REMOVE:
            handleRemove(rb, rr);
            break;
        case RouteRequest.CLUSTERED_ADVERTISE:
        case RouteRequest.CLUSTERED_REMOVE:
            AgentRegistrar.getAgentRegistrar().getClusteredQueueManager().onMgram(rb, mg);              
        }
    }

    /**
     * Handle an advertise request to this node.
     *
     * @param rb IRemoteBroker sending the request
     * @param rr Request
     */
    public void handleAdvertise(IRemoteBroker rb, RouteRequest rr) {
        // sameNode means the sender is a broker on this routing node. Such a sender is tracked by
        // node name plus broker name, so that brokers sharing a node name stay apart.
        boolean sameNode = false, sendOk = false;
        //rnh should be in table, since onNewConnection will set it, and handleAdvertise is a result of that connection
        String trackingNodeName = rb.getNodeName();
        if (trackingNodeName.equals(m_localNodeName)) {
            sameNode = true;
            trackingNodeName = trackingNodeName.concat(rb.getBrokerName());
        }

        if (DEBUG1 && rb != null) {
            debug("handleAdvertise: from RemoteBroker " + rb.getNodeName() + "::" +
            rb.getBrokerName() + ", advertised route count = " + rr.getInfoCount());
        }

        RouteNodeHolder rnh;
        RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
        RoutingConnectionInfo rci = null;
        int res;
        // A scratch holder passed to setRoute. It reports the remote broker that a replaced route
        // was using. It is cleared at the start of each pass so that a previous info's broker is
        // not reported again.
        RouteNodeHolder oldNode = new RouteNodeHolder("", null);
        RouteInfo ri;

        //check routeinfos against routing table
        for (int i = rr.getInfoCount() - 1; i >= 0; i--) {

            ri = rr.getInfo(i);
            //increment the hop count
            ri.setHops(ri.getHops() + 1);
            // Records who sent the route. deleteUnreconciledRoutes and requestUpdate later select
            // routes by this name.
            ri.setSendingBrokerName(trackingNodeName);
            oldNode.setRemoteBroker(null); //clear oldNode RemoteBroker

            // Mark the received connection info as advertised
            rci = ri.getConnectionInfo();
            configAdvertisedCheckingNull(rci);

            boolean setNodeInfo = true;
            //updated to use route node holders
            synchronized (m_rt) { //synchronize routing table before attempting to move this code back out of the sync block!!!
                rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName); //get from node table

                // The holder must still map to this exact connection. If the sender's connection
                // was replaced or failed, the whole advertisement is dropped, including any infos
                // already applied in earlier passes.
                if (rnh == null || rnh.getRemoteBroker() != rb) {
                    //can occur if sending IRemoteBroker failed
                    if (DEBUG1) {
                        debug("handleAdvertise: from RemoteBroker " + rb.getNodeName() + "::" +
                        rb.getBrokerName() + "RNH is stale for ri: " + ri + ", RNH: " + rnh);
                    }

                    return; //Stop processing stale RNH                    
                }

                // Applied under the same lock as the holder check, so the holder cannot be swapped
                // between the check and its use.
                res = m_rt.setRoute(ri, oldNode); //set this route

                if (!ri.getNodeName().equals(m_localNodeName)) {
                    rci = rc.getRoutingConnection(ri.getNodeName());

                    if (rci != null) {

                        String outboundBrokerName = rci.getOutboundBrokerName();

                        // With interbroker routing and a configured outbound broker, only that
                        // broker's path may own the node. From a same-node sender this means the
                        // sender itself; from another node it means this broker. Otherwise the
                        // route is stored but gets no holder.
                        if (Config.ENABLE_INTERBROKER && (outboundBrokerName != null) && (outboundBrokerName.length() > 0)) {

                            if (sameNode) {
                                if (!outboundBrokerName.equals(rb.getBrokerName())) {
                                    setNodeInfo = false;
                                }
                            } else if (!outboundBrokerName.equals(Config.BROKER_NAME)) {
                                setNodeInfo = false;
                            }
                        }

                    }

                }

                if (setNodeInfo) {
                    ri.setRemoteNode(rnh); //set the remote node info
                }
            } //end synch block


            // The stored copy of a replaced or removed route is deleted before any new copy is
            // saved below. Routes for other nodes are stored as node records; local ones are
            // stored as broker records.
            if (res == RouteTable.REMOVE || res == RouteTable.REPLACE) {

                // Store routing information in Database (Changed only)
                if (!ri.getNodeName().equals(m_localNodeName)) {
                    m_rs.deleteRouteNode(ri);
                } else {
                    m_rs.deleteRouteBroker(ri);
                }
            }

            //if route was applied, continue, otherwise remove info from request if on same node,
            //and continue to next info
            if (res == 0 || res == RouteTable.REPLACE) {

                if (DEBUG && setNodeInfo) {
                    debug("handleAdvertise: " + "set remote node " + trackingNodeName +
                    " for " + ri);
                }

                m_rs.save(ri);

                // Notify the GSMgr if we are establishing a connection
                // to a Neighbor that we want to advertise as a way out to.
                if (setNodeInfo && ri.getGlobalName().equals(WILDCARD_GLOBAL)) {
                    AgentRegistrar.getAgentRegistrar().getGSManager().notifyRemoteNodeWayOutUpdate(ri.getNodeName());
                }

                // notify node route update only if the route has changed
                if (oldNode.getRemoteBroker() != null)
                    AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().
                            notifyNodeUpdate(ri.getNodeName(), oldNode.getRemoteBroker().getNodeName());
               
                // Routes for other nodes that came from a same-node peer are not forwarded.
                // Same-node senders only get to pass on routes for this node.
                if (sameNode && !ri.getNodeName().equals(m_localNodeName)) {
                    rr.removeInfo(i);
                }

            } else { //remove from the request

                rr.removeInfo(i);
            }
        }


        // A request date of 0 marks the reply to a requestUpdate
        if (rr.getRequestDate().getTime() == 0L) {
            // The date is set to 1 before the request is forwarded. Receivers then treat it as a
            // plain advertisement rather than an update reply, and do not run their own reconcile.
            rr.setRequestDate(new Date(1L));
            //delete the routes that came from this broker that are still marked as reconcile pending
            deleteUnreconciledRoutes(trackingNodeName);
        }

        // send advertisements to all registered IRemoteBrokers in advertise list
        Vector advertiseList = m_advertiseList; //advertiseList won't change during iteration

        if (advertiseList.isEmpty()) {
            return;
        }

        // Nothing survived filtering, so there is nothing to forward.
        if (rr.getInfoCount() == 0)
            return;

        for (int j = 0; j < advertiseList.size(); j++) {
            IRemoteBroker rba = (IRemoteBroker)advertiseList.elementAt(j);
            sendOk = false;

            // Forward info from this node to other nodes, and info from other nodes
            // to brokers on this node

            if (sameNode && !rba.getNodeName().equals(m_localNodeName)) {
                sendOk = true;
            }

            if (!sameNode && rba.getNodeName().equals(m_localNodeName)) {
                sendOk = true;
            }

            sendWhenCheckPassed(rb, rba, rr, sendOk);
        }
    }

    /**
     * Null is allowed; routes without connection info are left untouched.
     */
    private static void configAdvertisedCheckingNull(RoutingConnectionInfo rci) {
        if (rci != null) {
          // Mark it as advertised to track upgrade/interbroker cases.
          // If this RouteInfo is cloned, it also arrives here.
          rci.setAdvertised(true);
        }
    }

    /**
     * This method will walk through the route table and delete any
     * routes that were advertised by the requestor (based on the sending broker name)
     * and are still flagged as reconcile pending, i.e. were not included in the
     * latest advertisement.
     *
     * @param trackingNodeName the tracking node name of the sending broker
     */
    private void deleteUnreconciledRoutes(String trackingNodeName) {
        int res;
        // Removed routes are collected so that store deletion can run after the lock is released.
        LinkedList removed = new LinkedList();
        synchronized (m_rt) {
            // get all routes from the route table
            Enumeration enu = m_rt.getAll();
            int deletedRouteCount = 0;

            while (enu.hasMoreElements()) {
                // Process all possibly multiple routes connected to a node
                RouteInfo ri = (RouteInfo)enu.nextElement();
                // IMPORTANT: Only touch routes that came from this broker (by comparing the sending broker names)
                // AND which are currently flagged for possible reconciliation

                if (ri.getSendingBrokerName().equals(trackingNodeName) && ri.isReconcilePending()) {
                    if (DEBUG) {
                        deletedRouteCount++;
                        debug("requestUpdate: deleting unreconciled route " + deletedRouteCount + ", global name = " + ri.getGlobalName() + ", sent by " + ri.getSendingBrokerName());
                    }
                    // The false flag matches the non-destination removal used by handleRemove.
                    res = m_rt.removeRoute(ri, false);

                    // Removed routes are deleted from the store outside the lock
                    if (res == RouteTable.REMOVE) {
                        removed.add(ri);
                    }
                }
            }
        }
        Iterator i = removed.iterator();
        while (i.hasNext()) {
            RouteInfo ri = (RouteInfo)i.next();
            deleteRouteNodesAndBrokers(ri);
        }
    }

    /**
     * Handle an update request for this node.
     *
     * @param rb IRemoteBroker sending the request
     * @param rrParam Request
     */
    public void handleUpdate(IRemoteBroker rb, RouteRequest rrParam) {
        RouteRequest rr = rrParam;
        // Send current table to the IRemoteBroker
        if (checkDebugFlags(64) && rb != null) {
            debug("handleUpdate: Remote Broker is " + rb.getNodeName() +
            "::" + rb.getBrokerName() + " Count: " +
            rr.getInfoCount());
        }

        boolean sameNode = false;

        String trackingNodeName = rb.getNodeName();
        if (trackingNodeName.equals(m_localNodeName)) {
            sameNode = true;
            trackingNodeName = trackingNodeName.concat(rb.getBrokerName());
        }

        RouteInfo ri;
        IMgram updateRequest = null;

        // The initialized flag is tested and set under the lock, so that only one update request
        // is built per connection. onNewConnection sets it for inbound connections.
        synchronized (m_rt) {
            // Send requestUpdate and set remoteNode references only if rnh is current
            // in table.  It can be removed when a failure occur.
            RouteNodeHolder rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);
            // No holder means the connection failed or was replaced. The request is dropped
            // without a reply.
            if (rnh == null) {
                return;                 // stale rnh
            }

            if (!rnh.getInitalized()) {
                rnh.setInitialized(true);
                updateRequest = requestUpdate(rnh);
            }
        }

        // Sent outside the lock. A null request is not sent, and neither is a request to a
        // disconnected broker.
        sendOutUpdateRequest(rb, updateRequest);

        // Is sender an active advertiser?
        boolean advertise = false;

        //if this is in the list of targets, then I should send advertisements
        //to it, regardless of where the request came from
        if (m_advertiseList.contains(rb)) {
            advertise = true;
        }


        // Only routes stamped after the sender's cutoff are returned. A cutoff of 0 from
        // requestUpdate returns everything.
        Date cutoff = rr.getRequestDate();

        //create new updatereq return
        rr = new RouteRequest(RouteRequest.ADVERTISE);
        rr.setRequestDate(cutoff);
        RouteInfo riNew;


        if (advertise) { //has to advertise
            //iterate through table, and add everything greater than cutoff
            synchronized (m_rt) {
                Enumeration enu = m_rt.getAll();

                while (enu.hasMoreElements()) {
                    ri = (RouteInfo)enu.nextElement();

                    // Only consider routes w/date past cutoff
                    if (cutoff.before(ri.getTimestamp())) {

                        boolean sendOk = false;
                        // Same node? Advertise remote routes not ingested from this node.
                        if (sameNode) {
                            // We don't send back routes we have ingested from this node
                            if (!ri.getNodeName().equals(Config.ROUTING_NODE_NAME) &&
                            !ri.getSendingBrokerName().startsWith(Config.ROUTING_NODE_NAME)) {
                                if (DEBUG) {
                                    debug("handleUpdate: cluster advertise of remote global to " + rb.getBrokerName() + " for " + ri);
                                }
                                sendOk = true;
                            }
                        // rb is NOT on the same node. Advertise local destinations only.
                        } else if ((ri.getNodeName().equals(m_localNodeName))) {
                            if (DEBUG) {
                                debug("handleUpdate: remote advertise to " + rb.getNodeName() + "::" + rb.getBrokerName() + " for " + ri);
                            }
                            sendOk = true;
                        }

                        if (sendOk) {
                            riNew = (RouteInfo)ri.clone();
                            riNew.setHops(riNew.getHops() + 1);
                            rr.addInfo(ri);
                        }
                    }
                }
            }//synchronize

            // Local global queues are added last and are not subject to the cutoff date.
            advertiseGlobals(rr, rb); //advertise globals
        }

        // Brokers on other nodes with a session version of 25 or later also get
        // a wildcard route for this node.
        if (!sameNode) {
            // rb is cast to the concrete RemoteBroker here. This path expects only that class for
            // peers on other nodes.
            IClientContext cc = ((RemoteBroker)rb).getCC();
            if (cc != null && cc.getClientSessionVer() >= 25) {
                RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
                RoutingConnectionInfo rci = rc.getRoutingConnection(m_localNodeName);
                ri = new RouteInfo();
                ri.setNodeName(m_localNodeName);
                ri.setGlobalName(WILDCARD_GLOBAL);
                ri.setBrokerName(Config.BROKER_NAME);
                ri.setConnectionInfo(rci);
                rr.addInfo(ri);
            }
        }
        // An empty reply is not sent, and neither is a reply to a disconnected broker.
        if (rr.getInfoCount() > 0 && rb.isConnected())
            rb.sendThrough(rr.getIMgram((short)-1)); //send reponse

    }


    /**
     * Handle an remove request for this node.
     *
     * @param rb IRemoteBroker sending the request
     * @param rr Request
     */
    public void handleRemove(IRemoteBroker rb, RouteRequest rr) {

        if (checkDebugFlags(64) && rb != null) {
            debug("handleRemove: Remote Broker is " + rb.getNodeName() +
            "::" + rb.getBrokerName() + " Count: " +
            rr.getInfoCount());
        }

        int res;
        boolean sameNode = false, sendOk = false;
        // Same-node senders are detected by node name only; the broker name is not needed here.
        if (rb.getNodeName().equals(m_localNodeName)) {
            sameNode = true;
        }

        RouteInfo ri;

        //check routeinfos against routing table
        for (int i = rr.getInfoCount() - 1; i >= 0; i--) {

            ri = rr.getInfo(i);
            // Removal is not limited to a match: a non-REMOVE result still forwards the info
            // unless it is filtered below.
            res = m_rt.removeRoute(ri, false);

            //if route was removed, delete it from the store; remove info from request if on same node

            if (res == RouteTable.REMOVE) {

                // Store routing information in Database
                deleteRouteNodesAndBrokers(ri);
            }

            // Removals for other nodes from a same-node sender are not forwarded, mirroring
            // handleAdvertise.
            if (sameNode && !ri.getNodeName().equals(m_localNodeName)) {
                rr.removeInfo(i);
            }
        }

        // send advertisements to all registered IRemoteBrokers
        Vector advertiseList = m_advertiseList; //advertiselist won't change during iteration

        if (advertiseList.isEmpty()) {
            return;
        }

        if (rr.getInfoCount() == 0) {
            return;
        }

        for (int j = 0; j < advertiseList.size(); j++) {

            IRemoteBroker rba = (IRemoteBroker)advertiseList.elementAt(j);
            sendOk = false;
            // Forward info from this node to other nodes, and info from other nodes
            // to brokers on this node

            if (sameNode && !rba.getNodeName().equals(m_localNodeName)) {
                sendOk = true;
            }

            if (!sameNode && rba.getNodeName().equals(m_localNodeName)) {
                sendOk = true;
            }

            sendWhenCheckPassed(rb, rba, rr, sendOk);
        }
    }

    /**
     * Never echoes a request back to its sender, and skips disconnected targets.
     */
    private static void sendWhenCheckPassed(IRemoteBroker rb, IRemoteBroker rba, RouteRequest rr, boolean sendOk) {
        if (sendOk) {
            if (rba != rb && rba.isConnected()) { //don't send back to the original one
                rba.sendThrough(rr.getIMgram((short)-1));
            }
        }
    }

    /**
     * Deletes routes from the routestore (Nodes and dest table entries).
     *
     * @param ri
     */
    private void deleteRouteNodesAndBrokers(RouteInfo ri) {
        // Other-node routes are stored as node records and local ones as broker records. The
        // delete must pick the matching kind.
        if (!ri.getNodeName().equals(m_localNodeName)) {
            m_rs.deleteRouteNode(ri);
        } else {
            m_rs.deleteRouteBroker(ri);
        }
    }

    /**
     * Creates a new entry in internal node table if the destination neighbor is connected.
     *
     * @param trackingNodeName
     * @return a valid RouteNodeHolder if there is a neighbor match in Interbroker otherwise NULL.
     */
    private RouteNodeHolder lookUpNeighbor(String trackingNodeName) {
        // Must be called with the m_rt monitor held, since it writes to the node table.
        RouteNodeHolder rnh;

        if (Config.ENABLE_INTERBROKER) {
            IRemoteBroker rb = null;
            INeighbor [ ] narray = Interbroker.getInterbroker().getAllNeighbors();
            for (int i = 0;  i < narray.length;  i++) {
                rb = (IRemoteBroker)narray [i];
                // NOTE: local remote brokers all have the local node name
                String otherTrackingNodeName = m_localNodeName.concat(rb.getBrokerName());
                if (DEBUG) {
                    debug("lookUpNeighbor: checking Neighbor " + rb.getBrokerName() +
                    " comparing lookup key " + otherTrackingNodeName +
                    " to requested key " + trackingNodeName);
                }

                if (otherTrackingNodeName.equals(trackingNodeName)) {
                    // create a new RouteNodeHolder to hold the remoteBroker.
                    rnh = new RouteNodeHolder(trackingNodeName, rb);
                    // The new holder replaces any entry under the same key.
                    m_nodeTable.put(trackingNodeName, rnh);
                    return rnh;
                }
            }

            if (DEBUG) {
                debug("lookUpNeighbor: Unable to locate Neighbor broker to perform " +
                "message routing to match requested: " + trackingNodeName);
            }
        } else if (DEBUG) {
            debug("lookUpNeighbor: Unable to locate Neigbor broker to perform message routing.  This broker is not a cluster member.");
        }

        return null;
    
    }

    /**
     * Called to determine whether we need to look up a new IRemoteBroker
     */
    private boolean isRemoteBrokerStale(IRemoteBroker previousRemoteBroker, String outboundBrokerName, boolean outboundIsLocal) {
        // Given an outbound broker setting, this checks that the cached connection matches it.
        // When this broker is the outbound one, the cached peer must be on another node. Otherwise
        // it must be the named broker on this node.
        if (outboundIsLocal) {
            // Remote broker must be for a different node
            if (previousRemoteBroker.getNodeName().equals(m_localNodeName)) {
                if (DEBUG) {
                    debug("getRemoteBroker: ignored previous neighbor IRemoteBroker because outbound broker has changed");
                }
                return true;
            }
        } else {
            // Remote broker must be the same broker on the same node
            if (!previousRemoteBroker.getNodeName().equals(m_localNodeName) || !previousRemoteBroker.getBrokerName().equals(outboundBrokerName)) {
                if (DEBUG) {
                    debug("getRemoteBroker: ignored previous IRemoteBroker because outbound broker has changed");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Given a node name and a destination, create a new connection or return a previous one for the node.
     * If the static route node matches this node, then one of the connections on this node must
     * match that dest.
     *
     * @param nodeName URL:URI node name
     * @param destination destination name in binary form.
     * @param newconnect If true, connect on new l-port
     * @return IRemoteBroker instance.
     */
    public IRemoteBroker getRemoteBroker(String nodeName, int[] destination, boolean newconnect) {
        return getRemoteBroker(nodeName, destination, null, null, newconnect);
    }

    /**
     * Given a node name and virtual-address info, create a new connection
     * or return a previous one for the node.
     * If the static route node matches this node, then one of the connections
     * on this node must match that dest.
     *
     * @param nodeName URL:URI node name.
     * @param destination destination name in binary form.
     * @param message Mgram being delivered; if non-null and binding:http,
     *                used to determine URL-specific routing destination
     * @param newconnect If true, connect on new l-port
     * @return IRemoteBroker instance.
     *
     */
    public IRemoteBroker getRemoteBroker(String nodeName, int[] destination,
                                         IMgram message, boolean newconnect) {
        // Both stay null unless the message supplies them. A null message takes the same path as
        // the destination-only overload.
        String httpGroupID = null;
        String httpDestURL = null;
        if (message != null) {
            Hashtable properties = message.getSidebandData().getProperties();
            try {
               httpDestURL = MgramURLHelper.getEffectiveURLDestination(message);
               httpGroupID = (String)properties.get("X-HTTP-GroupID");
            } catch (ClassCastException ex) {
               httpDestURL = null;
            }
        }
        return getRemoteBroker(nodeName, destination, httpGroupID, httpDestURL,
            newconnect);
    }


    /**
    * Given a node name and virtual-address info, create a new connection
    * or return a previous one for the node.
    * If the static route node matches this node, then one of the connections
    * on this node must match that dest.
    *
    * @param nodeName URL:URI node name.
    * @param destination destination name in binary form.
    * @param httpGroupID X-HTTP-GroupID value used if binding:http
    * @param httpDestURL destination URL used if binding:http
    * @param newconnect If true, connect on new l-port
    * @return IRemoteBroker instance.
    *
    */
    public IRemoteBroker getRemoteBroker(String nodeName, int[] destination,
                                         String httpGroupID,
                                         String httpDestURL,
                                         boolean newconnect) {
        boolean sameNode = false;

        String hashName = null;
        RouteInfo ri = null;
        String outboundBrokerName = null;
        boolean outboundIsLocal = false;
        String pendingQueueName = null;
        
        RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();

        String trackingNodeName = nodeName;
        
        // Only routes to other nodes consult routing connections, HTTP pending queues and outbound
        // brokers. Local-node lookups rely on the route table alone.
        if (!nodeName.equals(m_localNodeName)) {
        
            RoutingConnectionInfo rci = rc.getRoutingConnection( nodeName );
            
            // Connections that are not of the Sonic type get a per-queue tracking name. This keeps
            // separate HTTP groups or URLs on their own connections.
            if( rci != null && rci.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC ) {
                pendingQueueName = HttpRemoteBroker.getHTTPDirectPendingQueueName(nodeName, httpGroupID, httpDestURL, rci.groupMessagesByUrl());
            }
        
            if (Config.ENABLE_INTERBROKER) {
                if (rci != null) {
                    
                    outboundBrokerName = rci.getOutboundBrokerName();

                    if (outboundBrokerName != null) {
                        // An empty outbound name is treated as not configured. That way later
                        // checks only need a null test.
                        if (outboundBrokerName.length() == 0) {
                            outboundBrokerName = null;
                        } else {
                            outboundIsLocal = outboundBrokerName.equals(Config.BROKER_NAME);
                        }
                    }
                }

                if (DEBUG) {
                    debug("getRemoteBroker: " +
                    "outbound broker is: " + outboundBrokerName);
                }
            }
        } else {
            sameNode = true;
        }

        IRemoteBroker rb; //return object

        // The whole lookup-or-create runs under the table lock. This keeps the node table and
        // route holders consistent with connection creation.
        synchronized (m_rt) { //synchronize whole method-- move back to smaller portion if necc.

            //first, check for dest entry (works for off-host builtin dests.)

            if (destination != null) {

                // The key is the node name followed by each destination int in hex with no
                // separator. For example, node "N1" and destination {10, 255} give "N1aff".
                hashName = createHashKeyFromNodeAndDestination(destination, nodeName);
                ri = m_rt.getRoute(hashName); //get from the table
            }

            //second, if no dest entry, check for wild card for this node
            if (ri == null) {
                // Falls back to the node's wildcard route, keyed the same way with the "*" match
                // vector.
                hashName = new String(nodeName);

                for (int i = 0; i < m_wildcardDest.length; i++) {
                    hashName = hashName.concat(Integer.toHexString(m_wildcardDest[i]));
                }

                if (DEBUG) {
                    debug("getRemoteBroker: " +
                    "looking for a wildcard entry for node " + nodeName);
                }
                ri = m_rt.getRoute(hashName);

                if (DEBUG) {
                    debug("getRemoteBroker: " +
                    "RouteInfo object for wildcard entry = " + ri);
                }
            }

            if (DEBUG) {
                debug("getRemoteBroker: " +
                "nodeName = " + nodeName);
                debug("getRemoteBroker: " + "destination = " + destination);
                debug("getRemoteBroker: " + "newconnect flag = " + newconnect);
                debug("getRemoteBroker: " + "hashName = " + hashName);
                debug("getRemoteBroker: " +
                "RouteInfo object for hashed name = " + ri);
            }

            RouteNodeHolder rnh = null; //holds the new rnh to return to denote this route


            //if same node, node should exactly match dest
            if (sameNode) {
                if (ri == null) {
                    if (DEBUG) {
                        debug("getRemoteBroker; " +
                        "[node= " + nodeName + " " +
                        "hashname= " + hashName + "] " +
                        "returning null - 1 " + Thread.currentThread().getName());
                    }
                    return null; //not a valid route
                } else {
                    trackingNodeName = nodeName.concat(ri.getBrokerName());
                }
            } else if (pendingQueueName != null) {
                // For HTTP direct routes the pending queue name replaces the node name as the key.
                // Each queue then gets its own holder.
                trackingNodeName = pendingQueueName;
            }

            // If request is marked as not a new connection, check for tracking RouteNodeHolder
            // If exists, then check if RNH is still valid for refresh purposes.

            IRemoteBroker previousRemoteBroker = null;

            // When reuse is allowed, the route's cached holder is tried first, then the node
            // table, then a neighbor lookup. A holder is rejected wherever its broker no longer
            // fits the outbound setting.
            if (!newconnect) {


                // First check existing RNH stored on ri before looking in RNH hash.
                if (ri != null) {
                    rnh = ri.getRemoteNode();

                    if (rnh != null) {

                        if (DEBUG) {
                            debug("getRemoteBroker: " +
                            "RouteNodeHolder object for: " +
                            rnh.getRemoteBroker());
                        }

                        previousRemoteBroker = rnh.getRemoteBroker();
                    }
                }

                if (previousRemoteBroker != null &&
                    outboundBrokerName != null &&
                    isRemoteBrokerStale(previousRemoteBroker, outboundBrokerName,
                    outboundIsLocal)) {
                    previousRemoteBroker = null;
                }

                if (previousRemoteBroker == null) {

                    // Lookup RNH in hash table if necc...
                    // We always attempt to lookup the neighbor broker for Interbroker
                    // purposes to make sure it is a valid and available resource, but
                    // we may then reject it below if due to invalid or unavailability.
                    // Else just use previous available RemoteBroker instance w/o lookup
                    // for current interbroker test.

                    rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);

                    if (rnh != null) {
                        previousRemoteBroker = rnh.getRemoteBroker();
                    }
                }

                // Re-checked because the node table entry may hold a different broker than the
                // route's cached holder.
                if (previousRemoteBroker != null &&
                        outboundBrokerName != null &&
                        isRemoteBrokerStale(previousRemoteBroker, outboundBrokerName,
                outboundIsLocal)) {
                    if (DEBUG1) {
                        debug("getRemoteBroker: previousRemoteBroker " + previousRemoteBroker + " is stale, cannot use it");
                    }
                    
                    previousRemoteBroker = null;
                }

                // Same-node brokers are not created here. They can only be found among interbroker
                // neighbors.
                if (previousRemoteBroker == null && sameNode) {
                    rnh = lookUpNeighbor(trackingNodeName);
                }

                if (rnh != null) {

                    if (ri != null) {
                        ri.setRemoteNode(rnh); //set if for somewhat quicker lookup next time
                    }

                    previousRemoteBroker = rnh.getRemoteBroker();

                    if (DEBUG) {
                        debug("getRemoteBroker: [node= " + nodeName + " " +
                        "hashname= " + hashName + "] " +
                        "returning previousRemoteBroker " +
                        previousRemoteBroker + " " + Thread.currentThread().getName());
                    }
                    return previousRemoteBroker;
                } else {
                
                    previousRemoteBroker = null;
                    
                    // A local-node route with no reachable neighbor has no fallback, so null is
                    // returned.
                    if (sameNode) {
                        if (DEBUG) {
                            debug("getRemoteBroker; " +
                            "[node= " + nodeName + " " +
                            "hashname= " + hashName + "] " +
                            "returning null - 2 " + Thread.currentThread().getName());
                        }
                        return null; //not a valid route
                    }
                }
            } else if (sameNode) {
                if (DEBUG1) {
                    debug("getRemoteBroker; " +
                    "[node= " + nodeName + " " +
                    "hashname= " + hashName + "] " +
                    "returning null - 3 " + Thread.currentThread().getName());
                }
                return null; //not a valid route
            }

            // If routing is via neighboring broker, then the appropriate
            //  connection will be non-null
            // If we're not routing through the neighbor, then we should
            // only return the rbs in the nodeTable corresponding to the node.

            if (DEBUG) {
                debug("getRemoteBroker: " + "[node= " + nodeName + " " +
                "hashname= " + hashName + "] " +
                "Either a new connection was requested, or we couldn't find a " +
                " previously used IRemoteBroker " +
                " outboundBrokerName = " +
                outboundBrokerName +
                " outboundIsLocal = " + outboundIsLocal);
            }

            // When another broker on this node is the outbound one, all traffic to the node goes
            // through it. No direct connection is made, and null is returned if that neighbor is
            // not found.
            if (outboundBrokerName != null && !outboundIsLocal)
            {
                IRemoteBroker outboundBroker = null;

                String outboundTrackingNodeName = m_localNodeName.concat(outboundBrokerName);

                rnh = (RouteNodeHolder)m_nodeTable.get(outboundTrackingNodeName);

                if (rnh != null) {
                    outboundBroker = rnh.getRemoteBroker();
                } else {
                    rnh = lookUpNeighbor(outboundTrackingNodeName);

                    if (rnh == null) {

                        // This is a configuration error and will likely result in lost messages
                        BrokerComponent.getComponentContext().logMessage("Unable to locate routing broker for " +
                        "routing to node " + nodeName + " for local node " + m_localNodeName +
                        ", the expected routing broker was " +
                        outboundBrokerName + "(thread = " + Thread.currentThread().getName() + ")", Config.WARNING);

                        outboundBroker = null;
                    } else {
                        outboundBroker = rnh.getRemoteBroker();
                    }
                }

                if (DEBUG) {
                    debug("getRemoteBroker: " + "[node= " + nodeName + " " +
                    "hashname= " + hashName + "] " +
                    "returning outbound broker: " + outboundBroker + " " +
                    Thread.currentThread().getName());
                }
                return outboundBroker;
            }



            RoutingConnectionInfo rci = rc.getRoutingConnection( nodeName );
            boolean isStatic = false;
            if (rci != null) {
            	isStatic = rci.isStaticRouting();
            }
            
            // Dynamic routes use the advertised connection info. Local settings for timeout,
            // forwarding and credentials are copied over it first. Static routes keep the
            // configured info.
            if( ri != null && !isStatic) {

              // if NOT a static/config route build rci from route info
              // This is the dynamic code path for advertized routes.
  
              RoutingConnectionInfo ri_rci = ri.getConnectionInfo();
              if( ri_rci != null) {
                  overrideAdvertisedConnectionInfo( ri_rci, rci);
                  rci = ri_rci;
              }
            }

            // With neither configured nor advertised connection info, the node cannot be reached.
            if (rci == null) {
                if (DEBUG) {
                    debug("getRemoteBroker; " + "[node= " + nodeName + " " +
                    "hashname= " + hashName + "] " +
                    "returning null - 4 " + Thread.currentThread().getName());
                }
                return null;
            }

            rb = m_rm.createRemoteBroker(rci, trackingNodeName);


            rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);

            // HTTP brokers are registered with the helper whenever they enter the node table. When
            // the holder already exists, the old HTTP broker is unregistered before its
            // replacement is registered.
            if (rnh == null) {
                if (rb != null && rb.isHttp()) {
                    // Removable HTTP brokers are pruned only when a new holder is added, so the
                    // table grows by at most one entry per call.
                    cleanUpUnusedHttpRBs();
                    m_rbHelper.addHttpRemoteBroker((HttpRemoteBroker)rb);
                }
                rnh = new RouteNodeHolder(trackingNodeName, rb);

                if (DEBUG1) {
                    debug("getRemoteBroker: " + "Adding new rnh to node table: " + rnh);
                }

                m_nodeTable.put(trackingNodeName, rnh);
            } else {
                IRemoteBroker oldRB = rnh.getRemoteBroker();
                if (oldRB != null && oldRB.isHttp()) {
                    m_rbHelper.removeHttpRemoteBroker((HttpRemoteBroker)oldRB);
                }
                rnh.setRemoteBroker(rb); //replace remote broker
                if (rb != null && rb.isHttp()) {
                    m_rbHelper.addHttpRemoteBroker((HttpRemoteBroker)rb);
                }

                if (DEBUG1) {
                    debug("getRemoteBroker: " + "replaced remote broker: " + rnh);
                }
            }
        }

        if (DEBUG) {
            debug("getRemoteBroker: " + "[node= " + nodeName + " " +
            "hashname= " + hashName + "] " +
            "returning new remote broker: " + rb + " " + Thread.currentThread().getName());
        }
        return rb;
    }

    /**
     * This goes through the node table and removes the HttpRBs
     * that are reported as ok to remove.
     *
     */
    private void cleanUpUnusedHttpRBs() {
        RouteNodeHolder nodeHolder = null;
        IRemoteBroker irb = null;
        HttpRemoteBroker hrb = null;

        synchronized(m_rt) {
            // Removal goes through the iterator, so the live table can be pruned during the walk.
            // The holder's broker is cleared so that routes still pointing at it see no
            // connection.
            Iterator it = m_nodeTable.values().iterator();
            while (it.hasNext()) {
                nodeHolder = (RouteNodeHolder)it.next();
                irb = nodeHolder.getRemoteBroker();
                if (irb != null && irb.isHttp()) {
                    hrb = (HttpRemoteBroker)irb;

                    if (hrb.isOkToRemove()) {
                    
                        nodeHolder.setRemoteBroker(null);
                        it.remove();
                        m_rbHelper.removeHttpRemoteBroker(hrb);
                    }
                }
            }
        }
    }
    
    /**
     * Sets the specified RoutingConnectionInfo instance
     * with timeout values, forward routings flag and auth props
     * from the local config, or defaults if there is none.
     *
     * @param advertisedRCI the RoutingConnectionInfo instance advertized to this machine
     * @param localRCI the locally configured RoutingConnectionInfo, may be null
     */
    void overrideAdvertisedConnectionInfo( RoutingConnectionInfo advertisedRCI, RoutingConnectionInfo localRCI) {

      // reset connection timeout value
      if( localRCI != null) {
        advertisedRCI.setTimeout( localRCI.getTimeout() );

        // reset forwardingRoutings flag
        advertisedRCI.setForwardRoutings( localRCI.isForwardRoutings() );

        advertisedRCI.setUserName( localRCI.getUserName() );
        advertisedRCI.setPassword( localRCI.getPasswordBytes() );
      } else {

        advertisedRCI.setTimeout(Config.CONNECT_IDLE_TIMEOUT);

        // reset forwardingRoutings flag
        advertisedRCI.setForwardRoutings(false);

        // reset username
        advertisedRCI.setUserName("AUTHENTICATED");
      }
    }
    /**
     * Handle RemoteBroker new connection callback.
     *
     * @param rb IRemoteBroker sending the request.
     * @param inbound boolean flag: true if this is an inbound connection
     */
    public void onNewConnection(IRemoteBroker rb, boolean inbound) {
        boolean sameNode = false, advertise = false;
        IMgram updateRequest = null;
        RouteNodeHolder rnh = null;

        if (checkDebugFlags(64) && rb != null) {
            debug("onNewConnection: Remote Broker is " + rb.getNodeName() + "::" + rb.getBrokerName());
        }

        // Allow two tracking node names, one for connections and one for routes
        String routeNodeName = rb.getNodeName();
        String trackingNodeName = routeNodeName;
        if (trackingNodeName.equals(m_localNodeName)) {
            trackingNodeName = trackingNodeName.concat(rb.getBrokerName());
        }

        IRemoteBroker oldrb = null;

        synchronized (m_rt) {
            rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);

            if (rnh == null) { // New RNH really.
                rnh = new RouteNodeHolder(trackingNodeName, rb);
                if (DEBUG1) {
                    debug("onNewConnection: adding to node table: " + rnh);
                }
                m_nodeTable.put(trackingNodeName, rnh);
            } else if (rnh.getRemoteBroker() != null &&
            rnh.getRemoteBroker() != rb &&
            rnh.getRemoteBroker().isConnected()) {
                // currently active and active conn is != newly allocated rb...

                // replace remote broker in node...
                // we should always replace the RemoteBroker in the HashTable if the current one there is different...

                // store the oldrb if this is a connection to another node
                if (trackingNodeName.equals(routeNodeName)) {
                    oldrb = rnh.getRemoteBroker();
                }

                if (DEBUG1) {
                    debug("onNewConnection: inbound= " + inbound +
                    " ***** replacing connected rb in rnh; currentRNH: " +
                    rnh + " NEW RemoteBroker= " + rb + " " +
                    "oldCCid==newCCid? " + (rnh.getRemoteBroker().getClientID() ==
                    rb.getClientID()));
                }

                // Clearing the failed flag lets routes through this holder work again. A later
                // failure sets it back.
                rnh.setFailed(false);
                rnh.setRemoteBroker(rb);
            } else {    // not active or replacing ac with same rb..
                rnh.setFailed(false); //so the route can work. if it fails again, it will be re-disabled
                rnh.setRemoteBroker(rb);
            }

            // Must be an outcall from client.  Wait for update from other side
            // before sending update request
            if (!inbound) {     // outbound
                rnh.setInitialized(false);
            } else {    // Inbound
                rnh.setInitialized(true);
                updateRequest = requestUpdate(rnh);
            }
        }

        // Same-node brokers always get advertisements. Other nodes get them only when their
        // routing connection forwards routings.
        if (m_localNodeName.equals(routeNodeName)) {
            sameNode = true;
            advertise = true;
        } else {
            RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
            RoutingConnectionInfo rci = rc.getRoutingConnection(routeNodeName);

            if (rci != null) {
                //set bool to advertise

                if (rci.isForwardRoutings()) {
                    advertise = true;
                }
            }
        }

        // If the new connection is not auto advertize
        // remove previous connection from the advertise list.
        // Otherwise replace a previous connection or add the new one.

        boolean needsRemoval = false;
        boolean updated = false;

        synchronized (this) {
            // It will either be a remote or local advertise switch

            for (int i = (m_advertiseList.size() - 1); i >= 0; i--) {

                IRemoteBroker trb = (IRemoteBroker)m_advertiseList.elementAt(i);

                if (trb.getNodeName().equals(rb.getNodeName()) && trb.getBrokerName().equals(rb.getBrokerName())) {

                    if (advertise) {
                        updated = true;
                        m_advertiseList.setElementAt(rb, i);
                    } else {
                        needsRemoval = true;
                    }
                }
            }

            if (needsRemoval) {
                // The list is rebuilt without the peer. Because it is copied from the end, the
                // order of the remaining entries is reversed.
                Vector newList = new Vector(m_advertiseList.size());

                for (int i = (m_advertiseList.size() - 1); i >= 0; i--) {

                    IRemoteBroker trb = (IRemoteBroker)m_advertiseList.elementAt(i);

                    if (!trb.getNodeName().equals(rb.getNodeName()) || !trb.getBrokerName().equals(rb.getBrokerName())) {

                        newList.addElement(trb);
                    }
                }
                // Put the new list in place; senders still walking the old one see it whole
                m_advertiseList = newList;
            } else if (advertise && !updated) {
                m_advertiseList.addElement(rb);
            }

        }


        if (!sameNode) {
            // For other-node peers the node is both the target and the path, so both arguments are
            // the same name.
            AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().
                    notifyNodeUpdate(rb.getNodeName(), rb.getNodeName());
        }


        // Send update request after adding rb to active list to make sure received
        // handleAdvertise will return routes to follow-up updateRequest.

        sendOutUpdateRequest(rb, updateRequest);


        // if there was an old remote broker (stored here ONLY for connections to other nodes)
        // then prepare it for idle timeout
        if (oldrb != null) {
            // Done last, after the new broker is in place, so the old connection is only idled
            // once traffic has moved.
            m_rm.prepareForIdleTimeout(oldrb);
        }
    }

    /**
     * A null request means no update is due. Disconnected brokers are skipped.
     */
    private static void sendOutUpdateRequest(IRemoteBroker rb, IMgram updateRequest) {
        if (updateRequest != null && rb.isConnected()) {
            rb.sendThrough(updateRequest);
        }
    }

    /**
     * Handle an add request for a global.
     *
     * @param globalName global name
     */
    public void onNewGlobal(String globalName) {
        if (checkDebugFlags(64)) {
            debug("onNewGlobal: global name is " + globalName);
        }

        // Nothing is built when no broker is listening.
        Vector advertiseList = m_advertiseList; //advertiseList won't change during iteration

        if (advertiseList.isEmpty()) {
            return;
        }

        RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
        RoutingConnectionInfo rci = rc.getRoutingConnection(m_localNodeName);

        RouteRequest rr = new RouteRequest(RouteRequest.ADVERTISE);

        // New globals are always advertised as owned by this broker on the local node.
        createRouteInfo(globalName, rci, rr);

        //forward this on to all IRemoteBrokers in the list
        for (int j = 0; j < advertiseList.size(); j++) {
            IRemoteBroker rba = (IRemoteBroker)advertiseList.elementAt(j);
            if (rba.isConnected())
                rba.sendThrough(rr.getIMgram((short)-1));
        }
    }

    /**
     * Handle a remove request for a global.
     *
     * @param nodeName node name
     * @param globalName global name
     */
    public void onRemoveGlobal(String nodeName, String globalName) {
        onRemoveGlobal(nodeName, globalName, false);
    }

    /**
     * Handle a remove request for a global.
     *
     * @param nodeName node name
     * @param globalName global name
     * @param isDestination for any sub-topic destinations (Ex: http address destination)
     */
    public void onRemoveGlobal(String nodeName, String globalName, boolean isDestination) {
        if (checkDebugFlags(64)) {
            debug("onRemoveGlobal: node name is " + nodeName +
            ", global name is " + globalName + ", isDestination is " +
            isDestination);
        }

        int res;
        RouteInfo ri = new RouteInfo();
        ri.setGlobalName(globalName);
        ri.setNodeName(nodeName);
        ri.setBrokerName(Config.BROKER_NAME);

        //remove the global
        res = m_rt.removeRoute(ri, isDestination);

        if (res == RouteTable.REMOVE) {
            if (nodeName.equals(m_localNodeName) && !isDestination) {
                m_rs.deleteRouteBroker(ri);
            } else {
                m_rs.deleteRouteNode(ri);
            }
        }

        Vector advertiseList = m_advertiseList; //advertiseList won't change during iteration


        if (advertiseList.isEmpty()) {
            return;
        }

        //build the remove request
        RouteRequest rr = new RouteRequest(RouteRequest.REMOVE);
        rr.addInfo(ri);

        // Don't forward the removal of a destination on the local node
        if (isDestination && ri.getNodeName().equals(m_localNodeName)) {
            return;
        }

        //forward this on to all IRemoteBrokers in the list
        for (int j = 0; j < advertiseList.size(); j++) {
            IRemoteBroker rba = (IRemoteBroker)advertiseList.elementAt(j);
            // Destination removals go only to brokers on this node. Global removals go to every
            // connected broker in the list.
            if (isDestination) {
                if (rba.getNodeName().equals(m_localNodeName) && rba.isConnected())
                    rba.sendThrough(rr.getIMgram((short)-1));
            } else {
                if (rba.isConnected())
                    rba.sendThrough(rr.getIMgram((short)-1));
            }
        }
    }

    /**
     * fail flagging for given node.
     *
     * @param nodeName notification callback from remotebroker for connection who holds last node name.
     * @param brokerName
     */
    public void onRoutePathFailure(String nodeName, String brokerName) {
        RouteInfo ri = null;
        RouteNodeHolder rnh = null;

        String trackingNodeName = null;

        // Failures are tracked under the same key onNewConnection used, so local brokers are found
        // by node name plus broker name.
        trackingNodeName = nodeName;
        if (trackingNodeName.equals(m_localNodeName)) {
            trackingNodeName = trackingNodeName.concat(brokerName);
        }

        synchronized (m_rt) {
            // Fail the specified node if it exists..
            rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);

            // Wasn't found so return
            if (rnh == null) {
                return;
            }

            // The holder stays in the table marked as failed. onNewConnection later clears the
            // flag when the peer returns.
            rnh.setFailed(true);

            if (checkDebugFlags(64)) {
                debug("onRoutePathFailure: marked " + rnh.getTrackingNodeName() + " as failed");
            }

            // Decouple all routes using that node.

            Enumeration routes = m_rt.getAll();
            while (routes.hasMoreElements()) {
                ri = (RouteInfo)routes.nextElement();

                RouteInfo riNext = ri;
                // Each table entry heads a chain of routes linked by getNext. Every route in the
                // chain is checked, not just the first.
                while (riNext != null) {
                    if (riNext.getRemoteNode() == rnh) {
                        // Globals owned by the failed local broker itself keep their node holder
                        if (!riNext.getNodeName().equals(m_localNodeName) || 
                        !riNext.getBrokerName().equals(brokerName)) {
                            riNext.setRemoteNode(null);    // zero out the node holder
                            if (DEBUG1) {
                                debug("onRoutePathFailure: Decoupled global (" + riNext.getGlobalName() + ", " + riNext.getNodeName() + ", " + riNext.getBrokerName() + ") from " + rnh.getTrackingNodeName());
                            }
                        }
                    }
                    riNext = riNext.getNext();
                }
            }
        }
    }

    /**
     * Advertise globals request.
     *
     * @param rr a RouteRequest
     * @param rb a new IRemoteBroker from an onrequest call.
     */
    public void advertiseGlobals(RouteRequest rr, IRemoteBroker rb) {
        //prepare info
        RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();

        RoutingConnectionInfo rci = rc.getRoutingConnection(m_localNodeName);

        //get the global names from the queue processor and add them to the RouteRequest
        AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();

        Enumeration enu = aqp.getGlobalQueues();
        IAgentQueue iaq;
        String globalName;

        // Adds one info per global queue in the queue processor. All infos share the local
        // connection info.
        while (enu.hasMoreElements()) {

            iaq = (IAgentQueue)enu.nextElement();
            globalName = iaq.getQueueName();

            createRouteInfo(globalName, rci, rr);
        }
    }

    private void createRouteInfo(String globalName, RoutingConnectionInfo rci,
    RouteRequest rr) {
        RouteInfo ri;
        ri = new RouteInfo();
        ri.setGlobalName(globalName);
        ri.setNodeName(m_localNodeName);
        ri.setBrokerName(Config.BROKER_NAME);
        ri.setConnectionInfo(rci);
        rr.addInfo(ri);
    }

    /**
     * Request a resend of all advertised publishes.
     *
     * @param rnh holding a IRemoteBroker from the onrequest call.
     * @return the update request mgram
     */
    public IMgram requestUpdate(RouteNodeHolder rnh) {
        // rb must be non-null here; its node and broker names are read unconditionally.
        IRemoteBroker rb = rnh.getRemoteBroker();

        if (checkDebugFlags(64) && rb != null) {
            debug("requestUpdate: Remote Broker is " + rb.getNodeName() +
            "::" + rb.getBrokerName());
        }

        // analogous to onNewConnection
        String routeNodeName = rb.getNodeName();

        String trackingNodeName = routeNodeName;
        if (trackingNodeName.equals(m_localNodeName)) {
            trackingNodeName = trackingNodeName.concat(rb.getBrokerName());
        }

        // Walks without taking the lock. Callers invoke this while holding m_rt.
        Enumeration enu = m_rt.getAll();
        RouteInfo ri;

        RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
        RoutingConnectionInfo rci = null;
        
        int updatedRouteCount = 0;
        while (enu.hasMoreElements()) {
            ri = (RouteInfo)enu.nextElement();

            if (ri.getSendingBrokerName().equals(trackingNodeName)) // Mark only the routes received from this broker.
            {
                // If the remote broker is on this node then we only need to make sure that we have a
                // remote broker on the wildcard route held in the RNH.
                if (m_localNodeName.equals(rb.getNodeName()) && ri.getGlobalName().equals(WILDCARD_GLOBAL)) {

                    if (ri.getRemoteNode() == null) {
                        String outboundBrokerName = null;

                        if (Config.ENABLE_INTERBROKER) {
                            rci = rc.getRoutingConnection(ri.getNodeName());

                            if (rci != null) {
                                outboundBrokerName = rci.getOutboundBrokerName();
                            }
                        }

                        if (outboundBrokerName == null || outboundBrokerName.length() == 0 || outboundBrokerName.equals(rb.getBrokerName())) {
                            ri.setRemoteNode(rnh);
                            if (DEBUG1) {
                                debug("requestUpdate set RNH for ri: " + ri);
                            }
                        }
                    }                    
                    continue;
                }

                if (DEBUG) {
                    updatedRouteCount++;
                    debug("requestUpdate: marked route " + updatedRouteCount + " for reconcile, global name = " + ri.getGlobalName() + ", sent by " + ri.getSendingBrokerName());
                }
                // Marked routes are deleted by deleteUnreconciledRoutes unless the peer's full
                // reply, sent with date 0, confirms them.
                ri.setReconcilePending();
            }
        }

        RouteRequest rr = new RouteRequest(RouteRequest.UPDATE);
        // Date 0 asks for every route and marks the reply for reconciliation in handleAdvertise.
        rr.setRequestDate(new Date(0L));

        return rr.getIMgram((short)-1); //send the request
    }

    /**
     * Returns the route saver associated with this routeforwarder.
     *
     * @return the route saver
     */
    public RouteSaver getRouteSaver() {
        return m_rs;
    }

    /* needed for check existence of remote global queue in claim manager  */
    public boolean lookupGlobalDestination(String nodeName, int[] destination) {
        boolean exists = false;
        String hashName = null;
        RouteInfo ri;

        if (destination != null) {

            hashName = createHashKeyFromNodeAndDestination(destination, nodeName);
            ri = m_rt.getRoute(hashName); //get from the table

            if (ri != null)
                exists = true;
        }
        return exists;
    }

    private static String createHashKeyFromNodeAndDestination( int []destination, String nodeName )
    {
        String hashName = new String(nodeName);

        for (int i = 0; i < destination.length; i++) {
            hashName = hashName.concat(Integer.toHexString(destination[i]));
        }
        return hashName;
    }

    public Vector getRouteInfoList() {
        if (DEBUG) {
            debug("getRouteInfoList:");
        }

        Vector routes = new Vector();
        synchronized (m_rt) {
            Enumeration enu = m_rt.getAll();
            while (enu.hasMoreElements()) {
                RouteInfo ri = (RouteInfo)enu.nextElement();
                // Wildcard entries describe node reachability rather than a global queue, so they
                // are left out.
                if (!ri.getGlobalName().equals(WILDCARD_GLOBAL)) {
                    if (DEBUG) {
                        debug("getRouteInfoList: adding " + ri.getGlobalName());
                    }
                    routes.addElement(ri);
                }
            }
        }
        return routes;
    }

    public void stopRouteSaver() {
        //Stop the route saver thread

        if (m_rs != null)
            m_rs.shutdown();
    }

    /*
       * Gets an <code>ArrayList</code> of
       * global queue routes for all nodes with
       * a node name that matches the specified prefix.
       * For example, if the specified prefix is "XYZ" then
       * the route info records for nodes
       * XYZnnnn1 and XYZnnnn2 will be returned.
       * If the specified prefix is <code>null</code>
       * or an empty string then route info records
       * for all nodes will be returned.
       *
       * @param prefix
       *      the prefix to match
       * @return
       *      an <code>ArrayList</code> of <code>IGlobalQueueRouteData</code>
       */
    public ArrayList getGlobalQueueRoutes(String prefix) {
        ArrayList routes = new ArrayList();

        // if real prefix is specified then we self-filter
        boolean useFilter = prefix != null && prefix.length() > 0;
        Enumeration enu = getRouteInfoList().elements();
        while (enu.hasMoreElements()) {
            // this next actually returns RouteInfo objects (see impl. of getRouteInfoList())
            RouteInfo info = (RouteInfo)enu.nextElement();
            String node = info.getNodeName();

            // we self-filter
            if (useFilter &&
            !node.startsWith(prefix)) {
                continue;
            }

            IGlobalQueueRouteData advertisement=
            RuntimeDataFactory.createGlobalQueueRouteData(node, info.getGlobalName());

            routes.add(advertisement);
        }

        return routes;
    }

    /*
       * Removes the global queue routes in the
       * given <code>ArrayList</code>.
       *
       * @param globalQueueRoutes
       *      an <code>ArrayList</code> of <code>IGlobalQueueRouteData</code>
       */
    public void deleteGlobalQueueRoutes(ArrayList globalQueueRoutes) {


        Iterator i = globalQueueRoutes.iterator();
        while (i.hasNext()) {
            IGlobalQueueRouteData route = (IGlobalQueueRouteData)i.next();
            // Removed with isDestination true. Removals on the local node are therefore not
            // forwarded, and others go only to brokers on this node.
            onRemoveGlobal(route.getRoutingNode(), route.getGlobalQueueName(), true);
        }
    }

    /*
       * Clears global queue routes
       * for all nodes with the specified prefix.
       * If the specified prefix is <code>null</code>
       * or an empty string then the global queue
       * routes for all nodes will be cleared.
       *
       * @param prefix
       *      the prefix to match
       */
    public void clearGlobalQueueRoutes(String prefix) {
        // Retrieve filtered list of global queue routes
        ArrayList routes = getGlobalQueueRoutes(prefix);
        deleteGlobalQueueRoutes(routes);
    }

}
