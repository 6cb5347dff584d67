/*
 * Builds iterators that replay a client's undelivered messages, choosing a filter based on the
 * last position the client has already seen. The two builder methods read the message set from an
 * IPSEClientUndelMsgs and treat any negative tracking or sequence value as "no position". They
 * then construct one of the inner RestoreIterator subclasses. Each subclass reads EpochClock time
 * once when it is built, so expiry is judged against that fixed instant for the whole walk.
 * RestoreIterator walks the set's primary index lazily, from an optional start key, and asks the
 * subclass's satisfiesQuery whether to yield each entry.
 */
package progress.message.dbq.pse;

import com.odi.util.OSTreeSet;

import java.util.Iterator;

import progress.message.db.EDatabaseException;
import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.server.EpochClock;
import progress.message.zclient.DebugObject;

/**
 * Each builder call returns a new iterator with its own walk position, so iterators from separate
 * calls never share progress.
 */
public class MsgRestoreQueries extends DebugObject
{
    private boolean DEBUG1;
    
    public MsgRestoreQueries()
    {
      if (DebugState.GLOBAL_DEBUG_ON)
      {
        debugName("MsgRestoreQueries ");
      }
      // DEBUG1 is taken from bit 0x40 of the inherited debugFlags: for example, flags 0x41 give
      // true and 0x01 give false.
      DEBUG1 = (debugFlags & 0x40) > 0;
    }
    
    void initQueries() throws EDatabaseException
    {
    }
    
    /**
     * A negative tracking means no previous position, and then seq is never read. Once tracking is
     * non-negative, a negative seq selects the id-only variant. Example: tracking 41, seq -1 and
     * includeExpiration true give GetUndelClientMsgsGTTrk, which starts at key 42 and drops
     * expired entries.
     */
    Iterator getRestoreIterator(IPSEClientUndelMsgs cmsgs, long tracking, long seq, boolean includeExpiration)
    {
      // create the restore iterator
      Iterator ri = null;
      
      // figure out which query to run
      OSTreeSet ts = cmsgs.getAllUndel();
      if (tracking < 0)
      {
        if (includeExpiration)
        {
          ri = debugAndGetUndelClientMsgs(ts);
        }
        else 
        {
          if (DEBUG) debug("Using query m_QgetUndelClientMsgsNoExp");
          // Returns the set's own iterator rather than a RestoreIterator, so every entry comes
          // back unfiltered, expired ones included.
          ri = ts.iterator();
        }
      }
      else
      {
        
        if (includeExpiration)
        {
          if (seq >= 0)
          {
            if (DEBUG) debug("Using query m_QgetUndelClientMsgsGTTrkOrGTSeq");
            // No start key is given because an entry with an id at or below tracking still
            // qualifies when its sequence number exceeds seq, so the whole index must be scanned.
            ri = new GetUndelClientMsgsGTTrkOrGTSeq(ts, tracking, seq, EpochClock.getTime());
          }
          else
          {
            if (DEBUG) debug("Using query m_QgetUndelClientMsgsGTTrk");
            ri = new GetUndelClientMsgsGTTrk(ts, tracking, EpochClock.getTime());
          }
        }
        else 
        {
          if (seq >= 0)
          {
            if (DEBUG) debug("Using query m_QgetUndelClientMsgsGTTrkOrGTSeqNoExp");
            ri = new GetUndelClientMsgsGTTrkOrGTSeqNoExp(ts, tracking, seq);
          }
          else
          {
            if (DEBUG) debug("Using query m_QgetUndelClientMsgsGTTrkNoExp");
            ri = new GetUndelClientMsgsGTTrkNoExp(ts, tracking);
          }
        }
      }  
      
      return ri;
    }
    
