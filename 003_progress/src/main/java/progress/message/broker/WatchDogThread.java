package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.zclient.DebugThread;

/**
 * This class blindly executes a bunch of Runnables. It is framework for a Watchdog
 * Thread. It contains one timer heap that executes actions when they are due. The
 * monitored object check is just a special Runnable which is re-queued with the
 * polling interval after each run.
 */
public class WatchDogThread extends DebugThread
{
    /**
     * The default polling interval.
     */
    public static final int DEFAULT_POLLING_INTERVAL = 60000;

    /**
     * Polling interval.
     */
    private int m_pollingInterval;
    
    /**
     * Objects that are being monitored.
     */
    private Hashtable m_monitoredObjects = null;

    /**
     * The timer heap
     */
    private final TimerHeap m_timerHeap = new TimerHeap();

    /**
     * Rescheduling in finally keeps the polling going even when a check throws. Without it, one
     * exception would stop all later checks.
     */
    private final Runnable m_monitoredObjectRunner = new Runnable(){
        public void run()
            {
                try
                {
                    executeMonitoredObjects();
                }
                finally
                {
                    // reschedule the monitor for the next iteration
                    m_timerHeap.addRelative(m_monitoredObjectRunner, m_pollingInterval);
                }
            }
    };
    
    /**
     * Constructor.
     */
    WatchDogThread(int pollingInterval)
    {
        super("WatchDogThread");
        m_monitoredObjects = new Hashtable();
        m_pollingInterval = pollingInterval;
    }
    
    /**
     * Register a monitored object with the watchdog.
     * @param monitoredObject The object to register.
     */
    public void register(IMonitoredObject monitoredObject)
    {
        if (DEBUG) debug("register called");

        // Keyed by the object itself, so registering the same object twice keeps a single entry.
        m_monitoredObjects.put(monitoredObject, monitoredObject);
    }
    
    /**
     * Remove a registered object.
     */
    public boolean unregister(IMonitoredObject monitoredObject)
    {
        if (DEBUG) debug("unregister called");

        // Returns false if the object was not registered, including when the watchdog already
        // removed it after a timeout.
        Object timer = m_monitoredObjects.remove(monitoredObject);

        return timer != null;
    }

    public final void addAbsoluteTimer(Runnable runnable, long  executionTimeMillis)
    {
        m_timerHeap.addAbsolute(runnable, executionTimeMillis);
    }

    
    public final void addRelativeTimer(Runnable runnable, long relativeTimeMillis)
    {
        m_timerHeap.addRelative(runnable, relativeTimeMillis);
    }
    

    /**
     * Run the due timers until interrupted or the broker shuts down.
     */
    public void threadMain()
    {
        if (DEBUG) debug("Watchdog thread started");

        // run the monitored objects task for the first time
        m_timerHeap.addRelative(m_monitoredObjectRunner, m_pollingInterval);

        // The loop ends on interrupt or broker shutdown. Shutdown is only noticed between timer
        // waits.
        while (!Thread.interrupted())
        {
            if (Broker.getBroker().isInShutdown())
            {
                break;
            }

            try
            {
                // wait for next timer to elapse
                m_timerHeap.waitForNextTimer();

                // execute all the timers that are ready
                m_timerHeap.executeReadyTimers();

            }
            catch(InterruptedException ex)
            {
                break;   
            }
        }
    }

    /**
     * Go through all the monitored objects and run any that expired.
     */
    private final void executeMonitoredObjects()
    {
        if (DEBUG) debug("Checking the expiration times");

        Enumeration elements = null;
        IMonitoredObject monitoredObject = null;
        Vector timedOutObjects = null;


        // Expired objects are removed while holding the table lock. Their callbacks run after the
        // lock is released, so a callback can register or unregister without blocking the scan.
        synchronized(m_monitoredObjects)
        {
            // Remove any that have timed out.
            for(elements = m_monitoredObjects.elements(); elements.hasMoreElements();)
            {
                monitoredObject = (IMonitoredObject)elements.nextElement();

                // An expiration time equal to the current time already counts as expired.
                long expTime = monitoredObject.getExpirationTime();

                if (expTime <= System.currentTimeMillis())
                {
                    if (DEBUG) debug("timeout expired");

                    unregister(monitoredObject);

                    if (timedOutObjects == null)
                        timedOutObjects = new Vector();

                    timedOutObjects.addElement(monitoredObject);
                }
            }
        }

        if (timedOutObjects != null)
        {
            // For each object in this list, we need to do a callback so the
            // owner of the object can decide what to do about it.
            for(elements = timedOutObjects.elements(); elements.hasMoreElements();)
            {
                monitoredObject = (IMonitoredObject)elements.nextElement();

                // A failing callback is logged and does not stop the callbacks for the remaining
                // objects.
                try
                {
                    monitoredObject.timeOutExpired();
                }
                catch(Throwable thrown)
                {
                    BrokerComponent.getComponentContext().logMessage(thrown, Config.WARNING);
                }
            }

            timedOutObjects = null;
        }
    }
}
