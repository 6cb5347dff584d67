package progress.message.util;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * A list kept in the order elements were appended, each element also found by its key
 * (a long, or any object such as a String). Not synchronized.
 */
public class IndexedList
{
    /**
     * m_list and m_index always hold the same nodes; every change here updates both.
     */
    private final LinkedList<Object> m_list = new LinkedList<Object>();
    private final HashMap<Object, ListNode> m_index = new HashMap<Object, ListNode>();

    public IndexedList()
    {
    }

    /**
     * Appends the element under the key.
     *
     * @exception EDuplicateKey if an element is already kept under the key (nothing is added)
     */
    public ListNode append(long key, Object obj) throws EDuplicateKey
    {
        // A long key is boxed to a Long, so append(5L, x) and get(Long.valueOf(5)) find the same
        // element, but an Integer 5 is a different key.
        return append((Object) Long.valueOf(key), obj);
    }

    public ListNode append(Object key, Object obj) throws EDuplicateKey
    {
        // Checked before linking, so a duplicate leaves both list and index unchanged.
        if (m_index.containsKey(key))
            throw new EDuplicateKey(String.valueOf(key));
        return link(key, obj);
    }

    private ListNode link(Object key, Object obj)
    {
        ListNode n = new ListNode(obj);
        // The node keeps its key, so it can be told apart from others with the same element.
        n.key = key;
        m_list.linkLast(n);
        m_index.put(key, n);
        return n;
    }

    /**
     * Appends the element unless an element is already kept under the key.
     *
     * @return true if it was appended
     */
    public boolean appendNoDup(long key, Object obj)
    {
        return appendNoDup((Object) Long.valueOf(key), obj);
    }

    public boolean appendNoDup(Object key, Object obj)
    {
        if (m_index.containsKey(key))
            return false;
        link(key, obj);
        return true;
    }

    /**
     * Puts the element in front of the list under the key.
     *
     * @exception EDuplicateKey if an element is already kept under the key
     */
    public ListNode prepend(long key, Object obj) throws EDuplicateKey
    {
        // Only long keys can be put in front.
        Object k = Long.valueOf(key);
        if (m_index.containsKey(k))
            throw new EDuplicateKey(String.valueOf(key));
        ListNode n = new ListNode(obj);
        n.key = k;
        m_list.linkFirst(n);
        m_index.put(k, n);
        return n;
    }

    /** the element kept under the key, or null */
    public Object get(long key)
    {
        return get((Object) Long.valueOf(key));
    }

    public Object get(Object key)
    {
        ListNode n = m_index.get(key);
        return (n == null) ? null : n.obj;
    }

    /**
     * Removes the element kept under the key.
     *
     * @return its node, or null if there was none
     */
    public ListNode remove(long key)
    {
        return remove((Object) Long.valueOf(key));
    }

    public ListNode remove(Object key)
    {
        // The index says whether the node is in the list, so an absent key changes nothing.
        ListNode n = m_index.remove(key);
        if (n != null)
            m_list.remove(n);
        return n;
    }

    /** the first node, or null */
    public ListNode head()
    {
        return m_list.head();
    }

    public int count()
    {
        return m_list.count();
    }

    public boolean isEmpty()
    {
        return m_list.isEmpty();
    }

    public void clearList()
    {
        // Both are cleared together to keep them in step.
        m_list.clearList();
        m_index.clear();
    }

    /** the elements in the order they were appended */
    public Enumeration elements()
    {
        return m_list.elements();
    }

    /** the elements from the last appended to the first */
    public Enumeration elementsInReverse()
    {
        return m_list.elementsInReverse();
    }
}
