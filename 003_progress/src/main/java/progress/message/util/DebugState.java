package progress.message.util;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The process-wide debug settings: which named classes trace and with which flags (from the
 * DEBUG_NAME setting, "Key:1,2,17" entries separated by ';' or blanks, the numbers being
 * flag bits of that class; a Key alone turns on every flag), a diagnostic level that adds
 * flags to every name, the exception callbacks by message type (DEBUG_CALLBACK,
 * "type:classname" entries), and whether traces show the thread name.
 */
public final class DebugState
{
    /**
     * Whether the debugging code is compiled in: the callers trace unconditionally behind it, so a
     * product build has it off
     */
    public static final boolean GLOBAL_DEBUG_ON = false;

    /**
     * Each table is built whole and then swapped in, never changed after; volatile so readers see
     * the complete new table.
     */
    private static volatile Hashtable<String, Integer> s_flags = new Hashtable<String, Integer>();
    private static volatile Hashtable<Integer, String> s_callbacks = new Hashtable<Integer, String>();
    private static volatile int s_diagnosticLevel = 0;
    private static volatile boolean s_debugThreadName = false;
    private static volatile boolean s_registered = false;

    private DebugState() {}

    /**
     * Takes the DEBUG_NAME setting; null or empty turns named debugging off.
     */
    public static void parse(String spec)
    {
        Hashtable<String, Integer> flags = new Hashtable<String, Integer>();
        if (spec != null)
        {
            StringTokenizer st = new StringTokenizer(spec, "; \t");
            while (st.hasMoreTokens())
            {
                String entry = st.nextToken();
                int colon = entry.indexOf(':');
                if (colon < 0)
                {
                    // -1 has every bit set, so a key with no colon turns on all its flags.
                    flags.put(entry, Integer.valueOf(-1));
                    continue;
                }
                String key = entry.substring(0, colon);
                int value = 0;
                StringTokenizer nums = new StringTokenizer(entry.substring(colon + 1), ",");
                while (nums.hasMoreTokens())
                {
                    try
                    {
                        // Integer.decode also takes hex and octal: "Key:1,2,0x10" gives 19.
                        value |= Integer.decode(nums.nextToken().trim()).intValue();
                    }
                    catch (NumberFormatException e)
                    {
                        // a flag that is not a number is left out
                    }
                }
                Integer old = flags.get(key);
                // A key given twice ORs its flags: "A:1;A:4" gives 5.
                flags.put(key, Integer.valueOf(old == null ? value : (old.intValue() | value)));
            }
        }
        // Replaces the whole table, so names from an earlier parse are dropped; null gives an
        // empty table.
        s_flags = flags;
    }

    /**
     * Takes the DEBUG_CALLBACK setting.
     */
    public static void parseCallbacks(String spec)
    {
        Hashtable<Integer, String> callbacks = new Hashtable<Integer, String>();
        if (spec != null)
        {
            // Here a comma also separates entries, while in DEBUG_NAME it separates flag numbers.
            StringTokenizer st = new StringTokenizer(spec, "; \t,");
            while (st.hasMoreTokens())
            {
                String entry = st.nextToken();
                int colon = entry.indexOf(':');
                // A colon at index 0 leaves no type, so the entry is skipped.
                if (colon <= 0)
                    continue;
                try
                {
                    callbacks.put(Integer.valueOf(entry.substring(0, colon).trim()), entry.substring(colon + 1).trim());
                }
                catch (NumberFormatException e)
                {
                    // an entry whose type is not a number is left out
                }
            }
        }
        s_callbacks = callbacks;
    }

    /** the callback class named for the message type, or null */
    public static String getCallback(int msgType)
    {
        return s_callbacks.get(Integer.valueOf(msgType));
    }

    /** true if the name was given in DEBUG_NAME */
    public static boolean get(String name)
    {
        return name != null && s_flags.containsKey(name);
    }

    /** the debug flags of the name (0 if it does not trace), with the diagnostic level added */
    public static int getDiagnosticFlags(String name)
    {
        Integer f = (name == null) ? null : s_flags.get(name);
        // The diagnostic level is ORed in for every name, including one not given in DEBUG_NAME.
        return (f == null ? 0 : f.intValue()) | s_diagnosticLevel;
    }

    public static void setDiagnosticLevel(int level)
    {
        s_diagnosticLevel = level;
    }

    public static void setDebugThreadName(boolean value)
    {
        s_debugThreadName = value;
    }

    public static boolean getDebugThreadName()
    {
        return s_debugThreadName;
    }

    /**
     * Takes the debug settings given as system properties (DEBUG_NAME, DEBUG_CALLBACK,
     * DEBUG_DIAGNOSTICS, DEBUG_THREAD_NAME), once per process; used where no broker
     * configuration supplies them (the client).
     */
    public static synchronized void registerSonicDiagnostics()
    {
        // Later calls do nothing, even if the properties have changed since.
        if (s_registered)
            return;
        s_registered = true;
        String name = System.getProperty("DEBUG_NAME");
        if (name != null)
            parse(name);
        String callbacks = System.getProperty("DEBUG_CALLBACK");
        if (callbacks != null)
            parseCallbacks(callbacks);
        // Null when the property is missing or not a number.
        Integer level = Integer.getInteger("DEBUG_DIAGNOSTICS");
        if (level != null)
            setDiagnosticLevel(level.intValue());
        // Only a property that is set changes the setting; Boolean.getBoolean is true only for
        // "true", ignoring case.
        if (System.getProperty("DEBUG_THREAD_NAME") != null)
            setDebugThreadName(Boolean.getBoolean("DEBUG_THREAD_NAME"));
    }
}
