package com.bradetec.ws.rm.common;

import java.util.ArrayList;
import java.util.Iterator;

import progress.message.broker.Broker;
import progress.message.zclient.DebugThread;

/**
 *
 * thread responsible for sequence monitoring
 * 
 */


public class SequenceMonitorThread extends DebugThread
{
    public static final int DEFAULT_POLLING_INTERVAL = 2000;
    
    private int m_pollingInterval = DEFAULT_POLLING_INTERVAL;

    /**
     * create thread with default polling interval
     */
    public SequenceMonitorThread()
    {
        super("SequenceMonitorThread");
    }

    /**
     * create thread with the given polling interval
     * 
     * @param pollingInterval
     */
    public SequenceMonitorThread(int pollingInterval)
    {
        super("SequenceMonitorThread");
        m_pollingInterval = pollingInterval;
    }

    /**
     * thread service method - iterates through all existing sequence
     * instances and calls their service method.
     */
    
    public void threadMain()
    {
        Iterator it = null;
        
        if(DEBUG) debug("Watchdog thread started");
        
        // Exits on interrupt, on broker shutdown, or when the sleep is interrupted; shutdown is
        // checked only before each sleep.
        while (!interrupted())
        {
            if (Broker.getBroker().isInShutdown())
            {
                break;
            }
            
            try
            {
                // Sleeps before the first pass, so sequences are first serviced one polling
                // interval after start, 2000 ms by default.
                sleep(m_pollingInterval);

                // Iterates over a clone, so sequences added or removed by other threads during
                // service() cannot break this loop.
                ArrayList rmSequences = (ArrayList) RMManager.getRMManager().m_rmSequences.clone();
                
                for (it = rmSequences.iterator(); it.hasNext();)
                {
                    RMSequenceSupport seq = (RMSequenceSupport) it.next();

                    seq.service();
                }
            }
            catch (InterruptedException ex)
            {
                break;
            }
        }
    }        
}

/* eof */
