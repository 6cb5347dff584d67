package progress.message.ft;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import com.bradetec.mq.components.BrokerMetricsHelper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentAdminSession;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EStartupFailure;
import progress.message.broker.IAcceptor;
import progress.message.broker.IClientContext;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.IStateController;
import progress.message.broker.IStateListener;
import progress.message.broker.LogManager;
import progress.message.broker.TransactionMgr;
import progress.message.broker.prAccessor;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.dd.NoDupDetectDb;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.ISocketHandler;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Publication;
import progress.message.zclient.Solicitation;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/**
 * ReplicationManager implements a protocol entity (DEMUX-like) on top of the
 * ReplicationConnection. It implements the FT replication protocol, and
 * provides a channel for transporting application data between the active
 * broker and its standby companion.
 * 
 * ReplicationManager also provides services to access the currently established
 * replication connection to paired replication broker.
 */
public final class ReplicationManager extends DebugObject
    implements ISocketHandler, IReplicationConnection,
               IStateController, IStateListener
{
	private final static int STARTUP = 0;
	private final static int WAITING = 1;
	private final static int STANDALONE = 2;
	private final static int ACTIVE = 3;
	private final static int STANDBY = 4;
	private final static int ACTIVE_SYNC = 5;
	private final static int STANDBY_SYNC = 6;
	
	private final static String[] State = ReplicationState.s_replicationStateStrings;
	
	private final static int s_delAllTxnSize = 10000; 
	
	private static Object _syncObj = new Object();
	private Object m_replicationStateSyncObj = new Object();
	
	private static ReplicationManager s_instance = null;
	
	/* lazily initialized holders for the broker singletons used by this class */
	private static class AgentRegistrarLazyHolder {
		static private AgentRegistrar REG_OBJ = AgentRegistrar.getAgentRegistrar();
	}
	private static class TransactionMgrLazyHolder {
		static private TransactionMgr TXN_MGR = AgentRegistrarLazyHolder.REG_OBJ.getTransactionMgr();
	}
	private static class LogManagerLazyHolder {
		static private LogManager LOG_MGR = AgentRegistrarLazyHolder.REG_OBJ.getLogManager();
	}
	private static class BrokerStateManagerLazyHolder {
		static private BrokerStateManager STATE_MGR = BrokerStateManager.getBrokerStateManager();
	}
	
	static AgentRegistrar getAR() {
		return AgentRegistrarLazyHolder.REG_OBJ;
	}
	
	static LogManager getLM() {
		return LogManagerLazyHolder.LOG_MGR;
	}
	
	static TransactionMgr getTM() {
		return TransactionMgrLazyHolder.TXN_MGR;
	}
	
	private ConnectionManager m_connMgr = null;
	private FailoverStateSolicitator m_remoteStateSolicitator = null;
	private DynamicSyncManager m_dynamicSyncMgr = null;
	
	// config parameters
	private int m_replicationChunkSize = 0;
	private long m_localID = -1;
	private long m_remoteID = -1;
	private long m_failureDetectTimeout = -1;
	private boolean m_ackOnSync = true;
	private int m_recoveredState = 0;
	
	private ActionManager m_actionMgr;
	private ReplicationDemultiplexer m_demux;
	private TxnFileReplicationMgr m_txnFileReplicationMgr;
	private LongHashTable<ReplicationJob> m_jobs = null; // Maps tracking numbers to active jobs
	
	private boolean m_trackReceivedConnections = false;
	private boolean m_isPreviousStandby = false;
	private boolean m_hasReceivedConnections = false;
	private volatile boolean m_stoppingReplication = false;
	private long m_standloneConnectionCount = 0;
	
	// values used track (during standalone mode) whether the metric(s)
	// configured for Dual Active resolution have increased (subsequence broker
	// to become active in case both brokers are standalone (during standby
	// solicitation)
	private long m_failoverMetricBaseline = 0;
	private long m_failoverMetricLatest = 0;
	private long m_failoverMetricDifference = 0;
	
	public ActionManager getActionManager() { return m_actionMgr; }
	public ReplicationDemultiplexer getReplicationDemultiplexer() { return m_demux; }
	public TxnFileReplicationMgr getTxnFileReplicationMgr() { return m_txnFileReplicationMgr; }
	
	long getLocalID() { return m_localID; }
	long getRemoteID() { return m_remoteID; }
	void setRemoteID(long id) { m_remoteID = id; }
	public ConnectionManager getConnectionMgr() { return m_connMgr; }
	
	FailoverStateSolicitator getRemoteStateSolicitator() { return m_remoteStateSolicitator; }
	
	int getRecoveredState() { return m_recoveredState; }
	
	/**
	 * A recovered state of 5 blocks direct activation; startActive then waits to sync with the
	 * peer instead.
	 */
	private boolean isRecoverable() { return m_recoveredState != BrokerStatus.STANDBY_SYNC; }
	private boolean activating = false;

	/**
	 * @return whether this broker is currently asserting itself as active to its peer,
	 * i.e. it is configured to start active or a direct activation is in progress
	 */
	public synchronized boolean isAssertingActive(){
		return Config.FT_START_ACTIVE || activating;
	}
	
	/** get the chunk size to be used in dynamic sync */
	int getReplicationChunkSize() { return m_replicationChunkSize; }
	
	/**
	 * forcibly activate the broker
	 */
	public void manuallyActivateBroker() throws CannotActivateException {
		try {
			// grab ReplicationManager's big lock while we do this to prevent
			// conflicting operations
			lock();

			// wait for AR current state transition
			waitForStateTransitionToComplete();

			if (DEBUG) debug("activating broker, state = " + State[m_replicationState]);

			// we only support broker activation during startup/waiting state
			if (m_replicationState != STARTUP &&
			    m_replicationState != WAITING)
				throw new CannotActivateException(CannotActivateException.ERR_NOTWAITING);

			if (Config.FT_START_ACTIVE)
				return;

			if (!startActive()) {
				if (DEBUG) debug("failed to activate broker, saved state = "
				                 + BrokerStatus.State.get(getRecoveredState()));
				throw new CannotActivateException(CannotActivateException.ERR_NOTRECOVERABLE);
			}
		}
		finally {
			unlock();
		}
	}

	void setDynamicSyncStatus(int status) {
		m_dynamicSyncMgr.setStatus(status);
	}
	
	/*
	 * let 's make sure the replication state has transitioned
	 */
	public void waitForReplicationState(int replicationState)
			throws InterruptedException {
		// Waits without a timeout until setReplicationState publishes exactly the requested state.
		// It can block indefinitely if that state is never reached.
		synchronized (m_replicationStateSyncObj) {
			while (m_replicationState != replicationState) {
				m_replicationStateSyncObj.wait();
			}
		}
	}
	
	/**
	 * enter into the active state once the standby dynamic sync is done
	 */
	void onStandbyDynamicSyncDone() throws InterruptedException {
		try {
			// grab ReplicationManager's big lock while we do this to prevent
			// conflicting operations
			lock();

			// wait for AR current state transition
			waitForStateTransitionToComplete();
			if (m_replicationState != STANDBY_SYNC) return;
			
			// change the broker status
			setBrokerState(BrokerStatus.STANDBY);
		} finally {
			unlock();
		}
	}
	
	/**
	 * starts the active side of the dynamic sync once the broker is standalone
	 */
	void triggerDynamicSyncOnActive() throws InterruptedException {
		if (DEBUG) debug("triggering active sync, broker state = " + State[m_replicationState]);
		// wait for the replication state to become standalone
		waitForReplicationState(STANDALONE);
		setBrokerState(BrokerStatus.ACTIVE_SYNC);
		
	}

	/**
	 * Initial value 7 is outside the STARTUP..STANDBY_SYNC constants above, so it matches none of
	 * them until the first setReplicationState.
	 */
	private volatile int m_replicationState = 7;
	/**
	 * Returns the current replication state
	 * 
	 * @see progress.message.ft.ReplicationState
	 */
	public synchronized int getReplicationState() { return m_replicationState; }

	/**
	 * Set the member replication state and notify all waiters (threads)
	 */
	private void setReplicationState(int state) {
		int oldState;

		// set the new state
		synchronized (m_replicationStateSyncObj) {
			oldState = m_replicationState;
			m_replicationState = state;
			m_replicationStateSyncObj.notifyAll();
		}

		// send notification event
		BrokerManagementNotificationsHelper.sendReplicationStateChangeNotification(
		        (Config.PRIMARY ? "PRIMARY" : "BACKUP"), //$NON-NLS-1$ //$NON-NLS-2$
		        ReplicationState.getReplicationStateString(oldState),
		        ReplicationState.getReplicationStateString(m_replicationState));
		if (DEBUG) {
			debug("Notified ReplicationStateChange from " //$NON-NLS-1$
			      + ReplicationState.getReplicationStateString(oldState) + " to " //$NON-NLS-1$
			      + ReplicationState.getReplicationStateString(m_replicationState));
		}
		
		// log it
		BrokerComponent.getComponentContext().logMessage("Replication State is "
		        + ReplicationState.getReplicationStateString(m_replicationState), Config.INFO);
	}

	/**
	 * Get string form of current replication state
	 */
	public synchronized String getReplicationStateString() {
		return ReplicationState.getReplicationStateString(getReplicationState());
	}
	
	private Object m_stateChangeMutex = new Object();
	private boolean m_inStateTransition = false;
	private volatile int m_brokerState;
	
	int getBrokerState() {
		synchronized (m_stateChangeMutex) {return m_brokerState;}
	}
	
	/**
	 * Only one broker state transition may be in flight at a time. m_inStateTransition is set here
	 * and cleared by stateChangeComplete, stateChangeFailed, or the finally block below when
	 * setState returns false. A caller that changes state while a transition is still pending
	 * blocks until it ends.
	 */
	void setBrokerState(int state) {
		if (DEBUG) debug("changing state to "+BrokerStatus.State.get(state)+" by "+Thread.currentThread());
		//make sure no one else can change state while we try to change it
		synchronized (m_stateChangeMutex) {
			//wait for the last state transition to finish
			while (m_inStateTransition) {
				// An interrupt while waiting drops this state change silently, without retrying
				// it.
				try {stateChangeMutexWaitWithDebug();}
				catch (InterruptedException ex) {ex.printStackTrace(); return;}
			}

			// don't notify any new state changes once we've started shutdown
			if(isShuttingDown())
				return;

			if (CALLBACK) {callback(BrokerStatus.State.get(state),CallbackConstants.ReplicationManager_SLEEP_IN_SET_BROKER_STATE,null);}

			m_inStateTransition = true;
			m_brokerState = state;
			
			if (DEBUG) debug("transitioning to "+BrokerStatus.State.get(state));
		}
		
		// Entering state 1 starts tracking client connections and takes a new metrics baseline.
		// getFailoverMetricsDifference later compares against this baseline.
		if (state == BrokerStatus.STANDALONE) {
			m_hasReceivedConnections = false;
			m_standloneConnectionCount = 0;
			m_trackReceivedConnections = true;
			fetchFailoverMetricsBaseline();
		}							
		
		// m_replicationState still holds the state before the transition, so this detects a switch
		// from STANDBY to state 1, which is a failover.
		boolean failover = (m_replicationState == STANDBY && state == BrokerStatus.STANDALONE);
		if (failover) {
			if (DEBUG) debug("FAILOVER");
			m_isPreviousStandby = true;
		}
		
		//change the state synchronously; if the change was not accepted, clear the transition flag
		boolean ret = false;
		// setState may run the listener callbacks synchronously. If it reports false or throws, no
		// completion callback will clear the flag, so the finally block clears it and wakes
		// waiters to avoid a permanent block.
		try {
			ret = BrokerStateManagerLazyHolder.STATE_MGR.setState(state, this);
		}
		catch (EAssertFailure ea) {
			if (!Broker.exiting) {
			    try {
			    	BrokerComponent.getBrokerComponent().abort("Failed to transition broker to " 
			               + BrokerStatus.State.get(state), ea, 1);
			    } catch(EBrokerAborted eba) {
			    	// If the abort itself reports that the broker is already aborting, the
			    	// original assertion failure is rethrown to the caller.
			    	throw ea;
			    }
			}
		}
		finally {
			if (!ret) {
				synchronized (m_stateChangeMutex) {
					m_inStateTransition = false;
					m_stateChangeMutex.notifyAll();
				}
			}
		}
	}
	
	/**
	 * Waits until no transition is in flight. An interrupt ends the wait early, but the interrupt
	 * status is restored rather than swallowed.
	 */
	void waitForStateTransitionToComplete() {
		boolean interrupted = false;

		synchronized (m_stateChangeMutex) {
			while (! interrupted && m_inStateTransition) {
				try {
					if (DEBUG) debug("Waiting for the state transition to "+BrokerStatus.State.get(m_brokerState)+" to completes...");
					m_stateChangeMutex.wait();
				}
				catch (InterruptedException ex) {
					// set flag to restore interrupt before we exit
					interrupted = true;
				}
			}
		}
		
		if (interrupted)
			Thread.currentThread().interrupt();
	}
	
	/**
	 * this method gets called every time the broker transitions into a new state;
	 * for the states that matter to replication the state is recorded in the
	 * broker config DB (so it can be used on the next startup)
	 */
	public void saveReplicationState(int state) {
		if (state == BrokerStatus.ACTIVE ||
		    state == BrokerStatus.ACTIVE_SYNC ||
		    state == BrokerStatus.STANDALONE ||
		    state == BrokerStatus.STANDBY ||
		    state == BrokerStatus.STANDBY_SYNC) { 
			try {
				if(DEBUG)debug("saving broker state " + BrokerStatus.State.get(state) + " to db...");
				m_recoveredState = state;
				AgentRegistrarLazyHolder.REG_OBJ.getBrokerDatabase().setBrokerLastKnownState(state);
				if(DEBUG)debug("broker state saved.");
				if(CALLBACK)callback("Broker State Written",CallbackConstants.ReplicationManager_STATE_WRITTEN,new Object[]{new Integer(m_brokerState)});
			} catch (EDatabaseException e) {
				if (!Broker.exiting) { //we dont care if the broker is exiting this is a transition state
					e.printStackTrace();
					try {
						String msg = MessageFormat.format(prAccessor.getString("BROKER_STATE_SAVE_ERROR"),
							BrokerStatus.State.get(state));
					    BrokerComponent.getBrokerComponent().abort(msg, e, BrokerComponent.STOP_IMMEDIATE);
					} catch(EBrokerAborted eba) {
							return;
					}
				}
			}
        }
		
	}
	
	DynamicSyncManager.DynamicSyncClientInfo getAllInMemoryClientContexts() {
		return AgentRegistrarLazyHolder.REG_OBJ.getAllInMemoryClientContexts();
	}
	
	Object getRBRegistrySyncObj() {
		return AgentRegistrarLazyHolder.REG_OBJ.getRouterManager().getRBRegistrySyncObj();
	}
	
    Enumeration getRBRegistry() {
		return AgentRegistrarLazyHolder.REG_OBJ.getRouterManager().getAllRemoteBrokers();
	}
	
	public ArrayList snapshotFileBasedTxns() {
		return AgentRegistrarLazyHolder.REG_OBJ.getTransactionMgr().snapshotFileBasedTxns();
	}
	
	void replicateFileBasedTxn(int tid) {
		AgentRegistrarLazyHolder.REG_OBJ.getTransactionMgr().replicateFileBasedTxn(tid);
	}

	public static ReplicationManager getReplicationManager()
		throws EStartupFailure {
		if (s_instance != null) {
			return s_instance;
		}
		synchronized (_syncObj) {
			if (s_instance == null) {
				s_instance = new ReplicationManager();
			}
		}
		return s_instance;
	}

	/**
	 * Returns current reference to paired replication broker, as
	 * a ReplicationConnection.
	 * 
	 * @return Current replication connection object (if a connection manager exists), null otherwise.
	 */
	public ReplicationConnection getReplicationConnection() {
		if (m_connMgr != null) {
			return m_connMgr.getConnection();
		} else {
			return null;
		}
	}
	
	private ReplicationManager()
		throws EStartupFailure {
		super(DebugState.GLOBAL_DEBUG_ON ? "ReplicationManager" : null);//$NON-NLS-1$
		
		try {
			m_localID =
				AddrUtil.stringToClientId(
					Config.BROKER_NAME,
					FailoverConfig.RM_APPID);

			m_ackOnSync = Config.FT_REPLICATE_PERSISTENT;
			
			m_failureDetectTimeout = Config.FT_FAILURE_DETECT_TIMEOUT;
			
			m_replicationChunkSize = Config.REPLICATION_CHUNK_SIZE;
			
			
			if (DEBUG) debug(
				"Config.FT_START_ACTIVE: " //$NON-NLS-1$
					+ Config.FT_START_ACTIVE
					+ " m_ackOnSync: " //$NON-NLS-1$
					+ m_ackOnSync
					+ " m_failureDetectTimeout: " //$NON-NLS-1$
					+ m_failureDetectTimeout
					+ " m_replicationChunkSize: " //$NON-NLS-1$
					+ m_replicationChunkSize);
			
			m_connMgr = new ConnectionManager(this);
			
			m_actionMgr = new ActionManager();
			
			m_txnFileReplicationMgr = new TxnFileReplicationMgr();
			
			m_demux = new ReplicationDemultiplexer(this);
			
			m_jobs = new LongHashTable<ReplicationJob>();
	
		} catch (Exception e) {
			e.printStackTrace();
			throw new EStartupFailure(
				"Error starting ReplicationManager: " //$NON-NLS-1$
					+ e,
				e);
		}
	}

	@Override
	public void stateChanging(int state) {

		/* 
		 * persist the state when the 'state change' begins
		 */
		saveReplicationState(state);
		
		if(CALLBACK){callback(BrokerStatus.State.get(state),CallbackConstants.ReplicationManager_SLEEP_IN_STATE_CHANGING,null);}
		
		String msg = "Replication State change from " + getReplicationStateString()
			+ " to " //$NON-NLS-1$
			+ BrokerStatus.State.get(state) + " in progress"; //$NON-NLS-1$
		BrokerComponent.getComponentContext().logMessage(msg, Config.INFO);
	}
	
	@Override
	public void stateChanged(int state)	throws Exception {
		
		if (DEBUG) debug("received state change notification, state = " + BrokerStatus.State.get(state));
		if(CALLBACK){callback(BrokerStatus.State.get(state),CallbackConstants.ReplicationManager_SLEEP_IN_STATE_CHANGED,null);}
		
		switch (state) {
			case BrokerStatus.STANDALONE:
				m_dynamicSyncMgr.stopDynamicSync();
				break;
			case BrokerStatus.ACTIVE:
			case BrokerStatus.STANDBY:
				m_dynamicSyncMgr.onDynamicSyncComplete();
				break;
			// Active sync must not begin until the action manager has finished its pending status
			// change. If that wait fails, no sync is started.
			case BrokerStatus.ACTIVE_SYNC: {
					// wait for the action manager's pending status change
					try
					{BrokerStateManager.getBrokerStateManager().waitForStatusChange(getActionManager());}
					catch (Throwable t){
					    if(!Broker.exiting){
							BrokerComponent.getComponentContext().logMessage(t,Config.WARNING);
							return;
					    }
						return; 
					}
					
					m_dynamicSyncMgr.beginActiveSync();
					if (DEBUG) debug("Kicking off syncpoint for dynamic sync");
					try {
						// A forced syncpoint drives onSyncpointStart, which launches the
						// active-side sync threads once broker state 3 is in effect.
						AgentRegistrarLazyHolder.REG_OBJ.forceSyncpoint(true, false);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
				break;
			case BrokerStatus.WAITING:
				m_dynamicSyncMgr.stopDynamicSync();
				
				if (DEBUG) debug("starting the conversion thread to establish replication connection.");
				
				m_connMgr.start();
			
				break;
			case BrokerStatus.STANDBY_SYNC:
				m_dynamicSyncMgr.beginStandbySync();
				break;
		}
	}

	@Override
	public void stateChangeFailed(Throwable t, int state) {
	    synchronized (m_stateChangeMutex) {
	        // The flag is cleared only when the failure concerns the transition currently in
	        // flight. A stale failure for another state leaves it untouched.
	        if (state == m_brokerState && m_inStateTransition) {
	            if(DEBUG) debug("State change failed " + BrokerStatus.State.get(m_brokerState));
	            m_inStateTransition = false;
	            m_stateChangeMutex.notifyAll();
	        }
	    }
	    if (!Broker.exiting) {
	        try {
				BrokerComponent.getBrokerComponent().abort("Failed to transition broker to " 
				                 + BrokerStatus.State.get(state), t, 1);
	        } catch(EBrokerAborted eba) {
	        	return;
	        }
	    }
	}

	@Override
	public void stateChangeComplete(int state) {

		// The complete state can be either a replication state or another broker state, for the later we should not set
		// the replication state
		if (ReplicationState.isReplicationState(state)) {

			int replState = ReplicationState.getReplicationStateFromBrokerState(state);
			if (DEBUG) debug("BSTATE = " + BrokerStatus.State.get(state) + " RSTATE = " + State[replState]);
			setReplicationState(replState);
		}

		// The volatile flag is read once so that the suppression decision below uses a single
		// consistent value.
		boolean stoppingReplication = m_stoppingReplication;
		
		synchronized (m_stateChangeMutex) {
			
			// Waiters are always woken. The transition flag is cleared only when the completed
			// state matches the one requested last.
			if (state == m_brokerState) {
				if(DEBUG)debug("Done state transition to "+BrokerStatus.State.get(m_brokerState));
				m_inStateTransition = false;
			}
			m_stateChangeMutex.notifyAll();
		}
		
		if (state == BrokerStatus.STANDBY_SYNC || 
			state == BrokerStatus.STANDBY) {
			// A standby state is not reported to the peer while replication is stopping or a move
			// to state 4 has been requested, because the peer would receive a state this broker is
			// about to leave.
			if (stoppingReplication || m_brokerState == BrokerStatus.WAITING) {
				if (DEBUG) debug("suppressing sendStandbyBrokerState: in transition to:" + 
					BrokerStatus.State.get(m_brokerState) + " state, stoppingReplication:" +
					stoppingReplication);
			} else {
				if (DEBUG) debug("sending local state to the peer, state = " + BrokerStatus.State.get(state));
				m_remoteStateSolicitator.sendStandbyBrokerState(state);
			}
		}
	}
	
	/**
	 *  Starts the replication manager
	 */
	public void start()
		throws
			Exception {
			m_recoveredState = AgentRegistrarLazyHolder.REG_OBJ.getBrokerDatabase().getBrokerLastKnownState();

			if (DEBUG) debug("broker's last known state is " + State[m_recoveredState]);

			// Register as controller for the replication related state transitions
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.WAITING, BrokerStatus.RECOVERY);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.STANDALONE, BrokerStatus.ACTIVE_SYNC);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.ACTIVE_SYNC, BrokerStatus.ACTIVE);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.ACTIVE_SYNC, BrokerStatus.STANDALONE);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.ACTIVE, BrokerStatus.STANDALONE);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.WAITING, BrokerStatus.STANDBY_SYNC);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.STANDBY_SYNC, BrokerStatus.STANDBY);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.STANDBY_SYNC, BrokerStatus.WAITING);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.STANDBY, BrokerStatus.STANDALONE);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.STANDBY, BrokerStatus.WAITING);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.STANDALONE, BrokerStatus.STANDBY_SYNC);
			BrokerStateManagerLazyHolder.STATE_MGR.registerController(this, BrokerStatus.STANDBY, BrokerStatus.STANDBY_SYNC);
			
			BrokerStateManagerLazyHolder.STATE_MGR.registerListener(this);
			
			m_remoteStateSolicitator = new FailoverStateSolicitator(this);
			
			m_dynamicSyncMgr = new DynamicSyncManager(this);

			// as soon as the state machine is created we are ready to accept connections
			ReplicationChannel.startAcceptors(m_connMgr);
	}

	/** m_shutdown is used to indicate that the replication manager is shutting down */
	private volatile boolean m_shutdown = false;
	public boolean isShuttingDown() { return m_shutdown; }

	/**
	 * Shutdown all replication activity.
	 * Additional calls may cause NPE.
	 */
	public void shutdown(boolean fatal)
	{
		BrokerComponent.getComponentContext().logMessage("Closing down all replication connection(s)", Config.INFO);//$NON-NLS-1$

		m_remoteStateSolicitator.sendRemoteShutdownNotification();
		
		synchronized (m_stateChangeMutex) {
			while (m_inStateTransition) {
				try {stateChangeMutexWaitWithDebug();}
				catch (InterruptedException ex) {break;}
			}
			m_shutdown = true;
		}

		m_connMgr.shutdown();
		
		// Terminate all active(tracked) replication jobs, so that anybody still waiting
		// on them can get out of their join() calls.
		terminateReplicationJobs();
		
		if (m_actionMgr != null) m_actionMgr.shutdown();
		
		try {
			m_dynamicSyncMgr.stopDynamicSync();
			m_demux.stopThread(
				BrokerStatus.WAITING,
				fatal);
		} catch (InterruptedException e) {
			// do nothing
		}
		
		m_txnFileReplicationMgr.closeAllReplicatedFiles();
		
		if (m_remoteStateSolicitator != null) {
			m_remoteStateSolicitator.cleanup();
		}
	}
	
	private void stateChangeMutexWaitWithDebug() throws InterruptedException {
		if(DEBUG){
			debug("waiting for the last state transition to finish...");
		}
		m_stateChangeMutex.wait();
	}
	
	/**
	 * A replication connection is recognised by the scode of its appid matching any of the three
	 * replication appids.
	 */
	public static boolean isReplicationConnection(IClientContext cc)
	{
		// the appid of the client context identifies a replication connection
		String appid =  cc.getAppid();
		int scode = SubjectUtil.computeSCode(appid, 0, appid.length());
		if (scode == FailoverConfig.RM_APPID_SCODE) {
			return true;
		} else if (scode == FailoverConfig.RM_BACKUP_APPID_SCODE) {
			return true;
		} else if (scode == FailoverConfig.RM_PRIMARY_APPID_SCODE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns false without changing state when the recovered state is not recoverable. The
	 * request for state 8 is not repeated if that state is already the target.
	 */
	public boolean startActive(){
		if (isRecoverable()) {
			activating = true;
			if (DEBUG) debug("Direct activation initiated.");
			if (BrokerStatus.RECOVERY != m_brokerState)
				setBrokerState(BrokerStatus.RECOVERY);
			else {
				if (DEBUG) debug("Broker State is in " + BrokerStatus.State.get(m_brokerState) +
						"So, not sending recovery state change request again.");
			}
			activating = false;
			return true;
		} else {
			BrokerComponent.getComponentContext().logMessage(
			                "Direct activation failed, waiting to sync up with peer FT broker.", Config.INFO);
		}

		return false;
	}

	/**
	 * Session whose publish, request and solicit calls are addressed directly to the paired broker
	 * through m_remoteID. m_remoteID must be set before use.
	 */
	class ReplicationSession extends AgentAdminSession {
		ReplicationSession(Connection conn)
			throws
				EGeneralException {
			super(conn);
		}
		
		Publication publish(Message msg, int timeout, boolean ret)
			throws
				EGeneralException {
			Envelope env = buildDefaultEnvelope(msg);
			msg.setSubject(
				msg.getSubject().direct(
					AddrUtil.getSwizzleString(
						ReplicationManager.this.m_remoteID)));
			return (super.publishInternal(env, timeout, ret, false));
		}
		
		Message request(Message msg, int timeout)
			throws
				EGeneralException {
			Envelope env = buildDefaultEnvelope(msg);
			msg.setSubject(
				msg.getSubject().direct(
					AddrUtil.getSwizzleString(
						ReplicationManager.this.m_remoteID)));

			return (super.request(env, timeout));
		}
		
		Solicitation solicit(Message msg, MessageHandler mh, int timeout)
			throws
				EGeneralException {
			Envelope env = buildDefaultEnvelope(msg);
			msg.setSubject(
				msg.getSubject().direct(
					AddrUtil.getSwizzleString(
						ReplicationManager.this.m_remoteID)));

			return (super.solicitInternal(env, mh, timeout));
		}
	}
	
	/**
	 * Handle the results of an accept() on a replication acceptor by
	 * passing the new socket to the connection manager.
	 * 
	 * @param socket The ISocket on which to talk to client. 
	 */
	@Override
	public void handleSocket(ISocket socket, IAcceptor acceptor)
		throws
			IOException {
		if(isShuttingDown()){//in shutdown we cannot handle a socket
			return;
		}
		
		m_connMgr.handleSocket(socket, acceptor.getAcceptorName());

	}

	/**
	 * Called when a connection with the given id connects.
	 */
	public void onConnect(long id, AgentConnection conn)
			throws
				EConnectFailure {

		if (m_connMgr.getConnectID() == id) {
			if (DEBUG) debug("paired FT broker connecting");
			
            byte negotiatedSessionVer = conn.getAgentListener().getClientSessionVer();
            
            if (checkDebugFlags(64)) 
                debug("onConnect: Validating CAA SessionVer (passive side): " + negotiatedSessionVer);
            
            m_connMgr.validateSessionVer(negotiatedSessionVer);
            
            if (checkDebugFlags(64)) 
                debug("onConnect: Validated CAA SessionVer (passive side): " + negotiatedSessionVer);
				
			m_connMgr.passiveConnect();
		}
	}
	
	public void onDisconnect(long id){
		if (m_connMgr.getConnectID() == id) {
			m_connMgr.abortConnect();
		}
	}
	
	/**
	 * Counts client connections only while tracking is on, which is from entering state 1 until
	 * resetFailoverStatus.
	 */
	public synchronized void connectionReceived(){
		
		if (m_trackReceivedConnections && !m_hasReceivedConnections) {
			if (DEBUG) debug("client connection received after failover.");
			
			m_hasReceivedConnections = true;
		}
		
		if (m_trackReceivedConnections) {
			m_standloneConnectionCount++;
		}
		
	}
	
	public long getStandaloneConnectionCount() {
		return m_standloneConnectionCount;
	}
	
	public synchronized boolean hasReceivedConnections(){
		return m_hasReceivedConnections;
	}
	
	/**
	 * Return the numeric difference between the baseline sum of metrics measured
	 * when the broker went into standby and the metric sum measured at the time
	 * of this call.  If the broker is not configured for Dual Active resolution,
	 * simply return -1.
	 */
	public long getFailoverMetricsDifference() {
		
		// only calculate if we are configured for Dual Active
		String dualActiveResolution = Config.DUAL_ACTIVE_RESOLUTION;
		if (!"SET_ACTIVE_METRIC_SUM".equals(dualActiveResolution) &&
                !"SET_ACTIVE_METRIC_SUM_FORCE_ACTIVE".equals(dualActiveResolution))
			return -1;
		
		// if already calculated, just return latest value
		if (m_failoverMetricDifference == -1) {
			
			// measure latest metrics and calculate difference
			fetchFailoverMetricsLatest();
			m_failoverMetricDifference = m_failoverMetricLatest - m_failoverMetricBaseline;
			
			// log
			BrokerComponent.getComponentContext().logMessage(
			    "Failover metrics sum difference (baseline - latest): "
			    + m_failoverMetricDifference, Config.INFO);
		}
		
		return m_failoverMetricDifference;
	}
	
	/**
	 * Get the value(s) for the metric(s) specified via the property
	 * 'dualActiveResolutionMetrics'.  Once we have gotten the value for these
	 * metrics, initialize the counters to use them.
	 */
	private void fetchFailoverMetricsBaseline() {

		// create baseline only if we are configured for Dual Active
		String dualActiveResolution = Config.DUAL_ACTIVE_RESOLUTION;
		if ("SET_ACTIVE_METRIC_SUM".equals(dualActiveResolution) ||
		    "SET_ACTIVE_METRIC_SUM_FORCE_ACTIVE".equals(dualActiveResolution)) {
			
			// get metric value
			m_failoverMetricBaseline = getFailoverMetricSum();
			m_failoverMetricLatest = m_failoverMetricBaseline;
			m_failoverMetricDifference = -1;
							
			// log
			BrokerComponent.getComponentContext().logMessage(
			                "Failover metrics baseline sum: "
			                    + m_failoverMetricBaseline, Config.INFO);
		}
	}

	/**
	 * Measure the latest sum of the metric(s) configured for Dual Active
	 * resolution.
	 **/
	private void fetchFailoverMetricsLatest() {

		// measure only if we are configured for Dual Active
		String dualActiveResolution = Config.DUAL_ACTIVE_RESOLUTION;
		if ("SET_ACTIVE_METRIC_SUM".equals(dualActiveResolution) ||
		    "SET_ACTIVE_METRIC_SUM_FORCE_ACTIVE".equals(dualActiveResolution)) {
		
			// get metric value
			m_failoverMetricLatest = getFailoverMetricSum();
								
			// log
	 		BrokerComponent.getComponentContext().logMessage(
	 		                    "Failover metrics latest sum: "
	 		                        + m_failoverMetricLatest, Config.INFO);
		}
	}
	
	/**
	 * Get the current value(s) of the metric(s) used across failover to
	 * resolve Dual Active.  If multiple values are present, return the sum of
	 * the values. The metric name(s) are given as a comma separated list
	 * (i.e., mq/service/throughput:msgsTransactedSum).
	 */
    private long getFailoverMetricSum() {
    	
    	// get the list of metrics
    	String metricsList = Config.DUAL_ACTIVE_RESOLUTION_METRICS_PARAM;
    	
    	// log 
    	BrokerComponent.getComponentContext().logMessage(
    	                    "Failover metrics sum based on these metrics: "
    	                        + metricsList, Config.INFO);
    	
    	// create the array of metrics
	    String[] metricsArray = metricsList.split(",");

	    // calculate the sum of the metrics listed for Dual Active resolution
	    MetricsManager metricsMgr =
	        (MetricsManager)BrokerMetricsHelper.getMetricsRegistrar();
	    long metricSum = 0;
	    for (String metric : metricsArray) {
	        IMetricIdentity identity =
	            MetricsFactory.createMetricIdentity(metric);
	        
	        IMetricsData data = metricsMgr.getMetricsData(
	                                new IMetricIdentity[] {identity}, false);

	        IMetric[] metrics = data.getMetrics();
	        
	        if (metrics.length > 0) {
	            for (IMetric singleMetric : metrics) {
	                long metricValue = singleMetric.getValue();
	                metricSum += metricValue;
	                BrokerComponent.getComponentContext().logMessage(
	                     "Failover metric "
	                     + singleMetric.getMetricIdentity().getAbsoluteName()
	                     + ": " + metricValue, Config.INFO);
	            }
	        } else {
	            // the metric is not enabled, log a warning
	            BrokerComponent.getComponentContext().logMessage(
	                                    "Metric configured for Dual Active "
	                                    + "resolution is not enabled : "
	                                    + metric, Config.WARNING);
	            
	        }
	    }
		
		// return the sum of the metric(s)
		return metricSum;
	}

	public synchronized boolean isFailoverBroker() { return m_isPreviousStandby; }
	
	public synchronized void resetFailoverStatus() {
		if (m_trackReceivedConnections) {
			m_trackReceivedConnections = false;
			m_isPreviousStandby = false;
		}
    }
	
	
	public void onConvert(AgentConnection conn, IMgram m)
		throws
			EUnexpectedMgram,
			EGeneralException,
			IOException {
			
		if (DEBUG) debug("received FT_CONVERT mgram");
		
		m_connMgr.convertEvent(conn, m);
	}
	
	public void onDisconnect(ReplicationChannel channel)
	{
		boolean replicating = m_connMgr.disconnect(channel);

		if (replicating == false)
			onReplicationStop();
	}

	/**
	 * Called when no replication channel remains connected. Pending jobs are failed first so that
	 * senders blocked in join() are released. The target state depends on the role: active goes to
	 * 1; standby goes to 1 only when the remote administrator shut the peer down, or to 4 when the
	 * peer administrator disconnected; standby sync goes back to 4.
	 */
	void onReplicationStop()
	{
		try {
			// grab ReplicationManager's big lock while we do this to prevent
			// conflicting operations
			lock();

			m_stoppingReplication = true;

			if (DEBUG) debug("Stopping replication - all channels of weight > 0 disconnected.");

			terminateReplicationJobs();
			m_remoteStateSolicitator.cleanup();
			
			waitForStateTransitionToComplete();
			
			switch (m_replicationState) {
				case ACTIVE:
				case ACTIVE_SYNC:
					setBrokerState(BrokerStatus.STANDALONE);
					break;
				case STANDBY:
					if (m_connMgr.isRemoteAdminShutdown()) {
						setBrokerState(BrokerStatus.STANDALONE);
					} else if (m_connMgr.isRemoteAdminDisconnected()){
						// The remote side went away on its on volition, so
						// stay in standby and keep trying to resolve state
						// with the other side
						setBrokerState(BrokerStatus.WAITING);
					}
					break;
				case STANDBY_SYNC:
					setBrokerState(BrokerStatus.WAITING);
					break;
			}
		} finally {
			// Cleared in finally so that a failure cannot leave standby-state reporting
			// suppressed.
			m_stoppingReplication = false;
			unlock();
		}
	}

	void onReplicationResume()
	{
		if (DEBUG) debug("Resuming replication - channel of weight > 0 connected.");

		try {
			// grab ReplicationManager's big lock while we do this to prevent
			// conflicting operations
			lock();

			waitForStateTransitionToComplete();
			
			// Resumption is only legal from WAITING, STANDBY or STANDALONE. Any other state is
			// treated as an assertion failure.
			switch (m_replicationState) {
				case WAITING: 
				case STANDBY: {
				        m_remoteStateSolicitator.resume();
						setBrokerState(BrokerStatus.STANDBY_SYNC);
						break;
					}
				case STANDALONE:
					// Re-initiate the solicitation sequence
					m_remoteStateSolicitator.doSolicit();
					break;
				default:
					throw new EAssertFailure(
					          "Unable to resume replication - invalid broker"
					              + " state, state = "
					              + State[m_replicationState]);
			}
		} finally {
			unlock();
		}
	}

	/**
	 * callback to kick off the active side dynamic sync threads when a syncpoint starts
	 */
	public void onSyncpointStart() {
		if (DEBUG) 
			debug("onSyncpointStart(): m_brokerState = " + BrokerStatus.State.get(m_brokerState) + " and m_replicationState = " + State[m_replicationState]); 
		if (m_brokerState == BrokerStatus.ACTIVE_SYNC
		    || m_replicationState == ACTIVE_SYNC) {
			m_dynamicSyncMgr.startActiveSyncBrokerThreads();
		}
	}

	// Called when the syncpoint completes; the result tells whether the end-of-syncpoint op should be replicated
	public boolean onSyncpointComplete() {
		return m_dynamicSyncMgr.onSyncpointComplete();
	}


	void setRemoteBrokerState(
		boolean isPeerActive,
		int peerRecoveredState,
		boolean peerHasClientConnected,
		long peerConnectionCount, 
		long peerFailoverMetricsDifference) {

		if (DEBUG) debug("setRemoteBrokerState(): peer active = " + isPeerActive + ", peer saved state = " + 
				peerRecoveredState + ", has client failed over = " + peerHasClientConnected + ", peer connection count = " +
				peerConnectionCount + ", peer failover metrics difference = " +	peerFailoverMetricsDifference);

		m_remoteStateSolicitator.setRemoteBrokerState(isPeerActive, peerRecoveredState, peerHasClientConnected, 
		                                              peerConnectionCount, peerFailoverMetricsDifference);
	}

	void setLocalBrokerRole(boolean active) {
		m_remoteStateSolicitator.setLocalBrokerRole(active);
	}

	/**
	 * The channel switch handler and solicitation start only when the broker role could be
	 * resolved.
	 */
	void postConnect(ReplicationConnection conn)
		throws
			EGeneralException {

		// grab ReplicationManager's big lock while we do this to prevent
		// conflicting operations
		try {
			lock();

			waitForStateTransitionToComplete();
			//make sure we are in the proper role first;
			if (m_remoteStateSolicitator.resolveBrokerRole()){
				conn.startChannelSwitchHandler();
				
				m_remoteStateSolicitator.doSolicit();
			}
		} finally {
			unlock();	
		}
	}

	void handleUserIDMappingSyncOp(UserIDMappingSyncOp uIdSyncOp)
	{
		m_dynamicSyncMgr.handleUserIDMappingSyncOp(uIdSyncOp);
	}
	
	void handleRBRegistrySyncOp(RBRegistrySyncOp rbRegistrySyncOp)
	{
		m_dynamicSyncMgr.handleRBRegistrySyncOp(rbRegistrySyncOp);
	}

	void handleTxnSyncCompleteOp(){
		TransactionSyncOp txnSyncOp = new TransactionSyncOp();
		txnSyncOp.setTxnSyncComplete(true);
		m_dynamicSyncMgr.handleTransactionSyncOp(txnSyncOp);
	}
	
	void handleReplicateTxnMgram(int tid,short flags,IMgram m)
	{
		// Flag bit 1 marks a dynamic sync mgram. Live mgrams go straight to the transaction file
		// manager. Without persistent replication they are acknowledged first and passed on with
		// tracking -1, meaning no deferred acknowledgement is needed.
		boolean live = ((flags & 1) == 0? true : false);
		if (live) {
			// unless persistent replication is configured, the mgram is acknowledged
			// immediately upon receipt from the primary
			if (Config.FT_REPLICATE_PERSISTENT == false) {
				acknowledge(m.getGuarenteedTrackingNum());
				if (DEBUG) debug("onReplicatedMgram acknowledged: "+m.getGuarenteedTrackingNum());
				m_txnFileReplicationMgr.onReplicatedMgram(tid,flags,
						m.getOperationHandle(),-1);
			} else {
				m_txnFileReplicationMgr.onReplicatedMgram(tid,flags,
					m.getOperationHandle(),m.getGuarenteedTrackingNum());
			}
		} else {
			TransactionSyncOp txnSyncOp = 
				new TransactionSyncOp(tid, flags, m, m_txnFileReplicationMgr);
			m_dynamicSyncMgr.handleTransactionSyncOp(txnSyncOp);
		}
	}

	public void completeQDynamicSync(long lastTracking) {
		m_dynamicSyncMgr.completeQDynamicSync(lastTracking);
	}

	private boolean okToReplicate(IStateEvent evt)
	{
		return (evt != null && okToReplicate());
	}

	/**
	 * A saver op is always replicated in state 2. In state 3 the sync manager decides per op, and
	 * in any other state the op is never replicated.
	 */
	private boolean okToReplicate(IReplicateableSaverOp op)
	{
		boolean ret = false;
		
		if (op != null && !isShuttingDown()) {
			if (m_brokerState == BrokerStatus.ACTIVE)
				ret = true;
			else if (m_brokerState == BrokerStatus.ACTIVE_SYNC)
				ret = m_dynamicSyncMgr.okToReplicate(op);
		}
		
		return ret;
	}

	public boolean okToReplicate () {
		if (!isShuttingDown() && (m_brokerState == BrokerStatus.ACTIVE || m_brokerState == BrokerStatus.ACTIVE_SYNC)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean replicateMgram(IMgram m) {
		boolean ret = false;

		if (okToReplicate()) {
			m.setGuarenteed(allocTracking());
			ret = m_connMgr.sendReplicationMgram(m);
		}
		return ret;
	}

	public boolean replicateMgramSynchronously(IMgram m)
		throws
			InterruptedException {
		ReplicationJob job = replicateMgramSynchronouslyNoWait(m);
		if (job != null) {
			return job.join();
		}
		return false;
	}

	public ReplicationJob replicateMgramSynchronouslyNoWait(IMgram m)
		throws
			InterruptedException {
		ReplicationJob job = null;

		if (okToReplicate()) {
			try {
				if (DEBUG)
					debug("replicateMgramSynchronously replicating m.getType(): " + m.getType());
				job = sendMgram(m, true);
				return job;
			} catch (EClientNotRegistered e) {
				if (DEBUG)
					debug(e.toString(), e);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Tracking numbers increase monotonically per manager and are shared by mgrams, requests and
	 * replies. They must stay unique, because jobs are keyed by them in m_jobs.
	 */
	public long allocTracking () {
			long l;
		
		synchronized(m_replTrackSyncObject) {
			l = m_replCount++;
		}
		
		return l;
	}

	private Object m_replTrackSyncObject = new Object();

	private long m_replCount = 0;
	
	boolean replicateDynamicSyncData(IMgram m, boolean synchronously)
	{
		boolean ret = false;
		ReplicationJob job = null;

		if (okToReplicate()) {
			try {
				if (DEBUG)
					debug("replicating dynamic sync data synchronously: "
						+ synchronously
						+ " m.getGuarenteedTrackingNum: "
						+ m.getGuarenteedTrackingNum());
				// A null job comes back when synchronously is false, which is why the asynchronous
				// path returns before job.join() is called.
				job = sendMgram(m, synchronously);
			} catch (EClientNotRegistered e) {
				return debugData(e);
			}
			try {
				if (!synchronously) {
					return true;
				}
				ret = job.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return ret;
	}
	
	private boolean debugData(Exception e)
	{
		if (DEBUG)
			debug(e.toString(), e);
		return false;
	}

	public void replicateRoutes(Vector routes) {
		m_dynamicSyncMgr.replicateRoutes(routes);
		m_dynamicSyncMgr.setStatus(DynamicSyncManager.ROUTES_SYNC_DONE);
	}
	
	/**
	 * send an acknowledgement to active broker that the event has been written to db/queue
	 * @param tracking
	 * @return true if message sent successfully otherwise false
	 */
	@Override
	public boolean acknowledge(long tracking) {
		IMgram ack =
			MgramFactory.getMgramFactory().buildAck(tracking, (short) 0, 0);
		try {
			if (DEBUG)
				debug("acknowledging replication event, tracking # = "+tracking);
			m_connMgr.sendReplicationAck(ack);
		} catch (Exception ex) {
			if (DEBUG) {
				debug(
					"failed to send an replication ack back to the active broker",
					ex);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes the un-delivered message info from the database.
	 */
	private void deleteUndelMsgs() {
		BrokerDatabase db = AgentRegistrarLazyHolder.REG_OBJ.getBrokerDatabase();
		boolean needRelease = false;
		try {
			db.beginPubSubDBTran();
			needRelease = true;
			db.delAllUndelMsgs(s_delAllTxnSize);
	        db.commitPubSubTran(true);
		} catch (EDatabaseException e) {
			if (!Broker.exiting) {
				try {
					BrokerComponent.getBrokerComponent().abort("Failed to delete all un-delivered message info prior to dynamic sync on the standby." //$NON-NLS-1$
						, e, 1);
				} catch(EBrokerAborted eba) {
						return;
				}
			}
		} finally {
			if (needRelease) db.releasePubSubDBTran();
		}
	}

	/**
	 * Deletes the persisted standby data before a dynamic sync: the client
	 * registry, the disk resident transaction files, the un-delivered message
	 * info, the dup detect data (when enabled and not shared) and the route info.
	 */
	void clearStandbyDataPreDynSync(){
		//empty the client registry in the database
		deleteClientRegistryDbData();
		
		m_txnFileReplicationMgr.deleteAllDiskResidentTxnFiles();
		
		deleteUndelMsgs();
		
		//remove all content from the dup detect database
		if (NoDupDetectDb.isEnabled() && !NoDupDetectDb.isFTShared()) {
			try {
				NoDupDetectDb.getConnection().deleteAll();
			} catch (EDatabaseException e) {
				// ignored
			} catch (EGeneralException e) {
				e.printStackTrace();
				if (DEBUG) debug(e.toString(), e);
			}
		}
		
		//delete all route info from persistent store
		deleteRouteInfoDbData();
		
	}
	
	/**
	 * used for getting rid of persisted client-reg data on the standby broker
	 */
	void deleteClientRegistryDbData(){
	    try {
    		if(DEBUG) debug("Deleting all clients on the standby");
    		AgentRegistrarLazyHolder.REG_OBJ.getBrokerDatabase().deleteClientRegistryDbData();
	    } catch (EDatabaseException e) {
	    	if (!Broker.exiting) {
				try {
					BrokerComponent.getBrokerComponent().abort("Failed to delete all clients pre-dynamic sync on the standby" //$NON-NLS-1$
					            , e, 1);
				} catch(EBrokerAborted eba) {
						return;
				}
			}
	    }
	}
	
	void deleteRBRegistryDbData(){
		try{
			if(DEBUG) debug("Deleting all RemoteBrokers on the standby");
			AgentRegistrarLazyHolder.REG_OBJ.getBrokerDatabase().deleteRBRegistryDbData();
		} catch (EDatabaseException e) {
        	if (!Broker.exiting) {
            	try {
	                BrokerComponent.getBrokerComponent().abort("Failed to delete all RemoteBrokers pre-dynamic sync on the standby" //$NON-NLS-1$
	                               , e, 1);
                } catch(EBrokerAborted eba) {
                		return;
				}
            }
	    }
	}
	
	void deleteRouteInfoDbData(){
		try{
			if(DEBUG) debug("Deleting all Routes on the standby");
			AgentRegistrarLazyHolder.REG_OBJ.getBrokerDatabase().deleteRouteInfoDbData();
		} catch (EDatabaseException e) {
        	if (!Broker.exiting) {
            	try {
	                BrokerComponent.getBrokerComponent().abort("Failed to delete all Routes pre-dynamic sync on the standby" //$NON-NLS-1$
	                               , e, 1);
                } catch(EBrokerAborted eba) {
                		return;
				}
            }
        }
   }

	//called by the ConnectionManager with the tracking number of the acknowledged mgram
	void onReplicationAck(long tracking) {
		if(DEBUG) debug("replication mgram acknowledged, tracking # = "+tracking);
		if (getActionManager().onReplicationAck(tracking) == false) {
			//look up the job for the tracking number
			ReplicationJob job = m_jobs.remove(tracking);
			if (job != null) {
				job.setStatus(ReplicationJob.SUCCESS);
			}
		} 
	}

	boolean onReplicationReply(IMgram reply) {
		final long tracking = reply.getGuarenteedTrackingNum();

		if (DEBUG)
			debug("received reply, tracking # = "+tracking);

		boolean handled = false;
		// Only request-type jobs are completed by a reply. A tracking number belonging to a plain
		// job is left for its acknowledgement.
		final ReplicationJob job = m_jobs.get(tracking);

		if (job instanceof ReplicationRequest) {
			m_jobs.remove(tracking);
			((ReplicationRequest) job).setReplyMgram(reply);
			handled = true;
		}
		return handled;
	}
	
	void onReplicatedMgram(IMgram m) {
		getReplicationDemultiplexer().enqueueInboundQueue(m, m.getPriority());
	}

	/**
	 * Reentrant lock guarding the replication state operations.
	 */
	private Object m_syncObj = new Object();
	private Thread m_lockHolder = null;
	private int m_lockCount = 0;
	
	/**
	 * Reentrant lock built on m_syncObj: a thread that already holds it only bumps the count, so
	 * nested lock() calls from the same thread never deadlock. Every lock() must be paired with
	 * exactly one unlock() by the same thread.
	 */
	void lock() {
		synchronized (m_syncObj) {
			Thread t = Thread.currentThread();
			
			if (m_lockHolder == t) {
				m_lockCount++;
				return;
			}
			
			// An interrupt while waiting must not abandon the acquisition, because callers
			// unlock() in a finally block and would then throw IllegalMonitorStateException. The
			// interrupt is remembered and re-asserted once the lock is owned.
			boolean interrupted = false;
			while (m_lockHolder != null) {
				try {
					m_syncObj.wait();
				} catch(InterruptedException e) {
					// note irq status and restore later
					interrupted = true;
				}
			}
			
			m_lockHolder = t;
			m_lockCount = 1;

			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}

	void unlock() throws IllegalMonitorStateException {
		synchronized (m_syncObj) {
			if (m_lockHolder != Thread.currentThread())
				throw new IllegalMonitorStateException("unlock() without lock().");
			
			// Ownership is released and waiters are woken only when the outermost unlock() is
			// reached. For example, lock(), lock(), unlock() leaves the count at 1 and the lock
			// still held.
			if (--m_lockCount == 0) {
				m_lockHolder = null;
				m_syncObj.notifyAll();
			}
		}
	}

	/**
	 * Non-blocking variant of lock(): it returns false at once if another thread owns the lock,
	 * and it counts re-entry exactly as lock() does. A true result must be balanced by unlock().
	 */
	boolean tryLock() {
		synchronized (m_syncObj) {
			Thread t = Thread.currentThread();
			
			if (m_lockHolder == t) {
				m_lockCount++;
				return true;
			}
			
			if (m_lockHolder == null) {
				m_lockHolder = t;
				m_lockCount = 1;
				
				return true;
			}
			
			return false;
		}
	}

	
	/**
	 * Simple class to hold part of the ReplicationJob logic together.
	 * Provides synchronized getter/setter for job status, and allows client
	 * to join with the completion of the task (success or failure).
	 */
	public static class ReplicationJob
	{
		private int m_status = PENDING;
		
		static final int PENDING = 0;
		static final int SUCCESS = 1;
		static final int FAILED = 2;
		
		synchronized void setStatus(int status) {
			m_status = status;
			notifyAll();
		}
		
		/**
		 * Blocks until the status leaves PENDING. A job that is never acknowledged, failed or
		 * terminated blocks forever.
		 */
		public synchronized boolean join()
			throws
				InterruptedException {
			while (m_status == PENDING) {
				this.wait();
			}
			
			return (m_status == SUCCESS);
		}
	}

	public static class ReplicationRequest extends ReplicationJob
	{
		private IMgram m_replyMgram = null;
		
		public IMgram getReplyMgram() {
			return m_replyMgram;
		}
		
		void setReplyMgram(IMgram reply) {
			m_replyMgram = reply;
			setStatus(SUCCESS);
		}
	}

	void terminateReplicationJobs()
	{
		synchronized (m_jobs) {
			Enumeration<ReplicationJob> entries = m_jobs.elements();
			while (entries.hasMoreElements()) {
				ReplicationJob job = entries.nextElement();
				job.setStatus(ReplicationJob.FAILED);
			}
			m_jobs.clear();
		}
	}
	
	private ReplicationJob createJob(long tracking) {
		final ReplicationJob job = new ReplicationJob();
		return populateTrackingUpdateFailedStatus(tracking, job);
	}
	
	private void removeJob(long tracking) {
		m_jobs.remove(tracking);
	}
	
	private ReplicationRequest createRequest(long tracking) {
		final ReplicationRequest req = new ReplicationRequest();
		return populateTrackingUpdateFailedStatus(tracking, req);
	}

	/**
	 * The job is registered before the mgram is sent so that a fast acknowledgement can find it.
	 * Jobs created during shutdown are failed immediately so that join() cannot hang.
	 */
	private <T0 extends ReplicationJob> T0 populateTrackingUpdateFailedStatus(long tracking, T0 req) {
		m_jobs.put(tracking, req);
		if (isShuttingDown()) {
			req.setStatus(ReplicationJob.FAILED);
		}
		return req;
	}

	private ReplicationJob sendMgram(IMgram m, boolean createJob)
		throws
			EClientNotRegistered  {
		final long tracking = allocTracking();
		
		if (DEBUG)
			debug("sendMgram tracking: " + tracking);
		
		m.setGuarenteed(tracking);

		ReplicationJob job = null;
		if (createJob)
			job = createJob(tracking);
		
		// If the send fails, the job is removed and failed so that it neither leaks nor blocks a
		// joiner.
		if (!m_connMgr.sendReplicationMgram(m)) {
			if (createJob) {
				removeJob(tracking);
				job.setStatus(ReplicationJob.FAILED);
			}
		}
		
		return job;
	}


	private IMgram buildReplicationRequest(String subject, long replyTracking, byte[] data)
	{
		IMgram request =
			MgramFactory.getMgramFactory().createMgram(true);

		request.setType((byte) 34);
		request.setRequestReplySend();
		request.setSubject(new Subject(subject), 5);

		// The body is the 8-byte reply tracking number followed by the payload. For example, 20
		// bytes of data gives a 28-byte body, and null data gives 8 bytes.
		byte[] body = new byte[8 + ((data == null) ? 0 : data.length)];
		ArrayUtil.writeLong(body, 0, replyTracking);
		if (data != null)
			System.arraycopy(
				data,
				0,
				body,
				8,
				data.length);
		request.setBody(body);
		
		return request;
	}
	
	private IMgram buildReplicationReply(long replyTracking, byte[] data)
	{
		IMgram reply = MgramFactory.getMgramFactory().createMgram(true);

		reply.setType((byte) 34);
		reply.setRequestReplyReply();

		reply.setGuarenteed(replyTracking);
		
		reply.setBody(data);
		
		return reply;
	}
	
	public ReplicationRequest sendRequest(String subject, byte[] data)
	throws InterruptedException {
		return sendRequest(subject, data, false);
	}
	
	/**
	 * Two tracking numbers are allocated here: one acknowledges delivery of the request, the other
	 * matches the peer's reply. With nonStop set, the send is attempted even when replication is
	 * not currently allowed.
	 */
	public ReplicationRequest sendRequest(String subject, byte[] data, boolean nonStop)
		throws
			InterruptedException {
		if (!nonStop && !okToReplicate())
			return null;

		// create both tracking numbers from this side since both request
		// and reply will share tracking message spaces
		final long requestTracking = allocTracking();
		final ReplicationJob requestJob = createJob(requestTracking);
		final long replyTracking = allocTracking();
		final ReplicationRequest replyJob = createRequest(replyTracking);
		
		if (DEBUG)
			debug(
				"sending replication request "
					+ subject
					+ ", request tracking = "
					+ requestTracking
					+ ", reply tracking = "
					+ replyTracking);

		final IMgram request = buildReplicationRequest(subject, replyTracking, data);
		request.setGuarenteed(requestTracking);

		if (!m_connMgr.sendReplicationRequest(request)) {
			removeJob(requestTracking);
			removeJob(replyTracking);
			requestJob.setStatus(ReplicationJob.FAILED);
			replyJob.setStatus(ReplicationJob.FAILED);
			return null;
		} else {
			// Returns once the request has been acknowledged, not when the reply arrives. The
			// caller must join the returned job to wait for the reply.
			if (requestJob.join()) {
				if (DEBUG)
					debug(
						"request sent successfully, reply tracking = "
							+ replyTracking);
				
				return replyJob;
			} else {
				if (DEBUG)
					debug(
						"failed to send replication request, status = "
							+ requestJob.m_status);
				
				removeJob(replyTracking);
				replyJob.setStatus(ReplicationJob.FAILED);
				return null;
			}
		}
	}

    /**
     * Send a reply message to the peer broker. It is up to the user to allocate
     * tracking numbers for it, and make sure it uses the right tracking number
     * for the reply.
     */
    public void sendReply(long replyTracking, byte[] data)
    {
        IMgram reply = buildReplicationReply(replyTracking, data);
        m_connMgr.sendReplicationReply(reply);
    }
	
	private HashMap<String, IRequestHandler> m_requestHandlers = new HashMap<String, IRequestHandler>();
	
	IRequestHandler registerRequestHandler(String subject, IRequestHandler handler)
	{
		final IRequestHandler old = m_requestHandlers.get(subject);
		m_requestHandlers.put(subject, handler);
		return old;
	}

	IRequestHandler getRequestHandler(String subject)
	{
		return m_requestHandlers.get(subject);
	}
	
	/**
	 * Keys are enumerated from a clone so that concurrent adds and removes do not disturb the
	 * enumeration. Each job is still looked up in the live table.
	 */
	Vector<Long> getPendingRequests()
	{
		final Vector<Long> requests = new Vector<Long>();
		final Enumeration keys = ((LongHashTable)m_jobs.clone()).keys();
		while (keys.hasMoreElements()) {
			final Long key = (Long)keys.nextElement();
			if (m_jobs.get(key.longValue()) instanceof ReplicationRequest)
				requests.add(key);
		}
		return requests;
	}

	public boolean replicateSaverOp(IReplicateableSaverOp op)
	{
		boolean ret = false;

		try
		{
			ret = replicateSaverOp(op, false);
		}
		catch (InterruptedException e) {/*will not be thrown*/}
		
		return ret;
	}
	
	public boolean replicateSaverOp(IReplicateableSaverOp op, boolean sync)
		throws
			InterruptedException {
		ReplicationJob job = null;

		if (okToReplicate(op)) {
			IMgram m = MgramFactory.getMgramFactory().buildDatabaseMgram(op);
			try {
				if (DEBUG)
					debug("replicating "+op);
				// In asynchronous mode there is no job, and success only means the mgram was sent
				// or handed off.
				job = sendMgram(m, sync);
				if (job == null)
					return true;
			} catch (EClientNotRegistered e) {
				return debugData(e);
			}

			return job.join();
		}
		return false;
	}

	public boolean replicateFTRelectionOp(FTReflectionOperation op)
	{
		ReplicationJob job = null;

		if (okToReplicate()) {
			try {
				IMgram m = op.createFTReflectionMgram();
				try {
					if (DEBUG)
						debug("replicating " + op);
					job = sendMgram(m, true);
				} catch (EClientNotRegistered e) {
					return debugData(e);
				}
			} catch (IOException e) {
				return debugData(e);
			} catch (ClassNotFoundException e) {
				return debugData(e);
			}

			try {
				return job.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean replicateEvent(IStateEvent evt) {
		boolean ret = false;

		if (okToReplicate(evt) == true) {
			IMgram m =
				MgramFactory.getMgramFactory().buildStateEventMgram(evt, true);
			try {
				if (DEBUG)
					debug("replicating "+evt+", seq # = "+evt.getSeqNo());
				// Event mgrams reuse the event's own action tracking number instead of
				// allocTracking, so the action manager can match the acknowledgement.
				long tracking = evt.getActionTrackingNum();
				m.setGuarenteed(tracking);
				ret = m_connMgr.sendReplicationMgram(m);
			} catch (Exception ex) {
				ex.printStackTrace();
				if (DEBUG)
					debug(
						"failed to send an replication event to the backup broker",
						ex);
			}
		}
		return ret;
	}
    
}