    /**
     * Local and remote positions are kept apart, and a negative tracking value means that side has
     * no position. The branch order matters: remoteMsgsOnly is tested first, then both sides
     * absent, then one side absent, then which sequence values are missing.
     */
    Iterator getRestoreIteratorForSMODurable(IPSEClientUndelMsgs cmsgs, 
            boolean remoteMsgsOnly,             
            long localMsgTracking, long localMsgSeq,
            long remoteMsgTracking, long remoteMsgSeq)
    {
      // create the restore iterator
      Iterator ri = null;
      
      // figure out which query to run
      OSTreeSet ts = cmsgs.getAllUndel();
      long client_id = cmsgs.getClientId();
      
      // In this branch the local position arguments are never read.
      if (remoteMsgsOnly)
      {
        if (remoteMsgTracking < 0)
        {
          if (DEBUG) debug("buildRestoreQueryForSMODurable SMO Query 1 client_id: "+client_id+" using remote only query with no previous position");
          ri = new GetUndelClientRemoteMsgsforSMODurable(ts, EpochClock.getTime());
        }
        else 
        {
          if (remoteMsgSeq < 0)
          {
            if (DEBUG) debug("buildRestoreQueryForSMODurable Query 2 client_id: "+client_id+" using remote only query with previous position remoteMsgTracking: "+remoteMsgTracking+" remoteMsgSeq: "+remoteMsgSeq);
            ri = new GetUndelClientRemoteMsgsGTTrkforSMODurable(ts, remoteMsgTracking, EpochClock.getTime());
          }
          else {
            if (DEBUG) debug("buildRestoreQueryForSMODurable Query 3 client_id: "+client_id+" using remote only query with previous position remoteMsgTracking: "+remoteMsgTracking+" remoteMsgSeq: "+remoteMsgSeq);
            ri = new GetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable(ts, remoteMsgTracking, remoteMsgSeq, EpochClock.getTime());
          }
        }
      }
      else if ((localMsgTracking < 0) && (remoteMsgTracking < 0))
      {
        // With neither side positioned, this uses the same expiry-only iterator that
        // getRestoreIterator builds for a negative tracking value with expiration included.
        if (DEBUG) debug("buildRestoreQueryForSMODurable Using NON-SMO Query 1  client_id: "+client_id+" using remote and local query with no previous remote or local position ");
        ri = debugAndGetUndelClientMsgs(ts);
      }
      else if (localMsgTracking < 0)
      {
        // This branch is reached only when a remote tracking value is present. A remote tracking
        // value without a remote sequence is treated as an impossible state and raises
        // EAssertFailure instead of choosing a query.
        if (remoteMsgSeq < 0) {
          throw new EAssertFailure("remoteMsgTracking != null and remoteMsgSeq == null cannot occur if localMsgTracking == null");
        }
        else {
          if (DEBUG) debug("buildRestoreQueryForSMODurable SMO Query 4 client_id: "+client_id+" using remote and local query with no previous local position. remoteMsgTracking: "+remoteMsgTracking+" remoteMsgSeq: "+remoteMsgSeq);
          ri = new GetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable(ts, remoteMsgTracking, remoteMsgSeq, EpochClock.getTime());
        }
      }
      else if (remoteMsgTracking < 0) 
      {
        // Mirror of the check above, applied to the local side when the remote side has no
        // position.
        if (localMsgSeq < 0) {
          throw new EAssertFailure("localMsgTracking != null and localMsgSeq == null cannot occur if remoteMsgTracking == null");
        }
        else {
          if (DEBUG) debug("buildRestoreQueryForSMODurable SMO Query 5 client_id: "+client_id+" using remote and local query with no previous remote position. localMsgTracking: "+localMsgTracking + " localMsgSeq: "+localMsgSeq);
          ri = new GetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable(ts, localMsgTracking, localMsgSeq, EpochClock.getTime());
        }
      }
      else if ((localMsgSeq < 0)  && (remoteMsgSeq < 0))
      {
        if (DEBUG) debug("buildRestoreQueryForSMODurable using NON-SMO Query 3 client_id: "+ client_id+" using remote and local query with localMsgTracking: " +localMsgTracking+ " localMsgSeq: "+localMsgSeq + " remoteMsgTracking: "+remoteMsgTracking+" remoteMsgSeq: "+remoteMsgSeq);
        // Both sequences are absent here. Only localMsgTracking is passed, so the walk starts at
        // localMsgTracking+1 for remote and local entries alike, and remoteMsgTracking plays no
        // part.
        ri = new GetUndelClientMsgsGTTrk(ts, localMsgTracking, EpochClock.getTime());
      }
      else if (localMsgSeq < 0)
      {
        if (DEBUG) debug("buildRestoreQueryForSMODurable using SMO Query 4a client_id: "+ client_id+" using remote and local query with localMsgTracking: " +localMsgTracking+ " localMsgSeq: "+localMsgSeq + " remoteMsgTracking: "+remoteMsgTracking+" remoteMsgSeq: "+remoteMsgSeq);
        // Local entries are bounded by id alone, while remote entries pass on id or sequence.
        ri = new GetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable(ts,remoteMsgTracking,remoteMsgSeq,localMsgTracking,EpochClock.getTime());
      }
      else if (remoteMsgSeq < 0)
      {
        if (DEBUG) debug("buildRestoreQueryForSMODurable SMO Query 5a client_id: "+ client_id+" using remote and local query with localMsgTracking: " +localMsgTracking+ " localMsgSeq: "+localMsgSeq + " remoteMsgTracking: "+remoteMsgTracking+" remoteMsgSeq: "+remoteMsgSeq);
        ri = new GetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable(ts, remoteMsgTracking, localMsgTracking, localMsgSeq, EpochClock.getTime());
      }
      else 
      {
        if (DEBUG) debug("buildRestoreQueryForSMODurable SMO Query 6 client_id: "+ client_id+" using remote and local query with localMsgTracking: " +localMsgTracking+ " localMsgSeq: "+localMsgSeq + " remoteMsgTracking: "+remoteMsgTracking+" remoteMsgSeq: "+remoteMsgSeq);
        // Both sides have a full position, so each origin is checked against its own id and
        // sequence pair.
        ri = new GetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable(ts, remoteMsgTracking, remoteMsgSeq, localMsgTracking, localMsgSeq, EpochClock.getTime());
      }

      return ri;
    }
    
