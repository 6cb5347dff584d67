package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import progress.message.client.EConnectionLimitExceeded;
import progress.message.msg.IMgram;
import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocket;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.IMetricsListener;
import progress.message.util.LongHashTable;
import progress.message.util.VersionData;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.BrokerConnectHandshaker;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Listener;
import progress.message.zclient.NegotiatedConnectParms;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;

//------------------------------------------------------------------------
// AgentConnection : class used to define a broker connection for
//   each client connected. The connection has two separate threads; the
//   listener and the sender, which provide the functionality that runs
//   in their threads. The connection also holds open sockets and other
//   session-level persistant data.
//-----------------------------------------------------------------------

public class AgentConnection extends BaseConnection implements IMetricsListener, IBrokerConnection
{

	private AgentSender m_sender; // agent sender for this connection
	private AgentListener m_listener; // agent listener for this connection
	private volatile long m_socketId; // id from idgenerator for this connection
	private String m_ipAddressStr;

	private boolean m_isAdminConnection = false;
	
	private IAcceptor m_acceptor;	//Used to find out the name of the acceptor to which it is attached
						


	// channel array <6,5,4,3,2,1,0>; if the corresponding channel is connected,
	//   the entry has a ClientSecurityContext of the current connected session.
	private AutoVec m_cscs = new AutoVec();
	private AutoVec m_ids = new AutoVec(); //id of each created channel
	private long m_chan0id = -1; // chan 0 id for the client
	private boolean m_timedOut = false; // indicates a timeout

	private LongHashTable m_cscsById = new LongHashTable();
	private LongHashTable m_deliveryStartedById = new LongHashTable();
	private LongHashTable m_channels = new LongHashTable();

	private static ConnectionCountTracker s_connectionCountTracker = new ConnectionCountTracker();	
  private static final long DEFAULT_USER_CONNECTION_LIMIT_WARNING_INTERVAL = TimeUnit.MINUTES.toMillis(2);
	// keeps track of when the most recent client connect occurred
	private static long m_mostRecentClientConnectTime = -1;


	private static Long s_userConnectionLimitWarningInterval;


	private static Object synchvar = new Object();
	private static IMetricsRegistrar m_metricsRegistrar;

	// metric used to track the current number of broker connections
	public static final IMetricIdentity BROKER_CONNECTIONS_COUNT_METRIC = MetricsFactory
			.createMetricIdentity(new String[] {"broker","connections","Count"});
	private static IStatistic m_connectionsCountStatistic;
	private static IStatisticProvider m_statisticProvider;
	//metric used to track the number of messages recieved by a particular connection for a sample window
	public static final IMetricIdentity CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC = MetricsFactory
			.createMetricIdentity(new String[] {"connection","messages","ReceivedPerSecond"});
	private IStatistic m_connMsgsRecvdPerSecStat;
	//metric used to track the number of messages delivered by a particular connection for a sample window
	public static final IMetricIdentity CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC = MetricsFactory
			.createMetricIdentity(new String[] {"connection","messages","DeliveredPerSecond"});
	private IStatistic m_connMsgsDelvdPerSecStat;
	//metric used to track the total number of messages recieved by a particular connection
	public static final IMetricIdentity CONNECTION_MSGS_RECEIVED_METRIC = MetricsFactory
			.createMetricIdentity(new String[] {"connection","messages","Received"});
	private IStatistic m_connMsgsRecvdStat;
	//metric used to track the total number of messages delivered by a particular connection
	public static final IMetricIdentity CONNECTION_MSGS_DELIVERED_METRIC = MetricsFactory
			.createMetricIdentity(new String[] {"connection","messages","Delivered"});
	private IStatistic m_connMsgsDelvdStat;
	//metric used to track the number of bytes recieved by a particular connection for a sample window
	public static final IMetricIdentity CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC = MetricsFactory
			.createMetricIdentity(new String[] {"connection","bytes","ReceivedPerSecond"});
	private IStatistic m_connBytesRecvdPerSecStat;
	//metric used to track the number of bytes delivered by a particular connection for a sample window
	public static final IMetricIdentity CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC = MetricsFactory
			.createMetricIdentity(new String[] {"connection","bytes","DeliveredPerSecond"});
	private IStatistic m_connBytesDelvdPerSecStat;
	//metric used to track the total number of bytes recieved by a particular connection
	public static final IMetricIdentity CONNECTION_BYTES_RECEIVED_METRIC = MetricsFactory
			.createMetricIdentity(new String[] {"connection","bytes","Received"});
	private IStatistic m_connBytesRecvdStat;
	//metric used to track the total number of bytes delivered by a particular connection
	public static final IMetricIdentity CONNECTION_BYTES_DELIVERED_METRIC = MetricsFactory
			.createMetricIdentity(new String[] {"connection","bytes","Delivered"});
	private IStatistic m_connBytesDelvdStat;

        /*
         * These flags tell whether any instance metrics of each kind are enabled for this connection.
         */
        private boolean m_hasEnabledBytesRecvdMetrics = false;
        private boolean m_hasEnabledBytesDelvdMetrics = false;
        private boolean m_hasEnabledMsgsRecvdMetrics = false;
        private boolean m_hasEnabledMsgsDelvdMetrics = false;

	// keeps track of the current idle connection timeout for this connection
	private int m_idleTimeout = 0;

	// boolean variable to denote whether friendly id of remote broker has been set
	private boolean m_remoteBrokerIdSet = false;

	private long m_remoteBrokerId = 0;

	private int m_maxSendBufferSize = Config.MAX_SEND_IO_BUFFER_SIZE;
	private int m_maxRcvBufferSize = Config.MAX_RCV_IO_BUFFER_SIZE;
	private int m_minSendBufferSize = Config.MIN_SEND_IO_BUFFER_SIZE;
	private int m_minRcvBufferSize = Config.MIN_RCV_IO_BUFFER_SIZE;
	private int m_initialSendBufferSize = Config.INITIAL_SEND_IO_BUFFER_SIZE;
	private int m_initialRcvBufferSize = Config.INITIAL_RCV_IO_BUFFER_SIZE;
	//Part of downstream performance diagnostics.  This setting denotes whether the downstream node (LG) is reporting
	//performance data.
	private boolean  m_isLGInstrumented = false;
	//Type of the downstream Large Grouping node
	private int m_downStreamLGNodeType = -1;

	private VersionData m_partnerProductVersion;

	void setLGSetting(boolean isInstrumented, int downStreamNodeType) {
		m_isLGInstrumented = isInstrumented;
		m_downStreamLGNodeType = downStreamNodeType;
	}

	public boolean getLGInstrumentationEnabled() {
	
		return m_isLGInstrumented;
	}

	
	public int getLGDownStreamNodeType() {
		return m_downStreamLGNodeType;
	}


	public void setRemoteBroker(long remoteBrokerId) {
		m_remoteBrokerId = remoteBrokerId;
		m_remoteBrokerIdSet = true;
	}

	public void unsetRemoteBroker(long remoteBrokerId) {
		m_remoteBrokerId = 0;
		m_remoteBrokerIdSet = false;
	}

	public String getAcceptorName() {
		return m_acceptor != null ? m_acceptor.getAcceptorName() : null;
	}
	
	public String getAcceptorUrl() {
		return m_acceptor != null ? m_acceptor.getURL() : null;
	}
        
	private volatile boolean m_resumed = false;

	private boolean m_faultTolerant = false;
	

	private ClientConnectParms m_clientConnectParms = null;

	private NegotiatedConnectParms m_negotiatedConnectParms = null;

	//-----------------------------------------------------------------
	// AgentConnection
	//
	// constructor -- stores the socket and its id, optionally creates
	//   the sender and listener, and registers with the acceptor of
	//   the socket.
	//
	// Parameters:
	//   - s: socket for this connection
	//-----------------------------------------------------------------

	public AgentConnection(ISocket s, long socketId) throws IOException {
		this(s, socketId, true);
	  }

