/*
 * Runs one exchange of acknowledgements for exactly-once queue messages between this broker and a
 * remote broker over a session. The constructor starts an inactivity monitor thread and registers
 * a request handler, bound to GUAR_REQ_SUBJ, and a reply handler. doExchange sends the first
 * solicit only on the client side, then blocks until both done flags are set or notifyConnDropped
 * is called. handleRequest answers the peer's request with batches of tracking numbers, and
 * handleReply applies the peer's batches and then sends the final reply. All flags and the stored
 * remote request are guarded by this object's monitor, and abort and cleanUp tear down the
 * handlers and the monitor.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.Solicitation;

final class GuarAckExchanger extends DebugObject {
    // maximum acks per reply msg
    private static final int MAX_ACKS_PER_MSG = 2000;

    // subject of request
    public static final String GUAR_REQ_SUBJ = "$ISYS.GR.ACK_EXCHANGE";

    /**
     * Type byte written after the two flags of each non-final reply; handleReply reads tracking
     * numbers only for TYPE_QUEUE and counts no acks for any other type.
     */
    private static final int TYPE_PUBSUB = 1;
    private static final int TYPE_QUEUE = 2;
    
    // inactivity timeout used by the activity monitor thread
    private long GAX_TIMEOUT = Config.ACKEXCHANGE_TIMEOUT;

    /**
     * The two ids and the token go into our request through retrieveReq; an incoming request is
     * accepted only when its two longs match m_remoteId and m_token.
     */
    private long m_localId;
    private long m_remoteId;
    private long m_token;
    private RemoteBroker m_remoteBroker;
    private Connection m_con;
    private Session m_ssn;
    private MessageHandler m_reqMH;
    private MessageHandler m_repMH;
    /**
     * When true, doExchange sends the first solicit; otherwise this side solicits from
     * handleRequest once the peer's request has been accepted.
     */
    private boolean m_isClient;
    /**
     * m_localReqDone is set after our final reply is sent, meaning the peer's acks are all
     * applied; m_remoteReqDone is set when the peer's final reply arrives. doExchange waits for
     * both.
     */
    private boolean m_localReqDone;
    private boolean m_remoteReqDone;
    /**
     * Outstanding solicit for our request; it is cancelled by whichever side finishes second, and
     * again in cleanUp.
     */
    private Solicitation m_localReq;
    /**
     * The peer's request envelope, kept so the final reply can be sent to it; it stays null until
     * handleRequest accepts a request, and handleReply waits on it.
     */
    private Envelope m_remoteReq;
    /**
     * Error rethrown by doExchange after cleanUp; handlers overwrite it, while the monitor sets it
     * only when no error is recorded yet.
     */
    private EGeneralException m_err;

    // the next two variables are used to tell if any of the
    // message handlers are in progress before doing cleanup
    private boolean m_repHandlerRunning;
    private boolean m_reqHandlerRunning;

    /**
     * Extra trace output, enabled by bit 0x40 of debugFlags.
     */
    private boolean DEBUG1; 

    /**
     * Refreshed by each accepted request and each reply; the monitor aborts once it is older than
     * GAX_TIMEOUT.
     */
    private long m_lastAccessTime;
    private GAXMonitorThread m_activityMonitorThread;
    
    /**
     * Set by notifyConnDropped so that doExchange stops waiting even when the exchange is
     * unfinished.
     */
    private boolean m_connDropped;

    /**
     * Records the ids and token, starts the monitor and registers both handlers on the session's
     * connection; nothing is sent until doExchange is called.
     */
    GuarAckExchanger(Session ssn, long localId, long remoteId, long token,
                     boolean localIsClient, RemoteBroker parent) 
        throws EGeneralException {
        
        super(null);
        if (DebugState.GLOBAL_DEBUG_ON)
            debugName("GuarAckExchanger " + hashCode());
        DEBUG1 = (debugFlags & 0x40) > 0;

        if (DEBUG1) {
            debug("Constructor: localId= " + localId);
            debug("Constructor: remoteId= " + remoteId);
            debug("Constructor: localIsClient= " + localIsClient);
            debug("Constructor: token= " + token);
        }

        try {
            m_localId = localId;
            m_remoteId = remoteId;
            m_token = token;
            m_isClient = localIsClient;
            m_ssn = ssn;
            m_con = ssn.getConnection();
            m_remoteBroker = parent; // this is the broker on the other side

            if (DebugState.GLOBAL_DEBUG_ON)
                debugName("GuarAckExchanger " + m_remoteBroker.getNodeName() + " " + hashCode());
            if (DEBUG1)
                debug("m_remoteBroker= " + m_remoteBroker.hashCode());

            // Taken before the monitor starts, so its first check measures from construction.
            m_lastAccessTime = System.currentTimeMillis();
            m_activityMonitorThread = new GAXMonitorThread("GuarAckExchanger Thread " +
                                                           this.hashCode() + " RB" +
                                                           m_remoteBroker.hashCode());
            m_activityMonitorThread.start();

            // handleMessage cannot throw InterruptedException, so each wrapper restores the
            // interrupt status instead.
            m_reqMH = new MessageHandler(new IMessageHandler() {
                public void handleMessage(Session s, Envelope env) {
                    try {
                        GuarAckExchanger.this.handleRequest(env);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            m_reqMH.setName("DRA GuarAck request handler");
            // Only the request handler is bound to the subject; the reply handler receives the
            // replies to our solicit, because it is passed to solicit in both send methods.
            m_reqMH.bind(GUAR_REQ_SUBJ);
            m_con.addMessageHandler(m_reqMH);
            if (DEBUG)
                debug("Session= " + m_ssn + " Binding to " + GUAR_REQ_SUBJ);

            m_repMH = new MessageHandler(new IMessageHandler() {
                public void handleMessage(Session s, Envelope env) {
                    try {
                        GuarAckExchanger.this.handleReply(env);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            m_repMH.setName("DRA GuarAck reply handler");
            m_con.addMessageHandler(m_repMH);

        } catch (EGeneralException e) {
            // setup failed: mark both sides done, record the error,
            // release what was set up so far and rethrow
            m_remoteReqDone = true;
            m_localReqDone = true;
            m_err = e;
            cleanUp();
            throw e;
        }

        if (DEBUG1)
            debug ("Created GuarAckExchanger; token= " + m_token);
    }

    /**
     * Exchange acks with the remote party and wait until both the local and
     * the remote request have completed, or the connection has dropped.
     */
    void doExchange() throws EGeneralException {
        synchronized (this) {
            try {
		if (DEBUG)
		    debug("doExchange: starting exchange");
                // The non-client side sends its solicit later, from handleRequest.
                if (m_isClient)
                    sendClientSolicit();

                if (DEBUG)
                    debug("doExchange: waiting for exchange");
                // Woken by notifyAll from the handlers, from abort or from notifyConnDropped. A
                // dropped connection ends the loop with the flags possibly false, and doExchange
                // then returns normally unless an error was recorded.
                while (! (m_localReqDone && m_remoteReqDone) && !m_connDropped) {
                    try {
                        // Thread.interrupted clears the status; a pending interrupt becomes
                        // EInterrupted rather than a wait.
                        if (! Thread.interrupted()) {
                            wait();
                            if (DEBUG)
                                debug("doExchange: m_localReqDone= " + m_localReqDone + 
                                      " m_remoteReqDone= " + m_remoteReqDone);
                        }
                        else
                            throw new InterruptedException();
                    } catch (InterruptedException e) {
                        throw new EInterrupted();
                    }
                }
            }  catch (EGeneralException e) {
                // Caught here so that cleanUp still runs; the error is rethrown after it.
                m_err = e;
            }
        }

        // Runs without holding the monitor.
        cleanUp();

	if (DEBUG)
	    debug("doExchange: Exchange Complete");

        if (m_err != null)
            throw m_err;

        return;
    }
    
    /**
     * Wakes doExchange, which then leaves its wait loop and cleans up.
     */
    synchronized void notifyConnDropped() {
        m_connDropped = true;
        notifyAll();
    }

    /**
     * Called from the constructor's failure path, from doExchange and from abort, so it may run
     * more than once for one exchange. Errors while removing a handler are ignored so that the
     * remaining steps still run.
     */
    void cleanUp() {
	if (DEBUG)
	    debug("CleanUp: cleaning up");

        if (m_localReq != null)
            m_localReq.cancel();

        // remove the request and reply handlers from the connection
        try {
            if (m_reqMH != null)
                m_con.removeMessageHandler(m_reqMH);
        } catch (EGeneralException e) {
            // ignored
        }
        try {
            if (m_repMH != null)
                m_con.removeMessageHandler(m_repMH);
        } catch (EGeneralException e) {
            // ignored
        }

        // interrupt the activity monitor thread
        if (Thread.currentThread() != m_activityMonitorThread && m_activityMonitorThread.isAlive()) {
            // Skipped when the monitor is the caller, since its own abort call reaches cleanUp.
            m_activityMonitorThread.interrupt();
        }

        if (DEBUG1) {
            debug("cleanup: token= " + m_token + " GAX handlers have been shut down");
        }
        if (DEBUG1) {
            debug ("cleanup: m_localReqDone= " + m_localReqDone + " m_remoteReqDone= " + m_remoteReqDone);
        }
    }

    /**
     * Waits for running handlers, marks both sides done so that doExchange's loop ends, then
     * cleans up. Handlers clear their own running flag before calling this, so they do not wait on
     * themselves.
     */
    void abort() {
	if (DEBUG)
	    debug("aborting");

        synchronized (this) {
            //we wait until all handlers have completed running or we are interrupted,
            //after which the interrupt status of this thread is restored
            boolean interrupted = false;
            while (!Thread.interrupted()) {
                // Both running flags are cleared in the handlers' finally blocks, each followed by
                // notifyAll, which wakes this wait.
                if (!m_reqHandlerRunning && !m_repHandlerRunning) {
                    break;
                }
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            m_remoteReqDone = true;
            m_localReqDone = true;
            notifyAll();
        }

        cleanUp(); // removes handlers, interrupts activity monitor thread

        if (DEBUG1) {
            debug ("abort complete: m_localReqDone= " + m_localReqDone + " m_remoteReqDone= " + m_remoteReqDone);
        }
    }

    /**
     * Handles an incoming ack exchange request from the remote party and
     * replies with the tracking numbers of our exactly-once queue messages.
     */
    void handleRequest(Envelope env) throws InterruptedException {
        // Lets abort know that a request is being processed, so it waits before cleanup.
        synchronized (this) {
            m_reqHandlerRunning = true;
        }
        try {
            Message m = env.getMessage();
            byte[] body = m.getBody();

            // The sender's id is at offset 0 and its token at offset 8, as retrieveReq writes
            // them.
            long remoteId = ArrayUtil.readLong(body, 0);
            long token = ArrayUtil.readLong(body, 8);

            if (DEBUG)
                debug("handleRequest: got remote request token= " + token);

            // A request meant for another exchange is dropped without a reply; the finally block
            // still clears the running flag.
            if (remoteId != m_remoteId || token != m_token) {
                // problem; request not expected for this token
                if (DEBUG1)
                    debug("handleRequest: discarding remote request for Id " + remoteId +
                          " token = " + token + "; Expecting " + m_remoteId + " " + m_token);
                return;
            }

            // Storing the envelope and notifying releases a handleReply that is waiting to send
            // its final reply.
            synchronized (this) {
                m_lastAccessTime = System.currentTimeMillis();
                m_remoteReq = env;
                notifyAll();
            }

            // send out our own solicit
            if (! m_isClient)
                sendBrokerSolicit();

            // flush the log before collecting the acks to send
            AgentRegistrar.getAgentRegistrar().getLogManager().flush();

            // The count and the enumeration both come from the remote broker; the loop below draws
            // exactly numAcks elements from enu.
            int numAcks = m_remoteBroker.getNumXOnceQMsgs();
            if (DEBUG)
                debug("handleRequest: sending replies: numAcks to send= " + numAcks);

            Enumeration enu = m_remoteBroker.getXOnceQMsgTrackNums();
            // Example: 4500 acks give replies of 2000 (more=true), 2000 (more=true) and 500
            // (more=false). Zero acks still send one reply with more=false and no tracking
            // numbers, which lets the peer finish.
            do {
                // send multiple replies if numAcks > MAX_ACKS_PER_MSG
                int numInMsg = Math.min(numAcks, MAX_ACKS_PER_MSG);
                boolean more = (numInMsg < numAcks);
                Message rep = new Message();
                // False marks a non-final reply; handleReply reads this flag first, then the more
                // flag, then the type byte.
                rep.writeBoolean(false);
		rep.writeBoolean(more);
                
                rep.writeByte(TYPE_QUEUE);

                for (int i = 0; i < numInMsg; i++) {
                    rep.writeLong(((Long) enu.nextElement()).longValue());
                }
                // Each batch is a reply to the peer's request envelope, so it reaches the peer's
                // reply handler.
                m_ssn.reply(rep, env);
                numAcks -= numInMsg;
                if (DEBUG)
                    debug("handleRequest: sending replies: sent 1 reply; more= " + more);
            } while (numAcks > 0);
	    if (DEBUG)
		debug("handleRequest: all acks sent");

        } catch (IOException e) {
	    if (DEBUG) {
		debug ("handleRequest: Exception in request handler, aborting: " + e);
		BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
	    }
            synchronized (this) {
                if (e instanceof EGeneralException)
                    m_err = (EGeneralException) e;
                else {
		    if( DEBUG )
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                    // IO errors that are not EGeneralException are wrapped as a network failure,
                    // so doExchange can rethrow them.
                    m_err = new ENetworkFailure(151, 
                                                e.toString());
                }
                // Cleared before abort, because abort waits until neither handler is running and
                // would otherwise wait on this very call.
                m_reqHandlerRunning = false;
            }
            abort();
        }
        finally {
            // The notifyAll wakes an abort that is waiting for this handler.
            synchronized (this) {
                m_reqHandlerRunning = false;
                notifyAll();
            }
        }
    }

    /**
     * handle incoming replies to our solicit request. This method has to be
     * careful to throw EInterrupted if it itself is interrupted, so that the
     * interrupt is not swallowed.
     */
    void handleReply(Envelope env) throws InterruptedException {
        // Set whenever an interrupt is turned into EInterrupted, so that the finally block
        // restores the thread's interrupt status.
        boolean interrupted = false;
        synchronized (this) {
            m_repHandlerRunning = true;
            // Any reply, final or not, counts as activity for the monitor.
            m_lastAccessTime = System.currentTimeMillis();
        }
        try {
            Message m = env.getMessage();

            // check to see if final reply
            if (m.readBoolean()) {
                // final reply, indicating that the remote side
                // has processed our replies

                if (DEBUG)
                    debug("handleReply: got final reply; remote has completed processing our acks");
                // The peer's final reply confirms that every ack we sent has been applied.
                m_remoteBroker.allXOnceQAcksDone();
                synchronized (this) {
                    // Whichever side finishes second cancels the outstanding solicit;
                    // m_localReqDone shows that our final reply has already gone out.
                    if (m_localReqDone)
                        m_localReq.cancel();
                    m_remoteReqDone = true;
                    if (DEBUG)
                        debug ("handleReply: Remote Request Done");
                    notifyAll();
                }

		if (DEBUG)
		    debug("handleReply: done processing final reply");

            } else {
		if (DEBUG)
		    debug("handleReply: got reply to our request");

                // Read in the order handleRequest wrote them: final flag, more flag, type byte,
                // then the tracking numbers.
                boolean more = m.readBoolean();
                int ct = 0;
                int type = m.readByte();

                switch (type) {
                case TYPE_QUEUE:
                    // read tracking numbers until the end of the message
                    try {
                        // The reply carries no count, so reading stops at the EOFException raised
                        // when the body runs out.
                        while (true) {
                            // register an ack with the other side
                            long tracking = m.readLong();
                            m_remoteBroker.inDoubtQMsgAcknowledged(tracking);
                            ct++;
                        }
                    } catch (EOFException e) {
                    }
                    break;
                }
		if (DEBUG)
		    debug("handleReply: finished processing reply; " + ct + " messages acknowledged");

                // Only the last batch (more=false) completes the local side; earlier batches just
                // apply their acks.
                if (! more) {
                    if (DEBUG)
                        debug("handleReply: no more (nonfinal) replies");

                    // the handler must not be interrupted while the remote broker
                    // processes the received acks
                    m_repMH.setOkToInterrupt(false);
                    m_remoteBroker.allInDoubtQAcksReceived();
                    m_repMH.setOkToInterrupt(true);
                    // an interrupt arrived meanwhile: reset it and pass it on
                    if (m_repMH.wasInterrupted()) {
                        interrupted = true;
                        m_repMH.setInterrupted(false);

                        throw new EInterrupted();
                    }
                    // wait until the remote request has arrived, so that
                    // our final reply can be sent to it
                    synchronized (this) {
                      // The peer's last batch can arrive before its request does; handleRequest's
                      // notifyAll ends this wait.
                      while(m_remoteReq==null ) {
                        try {
                            wait(); // wait to be notified of the remote request
                        }
                        catch(InterruptedException e) {
                            interrupted = true;
                            throw new EInterrupted();
                        }
                      }
                    }

                    if (DEBUG)
                        debug("handleReply: sending our final reply; completed processing of acks");
    		    Message rep = new Message();
                    // True marks the final reply, telling the peer that its acks have been
                    // applied.
                    rep.writeBoolean(true);
                    m_ssn.reply(rep, m_remoteReq);
                    synchronized (this) {
                        // Same rule as in the final-reply branch: the side that finishes second
                        // cancels the solicit.
                        if (m_remoteReqDone) {
                            m_localReq.cancel();
                        }
    		        m_localReqDone = true;
                        if (DEBUG)
                            debug ("handleReply: Local Request Done");
                        notifyAll();
                    }

		    if (DEBUG) 
		        debug("handleReply: final reply sent");

		}
            }

        } catch (IOException e) {
	    if (DEBUG) {
		debug("Exception in reply handler, aborting: " + e);
		BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
	    }
            synchronized (this) {
                if (e instanceof EGeneralException) {
                    m_err = (EGeneralException) e;
                }
                else {
		    if( DEBUG )
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                    m_err = new ENetworkFailure(151, 
                                                e.toString());
                }
                // Cleared before abort for the same reason as in handleRequest.
                m_repHandlerRunning = false;
            }
            abort();
        }
        finally {
            synchronized (this) {
                m_repHandlerRunning = false;
                notifyAll();
            }
            // Restores the interrupt that was turned into EInterrupted, so the caller can still
            // see it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sets the label's route limit to 1 and names no target node; replies go to m_repMH.
     */
    private void sendClientSolicit() throws EGeneralException {
	if (DEBUG)
	    debug("sendClientSolicit: sending client side solicit");
        Label local = new Label();
        local.setRouteLimit(1);

        Message req = retrieveReq();
        m_localReq = m_ssn.solicit(new Envelope(req, local), m_repMH);
    }

    /**
     * Sends our request to the remote broker's client ID.
     */
    private void sendBrokerSolicit() throws EGeneralException {
        if (DEBUG)
            debug("sendBrokerSolicit: sending broker side solicit");

        Message req = retrieveReq();

        if (DEBUG)
            debug("Soliciting to " + m_remoteBroker.getClientID());
        // On this path the session must be a RouterSession; the request is addressed to the remote
        // broker's client ID, with replies going to m_repMH.
        m_localReq = ( (RouterSession) m_ssn).solicit(m_remoteBroker.getClientID(),
                                                      req, m_repMH, 0);
    }

    /**
     * The body is two longs, local id then token (16 bytes), matching the offsets 0 and 8 that
     * handleRequest reads.
     */
    private Message retrieveReq() {
        Message req = new Message(GUAR_REQ_SUBJ);
        // insert our node id and token into message body
        req.writeLong(m_localId);
        req.writeLong(m_token);
        return req;
    }

    /**
     * Sleeps GAX_TIMEOUT ms at a time and checks whether any activity occurred; on inactivity it
     * records a timeout error and calls abort, and an interrupt from cleanUp ends it quietly.
     */
    class GAXMonitorThread extends DebugThread {

        GAXMonitorThread(String name) {
            super(name);
        }

        public void threadMain() {
            if (DEBUG1)
                debug("Thread starting; timeout= " + GAX_TIMEOUT);

            boolean done = false;
            boolean abort = false;
            // check for inactivity until a timeout is detected or the thread is interrupted
            while (!done && ! interrupted()) {
                try {
                    sleep(GAX_TIMEOUT);
                } catch (InterruptedException e) {
                    // exit thread
		    if (DEBUG1)
			debug("GAX Monitor thread has been interrupted ");
                    break;
                } 

                long currentTime = System.currentTimeMillis();
                synchronized (GuarAckExchanger.this) {
                    // Example: with a timeout of 60000 ms, the age exceeds 60000 after the sleep
                    // only if no request or reply updated m_lastAccessTime during that sleep.
                    if (currentTime - m_lastAccessTime > GAX_TIMEOUT) {
                        abort = true;
                        done = true;
                        if (m_err == null)
                            m_err = new ENetworkFailure(151, "ack exchange inactivity timeout");
                    }
                }
            } // while done

            // Called outside the lock, because abort waits on this object itself and then calls
            // cleanUp, which will not interrupt this thread.
            if (abort) {
		if (DEBUG1)
		    debug("GAX Monitor thread calling GAX abort ");
                GuarAckExchanger.this.abort();
	    }

	    if (DEBUG1)
		debug("GAX Monitor thread exiting ");
	}
    } // class GAXMonitorThread
}
