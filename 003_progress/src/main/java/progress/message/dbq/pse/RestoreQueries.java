/*
 * Builds ObjectStore PSE queries that select a client's undelivered messages to restore, starting
 * after a saved tracking position, and runs them. initQueries compiles each Query once against
 * IPSEUndelMsg with typed free variables, and it must run before either iterator method. Each
 * iterator method picks a compiled query according to which tracking ids and sequence numbers are
 * negative, binds that query's free variables (including the current time for the expiry test) and
 * runs it over the client's undelivered-message tree set after optimizing against that set's
 * indexes. The SMO durable variant also splits messages by getFromRemoteBroker(), so remote and
 * local positions are tracked separately.
 */
package progress.message.dbq.pse;

import com.odi.ObjectStoreException;
import com.odi.util.OSTreeSet;
import com.odi.util.query.FreeVariableBindings;
import com.odi.util.query.FreeVariables;
import com.odi.util.query.Query;

import java.util.Iterator;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEDbContext;
import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Holds the compiled queries as instance state shared by both iterator methods; every Query field
 * stays null until initQueries assigns it.
 */
public class RestoreQueries extends DebugObject
{				
	/**
	 * Set by initQueries and used by both iterator methods to pass ObjectStoreException to
	 * handlePSEException.
	 */
	PSEDbContext m_dbCtx;
		
	/**
	 * Matches every message for which isExpired is false at the bound parm_exp time.
	 */
	private Query m_QgetUndelClientMsgs;

	/**
	 * GTTrk queries need a message id strictly above parm_mid. GTTrkOrGTSeq queries also accept a
	 * lower id whose sequence number is above parm_seq. NoExp variants leave out the isExpired
	 * test.
	 */
	private Query m_QgetUndelClientMsgsGTTrkOrGTSeq;
	private Query m_QgetUndelClientMsgsGTTrk;
	private Query m_QgetUndelClientMsgsGTTrkOrGTSeqNoExp;
	/**
	 * Matches message ids in the half-open range from parm_mid1 (exclusive) to parm_mid2
	 * (inclusive), with no expiry test.
	 */
	private Query m_QgetUndelClientMsgsGTTrkAndLTEqTrkNoExp;
	private Query m_QgetUndelClientMsgsGTTrkNoExp;

	//For SMODurableSubscriptions
	private Query m_QgetUndelClientRemoteMsgsforSMODurable;
	/**
	 * Remote-only queries: every match must return true from getFromRemoteBroker() and must not be
	 * expired.
	 */
	private Query m_QgetUndelClientRemoteMsgsGTTrkforSMODurable;
	private Query m_QgetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable;

	//Lxxx - for local, Rxxxx - for remote
	private Query m_QgetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable;
	/**
	 * Each of these joins a remote test and a local test, chosen by getFromRemoteBroker(). In the
	 * name, the part after Remote is the remote test and the part after Local is the local test;
	 * where a side has no test, every unexpired message from that side passes.
	 */
	private Query m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable;
	private Query m_QgetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable;
	private Query m_QgetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable;
	private Query m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable;
	/**
	 * True when bit 64 of the inherited debugFlags is set.
	 */
	private boolean DEBUG1;
	
	public RestoreQueries()
	{
		super();
		if (DebugState.GLOBAL_DEBUG_ON) {
			this.debugName("RestoreQueries ");
		}		
		DEBUG1 = (debugFlags & 64) > 0;
	}

