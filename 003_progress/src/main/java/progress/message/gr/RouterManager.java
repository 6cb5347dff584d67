package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentAdminConnection;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EUnknownLogEventType;
import progress.message.broker.GuarQAckDoneEvt;
import progress.message.broker.GuarQAckXchgEvt;
import progress.message.broker.IClientContext;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.InDoubtQMsgReenqueueEvt;
import progress.message.broker.InterbrokerHook;
import progress.message.broker.LogEvent;
import progress.message.broker.LogManager;
import progress.message.broker.QueueMsgSendEvt;
import progress.message.broker.RoutingConfiguration;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInterrupted;
import progress.message.client.EUserAlreadyConnected;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IRoutingDBQ;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.FTReflectionOperation;
import progress.message.ft.ReplicationManager;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.security.SecurityBean;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.xonce.IMsgTracker;

public class RouterManager extends DebugObject {
    private static final String    GR_APPID_PREFIX                    = "GR$";

    private static final String    GS_APPID_PREFIX                    = "GS$";

    private static final String    RTINDOUBT_SET_MON                  = "RTINDOUBT_SET_MON";

    private static final long      DELAY                              = TimeUnit.SECONDS.toMillis(1);
    private static final String    IN_DOUBT_BROKER_CONNECTED_BACK_ON_LIST = "In-Doubt broker connected or pending connect, putting back on list: ";
    private static final String    CONNECTION_FAILURE                 = "Connection failure: ";
    private static final String    RBUSER_NOT_FOUND                   = "RBUSER_NOT_FOUND";
    private static final String    UNSPECIFIED_USER                   = "<unspecified user>";
    private static final String    UNSPECIFIED_NODE                   = "<unspecified node>";
    private static final String    UNSPECIFIED_UID                    = "<unspecified uid>";
    private static final String    RTAUTH_NODE_PERMISSION_REMOTE      = "RTAUTH_NODE_PERMISSION_REMOTE";
    private static final String    UNSPECIFIED_BROKER                 = "<unspecified broker>";
    private static final String    INDOUBT_RECONN_FAILURE             = "INDOUBT_RECONN_FAILURE";
    private static final String    EXIT_THIS_THREAD                   = "Exit this thread";

    private LongHashTable          m_remoteBrokers                    = null;
    private LongHashTable          m_connectingRemoteBrokers          = null;
    private Object                 m_dummyObject;

    private RouterSession          m_routerSession                    = null;
    private AgentRegistrar         m_reg                              = null;
    private AgentAdminConnection   m_aac                              = null;
    private RouteForwarder         m_rtf                              = null;
    RoutingConfiguration           m_rc                               = null;
    private LogManager             m_logmgr                           = null;
    private BrokerDatabase         m_brokerdb                         = null;
    private IRoutingDBQ            m_routingDBQ                       = null;
    private InDoubtRetryQueue      m_inDoubtBrokers                   = null;
    private boolean                m_stopping                         = false;
    IMessageProtection             m_mp                               = null;
    byte[]                         m_tempMessageKeyBuffer             = null;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The "kk" field is
     * the 1-24 hour of the day.
     */
    private static final ThreadLocal<SimpleDateFormat>     DATE_PARSER_THREAD_LOCAL           = new ThreadLocal<SimpleDateFormat>() {
                                                                                                        protected SimpleDateFormat initialValue() {
                                                                                                            return new SimpleDateFormat(
                                                                                                                    "yy/MM/dd kk:mm:ss");
                                                                                                        }
                                                                                                    };


                                                                                                    InDoubtReconnect               inDoubtReconnect                   = null;
                                                                                                    private HttpOutboundHelper     m_httpHelper                       = null;
                                                                                                    private RoutingTargetFactory   m_nonHTTPRoutingTargetFactory      = null;
                                                                                                    private boolean DEBUG1 = (debugFlags & 0x40) > 0;

                                                                                                    /**************************************
                                                                                                     * Construction
                                                                                                     **************************************/
                                                                                                    public RouterManager(
                                                                                                            AgentRegistrar reg,
                                                                                                            LogManager logmgr,
                                                                                                            AgentAdminConnection aac)
                                                                                                            throws EDatabaseException {

                                                                                                        super(DebugState.GLOBAL_DEBUG_ON ? "RouterManager"
                                                                                                                : null);
                                                                                                        m_reg = reg;
                                                                                                        m_aac = aac;
                                                                                                        m_logmgr = logmgr;
                                                                                                        m_rc = m_reg
                                                                                                                .getRoutingConfig();
                                                                                                        m_remoteBrokers = new LongHashTable();
                                                                                                        m_connectingRemoteBrokers = new LongHashTable();
                                                                                                        m_dummyObject = new Object();
                                                                                                        m_inDoubtBrokers = new InDoubtRetryQueue();
                                                                                                        m_rtf = new RouteForwarder(this);
                                                                                                        m_httpHelper = new HttpOutboundHelper(
                                                                                                                m_reg, this);
                                                                                                        m_nonHTTPRoutingTargetFactory = new SonicMQTargetFactory(
                                                                                                                this,
                                                                                                                m_reg, null);
                                                                                                        if (Config.ENABLE_HTTP_DIRECT) {
                                                                                                            m_httpHelper
                                                                                                            .loadHttpRemoteBrokerFactoryFromDS(m_nonHTTPRoutingTargetFactory);
                                                                                                        }

                                                                                                        // init message protection
                                                                                                        try {
                                                                                                            // Without a message protection instance the manager
                                                                                                            // cannot be built, so the failure is logged and
                                                                                                            // turned into an assertion failure.
                                                                                                            m_mp = AbstractCipherSuite
                                                                                                                    .getNewMessageProtectionInstance();
                                                                                                        } catch (Exception e) {
                                                                                                            BrokerComponent.getComponentContext()
                                                                                                            .logMessage(
                                                                                                                    e,
                                                                                                                    Config.WARNING);
                                                                                                            throw new EAssertFailure(
                                                                                                                    e);
                                                                                                        }
                                                                                                        // Allocate a temporary buffer to hold
                                                                                                        // binary message encryption keys
                                                                                                        m_tempMessageKeyBuffer = new byte[m_mp
                                                                                                                .getSecretKeyLength()];
                                                                                                    }

                                                                                                    public HttpOutboundHelper getHttpHelper() {
                                                                                                        return m_httpHelper;
        }

        public void loadRegisteredRemoterBrokersFromDataStore()
                throws EDatabaseException {
            m_brokerdb = m_reg.getBrokerDatabase();
            m_routingDBQ = m_brokerdb.getIRoutingDBQ();
            Vector list = m_routingDBQ.getRemoteBrokers();
            for (int i = 0; i < list.size(); i++) {
                // Each stored row is an Object[] laid out as cid (Long), url, ftPeerUrl, user,
                // password, node and broker, in that order.
                Object[] data = ( Object[]) list.elementAt(i);
                long cid = ((Long) data[0]).longValue();
                String url = (String) data[1];
                String ftPeerUrl = (String) data[2];
                String user = (String) data[3];
                String password = (String) data[4];
                String node = (String) data[5];
                String broker = (String) data[6];
                RemoteBroker rb = new RemoteBroker(this, cid, node, broker,
                        url, ftPeerUrl, user, password);
                m_remoteBrokers.put(cid, rb);
            }
        }

        /**
         * Removes the entry under the registry lock. On broker shutdown the disk record is left in
         * place.
         */
        private void deleteRemoteBroker(long cid) {
            synchronized (m_remoteBrokers) {
                m_remoteBrokers.remove(cid);
                deleteRegistryRecordCheckingShutdown(cid);
            }
        }

        /**
         * Start the router manager.
         * 
         * @exception EGeneralException
         *                Error starting RouterManager.
         */
        public void start() throws EGeneralException {
            IRemoteBroker irb = null;
            m_routerSession = new RouterSession(m_aac);
            MessageHandler mh = new MessageHandler();
            mh.setName("RouterManager msg handler");
            mh.bind("$SYS.GR.CONVERT",
                    new ConvertToRouter(m_reg, this));
            m_aac.addMessageHandler(mh);
            mh.getSession().subscribe(
                    "$SYS.GR.CONVERT");
            mh.getSession().subscribe(
                    "$ISYS.GR.ACK_EXCHANGE");

            // Place all stored remote brokers as in-doubt.
            long inDoubtTime = System.currentTimeMillis();
            // On start, every persisted broker with pending in-doubt state is queued for immediate
            // retry. All others are dropped from memory and deleted from disk. The keys are
            // iterated from a clone because the loop removes entries.
            synchronized (m_remoteBrokers) {
                // do not delete brokers from disk if in-doubt state pending
                Enumeration enumeration = ((LongHashTable) m_remoteBrokers.clone())
                        .keys();
                while (enumeration.hasMoreElements()) {
                    long cid = ((Long) enumeration.nextElement()).longValue();
                    irb = (IRemoteBroker) m_remoteBrokers.get(cid);
                    if (irb.hasInDoubtState()) {
                        irb.setInDoubtTime(inDoubtTime);
                        m_inDoubtBrokers.addElement(irb, 0);
                    } else {
                        m_remoteBrokers.remove(cid);
                        deleteRegistryRecord(cid);
                    }
                }
            }

            // include interbroker neighbors - add neighbors with pending
            // in-doubt state to list
            if (InterbrokerHook.isSet()) {
                INeighbor[] narray = Interbroker.getInterbroker()
                        .getAllNeighbors();
                for (int ii = 0; ii < narray.length; ii++) {
                    irb = (IRemoteBroker) narray[ii];
                    if (irb.hasInDoubtState()) {
                        irb.setInDoubtTime(inDoubtTime);
                        m_inDoubtBrokers.addElement(irb, 0);
                    }
                }
            }
        }

