package progress.message.broker;

import java.util.HashMap;
import java.util.Map;

import progress.message.zclient.DebugThread;

/**
 * Disconnects clients whose reconnect time ran out: a fault-tolerant client that lost its
 * connection is kept for its reconnect timeout; when the timer (by timer id) expires before
 * the client resumed, the client is disconnected for good.
 */
public class DisconnectTimerManager extends DebugThread
{
    private static final class Timer
    {
        final long m_clientId;
        final long m_expiry;
        final boolean m_removeSubs;

        Timer(long clientId, long expiry, boolean removeSubs)
        {
            m_clientId = clientId;
            m_expiry = expiry;
            m_removeSubs = removeSubs;
        }
    }

    private final AgentRegistrar m_reg;
    /**
     * timer id -> Timer. Guarded by this object's monitor.
     */
    private final Map<Long, Timer> m_timers = new HashMap<Long, Timer>();
    private volatile boolean m_shutdown;

    DisconnectTimerManager(AgentRegistrar reg)
    {
        super("DisconnectTimerManager");
        m_reg = reg;
        setDaemon(true);
    }

    /** Starts (or restarts) the timer; at the expiry time (ms) the client is disconnected. */
    public synchronized void register(long timerId, long clientId, long expiry, boolean removeSubs)
    {
        // A timer id that is already present is replaced, which restarts its timer.
        m_timers.put(Long.valueOf(timerId), new Timer(clientId, expiry, removeSubs));
        // The thread starts on the first registration; after shutdown it is never started.
        if (!isAlive() && !m_shutdown)
            start();
        // Wakes the thread so that it recomputes its wait for the new expiry.
        notifyAll();
    }

    public synchronized void unregister(long timerId)
    {
        m_timers.remove(Long.valueOf(timerId));
    }

    public void threadMain() throws InterruptedException
    {
        while (!m_shutdown && !Broker.exiting)
        {
            Timer due = null;
            synchronized (this)
            {
                // One pass takes at most one due timer off the table. A timer with no due entry
                // only lowers next, the earliest expiry still ahead.
                long now = System.currentTimeMillis();
                long next = Long.MAX_VALUE;
                Long dueKey = null;
                for (Map.Entry<Long, Timer> e : m_timers.entrySet())
                {
                    if (e.getValue().m_expiry <= now)
                    {
                        dueKey = e.getKey();
                        break;
                    }
                    next = Math.min(next, e.getValue().m_expiry);
                }
                if (dueKey != null)
                    due = m_timers.remove(dueKey);
                else
                    wait(next == Long.MAX_VALUE ? 0 : Math.max(1, next - now));
            }
            // The disconnect runs outside the lock, so register and unregister are not held up by
            // it.
            if (due != null)
            {
                try
                {
                    m_reg.prepareDisconnect(due.m_clientId, 0);
                    m_reg.disconnect(due.m_clientId, due.m_removeSubs, false, null, true);
                }
                catch (EClientNotRegistered e)
                {
                    // already gone
                }
            }
        }
    }

    public synchronized void shutdown()
    {
        // Clears the pending timers and wakes or interrupts the thread, so it leaves its loop
        // without disconnecting anyone more.
        m_shutdown = true;
        m_timers.clear();
        notifyAll();
        interrupt();
    }
}
