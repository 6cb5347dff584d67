package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.ClientAckEvt;
import progress.message.broker.ClientContextMgramQueue;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.IProxyHandle;
import progress.message.broker.IProxyingHandle;
import progress.message.broker.MsgSaver;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.ISizedEnumeration;
import progress.message.util.LongHashTable;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.Solicitation;
import progress.message.broker.Config;

/**
 * Runs one in-doubt acknowledgement exchange with a single neighbor broker. Each side sends a
 * request carrying its id and the shared token, answers the peer's request with replies listing
 * its in-doubt tracking numbers, and ends with a final reply. doExchange returns only when both
 * directions are done or the connection drops.
 */
final class GuarAckExchanger extends DebugObject {
    /**
     * Caps how many tracking numbers go into one reply message. Larger sets are split over several
     * replies, each flagged "more" except the last.
     */
    private static final int MAX_ACKS_PER_MSG = 2000;
    private static final String REQ_SUBJ = InterbrokerConfig.addPrefix("ACK_EXCHANGE");
    private static final int TYPE_PUBSUB = 1;
    private static final int TYPE_QUEUE = 2;

    /**
     * Pub/sub reply subtypes. Targeted entries carry a tracking number plus its client ids,
     * untargeted entries carry only a tracking number, and mixed carries a count of untargeted
     * numbers followed by targeted entries.
     */
    private static final byte SUBTYPE_PUB_SUB_TARGETED = 0x01;
    private static final byte SUBTYPE_PUB_SUB_MIXED = 0x02;
    private static final byte SUBTYPE_PUB_SUB_UNTARGETED = 0x04;

    private long m_localId;
    private long m_remoteId; 
    private long m_token;
    private Neighbor m_neighbor;
    private Connection m_con;
    private Session m_ssn;
    private MessageHandler m_reqMH;
    private MessageHandler m_repMH;

    private boolean m_isClient;   
    private boolean m_localReqDone;
    private boolean m_remoteReqDone;
    private Solicitation m_localReq;
    private Envelope m_remoteReq;
    private EGeneralException m_err;
    private boolean m_repHandlerRunning;
    private boolean m_reqHandlerRunning;
    private boolean m_connDropped;
    private boolean DEBUG1 = ((debugFlags & 0x40) > 0) ? true : false;

    GuarAckExchanger(Session ssn, long localId, long remoteId, long token, boolean localIsClient)
	throws EGeneralException
    {
	// The neighbor lookup for the debug name only happens when global debugging is on; otherwise
	// the name is null.
	super(DebugState.GLOBAL_DEBUG_ON ? "GuarAckExchanger " + Interbroker.getInterbroker().getNeighborByID(remoteId) 
	      : null);
	if (DEBUG1) debug("Constructor: localId= " + localId + " remoteId= " + remoteId + " localIsClient= " + localIsClient);
	try {
	    m_localId = localId;
	    m_remoteId = remoteId;
	    m_token = token;
	    m_isClient = localIsClient;
	    m_ssn = ssn;
	    m_con = ssn.getConnection();
	    m_neighbor = Interbroker.getInterbroker().getNeighborByID(m_remoteId);
	    if (DEBUG) debug("m_neighbor = " + m_neighbor);

	    // Requests arrive on REQ_SUBJ. Replies come through m_repMH, which is passed to solicit,
	    // so it is not bound to a subject.
	    m_reqMH = new MessageHandler(new IMessageHandler() {
		    public void handleMessage(Session s, Envelope env) {
			try {
			    handleRequest(env);
			} catch(InterruptedException e) {
			    Thread.currentThread().interrupt();
			}
		    }
		});
	    m_reqMH.setName("IB GuarAck request handler");
	    m_reqMH.bind(REQ_SUBJ);
	    m_con.addMessageHandler(m_reqMH);

	    m_repMH = new MessageHandler(new IMessageHandler() {
		    public void handleMessage(Session s, Envelope env) {
			try {
			    handleReply(env);
			} catch(InterruptedException e) {
			    Thread.currentThread().interrupt();
			}
		    }
		});
	    m_repMH.setName("IB GuarAck reply handler");
	    m_con.addMessageHandler(m_repMH);
	} catch(EGeneralException e) {
	    m_remoteReqDone = true;
	    m_localReqDone = true;
	    m_err = e;
	    throw e;
	}
	if (DEBUG) debug("Created GuarAckExchanger");
    }


