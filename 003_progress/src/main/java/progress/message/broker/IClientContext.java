package progress.message.broker;

import java.security.Principal;
import java.util.Map;
import java.util.Vector;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.client.EConnectFailure;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.IResumeCredentials;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.xonce.IInboundContext;
import progress.message.zclient.xonce.IOutboundContext;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * Defines a client context for a protocol connection
 */
public
interface IClientContext
	extends IBrokerOutBox
   ,IInboundContext
   ,IOutboundContext
{
    
   // status values returned by send() method
   public static final int ACCEPTED = 0;
   /**
    * Status codes from send() are the distinct values 0 to 5. ACCEPTED is 0, and callers can
    * switch on the value.
    */
   public static final int REJECTED = 1;   
   public static final int DISCARDED = 2;   
   public static final int DEFERRED = 3;   
   public static final int OFFLOADED = 4;   
   public static final int MEMORY_FULL = 5;   
   
   /*------- Dispatcher Client Context State Machine ---------------*    
   * ToDo:
   *  -- add persistent state to CC state machine
   *  -- add generic, non-physical storage state
   *  -- add ready-to-receive-msgs state
   * 
   * State Machine ...
   *          
   *          <---------------------------------------------
   *          |                                           ^
   *          |                                           |
 **                    
   *          |- (or GC'd?)                               |
   *          |                              |- (pendingReconnectTimedOut)
   *          v                              |
 *---------------------------------------pending
   *------*----------------*------------------------------------
   *      ** if    |        ^                     ^
   *         (pers &       |                     |
   *           !registered)|                     |  
                        *--|- (disconnnect)      *- (connect)
   *["pers"]
   *        
   *        -------*--------------------*-------------
   *               |        ^           \
   *     (initialRemStorage |          (registerWithRemoteBroker init i/f) 
   *      (remote init msgRestore done) |             
   *      (fillQueue, no remStorage) |   |
   *                           \ |   | --|- (remote broker provides storage)
   *                            \|   | /
   *                               ^   *- (broadcast "client context anon" (!provide)
   *                               |   |
   *                          [ restoring ]
   *                        localProxies sent |
   *                                     /    |
   *                           (finalRemStorage          
   *                         restore done) 
   *                                      /
   *                                 / 
   *                              / 
   *                           /
   *                        / 
   *                     / - (registerWithRemoteBroker provides i/f)
   *                    /    (broadcast "clientContextSrchRq")
   *               / 
   *          /
  */

   public static final int DISCONNECTED        =  0;  // disposed for non-persist, waiting connect for persist
   /**
    * The states follow the restore sequence from DISCONNECTED (0) up to STARTED (8). UNREGISTERED
    * is -1, outside that sequence, and is also reported by isUnregistered.
    */
   public static final int PENDING_RECONNECT   =  1;  // persist. connection requested, init storage pending
   public static final int STOPPED             =  2;  // stopped connId, no remote storage registration
   public static final int INIT_REMOTE_RESTORE =  3;  // broadcasting srch request
   public static final int FINAL_REMOTE_RESTORE=  4;  // registered with remote storage, restoring msgs
   public static final int RESTORING_BROKER_STARTED = 5;  // non-persistent and no local msg/pub restore
   public static final int INIT_RESTORE        =  6;  // persistent, restoring as much as possible
   public static final int FINAL_RESTORE       =  7;  // restore done, ready to start
   public static final int STARTED             =  8;  // started, active
   public static final int UNREGISTERED        = -1;
   
   /**
    * Links this context to the IClientContextWrapper that delegates to it. getDelegator returns
    * that link.
    */
   public void setDelegator(IClientContextWrapper w);
   public IClientContextWrapper getDelegator();

   public void updateExpiredMsgsPending(int count);

   public BrokerSubscription getSelectorSubscription();   
   public SubscriptionsTable getSubscriptions();
   public boolean isConnected();
   public boolean isActivelyConnected();
   public int getState();
   /**
    * getLastStateChangeTime and getCreationTime are long timestamps kept with the state above.
    */
   public long getLastStateChangeTime();
   public long getCreationTime();
   public boolean isStarted();
   
	/**
	 *  Blocks if publisher limits are exceeded and publisher limiter is configured for suspend.
	 */
	public PublishLimiter getPublishLimiter();

   /**
    * Set pending if processing a recovered "remote" instance
    * gram for a member of a group subscription (not a singleton).
    * @return true if recovered remote instance from remote store
    *         and set pending, else false.
    */
   public boolean setRecoveredGroupDNRPending(IMgram mgram);

	/**
	 * The limiter installed here is the one returned by getPublishLimiter. A limiter configured
	 * for suspend blocks publishers when limits are exceeded.
	 */
	public void setPublishLimiter(PublishLimiter pubLimiter);
	public boolean isInterbroker();
	public void setInterbroker(boolean inter);
   /**
    * The flag set here is what hasMsgsInDb returns.
    */
   public void setMsgsInDb(boolean value);
   public boolean hasMsgsInDb();

   public boolean isRemoteBroker();
   public void setRemoteBroker();
   public String getRemoteNode();
   public void setRemoteNode(String node);
   public boolean isJMSConnection();
   public boolean isJMSSession();
   public boolean isJMSSubscriber();
   public boolean isDurable();
   public boolean isQueueReceiver();
   public boolean isQueueBrowser();
   public boolean isHTTPDirect();

   public AgentConnection getConnection();

   public boolean isDirty();
   public void setDirty(boolean is_dirty);
   
   public ClientSecurityContext getCSC();
   public Principal getPrincipal();
   public IFlowController getFlowController();
   
   /**
    * setUnregistered and setRegistered toggle the flag that isUnregistered reports.
    */
   public void setUnregistered();
   public void setRegistered();
   public boolean isUnregistered();
   public boolean isDisconnected();
   
   /**
    * Number of message saves started for this context and not yet finished.
    */
   public int getSavesInProgress();

   public String getUid();
   public String getAppid();
   public long getId();
   public int getDisconnectReason();
   public void setDisconnectReason(int reason);
   public void closeAgentConnection();
   public void killAgentConnection();
   public String toString();
   /**
    * getSyncObj exposes the monitor object. lock must be matched by unlock on every path,
    * including exception paths.
    */
   public Object getSyncObj();
   public void lock();
   public void unlock();
   public boolean tryLock();
   public void waitForLogQMsgFlush();
   
   public void waitForRemoteRestoreDone() throws InterruptedException;

   public long getPostponedMessageSaves();

   /**
    * Has room for message? 
    * Used to determine if high water mark has been hit for proxy storage.
    */
   public boolean hasRoomForMgram(IMgram mgram);

   /**
    * The size is split into high and low int halves, the same form used by
    * ICCSizeTracker.messageSaved.
    */
   public void sendPriorityPush(IMgram mgram, int msgSizeHighBytes, int msgSizeLowBytes);
   
   /**
    * The xOnce sends return an int status like send(). isPartn and the "FromLog" variant select
    * how the message is queued.
    */
   public int xOnceQSend(IMgram m, Label lab, boolean isPartn);
   public int xOnceQSendFromLog(IMgram m, Label opts);
	/**
	 * There are two send overloads, one without and one with a PublishLimiter. Both return one of
	 * the status codes declared above.
	 */
	public int send(IMgram m, Label lab);
	public void sendErrorAck(IMgram m, short reason, boolean sendNak);
	public int send(IMgram m, Label lab, PublishLimiter pubLimtr);
	
    /**
     * Returns the status of this message with regards to send, whether or not this call
     * does asynchronous saves to db and some other parameters.
     * For overridden implementation clients please see documentation for possible status values.
     * @param m
     * @param lab
     * @param pubLimiter
     * @return A status variable
     * @see ClientContext#canBeSent(Mgram, Label, PublishLimiter)
     */
	public int canBeSent(IMgram m, Label lab, PublishLimiter pubLimiter);
	
	
    /**
     * A message handed to batch is later fetched by its publisher id through retrieveBatch.
     * retrieveBatch returns a MsgInfo holding the mgram, label and limiter.
     */
    public int batch(IMgram mgram,  Label opts,   PublishLimiter pubLimiter);
    public MsgInfo retrieveBatch(long pubId);
    
    /**
     * poolMemReserve is the memory reserved along with an offloaded message. Offloaded messages
     * come back through dequeueOffloaded as OffloadedPubSubMessage.
     */
    public int enqueueOffloaded(IMgram m, long poolMemReserve);
    public OffloadedPubSubMessage dequeueOffloaded();
    public boolean okToOffloadMessages();
    /**
     * Finishes restoring one offloaded message and returns an int status. setRestoringOffloaded
     * marks whether such a restore is under way.
     */
    public int completeOffloadedMessageRestore(OffloadedPubSubMessage pm);
    public void setRestoringOffloaded(boolean onOff);
    public boolean getRestoringOffloaded();
    
    public void processExpiredMsgs() throws InterruptedException;
    
    /**
     * The listener passed here is the queue asking whether it may dispatch to this context.
     */
    public boolean okToDispatchQueueMsgs(IMinEnqueuePriorityListener queue);

  	public boolean okToDispatch(IMinEnqueuePriorityListener queue);

    public boolean okToDispatchRemote();

	public boolean okToUnregister();
	/**
	 * Reports that the save of m has finished. multiSub tells whether the message went to more
	 * than one subscription.
	 */
	public int msgSaveDone(IMgram m, boolean multiSub);
	
	/**
	 * These block until the matching restore phase may begin. Each may throw InterruptedException
	 * when the waiting thread is interrupted.
	 */
	public void waitToStartRestore() throws InterruptedException;
	public void waitToStartFinalRemoteRestore() throws InterruptedException;
	public void waitToStartFinalRestore() throws InterruptedException;
	/**
	 * deletingAllMsgs records a delete of messages up to toMsgId. maxDeletedMsgId returns the
	 * highest id covered by such deletes.
	 */
	public void deletingAllMsgs(long toMsgId);
	public long maxDeletedMsgId();
	/**
	 * preparedToSend asks, by id, about a message that went through prepareToSend.
	 */
	public boolean preparedToSend(long msgId);
	
   /**
    * Move option setting and setting last msg sent id to here.
    * Batch up label options and set last sent id messages for ack at commit time
    * to make logging as quick and simple as possible.
    */
	public boolean prepareToSend(IMgram m,  Label opts,   boolean multiSub, long maxMid, ISubject sub);
	
   /**
    * notifyPubDispatch records one dispatch, or cnt dispatches in the overload. undoPubDispatch
    * takes one back, and waitForPubDispatches blocks on the outstanding ones.
    */
   public void notifyPubDispatch();
   public void notifyPubDispatch(int cnt);
   
   public void undoPubDispatch();
   public void waitForPubDispatches();
	
   /**
    * The scratch pad is looked up by the id of the last message sent.
    */
   public BaseClientContext.MergeScratchPad getMergeScratchPad(long last_sent_mid);
   
	/**
	 * EDuplicateKey signals a restored mgram whose key is already held. hadTxn and bDel describe
	 * the stored record.
	 */
	public boolean addRestoredMgram(IMgram m, boolean hadTxn, boolean bDel) throws EDuplicateKey, InterruptedException;
	
	public void cancelMsgRestore();
	/**
	 * performMerge, bForRemoteRestore and isFinal select which restore pass the new restorer runs.
	 */
	public void createMsgRestorerAndStart(boolean performMerge, boolean bForRemoteRestore, boolean isFinal);
	public boolean isMsgRestoreCancelled();

	/**
	 * The acknowledge overloads differ by whether the caller already has the message id, its queue
	 * flag and any pending guar mgram.
	 */
	public void acknowledge(IMgram m) throws InterruptedException;
   public void acknowledge(long msgId, boolean isQueue, IMgram m, IMgram checkIfPendingGuar) throws InterruptedException;
   public void handleNormalAck(long msgId, boolean isQueue, IMgram m, IMgram pg);

   public ClientContextMgramQueue getOutQueue();

	/**
	 * Pending guar and pending queue messages are looked up by message id. Their counts are
	 * available separately.
	 */
	public IMgram getPendingGuar(long msgId);
	public IMgram getPendingQMessage(long msgId);
	public int getPendingQCount();
	public int getPendingGuarCount();
	public IClientContext redirectAckForward(long txnId);
	public void txnAcknowledge(long msgId, IMgram pendingGuar) throws InterruptedException;
	/**
	 * When reDeliverOnly is set, the message is handled for redelivery only.
	 */
	public IMgram acknowledgeQueue(long tMsgId, boolean reDeliverOnly, IMgram m) throws InterruptedException;
	public void sendSecurityError(int security_exception_value);

	/**
	 * If this comES FROM A CONTEXT WHOSE SUBSCRIPTION ADMIN HAS
	 * BEEN REVOKED. THEN DO NOT PROCESS ADMIN MESSAGES FROM IT
	 */
	public boolean isAdminGroup();
	
	public void pingIfIdle(long lastIncrement) throws InterruptedException;
	public void pingReplyRcvd();
	
	/**
	 * connect fails with EConnectFailure. resume reattaches an existing context and can refuse
	 * with EConnectionNotResumable.
	 */
	public void connect(AgentConnection agntConn, boolean customActive, short ackMode) throws EConnectFailure;
	public void resume(AgentConnection agntConn, boolean customActive, short ackMode) throws EAssertFailure, InterruptedException, EConnectionNotResumable;
	public ClientConnectParms getClientConnectParms();
	public void setClientConnectParms(ClientConnectParms parms);
	
	/**
	 * startDelivery returns a boolean for the given Envelope. stopDelivery halts delivery.
	 */
	public boolean startDelivery(Envelope env);
	public void stopDelivery();
	
	public void joinInDoubtTxns() throws InterruptedException;
	
	public void waitForStart() throws InterruptedException;
	/**
	 * Called as each restore phase completes, with the restore position reached. Only the final
	 * remote phase returns a result.
	 */
	public void initialRemoteRestoreComplete(MsgRestorePos rPos) throws InterruptedException;
	public boolean finalRemoteRestoreComplete(MsgRestorePos rPos) throws InterruptedException;
	public void initialRestoreComplete(MsgRestorePos rPos);
	public void restoreComplete(MsgRestorePos rPos);
	public void releaseWaitQueue();
	public void restoreUnsentQMsgs(boolean allowWaitToReport);

	/**
	 * mark_pending selects how disconnect leaves the context.
	 */
	public void disconnect(boolean mark_pending);
	public boolean postponeDisconnect();
	public boolean isPendingReconnect();
	public boolean isResumable();
	
	public long getTimerId();
	/**
	 * Throws EClientNotRegistered when no root id can be given for this context.
	 */
	public long getRootId() throws EClientNotRegistered;
	
	public boolean isDisconnectPending();
	public void recoveryComplete();
	public void setDisconnecting(boolean disc);
	public boolean isDisconnecting();
	public boolean isMgramQueueEmpty();
	
	/**
	 * getNextMgram returns without blocking. waitNextMgram blocks and may throw
	 * InterruptedException.
	 */
	public IMgram getNextMgram();
	public Object waitNextMgram() throws InterruptedException;
	public int getMinSendPriority(PublishLimiterNotify pubLtrNotf);
	
    public void clearExpiredMsgs() throws InterruptedException;
    public void clearDbExpiredMsg(long msgId);
    public void handleExpiredMsgs(Vector v) throws InterruptedException;
    /**
     * intrbId identifies the new previous broker.
     */
    public void handleNewPreviousBrokerNotification(long intrbId) throws InterruptedException;
    public void handleRemoteRestoreDone() throws InterruptedException;
	
    public void addAcknowledgment(long msgId);

    public int getChannel();
    public byte getClientSessionVer();

    /**
     * disconnectReason is stored the same way as setDisconnectReason.
     */
    public void prepareDisconnect(int disconnectReason);

   /**
    * Do any additional work based on changed state.
    * Returns true if the state change was accepted
    */
    public boolean onStateChanged(int priorState);

   /**
    * Sets the pending state after flushing handlers 
    * to allow them to finish in-progress tasks with
    * the current state before proceeding to the next state...
    */
    public boolean setState(int state);

   /**
    * Set the active CC
    */
    public void setCWADSActiveBroker(IClientContext active, boolean closeSrchCC);

   /**
    * Get active CC
    */
    public IClientContext getCWADSActiveBroker();

   /**
    * Set previous CC
    */
    public void setCWADSPreviousBroker(IClientContext prev);

   /**
    * Get previous CC
    */
    public IClientContext getCWADSPreviousBroker();

   /**
    * Get CC participating in restoring (in progress)
    */
    public IClientContext getCWADSRestoringBroker();
    
    /**
	* Set target CC participating in restoring (in progress)
	*/
    public void setCWADSRestoringBroker(IClientContext prev);

    /**
     * Disconnect after final restore
     */
    public void setDisconnectAfterFinalRemoteRestore(boolean disconnect);
    /**
     * Reads the flag set by setDisconnectAfterFinalRemoteRestore.
     */
    public boolean getDisconnectAfterFinalRemoteRestore();

    /**
     * Durable subscriber (JMS)
     */
    public void setDurableBrokerSubscription(BrokerSubscription bs);
    /**
     * Returns the subscription set by setDurableBrokerSubscription.
     */
    public BrokerSubscription getDurableBrokerSubscription();

    /**
     * Flow control publisher setting for restore
     */
    public void initRestoreFlowControlPublisher(PublishLimiter pL);
    /**
     * Releases publishers held by the limiter given to initRestoreFlowControlPublisher.
     */
    public void releaseInitRestoreBlockedPublishers();

    /**
     * Durable group subscription member (JMS)
     */
    public BrokerSubscription getSpecialGroupSubscription();
    /**
     * Companion to getSpecialGroupSubscription.
     */
    public void checkSpecialGroupSubscription();

    /**
     * Handling when this is an XQ for a group subscription.
     * The proxy BaseClientContext for this group needs to 
     * keep info for msg after restore is complete.
     */
    public void setGroupSubscriptionCC(GroupSubscriptionClientContext pCC);
    /**
     * Returns the group context set by setGroupSubscriptionCC.
     */
    public GroupSubscriptionClientContext getGroupSubscriptionCC();
    /**
     * remoteCC is the remote context the mgram arrived through. isRedelivery, hadTxn and isAck
     * describe the message being handled.
     */
    public void processGroupMemberMgram(IMgram mgram, 
        PublishLimiter pubLimiter, IClientContext remoteCC, 
        boolean isRedelivery, boolean hadTxn, boolean isAck);

    /**
     * Auto-demoted Hierarchical queue (e.g. remote broker)
     * needing node information (e.g. local vs remote move)
     */
    public boolean isRemoteNode();
    public String getTargetNodeName();
    public String getNodeNameForRemoteBroker();
    /**
     * getLocalQueue and getLocalQueueName describe the local side of a remote-node context.
     */
    public IAgentQueue getLocalQueue();
    public String getLocalQueueName();

    /**
     * Indicate that a single-target message of recovery
     * type was received to prevent remote restore from
     * happening... (we do not wait for proxy acks so need
     * to create the merge scratch pad code to prevent
     * multiple deliveries...)
     */
    public void rcvdSingleTargetMsg(IMgram m);

    /**
     * Stored as a long time value, read back by getLastConnectedTime.
     */
    public long getLastConnectedTime();
    public void setLastConnectedTime(long time);
    
    public void notifySave(IMgram mgram, boolean sync);

    public IProxyHandle getProxyHandle();
    public IProxyingHandle getProxyingHandle();
    public short getAckMode();
    public void setAckMode(short ackMode);
    public IWindowAckManager getWindowAckManager();

    public IXOnceHandle getXOnceHandle();
    /**
     * processPending chooses whether pending reconnect guars are processed on release.
     */
    public void releasePendingReconnectGuars(boolean processPending);
    public ICCGuarDoubtManager getGuarDoubtManager();
    public void reconnectTimeOutExpired(boolean timedOut) throws InterruptedException;
    /**
     * Checks resume credentials. The resume-attempt methods below track one attempt in progress at
     * a time.
     */
    public boolean goodResumeCredentials(IResumeCredentials creds);
    public void waitForPendingResumeAttempt() throws InterruptedException;
    public boolean isResumeAttemptInProgress();
    public void setAttemptingResume(boolean val);
    /**
     * timeOut bounds the wait for offloaded messages.
     */
    public boolean waitForOffloadedMsgs(int timeOut) throws InterruptedException;
    public int getFlowToDisk();
    /**
     * The value read by getFlowToDisk and consulted by useFlowToDisk.
     */
    public void setFlowToDisk(int val);
    public void releasePublishersBlockedOnDbSpace();
    /**
     * These two return a boolean for the given publisher limiter, one for db space and one for
     * flow to disk.
     */
    public boolean dbSpaceFlowControlPublisher(PublishLimiter pL);
    public boolean flowToDiskFlowControlPublisher(PublishLimiter pL);
    public boolean useFlowToDisk();
    public void setCSC(ClientSecurityContext csc);
    public IActivityMonitorHandle getActivityMonitorHandle();
    public boolean hasStoppedPublishers();
    public boolean isWaitingForRestoreSpace();
    public boolean isGroupSubscriptionMember();
    public boolean isGroupSubscription();
    
    /**
    * Get the DurableCCTracker. 
    * BrokerClientContext or BrokerVConsumerClientContext instances 
    * have DurableCCTracker created for them.
    * @return DurableCCTracker the tracker
    */
    public DurableCCTracker getDurableCCTracker();
    public boolean checkRestoringState();
    
    /**
     * Keep track of temp subscriptions for xonce per subscription
     * guaranteed acks for legacy clients...
     */
    public void addLegacySubjectAckMapping(long guarAckId, long intErnAckId);
    /**
     * Replaces the whole legacy mapping table. addLegacySubjectAckMapping adds one pair.
     */
    public void setLegacySubjectAckMappings(LongHashTable t);
    public void convertLegacySubjectAck(IMgram m) throws InterruptedException;

    public long getSubjectFilterId();
    public boolean recheckRestoredMgram(IMgram mgram);    // reverify access rights of stored messages to subscription
    public void recheckPendingReconnectGuars();
    public void resumePreempted();
    /**
     * beginRegistryUpdate and endRegistryUpdate bracket an update, and waitForRegistryUpdate
     * blocks until one is done.
     */
    public boolean waitForRegistryUpdate() throws InterruptedException;
    public boolean beginRegistryUpdate();
    public void endRegistryUpdate();
    public boolean waitForRestoreSpace(IMgram mgram) throws InterruptedException;    

    public ICCSizeTracker getCCSizeTracker();
    public void appendConnectionMemberProperties(Map jmxProps);
    
    /** 
     * Flow control counters and flags for channel clients.
     * see the actual implementation class for details
     */
    public CCFlowControlTracker getCCFlowControlTracker();
    /**
     * Replaces the tracker returned by getCCFlowControlTracker.
     */
    public void setCCFlowControlTracker(CCFlowControlTracker tracker);

    /** 
     * Wildcard added for QBS failed send cleanup.
     */
    public void msgDeleteDone(long msgId);
    /** 
     * LBS wrapper for xonce allocation info.
     */
    public void addLBSWrapperInfo(long msgId, FastVector lbsWrapper);
    /**
     * Removes the entry added by addLBSWrapperInfo for the same msgId.
     */
    public void removeLBSWrapperInfo(long msgId);

    /**
     * A group send returns an int status. xOnceGroupSendRelease frees the allocation event it
     * used.
     */
    public int xOnceGroupSend(IMgram m, PublishLimiter pubLimiter, Label lab, GroupMsgAllocationEvt xOnceMsgEvt);
    public void xOnceGroupSendRelease(GroupMsgAllocationEvt xOnceMsgEvt);
    public void addInDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation groupAlloc, GroupSubscriptionClientContext gCC);
    /**
     * Returns the in-doubt group send recorded for msgId.
     */
    public ClientContextMgramQueue.InDoubtXOGroupSend removeInDoubtXOnceGroupSend(long msgId);
    public void onInDoubtXOGroupSendsResolved();
    
    /**
     * Holds one batched message with its label options and publish limiter. The fields have
     * package access, so only classes in this package fill or read them.
     */
    public final class MsgInfo
    {
        IMgram m_mgram;
        Label    m_opts;
        PublishLimiter m_pubLimiter;
    }
    
    /**
     * Defensive (overflow) checks are only done by HTTP clients 
     * through the receiver port.
     * Allow the receiver to disable these checks when testing
     * shows that we are working...
     * @see ClientReceiverThread
     */
    public int getDbOverflowChecks();
    /**
     * Sets the value read by getDbOverflowChecks. performDbOverflowChecks and stopDbOverflowChecks
     * query and switch it off.
     */
    public void setDbOverflowChecks(int val);
    public boolean performDbOverflowChecks();
    public void stopDbOverflowChecks();
    
    /**
     * Checks state of durable connections when in certain
     * states for force disconnected flow to disk clients.
     * Throws EDatabaseSpaceException if value is true/on.
     * @param flowToDiskDBCheck boolean true if flow to disk db space client 
     *                                         disconnect for storage is required.
     */
    public void checkFTDNotifyEventRequired(boolean flowToDiskDBCheck);

    /**
     * Guaranteed and exactly-once delivery state, kept by the exactly-once wrapper; a plain
     * context keeps none and answers with empty lists and false.
     */
    public boolean isXOnce();
    public boolean needsGuarAck();
    public void notifyMsgEnqueued();
    public progress.message.zclient.IPTPFlowControlHandler getPTPFlowControlHandler();
    public void rcvdGuarQMsg(long backTracking, progress.message.zclient.xonce.IMsgTracker tracker);
    public void rcvdGuarMsg(long backTracking, progress.message.zclient.xonce.IMsgTracker tracker);
    public java.util.List getGuarQMsgTrkNums();
    public java.util.List getGuarMsgTrkNums();
    public void sendAck(IMgram m);
    public void sendAck(long backTracking, IMgram m);
    public void sendAck(long backTracking, IMgram m, long redirectClient);
    public void sendQAck(long backTracking, IMgram m);
    public void sendAckAck(IMgram ack);
    public void setQAckPendingConfirm(long acktracking, long tracking);
    public java.util.List getUnconfirmedGuarQAcks();
    public void setGuarAckPendingConfirm(long acktracking, long tracking);
    public java.util.List getUnconfirmedGuarAcks();
    public boolean handleGuarQAckAck(long ackTracking);
    public boolean handleGuarAckAck(long ackTracking);
    public void guarQAcksDone(java.util.List acked);
    public void guarAcksDone(java.util.List acked);
    public void notifyRequestsPendingReply(java.util.List pending);
    public void rcvdXORequest(long reqId, IMgram mgram);
    public void prepareXOReply(long reqId, IMgram mgram);
    public void sendReply(int reqId, IMgram mgram);
    public boolean handleXOReplyAck(long replyAckTracking);
    public java.util.List getPendingReplies();
    public java.util.List getPendingRequests();
    public IMgram removeQMsgPendingAck(long tracking);
    public IMgram removeMsgPendingAck(long tracking);
    public void inDoubtQMsgAcked(long tracking);
    public void inDoubtMsgAcked(long tracking);
    public void allInDoubtMsgsAcked(java.util.List leavePendingQ, java.util.List leavePendingGuar, java.util.List leavePendingRsp);
    public void expireInDoubt();
    public boolean hasInDoubtState();
    public void setInDoubtTime();
    public long getInDoubtTime();
    
}
