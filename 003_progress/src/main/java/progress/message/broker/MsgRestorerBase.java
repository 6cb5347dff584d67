/*
 * Restores one client context's stored messages from the broker database on a dedicated thread, in
 * phases. threadMain joins in-doubt transactions, takes an acknowledge snapshot, optionally runs
 * an initial and a final remote pass, then runs an initial and a final local pass, and clears the
 * snapshot on every exit. Each pass reads batches through doDurableOrderedRestore or doRestore and
 * hands each message to the client context, with completion and wait calls on the context between
 * passes. Local and remote messages keep separate last sequence numbers and restore positions.
 * These advance per message so that an adjacent repeat is skipped. cancelRestore or the broker's
 * exiting flag stops the work, and shutdown is requested only while the thread is outside database
 * work.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.InterruptedIOException;
import java.util.Date;
import java.util.List;

import progress.message.client.EGeneralException;
import progress.message.client.EUnsupportedMgramException;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.msg.IMgram;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.SessionConfig;

/**
  * handles the restore of messages from the database
  * sequence numbers of restored messages are tracked so that repeated messages are skipped
  */

final class MsgRestorerBase extends MsgRestorer {

    // associated client context
    private IClientContext m_cc;
    
    // sequence number of the last restored local message
    private long m_lastsn = -1;
    
    // if true, restore was cancelled: thread is shutting down
    private boolean m_restoreCancelled;
    
    // true once this restorer has started disconnecting the client
    private boolean m_disconnecting;
    /**
     * Subscription whose unfiltered status is switched off after the initial local pass; while it
     * is non-null, threadMain flushes pending saves and retries trySetUnfilteredStatus until it
     * succeeds or the restore is cancelled, then clears it.
     */
    private BrokerSubscription m_selectorSub = null;
    
    // restore position for local messages
    private MsgRestorePos m_msgRestorePos;
    /**
     * Chooses doDurableOrderedRestore instead of doRestore for both local passes, and is forwarded
     * to addRestoredMgram by the durable variant.
     */
    private boolean m_durableSMORestore;
    
    // remote restore state
    private boolean m_doRemoteRestorePhases;
    /**
     * When true, threadMain returns right after the remote passes, possibly disconnecting the
     * client, and never runs the local passes.
     */
    private boolean m_isRestoringBroker;
    /**
     * True only during the remote passes; it decides which of the two sequence-number/position
     * pairs messageSkipped advances, and it is passed to the durable database query.
     */
    private boolean m_restoringRemoteMsgOnly;
    /**
     * Held as the reference the constructor received rather than a fresh object, so every update
     * made here is visible through the caller's MsgRestorePos; it is also handed to the context's
     * remote completion callbacks.
     */
    private MsgRestorePos m_remoteMsgRestorePos;
    /**
     * Last sequence number seen from a remote broker; -1 until the first remote message, so the
     * first one is never treated as a repeat.
     */
    private long m_lastsnRemote = -1;
    
    /**
     * Set from outside through setMaxDBSequenceNumber and reset to -1 by threadMain just before
     * initialRemoteRestoreComplete, finalRemoteRestoreComplete and initialRestoreComplete.
     */
    private long m_maxDBSequenceNumber = -1;
    
    /**
     *  sets the maximum sequence number when restoring
     */
    @Override
    void
    setMaxDBSequenceNumber( long maxDBSequenceNumber)
    {
        if (checkDebugFlags(64))
        {
            debug("Setting m_maxDBSequenceNumber to " + maxDBSequenceNumber);
        }
        m_maxDBSequenceNumber = maxDBSequenceNumber;
    }
    
    /**
     *  gets the maximum sequence number when restoring
     */
    @Override
    long
    getMaxDBSequenceNumber()
    {
        return m_maxDBSequenceNumber;
    }
  
    /**
     * Set by logRestoreEvtIfNeeded when it sends beginRestore, and read by finishFinalRestore to
     * decide whether endRestore is due; it is reset only before each initial pass, so one
     * begin/end pair spans both the initial and final pass of a phase.
     */
    private boolean m_needEndEvt;
    /**
     * False while database work is in progress (beginDbWork) and true after it (endDbWork,
     * finishFinalRestore); cancelRestore calls shutdown only when this is true.
     */
    private boolean m_interruptable = false;
    /**
     * The local start position is applied to a new MsgRestorePos through update, while the remote
     * start position is kept as the same object.
     */
    MsgRestorerBase(IClientContext cc, 
                           MsgRestorePos startPos, 
                           boolean durableSMO, 
                           boolean doRemoteRestorePhases,
                           boolean isRestoringBroker,
                           MsgRestorePos remoteStartPos)
    {
        super(cc);
        m_msgRestorePos = new MsgRestorePos();
        m_msgRestorePos.update(startPos);
        m_durableSMORestore = durableSMO;
        m_doRemoteRestorePhases = doRemoteRestorePhases;
        m_isRestoringBroker = isRestoringBroker;
        m_remoteMsgRestorePos = remoteStartPos;
        m_cc = cc; 
    }
    
