package progress.message.ft;

import progress.message.db.EDatabaseException;
import progress.message.dd.NoDupDetectDbConnection;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * This class keeps track of dynamic sync on the current broker for the DupDetect
 * database.
 */
public class DupDetectionSyncReplicationMgr extends DebugObject
{
    private NoDupDetectDbConnection m_ndd;
    private String m_maxCommitId;
    private String m_currentCommitId;
    private boolean m_inDynamicSync;
    
    public DupDetectionSyncReplicationMgr( final NoDupDetectDbConnection ndd )
    {
        super( DebugState.GLOBAL_DEBUG_ON ? "DupDetectionSyncReplicationMgr" : null );
        
        m_ndd = ndd;
    }
    
    /**
     * Null limits leave this object out of dynamic sync, with its commit ids unchanged.
     */
    public String[] startDynamicSync() throws EDatabaseException
    {
        String[] limits = m_ndd.getLimits(); 
        if ( limits != null )
        {
            m_currentCommitId = limits[0];
            m_maxCommitId = limits[1];
            m_inDynamicSync = true;
        }
        return limits;
    }
    
    public void setCurrentCommitId( String commitId )
    {
        m_currentCommitId = commitId;
    }
    
    /**
     * Afterwards suppressSynchronization always returns false.
     */
    public void completeDynamicSync()
    {
        m_inDynamicSync = false;
        m_currentCommitId = null;
        m_maxCommitId = null;
    }
    
    /**
     * This method tests if replication of the given commit id should be suppressed
     * @param commitId the commit id to test
     * @return true to suppress, false to replicate
     */
    public boolean suppressSynchronization( String commitId )
    {
        //
        // Outside of dynamic sync everything is replicated. During dynamic sync, a commit id
        // up to the current one has already been sent, one up to the maximum will still be
        // sent by dynamic sync, and one past the maximum is replicated normally.
        //
        if (DEBUG) debug( "Testing commitId: " + commitId );
        if (DEBUG) debug( "Current commitId: " + m_currentCommitId );
        if (DEBUG) debug( "Max commitId: " + m_maxCommitId );
        if ( m_inDynamicSync )
        {
            // The comparison is String.compareTo, so commit ids must order correctly as strings.
            // With current "c" and max "m", "b" is replicated, "f" is suppressed and "x" is
            // replicated. A null commitId throws while in sync.
            int currentResult = commitId.compareTo( m_currentCommitId );
            if ( currentResult <= 0 )
            {
                if (DEBUG) debug( "Information has already been replicated, replicate" );
                return false; // replicate it
            }
            else
            {
                int maxResult = commitId.compareTo( m_maxCommitId );
                if ( maxResult <= 0 )
                {
                    if (DEBUG) debug( "Information will be replicated, suppress" );
                    return true; // suppress it for now
                }
                else
                {
                    if (DEBUG) debug( "Information is outside of dynamic sync range, replicate" );
                    return false; // replicate it
                }
            }
        }
        else
        {
            // not in dynamic sync, replicate the info
            if (DEBUG) debug( "Not in dynamic sync, replicate" );
            return false; // replicate it
        }
    }
    
}
