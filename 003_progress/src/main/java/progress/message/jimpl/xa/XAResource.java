package progress.message.jimpl.xa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import progress.message.client.ENetworkFailure;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.UnacknowledgedMessagesQueue;
import progress.message.util.DebugState;
import progress.message.xa.TxnInfo;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Session;

/**
 * Implementation of the XAResource interface specified in JTA.
 * The XAResource object is a means by which the JTA Transaction 
 * Manager talks to a resource manager, and the transactions
 * on the resource manager are referred to as branches.
 * 
 * Each XA session maintains an XAResource object.  The XAResource
 * keeps a registry of its transaction branches keyed by Xid, and
 * each branch uses its own ZSession.
 */
public class XAResource extends DebugObject implements javax.transaction.xa.XAResource {

    /**
     * Member variable for helping synchronization
     */
    private volatile Boolean ALREADY_CLOSED = new Boolean(false);
    /**
     * Guards ALREADY_CLOSED and the registry check in hasXid, so a close cannot run between the
     * closed check and a registry lookup.
     */
    private final Object lockObj = new Object();

    /**
     * Association state of this resource: T0 not associated, T1 associated with a branch, T2
     * association suspended. start moves T0 or T2 to T1; end moves T1 to T2 or any associated
     * state to T0.
     */
    private static final int T0_NOT_ASSOCIATED = 0;
    private static final int T1_ASSOCIATED = 1;
    private static final int T2_ASSOC_SUSPENDED = 2;
        
    /**
     * Registry of branches keyed by XidImpl. Holds at most one branch per Xid; registerTxnBranch
     * rejects duplicates.
     */
    private transient Hashtable  m_transBranches  = new Hashtable();
    private transient XASession  m_xaSession      = null;
    /**
     * Session used for resource-wide calls such as recover; each branch gets its own session from
     * createZsession.
     */
    private transient Session    m_comSession     = null;
    
    private int m_XAResourceTransactionState = T0_NOT_ASSOCIATED;
    
    /**
     * Flag is set to true when a recover call with the TMSTARTRSCAN flag is invoked
     * and its value is set to false when the corresponding recover call with the
     * TMENDRSCAN flag is invoked.
     */
    private boolean m_recoveryScanStarted = false;


    /**
     * Constructor requires the associated Xa session for access to the ZSession
     */
    XAResource(XASession xaSession) throws XAException {
        super(DebugState.GLOBAL_DEBUG_ON ? "XAResource" : null);
        m_xaSession = xaSession;
        // Created up front so that recover works before any branch exists. A failure here makes
        // the constructor throw XAER_RMERR.
        m_comSession = createZsession();
    }


    //
    // XAResource interfaces
    //   only the following flags are used in XAResource.start():
    //   + TMJOIN,   join an exisiting Txn branch
    //   + TMNOFLAG, start a new Txn branch
    //   + TMRESUME, resume a suspended Txn branch
    //
    
