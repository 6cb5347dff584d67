package progress.message.util;

import java.util.ArrayDeque;

/**
 * A first-in first-out queue. Not synchronized.
 */
public class Queue
{
    private final ArrayDeque<Object> m_items = new ArrayDeque<Object>();

    public Queue()
    {
    }

    public void enqueue(Object obj)
    {
        // ArrayDeque rejects null elements, so enqueue(null) and prepend(null) throw
        // NullPointerException, and a null from dequeue always means the queue was empty.
        m_items.addLast(obj);
    }

    /** puts obj at the head, so the next dequeue returns it */
    public void prepend(Object obj)
    {
        m_items.addFirst(obj);
    }

    /** removes and returns the oldest element, or null if the queue is empty */
    public Object dequeue()
    {
        return m_items.pollFirst();
    }

    public boolean isEmpty()
    {
        return m_items.isEmpty();
    }

    public int size()
    {
        return m_items.size();
    }
}