    /**
     * Blocks until both our final reply has been sent and the peer's final reply has been
     * received, or until the connection drops. Handlers are always removed afterwards, and any
     * recorded error is rethrown.
     */
    final void doExchange()
	throws EGeneralException
    {
	// synchronize so that the request handler can't send us a request before we send our own
	synchronized(this) {
	    try {
		if (DEBUG) debug("doExchange: starting exchange");
		if (m_isClient) {
		    sendClientSolicit();
		}
		// else m_neighbor will send us our request

		// wait for remote broker to conclude the exchange, or abort, or conn drop...
		if (DEBUG) debug("doExchange: waiting for exchange");
		// The connection-drop flag ends the wait even if the exchange is incomplete. In that case
		// m_err may still be null, so the method returns normally.
		while ((!m_localReqDone || !m_remoteReqDone) && !m_connDropped) {
		    try {
			wait();
		    } catch(InterruptedException e) {
			// The interrupt is converted to EInterrupted and stored in m_err by the catch below,
			// so cleanUp still runs before it is rethrown.
			throw new EInterrupted();
		    }
		}
	    } catch(EGeneralException e) {
		m_err = e;
	    }
	}

	// cancel and stop
	cleanUp();

	// m_err may also have been set by a handler through logMessageCreateFailureError during an
	// abort, not only by this method.
	if (m_err != null) throw m_err;
    }

    /**
     * Can run twice, once from abort and once from doExchange. Removal errors are ignored so that
     * a second call does no harm.
     */
    void cleanUp()
    {
	if (DEBUG) debug("cleaning up");
	if (m_localReq != null) {
	    m_localReq.cancel();
	}
	try { if (m_reqMH != null) m_con.removeMessageHandler(m_reqMH); } catch(EGeneralException e) {}
	try { if (m_repMH != null) m_con.removeMessageHandler(m_repMH); } catch(EGeneralException e) {}
    }

    synchronized void notifyConnDropped()
    {
	m_connDropped = true;
	notifyAll();
    }

    /**
     * Waits for any running handler to finish before marking both directions done. A handler that
     * calls abort itself first clears its own running flag through logMessageCreateFailureError,
     * which is why that method returns false.
     */
    void abort()
    {
	// we pretty much give up here
	synchronized(this) {
	    if (DEBUG) debug("aborting");

	    boolean interrupted = false;
	    while (m_reqHandlerRunning || m_repHandlerRunning) {
		try {
		    wait();
		} catch(InterruptedException e) {
		    interrupted = true;
		}
	    }
	    // The interrupt status is restored only after waiting, because the loop has to finish
	    // regardless.
	    if (interrupted) Thread.currentThread().interrupt();

	    m_remoteReqDone = true;
	    m_localReqDone = true;
	    notifyAll();
	}
	cleanUp();
    }


