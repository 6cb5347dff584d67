package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.client.EConnectFailure;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.IResumeCredentials;
import progress.message.zclient.SessionConfig;

/**
 * State is guarded by m_syncObj, and every state change wakes waiters with notifyAll.
 * State-changing calls go through m_delegator.
 */
public class BaseClientContext extends DebugObject implements IClientContext
{
    IClientContext         m_delegator;


    protected static volatile AgentRegistrar   s_reg;
    protected static volatile TransactionMgr   s_txnmgr;


    protected volatile int m_state;

    private MsgRestorer      m_msgRestorer;
    private OffloadedMsgRestorer m_offloadedMsgRestorer = null;
    private MsgRestorePos    m_msgRestorePos;
    private boolean          m_msgsInDb = true;
    private boolean          m_restoreNonDurableMsgs = true;
    private boolean          m_hasGuarMsgsInDB = true;

    private int              m_msgSavesBeforeWaitQueueInProgress;
    /**
     * -1 means nothing was saved before the wait queue; stopDelivery restores this value.
     */
    private long             m_maxSeqNoSavedBeforeWaitQueue = -1;
    private ClientConnectParms m_clientConnectParms;
    private Vector          m_inDoubtTxns; // txns which were in-doubt at setup
    protected ClientContextMgramQueue m_outQueue;
    private Vector          m_startReqs = new Vector(); // synchronized on m_syncObj


    long                   m_id;
    protected ClientSecurityContext      m_secctx;
    AgentConnection        m_connection;
    boolean                m_disconnecting;
    int                    m_disconnectReason;

    boolean                m_isJMSConnection   = false;
    boolean                m_isJMSQueueReceiver = false;
    boolean                m_isJMSQueueBrowser = false;
    boolean                m_isJMSTopicCC = false;
    boolean                m_isJMSTopic = false;
    boolean                m_isRemoteNode      = false;

    private IExpirePrecheck m_preChecker = null;
    private GroupSubscriptionClientContext m_groupSubCC = null;
    private boolean m_groupOffloadCancelled = false; //group offload was cancelled
    private IPTPFlowControlHandler m_ptpFlowControlHandler = null;
    private CCFlowControlTracker  m_CCFlowControlTracker;

    private Vector          m_resumableSocketIds = new Vector();

    private boolean         m_rebuildSubjectAckMapOnResume = false;

    protected final Object  m_syncObj; // protects state

    private boolean         m_pinging;
    private volatile boolean m_isResumable = false;
    private boolean         m_disconnectExpired = false;

    private static DebugObject m_Sonic00027420;
    private static boolean m_done = false;


