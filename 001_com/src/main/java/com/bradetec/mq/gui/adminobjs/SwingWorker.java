package com.bradetec.mq.gui.adminobjs;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, started when the worker is made, then finished() on
 * the event dispatch thread once construct() has returned (and after the events already queued,
 * such as the one that made the worker).
 */
public abstract class SwingWorker
{
    public SwingWorker()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    construct();
                }
                finally
                {
                    // Queued from finally, so finished() runs even when construct() throws. The
                    // exception then still ends this thread.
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
        // Daemon, so a construct() that is still running does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The work done off the event dispatch thread.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread after construct() has returned.
     */
    public void finished()
    {
    }
}