    /**
     * Answers the peer's request. First it checks the peer id and token, then sends pub/sub
     * replies in chunks of at most MAX_ACKS_PER_MSG, then sends queue replies. Every reply except
     * the very last is flagged "more".
     */
    void handleRequest(Envelope env)
	throws InterruptedException
    {
	synchronized(this) {
	    m_reqHandlerRunning = true;
        }
	try {//finally
	    try {//IOException
		Message m = env.getMessage();
		byte[] body = m.getBody();

		long remoteId = ArrayUtil.readLong(body, 0);

		// check that this is really the request we expected
		if ((remoteId != m_remoteId) ||
		    (ArrayUtil.readLong(body, 8) != m_token)) {
		    if (DEBUG1) debug("handleRequest: discarding remote request for Id " + remoteId + "; Expecting " + m_remoteId);
		    return;
		}
	    
		// collect the pubsub tracking numbers we have in doubt
		Vector xOnceTrackNums = retrieveXOnceTrackNums(env);

		int numAcks = xOnceTrackNums.size();

		ISizedEnumeration enumXOnceQMsgs = m_neighbor.getXOnceQMsgTrackNums();
		int numqAcks = enumXOnceQMsgs.size();

		Enumeration enu = xOnceTrackNums.elements();
		LongHashTable redirectAckTable = m_neighbor.getXOnceRedirectTrkNums();
		ISizedEnumeration redirectAcks = redirectAckTable.keyList();
		int numRedirectAcks = getNumRedirectAcks(numAcks, redirectAcks);

		debugData(numAcks, numRedirectAcks, numqAcks);

		// The first chunk uses the untargeted form when untargeted acks fill it. Example: 2500
		// untargeted and 100 redirect acks give an untargeted chunk of 2000, then a mixed chunk
		// with 500 untargeted and 100 targeted. The loop runs at least once, so an empty set still
		// sends one reply.
		do {
		    int numInMsg = Math.min(numAcks+numRedirectAcks, MAX_ACKS_PER_MSG);
		    // "more" stays true while queue acks remain, so the peer does not treat the last
		    // pub/sub reply as the end.
		    boolean more = isMore(numAcks, numInMsg, numRedirectAcks, numqAcks);
		    Message rep = getRep(more);

		    // If both counts are zero, this branch is taken with numInMsg 0 and writes an empty
		    // untargeted reply.
		    if (numAcks >= numInMsg) {
			numAcks = getNumAcks(enu, more, numAcks, numInMsg, rep);
		    }
		    else if (numAcks > 0 && numRedirectAcks > 0) {
			rep.writeByte(SUBTYPE_PUB_SUB_MIXED);
			writeData(enu, numAcks, numInMsg, redirectAckTable, redirectAcks, rep);
			// The redirect count drops by the number of targeted entries written in this chunk,
			// which is numInMsg minus numAcks.
			numRedirectAcks = getNumRedirectAcks(more, numAcks, numInMsg, numRedirectAcks);
			numAcks = 0;
		    }
		    else if (numRedirectAcks > 0) {
			rep.writeByte(SUBTYPE_PUB_SUB_TARGETED);
			writeData(more, numInMsg, redirectAckTable, redirectAcks, rep);
			numRedirectAcks = numRedirectAcks - numInMsg; 
		    }

		    m_ssn.reply(rep, env);
		} while (numAcks > 0 || numRedirectAcks > 0);
		

		debugData(numqAcks);

		retrieveNumqAcks(enumXOnceQMsgs, env, numqAcks);
	    }
	    catch(IOException e) {
		// record the error and abort the exchange
		logMessage(e);
	    }
	}
	finally {
	    synchronized(this) {
		m_reqHandlerRunning = false;
		notifyAll();
	    }
	}
    }

    private void retrieveNumqAcks(final ISizedEnumeration enumXOnceQMsgs, Envelope env, int numqAcksParam)
            throws EGeneralException {
        int numInMsg;
        // now we need to do the same for the xonce queue msgs
        for (int numqAcks = numqAcksParam; numqAcks > 0; numqAcks = getNumqAcks(enumXOnceQMsgs, env, numInMsg, numqAcks)) {
            numInMsg = Math.min(numqAcks, MAX_ACKS_PER_MSG);
        }
        if (DEBUG) debug("handleRequest: all Qacks sent");
    }

    private Vector retrieveXOnceTrackNums(Envelope env) throws InterruptedException, EGeneralException {
        if (DEBUG) debug("got remote request");

        return getXOnceTrackNums(env);
    }

    private int getNumqAcks(final ISizedEnumeration enumXOnceQMsgs, Envelope env, int numInMsg, int numqAcksParam)
            throws EGeneralException {
        int numqAcks = numqAcksParam;
        // send 1 message with at most MAX_ACKS_PER_MSG elements
        boolean more = (numInMsg < numqAcks);

        // queue type
        Message rep = new Message();
        rep.writeBoolean(false);
        rep.writeBoolean(more);
        rep.writeByte((byte)TYPE_QUEUE);
        for (int i=0; i<numInMsg; i++) {
            Long trackNum  = (Long)enumXOnceQMsgs.nextElement();

            rep.writeLong(trackNum.longValue());
        }
        m_ssn.reply(rep, env);
        numqAcks = numqAcks - numInMsg;
        if (DEBUG) debug("handleRequest: sending replies: sent 1 queue reply; acks in msg= " + numInMsg + " more= " + more);
        return numqAcks;
    }

