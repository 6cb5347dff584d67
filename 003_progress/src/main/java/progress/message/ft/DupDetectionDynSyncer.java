package progress.message.ft;

import java.util.ArrayList;
import java.util.List;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dd.NoDupDetectDb;
import progress.message.dd.NoDupDetectDbConnection;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugThread;

/**
 * This class replicates broker Dup Detect database records from active to standby.
 */
public class DupDetectionDynSyncer extends DebugThread
{
    private DynamicSyncManager m_dsm;
    
    //
    // m_role indicates whether we're on the active or standby. On the active,
    // we want to get database info and send to the standby. On the standby, the
    // opposite is true.
    //
    private int m_role = DynamicSyncManager.UNKNOWN_ROLE; // -1 means unset

    /** Set when the active sync fails, so the status is not set to done. */
    private boolean m_activeSyncFailed = false;

    /**
     * Fixed batch size per fetch. A fetch that returns fewer records than this ends the sync.
     */
    private static final int RECORDS_TO_REQUEST = 10;
    
    /**
     * DupDetectionDynSyncer constructor
     */
    public DupDetectionDynSyncer( final DynamicSyncManager dsm, int role )
    {
        super( "DupDetectionDynSyncer" );
        m_dsm = dsm;
        m_role = role;
    }


    /**
     * Everything happens here
     */
    public void threadMain()
    {
        try
        {
            if (DEBUG) debug( "DupDetectionDynSyncer running... m_role: " + m_role );

            // role 1 is the active side, role 2 the standby side
            if ( m_role == DynamicSyncManager.ACTIVE_ROLE )
            {
                // If this broker does not run its own dup-detect database, there is nothing to
                // copy, so the standby is told at once that the snapshot is complete.
                if ( NoDupDetectDb.isEnabled() && !NoDupDetectDb.isFTShared() )
                    {
                        performActiveSync();
                    }
                else
                    {
                        // ship an empty message to confer successful snapshot
                        IMgram replicateOp = FTMgramFactory.createReplicateDupDetectOp( null, true );
                        AgentRegistrar.getAgentRegistrar().getReplicationManager().replicateMgram( replicateOp );
                    }
                if (DEBUG)
                    debug( "get and send database info to be replicated on the standby" );
                if (DEBUG)
                    debug( "DupDetectionDynSyncer exiting..." );
                // 
                // Set the status when we're done, unless the sync failed.
                //
                if ( !m_activeSyncFailed )
                    m_dsm.setStatus( DynamicSyncManager.DUP_DET_SYNC_DONE );
            }
            else if ( m_role == DynamicSyncManager.STANDBY_ROLE )
            {
                if (DEBUG)
                    debug( "receive and process database info replicated from active" );
            }

        }
        catch ( InterruptedException ex )
        {
            Thread.currentThread().interrupt();
        }
    }

    private void performActiveSync() throws InterruptedException
    {
        NoDupDetectDbConnection ndd = null;
        ReplicationManager mgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
        boolean syncStarted = false;
        try
        {
            ndd = NoDupDetectDb.getConnection();
            String[] limits = ndd.startDynamicSync();
            // Null limits mean no records. The return comes before the inner try, so
            // completeDynamicSync is not called on this path.
            if ( limits == null )
                {
                    // ship an empty message to confer successful snapshot
                    IMgram replicateOp = FTMgramFactory.createReplicateDupDetectOp( null, true );
                    mgr.replicateMgram( replicateOp );
                    if ( CALLBACK )
                        callback( "Sent Dup Detect Op", CallbackConstants.DupDetectDynSyncer_SENT_EMPTY_DUP_DETECT_OP, null );
                    return;
                }
            syncStarted = true;
            try
            {
                String minimum = limits[0];
                String maximum = limits[1];
                boolean complete = false;
                //
                // The number of records we request is always the same. The number of records we
                // replicate in one shipment is not. We have a maximum replication message size
                // per shipment. We add to the list to replicate until we're either done, or
                // the list gets larger than the maximum size.
                //
                int requestCount = RECORDS_TO_REQUEST;
                // Only the first fetch includes the minimum. Later fetches start after the last
                // commit id already taken, so no record is sent twice.
                boolean inclusive = true;
                do
                    {
                        ReplicationManager.ReplicationJob rj = null;
                        //
                        // Hold the connection while a chunk is fetched and shipped.
                        //
                        synchronized( ndd )
                            {
                                List recordsToReplicate = new ArrayList();
                                int replicationSize = 0;
                                //
                                // Fetch until we're done or the chunk reaches the replication size limit.
                                //
                                do
                                    {
                                        List records = ndd.getDupDetectData( minimum, maximum, requestCount, inclusive );
                                        // A short fetch marks the end. For example, 25 records
                                        // arrive as 10, 10 and 5, and the third fetch completes.
                                        // Exactly 10 records need a second, empty fetch.
                                        complete = ( records.size() < requestCount );
                                        if ( CALLBACK )
                                            callback( "Initial Dup Detect Online Sync snapshot taken", CallbackConstants.DupDetectDynSyncer_POST_INITIAL_DUP_DETECT_SNAPSHOT, new Boolean( complete ) );
                                        recordsToReplicate.addAll( records );
                                        replicationSize += FTMgramFactory.getDupDetectSize( records );
                                        if ( !complete )
                                            {
                                                inclusive = false;
                                                IDbDupDetectData data = (IDbDupDetectData)records.get( records.size() - 1 );
                                                minimum = data.getCommitID();
                                            }
                                    } while ( !complete && replicationSize < Config.REPLICATION_CHUNK_SIZE );
                                if ( !complete )
                                    {
                                        IDbDupDetectData data = (IDbDupDetectData)recordsToReplicate.get( recordsToReplicate.size() - 1 );
                                        minimum = data.getCommitID();
                                        // Progress is recorded on the connection before the chunk
                                        // is shipped. It is not updated for the final chunk.
                                        ndd.setCurrentReplicationCommitId( minimum );
                                    }
                                
                                IMgram replicateOp = FTMgramFactory.createReplicateDupDetectOp( recordsToReplicate, complete );
                                // Sending does not wait. The join below happens after the
                                // connection's monitor is released, so the connection is not held
                                // while the standby replies.
                                rj = mgr.replicateMgramSynchronouslyNoWait( replicateOp );
                                if ( CALLBACK )
                                    callback( "Sent Dup Detect Op", CallbackConstants.DupDetectDynSyncer_SENT_DUP_DETECT_OP, null );
                            }
                        if ( rj != null )
                        {
                            rj.join();
                            rj = null;
                        }
                    } while ( !complete );
            }
            finally
            {
                // Ends the sync on the connection even when a fetch or send throws.
                ndd.completeDynamicSync();
            }
        }
        catch ( EDatabaseException ex )
        {
            // ship an empty message to confer successful snapshot, only if the sync had not started
            if ( !syncStarted )
            {
                IMgram replicateOp = FTMgramFactory.createReplicateDupDetectOp( null, true );
                mgr.replicateMgram( replicateOp );
            }
            else
            {
                m_activeSyncFailed = true;
                ex.printStackTrace();
            }
        }
        catch ( EGeneralException ex )
        {
            // No marker is sent on this path, and the status is not set. The error is printed only
            // when the broker is not shutting down.
            m_activeSyncFailed = true;
            if ( !Broker.isInShutdown() )
            {
                ex.printStackTrace();
            }
        }
    }
}