    /**
     * Shared by both builders for the no-position case; the returned iterator drops only expired
     * entries.
     */
    private Iterator debugAndGetUndelClientMsgs(OSTreeSet ts)
    {
      if (DEBUG) {
        debug("Using query m_QgetUndelClientMsgs");
      }
      return new GetUndelClientMsgs(ts, EpochClock.getTime());
    }
    
    // Walks the primary index (optionally from a start key) and yields only
    // entries accepted by satisfiesQuery; with quitOnFalse the walk stops at
    // the first rejected entry.
    abstract class RestoreIterator implements Iterator
    {
      /**
       * The index iterator over this set is opened only on the first hasNext call, not in the
       * constructor.
       */
      private OSTreeSet _ts;
      private Iterator _it;
      /**
       * Holds the entry accepted by the last successful hasNext until next() hands it out and
       * clears it.
       */
      private Object _next;
      /**
       * When null, the walk begins at the start of the primary index; otherwise it begins at this
       * key.
       */
      private Object _start;
      /**
       * When true, the first rejected entry ends the walk instead of being skipped.
       */
      private boolean _quitOnFalse;
      /**
       * Counts rejected entries across all hasNext calls. Entries rejected under quitOnFalse
       * return before this line and are not counted.
       */
      int skipped;
      
      RestoreIterator(OSTreeSet ts)
      {
        _ts = ts;
      }
      
      RestoreIterator(OSTreeSet ts, Object start)
      {
        _ts = ts;
        _start = start;
      }
      
      RestoreIterator(OSTreeSet ts, Object start, boolean quitOnFalse)
      {
        _ts = ts;
        _start = start;
        _quitOnFalse = quitOnFalse;
      }

