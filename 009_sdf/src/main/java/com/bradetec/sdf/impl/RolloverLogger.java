package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class wraps a set of log files in a single logger that always keeps the last X bytes of
 * logging data.
 */
public final class RolloverLogger implements IDiagnosticsConstants, ITracer, IStateWriter {

    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance is wrapped in a
     * synchronized block on the instance itself.
     */
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();

    /**
     * Shared empty arrays for the reflective no-argument lookups and calls in printStackTrace, so
     * no new array is built per call.
     */
    private static Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    
    /**
     * Tail name.
     */
    private static final String OVRFLW_STRING = "_ovrflw";

    /**
     * Platform archecture unfortunately determines length of newline.
     */
    private static final boolean ON_WINDOWS = File.separatorChar == '\\';

    /**
     * The length of a newline, in bytes.
     */
    private static final int EOLN_LENGTH = ON_WINDOWS ? 2 : 1;

    /**
     * Current print writer.
     */
    private PrintWriter m_currentWriter;

    /**
     * Path to the primary log file.
     */
    private String m_logPath;

    /**
	 * Path to the overflow log file.
	 */
    private String m_ovrflwLogPath;

    /**
     * Primary log file.
     */
    private File m_logFile;

    /**
     * Overflow log file.
     */
    private File m_ovrflwLogFile;

    /**
     * Current log file.
     */
    private File m_crntLogFile;

    /** 
     * If true, then we are currently writing to the overflow file.
     */
    private boolean m_crntOvrflw;

    /**
     * Total length of all of the logs, in bytes with each newline equal EOLN_LENGTH bytes.
     */
    private long m_totalLength;

    /**
     * The maximum amount of data to keep in the log files.
     */
    private long m_maxLength;

    static {
    	// Gives timestamps such as "24/03/05 14:07:09"; set once for the whole class before any
    	// instance formats a time.
    	SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
    }
    /**
     * Constructor which automatically tries to restore in-flight logging sesions.
     *
     * @param logPath
     *        The log file path.
     * @param maxLength
     *        Maximum number of bytes to write without rollover.
     *
     * @exception IOException
     *            If an I/O error occurs.
     */
    RolloverLogger(String logPath, long maxLength) throws IOException {
        m_maxLength = maxLength;
        m_logPath = logPath;
        m_ovrflwLogPath = getOvrflwName(logPath);
        m_logFile = new File(m_logPath);
        m_ovrflwLogFile = new File(m_ovrflwLogPath);

        // A lone overflow file means the primary went missing after a previous session, so the
        // overflow is promoted to primary before sizes are summed.
        if (!m_logFile.exists() && m_ovrflwLogFile.exists()) {
            m_ovrflwLogFile.renameTo(m_logFile);
        }

        // Sizes found on disk count every byte, unlike estimateBytes, which counts a fixed newline
        // per message, so a restored total can differ slightly from a live one.
        if (m_logFile.exists()) {
            m_totalLength = m_logFile.length();
        }

        if (m_ovrflwLogFile.exists()) {
            m_totalLength += m_ovrflwLogFile.length();
        }
        
        // Writing resumes in the overflow file whenever it exists, so a restart keeps the same
        // primary/overflow phase.
        m_crntLogFile = m_ovrflwLogFile.exists() ? m_ovrflwLogFile : m_logFile;
        m_crntOvrflw = (m_crntLogFile == m_ovrflwLogFile);
        openCurrent();
    }

    /**
     * Get the path to the file used to store the log.
     *
     * @return The log path string.
     */
    public String getFilePath() {
        return m_logFile.getAbsolutePath();
    }

    /**
     * Write the specified text to the state stream.
     *
     * @param msg
     *        The message to write.
     *
     * @exception IOException
     *            If an I/O error occurs while writing the entity.
     */
    public void write(String msg)
        throws IOException {
        // estimateBytes adds a newline length even when none is printed, so write() overstates its
        // own size.
        logMessageInternal(msg, false);
    }

    /**
     * Write the specified text and line terminator to the state stream.
     *
     * @param msg
     *        The message to write.
     *
     * @exception IOException
     *            If an I/O error occurs while writing the entity.
     */
    public void writeln(String msg)
        throws IOException {
        logMessageInternal(msg, true);
    }

    /**
     * Write only the line terminator to the state stream.
     *
     * @exception IOException
     *            If an I/O error occurs while writing the entity.
     */
    public void writeln()
        throws IOException {
        logMessageInternal("", true);
    }

    /**
     * Trace message and optional timestamp.
     *
     * @param traceMessage
     *        Message to trace
     * @param t
     *        Throwable, or <code>null</code>.
     * @param addTimestamp
     *        <code>true</code> if timestamp is to be added
     *        <code>false</code> otherwise.
     *
     * @exception IOException
     *            Output error.
     */
    public void trace(String traceMessage, Throwable t, boolean addTimestamp)
        throws IOException {

        // A null throwable gives a plain message with no stack trace.
        if (t != null) {
            traceMessage = appendThrowableToMessage(traceMessage, t);
        }

        logMessageInternal(createLogMessage(traceMessage, addTimestamp), true);
    }

