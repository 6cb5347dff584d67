package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

import progress.message.zclient.IDebugCallback;
import progress.message.zclient.xonce.MgramTraceCallback;

/**
 * Demo trace callback.
 * <p>
 * Shows how a trace callback can be used to perform a variety of trace
 * related actions. Matching actions are looked up through LogFilterSupport
 * and invoked by name on this class.
 */
public class LogTraceCallback implements IDebugCallback
{
	/**
	 * Level 0 runs methody and level 2 runs methodz; level 1 and any other level do nothing. Every
	 * throwable is swallowed so a failing action can never break the traced code path.
	 */
	public void callback(String tag, int level, Object ob)
    {
		try
		{
			switch(level)
			{
			case 0:
				methody(ob);
				break;
			case 1:
				break;
			case 2:
                methodz(ob);
                break;
			}
		}
		catch(Throwable t)
		{}
	}
    /**
     * Signature of the action methods invoked by name.
     */
    private static Class[] m_action_signature =
    {
        String.class, LogEvent.class
    };
    /**
     * 'w' trace on the first parameter.
     */
    private void methodX(Object ob)
    {
        Object[] o = (Object[])ob;
        LogEvent evt = (LogEvent)o[0];

        String[] actions = LogFilterSupport.match("w", evt);
        String action = null;
        Object[] methparms = new Object[]
        {
            hhmmss() + ">",
            evt
        };

        invokeActionMethod(actions, methparms);

    }
    /**
     * 'y' trace....
     */
    private void methody(Object ob)
    {
        Object[] o = (Object[])ob;
        // The event is taken from index 2 of the argument array here, while the other handlers
        // read index 0.
        LogEvent evt = (LogEvent)o[2];

        // The "w" filter is matched here too, so this level shares its actions with methodX and
        // its prefix ends in ">".
        String[] actions = LogFilterSupport.match("w", evt);
        String action = null;
        Object[] methparms = new Object[]
        {
            hhmmss() + ">",
            evt
        };

        invokeActionMethod(actions, methparms);

    }
    /**
     * 'z' trace....
     */
    private void methodz(Object ob)
    {
        Object[] o = (Object[])ob;
        LogEvent evt = (LogEvent)o[0];

        // The "r" filter is matched here and the prefix ends in "<", which keeps these entries
        // distinct from the "w" ones in the output.
        String[] actions = LogFilterSupport.match("r", evt);
        String action = null;
        Object[] methparms = new Object[]
        {
            hhmmss() + "<",
            evt
        };

        invokeActionMethod(actions, methparms);
    }
    /**
     * Helper method to drive all actions
     */
    private void invokeActionMethod(String[] actions, Object[] methparms)
    {
        String action = null;

        // Each matched action is looked up as a public method taking (String, LogEvent). An
        // unknown name is reported and skipped, and any other failure is printed, so one bad
        // action never stops the ones after it.
        for(int i=0; i<actions.length; i++)
        {
            action = actions[i];
            try
            {
                // getMethod only finds public methods, so an action handler has to be public to be
                // reachable by name.
                Method meth = getClass().getMethod(action, m_action_signature);
                meth.invoke(this, methparms);
            }
            catch(NoSuchMethodException nsme)
            {
                System.err.println(
                    "LogTraceCallback - unrecognised action:" + action);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Demo handler for printing out an event.
     */
    public void printFully(String pre, LogEvent evt)
    {
        LogTrace.diagnose(pre, evt);
    }
    /**
     * Demo handler for printing out an event.
     */
    public void print(String pre, LogEvent evt)
    {
        LogTrace.diagnose(pre, evt);
    }
    /**
     * Clears the MgramTraceCallback capture buffer.
     */
    public void clearMgramCapture(String pre, LogEvent evt)
    {
        MgramTraceCallback.clearCaptureBuffer();
    }
    /**
     * Demo handler dumping the MgramTraceCallback capture buffer to a file.
     */
    public void printMgramCapture(String pre, LogEvent evt)
    {
        BrokerComponent.getBrokerComponent();
        // The container name goes into the file name, e.g. container "B1" at 9:05:07 writes
        // "M_B1_9_5_7.capture" to the working directory.
        String cn = BrokerComponent.getComponentContext().getComponentName().getContainerName();
        printCapture(new File("M_" + cn + "_" + hhmmss() + ".capture"), MgramTraceCallback.getCaptureBuffer());

    }
    /**
     * demo handler for capturing trace as a file dump
     */
    public void printCapture(String pre, LogEvent evt)
    {
        BrokerComponent.getBrokerComponent();
        String cn = BrokerComponent.getComponentContext().getComponentName().getContainerName();
        printCapture(new File(cn + "_" + hhmmss() + ".capture"), getCaptureBuffer());
    }

    /**
     * Clears the capture buffer.
     */
    public void clearCapture(String pre, LogEvent evt)
    {
        m_capture.clear();
    }

    /**
     * Demo handler for capturing an event into the capture buffer.
     */
    public void captureFully(String pre, LogEvent evt)
    {
        capture(pre, evt);
    }
    /**
     * Demo handler for capturing an event into the capture buffer,
     * dropping the oldest entry once the buffer is full.
     */
    public void capture(String s, LogEvent evt)
    {
        String ts = LogTrace.diagnosticString(evt);
        s = s + ":" + ts;
        // The size check and the add are done under the same lock, so the buffer never holds more
        // than MAX_CAPTURES entries. With 1000 entries the oldest is dropped before the new one is
        // added.
        synchronized(m_capture)
        {
            if(m_capture.size()>=MAX_CAPTURES)
            {
                m_capture.removeElementAt(0);
            }
            m_capture.add(hhmmss()+":"+s);
        }
    }
    /**
     * Clears the capture buffer.
     */
    public static void clearCaptureBuffer(String pre, LogEvent valueObject)
    {
        m_capture.clear();
    }
    /**
     * print out the trace-buffer.
     */
    public void printCaptureBuffer(String pre, LogEvent valueObject)
    {
        printCaptureBuffer();
    }
    /**
     * Returns the contents of the trace-buffer.
     */
    public static Object[] getCaptureBuffer()
    {
        return m_capture.toArray();
    }
    /**
     * print out the trace-buffer.
     */
    public static void printCaptureBuffer()
    {
        Object[] c = getCaptureBuffer();
        for(int i=0; i<c.length; i++)
        {
            // Null entries are skipped so one missing element can't stop the rest of the printout.
            if(c[i]==null)
            {
                continue;
            }
            System.out.println(c[i].toString());
        }
    }

    private void printCapture(File f, Object[] c)
    {
        try
        {
            // The file is overwritten if it already exists. Two dumps in the same second resolve
            // to the same name.
            BufferedWriter bw = new BufferedWriter(new FileWriter(f));
            PrintWriter pw = new PrintWriter(bw);

            for (int i = 0; i < c.length; i++)
            {
                if (c[i] == null)
                {
                    continue;
                }
                pw.println(c[i].toString());
            }

            pw.flush();
            pw.close();
            bw.close();
        }
        catch (Exception e)
        {
            // Any write failure is only reported, so the action that triggered the dump carries
            // on.
            System.out.println("Failed in printCapture:" + e);
        }
    }

    // Current time as hours_minutes_seconds.
    private static String hhmmss()
    {
        Date dt = new Date();
        // The fields are not zero-padded, e.g. 9:05:07 gives "9_5_7".
        return dt.getHours() + "_" + dt.getMinutes() + "_" + dt.getSeconds();
    }

    private static Vector m_capture = new Vector(1000);
    private static final boolean ONWRITEBEHAVIOUR = true;
    private static int MAX_CAPTURES = 1000;
}