      /**
       * Each call pulls entries from the index until one passes, so calls must alternate with
       * next(). Calling hasNext twice in a row moves past the held entry, and calling next without
       * a preceding true hasNext returns null.
       */
      public boolean hasNext()
      {
        if (_it == null)
        {
          if (_start == null)
          {
            _it = _ts.primaryIndexIterator();
          }
          else 
          {
            _it = _ts.primaryIndexIterator(_start);
          }
        }
        boolean hasNext = false;
        while (_it.hasNext())
        {
          Object next = _it.next();
          if (satisfiesQuery(next))
          {
            _next = next;
            return true;
          }
          else if (_quitOnFalse)
          {
            // The rejected entry has already been consumed, and a later hasNext call would resume
            // past it, so callers must treat this false as the end.
            return false;
          }
          else
          {
            skipped++;
          }
        }
        return false;
      }

      public Object next()
      {
        // Does not touch the index: it only returns whatever the last hasNext stored in _next,
        // which may be null.
        Object next = _next;
        _next = null;
        return next;
      }

      public void remove()
      {
        // Removal is not supported, so callers cannot delete entries through this iterator.
        throw new UnsupportedOperationException();
      }
      
      /**
       * Receives each raw primary-index entry; every subclass in this class casts it to
       * IPSEUndelMsg.
       */
      abstract boolean satisfiesQuery(Object next);
    }

    class GetUndelClientRemoteMsgsforSMODurable extends RestoreIterator
    {
      long _exp;

      GetUndelClientRemoteMsgsforSMODurable(OSTreeSet ts, long exp)
      {
        super(ts);
        _exp = exp;
      }