    @Override
    public void pingIfIdle(long preemptingRootId) throws InterruptedException
    {
        boolean fatal = false;
        AgentSender sender = null;
        AgentListener listener = null;
        AgentConnection connection = null;

        synchronized (m_syncObj)
        {
            boolean badConnection = false;

            connection = m_connection;
            if (connection == null)
            {
                badConnection = true;
            }
            else
            {
                sender = connection.getAgentSender();
                listener = connection.getAgentListener();
                if (sender == null || listener == null)
                {
                    badConnection = true;
                }
            }

            if (badConnection)
            {
                if(m_delegator.isActivelyConnected())
                {
                    Config.logMessage("Assertion failure pinging client: " +
                                      s_reg.getClientFullName(this) + ": invalid connection for state: " +
                                      m_state + " connection: " + connection + " sender: " + sender + " listener: " + listener, 2/*ASSERT*/);
                }
                return;
            }

            boolean senderIsAlive = sender.isAlive();

            if (DEBUG_UNEXPECTED && (m_outQueue.isMgramAvailable()))
            {
                debug("pingIfIdle for " + s_reg.getClientFullName(m_delegator) + " ping with " + "non empty " + "outqueue");
            }

            IMgram req = MgramFactory.getMgramFactory().buildPingRequest(new byte[0],
            		m_delegator.getChannel());
            m_pinging = true;

            // A live sender thread takes the ping through the delegator; otherwise the ping is
            // written straight through the sender, and any failure counts as an unresponsive
            // client.
            if (senderIsAlive)
            {
                m_delegator.sendThrough(req);
            }
            else
            {
                try
                {
                    sender.sendThrough(req);
                }
                catch (IOException ioe)
                {
                    fatal = true;
                }
                catch (ClassCastException cce)
                {
                    if (DEBUG_UNEXPECTED)
                        Config.logMessage(cce, 2/*ASSERT*/);
                
                    fatal = true;
                }
                catch (NullPointerException npe)
                {
                    if (DEBUG_UNEXPECTED)
                        Config.logMessage(npe, 2/*ASSERT*/);                
                    fatal = true;
                }
                catch (RuntimeException re)
                {
                    Config.logMessage(re, 1);
                    fatal = true;
                }
            }
            // A timeout of 0 fails the ping at once, a positive value is a budget in milliseconds,
            // and a negative value waits with no limit until pingReplyRcvd or a loss of active
            // connection.
            int timeLeft = Config.CONNECT_PING_TIMEOUT;
            while (!fatal && m_pinging && m_delegator.isActivelyConnected())
            {
                if (timeLeft == 0)
                {
                    fatal = true;
                    continue;
                }
                if (timeLeft > 0)
                {
                    long currentTime = System.currentTimeMillis();
                    m_syncObj.wait(timeLeft);
                    currentTime = System.currentTimeMillis() - currentTime;
                    // The elapsed time is subtracted after each wakeup, so early or spurious
                    // wakeups never extend the total wait. With a 5000 ms timeout and a wakeup
                    // after 1200 ms, 3800 ms remain.
                    timeLeft -= currentTime;
                    if ((m_pinging) && (timeLeft <= 0))
                    {
                        fatal = true;
                    }
                }
                else
                {
                    try
                    {
                        m_syncObj.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        throw ie;
                    }
                }
            }
        } // synchronized (m_syncObj)

        if (fatal)
        {
            String connectId = null;
            String userId = null;
            String ipAddress = null;
            ClientSecurityContext csc = (connection == null) ? null : connection.getSecurityContext(0);
            if (csc != null)
            {
                connectId = csc.getAppid();
                if (connectId != null &&         // remove $CONNECTION$ marker
                    connectId.endsWith("$CONNECTION$"))
                {
                    // The trailing $CONNECTION$ marker is cut off, so "app$CONNECTION$" is logged
                    // as "app".
                    connectId = connectId.substring(0, connectId.lastIndexOf("$CONNECTION$"));
                }
                if (csc.getPrincipal() != null)
                {
                    userId = csc.getPrincipal().getName();
                }
                ipAddress = csc.getClientIPAddress();
            }
            Object[] args =
                new Object[] {Integer.toString(Config.CONNECT_PING_TIMEOUT), connectId, userId, ipAddress};
            BrokerComponent.logMessage(MessageFormat.format(prAccessor.getString("DISCONNECTING_UNRESPONSIVE_DUPLICATE_CONNECTION"), args),
                BrokerComponent.getLevelWarning());
            // This runs after m_syncObj is released, so fatalError never runs while the context
            // lock is held. listener was captured under the lock and is non-null here, because a
            // bad connection returned early.
            listener.fatalError(null);
        }
    }

    @Override
    public void pingReplyRcvd()
    {
        synchronized (m_syncObj)
        {
            // Ends the wait loop in pingIfIdle.
            m_pinging = false;
            m_syncObj.notifyAll();
        }
    }

