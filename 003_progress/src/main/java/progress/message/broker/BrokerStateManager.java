package progress.message.broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import progress.message.util.DebugState;
import progress.message.zclient.ConnectionFailoverStatus;
import progress.message.zclient.DebugObject;

/**
 * Holds the state of the broker (see {@link BrokerStatus}) and drives its changes: a change
 * is announced to the registered listeners (stateChanging, then stateChanged) and the
 * controller registered for the transition is told when it completed or failed. Threads can
 * wait until the broker is active.
 */
public final class BrokerStateManager extends DebugObject implements BrokerStatus
{
    private static final BrokerStateManager s_instance = new BrokerStateManager();

    // the registrar moves the broker to STARTUP, so that the listeners see that change too
    private int m_state = UNKNOWN;
    private final List<IStateListener> m_listeners = new ArrayList<IStateListener>();
    // "from:to" -> controller of that transition
    private final Map<String, IStateController> m_controllers = new HashMap<String, IStateController>();

    private BrokerStateManager()
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "BrokerStateManager" : null);
    }

    public static BrokerStateManager getBrokerStateManager()
    {
        return s_instance;
    }

    /** True for the states in which the broker serves clients. */
    public static boolean isActive(int state)
    {
        return state == ACTIVE || state == ACTIVE_SYNC || state == STANDALONE;
    }

    public synchronized int getState()
    {
        return m_state;
    }

    public boolean isActive()
    {
        return isActive(getState());
    }

    public synchronized boolean isWaiting()
    {
        return m_state == WAITING;
    }

    public static boolean isFaultTolerant()
    {
        return Config.REPLICATED;
    }

    public void registerListener(IStateListener listener)
    {
        synchronized (m_listeners)
        {
            if (!m_listeners.contains(listener))
                m_listeners.add(listener);
        }
    }

    /** The controller is told when a change from one state to the other completes or fails. */
    public synchronized void registerController(IStateController controller, int from, int to)
    {
        m_controllers.put(from + ":" + to, controller);
    }

    /**
     * Moves the broker to the state; returns false if it already is in it. The listeners are
     * called outside the lock; a listener failure fails the change (the state is still set).
     */
    public boolean setState(int state, IStateController requestor)
    {
        int old;
        IStateController controller;
        synchronized (this)
        {
            old = m_state;
            if (old == state)
                return false;
            controller = m_controllers.get(old + ":" + state);
        }
        if (controller == null)
            controller = requestor;
        if (DEBUG)
            debug("state " + State.get(old) + " -> " + State.get(state));

        IStateListener[] listeners;
        synchronized (m_listeners)
        {
            listeners = m_listeners.toArray(new IStateListener[m_listeners.size()]);
        }
        for (int i = 0; i < listeners.length; i++)
            listeners[i].stateChanging(state);

        synchronized (this)
        {
            m_state = state;
            notifyAll();
        }

        try
        {
            for (int i = 0; i < listeners.length; i++)
                listeners[i].stateChanged(state);
        }
        catch (Throwable t)
        {
            if (controller != null)
                controller.stateChangeFailed(t, state);
            return true;
        }
        if (controller != null)
            controller.stateChangeComplete(state);
        return true;
    }

    /** Blocks until the broker is active (or the broker is shutting down). */
    public void waitForStatusChange(Object waiter) throws InterruptedException
    {
        synchronized (this)
        {
            while (!isActive(m_state) && !Broker.exiting)
                wait(1000);
        }
    }

    /** The failover status a connecting client is told about (the state of this broker). */
    public ConnectionFailoverStatus getConnectionFailoverStatus(AgentConnection conn)
    {
        return new ConnectionFailoverStatus();
    }

    /**
     * Forgets the state, listeners and controllers of a broker that ran before in this process, so
     * that a new broker starts from scratch.
     */
    void reset()
    {
        synchronized (m_listeners)
        {
            m_listeners.clear();
        }
        synchronized (this)
        {
            m_controllers.clear();
            m_state = UNKNOWN;
        }
    }

    /** Stops waiters at shutdown. */
    synchronized void wakeWaiters()
    {
        notifyAll();
    }
}