    @Override
    IClientContext getCC()
    {
        return m_cc;
    }
    
    /**
     * Lets a message that is not restored still move the restore position past it; during the
     * remote passes the remote last sequence number and position move, otherwise the local ones
     * do.
     */
    @Override
    void messageSkipped(long msgid, long seqno)
    {
        if (!m_restoringRemoteMsgOnly)
        {
            if (DEBUG)
            {
                debug("messageSkipped: this seqno " + seqno +  ", this msgId= " + msgid + " ,lastsn = "
                   + m_lastsn + ", pos= " + m_msgRestorePos);
            }
            m_lastsn = seqno;
            m_msgRestorePos.update(msgid, seqno);
        }
        else
        {
            if (DEBUG)
            {
                debug("messageSkipped: this seqno " + seqno +  ", this msgId= " + msgid + " ,lastsnRemote = "
                   + m_lastsnRemote + ", Remotepos= " + m_remoteMsgRestorePos);
            }
            m_lastsnRemote = seqno;
            m_remoteMsgRestorePos.update(msgid, seqno);
        }
    }
    
    /**
      * stop the thread 
      */
    @Override
    synchronized void 
    cancelRestore()
    {
        if (DEBUG)
        {
            debug("cancelRestore called");
        }
        // Written under the same lock that isRestoreCancelled reads, so the restore thread sees it
        // at its next check: a loop condition, checkIsRestoreCancelled, or the query's
        // cancelQuery.
        m_restoreCancelled = true;
        // During a database query m_interruptable is false, so no shutdown is requested; the
        // cancel then takes effect through the polling checks instead.
        if (m_interruptable)
        {
            shutdown();
        }
    }
  
    @Override
    final synchronized boolean
    isDisconnecting()
    {
        return( m_disconnecting );
    }
    
    private synchronized void
    makeInterruptible()
    {
        m_interruptable = true;
    }
    /**
     * Closes the window in which cancelRestore may call shutdown; the boolean from interrupted()
     * is returned, but no caller here uses it.
     */
    private synchronized boolean
    makeUninterruptible()
    {
        m_interruptable = false;
        return interrupted();
    }
    
