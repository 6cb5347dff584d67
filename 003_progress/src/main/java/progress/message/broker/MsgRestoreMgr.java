package progress.message.broker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Keeps track of the message restores (from the store) in progress, by client id. The start
 * and end of each restore are logged, and the restores still open are written at each
 * syncpoint, so that after a crash recovery knows which restores did not finish.
 */
public class MsgRestoreMgr extends DebugObject
{
    private final AgentRegistrar m_reg;
    // client id -> open restore
    private final Map<Long, SyncMsgRestoreEvt> m_restores = new HashMap<Long, SyncMsgRestoreEvt>();
    /**
     * Restore ids start at 1 and only increase. Redo moves this past every id it sees.
     */
    private long m_nextRestoreId = 1;

    MsgRestoreMgr(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "MsgRestoreMgr" : null);
        m_reg = reg;
    }

    /** A restore of the client's messages starts; the begin event is logged. */
    public void beginRestore(IClientContext cc, boolean remote, boolean smo, boolean replicateOnly)
    {
        long rid;
        synchronized (this)
        {
            // The id is taken and the restore recorded under the lock; the event is logged outside
            // it. A second begin for the same client replaces the earlier entry.
            rid = m_nextRestoreId++;
            m_restores.put(Long.valueOf(cc.getId()), new SyncMsgRestoreEvt(cc.getId(), rid, remote, smo, 0));
        }
        MsgRestoreBeginEvt evt = new MsgRestoreBeginEvt(cc.getId(), rid, remote, smo);
        evt.setReplicateOnly(replicateOnly);
        m_reg.getLogManager().addEvent(evt, false);
    }

    /** The restore of the client's messages is done; the end event is logged. */
    public void endRestore(long clientId)
    {
        SyncMsgRestoreEvt open;
        synchronized (this)
        {
            open = m_restores.remove(Long.valueOf(clientId));
        }
        // No end event is logged for a client with no open restore, for example one already
        // cleared.
        if (open != null)
            m_reg.getLogManager().addEvent(new MsgRestoreEndEvt(clientId, open.getRestoreId()), false);
    }

    /** The client went away; its restore is forgotten without an end event. */
    public synchronized void clearRestoreState(long clientId)
    {
        m_restores.remove(Long.valueOf(clientId));
    }

    /** Writes the open restores at a syncpoint. */
    public void writeSyncRecords()
    {
        SyncMsgRestoreEvt[] open;
        synchronized (this)
        {
            // The open restores are copied under the lock and logged after it is released, so the
            // lock is never held while logging.
            open = m_restores.values().toArray(new SyncMsgRestoreEvt[m_restores.size()]);
        }
        for (int i = 0; i < open.length; i++)
        {
            SyncMsgRestoreEvt o = open[i];
            // Each record is logged as a new event carrying the same values.
            m_reg.getLogManager().addEvent(new SyncMsgRestoreEvt(o.getCid(), o.getRestoreId(), o.getRemote(), o.getSMO(), o.getSize()), false);
        }
    }

    public synchronized void redoSyncMsgRestoreEvt(SyncMsgRestoreEvt evt)
    {
        m_restores.put(Long.valueOf(evt.getCid()), evt);
        // This keeps new ids above every recovered id. For example, a recovered id of 41 makes the
        // next id 42.
        if (evt.getRestoreId() >= m_nextRestoreId)
            m_nextRestoreId = evt.getRestoreId() + 1;
    }

    synchronized void redoBegin(MsgRestoreBeginEvt evt)
    {
        m_restores.put(Long.valueOf(evt.getClientId()),
                       new SyncMsgRestoreEvt(evt.getClientId(), evt.getRestoreId(), evt.getRemote(), evt.getSMO(), 0));
        if (evt.getRestoreId() >= m_nextRestoreId)
            m_nextRestoreId = evt.getRestoreId() + 1;
    }

    synchronized void redoEnd(MsgRestoreEndEvt evt)
    {
        SyncMsgRestoreEvt open = m_restores.get(Long.valueOf(evt.getClientId()));
        // An end removes the entry only if its restore id matches, so an older end cannot drop a
        // later restore of the same client.
        if (open != null && open.getRestoreId() == evt.getRestoreId())
            m_restores.remove(Long.valueOf(evt.getClientId()));
    }

    /** The clients whose restore did not finish before the broker stopped. */
    public synchronized long[] getOpenRestores()
    {
        long[] ids = new long[m_restores.size()];
        int i = 0;
        // The ids come in HashMap order, which is unspecified.
        for (Iterator<Long> it = m_restores.keySet().iterator(); it.hasNext(); )
            ids[i++] = it.next().longValue();
        return ids;
    }
}