        private void performDeleteRemoteBroker(long cid)
                throws EDatabaseException {
            ReplicationManager mgr = AgentRegistrar
                    .getAgentRegistrar()
                    .getReplicationManager();

            // The replication operation is issued before the local database change so that a
            // standby can apply the same delete. It runs only when replication is configured and
            // currently allowed.
            if (Config.REPLICATED && mgr.okToReplicate()) {
                FTReflectionOperation op = FTMgramFactory
                        .createReflectionOperation();
                op.addMethod(3,
                        "deleteRemoteBroker",
                        IRoutingDBQ.s_deleteRemoteBroker
                        .toArray(new Class[0]),
                        new Object[] { new Long(cid) });
                mgr.replicateFTRelectionOp(op);
            }
            m_routingDBQ.deleteRemoteBroker(cid);
        }

        /**
         * Start the router threads.
         */
        public void startThreads() {
            // Cleared before the thread starts, so an EInterrupted during a reconnect is retried
            // rather than ending the new thread.
            m_stopping = false;
            inDoubtReconnect = new InDoubtReconnect();
            inDoubtReconnect.start();
        }

        /**
         * Stop the router threads.
         */
        public void stopThreads() {
            // Set before shutdown so that an interrupted reconnect in progress is treated as an
            // exit request.
            m_stopping = true;
            if (inDoubtReconnect != null) {
                inDoubtReconnect.shutdown();
            }
        }

        /**
         * Expire all in-doubt messages for the given routing broker.
         * 
         * @param irb
         *            Given broker.
         */
        private void expireInDoubt(IRemoteBroker irb)
                throws InterruptedException {
            if (DEBUG) {
                debug("Expiring in-doubt messages for " + irb);
            }

            irb.expireInDoubt();
        }

        /**
         * Create a RemoteBroker.
         * <p>
         * Construct an unregistered remote broker against a particular node's
         * connect info, using the HTTP target factory when HTTP direct is
         * enabled and the non-HTTP factory otherwise.
         * 
         * @param connectInfo
         *            Connect info of the target remote broker.
         * @param pendingQueueName
         *            Pending queue name for the new broker.
         * @return <code>IRemoteBroker</code> instance, or null if no factory
         *         is available.
         */
        IRemoteBroker createRemoteBroker(
                RoutingConnectionInfo connectInfo,
                String pendingQueueName) {
            if (DEBUG) {
                debug("Constructing unregistered RemoteBroker for "
                        + connectInfo);
            }
            if (Config.ENABLE_HTTP_DIRECT) {
                RoutingTargetFactory httpFactory = m_httpHelper
                        .getTargetFactory();
                if (httpFactory == null)
                    return null;
                else
                    return httpFactory.createRoutingTarget(connectInfo,
                            pendingQueueName);
            } else {
                if (m_nonHTTPRoutingTargetFactory == null)
                    return null;
                else
                    return m_nonHTTPRoutingTargetFactory.createRoutingTarget(
                            connectInfo, pendingQueueName);
            }
        }

        /** Mark a broker as connecting */
        public synchronized void addConnectingBroker(long cid)
                throws EAlreadyConnecting {
            if (m_connectingRemoteBrokers.get(cid) != null) {
                throw new EAlreadyConnecting(String.valueOf(cid));
            }
            m_connectingRemoteBrokers.put(cid, m_dummyObject);
        }

        /** Remove a broker's connecting entry */
        public synchronized void removeConnectingBroker(long cid) {
            m_connectingRemoteBrokers.remove(cid);
        }

        /**
         * Get local userID for outgoing connection to given node. May return the
         * AUTHENTICATED user, in which case the certificate holder name is
         * returned.
         * 
         * @param node
         *            Given node.
         * @param myCertificateCommonName
         *            Certificate holder name.
         * @return local userID for outgoing connection to node
         */
        public String getUserIDForNode(String node,
                String myCertificateCommonName) {
            String userName = getUserIDForNode(node);
            // The certificate name replaces AUTHENTICATED only when it is non-empty.
            // myCertificateCommonName must not be null.
            if (userName.equals("AUTHENTICATED")
                    && !myCertificateCommonName.equals("")) {
                return myCertificateCommonName;
            }
            return userName;
        }

        /**
         * Get local userID for outgoing connection to given node. May return the
         * AUTHENTICATED user, in which case the certificate holder name is NOT
         * returned.
         * 
         * @param node
         *            Given node.
         * @return local userID for outgoing connection to node
         */
        public String getUserIDForNode(String node) {
            // Need to go to routing conf based on node name
            RoutingConnectionInfo connectInfo = m_reg.getRoutingConfig()
                    .getRoutingConnection(node);
            if (connectInfo != null) {
                return connectInfo.getUserName();
            } else {
                // If connecting node is not in our routing table, then try to
                // authenticate the connection as AUTHENTICATED user
                return "AUTHENTICATED";
            }
        }

        /**
         * Get local password for outgoing connection to given node
         * 
         * @param node
         *            Given node.
         * @return local password for outgoing connection to node
         */
        public String getPasswordForNode(String node) {
            // Need to go to routing conf based on node name
            RoutingConnectionInfo connectInfo = m_reg.getRoutingConfig()
                    .getRoutingConnection(node);
            // No password is sent for unknown nodes or for the AUTHENTICATED user. Both cases
            // return the empty string, never null.
            if (connectInfo != null
                    && !connectInfo.getUserName()
                    .equals("AUTHENTICATED")) {
                return connectInfo.getPassword();
            } else {
                // If connecting node is not in our routing table, or uses the
                // AUTHENTICATED user, then the password is empty
                return "";
            }
        }

        /**
         * Get local router AppID. This is the AppID that is used to identify
         * the router's clientID.
         * 
         * @return Local router AppID.
         */
        public static String getLocalRouterAppID() {
            return (getRouterAppID(Config.ROUTING_NODE_NAME,
                    Config.BROKER_NAME));
        }

        /**
         * Gets the GS AppID for the specified remote node
         * 
         * @param node
         *            Remote node name
         * @return GS appid for the specified node
         */
        public static String getRemoteNodeGSAppID(String node) {
            return (getRouterAppID(node, "",
                    GS_APPID_PREFIX));

        }

        /**
         * Gets the GS AppID for the specified remote broker
         * 
         * @param node
         *            Remote node name
         * @param broker
         *            Remote broker name
         * @return GS appid for the specified broker
         */
        public static String getRemoteBrokerGSAppID(String node, String broker) {
            return (getRouterAppID(node, broker, GS_APPID_PREFIX));

        }

        /**
         * Get dst router AppID.
         * <p>
         * The syntax is "GR$dest node$dest broker".
         * 
         * @param node
         *            destination node.
         * @param broker
         *            destination broker.
         * @return String with destination router AppID.
         */
        public static String getRouterAppID(String node, String broker) {
            return (getRouterAppID(node, broker, GR_APPID_PREFIX));
        }

        /**
         * Get a router AppID with a specific prefix
         * 
         * @param node
         *            destination node.
         * @param broker
         *            destination broker.
         * @param prefix
         *            AppID prefix.
         * @return String with destination router AppID.
         */
        public static String getRouterAppID(String node, String broker,
                String prefix) {

            // Node names cannot contain '.' inside an AppID, so dots are stored as '"' and the
            // extract methods turn them back. For example, node "a.b" with broker "br" gives
            // "GR$a\"b$br". Node names must not contain '$', or the node part cannot be parsed
            // back.
            String validatedNodeName = validateNodeName(node);


            String appId = prefix + validatedNodeName
                    + "$" + broker;
            return appId;
        }

        /**
         * Is the appID a router.
         * <p>
         * A router appid will start with "GR$".
         * 
         * @param appID
         *            The appID to be checked.
         * @return True if string is a router appid.
         */
        public static boolean isRouterAppID(String appID) {
            if (appID.startsWith(GR_APPID_PREFIX)) {
                return true;
            }
            return false;
        }