    /**
     * A restore counts as cancelled either after cancelRestore or once the broker is exiting,
     * whichever comes first; both restore loops and QueryCancelCheck rely on this single test.
     */
    synchronized boolean
    isRestoreCancelled()
    {
        if (checkDebugFlags(64) && Broker.exiting)
        {
            debug("Broker exiting=true; restoreCancelled= " + m_restoreCancelled);
        }
        return( m_restoreCancelled || Broker.exiting );
    }
    @Override
    public void 
    threadMain()
    {
        try
        {
            // In-doubt transactions are joined and the acknowledge snapshot taken before any
            // message is read; the outer finally clears the snapshot on every path out, including
            // the early returns.
            m_cc.joinInDoubtTxns();
            m_cc.getGuarDoubtManager().takeAcknowledgeSnapshot();
            try
            {
                if (DEBUG)
                {
                    debug( " starting restore: " + new Date()
                        + " m_cc.getId(): "
                        + m_cc.getId() 
                        +  " m_doRemoteRestorePhases: " + m_doRemoteRestorePhases
                        +  " m_isRestoringBroker: " + m_isRestoringBroker);
                }
                if (DEBUG)
                {
                    debug("Config.RESTORE_MSGS_COUNT= " + 
                        Config.RESTORE_MSGS_COUNT);
                }
                if (DEBUG)
                {
                    debug("Config.THROTTLE_PUBS_DURING_RESTORE= " + 
                        Config.THROTTLE_PUBS_DURING_RESTORE);
                }
                // Batch size for the initial local pass only; every other pass passes 0, which
                // makes the restore loops stop after their first batch.
                int restoreMsgsCount = Config.RESTORE_MSGS_COUNT;
                if (DEBUG)
                {
                    debug("restoreMsgsCount " + restoreMsgsCount);
                }
                // Skipped once cancelled, so a cancelled restore does not block here before the
                // passes notice the cancel and return.
                if (!isRestoreCancelled()) {
                  m_cc.waitToStartRestore();
                }
                
                if (m_doRemoteRestorePhases)
                {
                    if( DEBUG )
                    {
                        debug( "MsgRestorerBase doing remote restore phases" );
                    }
                    
                    // From here until the local passes start, messageSkipped updates the remote
                    // sequence number and position.
                    m_restoringRemoteMsgOnly = true;
                    if( m_isRestoringBroker )
                    {
                    }
                    
                    if (DEBUG)
                    {
                        debug("Starting INIT_REMOTE_RESTORE...." +
                            new Date());
                    }
                    
                    boolean continueRemoteRestore = false;
                    
                    try
                    {
                        m_needEndEvt = false;
                        // The initial remote pass uses a count of 0, so it performs one query and
                        // one batch.
                        continueRemoteRestore = doDurableOrderedRestore( 
                            0 );
                    
                        // False means the pass was cancelled, interrupted, or a message was
                        // refused by addRestoredMgram; the return skips every later phase, but the
                        // finally below and the outer finally still run.
                        if (!continueRemoteRestore)
                        {
                            if (DEBUG)
                            {
                                debug("initial remote restore aborted");
                            }
                            return;
                        }
                        m_maxDBSequenceNumber = -1;
                        
                        m_cc.initialRemoteRestoreComplete( 
                            m_remoteMsgRestorePos );
                        
                        if (DEBUG)
                        {
                            debug("INIT_REMOTE_RESTORE Complete; m_remoteMsgRestorePos= " +
                                        m_remoteMsgRestorePos + " " + new Date());
                        }                                    
                        if (DEBUG)
                        {
                            debug("waiting for saves to complete ");
                        }
                        if (!isRestoreCancelled()) {
                          // Waits for the context before the final remote pass; that pass resumes
                          // from m_remoteMsgRestorePos as advanced by the initial one.
                          m_cc.waitToStartFinalRemoteRestore();
                        }
                        if (DEBUG)
                        {
                            debug("Starting FINAL_REMOTE_RESTORE...." +
                                new Date());
                        }
                        continueRemoteRestore = doDurableOrderedRestore( 
                            0 );
                        if (!continueRemoteRestore)
                        {
                            if (DEBUG)
                            {
                                debug("final remote restore aborted");
                            }
                            return;
                        }
                    }
                    finally
                    {
                        // Sends the endRestore matching the beginRestore from the remote passes,
                        // even after an early return; an InterruptedException from it ends
                        // threadMain through the outer catch.
                        finishFinalRestore();
                    }
                    
                    // Stays false when cancelled, so a cancelled restore never disconnects the
                    // client.
                    boolean disconnect = false;
                    if (!isRestoreCancelled())
                    {
                        m_maxDBSequenceNumber = -1;
                        disconnect = 
                            m_cc.finalRemoteRestoreComplete(
                               m_remoteMsgRestorePos);
                    }   
                    
                    if( m_isRestoringBroker )
                    {
                        // The client is disconnected only when finalRemoteRestoreComplete asked
                        // for it and the context is not already disconnecting; m_disconnecting is
                        // set before the disconnect calls, so isDisconnecting reports true during
                        // them.
                        if( disconnect && 
                            ! m_cc.isDisconnecting() )
                        {
                            m_disconnecting = true;
                            if(!isRestoreCancelled()) {
                              try
                              {
                                if( DEBUG )
                                {
                                    debug( "MsgRestorerBase disconnecting m_cc.getId(): " 
                                      + m_cc.getId() 
                                      + " on restoring broker after remote restore phases" );
                                }
                                AgentRegistrar.getAgentRegistrar().prepareDisconnect(
                                    m_cc.getId() );
                                // A client that is not registered makes prepareDisconnect or
                                // disconnect throw EClientNotRegistered, which is caught so the
                                // restorer can still reach removeCC and return.
                                AgentRegistrar.getAgentRegistrar().disconnect(m_cc.getId(),
                                        true);
                              }
                              catch(EClientNotRegistered ex)
                              {
                              }
                            }
                        }
                        // Reached whether or not a disconnect happened, so the restoring broker
                        // always drops this context from the throttle before exiting.
                        s_initRestoreFC.removeCC( m_cc );
                        if( DEBUG )
                        {
                            debug( "Restoring broker exiting msgrestorer from remote restore phases" );
                        }
                        return;
                    }
                    
                    if (DEBUG)
                    {
                        debug("Active broker continuing msgrestorer after remote restore phases. " +
                            "Now waiting for remote restore done ");
                    }
                    if (!isRestoreCancelled()) {
                      // An active broker continues to the local passes only after the remote
                      // restore is done.
                      m_cc.waitForRemoteRestoreDone();
                    }
                }
                
                // reset to check local messages
                
                m_restoringRemoteMsgOnly = false;
                if( DEBUG )
                {
                    debug( "Starting INIT_RESTORE...." +
                           "m_durableSMORestore: " + m_durableSMORestore
                           + " " + new Date() );
                }
                
                boolean continueRestore = false;
                try
                {
                    // Cleared so that the first non-empty local batch sends a new beginRestore for
                    // the local passes.
                    m_needEndEvt = false;
                    if (m_durableSMORestore)
                    {
                        continueRestore = doDurableOrderedRestore( 
                            restoreMsgsCount );
                    }
                    else
                    {
                        continueRestore = doRestore( 
                            restoreMsgsCount );
                    }
                    // The context leaves the throttle after the initial local pass, whether or not
                    // that pass continued; the InterruptedException handler repeats this.
                    if (Config.THROTTLE_PUBS_DURING_RESTORE)
                    {
                        s_initRestoreFC.removeCC(m_cc);
                    }
                    
                    if (!continueRestore)
                    {
                        if (DEBUG)
                        {
                            debug("initial restore aborted");
                        }
                        return;
                    }
                    
                    if( m_selectorSub != null )
                    {
                        // flush pending saves before turning off the unfiltered status
                        s_msgSaver.flush();

                        // Retries every 25 ms until the status change is accepted; a cancel
                        // returns without clearing m_selectorSub, and an interrupt during the
                        // sleep ends threadMain through the outer catch.
                        while (!AgentRegistrar.getAgentRegistrar().trySetUnfilteredStatus(m_cc, false, true))
                        {
                            if (isRestoreCancelled())
                                return;
                            Thread.sleep(25);
                        }
                            
                        m_selectorSub = null;
                        if( DEBUG )
                        {
                            debug( "Turned off the unfiltered status of the subscription" );
                        }
                    }
                    
                    if (DEBUG)
                    {
                        debug("InitialRestoreComplete; pos= " + m_msgRestorePos + " " + 
                                new Date());
                    }
                    m_maxDBSequenceNumber = -1;
                    // The context receives the local position reached so far, which the final pass
                    // then resumes from.
                    m_cc.initialRestoreComplete(m_msgRestorePos);
                    if (DEBUG)
                    {
                        debug("waiting for saves to complete ");
                    }
                    if (!isRestoreCancelled()) {
                      m_cc.waitToStartFinalRestore();
                    }
    
                    if (DEBUG)
                    {
                        debug("Starting FINAL_RESTORE....m_durableSMORestore: " + m_durableSMORestore
                            + " " + new Date());
                    }                                    
                    continueRestore = false;
                    if (m_durableSMORestore)
                    {
                        // The final local pass also uses a count of 0, a single query covering
                        // what was saved while the context waited.
                        continueRestore = doDurableOrderedRestore( 
                            0 );
                    }
                    else
                    {
                        continueRestore = doRestore( 
                            0 );
                    }
                    
                    if (!continueRestore)
                    {
                        if (DEBUG)
                        {
                            debug("final restore aborted");
                        }
                        return;
                    }
                }
                finally
                {
                    // Closes the local beginRestore, if one was sent, before restoreComplete, and
                    // also on early return.
                    finishFinalRestore();
                }
                if (!isRestoreCancelled())
                {
                    // restoreComplete is reported only when the restore was not cancelled.
                    m_cc.restoreComplete(m_msgRestorePos);
                }
                // Checked again because a cancel may arrive during restoreComplete, in which case
                // the completion debug output is skipped.
                if (isRestoreCancelled()) {
                    return;
                }
                if (DEBUG)
                {
                    debug("FINAL_RESTORE complete m_cc.getId(): " + m_cc.getId() + 
                        " " +"pos= " + m_msgRestorePos + " " + new Date());
                }    
            }
            finally
            {
                // Runs on normal completion, on every early return and before the
                // InterruptedException handler, so the snapshot never outlives the restore.
                m_cc.getGuarDoubtManager().clearAcknowledgeSnapshot();
            }
        }
        catch ( InterruptedException e )
        {
            // The throttle entry is removed here too, because an interrupt can end threadMain
            // before the initial local pass removes it.
            if (Config.THROTTLE_PUBS_DURING_RESTORE)
            {
                s_initRestoreFC.removeCC(m_cc);
            }
            return;
        }
    }
    
