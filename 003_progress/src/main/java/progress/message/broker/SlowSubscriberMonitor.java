package progress.message.broker;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.util.Collection;

import progress.message.zclient.DebugThread;
import progress.message.zclient.ITimeOnBufferTracker;

/**
 * Periodically checks the output buffers of the client contexts and sends a
 * notification when the time a message spent on the buffer reaches the threshold.
 */
public class SlowSubscriberMonitor extends DebugThread {

    /**
     * Polling interval in seconds.
     */
    private final int m_pollingIntervalInSeconds;

    /**
     * A message >= this time (in milliseconds) will generate an alert
     */
    private final long m_timeInBufferThreshold;

    // Reference to CC Registrar (contains stuff we need).
    private AgentRegistrar m_reg;

    /**
     * @param reg registrar holding the client contexts to check
     * @param pollingIntervalInSeconds polling interval, in Seconds
     * @param timeInBufferThreshold number of milliseconds message has been in broker for alert
     */
    SlowSubscriberMonitor( AgentRegistrar reg, int pollingIntervalInSeconds, long timeInBufferThreshold )
    {
        // Named so it can be identified in thread dumps and debug output.
        super("SlowSubscriberMonitor");
        m_reg = reg;
        m_pollingIntervalInSeconds = pollingIntervalInSeconds;
        m_timeInBufferThreshold = timeInBufferThreshold;
        // Daemon so a pending poll never keeps the JVM alive at broker shutdown.
        setDaemon(true);
    }


    @Override
    public void start()
    {
        // With a non-positive configured poll interval the thread is never started, so no checks
        // or notifications happen at all.
        if ( isEnabled() )
            super.start();
    }
    
    public void threadMain() throws java.lang.InterruptedException
    {
        if (DEBUG)
            debug("Thread started. m_pollingInterval = " + m_pollingIntervalInSeconds + " secs, m_timeInBufferThreshold" +  m_timeInBufferThreshold + " ms.");
        
        try
        {
            while ( !Broker.exiting && !isInterrupted() )
            {
                synchronized ( this )
                {
                    // Waits the full interval before the first check; a notify on this object ends
                    // the wait early. The int product overflows for intervals above about 2147483
                    // seconds.
                    this.wait( m_pollingIntervalInSeconds * 1000 );
                }
                
                if (DEBUG)
                    debug("m_pollingInterval = " + m_pollingIntervalInSeconds + " (seconds), m_timeInBufferThreshold = " + m_timeInBufferThreshold + " (milliseconds).");
                
                doCheck();
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupt during broker exit is the normal way out and is swallowed; any other
            // interrupt propagates to the caller.
            if (!Broker.exiting)
                throw ie;
        }
        finally
        {
            if (DEBUG)
                debug("Thread exiting, broker exiting = " + Broker.exiting);
        }
    }


    public static boolean isEnabled() {
        // Reads the global Config value, not the interval passed to the constructor, so the two
        // can disagree.
        return Config.SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL > 0;
    }
    
    private void doCheck()
    {
        Collection<IClientContext> ccs = m_reg.getClientContexts();
        
        for(IClientContext cc : ccs)
        {
            ClientContextMgramQueue outQueue = cc.getOutQueue();
            // Contexts without an out queue, or queues without a tracker, are skipped silently.
            ITimeOnBufferTracker tracker = ((outQueue!=null) ? outQueue.getTimeOnBufferTracker() : null );    
            if ( tracker != null ) {
                // Resetting here means each notification reports the worst time seen since the
                // previous poll only, not since the context started.
                long maxTimeOnBuffer = tracker.getAndResetMaxTimeMs();
                // Inclusive comparison: a threshold of 0 notifies for every tracked context on
                // every poll.
                if (maxTimeOnBuffer >= m_timeInBufferThreshold) {
                    generateNotification(cc, maxTimeOnBuffer);
                }
            }
        }
    }
    
    /**
     * Called by monitor when threshold time on buffer passed for a message.
     */
    private void generateNotification(IClientContext clientContext, long maxTimeOnBufferValueMs )
    {
        BrokerManagementNotificationsHelper.sendSlowSubscriberNotification(clientContext, m_timeInBufferThreshold, maxTimeOnBufferValueMs);
        
        if (DEBUG)
            debug("Buffer time exceeded by " + clientContext.getAppid() + ": " + maxTimeOnBufferValueMs + "ms");        
    }
}