    private void debugData(int numAcks, int numRedirectAcks, int numqAcks) {
        // sending replies
        if (DEBUG) debug("Initiating in doubt resolution, numAcks="+ numAcks + ", redirectAcks="+ numRedirectAcks + " numQAcks=" + numqAcks);
    }

    /**
     * Writes targeted entries: a tracking number, then the count of trackers, then each tracker's
     * redirect ack client id. The reply handler reads them back in this same layout.
     */
    private void writeData(boolean more, int numInMsg, LongHashTable redirectAckTable, ISizedEnumeration redirectAcks, Message rep) {
        for (int i=0; i<numInMsg; i++) {
            try {
                Long backTrackingLong = (Long)redirectAcks.nextElement();
                long backTracking = backTrackingLong.longValue();
                rep.writeLong(backTracking);
                LongHashTable table = (LongHashTable) redirectAckTable.get(backTracking);
                ISizedEnumeration trackers = table.elementList();
                rep.writeInt(trackers.size()); // Number of session.
                while (trackers.hasMoreElements()) {
                    AgentGuarMsgTracker tracker = (AgentGuarMsgTracker) trackers.nextElement();
                    rep.writeLong(tracker.getRedirectAckClient());
                }
            }
            catch (java.util.NoSuchElementException nsee) {
                // not expected; log it and stop writing
                BrokerComponent.getComponentContext().logMessage(nsee, Config.WARNING);
                break;
            }
        }
        if (DEBUG) debug("handleRequest: sending replies: sent 1 pub/sub reply; numRedirectAcks=" + numInMsg + ", more= " + more);
    }

    /**
     * Writes the mixed layout: the untargeted count, then all remaining untargeted numbers, then
     * targeted entries to fill the chunk up to numInMsg. This is only reached when the untargeted
     * count is below numInMsg.
     */
    private void writeData(Enumeration enu, int numAcks, int numInMsg, LongHashTable redirectAckTable, ISizedEnumeration redirectAcks, Message rep) {
        rep.writeInt(numAcks);
        while (enu.hasMoreElements()) {
            Long trackNum  = (Long)enu.nextElement();
            rep.writeLong(trackNum.longValue());
        }
        for (int i=numAcks; i<numInMsg; i++) {
            try {
                Long backTrackingLong = (Long)redirectAcks.nextElement();
                long backTracking = backTrackingLong.longValue();
                rep.writeLong(backTracking);
                LongHashTable table = (LongHashTable) redirectAckTable.get(backTracking);
                ISizedEnumeration trackers = table.elementList();
                rep.writeInt(trackers.size()); // Number of session.
                while (trackers.hasMoreElements()) {
                    AgentGuarMsgTracker tracker = (AgentGuarMsgTracker) trackers.nextElement();
                    rep.writeLong(tracker.getRedirectAckClient());
                }
            }
            catch (java.util.NoSuchElementException nsee) {
                // not expected; log it and stop writing
                BrokerComponent.getComponentContext().logMessage(nsee, Config.WARNING);
                break;
            }
        }
    }

    /**
     * The header is: a false final flag, then the more flag, then the type byte. handleReply reads
     * these in the same order.
     */
    private Message getRep(boolean more) {
        Message rep= new Message();
        rep.writeBoolean(false);
        rep.writeBoolean(more);
        rep.writeByte((byte)TYPE_PUBSUB);
        return rep;
    }

    private int getNumAcks(Enumeration enu, boolean more, int numAcksParam, int numInMsg, Message rep) {
        int numAcks = numAcksParam;
        rep.writeByte(SUBTYPE_PUB_SUB_UNTARGETED);

        for (int i=0; i<numInMsg; i++) {
            Long trackNum = (Long)enu.nextElement();
            
            rep.writeLong(trackNum.longValue());
        }
        numAcks = numAcks - numInMsg;
        if (DEBUG) debug("handleRequest: sending replies: sent 1 pub/sub reply; acks in msg= " + numInMsg + " more= " + more);
        return numAcks;
    }

