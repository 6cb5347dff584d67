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
    /**
     * The one instance in the process. reset() clears it, so a broker started later in the same
     * process does not inherit the previous broker's state, listeners or controllers.
     */
    private static final BrokerStateManager s_instance = new BrokerStateManager();

    // the registrar moves the broker to STARTUP, so that the listeners see that change too
    private int m_state = UNKNOWN;
    private final List<IStateListener> m_listeners = new ArrayList<IStateListener>();
    // "from:to" -> controller of that transition
    private final Map<String, IStateController> m_controllers = new HashMap<String, IStateController>();

    private BrokerStateManager()
    {
        // A debug name is passed only when global debugging is on. Otherwise the name is null.
        super(DebugState.GLOBAL_DEBUG_ON ? "BrokerStateManager" : null);
    }

    public static BrokerStateManager getBrokerStateManager()
    {
        return s_instance;
    }

    /**
     * True for the states in which the broker serves clients, and for RECOVERY: the broker whose
     * role is to be active (its peer's answers to it are replies from then on).
     */
    public static boolean isActive(int state)
    {
        // RECOVERY counts as active, so waitForStatusChange returns as soon as recovery begins,
        // not when it ends.
        return state == ACTIVE || state == ACTIVE_SYNC || state == STANDALONE || state == RECOVERY;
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
            // A repeated registration is ignored, so each listener is called once per change.
            if (!m_listeners.contains(listener))
                m_listeners.add(listener);
        }
    }

    /** The controller is told when a change from one state to the other completes or fails. */
    public synchronized void registerController(IStateController controller, int from, int to)
    {
        // Only one controller is kept per transition. A second registration for the same from/to
        // pair replaces the first.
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
            // The controller is looked up for the old state read under this same lock.
            controller = m_controllers.get(old + ":" + state);
        }
        // A registered controller takes precedence, and the requestor is used only when none is
        // registered. If both are null, nobody is told the outcome.
        if (controller == null)
            controller = requestor;
        if (DEBUG)
            debug("state " + State.get(old) + " -> " + State.get(state));

        IStateListener[] listeners;
        synchronized (m_listeners)
        {
            // Listeners run on this snapshot without holding either lock. A listener registered
            // during a change is not called for that change.
            listeners = m_listeners.toArray(new IStateListener[m_listeners.size()]);
        }
        Throwable failure = null;
        try
        {
            // The first listener that throws ends the loop. The listeners after it get neither
            // stateChanging nor stateChanged for this change.
            for (int i = 0; i < listeners.length; i++)
                listeners[i].stateChanging(state);
        }
        catch (Throwable t)
        {
            failure = t;
        }

        // The state is set, and waiters are woken, even when stateChanging failed.
        synchronized (this)
        {
            m_state = state;
            notifyAll();
        }

        if (failure != null)
        {
            if (controller != null)
                controller.stateChangeFailed(failure, state);
            // The result is true on failure too: it only says whether the state differed.
            return true;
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

    /**
     * Blocks while a replicated broker waits for its role: until it is to recover and become
     * active, or is a standby (or the broker is shutting down). Returns the state.
     */
    public synchronized int waitForRole() throws InterruptedException
    {
        while (m_state != RECOVERY && m_state != STANDBY_SYNC && m_state != STANDBY && !Broker.exiting)
            wait(1000);
        return m_state;
    }

    /**
     * The failover status a connecting client is told about: the state of this broker and, for a
     * replicated broker, the URLs of the acceptor the client came in on and of its peer's acceptor
     * of that name (a fault-tolerant client reconnects to those; a standby sends clients there).
     */
    public ConnectionFailoverStatus getConnectionFailoverStatus(AgentConnection conn)
    {
        Broker broker = Broker.getBroker();
        // A broker that is not replicated, or a missing broker, gives a default status with no
        // state or URLs.
        if (!Config.REPLICATED || broker == null)
            return new ConnectionFailoverStatus();
        String acceptor = conn.getSocket() == null ? null : conn.getSocket().getAcceptorName();
        return new ConnectionFailoverStatus(getState(), urls(broker.getAcceptorURLs(acceptor)),
                                            urls(broker.getStandbyAcceptorURLs(acceptor)));
    }

    private static String[] urls(String list)
    {
        // Splits a comma-separated list, for example "u1,u2" gives {"u1", "u2"}. Null stays null.
        return list == null ? null : list.split(",");
    }

    /**
     * Forgets the state, listeners and controllers of a broker that ran before in this process, so
     * that a new broker starts from scratch.
     */
    void reset()
    {
        // The two locks are taken one after the other and never nested.
        synchronized (m_listeners)
        {
            m_listeners.clear();
        }
        synchronized (this)
        {
            m_controllers.clear();
            // The broker goes back to UNKNOWN, so the next move to STARTUP differs from the
            // current state. setState therefore does not return false for it, and the listeners
            // see it.
            m_state = UNKNOWN;
        }
    }

    /** Stops waiters at shutdown. */
    synchronized void wakeWaiters()
    {
        // Woken threads return only if Broker.exiting is set or the state is active. Otherwise
        // they wait again.
        notifyAll();
    }
}