    /**
     * Trace message with optional timestamp.
     *
     * @param traceMessage Message to trace
     * @param addTimestamp Timestamp flag
     * @exception IOException Output error.
     */
    public void trace(String traceMessage, boolean addTimestamp) throws IOException {
        logMessageInternal(createLogMessage(traceMessage, addTimestamp), true);
    }

    /**
     * Closes any resources associated with this logger.
     */
    public void close() {
        m_currentWriter.close();
    }

    /**
     * Returns a string representation of the specified time value.
     *
     * @param timeMillis
     *        The time value.
     *
     * @return The formatted time string.
     */
    static String formatTime(long timeMillis) {
        String tsString;

        // Already locked inside createLogMessage; re-entering the same monitor from one thread is
        // allowed.
        synchronized(SIMPLE_DATE_FORMAT) {
            tsString = SIMPLE_DATE_FORMAT.format(new Date(timeMillis));
        }

        return tsString;
    }

    //
    // INTERNAL METHODS
    //

    /**
     * Logs the specified message.
     *
     * @param msg
     *        The message to write.
     * @param newline
     *        If true, then terminate with a line break.
     *
     * @exception IOException
     *            If an I/O error occurs while writing the entity.
     */
    private void logMessageInternal(String msg, boolean newline)
        throws IOException {
        // roll over if needed
        if (m_crntOvrflw) {
            // we're currently writing to the overflow, see if we should rollover.
            if (m_maxLength != -1 && m_totalLength + estimateBytes(msg.length()) > m_maxLength) {
                // With the overflow active, the limit is the whole budget across both files;
                // maxLength -1 turns off rolling over altogether.
                rollover();
            }
        }
        else {
            // we're currently writing to the primary, see if we should switch.
            if (m_maxLength != -1 && m_totalLength + estimateBytes(msg.length()) > m_maxLength/2) {
                // The primary may hold only half the budget, so the primary plus the overflow stay
                // near maxLength. For example, with maxLength 10000, the switch happens once the
                // primary would pass 5000.
                startOverflow();
            }
        }

        // write out the message
        if (newline) {
            m_currentWriter.println(msg);
        }
        else {
            m_currentWriter.print(msg);
        }
        // The check above uses the size before writing, so a single message longer than the budget
        // is still written whole.
        m_totalLength += estimateBytes(msg.length());
    }

    /**
     * Given a string length, return the estimated bytes that it will take to represent.
     */
    private static int estimateBytes(int len) {
        // For example, on Windows a 10-character message counts as 12 bytes; elsewhere it counts
        // as 11.
        return len + EOLN_LENGTH;
    }

    /**
     * Moves the overflow file into the primary file and starts a new overflow file.
     */
    private void rollover() throws IOException {
        // make sure the current pointer is closed
        m_currentWriter.close();

        // delete and move files as necessary
        m_logFile.delete();
        // The full overflow file replaces the old primary, which drops the oldest half of the
        // data. The delete comes first because renameTo may fail on some platforms when the target
        // exists.
        if (!m_ovrflwLogFile.renameTo(m_logFile)) {
            throw new IOException("Failed to rename '" +
                m_ovrflwLogPath + "' to '" + m_logPath + "'");
        }

        // reset the length and point to the new overflow file
        m_totalLength = m_logFile.length();
        // m_crntOvrflw stays true, so later writes are checked against the full budget.
        m_crntLogFile = m_ovrflwLogFile;
        openCurrent();
    }

    /**
     * Starts overflow mode for the writer.
     */
    private void startOverflow() throws IOException {
        // make sure the current pointer is closed
        m_currentWriter.close();

        // create a new overflow & append
        m_crntOvrflw = true;
        // The total now counts only the primary, which is exactly what rollover will keep, and the
        // overflow starts empty.
        m_totalLength = m_logFile.length();
        m_crntLogFile = m_ovrflwLogFile;
        openCurrent();
    }

    /**
     * Opens the current writer.
     */
    private void openCurrent() throws IOException {
        // Opened for append so restored sessions keep their data; autoflush is on, but it flushes
        // only on println.
        m_currentWriter = new PrintWriter(new BufferedWriter(new FileWriter(m_crntLogFile, true)), true);
    }