    /**
     * Start processing for a transaction.
     * <p>
     * Based on the given flag:
     *   <br> If TMNOFLAGS, a new transaction branch with its own
     *   ZSession is created for the Xid, started and registered.
     *   
     *   <br> If TMJOIN, the registered branch for the Xid is joined.
     *   
     *   <br> If TMRESUME, the registered, suspended branch for the Xid
     *   is resumed.
     * <p>
     * Any other flag causes an XAException with XAER_INVAL.
     * 
     * @see javax.transaction.xa.XAResource#start(Xid,int)
     */
    public void start (Xid theXid, int flags) throws XAException {
        if (DEBUG) {
            debug("start()");
            debugXid(theXid, "start()");
            debugFlag(flags);
        }

        synchronized(lockObj) {
            // Every XA entry point checks this first and fails with XAER_RMFAIL once close() has
            // run.
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }

        TxnBranch txnBranch;  
        XidImpl xid = new XidImpl(theXid);

        switch (flags) {
        case TMNOFLAGS:{ // begin a new transaction branch
            // do the check
            if (m_XAResourceTransactionState != T0_NOT_ASSOCIATED) {
                throw new XAException("TMNOFLAGS: XAResource.start is invoked on " +
                                      "a connection that is currently associated with " +
                                      "a different transaction. " +
                                      "XAResource Transaction State is T" + 
                                      m_XAResourceTransactionState );
            }
       
            // do the check
            if (hasXid(xid)) {
                throw new XAException(XAException.XAER_DUPID);
            }
            
            // Each new branch gets its own session, so work on different Xids stays separate.
            Session zSession = createZsession();
            txnBranch = new TxnBranch(xid, TMNOFLAGS, zSession, this);
            // register the txn branch only if it could be started
            try {
                txnBranch.start();
                // Registered only after start succeeds, so a branch that failed to start never
                // shows up in the registry.
                registerTxnBranch(xid, txnBranch);
            }
            catch (EXADuplicateXidException e) {
                txnBranch.close();
                // On a duplicate Xid the new branch's session is closed before XAER_DUPID is
                // reported.
                throw createXAExceptionXaerDupid(e);
            }                
            
            m_XAResourceTransactionState = T1_ASSOCIATED;
            break;
        }
        case TMJOIN: { // join an existing txn branch

            // do the check
            if (m_XAResourceTransactionState != T0_NOT_ASSOCIATED) {
                throw new XAException("TMJOIN: XAResource.start is invoked on " +
                                      "a connection that is currently associated with " +
                                      "a different transaction. " +
                                      "XAResource Transaction State is T"+ 
                                      m_XAResourceTransactionState );
            }

            // do the check
            if (!hasXid(xid)) { 
                throw new XAException(XAException.XAER_NOTA);
            } 
       
            txnBranch = getTxnBranch(xid); 

            // do the check
            if (txnBranch == null) {
                // hasXid and getTxnBranch are separate lookups, so the branch can still be gone by
                // the time it is fetched; that case is reported as a protocol error.
                throw new XAException(XAException.XAER_PROTO);
            }
            
            try {
                txnBranch.join();
            }
            catch (EXAThereIsNoXidException e) {
                // If the Xid is unknown on the other side, the local branch is closed but stays in
                // the registry.
                txnBranch.close();
                throw createXAException(e);
            }

            m_XAResourceTransactionState = T1_ASSOCIATED;
            break;
        }
        case TMRESUME: {
            // do the check
            if (m_XAResourceTransactionState != T2_ASSOC_SUSPENDED) {
                throw new XAException("TMJOIN: XAResource.start is not invoked on " +
                "a Suspended Association. " +
                "XAResource Transaction State is T"+ 
                m_XAResourceTransactionState);
            }

            // do the check
            if (!hasXid(xid)) { 
                throw new XAException(XAException.XAER_NOTA);
            } 
            txnBranch = getTxnBranch(xid);

            // do the check
            if (txnBranch == null) {
                throw new XAException(XAException.XAER_PROTO);
            }
            
            try {
                txnBranch.resume();
            } 
            catch (EXAThereIsNoXidException e) {
                txnBranch.close();
                throw createXAException(e);
            }
            m_XAResourceTransactionState = T1_ASSOCIATED;
            break;
        }       	
        default: {
          // the flags is invalid
          throw new XAException(XAException.XAER_INVAL);
        }
        }
    }

    /**
     * End processing for a transaction.
     * <p>
     * For flag TMSUSPEND, only when the transaction is in an
     * associated state (T1), the branch is suspended and the
     * XAResource transaction state changes into T2.
     * <p>
     * For flag TMSUCCESS, unless the XAResource is not associated (T0),
     * end is called on the matching branch and the XAResource
     * transaction state changes into T0.
     * For flag TMFAIL, unless the XAResource is not associated (T0),
     * fail is called on the matching branch and the XAResource
     * transaction state changes into T0.
     * <p>
     * 
     * @see javax.transaction.xa.XAResource#end(Xid,int)
     */
    public void end(Xid theXid, int flags) throws XAException {
        if (DEBUG) {
            debug("end()");
            debugXid(theXid, "end()");
            debugFlag(flags);
        }
        
        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }

        // An unknown Xid fails with XAER_NOTA before the flag is checked.
        XidImpl xid = createXidAndVerify(theXid);
        TxnBranch txnBranch = getAndCheckTxnBranch(xid);

