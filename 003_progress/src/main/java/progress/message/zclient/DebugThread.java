package progress.message.zclient;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugFormatter;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/**
 * Base of the threads of the client and the broker. A subclass puts its
 * work in threadMain(); run() calls it and reports whatever it throws.
 * The thread name is the given name followed by a sequence number.
 * shutdown() asks the thread to stop: it marks it and interrupts it; the
 * work loop checks isShuttingDown().
 */
public abstract class DebugThread extends Thread
{
    private static final DebugFormatter FORMATTER = DebugFormatter.MULTI_THREAD;

    /** numbers the threads, to tell threads of the same name apart */
    private static int s_threadCount = 0;

    /** true when this thread writes debug output */
    protected boolean DEBUG = false;

    /** true when this thread reports unexpected conditions */
    protected boolean DEBUG_UNEXPECTED = false;

    /** the diagnostic flags for this thread's name */
    protected int debugFlags = 0;

    private String m_debugName;

    /** true when the callback hooks run (debugging code compiled in) */
    protected static final boolean CALLBACK = DebugState.GLOBAL_DEBUG_ON;

    /** Runs the hook configured for the code (DEBUG_CALLBACK), if any. */
    protected void callback(String name, int code, Object data)
    {
        DebugObject.runCallback(name, code, data);
    }

    private volatile boolean m_shuttingDown = false;

    /**
     * @param name  the thread name; a sequence number is appended
     */
    public DebugThread(String name)
    {
        // The sequence number is shared by all these threads and starts at 1, so "Listener" may
        // become "Listener3". The debug name keeps the bare name.
        super(name + nextThreadNumber());
        debugName(name);
    }

    private static synchronized int nextThreadNumber()
    {
        // Synchronized so that two threads never get the same number.
        return ++s_threadCount;
    }

    /** The work of the thread; the thread ends when it returns. */
    public abstract void threadMain() throws Exception;

    public void run()
    {
        try
        {
            threadMain();
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the thread quietly and is logged only when DEBUG is on.
            if (DEBUG) debug("interrupted");
        }
        catch (EAssertFailure e)
        {
            // Assertion failures are logged as severe even during shutdown.
            SessionConfig.logMessage(prMessageFormat.format(prAccessor.getString("ASSERTION_FAILURE_IN_THREAD"), getName()),
                                     e, SessionConfig.SEVERE);
        }
        catch (OutOfMemoryError e)
        {
            SessionConfig.logMessage(prMessageFormat.format(prAccessor.getString("OOM_DETECTED_BY_THREAD"), getName()),
                                     SessionConfig.SEVERE);
            // The advice message differs for the broker and the client.
            SessionConfig.logMessage(prAccessor.getString(SessionConfig.IN_BROKER ? "STR180" : "STR181"),
                                     SessionConfig.SEVERE);
        }
        catch (Exception e)
        {
            // Exceptions after shutdown(), such as interrupts or closed sockets, are expected and
            // are not logged.
            if (!m_shuttingDown)
                SessionConfig.logMessage(prMessageFormat.format(prAccessor.getString("EXCEPTION_IN_THREAD"), getName()),
                                         e, SessionConfig.SEVERE);
        }
        catch (ThreadDeath e)
        {
            // the thread's own way to end (the listener of a connection handed over to another)
        }
        catch (Error e)
        {
            // OutOfMemoryError and ThreadDeath have their own clauses above, so they never reach
            // this log.
            SessionConfig.logMessage(prMessageFormat.format(prAccessor.getString("ERROR_IN_THREAD"), getName()),
                                     e, SessionConfig.SEVERE);
        }
    }

    /** Asks the thread to stop: marks it as shutting down and interrupts it. */
    public void shutdown()
    {
        shutdown(true);
    }

    /**
     * Asks the thread to stop: marks it as shutting down.
     *
     * @param interrupt  whether to interrupt the thread as well (a thread
     *                   blocked on a socket stops when the socket closes)
     */
    public void shutdown(boolean interrupt)
    {
        // The flag is set before the interrupt so that the woken thread already sees it and skips
        // the exception log.
        m_shuttingDown = true;
        if (interrupt)
            interrupt();
    }

    /**
     * Starts the thread unless it was started already or is shutting down.
     *
     * @return true if this call started it
     */
    public synchronized boolean startIfNotStartedOrShutdown()
    {
        // A thread that is already started, or shut down before it started, is left alone. This
        // also avoids the IllegalThreadStateException that a second start() throws.
        if (getState() != Thread.State.NEW || m_shuttingDown)
            return false;
        start();
        return true;
    }

    /** @return true once shutdown() was called */
    public boolean isShuttingDown()
    {
        return m_shuttingDown;
    }

    /** Sets the debug name and reads the flags set for it. */
    public void debugName(String name)
    {
        m_debugName = name;
        // The flag rules are the same as in DebugObject: any flag turns on DEBUG, and flag 8192
        // turns on DEBUG_UNEXPECTED.
        if (DebugState.GLOBAL_DEBUG_ON && name != null)
        {
            debugFlags = DebugState.getDiagnosticFlags(name);
            DEBUG = debugFlags != 0;
            DEBUG_UNEXPECTED = (debugFlags & 8192) > 0;
        }
    }

    /** @return true if any of the given flags is set for this thread */
    public boolean checkDebugFlags(int flags)
    {
        // The flags are never re-read here, unlike in DebugObject.
        return (debugFlags & flags) > 0;
    }

    /** Turns the debug output of this thread on or off. */
    public void debug(boolean on)
    {
        DEBUG = on;
    }

    /** Writes a debug line with this thread's name. */
    public void debug(String msg)
    {
        // The output uses the debug name if one is set, otherwise the numbered thread name.
        SessionConfig.logln(FORMATTER.format(m_debugName != null ? m_debugName : getName(), msg));
    }

    /** Writes a debug line with this thread's name and the stack trace of t. */
    public void debug(String msg, Throwable t)
    {
        debug(msg + "\n" + DebugObject.stackTrace(t));
    }

    /** Writes a debug line if any of the given flags is set for this thread. */
    public void logDebug(int flags, String msg)
    {
        if (checkDebugFlags(flags))
            debug(msg);
    }
}
