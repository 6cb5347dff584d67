package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IRoutingHandle;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.DestinationInfo;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.util.WrappedDataOutputStream;
import progress.message.util.server.EpochClock;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.IQop;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Routes each incoming mgram to queues, local subscribers, remote nodes or the delayed delivery
 * queue. Along the way it checks permissions and QoP, hands transactions to the transaction
 * manager, splits batches and logs guaranteed deliveries. It shares the pub dispatch counters with
 * interbroker processing.
 */
public final class AgentMessageProcessor extends DebugObject
{
  private AgentRegistrar m_reg;
  private LogManager m_logmgr;
  private MsgSaver m_msgSaver;
  private TransactionMgr m_txnmgr;
  private StatsManager m_statsMgr;

  private AgentQueueProcessor m_qproc;

  /*
   * Guards the dispatching of published messages. Interbroker processing
   * may lock the dispatch (lockPubDispatch) while pending dispatches are
   * counted (startPubDispatch/finishPubDispatch).
   */
  private Object m_pubDispatchLock;
  /**
   * Both counters are guarded by m_pubDispatchLock.
   */
  private int m_pendingDispatchCount = 0;
  private int m_dispatchLockCount = 0;
  /**
   * Cached admin client id; 0 means it has not been fetched yet.
   */
  private long s_AdminClientId = 0;

  // PTP/PubSub Listener Stats
  private LTotStatsObj pubsubPubMsgs, ptpPubMsgs, ptpFrwrdMsgs;
  private LTotStatsObj pubsubDelivMsgs, pubsubDelDiscMsgs;
  private LTotStatsObj ptpDelivMsgs;
  // Broker Stats
  private LTotStatsObj msgsRecd, msgsDeliv;
  private LTotStatsObj bytesRecd;

  /**
   * Incremented only under this object's monitor in lookup.
   */
  private long m_dispatchId = 0;

  private static final boolean DEBUG_SECURITY = false;

