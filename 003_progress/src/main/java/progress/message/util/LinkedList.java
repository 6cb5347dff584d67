package progress.message.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose append gives back the node, so that the element can later be
 * removed in constant time. Not synchronized.
 */
public class LinkedList<T>
{
    private ListNode m_head;
    private ListNode m_tail;
    private int m_count;

    public LinkedList()
    {
    }

    /**
     * Adds the element at the end.
     *
     * @return the node holding it
     */
    public ListNode append(T obj)
    {
        ListNode n = new ListNode(obj);
        linkLast(n);
        return n;
    }

    void linkLast(ListNode n)
    {
        // Links are reset first, so the node carries none from an earlier list.
        n.next = null;
        n.prev = m_tail;
        if (m_tail == null)
            m_head = n;
        else
            m_tail.next = n;
        m_tail = n;
        // m_count is kept by linking and removing; count() never walks the list.
        m_count++;
    }

    void linkFirst(ListNode n)
    {
        n.prev = null;
        n.next = m_head;
        if (m_head == null)
            m_tail = n;
        else
            m_head.prev = n;
        m_head = n;
        m_count++;
    }

    /**
     * Removes a node of this list.
     */
    public void remove(ListNode n)
    {
        if (n.prev == null)
            m_head = n.next;
        else
            n.prev.next = n.next;
        if (n.next == null)
            m_tail = n.prev;
        else
            n.next.prev = n.prev;
        // The removed node keeps no links into the list.
        n.next = null;
        n.prev = null;
        m_count--;
    }

    /**
     * Removes and returns the first element, or null if the list is empty.
     */
    @SuppressWarnings("unchecked")
    public T dequeue()
    {
        ListNode n = m_head;
        if (n == null)
            return null;
        remove(n);
        return (T) n.obj;
    }

    /** the first node, or null */
    public ListNode head()
    {
        return m_head;
    }

    public int count()
    {
        return m_count;
    }

    public boolean isEmpty()
    {
        return m_count == 0;
    }

    public void clearList()
    {
        // The nodes themselves are not unlinked; only the list forgets them.
        m_head = null;
        m_tail = null;
        m_count = 0;
    }

    /** the elements from first to last */
    public Enumeration<T> elements()
    {
        return new NodeEnumeration<T>(m_head, false);
    }

    /** the elements from last to first */
    public Enumeration<T> elementsInReverse()
    {
        return new NodeEnumeration<T>(m_tail, true);
    }

    static final class NodeEnumeration<T> implements Enumeration<T>
    {
        private ListNode m_next;
        private final boolean m_reverse;

        NodeEnumeration(ListNode first, boolean reverse)
        {
            m_next = first;
            m_reverse = reverse;
        }

        public boolean hasMoreElements()
        {
            return m_next != null;
        }

        @SuppressWarnings("unchecked")
        public T nextElement()
        {
            if (m_next == null)
                throw new NoSuchElementException();
            ListNode n = m_next;
            // The next node is taken before the element is returned, so the element just returned
            // may be removed while enumerating; removing the next one ends the enumeration early.
            m_next = m_reverse ? n.prev : n.next;
            return (T) n.obj;
        }
    }
}