    /**
     * Get the overflow file name for the primary log name.
     */
    private static String getOvrflwName(String path) {
        // The suffix goes before the last dot, so "trace.txt" becomes "trace_ovrflw.txt" and
        // "trace" becomes "trace_ovrflw". A dot inside a directory name does not count.
        int index = path.lastIndexOf(".");
        if (index == -1 || index < Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar))) {
            return path + OVRFLW_STRING;
        }
        else {
            String rc = path.substring(0, index);
            rc += OVRFLW_STRING;
            rc += path.substring(index);
            return rc;
        }
    }

    /**
     * Create a log message to be written.
     *
     * @param traceMessage
     *        Message to trace
     * @param addTimestamp
     *        Timestamp flag
     *
     * @return The log message.
     */
    private String createLogMessage(String traceMessage, boolean addTimestamp) {

        StringBuffer sb = new StringBuffer();

        if (addTimestamp) {
            sb.append('[');

            synchronized(SIMPLE_DATE_FORMAT) {
                sb.append(formatTime(System.currentTimeMillis()));
            }

            sb.append("] ");
        }

        sb.append(traceMessage);

        return sb.toString();
    }

    /**
     * Appends the stack trace information for the specified Throwable
     * object to the current trace message.
     *
     * @param traceMessage
     *        Message to trace
     * @param throwObj
     *        Throwable object
     *
     * @return The modified message.
     */
    private String appendThrowableToMessage(String traceMessage, Throwable throwObj) {

        StringBuffer sb = new StringBuffer(traceMessage);
        sb.append(NEWLINE);

        ByteArrayOutputStream sbos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(sbos, true);

        printStackTrace(throwObj, pw);

        byte[] data = sbos.toByteArray();

        sb.append(new String(data));
        return sb.toString();
    }


    /**
     * Returns the full stack trace information as a String.
     *
     * @param t   Throwable
     * @param msg trace message
     *
     * @return The stack trace.
     */
    private String printStackTrace(Throwable t, String msg) {
        StringBuffer sb = new StringBuffer(msg);
        sb.append(NEWLINE);

        ByteArrayOutputStream sbos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(sbos, true);

        printStackTrace(t, pw);

        byte[] data = sbos.toByteArray();
        try {
            sbos.close();
        }
        catch (IOException e) {
            //ignore
        }
        sb.append(new String(data));
        return sb.toString();
    }

    /**
     * Utility to recursively print the stack traces for the passed Throwable.
     *
     * @param t  the stack trace to process
     * @param pw the output print output.
     *
     */
    private void printStackTrace(Throwable t, PrintWriter pw) {
        t.printStackTrace(pw);

        //chain down
        //recurse to get the stack traces of the wrapped exceptions
        Class cls = t.getClass();
        Method m;
        Throwable e;

        // find if the exception has a getTargetException method
        // if the exception has a target exception, invoke it to get the target
        // exception and recursively call printstack trace
        try {
            // Wrapped throwables are found by reflection on a fixed order of getter names. Only
            // the first getter that returns a non-null value is followed.
            m = cls.getMethod("getTargetException", EMPTY_CLASS_ARRAY);
            e = (Throwable) m.invoke(t, EMPTY_OBJECT_ARRAY);
            if (e != null) {
                pw.println("Caused by...");
                printStackTrace(e, pw);
                return;
            }
        }
        catch (NoSuchMethodException nsme) {
        }
        catch (IllegalAccessException iae) {
        }
        catch (InvocationTargetException ite) {
        }

        // find if the exception has a getTargetError method
        // if the exception has a target error, invoke it to get the target
        // error and recursively call printstack trace
        try {
            // Reached only when getTargetException is missing or returns null.
            m = cls.getMethod("getTargetError", EMPTY_CLASS_ARRAY);
            e = (Throwable) m.invoke(t, EMPTY_OBJECT_ARRAY);
            if (e != null) {
                pw.println("Caused by...");
                printStackTrace(e, pw);
                return;
            }
        }
        catch (NoSuchMethodException nsme) {
        }
        catch (IllegalAccessException iae) {
        }
        catch (InvocationTargetException ite) {
        }

        // find if the exception has a getLinkedException method
        // if the exception has a linked exception, invoke it to get the linked
        // exception and recursively call printstack trace
        try {
            m = cls.getMethod("getLinkedException", EMPTY_CLASS_ARRAY);
            e = (Throwable) m.invoke(t, EMPTY_OBJECT_ARRAY);
            if (e != null) {
                pw.println("Caused by...");
                printStackTrace(e, pw);
                return;
            }
        }
        catch (NoSuchMethodException nsme) {
        }
        catch (IllegalAccessException iae) {
        }
        catch (InvocationTargetException ite) {
        }

        // find if the exception has a getActualException method
        // if the exception has a linked exception, invoke it to get the linked
        // exception and recursively call printstack trace
        // MFProxyRuntimeException does not correctly export getActualException
        // so exclude this exception.
        if ((cls.getName().indexOf("MFProxyRuntimeException") != -1) ||
            (cls.getName().indexOf("MFProxyException") != -1)) {
            return;
        }

        try {
            m = cls.getMethod("getActualException", EMPTY_CLASS_ARRAY);
            e = (Throwable) m.invoke(t, EMPTY_OBJECT_ARRAY);
            if (e != null) {
                pw.println("Caused by...");
                printStackTrace(e, pw);
            }
        }
        catch (NoSuchMethodException nsme) {
        }
        catch (IllegalAccessException iae) {
        }
        catch (InvocationTargetException ite) {
        }
    }

    public static void main(String[] argv) throws Exception {
        RolloverLogger rl = new RolloverLogger("c:/sonic/test/trace.txt", 10000);
        for (int i = 0; i < 7000; i++) {
            System.out.println("print " + i);
            Exception e = new Exception("Cause " + i);
            Exception e2 = new Exception(e);
            rl.trace("xxxxxxxxx " + i, true);
        }
    }
}
