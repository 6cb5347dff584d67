// Stand-in for the management console's SwingWorker (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event thread.
 */
public abstract class SwingWorker
{
    private Object m_value;
    private Thread m_thread;

    public abstract Object construct();

    public void finished()
    {
    }

    public synchronized Object getValue()
    {
        return m_value;
    }

    private synchronized void setValue(Object value)
    {
        m_value = value;
    }

    public void start()
    {
        m_thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    setValue(construct());
                }
                finally
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            finished();
                        }
                    });
                }
            }
        }, "SwingWorker");
        m_thread.start();
    }

    /** Waits for construct() to end and returns its value. */
    public Object get()
    {
        Thread t = m_thread;
        if (t != null)
        {
            try
            {
                t.join();
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
        return getValue();
    }
}