    @Override
    public void connect(AgentConnection conn, boolean isInterbroker, short ackMode) throws EConnectFailure
    {
        if (m_isRemoteNode)
        {
            throw new EAssertFailure(m_delegator + ": connect() called for remote node CC");
        }
        // m_state is read here without m_syncObj, which the volatile field allows. The durable
        // tracker is flagged before the state is validated under the lock.
        if (m_state != 0 && m_delegator.getDurableCCTracker() != null)
        	m_delegator.getDurableCCTracker().isSubscriptionTrimInProgress(true);        

        synchronized (m_syncObj)
        {
            // Only the two disconnected states may connect. Any other state means a connection is
            // already attached.
            if (m_state != 1 &&
                m_state != 0)
            {
                throw new EAssertFailure(m_delegator + ": connect() called while already connected: " + m_state);
            }

            resetResumeAndNotify();

            // The maximum delete message id is computed before topic contexts reset, because it
            // bounds the non-durable messages retrieved.
            long msgId = findMaxDeleteMsgIdAndUpdateRestorePos();

            if (m_isJMSTopic || m_isJMSTopicCC)
            {
                m_restoreNonDurableMsgs = false;
                m_hasGuarMsgsInDB = resetAndRetrieveNonDurableMsgs(msgId);
            }
            
            m_delegator.setAckMode(ackMode);
            // The state goes to 2 (logged as STOPPED) before the connection is attached. Delivery
            // starts only through startDelivery.
            m_delegator.setState(2);
            assignConnection(conn);
            
            if (conn != null)
            {
                m_secctx = conn.getSecurityContextFromId(m_id);
                m_clientConnectParms = conn.getClientConnectParms();
                // m_secctx is assigned just above. The helper needs it whenever connect parameters
                // are present.
                configFaultTolerantReconnectTimeout();  // config fault tolerance attributes
            }
            
            m_delegator.setInterbroker(isInterbroker);
            if (isInterbroker)
            {
                m_preChecker = s_reg.getGSManager().getGSOrphanedMessageChecker();            
                m_outQueue.setExpirePrecheck(m_preChecker);
            }            
            m_inDoubtTxns = s_txnmgr.getInDoubtTxns(m_id);

            m_disconnecting = false;
            m_disconnectReason = -1;            
            m_disconnectExpired = false;
            setupPTPFlowController();
                        
            m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);
            if (DEBUG) {debug("state set to STOPPED");}
        }

