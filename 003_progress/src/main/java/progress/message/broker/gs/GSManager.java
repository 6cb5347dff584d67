package progress.message.broker.gs;

import com.bradetec.mq.common.runtime.IRemoteSubscriptionSummary;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentRoutingQueue;
import progress.message.broker.Authorize;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.ConnectEvt;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.FlowControlListener;
import progress.message.broker.FlowControlManager;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IClientContext;
import progress.message.broker.IFlowController;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.IRoutingConfigListener;
import progress.message.broker.IStateListener;
import progress.message.broker.MergedBrokerSubscription;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubscriptionData;
import progress.message.broker.prAccessor;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.security.SecurityBean;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/** The GSManager propagates local subscriptions to remote routing nodes
 *  according to the global subscription propagation rules, and keeps track
 *  of the remote node subscriptions held on this broker.
 */

public class GSManager extends DebugObject implements IRoutingConfigListener, IStateListener {
    
    private static final String EMPTY = "";
    
    private static final String UNKNOWN_NODE_ERROR = "[This node is not known, can't send proxy request to ] ";
    
    private static final String SKIPPING_GSA_PROPAGATION = "Skipping GSA propagation to source node ";

    /**
     * Seconds to wait for the nack lock on the first attempt, and on the
     * single retry that follows a failed first attempt.
     */
    static final int INITIAL_LOCK_TIMEOUT = 5;
    static final int RETRY_LOCK_TIMEOUT = 30;

    private boolean ENABLE_FORWARDING = false;

    // the label, used to mark messages as being GS messages
    private static Label s_label = new Label();

    // for accessing the tables
    private transient AgentRegistrar m_reg;

    // table containing GS propagation rules
    private GSPropagationRuleList m_rulesTable;

    // transport agent for the GS messages
    private GSTransport m_transport = null;

    // used to send proxy subscribe/unsubscribe requests
    private GSPropagationClient m_propagation_client = null;

    // takes gs requests and puts it on the wire
    private IGSRequestSender m_requestSender = null;

    // checks for expired subscriptions during topology changes
    private IGSSubscriptionExpirationManager m_expirationManager = null;

    // listens to updates of the global routing queue
    private GSRoutingQueueListener m_routingQueueListener = null;

    private GSOrphanedMessageChecker m_gsOrphanedMessageChecker = null;

    // this table maintains a list of node names, each of which maps to
    // a GSNodeInfo that contains the info about what topics we are propagating
    // to
    private Hashtable m_proxySubscriptionList = new Hashtable();

    // this table contains gsrequests for each outstanding request
    // keyed by the uniform key returned by buildRequestKey
    private Hashtable m_requestList = new Hashtable();

    // node name -> virtual clock of the last reconciliation with that node.
    // failures for requests older than the last reconciliation are not
    // recorded on the topic.
    private Hashtable m_reconciledNodeList = new Hashtable();
    private static int m_localSubscriberCount = 0;

    // remote node name -> GSTracker, which holds a child tracker
    // per topic subscribed from that node
    private Hashtable m_trackers = new Hashtable();

    private static volatile String m_localNodeName = null;
    // broker's routingQ, used for flow control
    private AgentRoutingQueue m_routingQ = null;

    // routing config index set through setRoutingConfigIndex
    private int m_routingConfigIndex;
    
    private boolean m_started = false;
    
    // detail debugging, enabled by debug flag 64
    boolean DEBUG1 = false;

    public GSManager(AgentRegistrar reg) {
        super("GSManager");
        
        if(checkDebugFlags(64)) {
            DEBUG1 = true;
        }
        
        m_reg = reg;
        m_transport = new GSTransport(reg);
        m_propagation_client = new GSPropagationClient(reg, this, m_transport);
        m_routingQueueListener = new GSRoutingQueueListener(this);
        m_gsOrphanedMessageChecker = new GSOrphanedMessageChecker(this);
        m_requestSender = new GSStandbyRequestSender();
        m_expirationManager = new GSStandbySubscriptionExpirationManager();
        m_rulesTable = new GSPropagationRuleList(reg);
        s_label.setGuaranteed(true);
        s_label.setRouteLimit(1);
        m_localNodeName = Config.ROUTING_NODE_NAME;
        ENABLE_FORWARDING = Config.ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING;
        
        if (DEBUG1) {
            debug("enable_forwarding = " + ENABLE_FORWARDING + " RoutingNode= " + m_localNodeName);
            m_rulesTable.dump();
        }
    }

    public void stateChanging(int newState)
    {
        return;
    }
    
    public void stateChanged(int newState)
	throws Exception
    {
        switch(newState)
        {
	// start the active request sender and expiration manager
	case BrokerStatus.STANDALONE:
	case BrokerStatus.ACTIVE:
	case BrokerStatus.ACTIVE_SYNC:
            // A sender that is already active is only restarted; the renumbering of clocks and the
            // reconciliation lists run only when switching from the standby sender.
            if (m_requestSender != null && (m_requestSender instanceof GSRequestSender))
 	    {
	        m_requestSender.start();
 	    }
            else {

                //update all the virtual clocks of the requests
                //that were loaded while this broker was standby.

                updateAllVCs();

                m_requestSender = new GSRequestSender(m_reg.getFlowControlManager());
                m_requestSender.start();

                //send a reconciliation list to every node that has
                //outstanding requests
                Enumeration propagatees = m_proxySubscriptionList.elements();
                while (propagatees.hasMoreElements()) {
                    GSNodeInfo ni = (GSNodeInfo) propagatees.nextElement();
                    Hashtable rl = ni.getRequestList();
                    // Only nodes that still have outstanding requests get a reconciliation list.
                    if (rl != null && !rl.isEmpty()) {
                        m_transport.sendReconciliationList(ni.getNodeName(), ni, false);
                    }
                }
            }

            if(m_expirationManager != null && (m_expirationManager instanceof GSSubscriptionExpirationManager))
            {
                m_expirationManager.start();
            }
            else {
                m_expirationManager = new GSSubscriptionExpirationManager(m_reg, this, m_transport);
                m_expirationManager.start();
            }

	    break;
	case BrokerStatus.WAITING:
	    //clear the proxylist
	    this.reset();
	    break;
	case BrokerStatus.STANDBY:
	    //switch interface back to standby
	    
            //stop running threads, 

            if(m_requestSender != null) {
                //stop the singleton manager
                m_requestSender.shutdown();
            }

            if(m_expirationManager != null)
            {
                m_expirationManager.shutdown();
            }

            //switch interfaces
            m_requestSender = new GSStandbyRequestSender();
            m_expirationManager = new GSStandbySubscriptionExpirationManager();

            break;
	default:
	    ;
        }
    }
    