	/**
	 * Compiles every query and stores the context. Each FreeVariables declares, as long, exactly
	 * the names its query string uses, and the iterator methods must later bind those same names.
	 * A fresh FreeVariables is made for each query so that no declarations carry over.
	 * ObjectStoreException is routed to handlePSEException.
	 */
	void initQueries(PSEDbContext dbctx) throws EDatabaseException
	{
		m_dbCtx = dbctx;
		
		try
		{
			FreeVariables vars;
			String mid_seq_expr;
			String mid_seq_exprL, mid_seq_exprR;
			String queryStr = null;			
			
			/* SMODurableSubscriptions*/
			vars = new FreeVariables();
			// Used when no remote position is saved: all unexpired remote messages.
			queryStr = "getFromRemoteBroker() && !isExpired (parm_exp)";
			vars.put("parm_exp", long.class);

			m_QgetUndelClientRemoteMsgsforSMODurable = new Query (IPSEUndelMsg.class, queryStr, vars);

				
			vars = new FreeVariables();
			// Remote messages with an id strictly above the remote tracker, for a tracker that has
			// no sequence number.
			queryStr = "getFromRemoteBroker() && getMessageId() > parm_Rmid && " + 
			                                                   "!isExpired (parm_exp)";

			vars.put("parm_Rmid", long.class);			
			vars.put("parm_exp", long.class);
			m_QgetUndelClientRemoteMsgsGTTrkforSMODurable = new Query (IPSEUndelMsg.class, queryStr, vars);
						
			
			//queries for trackers that have xseq numbers.
			vars = new FreeVariables();
			// Worked example with parm_Rmid=100 and parm_Rseq=7: id 150 matches, id 90 with
			// sequence 8 matches, id 90 with sequence 5 does not, and id 100 matches neither
			// clause because both id comparisons are strict.
			mid_seq_expr = "getMessageId() > parm_Rmid || " +
			"(getMessageId() <  parm_Rmid && getSequenceNumber() > parm_Rseq)"; 
			queryStr = "getFromRemoteBroker() && (" + 
					mid_seq_expr + ") && " + 
			        "!isExpired (parm_exp)";
			vars.put("parm_Rmid", long.class);
			vars.put("parm_Rseq", long.class);
			vars.put("parm_exp", long.class);						
			m_QgetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable = new Query (IPSEUndelMsg.class, queryStr, vars);			

						
			
			/* non-smodurable for interActive scenario */
			/* any local or remote gt tracker */
			vars = new FreeVariables();
			mid_seq_expr = "getMessageId() > parm_Rmid || " +
			"(getMessageId() <  parm_Rmid && getSequenceNumber() > parm_Rseq)"; 
			// Local messages pass unconditionally; remote messages must be past the remote
			// id/sequence position.
			queryStr = "(!getFromRemoteBroker() || "  +
					"(getFromRemoteBroker() && (" + 
					mid_seq_expr + ") )) &&  " + 
			        "!isExpired (parm_exp)";
			vars.put("parm_Rmid", long.class);
			vars.put("parm_Rseq", long.class);
			vars.put("parm_exp", long.class);						
			m_QgetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable = new Query (IPSEUndelMsg.class, queryStr, vars);			
			
			
			/* non-smodurable for interActive scenario */
			/* local gt tracker or remote gt tracker */
			vars = new FreeVariables();
			mid_seq_exprL = "getMessageId() > parm_Lmid"; 
			mid_seq_exprR = "getMessageId() > parm_Rmid || " +
			"(getMessageId() <  parm_Rmid && getSequenceNumber() > parm_Rseq)"; 
			// Local messages need an id above parm_Lmid only; remote messages use the full
			// id-or-sequence test against parm_Rmid and parm_Rseq.
			queryStr = "((!getFromRemoteBroker() && " + mid_seq_exprL + ") || " +
					   "(getFromRemoteBroker() && ("  + mid_seq_exprR + ") )) &&  " + 
			"!isExpired (parm_exp)";
			vars.put("parm_Lmid", long.class);
			vars.put("parm_Rmid", long.class);
			vars.put("parm_Rseq", long.class);
			vars.put("parm_exp", long.class);						
			m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable = new Query (IPSEUndelMsg.class, queryStr, vars);						
					
			
			//queries for local trackers that have xseq numbers.
			vars = new FreeVariables();
			mid_seq_expr = "getMessageId() > parm_Lmid || " +
			"(getMessageId() <  parm_Lmid && getSequenceNumber() > parm_Lseq)"; 
			// The mirror of the query above: remote messages pass unconditionally, and local
			// messages must be past the local id/sequence position.
			queryStr = "(getFromRemoteBroker() || (!getFromRemoteBroker() && (" + 
					mid_seq_expr + ") )) &&  " + 
			        "!isExpired (parm_exp)";
			vars.put("parm_Lmid", long.class);
			vars.put("parm_Lseq", long.class);
			vars.put("parm_exp", long.class);						
			m_QgetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable = 
					new Query (IPSEUndelMsg.class, queryStr, vars);			

			/* non-smodurable for interActive scenario */
			/* local gt tracker or remote gt tracker */
			vars = new FreeVariables();
			mid_seq_exprR = "getMessageId() > parm_Rmid"; 
			mid_seq_exprL = "getMessageId() > parm_Lmid || " +
			"(getMessageId() <  parm_Lmid && getSequenceNumber() > parm_Lseq)"; 
			// Remote messages need an id above parm_Rmid only; local messages use the
			// id-or-sequence test against parm_Lmid and parm_Lseq.
			queryStr = "((getFromRemoteBroker() && " + mid_seq_exprR + ") || "   +
					   "(!getFromRemoteBroker() && ("  + mid_seq_exprL + ") )) &&  " + 
			"!isExpired (parm_exp)";
			vars.put("parm_Rmid", long.class);			
			vars.put("parm_Lmid", long.class);
			vars.put("parm_Lseq", long.class);
			vars.put("parm_exp", long.class);						
			m_QgetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable = new Query (IPSEUndelMsg.class, queryStr, vars);									

			vars = new FreeVariables();
			mid_seq_exprR = "getMessageId() > parm_Rmid || " +
			"(getMessageId() <  parm_Rmid && getSequenceNumber() > parm_Rseq)"; 
			mid_seq_exprL = "getMessageId() > parm_Lmid || " +
			"(getMessageId() <  parm_Lmid && getSequenceNumber() > parm_Lseq)"; 
			// Both sides have a full position: remote messages are tested against
			// parm_Rmid/parm_Rseq and local messages against parm_Lmid/parm_Lseq.
			queryStr = "((getFromRemoteBroker() && (" + mid_seq_exprR + "))|| " +
					   "(!getFromRemoteBroker() && ("  + mid_seq_exprL + ") )) &&  " + 
			"!isExpired (parm_exp)";
			vars.put("parm_Rmid", long.class);			
			vars.put("parm_Rseq", long.class);			
			vars.put("parm_Lmid", long.class);
			vars.put("parm_Lseq", long.class);
			vars.put("parm_exp", long.class);						
			m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable = 
					new Query (IPSEUndelMsg.class, queryStr, vars);			
			
			
			
			
			vars = new FreeVariables();
			// No position test at all, only expiry.
			queryStr = " !isExpired (parm_exp)";			  
			vars.put("parm_exp", long.class);
			m_QgetUndelClientMsgs = new Query (IPSEUndelMsg.class, queryStr, vars);
					
			
			vars = new FreeVariables();
			mid_seq_expr = "getMessageId() > parm_mid || " +
			"(getMessageId() <  parm_mid && getSequenceNumber() > parm_seq)"; 			
			// Same id-or-sequence test as the remote and local forms, but with no origin test, so
			// every message is checked against a single parm_mid/parm_seq pair.
			queryStr = "(" + mid_seq_expr + ")  &&  " + 
			        "!isExpired (parm_exp)";
			vars.put("parm_mid", long.class);
			vars.put("parm_seq", long.class);
			vars.put("parm_exp", long.class);
			m_QgetUndelClientMsgsGTTrkOrGTSeq = new Query (IPSEUndelMsg.class, queryStr,
					                                       vars);

			vars = new FreeVariables();
			queryStr = " getMessageId() > parm_mid &&  " + 
			        "!isExpired (parm_exp)";
			vars.put("parm_mid", long.class);
			vars.put("parm_exp", long.class);
			m_QgetUndelClientMsgsGTTrk = new Query(IPSEUndelMsg.class, queryStr, vars);
			

			vars = new FreeVariables();
			// Id-only test with no expiry term, so only parm_mid is declared.
			queryStr = " getMessageId() > parm_mid ";			
			vars.put("parm_mid", long.class);			
			m_QgetUndelClientMsgsGTTrkNoExp = new Query(IPSEUndelMsg.class, queryStr, vars);
			
			
			vars = new FreeVariables();
			mid_seq_expr = "getMessageId() > parm_mid || " +
			"(getMessageId() <  parm_mid && getSequenceNumber() > parm_seq)";
			// The bare id-or-sequence expression forms the whole query, so parm_exp is not
			// declared and must not be needed.
			queryStr = mid_seq_expr;			
			vars.put("parm_mid", long.class);
			vars.put("parm_seq", long.class);
			
			m_QgetUndelClientMsgsGTTrkOrGTSeqNoExp = new Query(IPSEUndelMsg.class, queryStr, vars);			

			vars = new FreeVariables();
			// With parm_mid1=10 and parm_mid2=20, ids 11 through 20 match.
			queryStr = "getMessageId() > parm_mid1 &&  " + "getMessageId() <=  parm_mid2";			
			 
			vars.put("parm_mid1", long.class);
			vars.put("parm_mid2", long.class);
			m_QgetUndelClientMsgsGTTrkAndLTEqTrkNoExp = new Query(IPSEUndelMsg.class, queryStr, vars);			
			
		}
		catch (ObjectStoreException ex) { m_dbCtx.handlePSEException(ex); }
		
	}		

	
	/**
	 * Chooses a query from tracking, seq and includeExpiration, binds it, and returns an iterator
	 * over the matching undelivered messages. A negative tracking or seq means that value is
	 * absent.
	 */
	Iterator getRestoreIterator(IPSEClientUndelMsgs cmsgs, long tracking, long seq
			,boolean includeExpiration)
	throws EDatabaseException
	{
		Iterator it = null;
		try {


			
			FreeVariableBindings bindings = new FreeVariableBindings();
			OSTreeSet ts = cmsgs.getAllUndel();
			Iterator	itr;
			Query query = null;
			// Negative tracking means there is no saved position, so seq is not consulted on this
			// path.
			if (tracking < 0) //First time.
			{
				if (includeExpiration == false) {
					if (DEBUG) {
						this.debug("Using query m_QgetUndelClientMsgsNoExp");			
					}			
					// Returns the tree set's own iterator directly, skipping the query, optimize
					// and bindings, since nothing needs filtering.
					itr = cmsgs.getAllUndel().iterator();
					return itr;
				}
				else {
					query  = this.useQueryQGetUndelClientMsgs(bindings);
				}
							
			}
			else if (includeExpiration == true)
			{
			    if (seq >= 0) {
			    	if (DEBUG) {
			    		this.debug("Using query m_QgetUndelClientMsgsGTTrkOrGTSeq");
			    	}
					query = m_QgetUndelClientMsgsGTTrkOrGTSeq;
					bindings.put("parm_mid", new  Long(tracking));
					bindings.put("parm_seq", new  Long(seq));
					// The expiry test is judged against the time at which the bindings are built,
					// not the time each element is visited.
					bindings.put("parm_exp", new  Long(System.currentTimeMillis()));
			    }
				else
				{
					if (DEBUG) {
						this.debug("Using query m_QgetUndelClientMsgsGTTrk");
					}
					// Binds parm_mid and parm_exp for the GTTrk query.
					query = this.populateBindingRetrieveQuery(bindings, tracking);
				}
			}
			else {
			    if (seq >= 0)
			    {
			    	if (DEBUG) {
			    		this.debug("Using query m_QgetUndelClientMsgsGTTrkOrGTSeqNoExp");
			    	}
					query = m_QgetUndelClientMsgsGTTrkOrGTSeqNoExp;
					bindings.put("parm_mid", new  Long(tracking));
					bindings.put("parm_seq", new  Long(seq));						
			    }
				else {
					if (DEBUG) {
						this.debug("Using query m_QgetUndelClientMsgsGTTrkNoExp");
					}
					query = m_QgetUndelClientMsgsGTTrkNoExp;
					bindings.put("parm_mid", new  Long(tracking));
				}					
			}

		
			ts.getIndexes();
			// Optimizes the chosen query against the indexes of the same set it is about to
			// iterate.
			query.optimize(ts.getIndexes());
			
			// Bindings must supply every free variable the chosen query declared.
			it = query.iterator(ts, bindings);
		}
		catch (ObjectStoreException ex) { m_dbCtx.handlePSEException(ex); }
			
		// Stays null if handlePSEException returns instead of throwing.
		return it;
	}