        /**
         * Is the appID a remote node group service appID
         * <p>
         * A remote node group service AppID will start with "GS$" and end with
         * "$" (no broker name)
         * 
         * @param appID
         *            The appID to be checked.
         * @return True if string is a remote node group service appid.
         */
        public static boolean isRemoteNodeGSAppID(String appID) {
            if (appID.startsWith(GS_APPID_PREFIX)) {
                int prefixLen = GS_APPID_PREFIX.length();
                int endOfNodeName = appID.indexOf(
                        "$",
                        prefixLen);
                // True only when the first '$' after the prefix is the last character. For
                // example, "GS$n$" gives true and "GS$n$b" gives false.
                if ((endOfNodeName != -1)
                        && ((endOfNodeName + 1) == appID.length())) {
                    // no broker name in this AppID
                    return true;
                }
            }
            return false;
        }

        /**
         * Extract the node name from a remote node service AppID
         * 
         * @param appID
         *            Service AppID
         * @return remote node name (null, if not a remote node GS appID)
         */
        public static String getRemoteNodeFromGSAppID(String appID) {
            if (appID.startsWith(GS_APPID_PREFIX)) {
                int prefixLen = GS_APPID_PREFIX.length();
                int endOfNodeName = appID.indexOf(
                        "$",
                        prefixLen);
                if (endOfNodeName != -1) {
                    String nodeName = appID.substring(prefixLen, endOfNodeName);
                    return (nodeName.replace('"', '.'));
                }
            }
            return null;
        }

        /**
         * Extract the broker name from a remote broker service AppID
         * 
         * @param appID
         *            Broker service AppID
         * @return remote broker name (null, if not a remote broker GS appID)
         */
        public static String getRemoteBrokerFromGSAppID(String appID) {
            return getRemoteBrokerFromAppID(appID);
        }

        /**
         * Extract the broker name from a router AppID
         * 
         * @param appID
         *            Router AppID
         * @return remote broker name (null, if not a router appID)
         */
        public static String getRemoteBrokerFromAppID(String appID) {
            if (appID.startsWith(GR_APPID_PREFIX)
                    || appID.startsWith(GS_APPID_PREFIX)) {
                // The broker name is whatever follows the last '$'. For example, "GR$n$b" gives
                // "b", and "GS$n$" gives null because nothing follows the '$'.
                int startOfBrokerName = appID
                        .lastIndexOf("$");
                if (startOfBrokerName != -1) {
                    startOfBrokerName++;
                    if (startOfBrokerName > appID.length() - 1) {
                        // no broker name
                        return null;
                    } else {
                        return appID.substring(startOfBrokerName);
                    }
                }
            }
            return null;
        }

        /**
         * Extract the node name from a router AppID
         * 
         * @param appID
         *            Router AppID
         * @return remote node name (null, if not a router appID)
         */
        public static String getRemoteNodeFromGRAppID(String appID) {
            if (appID.startsWith(GR_APPID_PREFIX)) {
                int prefixLen = GR_APPID_PREFIX.length();
                int endOfNodeName = appID.indexOf(
                        "$",
                        prefixLen);
                if (endOfNodeName != -1) {
                    String nodeName = appID.substring(prefixLen, endOfNodeName);
                    return (nodeName.replace('"', '.'));
                }
            }
            return null;
        }

        /**
         * Validates the node name.
         * 
         * @param nodeName
         *            Name of the node to be validated
         * @return Validated node name
         */
        private static String validateNodeName(String nodeName) {
            String validatedNodeName = null;
            if (nodeName.indexOf(".") != -1) {
                // Replace dots with quotation marks
                validatedNodeName = nodeName.replace('.', '"');

            } else {
                validatedNodeName = nodeName;
            }
            return validatedNodeName;
        }

        /**
         * Gets the remote node GS clientID
         * <p>
         * The AppID is of the form "GS$nodename$" (no broker name), so it
         * addresses all brokers on the specified node.
         * 
         * @param remoteNode
         *            Name of the remote node
         * @return Remote Group Service CID
         */
        public long getRemoteNodeGSClientID(String remoteNode) {
            String appID = getRemoteNodeGSAppID(remoteNode);
            String userID = getGSUserID();

            return AddrUtil.stringToClientId(userID, appID);
        }

        /**
         * Get the user ID that is used for all remote GS connections.
         * 
         * @return String GS userID.
         */
        public String getGSUserID() {
            return Config.BROKER_UID;
        }

        /**
         * Get the PWD that is used for all remote GS connections. This is used
         * when connecting to a remote GS.
         * 
         * @return String Outbound GS PWD.
         */
        public String getGSPWD() {
            return Config.BROKER_PWD;
        }

        /**
         * Gets the remote broker GS clientID
         * <p>
         * The AppID is of the form "GS$nodename$brokername".
         * 
         * @param remoteNode
         *            Name of the remote node
         * @param remoteBroker
         *            Name of the remote broker
         * @return Remote Group Service CID
         */
        public long getRemoteBrokerGSClientID(String remoteNode,
                String remoteBroker) {
            String appID = getRemoteBrokerGSAppID(remoteNode, remoteBroker);
            String userID = getGSUserID();

            return AddrUtil.stringToClientId(userID, appID);
        }

        /**
         * Return the RouteForwarder which will manage this router manager's
         * messages.
         */
        public RouteForwarder getRouteForwarder() {
            return (m_rtf);
        }

        /**
         * Get our log manager.
         */
        LogManager getLogManager() {
            return (m_logmgr);
        }

        /**
         * Register a remote broker.
         * <p>
         * If the CID is already registered, the existing remote broker is
         * updated; otherwise a new remote broker is constructed and
         * registered. The registration is stored in the routing database.
         * 
         * @param cid
         *            long representing client ID.
         * @param url
         *            Broker URL.
         * @param userid
         *            Broker user name.
         * @param password
         *            Broker password.
         */
        RemoteBroker register(long cid, String url, String ftPeerUrl,
                String node, String broker, String userid, String password) {
            if (DEBUG) {
                debug("registering CID:" + cid + ", UID:" + userid + ", NODE:"
                        + node + ", URL:" + url);
            }

            // The whole lookup-and-store runs under the registry lock. Database failures are
            // ignored, so the in-memory entry can be updated even when persisting it fails.
            synchronized (m_remoteBrokers) {
                RemoteBroker old = (RemoteBroker) m_remoteBrokers.get(cid);
                if (old != null) {
                    if (DEBUG) {
                        debug("CID:" + cid + " already registered as " + old);
                    }
                    old.update(url, userid, password);
                    // keep the connect thread monitor from interrupting while the registry is updated
                    RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().getConnectThreadMonitor();
                    // Interruption by the connect thread monitor is suspended during the database
                    // write and restored afterwards only if it was previously enabled. A missing
                    // monitor skips both steps.
                    Boolean oldVal = retrieveOldVal(monitorThread);
                    try {
                        performUpdateRemoteBroker(cid,
                                url,
                                ftPeerUrl,
                                node,
                                broker,
                                userid,
                                password);
                    } catch (EDatabaseException e) {
                        // ignore
                    } finally {
                        configOkToInterruptToTrue(monitorThread, oldVal);
                    }
                    return (old);
                }
                RemoteBroker remote = new RemoteBroker(this, cid, node, broker,
                        url, ftPeerUrl, userid, password);
                m_remoteBrokers.put(cid, remote);
                // keep the connect thread monitor from interrupting while the registry is updated
                RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().getConnectThreadMonitor();
                Boolean oldVal = retrieveOldVal(monitorThread);
                try {
                    performAddRemoteBroker(cid,
                            url,
                            ftPeerUrl,
                            node,
                            broker,
                            userid,
                            password);
                } catch (EDatabaseException e) {
                    // ignore
                } finally {
                    configOkToInterruptToTrue(monitorThread, oldVal);
                }
                return (remote);
            }
        }

        private static Boolean retrieveOldVal( RemoteBrokerHelper.ConnectThreadMonitor monitorThread) {
            Boolean oldVal = null;
            if (monitorThread != null) {
                oldVal = monitorThread.setOkToInterrupt(false);
            }
            return oldVal;
        }

        /**
         * Restores only a previous true value. When the old value was false or unknown, the
         * monitor is left with interruption disabled.
         */
        private static void configOkToInterruptToTrue(
                RemoteBrokerHelper.ConnectThreadMonitor monitorThread, Boolean oldVal) {
            if (oldVal != null && oldVal.booleanValue()) {
                monitorThread.setOkToInterrupt(true);
            }
        }