    public void start() {
        try {
            // register with the broker agent
            AgentRegistrar.getAgentRegistrar().getRoutingConfig().addRoutingConfigListener(this);
            m_started = true;
            m_propagation_client.start();
        } 
        catch (Exception e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }
    
    /*
     * On promotion of a standby broker, walk through all active requests in 
     * the store and change their VirtualClocks so that they have one
     * common VirtualClock.
     */
    private void updateAllVCs() {
	synchronized (m_requestList) {
	    // Every stored request gets the same single clock, so a reconciliation with a node after
	    // promotion is not older than any of these requests.
	    GSVirtualClock vc = GSVirtualClock.assignVirtualClock();

	    Enumeration e = m_requestList.elements();
	    while (e.hasMoreElements()) {
		GSRequest req = (GSRequest) e.nextElement();
		//all reqs now contain a common virtual clock
		req.setVirtualClock(vc);
	    }
        }
    }
    
    public void shutdown() {
        if(getRequestSender() != null) {
            //stop the singleton manager
            getRequestSender().shutdown();
        }
    }

    public void setupAdminHandlers() {
        try {
            m_propagation_client.setupGSPropagationClientHandlers();
        }
        catch(Exception e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }
    
    public IGSRequestSender getRequestSender() {
        return m_requestSender; 
    }
    
    /** 
     * Get the label used to mark requests as being a GS message
     */
    public Label getLabel() {
        return s_label;
    }

    public void onExpire(BrokerSubscription bs)
    {
        m_expirationManager.onExpire(bs);
    }
    
    public String getNodeAppID(String remoteNode) {
        return RouterManager.getRemoteNodeGSAppID(remoteNode);
    }

    /** 
     * Whether subscriptions from remote nodes are forwarded.
     **/
    public boolean isForwardingEnabled() {
        return ENABLE_FORWARDING;
    }

    /**
     * Checks if the GS mgram is OK, and for a subscribe request rewrites
     * the request body with the receiving broker name.
     *
     * The broker associated with the client must be allowed to route
     * for the remote node. The app id will have the node name which will
     * be used to check if the remote broker has the right to forward
     * remote node subscriptions.
     */
    public boolean checkGlobalSubscribe(IMgram mgram, IClientContext fromCC) {
        ISubject subject = null;
        String remoteNode = null;
        GSRequest req = null;

        // not a GS message ...
        if (fromCC == null) {
            // A null client context means the mgram is not a GS message and is let through.
            return true;
        }

        // interbroker clients are not checked
        if (fromCC.isInterbroker()) {
            return true;
        }

        subject = mgram.getSubject();

        if (subject != null && !subject.isMultiSubject() && m_transport.isGSASubject(subject.getSubjectString())) 
        {
            DataInput in = null;

            try {
                if (m_transport.isGSASubscribe(mgram) || m_transport.isGSAUnsubscribe(mgram)) {
                    in = mgram.getPayloadInputStreamHandle();

                    req = GSRequest.deserialize(in);

                    if (DEBUG) {
                    	debug("checkGlobalSubscribe:" + req);
                    }

                    remoteNode = req.getHomeNodeName();
                }
                else if (m_transport.isGSAReconcile(mgram)) {
                    in = mgram.getPayloadInputStreamHandle();
                    // The reconcile payload starts with a byte and two ints before the remote node
                    // name, as also read in processUndeliveredInterceptor.
                    in.readByte();
                    in.readInt();
                    in.readInt();
                    remoteNode = in.readUTF();

                }
                else if (m_transport.isGSAPing(mgram)) {
                    in = mgram.getPayloadInputStreamHandle();
                    in.readByte();
                    remoteNode = in.readUTF();
                }
                else {
                	//no op
                	return true;
                }
            }
            catch (IOException ex) {
                if (DEBUG) {                    	
                	debug("checkGlobalSubscribe: malformed request");
                }
                // A payload that cannot be read is rejected.
                return false;
            }

            // the request must name its remote node
            if (remoteNode == null || remoteNode.length() == 0) {
             
                return false;
            }

            // from cc must be a remote broker client
            if (fromCC.isRemoteBroker() == false) {
              
                return false;
            }
      
            // from cc must correspond to remoteNode
            if (!remoteNode.equals(RouterManager.getRemoteNodeFromGRAppID(fromCC.getAppid()))) {
     	                
                return false;
            }

            // the remote user must have permission for this node
            if (Config.ENABLE_SECURITY) {
                ClientSecurityContext secctx = fromCC.getCSC();
                String remoteUser = secctx.getUid();
                boolean ok = m_reg.getRouterManager().checkNodePermission(remoteUser, remoteNode);
                if (!ok) {
                    if (DEBUG) {
                    	debug("checkGlobalSubscribe: checkNodePermission failed !");
                    }
                    return false;
                }
            }

            if(m_transport.isGSAReconcile(mgram))
            {
                //if this is a reconcile op, strip the subjects that are
                //prohibited from the body and send them back to the fromCC
                //in a reject reconcile op.

                IMgram rejectsMgram = m_transport.removeProhibitedSubscriptions(fromCC, mgram);

                if(rejectsMgram != null) {
    	            fromCC.sendThrough(rejectsMgram);
                }

                return true;
            }
            else if( m_transport.isGSASubscribe(mgram) ) {  

                if (DEBUG) {
                   	debug("checkGlobalSubscribe: GSA request");
                }

                if (req == null) {
	                throw new NullPointerException("GSRequest req is null at " + GSManager.class.getName() + ".checkGlobalSubscribe(IMgram mgram, IClientContext fromCC)");
                }

                if (!okToSubscribe(req.getHomeNodeName(), req.getTopic())) {
                    return false;
                }

                // set the receiving broker of this request
                // and reset the body of the request now.
		req.setReceivingBrokerName(Config.BROKER_NAME);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutput out = new DataOutputStream(baos);
                try {
                    req.serialize(out);
                    baos.close();
                    byte payload[] = baos.toByteArray();
                    mgram.setBody(payload);
                    mgram.sync();
                }
                catch (IOException iex) {
                    SessionConfig.logMessage(iex, SessionConfig.getLevelWarning());
                }
            }
        }

        return true;
    }

    /**
     * Return true if the nodeName can subscribe to this topic.
     */
    boolean okToSubscribe(String remoteNode, String subject) {
        // has permission to subscribe to this topic
        // checked only when access mediation is enabled
        if (Config.ENABLE_ACCESS_MEDIATION) {
            Subject jsubject = new Subject(subject);

            // Permission is checked for the principal of the node's first routing user ACL entry;
            // the value 2 is passed as it stands.
            boolean ok = Authorize.checkPermission(getRemoteNodePrincipal(remoteNode), 
                    jsubject, 2);
            
            if (!ok) {
                if (DEBUG) {
                	debug("checkGlobalSubscribe: authorization check failed !");
                }
                return false;
            }
        }
        return true;
    }

    /** Given a remote node name return the principal of the
     * first routing user ACL entry of that remote node, or null.
     */
    public Principal getRemoteNodePrincipal(String remoteNode)
    {
        Principal remoteNodePrincipal = null;
        SecurityBean secdb = m_reg.getSecurityBean();

        if (remoteNode == null || secdb == null)
            return remoteNodePrincipal;

        Vector routingUserACLs = secdb.getRoutingUserACLs(remoteNode);

        if (routingUserACLs == null || routingUserACLs.isEmpty())
            return remoteNodePrincipal;

        // Only the first ACL entry is used when several are configured for the node.
        RoutingUserAclEntry routingUserACL = 
            (RoutingUserAclEntry)routingUserACLs.get(0);
            
        remoteNodePrincipal = routingUserACL.getPrincipal();
        
        return remoteNodePrincipal;
    }


    public IClientContext createRemoteNodeCC(String remoteNode) {
        long clientID = m_reg.getRouterManager().getRemoteNodeGSClientID(remoteNode);
        IClientContext remoteNodeCC = null;

        // Reuses the registered client for the node's GS client ID; only when none is registered
        // is a new context created and its connect event logged.
        try {
            remoteNodeCC = m_reg.getClient(clientID);
        }
        catch (EClientNotRegistered ecnr) {
            String remoteNodeAppID = RouterManager.getRemoteNodeGSAppID(remoteNode);
            String gsUserID = m_reg.getRouterManager().getGSUserID();
            String gsPWD = m_reg.getRouterManager().getGSPWD();
            ProgressPasswordUser principal = new ProgressPasswordUser(gsUserID, gsPWD);
            ClientSecurityContext csc = new ClientSecurityContext(principal, Config.BROKER_UID, remoteNodeAppID, clientID, false, false, null, null, -1);
            remoteNodeCC = lockAndAddEvent(clientID, csc);
            
            if (DEBUG) {
                debug("createRemodeNodeCC: created CC for " + remoteNode);
            }
        }

        return remoteNodeCC;
    }

    void createRemoteBrokerCC(String remoteNode, String remoteBroker) {
        long clientID = m_reg.getRouterManager().getRemoteBrokerGSClientID(remoteNode, remoteBroker);
        IClientContext remoteBrokerCC = null;

        try {
            remoteBrokerCC = m_reg.getClient(clientID);
        }
        catch (EClientNotRegistered ecnr) {
            String remoteBrokerAppID = RouterManager.getRemoteBrokerGSAppID(remoteNode, remoteBroker);
            String gsUserID = m_reg.getRouterManager().getGSUserID();
            String gsPWD = m_reg.getRouterManager().getGSPWD();
            ProgressPasswordUser principal = new ProgressPasswordUser(gsUserID, gsPWD);
            ClientSecurityContext csc = new ClientSecurityContext(principal, principal.getName(), remoteBrokerAppID, clientID, false, false, null, null, -1);
            remoteBrokerCC = lockAndAddEvent(clientID, csc);
            
            if (DEBUG) {
                debug("createRemodeBrokerCC: created CC for " + remoteNode + ", " + remoteBroker);
            }

            // Creating the broker client also makes sure the node client exists.
            createRemoteNodeCC(remoteNode);
        }
    }

    private IClientContext lockAndAddEvent(long clientID, ClientSecurityContext csc) {
        // The context is always unlocked after the connect event is logged, even if logging
        // throws.
        IClientContext remoteNodeCC = m_reg.lockContext(clientID, true, csc, null);
        try {
            m_reg.getLogManager().addEvent(new ConnectEvt(clientID, csc, false), false);
        }
        finally {
            remoteNodeCC.unlock();
        }
        
        return remoteNodeCC;
    }

    //called when a subscription request to a remote node failed.
    //the failure code is recorded on the topic only if the request is
    //not older than the last reconciliation with that node. The failure
    //is logged in any case.
    void onRequestFailure(int eventType, String node, String topic, GSVirtualClock requestVirtualClock, int failureCode, String reportingBroker) {

        // Failures of a reconciliation list arrive under this topic; they are never recorded on a
        // topic and are logged under a localized name.
        boolean reconciledSubjects = topic.equals("$ISYS.GSA.RECONCILED TOPICS");

        synchronized(m_reconciledNodeList) { 
            GSVirtualClock lastReconcile = (GSVirtualClock) m_reconciledNodeList.get(node);

            // A failure is recorded on the topic only when the node was never reconciled or the
            // request is not older than the last reconciliation; older failures are only logged.
            if(lastReconcile == null || requestVirtualClock.compareTo(lastReconcile) >= 0) {
                GSNodeInfo nodeInfo = (GSNodeInfo) m_proxySubscriptionList.get(node);
                if(!reconciledSubjects && nodeInfo != null) {
                    GSTopicInfo topicInfo = (GSTopicInfo) nodeInfo.getTopicInfoList().get(topic);
                    if(topicInfo != null) {
                        topicInfo.setFailureCode(failureCode);
                    }
                }
            }

            String topicStr = topic;
            if(reconciledSubjects) {
                topicStr = prAccessor.getString("RECONCILED_SUBJECTS");
            }

            //broker-notification-message
            if(BrokerComponent.getComponentContext() != null) {
                Object[] obj = {
                    Config.ROUTING_NODE_NAME,
                    Config.BROKER_NAME, reportingBroker, node, topicStr, Integer.toString(failureCode)
                };
                BrokerComponent.getComponentContext().logMessage(
                    MessageFormat.format(prAccessor.getString("REMOTE_SUBSCRIBE_FAILURE"), obj), 
                    Config.WARNING);
            }
        }
    }
    
    void onNodeReconciliation(String node, GSVirtualClock virtualClock) {
        synchronized(m_reconciledNodeList) { 
            m_reconciledNodeList.put(node, virtualClock);
        }
    }
    
    public void globalSubscribe(BrokerSubscription bs, boolean newSubscription, boolean suppressNotification, Vector addedSelectors, Vector removedSelectors,ISubject addedSubject,ISubject removedSubject) {
        doOperation(GSTransport.GS_SUBSCRIBE, bs, newSubscription, suppressNotification, addedSelectors, removedSelectors,addedSubject,removedSubject);
    }
    
    public void globalUnsubscribe(BrokerSubscription bs) {
        doOperation(GSTransport.GS_UNSUBSCRIBE, bs);
    }

    /**
     * Replace the rule for the topic by one with the given nodes.
     */
    public void setRule(String topic, Vector toNodes) {
        // Replacing a rule first removes the old rule and its proxy subscriptions, then adds the
        // new rule, whose subscriptions go out from internalAddRule.
        deleteRule(topic, toNodes);
        addRule(topic, convertNodes(toNodes), null);
    }
    
    /**
     * Delete the rule for the topic; toNodes is not used.
     */
    public void deleteRule(String topic, Vector toNodes) {
        deleteRule(topic);
    }

    public void deleteRule(String topic) {
        if (DEBUG) {
            debug("[deleteRule] topic = " + topic);
        }

        GSPropagationRule rule = null;

        GSPropagationRule[] rules = m_rulesTable.getRule(topic);
        if (rules != null && rules.length > 0) {
            // Only the first rule found for the topic is deleted.
            rule = rules[0];
            m_rulesTable.deleteRule(rule);
        }

        internalDeleteRule(rule);
    }

    public void deleteNodesFromRule(String topic, Vector deletedNodes)
    {
        if (DEBUG) {
            debug("[deleteNodesFromRule] topic = " + topic + ", nodes = " + deletedNodes);
        }

        GSPropagationRule rule = null;

        GSPropagationRule[] rules = m_rulesTable.getRule(topic);
        if (rules != null && rules.length > 0) {
            rule = rules[0];
            // Nodes are removed from the rule's own list before its string is rebuilt;
            // toNodeString gives null when no nodes are left.
            Vector nodeList = rule.getToNodeList();

            Enumeration nodes = deletedNodes.elements();
            while (nodes.hasMoreElements()) {
                String tbd = (String)nodes.nextElement();
                nodeList.remove(tbd);
            }

            rule.setToNodeListString(toNodeString(nodeList));

            if (DEBUG) {
                debug("[deleteNodesFromRule] topic = " + topic + ", NEW node list = " + rule.getToNodeListString() + "]");
            }
        }

        // Only the deleted nodes get proxy unsubscribes, not the nodes that remain on the rule.
        internalDeleteRule(rule, deletedNodes);
    }

    private String toNodeString(Vector nodeList)
    {
        if (nodeList == null || nodeList.isEmpty())
            return null;

        StringBuffer sb = new StringBuffer();

        Enumeration nodes = nodeList.elements();
        boolean needSeparator = false;

        while(nodes.hasMoreElements()) {
            if (needSeparator) sb.append(",");
            sb.append((String)nodes.nextElement());
            needSeparator = true;
        }

        return sb.toString();
    }

    /**
     * Send proxy unsubscribes for the local subscriptions
     * that intersect the deleted rule.
     */
    private void internalDeleteRule(GSPropagationRule rule) {
        internalDeleteRule(rule, null);
    }

    private void internalDeleteRule(GSPropagationRule rule, Vector toNodes) {
        if (rule == null) {
            return;
        }

        // With no local subscribers and no remote trackers there is nothing to propagate.
        if(m_localSubscriberCount == 0 && m_trackers.isEmpty()) {
            return;
        }

        // find all the subs that match this rule 

        Enumeration enu = m_reg.getAllSubscriptions();
        while (enu.hasMoreElements()) {
            BrokerSubscription bs = (BrokerSubscription)enu.nextElement();
            ISubject subject = bs.getSubject();

            //don't process system subjects & broker subscr.
            if (SessionConfig.isSystemSubject(subject) || subject.isSonicMQSubject() ||
                                                            bs.getClient().isInterbroker()) {
                    continue;
            }

            //if we have multi-subject here, match its subjects
            //one by one against the rule. nextSubject holds them.
            ISubject nextSubject = subject;
	    Iterator subjects = null;
            if(subject.isMultiSubject()) {
                subjects = subject.getMultiSubjects();
                nextSubject = (ISubject)subjects.next();
            }
               
            while(nextSubject != null) {
                //compute the intersect of the rule with this subscription and see if it
                //matches the rule which we are deleting.
                nextSubject = computeRuleIntersect(bs, rule, nextSubject);
                
                //a non-null intersect means this rule matches this bs
                if (nextSubject != null) {
                    if (DEBUG) {
                        debug("[deleteRule matches bs, rule ]" + rule.toString() + " [bs] " + subject);
                    }

                    // Uses the given nodes when there are any, else all the nodes of the rule.
                    doProxySubscription(GSTransport.GS_UNSUBSCRIBE, bs, nextSubject, toNodes != null ? toNodes : rule.getToNodeList(), false, false, null, null);
                }

                nextSubject = retrieveNextSubject(subjects);
            }
        }
    }

    public void enableForwading(boolean forwarding)
    {
        ENABLE_FORWARDING = forwarding;
        if (DEBUG) {
            debug("[enableForwading set to] " + forwarding);
        }
    }

    /**
     * Add a rule to the propagation rules table.
     */
    public void addRule(String topic, String toNode, String fromNode) {
        if (DEBUG) {
            debug("[addGSRule] topic = " + topic + " toNode = " + toNode);
        }

        GSPropagationRule rule = m_rulesTable.addRule(topic, toNode, fromNode);
        internalAddRule(rule);
    }

    public void addNodesToRule(String topic, Vector addedNodes)
    {
        if (DEBUG) {
            debug("[addNodesToRule] topic = " + topic + ", nodes = " + addedNodes);
        }

        GSPropagationRule[] rules = m_rulesTable.getRule(topic);
        if (rules != null && rules.length > 0) {
            GSPropagationRule rule = rules[0];
            rule.addMoreToNodes(toNodeString(addedNodes));
            if (DEBUG) {
                debug("[addNodesToRule] topic = " + topic + ", NEW node list = [" + rule.getToNodeListString() + "]");
            }
            // do this after the actual add
            internalAddRule(rule, addedNodes);
        }
    }

    private void internalAddRule(GSPropagationRule rule) {
        internalAddRule(rule, null);
    }

    private void internalAddRule(GSPropagationRule rule, Vector toNodes) {
        if (m_localSubscriberCount == 0 && m_trackers.isEmpty()) {
            return;
        }

        // for each subscription in the system determine whether a
        // remote subscription has to be issued. Note that we take 
        // the intersection of the rule and subscriptions to determine
        // a mapping.

        Enumeration enu = m_reg.getAllSubscriptions();
        ISubject subject = null;

        while (enu.hasMoreElements()) {
            BrokerSubscription bs = (BrokerSubscription)enu.nextElement();
            subject = bs.getSubject();

            //no system subjects come to the GS.
            if (SessionConfig.isSystemSubject(subject) || subject.isSonicMQSubject() || bs.getClient().isInterbroker()) {
                continue;
            }
            
            //if we have multi-subject here, match its subjects
            //one by one against the rule. nextSubject holds them.
	    Iterator subjects = null;
            ISubject nextSubject = null;
            if (bs.getSubject().isMultiSubject()) {
                subjects = bs.getSubject().getMultiSubjects();
                nextSubject = (ISubject)subjects.next();
            }
            else {
                nextSubject = bs.getSubject();
            }
            
            while (nextSubject != null) {
                nextSubject = computeRuleIntersect(bs, rule, nextSubject);
                
                //a non-null intersect means this rule matches this bs
                if (nextSubject != null) {
                    if (DEBUG) {
                        debug("[addRule matches bs, rule ]" + rule.toString() + " [bs] " + subject);
                    }
                    
                    doProxySubscription(GSTransport.GS_SUBSCRIBE, bs, nextSubject, toNodes != null ? toNodes : rule.getToNodeList(), true, false, null, null);
                }
                nextSubject = retrieveNextSubject(subjects);
            }
        }
    }
    
    private static ISubject retrieveNextSubject(Iterator subjects) {
	ISubject nextSubject = null;
        if (subjects != null && subjects.hasNext()) {
            nextSubject = (ISubject)subjects.next();
        } 
        else {
            //either we don't have a multisubject set, as indicated by
            //this being null, or we have reached the end of a
            //multisubject set, as indicated by hasNext() being false.
            nextSubject = null;
        }

        return nextSubject;
    }
    
    /*
     * Update rules interested in the topic with given nodes added/deleted 
     */
    public void updateRule(String topic, Vector addedNodes, Vector deletedNodes) {
        // Deletions run before additions, so a node in both lists ends up on the rule and gets
        // subscriptions.
        if((deletedNodes != null) && (! deletedNodes.isEmpty())) {	
            deleteNodesFromRule(topic, deletedNodes);
        }
        
        if((addedNodes != null) && (!addedNodes.isEmpty())) {
            addNodesToRule(topic, addedNodes);
        }
    }
    
    private void doOperation(int op, BrokerSubscription bs) {
        doOperation(op, bs, false, false, null, null, null, null);
    }
    
    /**
     * Enumerates the propagation rules table against the subscribe/unsubscribe 
     * request to determine whether a rule gets matched. If an intersect occurs,
     * then the subscribe/unsubscribe request to the remote node is actually done.
     *
     * Based on the value of op a subscribe/unsubscribe is done to the remote node
     * if an intersect occurs, else not.
     */
    private void doOperation(int op, BrokerSubscription bs, boolean newSubscription, boolean suppressNotification, Vector addedSelectors, Vector removedSelectors,ISubject addedSubject,ISubject removedSubject) {
        ISubject subject = null;

        if (bs == null || bs.getSubject() == null) {
            return;
        }

        // system subjects and those meant for the broker
        // are not propagated
        if (SessionConfig.isSystemSubject(bs.getSubject()) ||
                bs.getSubject().isSonicMQSubject()) {
            return;
        }

        if (bs.getClient().isInterbroker()) {
            // this is an IC-transport subscription from
            // some other broker/agent
            return;
        }

        subject = bs.getSubject();

        if (bs.getClient().getRemoteNode() != null) {
            if (op == GSTransport.GS_SUBSCRIBE) {
                if (DEBUG) {
                    debug("doOperation: [remote subscribe for subject] " + subject + " [ENABLE_GS_FORWARDING?] " + ENABLE_FORWARDING);
                }
            }
            else if (op == GSTransport.GS_UNSUBSCRIBE) {
                if (DEBUG) {
                    debug("doOperation: [remote unsubscribe for subject] " + subject + " [ENABLE_GS_FORWARDING?] " + ENABLE_FORWARDING);
                }
            }

            // remote node subscriptions are only
            // propagated when forwarding is enabled
            if (ENABLE_FORWARDING == false) {
                return;
            }
        }
        //this is a local subscription

        else if(op == GSTransport.GS_SUBSCRIBE) {
            if (newSubscription) {
                // Only new subscriptions raise the count, while every local unsubscribe lowers it;
                // the count is static and shared by every instance.
                m_localSubscriberCount++;
            }

            if (DEBUG) {
	    	debug("doOperation: [local subscribe for subject] " + subject + " m_localSubscriberCount= " + m_localSubscriberCount);
            }
        }
        else if(op == GSTransport.GS_UNSUBSCRIBE) {
            m_localSubscriberCount--;
            
            if (DEBUG) {
                debug("doOperation: [local unsubscribe for subject] " + subject + " m_localSubscriberCount= " + m_localSubscriberCount);
            }
        }

        if (m_rulesTable.isEmpty()) {
            // the rules tables is empty no assocs possible
            return;
        }

        Hashtable t = m_rulesTable.getRules();
        if ((t == null) || t.isEmpty()) {
            // no rules matched ..
            if (DEBUG) {
                debug("doOperation: no rules match with " + subject);
            }
            return;
        }

        Iterator subjects = bs.getSubject().getSingleSubjects(); 
        if (subjects != null) {
            while (subjects.hasNext()) {
                Enumeration rules = t.elements();
                ISubject nextSubject = (ISubject)subjects.next();

                //subjects intersecting the added subject are skipped here
                if (addedSubject != null && addedSubject.hasIntersect(nextSubject)) {
                    continue;
                }
                
                while (rules.hasMoreElements()) {
                    GSPropagationRule rule = (GSPropagationRule)rules.nextElement();
                    
                    // determine whether the rule is a match 
                    // with the subscription .. and perform
                    // subscribe/unsubscribe accordingly
                    ISubject iSubject = computeRuleIntersect(bs, rule, nextSubject);
                    
                    //a non-null intersect means this rule matches this bs
                    if (iSubject != null) {
                        debugIntersectionRule(rule);
                        doProxySubscription(op, bs, iSubject, rule.getToNodeList(), newSubscription, suppressNotification, addedSelectors, removedSelectors);
                    }
                }
            }
        }
            
        if(op == GSTransport.GS_SUBSCRIBE) {
            if( addedSubject != null && addedSubject.isSubjectSet()) {
                subjects = addedSubject.getSingleSubjects(); 
                while (subjects.hasNext()){
                    //subscribe the subjects that were added
                    Enumeration rules = t.elements();
                    ISubject nextSubject = (ISubject)subjects.next();
                    while (rules.hasMoreElements()) {
                        GSPropagationRule rule = (GSPropagationRule)rules.nextElement();
                        ISubject iSubject = computeRuleIntersect(bs, rule, nextSubject);
                        //a non-null intersect means this rule matches this bs
                        if (iSubject != null) {
                            debugIntersectionRule(rule);
                            doProxySubscription(op, bs, iSubject, rule.getToNodeList(), true, suppressNotification, null, null);
                        }
                    }
                }
            }
            
            if( removedSubject != null && removedSubject.isSubjectSet()) {
                subjects = removedSubject.getSingleSubjects(); 
                while (subjects.hasNext()){
                    //unsubscribe the subjects that were removed
                    Enumeration rules = t.elements();
                    ISubject nextSubject = (ISubject)subjects.next();
                    while (rules.hasMoreElements()) {
                        GSPropagationRule rule = (GSPropagationRule)rules.nextElement();
                        ISubject iSubject = computeRuleIntersect(bs, rule, nextSubject);
                        //a non-null intersect means this rule matches this bs
                        if (iSubject != null) {
                            debugIntersectionRule(rule);
                            // Removed subjects are unsubscribed with operation 2 even though op is
                            // a subscribe.
                            doProxySubscription(GSTransport.GS_UNSUBSCRIBE, bs, iSubject, rule.getToNodeList(), true, suppressNotification, addedSelectors, removedSelectors);
                        }
                    }
                }
            }
        }
        
        if (DEBUG) {
            dumpProxySubscriptionList();
            dumpRequestList();
        }
    }
    
    private void debugIntersectionRule(GSPropagationRule rule) {
        if (DEBUG) {
            debug("[intersection rule]" + rule.toString()); 
        }
    }
    
    private void reset() {
        if(DEBUG1) {
            debug("Starting reset(): m_trackers.size= " + m_trackers.size() + " " + Thread.currentThread().getName());
        }
        
        m_proxySubscriptionList.clear();
        m_requestList.clear();
        m_localSubscriberCount = 0;
        m_trackers.clear();
    }
    
    /**
     * Compute the intersect of the subscription subject and
     * this rule's topic, or null if there is none or the
     * subscription is from a remote node and forwarding is off.
     */
    private ISubject computeRuleIntersect(BrokerSubscription bs, 
                            GSPropagationRule rule, ISubject subject) {
        // a subscription from a remote node is only
        // matched when forwarding is enabled
        if (bs.getClient().getRemoteNode() != null && 
                matchForRemoteNode() == false) {
            return null;
        }

        return SubjectUtil.computeIntersectSubject(rule.getTopic(), subject);
    }

    private boolean matchForRemoteNode() {
        return ENABLE_FORWARDING;
    }

    /**
     * Send the proxy subscribe/unsubscribe for the intersected subject
     * to each of the given nodes.
     */
    private void doProxySubscription(int operation, 
                                                BrokerSubscription brokerSubscription, 
                                                ISubject iSubject, 
                                                Vector<String> nodeList, 
                                                boolean newSubscription, 
                                                boolean suppressNotification, 
                                                Vector<String> addedSelectorsParam, 
                                                Vector<String> removedSelectors) {
        String[] selectors = null;
        
        Enumeration toNodes = nodeList.elements();
        String toNode = null;
	    
        Vector<String> addedSelectors = addedSelectorsParam;
        if(operation == GSTransport.GS_SUBSCRIBE) {
            //callers that pass addedSelectors override the
            //selectors of the subscription
            if(addedSelectors == null) {
                if(brokerSubscription.getSelectorAtBroker()){
                    selectors = brokerSubscription.getSelectorStrings();
                    if(selectors != null) {
                        addedSelectors = new Vector(selectors.length);
                        for(String selector : selectors) {
	   	            addedSelectors.addElement(selector);
	                }
                    }
                    else {
                        //there is no selector 
                        addedSelectors = new Vector(1);
                        addedSelectors.addElement(EMPTY);
                    }
                }
                else {
                    addedSelectors = new Vector(1);
                    addedSelectors.addElement(EMPTY);
                }
            }
        }
        else{
            selectors = unsubscribe(brokerSubscription, removedSelectors, addedSelectors); 
        }
        
        while (toNodes.hasMoreElements()) {
            toNode = (String)toNodes.nextElement();
            
            if(skipTheNode( brokerSubscription, toNode)){
                continue;
            }
            
            if (operation == GSTransport.GS_SUBSCRIBE) {
                addOrUpdateProxySubscription(toNode, 
                                      iSubject.getLookupName(),
                                      newSubscription, 
                                      suppressNotification, 
                                      addedSelectors, 
                                      removedSelectors);
            } 
            else if(operation == GSTransport.GS_UNSUBSCRIBE) {
                deleteProxySubscription(toNode, 
                                      iSubject.getLookupName(),
                                      suppressNotification,
                                      selectors);
            }
        }
    }
    
    private boolean skipTheNode(BrokerSubscription brokerSubscription, String toNode) {
        // Never propagates to this node, back to the node the subscription came from, or to a node
        // that is not a configured routing connection.
        if(toNode.equals(m_localNodeName)) {
            //no propagation onto our own node.
            return true;
        }

        //no propagation back to the remote node the subscription came from.
        if( (brokerSubscription.getClient().getRemoteNode() != null) && 
            (brokerSubscription.getClient().getRemoteNode().equals(toNode)) ) {
            if(DEBUG) {
                debug(SKIPPING_GSA_PROPAGATION+brokerSubscription.getClient().getRemoteNode()+" for "+brokerSubscription.getSubject());
            }
            return true;
        }

        if (!isConfiguredNode(toNode)) {
            if (DEBUG) { 
                debug(UNKNOWN_NODE_ERROR+ toNode);
            }
            return true;
        }
        return false;
    }

    //selectors to unsubscribe: a single match selector "" if selectors
    //are being added, else the removed selectors, else the selectors
    //of the subscription.
    private static String[] unsubscribe(BrokerSubscription brokerSubscription, Vector<String> removedSelectors, Vector<String> addedSelectors) {
        String[] selectors;
        // Given added selectors, a single empty selector is unsubscribed; else the removed
        // selectors; else the subscription's own selectors, or an empty selector when it has none.
        if(addedSelectors != null) {
            selectors = new String[1];
            selectors[0] = EMPTY;
        }
        else {
            if(removedSelectors != null){
                selectors = new String[removedSelectors.size()];
                for(int i = 0; i < removedSelectors.size(); i++) {
                    selectors[i] = removedSelectors.get(i);
                }
            }
            else {
                //none are getting removed, old set of selectors stays
                if(brokerSubscription.getSelectorAtBroker()) {
                    selectors = brokerSubscription.getSelectorStrings();
                    if(selectors == null) {
                        selectors = new String[1];
                        selectors[0] = EMPTY;
                    }
                }
                else {
                    //there is no selector 
                    selectors = new String[1];
                    selectors[0] = EMPTY;
                    }
                }
        }
        return selectors;
    }

    private void addOrUpdateProxySubscription(String node, 
                                       String topic, 
                                       boolean newSubscription, 
                                       boolean suppressNotification, 
                                       Vector addedSelectors, 
                                       Vector removedSelectors) {

        GSNodeInfo ni = (GSNodeInfo)m_proxySubscriptionList.get(node);

        if (ni == null) {
            ni = new GSNodeInfo(node);
            m_proxySubscriptionList.put(node, ni);
        }

        boolean updateNeeded = ni.addOrUpdateTopic(topic, newSubscription, 
                addedSelectors, removedSelectors);

        // No request is sent when the node's topic info did not change.
        if (!updateNeeded) {
            //nothing changed from last time .. don't send anything out
            return;
        }

        if (!ni.isConfigured()) {
            // this node was not known and not configured
            if (DEBUG) { 
                debug(UNKNOWN_NODE_ERROR+ node); 
            }
            return;
        }

        GSTopicInfo topicInfo = (GSTopicInfo)ni.getTopicInfoList().get(topic);
        // The request carries every selector now held for the topic on that node, not only the
        // added ones.
        String selectorsToSend[] = topicInfo.getSelectors();

        GSRequest req = new GSRequest(Config.ROUTING_NODE_NAME, Config.BROKER_NAME, 
            node, topic, selectorsToSend, GSTransport.GS_SUBSCRIBE, null);

        req.setSuppressNotification(suppressNotification);

        m_requestSender.sendRequest(req);

        if (DEBUG1 == true) {
            String sels = collectSelectorsToSend(selectorsToSend);
            debug("addOrUpdateProxySubscription: [sending request #] " + req.getVirtualClockStr() + " [to node] " + node + " [topic] " + topic + " [selectors] " + sels);
        }

        // put the GSRequest in the GSRequest list
        m_requestList.put(buildRequestKey(req), req);
        ni.register(req);
    }

    private void deleteProxySubscription(String node, 
                                               String topic, 
                                               boolean suppressNotification,
                                               String[] selectors) {

        GSNodeInfo ni = (GSNodeInfo)m_proxySubscriptionList.get(node);

        if (ni == null) {
            return;
        }

        boolean updateNeeded = ni.deleteTopic(topic, selectors);
        // The node entry is dropped once it has no topics, but ni is still used below for this
        // request.
        if(ni.getTopicInfoList().isEmpty()) {
            m_proxySubscriptionList.remove(node);
        }

        if (!updateNeeded) {
            //nothing changed from last time .. don't send anything out
            return;
        }
 
        GSTopicInfo topicInfo = (GSTopicInfo) ni.getTopicInfoList().get(topic);

        if (!ni.isConfigured()) {
            //cant send anything to a node that is unconfigured 
            if(DEBUG) {
                debug(UNKNOWN_NODE_ERROR + node);
            }
            return;
        }

        // Nothing is sent unless a subscribe request for this node and topic is on record.
        GSRequest req = (GSRequest)m_requestList.get( buildRequestKey(node, topic));
        if(req == null){
            return;
        }

        // With no topic info left an unsubscribe is sent and the stored subscribe is removed;
        // otherwise a new subscribe with the remaining selectors replaces it.
        if (topicInfo == null) {

            //no selectors are left for the node/topic pair, so an
            //unsubscribe request for the topic is sent to the node.

            req = new GSRequest(Config.ROUTING_NODE_NAME, Config.BROKER_NAME, 
                       node, topic, null, GSTransport.GS_UNSUBSCRIBE, null);

            //remove the key in any case.
            m_requestList.remove( buildRequestKey(node, topic));
            ni.unregister(req);
            if (DEBUG1 == true) {
                debug("deleteProxySubscription: [sending unsubscribe request #] " + req.getVirtualClockStr() + " to [node] " + node + " [topic] " + topic);
            }
        }
        else {
            //we still have some remaining subscribers for this node topic pair.
            //resubscribe with the selectors of the remaining subscribers.
            String[] selectorsToSend = topicInfo.getSelectors();
            req = new GSRequest(Config.ROUTING_NODE_NAME, Config.BROKER_NAME,
                        node, topic, selectorsToSend, GSTransport.GS_SUBSCRIBE, null);

            req.setSuppressNotification(suppressNotification);

            if (DEBUG1 == true) {
                String sels = collectSelectorsToSend(selectorsToSend);
                debug("deleteProxySubscription: [sending request #] " + req.getVirtualClockStr() + " [to node] " + node + " [topic] " + topic + " [selectors] " + sels);
            }

            m_requestList.put(buildRequestKey(req), req);
            ni.register(req);
        }

        m_requestSender.sendRequest(req);
    }

    private static String collectSelectorsToSend(String[] selectorsToSend) {
        String sels = null;
        if (selectorsToSend != null) {
            sels = EMPTY;
            for (int j = 0; j < selectorsToSend.length; j++) {
                sels = sels + "," + selectorsToSend[j];
            }
        }
        return sels;
    }

    void dumpProxySubscriptionList() {
        System.out.println("[ProxySubscriptionList Dump]: ");
        Enumeration enums = this.m_proxySubscriptionList.elements();
        while (enums.hasMoreElements()) {
            ((GSNodeInfo)enums.nextElement()).dump();
        }
    }

    void dumpRequestList() {
        System.out.println("[RequestList Dump]: ");
        Enumeration enums = this.m_requestList.elements();
        while (enums.hasMoreElements()) {
            ((GSRequest)enums.nextElement()).dump();
        }
    }

    /**
     * Create a key for this (Opcode, Node, Topic). This is unique based
     * on the assumption that the node and topic do not have the sequence ::
     */
    static String buildRequestKey(String node, String topic) {
        return buildRequestKey(node, topic, 1);
    }

    static String buildRequestKey(String node, String topic, int opcode) {
        // Example: opcode 1, node "N1", topic "a.b" give "1$N1::a.b".
        return opcode+"$"+node + "::" + topic;
    }

    static String buildRequestKey(GSRequest req) {
        return buildRequestKey(req.getRemoteNodeName(), req.getTopic(), req.getOpCode());
    }

    static String convertNodes(Vector nodes) {
        Enumeration enu = nodes.elements();
        String toNodesString = EMPTY;
        while (enu.hasMoreElements()) {
            String aNode = (String)enu.nextElement();
            // Example: nodes A, B and C give "A,B,C"; an empty vector gives an empty string.
            toNodesString = (toNodesString.length() == 0) ? aNode : toNodesString + "," + aNode;
        }
        return toNodesString;
    }

    //is the node one of the configured sonic routing nodes
    private boolean isConfiguredNode(String nodeName) {
        Vector allNodes = getAllRoutingNodes();
        // Both sides are interned strings; Vector.contains compares with equals.
        return allNodes.contains(nodeName.intern());
    }

    /**
     * Get all the sonic remote nodes defined in the configfile.
     */
    static Vector getAllRoutingNodes() {
        Vector nodeNames = new Vector();
        try {
            Vector routings = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnections(); 
            RoutingConnectionInfo r =  null;

            int numMatches = routings.size();

            for(int i = 0; i < numMatches; i++) {
                //get next matching routing connection parameters
                r =  (RoutingConnectionInfo) (routings.elementAt(i));

                // Only routing connections of type ROUTE_TYPE_SONIC count as routing nodes; on an
                // error the nodes found so far are returned.
                if (r.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_SONIC) {
                    nodeNames.add(r.getRoutingNodeName().intern());
                }
            }
        }
        catch(Exception e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        return nodeNames;
    }

    public GSNodeInfo getNodeInfo(String node) {
        return (GSNodeInfo)m_proxySubscriptionList.get(node);
    }
    
    public void onFailedConnection(IRemoteBroker rb) {
	//if this is a neighbor connection, then we don't have bookkeeping for them.
        if(rb.isNeighbor()) {
            return;
        }
        
        m_expirationManager.onFailedConnection(rb);
    }
    
    public void onFailedConnectInitiation(IRemoteBroker rb) {
	//if this is a neighbor connection, then we don't have bookkeeping for them
        if(rb.isNeighbor()) {
            return;
        }

        m_expirationManager.onFailedConnectInitiation(rb);
    }
    
    public void notifyRemoteNodeWayOutUpdate(String remoteNode) {
        m_expirationManager.notifyRemoteNodeWayOutUpdate(remoteNode);
    }
    
    
    public void onNewConnection(IRemoteBroker rb, boolean inbound) {
        if(rb.isNeighbor()) {
          /* neighbor broker */
          if (DEBUG) {
              debug("onNewConnection: Neighbor connected"+ (inbound ? "(inbound):" : "(outbound):") + rb.getBrokerName());
          }
          m_transport.sendGSIBReconciliationList((INeighbor)rb);
          return;
        } else {

            if(DEBUG) {
              debug("onNewConnection: Remote Node connected"+ (inbound ? "(inbound):" : "(outbound):") + rb.getNodeName()+":"+rb.getBrokerName());
            }

            m_expirationManager.onNewConnection(rb, inbound);
        }
    }

    //updates the match statistics of the remote node subscription and
    //sends a ping once more than half the routing queue size has matched.
    public void onSubjectMatch(BrokerSubscription bs, IMgram m) {

        if(bs instanceof MergedBrokerSubscription == false) {
            return;
        }

    	if (m_routingQ == null) {
    		m_routingQ = m_reg.getQueueProc().getRoutingQueue();
    	}
    	
    	// Example: with a 10 MB routing queue a ping is sent once more than 5 MB of messages have
    	// matched, and the statistics start again.
    	long pingThreshold = m_routingQ.getMaxQueueSizeInBytes() / 2;	
    	
        String rn = bs.getClient().getRemoteNode();

        GSTracker nodeTracker = locateGSTracker(rn, bs.getTopic());

        boolean pingNow = false;
        if(nodeTracker != null) {
            // The stats are reset under the tracker's lock, while the ping is sent outside it.
            synchronized(nodeTracker) {
                nodeTracker.messageMatched(m);

                if(nodeTracker.getMessageMatchSize() > pingThreshold) {
                    nodeTracker.resetMatchStats();
                    pingNow = true;
                }
            }

            if(pingNow) {
                m_transport.sendPing(bs);
            }
        }
    }

    public GSTransport getTransport() {
	return m_transport;
    }

    public GSOrphanedMessageChecker getGSOrphanedMessageChecker()
    {
        return m_gsOrphanedMessageChecker;
    }

    public GSRoutingQueueListener getRoutingQueueListener()
    {
        return m_routingQueueListener;
    }

    public void allocateGSTracker(MergedBrokerSubscription mbs)
    {
        String node = mbs.getClient().getRemoteNode();
        synchronized (m_trackers)  {
            GSTracker t = new GSTracker(node, mbs);
            GSTracker nt = (GSTracker)m_trackers.get(node);

            // The node's parent tracker is created with its first topic; expiration monitoring
            // starts only once start() has run.
            if (nt == null) {        	
                nt = new GSTracker(node);
                m_trackers.put(node, nt);
                if (m_started)
                    m_expirationManager.startExpirationMonitoring(node);
            }     

            // add the child to the parent
            nt.addChild(mbs.getTopic(), t);
        }
    }

    public void freeGSTracker(MergedBrokerSubscription mbs) {
        String node = mbs.getClient().getRemoteNode();
        synchronized (m_trackers) {
            GSTracker nt = (GSTracker)m_trackers.get(node);

            if (nt != null) {
                nt.removeChild(mbs.getTopic());
                // if this was the only child - remove the parent as well
                // prevents leaks
                if (nt.hasChildren() == false) {
                    m_trackers.remove(node);

                    if (m_started)
                        m_expirationManager.stopExpirationMonitoring(node);
                }
            }
        }
    }

    public GSTracker locateGSTracker(String node, String topic) {
        GSTracker nt = (GSTracker)m_trackers.get(node);
        if (nt == null) {
            return null;
        }

        return nt.getChild(topic);
    }

    public GSTracker locateGSTracker(String node) {
        return (GSTracker)m_trackers.get(node);
    }


    public ArrayList getRemoteSubscriptionSummary(String prefix, boolean getAllNodes)
    {
        boolean useFilter = (prefix != null && prefix.length() > 0);
        ArrayList al = new ArrayList();

        synchronized(m_trackers) {
            Enumeration enu = m_trackers.elements();
            GSTracker nt = null;
            while (enu.hasMoreElements()) {
                nt = (GSTracker)enu.nextElement();
                if (useFilter && (nt.getRemoteNodeName().startsWith(prefix) == false)) {
                    continue;
                }

                IRemoteSubscriptionSummary s = RuntimeDataFactory.createRemoteSubscriptionSummary(nt.getRemoteNodeName(), nt.getMessageCount(), nt.getMessageSize(), true);

                al.add(s);         
            }

            if (!getAllNodes) {
                return al;
            }

            Enumeration routingNodes = getAllRoutingNodes().elements();
            String nodeName = null;

            while (routingNodes.hasMoreElements()) {
                nodeName = (String)routingNodes.nextElement();
                // Configured nodes without a tracker are listed with zero counts, after the nodes
                // that have subscriptions.
                if ((useFilter && nodeName.startsWith(prefix) == false) || m_trackers.get(nodeName) != null) {
                    continue;
                }

                IRemoteSubscriptionSummary s = RuntimeDataFactory.createRemoteSubscriptionSummary(nodeName, 0, 0, false);

                al.add(s);         
            }
        }

        return al;
    }

    public ArrayList getRemoteSubscriptionSummary(String prefix) {
        return getRemoteSubscriptionSummary(prefix, false);
    }

    public ArrayList getRemoteSubscriptionTopics(String node, String pattern) {

        ArrayList al = new ArrayList();
        GSTracker nt = (GSTracker)m_trackers.get(node);

        if (nt == null) {
            return al;
        }

        int[] pvec = null;
        int[] tvec = null;

        // An empty pattern or "#" lists every topic; otherwise only topics whose match vector is a
        // subset of the pattern's are listed.
        boolean useFilter = (pattern != null && pattern.length() > 0 && !pattern.equals("#"));

        if (useFilter) {
            pvec = SubjectUtil.computeMatchVector(pattern, true);
        }

        synchronized (nt) {
            Enumeration enu = nt.getChildren();
            while (enu.hasMoreElements()) {
                GSTracker tracker = (GSTracker)enu.nextElement();
                if (!useFilter) {        			
                    al.add(tracker.getTopic());
                    continue;
                }

                // now if the pattern matches the topic
                tvec = SubjectUtil.computeMatchVector(tracker.getTopic(), true);
                try {
                    if (SubjectUtil.isSubset(tvec, pvec)) {        	        		
                        al.add(tracker.getTopic());
                    }
                } 
                catch (Exception ex) {

                }
            }
        }

        return al;
    }

    public ArrayList getTrackers(String node) {

        GSTracker nt = (GSTracker)m_trackers.get(node);
        ArrayList al = new ArrayList();

        if (nt == null) {
            return al;
        }

        synchronized (nt) {
            SubscriptionData s = new SubscriptionData(nt.getClientId(), 
                                nt.getTopic(), nt.getSelectors(), nt.getSelectorAtBroker(), nt.getMessageCount(), nt.getMessageSize());
            al.add(s);

            Enumeration enu = nt.getChildren();
            while (enu.hasMoreElements()) {
                GSTracker tracker = (GSTracker)enu.nextElement();

                s = new SubscriptionData(tracker.getClientId(), 
                                         tracker.getTopic(), tracker.getSelectors(), tracker.getSelectorAtBroker(), tracker.getMessageCount(), tracker.getMessageSize());
                al.add(s);
            }
        }

        return al;
    }

    // All remote node specific subscriptions, collected from
    // the contributors of each remote node client's merged subscriptions
    public Enumeration getAllRemoteSubscriptionsPerBroker() {
        Vector v = new Vector();
        Enumeration nodeEnum = null;

        synchronized (m_trackers) {
            // The table is cloned so each node's client context can be locked without holding
            // m_trackers.
            nodeEnum = ((Hashtable)m_trackers.clone()).elements();
        }

        while (nodeEnum.hasMoreElements()) {
            GSTracker nt = (GSTracker)nodeEnum.nextElement();
            String rn = nt.getRemoteNodeName();

            long cid = m_reg.getRouterManager().getRemoteNodeGSClientID(rn);
            IClientContext cc = m_reg.lockContext(cid);
            if (cc != null) {
                try {
                    //grab all the merged based subscriptions from this GS client.
                    Hashtable msubs = cc.getSubscriptions();

                    Enumeration msubEnum = msubs.elements();
                    BrokerSubscription bs;
                    while (msubEnum.hasMoreElements()) {
                        bs = (BrokerSubscription)msubEnum.nextElement();

                        if (bs instanceof MergedBrokerSubscription == false) {
                            continue;
                        }

                        MergedBrokerSubscription mbs = (MergedBrokerSubscription)bs;

                        // the contributors of this merged subscription
                        LongHashTable bsubs = mbs.getContributors();

                        // do a shallow clone on the contributors of this one
                        LongHashTable shallowClone = null;
                        synchronized (bsubs) {
                            // The contributors are cloned under their own lock so they can be read
                            // without holding it.
                            shallowClone = (LongHashTable)bsubs.clone();
                        }

                        Enumeration enu = shallowClone.elements();
                        while (enu.hasMoreElements()) {
                            bs = (BrokerSubscription)enu.nextElement();
                            v.add(bs );
                        }
                    }
                }
                finally {
                    cc.unlock();
                }
            }
        }

        return v.elements();
    }

    public Vector getGSRules(String prefix) {

        boolean useFilter = (prefix != null && prefix.length() > 0);
        Vector rules = new Vector();

        synchronized (m_rulesTable) {
            Enumeration enu = m_rulesTable.getRules().elements();

            while (enu.hasMoreElements()) {
                GSPropagationRule aRule = (GSPropagationRule)enu.nextElement();
                if (useFilter && aRule.getTopic().startsWith(prefix) == false) {
                    continue;
                }
                rules.addElement(aRule);
            }
        }

        return rules;        
    }
    
    public boolean isStarted() {
        return m_started;
    }
	
    public void processUndeliveredInterceptor(IMgram mgram, int reasonParam) throws InterruptedException {
        int reason = reasonParam;

        // only handled on an active broker
        if (!BrokerStateManager.getBrokerStateManager().isActive())
            return;

        if (m_transport.isGSASubscribe(mgram) == false && 
            m_transport.isGSAReconcile(mgram) == false) {
            return;
        }

        GSRequest gsRequest = null;
        String sourceBroker, sourceNode;
        String topicStr;

        try {
            DataInput in = mgram.getPayloadInputStreamHandle();

            if (m_transport.isGSASubscribe(mgram)) {
                gsRequest = GSRequest.deserialize(in);
                sourceNode = gsRequest.getHomeNodeName();
                sourceBroker = gsRequest.getHomeBrokerName();
                topicStr = gsRequest.getTopic();
            }
            else {
                in.readByte();
                int mask = in.readInt();
                in.readInt();
                sourceNode = in.readUTF();//sourceNode
                sourceBroker = in.readUTF();//brokerName

                String topic = "$ISYS.GSA.RECONCILED TOPICS";
                topicStr = prAccessor.getString("RECONCILED_SUBJECTS");
                GSVirtualClock masterReconcileClock = GSVirtualClock.unserialize(in);

                gsRequest = new GSRequest(sourceNode, sourceBroker, 
                        mgram.getRouting(), topic, new String[0],
                        GSTransport.GS_SUBSCRIBE, masterReconcileClock);

                // Bit 8 of the reconcile mask suppresses the failure notification.
                if ((mask & GSTransport.GS_XFER_SUPPRESS_FAILURE_NOTIFICATION_MASK) == GSTransport.GS_XFER_SUPPRESS_FAILURE_NOTIFICATION_MASK) {
                    gsRequest.setSuppressNotification(true);
                }
                else {
                    gsRequest.setSuppressNotification(false);
                }
            }
        }
        catch (IOException ex) {
            if (DEBUG) {
                debug("processUndelivered: malformed remote subscribe request");
            }
            return;
        }

        // mgram getRouting is the remote node
        String remoteNode = mgram.getRouting();

        // Reason 18 is reported as reason 20.
        if(reason == 18)
            reason = 20;

        if (!gsRequest.getSuppressNotification()) {        
            BrokerManagementNotificationsHelper.sendRemoteSubscribeFailureNotification(
                    sourceBroker, sourceNode, Config.BROKER_NAME, 
                    remoteNode, topicStr, reason);
        }

        getRequestSender().sendRequestFailure(gsRequest, remoteNode, reason, 
                Config.BROKER_NAME);
    }
    
    public class GSStandbyRequestSender implements IGSRequestSender
    {
	public void start()
	{
	    return;
	}

	public void shutdown()
	{
	    return;
	}

        public void sendRequest(IGSRemoteRequest request)
	{
	    return;
	}

        public void sendRequestFailure(GSRequest gsRequest, String remoteNode, int reason, String reportingBroker)
	{
	    return;
	}
    }

    // Sends queued requests to their remote nodes, one queue per node.
    // A node's queue is moved to the blocked list when the send is nacked
    // by flow control, and back when the node resumes.

    public class GSRequestSender extends DebugThread implements FlowControlListener, IFlowController, IGSRequestSender 
    {
        FlowControlManager m_flowControlManager = null;
        Hashtable m_toBeSentList = new Hashtable();
        Hashtable m_blockedList = new Hashtable();
        Hashtable m_resumedList = new Hashtable();
        boolean m_blocked = false;

        boolean m_running = false;

        private final Lock nackLock = new ReentrantLock();

        GSRequestSender(FlowControlManager flowControlManager) {
            super("GSRequestSender");
            m_flowControlManager = flowControlManager; 
        }

        /**
         * start the threads
         */
        public void start()
        {
            if (m_running) {
                return;
            }

            super.start();
            m_running = true;
        }

        /**
         * shutdown threads
         */
        public void shutdown()
        {
            if (!m_running) {
                return;
            }

            super.shutdown();
            m_running = false;
        }

        private final String getNodeName(IMgram mgram)
        {
            return mgram.getRoutingHandle().getRouting();
        }

        public void nack(IMgram mgram, IAgentQueue target)
        {
            nack(mgram, mgram.getEnqueuedSize(), target, null);
        }

        /**
         * Obtain the mutex lock to do nack operation.
         *
         * @return true if lock successfully acquired.
         */
        public boolean lock() {
            return gracefullyLock(INITIAL_LOCK_TIMEOUT, true);
        }

        /**
         * Release the mutex lock to do nack operation.
         */
        public void unlock() {
            try {
                nackLock.unlock();
            }
            catch(IllegalMonitorStateException imse) {
                SessionConfig.logMessage("Caller unexpected call unlock when there " +
                        "is no lock. Ignore it.", imse, SessionConfig.getLevelInfo());
            }
        }

        /**
         * Try to obtain lock with a retry mechanism.
         */
        boolean gracefullyLock(int seconds, boolean retry) {

            try {
                // The nack lock is first tried for INITIAL_LOCK_TIMEOUT seconds; on a timeout it
                // retries exactly once for RETRY_LOCK_TIMEOUT seconds, so a caller waits at most 5
                // + 30 = 35 seconds before giving up.
                boolean lockSuccess = nackLock.tryLock(seconds, 
                        TimeUnit.SECONDS);

                if (lockSuccess) {
                    //lock obtained
                    return true;
                }
                else {
                    SessionConfig.logMessage("Fail to acquire lock. Time taken is: " +
                            seconds + " seconds", SessionConfig.getLevelWarning());
                    if (!retry) {
                        //invoker should give up
                        return false;
                    }

                    return gracefullyLock(RETRY_LOCK_TIMEOUT, false);
                }

            }
            catch(InterruptedException e) {
                //thread interrupted
                SessionConfig.logMessage("Thread interrupted when acquire lock. It " +
                        "is unexpected.", e, SessionConfig.getLevelWarning());
                // The interrupt flag is restored so that callers further up still see the
                // interruption after the lock attempt gives up.
                Thread.currentThread().interrupt();

                //something wrong happened, no lock.
                return false;

            }

        }

        /**
         * Move the node's queue to the blocked list and register
         * with the FlowControlManager for the resume.
         */
        public void nack(IMgram mgram, int size, IAgentQueue target, String[] blockedRoutes) 
        {
            try {
                // The result of lock() is not checked, so internalNack runs even when the lock was
                // not obtained; unlock() then tolerates the IllegalMonitorStateException that
                // follows.
                lock();
                internalNack(mgram, size, target, blockedRoutes);
            }
            finally {
                unlock();
            }
        }

        /**
         * m_blocked is read by threadMain right after m_transport.sendRequest returns; a nack
         * arriving during that send keeps the sent request at the head of its node queue so it is
         * resent after the resume.
         */
        private synchronized void internalNack(IMgram mgram, int size, IAgentQueue target, String[] blockedRoutes)
        {
            //so the sent request is not removed from its queue.
            m_blocked = true;

            String localDest = target.getQueueAddress();
            String node = null;
            node = getNodeName(mgram);

            if (DEBUG) {
                debug("Received a nack for node " + node);
            }

            // The node's queue moves as a whole, so requests queued later for a blocked node are
            // appended to the blocked queue by sendRequest and are not picked up by getNextRequest
            // until onQueueResume moves it back.
            IndexedList nodeQueue = (IndexedList) m_toBeSentList.remove(node);

            if (nodeQueue != null) {
                m_blockedList.put(node, nodeQueue);

                if (DEBUG) {
                    debug("Moved queue for node " + node + " to blocked list");
                }

            }
            m_flowControlManager.addFlowControlListener(this, localDest, node, size, blockedRoutes);
        }

        public void block(IMgram m, int size, IAgentQueue target, String[] blockedRoutes)
        {
            return;
        }

        public void block(IMgram mgram, IAgentQueue target)
        {
            return;
        }

        /**
         * Have the FlowControlManager check to see whether the destination is
         * globally blocked  
         */
        public boolean checkGlobalBlocked(String localDestination, IMgram mgram)
        {
            String node = getNodeName(mgram);

            synchronized (this) {
                // check for a queue resume
                if (m_resumedList.get(node) != null) {
                    m_resumedList.remove(node);
                    if (DEBUG) {
                        debug("Removed node " + node + " from resumed list");
                    }
                    return true;
                }
            }

            boolean notBlocked = (m_reg.getFlowControlManager().isDestinationGloballyBlocked(localDestination)== false);

            if (DEBUG) {
                debug("Node " + node + " is" + (notBlocked ?  " not" : "" ) + " globally blocked");
            }

            return notBlocked;
        }

        public boolean isDestinationLocalBlocked(IMgram mgram)
        {
            return false;        
        }

        public void onResumeReply(IMgram m) throws EMgramFormatError 
        {
          return;
        }

        public void disconnect()
        {
            return;
        }

        /**
         * Add the blocking destinations to the list passed in by the caller
         * @param al An ArrayList to add destinations to. 
         */
        public void addBlockingDestinations(ArrayList al)
        {
            synchronized (this) {
                if (m_blockedList.isEmpty()) {
                    return;
                }

                Iterator iter = m_blockedList.keySet().iterator();
                while (iter.hasNext()) {
                    String node = (String) iter.next();
                    al.add(node);
                }
            }
            return;
        }

        /** Moves a blocked node's queue back to the to be sent list;
         * returns false if the node was not blocked.
         */
        public boolean onQueueResume(Object destKey, String localDestination, int size)
        {
            String node = (String) destKey;

            if (DEBUG) {
                debug("Received resume for node " + node);
            }

            synchronized (this) {
                // A resume for a node that is not on the blocked list is ignored and reported as
                // false.
                if (m_blockedList.get(node) != null)  {
                    IndexedList nodeQueue = (IndexedList) m_blockedList.remove(node);

                    if (nodeQueue != null) {
                        m_toBeSentList.put(node, nodeQueue);

                        if (DEBUG) {
                            debug("Moved queue for node " + node + " back to to be sent list");
                        }
                    }
                    // The resume marker is consumed by the next checkGlobalBlocked for this node.
                    m_resumedList.put(node, new Integer(size));
                    this.notifyAll();
                    return true;
                }
                else {
                    if (DEBUG) {
                        debug("WARNING: Not locally blocked, resume ignored: " + node);
                    }
                    return false;
                }
            }
        }

        //assume the connection is up
        public boolean isConnected()
        {
            return true;
        }

        public void sendRequestFailure(GSRequest gsRequest, String remoteNode, int reason, String reportingBroker)
        {
            m_transport.sendRequestFailure(gsRequest, remoteNode, reason, reportingBroker);
        }

        public void sendRequest(IGSRemoteRequest request)
        {
            synchronized (this) {
                if (request instanceof GSRequest) {
                    GSRequest gr = (GSRequest) request;
                    // Only requests without a virtual clock get a new one, so requests renumbered
                    // by updateAllVCs keep their common clock.
                    if (gr.getVirtualClock() == null) {
                        gr.setVirtualClock(GSVirtualClock.assignVirtualClock());                
                    }
                }

                String node = request.getRemoteNodeName();
                String key = request.getUniqueKey();

                // get the node queue
                IndexedList nodeQueue = (IndexedList) m_toBeSentList.get(node);

                if (DEBUG) {
                    debug("Received request for node " + node + ", key " + key + ", op " + request.opStr());
                }

                if (nodeQueue == null) {
                    // check to see if this node is blocked
                    nodeQueue = (IndexedList) m_blockedList.get(node);

                    if (DEBUG && nodeQueue != null) {
                        debug("Found node queue on blocked list");
                    }
                }
                else if (DEBUG) {
                    debug("Found node queue on to be sent list");
                }

                if (nodeQueue == null) {
                    // did not find node queue
                    // add the request to a new queue
                    nodeQueue = new IndexedList();
                    m_toBeSentList.put(node, nodeQueue);

                    if (DEBUG) {
                        debug("Created node queue");
                    }
                }

                // now at this point we have established a requestlist for
                // this node if it wasnt there before
                if (request.preNodeQueueInsertionInterceptor(nodeQueue)) {
                  // interceptor did not handle case
                    nodeQueue.appendNoDup(key, request); 
                }

                this.notifyAll();
            }
        }

        private IGSRemoteRequest getNextRequest() throws java.lang.InterruptedException {
            IGSRemoteRequest request = null;

            synchronized (this) {
                // Waits on this monitor until sendRequest or onQueueResume calls notifyAll; only
                // queues on the to be sent list are scanned, never blocked ones.
                while (request == null) {
                    // check for one in all the to be sent lists
                    // loop all lists when fall through, then wait
                    if (m_toBeSentList.isEmpty() == false) {
                        Enumeration enu = m_toBeSentList.elements();
                        IndexedList nodeQueue;

                        while (enu.hasMoreElements()) {
                            nodeQueue = (IndexedList) enu.nextElement();
                            if (nodeQueue.count() > 0) {
                                // The head is taken but not removed; threadMain removes it only
                                // after a send that was not nacked.
                                request = (IGSRemoteRequest) nodeQueue.head().obj;
                                break;
                            }
                        }
                    }

                    if (request == null) {
                        this.wait();
                    }
                }
            }

            return request;
        }

        public void threadMain() {
            IGSRemoteRequest request = null;

            if (DEBUG) {
                debug("GSRequestSender thread started");
            }

            while (isShuttingDown() == false) {
                try {
                    request = getNextRequest();

                    if (request != null) {
                        // a nack during the send sets m_blocked
                        m_blocked = false;
                        m_transport.sendRequest(request, this);

                        if(m_blocked == false) {
                            if (DEBUG) { 
                                debug(" Sent request for node " + request.getRemoteNodeName() + ", key " + request.getUniqueKey() + ", op " + request.opStr());
                            }

                            // remove from queue
                            String node = request.getRemoteNodeName();

                            synchronized (this) {
                                IndexedList nodeQueue = (IndexedList) m_toBeSentList.get(node);

                                if (nodeQueue != null) {
                                    // Removal is by unique key, so a request that was replaced in
                                    // the queue under the same key is removed along with the one
                                    // that was sent.
                                    nodeQueue.remove(request.getUniqueKey());

                                    if (DEBUG) {
                                        debug("Removed sent request from node queue");
                                    }

                                    // Empty node queues are dropped so getNextRequest does not
                                    // scan them and a later request creates a fresh queue.
                                    if (nodeQueue.count() == 0) {
                                        m_toBeSentList.remove(node);

                                        if (DEBUG) {
                                            debug("Removed empty node queue");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch(java.lang.InterruptedException iex) {
                    if (isShuttingDown()) {
                        return;
                    }
                }
            }
        }

        public String getBlockedDestinationsAsString() {
            Hashtable blockedListCopy = null;
            synchronized (this) {
                // Returns null unless the last send was nacked and at least one node is blocked;
                // the copy lets the string be built outside the monitor.
                if (!m_blocked) {
                    return null;
                }

                if (m_blockedList.isEmpty()) {
                    return null;
                }

                blockedListCopy = (Hashtable) m_blockedList.clone();
            }

            StringBuffer resultBuffer = new StringBuffer();
            boolean first = true;
            Iterator iter = blockedListCopy.keySet().iterator();
            while (iter.hasNext()) {
                String node = (String) iter.next();

                if (first)  {
                    first = false;
                }
                else  {
                    resultBuffer.append(", ");
                }

                resultBuffer.append(node).append(" (node)");
            }
            return resultBuffer.toString();
        }
    }

    /*
     * notify GSManager of routing configuration change
     */
    public void IRoutingConfigChanged(RoutingConnectionInfo newRouting, RoutingConnectionInfo oldRouting)
    {
        if (oldRouting == null && newRouting != null) {
            //adding
            String newRoutingNodeName = newRouting.getRoutingNodeName();
            addRouting(newRoutingNodeName);

            if (DEBUG) {
                debug("GSManager.IRoutingConfigChanged(), [adding new routing : ] " + newRoutingNodeName);
            }
        }
        else if (newRouting == null && oldRouting != null) {
            // deleting 

            String oldRoutingNodeName = oldRouting.getRoutingNodeName();
            deleteRouting(oldRoutingNodeName);

            if (DEBUG) {
                debug("GSManager.IRoutingConfigChanged(), [deleting routing : ] " + oldRoutingNodeName);
            }
        }

    }

    /*
     * Set the routing config index
     */
    public void setRoutingConfigIndex(int index)
    {
        m_routingConfigIndex = index;

        if (DEBUG) {
            debug("GSManager.setRoutingConfigIndex() set to " + index);
        }
    }
    
    /*
     * Get the routing config index
     */
    public int getRoutingConfigIndex()
    {
        return m_routingConfigIndex;
    }
    
    private void addRouting(String nodeName)
    {
        addDeleteRouting(nodeName, "ADD");
    }
    
    private void deleteRouting(String nodeName)
    {
        addDeleteRouting(nodeName, "DELETE");
    }
    
    /*
     * add / delete the subscription to the new routing 
     */
    private void addDeleteRouting(String nodeName, String op)
    {
        
        // Routing changes matter only when there are local subscribers or remote trackers.
        if (m_localSubscriberCount == 0 && m_trackers.isEmpty()) {
            if (DEBUG) {
                debug("GSManager.addDeleteRouting found no subscriber, no need to do more..");
            }
            return;
        }
        
        //find all the rules contain the nodeName
        Vector rules = m_rulesTable.findRulesContain(nodeName); 
        
        Enumeration ruleEnum = rules.elements();
        
        if (DEBUG) {
            debug("GSManager.addDeleteRouting found " + rules.size() + " rules contain node " + nodeName);
        }
        
        while (ruleEnum.hasMoreElements()) {
            GSPropagationRule r = (GSPropagationRule)ruleEnum.nextElement();    
            
            //create new rule that just has one to node for processing
            GSPropagationRule newRule = new GSPropagationRule(r.getTopic(), nodeName);
            
            if (op.equals("ADD")) {
                if (DEBUG) {
                    debug("GSManager.addDeleteRouting, [call internalAddRule for topic: ] " + newRule.getTopic());
                }
                internalAddRule(newRule);
            } else if (op.equals("DELETE")) {
                if (DEBUG) {
                    debug("GSManager.addDeleteRouting, [calling internalDeleteRule for topic: ] " + newRule.getTopic());
                }
                
                internalDeleteRule(newRule);
            }
        }
    }
}
