package progress.message.zclient;

import java.io.PrintWriter;
import java.io.StringWriter;

import progress.message.util.DebugFormatter;
import progress.message.util.DebugState;

/**
 * Base of the objects that write diagnostics. An object has a debug name;
 * when global debugging is on, the diagnostic flags set for that name
 * (DebugState) decide what it writes: any flag turns DEBUG on, flag 8192
 * turns DEBUG_UNEXPECTED on, and checkDebugFlags tests single flags.
 * Output goes to the session log (SessionConfig.logln).
 */
public class DebugObject
{
    private static final DebugFormatter FORMATTER = DebugFormatter.MULTI_THREAD;

    /** flag for unexpected conditions */
    private static final int UNEXPECTED_FLAG = 8192;

    /** true when this object writes its debug output */
    protected boolean DEBUG = false;

    /** true when this object reports unexpected conditions */
    protected boolean DEBUG_UNEXPECTED = false;

    /** the diagnostic flags for this object's name */
    protected int debugFlags = 0;

    /** when set, checkDebugFlags reads the flags again each time, so changes made
        at run time are seen */
    protected boolean updateDebugFlags = false;

    /** true when the callback hooks run (debugging code compiled in) */
    protected static final boolean CALLBACK = DebugState.GLOBAL_DEBUG_ON;

    /** callback class name -> instance */
    private static final java.util.Hashtable<String, IDebugCallback> s_callbacks = new java.util.Hashtable<String, IDebugCallback>();

    /** the name written in front of this object's output */
    private String m_debugName;

    public DebugObject()
    {
        // With no name no flags are read, so DEBUG stays false until debug(true) is called.
        this(null);
    }

    /**
     * @param name  the debug name; may be null when debugging is off
     */
    public DebugObject(String name)
    {
        debugName(name);
    }

    /**
     * Sets the debug name and reads the flags set for it.
     */
    public void debugName(String name)
    {
        m_debugName = name;
        // Flags are read only when global debugging is on and the name is not null. Otherwise the
        // previous values stay.
        readDebugFlags();
    }

    /** @return the debug name, or the class name when none was given */
    protected String getDebugName()
    {
        // The class name is used when no debug name was given.
        return (m_debugName != null) ? m_debugName : getClass().getName();
    }

    private void readDebugFlags()
    {
        if (DebugState.GLOBAL_DEBUG_ON && m_debugName != null)
        {
            debugFlags = DebugState.getDiagnosticFlags(m_debugName);
            DEBUG = debugFlags != 0;
            // For example, flags 8192 turn on both DEBUG and DEBUG_UNEXPECTED, while flags 1 turn
            // on DEBUG only.
            DEBUG_UNEXPECTED = (debugFlags & UNEXPECTED_FLAG) > 0;
        }
    }

    /**
     * @return true if any of the given flags is set for this object
     */
    public boolean checkDebugFlags(int flags)
    {
        // Re-reading also resets DEBUG from the flags, which undoes an earlier debug(boolean)
        // call.
        if (updateDebugFlags)
            readDebugFlags();
        return (debugFlags & flags) > 0;
    }

    /** Turns the debug output of this object on or off. */
    public void debug(boolean on)
    {
        // Only DEBUG changes here. checkDebugFlags and logDebug still go by debugFlags.
        DEBUG = on;
    }

    /** @return true when this object writes debug output */
    public boolean getDebug()
    {
        return DEBUG;
    }

    /** Writes a debug line with this object's name. */
    public void debug(String msg)
    {
        // This writes unconditionally, so callers test DEBUG or the flags first.
        SessionConfig.logln(FORMATTER.format(getDebugName(), msg));
    }

    /** Writes a debug line with this object's name and the stack trace of t. */
    public void debug(String msg, Throwable t)
    {
        SessionConfig.logln(FORMATTER.format(getDebugName(), msg + "\n" + stackTrace(t)));
    }

    /** Writes a debug line if any of the given flags is set for this object. */
    public void logDebug(int flags, String msg)
    {
        if (checkDebugFlags(flags))
            debug(msg);
    }

    /** Writes a debug line for a class (no instance at hand). */
    public static void class_debug(String name, String msg)
    {
        SessionConfig.logln(FORMATTER.format(name, msg));
    }

    /** Writes a debug line for a class if any of the flags is set for its name. */
    public static void class_debug(String name, int flags, String msg)
    {
        // Unlike the instance methods, this looks up the flags for the name on every call.
        if (DebugState.GLOBAL_DEBUG_ON && (DebugState.getDiagnosticFlags(name) & flags) > 0)
            class_debug(name, msg);
    }

    /**
     * Runs the hook configured for the code (DEBUG_CALLBACK), if any.
     */
    public void callback(String name, int code, Object data)
    {
        runCallback(name, code, data);
    }

    /** Runs the hook configured for the code, if any. */
    public static void runCallback(String name, int code, Object data)
    {
        // When no class is configured for the code, nothing runs.
        String className = DebugState.getCallback(code);
        if (className == null)
            return;
        // One instance per class name is cached and shared by every object and code that names
        // that class.
        IDebugCallback cb = s_callbacks.get(className);
        if (cb == null)
        {
            try
            {
                cb = (IDebugCallback) Class.forName(className).getDeclaredConstructor().newInstance();
                s_callbacks.put(className, cb);
            }
            catch (Exception e)
            {
                // On failure a warning is logged and the hook is skipped. Nothing is cached, so
                // the next call tries to create it again.
                SessionConfig.logMessage("Cannot create debug callback " + className + ": " + e, SessionConfig.getLevelWarning());
                return;
            }
        }
        cb.callback(name, code, data);
    }

    static String stackTrace(Throwable t)
    {
        // A null throwable gives an empty string.
        if (t == null)
            return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // The writer is flushed so the whole trace is in the buffer before it is read.
        pw.flush();
        return sw.toString();
    }
}