	/**
	 * Passing createThreads false leaves the sender and listener null, and the caller installs
	 * them through setAgentSender and setAgentListener. The IP address is resolved here, which can
	 * throw.
	 */
	protected AgentConnection(ISocket s, long socketId, boolean createThreads) throws IOException {

	    if(DebugState.GLOBAL_DEBUG_ON)
	      debugName("AgentConnection " + socketId);

		m_socket = s;
		m_socketId = socketId;

		if (createThreads) {
			m_sender = new AgentSender(this);
			m_listener = new AgentListener(this);
		}
   	 if (m_socket != null)
       {
       		m_ipAddressStr = getIPAddr(m_socket);
       		
       		if (m_socket instanceof ProgressSocket) {
       			m_acceptor = ((ProgressSocket) m_socket).getAcceptor();
       			if (m_acceptor != null) {
       				// The connection registers itself with its socket's acceptor here.
       				// cleanupAcceptorConnection looks the acceptor up from the socket again rather
       				// than using m_acceptor.
       				m_acceptor.addConnection(this);
       			}
       		}
       }
	}

	boolean isAdminConnection() {
		return m_isAdminConnection;
	}

	public void setAdminConnection(boolean isAdminConnection) {
		m_isAdminConnection = isAdminConnection;
	}

	public static List getMetricsInfo() {
		if (Config.DEBUG) {
			BrokerComponent.getComponentContext().logMessage("AgentConnection - getMetricsInfo ",
					Config.INFO);
		}
		ArrayList infos = new ArrayList();
		infos.add(MetricsFactory.createMetricInfo(BROKER_CONNECTIONS_COUNT_METRIC,
				(short) 0,
				"Inbound connection count to broker.",
				null,
				false,
				true,
				true,
				false,
				"connections"));
		infos.add(MetricsFactory.createMetricInfo(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC,
				(short) 8,
				"Messages received by a connection per second (excludes internal/management messages).",
				null,
				true,
				true,
				true,
				true,
				"messages per second"));
		infos.add(MetricsFactory.createMetricInfo(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC,
				(short) 8,
				"Messages delivered to a connection/sec (excludes internal/management messages).",
				null,
				true,
				true,
				true,
				true,
				"messages per second"));
		infos.add(MetricsFactory.createMetricInfo(CONNECTION_MSGS_RECEIVED_METRIC,
				(short) 0,
				"Messages received by a connection (excludes internal/management messages).",
				null,
				true,
				true,
				false,
				false,
				"messages"));
		infos.add(MetricsFactory.createMetricInfo(CONNECTION_MSGS_DELIVERED_METRIC,
				(short) 0,
				"Messages delivered to a connection (excludes internal/management messages).",
				null,
				true,
				true,
				false,
				false,
				"messages"));
		infos.add(MetricsFactory.createMetricInfo(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC,
				(short) 8,
				"Bytes received by a connection per second (includes internal/management messages).",
				null,
				true,
				true,
				true,
				true,
				"bytes per second"));
		infos.add(MetricsFactory.createMetricInfo(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC,
				(short) 8,
				"Bytes delivered to a connection/sec (includes internal/management messages).",
				null,
				true,
				true,
				true,
				true,
				"bytes per second"));
		infos.add(MetricsFactory.createMetricInfo(CONNECTION_BYTES_RECEIVED_METRIC,
				(short) 0,
				"Bytes received by a connection (includes internal/management messages).",
				null,
				true,
				true,
				false,
				false,
				"bytes"));
		infos.add(MetricsFactory.createMetricInfo(CONNECTION_BYTES_DELIVERED_METRIC,
				(short) 0,
				"Bytes delivered to a connection (includes internal/management messages).",
				null,
				true,
				true,
				false,
				false,
				"bytes"));
		return infos;
	}

	/**
	 * Determine whether the given id is one of the connection "received"
	 * instance metrics.
	 * 
	 * @param id
	 *            the id of a metric.
	 * @return true if it is a received instance metric, false otherwise.
	 */
	public static boolean isConnectionInstanceReceivedMetric(IMetricIdentity id) {
		return checkIsInstanceDeleivered(id,
		      CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC,
		      CONNECTION_MSGS_RECEIVED_METRIC,
		      CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC,
		      CONNECTION_BYTES_RECEIVED_METRIC);
	}

	/**
	 * Determine whether the given id is one of the connection "delivered"
	 * instance metrics.
	 * 
	 * @param id
	 *            the id of a metric.
	 * @return true if it is a delivered instance metric, false otherwise.
	 */
	public static boolean isConnectionInstanceDeliveredMetric(IMetricIdentity id) {
		return checkIsInstanceDeleivered(id,
		      CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC,
		      CONNECTION_MSGS_DELIVERED_METRIC,
		      CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC,
		      CONNECTION_BYTES_DELIVERED_METRIC);
	}

	private static boolean checkIsInstanceDeleivered(IMetricIdentity id,
			IMetricIdentity CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC,
			IMetricIdentity CONNECTION_MSGS_DELIVERED_METRIC,
			IMetricIdentity CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC,
			IMetricIdentity CONNECTION_BYTES_DELIVERED_METRIC) {
				return (id.equals(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC)
				    || id.equals(CONNECTION_MSGS_DELIVERED_METRIC)
				    || id.equals(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC)
				    || id.equals(CONNECTION_BYTES_DELIVERED_METRIC));
			}