    private int getNumRedirectAcks(boolean more, int numAcks, int numInMsg, int numRedirectAcksParam) {
        int numRedirectAcks = numRedirectAcksParam;

        if (DEBUG) debug("handleRequest: sending replies: sent 1 pub/sub reply; acks in msg= " + numAcks + ", numRedirectAcks=" + (numInMsg-numAcks) + ", more= " + more);
        numRedirectAcks = numRedirectAcks - (numInMsg-numAcks);
        return numRedirectAcks;
    }

    /**
     * Publishing m_remoteReq wakes getRep, which waits for it before it can send our final reply.
     */
    private Vector getXOnceTrackNums(Envelope env) throws InterruptedException, EGeneralException {
        synchronized(this) {
            // save message envelope so that we can send the final reply to it later
            m_remoteReq = env;
            notifyAll();
        }

        // the broker side solicits here; the client side already did in doExchange
        if (!m_isClient) {
            // Only the non-client side solicits here, so each side sends exactly one request.
            sendBrokerSolicit();
        }

        // flush the log before replying
        AgentRegistrar.getAgentRegistrar().getLogManager().flush();

        // send response
        if (DEBUG) debug("sending replies");
        return m_neighbor.getXOnceMsgTrackNums();
    }


    /**
     * Records the IO failure in m_err and clears the request-running flag before abort, which
     * would otherwise wait forever on this thread.
     */
    private void logMessage(IOException e) {
        if (DEBUG) {
            debug("Exception in request handler, aborting: " + e);
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        synchronized(this) {
            m_reqHandlerRunning = logMessageCreateFailureError(e);
        }
        abort();
    }

    private void debugData(int numqAcks) {
        if (DEBUG) debug("handleRequest: all pubsub acks sent");
        if (DEBUG) debug("handleRequest: sending replies: numqAcks to send= " + numqAcks);
    }

    private boolean isMore(int numAcks, int numInMsg, int numRedirectAcks, int numqAcks) {
        boolean more = (numInMsg < numAcks + numRedirectAcks);
        // queue acks still follow
        if (numqAcks > 0) {
            more = true;
        }
        return more;
    }

    private int getNumRedirectAcks(int numAcks, ISizedEnumeration redirectAcks) {
        int numRedirectAcks = redirectAcks.size();
        if (DEBUG) debug("handleRequest: sending replies: numAcks to send= " + numAcks);
        return numRedirectAcks;
    }


    /**
     * Handles the peer's replies to our request. A reply whose first boolean is true is the peer's
     * final reply. Any other reply carries acks, and the last non-final one triggers our own final
     * reply.
     */
    void handleReply(Envelope env)
	throws InterruptedException
    {
	synchronized(this) {
	    m_repHandlerRunning = true;
        }
        
	try {
	    Message m;
	    try {
		m = env.getMessage();
		if (m.readBoolean()) {
		    acksAndCancel();
		}
		else {
		    // just the ack message
		    MsgSaver deleter = getDeleter();
		    
		    boolean more = m.readBoolean();
		    int  type = m.readByte();

		    int ctp = 0;
		    int ctq = 0;
		
		    // Reading runs until EOFException, because neither the targeted section nor the queue
		    // section carries a count. An unknown subtype skips the whole switch.
		    label: switch( type ) {
		    case TYPE_PUBSUB:
			try {
			    int subType = m.readByte();
			    // For the untargeted subtype there is no count, so the loop runs until the message
			    // ends. The EOFException then exits through the catch below.
			    int numUntargeted = Integer.MAX_VALUE; // Assume untargeted
			    switch ( subType ) {
			    case SUBTYPE_PUB_SUB_TARGETED :
				// Nothing.
				break;
			    case SUBTYPE_PUB_SUB_MIXED :
				numUntargeted = m.readInt();
				// fall through
			    case SUBTYPE_PUB_SUB_UNTARGETED :
	
				IClientContext cc = getCc();
	
				for (int i=0; i<numUntargeted; i++) {
				    long tracking = m.readLong();
				    FastVector proxied = getProxied(cc, tracking); // for untargeted gax
	
				    ClientContextMgramQueue.InDoubtXOGroupSend idgs = null;
	
				    if (cc != null) {
	
					proxied = cc.getProxyHandle().getProxyRecips(tracking);
					cc.removeLBSWrapperInfo(tracking);
					idgs = cc.removeInDoubtXOnceGroupSend(tracking);
					// For a grouped send, the tracking number of the group message replaces the
					// wire value for the event and the delete that follow.
					if (idgs != null) tracking = idgs.gma.msgTracking;
				    } 
	
				    removeProxyTrackingAndDelete(cc, deleter, proxied, tracking); // for untargeted gax
	
				    ClientAckEvt evt = getEvt(cc, idgs, proxied, tracking); // for untargeted gax
	
				    // collect stats and delete message
				    ctp = getCtp(ctp, deleter, evt, idgs, tracking); // for untargeted gax
				}
				break;
			    default :
				break label;
			    }
			    // targeted acks follow until the end of the message
			    while (true) {
				long tracking = m.readLong();
				long numClients = m.readInt();
				for (int i=0; i<numClients; i++) {
				    long clientID = getClientID(m, tracking);
				    ClientAckEvt evt = new ClientAckEvt(clientID, tracking, null,
									true);
	
				    ctp = getCtp(clientID, ctp, deleter, evt, tracking);
				}
			    }
			}
			catch(EOFException eof) {
			    // This break leaves the switch, so a pub/sub message never reaches the queue case.
			    break;
			}
		    case TYPE_QUEUE:
			// now the xonce queue acks
			try {
			    while (true) {
				long tracking = m.readLong();
				// no need to get more info, just notify the message that is was acked
				m_neighbor.inDoubtQMsgAcknowledged(tracking);
				ctq++;
			    }
			}
			catch (EOFException eof2) {
			    break;
			}
		    default:
			break;
		    }

		    debugData(ctp, ctq);
	    
		    // if this is not the final reply, then there's an extra coming
		    // if yes, then we need to send our final reply to our neighbor
		    if (!more) {
			if (DEBUG) debug("handleReply: no more (nonfinal) replies");

			debugAndFlush(deleter);
			
			Message rep = getRep();
			// m_remoteReq is known to be set here, because getRep waits until it is.
			m_ssn.reply(rep, m_remoteReq);
			
			cancelAndNotify();
		    }
		    
		}
	    }
	    catch(IOException e) {
		logIOException(e);
	    }
	}
	finally {
	    synchronized(this) {
		m_repHandlerRunning = false;
		notifyAll();
	    }
	}
    }

    /**
     * Handles one targeted ack: logs the event, tells the client's doubt manager, clears any
     * proxying entry and deletes the saved message. A client that is no longer registered just
     * skips the notification.
     */
    private int getCtp(long clientID, int ctpParam, MsgSaver deleter, ClientAckEvt evt, long tracking)
        throws InterruptedException
    {
        int ctp = ctpParam;
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);

        // just in case this ack was in flight as we decide it's in doubt
        // so that GAX can actually resolve it.
        try {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientID);
            cc.getGuarDoubtManager().msgAcknowledged(tracking, true);
            // iff pubsub and we are in doubt as proxying for cc
            // to which we are proxying and to which this in doubt message
            // applies, then notify our proxy handle that we've resolved
            // this proxy and msg in doubt...
            proxyingRemoveTracking(cc, tracking);
        } catch(EClientNotRegistered e) {
            // client has unregistered, so msg can be discarded
        }

