/*
 * Answers and sends failover requests, and decides the local broker's role from its recovered
 * state and the peer's. The constructor registers two handlers with the ReplicationManager.
 * REMOTE_ADMIN_NOTIFICATION requests are answered at once. STATE_EXCHANGE requests wait in a queue
 * until sendStandbyBrokerState replies with an int state. A daemon thread started by doSolicit
 * keeps sending STATE_EXCHANGE and acts on each returned int, until cleanup interrupts it.
 * resolveBrokerRole uses the peer data stored by setRemoteBrokerState and the role from
 * setLocalBrokerRole; true means the local broker takes or keeps the active path, and false means
 * standby or abort.
 */
package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import progress.message.broker.Broker;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.prAccessor;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugObject;

final class FailoverStateSolicitator extends DebugObject implements BrokerStatus, Runnable
{
    /**
     * Every request, reply and broker state change in this class goes through this manager.
     */
    private ReplicationManager m_rm = null;

    /**
     * Holds incoming STATE_EXCHANGE request mgrams, all at priority 0, until
     * sendStandbyBrokerState takes one to reply to; cleanup cancels it and swaps in a new queue.
     */
    private PriorityQueue m_requestQueue = null;

    FailoverStateSolicitator(ReplicationManager rm) throws EGeneralException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "FailoverStateSolicitator" : null);

        m_rm = rm;
        m_requestQueue = new PriorityQueue(1);
        
        //register for the remote shutdown notification
        IRequestHandler remoteAdminHandler = new IRequestHandler()
        {
            @Override
            public void handleRequest(IMgram mgram)
            {
                handleRemoteAdminNotification(mgram);
            }
        };
        // The name matches the one sendRemoteShutdownNotification sends under, so the same
        // prefixed string must be used on both sides.
        rm.registerRequestHandler(FailoverConfig.addPrefix("REMOTE_ADMIN_NOTIFICATION"), remoteAdminHandler);
        
        //register for state exchange solicitation
        IRequestHandler solicitationHandler = new IRequestHandler()
        {
            @Override
            public void handleRequest(IMgram mgram)
            {
                //queue the standby state request,
                //it is answered by sendStandbyBrokerState
                m_requestQueue.enqueue(mgram, 0);
            }
        };
        // Same prefixed name that run() sends its solicitation requests under.
        rm.registerRequestHandler(FailoverConfig.addPrefix("STATE_EXCHANGE"), solicitationHandler);

        if (DEBUG)
            debug("created");
    }
    
    /**
     * sends a remote shutdown notification to the peer; only done while the local broker state is 2 or 3
     */
    void sendRemoteShutdownNotification()
    {
        // Does nothing unless the local broker state is ACTIVE or ACTIVE_SYNC.
        if (m_rm.getBrokerState() != BrokerStatus.ACTIVE &&
            m_rm.getBrokerState() != BrokerStatus.ACTIVE_SYNC)
            return;

        ReplicationManager.ReplicationRequest job = null;
        IMgram reply = null;

        try
        {
            if (DEBUG) debug("sending remote shutdown notification...");

            // The body is a single zero byte; the handler on the receiving side does not read it.
            // A null job means nothing was sent, so there is nothing to wait for.
            job = m_rm.sendRequest(FailoverConfig.addPrefix("REMOTE_ADMIN_NOTIFICATION"), new byte[1]);
            if (job == null)
            {
                if (DEBUG) debug("Failed to send remote shutdown notification - no job created.");
                return;
            }

            //wait for the response
            if (job.join())
                reply = job.getReplyMgram();
        }
        catch (InterruptedException ex)
        {
            if (DEBUG) debug("Failed to send remote shutdown notification - thread interrupted.");
        }
    }
    
    /**
     * Sets the remote admin shutdown flag before replying, so by the time the sender's join sees
     * the reply the flag is already set. The reply reuses the request's reply tracking and carries
     * one zero byte. Any exception ends the call and is printed only in debug mode.
     */
    private void handleRemoteAdminNotification(IMgram mgram)
    {
        try
        {
            if (DEBUG) debug("received remote shutdown notification from the active.");

            byte[] data = new byte[1];
            m_rm.getConnectionMgr().setRemoteAdminShutdown();
            m_rm.sendReply(FTMgramFactory.getRequestReplyTracking(mgram), data);
        }
        catch (Exception ex)
        {
            if (DEBUG) ex.printStackTrace();
            return;
        }
    }

    /**
     * Solicitation loop run on the thread started by doSolicit. A missing reply sends the request
     * again straight away, with no delay. A reply with a body hands its first int to
     * handleStandbyReply and loops again. A null job, an interrupt, or a failed read ends the
     * thread.
     */
    @Override
    public void run()
    {
        if (DEBUG) debug("starting remote state solicitation ...");
        
        while (true)
        {
            ReplicationManager.ReplicationRequest job = null;
            IMgram reply = null;

            try
            {
                job = m_rm.sendRequest(FailoverConfig.addPrefix("STATE_EXCHANGE"), new byte[1], true);
                if (job == null)
                {
                    if (DEBUG) debug("Failed to send remote state solicitation - no job created.");
                    return;
                }

                //wait for the response
                if (job.join())
                    reply = job.getReplyMgram();
            }
            catch (InterruptedException ex)
            {
                if (DEBUG) debug("Failed to send remote state solicitation - thread interrupted.");
                return;
            }

            // The loop has no pause here, so repeated failed joins resend back to back.
            if (reply == null) //no reply, solicit again
                continue;

            try
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(reply.getRawBody());
                DataInputStream data = new DataInputStream(bis);
                // The body was written by sendStandbyBrokerState with writeInt, so it begins with
                // a 4-byte big-endian int, e.g. bytes 00 00 00 05 read as 5.
                handleStandbyReply(data.readInt());
                data.close();
                continue;
            }
            catch (IOException ex)
            {
                if (DEBUG)
                    debug("Failed to read the response for the remote broker state:");
                ex.printStackTrace();
            }
            catch (InterruptedException ex)
            {
                if (DEBUG) debug("Failed to send remote state solicitation - thread interrupted.");
            }
            
            // Reached only after one of the exceptions above, and ends the thread.
            return;
        }
    }

    /**
     * The running solicitation thread, or null; set by doSolicit, and cleared then interrupted by
     * cleanup, both while holding this object's lock.
     */
    private Thread m_solicitator = null;
    /**
     * Volatile because sendStandbyBrokerState reads it without taking the lock that cleanup,
     * resume and doSolicit hold when writing it.
     */
    private volatile boolean m_connected = false;

    /**
     * Marks the link down and drops any queued requests by cancelling the queue and making a new
     * one. The thread field is cleared before the interrupt, so a later doSolicit starts a fresh
     * thread rather than returning early.
     */
    synchronized void cleanup()
    {
        m_connected = false;
        m_requestQueue.cancel();
        m_requestQueue = new PriorityQueue(1);

        if (m_solicitator != null)
        {
            if (DEBUG) debug("stopping remote state solicitation ...");
            Thread t = m_solicitator;
            m_solicitator = null;
            t.interrupt();
        }
    }

    /**
     * Only marks the link up; unlike doSolicit it starts no thread.
     */
    synchronized void resume()
    {
        m_connected = true;
    }

    /**
     * Keeps at most one solicitation thread: a second call just sets m_connected. The thread is a
     * daemon, so it does not keep the JVM alive.
     */
    synchronized void doSolicit()
    {
        m_connected = true;

        if (m_solicitator != null)
            return;

        m_solicitator = new Thread(this, "Standby Remote State Solicitator");
        m_solicitator.setDaemon(true);
        m_solicitator.start();
    }

    /**
     * Blocks in dequeueWait until a queued STATE_EXCHANGE request is there, then replies to it
     * with the state as a 4-byte int. It returns without replying when the link is marked down or
     * the dequeue gives null. Exceptions are printed only in debug mode.
     */
    void sendStandbyBrokerState(int state)
    {
        if (!m_connected)
        {
            if (DEBUG) debug("error sending standby state - replication connection dropped.");
            return;
        }

        try
        {
            IMgram request = (IMgram)m_requestQueue.dequeueWait();
            if (request == null)
            {
                if (DEBUG) debug("error sending standby state - no outstanding request, replication connection dropped.");
                return;
            }

            long replyTracking = FTMgramFactory.getRequestReplyTracking(request);
            if (DEBUG) debug("sending local state, state = " + BrokerStatus.State.get(state) + ", reply tracking = " + replyTracking);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream reply = new DataOutputStream(bos);
            reply.writeInt(state);
            reply.close();

            m_rm.sendReply(FTMgramFactory.getRequestReplyTracking(request), bos.toByteArray());
        }
        catch (Exception ex)
        {
            if (DEBUG) ex.printStackTrace();
            return;
        }
    }
    
    /**
     * STANDBY_SYNC from the peer triggers dynamic sync on the active side, and STANDBY moves the
     * local broker to ACTIVE; any other state is ignored.
     */
    void handleStandbyReply(int lastKnownRemoteState) throws InterruptedException
    {
        if (DEBUG) debug("received solicitation reply, remote state = " + BrokerStatus.State.get(lastKnownRemoteState));

        if (lastKnownRemoteState == BrokerStatus.STANDBY_SYNC)
        {
            m_rm.triggerDynamicSyncOnActive();
        }
        else if (lastKnownRemoteState == BrokerStatus.STANDBY)
        {
            m_rm.setBrokerState(BrokerStatus.ACTIVE);
        }
    }

    /* related to recovery and failover */

    private boolean m_isLocalActive = false;
    /**
     * The peer fields are filled by setRemoteBrokerState and zeroed by resetRemoteBrokerState,
     * which leaves m_isLocalActive as it is.
     */
    private boolean m_isPeerActive = false;
    private int m_peerRecoveredState = 0;
    private boolean m_peerHasClientConnected = false;
    private long m_peerConnectionCount = 0;
    private long m_peerFailoverMetricsDifference = 0;

    void setLocalBrokerRole(boolean active)
    {
    	m_isLocalActive = active;
    }
    
    void setRemoteBrokerState(boolean isPeerActive, int peerRecoveredState, boolean peerHasClientConnected, long peerConnectionCount, long peerFailoverMetricsDifference)
    {
    	m_isPeerActive = isPeerActive;
    	m_peerRecoveredState = peerRecoveredState;
    	m_peerHasClientConnected = peerHasClientConnected;
    	m_peerConnectionCount = peerConnectionCount;
    	m_peerFailoverMetricsDifference = peerFailoverMetricsDifference;
    }
    
    void resetRemoteBrokerState()
    {
    	m_isPeerActive = false;
        m_peerRecoveredState = 0;
    	m_peerHasClientConnected = false;
        m_peerConnectionCount = 0;
        m_peerFailoverMetricsDifference = 0;
    }
    
    synchronized boolean resolveBrokerRole()
    {
        return resolveBrokerRole(m_isPeerActive, m_peerRecoveredState, m_peerHasClientConnected, m_peerConnectionCount, m_peerFailoverMetricsDifference, false);
    }

    /**
     * With checkOnly true, the same answer is computed without setting broker state, resetting
     * failover status, waiting, restarting or aborting. Logging and setting m_connected still
     * happen.
     */
    synchronized boolean resolveBrokerRole(boolean checkOnly)
    {
        return resolveBrokerRole(m_isPeerActive, m_peerRecoveredState, m_peerHasClientConnected, m_peerConnectionCount, m_peerFailoverMetricsDifference, checkOnly);
    }

    /**
     * The first rule that returns a value wins, so the order of the helper calls is part of the
     * logic. Helpers that return Boolean give null to pass the decision on to the next rule.
     */
    private boolean resolveBrokerRole(boolean remoteActive, int remoteRecoveredState, boolean peerHasClientConnected, long peerConnectionCount, long peerFailoverMetricsDifference, boolean checkOnly)
    {

        // Set even in check mode, so sendStandbyBrokerState will answer peer requests once roles
        // have been resolved.
        m_connected = true;

        int localRecoveredState;
        localRecoveredState = debugAndRetrieveLocalRecoveredState(peerHasClientConnected, remoteActive, remoteRecoveredState);

        if (remoteActive)
        {
            //the remote is the active
            
            if (m_isLocalActive) //both brokers are active
            {
                //active / active state - resolve
                
                debugData(peerHasClientConnected);

                // A local broker still in STANDBY state drops to STANDBY_SYNC even though it was
                // flagged active.
                if (m_rm.getBrokerState() == BrokerStatus.STANDBY)
                    return changeBrokerStateToStandbySync(checkOnly);

                //the local broker is asserting the active role
                if (m_rm.isAssertingActive())
                    return shutdownDualActiveError(checkOnly, localRecoveredState, remoteRecoveredState);
                
                long localFailoverMetricsDifference = m_rm.getFailoverMetricsDifference();
                String dualActiveResolution = logMessageAndRetrieveDualActiveResolution(localFailoverMetricsDifference, localRecoveredState, peerConnectionCount, peerFailoverMetricsDifference, remoteRecoveredState);

                // Only the two metric-based resolutions compare failover metric differences. A
                // null result, when both differences are 0 or less, falls through to handleBroker.
                if ("SET_ACTIVE_METRIC_SUM".equals(dualActiveResolution) || "SET_ACTIVE_METRIC_SUM_FORCE_ACTIVE".equals(dualActiveResolution))
                {
                    Boolean result = shutdownDualActiveError(checkOnly, dualActiveResolution, localFailoverMetricsDifference, localRecoveredState, peerFailoverMetricsDifference, remoteRecoveredState);
                    if (result != null)
                        return result;
                }
                
                return handleBroker(checkOnly, dualActiveResolution, localRecoveredState, peerHasClientConnected, remoteRecoveredState);
            }
            else
            {
                // the local broker is behind, either shutdown or update its state
                
                return shutdownOrUpdateState(checkOnly, localRecoveredState, remoteRecoveredState);
            }
        }
        else
        {
            //the remote broker is the standby
            
            Boolean result = populateData(checkOnly);
            if (result != null)
                return result;
            
            //wait for the replication state transition to finish
            if (!checkOnly)
                waitForStataTransitionToWaitingFinish();

            // Example: local ACTIVE and remote UNKNOWN pass the checks here, the STANDALONE test,
            // changeBrokerStateToRecovery2 and validateAndchangeBrokerStateToStandbySync.
            // changeBrokerStateToRecovery then moves the broker to RECOVERY and returns true.
            result = changeBrokerStateToRecoveryOrShutdown(checkOnly, localRecoveredState, remoteRecoveredState);
            if (result != null)
                return result;

            // Local STANDALONE was already handled above, so this case is only the peer recovering
            // as STANDALONE, and the local broker becomes STANDBY_SYNC.
            if (remoteRecoveredState == BrokerStatus.STANDALONE)
                return changeBrokerStateToStandbySync(checkOnly);

            result = changeBrokerStateToRecovery2(checkOnly, localRecoveredState, remoteRecoveredState);
            if (result != null)
		return result;

            result = validateAndchangeBrokerStateToStandbySync(checkOnly, localRecoveredState, remoteRecoveredState);
            if (result != null)
                return result;

            result = changeBrokerStateToRecovery(checkOnly, localRecoveredState, remoteRecoveredState);
            if (result != null)
                return result;

            // No rule matched the pair of recovered states, so the broker is aborted with
            // ROLE_RESOLUTION_ERROR.
            return validateAndShutdown(checkOnly, localRecoveredState, remoteRecoveredState);
        }
    }
    
    /**
     * A side with an ACTIVE, ACTIVE_SYNC or STANDBY history beats a peer whose state is UNKNOWN.
     * The local side goes to RECOVERY when it holds that history, and to STANDBY_SYNC when the
     * peer does.
     */
    private Boolean changeBrokerStateToRecovery(boolean checkOnly, int localRecoveredState, int remoteRecoveredState)
    {
        if ((localRecoveredState == BrokerStatus.ACTIVE || localRecoveredState == BrokerStatus.ACTIVE_SYNC || localRecoveredState == BrokerStatus.STANDBY) && 
            remoteRecoveredState == BrokerStatus.UNKNOWN)
            return changeBrokerStateToRecovery(checkOnly);

        if ((remoteRecoveredState == BrokerStatus.ACTIVE || remoteRecoveredState == BrokerStatus.ACTIVE_SYNC || remoteRecoveredState == BrokerStatus.STANDBY) &&
            localRecoveredState == BrokerStatus.UNKNOWN)
            return changeBrokerStateToStandbySync(checkOnly);
        return null;
    }

    private Boolean changeBrokerStateToRecoveryOrShutdown(boolean checkOnly, int localRecoveredState, int remoteRecoveredState)
    {
        if (localRecoveredState == BrokerStatus.UNKNOWN && remoteRecoveredState == BrokerStatus.UNKNOWN)
        {
            // When both states are UNKNOWN, the choice follows the Config flags. For example, a
            // primary with FT_PREFERRED_ACTIVE 1 matches neither test and becomes STANDBY_SYNC.
            if ((Config.PRIMARY && Config.FT_PREFERRED_ACTIVE == 0) || (!Config.PRIMARY && Config.FT_PREFERRED_ACTIVE == 1))
                return changeBrokerStateToRecovery(checkOnly);
                
            return changeBrokerStateToStandbySync(checkOnly);

        }
        // If both sides recovered as STANDALONE, the local broker is aborted; if only the local
        // side did, it goes to RECOVERY.
        if (localRecoveredState == BrokerStatus.STANDALONE)
        {
            if (remoteRecoveredState != BrokerStatus.STANDALONE)
                return changeBrokerStateToRecovery(checkOnly);
                
            return shutdownDualActiveError(checkOnly, localRecoveredState, remoteRecoveredState);
        }
        return null;
    }

    /**
     * If both differences are 0 or less, returns null to defer the decision. Otherwise the broker
     * with the larger difference stays active; on a tie only SET_ACTIVE_METRIC_SUM_FORCE_ACTIVE
     * keeps a broker active, the non-failover one. Local 10 against peer 4 stays active under
     * both resolutions. Local 0 against peer 5 is shut down.
     */
    private Boolean shutdownDualActiveError(boolean checkOnly, String dualActiveResolution, long localFailoverMetricsDifference, int localRecoveredState, long peerFailoverMetricsDifference, int remoteRecoveredState)
    {
        if (localFailoverMetricsDifference <= 0 && peerFailoverMetricsDifference <= 0)
            return null;
        
        if (localFailoverMetricsDifference == peerFailoverMetricsDifference)
        {
            if ("SET_ACTIVE_METRIC_SUM_FORCE_ACTIVE".equals(dualActiveResolution))
            {
                if (m_rm.isFailoverBroker())
                    return shutdownDualActiveError(checkOnly, localRecoveredState, remoteRecoveredState);
                return true;
            }
            return shutdownDualActiveError(checkOnly, localRecoveredState, remoteRecoveredState);
        }
        
        if (localFailoverMetricsDifference > peerFailoverMetricsDifference)
            return true;
        
        return shutdownDualActiveError(checkOnly, localRecoveredState, remoteRecoveredState);
    }

    /**
     * A local ACTIVE or ACTIVE_SYNC history paired with a peer standby history sends the local
     * broker to RECOVERY. ACTIVE paired with STANDBY_SYNC matches none of the three pairs and is
     * left to later rules.
     */
    private Boolean changeBrokerStateToRecovery2(boolean checkOnly, int localRecoveredState, int remoteRecoveredState)
    {
        if ((localRecoveredState == BrokerStatus.ACTIVE_SYNC && remoteRecoveredState == BrokerStatus.STANDBY_SYNC) ||
            (localRecoveredState == BrokerStatus.ACTIVE_SYNC && remoteRecoveredState == BrokerStatus.STANDBY) ||
            (localRecoveredState == BrokerStatus.ACTIVE && remoteRecoveredState == BrokerStatus.STANDBY))
            return changeBrokerStateToRecovery(checkOnly);
        return null;
    }

    /**
     * Only answers when the local broker is flagged active and the peer is not. A STANDBY broker
     * becomes STANDALONE; any other state has its failover status reset. Both paths return true.
     */
    private Boolean populateData(boolean checkOnly)
    {
        if (m_isLocalActive)
        {
            if (m_rm.getBrokerState() == BrokerStatus.STANDBY)
            {
                //waiting for the FDT
                if (DEBUG) debug("the STANDBY broker waiting for FDT is assuming the active role.");
                if (!checkOnly)
                    m_rm.setBrokerState(BrokerStatus.STANDALONE);
                return true;
            }
            
            if (DEBUG) debug("the broker is assuming the active role, current state = " + State.get(m_rm.getBrokerState()));
                        
            if (!checkOnly)
                m_rm.resetFailoverStatus();
            
            return true;
        }
        return null;
    }

    /**
     * Reads the local recovered state once so every later rule in resolveBrokerRole compares the
     * same value.
     */
    private int debugAndRetrieveLocalRecoveredState(boolean peerHasClientConnected, boolean remoteActive, int remoteRecoveredState)
    {
        int localRecoveredState = m_rm.getRecoveredState(); 
        if (DEBUG) debug("resolving broker roles, broker(current active, recovered state, client connected) = local(" + m_isLocalActive + ", " + State.get(localRecoveredState) + ", " +
                  m_rm.hasReceivedConnections() + "), remote(" + remoteActive + ", " + State.get(remoteRecoveredState) + ", " + peerHasClientConnected + ")");

        return localRecoveredState;
    }

    /**
     * The failover broker always returns false. Outside check mode it is aborted unless
     * resolveDualActive starts a container restart. The primary stays active unless the peer had
     * clients connected. For example, a peer with clients under SET_STANDBY_NOCLIENT_CONNECTION
     * aborts the primary, and under SET_STANDBY_NOCLIENT_CONNECTION_FORCE_ACTIVE it keeps it
     * active.
     */
    private boolean handleBroker(boolean checkOnly, String dualActiveResolution, int localRecoveredState, boolean peerHasClientConnected, int remoteRecoveredState)
    {
        if (m_rm.isFailoverBroker()) //the failover broker
        {
            //shutdown the failover broker if
            //the dual active state can't be resolved
            if (!checkOnly)
                if (!resolveDualActive(localRecoveredState, remoteRecoveredState))
                    shutdown(DUAL_ACTIVE_ERROR, localRecoveredState, remoteRecoveredState);
            return false;
        }
        //the primary broker
        if (peerHasClientConnected && !"SET_STANDBY_NOCLIENT_CONNECTION_FORCE_ACTIVE".equals(dualActiveResolution))
        {
            return shutdownDualActiveError(checkOnly, localRecoveredState, remoteRecoveredState);
        }
        
        if (!checkOnly)
        {
            BrokerComponent.getBrokerComponent().logMessage(prAccessor.format("DUAL_ACTIVE_NO_ACTIVITY_ON_FAILOVER_PEER", State.get(localRecoveredState), State.get(remoteRecoveredState)), Integer.valueOf(Config.INFO));
            //allow the primary broker to remain active as no clients are connected to the failover
        }
        return true;
    }

    /**
     * This reads the recovered state from the manager again rather than using the value passed in.
     * A STANDALONE history aborts the broker. Otherwise a broker not already in STANDBY waits for
     * WAITING before being set to STANDBY_SYNC.
     */
    private boolean shutdownOrUpdateState(boolean checkOnly, int localRecoveredState, int remoteRecoveredState)
    {
        if (m_rm.getRecoveredState() == BrokerStatus.STANDALONE)
            return shutdownDualActiveError(checkOnly, localRecoveredState, remoteRecoveredState);
        
        if (!checkOnly)
        {
            if (m_rm.getBrokerState() != BrokerStatus.STANDBY)
                waitForStataTransitionToWaitingFinish();
            m_rm.setBrokerState(BrokerStatus.STANDBY_SYNC);
        }
        return false;
    }

    /**
     * The information message is logged even in check mode. The returned string is the configured
     * resolution and does not depend on the arguments.
     */
    private String logMessageAndRetrieveDualActiveResolution(long localFailoverMetricsDifference, int localRecoveredState, long peerConnectionCount, long peerFailoverMetricsDifference, int remoteRecoveredState)
    {
        BrokerComponent.getBrokerComponent().logMessage(prAccessor.format("DUAL_ACTIVE_RESOLUTION_INFORMATION", State.get(localRecoveredState), State.get(remoteRecoveredState), Long.valueOf(m_rm.getStandaloneConnectionCount()), Long.valueOf(peerConnectionCount), Long.valueOf(localFailoverMetricsDifference), Long.valueOf(peerFailoverMetricsDifference)), Integer.valueOf(Config.INFO));
        return Config.DUAL_ACTIVE_RESOLUTION;
    }

    /**
     * Mirror of changeBrokerStateToRecovery2 with the sides swapped: a peer active history paired
     * with a local standby history makes the local broker STANDBY_SYNC.
     */
    private Boolean validateAndchangeBrokerStateToStandbySync(boolean checkOnly, int localRecoveredState, int remoteRecoveredState)
    {
        if ((remoteRecoveredState == BrokerStatus.ACTIVE_SYNC && localRecoveredState == BrokerStatus.STANDBY_SYNC) ||
            (remoteRecoveredState == BrokerStatus.ACTIVE_SYNC && localRecoveredState == BrokerStatus.STANDBY) ||
            (remoteRecoveredState == BrokerStatus.ACTIVE && localRecoveredState == BrokerStatus.STANDBY))
        {
            return changeBrokerStateToStandbySync(checkOnly);
        }
        return null;
    }

    /**
     * Applies no check of its own: it aborts with ROLE_RESOLUTION_ERROR unless in check mode, and
     * always returns false.
     */
    private boolean validateAndShutdown(boolean checkOnly, int localRecoveredState, int remoteRecoveredState)
    {
        if (!checkOnly)
            shutdown(ROLE_RESOLUTION_ERROR, localRecoveredState, remoteRecoveredState);
        
        return false;
    }

    private void debugData(boolean peerHasClientConnected)
    {
        if (DEBUG) debug("DUAL ACTIVE: is the failover broker = " + m_rm.isFailoverBroker() + ", clients failed over to the peer = " + peerHasClientConnected);
    }

    /**
     * On interrupt the thread's interrupt flag is set again so later blocking calls still see it,
     * and the caller carries on with its state change anyway.
     */
    private void waitForStataTransitionToWaitingFinish()
    {
        try
        {
            //wait for the replication state transition to finish
            m_rm.waitForReplicationState(ReplicationState.WAITING);
        }
        catch (InterruptedException ex)
        {
            if (DEBUG) ex.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This helper and the two after it return a fixed value whatever checkOnly is, so check mode
     * gets the same answer as a real resolution.
     */
    private boolean shutdownDualActiveError(boolean checkOnly, int localRecoveredState, int remoteRecoveredState)
    {
        if (!checkOnly)
            shutdown(DUAL_ACTIVE_ERROR, localRecoveredState, remoteRecoveredState);
        return false;
    }

    private boolean changeBrokerStateToStandbySync(boolean checkOnly)
    {
        if (!checkOnly)
            m_rm.setBrokerState(BrokerStatus.STANDBY_SYNC);
        return false;
    }

    private boolean changeBrokerStateToRecovery(boolean checkOnly)
    {
        if (!checkOnly)
            m_rm.setBrokerState(BrokerStatus.RECOVERY);
        return true;
    }

    /* DUAL ACTIVE */

    private static String DUAL_ACTIVE_ERROR;
    static
    {
        // Loaded once per class; shutdown uses it as a MessageFormat pattern with the local and
        // remote state names as arguments.
        DUAL_ACTIVE_ERROR = prAccessor.getString("DUAL_ACTIVE_ERROR");
    }
    
    private static String ROLE_RESOLUTION_ERROR;
    static
    {
        ROLE_RESOLUTION_ERROR = prAccessor.getString("ROLE_RESOLUTION_ERROR");
    }

    /**
     * restarts the broker container when both recovered states are 1,
     * a supported dual active resolution is configured and the local
     * broker has not received connections.
     * Returns true if the restart was initiated.
     */
    private boolean resolveDualActive(int localRecoveredState, int remoteRecoveredState)
    {
        if (localRecoveredState == BrokerStatus.STANDALONE && remoteRecoveredState == BrokerStatus.STANDALONE)
        {
            //get the local broker and its configuration
            BrokerComponent broker = BrokerComponent.getBrokerComponent();
            String dualActiveResolution = Config.DUAL_ACTIVE_RESOLUTION;

            boolean metricBasedDualActiveResolution = "SET_ACTIVE_METRIC_SUM".equals(dualActiveResolution) || "SET_ACTIVE_METRIC_SUM_FORCE_ACTIVE".equals(dualActiveResolution);
            // All four named resolutions allow the restart, and any other configured value never
            // restarts.
            if (metricBasedDualActiveResolution || "SET_STANDBY_NOCLIENT_CONNECTION".equals(dualActiveResolution) || "SET_STANDBY_NOCLIENT_CONNECTION_FORCE_ACTIVE".equals(dualActiveResolution))
            {
                //no connections received by the local broker
                if (!m_rm.hasReceivedConnections())
                {
                    try
                    {
                        broker.logMessage(prAccessor.format("DUAL_ACTIVE_RESOLUTION_BOTH_STANDALONE", State.get(localRecoveredState), State.get(remoteRecoveredState)), Integer.valueOf(Config.INFO));
                        // A failed restart is logged as SEVERE and returns false, which makes
                        // handleBroker abort the broker.
                        broker.restartContainer();
                        return true;
                    }
                    catch (Exception e)
                    {
                        broker.logMessage(e, Integer.valueOf(Config.SEVERE));
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does nothing once the broker is already exiting. Otherwise it fills the pattern with both
     * state names and aborts with STOP_IMMEDIATE, ignoring an EBrokerAborted thrown by the abort.
     */
    private void shutdown(String err, int localRecoveredState, int remoteRecoveredState)
    {
        //nothing to do when the broker is already exiting
        if (Broker.exiting)
            return;

        try
        {
            Object[] params = { State.get(localRecoveredState), State.get(remoteRecoveredState) };
            String msg = MessageFormat.format(err, params);
            BrokerComponent.getBrokerComponent().abort(msg, null, BrokerComponent.STOP_IMMEDIATE);
        }
        catch (EBrokerAborted eba)
        {}
    }
}
