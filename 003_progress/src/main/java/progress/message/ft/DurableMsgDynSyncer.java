package progress.message.ft;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerJob;
import progress.message.broker.MsgSaver;
import progress.message.db.EDatabaseException;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugThread;

/**
 * This class handles pub/sub reliability synchronization during dynamic sync
 */
public class DurableMsgDynSyncer extends DebugThread
{
  private DynamicSyncManager m_dsm;
  /**
   * Only role 1 does any work; role 2 fails an assertion, and any other value, including this
   * default, just exits.
   */
  private int                m_role = DynamicSyncManager.UNKNOWN_ROLE;

  public DurableMsgDynSyncer(DynamicSyncManager dsm, int role)
  {
    super("DurableMsgDynSyncer");

    m_dsm  = dsm;
    m_role = role;
  }

  /**
   * Initializes the request handlers for the standby.
   * This sets up the actions to be executed when the Standby receives
   * an undelivered message sync request from the active.
   */
  public static void initRequestHandler()
  {
    ReplicationManager rm = AgentRegistrar.getAgentRegistrar().getReplicationManager();

    //
    // The active server has requested to sync undel messages
    // => update our database
    //
    IRequestHandler pubSubHandler = new IRequestHandler()
    {
      public void handleRequest(IMgram m)
      {
        // Same as the handler below except that it parses the V2 body format; both pass the
        // request's reply tracking to saveUndelMsgs.
        long         replyTracking = FTMgramFactory.getRequestReplyTracking(m);
        List         undelMsgs     = FTMgramFactory.createReplicateUndelRequest_V2_List(m.getRawBody());
        MsgSaver     saver         = AgentRegistrar.getAgentRegistrar().getMsgSaver();

        saver.saveUndelMsgs(undelMsgs, replyTracking);
      }
    };

    //handler for the V2 request format
    rm.registerRequestHandler("PUBSUB_DB_SYNC_EXCHANGE1", pubSubHandler);

    pubSubHandler = new IRequestHandler()
    {
      public void handleRequest(IMgram m)
      {
        long         replyTracking = FTMgramFactory.getRequestReplyTracking(m);
        List         undelMsgs     = FTMgramFactory.createReplicateUndelRequestList(m.getRawBody());
        MsgSaver     saver         = AgentRegistrar.getAgentRegistrar().getMsgSaver();

        saver.saveUndelMsgs(undelMsgs, replyTracking);
      }
    };

    //handler for the old request format
    rm.registerRequestHandler("PUBSUB_DB_SYNC_EXCHANGE", pubSubHandler);
  }


  public void threadMain()
  {
    try
    {
      if (DEBUG) debug("DurableMsgDynSyncer running... m_role: " + m_role);

      if(m_role == DynamicSyncManager.ACTIVE_ROLE)
      {
        if (DEBUG) debug("get and send database info to be replicated on the standby");

        performActiveDynamicSync();
        // Also reached when the snapshot hit a database error or the batch loop was canceled; only
        // an InterruptedException skips it.
        m_dsm.setStatus(DynamicSyncManager.DUR_MSG_SYNC_DONE);
      }

      else if(m_role == DynamicSyncManager.STANDBY_ROLE)
        throw new EAssertFailure("DurableMsgDynSyncer shouldn't be used by the STANDBY during dynamic sync.");

      if (DEBUG) debug("DurableMsgDynSyncer exiting...");
    }
    catch (InterruptedException e)
    {
      //restore the interrupted flag
      Thread.currentThread().interrupt();
    }
  }


