package progress.message.broker;

/**
 * The subscriptions that expire, ordered by expiration time (a binary heap).
 * Each subscription keeps its expiration time (the key it was queued under)
 * and its place in the heap, so it can be taken out again when it is
 * unsubscribed before it expires. Callers synchronize on the queue.
 */
class ExpirationQueue
{
    private IBrokerSubscription[] m_heap = new IBrokerSubscription[16];
    private int m_size = 0;

    ExpirationQueue()
    {
    }

    /** Queues the subscription under its expiration time (replacing an earlier entry). */
    synchronized void add(IBrokerSubscription sub, long expirationTime)
    {
        // An already queued subscription is taken out first, so it never sits in the heap twice.
        if (sub.getExpQIndex() >= 0)
        {
            remove(sub);
        }
        if (m_size == m_heap.length)
        {
            // Capacity doubles when full, e.g. 16 slots become 32.
            IBrokerSubscription[] bigger = new IBrokerSubscription[m_size * 2];
            System.arraycopy(m_heap, 0, bigger, 0, m_size);
            m_heap = bigger;
        }
        // The key is set before placing, because siftUp compares keys.
        sub.setExpQKey(expirationTime);
        place(sub, m_size++);
        siftUp(m_size - 1);
    }

    /** Takes the subscription out of the queue, if it is queued. */
    synchronized boolean remove(IBrokerSubscription sub)
    {
        int index = sub.getExpQIndex();
        // Also checks that the slot really holds this subscription, so a stale index does not
        // remove another entry.
        if (index < 0 || index >= m_size || m_heap[index] != sub)
        {
            return false;
        }
        removeAt(index);
        return true;
    }

    /** @return the soonest expiration time, or -1 when the queue is empty */
    synchronized long getSoonestTime()
    {
        return (m_size == 0) ? -1 : m_heap[0].getExpQKey();
    }

    /** @return the subscription that expires first, taken off the queue, or null */
    synchronized IBrokerSubscription extractSoonest()
    {
        if (m_size == 0)
        {
            return null;
        }
        IBrokerSubscription sub = m_heap[0];
        removeAt(0);
        return sub;
    }

    synchronized int size()
    {
        return m_size;
    }

    private void removeAt(int index)
    {
        IBrokerSubscription sub = m_heap[index];
        m_size--;
        if (index != m_size)
        {
            // The last entry fills the gap. It may belong above or below that spot, so both sift
            // directions are tried; at most one of them moves it.
            place(m_heap[m_size], index);
            m_heap[m_size] = null;
            siftDown(index);
            siftUp(index);
        }
        else
        {
            m_heap[m_size] = null;
        }
        // -1 marks the subscription as not queued; add and remove both test for it.
        sub.setExpQIndex(-1);
    }

    private void place(IBrokerSubscription sub, int index)
    {
        m_heap[index] = sub;
        sub.setExpQIndex(index);
    }

    private void siftUp(int indexParam)
    {
        int index = indexParam;
        while (index > 0)
        {
            // The parent of slot i is (i-1)/2, e.g. slots 5 and 6 both have parent 2.
            int parent = (index - 1) / 2;
            // Equal keys stop the climb, so ties are not swapped.
            if (m_heap[parent].getExpQKey() <= m_heap[index].getExpQKey())
            {
                break;
            }
            swap(parent, index);
            index = parent;
        }
    }

    private void siftDown(int indexParam)
    {
        int index = indexParam;
        while (true)
        {
            int left = 2 * index + 1;
            if (left >= m_size)
            {
                break;
            }
            int child = left;
            // The smaller child is chosen, so after a swap the parent is no greater than either
            // child.
            if (left + 1 < m_size && m_heap[left + 1].getExpQKey() < m_heap[left].getExpQKey())
            {
                child = left + 1;
            }
            if (m_heap[index].getExpQKey() <= m_heap[child].getExpQKey())
            {
                break;
            }
            swap(index, child);
            index = child;
        }
    }

    private void swap(int a, int b)
    {
        IBrokerSubscription sa = m_heap[a];
        // place also updates each subscription's stored index to its new slot.
        place(m_heap[b], a);
        place(sa, b);
    }
}