        private void performUpdateRemoteBroker(long cid, String url,
                String ftPeerURL, String node, String broker, String userid,
                String password) throws EDatabaseException {
            ReplicationManager mgr = AgentRegistrar
                    .getAgentRegistrar()
                    .getReplicationManager();

            if (Config.REPLICATED && mgr.okToReplicate()) {
                FTReflectionOperation op = FTMgramFactory
                        .createReflectionOperation();
                op.addMethod(3,
                        "updateRemoteBroker",
                        IRoutingDBQ.s_addRemoteBrokerParams
                        .toArray(new Class[0]),
                        new Object[] { new Long(cid),
                        url,
                        ftPeerURL,
                        node,
                        broker,
                        userid,
                        password });

                mgr.replicateFTRelectionOp(op);
            }

            m_routingDBQ.updateRemoteBroker(cid,
                    url,
                    ftPeerURL,
                    node,
                    broker,
                    userid,
                    password);
        }

        private void performAddRemoteBroker(long cid, String url,
                String ftPeerURL, String node, String broker, String userid,
                String password) throws EDatabaseException {

            ReplicationManager mgr = AgentRegistrar
                    .getAgentRegistrar()
                    .getReplicationManager();

            if (Config.REPLICATED && mgr.okToReplicate()) {
                if (DEBUG) {
                    debug("performAddRemoteBroker okToReplicate CID:" + cid
                            + ", UID:" + userid + ", NODE:" + node + ", URL:"
                            + url);
                }
                FTReflectionOperation op = FTMgramFactory
                        .createReflectionOperation();
                op.addMethod(3,
                        "addRemoteBroker",
                        IRoutingDBQ.s_addRemoteBrokerParams
                        .toArray(new Class[0]),
                        new Object[] { new Long(cid),
                        url,
                        ftPeerURL,
                        node,
                        broker,
                        userid,
                        password });
                mgr.replicateFTRelectionOp(op);
            }

            m_routingDBQ.addRemoteBroker(cid,
                    url,
                    ftPeerURL,
                    node,
                    broker,
                    userid,
                    password);
        }

        /**
         * Check that given node is a routing user
         * 
         * @param user
         *            Given user.
         * @param node
         *            Given node.
         * @return True if user OK.
         */
        public boolean checkNodePermission(String user, String node) {
            SecurityBean secBean = m_reg.getSecurityBean();
            ProgressPasswordUser ppu = secBean
                    .getUser(user);
            if (ppu == null) { // User does not exist
                return (false);
            }
            return (secBean.isRoutingUserAuthorized(node, ppu));
        }

        /**
         * Get the router session.
         */
        RouterSession getRouterSession() {
            return m_routerSession;
        }

        /**
         * Return the registered remote broker with the given cid.
         */
        public IRemoteBroker getRemoteBroker(long cid) {
            RemoteBroker broker;
            synchronized (m_remoteBrokers) {
                broker = (RemoteBroker) m_remoteBrokers.get(cid);
            }

            return broker;
        }

        /**
         * Return the object that is synchronized while accessing the remote
         * broker registry
         */
        public Object getRBRegistrySyncObj() {
            return m_remoteBrokers;
        }

        /**
         * Return an Enumeration of all the registered remote brokers.
         */
        @SuppressWarnings("unchecked")
        public Enumeration getAllRemoteBrokers() {
            // Returns a snapshot, so brokers registered or removed later are not reflected and the
            // caller needs no lock.
            return ((LongHashTable) m_remoteBrokers.clone()).elements();
        }

        /**
         * Checks if the specified CID is a RemoteBroker
         * 
         * @param cid
         *            CID to check if RemoteBroker
         * @return true if it is a RemoteBroker; otherwise false
         */
        public boolean isRemoteBroker(long cid) {
            synchronized (m_remoteBrokers) {
                return m_remoteBrokers.get(cid) != null;
            }
        }


        /*******************************************************
         * Connect handling
         *******************************************************/

        /**
         * Handle a GR_CONVERT_TYPE mgram.
         * <p>
         * An initial convert mgram sets up the underlying connection of a
         * registered remote broker as a router connection.
         * <p>
         * A final convert mgram completes the conversion of a connection that
         * was already converted.
         * 
         * @param conn
         *            AgentConnection to convert to a router connection.
         * @param convertMgram
         *            to initiate the conversion
         * @exception EUnexpectedMgram
         *                Error with mgram received.
         */
        public void onConvertMgram(AgentConnection conn, IMgram convertMgram)
                throws EUnexpectedMgram {
            long code;

            // Convert mgram body layout: a long code at byte offset 0, the client ID at offset 8
            // (read by finalConvert) and a token at offset 16 (read by initConvert). A body too
            // short for a read is silently ignored.
            try {
                code = ArrayUtil.readLong(convertMgram.getRawBody(), 0);
            } catch (IndexOutOfBoundsException e) {
                return; // ignore
            }

            // Code 0 starts a conversion and code 1 finishes it. Any other value is rejected.
            switch ((int) code) {
            case 0:
                if (DEBUG) {
                    debug("Received initial GR_CONVERT mgram");
                }

                initConvert(conn, convertMgram);
                break;

            case 1:
                if (DEBUG) {
                    debug("Received final GR_CONVERT mgram");
                }

                finalConvert(conn, convertMgram);

                if (DEBUG) {
                    debug("Processed final GR_CONVERT mgram");
                }
                break;

            default:
                throw new EUnexpectedMgram(convertMgram);
            }
        }

