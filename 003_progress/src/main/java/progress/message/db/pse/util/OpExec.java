package progress.message.db.pse.util;

import com.odi.Database;
import com.odi.ObjectStoreException;
import com.odi.Session;

import java.util.Vector;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEDbContext;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Consolidates the code that is executed around a PSE DB operation.
 * Prior to executing a database operation the Session is joined and the
 * database lock is acquired. After the operation, update operations are
 * committed, the lock is released and the Session is left. All of these steps
 * are coordinated by this class.
 * 
 * The user overrides doit and implements the appropriate database operation in
 * doit. Then calls exec.
 */

public class OpExec extends DebugObject
{
    public OpExec()
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "OpExec " : null);        
    }

    /**
     * Performs the operation against the database. The default
     * implementation does nothing and returns null.
     */
    public Object doit(Database psedb, Vector parms) throws EDatabaseException
    {
        if (DEBUG)
            debug("doit: *** No op *** Thread " + Thread.currentThread());
        return null;
    }

    public Object exec(OpContext opctx) throws EDatabaseException
    {
        // This passes null parms, so doit must not read any parameters.
        return exec(opctx, null);
    }

    /**
     * Executes a database operation, handling all of the steps normally
     * associated with PSE. Namely executing a Session join, acquiring the
     * database lock, getting the PSE Database and committing updates.
     */
    public Object exec(OpContext opctx, Vector parms) 
                                 throws EDatabaseException
    {
        Object result = null;
        PSEDbContext dbctx = opctx.m_dbCtx;

        int parmsize = 0;
        if (parms != null)
            parmsize = parms.size();
 
        if (DEBUG)
            debug("exec: Thread " + Thread.currentThread() + " parmSize= "
                  + parmsize);

        try {
            // Precondition: the calling thread must not already be joined to a session, because
            // exec joins and leaves its own.
            Session sess = Session.getCurrent();
            if (sess != null)
                throw new EAssertFailure("Session is active in current thread "
                                         + sess.getName());
        }
        catch (ObjectStoreException ex) {
            dbctx.handlePSEException(ex);
        }

        Session sess = dbctx.getSession();
        try {
            sess.join();
            boolean hasReadLock = false;
            boolean hasUpdateLock = false;

            try {
                // Only uncommitted reads share the read lock; serializable reads and updates both
                // take the update lock.
                if ((opctx.m_opType == OpContext.OPTYPE_READ)
                    && (opctx.m_readType == OpContext.READ_UNCOMMITTED)) {
                    // use a threads read lock
                    dbctx.getDbLock().acquireReadLock();
                    // The flags record which lock was actually taken, so the finally releases only
                    // that one. If acquiring throws, nothing is released.
                    hasReadLock = true;
                }
                else {
                    dbctx.getDbLock().acquireUpdateLock();
                    hasUpdateLock = true;
                }
                result = doit(dbctx.getDatabase(), parms);
                // The commit happens while the lock is still held; reads are never committed.
                if (opctx.m_opType == OpContext.OPTYPE_UPDATE) {
                    dbctx.commit();
                }
            }
            finally {
                if (hasUpdateLock)
                    dbctx.getDbLock().releaseUpdateLock();
                if (hasReadLock)
                    dbctx.getDbLock().releaseReadLock();
            }
        }
        catch (ObjectStoreException ex) {
            dbctx.handlePSEException(ex);
            // After handlePSEException returns, exec returns whatever result was set, which is
            // null if doit did not complete.
            return result;
        }
        finally {
            // The current session is checked again because join may have failed and left no
            // session to leave.
            sess = Session.getCurrent();
            if (sess != null)
                Session.leave();
        }

        return result;
    }

}
