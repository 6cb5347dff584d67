package progress.message.broker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.zclient.DebugThread;

/**
 * This thread periodically polls the objects registered with the thread
 * to call their onEndInterval method.
 * If ACKNOWLEDGE_MONITOR_INTERVAL is set to zero then the thread never
 * starts.
 */
public class IntervalPollingThread extends DebugThread
{

	private int m_pollingInterval;
	private Hashtable m_monitoredObjects = null;

	// Interval Polling Thread object constructor
	IntervalPollingThread()
	{
		super("IntervalPollingThread"); //$NON-NLS-1$
		m_monitoredObjects = new Hashtable();
		// The config value is in seconds and the sleep is in milliseconds, so a setting of 30
		// gives 30000.
		m_pollingInterval = Config.ACKNOWLEDGE_MONITOR_INTERVAL * 1000;
		if(DEBUG)
		{ debug("Constructed; m_pollingInterval= " + m_pollingInterval); //$NON-NLS-1$
		}
	}

	/**
	 * Start the thread. If ACKNOWLEDGE_MONITOR_INTERVAL is set to zero
	 * then the thread never starts.
	 */
	public void startThread()
	{
		// An interval of zero or less disables polling, and register then ignores all objects. The
		// daemon flag keeps this thread from holding the JVM open.
		if(m_pollingInterval > 0)
		{
			setDaemon(true);
			start();
		}
		else if(DEBUG)
		{ debug("startThread: Thread not started; Config.ACKNOWLEDGE_MONITOR_INTERVAL= " + Config.ACKNOWLEDGE_MONITOR_INTERVAL); //$NON-NLS-1$
		}
	}

	/** Register an object for having its onEndInterval method called */
	public void register(IIntervalCheck monitoredObject)
	{
		// If thread never starts due to ACKNOWLEDGE_MONITOR_INTERVAL
		// setting, then don't bother to register anything
		if(m_pollingInterval <= 0)
		{ return; }

		// Make sure don't mess with our hashtable while polling thread is
		// currently copying its values
		synchronized(m_monitoredObjects)
		{
			// Hashtable.contains checks values, but each object is stored as both key and value,
			// so this tests membership. A second registration of the same object is ignored.
			if(!m_monitoredObjects.contains(monitoredObject))
			{
				m_monitoredObjects.put(monitoredObject, monitoredObject);

				if(DEBUG)
				{ debug("Registered " + monitoredObject + " size= " + m_monitoredObjects.size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
	}

	/** Unregister an object from having its onEndInterval method called */
	public void unregister(IIntervalCheck monitoredObject)
	{
		// Make sure don't mess with our hashtable while polling thread is
		// currently copying its values
		synchronized(m_monitoredObjects)
		{
			Object obj = m_monitoredObjects.remove(monitoredObject);

			if(DEBUG && obj != null)
			{ debug("Unregistered " + obj + " size= " + m_monitoredObjects.size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/*
	 * These methods are called from the thread context.
	 */

	/**
	 * The thread mainloop
	 */
	@Override
	public void threadMain()
	{
		Enumeration elements = null;

		if(DEBUG)
		{ debug("Started"); //$NON-NLS-1$
		}

		while (!interrupted())
		{
			Broker.getBroker();
			// Shutdown is only checked at the top of each cycle, so the thread can run for up to
			// one more interval after shutdown begins.
			if(Broker.isInShutdown())
			{ break; }

			try
			{
				// The sleep comes first, so the first callbacks run one full interval after the
				// thread starts.
				Thread.sleep(m_pollingInterval);
				ArrayList monobjs = null;

				// Copy the monitored objects under the lock so that they can
				// be registered or unregistered while onEndInterval is called
				synchronized(m_monitoredObjects)
				{
					// With nothing registered, this skips to the next sleep and releases the lock
					// on the way out.
					if(m_monitoredObjects.isEmpty())
					{ continue; }

					monobjs = new ArrayList();
					Enumeration objects = m_monitoredObjects.elements();

					while (objects.hasMoreElements())
					{
						IIntervalCheck monitoredObject = (IIntervalCheck)objects.nextElement();
						monobjs.add(monitoredObject);
					}
				}
				// The callbacks run on the copy, outside the lock, so onEndInterval may register
				// or unregister objects. An object unregistered during a pass can still be called
				// once in that pass.
				Iterator it = monobjs.iterator();
				while (it.hasNext())
				{
					IIntervalCheck monitoredObject = (IIntervalCheck)it.next();
					monitoredObject.onEndInterval();
				}

			}
			catch(InterruptedException ex)
			{
				// An interrupt during the sleep ends the thread.
				break;
			}
		}
		if(DEBUG)
		{ debug("Exiting size= " + m_monitoredObjects.size()); //$NON-NLS-1$
		}
	}

}