	/**
	 * Stores the registrar statically. The count statistic is created and registered again on
	 * every enable, but its provider is created only once. Each id also triggers a refresh across
	 * all connections.
	 */
	public static synchronized void enableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) {
		if (Config.DEBUG) {
			String s;
			if (ids == null || ids.length == 0){
				s = "NONE";
			} else {
				s = "";
				for (IMetricIdentity iMetricIdentity : ids) {
					s += "\n - " + iMetricIdentity.getName();
				}
			}
			BrokerComponent.getComponentContext().logMessage(
					"AgentConnection - enableMetrics : " + s, Config.INFO);
		}

		m_metricsRegistrar = metricsRegistrar;
		if (ids != null) {
			for (IMetricIdentity iMetricIdentity : ids) {
				if (iMetricIdentity.equals(BROKER_CONNECTIONS_COUNT_METRIC)) {
					if (m_statisticProvider == null) {
						m_statisticProvider = new IStatisticProvider()
						{
							public void updateStatistic(ISampledStatistic statistic) {
								// Only the current count statistic is fed. A statistic replaced by
								// a later enable receives no further values.
								if (statistic == m_connectionsCountStatistic) {
									statistic.updateValue(s_connectionCountTracker.getConnectionCount());
								}
							}
							public void resetStatistic(ISampledStatistic arg0) {
							}
						};
					}
					m_connectionsCountStatistic = StatisticsFactory.createStatistic(
							(short) 0,false,
							new IStatisticProvider[] { m_statisticProvider },
							(short) 0);
					metricsRegistrar.registerMetric(BROKER_CONNECTIONS_COUNT_METRIC,
							m_connectionsCountStatistic);
				}

				trackInstanceMetrics(iMetricIdentity);
			}
		}
	}

	/**
	 * Instance statistics are re-checked against the registrar here, but the count statistic of
	 * each connection is left for close.
	 */
	public static synchronized void disableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) {
		if (Config.DEBUG) {
			String s;
			if (ids == null || ids.length == 0){
				s = "NONE";
			} else {
				s = "";
				for (int i = 0; i < ids.length; i++) {
					s += "\n - " + ids[i];
				}
			}
			BrokerComponent.getComponentContext().logMessage(
					"AgentConnection - disabling metrics = " + s, Config.INFO);
		}
		m_metricsRegistrar = metricsRegistrar;
		if (ids != null) {
			for (IMetricIdentity iMetricIdentity : ids) {
				if (iMetricIdentity.equals(BROKER_CONNECTIONS_COUNT_METRIC)) {
					metricsRegistrar.unregisterMetric(iMetricIdentity);
					m_connectionsCountStatistic = null;
				}
				//Note that we are not cleaning up all the instance stats.  They will be
				// cleaned up as and when the connection is closed. 

				trackInstanceMetrics(iMetricIdentity);
			} // end outer for() iteration over ids
		}
	}

	// Begin implementation of Instance Metrics

	private static void trackInstanceMetrics(IMetricIdentity iMetricIdentity) {
		if (isConnectionInstanceReceivedMetric(iMetricIdentity) || isConnectionInstanceDeliveredMetric(iMetricIdentity)) {
			AgentConnection.refreshInstanceMetrics(iMetricIdentity);
		}
	}

	public static String[] getInstanceMetricNames(IMetricIdentity id) {
		ArrayList names = new ArrayList();
		AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
		Set clients = reg.getAllConnectionClients(true);
		for (Iterator it = clients.iterator(); it.hasNext();) {
			IClientContext cc = (IClientContext) it.next();
			if (!cc.isConnected() || cc.getConnection() == null) {
				continue;
			}

			String instanceName = getInstanceMetricName(cc);
			if (instanceName == null)
				continue;

			names.add(instanceName);
		}

		return (String[]) names.toArray(new String[names.size()]);
	}


	public AgentSender getAgentSender() {
		return m_sender;
	}

	public AgentListener getAgentListener() {
		return m_listener;
	}

	/**
	 * Starts the thread reading from the connection (it handshakes with the peer and then
	 * starts the sender), unless it was started or shut down already.
	 */
	public void startListener() {
		if (m_listener != null) {
			m_listener.startIfNotStartedOrShutdown();
		}
	}

	//-----------------------------------------------------------------
	// setAgentSender
	//
	// sets the agent sender to the given parameter
	//
	// Parameters:
	//   - agentSender : agent to set clients agent sender to
	//-----------------------------------------------------------------

	protected final void setAgentSender(AgentSender agentSender) {
		m_sender = agentSender;
	}

	//-----------------------------------------------------------------
	// setAgentListener
	//
	// sets the agent listener to the given parameter
	//
	// Parameters:
	//   - agentListener : agent to set clients listener to
	//-----------------------------------------------------------------

	protected final void setAgentListener(AgentListener agentListener) {
		m_listener = agentListener;
	}

	@Override
	public Sender getSender() {
		return m_sender;
	}

	@Override
	public Listener getListener() {
		return m_listener;
	}

	//-----------------------------------------------------------------
	// getSocketId
	//
	// returns the socket id of this connection
	//-----------------------------------------------------------------

	public long getSocketId() {
		return m_socketId;
	}

	public void setSocketId(long id) {
		m_socketId = id;
	}


	public int getIdleTimeout() {
		return m_idleTimeout;
	}

	public boolean getResumed() {
		return m_resumed;
	};

	public void setResumed(boolean resumed) {
		m_resumed = resumed;
	}

	public boolean getFaultTolerant() {
		return m_faultTolerant;
	}

	public void setFaultTolerant(boolean faultTolerant) {
		m_faultTolerant = faultTolerant;
	}

	public ClientConnectParms getClientConnectParms() {
		return m_clientConnectParms;
	};

	public void setClientConnectParms(ClientConnectParms parms) {
		m_clientConnectParms = parms;
	};

	public void setIdleTimeout(int idleTimeout) {
		if (idleTimeout != m_idleTimeout) {
			m_idleTimeout = idleTimeout;
			if (DEBUG)
				debug("Idle connection timeout is set to " + idleTimeout + " seconds");
			// The sender is notified only when the value actually changes.
			m_sender.notifySender();
		}
	}

	public ClientSecurityContext getSecurityContext(int channel) {
		return (ClientSecurityContext) m_cscs.elementAt(channel);

	}
  
	public long getClientId(int channel) {
		Long id = (Long) m_ids.elementAt(channel);
		if (id == null) {
			return -1;
		}
		return id.longValue();
	}

	//-----------------------------------------------------------------
	// getSecurityContextFromId
	//
	// returns a pointer to this client's security context object
	//-----------------------------------------------------------------

	public ClientSecurityContext getSecurityContextFromId(long clientId) {
		return (ClientSecurityContext) m_cscsById.get(clientId);
	}

	public boolean getDeliveryStartedFromId(long clientId) {
		Boolean started = (Boolean) m_deliveryStartedById.get(clientId);
		return (started == null ? false : started.booleanValue());
	}

	public void setDeliveryStartedFromId(long clientId, boolean started) {
		m_deliveryStartedById.put(clientId, new Boolean(started));
	}

	//----------------------------------------------------------------------
	// codes related to changing the initial read and write buffer sizes
	//----------------------------------------------------------------------


	@Override
	public void setMaxSendBufferSize(int size) {
	  m_maxSendBufferSize = size;
	}

	@Override
	public void setMaxRcvBufferSize(int size) {
	  m_maxRcvBufferSize = size;
	}


	@Override
	public void setMinSendBufferSize(int size) {
	  m_minSendBufferSize = size;
	}

	@Override
	public void setMinRcvBufferSize(int size) {
	  m_minRcvBufferSize = size;
	}

	@Override
	public void setInitialSendBufferSize(int size) {
	  m_initialSendBufferSize = size;
	}

	@Override
	public void setInitialRcvBufferSize(int size) {
	  m_initialRcvBufferSize = size;
	}

	@Override
	public int getMaxSendBufferSize() {
	  return m_maxSendBufferSize;
	}

	@Override
	public int getMinSendBufferSize() {
	  return m_minSendBufferSize;
	}

	@Override
	public int getMaxRcvBufferSize() {
	  return m_maxRcvBufferSize;
	}

	@Override
	public int getMinRcvBufferSize() {
	  return m_minRcvBufferSize;
	}

	@Override
	public int getInitialSendBufferSize() {
	  return m_initialSendBufferSize;
	}

	@Override
	public int getInitialRcvBufferSize() {
	  return m_initialRcvBufferSize;
	}

	//-----------------------------------------------------------------
	// checkLimits
	//
	// connect-time limit checks for channel 0 connects: connection
	//   limit, IP address limit, deprovisioning and per-user limit.
	//   Failover broker connects are never checked.
	//
	// Parameters:
	//   - channel : channel number this request is on (0->n)
	//   - appid : id that the connection is requesting
	//   - csc   : ClientSecurityContext
	//
	// Exceptions:
	//   - EConnectionLimitExceeded : thrown if a limit would be exceeded
	//-----------------------------------------------------------------

	public void checkLimits(
            int channel,
            String appid,
            ClientSecurityContext csc) throws EConnectionLimitExceeded {
                
                // Only channel 0 connects are checked and counted here; sub-channels are added
                // later through connectSuccess as sub-resources.
                if (channel != 0) {
                    return;
                }
		// allow failover broker connections at any time
		if (appid.equals("FailoverBroker connect")) {
			return; // don't check
		}

		// Limit checks and the add that follows run under synchvar so that two concurrent connects
		// cannot both pass a check against the same count before either one is added.
		synchronized (synchvar) {

                    long cid = csc.getClientId();
                    // A client id already held by the tracker skips all limit checks;
                    // reserveConnectionCounts records ids ahead of time this way, so a resumed
                    // client is not rejected for the slot it already holds.
                    boolean counted = s_connectionCountTracker.isAlreadyCounted(cid);

                    // If we have already counted this connection, there is no need
                    // to check the limits again
                    if (!counted) {
                        // Order matters. The license check runs first, then the IP check, then
                        // deprovisioning, then the per-user limit. Only the per-user check records
                        // anything when it passes, so an earlier rejection leaves no per-user
                        // entry behind.
                        checkConnectLimit(appid);
                        checkIPAddressLimit(appid);
                        // check deprovisioning
                        checkDeprovisioning(csc, appid);

                        if(s_connectionCountTracker.isPerUserConnectionLimitEnabled()) {
                            checkUserConnectLimit(cid, csc.getPrincipal().getName());
                        }
                    }

                    // This add runs even when the id was already counted, so the tracker must
                    // tolerate a repeated addPrimaryConnection for the same id. connectSuccess
                    // later adds the same id again.
                    s_connectionCountTracker.addPrimaryConnection(cid, appid, this);
		}
	}

        // check if deprovisioning disallows new connection
        private void checkDeprovisioning(ClientSecurityContext csc, String appID) throws EConnectionLimitExceeded {
            if (ProvisionMonitor.DEBUG) {
                System.out.println("#### checkDeprovisioning. isProvisioning = " + ProvisionMonitor.isProvisioning() 
                        + "; AppID=" + appID 
                        + "; UID=" + csc.getUid() 
                        + "; isAdminGroupMember=" + isAdminGroupMember(csc)
                        + "; isResumedConnection = " + getResumed());
            }
            // Each early return below allows the connect. Only a non-admin, non-resumed JMS
            // connection is refused, and only while provisioning is off.
            if (ProvisionMonitor.isProvisioning()) {
                if (ProvisionMonitor.DEBUG) {
                    System.out.println("#### return because isProvisioning is true");
                }            
                return;
            }            
            // Only appids containing the JMS connection suffix are subject to deprovisioning.
            if ( appID.indexOf(SessionConfig.JMS_CONNECTION_APPID_SUFFIX) < 0 ) {
                if (ProvisionMonitor.DEBUG) {
                    System.out.println("#### return because appID.indexOf(SessionConfig.JMS_CONNECTION_APPID_SUFFIX) = " 
                            + appID.indexOf(SessionConfig.JMS_CONNECTION_APPID_SUFFIX));
                }               
                return;
            }
            if (isAdminGroupMember(csc)) {
                if (ProvisionMonitor.DEBUG) {
                    System.out.println("#### return because this connection in admin group");
                }               
                return;
            }
            if (getResumed()) {
                if (ProvisionMonitor.DEBUG) {
                    System.out.println("#### return because this is a resumed connection ");
                }               
                return;
            }
            
            if (ProvisionMonitor.DEBUG) {
                System.out.println("#### Block connection " + appID);
            }
                    
            throw new EConnectionLimitExceeded(prAccessor.getString("STR291")); 
        }

        /**
         * This always returns false when security is disabled or when there is no "Administrators"
         * group.
         */
        boolean isAdminGroupMember(ClientSecurityContext csc) {
            if (csc == null) {
                return false;
            }
            if (!Config.ENABLE_SECURITY) {
                    return false;
            }
            AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
            ProgressGroup adminGroup = reg.getSecurityBean().getGroup("Administrators");
            if (adminGroup == null) {
                return false;
            }
            return adminGroup.isMember(csc.getPrincipal());
        }
        

	//-----------------------------------------------------------------
	// connectSuccess
	//
	// this method called when a connection has successfully been
	//   completed. it does some housekeeping and also keeps a
	//   pointer to the client security context
	//
	// Parameters:
	//   channel : channel number used in the connect request
	//   csc     : ClientSecurityContext
	//   cid     : clientId returned by client registrar
	//-----------------------------------------------------------------

	public synchronized void connectSuccess(int channel, ClientSecurityContext csc, long cid) {
		// All four maps are filled before the tracker is updated. closeInternal empties the same
		// maps, keyed by the same channel and id.
		m_cscs.setElementAt(csc, channel);

		m_ids.setElementAt(new Long(cid), channel);

		m_channels.put(cid, new Integer(channel));
		m_cscsById.put(cid, csc);
		

		synchronized (synchvar) {
			if (channel == 0) {
				m_chan0id = cid;
				
				// Channel 0's id becomes the primary key that closeInternal and
				// appendConnectionMemberProperties later use through m_chan0id.
				s_connectionCountTracker.addPrimaryConnection(cid, csc.getAppid(), this);

			} else {
				s_connectionCountTracker.addSubResource(cid, csc.getAppid(), this);
			}

		}
	}

	//Instance metrics are registered only after the base connect was successful,
	//so a connection that fails to authenticate does not leave stale metrics behind.
	public synchronized void initMetricsOnConnect(long cid) {
		// Metrics are registered only for channel 0, and only for a client that is not the
		// broker's own uid. getChannel returns -1 for an unknown id, which skips registration.
		int channel = getChannel(cid);
		ClientSecurityContext csc = getSecurityContext(channel);
		if (channel == 0 && csc != null && !csc.getUid().equals(Config.BROKER_UID))
		{
			// The name is null for any appid without the JMS connection suffix, so such
			// connections never get instance metrics.
			String instanceName = getInstanceMetricName();
			if (instanceName != null) {
				if (checkInstanceMetricEnabled(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC, instanceName)) {
					registerInstanceMetric(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC);
				}
				if (checkInstanceMetricEnabled(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC, instanceName)) {
					registerInstanceMetric(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC);
				}
				if (checkInstanceMetricEnabled(CONNECTION_MSGS_RECEIVED_METRIC, instanceName)) {
					registerInstanceMetric(CONNECTION_MSGS_RECEIVED_METRIC);
				}
				if (checkInstanceMetricEnabled(CONNECTION_MSGS_DELIVERED_METRIC, instanceName)) {
					registerInstanceMetric(CONNECTION_MSGS_DELIVERED_METRIC);
				}
				if (checkInstanceMetricEnabled(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC, instanceName)) {
					registerInstanceMetric(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC);
				}
				if (checkInstanceMetricEnabled(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC, instanceName)) {
					registerInstanceMetric(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC);
				}
				if (checkInstanceMetricEnabled(CONNECTION_BYTES_RECEIVED_METRIC, instanceName)) {
					registerInstanceMetric(CONNECTION_BYTES_RECEIVED_METRIC);
				}
				if (checkInstanceMetricEnabled(CONNECTION_BYTES_DELIVERED_METRIC, instanceName)) {
					registerInstanceMetric(CONNECTION_BYTES_DELIVERED_METRIC);
				}

			}
		}
	}

	// tells the AgentRegistrar that every client on this connection is
	//   about to disconnect and releases their connection counts.
	//   clients that are no longer registered are skipped.
	public synchronized void prepareDisconnect(int reason) {

		AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

		int size = m_ids.size();
		for (int i = 0; i < size; i++) {
			Long cid = (Long) m_ids.elementAt(i);
			if (cid != null) {
				try {
					reg.prepareDisconnect(cid.longValue(), reason);

					synchronized (synchvar) {
						// Slot 0 in m_ids is channel 0, so only that entry is removed as a primary
						// connection. The other slots are removed as sub-resources.
						if (i == 0) {
							s_connectionCountTracker.removePrimaryConnection(cid, this);
						} else {
							s_connectionCountTracker.removeSubResource(cid, this);
						}

					}
				} catch (EClientNotRegistered e) {}
			}
		}
	}

	//-----------------------------------------------------------------
	// close
	//
	// closes the given channel; once no channels are left, the whole
	//   connection is closed
	//
	// Parameters:
	//   channel : channel number for destination client (0->n)
	//-----------------------------------------------------------------

	public synchronized void close(int channel) {

		closeInternal(channel);

		// After the channel's slot is cleared, the whole connection closes once no channel ids
		// remain.
		if (m_ids.numElements() == 0)
			close();

	}


	public synchronized void kill(int channel) {

		closeInternal(channel);

		if (m_ids.numElements() == 0)
			kill();

	}

	public void closeInternal(int channel) {
		if (DEBUG) {
			debug("close channel " + channel);
		}

                // Instance stats belong to the channel 0 client, so closing channel 0 drops them
                // even while other channels stay open.
                if(channel == 0) { // only if channel 0 is closing
                    cleanupInstanceStats();
                }
                
		// A channel that was never connected, or was already closed, is skipped, which makes a
		// repeated close of the same channel a no-op.
		if (m_cscs.elementAt(channel) != null) {
			m_cscs.setElementAt(null, channel);
			Long ClientId = (Long) m_ids.elementAt(channel);
			m_ids.setElementAt(null, channel);
			long id = ClientId.longValue();
			m_channels.remove(id);
			m_cscsById.remove(id);
			m_deliveryStartedById.remove(id);

			synchronized (synchvar) {
				if (channel == 0) {
					s_connectionCountTracker.removePrimaryConnection(id, this);

				} else {
					s_connectionCountTracker.removeSubResource(id, this);
				}

			}
		}
	}

	private void checkConnectLimit(String appid) throws EConnectionLimitExceeded {
		// only client connections count against the license limit
		if (!ConnectionCountTracker.isClientConnection(appid)) {
			return;
		}
		
		// Both counts are checked as if this connection were already added. The client count
		// always gets one more. The MF count gets one more only if this appid is an MF connection.
		// For example, with 9 client and 2 MF connections, a non-MF client is checked as (10, 2).
		if (!BrokerLicenseMgr.checkConnectionLimit(s_connectionCountTracker.getClientConnectionCount() + 1,
				s_connectionCountTracker.getMFConnectionCount() + (ConnectionCountTracker.isMFConnection(appid) ? 1 : 0))) {

			throw new EConnectionLimitExceeded(prAccessor.getString("STR291"));
		}
	}

  private void checkUserConnectLimit(long cid, String user)
      throws EConnectionLimitExceeded {
    
    // Called on every checked connect; the limits table it fills is looked up by the principal's
    // name.
    s_connectionCountTracker.setupPerUserConnectionLimits();

    ConnectionCountTracker.UserConnectionLimit connectionLimit = (ConnectionCountTracker.UserConnectionLimit) s_connectionCountTracker.getUserConnectionLimits().get(user);
    if (connectionLimit == null) {
      return;
    }
    
    // Rejects when the count would go past the maximum. With maxConnections 3 and 3 current, 3 < 4
    // rejects; with 2 current, 3 < 3 accepts.
    if(connectionLimit.maxConnections.intValue() < connectionLimit.currentConnections.size() + 1) {
      long now = System.currentTimeMillis();
      // The warning is rate-limited per user and written at most once per interval, but every
      // rejected connect still throws.
      if(connectionLimit.lastWarning + getUserConnectionLimitWarningInterval() < now) {
        // restart rate limit of warning
        connectionLimit.lastWarning = now;

        // emit warning message
        BrokerComponent.getComponentContext().logMessage(
            "User '" + user + "' reached by connection limit (" + connectionLimit.maxConnections + "), no longer accepting connections for this user", 
            Config.WARNING);
      }
      
      // reject this connect            
      throw new EConnectionLimitExceeded(prAccessor.getString("STR291a"));
    }
    
    // accept this new connection
    connectionLimit.currentConnections.add(cid);
  }
  
  /**
   * The interval is resolved once and cached in a static field, so later config changes are not
   * seen. A value that is not purely decimal digits, such as "-5" or "2m", falls back to the
   * two-minute default.
   */
  private long getUserConnectionLimitWarningInterval() {
    if(s_userConnectionLimitWarningInterval != null) {
      return s_userConnectionLimitWarningInterval;
    }
    
    String value = Config.MAX_CONNECTIONS_PER_USER_WARN_INTERVAL;
    // The pattern takes digits only, but a very long digit string can still overflow and make
    // parseLong throw.
    if(value != null && value.matches("\\d+")) {
      s_userConnectionLimitWarningInterval = Long.parseLong(value);
      return s_userConnectionLimitWarningInterval;
    }
    
    s_userConnectionLimitWarningInterval = DEFAULT_USER_CONNECTION_LIMIT_WARNING_INTERVAL;
    return s_userConnectionLimitWarningInterval;
  }
  
  
	//-----------------------------------------------------------------
	// getClientConnectionCount, getJMSSessionCount,
	//   getNonDurableTopicSubscriberCount, getDurableTopicSubscriberCount,
	//   getQueueReceiverCount, getQueueBrowserCount
	//
	// methods to obtain stats about the broker state.
	//-----------------------------------------------------------------

	public static final int getClientConnectionCount() {
		synchronized (synchvar) {
		    return  s_connectionCountTracker.getClientConnectionCount();
		}
	}

	public static final int getJMSSessionCount() {
          synchronized(synchvar) {
            return s_connectionCountTracker.getJMSSessionCount();
          }
	}
        
        public static final int getJMSSessionCount(long connectionID) {
          synchronized(synchvar) {
            return s_connectionCountTracker.getJMSSessionCount(connectionID);
          }
        }

	public static final int getNonDurableTopicSubscriberCount() {
            synchronized(synchvar) {
		return s_connectionCountTracker.getNonDurableTopicSubscriberCount();
            }
	}

	public static final int getDurableTopicSubscriberCount() {
            synchronized(synchvar) {
                return s_connectionCountTracker.getDurableTopicSubscriberCount();
            }
	}

	public static final int getQueueReceiverCount() {
            synchronized(synchvar) {
                return s_connectionCountTracker.getQueueReceiverCount();
            }
	}

	public static final int getQueueBrowserCount() {
            synchronized(synchvar) {
                return s_connectionCountTracker.getQueueBrowserCount();
            }
	}
	
	public static final int getQueueBrowserCount(long connectionID) {
	  synchronized(synchvar) {
	    return s_connectionCountTracker.getQueueBrowserCount(connectionID);
	  }
	}


	public static final void setMostRecentClientConnectTime() {
          synchronized(synchvar) {
            m_mostRecentClientConnectTime = System.currentTimeMillis();
          }
	}

	public static final long getMostRecentClientConnectTime() {
          synchronized(synchvar) {
            return m_mostRecentClientConnectTime;
          }
	}

	//-----------------------------------------------------------------
	// getChan0Id
	//
	// return the clientId registered by client registrar for channel 0
	//   of the connection
	//-----------------------------------------------------------------

	public long getChan0Id() {
		return m_chan0id;
	}

	//-----------------------------------------------------------------
	// releaseConnectionCounts
	//
	// releases the connection counts held for the given client id,
	//   both the reserved entry and the one of the expired connection.
	//
	// Parameters:
	//   - cid : channel zero id of the connection
	//   - expiredConnection : failover connection object
	//-----------------------------------------------------------------
	public static void releaseConnectionCounts(long cid, AgentConnection expiredConnection) {
		synchronized (synchvar) {
			// Two removals are needed. The reserved entry was added with a null connection by
			// reserveConnectionCounts, and the expired connection's own entry is keyed by that
			// connection object.
			s_connectionCountTracker.removePrimaryConnection(cid, null);
			s_connectionCountTracker.removePrimaryConnection(cid, expiredConnection);
		}
	}

	//-----------------------------------------------------------------
	// reserveConnectionCounts
	//
	// track TMP connection counts if the id represents a TMP AppId
	//
	// Parameters:
	//   - cid : channel zero id of failover connection
	//   - appid : appid for the new connection (tmp or not)
	//   - ipAddress : ip address of the client (used for tracking)
	//-----------------------------------------------------------------
	static void reserveConnectionCounts(long cid, String appid, String ipAddress) {
		synchronized (synchvar) {
		    // The reservation is recorded with a null connection, which releaseConnectionCounts
		    // removes later through its matching null removal.
		    s_connectionCountTracker.addPrimaryConnection(cid, appid, null);			

			//populate tmpId of removed connection so that we don't prematurely release a slot for this tempId
			if (appid.startsWith(SessionConfig.TMP_APPID_PREFIX)){
				int plen = SessionConfig.TMP_APPID_PREFIX.length();
				int nextDollarSign = appid.indexOf('$', plen);
				// If there is no '$' after the prefix, indexOf returns -1 and the notification is
				// skipped.
				if (nextDollarSign > 0) {
					String ID = appid.substring(plen, nextDollarSign);
					try {
						long id = Long.parseLong(ID);
						BrokerConnectHandshaker.notifyRecoveredTemporaryAppid(id);
					} catch (Exception e) {
						//Do nothing, if we fail to retrieve an id value from an appid,
						//we will simply not do the optimization in notifyRecoveredTmpAppid
					}
				}
			}

			// A null address means there is no real socket behind the reservation, so no IP
			// address slot is registered.
			if (ipAddress != null) { // or else it's a fake connection
				Broker.getBroker().getBrokerLicenseMgr().registerIPAddressInUse(ipAddress);
			}
		}
	}

	//return stringified ip address of host
	public String getHostIpAddrStr() {
  		String ipAddressStr = m_ipAddressStr;
  		if (ipAddressStr == null) {
  			ISocket socket = m_socket;
  			if (socket != null) {
  				ipAddressStr = getIPAddr(socket);
  			}
  		}
  		// Returns an empty string rather than null when no address is known.
  		return (ipAddressStr == null) ? "" : ipAddressStr;
  	}


    /**
     * A loopback or missing peer address is replaced by the local host's address. If that lookup
     * also fails, a NullPointerException is thrown, and the constructor lets it propagate.
     */
    private String getIPAddr(ISocket socket) {
		ProgressInetAddress paddress =
            socket.getInetAddress();

        // if the address in the socket is a loopback address, we'd like to
        //   know the real address - if this fails then leave address the
        //   same...
        if (paddress==null || paddress.isLoopbackAddress())
          try {
              paddress = ProgressInetAddress.getLocalHost();
          } catch (IOException e) {}

        if(paddress==null) // should never happen at this point...
        	throw new NullPointerException("Unable to determine the address of the local host.");

        String hostaddress = paddress.getHostAddress(false);
       
        return hostaddress;
	}
	
		

	/**
	 * The address used is the peer's address, or the local host's address for loopback peers.
	 */
	private void checkIPAddressLimit(String appid) throws EIPAddressLimitExceeded {
		// only client connections count against the ip address limit
		if (!ConnectionCountTracker.isClientConnection(appid)) {
			return;
		}
		if (!Broker.getBroker().getBrokerLicenseMgr().checkIPAddressLimit(getHostIpAddrStr())) {
			throw new EIPAddressLimitExceeded(prAccessor.getString("IPAddressLimitExceeded"));
		}
	}
 
	boolean hasTimedOut() {
		return m_timedOut;
	}

	void setTimedOut() {
		m_timedOut = true;
	}

	void cancelTimeOut() {
		m_timedOut = false;
		// Wakes the sender after the timeout flag is cleared.
		m_sender.notifySender();
	}

	@Override
	public void close() {
		closeInternal();
		// close socket
		super.close();
	}

        public void kill() {
		closeInternal();
		// turn off the sender and listener threads as appropriate
		// and close socket
                if (getAgentSender() != null) {
                    getAgentSender().shutdown();
                }
                if (getAgentListener() != null) {
                    getAgentListener().shutdown();
                }
		super.close();
	}

	/**
	 * This can run more than once, from close(channel) followed by close(). The remote broker is
	 * removed only on the first call, because the flag is cleared first.
	 */
	protected void closeInternal() {
		if (m_remoteBrokerIdSet) {
			m_remoteBrokerIdSet = false;
			AgentRegistrar.getAgentRegistrar().getRouterManager().removeConnectingBroker(m_remoteBrokerId);
		}

                cleanupAcceptorConnection();
                cleanupInstanceStats();
		// A sender that was never started is marked aborted and started anyway, so its thread can
		// run the abort and finish. IllegalThreadStateException from a start race is ignored.
		if (m_sender != null && !m_sender.isStarted() ) {
		  m_sender.setAbort();
		  try {
		    m_sender.startIfNotStartedOrShutdown();
		  } catch (IllegalThreadStateException e) {
		    
		  }
		}
		
		if ( m_sender!= null )
                  m_sender.close();
                if ( m_listener != null )
                  m_listener.shutdown(false);
    synchronized(synchvar) {
      // This also runs when channel 0 never connected, in which case m_chan0id is still -1.
      s_connectionCountTracker.removePrimaryConnection(m_chan0id, this);
    }
	}
	public void cleanupAcceptorConnection() {
		if (m_socket instanceof ProgressSocket) {
			IAcceptor acceptor = ((ProgressSocket) m_socket).getAcceptor();
			if (acceptor != null) {
				acceptor.removeConnection(this);
			}
		}
		
	}

	//Begin implementation for Instance Metrics

	private static void refreshInstanceMetrics(IMetricIdentity id) {
		AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
		if (reg == null)
			return;

		// Only clients that are connected, have a connection, and have an instance name are
		// refreshed. Each one registers or unregisters the given metric according to the
		// registrar's current per-instance setting.
		Set clients = reg.getAllConnectionClients(true);
		if (clients == null)
			return;

		for (Iterator it = clients.iterator(); it.hasNext();) {
			IClientContext cc = (IClientContext) it.next();
			if (!cc.isConnected())
				continue;

			String instanceName = getInstanceMetricName(cc);
			if (instanceName == null)
				continue;

			AgentConnection con = cc.getConnection();
			if (con == null)
				continue;

			boolean enabled = checkInstanceMetricEnabled(id, instanceName);

			if (Config.DEBUG) {
				BrokerComponent.getComponentContext().logMessage(
						"AgentConnection - refreshing Instance metric = " + id.getName()
								+ " instanceName = " + instanceName + " enabled = "
								+ enabled, Config.INFO);
			}

			if (enabled) {
				con.registerInstanceMetric(id);
			} else {
				con.unregisterInstanceMetric(id);
			}
		}
	}

	/**
	 * This returns false until enableMetrics or disableMetrics has stored a registrar.
	 */
	private static boolean checkInstanceMetricEnabled(IMetricIdentity id, String child) {
		if (m_metricsRegistrar == null || child == null) {
			return false;
		}

		return m_metricsRegistrar.isInstanceEnabled(buildInstanceMetricIdentity(id, child));
	}

	/**
	 * Each statistic is created only if it is currently null, so registering the same metric twice
	 * does not register it twice. The per-second statistics differ from the totals in the flags
	 * passed to createStatistic.
	 */
	private void registerInstanceMetric(IMetricIdentity id) {
		// derive instance metric id based upon connection.
		String instanceName = this.getInstanceMetricName();
		if (DEBUG)
			debug("Registering instance metric " + id.getName() + " for " + instanceName);

		if (instanceName == null)
			return;
		IMetricIdentity instanceMetricId = buildInstanceMetricIdentity(id, instanceName);

		if (m_metricsRegistrar != null) {
			if (id.equals(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC)
					&& (m_connMsgsRecvdPerSecStat == null)) {
				m_connMsgsRecvdPerSecStat = StatisticsFactory.createStatistic(
						(short) 2, true, null, (short) 1);
				m_metricsRegistrar.registerMetric(instanceMetricId, m_connMsgsRecvdPerSecStat);
			}
			if (id.equals(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC)
					&& (m_connMsgsDelvdPerSecStat == null)) {
				m_connMsgsDelvdPerSecStat = StatisticsFactory.createStatistic(
						(short) 2, true, null, (short) 1);
				m_metricsRegistrar.registerMetric(instanceMetricId, m_connMsgsDelvdPerSecStat);
			}
			if (id.equals(CONNECTION_MSGS_RECEIVED_METRIC) && (m_connMsgsRecvdStat == null)) {
				m_connMsgsRecvdStat = StatisticsFactory.createStatistic(
						(short) 2, false, null, (short) 0);
				m_metricsRegistrar.registerMetric(instanceMetricId, m_connMsgsRecvdStat);
			}
			if (id.equals(CONNECTION_MSGS_DELIVERED_METRIC)
					&& (m_connMsgsDelvdStat == null)) {
				m_connMsgsDelvdStat = StatisticsFactory.createStatistic(
						(short) 2, false, null, (short) 0);
				m_metricsRegistrar.registerMetric(instanceMetricId, m_connMsgsDelvdStat);
			}
			if (id.equals(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC)
					&& (m_connBytesRecvdPerSecStat == null)) {
				m_connBytesRecvdPerSecStat = StatisticsFactory.createStatistic(
						(short) 2, true, null, (short) 1);
				m_metricsRegistrar.registerMetric(instanceMetricId, m_connBytesRecvdPerSecStat);
			}
			if (id.equals(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC)
					&& (m_connBytesDelvdPerSecStat == null)) {
				m_connBytesDelvdPerSecStat = StatisticsFactory.createStatistic(
						(short) 2, true, null, (short) 1);
				m_metricsRegistrar.registerMetric(instanceMetricId, m_connBytesDelvdPerSecStat);
			}
			if (id.equals(CONNECTION_BYTES_RECEIVED_METRIC)
					&& (m_connBytesRecvdStat == null)) {
				m_connBytesRecvdStat = StatisticsFactory.createStatistic(
						(short) 2, false, null, (short) 0);
				m_metricsRegistrar.registerMetric(instanceMetricId, m_connBytesRecvdStat);
			}
			if (id.equals(CONNECTION_BYTES_DELIVERED_METRIC)
					&& (m_connBytesDelvdStat == null)) {
				m_connBytesDelvdStat = StatisticsFactory.createStatistic(
						(short) 2, false, null, (short) 0);
				m_metricsRegistrar.registerMetric(instanceMetricId, m_connBytesDelvdStat);
			}
		}

		//update this hasEnabledMetric variables so that the above metric collection flow
		//can be avoided when no metrics are enabled for this connection.
		if(m_connBytesRecvdPerSecStat != null || m_connBytesRecvdStat != null)
		    m_hasEnabledBytesRecvdMetrics = true;
		if(m_connBytesDelvdPerSecStat != null || m_connBytesDelvdStat != null)
		    m_hasEnabledBytesDelvdMetrics = true;
		if(m_connMsgsRecvdPerSecStat != null || m_connMsgsRecvdStat != null)
		    m_hasEnabledMsgsRecvdMetrics = true;		
		if(m_connMsgsDelvdPerSecStat != null || m_connMsgsDelvdStat != null)
		    m_hasEnabledMsgsDelvdMetrics = true;		
		
	}

	void unregisterInstanceMetric(IMetricIdentity id) {
		// derive instance metric id based upon connection
		String instanceName = getInstanceMetricName();
		if (DEBUG)
			debug("Unregistering instance metric " + id.getName() + " for " + instanceName);

		if (instanceName == null)
			return;
		IMetricIdentity instanceMetricId = buildInstanceMetricIdentity(id, instanceName);

		// A given id matches at most one branch, so at most one statistic is unregistered per
		// call.
		IStatistic unregisterStat = null;
		if (id.equals(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC)
				&& (m_connMsgsRecvdPerSecStat != null)) {
			unregisterStat = m_connMsgsRecvdPerSecStat;
			m_connMsgsRecvdPerSecStat = null;
		}
		if (id.equals(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC)
				&& (m_connMsgsDelvdPerSecStat != null)) {
			unregisterStat = m_connMsgsDelvdPerSecStat;
			m_connMsgsDelvdPerSecStat = null;
		}
		if (id.equals(CONNECTION_MSGS_RECEIVED_METRIC) && (m_connMsgsRecvdStat != null)) {
			unregisterStat = m_connMsgsRecvdStat;
			m_connMsgsRecvdStat = null;
		}
		if (id.equals(CONNECTION_MSGS_DELIVERED_METRIC) && (m_connMsgsDelvdStat != null)) {
			unregisterStat = m_connMsgsDelvdStat;
			m_connMsgsDelvdStat = null;
		}
		if (id.equals(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC)
				&& (m_connBytesRecvdPerSecStat != null)) {
			unregisterStat = m_connBytesRecvdPerSecStat;
			m_connBytesRecvdPerSecStat = null;
		}
		if (id.equals(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC)
				&& (m_connBytesDelvdPerSecStat != null)) {
			unregisterStat = m_connBytesDelvdPerSecStat;
			m_connBytesDelvdPerSecStat = null;
		}
		if (id.equals(CONNECTION_BYTES_RECEIVED_METRIC) && (m_connBytesRecvdStat != null)) {
			unregisterStat = m_connBytesRecvdStat;
			m_connBytesRecvdStat = null;
		}
		if (id.equals(CONNECTION_BYTES_DELIVERED_METRIC) && (m_connBytesDelvdStat != null)) {
			unregisterStat = m_connBytesDelvdStat;
			m_connBytesDelvdStat = null;
		}

		// Without a registrar the fields are still nulled, so the statistics stop updating even
		// though nothing is unregistered.
		if (unregisterStat != null && m_metricsRegistrar != null) {
			m_metricsRegistrar.unregisterMetric(instanceMetricId, unregisterStat);
		}

		//update this hasEnabledMetric variables so that the above metric collection flow
		//can be avoided when no metrics are enabled for this connection.
		if(!(m_connBytesRecvdPerSecStat != null
		    || m_connBytesRecvdStat != null)){
		    m_hasEnabledBytesRecvdMetrics = false;
		}
		if(!(m_connBytesDelvdPerSecStat != null
		    || m_connBytesDelvdStat != null)){
		    m_hasEnabledBytesDelvdMetrics = false;
		}
		if(!(m_connMsgsRecvdPerSecStat != null
		    || m_connMsgsRecvdStat != null)){
		    m_hasEnabledMsgsRecvdMetrics = false;
		}
		if(!(m_connMsgsDelvdPerSecStat != null
		    || m_connMsgsDelvdStat != null)){
		    m_hasEnabledMsgsDelvdMetrics = false;
		}
	}

	/**
	 * Returns null for a null child. Callers check the instance name before calling, so they never
	 * reach that case.
	 */
	private static IMetricIdentity buildInstanceMetricIdentity(IMetricIdentity id, String child) {
		if (child == null) {
			return null;
		}
		return MetricsFactory.createMetricIdentity(id, child);
	}
	
	//these return the value for hasXXXEnabledMetrics variables
	public boolean hasEnabledBytesRecvdMetrics(){
	    return m_hasEnabledBytesRecvdMetrics;
	}
	public boolean hasEnabledBytesDelvdMetrics(){
	    return m_hasEnabledBytesDelvdMetrics;
	}
	public boolean hasEnabledMsgsRecvdMetrics(){
	    return m_hasEnabledMsgsRecvdMetrics;
	}
	public boolean hasEnabledMsgsDelvdMetrics(){
	    return m_hasEnabledMsgsDelvdMetrics;
	}
	public void updateMsgsRcvdStats(long value) {
		updateValues(m_connMsgsRecvdPerSecStat, value, m_connMsgsRecvdStat);
	}

	public void updateMsgsDelvdStats(long value) {
		updateValues(m_connMsgsDelvdPerSecStat, value, m_connMsgsDelvdStat);
	}

	@Override
	public void updateBytesRcvdStats(long value) {
		updateValues(m_connBytesRecvdPerSecStat, value, m_connBytesRecvdStat);
	}

	@Override
	public void updateBytesDelvdStats(long value) {
		updateValues(m_connBytesDelvdPerSecStat, value, m_connBytesDelvdStat);
	}

	private void updateValues(IStatistic perSecStat, long value, IStatistic totalStat) {
		if (perSecStat != null) {
			perSecStat.updateValue(value);
		}
		if (totalStat != null) {
			totalStat.updateValue(value);
		}
	}

	//clean up all statistics objects that have been created for this connection.
	public void cleanupInstanceStats(){
	    if (m_connMsgsRecvdPerSecStat != null) {
		    unregisterInstanceMetric(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC);
	    }
	    if (m_connMsgsDelvdPerSecStat != null) {
	            unregisterInstanceMetric(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC);
	    }
	    if (m_connMsgsRecvdStat != null) {
	            unregisterInstanceMetric(CONNECTION_MSGS_RECEIVED_METRIC);
	    }
	    if (m_connMsgsDelvdStat != null) {
	            unregisterInstanceMetric(CONNECTION_MSGS_DELIVERED_METRIC);
	    }
	    if (m_connBytesRecvdPerSecStat != null) {
	            unregisterInstanceMetric(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC);
	    }
	    if (m_connBytesDelvdPerSecStat != null) {
	            unregisterInstanceMetric(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC);
	    }
	    if (m_connBytesRecvdStat != null) {
	            unregisterInstanceMetric(CONNECTION_BYTES_RECEIVED_METRIC);
	    }
	    if (m_connBytesDelvdStat != null) {
	            unregisterInstanceMetric(CONNECTION_BYTES_DELIVERED_METRIC);
	    }
	}
	

	private static String getConnectId(IClientContext cc) {
		String connectId = null;
		if (cc != null) {
			connectId = trimConnectId(cc.getAppid());
		}
		return connectId;
	}

	private static String getInstanceMetricName(IClientContext cc) {
		String instanceName = null;
		if (cc != null) {
			AgentConnection conn = cc.getConnection();
			if (conn != null) {
				instanceName = conn.getInstanceMetricName();
			}
		}
		return instanceName;
	}

	/**
	 * Returns null, not the original string, for an appid without the JMS suffix. Only the last
	 * occurrence of the suffix is cut.
	 */
	private static String trimConnectId(String appid) {
		if (appid != null && appid.endsWith(SessionConfig.JMS_CONNECTION_APPID_SUFFIX)) {
			return appid.substring(0, appid.lastIndexOf(SessionConfig.JMS_CONNECTION_APPID_SUFFIX));
		}
		return null;
	}

	private String getConnectId() {
		String appid = null;
		ClientSecurityContext csc = (ClientSecurityContext) m_cscs.elementAt(0);
		if (csc != null) {
			appid = csc.getAppid();
		}
		return trimConnectId(appid);
	}

	// returns the display name of a JMS connection on channel 0,
	//   or null if there is none
	protected String getInstanceMetricName() {
		ClientSecurityContext csc = (ClientSecurityContext) m_cscs.elementAt(0);
		if (csc == null) {
			return null;
		}
		String appid = csc.getAppid();
		if (appid == null) {
			return null;
		}
		String instanceName = null;
		if (appid.endsWith(SessionConfig.JMS_CONNECTION_APPID_SUFFIX)) {
			instanceName = csc.getDisplayInfo().getName();
		}
		return instanceName;

	}

	//-----------------------------------------------------------------
	// getChannel
	//
	// returns the channel associated with a given clientId
	//-----------------------------------------------------------------

	public int getChannel(long clientId) {
		Integer Channel = (Integer) m_channels.get(clientId);
		if (Channel == null) {
			return -1;
		}
		return Channel.intValue();
	}
	@Override
	public String toString() {
		return "AgentConnection " + m_socketId;
	}


	public void flowControlMgramReceived(IMgram m) {
		if (SessionConfig.FLOW_DEBUG) {
			int channel = m.getChannel();
			ClientSecurityContext csc = getSecurityContext(channel);
		 System.out.println("Client " + csc.getUid()
			                  +"/"+csc.getAppid()+
			                   " got flow control mgram, prio "+m.getFlowControlHandle().getMinPriority());
		  }
		getSender().setMinSendPriority( m.getFlowControlHandle().getMinPriority(),m.getChannel());
	}

	public final boolean isAuthenticated() {
		// A connection counts as authenticated only while channel 0 holds a security context.
		return getSecurityContext(0) != null;
	}

	byte getClientSessionVer() {
		// When there is no listener, the session version defaults to 32.
		return m_listener==null ? (byte) 32 : m_listener.getClientSessionVer() ;
	}

	public void setPartnerProductVersion(VersionData dat) {
		m_partnerProductVersion = dat;
	}
	
	public VersionData getPartnerProductVersion() {
		return m_partnerProductVersion;
	}

	public void appendConnectionMemberProperties( Map properties) { 
	  
        ClientSecurityContext csc = (ClientSecurityContext) m_cscs.elementAt(0);

        String localSocketInfo = null;
        String remoteSocketInfo = null;
        if (m_socket != null) {
            ProgressInetAddress addr = m_socket.getLocalInetAddress();
            if (addr != null) {
                String hostname = addr.getCanonicalHostName();
                String ip = addr.getHostAddress(true);
                int port = m_socket.getLocalPort();
                localSocketInfo = retrieveSocketInfo(hostname, addr, ip, port);
            }

            addr = m_socket.getInetAddress();
            if (addr != null) {
                String hostname = addr.getCanonicalHostName();
                String ip = addr.getHostAddress(true);
                int port = m_socket.getPort();
                remoteSocketInfo = retrieveSocketInfo(hostname, addr, ip, port);
            }
        }

        if (getAcceptorName() != null) {
            properties.put("AcceptorName", getAcceptorName());
        }

        if (getAcceptorUrl() != null) {
            properties.put("AcceptorUrl", getAcceptorUrl());
        }

        if (localSocketInfo != null) {
            properties.put("LocalSocket", localSocketInfo);
        }

        if (remoteSocketInfo != null) {
            properties.put("RemoteSocket", remoteSocketInfo);
        }

        if (csc != null) {
            properties.put("User", csc.getUid());
        }

        properties.put("FaultTolerant", Boolean.toString(m_faultTolerant));

        if (m_listener != null) {
          properties.put("Compression", Boolean.toString(m_listener.getCompressionFactory() != null ));
        }
        
        if (m_negotiatedConnectParms != null
                && m_negotiatedConnectParms.getClientFCMonitorInterval() >= 0) {
            properties.put("MonitorInterval", Integer.toString(m_negotiatedConnectParms
                    .getClientFCMonitorInterval()));
            
        }
        
        properties.put("Protocol", "P" + getClientSessionVer());

        VersionData ver = getPartnerProductVersion();

        if(ver != null) {
            properties.put("Version", ver.getName() + " " + ver.getReleaseString() + " b" + ver.getBuildNumber());
        } else {
            properties.put("Version", "Legacy (P" + getClientSessionVer() + ")");
        }

        // session and consumer count.
        final int sessions = getJMSSessionCount(m_chan0id);
        final int browsers = getQueueBrowserCount(m_chan0id);
        // Every channel other than channel 0, the sessions and the browsers counts as a consumer.
        // For example, 10 channels, 3 sessions and 2 browsers give 10-3-2-1 = 4. If either count
        // is -1, consumers is reported as -1.
        final int consumers = (sessions == -1 || browsers == -1) ? -1 : m_channels.size() - sessions - browsers - 1;

        properties.put("SessionCount", Integer.toString(sessions));
        properties.put("ConsumerCount", Integer.toString(consumers));

        properties.put("ConnectionType", "Application");

	}

    private String retrieveSocketInfo(String hostname, ProgressInetAddress addr, String ip, int port) {
        String remoteSocketInfo = null;
        // The hostname is shown only when it differs from the plain numeric address, as
        // "host(ip):port". Otherwise the form is "ip:port".
        if (hostname != null && !hostname.equals(addr.getHostAddress(false))) {
            remoteSocketInfo = hostname + "(" + ip + "):" + port;
        } else {
            remoteSocketInfo = ip + ":" + port;
        }
        return remoteSocketInfo;
    }
	
	public NegotiatedConnectParms getNegotiatedConnectParms() {
		return m_negotiatedConnectParms;
	}

	public void setNegotiatedConnectParms(NegotiatedConnectParms parms) {
		m_negotiatedConnectParms = parms;

	}

	public void setAcceptor(IAcceptor acceptor)	{
		 m_acceptor = acceptor;
	}

	@Override
	public IAcceptor getAcceptor() { return m_acceptor; }

	@Override
	public void fatalError() {
		if (m_listener != null)
			m_listener.fatalError(null);
    }

}
