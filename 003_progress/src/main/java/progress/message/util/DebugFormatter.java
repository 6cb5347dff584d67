/*
 * Builds debug log lines by putting an optional bracketed timestamp, the current thread's name and
 * a caller-supplied name in front of a message, in that order. Every format overload passes
 * through getMessageBuilder and appends the message last. The two constants differ only in whether
 * the thread-name segment may ever be written.
 */
package progress.message.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper utility class for formatting debug log messages.
 */
public enum DebugFormatter
{
    /**
     * Generate log messages for the Single Threaded client
     */
    SINGLE_THREAD(true),

    /**
     * Generate log messages for the Multi Threaded client
     */
    MULTI_THREAD(false),
    ;

    /**
     * True for SINGLE_THREAD, which drops the thread-name segment whatever DebugState says.
     */
    private final boolean disableThreadName;

    DebugFormatter(boolean disableThreadName)
    {
        this.disableThreadName = disableThreadName;
    }



    /**
     * Timestamped and unnamed, so the line reads "[timestamp] thread: message" when thread names
     * are enabled.
     */
    public String format(String message)
    {
        return format(message, true);
    }

    public String format(String message,
                         boolean logTimestamp)
    {
        return format(null, message, logTimestamp);
    }

    public String format(String name,
                         String message)
    {
        return format(name, message, true);
    }

    public String format(String name,
                         String message,
                         boolean logTimestamp)
    {
        return getMessageBuilder(name, logTimestamp).append(message).toString();
    }

    /**
     * Returns an open builder rather than a string so callers such as DebugLogger's trace helpers
     * can append more segments. Each segment ends in "] " or ": " so the next text can follow
     * directly. On SINGLE_THREAD with a null name and logTimestamp false, the builder comes back
     * empty.
     */
    public StringBuilder getMessageBuilder(String name,
                                           boolean logTimestamp)
    {
        StringBuilder builder = new StringBuilder();

        if (logTimestamp)
        {
            builder.append("[")
                   .append(DATE_PARSER_THREAD_LOCAL.get()
                                                   .format(new Date(System.currentTimeMillis())))
                   .append("] ");
        }

        if (!disableThreadName)
        {
            // The thread name appears only when this constant allows it and DebugState's switch is
            // on at the moment of the call.
            if (DebugState.getDebugThreadName())
            {
                builder.append(Thread.currentThread().getName()).append(": ");
            }
        }

        if (name != null)
        {
            builder.append(name).append(": ");
        }

        return builder;
    }



    /**
     * Keeps one DateFormat per thread because DateFormat instances are not safe for concurrent
     * use. The pattern is applied only when the locale's short format is a SimpleDateFormat;
     * otherwise that locale format is kept. The kk field gives hours 1 to 24.
     */
    private static final ThreadLocal<DateFormat> DATE_PARSER_THREAD_LOCAL = new ThreadLocal<DateFormat>()
    {
        protected DateFormat initialValue()
        {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                                   DateFormat.SHORT);

            if (dateFormat instanceof SimpleDateFormat)
            {
                ((SimpleDateFormat) dateFormat).applyPattern("yy/MM/dd kk:mm:ss");
            }

            return (dateFormat);
        }
    };
}