        // may or may not be there due to message group semantics
        deleter.deleteMsgFlushPostponedSaves(clientID, tracking, -1, true);
        ctp++;
        return ctp;
    }

    private int getCtp(int ctpParam, MsgSaver deleter, ClientAckEvt evt,
        ClientContextMgramQueue.InDoubtXOGroupSend idgs, long tracking) throws InterruptedException {
        int ctp = ctpParam;
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
        // may or may not be there due to message group semantics
        if (idgs == null) {
            deleter.deleteMsgFlushPostponedSaves(m_remoteId, tracking, -1, true);
        } else {
            deleter.deleteMsgFlushPostponedSaves(idgs.groupcc.getId(), tracking, -1, true);
        }
        ctp++;
        return ctp;
    }

    /**
     * Resolves proxy doubt, flushes the log and reports that queue acks are done, then waits for
     * the peer's request so the final reply has a target.
     */
    private Message getRep() throws EInterrupted, InterruptedException {
        Message rep;
        // prepare reply
        // first notify our neighbor that we're done processing this exchange

        // One last chance to resolve via the proxy in doubt queue before
        // others get to prod the broker for it
        // 
        if (m_neighbor.getClient() != null) {
            IProxyHandle ph = m_neighbor.getClient().getProxyHandle();
            if (DEBUG) debug("handleReply: IProxyHandle ph = " + ph);
            if (ph != null) ph.proxyDoubtResolved(false);
        }

        AgentRegistrar.getAgentRegistrar().getLogManager().flush();

        m_neighbor.allInDoubtQAcksReceived();
        
        
        // wait until the remote request has arrived so that we can reply to it
        synchronized(this) {
            while (m_remoteReq == null) {
                try {
                    wait();
                } catch(InterruptedException e) {
                    throw new EInterrupted();
                }
            }
        }

        // the final reply only carries the final flag
        if (DEBUG) debug("handleReply: sending our final reply; completed processing of acks"); 
        rep = new Message();
        rep.writeBoolean(true);
        return rep;
    }

    /**
     * Marks the ack on the group client for a grouped message, or otherwise on cc. The event is
     * credited to the remote id unless the message is grouped.
     */
    private ClientAckEvt getEvt(IClientContext cc, ClientContextMgramQueue.InDoubtXOGroupSend idgs, FastVector proxied, long tracking) {
        // if cc is not null, then we have all the info we
        // need to notify cc that it doesn't need to resolve this ack
        ClientAckEvt evt = null;
        if (cc != null) {
            // Indicate that ack has been received.
            if (idgs == null) {
                cc.getGuarDoubtManager().msgAcknowledged(tracking, true);
            } else {
                idgs.groupcc.getGuarDoubtManager().msgAcknowledged(tracking, true);
            }
        } 
        // now we both got the ack from the client 
        // *and* received ack from the broker
        // so it is REALLY acked.
        if (idgs == null) {
            evt = new ClientAckEvt(m_remoteId, tracking,
                                   null, (proxied != null),
                                   true);
        } else {
            evt = new ClientAckEvt(idgs.groupcc.getId(), tracking,
                                   null, (proxied != null),
                                   true); //indicates it was a grouped message.
            evt.setNotifyDelete(true); //indicates it absolutely needs to notify the client on delete.
        }
        return evt;
    }

    private void removeProxyTrackingAndDelete(IClientContext cc, MsgSaver deleter, FastVector proxied, long tracking)
        throws InterruptedException {
        // untargeted pubsub
        if (proxied != null) {
            for (int p = 0; p < proxied.m_count; p++) {
                IClientContext proxiedCC = (IClientContext)proxied.m_data[p];

                if (DEBUG) debug("Deleting proxied gax GUAR=" + 
                    tracking + " CLIENT=" + proxiedCC.getId());
                // mark as fully acked
                proxiedCC.getGuarDoubtManager().msgAcknowledged(tracking, true);
                proxyingRemoveTracking(cc, tracking);
                // delete message
                deleter.deleteMsgFlushPostponedSaves(proxiedCC.getId(), tracking, -1, false);
            }
        }
    }

    /**
     * Two flags need to be set before the exchange can end, and whichever of these handlers comes
     * second cancels the solicitation.
     */
    private void acksAndCancel() {
        // this is final reply
        if (DEBUG) debug("handleReply: got final reply; remote has completed processing our acks");

        // notify our neighbor that all its acks have been processed
        m_neighbor.allXOnceAcksDone();
        m_neighbor.allXOnceQAcksDone();

        synchronized(this) {
            // if we've already sent our final reply, then it is safe to exit from the doExchange method
            if (m_localReqDone) {
                m_localReq.cancel();  // we're not expecting anymore messages or failures
            }
            // signal to doExchange that the remote side has finished processing the exchange
            m_remoteReqDone= true;
            notifyAll();
        }
        if (DEBUG) debug("handleReply: done processing final reply");
    }

    private void cancelAndNotify() {
        synchronized(this) {
            // if we've already received the final reply, then it is safe to exit from the doExchange method
            if (m_remoteReqDone) {
                m_localReq.cancel(); // we're not expecting anymore messages or failures
            }
            // signal to doExchange that the final reply has been sent
            m_localReqDone= true;
            notifyAll();
        }
        if (DEBUG) debug("handleReply: final reply sent");
    }

    private void debugAndFlush(MsgSaver deleter) throws EInterrupted{
        // flush the pending deletes before sending our final reply
        if (DEBUG) debug("handleReply: GAX done, flushing deletes.");
        try {
            deleter.flush();
        } catch(InterruptedException e) {
            throw new EInterrupted();
        }
    }

    private void debugData(int ctp, int ctq) {
        if (DEBUG) debug("handleReply: finished processing reply; " + ctp + " pubsub messages acknowledged");
        if (DEBUG) debug("handleReply: finished processing reply; " + ctq + " queue messages acknowledged");
    }

    private void logIOException(IOException e) {
        if (DEBUG) {
            debug("Exception in reply handler, aborting: " + e);
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        synchronized(this) {
            m_repHandlerRunning = logMessageCreateFailureError(e);
        }
        abort();
    }

    private long getClientID(Message m, long tracking) throws IOException {
        long clientID = m.readLong();
        if (DEBUG) debug("Deleting targeted gax GUAR=" + tracking + " CLIENT=" + clientID);
        return clientID;
    }

    /**
     * Always returns null. handleReply replaces the value from the proxy handle when cc is not
     * null.
     */
    private FastVector getProxied(IClientContext cc, long tracking) {
        if (DEBUG) debug("Deleting untargeted gax GUAR=" + tracking);
        FastVector proxied = null;
        IClientContext ackClient = cc;
        return proxied;
    }

    /**
     * Falls back to the neighbor's client, which can itself be null. Callers then skip the
     * per-client steps.
     */
    private IClientContext getCc() {
        // use the client registered under the remote id if there is one,
        // otherwise fall back to the neighbor's client
        IClientContext cc = null;
        try {
            cc = AgentRegistrar.getAgentRegistrar().getClient(m_remoteId);
        } catch(EClientNotRegistered ecnr) {
            cc = m_neighbor.getClient();
        }
        return cc;
    }

    private MsgSaver getDeleter() {
        if (DEBUG) debug("handleReply: got reply to our request");

        // this is not the final reply, so don't get rid of the envelope yet
        // we need the same m_remoteReq in order to send our final reply later

        return AgentRegistrar.getAgentRegistrar().getMsgSaver();
    }

    // Records the failure in m_err; always returns false for the handler running flag.
    private boolean logMessageCreateFailureError(IOException ioe) {
        if (ioe instanceof EGeneralException) {
            m_err = (EGeneralException)ioe;
        } else {
            if (InterbrokerConfig.DEBUG) {
                BrokerComponent.getComponentContext().logMessage(ioe, Config.WARNING);
            }
            m_err = new ENetworkFailure(151, ioe.toString());
            return false;
        }
        return false;
    }

    private static void proxyingRemoveTracking(IClientContext cc, long tracking) {
        IProxyingHandle proxying= cc.getProxyingHandle();
        if (proxying != null) {
            proxying.removeInDoubtProxyMessage(tracking);
        }
    }

    /**
     * A route limit of 1 keeps the request to the directly connected broker.
     */
    private void sendClientSolicit() throws EGeneralException {
        if (DEBUG) debug("sending client side solicit");
        Label local = new Label();
        local.setRouteLimit(1);
        Message req = createReqMessage();
        m_localReq = m_ssn.solicit(new Envelope(req, local), m_repMH);

    }

    private void sendBrokerSolicit() throws EGeneralException {
        if (DEBUG) debug("sending broker side solicit");
        Message req= createReqMessage(); 
        m_localReq = ((InterbrokerSession)m_ssn).solicit(m_neighbor.getConnectID(), req, m_repMH, 0);
    }

    private Message createReqMessage() {
        Message req = new Message(REQ_SUBJ);
        req.writeLong(m_localId);
        req.writeLong(m_token);
        return req;
    }

}
