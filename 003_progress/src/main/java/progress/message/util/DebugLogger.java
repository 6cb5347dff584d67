/*
 * Writes level-gated diagnostics and method traces for one named component through
 * SessionConfig.logln, formatting each line with the multi-threaded DebugFormatter. Each call
 * reads the name's diagnostic flags from DebugState afresh and tests the requested bit against
 * them. A change to those flags therefore takes effect on the next call without recreating the
 * logger. Plain messages carry the logger name, while entry, exit and exception traces carry only
 * the timestamp, thread name and signature.
 */
package progress.message.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import progress.message.zclient.SessionConfig;

/**
 * Class for Logging and tracing messages.
 */
public class DebugLogger
{

    private final String name;

    private static final DebugFormatter FORMATTER = DebugFormatter.MULTI_THREAD;

    private static final String ENTERING_PREFIX  = "entering ";
    private static final String EXITING_PREFIX   = "exiting ";

    private static final String INSTANCE_PREFIX  = "\n    instance:  ";
    private static final String ARGUMENTS_PREFIX = "\n    arguments: ";
    private static final String RETURN_PREFIX    = "\n    return:    ";
    private static final String EXCEPTION_PREFIX = "\n    exception: ";



    public DebugLogger(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns zero, so nothing is loggable, when global debugging is off or the logger has no
     * name; otherwise returns the flags registered for this name.
     */
    public int getLevel()
    {
        int level = 0;

        if (DebugState.GLOBAL_DEBUG_ON && name != null)
        {
            level = DebugState.getDiagnosticFlags(name);
        }

        return level;
    }

    /**
     * Bitwise test: with flags 96 (32|64), isLoggable(64) is true and isLoggable(128) is false. A
     * level holding several bits succeeds if any one of them is set.
     */
    public boolean isLoggable(int level)
    {
        return (getLevel() & level) > 0;
    }

    /**
     * Logs the specified message if the logger's diagnostic flags
     * include the given level.
     *
     * @param level
     * @param message
     */
    public void log(int level,
                    String message)
    {
        if (isLoggable(level))
        {
            SessionConfig.logln(FORMATTER.format(getName(), message));
        }
    }

    /**
     * Fixed bits: 8192 for unexpected conditions, then 32, 64 and 128 for levels 0, 1 and 2. The
     * entering, exiting and throwing traces reuse bits 32, 64 and 128.
     */
    public void logUnexpected(String message)
    {
        log(8192, message);
    }

    public void logLevel0(String message)
    {
        log(32, message);
    }

    public void logLevel1(String message)
    {
        log(64, message);
    }

    public void logLevel2(String message)
    {
        log(128, message);
    }

    /**
     * Traces entering a method using the specified parameters, which will be
     * logged as appropriate for the current logger verbosity level.
     *
     * @param signature
     * @param args
     */
    public void entering(String signature,
                         Object[] args)
    {
        entering(signature, null, args);
    }

    public void entering(String signature,
                         Object instance,
                         Object[] args)
    {
        // Bit 64 logs the signature alone; the instance and arguments are added only when bit 128
        // is also set. So flags 64 give "entering sig", while flags 192 add the detail lines.
        if (isLoggable(64))
        {
            StringBuilder builder = getTraceBuilder(ENTERING_PREFIX, signature);

            if (isLoggable(128))
            {
                if (instance != null)
                {
                    builder.append(INSTANCE_PREFIX).append(instance);
                }

                // A null or empty array adds no arguments line at all.
                if (args != null && args.length > 0)
                {
                    builder.append(ARGUMENTS_PREFIX);

                    appendArguments(builder, args);
                }
            }

            SessionConfig.logln(builder.toString());
        }
    }

    /**
     * Traces exiting a method using the specified parameters, which will be
     * logged as appropriate for the current logger verbosity level.
     *
     * @param signature
     */
    public void exiting(String signature)
    {
        // Exit traces need bit 128, whereas entry traces already appear at bit 64.
        if (isLoggable(128))
        {
            StringBuilder builder = getTraceBuilder(EXITING_PREFIX, signature);

            SessionConfig.logln(builder.toString());
        }
    }

    public void exiting(String signature,
                        Object ret)
    {
        if (isLoggable(128))
        {
            StringBuilder builder = getTraceBuilder(EXITING_PREFIX, signature);

            builder.append(RETURN_PREFIX).append(ret);

            SessionConfig.logln(builder.toString());
        }
    }

    /**
     * Traces exiting a method with an exception, which will be
     * logged as appropriate for the current logger verbosity level.
     *
     * @param signature
     * @param thrown
     */
    public void throwing(String signature,
                         Throwable thrown)
    {
        if (isLoggable(32))
        {
            // Exceptions reuse the exiting prefix and are gated by bit 32, so they are logged even
            // when entry and exit traces are off.
            StringBuilder builder = getTraceBuilder(EXITING_PREFIX, signature);

            builder.append(EXCEPTION_PREFIX);

            appendThrowable(builder, thrown);

            SessionConfig.logln(builder.toString());
        }
    }

    /**
     * The formatter gets a null name, so trace lines leave out the logger name that log()
     * includes.
     */
    private static StringBuilder getTraceBuilder(String prefix,
                                                 String signature)
    {
        return FORMATTER.getMessageBuilder(null, true)
                        .append(prefix)
                        .append(signature);
    }

    /**
     * Joins the arguments with ", ": {"a", 3} gives "a, 3". Each element goes through
     * StringBuilder.append(Object), so a null element prints as null.
     */
    private static void appendArguments(StringBuilder builder,
                                        Object[] args)
    {
        if (args.length > 0)
        {
            builder.append(args[0]);
        }

        for (int i = 1; i < args.length; i++)
        {
            builder.append(", ").append(args[i]);
        }
    }

    /**
     * Captures the full stack trace text, causes included, via printStackTrace. A null thrown
     * makes this throw NullPointerException.
     */
    private static void appendThrowable(StringBuilder builder,
                                        Throwable thrown)
    {
        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);

        thrown.printStackTrace(pw);

        pw.flush();
        sw.flush();

        builder.append(sw.getBuffer());
    }

}
