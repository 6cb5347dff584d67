/*
 * Writes the initial values of four persisted broker roots in the PSE database: security mode,
 * sync point, log time and broker state. Each initialize method takes the update lock and fetches
 * its root by the name from m_pseDb.rootName. It then creates and registers the root when it is
 * absent, or overwrites its value when present, commits, and releases the lock in a finally block.
 * init must run first, because it picks the database context and builds the update operation
 * context that those lock calls need.
 */
package progress.message.dbq.pse;

import com.odi.ObjectStoreException;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IInitDbDBQ;
import progress.message.dbsc.pse.pc.reg.PSEBrokerMode;
import progress.message.dbsc.pse.pc.reg.PSEBrokerState;
import progress.message.dbsc.pse.pc.reg.PSELogTime;
import progress.message.dbsc.pse.pc.reg.PSESyncPoint;

/**
 * Implementation class for InitDb DBQ access to persisted broker state
 */
public class InitDbDBQImplPSE extends DBQPSEBase
    implements IInitDbDBQ
{

    /**
     * reference to the broker pse database
     */
    private PSEBrokerDb m_pseDb;

    /**
     * public constructor.
     * 
     * @param db the broker pse database.
     */
    public InitDbDBQImplPSE(PSEBrokerDb db)
    {
        super("InitDbDBQImplPSE ");
        m_pseDb = db;
    }

    /**
     * @see IDBQBase#init()
     */
    public void init()
        throws EDatabaseException
    {
        // Context 1 is fetched only when none is set, and only an update context is built, since
        // every method here writes.
        if (m_dbCtx == null)
            m_dbCtx = m_pseDb.getCtx(1);
        m_opCtxUpdate = new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx);
    }

    /**
     * @see IInitDbDBQ#initializeSecurityMode
     */
    public void initializeSecurityMode(byte mode)
        throws EDatabaseException
    {

        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("initializeSecurityMode ");
        }

        acquireLock(m_opCtxUpdate);
        try {

            PSEBrokerMode bmode = (PSEBrokerMode)m_dbCtx.getDatabase()
                                                        .getRoot(m_pseDb.rootName("BrokerMode"));
            // A missing root is created and registered under its name, and an existing one is
            // updated in place, so repeated calls overwrite the value instead of adding another
            // root.
            if (bmode == null) {
                bmode = new PSEBrokerMode(mode);
                m_dbCtx.getDatabase()
                       .setRoot(m_pseDb.rootName("BrokerMode"), bmode);

            }
            else {
                bmode.setSecurityMode(mode);
            }
            // Commits directly on the context while the lock is held; the finally block then
            // releases the lock even if the commit throws.
            m_dbCtx.commit();

        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG) {
            debug("initializeSecurityMode completed");
        }

    }

    /**
     * @see IInitDbDBQ#initializeSyncPoint
     */
    public void initializeSyncPoint()
        throws EDatabaseException
    {

        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("initializeSyncPoint ");
        }

        acquireLock(m_opCtxUpdate);
        try {

            PSESyncPoint sp = (PSESyncPoint)m_dbCtx.getDatabase()
                                                   .getRoot(m_pseDb.rootName("SyncPoint"));
            if (sp == null) {
                // Both branches leave file number -1 and position 0, whether the root is new or
                // reused.
                sp = new PSESyncPoint(-1, 0L);
                m_dbCtx.getDatabase()
                       .setRoot(m_pseDb.rootName("SyncPoint"), sp);
            }
            else {
                sp.setFileNumber(-1);
                sp.setPos(0L);
            }
            m_dbCtx.commit();

        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG) {
            debug("initializeSyncPoint completed");
        }

    }

    /**
     * @see IInitDbDBQ#initializeLogTime
     */
    public void initializeLogTime(long time)
        throws EDatabaseException
    {

        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("initializeLogTime ");
        }

        acquireLock(m_opCtxUpdate);
        try {

            PSELogTime logtm = (PSELogTime)m_dbCtx.getDatabase()
                                                  .getRoot(m_pseDb.rootName("LogTime"));
            // The log time root gets the same create-or-overwrite step and stores time as given.
            if (logtm == null) {
                logtm = new PSELogTime(time);
                m_dbCtx.getDatabase()
                       .setRoot(m_pseDb.rootName("LogTime"), logtm);
            }
            else {
                logtm.setLogTime(time);
            }
            m_dbCtx.commit();

        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG) {
            debug("initializeLogTime completed");
        }

    }

    /**
     * @see IInitDbDBQ#initializeBrokerState
     */

    public void initializeBrokerState(int state)
        throws EDatabaseException
    {

        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("initializeBrokerState ");
        }

        acquireLock(m_opCtxUpdate);

        try {

            PSEBrokerState bstate = (PSEBrokerState)m_dbCtx.getDatabase()
                                                           .getRoot(m_pseDb.rootName("BrokerState"));

            // The broker state root gets the same create-or-overwrite step and stores the state
            // passed in.
            if (bstate == null) {
                bstate = new PSEBrokerState(state);
                m_dbCtx.getDatabase()
                       .setRoot(m_pseDb.rootName("BrokerState"), bstate);

            }
            else {
                bstate.setLastBrokerState(state);
            }
            m_dbCtx.commit();

        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG) {
            debug("initializeBrokerState completed");
        }

    }

}