        if (m_delegator.isGroupSubscriptionMember())
          m_groupSubCC.notifyGroup();
        if(m_delegator.isGroupSubscription())
          m_groupOffloadCancelled=false;
    }

    /**
     * Every attached connection's socket id is kept as a resume credential. A null connection
     * clears the history, so goodResumeCredentials then accepts anything.
     */
    private void assignConnection(AgentConnection connection)
    {
        m_connection = connection;
        if ( connection != null ) {
            m_resumableSocketIds.add(new Long(connection.getSocketId()));
        } else {
            m_resumableSocketIds.clear();
        }
    }

    @Override
    public boolean goodResumeCredentials(IResumeCredentials credentials)
    {
        synchronized (m_resumableSocketIds) {
            // With no recorded socket ids, any credentials are accepted.
            if(m_resumableSocketIds.isEmpty()) return true;
            long presentedSocketId = credentials.getResumeSocketId();
            boolean found = false;
            int idx = 0;
            for ( idx=0; idx < m_resumableSocketIds.size(); idx++ ) {
                if (presentedSocketId == ((Long)m_resumableSocketIds.elementAt(idx)).longValue()) {
                    found = true;
                    break;
                }
            }
            if (found) { // discard older socket ids
                // On a match at index idx, idx-1 of the oldest ids are removed. With ids [10, 11,
                // 12] and 12 presented, idx is 2, so one entry goes and [11, 12] remain; with 11
                // presented (idx 1), nothing is removed.
                for (int i=0; i < idx-1; i++)  m_resumableSocketIds.removeElementAt(0);
            }
            return found;
        }
    }

    @Override
    public final void resumePreempted()
    {
        setResumable(false);
        m_disconnectExpired = false;
    }

    @Override
    public void resume(AgentConnection conn, boolean isInterbroker, short ackMode) throws  EAssertFailure, InterruptedException, EConnectionNotResumable
    {
        synchronized (m_syncObj)
        {
            // If the flag is not set, resume is refused. The diagnostic dump runs at most once per
            // JVM, because m_done is static; its failures are only printed, and the exception is
            // thrown anyway.
            if(!m_isResumable) {
                if (m_Sonic00027420.getDebug() && !m_done) {
                    try {
                        m_done = true;
                        System.out.println("Resumable flag is not set for:" + ((m_secctx != null) ? m_secctx.getAppid() : "??") + " " + m_id);
                        Class clz = java.lang.Class.forName("qa.sonicmq.faulttolerance.callbacks.LogTraceCallback");
                        java.lang.reflect.Method printCaptureBuffer = clz.getMethod("printCaptureBuffer",new Class[] {});
                        printCaptureBuffer.invoke(null, new Object[] {});

                        clz = java.lang.Class.forName("qa.sonicmq.faulttolerance.callbacks.FailoverTestCallback");
                        printCaptureBuffer = clz.getMethod("printCaptureBuffer",new Class[] {});
                        printCaptureBuffer.invoke(null, new Object[] {});
                    } catch (Exception pe) {
                        pe.printStackTrace();
                    }
                }
                throw new EConnectionNotResumable("Resumable flag is not set for:" + ((m_secctx != null) ? m_secctx.getAppid() : "??"));
            }
            if ( m_state <= 0 ) {
                throw new EConnectionNotResumable("Invalid state to resume:" + m_state +
                                                  " for:" + ((m_secctx != null) ? m_secctx.getAppid() : "??"));
            }
            // The flag is cleared under the lock before any other work, so a second resume for the
            // same context fails the check above.
            setResumable(false);

            if (DEBUG) debug("Resuming " + m_delegator.toString());
            assignConnection(conn);
            m_clientConnectParms = conn.getClientConnectParms();
            m_secctx = conn.getSecurityContextFromId(m_id);
            configFaultTolerantReconnectTimeout();  // config fault tolerance attributes

            m_delegator.setInterbroker(isInterbroker);
            m_delegator.setAckMode(ackMode);
            
            setupPTPFlowController();
            m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);
            setState(2);
            m_disconnectExpired = false;
            // The rebuild flag is cleared only for session version 28 or later; older sessions
            // keep it set.
            if(getClientSessionVer()>= 28 && m_rebuildSubjectAckMapOnResume)
            {
                m_rebuildSubjectAckMapOnResume = false;
            }
            m_syncObj.notifyAll();
            if (DEBUG) debug("client context resumed !");
        }
    }

    /**
     * Precondition: m_secctx is non-null whenever m_clientConnectParms is non-null.
     */
    private void configFaultTolerantReconnectTimeout()
    {
        // config fault tolerance attributes
        if (m_clientConnectParms != null)
        {
            m_secctx.setFaultTolerantReconnectTimeout(m_clientConnectParms.getFaultTolerantReconnectTimeout());
        }
    }
    
    @Override
    public ClientConnectParms getClientConnectParms()
    {
    	return m_clientConnectParms;
    }
    
    @Override
    public void setClientConnectParms(ClientConnectParms parms)
    {
    	m_clientConnectParms = parms;
    }

    @Override
    public boolean startDelivery(Envelope req)
    {
        boolean restoring = false;

        try
        {
            synchronized (m_syncObj)
            {
                switch (m_state)
                {
                    case -1:
                    case 0:
                    case 1:
                        return false;
                    case 2:
                        // True means the context started without a restorer. False means a
                        // restorer was created, and the fall-through to case 6 then answers the
                        // pending start requests.
                        if ( processStoppedState() )
                        {
                            return true;
                        }
                        // NOTE - intentional fall-through to next case
                    case 6:
                        restoring = processInitRestoreState(req);
                        break;
                    case 5:
                        restoring = processRestoringBrokerStartedState();
                        break;
                    case 7:
                        // A restore is already running, so startDeliveryInternal must not report
                        // remote restore done.
                        restoring = true; // FALL THROUGH
                    case 8:
                        return true;
                }
            }
        }
        finally
        {
            // This runs on every path out of the switch, including early returns and the unhandled
            // states, and it runs outside m_syncObj.
            startDeliveryInternal(restoring);
        }

        // Reached for state 5 and 6 paths and for states not listed in the switch.
        return false;
    }

    private void startDeliveryInternal(boolean restoring)
    {

        if (s_reg.getQueueProc() != null &&
            s_reg.getQueueProc().getDispatcher() != null)
        {
            s_reg.getQueueProc().startDelivery(m_id);
        }

        // We have just now started delivery to a proxy handler on this remote
        // broker, so tell the remote restore manager that restore is done.
        if (!restoring && InterbrokerHook.isSet() && m_delegator.getProxyingHandle() != null)
        {
            s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
        }
        //Activate the flow control monitor if configured
        if(m_CCFlowControlTracker != null)
            m_CCFlowControlTracker.startFCMonitor();
            
        // notify the group that I am up
        if (isGroupSubscriptionMember())
        {
          m_delegator.restoreComplete(m_msgRestorePos);
          m_groupSubCC.notifyGroup();
        }
    }

    private boolean processInitRestoreState(Envelope req)
    {
        if (req != null)
        {
            m_startReqs.addElement(req);
        }

        Vector reqs = m_startReqs;
        m_startReqs = new Vector();

        m_syncObj.notifyAll();
        sendStartDeliveryReplies(reqs);
        return true;
    }
  
    private boolean processStoppedState()
    {
      // check for startable JMS cases
      if (checkIfAbleToStart())
      {
        return true;
      }

      boolean doRemoteRestorePhases = false;
      boolean durableSMO = false;

      if ( m_delegator.isDurable() )
      {
        durableSMO = m_delegator.getDurableBrokerSubscription().
                      getDurableStrictMessageOrder();
        // Remote restore phases apply only to strict-message-order durables whose active broker is
        // this context itself.
        doRemoteRestorePhases =
              durableSMO &&
              m_delegator.getCWADSActiveBroker() != null &&
              (m_delegator.getCWADSActiveBroker().getId() ==
                m_delegator.getId());
      }

      // do not create msgRestorer thread when no messages are in the db
      if (!(m_msgsInDb) && !InterbrokerHook.isSet() && !m_groupOffloadCancelled )
      {
          return dumpPRQandWQsets();
      }

      createMsgRestorerAndStart(durableSMO, doRemoteRestorePhases, false);
      m_syncObj.notifyAll();

      return false;
    }

    private boolean checkIfAbleToStart()
    {
        if (DEBUG) {debug("starting delivery");}

        // check for JMS connection, session, QueueReceiver or QueueBrowser
        // if JMS then don't start restore thread
        if ( m_isJMSConnection    ||
             m_isJMSQueueReceiver ||
             m_isJMSQueueBrowser  ||
             SessionConfig.isJMSSession(m_delegator.getAppid()) )
        {

            // change state to STARTED and return
            m_delegator.setState(8);
            if (DEBUG)
            {
                debug("state set to STARTED");
                debug("JMS connection, session, queue receiver or " +
                      "browser - do not start MsgRestore thread");
            }
            m_syncObj.notifyAll();
            return true;
        }

        // A topic whose non-durable messages need no restore completes its restore at once,
        // without a restorer.
        if ( (m_isJMSTopic || m_isJMSTopicCC) && (m_restoreNonDurableMsgs == false))
        {
          return dumpPRQandWQsets();
        }

        // Allow remote broker channels to be started by default
        if (m_delegator.isRemoteBroker())
        {
            m_delegator.setState(8);

            if (DEBUG)
            {
                debug("remote broker CC, state set to STARTED");
            }
            m_syncObj.notifyAll();
            return true;
        }

        //nudge any member waiting for this membership
        //downside... it is under the synchronized block
        if(m_delegator.isGroupSubscriptionMember())
        {
          if (DEBUG)
          {
              debug(this + ": Skipping restorer creation because member is part of group");
          }

          m_syncObj.notifyAll();
          return true;
        }
        return false;
    }
  
    private boolean dumpPRQandWQsets()
    {
       if (DEBUG)
       {
          debug(this + ": Skipping restore because no messages are in db");
       }
       
       // The restore is marked complete at the current position with no restorer thread, and this
       // always reports started.
       m_delegator.restoreComplete(m_msgRestorePos);
       m_syncObj.notifyAll();
       // Callers return this value as "started".
       return true;
    }

    private boolean processRestoringBrokerStartedState()
    {
        IClientContext activeCC = m_delegator.getCWADSActiveBroker();
        if (activeCC != null)
        {
            // this context is itself the active broker
            if (activeCC.getId() == m_delegator.getId())
            {
              return false;
            }

            createMsgRestorerAndStart(true,false, false);
            return true;
        }

        return false;
    }

    @Override
    public void stopDelivery()
    {
        LinkedList waitQGuars = null;
        Vector reqs = null;
        boolean deleteMsgs = false;  // reset volatile state and delete DB msgs
        long maxMsgIdToDelete = 0;


        synchronized (m_syncObj)
        {
            // States 4 and 7 also hand their wait-queue messages back for saving. States 3, 5 and
            // 6 only collect pending start requests. State 8 has nothing to collect. Any other
            // state returns without changing state.
            switch (m_state)
            {
                case 4:
                case 7:
                    m_msgSavesBeforeWaitQueueInProgress = 0;
                    m_maxSeqNoSavedBeforeWaitQueue = -1;
                    // extract the messages of the wait queue too
                    waitQGuars = m_outQueue.dumpWaitQueue();
                    notifySave(waitQGuars, true);
                    // NOTE - intentional fall-through to next case
                case 3:
                case 5:
                case 6:
                    reqs = m_startReqs;
                    m_startReqs = new Vector();
                    break;

                case 8:
                    break;

                default:
                    return;
            }
            m_delegator.setState(2);

            // clean up volatile msgs and possibly db msgs
            if (( (m_isJMSTopic || m_isJMSTopicCC) && m_restoreNonDurableMsgs)&&(!m_hasGuarMsgsInDB))
            {
                deleteMsgs = true;
                maxMsgIdToDelete = s_reg.getLogManager().getSeqNo();
                m_restoreNonDurableMsgs =
                    resetAndRetrieveNonDurableMsgs(maxMsgIdToDelete);
            }

            // Tell the publishers doing a blocker send that we've stopped
            m_outQueue.informStoppedPublishers();

            if (m_delegator.getActivityMonitorHandle() != null)
            {
                m_delegator.getActivityMonitorHandle().stopActivityMonitoring();
            }
            m_syncObj.notifyAll();
        }

        //Stop monitoring control session
        stopFCMonitorForControlTracker();

        // Saving, group notification, replies and restorer cancellation run outside m_syncObj. The
        // DB delete comes last, after the restorer is cancelled.
        saveMgramList(waitQGuars, false, false, false);

        if (m_delegator.isGroupSubscriptionMember())
        {
          m_groupSubCC.notifyGroup();
        }

        s_reg.getQueueProc().clearGetRequests(m_id);

        if (reqs != null)
        {
          sendStartDeliveryReplies(reqs);
        }

        // cancel msgRestorer thread now
        m_delegator.cancelMsgRestore();

        // delete db msgs
        if (deleteMsgs)
        {
            s_reg.getDeleteSubscriptionManager().
                beginDeleteSubscription(m_delegator, maxMsgIdToDelete, false, false);
        }
    }


    @Override
    public boolean isMsgRestoreCancelled()
    {
        synchronized (m_syncObj)
        {
            // A missing or finished restorer counts as cancelled.
            return (m_msgRestorer == null) ||
                ((MsgRestorerBase) m_msgRestorer).isRestoreCancelled() ||
                !m_msgRestorer.isAlive();
        }
    }

    /**
     * An object to enable locking, and checking if locked
     */
    private static class OffloadedMsgRestoreLock
    {
        private int count = 0;
        public synchronized void lock()
        {
            count++;
        }
        public synchronized void unlock()
        {
            if (count <= 0)
                throw new IllegalMonitorStateException();
            count--;
        }
        public synchronized boolean isLocked()
        {
            return count > 0;
        }
    }
    private OffloadedMsgRestoreLock m_offloadedMsgRestoreLock = new OffloadedMsgRestoreLock();    

    @Override
    public void cancelMsgRestore()
    {
        // wait until the restorer is completely stopped
        if (m_msgRestorer != null)
        {
            // The restorer thread joining itself would never return, so a cancel from that thread
            // only resets the flag.
            if (Thread.currentThread() == m_msgRestorer)
            {
                if (DEBUG)
                    debug("cancelMsgRestore called by m_msgRestorer thread for m_cc: " +
                          getAppid());
                // reset flag for next cancel call
                m_delegator.setDisconnectAfterFinalRemoteRestore(false);
                // no real cancel to request
                return;
            }

            m_msgRestorer.cancelRestore();

            boolean interrupted = false;
            // A restorer that is disconnecting is not waited for. An interrupt during join is
            // remembered and re-asserted afterwards, so the wait still finishes.
            while (m_msgRestorer.isAlive() && !m_msgRestorer.isDisconnecting())
            {
                // keep joining until msgrestorer is definitely gone
                try
                {
                    if (DEBUG)
                        debug(getAppid() + "Waiting for MsgRestorer to stop " + new Date());

                    m_msgRestorer.join();

                    if (DEBUG)
                        debug(getAppid() + "Wait for MsgRestorer join has exited " + new Date());
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }

        OffloadedMsgRestorer offloadedMsgRestorer = null;
        boolean exit = false;

        synchronized (m_syncObj)
        {            
            offloadedMsgRestorer = m_offloadedMsgRestorer;
            // This is a counter, not an exclusive lock. It is taken under m_syncObj before the
            // state check and always released in the finally block below.
            m_offloadedMsgRestoreLock.lock();

            // In the initial state the reference is dropped and the thread is joined until it
            // dies, instead of only asking it to cancel.
            if (m_state == 0)
            {
                exit = true; //don't wait, just exit
                m_offloadedMsgRestorer=null;
            }
        }

        try
        {
            if (offloadedMsgRestorer != null)
            {
                boolean interrupted = false;

                // stop offloaded msg restorer
                try
                {
                    offloadedMsgRestorer.cancelRestoreAndWait(exit);
                    if (exit)
                    {
                        while (offloadedMsgRestorer.isAlive())
                            offloadedMsgRestorer.join();
                    }
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
                if (interrupted)
                    Thread.currentThread().interrupt();
            }

            long offloadedQueueMemoryLen = 0;

            synchronized (m_syncObj)
            {
                // The in-memory length is read before reset, so the flow-to-disk manager can be
                // credited by exactly that amount.
                offloadedQueueMemoryLen = m_outQueue.getOffloadedPubSubQueue().getMemoryLength();

                if (m_delegator.isGroupSubscription() && offloadedMsgRestorer != null)
                    m_groupOffloadCancelled=true;

                m_outQueue.getOffloadedPubSubQueue().reset();
                m_syncObj.notifyAll();
            }

            if (offloadedQueueMemoryLen > 0)
                FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(-offloadedQueueMemoryLen, null, null);

            FlowToDiskMemoryManager.getFlowToDiskMemoryManager().releasePublishersBlockedOnMemoryForSubscriber(m_delegator);

            if (offloadedMsgRestorer != null)
            {
                synchronized (m_syncObj)
                {
                    m_delegator.checkFTDNotifyEventRequired(false);
                }
            }
        }
        finally
        {
            // release offloaded msgs restore lock
            m_offloadedMsgRestoreLock.unlock();
        }
    }

    @Override
    public void joinInDoubtTxns() throws InterruptedException
    {
        if (m_inDoubtTxns != null)
        {
            // Transactions are joined from last to first. The list is then dropped, so a second
            // call joins nothing.
            for (int i = m_inDoubtTxns.size() - 1; i >= 0; i--)
            {
                ((Transaction) m_inDoubtTxns.elementAt(i)).join();
            }
            m_inDoubtTxns = null;
        }
    }

    @Override
    public void waitForStart() throws InterruptedException
    {
        synchronized (m_syncObj)
        {
            int state = m_state;
            // There is no timeout. This relies on notifyAll from every state change, and an
            // interrupt propagates.
            while (state != 8)
            {
                m_syncObj.wait();
                state = m_state;
            }
        }
    }
}