	/**
	 * Chooses among the SMO durable queries using separate remote and local positions; a negative
	 * value means that tracker or sequence is absent. With remoteMsgsOnly, only remote messages
	 * are considered and the local arguments are ignored.
	 */
	Iterator getRestoreIteratorForSMODurable(IPSEClientUndelMsgs cmsgs, 
			                                 boolean remoteMsgsOnly,
                                             long localMsgTracking,long localMsgSeq,
                                             long remoteMsgTracking, long remoteMsgSeq)
	throws EDatabaseException
	{
		Iterator 		it = null;
		try {
			FreeVariableBindings 	bindings = new FreeVariableBindings();
			OSTreeSet 				ts = cmsgs.getAllUndel();
			Query 					query = null;		
			long 					client_id = cmsgs.getClientId();
			
			// Remote-only branch: three cases, depending on whether the remote tracker and the
			// remote sequence are present.
			if (remoteMsgsOnly) 
			{
				/* SMODurable Query 1 */
				if (remoteMsgTracking < 0) //No previous position
				{
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable SMO Query 1 client_id: " + client_id +
						" using remote only query with no previous position");
					}						
					query = m_QgetUndelClientRemoteMsgsforSMODurable;
					bindings.put("parm_exp", new  Long(System.currentTimeMillis()));	
				}
				else if (remoteMsgSeq < 0) 
				{
					/* SMODurable Query 2 */
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable Query 2 client_id: " + client_id +
						" using remote only query with previous position remoteMsgTracking: " +
								remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);
					}
					/* query to just check on trackers - no seq numbers.
					 * The tracker may not have the seq numbers.
					 */
					query = m_QgetUndelClientRemoteMsgsGTTrkforSMODurable;
					// The remote tracker is present but has no sequence number, so only the id
					// comparison is possible.
					bindings.put("parm_Rmid", new  Long(remoteMsgTracking));
					bindings.put("parm_exp", new  Long(System.currentTimeMillis()));
				}
				else 
				{					
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable Query 3 client_id: " + client_id +
						" using remote only query with previous position remoteMsgTracking: " +
								remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);
					}
					/* SMODurable Query 3 */
					/* query to check on tracking and seq numbers */
					query = m_QgetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable;
					// The helper takes the sequence before the tracking id; callers pass them in
					// that order.
					bindingPutParms(bindings, remoteMsgSeq, remoteMsgTracking);					
				}
			}
			else {
				// Mixed branch: with neither tracker present, every unexpired message of either
				// origin is returned.
				if (localMsgTracking < 0 && remoteMsgTracking < 0) 
				{
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable Using NON-SMO Query 1 " + 
								" client_id: " + client_id +	" using remote and local query with no previous remote or local position " );																													 
					}
					query  = this.useQueryQGetUndelClientMsgs(bindings);											
				}									

				else if (localMsgTracking < 0) 
				{
					// With only a remote tracker present, that tracker must also carry a sequence
					// number; otherwise EAssertFailure is thrown.
					if (remoteMsgSeq < 0)
					{
						throw new EAssertFailure("remoteMsgTracking != null and remoteMsgSeq == null " +
								"cannot occur if localMsgTracking == null");
					}
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable SMO Query 4 client_id: " + client_id +
						" using remote and local query with no previous local position. " + 
						"remoteMsgTracking: " +
								remoteMsgTracking + " remoteMsgSeq: " + remoteMsgSeq);
					}
					
					/* next position has no local tracker */
					query = m_QgetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable;
					// Binds parm_Rmid, parm_Rseq and parm_exp for the query that passes all local
					// messages.
					bindingPutParms(bindings, remoteMsgSeq, remoteMsgTracking);					

									
				}
				else if (remoteMsgTracking < 0) 
				{					
					// With only a local tracker present, it must carry a sequence number;
					// otherwise EAssertFailure is thrown.
					if (localMsgSeq < 0)
					{
						throw new EAssertFailure("localMsgTracking != null and localMsgSeq == null " +
								"cannot occur if remoteMsgTracking == null");
					}
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable SMO Query 5 client_id: " + client_id +
						" using remote and local query with no previous remote position. " + 
						"localMsgTracking: " +
								localMsgTracking + " localMsgSeq: " + localMsgSeq);
					}					
					/* next position has no remote tracker */
					//(remoteQ || (!remoteQ && localQ))
					query = m_QgetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable;	
					// Binds parm_Lmid, parm_Lseq and parm_exp for the query that passes all remote
					// messages.
					bindingsPutParmDetails(bindings, localMsgSeq, localMsgTracking);
				}
				else if (localMsgSeq < 0 && remoteMsgSeq < 0) {
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable using NON-SMO Query 3 client_id: " + client_id +
						" using remote and local query with localMsgTracking: " + localMsgTracking +
						" localMsgSeq: " + localMsgSeq + " remoteMsgTracking: "  + remoteMsgTracking +
						" remoteMsgSeq: " + remoteMsgSeq);
					}						
					// Both trackers present and neither has a sequence number: the GTTrk query has
					// no origin term, so localMsgTracking filters messages of both origins and
					// remoteMsgTracking is not bound.
					query = populateBindingRetrieveQuery(bindings,
							localMsgTracking);
				}
				else if (localMsgSeq < 0) {
					/* SMO Query 4a */
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable using SMO Query 4a client_id: " + client_id +
						" using remote and local query with localMsgTracking: " + localMsgTracking +
						" localMsgSeq: " + localMsgSeq + " remoteMsgTracking: "  + remoteMsgTracking +
						" remoteMsgSeq: " + remoteMsgSeq);
					}	
					// The local tracker has no sequence number, so it binds only parm_Lmid; the
					// remote side gets the full id/sequence bindings.
					query = m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable;
					bindings.put("parm_Lmid", new  Long(localMsgTracking));
					bindingPutParms(bindings, remoteMsgSeq, remoteMsgTracking);
				}
				else if (remoteMsgSeq < 0) {
					/* SMO Query 5a */	
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable SMO Query 5a client_id: " + client_id +
						" using remote and local query with localMsgTracking: " + localMsgTracking +
						" localMsgSeq: " + localMsgSeq + " remoteMsgTracking: "  + remoteMsgTracking +
						" remoteMsgSeq: " + remoteMsgSeq);
					}						
					// The mirror case: remote id only, local id and sequence.
					query = m_QgetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable;
					bindings.put("parm_Rmid", new  Long(remoteMsgTracking));
					bindingsPutParmDetails(bindings, localMsgSeq, localMsgTracking);
				}
				else {
					if (DEBUG) {
						this.debug("buildRestoreQueryForSMODurable SMO Query 6 client_id: " + client_id +
								" using remote and local query with localMsgTracking: " + localMsgTracking +
								" localMsgSeq: " + localMsgSeq + " remoteMsgTracking: "  + remoteMsgTracking +
								" remoteMsgSeq: " + remoteMsgSeq);
					}						
					// All four values are present; parm_exp is bound inside bindingPutParms.
					query = m_QgetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable;
					bindings.put("parm_Lmid", new  Long(localMsgTracking));
					bindings.put("parm_Lseq", new  Long(localMsgSeq));
					bindingPutParms(bindings, remoteMsgSeq, remoteMsgTracking);
				}
			}
				
			// Optimizes against the client set's indexes, then iterates that same set with the
			// collected bindings.
			ts.getIndexes();
			query.optimize(ts.getIndexes());		
			it = query.iterator(ts, bindings);
		}
		catch (ObjectStoreException ex) { m_dbCtx.handlePSEException(ex); }
			
		return it;
	}
	

	/**
	 * Selects the id-only query with expiry and binds the given tracking id plus the current time,
	 * for callers where no sequence number is available.
	 */
	private Query populateBindingRetrieveQuery(FreeVariableBindings bindings,
			long localMsgTracking) {
		Query query;
		query = m_QgetUndelClientMsgsGTTrk;
		bindings.put("parm_mid", new  Long(localMsgTracking));
		bindings.put("parm_exp", new  Long(System.currentTimeMillis()));
		return query;
	}

	
	/**
	 * Binds the remote id, the remote sequence and the current time. Note the parameter order:
	 * sequence first, then tracking id.
	 */
	private static void bindingPutParms(FreeVariableBindings bindings,
			long remoteMsgSeq, long remoteMsgTracking) {
		bindings.put("parm_Rmid", new  Long(remoteMsgTracking));
		bindings.put("parm_Rseq", new  Long(remoteMsgSeq));
		bindings.put("parm_exp", new  Long(System.currentTimeMillis()));
	}


	/**
	 * Selects the expiry-only query and binds parm_exp, its only free variable, to the current
	 * time.
	 */
	private Query useQueryQGetUndelClientMsgs(FreeVariableBindings bindings) {
		if (DEBUG) {
			this.debug("Using query m_QgetUndelClientMsgs");			
		}
		Query query = m_QgetUndelClientMsgs;
		bindings.put("parm_exp", new  Long(System.currentTimeMillis()));
		return query;
	}


	/**
	 * Local counterpart of bindingPutParms: binds parm_Lmid, parm_Lseq and parm_exp, also taking
	 * the sequence before the tracking id.
	 */
	private static void bindingsPutParmDetails(FreeVariableBindings bindings,
			long localMsgSeq, long localMsgTracking) {
		bindings.put("parm_Lmid", new  Long(localMsgTracking));
		bindings.put("parm_Lseq", new  Long(localMsgSeq));
		bindings.put("parm_exp", new  Long(System.currentTimeMillis()));
	}

	
	
}