        /**
         * Turns an accepted agent connection from a registered remote broker into a
         * RouterConnection. The old connection's settings are copied, the convert mgram is echoed
         * back, the old client ID is disconnected and the new connection is connected under the
         * remote broker's ID. Every path except the ignore and reject paths ends by throwing
         * ThreadDeath, so the calling listener thread exits and the new connection's own listener
         * takes over.
         */
        private void initConvert(AgentConnection old_con, IMgram convertMgram)
                throws EUnexpectedMgram {
            try {
                long cid = old_con
                        .getSecurityContext(convertMgram
                                .getChannel())
                                .getClientId();
                int channel = old_con.getChannel(cid);

                if (DEBUG) {
                    debug("received GR_CONVERT_TYPE mgram from CID:" + cid);
                }

                RemoteBroker remote = (RemoteBroker) getRemoteBroker(cid);
                if (remote == null) { // the CID is not in the local broker
                    // registry
                    return; // ignore this mgram
                }
                if (DEBUG) {
                    debug("converting " + remote);
                }

                long token;
                try {
                    token = ArrayUtil.readLong(convertMgram.getRawBody(),
                            16);
                } catch (IndexOutOfBoundsException e) {
                    return; // ignore
                }

                // Only a token the remote broker accepts allows conversion. Anything else is
                // rejected as an unexpected mgram.
                boolean ok = remote.okToConvert(token);
                if (DEBUG) {
                    debug(remote.toString() + " OK = " + ok);
                }

                // The token is sent back as part of the CONVERT_TYPE mgram.
                if (ok) { // Create a new routing connection, and get things
                    // moving from this side.
                    if (DEBUG) {
                        debug("Converting connection from " + remote
                                + " to routing connection");
                    }

                    AgentConnection new_con = null;
                    try {
                        new_con = new RouterConnection(old_con, remote);
                    } catch (IOException e) {
                        if (DEBUG) {
                            debug("Could not accept connection from " + remote
                                    + ": " + e);
                            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                        }

                        // The new connection could not be created, so close
                        // the incoming connection.
                        old_con.close();
                        if (DEBUG) {
                            debug("Closed incoming AgentConnection for " + cid);
                        }
                        return;
                    }

                    if (DEBUG) {
                        debug("Passive convert created "
                                + new_con.getListener()
                                + " for " + remote);
                    }

                    // Inherit negotiated product version from old con
                    new_con.setPartnerProductVersion(old_con.getPartnerProductVersion());

                    // Inherit acceptor agent from old connection
                    new_con.setAcceptor(old_con.getAcceptor());

                    // Mark the new router con with the remote broker. This
                    // way, disconnects on this conn can be handled.
                    new_con.setRemoteBroker(remote.getClientID());

                    // Inherit listener details from old con
                    RouterListener listener = (RouterListener) new_con.getAgentListener();
                    listener.setClientSessionVer(old_con.getAgentListener().getClientSessionVer());
                    new_con.setNegotiatedConnectParms(old_con.getNegotiatedConnectParms());

                    // Pass the client mgram version of the old con on to the
                    // new con
                    byte version = old_con.getAgentSender()
                            .getClientMgramVersion();
                    listener
                    .setClientMgramVer(version);

                    new_con.getAgentSender()
                    .setClientMgramVersion(version);

                    // now initialize new connection input streams
                    new_con.getAgentListener()
                    .copyInputStreams(old_con
                            .getAgentListener());


                    // Get the connection configuration from the routing
                    // connection table. Then use the config to correctly
                    // set the idle timeout on the new connection. If there
                    // is no entry in the routing conn table for this node,
                    // then use the global timeout value.
                    RoutingConnectionInfo connectInfo = null;

                    connectInfo = m_reg
                            .getRoutingConfig()
                            .getRoutingConnection(
                                    remote.getNodeName());
                    // Without a routing entry for the node, the global connect idle timeout
                    // applies.
                    if (connectInfo != null) {
                        new_con.setIdleTimeout(connectInfo.getTimeout());
                    } else {
                        new_con.setIdleTimeout(Config.CONNECT_IDLE_TIMEOUT);
                    }

                    // Set the client info from the old connection.
                    ClientSecurityContext csc = (ClientSecurityContext) old_con
                            .getSecurityContext(convertMgram
                                    .getChannel())
                                    .clone();
                    new_con.connectSuccess(channel, csc, csc.getClientId());
                    try {
                        // Limit violations are ignored so that routing connections are not refused
                        // by client connection limits.
                        new_con.checkLimits(0, csc.getAppid(), csc);
                    } catch (EConnectionLimitExceeded e) {
                        // ignored for routing connections
                    }

                    new_con.getAgentListener().setCommonSecurityContext(csc);

                    if (Config.ENABLE_QOPSECURITY) {
                        new_con.getAgentSender().initMessageProtection(
                                csc.getSessionKey());
                    }

                    // This mgram has the token in the body, so
                    // it is sent back to the router broker on the other
                    // side to authenticate the newly converted connection.
                    try {
                        if (DEBUG) {
                            debug("Returning GR_CONVERT_TYPE mgram to "
                                    + remote);
                        }

                        // The echoed mgram carries the token that lets the other side authenticate
                        // the converted connection. It must be sent before the old client ID is
                        // disconnected, since it goes out through that client.
                        m_reg.getClient(cid).sendThrough(convertMgram);
                        if (DEBUG) {
                            debug("GR_CONVERT_TYPE returned to " + remote);
                        }
                        m_reg
                        .prepareDisconnect(
                                cid,
                                4);
                        m_reg.disconnect(cid, true);

                        if (DEBUG) {
                            debug("Disconnected initial connection for "
                                    + remote + "(cid=" + cid + ")");
                        }
                        long id = remote.getClientID();

                        if (DEBUG) {
                            debug("Attempting to connect " + remote + " as " + id);
                        }
                        try {
                            m_reg.connect(id, new_con, false);
                        } catch (InterruptedException ie) {
                            throw new EInterrupted();
                        }

                        // Get routing broker client context
                        IClientContext cc = m_reg.getClient(id);
                        cc.setRemoteBroker();
                    } catch (EClientNotRegistered e) {
                        if (DEBUG) {
                            debug("Could not accept connection from " + remote
                                    + ": " + e);
                            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                        }

                        old_con.close();
                        new_con.close();

                        // Exit the current listener thread.
                        throw new ThreadDeath();
                    } catch (EGeneralException e) {
                        if (DEBUG) {
                            debug("Could not accept connection from " + remote
                                    + ": " + e);
                            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                        }

                        old_con.close();
                        new_con.close();

                        // Exit the current listener thread.
                        throw new ThreadDeath();
                    }

                    if (DEBUG) {
                        debug("Passive convert starting "
                                + new_con.getListener()
                                + " for " + remote);
                    }

                    // The new listener starts only after the connection is registered under the
                    // remote broker's ID.
                    new_con.startListener();
                    if (DEBUG) {
                        debug("Processed initial GR_CONVERT mgram - throwing ThreadDeath");
                    }
                    throw new ThreadDeath();
                } else {
                    throw new EUnexpectedMgram(convertMgram);
                }
            } catch (RuntimeException e) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                throw e;
            }
        }

        /**
         * Complete the conversion of a routing connection.
         * <p>
         * Looks up the remote broker by the client ID in the mgram, completes
         * the connect of its client context, logs the accepted connection and
         * starts message delivery.
         */
        private void finalConvert(AgentConnection new_conn,
                IMgram convertMgram) throws EUnexpectedMgram {
            RemoteBroker remote = null;

            try {
                long id;
                try {
                    id = ArrayUtil.readLong(convertMgram.getRawBody(),
                            8);
                } catch (IndexOutOfBoundsException e) {
                    return; // ignore
                }
                remote = (RemoteBroker) getRemoteBroker(id);

                // Nothing happens if no context is registered for the ID. When one is found it
                // stays locked through delivery start-up and is always unlocked in finally.
                IClientContext cc = m_reg.lockContext(id);
                if (cc != null) {
                    try {
                        if (DEBUG) {
                            debug("postConnect()ing ID:" + id + " with " + cc);
                        }
                        m_reg.postConnect(id, cc.getChannel());
                        remote.setClientContext(cc);

                        removeConnectingBroker(remote.getClientID());
                        new_conn.unsetRemoteBroker(remote.getClientID());
                        Object[] obj = {
                                Config.ROUTING_NODE_NAME,
                                Config.BROKER_NAME,
                                remote.getNodeName(),
                                remote.getBrokerName(),
                                DATE_PARSER_THREAD_LOCAL.get().format(
                                        new Date(System.currentTimeMillis())) };

                        BrokerComponent.getComponentContext().logMessage(
                                MessageFormat.format(
                                        prAccessor.getString("RTCONN_ACCEPTED"),
                                        obj),
                                        Config.INFO);

                        m_rtf.onNewConnection(remote, true);

                        // start the message delivery.
                        cc.startDelivery(null);
                        m_reg.getGSManager().onNewConnection(remote, true);
                    } finally {
                        cc.unlock();
                    }
                }
                // Any failure during completion is swallowed and only reported in debug mode, so
                // the convert mgram never propagates an error.
                return;
            } catch (Exception e) {
                if (DEBUG) {
                    debug("Unable to start new sender: " + e);
                    BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                }
                return;
            }
        }

        /*******************************************************
         * Mgram handling
         *******************************************************/

        /**
         * Handle a GR_ROUTEINFO_TYPE mgram received on the given connection
         * thread.
         * 
         * @param conn
         *            Destination connection.
         * @param routeInfoMgram
         *            IMgram.
         */
        public void onRouteInfoMgram(AgentConnection conn,
                IMgram routeInfoMgram) throws EUnexpectedMgram {
            long cid = conn.getClientId(routeInfoMgram.getChannel());

            IRemoteBroker remote = getRemoteBroker(cid);
            if (remote == null) {
                if (InterbrokerHook.isSet()) {
                    remote = Interbroker.getInterbroker().getNeighborByID(cid);
                }
                if (remote == null) {
                    throw new EUnexpectedMgram(routeInfoMgram);
                }
            }

            if (DEBUG) {
                debug("GR_ROUTEINFO_TYPE received from " + remote + " on "
                        + conn);
            }

            m_rtf.onMgram(remote, routeInfoMgram);
        }

        /*******************************************************
         * Disconnect management
         *******************************************************/

        /**
         * Disconnect from a dest router.
         * 
         * @param cid
         *            long representing cid.
         */
        public void disconnect(long cid, int reason) {
            RemoteBroker rb = null;
            synchronized (m_remoteBrokers) {
                // Lock order here is m_remoteBrokers first and then this, through the synchronized
                // removeConnectingBroker. Code that takes both must use the same order.
                removeConnectingBroker(cid);
                rb = (RemoteBroker) m_remoteBrokers.get(cid);
                if (rb != null) {
                    if (DEBUG) {
                        debug(rb.toString() + " disconnecting.");
                    }
                    rb.disconnect(reason);
                    // Reason codes 3, 2 and 1 are logged as normal events. Every other reason is
                    // logged as a lost connection at the more severe level and reported to the GS
                    // manager as a failure.
                    if (reason == 3) {

                        Object[] obj = {
                                Config.ROUTING_NODE_NAME,
                                Config.BROKER_NAME,
                                rb.getNodeName(),
                                rb.getBrokerName(),
                                DATE_PARSER_THREAD_LOCAL.get().format(
                                        new Date(System.currentTimeMillis())) };
                        BrokerComponent.getComponentContext().logMessage(
                                MessageFormat.format(
                                        prAccessor
                                        .getString("RTCONN_IDLE_TIMEOUT"),
                                        obj),
                                        Config.INFO);
                    } else if (reason == 2) {
                        // The peer timed out our connection
                        Object[] obj = {
                                rb.getNodeName(),
                                rb.getBrokerName(),
                                Config.ROUTING_NODE_NAME,
                                Config.BROKER_NAME,
                                DATE_PARSER_THREAD_LOCAL.get().format(
                                        new Date(System.currentTimeMillis())) };
                        BrokerComponent.getComponentContext().logMessage(
                                MessageFormat.format(
                                        prAccessor
                                        .getString("RTCONN_IDLE_TIMEOUT"),
                                        obj),
                                        Config.INFO);
                    } else if (reason == 1) {
                        // The peer disconnected the connection
                        Object[] obj = {
                                rb.getNodeName(),
                                rb.getBrokerName(),
                                Config.ROUTING_NODE_NAME,
                                Config.BROKER_NAME,
                                DATE_PARSER_THREAD_LOCAL.get().format(
                                        new Date(System.currentTimeMillis())) };
                        BrokerComponent.getComponentContext().logMessage(
                                MessageFormat.format(
                                        prAccessor
                                        .getString("RTCONN_PEER_DISCONNECT"),
                                        obj),
                                        Config.INFO);
                    } else {

                        Object[] obj = {
                                Config.ROUTING_NODE_NAME,
                                Config.BROKER_NAME,
                                rb.getNodeName(),
                                rb.getBrokerName(),
                                DATE_PARSER_THREAD_LOCAL.get().format(
                                        new Date(System.currentTimeMillis())) };
                        BrokerComponent.getComponentContext().logMessage(
                                MessageFormat.format(
                                        prAccessor.getString("RTCONN_LOST"),
                                        obj), Config.WARNING);

                        m_reg.getGSManager().onFailedConnection(rb);

                    }

                    // Interrupts from expiring in-doubt messages are deferred so that the registry
                    // update below still runs. The flag is restored before returning.
                    boolean interrupted = false;

                    // If the route using this broker has been deleted,
                    // then in-doubt state can be cleared. This is completed
                    // by marking all quality ACK exchanges as done,
                    // marking the in-doubt time as expired by setting it
                    // back in time the timeout period, and then invoking
                    // expireInDoubt().
                    if (rb.isRouteDeleted()) {
                        ackDonePopulateInDoubtTime(rb);
                        try {
                            expireInDoubt(rb);
                        } catch (InterruptedException ex) {
                            interrupted = true; // defer interrupts protect db
                        }
                    }

                    // If there is still in-doubt state pending for sending
                    // messages on the broker, then set the retry loop
                    // going to try and connect back.
                    if (rb.hasInDoubtState()) {
                        if (DEBUG) {
                            debug("In-doubt state pending: " + rb);
                        }
                        rb.setInDoubtTime(System.currentTimeMillis());
                        m_inDoubtBrokers.addElement(rb, 0);
                    } else {
                        deleteRegistryRecordCheckingShutdown(cid);
                        m_remoteBrokers.remove(cid);
                    }

                    // Was interrupted - now process it
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    return;
                }
            }
            // check to see if it's a neighbor. Neighbors don't exist in
            // the remote broker registry.
            if (InterbrokerHook.isSet()) {
                IRemoteBroker n = Interbroker.getInterbroker().getNeighborByID(
                        cid);
                if (n != null) {
                    if (n.hasInDoubtState()) {
                        if (DEBUG) {
                            debug("In-doubt state pending: " + n);
                        }
                        n.setInDoubtTime(System.currentTimeMillis());
                        m_inDoubtBrokers.addElement(n, 0);
                    }
                } else {
                    debugCidNotRegistered(cid);
                }
                return;
            }
            debugCidNotRegistered(cid);
        }

        private void deleteRegistryRecordCheckingShutdown(long cid) {
            // Do not remove router registry record on broker shutdown
            if (!Broker.isInShutdown()) {
                deleteRegistryRecord(cid);
            }
        }

        private void debugCidNotRegistered(long cid) {
            if (DEBUG) {
                debug("CID:" + cid + " not registered as a routing broker");
            }
        }

        private void deleteRegistryRecord(long cid) {
            try {
                performDeleteRemoteBroker(cid);
            } catch (EDatabaseException e) {
                // ignore
            }
        }

        /**
         * ***************************************
         * Log event handling **************************************
         */

        /**
         * Create a new LogEvent of the given type. If the type is understood,
         * an instance of it is returned.
         * 
         * @param type
         *            Type of the log event to be constructed
         * @return The constructed log event of the specified type
         */
        public static LogEvent constructGRLogEvent(short type)
                throws EUnknownLogEventType {
            switch (type) {
            case LogEvent.QUEUE_MSG_SEND_TYPE:
            // Both type codes share one event class, which receives the type to tell them apart.
            case LogEvent.QUEUE_MSG_SEND_TYPE_V5_1:
                return new QueueMsgSendEvt(type);

            case LogEvent.GR_GUAR_QUEUEACK_DONE_TYPE:
                return new GuarQAckDoneEvt();

            case LogEvent.GR_GUAR_QUEUEACK_XCHG_TYPE:
                return new GuarQAckXchgEvt();

            case LogEvent.GR_INDOUBT_QREENQUEUE_TYPE:
                return new InDoubtQMsgReenqueueEvt();

            default:
                throw new EUnknownLogEventType(String.valueOf(type));
            }
        }

        /**
         * ***************************************
         * Event processing from dest routers **************************************
         */

        /**
         * Sending a guaranteed queue message to a remote queue. Keep the
         * quality ACK info in this dest router.
         */
        public void sendingGuarQAck(long ackTracking, long brokerId,
                long msgTracking) {
            RemoteBroker broker = (RemoteBroker) getRemoteBroker(brokerId);
            if (broker != null) {
                broker.addGuarQAck(ackTracking, msgTracking);
            }
        }

        /**
         * A XONCE_QUEUE sender has received a remote quality ACK.
         */
        public void xOnceQMsgReceived(long senderID, long tracking,
                IMsgTracker tracker) {
            RemoteBroker broker = (RemoteBroker) getRemoteBroker(senderID);
            if (broker != null) {
                broker.xOnceQMsgReceived(tracking, tracker);
            }
        }

        /**
         * A previously sent message is in-doubt.
         */
        public void setMsgInDoubt(long receiverID, long tracking) {
            RemoteBroker broker = (RemoteBroker) getRemoteBroker(receiverID);
            // The message is recorded as in-doubt even when no registered broker matches the
            // receiver ID.
            m_reg.getQMsgStateMgr().addInDoubtMsg(tracking);
            if (broker != null) {
                broker.setQMsgInDoubt(tracking);
            }
        }

        /**
         * ***************************************
         * In-doubt retry handling **************************************
         */

        /**
         * Handle an in-doubt remote broker taken from the retry list.
         * <p>
         * Expires the broker if it has no routing connection configured,
         * expires in-doubt messages after the in-doubt timeout, attempts a
         * reconnect when the broker is not connected, and puts the broker back
         * on the retry list as needed.
         */
        public void handleInDoubtReconnect(IRemoteBroker irb)
                throws InterruptedException {
            // A non-neighbor whose node has been removed from the routing configuration can never
            // reconnect, so its in-doubt state is forced to expire instead of being retried.
            if (!irb.isNeighbor()) {
                RemoteBroker remoteBroker = (RemoteBroker) irb;

                // if we don't have the remote broker's node in the routing configuration
                if (m_rc.getRoutingConnection(remoteBroker.getNodeName()) == null) {
                    expireBroker(remoteBroker);
                    return;
                }
            }
            RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().getConnectThreadMonitor();

            // Re-checked here because the state may have cleared between queueing and execution of
            // this task.
            if (!irb.hasInDoubtState()) {
                // in doubt state is resolved, so done
                return;
            }
            // The timeout check runs before any reconnect attempt, so messages past the timeout
            // expire even when the broker is connected or is a neighbor.
            checkInDoubtTimeout(irb);
            // Neighbors are owned by the interbroker layer, so no reconnect is attempted. They are
            // only requeued so that the timeout check above keeps running.
            if (irb.isNeighbor()) {
                // do not attempt re-connect if the IRB is a neighbor
                putBrokerToDoubtList(irb, "In-Doubt broker is a Neighbor, putting back on list: ", Config.INDOUBT_RECONNECT_INTERVAL);
            } else if (!irb.isConnected() && !irb.isConnecting()) {
                processNotConnectedBroker(irb, monitorThread);
            } else {
                // remote broker is connecting or connected - put it back on the list
                putConnectedToDoubtList(irb);
            }
        }

        /**
         * @param irb
         * @param monitorThread
         * @throws InterruptedException
         */
        private void processNotConnectedBroker(IRemoteBroker irb,
                RemoteBrokerHelper.ConnectThreadMonitor monitorThread) throws InterruptedException {
            // With reconnect disabled the broker is not requeued here, so it leaves the retry
            // list. The sleep only throttles this task.
            if (Config.DISABLE_INDOUBT_RECONNECT) {
                // reconnect disabled - just delay this thread
                Thread.sleep(Config.INDOUBT_RECONNECT_INTERVAL);
            } else {
                RemoteBroker remoteBroker = (RemoteBroker) irb;

                if (DEBUG) {
                    debug("Attempting reconnect to " + irb);
                }

                // Try to reconnect an in-doubt route.
                try {
                    reconnect(monitorThread, remoteBroker);
                } catch (EInauthenticClient e) {
                    // The user name does not exist in the broker
                    // registry. Log it and put back on the in-doubt retry list.
                    handleEInauthenticClient(remoteBroker, e);
                } catch (ERouterAuthenticationFailure e) {
                    // The router does not have permission to talk to
                    // the other node. Log it and put back on the in-doubt
                    // retry list.
                    handleERouterAuthenticationFailure(remoteBroker, e);
                } catch (EAlreadyConnecting ace) {
                    handleEAlreadyConnecting(irb, Config.INDOUBT_RECONNECT_INTERVAL);
                } catch (EUserAlreadyConnected uace) {
                    // User with same name is already connected, retry after a short delay
                    handleEAlreadyConnecting(irb, DELAY);

                } catch (EGeneralException e) {
                    // Any other connection problem - retry later.
                    handleEGeneralException(remoteBroker, e);
                }
            }
        }

        /**
         * @param irb
         */
        private void putConnectedToDoubtList(IRemoteBroker irb) {
            putBrokerToDoubtList(irb,
                    IN_DOUBT_BROKER_CONNECTED_BACK_ON_LIST,
                    DELAY);
        }

        /**
         * @param irb
         * @throws InterruptedException
         */
        private void checkInDoubtTimeout(IRemoteBroker irb)
                throws InterruptedException {
            // Check to see if the in-doubt timeout has expired
            // for the route. If expired, then expire all in-doubts
            // so that the route can be cleared.
            long inDoubtTime = irb.getInDoubtTime();
            long elapsed = (System.currentTimeMillis()) - inDoubtTime;

            if (DEBUG) {
                debug("handleInDoubtReconnect: inDoubtTime= "
                        + new Date(inDoubtTime) + " elapsed= " + elapsed
                        + " irb= " + irb);
            }

            // An in-doubt time of 0 means no time was recorded, and such a broker never times out
            // here. Otherwise the messages expire once the full timeout has passed since the time
            // was set.
            if ((inDoubtTime != 0) && (elapsed >= Config.INDOUBT_TIMEOUT)) {
                if (DEBUG) {
                    debug("Expiring in doubt messages");
                }

                expireInDoubt(irb);
            }
        }

        /**
         * @param remoteBroker
         * @param e
         */
        private void handleEInauthenticClient(RemoteBroker remoteBroker,
                EInauthenticClient e) {
            logException(e);
            String user = remoteBroker.getUserID();
            Object[] obj = {
                    user == null ? UNSPECIFIED_USER : user,
                    DATE_PARSER_THREAD_LOCAL.get().format(new Date()) };
            String msg = prAccessor.getString(RBUSER_NOT_FOUND);
            BrokerComponent.getComponentContext().logMessage(
                    prMessageFormat.format(msg, obj),
                    Config.WARNING);
            m_inDoubtBrokers.addElement(remoteBroker,
                    Config.INDOUBT_RECONNECT_INTERVAL);
            m_reg.getGSManager().onFailedConnectInitiation(remoteBroker);
        }

        private void reconnect(RemoteBrokerHelper.ConnectThreadMonitor monitorThread,
                RemoteBroker remoteBroker) throws EGeneralException {
            // The monitor is tagged with the node name only for the duration of the reconnect call
            // and is cleared in finally, even on failure. A null monitor is tolerated and only
            // noted in debug output.
            if (monitorThread != null) {
                monitorThread.setMonitor(MessageFormat.format(
                        prAccessor.getString(RTINDOUBT_SET_MON),
                        (Object[]) new String[] { remoteBroker.getNodeName() }));
            } else {
                if (checkDebugFlags(64)) {
                    debug("DRA Monitor thread is null");
                }
            }
            try {
                remoteBroker.reconnect(m_reg, true);
            } finally {
                if (monitorThread != null) {
                    monitorThread.unsetMonitor();
                }
            }
            if (DEBUG) {
                debug("Reconnect successful: " + remoteBroker);
            }
            // A successful connect does not by itself clear in-doubt state, so the broker stays on
            // the retry list until the state is resolved.
            if (remoteBroker.hasInDoubtState()) {
            	m_inDoubtBrokers.addElement(remoteBroker, Config.INDOUBT_RECONNECT_INTERVAL);
            }        		
        }

        /**
         * @param remoteBroker
         * @throws InterruptedException
         */
        private void expireBroker(RemoteBroker remoteBroker)
                throws InterruptedException {
            // Order matters. The acks are marked done and the time is backdated first, so
            // expireInDoubt can clear everything. The registry entry is deleted only if that
            // actually left no in-doubt state. Otherwise the broker stays registered.
            ackDonePopulateInDoubtTime(remoteBroker);
            expireInDoubt(remoteBroker);
            if (!remoteBroker.hasInDoubtState()) {
                deleteRemoteBroker(remoteBroker.getClientID());
            }
        }

        /**
         * @param remoteBroker
         */
        private void ackDonePopulateInDoubtTime(RemoteBroker remoteBroker) {
            if (DEBUG) {
                debug("default route not available - clear in-doubt state for remote broker "
                        + remoteBroker);
            }

            remoteBroker.allXOnceQAcksDone();
            // Make sure the in-doubt time will be expired so messages expired
            remoteBroker.setInDoubtTime(System.currentTimeMillis()
                    - Config.INDOUBT_TIMEOUT);
        }

        /**
         * @param irb
         * @param message
         */
        private void putBrokerToDoubtList(IRemoteBroker irb, String message,
                long reconnectInterval) {
            if (DEBUG) {
                debug(message + irb);
            }
            m_inDoubtBrokers.addElement(irb, reconnectInterval);
        }

        /**
         * @param remoteBroker
         * @param e
         */
        private void handleERouterAuthenticationFailure(RemoteBroker remoteBroker,
                ERouterAuthenticationFailure e) {
            String node = populateLogMessageRetrieveNode(e, remoteBroker);
            String uid = remoteBroker.getUserID() != null ? remoteBroker
                    .getUserID()
                    : UNSPECIFIED_UID;
            Object[] obj = {
                    uid,
                    node,
                    DATE_PARSER_THREAD_LOCAL.get().format(
                            new Date(System.currentTimeMillis())) };
            BrokerComponent.getComponentContext().logMessage(
                    MessageFormat.format(
                            prAccessor
                            .getString(RTAUTH_NODE_PERMISSION_REMOTE),
                            obj),
                            Config.WARNING);

            m_inDoubtBrokers.addElement(remoteBroker,
                    Config.INDOUBT_RECONNECT_INTERVAL);
            m_reg.getGSManager().onFailedConnectInitiation(remoteBroker);

        }

        /**
         * @param irb
         */
        private void handleEAlreadyConnecting(IRemoteBroker irb, long delay) {
            putBrokerToDoubtList(irb,
                    IN_DOUBT_BROKER_CONNECTED_BACK_ON_LIST,
                    delay);
        }

        /**
         * @param remoteBroker
         * @param e
         * @throws InterruptedException
         */
        private void handleEGeneralException(RemoteBroker remoteBroker,
                EGeneralException e) throws InterruptedException {
            // An interrupted connect while stopping ends the retry thread.
            if ((e instanceof EInterrupted) && m_stopping) {
                throw new InterruptedException(EXIT_THIS_THREAD);
            }
            m_inDoubtBrokers.addElement(remoteBroker,
                    Config.INDOUBT_RECONNECT_INTERVAL);
            m_reg.getGSManager().onFailedConnectInitiation(remoteBroker);

            String node = populateLogMessageRetrieveNode(e, remoteBroker);
            String broker = remoteBroker.getBrokerName() != null ? remoteBroker
                    .getBrokerName()
                    : UNSPECIFIED_BROKER;
            Object[] obj = {
                    DATE_PARSER_THREAD_LOCAL.get().format(
                            new Date(System.currentTimeMillis())),
                            Config.ROUTING_NODE_NAME,
                            Config.BROKER_NAME,
                            node,
                            broker,
                            e.getMessage() };
            BrokerComponent.getComponentContext().logMessage(
                    MessageFormat.format(
                            prAccessor.getString(INDOUBT_RECONN_FAILURE),
                            obj),
                            Config.WARNING);
        }

        /**
         * @param e
         * @param remoteBroker
         * @return node name of the remote broker, or a placeholder if unset
         */
        private <T0 extends EGeneralException> String populateLogMessageRetrieveNode(
                T0 e, RemoteBroker remoteBroker) {
            logException(e);
            String node = remoteBroker.getNodeName() != null ? remoteBroker
                    .getNodeName() : UNSPECIFIED_NODE;
            return node;
        }

        /**
         * @param e
         */
        private <T0 extends EGeneralException> void logException(T0 e) {
            if (DEBUG) {
                debug(CONNECTION_FAILURE + e.getMessage());
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }

        /**
         * Shorten the idle timeout of a connected, registered remote broker's
         * connection so that it times out sooner.
         */
        void prepareForIdleTimeout(IRemoteBroker irb) {
            // Only plain registered, connected routing brokers are shortened. HTTP targets and
            // interbroker neighbors are left untouched, and the cast below depends on that filter.
            if (irb != null && !irb.isHttp() && !irb.isNeighbor()) {
                RemoteBroker rb = (RemoteBroker) irb;
                if (rb.isRegistered() && rb.isConnected()) {
                    IClientContext cc = rb.getCC();
                    AgentConnection ac = null;
                    if (cc != null && cc.isConnected() && (ac = cc.getConnection()) != null) {
                        int idletm = ac.getIdleTimeout();
                        // Starting ceiling. Each positive configured interval smaller than it
                        // lowers it, so the result reflects the smallest positive of 30, the ping
                        // interval, the connect attempt interval and the connect retry interval.
                        int newidletm = 30;
                        if (Config.BROKER_PING_INTERVAL > 0 && Config.BROKER_PING_INTERVAL < newidletm) {
                            newidletm = Config.BROKER_PING_INTERVAL;
                        }
                        if (Config.CONNECT_ATTEMPT_INTERVAL > 0L && Config.CONNECT_ATTEMPT_INTERVAL < newidletm) {
                            newidletm = (int) Config.CONNECT_ATTEMPT_INTERVAL;
                        }
                        if (Config.CONNECT_RETRY_INTERVAL > 0L && Config.CONNECT_RETRY_INTERVAL < newidletm) {
                            newidletm = (int) Config.CONNECT_RETRY_INTERVAL;
                        }
                        // Halves the chosen value, rounding up, and then never raises the
                        // connection's existing timeout. For example, with ping 20, attempt
                        // interval 0 and retry interval 10, the minimum is 10, so (10+1)/2 = 5,
                        // and with an existing timeout of 60 the result is 5. With none of the
                        // settings below 30 it becomes 15. A non-positive existing timeout is
                        // treated as unset and does not cap the value.
                        newidletm = (newidletm + 1) / 2;
                        if (idletm > 0) {
                            newidletm = Math.min(newidletm, idletm);
                        }
                        if (DEBUG1) {
                            debug("Setting idle timeout to : " + newidletm + " oldidletm= " + idletm + " rb= " + rb);
                        }
                        ac.setIdleTimeout(newidletm);
                    }
                }
            }
        }

        /**
         * Single dispatcher thread that takes due in-doubt brokers off the retry queue and hands
         * each to the remote broker helper as a reconnect task. It runs until the broker exits,
         * the thread is interrupted, or an InterruptedException escapes.
         */
        private class InDoubtReconnect extends DebugThread {
            private boolean DEBUG1 = (debugFlags & 0x40) > 0;

            InDoubtReconnect() {
                super("InDoubtReconnect");
                if (DEBUG1)
                    debug("Constructed; sync= " + RemoteBrokerHelper.sync);
            }

            @Override
            public void threadMain() {
                RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();

                if (DEBUG) {
                    debug("Starting... ");
                }

                try {
                    long numTasks = 0L;
                    long numLoops = 0L;
                    long oldNumTasks = 0L;
                    for (;;) {
                        // waitNextRetry( ) uses wait( ), so it is OK to loop on 
                        // isInterrupted( ) without clearing the interrupted flag.
                        if ((Broker.exiting) || this.isInterrupted()) break;

                        if (DEBUG1 && (numTasks != oldNumTasks)) {
                            debug("Starting loop.... numLoops= " + numLoops
                                    + " numTasks= " + numTasks);
                            oldNumTasks = numTasks;
                        }

                        final IRemoteBroker irb = m_inDoubtBrokers.waitNextRetry();
                        // waitNextRetry returns null when it stops because of exiting, so this
                        // check must stay before any use of irb.
                        if (Broker.exiting) break;

                        if (DEBUG)
                            debug("Got in-doubt RemoteBroker: " + irb);

                        // State can be resolved while the entry waits in the queue. Such brokers
                        // are simply dropped and are not requeued.
                        if (!irb.hasInDoubtState()) {
                            if (DEBUG)
                                debug("No in-doubt state remaining: " + irb);
                            continue;
                        }

                        final DRAInDoubtReconnectTask reconnectTask = new DRAInDoubtReconnectTask(irb);

                        // If the helper rejects the task, the broker is requeued one second out
                        // rather than lost, so it keeps being retried until submission succeeds or
                        // its in-doubt state clears.
                        if (rbh.submitDRATask(reconnectTask)) {
                            if (DEBUG)
                                debug("Added reconnectTask task for " + irb);

                            //
                            // If we are synchronous then wait for the task to complete
                            //
                            if (RemoteBrokerHelper.sync) {
                                reconnectTask.waitForCompletion();
                            }
                        } else {
                            // One second from now.
                            m_inDoubtBrokers.addElement(irb, 1000); // one second from now
                            if (DEBUG1)
                                debug("ReconnectTask task not added for " + irb + " added reconnect retry");
                        }
                    }
                } catch (InterruptedException ie) {
                    // We expect to get interrupted once the broker starts to exit
                } finally {
                    if (DEBUG)
                        debug("threadMain: thread exiting, broker exiting = " + Broker.exiting);
                }
            }
        }

        /**
         * Time-ordered retry list kept as two parallel lists: index i of m_nextRetryTimes is the
         * due time (epoch ms) of the broker at index i of m_remoteBrokers. Both lists must always
         * be changed together and only while holding this queue's monitor. The same broker may
         * appear more than once.
         */
        private class InDoubtRetryQueue {
            ArrayList m_remoteBrokers = new ArrayList();
            ArrayList m_nextRetryTimes = new ArrayList();

            InDoubtRetryQueue() {
            }

            /**
             * Inserts the broker so that due times stay in ascending order. A broker whose due
             * time equals existing ones goes after them, so ties are served first in, first out.
             * For example, with due times [1000, 2000], adding 1500 gives [1000, 1500, 2000], and
             * adding 2000 gives [1000, 2000, 2000(new)]. A delay of 0 makes the broker due at
             * once. Every path calls notifyAll so a waiter in waitNextRetry recomputes its sleep
             * against the new head.
             */
            synchronized void addElement(IRemoteBroker irb, long delay) {
                long newRetry = System.currentTimeMillis() + delay;

                if (m_nextRetryTimes.isEmpty()) {
                    m_nextRetryTimes.add(new Long(newRetry));
                    m_remoteBrokers.add(irb);
                    notifyAll();
                    return;
                }
                Long farthest = (Long) m_nextRetryTimes
                        .get(m_nextRetryTimes.size() - 1);
                // Fast path: most entries use the same interval, so the new time is usually at or
                // past the tail and can be appended without a scan.
                if (newRetry >= farthest.longValue()) {
                    m_nextRetryTimes.add(new Long(newRetry));
                    m_remoteBrokers.add(irb);
                    notifyAll();
                    return;
                }
                // Because the tail check above failed, some entry is later than newRetry, so this
                // loop always finds an insertion point.
                for (int i = 0; i < m_nextRetryTimes.size(); i++) {
                    long retryTime = ((Long) m_nextRetryTimes.get(i))
                            .longValue();
                    if (newRetry < retryTime) {
                        m_nextRetryTimes.add(i, new Long(newRetry));
                        m_remoteBrokers.add(i, irb);
                        notifyAll();
                        return;
                    }
                }
            }

            /**
             * Blocks until the head entry is due and then removes and returns it. Returns null
             * only when Broker.exiting is set, so callers must check exiting before using the
             * result. An interrupt while waiting surfaces as InterruptedException.
             */
            synchronized IRemoteBroker waitNextRetry()
                    throws InterruptedException {
                IRemoteBroker irb = null;
                while (!Broker.exiting) {
                    // A wait time of 0 means Object.wait waits with no timeout, which is what is
                    // wanted when the list is empty: only addElement's notifyAll or an interrupt
                    // wakes it.
                    long waitTime = 0;
                    if (!m_nextRetryTimes.isEmpty()) {
                        long now = System.currentTimeMillis();
                        long nextRetryTime = ((Long) m_nextRetryTimes.get(0))
                                .longValue();
                        if (nextRetryTime <= now) {
                            irb = (IRemoteBroker) m_remoteBrokers.remove(0);
                            m_nextRetryTimes.remove(0);
                            return irb;
                        }
                        // For example, if the head is due at 5000 and it is now 4200, the wait is
                        // 800 ms. An earlier insertion during the wait notifies and the loop
                        // re-reads the head.
                        waitTime = nextRetryTime - now;
                    }
                    this.wait(waitTime);
                }
                return (irb);
            }
        }
    }
