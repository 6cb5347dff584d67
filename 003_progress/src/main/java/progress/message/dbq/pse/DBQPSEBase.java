package progress.message.dbq.pse;

import com.odi.ObjectStoreException;
import com.odi.Session;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEDbContext;
import progress.message.db.pse.util.OpContext;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Common supertype for PSE DBQ implementations.
 * 
 * These pass DBQ requests to the DB and provide mechanism for acquiring, releasing locks on the
 * broker dbstore database.
 */
public class DBQPSEBase
    extends DebugObject
{
    /**
     * context of the pse database used by this DBQ
     */
    protected PSEDbContext m_dbCtx;

    /**
     * Database context used by this thread for brokerstate operations that require update intent
     */
    protected OpContext m_opCtxUpdate;

    /**
     * shared context used by this thread for readonly brokerstate operations
     */
    protected OpContext m_opCtxRead;

    /**
     * context used by this thread for dirty-read brokerstate operations
     */
    protected OpContext m_opCtxDirtyRead;

    /**
     * Constructor. Set the debug prefix.
     * 
     * @param className
     */
    public DBQPSEBase(String className)
    {
        // Enables refreshing of debug flags, so checkDebugFlags reflects the current settings.
        updateDebugFlags = true;
        debugName(className);
    }

    /**
     * Commit changes
     */
    public void commit()
        throws EDatabaseException
    {
        // A joined session is the sign that acquireLock ran on this thread; without one there is
        // no transaction to commit.
        Session sess = Session.getCurrent();
        if (sess == null) {
            throw new EDatabaseException("No active pse session; acquireLock must be called before commit");
        }
        m_dbCtx.commit();
    }

    /**
     * Rolls back the current transaction; like commit, it needs a session joined by acquireLock on
     * this thread.
     */
    public void rollback()
        throws EDatabaseException
    {
        Session sess = Session.getCurrent();
        if (sess == null) {
            throw new EDatabaseException("No active pse session; acquireLock must be called before rollback");
        }
        m_dbCtx.rollback();
    }

    /**
     * Verifies caller holds updatelock.
     */
    public void checkUpdateLock()
    {
        // Asserts rather than throws a database exception, since calling the Tx methods without
        // the update lock is a caller error.
        if (!m_dbCtx.getDbLock().hasUpdateLock())
            throw new EAssertFailure("Caller does not have updateLock on " + m_dbCtx);
    }

    /**
     * Acquire the update lock. Join the session before trying to acquire the lock.
     */
    public void acquireLock()
        throws EDatabaseException
    {
        // The update context always takes the update lock, never the read lock.
        acquireLock(m_opCtxUpdate);
    }

    /**
     * releaseLock
     */
    public void releaseLock()
    {
        releaseLock(m_opCtxUpdate);
    }

    /**
     * Debug flag 64 is the same one acquireLock tests before logging an interrupt.
     */
    protected final boolean isDebugLevel1()
    {
        return checkDebugFlags(64);
    }

    /**
     * Release lock and clear session context
     */
    protected void releaseLock(OpContext opctx)
    {
        // leave the session; note that we only leave the session if it was
        // current when we entered this method.
        //
        Session sess = null;
        // Captured before the lock is released so the session is left only if this thread had
        // joined one.
        sess = Session.getCurrent();

        // a shared read context (op type 1, read type 1) holds the read lock
        if (opctx.m_opType == OpContext.OPTYPE_READ && opctx.m_readType == OpContext.READ_UNCOMMITTED) {
            // This test must match the one in acquireLock, or a read lock would be released as an
            // update lock.
            m_dbCtx.getDbLock().releaseReadLock();
        }
        else {
            m_dbCtx.getDbLock().releaseUpdateLock();
        }

        if (sess != null) {
            // Leaving after the release lets the thread join a session again on its next
            // acquireLock.
            Session.leave();
        }
    }

    protected void acquireLock(OpContext opctx)
        throws EDatabaseException
    {
        try {
            // Passing false means InterruptedException cannot occur here, so the empty catch only
            // satisfies the compiler.
            acquireLock(opctx, false);
        }
        catch (InterruptedException intex) {
            // not thrown in non-interruptible context
        }
    }

    /**
     * Acquire the lock as appropriate for this operation. Join the session before trying to acquire
     * the lock.
     */

    protected void acquireLock(OpContext opctx, boolean interruptible)
        throws EDatabaseException,
            InterruptedException
    {
        Session sess = Session.getCurrent();

        if (sess != null) {
            // A thread may join only one session at a time; nesting acquireLock on one thread is
            // treated as a bug.
            throw new EAssertFailure("Session is active in current thread " + sess.getName());
        }

        sess = m_dbCtx.getSession();

        try {
            // The session is joined before the lock is taken, so a failed lock must leave the
            // session again, as the catch blocks do.
            sess.join();
            
            // if the transaction requires only a read lock, we acquire a read
            // lock.
            if (opctx.m_opType == OpContext.OPTYPE_READ && opctx.m_readType == OpContext.READ_UNCOMMITTED) {
                m_dbCtx.getDbLock().acquireReadLock(interruptible);
            }
            else {
                m_dbCtx.getDbLock().acquireUpdateLock(interruptible);
            }
        }
        catch (InterruptedException ie) {
            if (checkDebugFlags(64))
                debug("acquireLock: interrupted;  opctx= " + opctx + " " + Thread.currentThread());
            // Leaving the session on interrupt lets a later acquireLock on this thread pass the
            // active-session check.
            if ((sess = Session.getCurrent()) != null)
                Session.leave();
            throw ie;
        }
        catch (ObjectStoreException ex) {
            if ((sess = Session.getCurrent()) != null)
                Session.leave();
            // The lock was never acquired on this path, so only the session is left before the
            // exception is converted.
            m_dbCtx.handlePSEException(ex);
        }
    }
}