  public AgentMessageProcessor(AgentRegistrar reg) throws EStartupFailure
  {
    super( DebugState.GLOBAL_DEBUG_ON ? "AgentMessageProcessor" : null );

    // Stat objects are created only for enabled stat groups (4 pubsub, 5 PTP, 1 broker) and stay
    // null otherwise. Every use must repeat the matching areStatsEnabled check.
    m_reg = reg;
    m_logmgr = reg.getLogManager();
    m_txnmgr =reg.getTransactionMgr();
    m_msgSaver = reg.getMsgSaver();
    m_statsMgr = reg.getStatsManager();
    m_pubDispatchLock = new Object();
    m_qproc = reg.getQueueProc();

		//Listener
  	if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_PUBSUB) )
  	{
  	  //PUB/SUB RECEIVED
  	  pubsubPubMsgs = new LTotStatsObj( StatsMetrics.FACILITY_PUBSUB, GetStats.METRIC_PUBSUB_PUB_MSGS, 1 );
  	  pubsubPubMsgs.outputStatistic( GetStats.METRIC_PUBSUB_PUB_MSGPERSEC, 6);
  	  m_statsMgr.registerStat( pubsubPubMsgs );

    	//PUB/SUB DELIVERED
  	  pubsubDelivMsgs = new LTotStatsObj( StatsMetrics.FACILITY_PUBSUB, GetStats.METRIC_PUBSUB_DELIV_MSGS, 1 );
  	  pubsubDelivMsgs.outputStatistic( GetStats.METRIC_PUBSUB_DELIV_MSGPERSEC, 6);
  	  m_statsMgr.registerStat( pubsubDelivMsgs );
			
    	//PUB/SUB DELIVERED DISCARDED
  	  pubsubDelDiscMsgs = new LTotStatsObj( StatsMetrics.FACILITY_PUBSUB, 2, 1 );
  	  m_statsMgr.registerStat( pubsubDelDiscMsgs );
  	}

  	// PTP
  	if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_PTP) )
  	{
      //PTP FORWARDED
      ptpFrwrdMsgs = new LTotStatsObj( StatsMetrics.FACILITY_PTP, GetStats.METRIC_PTP_FRWRD_MSGS, 1 );
      ptpFrwrdMsgs.outputStatistic( GetStats.METRIC_PTP_FRWRD_MSGPERSEC, 6);
      m_statsMgr.registerStat( ptpFrwrdMsgs );
  	  
    	//PTP RECEIVED
  	  ptpPubMsgs = new LTotStatsObj( StatsMetrics.FACILITY_PTP, GetStats.METRIC_PTP_PUB_MSGS, 1 );
  	  ptpPubMsgs.outputStatistic( GetStats.METRIC_PTP_PUB_MSGPERSEC, 6);
  	  m_statsMgr.registerStat( ptpPubMsgs );

    	//PTP DELIVERED
  	  ptpDelivMsgs = new LTotStatsObj( StatsMetrics.FACILITY_PTP, GetStats.METRIC_PTP_DELIV_MSGS, 1 );
  	  ptpDelivMsgs.outputStatistic( GetStats.METRIC_PTP_DELIV_MSGPERSEC, 6);
  	  m_statsMgr.registerStat( ptpDelivMsgs );
  	}

    // Broker
    if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_SYSTEM) )
    {
      //RECEIVED
      msgsRecd = new LTotStatsObj( StatsMetrics.FACILITY_SYSTEM, GetStats.METRIC_MSGSRECD, 1 );
      msgsRecd.outputStatistic( GetStats.METRIC_AVG_MSGSRECD, 6);
      m_statsMgr.registerStat( msgsRecd );
      
      //BYTES
      bytesRecd = new LTotStatsObj( StatsMetrics.FACILITY_SYSTEM, GetStats.METRIC_AVG_BYTESRECD, 6);
      m_statsMgr.registerStat( bytesRecd );

    	//DELIVERED
    	msgsDeliv = new LTotStatsObj( StatsMetrics.FACILITY_SYSTEM, GetStats.METRIC_MSGSDELIV, 1 );
    	msgsDeliv.outputStatistic( GetStats.METRIC_AVG_MSGSDELIV, 6);
    	m_statsMgr.registerStat( msgsDeliv );
    }
  }

  void start()
  {
    if (DEBUG)
      debug("starting");
  }

  // Defaults the target clients to null
  public void newMgram(IMgram m, AMPScratchPad scratch)
    throws InterruptedException
  {
    newMgram(m, scratch, null);
  }

  /**
   * Processes a newly received message: validates routing and permissions,
   * handles transactions and delivery delay, and delivers the message to
   * queues or topic subscribers.
   */
  public void newMgram(IMgram m, 
                       AMPScratchPad scratch, 
                       HashSet targetClients)
    throws InterruptedException
  {
    // Without a scratch pad the message is dropped, and no ack of any kind is sent.
    if (scratch == null) {
      return;      
    }
    
    if (DEBUG)
    {
      debug("processing message to "+ 
            MgramTrace.diagnosticString(m));
    }
    // Publishers on session versions below 25 mark a target node as a "node::" prefix on the
    // subject. Example: "NodeA::a.b" targets NodeA with subject "a.b". Because of lastIndexOf,
    // "x::y::a.b" targets node "x::y".
    if( scratch.m_publisher != null && scratch.m_publisher.getClientSessionVer() < 25 && m.isPubSub() )
    {
      String subject = null;
      int routingNodeNamePos = -1;
      subject = m.getSubject().getSubjectString();
      if(subject != null)
      {
        routingNodeNamePos = subject.lastIndexOf("::");
      } 
      if( routingNodeNamePos != -1 )
      {
        String routingNodeName = subject.substring( 0, routingNodeNamePos );
        
        // Send error to end client if it is not targeted to this node    
        if( ! routingNodeName.equals( Config.ROUTING_NODE_NAME) )
        {
            // A non-guaranteed, non-rejectable message for another node is dropped without any
            // reply.
            if ( m.isGuarenteed() || m.isRejectable() )
              scratch.m_publisher.sendErrorAck( m, (short) -6, false );
          return;
        }
        //Strip here so the subject will be manipulated correctly as if the postfix never existed
        ISubject newSubject = new Subject( subject.substring(routingNodeNamePos + 2) );
        m.setSubject( newSubject, m.getSubjectFormat() );
      }
    }
    
    // If synchronous publish is from a log for a topic recipient
    // we must preserve subject tracking to determine which recipients have
    // already received it.
    if ( m.hasSubject() && !m.getBrokerHandle().isTxnPublishFromLog() )
    {
      ISubject s = m.getSubject();
      if ( !s.isReply() && s.hasSubjectTracking())
      {
        m.setSubject(s.clearSubjectTracking(), m.getSubjectFormat());
      }
    }

    // check for global subscribe in the case of a remote broker publish
    boolean permissionOK = true;
    // A pubsub publish from a publisher must pass the global subscribe check. A failure is acked
    // with the guaranteed flag set.
    if (scratch.m_publisher != null && m.isPubSub() )
    {
      permissionOK = m_reg.getGSManager().checkGlobalSubscribe(m, scratch.m_publisher);

		if (!permissionOK)
		{
			if ( m.isGuarenteed() || m.isRejectable() )
			{
				scratch.m_publisher.sendErrorAck( m, (short) -7, true );
				if (DEBUG)
				{
					debug("Acknowledging subscribe permission failure from " +
						  "RemoteBroker: origTracking="+
					   m.getGuarenteedTrackingNum()+
					   " Sender: "+scratch.m_publisher.getId());
				}
			}
			return;
		}
    }

    // Check for JMS Delivery Delay support
    int deliveryDelay = doJMSDeliveryDelaySupport(m, scratch);
    // Negative means an error ack was already sent. Positive means the message now targets the
    // delayed delivery queue.
    if (deliveryDelay < 0)
    {
      return;
    }
    // A delayed pubsub message takes the queue path below.
    boolean hasDeliveryDelay = deliveryDelay > 0 ? true : false;

    // check if this is for a remote node
    String remoteNode = (m.forRemoteNode( Config.ROUTING_NODE_NAME ) ) ? m.getRouting() : null ;
    /*
     * Checks if HTTP is routing node. 
     * If so, checks if client explicitly specify routing node in
     * sonic http URL and if effective routing node is not HTTP.
     */
    if (remoteNode != null) 
    {
      ISubject subject = m.getSubject();
      if (remoteNode.equalsIgnoreCase( SessionConfig.SONIC_HTTP ) && 
        DraDestUtil.isSubjectURL( subject ) )
      {
        String effectiveRoutingNode = null;
        effectiveRoutingNode = MgramURLHelper.routingNodeReverseLookup( 
          subject.getJMSName() );
        if ( effectiveRoutingNode != null )
        {
          // after following to reverse routing spec and get effective routing
          //node. set into mgram, both IMgram.getRouting() and
          //RoutingHandle.setRouting() will return the same effective routing
          //node.
          m.getRoutingHandle().setRouting( effectiveRoutingNode );
        }
      }
      /*
       * Checks if effective routing node is valid for the URL destination.
       */
      if ( !MgramURLHelper.isValidNodeForURLDestination( subject, remoteNode ) )
      {
        if ( m.isGuarenteed() || m.isRejectable() )
        {
          scratch.m_publisher.sendErrorAck( m, (short) -27, false );
        }
        return;
      }
    }

	// Check sideband data for undelivered destination and whether it's targeting senders routing node
	// or the default URL routing node instead
	DestinationInfo undelDestInfo = null;
	// The undelivered destination is read from the sideband property; a non-string value counts as
	// absent.
	if (m.hasUndeliveredDestination()) {
		ISidebandData sd = m.getSidebandData();
		if (sd != null) {
			Hashtable<String,Object> props = sd.getProperties();
			if (props != null) {
				String undelDest = null;
				try {
					undelDest = (String) props.get("JMS_SonicMQ_destinationUndelivered");
				} catch (ClassCastException ex) {
					undelDest = null;
				}
				if (undelDest != null) {
					undelDestInfo = new DestinationInfo(undelDest,Config.ROUTING_NODE_NAME);
				}
			}
		}
	}
	// If it's targeting a URL node, ensure it's a valid node for the configured URL
	// Fail the message if it's not
	if (undelDestInfo != null) {
		if (! MgramURLHelper.isValidNodeForURLDestination( undelDestInfo.getISubject(), undelDestInfo.getRouting())) {
			if (m.isGuarenteed() || m.isRejectable()) {
				scratch.m_publisher.sendErrorAck(m, (short) -28, false);
			}
			return;
		}
	}

    //check client permissions (destination and symmentric encryption implied)
    if (Config.ENABLE_SECURITY &&
            !checkPublishPermission(m,
                                    scratch,
                                    undelDestInfo)) {
        return;
    }

    // Set JMSXUserID unless the message is a transactional publish
    if (!m.getBrokerHandle().isTransactionalPublish()) {
        doJMSXUserIDSupport(m, scratch.m_publisher);
    }

    // save it away for later retrieval
    if(m.hasTxn()){
        
        // Handle PTP messages that are also transacted
        if( m.isPTP() && scratch.m_publisher != null ) {
            // A transacted PTP message whose queue cannot be resolved is rejected before the
            // transaction records it. This error ack is sent whatever the message's quality of
            // service.
            IAgentQueue target = AgentRegistrar.getAgentRegistrar().getQueueProc().resolveQueue( m );
            if( target == null ) {
                scratch.m_publisher.sendErrorAck( m, (short) -15, false );
          return;
        }
        }
        
        // Does this transacted message cause db overflow?
        if ( scratch.m_publisher != null && scratch.m_publisher.performDbOverflowChecks() && m.isPubSub() && remoteNode == null && !m_reg.getBrokerDatabase().hasRoomForMgramNL(m) )
        {
          // A non-guaranteed, non-rejectable transacted message goes ahead even when the database
          // has no room.
          if ( m.isGuarenteed() || m.isRejectable() )
          {
            scratch.m_publisher.sendErrorAck(m, (short) -43, false);
            return;
          }
        }
       
        // A true result means the transaction manager took the message, and processing stops here.
        if(m_txnmgr.handleNewMgram(m)){
            return;
        }
    }
    else if (m.getType() == 27)
    {
      // A non-transacted batch is marked as a batched publish. Its transaction id, if present,
      // only refreshes that transaction's last-active time.
      m.getBrokerHandle().setBatchedPublish(true);
      
      // LB handling
      if (m.getBatchHandle().hasTid()) 
      {
        m_txnmgr.updateLastActiveTime(m.getBatchHandle().getTid());
      }
    }
      
    // check for flow control blocking
    if ((m.isPTP() || m.getType() == 11 || (m.isPubSub() && remoteNode != null) || (m.isPubSub() && hasDeliveryDelay)) && (scratch.m_publisher != null) && 
    		(!m.getBrokerHandle().isTransactionalPublish()) && (!m.hasTxn()))
    {
      	// Local flow control is checked only for messages taking the queue path, and never for
      	// transactional publishes.
      	IAgentQueue target = AgentRegistrar.getAgentRegistrar().getQueueProc().resolveQueue( m );
      	if (skipLocallyBlockedMessage(m, scratch, target))
      	{
      		return;
      	}
    }
    
    // handle the msg appropriately
    if (m.isPTP() ||
        (m.getType() == 13) ||
        (m.getType() == 11) ||
        (m.isPubSub() && (remoteNode != null)) ||
        (m.isPubSub() && hasDeliveryDelay))
    {
      if ( m.getType() == 11 )
      {
        addData(ptpFrwrdMsgs);
      }

      if ( m.isPTP() )
      {
        // to account for batch messages
        int size = retrieveSize(m);

        // Statistics --- Message received for PointToPoint
        if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_PTP) ) { ptpPubMsgs.add(size); }

        // Statistics --- Message arriving/received by the broker
        addSizeAndNetworkLength(m, size);
      }
      // check for Publish/Subscribe
      else if ( m.isPubSub() )
      {
        addRemotePubSub(m);
      }
      // PTP, type 13 and type 11 messages, remote-routed pubsub and delayed pubsub all go to the
      // queue processor. Local pubsub is delivered in the else branch.
      deliverToQueue(m, scratch);

      if ( m.getType() == 13 )
      {
        // Statistics --- Message delivered by the broker
        if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_SYSTEM) ) { msgsDeliv.add(1); }
        addData(ptpDelivMsgs);
      }
    }

    else
    {
      // A transacted local pubsub message has its transaction removed and is logged as a
      // transacted GuarMsgEvt. It is not delivered here.
      boolean transacted = false;
      int tid = -1;
      if(m.hasTxn()){
          transacted = true;
          tid = m.getTxnId();
          m.removeTxn();
      }

      // legato instrumentation code
      if (Config.LG_ENABLE)
      {
        // legato: fire Actional PubSub receive jointpoint if it
        // it is not already fired in handling txn pubs. 
        if (!m.getBrokerHandle().isTransactionalPublish())
        {
           InterceptorManager.doActionalPubSubReceiveJointPoint(m, scratch.m_publisher);
        }

				// legato: fire LG instrumentation point.
				if (Config.ENABLE_SECURITY && 
						m.isSecure() && InterceptorManager.isMessageLGInstrumented(m)) 
				{ 
					try
					{
						m.getSecurity();
						byte attr = handleQopSecurity(m, true, true);
						m.setSecurityAttribute(attr);
					}
					catch(EIntegrityCompromised ec)
					{
					}
				}
      }
      
      if( transacted ) {
        // Create a GuarMsgEvt for the transacted message
          IMgram savedMgram = m;
          boolean needsGuarAck = false;
          boolean needIBGuarAck = false;
          boolean needRBGuarAck = false;
          boolean deliverOnFlush = false;
        IClientContext m_publisher = scratch.m_publisher;
        // All ack flags are false, so the only ack is the one sent below after logging, and xonce
        // publishers never get it.
        GuarMsgEvt evt = new GuarMsgEvt( savedMgram, null, null, null, null, m_publisher, false, deliverOnFlush, needsGuarAck || needIBGuarAck || needRBGuarAck, needIBGuarAck, needRBGuarAck, scratch.m_mp, scratch.m_pubLimiter, new AMPHandle(this) ,null, null, null);
          evt.setTransacted(tid);
          if( (debugFlags & 0x800) != 0 )
            debug("About to add message to log; tid= "+tid);
          // add to list of unacked messsages
          try {
            // Registering with the transaction first means an unknown or out-of-sequence
            // transaction discards the message before anything is logged.
            m_txnmgr.addingMsgToLog(tid);
        } catch (ETxnSequenceError ex) { if( (debugFlags & 0x800) != 0 ) debug("Message discarded for tid; txnSequenceError "+tid,ex); return;
        } catch (ETxnNotFound ex) { if( (debugFlags & 0x800) != 0 ) debug("Message discarded for tid; txnNotFound "+tid,ex); return; }
          m_reg.getLogManager().addEvent(evt, needsGuarAck);

          // Create the guar msg tracker here.
          evt.createTracker();
          // inform the transaction manager; remember the tracking number
	  try {
	      // Transaction errors past this point are ignored, because the event is already in the
	      // log.
	      TxMsgPubSub txm = new TxMsgPubSub(tid, evt.getTracker());
	      txm.setOrigTracking(evt.getOrigTracking());
	      m_txnmgr.newMsg(txm);
          } catch (ETxnSequenceError ex) { 
          } catch (ETxnNotFound ex) { 
          }
          
          if( !needsGuarAck  && scratch.m_publisher != null && !scratch.m_publisher.isXOnce())
          {
          	// if the client doesn't need a guaranteed ack we send the ack after the message is logged.
          	evt.sendAck();
          }
          
          if( (debugFlags & 0x800) != 0 )
          debug("newMgram: incoming transacted mgram; saved to log; trk= "+
                evt.getTracker().getTracking()+" tid= "+tid+" subj= "+
                m.getSubject()+" m.isGuaranteed= "+m.isGuarenteed());
          return;
      }
      else {
          addRemotePubSub(m);
          // Batches choose between whole-batch and per-sub-mgram delivery in deliverBatchedMgram.
          if (m.getType() != 27)
          {
            deliverNonBatchedMgram(m, scratch, targetClients);
          } 
          else 
          {
            deliverBatchedMgram(m, scratch, targetClients);
          }
      }
    }

    if (DEBUG)
    {
      debug("processing complete");
    }
  }

  private void addData(LTotStatsObj lTotStatsObj) 
  {
    // Statistics --- Message received for PTP or Forwarded
    if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_PTP) ) { lTotStatsObj.add(1); }
  }

  // Occurs when a message arrives from a remote broker/connection
  private void addRemotePubSub(IMgram m)
  {
    // to account for batch messages
    int size = retrieveSize(m);
    
    // Statistics --- Message received for PubSub
    if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_PUBSUB) ) { pubsubPubMsgs.add(size); }
    
    // Statistics --- Message arriving/received by the broker
    addSizeAndNetworkLength(m, size);
  }
  private static int retrieveSize(IMgram m)
  {
    // to account for batch messages
    int size = 1;
    // An mgram with an operation handle counts as the number of mgrams in its list, e.g. 10 for a
    // list of 10. Any other mgram counts as 1.
    if (m.supportsOperationHandle())
    {
      size = m.getOperationHandle().getMgramList().size();
    }
    return size;
  }
  private void addSizeAndNetworkLength(IMgram m, int size)
  {
    // Statistics --- Message arriving/received by the broker
    if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_SYSTEM) ) 
    { 
      msgsRecd.add(size);
      // Bytes are counted from the network length of the whole mgram, whatever its message count.
      bytesRecd.add( m.networkLength() );
    }
  }

  void deliverNonBatchedMgram(IMgram m, 
         			              AMPScratchPad scratch,
         			              HashSet targetClients) {
    // Under a dmq override the recipients already in scratch are used unchanged.
    if (!scratch.m_dmqOverride){
      lookUpSubscribers(m, scratch, targetClients);
    }
    
    // check for flow control blocking
    if ((scratch.m_ptpClients.m_count > 0) && (scratch.m_publisher != null) && 
        (!m.getBrokerHandle().isTransactionalPublish()))
    {
        IAgentQueue target = m_qproc.getRoutingQueue();
        if (skipLocallyBlockedMessage(m, scratch, target)) 
        {
          // Each early return undoes the dispatch marks placed during the lookup.
          scratch.undoPubDispatch();
          return;
        }
    }

    // Do we need to check for database overflow before adding this message to our queue?
    if ( scratch.m_publisher != null &&
         m.isPubSub() &&
         scratch.m_publisher.performDbOverflowChecks() &&
         (scratch.m_guarClients.m_count + scratch.m_relClients.m_count > 0) )
    {
      ISubject subj = m.getSubject();

      // Do not send DB Overflow errors for administration-related subjects
      if (subj == null || !subj.isAnySystem())
      {
        // The check applies only when guaranteed or reliable recipients exist. A full database
        // discards only guaranteed or rejectable messages. Having room ends the publisher's
        // overflow checks.
        if ( (!m.getBrokerHandle().isTransactionalPublish() && !m_reg.getBrokerDatabase().hasRoomForMgramNL(m))
        )
        {
          // database is full, discard this message
          if ( m.isGuarenteed() || m.isRejectable() )
          {
            scratch.m_publisher.sendErrorAck(m, (short) -43, false );
            scratch.undoPubDispatch();
            return;
          }
        }
        else
        {
          // we've finished sending this txn and now have room in the database for a new one.
          scratch.m_publisher.stopDbOverflowChecks();
        }
      }
    }

    // A transactional publish gets no ack from here. One replayed from the log already has its
    // GuarMsgEvt.
    boolean sendAck = !m.getBrokerHandle().isTransactionalPublish();
    
    boolean guarMsgEvtLogged = m.getBrokerHandle().isTransactionalPublish() && m.getBrokerHandle().isTxnPublishFromLog();
    
    deliver(m, scratch, sendAck, guarMsgEvtLogged, null);
  }
  
  void deliverBatchedMgram(IMgram m, 
		                       AMPScratchPad scratch,
		                       HashSet targetClients) {

    // lookup alone, without classification. The batchable flag it sets decides whether the batch
    // is classified once as a whole or sub-mgram by sub-mgram.
    lookup(m, scratch);      
    
    // Do we need to check for database overflow before adding this message to our queue?
    if ( scratch.m_publisher != null &&
         m.isPubSub() && scratch.m_publisher.performDbOverflowChecks() )
    {
      ISubject subj = m.getSubject();

      // Do not send DB Overflow errors for administration-related subjects
      if (subj == null || !subj.isAnySystem())
      {
        // A transactional publish is not checked for DB overflow here
        if ( !m.getBrokerHandle().isTransactionalPublish() && !m_reg.getBrokerDatabase().hasRoomForMgramNL(m))
        {
          // database is full, discard this message
          if ( m.isGuarenteed() || m.isRejectable() )
          {
            scratch.m_publisher.sendErrorAck( m, (short) -43, false );
            scratch.undoPubDispatch();
            return;
          }
        }
        else
        {
          // we've finished sending this txn and now have room in the database for a new one.
          scratch.m_publisher.stopDbOverflowChecks();
        }
      }
    }
         
    m.getBatchHandle().setAtomic(scratch.m_isBatchAtomic);
    
    if (scratch.m_isBatchable)
    {
      /*
       *  Note that even if the batch is a single mgram (non-multi subject), 
       *  it could still match two or more subscribers if there is a group 
       *  subscription and a broker subscription in effect.
       */
      // save off the match results since they can be overwritten when the mgram is split
      // and lookup is called repeatedly for all mgrams in the batch.
      LBSTrackingInfo groupSubscriptionList = scratch.m_groupSubscriptionList;
      boolean groupSubscriptionOnly = scratch.m_groupSubscriptionOnly;
      // Not tracked, because this path hands the whole batch to deliver directly and never goes
      // through sendBatch.
      processSubscribers(m, scratch, targetClients, false);

      boolean splitBatch = false;
      AgentGuarMsgTracker batchTracker = null;
      AgentGuarMsgTracker[] subMgramTrackers = null;
      ProcessBatchResult result = processBatch(m, scratch.m_persist, groupSubscriptionList, groupSubscriptionOnly, scratch);
      if (result != null)
      {
        splitBatch = true;
        batchTracker = result.m_batchTracker;
        subMgramTrackers = result.m_subMgramTrackers;
      }
      // A split batch already has logged events behind its trackers, so deliver must reuse them
      // and not log a new GuarMsgEvt.
      boolean guarMsgEvtAlreadyLogged = 
        (splitBatch ? true : 
          (m.getBrokerHandle().isTransactionalPublish() && 
           m.getBrokerHandle().isTxnPublishFromLog()));

      // subMgramTrackers is non-null only for a split batch.
      deliver(m, scratch, false, guarMsgEvtAlreadyLogged, subMgramTrackers);
      if (splitBatch)
      {
        batchTracker.endSplitting();
        batchTracker.canceled();
      }
    }
    else {
      deliverBatchedSubMgrams(m, scratch, targetClients);
    }
  }
  
  /*
   * Used to deliver non-atomic BATCH mgram where the optimization of processing targets
   * for a single mgram is not possible
   * This method looks up targets for each mgram in the batch to help form 
   * current deliver method paramaters.
   */
  private void deliverBatchedSubMgrams(IMgram m, 
                                       AMPScratchPad scratch,
                                       HashSet targetClients)
  {
    boolean splitBatch = false;
    AgentGuarMsgTracker batchTracker = null;
    
    // An interbroker guaranteed batch is marked xonce before processBatch, so splitBatch asks for
    // an interbroker guaranteed ack.
    if ( scratch.m_publisher != null && m.isGuarenteed() )
    {
      // InterbrokerHook
        if ( InterbrokerHook.isSet() && scratch.m_publisher.isInterbroker() )
        scratch.m_xonce = true;
    }
    
    // A transacted batch replayed from the log counts as persisted even when it is not JMS
    // persistent. It is then split and reuses the logged events.
    boolean mgramPersisted = m.isJMSPersistent() || (m.getBrokerHandle().isTransactionalPublish()
                                                     && m.getBrokerHandle().isTxnPublishFromLog());
    ProcessBatchResult result = processBatch(m, mgramPersisted, scratch.m_groupSubscriptionList, 
                                             scratch.m_groupSubscriptionOnly, scratch);
    if (result != null)
    {
      splitBatch = true;
      batchTracker = result.m_batchTracker;
    }

    int size = m.getBatchHandle().getBatchSize();
    BatchMatchHolder[] matchList = new BatchMatchHolder[size];
    // trackClients is true below, so every client matched by any sub-mgram is collected here. Each
    // of them later receives its collected batch through sendBatch.
    scratch.m_clients = new HashMap();
    // Lock the PubDispatch, because we don't want interbroker
    // to look at the cc until it recorded the dispatchid
    
    if ( Config.ENABLE_INTERBROKER ) 
      startPubDispatch();

    try 
    {
      // The second loop indexes matchList with its own counter. It relies on the batch iterator
      // returning the same sub-mgrams in the same order and number as in this pass.
      m.getBatchHandle().syncBatch();
      Iterator iter = m.getBatchHandle().getBatchIterator();
      int listCounter = 0;
      LBSTrackingInfo groupSubscriptions = scratch.m_groupSubscriptionList;
      boolean groupSubscriptionOnly = scratch.m_groupSubscriptionOnly;
      while (iter.hasNext())
      {
        IMgram subMgram = (IMgram)iter.next();
        // processSubscribersInternal resets the scratch recipient vectors and clears the group
        // subscription fields on every call. Each sub-mgram's results are therefore cloned into a
        // holder before the next sub-mgram overwrites them.
        processSubscribersInternal(subMgram, scratch, targetClients, true);
        
        //Now save off state of the results
        BatchMatchHolder matchHolder = new BatchMatchHolder();
        matchHolder.m_guarClients = (RecipientVector)scratch.m_guarClients.clone();
        matchHolder.m_ptpClients = (RecipientVector)scratch.m_ptpClients.clone();
        matchHolder.m_relClients = (RecipientVector)scratch.m_relClients.clone();
        matchHolder.m_persist = scratch.m_persist;
        matchHolder.m_xonce = scratch.m_xonce;
        if (scratch.m_proxyRecipsTable != null)
        {
          matchHolder.m_proxyRecipsTable = (LongHashTable) scratch.m_proxyRecipsTable.clone();
        }
        if( scratch.m_groupSubscriptionsByNeighbor != null )
          matchHolder.m_groupSubscriptionsByNeighbor = (LongHashTable) scratch.m_groupSubscriptionsByNeighbor.clone();
        
        matchList[listCounter++] = matchHolder;

        // Restore group subscription information as it gets used on every pass and is reset on each interation. 
        scratch.m_groupSubscriptionList = groupSubscriptions;
        scratch.m_groupSubscriptionOnly = groupSubscriptionOnly;
      }
    } 
    finally
    {
      // open the publish dispatch lock now
      // so that interbroker can proceed about shipping the messages.
        if ( Config.ENABLE_INTERBROKER )
        finishPubDispatch();
    }

    //Now that the mgrams in the batch have been processd,
    //update state and deliver them.
    Iterator iter = m.getBatchHandle().getBatchIterator();
    int listCounter = 0;
    boolean hasGuarSubs = false;
    // Second pass: each sub-mgram's saved match results are put back into the scratch pad, so
    // deliver sees exactly the recipients found for that sub-mgram. listCounter must advance in
    // step with the iterator.
    while (iter.hasNext())
    {
      IMgram subMgram = (IMgram) iter.next();
      // All sub-mgrams carry the dispatch id of the batch lookup. sendBatch uses the same id to
      // fetch what each client collected.
      subMgram.getBrokerHandle().setBatchId(scratch.m_dispatchId);
      subMgram.getBrokerHandle().setBatchedPublish(true);
      
      BatchMatchHolder holder = matchList[listCounter];
      scratch.m_guarClients = holder.m_guarClients;
      scratch.m_relClients  = holder.m_relClients ;
      scratch.m_ptpClients = holder.m_ptpClients;
      scratch.m_persist = holder.m_persist;
      scratch.m_xonce = holder.m_xonce;
      scratch.m_proxyRecipsTable = holder.m_proxyRecipsTable;
      scratch.m_groupSubscriptionsByNeighbor = holder.m_groupSubscriptionsByNeighbor;
      
      if ( scratch.m_guarClients != null && scratch.m_guarClients.m_count > 0 )
        hasGuarSubs = true;

      boolean guarMsgEvtAlreadyLogged = 
        (splitBatch ? true : 
          (m.getBrokerHandle().isTransactionalPublish() && 
           m.getBrokerHandle().isTxnPublishFromLog()));

      // sendAck is false. Any ack for the batch comes from processBatch or from the event that
      // splitBatch logged.
      deliver(subMgram, scratch, false, guarMsgEvtAlreadyLogged, null);
      ++listCounter;
    }

    // After every sub-mgram has been delivered under its own tracker, the batch tracker is ended
    // and canceled, as in deliverBatchedMgram.
    if (splitBatch)
    {
      batchTracker.endSplitting();
      batchTracker.canceled();
    }

    // With deliverOnFlush, sendBatch logs a SendBatchEvt instead of sending the batches now.
    boolean needsGuarAck = (scratch.m_publisher != null && scratch.m_publisher.needsGuarAck());
    boolean deliverOnFlush = (scratch.m_forceDeliverOnFlush || needsGuarAck || 
                              (Config.REPLICATED && hasGuarSubs));
    deliverOnFlush = isDeliverOnFlush(m, deliverOnFlush);
    
    sendBatch(scratch.m_clients,
              scratch.m_dispatchId,
              deliverOnFlush,
              scratch.m_mp,
              scratch.m_groupSubscriptionsByNeighbor);  
  }
  
  private int doJMSDeliveryDelaySupport(IMgram m, AMPScratchPad scratch)
  {
    // Only JMS sessions get delivery delay. The result is -1 after an error ack for a
    // non-enterprise license, 1 when the mgram was moved to the delayed delivery queue, and 0
    // otherwise.
    if ((scratch.m_publisher != null) && (scratch.m_publisher.isJMSSession()))
    {
      boolean moveToDDQ = false;
      
      if (m.getType() == 27)
      {
        Iterator<IMgram> it = m.getBatchHandle().getBatchIterator();
        boolean lookupSubscribers = true;
        while (it.hasNext())
        {
          IMgram subMgram = it.next();
          
          // Each qualifying sub-mgram of a batch is moved on its own. moveToDDQ ends up holding
          // the last sub-mgram's result, which decides what happens to the batch itself.
          moveToDDQ = checkMoveToDDQ(subMgram, scratch, lookupSubscribers);
          
          // Lookup subscribers for whole batch at once, but we need to move each subMgram one at a time
          lookupSubscribers = false;
          
          if (moveToDDQ)
          {
            doJMSDeliveryDelaySupportInternal(subMgram, scratch);
          }
        }
      }
      else
      {
        moveToDDQ = checkMoveToDDQ(m, scratch, true);
      }
      
      if (moveToDDQ)
      {
        if (!BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition())
        {
          scratch.m_publisher.sendErrorAck( m, (short) -44, false );
          return -1;
        }
        
        doJMSDeliveryDelaySupportInternal(m, scratch);
        return 1;
      }
    }
    
    return 0;
  }
  
  private boolean checkMoveToDDQ(IMgram m, AMPScratchPad scratch, boolean lookupSubscribers)
  {
    Long deliveryTime = getJMSDeliveryTimeFromSideband(m);
    if (deliveryTime == null)
    {
      return false;
    }
    
    String remoteNode = (m.forRemoteNode( Config.ROUTING_NODE_NAME ) ) ? m.getRouting() : null ;
    
    if (m.isPubSub() && lookupSubscribers)
    {
      lookUpSubscribers(m, scratch, null);
      // This lookup only counts subscribers, so its dispatch marks on matched clients are undone
      // at once.
      scratch.undoPubDispatch();
    }
    
    boolean hasSubscribers = (scratch.m_relClients.m_count + scratch.m_guarClients.m_count + scratch.m_ptpClients.m_count > 0);
    // PTP always qualifies. Pubsub qualifies only with subscribers or a remote routing node.
    return (m.isPTP() || (m.isPubSub() && (hasSubscribers || (remoteNode != null))));
  }
  
  private Long getJMSDeliveryTimeFromSideband(IMgram m)
  {
    // Discardable messages are never delayed, and a delivery time of zero or less counts as none.
    if (!m.isDiscardable() && m.hasSidebandData())
    {
      // Check for JMS Delivery time
      ISidebandData sd = m.getSidebandData();
      Hashtable<String,Object> props = sd.getProperties();
      Long deliveryTime = (Long) props.get("JMSDeliveryTime");
      
      if ((deliveryTime != null) && (deliveryTime > 0))
      {
        return deliveryTime;
      }
    }
    
    return null;
  }
  
  /**
   * Ids are joined with commas, e.g. "12,40,7". Only recipients with a client context are listed.
   */
  private void addSubscribersToTargetClients(RecipientVector subscribers, StringBuilder targetClients)
  {
    for (int i = 0; i < subscribers.m_count; i++)
    {
      RecipientWrap rw = (RecipientWrap)subscribers.m_data[i];
      if(rw != null && rw.hasClientContext())
      {
        if(targetClients.length() > 0)
        {
          targetClients.append(",");
        }
        targetClients.append(rw.getId());
      }
    }
  }
  
  void doJMSDeliveryDelaySupportInternal(IMgram m, AMPScratchPad scratch)
  {
    m.createSidebandDataIfNeeded();
    ISidebandData sd = m.getSidebandData();
    Hashtable<String,Object> props = sd.getProperties();
    
    // If a pubsub message, prepare full list of subscriber targets
    if (m.isPubSub() && (scratch != null))
    {
      StringBuilder targetClients = new StringBuilder();
      
      addSubscribersToTargetClients(scratch.m_relClients, targetClients);
      addSubscribersToTargetClients(scratch.m_guarClients, targetClients);
      addSubscribersToTargetClients(scratch.m_ptpClients, targetClients);
      
      props.put("JMS_SonicMQ_ultimateDeliverySubscribers", targetClients.toString());
    }
    
    // Save full destination address
    props.put("JMS_SonicMQ_ultimateDeliveryAddress", m.getSubject().getSubjectString());
    
    // Save off remote node
    String remoteNode = (m.forRemoteNode( Config.ROUTING_NODE_NAME ) ) ? m.getRouting() : null ;
    if (remoteNode != null)
    {
      props.put("JMS_SonicMQ_ultimateDeliveryRoutingNode", remoteNode);
      // Routing is cleared so the message stays on this node. The original node is kept in the
      // sideband properties.
      m.getRoutingHandle().setRouting(null);
    }
    
    // MOVE to delayedDeliveryQueue
    String delayedDeliveryQueue = "$Q.SonicMQ.delayedDeliveryQueue";
    // The original subject was saved to the sideband properties above before it is replaced here.
    ISubject newSubject = new Subject("$Q.SonicMQ.delayedDeliveryQueue");
    m.setSubject(newSubject, 5);
  }
  
  private void doJMSXUserIDSupport(IMgram m, IClientContext publisher){
    
    // No sideband data for connection factory msgs
    /*
     * when a client wants to send messages to a topic with temporary name. The destination
     * node will be set to broker node name and the msg has to go through SAC authentication
     * mechanism. However it has not been added at the "m_nodes" table in the destination 
     * manager. So the sideband data will not have any information about UID.
     */
    if ( publisher != null && 
         Config.ENABLE_SECURITY && 
         (Config.SET_JMSXUSERID) && 
         ( !m.getSubject().isAnySystem() || m.getSubject().hasTemporary() ) )
    {
      // don't do for HTTP Direct
      if ( publisher.isHTTPDirect() )
        return;

      m.createSidebandDataIfNeeded();
      
      Hashtable table = m.getSidebandData().getProperties();
      // if we are refowarding the message through remote broker or interbroker
      // do not reset the "JMSXUserID"
      
      String existingID = (String) table.get("JMSXUserID");     
      // An existing id is kept only for interbroker and remote broker publishers. For anyone else
      // it is overwritten with the authenticated uid when one is known.
      if ( existingID != null && 
           !"".equals(existingID) && 
           (publisher.isInterbroker() || publisher.isRemoteBroker()))
      {
        if (DEBUG )
          debug("NO need to reset JMSXUserID for subject : " + 
            m.getSubject() + " existing ID = " + existingID +    
            " isRemoteBroker " + publisher.isRemoteBroker() +
            " isFromNeighbor? " + publisher.isInterbroker() );
        return;
      }
          
      ClientSecurityContext csc = publisher.getCSC();
      if (csc != null && csc.getUid() != null)
      {    
        
        // replace the '$' in uid with '.' otherwise
        // it will be used as a split character when search
        // in destination manger
        String uid = csc.getUid();
        // Example: a uid "ab$cd" is stored as "ab.cd".
        if( uid != null && uid.indexOf("$") != -1 )
          uid = uid.replace('$', '.');
        table.put( "JMSXUserID", uid);
        m.getSidebandData().setProperties(table);
      
        if( DEBUG )
        {
          debug("<<JMSXID>> set JMSXUserID for subject : " + m.getSubject() + " uid = " + uid + 
                " Previous ID = " + existingID +         
                " isRemoteBroker " + publisher.isRemoteBroker() +
                " isFromNeighbor? " + publisher.isInterbroker());
        }

        // also set uid for sub msgs
        if (m.getType() == 27)
          {
          // Each sub-mgram of a batch gets the same id as the batch.
          Iterator it = m.getBatchHandle().getBatchIterator();
          while (it.hasNext())
          {
              IMgram subMgram = (IMgram) it.next();
            subMgram.createSidebandDataIfNeeded();
            table = subMgram.getSidebandData().getProperties();
            table.put( "JMSXUserID", uid);
            subMgram.getSidebandData().setProperties(table);
          }
        }
      }
    }    
  }
  
  //Returned value
  private static final class ProcessBatchResult
  {
    public AgentGuarMsgTracker m_batchTracker;
    public AgentGuarMsgTracker [] m_subMgramTrackers;
  }
  
  //Used for holding subscriber look up state for sub mgrams as a
  //batch is processed
  private static final class BatchMatchHolder
  {
    RecipientVector m_guarClients;
    RecipientVector m_relClients;
    RecipientVector m_ptpClients;
    LongHashTable m_proxyRecipsTable;
    LongHashTable m_groupSubscriptionsByNeighbor;
    boolean m_persist;
    boolean m_xonce;
  }
  
  // The batchPersistent flag is true if the JMSDeliveryMode of the batch mgram is persistent. 
  private ProcessBatchResult processBatch(IMgram batchMgram, boolean isBatchPersistent,
                                          LBSTrackingInfo groupSubscriptionList, boolean groupSubscriptionOnly,
                                          AMPScratchPad scratch)
  {
    ProcessBatchResult result = null;
    // Only persistent, non-atomic batches are split into per-sub-mgram trackers. Every other case
    // returns null, and the batch stays under a single tracker or none.
    if (isBatchPersistent && !scratch.m_isBatchAtomic)
    {
    	result = splitBatch(batchMgram, groupSubscriptionList, groupSubscriptionOnly, scratch);
    }
    else if ( !isBatchPersistent && //Non persistent publish not yet sent ack so do so now
              batchMgram.isGuarenteed() &&
              scratch.m_publisher != null && 
              !batchMgram.getBrokerHandle().isTransactionalPublish() )
    {
      scratch.m_publisher.sendAck( batchMgram );
    }
    
    return result;
  }
  
  private ProcessBatchResult splitBatch(IMgram batchMgram, LBSTrackingInfo groupSubscriptionList, boolean groupSubscriptionOnly, 
		  								AMPScratchPad scratch)
  {
    IBatchHandle batchHandle = batchMgram.getBatchHandle();
    int size = batchHandle.getBatchSize();
    AgentGuarMsgTracker[] subMgramTrackers = new AgentGuarMsgTracker[size];
    ProcessBatchResult result = new ProcessBatchResult();
    long subLogSeqNo = -1;

    boolean needsGuarAck = 
      (batchMgram.isGuarenteed() && 
       scratch.m_publisher != null && 
       !batchMgram.getBrokerHandle().isTransactionalPublish() && 
        scratch.m_publisher.needsGuarAck()); 
      boolean needIBGuarAck = (scratch.m_xonce &&
                                scratch.m_publisher != null &&
                                batchMgram.isGuarenteed() &&
                                InterbrokerHook.isSet() &&
                               scratch.m_publisher.isInterbroker());
      
      boolean needRBGuarAck = (scratch.m_xonce &&
                               scratch.m_publisher != null &&
                               batchMgram.isGuarenteed() &&
                               scratch.m_publisher.isRemoteBroker());
      boolean deliverOnFlush = false;
      batchHandle.syncBatch();
    
          // In the case a batch is being written durable from the log, it should reuse
          // the logged batch and sub messages
          if (batchMgram.getBrokerHandle().isTransactionalPublish() && 
              batchMgram.getBrokerHandle().isTxnPublishFromLog()) 
          {
              // Replay of a transacted batch: its GuarMsgEvt is already in the log, so the
              // existing tracker is reused and only a BatchSplitEvt is logged. A missing tracker
              // is treated as an internal assertion.
              long batchTracking = batchMgram.getGuarenteedTrackingNum();
              try {
                result.m_batchTracker = AgentGuarMsgTracker.getTracker(batchTracking);
              } catch (ETrackingNumNotFound e) {
            throw new EAssertFailure("Transacted message from log; can't find tracker "+batchTracking, e);
          }
          result.m_batchTracker.getEvent().setSplitBatch(true);
          BatchSplitEvt evt = new BatchSplitEvt(batchTracking, true);
          evt.setReplicateOnly(batchMgram.isNonPersistentReplicated());
          m_reg.getLogManager().addEvent( evt, false );
      }
      else
      {
          // First arrival: the whole batch is logged as a split-batch event with a forced flush.
          // Its new tracker number becomes the batch's guaranteed tracking number, which is the
          // base for the sub-mgram numbers below.
          GuarMsgEvt evt = new GuarMsgEvt(batchMgram, null, null, null, null, 
                scratch.m_publisher, false, deliverOnFlush, needsGuarAck || needIBGuarAck || needRBGuarAck,
                             needIBGuarAck, needRBGuarAck, scratch.m_mp, scratch.m_pubLimiter, 
                            new AMPHandle(this) , null, null, null);
          evt.setSplitBatch( true );
          
          evt.setLBSInfo( groupSubscriptionList, groupSubscriptionOnly );
                          
          m_reg.getLogManager().addEvent( evt, true );
        
        evt.createTracker();
        result.m_batchTracker = evt.getTracker();
          batchMgram.setGuarenteed(result.m_batchTracker.getTracking());
      }
      
      Iterator iter = batchHandle.getBatchIterator();
      GuarMsgEvt subEvt = null;

      // Every mgram uses one tracking number plus one per sub-subject. Example: a batch tracked at
      // 1000 with 3 sub-subjects uses 4 numbers per mgram, so its sub-mgrams get 1004, 1008 and
      // 1012.
      int subjectTrackingCount = 1;
      if (batchMgram.getSubject().isMultiSubject())
      {
        subjectTrackingCount += batchMgram.getSubject().getMultiSubjectCount();
      }
      subLogSeqNo = result.m_batchTracker.getTracking() + subjectTrackingCount;
      int ii = 0;
      while (iter.hasNext()) {
          IMgram subMgram = (IMgram)iter.next();
          subMgram.getBrokerHandle().setBatchedPublish(true);
          // Sub-mgram events get explicit sequence numbers and trackers but are not added to the
          // log here. All their ack flags are false, so only the batch event carries the publisher
          // acks.
          subEvt = new GuarMsgEvt(subMgram, null, null, null, null, scratch.m_publisher, 
                                  false, deliverOnFlush, false, false, false, scratch.m_mp, 
                                  scratch.m_pubLimiter, new AMPHandle(this), null, null, null);
              subEvt.setSeqNo(subLogSeqNo);
              subEvt.createTracker();
              subMgram.setGuarenteed(subEvt.getTracker().getTracking());
      
              subMgramTrackers[ii] = subEvt.getTracker();
              // Split-batch members: deliver later writes delivery info into each persistent
              // member tracker and cancels the non-persistent ones.
              subMgramTrackers[ii].setSplitBatchMember();
        ii++;
        subLogSeqNo += subjectTrackingCount;
        }
  	result.m_subMgramTrackers = subMgramTrackers;
  	return result;
  }
  
  boolean checkTopicFlowControlForUndelivered(IMgram mgram, 
                                              RecipientVector subscribers)
  {
    boolean flowControl = false;
    // The loop stops at the first recipient under flow control. Result 4 also needs room in
    // flow-to-disk memory, and 5 always means flow control.
    for (int ii = 0; (ii < subscribers.m_count)&&!flowControl; ii++) {
      RecipientWrap rw = (RecipientWrap) subscribers.m_data[ii];
        if (rw != null && rw.hasClientContext())
        {
            IClientContext cc = rw.getClient();
            if (cc != null) {
                switch (cc.canBeSent(mgram, rw.m_label, null)) {
                  case 1:
                  case 3:
                    if (!m_reg.getBrokerDatabase().hasRoomForMgram(mgram)) {
                      flowControl = true;
                    }
                    break;

                  case 4:
                    if (!m_reg.getBrokerDatabase().hasRoomForMgram(mgram)) {
                       flowControl = true;
                      break;
                    }
                    if (!FlowToDiskMemoryManager.getFlowToDiskMemoryManager().hasRoomForMgram(mgram)) {
                      flowControl = true;
                    }
                    break;

                  case 5:
                    flowControl = true;
                    break;

                  default:
                    break;
               }
            }
        }
    }
    return flowControl;
  }


  /**
   * Do not allow message to continue if this publish 
   * would exceed local flow threshold 
   * @param mgram
   * @param scratch
   * @param target
   * @return true if a guaranteed message was blocked and acked or nacked
   */
  private boolean skipLocallyBlockedMessage(IMgram mgram, AMPScratchPad scratch, IAgentQueue target)
  {
    IFlowController flow = scratch.m_publisher.getFlowController();
    // Only guaranteed messages are stopped, and a non-guaranteed one goes through. A discardable
    // guaranteed message is acked and dropped; any other is nacked against target. Callers must
    // pass a non-null publisher.
    if ((flow) != null && flow.isDestinationLocalBlocked(mgram))
    {
      if (mgram.isGuarenteed())
      {
        if (mgram.isDiscardable())
        {
          scratch.m_publisher.sendAck(mgram);
        }
        else
        {
          flow.nack(mgram, target);
        }
        return true;
      }
    }
    return false;
  }


  /**
   * Extract data from IMgram and prepare to redeliver message.
   *
   * @returns boolean false if msg is already delivered or expired.
   */
  private boolean prepareToRedeliver( IMgram m, AMPScratchPad scratch, boolean lookupIfNoRecipient, boolean processPtpRecipients ) 
  {
    if (DEBUG) {
      debug("processing recovered message to " + m.getSubject());
    }
    
    // if the message already expired just discard it.
    if ( !checkExpiration(m) )
      return false;
    
    boolean noGuarRecips = false;
    // if message doesn't require guaranteed delivery, we need to look up current
    // subscriptions
    GuarMsgEvt evt = (GuarMsgEvt) m.getBrokerHandle().getLogEvent();
    // A null guaranteed list means no recipients were recorded, so they are looked up again or,
    // without lookup, only queue recipients count. An empty list means every xonce recipient
    // already has the message.
    FastVector guarRecips = evt.getGuarRecipients();
    FastVector ptpRecips = evt.getPtpRecipients();
    if( guarRecips == null ) 
        {
      if( lookupIfNoRecipient ) {
        lookUpSubscribers(m, scratch, null);
        
        if (DEBUG)
        {
          debug("PrepareToRedeliver: Looked up subscribers");
        }
      }
      else {
        // No recipients but lets see if we have ptp ones.
        noGuarRecips = true;
      }
        }
    else if( guarRecips.m_data.length == 0 ) 
    {
        // the message has already been delivered, discard it.
        if (DEBUG)
            debug("message recovered from log has already been"
                  +" delivered to all xonce recipient(s)");

      // No recipients but lets see if we have ptp ones.
      noGuarRecips = true;
    }
    else
        {
      if( (debugFlags & 0x800) != 0)
          debug("using recipients in log record");
      scratch.m_relClients.m_count = 0;
      scratch.m_guarClients.m_count = 0;
      scratch.m_xonce = true;  // force full flush on recipient disconnect...
      for (int i = 0; i < guarRecips.m_count; i++) {
        if (guarRecips.m_data[i] != null)
        {
            RecipientWrap rw = (RecipientWrap)guarRecips.m_data[i];
            if ( rw!= null && rw.hasClientContext())
            {
                if (DEBUG) {
                    debug("found guar recipient: " + rw.getId());
                }
                IClientContext cc = rw.getClient();
                if (cc != null) {
                    scratch.m_guarClients.addElement(cc, rw.m_label);
                }
            }
        }
      }
      // If there are no recipients, we dont want to do anything
      if( scratch.m_guarClients.m_count == 0 ) {
        if (DEBUG) {
          debug("no recipient found for recovered message, ignore it");
        }
        noGuarRecips = true;
      }
    }
    
    // Now process the ptp recipients
    scratch.m_ptpClients.m_count = 0;
    // Queue recipients are rebuilt only when processPtpRecipients is set; otherwise the queue list
    // stays empty.
    if( processPtpRecipients ) {
      for (int i = 0; i < ptpRecips.m_count; i++) {
        if (ptpRecips.m_data[i] != null)
        {
          RecipientWrap rw = (RecipientWrap)ptpRecips.m_data[i];
          if ( rw!= null && rw.hasClientContext())
          {
            if (DEBUG) {
              debug("found ptp recipient: " + rw.getClient());
            }
            IClientContext cc = rw.getClient();
            if (cc != null) {
              scratch.m_ptpClients.addElement(cc, rw.m_label);
            }
          }
        }
      }
    }

    // We dont want to do anything if we didnt find any recipients.
    if( noGuarRecips && scratch.m_ptpClients.m_count == 0 ) {
      return false;
    }

    // Recovered messages are always treated as persistent. The publisher is set only when a
    // guaranteed ack is still owed and the sender is still registered; otherwise the ack flag is
    // cleared.
    scratch.m_persist = true;
    scratch.m_publisher = null;
    if (evt.needGuarAck())
        {
      try {
        scratch.m_publisher =
          m_reg.getClient(evt.getOrigSender());
      } catch (EClientNotRegistered ecnr) {
                // in this case, means the publisher is no longer here
        evt.setGuarAck(false);
      }
    }
    return true;
  }

  //This method handles postponed mgrams
  void recoveredPostponedMgram(IMgram mgram, AMPScratchPad scratch) {
      if ( !checkExpiration(mgram) )
      return;
      
      // find the sender
      GuarMsgEvt evt = (GuarMsgEvt) mgram.getBrokerHandle().getLogEvent();
      
      try {
          scratch.m_publisher =
            m_reg.getClient(evt.getOrigSender());
      } catch (EClientNotRegistered ecnr) {
          // in this case, means the publisher is no longer here
          scratch.m_publisher = null;
      }
      
      // The logged group subscription list and group-only flag are restored, so the lookup runs
      // with the same group constraints as when the message was logged.
      scratch.m_groupSubscriptionList = evt.getGroupSubscriptionList();
      scratch.m_groupSubscriptionOnly = evt.getGroupSubscriptionOnly();
      
      lookUpSubscribers(mgram, scratch, null);
      
      // note: no batch splitting
      evt.createTracker();
      // The tracker is created before deliver. deliver is told the event is already logged, so it
      // reuses this tracker instead of logging a new event.
      mgram.setGuarenteed(evt.getTracker().getTracking());
      deliver(mgram, scratch, false, true, null);
  }
  
  // This method handles both BATCH and non-BATCH mgrams
  void recoveredMgram(IMgram m, AMPScratchPad scratch) 
  {
    if( prepareToRedeliver(m, scratch, true, false) ) {
        if( Config.ENABLE_QOPSECURITY && m.isSecure() && m.getSecurity() != 0 ) {
        // allows for obtaining the message key from the mgram handle
        m.getBrokerHandle().placeMessageKey(scratch.m_mp, scratch.m_tempMessageKeyBuffer);
      }

        GuarMsgEvt evt = (GuarMsgEvt) m.getBrokerHandle().getLogEvent();
      
        if (m.getType() == 27)
        {
          m.getBatchHandle().setAtomic(true);          //Mark batch as needing to be delivred atomic in its entirety
          m.getBrokerHandle().setBatchedPublish(true);
        }
      
      // Ack needs are recomputed from the sender's current state. A neighbor or remote broker
      // sender needs a broker ack; a client needs one only if it still asks for guaranteed acks.
      boolean needsGuarAck = scratch.m_publisher != null &&
                             scratch.m_publisher.needsGuarAck() &&
                             !m.getBrokerHandle().isTransactionalPublish();
      boolean needIBGuarAck = InterbrokerHook.isSet() &&
                               InterbrokerHook.isNeighbor(evt.getOrigSender());
      boolean needRBGuarAck = m_reg.getRouterManager().isRemoteBroker(evt.getOrigSender());   
      boolean guarAck = needsGuarAck || needRBGuarAck || needIBGuarAck;
      
      if (DEBUG && guarAck)
        debug("msg "+m.getGuarenteedTrackingNum()+
              " requires guar ack");
      
        evt.setGuarAck(guarAck);
        evt.setIBGuarAck(needIBGuarAck);
        evt.setRBGuarAck(needRBGuarAck);     
      evt.setAMPHandle(new AMPHandle(this)); 
      evt.setPubLimiter(scratch.m_pubLimiter);
      evt.setMessageProtection(scratch.m_mp);
        
          int i = 0;
          try {
               // Recipients came from the log, not from a lookup, so each must be told of the
               // dispatch before deliverMsg. A security failure during redelivery is swallowed.
               for (; i < scratch.m_guarClients.m_count; i++) {
                   ((RecipientWrap)scratch.m_guarClients.m_data[i]).getClient().notifyPubDispatch();
               }
          if( (debugFlags & 0x800) != 0 )
              debug("Redelivering message; "+evt+" to "+scratch.m_guarClients.m_count+" guarclients");
               if (needsGuarAck) {
                IXOnceHandle xoh = 
                       scratch.m_publisher.getXOnceHandle();
                 if (xoh != null)
                   xoh.addGuarUGA(evt.getOrigTracking());
               }
               evt.deliverMsg(scratch.m_guarClients);
          } catch (ESecurityGeneralException sec) {
          }
      }
    if (DEBUG) {
      debug("processing complete");
    }
  }
 
  //We return false if the batch itself is expired
  private boolean checkBatchExpiration(IMgram batch)
  {
    long currTime = EpochClock.getTime();
    
    // A TTE equal to the current time already counts as expired.
    if(batch.isTTE() && (batch.getTTE() <= currTime))
      return false;
    
    // Without any sub-mgram TTE the batch is kept whole. Otherwise expired sub-mgrams are removed
    // in place, and the batch is kept even if that leaves it empty.
    if (!batch.getBatchHandle().hasAnyTTE())
      return true;
      
    Iterator iter = batch.getBatchHandle().getBatchIterator();
    
    while (iter.hasNext())
    {
      IMgram m = (IMgram)iter.next();
      if ( m.isTTE() && (m.getTTE() <= currTime) )
        iter.remove();
    }
    return true;
  }

  private boolean checkExpiration(IMgram m)
  {
    if (m.getType() == 27)
        return checkBatchExpiration(m);
      
    if ( m.isTTE() && (m.getTTE() <= EpochClock.getTime()) )
      return false;
 
    return true;   
  }
  
  private boolean checkPublishPermission(IMgram m,
                                              AMPScratchPad scratch,
                                              DestinationInfo undelDestInfo){
    
    String remoteNode = (m.forRemoteNode( Config.ROUTING_NODE_NAME ) ) ? m.getRouting() : null;
	// The message's own subject is checked first. The undelivered destination is checked only if
	// that passes, with isMgramSubject false so that a failure reports error -26.
	if ( checkPublishPermission(m, scratch, true, m.getSubject(), remoteNode) ) {
		if ( undelDestInfo != null ) {
			return (checkPublishPermission(m, scratch, false, undelDestInfo.getISubject(), undelDestInfo.getRouting()));
		} else {
			return true;
		}
	} else {
		return false;
	}
  }

  private boolean checkPublishPermission( IMgram m, 
                                          AMPScratchPad scratch,
                                          boolean isMgramSubject,
                                          ISubject subject,
                                          String remoteNode ) {
    /*
     * Temporary subjects are always permitted; publishes without a publisher
     * are permitted as well.
     */

    if ( subject == null || subject.isTemporary() ){
      return true;
    }

    if ( scratch.m_publisher == null  ){
      return true;
    }

    ClientSecurityContext csc = scratch.m_publisher.getCSC();
    if (csc==null){
      // should never happen, throw an internal exception
      throw new EAssertFailure("csc is null");
    }
    
    boolean ok = true;

    // create a string representing the subject, as it will be looked up
    ISubject lookupSubject = null;

        // the url node subject resolver is responsible for resolving the concatenated
        // JMS name.  it also returns the effective routing node i.e. the node used
        // in ACL lookup
    RoutingSubjectResolver subjectResolver = new RoutingSubjectResolver(
            m, subject, remoteNode);
        try {
          // The resolver gives the subject and routing node used for the ACL lookup. Conflicting
          // HTTP overrides are logged, and the publish is rejected.
          lookupSubject = subjectResolver.resolve();
        } catch (RoutingSubjectResolver.ConflictingHttpOverrides e) {
          Object[] objs = new Object[] {  -31,
              scratch.m_publisher.getUid(),
                  scratch.m_publisher.getAppid(),
                  getJmsSubject(subject, remoteNode),
                  Arrays.toString(e.getOverrides()) };
          String message = prMessageFormat.format(prAccessor.getString("CONFLICTING_HTTP_OVERRIDE_DESTINATIONS"), objs); //$NON-NLS-1$
          BrokerComponent.getComponentContext().logMessage(message, e, Config.WARNING);
          if ( m.isGuarenteed() || m.isRejectable() ) {
            scratch.m_publisher.sendErrorAck( m, (short) -31, false );
          }
          return false;
        }
    ok = Authorize.checkPermission(csc.getPrincipal(), lookupSubject, 1);
        // if checkPermission succeed against override node, also modify the
        // routing node so that getRouting() returns it as well
        if (ok && subjectResolver.getOverrideRNN() != null) {
            if (DEBUG) {
                System.out.println("DEBUG: after check permission, setting effective routing node " + subjectResolver.getOverrideRNN());
            }
            m.getRoutingHandle().setRouting(subjectResolver.getOverrideRNN());
        }
        
        // In the case the subject is multisubject from a remote broker, filter out
        // the subjects without permission and accept the rest if any remain.
        if( !ok && isMgramSubject && subject.isMultiSubject() && scratch.m_publisher.isRemoteBroker() )
        {
      // Filtering works on a protected clone, so the mgram's subject is replaced only if at least
      // one sub-subject survives. Each denied sub-subject is removed and logged.
      ISubject filtered = subject.protectedClone();
            
      Iterator subjects = filtered.getMultiSubjects();

      while( subjects.hasNext() )
      {
        ISubject s = (Subject)subjects.next();
        ISubject lookup = s;
        if( remoteNode != null && !("".equals(remoteNode)) ) {
          // resolve URL with override node
          lookup = DraDestUtil.getRemoteSubject(s, remoteNode);
        }
        if( !Authorize.checkPermission(csc.getPrincipal(), lookup, 1) )
        {
          subjects.remove();
          String username = retrieveUsername(csc);
          String jmsSubject = getJmsSubject(s, remoteNode);
          Object[] obj = {username.replace('$','.'),jmsSubject};
          String error = prMessageFormat.format(prAccessor.getString("DESTINATION_AUTH_FAILURE"), obj ); //$NON-NLS-1$
          BrokerComponent.getComponentContext().logMessage( error, Config.WARNING );          
        }
      }

      if( filtered.getMultiSubjectCount() > 0 )
      {
        // if one subject is still given then send it as a single
        // subject rather than a multi-subject
        if( filtered.getMultiSubjectCount() == 1 )
        {      
          filtered = (Subject)filtered.getMultiSubjects().next();                          
        }
        // m_subject is owned by the mgram, we will avoid writing to it in 
        // this case by resetting to a new subject
        m.setSubject(filtered, m.getSubjectFormat());
        ok = true;
      }     
    }

    // A type 13 message that fails the first check is tried again with permission 2, then
    // permission 8.
    if( !ok && isMgramSubject && m.getType() == 13 ) 
    {
            ok = Authorize.checkPermission( 
        csc.getPrincipal(), subject, 2);
            if( !ok )
                ok = Authorize.checkPermission( 
              csc.getPrincipal(), subject, 8);
    }
        
        // A request also needs permissions 1 and 2 on its reply subject. This check runs only if
        // the subject itself passed.
        if( ok && isMgramSubject && m.isRequest() ) 
        {
            // Check the connection for authorization of the reply subject
            ok = Authorize.checkPermission(
                            csc.getPrincipal(), m.getReplySubject(), 1 )
                 && Authorize.checkPermission(
                    csc.getPrincipal(), m.getReplySubject(), 2 );
        }
    if (!ok) {
        String errorSubject = subjectResolver.getACLSubjectForDisplay();
        if (errorSubject == null) {
            errorSubject = getJmsSubject(subject, remoteNode);
        }
        // send nak to client that does not have "write" permission.
        if ( m.isGuarenteed() || m.isRejectable() ) 
        {
          short errorcode = subjectResolver.getNotAuthorizedErrorCode();
          // Failures on the undelivered destination always use -26 instead of the resolver's code.
          if(!isMgramSubject)
            errorcode = -26;
          
          if (scratch.m_publisher != null) 
          {
            // For interbroker PTP publishers and remote brokers with routing,
            // the error is sent as a guaranteed ack
            if ((m.isPTP() && InterbrokerHook.isSet() &&
                 scratch.m_publisher.isInterbroker()) || 
                 scratch.m_publisher.isRemoteBroker() && 
                 m.getRouting() != null)
            {
              // The condition groups as (interbroker PTP) or (remote broker with routing), because
              // && binds tighter than ||. Those publishers get the error as a guaranteed ack.
              scratch.m_publisher.sendErrorAck(m, errorcode, true);
              if (DEBUG) 
              {
                debug("Acknowledging publish permission failure from " +
                      "RemoteBroker: origTracking="+
                      m.getGuarenteedTrackingNum()+
                      " Sender: "+scratch.m_publisher.getId());
              }
            }
            else 
              {
              scratch.m_publisher.sendErrorAck(m, errorcode, false);
            }
          }
        }
      // The denial is logged even when no error ack is sent, with '$' in the user name shown as
      // '.'.
      String username = retrieveUsername(csc);   
      Object[] obj;
        
      obj = new Object[] {username.replace('$','.'),
              errorSubject };
      String error = prMessageFormat.format(prAccessor.getString("DESTINATION_AUTH_FAILURE"), obj ); //$NON-NLS-1$
      BrokerComponent.getComponentContext().logMessage( error, Config.WARNING );    
    } //if failed to get permssion
    return ok;
  }
  
  private static String retrieveUsername(ClientSecurityContext csc)
  {
    String username = null;
    try
    {
      // A null principal is caught as a NullPointerException and reported as "<undefined>".
      username = csc.getPrincipal().getName();
      
    }
    catch (NullPointerException npe)
    {
      username = "<undefined>";
    }
    return username;
  }
  
  /**
   * Finds the subscribers for the specified Mgram and stores the
   * results in the specified AMPScratchPad.
   * 
   * @param m
   *        Mgram.
   * @param scratch
   *        Scratch pad where match results will be stored.
   */
  private void lookup(IMgram m, AMPScratchPad scratch)
  {    
    BrokerSearchResults bsr = scratch.m_bsr;
    bsr.reset();

    boolean groupSubscriptionOnly = scratch.m_groupSubscriptionOnly;
    LBSTrackingInfo groupSubscriptionList = scratch.m_groupSubscriptionList;

    ArrayList matches = null;
    
    // Each lookup takes a new dispatch id under this object's monitor. Clients key prepareToSend
    // and getMergeScratchPad on it, so several matching subscriptions of one client in one
    // dispatch merge into a single delivery.
    synchronized(this)
    {
      scratch.m_dispatchId = m_dispatchId++;
    }

    ISubject subject = m.getSubject();
    
    if (groupSubscriptionOnly)
    {
      // The mgram is a group subscription mgram. Perform only group subscription
      // look up and no broker subscription (normal or proxy) look up.
      if (DEBUG)
      {
        debug("group subscriptions only - look up subscriber(s)");
      }
      
       GroupSubscriptions.GSLookupResult result = m_reg.getGroupSubscriptions().lookUpSubscribers(
         groupSubscriptionList, !m.isNonPersistentReplicated());
      matches = new ArrayList(1);
      matches.add( bsr.createSubjectSubscriptionMatches( subject, result.m_matches) );
      
      // Make it batch atomic if the search result is batch atomic.
      if (!subject.isMultiSubject())
      {
        // Atomic delivery needs a single subject, a batchable result and LG instrumentation off.
        // Everything else is delivered non-atomically.
        scratch.m_isBatchable = result.m_isBatchable;
        if (scratch.m_isBatchable && !Config.LG_ENABLE)  // Batchable on first pass
        {
          scratch.m_isBatchAtomic = result.m_isBatchAtomic;
        }
        else
        {
          scratch.m_isBatchAtomic = false;
        }
      }
      else
      {
        scratch.m_isBatchable = false;
        scratch.m_isBatchAtomic = false;
      }
    }
    else
    {      
      m_reg.subscribers (subject, bsr);
      BrokerSearchResults.SubscriptionsResult result = bsr.getSubscriptions();

      matches = result.m_subjectMatches;
      
      // Only batch mgrams can be batchable.
      if (m.getType() == 27)
      {
        scratch.m_isBatchable = result.isBatchable();
        if (scratch.m_isBatchable &&
            !subject.isMultiSubject() &&
            !Config.LG_ENABLE)
        {
          scratch.m_isBatchAtomic = result.isBatchAtomic(m.isNonPersistentReplicated());
        }
        else
        {
          scratch.m_isBatchAtomic = false;
        }
      }
      else
      {
        scratch.m_isBatchable = false;
        scratch.m_isBatchAtomic = false;
      }
    }
    scratch.m_matches = matches;
  }
  
  void lookUpSubscribers(IMgram m,
                         AMPScratchPad scratch,
                         HashSet targetClients)
  {
    lookup(m, scratch);
    processSubscribers( m, scratch, targetClients, false );
  }
  
  private void processSubscribers(IMgram m,
          AMPScratchPad scratch,
          HashSet targetClients,
          boolean trackClients) {
    if(!Config.ENABLE_INTERBROKER) {
      processSubscribersInternal(m, scratch, targetClients, trackClients);
    } else {
      try {
        // With interbroker enabled, subscriber classification runs as a counted dispatch.
        // lockPubDispatch can then stop new classification and wait for running ones before
        // interbroker looks at client state. The finally block keeps the count balanced when
        // classification throws.
        startPubDispatch();
        processSubscribersInternal(m, scratch, targetClients, trackClients);
      } finally {
        finishPubDispatch();
      }
    }
  }
  
  /**
   * Finds the subscribers that matched a search in an AMPScratchpad
   * and sorts them into lists where guaranteed, reliable, and
   * persistent recipients are stored.
   *  
   * @param m Mgram we're processing.
   * @param scratch Scratch pad where the deliver lists are stored.
   * @param targetClients List of IDs of clients to which delivery
   *        is limited as a result of targeted rollbacks.
   * @param trackClients true to add clients to the m_clients hashmap
   *                     in scratch
   */
  private void processSubscribersInternal(IMgram m,
                                    AMPScratchPad scratch,
                                    HashSet targetClients,
                                    boolean trackClients)
  {
    RecipientVector guarClients = scratch.m_guarClients;  //[ScratchPad]
    RecipientVector relClients = scratch.m_relClients;  //[ScratchPad]
    RecipientVector ptpClients = scratch.m_ptpClients;  //[ScratchPad]
    IClientContext publisher = scratch.m_publisher;  //[ScratchPad]
    
    boolean groupSubscriptionOnly = scratch.m_groupSubscriptionOnly;
    LBSTrackingInfo groupSubscriptionList = scratch.m_groupSubscriptionList;
    // The group subscription inputs are read and then cleared at the start. Callers that loop over
    // sub-mgrams must restore them before each call.
    scratch.m_groupSubscriptionOnly = false;
    scratch.m_groupSubscriptionList = null;
    scratch.m_proxyRecipsTable = null;
    scratch.m_groupSubscriptionsByNeighbor = null;

    scratch.m_xonce = false; //[Return]
    scratch.m_persist = false; //[Return]
    ISubject fullSubject = m.getSubject();
    
    // map CC to BS or Label; can have more than one BS that matches
    // for a given CC
    ArrayList subjectMatches = scratch.m_matches;
    Label matchLabel = null;
    FastVector matchClients = new FastVector(scratch.m_bsr.m_subCount);

    long dispatchId = scratch.m_dispatchId;
    
    // figure out if admin subject
    boolean isAdminSubject = SessionConfig.isSystemSubject(fullSubject);
    int hops = -1;
    
    // hops is 1 only for a publisher that is a local client. For no publisher or an interbroker
    // publisher, the incoming transit history is extended instead of started fresh.
    if( publisher == null || publisher.isInterbroker() ) {
        hops = -1;
    } else {
        hops = 1;
    } 
    
    if ((!isAdminSubject) && DEBUG)
    {
      debug("Found "+scratch.m_bsr.m_subCount+" matches for subject "+fullSubject);
    }

    HashMap groupSubSelections = null;
    
    //Now lets finally loop through all the matched subjects
    for (int sm = 0; sm < subjectMatches.size(); sm++)
    {
      BrokerSearchResults.SubjectSubscriptionMatches subjectMatch = (BrokerSearchResults.SubjectSubscriptionMatches) subjectMatches.get(sm);
      // Over the course of this loop we will set the subject that
      // was matched
      ISubject matchSubject = subjectMatch.getSubject();
      
      FastVector matches = subjectMatch.getMatches();
            
      if (DEBUG) {
          System.out.println("Processing " + matches.m_count + " subscribers for " + matchSubject);
      }
      
      for (int i = 0; i < matches.m_count; i++)
      {
        // We may have either a broker subscription or a group
        // subscription in this vector.
        ISubjectMatchObject match = (ISubjectMatchObject) matches.m_data[i];

        BrokerSubscription bs = null;
        IClientContext client = null;

        if (groupSubscriptionOnly && (match instanceof BrokerSubscription))
        {
          // A broker subscription was found but a group subscription was
          // expected; ignore it.
          if (DEBUG)
          {
            debug("unexpected broker subscription while a group subscription was expected.");
          }
          continue;
        }
        
        boolean selectorCheckAlreadyDoneForCWADSProxy = false;

        if( match instanceof GroupSubscription )
        {
          // Handle group subscriptions. Either there is a targetClients table
          // with recipients whose processing has been rolled back -- in which case
          // we'll decide whether to process the mgram based on those recipients --
          // or there is no targetClients table and we'll do conventional load balancing.

          GroupSubscription gsMatch = (GroupSubscription) match;

          GroupSubscriptionClientContext groupcc = gsMatch.getGroupCC();
          
          if (groupcc == null)
          {
              continue;
          }
          
          boolean targeted = false;

          if (targetClients != null)
          {
            // Try to find a broker subscription in the targetClients list.
            bs = gsMatch.getOneSubscription(targetClients);

            // If any recovered in doubt members are present then route elsewhere
            if (groupcc.hasRecoveredInDoubtMembers())
              bs = null;

            // A targeted member is dropped when its broker-side selector rejects the message or
            // its group has recovered in-doubt members. The group is then skipped for this match.
            if (bs != null && bs.hasSelector() && bs.getSelectorAtBroker())
            {
              // Validate the selector
              if (!bs.isMessageForSubscription(m))
              {
                bs = null;
              }
            }

            if (bs == null)
            {
              continue;
            }
            targeted = true;
          }
          
          // The broker subscription selected for a group subscription is
          // remembered so that the same one is used for each match.
          if (groupSubSelections == null)
          {
            groupSubSelections = new HashMap();
          }
          
          // The selection for each group is cached, so every matched sub-subject of one message
          // goes to the same member. A cached null makes the group context the recipient, but only
          // when the message needs persistence.
          if (groupSubSelections.containsKey(gsMatch))
          {
            bs = (BrokerSubscription) groupSubSelections.get(gsMatch);

            if (bs == null)
            {
              if (gsMatch.needsPersistence(m))
              {
                client = groupcc;
              }
            }
          }
          else
          {            
            if (!targeted)
            {
              // From an interbroker publisher, the group must pass okToSend against the incoming
              // list before a member is chosen.
              if (publisher != null && publisher.isInterbroker())
              {
                // LB check first of all to see if this is an okay group to send to
                if (!gsMatch.okToSend(groupSubscriptionList))
                {
                  continue;
                }
                if (DEBUG) { debug("ok to send, group = " + gsMatch.getSubject()); }
                bs = gsMatch.selectBrokerSubscription(m, groupSubscriptionList, null);
              }
              else
              {
                bs = gsMatch.selectBrokerSubscription(m, null, null);
              }
              // If there are any recovered in doubt members then route elsewhere
              if (groupcc.hasRecoveredInDoubtMembers())
              {
                bs = null;
              }
            }
            if (bs != null)
            {
              if (publisher != null && publisher.isInterbroker())
              {
                // Eliminate a selected broker subscription if it is over an interbroker connection
                // and cluster hops are limited or it leads back to the publisher.
                boolean remote = false;
                IClientContext cc = bs.getClient();
                if (cc.isInterbroker())
                {
                  remote = true;
                }
                else
                {
                  IClientContext activecc = cc.getCWADSActiveBroker();
                  if (activecc != null && activecc.isInterbroker())
                  {
                    remote = true;
                    cc = activecc;
                  }
                }

                if (remote && (GroupSubscriptionClientContext.s_limitClusterHops == 
                               true || cc.getId() == publisher.getId()))
                {
                  bs = null;
                }
              }
            }
          
            // Only a surviving selection is cached here. A dropped one is cached as null further
            // down, and only if the group is interested in the message at all.
            if (bs != null)
            {
              groupSubSelections.put(gsMatch, bs);
            }
            
            if (bs != null)
            {
              boolean remote = false;
              IClientContext cc = bs.getClient();
              if (cc.isInterbroker())
              {
                remote = true;
              }
              else
              {
                IClientContext activecc = cc.getCWADSActiveBroker();
                if (activecc != null && activecc.isInterbroker())
                {
                  remote = true;
                  cc = activecc;
                }
              }
              
              // A remote member is reached through its neighbor. The neighbor's entry collects the
              // target group names and a transit history that ends with this broker.
              if (remote)
              {
                // Store the group subscription info for each targeted neighbor, together
                // with the transit history.
                
                String groupSub = gsMatch.getGroupName();
                LBSTrackingInfo groups = null;
                if( scratch.m_groupSubscriptionsByNeighbor == null )
                  scratch.m_groupSubscriptionsByNeighbor = new LongHashTable();
                else
                  groups = (LBSTrackingInfo)scratch.m_groupSubscriptionsByNeighbor.get( cc.getId() );
                
                if( groups != null )
                {
                  if (DEBUG) { debug("adding group subscription " + groupSub + " for neighbor " + cc.getId()); }
                  groups.addTargetGroup(groupSub);
                }
                else
                {
                  groups = new LBSTrackingInfo();
                  // With hops not 1 and an incoming list present, that list's history is copied
                  // before this broker is appended. Otherwise the history starts with this broker
                  // alone.
                  if( hops != 1 && groupSubscriptionList != null )
                  {
                    groups.copyTransitHistory(groupSubscriptionList.getTransitHistory());
                    groups.addTransitHistory(m_reg.getId());
                  }
                  else
                  {
                    groups.addTransitHistory(m_reg.getId());
                  }

                  if (DEBUG) { debug("Added LBS transit history: " + groups); }
                  
                  groups.addTargetGroup(groupSub);
                  scratch.m_groupSubscriptionsByNeighbor.put(cc.getId(), groups);
                }
                
                client = cc;
              }
              else
              {
                client = bs.getClient();
              }
            }
            else
            {
              // Validate that the group is interested in the message at all.
              if (!gsMatch.checkGroupInterestInMgram(m))
              {
                continue;
              }
              // If the mgram is persistent, replace the recipients of this group
              // in the logged recipient list with the group subscription client context.

              if (gsMatch.needsPersistence(m) && m.isGuarenteed()) {
                  // For a guaranteed message already tracked, logged recipients that belong to
                  // this group are switched to the group context, so the log names the group
                  // instead of a member.
                  try {
                      AgentGuarMsgTracker tracker = AgentGuarMsgTracker.getTracker(m.getGuarenteedTrackingNum());
                      if (tracker != null) {
                          FastVector guarRecips = tracker.getEvent().getGuarRecipients();                              
                          if (guarRecips != null) {
                              long groupid = groupcc.getId();
                              for (int idx = 0; idx < guarRecips.m_data.length; idx++) {
                                  RecipientWrap rw = (RecipientWrap) guarRecips.m_data[idx];
                                  if (rw != null && rw.getGroupCCId() == groupid) {
                                      if (DEBUG) {
                                          debug("Replacing " + rw.getClient() + " with group");
                                      }
                                      rw.setClientContext(groupcc);
                                  }
                              }
                          }                        
                      }
                  } catch (ETrackingNumNotFound e) {
                     //Ignore problems. we'll send it and filter after.
                  }
              }
              client = groupcc;
              groupSubSelections.put(gsMatch, null);
            }
          } 
      
          if (client == null && bs != null) {
              client = bs.getClient();
          }
        }
        else
        {
          // Broker subscription; may be redirected to the CWADS active broker
          bs = (BrokerSubscription) matches.m_data[i];
          
          if (bs != null)
          {
            client = bs.getClient();
          }
          if( InterbrokerHook.isSet() && client != null && client.getProxyingHandle() != null &&
                  client.getProxyingHandle().redirectToProxy() )
          {
              IClientContext activeBrokerCC = client.getCWADSActiveBroker();
              // A proxied client is redirected to its CWADS active broker only when both are in
              // state 8 and the subscription's broker-side selector, if any, accepts the message.
              if ((activeBrokerCC != null) && (activeBrokerCC.isInterbroker()) && 
                          (client.getState() == IClientContext.STARTED) && (activeBrokerCC.getState() == IClientContext.STARTED ))
              {
                if (!bs.hasSelectors() || !bs.getSelectorAtBroker() ||
                    bs.isMessageForSubscription(m))
                {
                      selectorCheckAlreadyDoneForCWADSProxy = true;

                  if (DEBUG)
                  {
                        System.out.println("CWADS_DEBUG: lookupSubscribers rerouting message to cwads active broker\n old client = "+client +"\n new client = "+ activeBrokerCC);
                  }
                  // The original client is recorded once in the proxy table under the active
                  // broker's id. This is skipped when the client already prepared for this
                  // dispatch or the sender is a neighbor.
                  if (!client.preparedToSend(dispatchId)
                      && !InterbrokerHook.isNeighbor(m.getBrokerHandle().getSenderID()))
                  {
                    FastVector proxied = null;
                    if (scratch.m_proxyRecipsTable == null)
                      scratch.m_proxyRecipsTable = new LongHashTable();
                    else
                      proxied = (FastVector)scratch.m_proxyRecipsTable.get(activeBrokerCC.getId());
      
                    if (proxied == null)
                    {
                      proxied = new FastVector();
                      scratch.m_proxyRecipsTable.put(activeBrokerCC.getId(), proxied);
                    }
      
                    // might add the same multiple times if multiple subscriptions match
                        if (proxied.indexOf(client, 0) == -1)
                    {
                      proxied.addElement(client);
                    }

                    client = activeBrokerCC;
                  }
                }
              }
          }
          // During targeted redelivery, broker subscription matches whose client is not in
          // targetClients are skipped.
          if ((targetClients != null) && (client != null) && 
              !targetClients.contains(new Long(client.getId())))
          {
            continue;
          }
        }
        
        if (client != null)
        {
          if (DEBUG)
          {
            debug("matched client " + AgentRegistrar.getAgentRegistrar
                  ().getClientFullName(client.getId()));
          }
          if ((!isAdminSubject) && DEBUG)
          {
            debug("client isRemoteNode? "+client.isRemoteNode()+
                " appid: " + client.getAppid());
          }
            // only verify this if the received message is a system message;
            // a system message may be delivered to a system subscription or to a
            // temporary subscription intersecting the matched subject.
            if (isAdminSubject &&
                (bs == null || !(SessionConfig.isSystemSubject(bs.getSubject()) ||
                    matchSubject.isTemporary() && bs.getSubject().hasTemporary() && 
                    bs.getSubject().hasIntersect(matchSubject)) )) 
          {
            //we don't deliver it if the message is a system msg and
            //the subscription is not a system sub.
            if (DEBUG)
            {
                debug("dropping system message for " + client.getId());
            }
          }
          else
          {
            if (client.isRemoteNode()) 
            {
              // Remote nodes never receive a match on a SonicMQ subject.
              if (matchSubject.isSonicMQSubject())
              {
                continue;
              }
              boolean isGSAPublication = false;
                        
              IRoutingHandle rh = m.getRoutingHandle();
              if (rh.isGSAPublication()) 
              {                      
                isGSAPublication = true;
              }
              
              // Remote-node delivery is refused for interbroker publishers. From remote brokers,
              // only GSA publications are refused, and only when forwarding is disabled. From
              // clients, only sessions below version 25 are refused.
              if ( publisher != null && 
                  // block interbroker sessions
                ( ( InterbrokerHook.isSet() && publisher.isInterbroker() ) ||
                  // if from a remote broker block GSA publications unless forwarding is enabled,
                  // otherwise block publishers with older session versions
                  ( publisher.isRemoteBroker() ? 
                    isGSAPublication && !m_reg.getGSManager().isForwardingEnabled() :
                    (publisher.getClientSessionVer() < 25) 
                  )
                )
                 )
              {
                continue;
              }
              
              
              if (isGSAPublication && rh.isNodeInPath(client.getTargetNodeName()) )
              {                    
                // loop routing is prevented, so that there is NOT a message
                // storm                    
                if (DEBUG)                    
                {                        
                  debug( "LOOP ROUTING detected, stop routing to "                                
                    +                                   client.getTargetNodeName());                    
                }                
                continue;                              
              }
              
            }

            // if there are selectors then validate them - note that subselector checks for system subjects will always
            // return true
            if( isAdminSubject || selectorCheckAlreadyDoneForCWADSProxy || match instanceof GroupSubscription || bs == null || 
                !bs.hasSelectors() || !bs.getSelectorAtBroker() ||
                 bs.isMessageForSubscription(m) )
            {
              // The selector check is skipped for admin subjects, group matches, subscriptions
              // without broker-side selectors, and CWADS redirects that were already checked.
              m_reg.getGSManager().onSubjectMatch(bs, m);

              if ((bs==null)&&(client.isGroupSubscription()))
              {
                      matchLabel = ((GroupSubscriptionClientContext)client).getGroupDeliveryLabel();
              }
              else if ((bs==null)&&(client.isGroupSubscriptionMember()))
              {
                      matchLabel = client.getGroupSubscriptionCC().getGroupDeliveryLabel();
              }
              else if(bs!=null)
              {
                      matchLabel = bs.getMsgDeliveryLabel( m );
              }
              else
              {
                throw new EAssertFailure("bs cannot be null when client is not a group subscription");
              }
                                          
              // prepareToSend returns false when this client already took the message in this
              // dispatch. Each client is therefore listed once, and its matches are merged later.
              if (!client.prepareToSend(m, matchLabel, targetClients != null, 
                                        dispatchId, matchSubject))
              {
                if (DEBUG) 
                {
                  debug("removing duplicate subscription for "+client.getId());
                }
              }
              else 
              {
                // Client will be undo pub dispatched later.
                matchClients.addElement(client);
              }
            }
          }
        }
      }
    }
    
    //Reset vectors
    relClients.m_count = 0;
    guarClients.m_count = 0;
    ptpClients.m_count = 0;
    
    // reset Subjects m_protected in the Mgram to false
    if( fullSubject.isMultiSubject() )
      m.setSubject( m.getSubject(), 4);
    
    //Now loop through all the subscribers placing them for
    //delivery in the appropriate vector.
    for (int i = 0; i < matchClients.m_count; i++)
    {
      IClientContext cc = (IClientContext) matchClients.m_data[i];
      if (cc != null)
      {
                // A client's merged label and subject filter from all its matches decide its
                // delivery list. An empty subject filter means none of its sub-subjects remain, so
                // the client is skipped.
                BaseClientContext.MergeScratchPad msp = cc.getMergeScratchPad(dispatchId);
                matchLabel = msp.m_deliveryLabel;
        if (msp.m_subjectFilter  != null) {
            // skip a client whose subject filter has no subjects left to deliver
            if (msp.m_subjectFilter.size() == 0) {
                continue;
            }
            ISubjectFilter sf = new SubjectFilter(msp.m_subjectFilter);
            m.getBrokerHandle().addSubjectFilter(cc.getSubjectFilterId(), sf);
        }
        
        cc.notifyPubDispatch();
        if (DEBUG            &&
            !m.getSubject().isSystem() &&
            !BrokerComponent.isManagementSubject( m.getSubject().getSubjectString()) ) {
            System.out.println("Match for message to " + m.getSubject() + " -- " + cc.getUid() + "/" + cc.getAppid());
        }
        // Add group subscription info for this recipient
        LBSTrackingInfo groups = null;
        
        if( cc.isInterbroker() && scratch.m_groupSubscriptionsByNeighbor != null )
        {
          groups = (LBSTrackingInfo)scratch.m_groupSubscriptionsByNeighbor.get( cc.getId() );
          if (DEBUG)
          {
            debug("adding group subscription info " + groups + " to recipient wrapper for neighbor " + cc);
          }
        }
                
        // The order of the tests matters: remote nodes first, then discardable messages, then
        // guaranteed admin recipients, then persistent or replicated recipients, and reliable
        // delivery for the rest.
        if (cc.isRemoteNode()) {
          ptpClients.addElement(cc, matchLabel);
          scratch.m_xonce = true;
          if (m.isJMSPersistent())
          {
            scratch.m_persist = true;
          }
        }
        else if (m.isDiscardable())
        {
          relClients.addElement(cc, matchLabel, groups);
        }
        // push guaranteed admin clients to guarClients to allow them to
        // receive internal system messages
        else if (matchLabel.isGuaranteed() && isAdminSubject) // for admin client
        {
          guarClients.addElement(cc, matchLabel, groups);
          scratch.m_persist = true;
        }
        else if (matchLabel.isPersistent() ||
           (m.isNonPersistentReplicated() && 
            ((cc.isXOnce() && (cc.getClientSessionVer() >= 28)) || (matchLabel.isGuaranteed() && !isAdminSubject))))  
        {
          // If any client is persistent or non-persistent replicated, then 
          // the message should be guaranteed
          guarClients.addElement(cc, matchLabel, groups);
          scratch.m_xonce = true;
          // persist is set for JMS-persistent messages, except for non-persistent replicated ones
          // on a broker that is not replicated.
          if (m.isJMSPersistent() && ((m.isNonPersistentReplicated() == false) || Config.REPLICATED)) {
            scratch.m_persist = true;
          }
        }
        else
        {
          // If conditions above are not valid, then the message can be
          // lazily delivered.
          relClients.addElement(cc, matchLabel, groups);             
        }

        // Tracked clients later receive their collected batch through sendBatch.
        if( trackClients )
          scratch.m_clients.put(cc,cc);
      }
    } // end loop

  }  
   
  /**
   * Locks the message dispatch.  This method is used by interbroker
   * to suspend dispatching of new messages.
   * 
   * It is important that this method is nested; that is,
   * if the message dispatch has been locked two times, it must
   * be unlocked twice before processing of new messages will
   * resume.
   * 
   * This method will not return until all currently pending
   * message dispatches have completed.
   * 
   * @see #unlockPubDispatch
   */
  public void lockPubDispatch(){
    // An interrupt during wait() is only remembered. The loop keeps waiting until no dispatch is
    // pending, and the interrupt is re-asserted after the monitor is released, so lockPubDispatch
    // never returns early with dispatches still in flight.
    boolean interrupted = false;
    
    // Raising the lock count first makes new startPubDispatch callers wait. This call then waits
    // for dispatches already counted to finish. Lockers and dispatchers wait on the same monitor,
    // so every notifyAll wakes both kinds, and each rechecks its own loop condition.
    synchronized(m_pubDispatchLock){
      m_dispatchLockCount++;
      
      // if outstanding publishes, relinquish ownership of queue & wait
      while( m_pendingDispatchCount > 0 ){
        interrupted = tryPubDispatchLockWait(interrupted);
      }
    }  // end sync
    
    if( interrupted ){
      Thread.currentThread().interrupt();
    }
  }  // end lockPubDispatch
  
  
  
  /**
   * Unlocks the dispatch lock (user must have previously invoked
   * lockPubDispatch to lock the dispatch).
   */
  public void unlockPubDispatch(){
    // Every lockPubDispatch must be paired with exactly one unlockPubDispatch. An extra unlock is
    // logged and the count is clamped at zero instead of throwing, so dispatching is never held
    // off by a negative count.
    synchronized (m_pubDispatchLock){
      m_dispatchLockCount--;
      if (m_dispatchLockCount < 0){
        // this should never happen!
        m_dispatchLockCount = 0;
        Throwable t = new EAssertFailure( this + ": ERROR negative dispatchLockCount!" ); //$NON-NLS-1$
        BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE );
      }
      
      // Only the outermost unlock of a nested lock wakes the dispatchers blocked in
      // startPubDispatch. With two locks taken, the first unlock leaves dispatch suspended.
      if (m_dispatchLockCount == 0){
        m_pubDispatchLock.notifyAll();
      }
    }
  }  // end unlockPubDispatch
  
  
  
  /**
   * Starts message dispatch.  This method blocks if dispatch
   * of messages is currently locked (via lockPubDispatch).
   * 
   * Note that we simply keep a count of pending dispatches
   * since we don't modify any global state.
   * 
   * @see #finishPubDispatch
   * @see #lockPubDispatch
   * @see #unlockPubDispatch
   */
  private final void startPubDispatch(){
    boolean interrupted = false;
    
    synchronized( m_pubDispatchLock ){
      // don't count ourselves as pending while the dispatch is locked
      while( m_dispatchLockCount > 0 ){
        interrupted = tryPubDispatchLockWait(interrupted);
      }
      
      // The pending count is raised only while no lock is held. A dispatch started during a lock
      // is therefore never counted, and lockPubDispatch does not wait on it.
      m_pendingDispatchCount++;
    }
    
    if( interrupted ){
      Thread.currentThread().interrupt();
    }
  }  // end startPubDispatch
  
  
  
  /**
   * Performs wait() on the publish dispatch mutex.
   * 
   * @param interruptedParam
   *          previous interrupt state.
   * 
   * @return true if thread was interrupted or previous
   *              interrupt state was true; false otherwise.
   */
  private boolean tryPubDispatchLockWait(boolean interruptedParam){
    boolean interrupted = interruptedParam;   
    try{
      // wait() can also return without a notify. Both callers loop on their own condition, so this
      // method only reports interruption.
      m_pubDispatchLock.wait();
    }catch( InterruptedException ie ){
      interrupted = true;
    }
    
    return interrupted;
  }  // end tryPubDispatchLockWait
  
  
  
  /**
   * Finishes message dispatch.
   * 
   * @see #startPubDispatch
   * @see #lockPubDispatch
   * @see #unlockPubDispatch
   */
  private final void finishPubDispatch(){
    synchronized (m_pubDispatchLock){
      // This must be called exactly once for each startPubDispatch, normally from a finally block.
      // A negative count throws because it means a start and a finish were not paired.
      m_pendingDispatchCount--;
      if( m_pendingDispatchCount < 0 ){
        throw new EAssertFailure( this + ": ERROR negative pendingDispatchCount!" ); //$NON-NLS-1$
      }
      
      // Reaching zero releases any lockPubDispatch caller that is waiting for outstanding
      // dispatches.
      if( m_pendingDispatchCount == 0 ){
        m_pubDispatchLock.notifyAll();
      }    
    }
  }  // end finishPubDispatch
  
  

  /**
   * Records the delivery information of an already logged message
   * in the GuarMsgEvt of its tracker.
   */
  private void setDeliveryInfo( AgentGuarMsgTracker tracker,
				RecipientVector guarClients,
				RecipientVector ptpClients,
				long[] ptpTrackingNums,
				boolean xonce,
				LongHashTable proxyRecipsTable,
				PublishLimiter pubLimiter,
				IMessageProtection mp,
				boolean cloneProxyRecipsTable,
				LongHashTable subjectFilters,
				LongHashTable proxyLBSRecipsTable)
  {
    // The lock order is the tracker first, then its event.
    synchronized( tracker )
      {
      GuarMsgEvt guarEvt = tracker.getEvent();

      tracker.setHasDeliveryListEvt();

      synchronized( guarEvt )
      {
        guarEvt.setDeliveryInfo( guarClients, ptpClients, ptpTrackingNums, xonce, proxyRecipsTable, cloneProxyRecipsTable, subjectFilters, proxyLBSRecipsTable );

                  // Once its delivery info is recorded, the logged event is no longer treated as
                  // transacted.
                  if (guarEvt.isTransacted()) {
                    guarEvt.setNonTransacted();
                  }
                  guarEvt.setAMPHandle(new AMPHandle(this)); 
                  guarEvt.setPubLimiter(pubLimiter);
                  guarEvt.setMessageProtection(mp);
      }
    }
  }
  
  /**
   * Delivers the message to the guaranteed, reliable and queue
   * recipients collected in the scratch pad, logging it when needed.
   */
   // MESSAGE DELIVERY STARTS HERE
  private void deliver(IMgram rcvdMgram, 
                       AMPScratchPad scratch,
                       boolean sendAck,
                       boolean guarMsgEvtAlreadyLogged,
                        AgentGuarMsgTracker[] subMgramTrackers)
  {
    RecipientVector guarClients = scratch.m_guarClients;
    RecipientVector relClients = scratch.m_relClients;
    RecipientVector ptpClients = scratch.m_ptpClients;
    PublishLimiter pubLimiter = scratch.m_pubLimiter;
    IClientContext publisher = scratch.m_publisher;
    boolean xonce = scratch.m_xonce;
    boolean persist = scratch.m_persist;
    IMessageProtection mp = scratch.m_mp;
    
    try{
      // mgram for durable pubsub recipients
      IMgram guarMgram;
      
      // mgram for reliable recipients
      IMgram relMgram;
      
      IMgram ptpMgram;
      AgentGuarMsgTracker tracker = null;
      
      
      // Per-sub-mgram trackers only belong to a batch. Any other mgram type passed with them is an
      // internal error.
      if (subMgramTrackers != null && rcvdMgram.getType() != 27)
      {
        throw new EAssertFailure("Multiple trackers can only be associated with mgrams of BATCH type");
      }
      boolean processMultipleTrackers = subMgramTrackers != null;

      // If the message is being delivered directly from the log,
      // reuse the tracker of the logged message
      if (guarMsgEvtAlreadyLogged && !scratch.m_dmqOverride && !scratch.m_ddqOverride)
      {
        // With a dmq or ddq override the logged event is not reused. A new GuarMsgEvt is built
        // below and handed to moveMsgToTopic instead.
        long trkno = rcvdMgram.getGuarenteedTrackingNum();
        try {
          tracker = AgentGuarMsgTracker.getTracker(trkno);
        } catch (ETrackingNumNotFound e) {
            throw new EAssertFailure("Transacted message from log; can't find tracker "+trkno, e);

          }
          
          if (tracker == null) {
              throw new EAssertFailure("No tracker for TxnPublish from log; subj= "+rcvdMgram.getSubject());
          }
          if (persist == false && tracker != null)
          {
            // No consumer persists the message: invalidate the tracker
            // so that the message is removed from the log.
            tracker.canceled();
            cancelSubMgramTrackers(processMultipleTrackers, subMgramTrackers);
            if( (debugFlags & 0x800) != 0 )
              debug("newMgram: log-based transactedpublish; persist=false; message removed from log; tid= "+rcvdMgram.getBrokerHandle().getTxnPublishTid()+" trk= "+tracker.getTracking());
            tracker = null;
          }
      }
      
      ptpMgram = null; // added for ptp recipients
      // The queue copy is cloned before placeMessageKey runs, and before rcvdMgram may be reused
      // and protected as the reliable copy. Queue delivery therefore starts from the message as
      // received.
      if (ptpClients.m_count > 0)
        ptpMgram = (IMgram) rcvdMgram.protectedClone();
      
      placeMessageKey(rcvdMgram, mp, scratch);

      
      if( rcvdMgram.isGuarenteed() )
      { // check for GUARANTEED Message
        relMgram = null;
        if( relClients.m_count > 0 ) 
        {
          // Guaranteed input: reliable recipients get a clone downgraded to reliable, including
          // every sub-mgram of a batch. Guaranteed recipients keep the original.
          relMgram = (IMgram) rcvdMgram.protectedClone();
          relMgram.setReliable();
          if (relMgram.getType() == 27)
          {
            Iterator iter = relMgram.getBatchHandle().getBatchIterator();
            while (iter.hasNext())
            {
              ((IMgram)iter.next()).setReliable();
            }
            relMgram.getBatchHandle().syncBatch();
          }
          handleMessageProtection(relMgram, mp);
          relMgram.sync();
        }  
        guarMgram = rcvdMgram;
      }  // end GUARANTEED message
      
      else
      { 
      	// we use guarMgram and relMgram because, should there be
      	// clients of both types we must not send recipients of other
      	// types messages for which we've changed the replyTo  

      	// Note that setDBTracking may later be called to set the db
      	// tracking # within relMgram to allow previous messages to
      	// be cleared from the log
      	
      	// make Mgram for guaranteed recipient delivery
      	guarMgram = null;
      	if( guarClients.m_count > 0 ) 
      	{  
      		guarMgram = (IMgram)rcvdMgram.protectedClone();
      	}
      	
      	// make Mgram for reliable recipient delivery
      	relMgram = null;
      	if( relClients.m_count > 0 )
      	{
      	    relMgram = rcvdMgram;
      	    if (relMgram.getType() == 27)
          {
      	      relMgram.getBatchHandle().syncBatch();
          }
      	    handleMessageProtection(relMgram, mp);
      	    relMgram.sync();
      	}
      }

      // The publisher is owed a guaranteed ack only for a guaranteed, non-transactional publish
      // from a client that asks for guaranteed acks.
      boolean needsGuarAck = (rcvdMgram.isGuarenteed() &&
                             publisher != null &&
                             publisher.needsGuarAck() &&
                             !rcvdMgram.getBrokerHandle().isTransactionalPublish());

      // No guaranteed or queue recipients: ack or reject the message and
      // deliver it to the reliable recipients only.
      if (guarClients.m_count == 0 && ptpClients.m_count == 0)
      {
        // A request that nobody can receive is rejected with an error ack. Its logged tracker and
        // any sub-mgram trackers are canceled, so nothing stays in the log for it.
        if (rcvdMgram.isGuarenteed() || rcvdMgram.isRejectable())
        {
          if (relClients.m_count == 0 && rcvdMgram.isRequest())
          {
            if (publisher != null && (sendAck || rcvdMgram.isRejectable()))
            {
              if (DEBUG)
                debug("No subscribers for subject " + rcvdMgram.getSubject());
              publisher.sendErrorAck(rcvdMgram, (short) -14, false);
            }
            if (tracker != null && rcvdMgram.isGuarenteed())
            {
              tracker.canceled();
              cancelSubMgramTrackers(processMultipleTrackers, subMgramTrackers);
              if( (debugFlags & 0x800) != 0 )
                debug("newMgram: log-based transactedpublish; No subscribers for subject "+
                      rcvdMgram.getSubject()+" tid= "+rcvdMgram.getBrokerHandle().getTxnPublishTid()+
                      " tracker = "+tracker.getTracking());
              tracker = null;
            }
            return;
          }
          if (publisher != null && sendAck && rcvdMgram.isGuarenteed())
          {
            publisher.sendAck(rcvdMgram.getGuarenteedTrackingNum(), rcvdMgram,
                              rcvdMgram.getBrokerHandle().getRedirectAckTarget());
          }
          // A successor is treated as a duplicate. Unless group redelivery is allowed, it is
          // dropped after the ack and the dispatch marks on the matched clients are undone.
          if (rcvdMgram.isSuccessor() && !scratch.m_gsRedeliveryOk)
          {
            if (DEBUG)
              debug("discarding duplicate message");
            scratch.undoPubDispatch();
            return;
          }
        }
        if (relClients.m_count > 0)
        {
          checkScratchOverrides(rcvdMgram, scratch);
          sendSecuredToClients(relClients, relMgram, pubLimiter, 
                               scratch.m_groupSubscriptionsByNeighbor);
        }
        return;
      }

        long[] ptpTrackingNums = null;
        
              // Only for ptp:
        if (ptpClients.m_count > 0) 
            {
                long origTracking = 0;
          // Discardable queue messages get neither tracking numbers nor a queue space reservation.
          if( !ptpMgram.isDiscardable() )
          {
                // we may need to track recipients of PTP mgram
            boolean needTracking = rcvdMgram.isGuarenteed(); // depend on org mgram
            if( needTracking )
            {
              // orig tracking may be already assigned for remote-remote 
              // multi-hops routing.
              if(tracker != null)
              origTracking = tracker.getOrigTracking();
              else
              origTracking = rcvdMgram.getGuarenteedTrackingNum();
            }
            
            // reserve queue limiter before placing in each queue
            if(DEBUG)debug("Reserving queue space for "+ptpClients.m_count+" queue recipients"); //$NON-NLS-1$
            // ptpMgram is prepared against the first queue recipient with makeClone false, so the
            // shared clone itself is changed. Space is then reserved for all queue recipients.
            // deliverToQueues later clones it once per recipient.
            preparePtpMgram( ptpMgram, (RecipientWrap) ptpClients.m_data[0], origTracking, needTracking, false );

            // No space is reserved under a dmq override. Otherwise a failed reservation abandons
            // the whole delivery, topic recipients included, after undoing the dispatch marks.
            if( !scratch.m_dmqOverride && !m_qproc.reserveQSpace(ptpMgram, publisher, ptpClients) )
            {
              if(DEBUG){
                debug("Not sufficient queue space");
              }
              scratch.undoPubDispatch();
              return;
            }
            
            // allocate tracking numbers for the queue recipients
            ptpTrackingNums = new long[ptpClients.m_count];
            for (int ii = 0; ii < ptpTrackingNums.length; ++ii)
            {
              // Each queue recipient gets its own log sequence number, kept to the low 48 bits by
              // the mask.
              ptpTrackingNums[ii] = m_reg.getLogManager().allocSeqNo() &
                     0xffffffffffffL;
            }
          
          }
            }
        // prepare to log message recipients
          if (persist)
         {
          // Broker-to-broker guaranteed acks are needed only when xonce is set and the message is
          // guaranteed.
          boolean needIBGuarAck = (xonce && 
                                   scratch.m_publisher != null && 
                                   rcvdMgram.isGuarenteed() &&
                                   InterbrokerHook.isSet() &&
                                   scratch.m_publisher.isInterbroker());        
          boolean needRBGuarAck = (xonce && 
                  scratch.m_publisher != null && 
                  rcvdMgram.isGuarenteed() && 
                  scratch.m_publisher.isRemoteBroker());
          
          boolean isFTPublisher = rcvdMgram.isGuarenteed() && publisher != null && publisher.needsGuarAck();
          boolean hasGuarSubs = guarClients != null && guarClients.m_count > 0;
          boolean isBrokerPublisher = needIBGuarAck || needRBGuarAck;
          boolean hasAnyFTSubs = false;
          
          // Check whether a broker-published message has any failure tolerant subscribers
          if (isBrokerPublisher && hasGuarSubs)
          {
              for (int i = 0; i < guarClients.m_count; i++) 
              {
                  RecipientWrap rw = (RecipientWrap)guarClients.m_data[i];
                  IClientContext recipient = ( rw != null ? rw.getClient() : null );
                  if (recipient != null && recipient.isXOnce())
                  {
                      hasAnyFTSubs = true;
                      break;   
                  }
              }
          }
          
          // Delivery waits for the log flush when forced, when the broker is replicated and has
          // guaranteed subscribers, or under xonce recovery. In the xonce recovery case it also
          // needs a guaranteed-ack publisher, or a broker publisher with at least one xonce
          // subscriber.
          boolean deliverOnFlush = (scratch.m_forceDeliverOnFlush 
                                     || Config.REPLICATED && hasGuarSubs 
                                     || Config.XONCE_RECOVERY && hasGuarSubs && (isFTPublisher || isBrokerPublisher && hasAnyFTSubs));
          
          deliverOnFlush = isDeliverOnFlush(rcvdMgram, deliverOnFlush);
          boolean deliverNow = !deliverOnFlush;
          DeliveryListEvt delivEvt;
          if( guarMsgEvtAlreadyLogged && !scratch.m_dmqOverride && !scratch.m_ddqOverride){
            // guarMsgEvt already logged.
            delivEvt = new DeliveryListEvt(tracker.getEvent(), tracker.getTracking(),
                                           (xonce ? guarClients: null),
                                            ptpClients, ptpTrackingNums, deliverOnFlush, 
                                            scratch.m_proxyRecipsTable, rcvdMgram.getBrokerHandle().getSubjectFilters(),
                                            scratch.m_groupSubscriptionsByNeighbor );
            
            // The event already in the log receives the recipient lists. The DeliveryListEvt
            // records the same lists in the log.
            setDeliveryInfo( tracker, guarClients, ptpClients, ptpTrackingNums, xonce, 
                scratch.m_proxyRecipsTable, scratch.m_pubLimiter, scratch.m_mp, false,
                delivEvt.getSubjectFilters(),
                scratch.m_groupSubscriptionsByNeighbor );
                       

            if( processMultipleTrackers )
            {
              // Persistent sub-mgram trackers get the delivery info with cloneProxyRecipsTable
              // true. Non-persistent sub-mgrams were never logged, so their trackers are canceled.
              for( int ii = 0; ii < subMgramTrackers.length; ++ii )
              {
                if( subMgramTrackers[ii].getEvent().getMessage().isJMSPersistent() )
                {
                  setDeliveryInfo( subMgramTrackers[ii], guarClients, ptpClients, ptpTrackingNums, xonce,
                                   scratch.m_proxyRecipsTable, scratch.m_pubLimiter, scratch.m_mp, true,
                                   delivEvt.getSubjectFilters(),
                                   scratch.m_groupSubscriptionsByNeighbor);
                }
                else
                {
                  // non persistent sub message is not logged
                  subMgramTrackers[ii].canceled();
                }
              }
            }
            
            m_reg.getLogManager().addEvent(delivEvt, deliverOnFlush || !rcvdMgram.getBrokerHandle().isTransactionalPublish());
            if( (debugFlags & 0x800) != 0 && rcvdMgram.getBrokerHandle().isTransactionalPublish() )
              debug("newMgram: created DeliveryListEvt tid= "+rcvdMgram.getBrokerHandle().getTxnPublishTid()+
              " trk = " + tracker.getTracking() + " xonce= "+xonce+
              " numguarClients= "+guarClients.m_count+" numptpClients= "+
              ptpClients.m_count+" subj= "+rcvdMgram.getSubject());

            // With deliverOnFlush set, delivery is left to the logged event; deliverMsg is called
            // here only when it is not set.
            if (deliverNow)
              delivEvt.deliverMsg();
          }
          else
          {
            GuarMsgEvt evt = null;

            evt = new GuarMsgEvt(guarMgram, relMgram, guarClients, ptpClients, ptpTrackingNums, publisher, xonce, deliverOnFlush, needsGuarAck || needIBGuarAck || needRBGuarAck, needIBGuarAck, needRBGuarAck, mp, pubLimiter, new AMPHandle(this), scratch.m_proxyRecipsTable, rcvdMgram.getBrokerHandle().getSubjectFilters(), 
                                 scratch.m_groupSubscriptionsByNeighbor);
            
            if(!scratch.m_dmqOverride && !scratch.m_ddqOverride) {

              // The flushing of this event may be delayed if there is a single started
              // guaranteed recipient without pending messages.
              if (Config.LOG_FLUSH_DELAY > 0 && guarClients.m_count == 1 && ptpClients.m_count == 0){
                RecipientWrap single = (RecipientWrap)guarClients.m_data[0];
                if (single != null){
                  IClientContext cc = single.getClient();
                  if (cc != null && cc.getPendingGuarCount() <= 0 && cc.isStarted() && !deliverOnFlush){
                    evt.setCanBeDelayed(true);
                  }
                }
              }
              
              m_reg.getLogManager().addEvent(evt, deliverOnFlush || !rcvdMgram.getBrokerHandle().isTransactionalPublish());
            }else{
              // Under a dmq or ddq override the event is not added to the log here. The message is
              // synced and passed to moveMsgToTopic with the event, and deliverMsg below is
              // skipped.
              guarMgram.sync();
              m_reg.getQMsgStateMgr().moveMsgToTopic(rcvdMgram, evt, true, true);
            }

            evt.createTracker();
            tracker = evt.getTracker();

            if (deliverNow && !scratch.m_dmqOverride && !scratch.m_ddqOverride)
              evt.deliverMsg();
          }

          
          // tracker created; set up dbSeqNo in relMgram
          if( guarClients.m_count >0 && relClients.m_count > 0 ) 
          { 
          // A batch's reliable copy is tagged from the event sequence number + 1. Example: an
          // event at 500 tags its sub-mgrams 501, 502 and so on, while a single mgram is tagged
          // 500.
          if (relMgram.getType() != 27)
            setDBTrackingInRelMgram(relMgram, tracker.getEvent().getSeqNo());
          else
            setDBTrackingInRelMgram(relMgram, tracker.getEvent().getSeqNo() + 1);
          
          }

        }
        else  // not persistent; we still need to deal with msg ack
        { 
            if( publisher != null && rcvdMgram.isGuarenteed() && sendAck )
              publisher.sendAck( rcvdMgram );

            // dmq overflow: Now force writethrough of event for
            // redelivery consistency (don't use lock)
            if(scratch.m_dmqOverride || scratch.m_ddqOverride)
            {
              m_reg.getQMsgStateMgr().moveMsgToTopic(rcvdMgram, null, true, true);
            }

            if( scratch.m_proxyRecipsTable != null && guarMgram != null )
            {
              guarMgram.getBrokerHandle().setProxyRecipsTable( scratch.m_proxyRecipsTable );
            }

            // assign tracking numbers and deliver to guaranteed recipients
            if (guarClients.m_count > 0)
            {
                // assign a tracking number here for each sub subject
                int subjectTrackingCount = 1;
                // Tracking numbers are allocated in one block of 1 + sub-subject count per mgram.
                // Example: an atomic batch of 5 with 3 sub-subjects allocates (5 + 1) * 4 = 24
                // numbers; the batch takes the first 4 and its sub-mgrams start 4 later. A
                // non-atomic batch allocates 5 * 4 = 20, and its sub-mgrams start at the first
                // number.
                ISubject subject = guarMgram.getSubject();
                if ( subject.isMultiSubject() ) 
                {
                    subjectTrackingCount += guarMgram.getSubject().getMultiSubjectCount();
                }
                long logSeqNo = -1;
                long firstLogSeqNo;
                
                // handling BATCH mgram here
                if (guarMgram.getType() == 27)
                {
                    int batchSize = guarMgram.getBatchHandle().getBatchSize();
                    
                    if (guarMgram.getBatchHandle().isAtomic())
                    {
                        logSeqNo = 
                            m_reg.getLogManager().allocMultipleSeqNos(
                                (batchSize + 1) * subjectTrackingCount);
                    }
                    else
                    {
                        logSeqNo = 
                            m_reg.getLogManager().allocMultipleSeqNos(
                                batchSize * subjectTrackingCount);
                    }
                    guarMgram.getBatchHandle().syncBatch();
                    LongHashTable proxyTable = null;
                    if (guarMgram.getBatchHandle().isAtomic())
                    {
                        checkMultiSubject(guarMgram, logSeqNo, subject);
                        logSeqNo += subjectTrackingCount;
                    }
                    else
                    {
                    	//only need to assign subject tracking numbers here in the case
                    	//where the batch isn't atomic
                		if (subject.isMultiSubject())
                		{
                			guarMgram.getBrokerHandle().assignSubjectTrackingNumbers(0);
                		}
                        proxyTable = guarMgram.getBrokerHandle().getProxyRecipsTable();
                    }
                    
                    firstLogSeqNo = logSeqNo;

                    Iterator iter = guarMgram.getBatchHandle().getBatchIterator();
                    while (iter.hasNext())
                    {
                        IMgram subMgram = (IMgram)iter.next();
                        //Set proxy table in each subMgram so that individual tracking numbers can be
                        //assigned without impacting one another.
                        subMgram.getBrokerHandle().setProxyRecipsTable(proxyTable);
                        checkMultiSubject(subMgram, logSeqNo, subject);
                        logSeqNo += subjectTrackingCount;
                    }
                }
                else //Non BATCH mgram
                {
                    logSeqNo = 
                        m_reg.getLogManager().allocMultipleSeqNos( subjectTrackingCount );
                    firstLogSeqNo = logSeqNo;
                    checkMultiSubject(guarMgram, logSeqNo, subject);
                }

                handleMessageProtection(guarMgram, mp);
                guarMgram.sync();
                sendSecuredToClients(guarClients, guarMgram, pubLimiter, 
                                     scratch.m_groupSubscriptionsByNeighbor);
                
                if (relClients.m_count > 0)
                {
                    // Reliable copies are tagged starting at the first allocated number.
                    setDBTrackingInRelMgram(relMgram, firstLogSeqNo);
                }
            }
        }  // end else
     
      // Reliable recipients of a guaranteed successor are skipped as duplicates, the same check as
      // in the path with no guaranteed or queue recipients.
      if( relClients.m_count > 0 )
      {
        if( rcvdMgram.isGuarenteed() )
        {
              if (rcvdMgram.isSuccessor()  && !scratch.m_gsRedeliveryOk)
          {
            if (DEBUG)
              debug("Discarding duplicate message for rel subs. (guarClients.m_count > 0)");
            AMPScratchPad.undoPubDispatch(relClients);
          }
          else
            sendSecuredToClients(relClients, relMgram, pubLimiter, 
                                 scratch.m_groupSubscriptionsByNeighbor);
        }
        else
          sendSecuredToClients(relClients, relMgram, pubLimiter, 
                               scratch.m_groupSubscriptionsByNeighbor);
      }  // end if 1+ discardable recipients

              // now deliver to queue recipients
      if( ptpClients.m_count > 0 ) 
      {
        if(DEBUG)debug("Delivering message to "+ptpClients.m_count+" queue recipients"); //$NON-NLS-1$
        ptpMgram.getRoutingHandle().setRouting(rcvdMgram.getRoutingHandle().getAllRoutingString());           
        deliverToQueues(ptpMgram, publisher, ptpClients, ptpTrackingNums, tracker);
      }      
      
    } catch (ESecurityGeneralException sec) {
          // Any failure is only logged. Recipients already served keep the message, and no error
          // ack is sent to the publisher from here.
          BrokerComponent.getComponentContext().
              logMessage(prAccessor.getString("STR011"), sec, Config.WARNING );
    } catch (Throwable t) {
        BrokerComponent.getComponentContext().
            logMessage( t, Config.WARNING );
    }
  }  // end deliver()
 
  private boolean isDeliverOnFlush(IMgram rcvdMgram, boolean deliverOnFlushParam)
  {
    boolean deliverOnFlush = deliverOnFlushParam;
    // Without replication, a non-persistent replicated message never waits for the log flush,
    // whatever the caller computed.
    if(Config.REPLICATED == false && // only in non-replicated implementation.
       rcvdMgram.isNonPersistentReplicated())
    {
      deliverOnFlush = false;
    }
        return deliverOnFlush;
    
  }
  
  private static void cancelSubMgramTrackers(boolean processMultipleTrackers, AgentGuarMsgTracker[] subMgramTrackers)
    {
    if (processMultipleTrackers)
      {
      for (int ii = 0; ii < subMgramTrackers.length; ++ii)
      {
        subMgramTrackers[ii].canceled();
      }
    }
  }
  
  private static void checkMultiSubject(IMgram guarMgram, long logSeqNo, ISubject subject)
  { 
    // The guaranteed number and the subject tracking both start at logSeqNo, keeping only the low
    // 48 bits (0xffffffffffff is 2^48 - 1). The caller must have allocated 1 + sub-subject count
    // numbers starting there.
    guarMgram.setGuarenteed(logSeqNo & 0xffffffffffffL);
    if (subject.isMultiSubject())
    {
      guarMgram.getBrokerHandle().assignSubjectTrackingNumbers(logSeqNo & 0xffffffffffffL);
    }
  }

  private void checkScratchOverrides(IMgram rcvdMgram, AMPScratchPad scratch) throws InterruptedException
  {
    if(scratch.m_dmqOverride || scratch.m_ddqOverride){
      m_reg.getQMsgStateMgr().moveMsgToTopic(rcvdMgram, null, true, true);
    }
  }
  
  private void setDBTrackingInRelMgram(IMgram relMgram, long logSeqNoParam)
  {
    long logSeqNo = logSeqNoParam;
    // A batch's sub-mgrams take consecutive numbers, one each. Example: starting at 501, three
    // sub-mgrams get 501, 502 and 503. Each value is masked to the low 48 bits.
    if (relMgram.getType() != 27)
    {
      relMgram.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
    }
    else
    {
      Iterator iter = relMgram.getBatchHandle().getBatchIterator();
      IMgram subMgram = null;
      while (iter.hasNext())
      { 
        subMgram = (IMgram)iter.next();
        subMgram.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
        ++logSeqNo;
      }
      relMgram.getBatchHandle().syncBatch();
    }
    relMgram.sync();
  }

   // Make a ptp mgram and prepare for queue eventual delivery.
  private final IMgram preparePtpMgram( IMgram parentMgram, RecipientWrap ptpRecipient, long trackingNum, boolean needTracking, boolean makeClone ) {
     // Without a clone the parent itself is changed, including its QoP security attribute. A
     // cloned copy skips that security step.
     IMgram returnMgram = null;
     
     //only make clone when needed
 
     if (makeClone) {
         try {
                returnMgram = (IMgram)parentMgram.protectedClone();
            } catch (CloneNotSupportedException cnse) { }
        } else {
         returnMgram = parentMgram;
       
       if( Config.ENABLE_SECURITY && parentMgram.isSecure() ) {
         try {
           byte attr = handleQopSecurity(parentMgram, true, true);
           parentMgram.setSecurityAttribute(attr);
         } catch (EIntegrityCompromised ec) {
           // should never happen
         }
       }
     }
     
     // A failed clone is swallowed above and surfaces here as a NullPointerException.
     if (returnMgram == null) {
     throw new NullPointerException("IMgram returnMgram is null at " + getClass().getName() +
       ".preparePtpMgram(IMgram parentMgram, RecipientWrap ptpRecipient, long trackingNum, boolean needTracking, boolean makeClone)");
  }
      
     if (needTracking) {
         returnMgram.setGuarenteed( trackingNum );
     }
     
     if (returnMgram == null) {
     throw new NullPointerException("IMgram returnMgram is null at " + getClass().getName() +
       ".preparePtpMgram(IMgram parentMgram, RecipientWrap ptpRecipient, long trackingNum, boolean needTracking, boolean makeClone)");
  }
     
     // A discardable message never stays guaranteed in a queue copy.
     if (returnMgram.isDiscardable() && returnMgram.isGuarenteed()) {
         returnMgram.setReliable();
     }
  
  // save routing of the recipient's target node
  String nodeName = ptpRecipient.getTargetedNodeName();
  if( nodeName != null )
  {
          if (DEBUG) 
      debug("setRouting for current and dest node > "+ 
                Config.ROUTING_NODE_NAME+ " , "+ nodeName);
    
          // This node and the target node are each added to the path once. A pubsub copy gets the
          // GSA flag only when the target node is newly added.
          if ( !returnMgram.getRoutingHandle().isNodeInPath(Config.ROUTING_NODE_NAME) ) {
        returnMgram.getRoutingHandle().addNodeToPath(Config.ROUTING_NODE_NAME);
          }
    
          if ( !returnMgram.getRoutingHandle().isNodeInPath( nodeName ) )
          {
        returnMgram.getRoutingHandle().addNodeToPath( nodeName );
        if ( returnMgram.isPubSub()) {
          returnMgram.getRoutingHandle().setGSAPublication( true );
              }
          }
        }
  
        // Persistent copies that carry subject filters grow their limiter size by the subject's
        // memory length.
        if (parentMgram.getBrokerHandle().getSubjectFilters() != null && returnMgram.isJMSPersistent()) {
            returnMgram.setLimiterSizeIncrement(parentMgram.getSubject().memoryLength());
        }
  
       return returnMgram;
      }
    
    /**
     * Records delivery to a queue of a message and sends it
     * to the queue processor for delivery.
     *  
     * @param parentMgram Mgram we are processing.
     * @param publisher Sender of the mgram.
     * @param ptpRecipients List of queue recipients of this mgram.
     * @param ptpTrackingNums Tracking numbers of the queue recipients.
     * @param parentTracker Guaranteed tracker that will be notified when this message is acknowledged.
     * @throws InterruptedException  
     */
    private final void deliverToQueues( IMgram parentMgram, 
                      IClientContext publisher,
                      FastVector ptpRecipients,
                      long[] ptpTrackingNums,
                      AgentGuarMsgTracker parentTracker )
    throws InterruptedException
    {
        int numRecipients = ptpRecipients.m_count;

    String queueName = m_qproc.getRoutingQueue().getQueueName();
    IMgram ptpMgram = null;
    RecipientWrap rw = null;
    long tracking = 0;
    boolean reserveSpace = false;
    
    parentMgram.getSidebandDataReadOnly();
    
    // When called from deliver, ptpTrackingNums is null only for discardable messages, for which
    // needTracking is false.
    for ( int ii = 0; ii < numRecipients; ++ii ) {
      rw = (RecipientWrap) ptpRecipients.m_data[ii];
      if (ptpTrackingNums != null) {
        tracking = ptpTrackingNums[ii];
      }
        
      // use the tracking assigned to this queue if needed
      ptpMgram = preparePtpMgram( parentMgram, rw, tracking, !parentMgram.isDiscardable(), true  ); 
      // Each clone is detached from the parent's log event.
      ptpMgram.getBrokerHandle().setLogEvent(null);

      // apply the subject filter of this recipient
      long sfId = rw.hasClientContext() ? rw.getClient().getSubjectFilterId() : rw.getId();
      ISubjectFilter sf = ptpMgram.getBrokerHandle().getSubjectFilter(sfId);
      if (sf != null)
      {
        ISubject filtered = sf.filter(ptpMgram.getSubject());
        if (filtered == null)
        {
          SessionConfig.logMessage("Unable to deliver GSA message with no matching subjects!",
                                   new EAssertFailure(ptpMgram.getSubject().getJMSName()), SessionConfig.SEVERE);
        }
        ptpMgram.setSubject(filtered, 5);
        ptpMgram.getBrokerHandle().setSubjectFilters(null);
      }
      
        if( ptpMgram.isJMSPersistent() )
        {
              tracking = ptpMgram.getGuarenteedTrackingNum();            
          try {
            // A duplicate tracking key is logged, and delivery to the queue still goes ahead.
            new AgentQueueMsgTracker(tracking, parentTracker, ptpMgram, queueName);
          } 
          catch (EDuplicateKey dk) 
          {
            BrokerComponent.getComponentContext().
              logMessage(prAccessor.getString("STR010") + tracking, dk, 
                          Config.WARNING);
          }
            }
          
        // Space is reserved in the queue processor only for discardable parents. Non-discardable
        // ones already had space reserved by reserveQSpace in deliver.
        reserveSpace = parentMgram.isDiscardable();

        m_qproc.newMgram( ptpMgram, publisher, reserveSpace, true );
    }
  }  // end deliverToQueues()
  
  
  
  final byte handleQopSecurity(IMgram m, boolean skipChecks) 
    throws EIntegrityCompromised
  {
     return handleQopSecurity(m, skipChecks, false);
  }  
  
  final byte handleQopSecurity(IMgram m, boolean skipChecks, 
                         boolean enforceQueueAttribs) 
    throws EIntegrityCompromised
  {
    byte attributes = m.getSecurity();   
    int qop = 0;
    ISubject subject = m.getSubject();
    
    try {
      // do not encrypt or sign reply messages
      if (m.isReply())
      {
        return SecurityLogic.AttribsFromPrivate( 
          (byte)2, attributes);
      }

      // get subjects subscribers && determine QOP
      BrokerSearchResults bsr = new BrokerSearchResults();
      

      // The QoP comes either from configuration or from the subscriber search result.
      if (Config.USE_DEFAULT_QOP)
      {
        qop  =  Config.DEFAULT_QOP;
      }
      else
      {
        // If message is multi-subject and query
        // then do query subject wise.
        if (subject.isMultiSubject() && 
            SecurityLogic.isQuery(m.getSecurity()))
        {
            bsr.setQOPQuery();
        }
        
        m_reg.subscribers(subject, bsr);
        qop  =  retrieveProtection(bsr);
      }
      
      if( skipChecks ) {
        // No QOP mismatch checks on broker-broker forwarding.
        if(DEBUG) debug("remote qop = "+SecurityLogic.getPubAttr(m.getSecurity()));
        if(DEBUG) debug("local qop = "+qop);        
      }
      else if (SecurityLogic.isQuery(m.getSecurity())) {
   
        // is query only; verify that it is a valid query
        if ((!SecurityLogic.verifyQuery(m.getSecurity()))) {
          throw new EIntegrityCompromised(
            prAccessor.getString("STR013") //$NON-NLS-1$
            +"; attr= "+SecurityLogic.debugStringPrivate(m.getSecurity())+
                            "; subject is "+m.getSubject().getSubjectString());
          } 
        
        // hand off receiver QOP value to the sender
        if(!m.getBrokerHandle().isFromLog())
        {
            handleQopQuery(bsr, m, qop);
        }
      }
      else 
      {
          int RecvQop = SecurityLogic.getPubAttr(m.getSecurity());
        
          // check to see if security settings match; otherwise MUST respond.
          if (RecvQop != qop)
          {
              // A publisher below the required QoP is rejected, unless it is the admin connection,
              // which is told the required value instead.
              if (RecvQop < qop)
              {
                  if (!isAdminClientId(m.getBrokerHandle().getSenderID())) {
                        throw new EIntegrityCompromised(prAccessor.getString("STR014") //$NON-NLS-1$
                              +"; attr= "+SecurityLogic.debugStringPrivate(m.getSecurity())+
                                      "; subject is "+m.getSubject().getSubjectString());
                  }
                  m_reg.publishQop(m.getBrokerHandle().getSenderID(), 
                               (byte)qop, subject);
              }
              else 
              { 
                  // RecvQop > qop
                  // publish to sender what the receiver's qop is
                  if(!m.getBrokerHandle().isFromLog()){
                      // A publisher above the required QoP is accepted. Outside log replay, a new
                      // query is run and the sender is told the subscribers' value.
                      BrokerSearchResults bsrQuery = new BrokerSearchResults();
                      bsrQuery.setQOPQuery();       
                      m_reg.subscribers(subject, bsrQuery);
                      int queryQop = 0;
                      queryQop = retrieveProtection(bsrQuery);
                      handleQopQuery(bsrQuery, m, queryQop);
                  }
              }
          }
      }
       
      // Public attribute 4 is used when persisting to a queue, for PTP or type 11 messages, and
      // for pubsub to a remote node. Attribute 2 is used otherwise.
      if (enforceQueueAttribs) {
          // message persisted to queue
          return SecurityLogic.AttribsFromPublic( SecurityLogic.STAGE_BROKER_KEEP, (byte)qop);          
      }
      else if( m.isPTP() || (m.getType() == 11) ||
           (m.isPubSub() &&
            (m.forRemoteNode( Config.ROUTING_NODE_NAME )))
          )
      {
        // message published to queues or to a remote node
        return SecurityLogic.AttribsFromPublic( SecurityLogic.STAGE_BROKER_KEEP, (byte)qop);          
      }  

      return SecurityLogic.AttribsFromPublic( SecurityLogic.STAGE_BROKER_DELIVER, (byte)qop);
      

    } catch (ESecurityInvalidLogistics il) {
      // Invalid security logistics is treated as an internal assertion.
      throw new EAssertFailure("General Exception in handleQopSecurity: "+il ,  il); //$NON-NLS-1$
    }
    
  }

  private int retrieveProtection(BrokerSearchResults bsr) throws EIntegrityCompromised
  {
    int qop = 0;
    try
    {
       // Any failure reading the protection, including a null m_qop, is logged and rethrown as
       // EIntegrityCompromised.
       qop  =  bsr.m_qop.getProtection();
    } catch (Exception e)
    {
      BrokerComponent.getComponentContext().logMessage(e,
              Config.SEVERE );
      throw new EIntegrityCompromised(e.getMessage());                     
    }
    return qop;
  }
  
  private final void handleQopQuery(BrokerSearchResults bsr, IMgram m, int overallQop)
   {
    ISubject subject = m.getSubject();
    int qop = overallQop;
    try {            
        // A sender that is no longer registered is skipped without notice.
        IClientContext sender = m_reg.getClient(m.getBrokerHandle().getSenderID());
        
  	// Send an operation message instead of setting a fake QOP subscription when the client understands.
    	if (sender.getClientSessionVer() < 28)
    	{
      	// Pass off actual QOP value to the sender
      	m_reg.publishQop(m.getBrokerHandle().getSenderID(),(byte) qop, subject);
    	}
    	else
    	{
        // Session version 28 and later get an operation mgram of type 26. Its payload is a short
        // subject count followed, for each subject, by a QoP byte and the serialized subject.
        // Example: one subject gives short 1, one byte, one subject.
        IMgram update = MgramFactory.getMgramFactory().buildOperationMgram(26);

        ObjectOutput out = update.getPayloadOutputStreamHandle();
        WrappedDataOutputStream os = new WrappedDataOutputStream(out);

        try
        {
          if (subject.isMultiSubject())
          {
            out.writeShort(subject.getMultiSubjectCount());
          if (DEBUG)        
            debug("Sending MULTISUBJECT QOP update for: "+subject);
            // Entries for a multi-subject come from bsr.m_subjectQOPTable, filled by a QOP query
            // search.
            Iterator i = bsr.m_subjectQOPTable.keySet().iterator();
              while (i.hasNext())
              {
                ISubject s = (ISubject) i.next();
                IQop q = (IQop) bsr.m_subjectQOPTable.get(s);
                if (DEBUG)
                  debug("Sending QOP update for: " + s + ", qop: " + q.getProtection());
                 
                 out.writeByte(q.getProtection());
                s.writeToStream(os);
              }
          }
          else
          {
            out.writeShort(1);
            out.writeByte((byte)qop);
            subject.writeToStream(os);
          }
          
          os.close();
          out.flush();
         
          update.setPriority((byte)12);
          update.setMgramSecure(null);
          update.setSecurityAttribute( SecurityLogic.AttribsFromPublic(SecurityLogic.STAGE_BROKER_KEEP,  (byte) SecurityLogic.QOP_PRIVACY) );
        
          sender.sendThrough(update);
        }
        catch (IOException ioe)
        {
          BrokerComponent.getBrokerComponent();
        BrokerComponent.getBrokerComponent().logMessage("Error preparing qop update.",
                                                        ioe, BrokerComponent.getLevelSevere());
      }
    }
    } catch (EClientNotRegistered c) { }
   }

  private void placeMessageKey(IMgram rcvdMgram, IMessageProtection mp, AMPScratchPad scratch){
    if (Config.ENABLE_QOPSECURITY &&
        rcvdMgram.isSecure() && 
        rcvdMgram.getSecurity() != 0) {
        // allows for obtaining the message key from the mgram handle
      rcvdMgram.getBrokerHandle().placeMessageKey(mp, scratch.m_tempMessageKeyBuffer);
    }
  }
  
  private void handleMessageProtection(IMgram mgram, IMessageProtection mp) throws ESecurityGeneralException{
    boolean handled = false;
    
    // Non-secure mgrams pass unchanged. A header MAC takes precedence over a digest, and
    // encryption is applied only together with a digest.
    if (mgram.isSecure()) 
    {
      if (DEBUG) debug("handleMessageProtection for: "+mgram);
      // Check for header mac and call macHeaderWithMsgKey
      if (SecurityLogic.isMKeyMacHeader(mgram.getSecurity()))
      {
          mgram.getBrokerHandle().macHeaderWithMessageKey(mp);
          handled = true;
      }
      else if (SecurityLogic.isMKeyDigest(mgram.getSecurity()))
      {
        mgram.getBrokerHandle().macMessageWithMessageKey(mp);
        handled = true;
        
        // Check encrypt and call Encrypt
        if (SecurityLogic.isMKeyEncryption(mgram.getSecurity()))
        {
          mgram.getBrokerHandle().encryptMessageWithMessageKey(mp);
        }
      }
    }
  }
  
  /**
   * Sends a message to a collection of receipients.
   * 
   * @param vector Vector of RecipientWraps to deliver to
   * @param m IMgram that is being sent to the recipients
   * @param pubLimiter PublishLimiter for the recipients
   * @param lbsProxyRecips group subscriptions by neighbor
   */
  private void sendSecuredToClients(FastVector vector, 
                                    IMgram m, PublishLimiter pubLimiter,
                                    LongHashTable lbsProxyRecips )
  {
      sendSecuredToClients( vector, m, pubLimiter, lbsProxyRecips, null );
  }

  /**
   * Sends a message to a collection of receipients and saves it
   * for disconnected and offloading recipients.
   * 
   * @param vector Vector of RecipientWraps to deliver to
   * @param m IMgram that is being sent to the recipients
   * @param pubLimiter PublishLimiter for the recipients
   * @param lbsProxyRecips group subscriptions by neighbor
   * @param tracker Tracker for this message
   */
  private void sendSecuredToClients(FastVector vector, 
                                    IMgram m,
                                    PublishLimiter pubLimiter,
                                    LongHashTable lbsProxyRecips,
                                    AgentGuarMsgTracker tracker)
  {
      // do nothing if have no subscribers
    if (vector.m_count == 0)
              return;

    // Keep track of result information
    FastVector discClients = new FastVector();
        discClients.m_count = 0;
    FastVector offloadingClients = new FastVector();
        offloadingClients.m_count = 0;

    FastVector discProxyingClients = new FastVector();
      
    for (int i = 0; i < vector.m_count; i++) {
      RecipientWrap rw = (RecipientWrap)vector.m_data[i];
    
      if (rw != null)
      {
        IMgram msg = m;
                if( (debugFlags & 0x800) != 0 && m.getBrokerHandle().isTransactionalPublish())
                    debug("deliverSecuredToClients: delivering message from tid= "+m.getBrokerHandle().getTxnPublishTid()+" to "+rw.getClient()+" subj= "+msg.getSubject());
                IClientContext cc = rw.getClient();

                // no payload to group subscription
                if( cc.isGroupSubscription() )
                {
            // A group subscription receives no payload. Its dispatch mark is undone, and the
            // message goes to processGroupMemberMgram instead.
            cc.undoPubDispatch();
                  cc.processGroupMemberMgram( m, pubLimiter, cc, m.isSuccessor(), m.getBrokerHandle().isFromLog() , false);
                }
                else
                {
                    // Messages for group subscriptions at a neighbor are wrapped
                    // with the target group information.
                    if (rw.m_groupSubscriptionList != null)
                    {
                      // The wrapper is per recipient. The unwrapped m is what gets saved for
                      // disconnected clients.
                      msg = LBSTrackingInfo.buildLBSTargetWrapper(m, rw.m_groupSubscriptionList);
                    }
                    // Sub-mgrams of a batched publish not replayed from the log are collected with
                    // cc.batch for a later sendBatch. Everything else is sent now.
                    if ((m.getBrokerHandle().isBatchedPublish()) && 
                        (m.getType() != 27) &&
                        !m.getBrokerHandle().isFromLog())
                    {
                      sendSecuredBatchInternal(rw.getClient(), msg, rw.m_label, pubLimiter, discClients, discProxyingClients, offloadingClients, tracker);
                    }
                    else 
                    {
                      sendSecuredMgramInternal(rw.getClient(), msg, rw.m_label, pubLimiter, discClients, discProxyingClients, offloadingClients, tracker);
                    }
                }
      } 
    }
    // Disconnected and proxying recipients are saved in one MsgSaver call after all sends.
    if( discClients.m_count > 0 || discProxyingClients.m_count > 0 )
    {
      // save the message for the disconnected clients
      debugDiscClients( discClients );
      m_reg.getMsgSaver().save(m, pubLimiter, discClients,
                                     discProxyingClients,
                                     lbsProxyRecips,
                                     tracker, m.isSuccessor(),
                                     m.getBrokerHandle().isFromLog(), false, false);
    }
    
    // If there were any clients to be offloaded, call the method to handle that corner case.
    if (offloadingClients.m_count > 0)
    {
      processOffloadingClients(m, pubLimiter, offloadingClients, lbsProxyRecips, tracker);
    }
    
    // Every entry of the vector counts as a recipient in the stats.
    updatePubStats(vector.m_count, discClients.m_count);
  }
  private void sendSecuredMgramInternal(IClientContext cc, IMgram msg, Label opts, PublishLimiter pubLimiter, FastVector discClients, FastVector discProxyingClients, FastVector offloadingClients, AgentGuarMsgTracker tracker)
  {
    int sendresult = cc.send(msg, opts, pubLimiter);
    if (DEBUG && (sendresult != IClientContext.ACCEPTED) && (msg.getType() == 25) )
    {
      debug("failed to send a LBS op mgram, result = "+sendresult+" - "+ MgramTrace.diagnosticString("", null, msg)+" state: "+cc.getState()+ " -- "+ cc.getSavesInProgress() );
    }

    handleSendResult(sendresult, cc, msg, opts, pubLimiter, discClients, discProxyingClients, offloadingClients, tracker);
  }
  private void sendSecuredBatchInternal(IClientContext cc, IMgram msg, Label opts, PublishLimiter pubLimiter, FastVector discClients, FastVector discProxyingClients, FastVector offloadingClients, AgentGuarMsgTracker tracker)
  {
    int sendresult = cc.batch(msg, opts, pubLimiter);
    handleSendResult(sendresult, cc, msg, opts, pubLimiter, discClients, discProxyingClients, offloadingClients, tracker);
  }
  private void processOffloadingClients(IMgram msg, PublishLimiter pubLimiter, FastVector offloadingClients, LongHashTable lbsProxyRecips, AgentGuarMsgTracker tracker)
  {
    // The message is saved once for all offloading clients. Each client then enqueues it with the
    // save operation index, and the summed memory sizes go to the flow-to-disk manager in one
    // update.
    long msgSaverOpIndx = m_reg.getMsgSaver().save(msg, pubLimiter, offloadingClients, null, 
                                                   lbsProxyRecips, tracker, true, 
                                                   msg.getBrokerHandle().isFromLog(), 
                                                   true, false);

    int memorySize = 0;
    for (int ii = 0; ii < offloadingClients.m_count; ++ii)
    {
      IClientContext offloadingCC = (IClientContext) offloadingClients.m_data[ii];
      memorySize += offloadingCC.enqueueOffloaded(msg, msgSaverOpIndx);
    }
    
    FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(memorySize, offloadingClients, pubLimiter);
  }
  
  /**
   * Sends a batch to the supplied clients, either immediately or
   * after being logged.
   * 
   * @param ccs HashMap of ClientContexts to deliver to
   * @param batchId of the stored batches
   * @param deliverOnFlush Whether the message should be delivered after being logged to disk
   * @param mp
   * @param lbsProxyRecips
   */
  private final void sendBatch(HashMap ccs,
                               long batchId, // Batching Id of the stored batches
                               boolean deliverOnFlush,    
                               IMessageProtection mp,
                               LongHashTable lbsProxyRecips)

  {
    // With deliverOnFlush, a SendBatchEvt is logged with a flush. Otherwise sendBatchInternal
    // sends at once.
    if (deliverOnFlush) 
    {
      SendBatchEvt evt = new SendBatchEvt(ccs, batchId, mp, lbsProxyRecips);  
      m_logmgr.addEvent( evt, true );
    } 
    else 
    {
      sendBatchInternal(ccs, batchId, mp, lbsProxyRecips);
    }       
  }

  void sendBatchInternal(HashMap ccs,
                         long batchId,
                         IMessageProtection mp,
                         LongHashTable lbsProxyRecips)
  {
    if (!ccs.isEmpty())
    {
      Iterator ccIter = ccs.values().iterator();
      while (ccIter.hasNext()) 
      {
        IClientContext cc = (IClientContext)ccIter.next();     
        // retrieveBatch yields what the client collected under batchId, or null. Clients with
        // nothing are skipped.
        IClientContext.MsgInfo result = cc.retrieveBatch(batchId);
        
        if (result != null)
        {
          FastVector discClients = new FastVector();
          FastVector discProxyingClients = new FastVector();
          FastVector offloadingClients = new FastVector();          
                    
          IMgram m = result.m_mgram;
          
          try
          {
            // A failure securing the batch header is only logged; the batch is still sent.
            m.getBatchHandle().secureHeader(mp);
          }
          catch(ESecurityGeneralException e)
          {
              BrokerComponent.getComponentContext().logMessage(e, 
                      Config.WARNING);
          }
          
          int sendresult = cc.send(m, result.m_opts, result.m_pubLimiter); 
          // handleSendResult gets no tracker here, so result 2 acknowledges each guaranteed
          // sub-mgram's tracker directly. A missing tracker is ignored.
          if (sendresult == IClientContext.DISCARDED)
          {
            // acknowledge the guaranteed sub messages
            Iterator iter = m.getBatchHandle().getBatchIterator();
            while (iter.hasNext())
            {
              IMgram subMgram = (IMgram)iter.next();
              if (subMgram.isGuarenteed())
              {
                try 
                {
                  AgentGuarMsgTracker tracker = 
                    AgentGuarMsgTracker.getTracker(subMgram.getGuarenteedTrackingNum());
                  tracker.msgAcknowledged(cc, false);
                }
                catch (ETrackingNumNotFound e) 
                {
                  //Ignore tracker not found errors.
                }
              }
            }
          }
          
          handleSendResult(sendresult, cc, m, result.m_opts, result.m_pubLimiter, 
                           discClients, discProxyingClients, offloadingClients, null);

          if( discClients.m_count > 0 || discProxyingClients.m_count > 0)
          {
            // save the message for the disconnected clients
            debugDiscClients( discClients );
            m_reg.getMsgSaver().save(m, result.m_pubLimiter,
                                     discClients,
                                     discProxyingClients,
                                     lbsProxyRecips, null,
                                     m.isSuccessor(),
                                     m.getBrokerHandle().isFromLog(), false, false);
          }

          // Offload any necessary clients
          if (offloadingClients.m_count > 0)
          {
            processOffloadingClients(m, result.m_pubLimiter, offloadingClients, lbsProxyRecips, null);
          }
          
          // The stats count one delivery per client for the whole batch.
          updatePubStats(1, discClients.m_count);
        }
      }    
    } 
  }
  
  private void debugDiscClients( FastVector discClients ) 
  {
      if ( DEBUG ) debug("Saving msg for disc "+ discClients.m_count+" clients "); //$NON-NLS-1$  //$NON-NLS-2$
  }

  private void handleSendResult(int sendResult, 
                                IClientContext cc,
                                IMgram msg,
                                Label opts,
                                PublishLimiter pubLimiter,
                                FastVector discClients, 
                                FastVector discProxyingClients,
                                FastVector offloadingClients,
                                AgentGuarMsgTracker tracker)
  {
    switch (sendResult) 
    {
      case IClientContext.REJECTED:
        
        // Client is disconnected or in inactive state.
        
        saveMessageForGuaranteed(cc, discClients, msg,
                                                pubLimiter);
        break;
         
      case IClientContext.DISCARDED:
      {
        if (tracker != null)
        {
          tracker.msgAcknowledged(cc, false);
        }
        break;
      }
      case IClientContext.DEFERRED:

        // Error state.
                        
        saveMessageForGuaranteed(cc, discClients, msg,
                                                pubLimiter);
        break;
          
      // Deliveries are offloaded to disk instead of being queued in memory.
      case IClientContext.OFFLOADED:
        // A non-durable group member that is offloading adjusts its group's durable tracker.
        if (cc.isGroupSubscriptionMember() && !cc.isDurable())
        {
          cc.getGroupSubscriptionCC().adjustDurableCCTracker(msg, true);
        }
        offloadingClients.addElement(cc);
        break;

      default:
        break;
    }
                    
    // Results 1 and 3 with a persistent or guaranteed label also collect proxy saves, on top of
    // the save queued above.
    if( (sendResult == 3  ||
         sendResult == 1) 
        && (opts.isPersistent() || opts.isGuaranteed())) 
    {
      FastVector recipients = MsgSaver.handleProxySaves
                              (msg, cc,
                               msg.getBrokerHandle().isFromLog(),
                               false);
        
      if (recipients != null) 
      {
        discProxyingClients.append(recipients);
      }
    }
    
  }
  
  private static void saveMessageForGuaranteed(IClientContext cc,
                                               FastVector discClients,
                                               IMgram msg,
                                               PublishLimiter pubLimiter)
  {
    // no payload to group subscription
    if (!cc.isGroupSubscriptionMember())
    {
      discClients.addElement(cc);
    }
    else
    {
      GroupSubscriptionClientContext groupcc = cc.getGroupSubscriptionCC();
      groupcc.processGroupMemberMgram(msg, pubLimiter, cc, msg.isSuccessor(), 
                                      msg.getBrokerHandle().isFromLog(), false);
    }
  }
  
  /**
   * Updates the stats for the pubsub listener of the broker.
   * 
   * @param conClientCount
   *        Number of delivered to recipients.
   * @param discClientCount
   *        Number of recipients who were disconnected or stopped.
   */
  private void updatePubStats( int conClientCount, int discClientCount ) 
  {
    // Statistics --- Account for messages delivered and discarded for PubSub
    if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_PUBSUB) )
    {
      // Example: 5 recipients with 2 disconnected adds 3 delivered and 2 discarded, while the
      // broker delivered count adds all 5.
      int numLiveSubscribers = conClientCount - discClientCount;
      pubsubDelivMsgs.add( numLiveSubscribers );
      pubsubDelDiscMsgs.add( discClientCount );
    }
    
    // Statistics --- Account for messages delivered from the broker
    if ( StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_SYSTEM) )
    {
      msgsDeliv.add(conClientCount);
    }
  }
  
  
  
  /**
   * Hands a Mgram to the queue processor.
   * 
   * @param m Mgram to send.
   * @param scratch Scratch pad holding the publisher.
   */
  private final void deliverToQueue(IMgram m, AMPScratchPad scratch)
  throws InterruptedException
  {
    m_qproc.newMgram(m, scratch.m_publisher);
  }  // end deliverToQueue()
  
  
  
  /**
   * Provides access to the AgentMessageProcessor.
   */
  private class AMPHandle implements IAMPHandle
  {
    /**
     * Given to logged events so they can call back into this processor for delivery, stats and
     * message protection.
     */
    AgentMessageProcessor m_amp;
    
    AMPHandle(AgentMessageProcessor amp) {
      m_amp = amp;
    }
    
    /**
     * Sends a message to the given recipients.
     * 
     * @param recips Vector of recipients.
     * @param m IMgram to be delivered.
     * @param pubLimiter Limiter for recipients.
     * @param lbsProxyRecips group subscriptions by neighbor.
     * @param tracker Tracker for the message.
     */
    @Override
    public void deliverSecuredToClients( FastVector recips, 
                                         IMgram m,
                                         PublishLimiter pubLimiter,
                                         LongHashTable lbsProxyRecips,
                                         AgentGuarMsgTracker tracker ) {
      m_amp.sendSecuredToClients( recips, m, pubLimiter, lbsProxyRecips, tracker );
    }
    
    @Override
    public void updatePubStats(FastVector conClients, FastVector discClients) {  
      m_amp.updatePubStats(conClients.m_count, discClients.m_count);
    }

    /**
     * Handles message protection
     * @param m IMgram 
     * @throws ESecurityGeneralException
     */ 
    @Override
    public void handleMessageProtection(IMgram m, IMessageProtection mp) throws ESecurityGeneralException {
      m_amp.handleMessageProtection(m, mp);
    }

    /**
     * Delivers a message to queue recipients.
     */
    @Override
    public void deliverToQueues( IMgram parentMgram, 
                                 IClientContext publisher,
                                 FastVector ptpRecipients,
                                 long[] ptpTrackingNums,
                                 AgentGuarMsgTracker parentTracker ) throws InterruptedException {
      m_amp.deliverToQueues( parentMgram, publisher, ptpRecipients, ptpTrackingNums, parentTracker );
    }
  }
  
  /**
   * Copy-on-write set of deliverable subjects. protectedClone makes both filters share one set and
   * marks both protected. The first removal through either filter copies the set first, so a
   * removal never shows through the other.
   */
  private final class SubjectFilter implements ISubjectFilter
  {
        private HashSet<ISubject> m_validSubjects = null;
      private boolean m_protected = false;
      
      SubjectFilter(HashSet<ISubject> filter)
      {
        m_validSubjects = filter;
      }
      
      private SubjectFilter( SubjectFilter filter )
      {
        m_validSubjects = filter.m_validSubjects;
      }
      // Extracts the valid subject representation containing only the valid subjects.
      @Override
      public ISubject filter( ISubject s )
      {
        if( s == null ) return null;
        synchronized(this)
        {
          return s.filterBySubject(m_validSubjects);
        }
      }
      
      // Filters the tracking numbers that match the m_validSubjects list. 
      @Override
      public Collection filterTrackingNums( ISubject s )
      {
        if( s != null && s.hasSubjectTracking() )
        {
          synchronized(this)
          {
            // An empty filter returns its own empty set instead of filtering.
            if( m_validSubjects.isEmpty() ) return m_validSubjects;
            return s.filteredTrackingNums(m_validSubjects);
          }
        }
        throw new EAssertFailure( "Invalid filter subject. Subject must have tracking: "+s ); //$NON-NLS-1$
      }
      
      @Override
      public void removeTrackingNum( ISubject s, short tracking )
      {
        synchronized(this)
        {
          // Only the first subject whose tracking number matches is removed.
          if( m_validSubjects.isEmpty() ) return;
          if( !s.hasSubjectTracking() )
            throw new EAssertFailure( "Can't remove from an untracked subject." ); //$NON-NLS-1$

          ISubject filtered = s;
          if( filtered.isMultiSubject() )
          {
            Iterator i = filtered.getMultiSubjects();
            while( i.hasNext() )
            {
              filtered = (ISubject)i.next();
              if( filtered.getSubjectTracking() == tracking )
              {
                unprotect();
                m_validSubjects.remove(filtered);
                return;
              }
            }
          }
          else
          {
            if( filtered.getSubjectTracking() == tracking )
            {
              unprotect();
              m_validSubjects.remove(filtered);
              return;
            }
          }
        }
      }
      
      @Override
      public short filterSize()
      {
        return (short)m_validSubjects.size();
      }
      
      @Override
      public final ISubjectFilter protectedClone()
      {
        SubjectFilter ret = new SubjectFilter(this);
        ret.m_protected = true;
        m_protected = true;
        return ret;
      }
      
      private final void unprotect()
      {
        synchronized(this)
        {
          if(m_protected)
          {
            m_validSubjects = (HashSet)m_validSubjects.clone();
            m_protected = false;
          }
        }
      }
    }

    private static String getJmsSubject(ISubject subject, String remoteNode) {
		  // Example: remoteNode "NodeB" and JMS name "orders" give "NodeB::orders". A null or
		  // empty node leaves the name unchanged.
		  String jmsSubject = subject.getJMSName();
		  if ( remoteNode != null && !"".equals(remoteNode) ) { //$NON-NLS-1$
		  	jmsSubject = remoteNode + "::" + jmsSubject; //$NON-NLS-1$
		  }
		  return jmsSubject;  
    } 
    
  private boolean isAdminClientId(long id)
  {
    
    // The id is fetched on first use. 0 means not fetched, so the lookup repeats for as long as
    // the admin connection reports 0.
    if ( s_AdminClientId == 0 )
      s_AdminClientId = m_reg.getAdminConnection().getClientId(); 
    return s_AdminClientId == id;   
  }
   
}
