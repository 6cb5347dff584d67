package progress.message.zclient.xonce;

import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.zclient.IDebugCallback;

/**
 * A debug callback (named in DEBUG_CALLBACK) that keeps the trace line of
 * every mgram its code point passes, in a buffer of the last MAX_CAPTURES
 * lines, for a later dump.
 */
public class MgramTraceCallback implements IDebugCallback
{
    /** the number of lines the buffer keeps */
    public static final int MAX_CAPTURES = 1000;

    /**
     * Static: one buffer shared by all instances in the JVM, and locked on itself.
     */
    private static final Vector s_capture = new Vector();

    /**
     * Captures the mgrams passed (an IMgram, or an Object[] holding some),
     * with the name of the code point before each line.
     */
    public void callback(String name, int code, Object data)
    {
        if (data instanceof IMgram)
            capture(name, (IMgram) data);
        else if (data instanceof Object[])
        {
            Object[] a = (Object[]) data;
            for (int i = 0; i < a.length; i++)
            {
                if (a[i] instanceof IMgram)
                    capture(name, (IMgram) a[i]);
            }
        }
    }

    /** Adds the trace line of the mgram, dropping the oldest line once the buffer is full. */
    public static void capture(String pre, IMgram m)
    {
        // The line is built outside the lock; only the buffer update is synchronized.
        String line = System.currentTimeMillis() + ":" + MgramTrace.diagnosticString(pre, null, m);
        synchronized (s_capture)
        {
            // Keeps at most MAX_CAPTURES lines: the 1001st capture drops the oldest.
            if (s_capture.size() >= MAX_CAPTURES)
                s_capture.removeElementAt(0);
            s_capture.addElement(line);
        }
    }

    public static void clearCaptureBuffer()
    {
        // Vector methods lock the vector, so clear and toArray do not interleave with capture.
        s_capture.clear();
    }

    /** @return the captured lines, oldest first */
    public static Object[] getCaptureBuffer()
    {
        return s_capture.toArray();
    }
}
