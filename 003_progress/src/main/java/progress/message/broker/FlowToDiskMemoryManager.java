package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.util.DebugState;
import progress.message.zclient.FastVector;

/**
 * Keeps the memory taken by the flow-to-disk (offloaded message) queues of all
 * subscribers within Config.MAX_FTD_MEMORY_SIZE megabytes. While the total is
 * over the limit, the publishers that offload to those subscribers are flow
 * controlled; once it is back under the limit they are released.
 */
public class FlowToDiskMemoryManager extends DebugObject
{
    private static final FlowToDiskMemoryManager s_manager = new FlowToDiskMemoryManager();

    private final Object m_syncObj = new Object();

    /** memory taken by all offloaded queues, in bytes */
    private long m_memorySize = 0;

    /** subscribers whose publishers are flow controlled on memory */
    private final FastVector m_clientsBlockedOnMemory = new FastVector();

    private FlowToDiskMemoryManager()
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "FlowToDiskMemoryManager" : null);
    }

    public static FlowToDiskMemoryManager getFlowToDiskMemoryManager()
    {
        return s_manager;
    }

    private static long getMaxMemorySize()
    {
        // Cast to long before multiplying so the product is computed in long. For example, 4096 MB
        // gives 4294967296 bytes, which would wrap in int arithmetic.
        return (long) Config.MAX_FTD_MEMORY_SIZE * 1024L * 1024L;
    }

    /** @return the memory taken by all offloaded queues, in bytes */
    public long getMemorySize()
    {
        synchronized (m_syncObj)
        {
            return m_memorySize;
        }
    }

    /**
     * @return false when offloading one more message would put the offloaded
     *         queues over the limit (a limit of 0 or less means no limit)
     */
    public boolean hasRoomForMgram(IMgram m)
    {
        synchronized (m_syncObj)
        {
            long max = getMaxMemorySize();
            // Each offloaded message is counted at the fixed OffloadedPubSubMessage.MEMORY_LENGTH,
            // whatever the size of the message itself.
            return max <= 0 || m_memorySize + OffloadedPubSubMessage.MEMORY_LENGTH <= max;
        }
    }

    /**
     * Adds delta (negative when entries were restored or dropped) to the total.
     * When the total is over the limit after an increase, the publisher is flow
     * controlled at each of the offloading subscribers; when it is back under
     * the limit, all blocked publishers are released.
     */
    public void updateMemorySize(long delta, FastVector offloadingClients, PublishLimiter pubLimiter)
    {
        FastVector toRelease = null;
        synchronized (m_syncObj)
        {
            m_memorySize += delta;
            // Clamp at zero so that more removals than additions cannot leave a negative total.
            if (m_memorySize < 0)
            {
                m_memorySize = 0;
            }
            long max = getMaxMemorySize();
            boolean over = max > 0 && m_memorySize > max;
            if (DEBUG)
            {
                debug("updateMemorySize delta= " + delta + " size= " + m_memorySize + " max= " + max);
            }
            if (over)
            {
                // Only an increase blocks publishers. A decrease that still leaves the total over
                // the limit neither blocks nor releases anyone.
                if (delta > 0 && offloadingClients != null && pubLimiter != null)
                {
                    for (int ii = 0; ii < offloadingClients.m_count; ii++)
                    {
                        IClientContext client = (IClientContext) offloadingClients.m_data[ii];
                        // The indexOf check keeps each subscriber in the blocked list at most
                        // once.
                        if (client.flowToDiskFlowControlPublisher(pubLimiter)
                            && m_clientsBlockedOnMemory.indexOf(client, 0) == -1)
                        {
                            m_clientsBlockedOnMemory.addElement(client);
                        }
                    }
                }
            }
            else if (m_clientsBlockedOnMemory.m_count > 0)
            {
                // Copy and empty the list under m_syncObj, then release outside it. This way
                // m_syncObj is never held while a client's lock is taken.
                toRelease = new FastVector(m_clientsBlockedOnMemory);
                m_clientsBlockedOnMemory.empty();
            }
        }
        if (toRelease != null)
        {
            for (int ii = 0; ii < toRelease.m_count; ii++)
            {
                IClientContext client = (IClientContext) toRelease.m_data[ii];
                synchronized (client.getSyncObj())
                {
                    client.getOutQueue().flowToDiskReleaseBlockedPublishers();
                }
            }
        }
    }

    /**
     * Releases the publishers flow controlled at this subscriber (its
     * offloaded queue was dropped).
     */
    public void releasePublishersBlockedOnMemoryForSubscriber(IClientContext client)
    {
        synchronized (m_syncObj)
        {
            int index = m_clientsBlockedOnMemory.indexOf(client, 0);
            if (index > -1)
            {
                m_clientsBlockedOnMemory.removeElementAt(index);
            }
        }
        // Release runs even when the subscriber was not in the blocked list.
        synchronized (client.getSyncObj())
        {
            client.getOutQueue().flowToDiskReleaseBlockedPublishers();
        }
    }
}
