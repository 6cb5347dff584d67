package progress.message.ft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.IDBQMsgs;
import progress.message.db.EDatabaseException;

/**
 * The tracking numbers of the queue messages a standby broker holds in its
 * database: read from the database when the standby starts to synchronize, then
 * kept up to date from the replicated saves and deletes. Recovery of the standby
 * asks it which messages the database has; a dynamic sync removes the ranges the
 * active broker no longer has.
 */
public class StandbyDBQMsgs implements IDBQMsgs
{
    /**
     * Sorted Long tracking numbers, so ranges, minimum and maximum come from the order. All access
     * holds the instance lock.
     */
    private final TreeSet m_ids = new TreeSet();
    private final BrokerDatabase m_db;
    private final ReplicationDemultiplexer m_demux;
    private boolean m_inSync = false;

    public StandbyDBQMsgs(BrokerDatabase db, ReplicationDemultiplexer demux)
        throws EDatabaseException
    {
        m_db = db;
        m_demux = demux;
        // Loaded in the constructor, so a database error fails construction.
        load();
    }

    private void load()
        throws EDatabaseException
    {
        // Read outside the lock, and only filling the set is synchronized. The map's keys are the
        // tracking numbers, and a null map leaves the set empty.
        Map ids = m_db.getIPtpDBQ().getAllQMessageIds();
        synchronized (this) {
            m_ids.clear();
            if (ids != null)
                m_ids.addAll(ids.keySet());
        }
    }

    /** A queue message was saved through replication. */
    public synchronized void add(long tracking)
    {
        m_ids.add(Long.valueOf(tracking));
    }

    /** A queue message was deleted through replication. */
    public synchronized void deleteReplicated(long tracking)
    {
        m_ids.remove(Long.valueOf(tracking));
    }

    /**
     * Removes the tracking numbers from lower to upper (both included).
     *
     * @return how many were removed
     */
    public synchronized int removeBatch(long lower, long upper)
    {
        // An inverted range removes nothing.
        if (lower > upper)
            return 0;
        // subSet excludes its end, hence upper + 1. For Long.MAX_VALUE that would overflow, so the
        // tail set is taken. Over {4, 5, 6, 7, 8}, removeBatch(5, 7) removes 5, 6 and 7 and
        // returns 3.
        java.util.SortedSet range = m_ids.subSet(Long.valueOf(lower), Long.valueOf(upper == Long.MAX_VALUE ? upper : upper + 1));
        int count = range.size();
        if (upper == Long.MAX_VALUE)
            range = m_ids.tailSet(Long.valueOf(lower));
        count = range.size();
        // Clearing the view removes the numbers from m_ids itself.
        range.clear();
        return count;
    }

    public synchronized long getMaxTrackingNumber()
    {
        // -1 stands for an empty set here and in getMinTrackingNumber.
        return m_ids.isEmpty() ? -1 : ((Long) m_ids.last()).longValue();
    }

    public synchronized long getMinTrackingNumber()
    {
        return m_ids.isEmpty() ? -1 : ((Long) m_ids.first()).longValue();
    }

    public synchronized void syncBegin()
    {
        m_inSync = true;
    }

    public synchronized void syncEnd()
    {
        m_inSync = false;
    }

    /** Recovery of the standby is done; the ids are no longer needed. */
    public synchronized void completeRecovery()
    {
        m_ids.clear();
    }

    /** Forgets everything (the standby starts over). */
    public synchronized void reset()
    {
        m_ids.clear();
        m_inSync = false;
    }

    public synchronized short status(long id, boolean resetPendingQuery)
    {
        return m_ids.contains(Long.valueOf(id)) ? CONTAINS : DOES_NOT_CONTAIN;
    }

    public synchronized boolean deleteStatus(long id)
    {
        // Never reports a delete for any id.
        return false;
    }

    public synchronized void remove(long id)
    {
        m_ids.remove(Long.valueOf(id));
    }

    public void cancelInfo(long id)
    {
    }

    public synchronized int size()
    {
        return m_ids.size();
    }

    public synchronized Iterator getAllIds()
    {
        // Returns an iterator over a copy, so callers can walk it outside the lock while the set
        // changes.
        return new ArrayList(m_ids).iterator();
    }

    public synchronized void resetDbQMsgs()
    {
        m_ids.clear();
    }
}
