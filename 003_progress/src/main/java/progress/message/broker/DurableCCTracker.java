package progress.message.broker;

import java.util.Collection;
import java.util.HashMap;

import progress.message.broker.durable.DurableBrowser;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.EDurableOperationException;

/**
 * The size tracker of a durable subscription. Besides the count and size of
 * the subscription's saved messages (CCSizeTracker), it keeps the durable
 * browsers opened on the subscription, the trims run on it, and the count
 * and size of the messages handed to it since it registered.
 */
public class DurableCCTracker extends CCSizeTracker
{
    /** browser tracking id -> DurableBrowser */
    private final HashMap m_browsers = new HashMap();

    /** the trim request being handled, or null */
    private DurableTrimOp m_trimOp = null;
    /**
     * Set while a trim request is handled. Waiters in isSubscriptionTrimInProgress are woken when
     * it clears.
     */
    private boolean m_trimInProgress = false;

    /** saved messages deleted by trims, taken off the restorable totals */
    private long m_trimmedCount = 0;
    private long m_trimmedSize = 0;

    /** messages handed to the subscription (less those taken back) */
    private long m_addedCount = 0;
    private long m_addedSize = 0;

    DurableCCTracker(IClientContext cc)
    {
        super(cc);
    }

    /**
     * Unlike messagesDeleted, these counts do not change the restorable totals.
     */
    public synchronized void messageAdded(int count, int size)
    {
        m_addedCount += count;
        m_addedSize += size;
    }

    public synchronized void messageRemoved(int count, int size)
    {
        m_addedCount -= count;
        m_addedSize -= size;
    }

    /** @return the count and size of the messages handed to the subscription */
    public synchronized long[] getAddedCountAndSize()
    {
        return new long[] { m_addedCount, m_addedSize };
    }

    /** Takes the saved messages a trim deleted off the totals. */
    public synchronized void messagesDeleted(int count, int size)
    {
        m_trimmedCount += count;
        m_trimmedSize += size;
        if (DEBUG)
        {
            debug("messagesDeleted count= " + count + " size= " + size);
        }
    }

    public synchronized long getRestorableMessageCount()
    {
        // The restorable totals are the base tracker's totals less what trims deleted. For
        // example, 100 saved and 30 trimmed gives 70.
        return super.getRestorableMessageCount() - m_trimmedCount;
    }

    public synchronized long getRestorableMessageSize()
    {
        return super.getRestorableMessageSize() - m_trimmedSize;
    }

    public long[] getMessageCountAndSize()
    {
        long[] result = super.getMessageCountAndSize();
        // A negative count from the base tracker is passed on unchanged, with no trimmed amounts
        // taken off.
        if (result[0] >= 0)
        {
            synchronized (this)
            {
                result[0] -= m_trimmedCount;
                result[1] -= m_trimmedSize;
            }
        }
        return result;
    }

    public synchronized void reset()
    {
        // The base totals start over, so the trimmed amounts taken off them start over too.
        super.reset();
        m_trimmedCount = 0;
        m_trimmedSize = 0;
    }

    public synchronized void reset(long maxIdToSkip)
    {
        super.reset(maxIdToSkip);
        m_trimmedCount = 0;
        m_trimmedSize = 0;
    }

    /**
     * Marks the handling of a trim request on the subscription as started
     * (true) or ended (false).
     */
    public synchronized void setSubscriptionTrimInProgress(boolean inProgress, DurableTrimOp op)
    {
        if (inProgress)
        {
            m_trimInProgress = true;
            m_trimOp = op;
        }
        else if (m_trimOp == op || op == null)
        {
            m_trimInProgress = false;
            m_trimOp = null;
            notifyAll();
        }
    }

    /**
     * @param waitForEnd true to wait until the trim request being handled, if
     *        any, has been handled
     * @return true if a trim request is being handled
     */
    public synchronized boolean isSubscriptionTrimInProgress(boolean waitForEnd)
    {
        if (waitForEnd)
        {
            try
            {
                while (m_trimInProgress)
                {
                    wait();
                }
            }
            catch (InterruptedException e)
            {
                // Keeps the interrupt status and returns the state as it is now, which may still
                // be true.
                Thread.currentThread().interrupt();
            }
        }
        return m_trimInProgress;
    }

    /** Opens a durable browser on the subscription under the tracking id. */
    public void createBrowser(String tracking, long clientId, boolean local)
    {
        DurableBrowser browser = new DurableBrowser(clientId, tracking, local);
        synchronized (m_browsers)
        {
            // A browser under the same tracking id replaces the earlier one.
            m_browsers.put(tracking, browser);
        }
    }

    private DurableBrowser getBrowser(String tracking) throws EDurableOperationException
    {
        DurableBrowser browser;
        synchronized (m_browsers)
        {
            browser = (DurableBrowser) m_browsers.get(tracking);
        }
        if (browser == null)
        {
            // An unknown or already destroyed tracking id is reported as BROWSER_NOT_FOUND.
            throw new EDurableOperationException(EDurableOperationException.BROWSER_NOT_FOUND);
        }
        return browser;
    }

    /**
     * @return the next batch of the browser's results, or null once it reached
     *         the end
     */
    public Collection browse(String tracking, int maxMessages)
        throws EDurableOperationException, InterruptedException
    {
        // The browse runs outside the lock on m_browsers, so a long browse does not block other
        // browsers.
        return getBrowser(tracking).browse(maxMessages);
    }

    public void setBrowseInactivityTimeout(String tracking, int timeout)
        throws EDurableOperationException
    {
        getBrowser(tracking).setInactivityTimeout(timeout);
    }

    /** Closes the browser. */
    public void destroyBrowser(String tracking) throws EDurableOperationException
    {
        DurableBrowser browser;
        synchronized (m_browsers)
        {
            browser = (DurableBrowser) m_browsers.remove(tracking);
        }
        if (browser == null)
        {
            throw new EDurableOperationException(EDurableOperationException.BROWSER_NOT_FOUND);
        }
        // The browser is also taken off the watchdog thread, which no longer watches it for
        // inactivity.
        AgentRegistrar.getAgentRegistrar().getWatchDogThread().unregister(browser);
    }
}