    /**
     * Does nothing unless a beginRestore was sent. The thread is made uninterruptible so
     * cancelRestore cannot call shutdown while redeliveries sync and endRestore is sent. When any
     * message was restored from the database, a 500 ms pause comes before syncRedeliveries.
     * Interruptibility is restored in the finally even if a step throws.
     */
    private void 
    finishFinalRestore()
        throws InterruptedException
    {
        if (m_needEndEvt)
        {
            makeUninterruptible();
            try
            {
                if (m_cc.getGuarDoubtManager().getRestoredFromDbCount() > 0)
                {
                    Thread.currentThread().sleep(500);
                }
                m_cc.getGuarDoubtManager().syncRedeliveries();
                s_msgRestoreMgr.endRestore(m_cc.getId());
            }
            finally
            {
                makeInterruptible();
            }
        }
    }
    
    @Override
    final void 
    acknowledge(IMgram m)
    {
        // The message is removed through the saver using its tracking number, tracked size and
        // guaranteed flag.
        s_msgSaver.deleteMsg(m_cc,
                              m.getGuarenteedTrackingNum(),
                              m.getBrokerHandle().getTrackedSize(),
                              false,
                              m.isGuarenteed());
        // A message that came from the log also gets a ClientAckEvt added to the log manager.
        if (m.getBrokerHandle().isFromLog())
        {
            ClientAckEvt evt = new ClientAckEvt(m_cc.getId(), m.getGuarenteedTrackingNum(), null, false, true);
            AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, false);
        }
    }

    /**
     * Runs one pass over messages restored in order for this client, batch by batch, until the
     * database returns null or a short batch arrives. It returns false on cancel, interrupt or a
     * refused message. After a logged database, general or unsupported-message error it returns
     * true, so threadMain goes on to the next phase.
     */
    private boolean 
    doDurableOrderedRestore(int restoreMsgsCount)
    {
        if( DEBUG )
        {
            debug("doDurableOrderedRestore called.");    
        }
        try
        {
            checkIsRestoreCancelled();
            if ( DEBUG )
            {
                debug("doDurableOrderedRestore; " + "localMsgRestorePos: " +
                    m_msgRestorePos + " remoteMsgRestorePos: " + m_remoteMsgRestorePos);
            }
            long strt = System.currentTimeMillis();
            long rststrt = System.currentTimeMillis();
            List undelBatch = null;
            int totcount = 0;
            // Lets the database layer poll for a cancel during a query and toggles
            // interruptibility around its work.
            IQueryCancelCheck cancel = new QueryCancelCheck();
            // Both positions and the remote-only flag go into every query, so each new batch
            // resumes after the last message recorded by the previous one.
            while ((undelBatch = s_db.restoreMsgsForSMODurable(cancel,
                                                                m_cc.getId(),
                                                                m_restoringRemoteMsgOnly,
                                                                m_msgRestorePos,
                                                                m_remoteMsgRestorePos, 
                                                                restoreMsgsCount,
                                                                false, 
                                                                0)) != null)
            {
                MgRsContainer msgs =
                   new MgRsContainer(m_cc, undelBatch);
                
                msgs.setMsgRestorer(this);    
                if ( DEBUG )
                {
                    int ct = msgs.s_length;
                    long time = (System.currentTimeMillis()-strt+500)/1000;
                    debug("doDurableOrderedRestore; performed db query; msgs.size= " + ct
                          + " queryTime(secs)= " + time);
                    strt = System.currentTimeMillis();
                }
                boolean accepted;
                int msgcount = 0;
                int redct = 0;
                IMgram m;
                checkIsRestoreCancelled();
                // Only a non-empty batch may trigger beginRestore, and only the first such batch
                // in a phase sends it.
                if (!undelBatch.isEmpty())
                {
                    logRestoreEvtIfNeeded(m_restoringRemoteMsgOnly, true);
                }
                m_cc.getGuarDoubtManager();
                while ((m = msgs.getNextMgram(cancel)) != null)
                {
                    // Stays false unless addRestoredMgram accepts the message; the finally then
                    // drops any message not accepted from the doubt manager's
                    // restored-from-database set, including skipped, rechecked-out and duplicate
                    // ones.
                    accepted = false;
                    try
                    {
                        checkIsRestoreCancelled();
                        boolean fromRemoteBroker = 
                            m.getBrokerHandle().isFromRemoteBroker();
                        
                        // remote and local messages keep separate last sequence numbers and positions
                        if (fromRemoteBroker)
                        {
                            long seqno = m.getBrokerHandle().getSequenceNumber();
                            // Only a repeat of the immediately preceding sequence number is
                            // skipped; for example, with m_lastsnRemote 57, a second 57 is
                            // skipped, while 58 becomes the new last number and moves the remote
                            // position.
                            if (m_lastsnRemote == seqno)
                            {
                                debugSkippingMsgId(m, seqno);
                                continue;
                            }

                            m_lastsnRemote = seqno;
                            m_remoteMsgRestorePos.update(m);
                        }
                        else
                        {
                            long seqno = m.getBrokerHandle().getSequenceNumber();
                            
                            // duplicate error here check if sequence numbers are the same and
                            // thus skip message restore   
                            if (m_lastsn == seqno)
                            {
                                debugSkippingMsgId(m, seqno);
                                continue;
                            }

                            // The position moves before the recheck, so a message that fails the
                            // recheck or is refused is still counted as passed.
                            m_lastsn = seqno;
                            m_msgRestorePos.update(m);
                        }
                        // The from-database mark is set before recheckRestoredMgram, so the
                        // recheck sees the message as restored.
                        m.getBrokerHandle().setFromDB(true);
                        if (!m_cc.recheckRestoredMgram(m))
                        {
                            continue;
                        }
                        
                        if (DEBUG)
                        {
                           debug("restoring message " + m.getGuarenteedTrackingNum());
                        }
                        try
                        {
                            // A refusal, or a cancel found just before adding, closes the
                            // container and aborts the pass with false, which makes threadMain
                            // return.
                            if (!(accepted = 
                                  ((!isRestoreCancelled()) && 
                                    m_cc.addRestoredMgram(m,
                                        m_durableSMORestore,
                                        fromRemoteBroker))))
                            {
                                msgs.close();
                                return false;
                            }
                        }
                        catch (EDuplicateKey e)
                        {
                            // A duplicate key from the context is treated as already present; the
                            // message is skipped without aborting the pass.
                            continue;
                        }
                        catch (InterruptedException e)
                        {
                            // closeMsgs always returns false, so an interrupt inside
                            // addRestoredMgram aborts the pass after closing the container.
                            return closeMsgs(msgs);
                        }
                        // Successor messages are counted as redelivered for the debug summary.
                        if (m.isSuccessor())
                        {
                            ++redct;
                        }
                        ++msgcount;
                        ++totcount;
                    }
                    finally
                    {
                        m = removeRestoredFromDbChekingAccepted(accepted, m);
                    }
                }

                msgs.close();
                if ( DEBUG )
                {
                    long time = (System.currentTimeMillis()-strt+500)/1000;
                    debug("doDurableOrderedRestore: restored " + 
                        msgcount + " msgs;  redelivred= " + redct
                          + " pos= " + m_msgRestorePos
                          + " time (secs)= " + time);
                    strt = System.currentTimeMillis();
                }
                // A count of 0 stops after one batch; a positive count stops once a batch comes
                // back shorter than requested, e.g. count 100 with 40 returned, and otherwise
                // queries again.
                if (restoreMsgsCount == 0 || 
                    (restoreMsgsCount > 0 && msgs.length() < restoreMsgsCount))
                {
                    break;
                }
            }
            if ( DEBUG )
            {
                long time = (System.currentTimeMillis()-rststrt+500)/1000;
                debug("doDurableOrderedRestore: completed; restored " + 
                    totcount + " msgs;" + " time(secs)= " + time);
            }    
            return true;
        }
        catch ( InterruptedException e )
        {
            // Cancels surface here through checkIsRestoreCancelled or the query's cancel check,
            // and return false so threadMain stops.
            return false;
        }
        catch (InterruptedIOException e)
        {
            return false;
        }
        catch (EDatabaseException e)
        {
            // The string from prAccessor is prefixed to the client's uid/appid and the exception
            // text, logged as a warning, and the method returns true.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + m_cc.getUid() + "/"
                + m_cc.getAppid()
                + ": " + e.getMessage(), e, Config.WARNING);
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + m_cc.getUid() + "/"
                + m_cc.getAppid()
                + ": " + e.getMessage(), e, Config.WARNING);
        }  
        catch (EUnsupportedMgramException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.SEVERE); 
        }
        return true;
    }

    /**
     * Runs one local pass like doDurableOrderedRestore, with four differences: it checks for a
     * cancel in both loop conditions, passes half of PS_DB_QUEUE_SIZE as a size, acknowledges
     * messages instead of restoring them in two cases, and returns false on a database error.
     */
    private boolean
    doRestore(int restoreMsgsCount)
    {
        try
        {
            checkIsRestoreCancelled();
            if ( checkDebugFlags(64) )
            {
                debug("doRestore: starting ccstate= " + 
                    m_cc.getState() + " startPos: " + m_msgRestorePos);
            }
            long strt = System.currentTimeMillis();
            long rststrt = System.currentTimeMillis();
            MgRsContainer msgs=null;
            List undelBatch = null;
            int totcount = 0;
            // Integer division: a queue size of 1000 gives 500, and 1001 also gives 500.
            int maxSize = Config.PS_DB_QUEUE_SIZE / 2;
            IQueryCancelCheck cancel = new QueryCancelCheck();
            while (!isRestoreCancelled() && 
                   ((undelBatch = s_db.restoreMsgs(cancel,
                                         m_cc.getId(),
                                         m_msgRestorePos, 
                                         restoreMsgsCount,
                                         true, 
                                         maxSize)) != null))
            {
                msgs = new MgRsContainer(m_cc, undelBatch);
                msgs.setMsgRestorer(this);
                if ( DEBUG )
                {
                    int ct = msgs.s_length;
                    long time = (System.currentTimeMillis()-strt+500)/1000;
                    debug("doRestore; performed db query; msgs.size= " + ct
                          + " queryTime(secs)= " + time);
                    strt = System.currentTimeMillis();
                }
                IMgram m;
                boolean accepted;
                int msgcount = 0;
                int redct = 0;
                checkIsRestoreCancelled();
                m_cc.getGuarDoubtManager();
                if (!undelBatch.isEmpty())
                {
                    logRestoreEvtIfNeeded(false, false);
                }
                while (!isRestoreCancelled() && 
                       ((m = msgs.getNextMgram(cancel)) != null))
                {
                    accepted = false;
                    try
                    {
                       checkIsRestoreCancelled();
                       long seqno = m.getBrokerHandle().getSequenceNumber();
                       
                       // duplicate error here check if sequence numbers are the same and
                       // thus skip message restore   
                       if (m_lastsn == seqno)
                       {
                           debugSkippingMsgId(m, seqno);
                           continue;
                       }
                       // As in the durable pass, only an adjacent repeat is skipped, and the
                       // position advances before any acknowledge or recheck.
                       m_lastsn = seqno;
                       m_msgRestorePos.update(m);
                       
                       // non-guaranteed messages are acknowledged instead of restored
                       if (!m.isGuarenteed())
                       {
                           // Acknowledged messages are not counted as restored, and accepted stays
                           // false, so the finally also drops them from the restored-from-database
                           // set.
                           acknowledge(m);
                           continue;
                       }
                       
                       // after recovery from the log, non-persistent replicated messages from a
                       // neighbor broker at or below the startup sequence number are acknowledged
                       // instead of restored
                       if  (AgentRegistrar.getAgentRegistrar().recoveredFromLog() &&                               
                            InterbrokerHook.isSet()
                            && InterbrokerHook.isNeighbor(m_cc.getId())
                            && m.isNonPersistentReplicated())
                       {
                           long msgSeqNo = m.getBrokerHandle().getSequenceNumber();
                           long maxStartUpSeqNo = AgentRegistrar.getAgentRegistrar().
                               getBrokerDatabase().getStartupMaxSeqNoUsed();
                           // For example, with a startup maximum of 1200, a message numbered 1150
                           // is acknowledged while 1250 is restored.
                           if (msgSeqNo <= maxStartUpSeqNo)
                           {
                               // Ack from the database this message 
                               acknowledge(m);
                               continue;
                           }
                       }
                       
                       m.getBrokerHandle().setFromDB(true);
                       if (!m_cc.recheckRestoredMgram(m))
                       {
                           continue;
                       }
                        
                        if (DEBUG)
                        {
                            debug("restoring message " + m.getGuarenteedTrackingNum() + " type= " + m.getType());
                        }
                        try
                        {
                            // This pass always adds messages as neither durable-ordered nor
                            // remote.
                            if (!(accepted = 
                                ((!isRestoreCancelled()) && 
                                  m_cc.addRestoredMgram(m,
                                      false,
                                      false))))
                            {
                                msgs.close();
                                return false;
                            }
                        }
                        catch (EDuplicateKey e)
                        {
                            continue;
                        }
                        catch (InterruptedException e)
                        {
                            return closeMsgs(msgs);
                        }
                        ++msgcount;
                        ++totcount;
                        if (m.isSuccessor())
                        {
                           ++redct;
                        }
                    }
                    finally
                    {
                        m = removeRestoredFromDbChekingAccepted(accepted, m);
                    }
                }
                msgs.close();
                // A cancel seen while draining a batch becomes an InterruptedException, so the
                // pass returns false rather than true.
                if (isRestoreCancelled())
                {
                    throw new InterruptedException();
                }
                if ( DEBUG )
                {
                    long time = (System.currentTimeMillis()-strt+500)/1000;
                    debug("doRestore: restored " + 
                          msgcount + " msgs;  redelivred= " + redct
                          + " pos= " + m_msgRestorePos
                          + " time (secs)= " + time);
                    strt = System.currentTimeMillis();
                }
                // Same stopping rule as the durable pass: a count of 0 means one batch, and a
                // short batch ends a positive-count loop.
                if (restoreMsgsCount == 0 || 
                    (restoreMsgsCount > 0 && msgs.length() < restoreMsgsCount))
                {
                    break;
                }
            }
            checkIsRestoreCancelled();
            if ( checkDebugFlags(64) )
            {
                long time = (System.currentTimeMillis()-rststrt+500)/1000;
                debug("doRestore: completed; restored " + 
                    totcount + " msgs;  ccstate= " + 
                    m_cc.getState() + " time(secs)= " + time);
            }
            return true;
        }
        catch ( InterruptedException e )
        {
            return false;
        }
        catch (InterruptedIOException e)
        {
            return false;
        }
        catch (EDatabaseException e)
        {
            // The error is logged only while the broker is not exiting; either way the pass
            // returns false, which makes threadMain stop.
            if (!Broker.exiting) {
              BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + 
                                                  m_cc.getUid() + "/" + m_cc.getAppid() +
                                                  ": " + e.getMessage(), e, Config.WARNING);
              return false;
            }
            return false;
        }  
        catch (EGeneralException e)
        {
            // General errors are logged as warnings with the client's uid/appid, and the method
            // returns true so the restore continues.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + m_cc.getUid() + "/"+ 
                m_cc.getAppid() + ": " + e.getMessage(), e, Config.WARNING);
        }  
        catch (EUnsupportedMgramException e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.SEVERE); 
        }
        return true;
    }



   /**
    * Turns a cancel into an InterruptedException, which both restore methods catch and report as
    * false.
    */
   private void
   checkIsRestoreCancelled() throws InterruptedException
   {
        if (isRestoreCancelled())
        {
            throw new InterruptedException();
        }
   }
   
  
   
   private void
   debugSkippingMsgId(IMgram m, long seqno)
   {
       if (DEBUG)
       {
           debug("Skipping msgId= " + m.getGuarenteedTrackingNum() + " seq= " 
               + seqno );
       }
   }

   /**
    * Always returns false so an aborting caller can return its result directly; a null container
    * is tolerated.
    */
   private static boolean
   closeMsgs(MgRsContainer msgs)
   {
       if (msgs != null)
       {
           msgs.close();
       }
       return false;
   }

   /**
    * A message that was not accepted is removed from the doubt manager's restored-from-database
    * set by tracking number, and null is returned; an accepted or null message comes back
    * unchanged.
    */
   private IMgram
   removeRestoredFromDbChekingAccepted(boolean accepted, IMgram mParam)
   {
       IMgram m = mParam;
       if (m != null && !accepted)
       {
           m_cc.getGuarDoubtManager().removeRestoredFromDb(m.getGuarenteedTrackingNum());
           m = null;
       }
       return m;
   }
   
   /**
    * Sends beginRestore at most once between resets of m_needEndEvt. replicateOnly is true only
    * when replication is configured, the context is XOnce, and its appid is a non-durable
    * subscriber.
    */
   private void
   logRestoreEvtIfNeeded(boolean remote, boolean smo)
   {
       if (!m_needEndEvt)
       {
           boolean replicateOnly = Config.REPLICATED && m_cc.isXOnce() && 
               SessionConfig.isNonDurableSubscriber(m_cc.getAppid());
           m_needEndEvt = true;
           s_msgRestoreMgr.beginRestore(m_cc, remote, smo, replicateOnly);
       }
   }

   /**
    * Connects the database layer to this restorer: cancelQuery reports isRestoreCancelled, and
    * beginDbWork/endDbWork close and reopen the window in which cancelRestore may call shutdown.
    */
   private class QueryCancelCheck implements IQueryCancelCheck
   {
        @Override
        public boolean cancelQuery()
        {
            return isRestoreCancelled();
        }
        @Override
        public void endDbWork()
        {
            makeInterruptible();
        }
        @Override
        public void beginDbWork()
        {
            makeUninterruptible();
        }
   }
}