  /**
   * Retrieve undelivered messages from the database and replicate them to the
   * standby in batches.
   * @exception InterruptedException if the thread is interrupted while waiting
   */
  private void performActiveDynamicSync() throws InterruptedException
  {
    //get the database, and start a transaction
    long             maxTrackingNumber = -1;
    BrokerDatabase   db                = AgentRegistrar.getAgentRegistrar().getBrokerDatabase();
    DurableSyncReplicationMgr durSyncMgr = null;

    try
    {
      db.beginPubSubDBTran();
      //while the transaction is open, enter the durable dynamic sync mode to
      //suppress checkpointing of the message IDs we are syncing
      try
      {
        durSyncMgr = AgentRegistrar.getAgentRegistrar().getDurableSyncReplicationMgr();

        // The maximum ID is read and the suppression mode is entered inside one pub/sub
        // transaction, so the snapshot bound and the start of suppression match.
        maxTrackingNumber = db.getMaxAddedMessageId();
        //record this so we will know to suppress active checkpoint updates
        durSyncMgr.setInDurableDynamicSync(maxTrackingNumber);

        m_dsm.pubSubSnapshotComplete();
      }
      finally
      {
        // Released in finally so a failure while taking the snapshot does not leave the
        // transaction open.
        db.releasePubSubDBTran();
      }
    }
    catch (EDatabaseException e1)
    {
      //agent is shutting down or some other error like that...
      if(durSyncMgr != null)
        durSyncMgr.dynamicSyncComplete();
      return;
    }

    if (CALLBACK)
      callback("Durable dynamic sync snapshot complete", CallbackConstants.DurableMsgDynSyncer_SNAPSHOT_COMPLETE, null);

    MsgSaver          saver          = AgentRegistrar.getAgentRegistrar().getMsgSaver();
    BrokerJob         replicateJob   = null;
    ReplicatedUndelMsgInfo reply     = null;
    long              minTrackingNumber = -1;
    boolean           canceled          = false;
    boolean           syncSuccessful = false;

    try
    {
      //replicate a batch of messages
      //when we receive a response from the standby then
      //do the next batch of messages

      if (CALLBACK)
        callback("PRE UNDEL CHUNK SYNC", CallbackConstants.DurableMsgDynSyncer_PRE_UNDEL_CHUNK_SYNC, null);

      do
      {
        //start a new BrokerJob for each MsgSaver batch
        replicateJob = new BrokerJob(1);
        // Each batch covers IDs from minTrackingNumber up to the snapshot maximum; the first batch
        // starts from -1.
        saver.replicateUndelMsgs(minTrackingNumber, maxTrackingNumber, replicateJob);

        if (CALLBACK)
          callback("UNDEL CHUNK SYNC", CallbackConstants.DurableMsgDynSyncer_UNDEL_CHUNK_SYNC, null);

        Collection info = replicateJob.join();
        if (!replicateJob.wasCancelled())
        {
          //wait for the response, then send the next batch
          Iterator iter = info.iterator();
          // The joined job's first result is the batch summary.
          reply = (ReplicatedUndelMsgInfo) iter.next();

          // The next batch starts just past the last ID sent, e.g. a batch ending at 500 makes the
          // next one start at 501.
          minTrackingNumber = reply.m_maxTrackingNumberReplicated + 1;

          if (reply.m_request != null)
          {
            if (DEBUG) debug("Waiting for response from standby");
            // Blocks until the standby answers, so only one batch is in flight at a time.
            reply.m_request.join();
            if (DEBUG) debug("Response from standby received");
            IMgram replyMgram = reply.m_request.getReplyMgram();

            if (replyMgram != null)
            {
              //now tell the Saver to replicate the messages the standby asked for
              List mgramsToReplicate = FTMgramFactory.createReplicateUndelReplyList(replyMgram.getRawBody());
              // An empty list on a batch that is not the last sends nothing, and the loop moves on
              // to the next batch.
              if (mgramsToReplicate.size() > 0 || reply.m_isComplete)
              {
                saver.replicateMsgs(mgramsToReplicate, reply.m_isComplete);
                // Success is recorded only when the last batch has been handed to the saver.
                syncSuccessful = reply.m_isComplete;
              }
            }

            else
            {
              if (DEBUG) debug("Response from standby failed");
              // A missing reply ends the loop and leaves the sync unfinished.
              canceled = true;
            }
          }
          //no request was sent for this batch; only finish up if this was the last one
          else if (reply.m_isComplete)
          {
            saver.replicateMsgs(null, true);
            syncSuccessful = true;
          }
        }
        else
        canceled = true;
      }
      // canceled is tested first, so a null reply from a cancelled first batch is never
      // dereferenced. Broker shutdown or an interrupt also stops the loop without success.
      while (!canceled &&
             (reply.m_isComplete == false) &&
             (!Broker.exiting) &&
             (!Thread.currentThread().isInterrupted()));
    }
    finally
    {
      //leave durable dynamic sync mode if the sync didn't finish
      if (!syncSuccessful)
        durSyncMgr.dynamicSyncComplete();
    }
  }


  /**
   * A little data structure to encapsulate the information we need in
   * order to continue processing messages in our chunking thread
   */
  public static final class ReplicatedUndelMsgInfo
  {
    /**
     * The maximum tracking number replicated this past iteration
     */
    public long m_maxTrackingNumberReplicated;

    /**
     * The request we sent out to the standby
     */
    public ReplicationManager.ReplicationRequest m_request;

    /**
     * Is this the last iteration ?
     */
    public boolean m_isComplete;
  }
}