      /**
       * Walks from the start of the index and keeps remote entries not expired at _exp; local
       * entries never pass.
       */
      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        if (undel.getFromRemoteBroker() && !undel.isExpired(_exp))
          return true;
        else 
          return false;
      }
    }
    
    class GetUndelClientRemoteMsgsGTTrkforSMODurable extends RestoreIterator
    {
      long _Rmid;
      long _exp;

      GetUndelClientRemoteMsgsGTTrkforSMODurable(OSTreeSet ts, long rmid, long exp)
      {
        // The rmid+1 start key supplies the id bound, so satisfiesQuery only tests origin and
        // expiry. Example: rmid 100 starts the walk at key 101.
        super(ts, new Long(rmid+1));
        _Rmid = rmid;
        _exp = exp;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        if (undel.getFromRemoteBroker() && !undel.isExpired(_exp))
          return true;
        else 
          return false;
      }
    }

    class GetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable extends RestoreIterator
    {
      long _Rmid;
      long _Rseq;
      long _exp;

      GetUndelClientRemoteMsgsGTTrkOrGTSeqforSMODurable(OSTreeSet ts, 
              long rmid, long rseq, long exp)
      {
        // Full scan, because the sequence test can admit ids at or below _Rmid.
        super(ts);
        _Rmid = rmid;
        _Rseq = rseq;
        _exp = exp;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        // Example with _Rmid 50 and _Rseq 7: remote id 40 with seq 8 passes, remote id 40 with seq
        // 7 fails, and remote id 51 with seq 1 passes. Local entries always fail.
        if (undel.getFromRemoteBroker() &&
                (undel.getMessageId() > _Rmid || 
                 undel.getSequenceNumber() > _Rseq) &&
                !undel.isExpired(_exp))
          return true;
        else 
          return false;
      }
    }

    class GetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable extends RestoreIterator
    {
      long _Rmid;
      long _Rseq;
      long _exp;

      GetUndelClientRemoteGTTrkOrGTSeqLocalMsgsforSMODurable(OSTreeSet ts,
              long rmid, long rseq, long exp)
      {
        super(ts);
        _Rmid = rmid;
        _Rseq = rseq;
        _exp = exp;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        // Local entries pass on expiry alone, because the local side has no position in this
        // query.
        if (!undel.getFromRemoteBroker())
        {
          if (!undel.isExpired(_exp))
            return true;
          else 
            return false;
        }
        // Only remote entries reach this test.
        if (undel.getMessageId() > _Rmid ||
                undel.getSequenceNumber() > _Rseq)
        {
          if (!undel.isExpired(_exp))
            return true;
          else 
            return false;
        }
        return false;
      }
    }
      
    class GetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable extends RestoreIterator
    {
      long _Lmid;
      long _Rmid;
      long _Rseq;
      long _exp;

      GetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkMsgsforSMODurable(OSTreeSet ts,
              long rmid, long rseq, long lmid, long exp)
      {
        super(ts);
        _Lmid = lmid;
        _Rmid = rmid;
        _Rseq = rseq;
        _exp = exp;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        // Local entries need an id above _Lmid, whatever their sequence; a local id at or below it
        // falls through to return false.
        if (!undel.getFromRemoteBroker())
        {
          if (undel.getMessageId() > _Lmid)
          {
            if (!undel.isExpired(_exp))
              return true;
            else 
              return false;
          }
        }
        else
        {
          // Remote entries pass when either their id exceeds _Rmid or their sequence exceeds
          // _Rseq.
          if (undel.getMessageId() > _Rmid ||
                  undel.getSequenceNumber() > _Rseq)
          {
            if (!undel.isExpired(_exp))
              return true;
            else 
              return false;
          }
        }
        return false;
      }
    }

    class GetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable extends RestoreIterator
    {
      long _Lmid;
      long _Lseq;
      long _exp;

      GetUndelClientRemoteLocalGTTrkOrGTSeqMsgsforSMODurable(OSTreeSet ts,
              long lmid, long lseq, long exp)
      {
        super(ts);
        _Lmid = lmid;
        _Lseq = lseq;
        _exp = exp;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        // Expiry is tested first, so an expired entry fails whatever its origin.
        if (undel.isExpired(_exp))
        {
          return false;
        }
        // Remote entries pass without a position check, because the remote side has no position
        // here.
        if (undel.getFromRemoteBroker())
        {
          return true;
        }
        // A local entry fails only when both its id and its sequence are at or below the stored
        // position, which is the same as requiring id above _Lmid or seq above _Lseq. Example with
        // _Lmid 20 and _Lseq 3: id 15 with seq 4 passes, and id 15 with seq 3 fails.
        if (undel.getMessageId() <= _Lmid &&
                undel.getSequenceNumber() <= _Lseq)
        {
          return false;
        }
        return true;
      }
    }

    class GetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable extends RestoreIterator
    {
      long _Rmid;
      long _Lmid;
      long _Lseq;
      long _exp;

      GetUndelClientRemoteGTTrkLocalGTTrkOrGTSeqMsgsforSMODurable(OSTreeSet ts, 
              long rmid, long lmid, long lseq, long exp)
      {
        super(ts);
        _Rmid = rmid;
        _Lmid = lmid;
        _Lseq = lseq;
        _exp = exp;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        // Remote entries are bounded by id alone, since no remote sequence was supplied.
        if (undel.getFromRemoteBroker() && undel.getMessageId() > _Rmid)
        {
          if (!undel.isExpired(_exp))
            return true;
          else 
            return false;
        }
        else if (!undel.getFromRemoteBroker() &&
                (undel.getMessageId() > _Lmid ||
                 undel.getSequenceNumber() > _Lseq))
        {
          if (!undel.isExpired(_exp))
            return true;
          else 
            return false;
        }
        return false;
      }
    }

    class GetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable 
    extends RestoreIterator
    {
      long _Rmid;
      long _Rseq;
      long _Lmid;
      long _Lseq;
      long _exp;

      GetUndelClientRemoteGTTrkOrGTSeqLocalGTTrkOrGTSeqMsgsforSMODurable(OSTreeSet ts, 
              long rmid, long rseq, long lmid, long lseq, long exp)
      {
        super(ts);
        _Rmid = rmid;
        _Rseq = rseq;
        _Lmid = lmid;
        _Lseq = lseq;
        _exp = exp;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        // Expiry is rejected up front, so the two origin branches below only need position tests.
        if (undel.isExpired(_exp))
        {
          return false;
        }
        else if (undel.getFromRemoteBroker() && 
                (undel.getMessageId() > _Rmid ||
                 undel.getSequenceNumber() > _Rseq))
        {
          return true;
        }
        else if (!undel.getFromRemoteBroker() && 
                (undel.getMessageId() > _Lmid ||
                 undel.getSequenceNumber() > _Lseq))
        {
          return true;
        }
        return false;
      }
    }

    class GetUndelClientMsgs extends RestoreIterator
    {
      long _exp;

      GetUndelClientMsgs(OSTreeSet ts, long exp)
      {
        super(ts);
        _exp = exp;
      }

      /**
       * Applies no position bound at all: every unexpired entry in the index passes.
       */
      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        if (!undel.isExpired(_exp))
          return true;
        else 
          return false;
      }
    }
            
    class GetUndelClientMsgsGTTrkOrGTSeq extends RestoreIterator
    {
      long _mid;
      long _seq;
      long _exp;

      GetUndelClientMsgsGTTrkOrGTSeq(OSTreeSet ts, long mid, long seq, long exp)
      {
        super(ts);
        _mid = mid;
        _seq = seq;
        _exp = exp;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        // Example with _mid 10 and _seq 5: id 8 with seq 6 passes, id 8 with seq 5 fails, and id
        // 11 with any sequence passes if it is not expired.
        if ((undel.getMessageId() > _mid || 
             undel.getSequenceNumber() > _seq) &&
                !undel.isExpired(_exp))
          return true;
        else 
          return false;
      }
    }

    class GetUndelClientMsgsGTTrk extends RestoreIterator
    {
      long _mid;
      long _exp;

      GetUndelClientMsgsGTTrk(OSTreeSet ts, long mid, long exp)
      {
        // The start key mid+1 carries the id bound, so satisfiesQuery only checks expiry.
        super(ts, new Long(mid+1));
        _mid = mid;
        _exp = exp;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        if (!undel.isExpired(_exp))
          return true;
        else 
          return false;
      }
    }

    class GetUndelClientMsgsGTTrkNoExp extends RestoreIterator
    {
      long _mid;

      GetUndelClientMsgsGTTrkNoExp(OSTreeSet ts, long mid)
      {
        super(ts, new Long(mid+1));
        _mid = mid;
      }

      /**
       * Every entry from the start key onward is accepted; there is no expiry test.
       */
      boolean satisfiesQuery(Object obj)
      {
        return true;
      }
    }

    class GetUndelClientMsgsGTTrkOrGTSeqNoExp extends RestoreIterator
    {
      long _mid;
      long _seq;

      GetUndelClientMsgsGTTrkOrGTSeqNoExp(OSTreeSet ts, long mid, long seq)
      {
        // Full scan with no expiry test, because a lower id can still pass on its sequence.
        super(ts);
        _mid = mid;
        _seq = seq;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        // Example with _mid 10 and _seq 5: id 3 with seq 9 passes, and id 10 with seq 5 fails.
        if (undel.getMessageId() > _mid || 
                undel.getSequenceNumber() > _seq)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    }

    // Stops at the first entry whose message id exceeds _mid2.
    class GetUndelClientMsgsGTTrkAndLTEqTrkNoExp extends RestoreIterator
    {
      long _mid1;
      long _mid2;

      GetUndelClientMsgsGTTrkAndLTEqTrkNoExp(OSTreeSet ts, long mid1, long mid2)
      {
        // The start key mid1+1 gives the lower bound and quitOnFalse turns the upper test into a
        // stop. Example with mid1 5 and mid2 9: the walk begins at key 6 and yields entries up to
        // id 9.
        super(ts, new Long(mid1+1), true);
        _mid1 = mid1;
        _mid2 = mid2;
      }

      boolean satisfiesQuery(Object obj)
      {
        IPSEUndelMsg undel = (IPSEUndelMsg)obj;
        // There is no expiry check, and under quitOnFalse the first false here ends the walk.
        if (undel.getMessageId() <= _mid2)
          return true;
        else 
          return false;
      }
    }
 }
