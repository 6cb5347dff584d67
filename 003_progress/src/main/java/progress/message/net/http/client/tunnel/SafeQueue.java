package progress.message.net.http.client.tunnel;

import java.util.LinkedList;

/**
 * A first-in first-out queue shared by threads: remove() waits until an element
 * is there. All methods synchronize on the queue, so a subclass may wait on it
 * too (every add and remove notifies all waiters).
 */
public class SafeQueue
{
    private final LinkedList m_elements = new LinkedList();

    /**
     * Null may be added. remove() then returns null, and removeNonBlocking() cannot tell it apart
     * from empty.
     */
    public synchronized void add(Object o)
    {
        m_elements.addLast(o);
        // All waiters are woken, because subclasses may wait on this queue for other conditions.
        notifyAll();
    }

    /**
     * Removes the first element, waiting until there is one.
     */
    public synchronized Object remove() throws InterruptedException
    {
        // Loops so that a thread re-waits if another remover took the element first.
        while (m_elements.isEmpty())
            wait();
        Object o = m_elements.removeFirst();
        notifyAll();
        return o;
    }

    /**
     * Removes the first element, or returns null if the queue is empty.
     */
    public synchronized Object removeNonBlocking()
    {
        if (m_elements.isEmpty())
            return null;
        Object o = m_elements.removeFirst();
        notifyAll();
        return o;
    }

    public synchronized int getNElements()
    {
        return m_elements.size();
    }
}