        try {
            switch (flags) {
            case TMSUSPEND: {
                // do the check
                if (m_XAResourceTransactionState != T1_ASSOCIATED) {
                    throw new XAException("TMSUSPEND: XAResource.end is invoked when transaction " +
                                          "is not Associated or Association Suspended. " +
                                          "XAResource Transaction State is T" +
                                          m_XAResourceTransactionState);
                }

                txnBranch.suspend();

                m_XAResourceTransactionState = T2_ASSOC_SUSPENDED;
                break;
            }
            case TMSUCCESS: {
                // do the check
                if (m_XAResourceTransactionState == T0_NOT_ASSOCIATED) {
                    throw new XAException("TMSUCCESS: XAResource.end is invoked when " +
                                          "transaction is not Associated. " +
                                          "XAResource Transaction State is T0.");
                }

                txnBranch.end();

                m_XAResourceTransactionState = T0_NOT_ASSOCIATED;
                break;
            }
            case TMFAIL: { 
                // do the check
                if (m_XAResourceTransactionState == T0_NOT_ASSOCIATED) {
                    throw new XAException("TMFAIL: XAResource.end is invoked when transaction " +
                                          "is not Associated. XAResource Transaction State is T0.");
                }

                txnBranch.fail();

                m_XAResourceTransactionState = T0_NOT_ASSOCIATED;
                break;
            }
            // other flags
            default: {
                throw new XAException(XAException.XAER_INVAL);
            }
            }
        }
        catch (EXAThereIsNoXidException e) {
            throw createXAException(e);
        }
    }

    /**
     * Every EXAThereIsNoXidException is reported as XAER_NOTA; the original exception is printed
     * only in debug mode.
     */
    private XAException createXAException(EXAThereIsNoXidException e) {
        if (DEBUG) {
        	e.printStackTrace();
       	}
        return  new XAException(XAException.XAER_NOTA);
    }

    /**
     * Make the transaction modification in the Xid transaction branch permanent.
     * If onePhase is true, 1PC is done; otherwise the branch is expected
     * to have been prepared.
     * <p>
     * An XAException with XA_RDONLY is ignored.  For XA_RBROLLBACK in a
     * one-phase commit, the branch is cleaned up before the exception is
     * re-thrown; any other XAException is re-thrown as is.
     * <p>
     * 
     * @see javax.transaction.xa.XAResource#commit(Xid,boolean)
     */
    public void commit(Xid theXid, boolean onePhase) throws XAException {
        if (DEBUG) {
            debug("commit() onePhase=" + onePhase);
            debugXid(theXid, "commit()");
        }

        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }
        
        XidImpl xid = createXidAndVerify(theXid);

        try {
            TxnBranch txnBranch = getAndCheckTxnBranch(xid);            
            txnBranch.commit(onePhase);
        }
        catch (EXAThereIsNoXidException  e) {    
            if (DEBUG) {
	            e.printStackTrace();
	        }
            cleanupResources(xid);
            throw new XAException(XAException.XAER_NOTA);
        }
        catch (XAException e) {
            switch (e.errorCode) {
                case XAException.XA_RDONLY:
                    break;
                // In two-phase commit a rollback result falls through to the default case, which
                // rethrows without cleanup, so the branch stays registered.
                case XAException.XA_RBROLLBACK:
                    if (onePhase) {
                        cleanupResources(xid);
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                        throw e;
                    }
                default:
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                    throw e;
            }
        }
        // Reached on success and on XA_RDONLY; the branch is closed and the
        // state goes back to T0.
        cleanupResources(xid);
    }

    /**
     * Prepare the transaction branch designated by the Xid.
     * <p>
     * The prepare() call is passed on to the corresponding
     * TxnBranch.  If the branch reports XA_RDONLY, it is cleaned
     * up and XA_RDONLY is returned.
     * 
     * @see javax.transaction.xa.XAResource#prepare(Xid)
     */
    public int prepare(Xid theXid) throws XAException {
        if (DEBUG) {
            debug("prepare()");
            debugXid(theXid, "prepare()");
        }
        
        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }

        XidImpl xid = createXidAndVerify(theXid);

        try {
            TxnBranch txnBranch = getAndCheckTxnBranch(xid);
            txnBranch.prepare();
        }
        catch (EXAThereIsNoXidException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            throw new XAException(XAException.XAER_NOTA);
        }
        catch (XAException e) {
            if (DEBUG) {
	            e.printStackTrace();
	        }
            if (e.errorCode == XAException.XA_RDONLY) {
                // A read-only branch will get no commit or rollback, so it is released here.
                cleanupResources(xid);
                return XA_RDONLY;
            }
            else {
                throw e;
             }
        }
        return XA_OK;
    }

    /**
     * Roll back the work designated by the Xid.
     * <p>
     * An XAException with XA_RDONLY or XA_RBROLLBACK is swallowed;
     * other XAExceptions are re-thrown.  The branch is cleaned up
     * in every case.
     * 
     * @see javax.transaction.xa.XAResource#rollback(Xid)
     */
    public void rollback(Xid theXid) throws XAException {
        if (DEBUG) {
            debug("rollback()");
            debugXid(theXid, "rollback()");
        }
        
        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }

        XidImpl xid = createXidAndVerify(theXid);
        TxnBranch txnBranch = getAndCheckTxnBranch(xid);

        try {
            txnBranch.rollback();
        }
        catch (EXAThereIsNoXidException e) {
            if (DEBUG) {
            	e.printStackTrace();
	        }
            // The finally block still runs on this return, so the branch is cleaned up.
            return;
        }
        catch (XAException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            switch (e.errorCode) {
                case XAException.XA_RDONLY:
                case XAException.XA_RBROLLBACK:
                    return;
                default:
                    throw e;
            }
        }
        finally {
            // Runs on every path, including the rethrow, so a rolled-back Xid is always removed
            // from the registry.
            cleanupResources(xid);
        }
    }

    /**
     * get the look-up TxnBranch and throws XAException if TxnBranch is null
     * @param xid
     * @return TxnBranch with the matching xid
     * @throws XAException
     */
    private TxnBranch getAndCheckTxnBranch(XidImpl xid) throws XAException {
        TxnBranch txnBranch = getTxnBranch(xid);

        if (txnBranch == null) {
            throw new XAException(XAException.XAER_PROTO);
        }
        return txnBranch;
    }

    /**
     * Creates an XidImpl object from the given Xid and checks whether
     * the XAResource has already seen it.
     * 
     * @param theXid the Xid to wrap
     * @return XidImpl the created XidImpl object.
     * @throws XAException with XAER_NOTA if the Xid is unknown
     */
    private XidImpl createXidAndVerify(Xid theXid) throws XAException {
        XidImpl xid = new XidImpl(theXid);

        if (!hasXid(xid)) {
            throw new XAException(XAException.XAER_NOTA);
        }
        return xid;
    }

    /**
     * Forget about a heuristically completed transaction branch.
     * Not supported; always throws an XAException.
     * 
     * @see javax.transaction.xa.XAResource#forget(Xid)
     */
    public void forget(Xid theXid) throws XAException {
        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }
        
        // The Xid is wrapped only for the checks XidImpl makes; forget always fails.
        new XidImpl(theXid);
        throw new XAException("forget() is not supported yet");
    }

    /**
     * Returns the Xids of the prepared global transactions, registering
     * a branch for each one not yet known.  While a recovery scan started
     * with TMSTARTRSCAN is open, TMNOFLAGS returns no Xids and TMENDRSCAN
     * closes the scan.
     * <p>
     * @param flag  the recovery scan flag
     */
    public Xid[] recover(int flag) throws XAException {

        if (DEBUG) {
            debug("recover()");
            debugFlag(flag);
        }
        
        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }

        // All transaction IDs are returned by the TMSTARTRSCAN call; the scan
        // is closed once TMENDRSCAN is received.

        if (m_recoveryScanStarted && flag == TMNOFLAGS) {
           return new XidImpl[0];
        }

        // This ends the scan early without asking for the prepared transactions again.
        if (m_recoveryScanStarted && flag == TMENDRSCAN) {
            m_recoveryScanStarted = false;
            return new XidImpl[0];
        }


        Vector txnInfos;
        try {
            txnInfos = m_comSession.getPreparedGlobalTransactions();

        }
        catch (ETransactionFailure e) {
        	if (DEBUG) {
        		e.printStackTrace();
        	}
        	throw new XAException(XAException.XAER_RMERR);
        }
        catch (EUnusableConnection e) {
        	if (DEBUG) {
        		e.printStackTrace();
        	}
        	throw new XAException(XAException.XAER_RMFAIL);
        }
        catch (ENetworkFailure e) {
        	if (DEBUG) {
        		e.printStackTrace();
        	}
        	throw new XAException(XAException.XAER_RMFAIL);
        }
		
        XidImpl[] ret = null;
        // check ret
        if (txnInfos == null) {
        	ret = new XidImpl[0];
	    }
        else {
            int len = txnInfos.size();
            // Called only for its check: it throws XAER_OUTSIDE if the session has been dropped by
            // close(). The result is not used.
            getJsession();
            for (int i=0; i < len; i++) {
            	TxnInfo txnInfo = (TxnInfo) txnInfos.elementAt(i);
            
                // TxnInfo is passed as an XidImpl key, so prepared Xids that already have a branch
                // are not registered again.
                if (!hasXid(txnInfo)) {                        
                    // The recovered branch is bound to the transaction id reported for it, not to
                    // a new one.
                    Session zSession = createZsession(txnInfo.getTid());

                    TxnBranch txnBranch = new TxnBranch(txnInfo, flag, zSession, this);
                    txnBranch.recover(flag);
                    try {
                       registerTxnBranch(txnInfo, txnBranch);
                    }
                    catch (EXADuplicateXidException e) {
                       txnBranch.close();
                       throw createXAExceptionXaerDupid(e);
                    }                          
                }
            }

            ret = new XidImpl[len];
            // All prepared Xids are returned, including ones already registered before this call.
            txnInfos.copyInto(ret);
        }
        if (flag == TMSTARTRSCAN) {
            m_recoveryScanStarted = true;
        }
        // Checked with a bitmask, so TMSTARTRSCAN|TMENDRSCAN returns everything without leaving a
        // scan open.
        if ((flag & TMENDRSCAN) == TMENDRSCAN) {
            m_recoveryScanStarted = false;
        }

        return ret;
    }
    
    private XAException createXAExceptionXaerDupid(EXADuplicateXidException e) {
        if (DEBUG) {
            e.printStackTrace();
        }
        return new XAException(XAException.XAER_DUPID);
    }
        

    /**
     * Return whether the given XAResource equals this one.
     * @param xares  an XAResource object to be compared with "this"
     */
    public boolean isSameRM(javax.transaction.xa.XAResource xares) throws XAException {
        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }
        
        // Compares with equals, so only this same resource counts as the same resource manager,
        // not others on the same connection.
        return xares.equals(this);
    }
    
    /**
     * Sets the transaction timeout value in seconds.
     * The current implementation ignores the timeout.
     * 
     * @param seconds the designated in seconds for this XAResource.
     * @return always false, the timeout is not set
     * @throws XAException
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        if (DEBUG) {
            debug("setTransactionTimeout() seconds=" + seconds);
        }
        
        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }

        return false;
    }
    
    /**
     * Returns the transaction timeout value set for this XAResource
     * in seconds; always 0 since timeouts are not supported.
     * 
     * @return integer specifying the value in seconds.
     * @throws XAException
     */
    public int getTransactionTimeout() throws XAException {
        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
        }
        
        return 0;
    }
    
    
    //
    // non XAResource interfaces
    //
    
    /**
     * Perform necessary cleanup on connection close().
     * Closes down all the txnBranches, closes down the com session
     */
    void close() {
        
        synchronized(lockObj) {
            // Set under lockObj, so entry points that run after this fail with XAER_RMFAIL instead
            // of seeing a half-closed registry.
            ALREADY_CLOSED = new Boolean(true);
            closeTxnBranches();
        }

        // Runs outside the lock; this only drops the reference and does not close the com session.
        closeComSession();
        
        m_xaSession = null;
    }
    
    
    /**
     * Close the current set of TxnBranch elements
     */
    private void closeTxnBranches() {

        // nothing to close without a registry
        if (m_transBranches == null) return;

        // Removing the current key during an Enumeration of a Hashtable's keys is allowed; each
        // branch is closed before it is removed.
        synchronized (m_transBranches) {
            Enumeration xids = m_transBranches.keys();
            
            while ( xids.hasMoreElements()) {
                Xid xid = (Xid)xids.nextElement();
                ((TxnBranch)(m_transBranches.get( xid ))).close();
                m_transBranches.remove(xid);
            }
        }
    }

    /**
     * Drop the reference to the underlying com session.
     */
    private void closeComSession() {
        m_comSession = null;
    }	
    
    /**
     * Return the JMS session behind the XA session
     */
    progress.message.jimpl.Session getJsession() throws XAException {
        if (m_xaSession == null) {
            // m_xaSession is null only after close().
            throw new XAException(XAException.XAER_OUTSIDE);
        }

        progress.message.jimpl.Session jSession = null;
        
        try {
            if (m_xaSession instanceof javax.jms.XAQueueSession) {
                jSession = (progress.message.jimpl.Session) 
                                 ((javax.jms.XAQueueSession)m_xaSession).getQueueSession();
            }
            else if (m_xaSession instanceof javax.jms.XATopicSession) {
                jSession = (progress.message.jimpl.Session) 
                                 ((javax.jms.XATopicSession)m_xaSession).getTopicSession();
            }
            else if (m_xaSession instanceof javax.jms.XASession) {
                jSession = (progress.message.jimpl.Session) 
                                 ((javax.jms.XASession)m_xaSession).getSession();
            }
            else {
                throw new XAException("m_xaSession is a wrong type: " + 
                                       m_xaSession.getClass().getName());
            }
            
            return jSession;
        }
        catch (JMSException je) {
            throw new XAException("fail to get jSession because of the JMSException");
        }
    }
    
    /**
     * Retrieve the TxnBranch registered under the given Xid.
     * If there is none, it returns null.
     * @param xid Xid
     * @return TxnBranch
     */
    private TxnBranch getTxnBranch( final Xid xid ) {
        return (TxnBranch)m_transBranches.get( xid );
    }

    /**
     * Given the XidImpl, look up the registry
     * to see whether the XidImpl was originally added.
     * If matches, returns true; otherwise, false.
     * @param xid XidImpl to be used as the look-up key
     * @return true when there is a match
     */
    private boolean hasXid( final XidImpl xid ) throws XAException {
        synchronized(lockObj) {
            if (ALREADY_CLOSED.booleanValue()) throw new XAException(XAException.XAER_RMFAIL);
            return m_transBranches.containsKey( xid );
        }
    }
    
    /**
     * Register the TxnBranch under the given Xid.
     * 
     * @param xid XidImpl to be used as the look-up key
     * @throws EXADuplicateXidException if the Xid is already registered
     */
    private void registerTxnBranch( final XidImpl xid, 
                                   final TxnBranch txnBranch) 
                       throws EXADuplicateXidException {
        // This check and the put are not under one lock, so callers must not register the same Xid
        // from two threads at once.
        if(m_transBranches.containsKey(xid)) {
            throw new EXADuplicateXidException("registerTxnBranch: " + xid.toString());
        }
        else {
            m_transBranches.put( xid, txnBranch  );
        }
        if (DEBUG) {
        	System.out.println("txnBranch registry: " + m_transBranches.toString());
        }
    }
    

    
    /**
     * Close the TxnBranch and remove it from m_transBranches.
     * @param xid Xid
     */
    private void unregisterTxnBranch( final Xid xid ) {
        // Expects a registered Xid; an unknown Xid makes getTxnBranch return null, and this call
        // then throws NullPointerException.
        getTxnBranch(xid).close();
        m_transBranches.remove(xid);
    }


    /**
     * Obtain the current TMFLAG associated with a branch, given the Xid.
     */
    private int getFlag(XidImpl xid) throws XAException {
        TxnBranch txnBranch = retrieveTxnBranch(xid);        
        return txnBranch.getFlag();
    }

    /**
     * Retrieve the UnacknowledgedMessagesQueue object with the corresponding Xid
     * @param xid Xid to be used as a look-up key
     * @return UnacknowledgedMessagesQueue corresponding to the Xid
     */
    private UnacknowledgedMessagesQueue getUnacknowledgedMessagesQueue(Xid xid)
            throws XAException {
        TxnBranch txnBranch = retrieveTxnBranch(xid);
        return txnBranch.getUnacknowledgedMessagesQueue();
    }
    
    /**
     * look up the corresponding Txn branch in the registry
     * @param xid Xid to be used as a look-up key
     * @return the TxnBranch corresponding to the Xid
     * @throws XAException if no branch is registered for the Xid
     */
    private <T extends Xid> TxnBranch retrieveTxnBranch(T xid) throws XAException {
        TxnBranch txnBranch = getTxnBranch(xid);
        if (txnBranch == null) {
            throw new XAException("null txnBranch for existing xid");
        }
        return txnBranch;
    }
    
    /**
     * look up the corresponding Txn branch in the registry
     * @param xid Xid to be used as a look-up key
     * @return the ZSession of the branch corresponding to the Xid
     */
    private Session getZsession(Xid xid)
            throws XAException {
        TxnBranch txnBranch = retrieveTxnBranch(xid);
        return txnBranch.getZsession();
    }
    
    /**
     * Create a ZSession through the XA session and return the reference
     */
    private Session createZsession() throws XAException {
        try {
            Session zSession
                = m_xaSession.createGTzsession();
            return zSession;
        }
        catch (JMSException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    private Session createZsession(int brokerTid) 
            throws XAException {	
        try {
            Session zSession
                = m_xaSession.createGTzsession(brokerTid);
            return zSession;
        }
        catch (JMSException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }
    
    /**
     * close the branch, remove the Xid from the registry table
     * and reset the association state
     */
    private void cleanupResources(XidImpl xid) {
        unregisterTxnBranch(xid);
        // Resetting to T0 lets the next start(TMNOFLAGS) succeed even if end was never called for
        // this Xid.
        m_XAResourceTransactionState = T0_NOT_ASSOCIATED;
    }
    
    String getObjectRefString() {
        return Integer.toHexString(this.hashCode());
    }
    
    protected String getDebugMessagePrefix() {
        return getObjectRefString() + ": ";
    }

    void debugFlag(int flag){
        debug(getFlagString(flag));
    }

    void debugXid(Xid theXid, String comment) {
        debug(comment + " Xid = " + getXidString(theXid));
    }

    static void printXid(Xid theXid, String comment) {
        System.out.println(comment + " Xid = " + getXidString(theXid));
    }

    static void printFlag(int flag){
        System.out.println(getFlagString(flag));
    }

    static String getFlagString(int flag){
        switch(flag){
            case TMNOFLAGS :{
                return "flag = TMNOFLAGS";
            }
            case TMONEPHASE:{
                return "flag = TMONEPHASE";
            }
            case TMJOIN:{
                return "flag = TMJOIN";
            }
            case TMRESUME:{
                return "flag = TMRESUME";
            }
            case TMSUCCESS:{
                return "flag = TMSUCCESS";
            }	
            case TMFAIL:{
                return "flag = TMFAIL";
            }
            case TMSUSPEND:{
                return "flag = TMSUSPEND";
            }
            case TMSTARTRSCAN:{
                return "flag = TMSTARTRSCAN";
            }
            default:{
                return "flag is unknown";
            }
        }
    }

    static String getXidString (Xid theXid){

        // The ids are decoded with the platform default charset, only for debug output, so
        // non-text bytes can come out garbled.
        String gtString = new String(theXid.getGlobalTransactionId());
        int gtLen = theXid.getGlobalTransactionId().length;
        String brString = new String(theXid.getBranchQualifier());
        int brLen = theXid.getBranchQualifier().length;
        
        return "{Xid: formatID=" + theXid.getFormatId() 
            + ", gtrid[" + gtLen + "] = " + gtString
            + ", brid[" + brLen + "] = " + brString + "}";
    }
}
