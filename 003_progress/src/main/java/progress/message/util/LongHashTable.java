package progress.message.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A hash table with long keys. Like java.util.Hashtable it is synchronized; elements() and
 * keys() enumerate the live table (like Hashtable's enumerations they must not be used
 * while the table changes), keyList() and elementList() take a snapshot.
 */
public class LongHashTable<V> implements Cloneable
{
    private HashMap<Long, V> m_map;

    public LongHashTable()
    {
        m_map = new HashMap<Long, V>();
    }

    public LongHashTable(int initialCapacity)
    {
        // HashMap rejects a negative capacity; 0 or less becomes 1.
        m_map = new HashMap<Long, V>(Math.max(initialCapacity, 1));
    }

    public synchronized V get(long key)
    {
        return m_map.get(Long.valueOf(key));
    }

    /**
     * @return the value the key had before, or null
     */
    public synchronized V put(long key, V value)
    {
        return m_map.put(Long.valueOf(key), value);
    }

    /**
     * @return the value removed, or null
     */
    public synchronized V remove(long key)
    {
        return m_map.remove(Long.valueOf(key));
    }

    public synchronized boolean containsKey(long key)
    {
        return m_map.containsKey(Long.valueOf(key));
    }

    public synchronized int size()
    {
        return m_map.size();
    }

    public synchronized boolean isEmpty()
    {
        return m_map.isEmpty();
    }

    public synchronized void clear()
    {
        m_map.clear();
    }

    /** the values */
    public synchronized Enumeration<V> elements()
    {
        // A live view of the map; the enumeration must be used while holding this table's monitor
        // or while no thread changes it.
        return Collections.enumeration(m_map.values());
    }

    /** the keys, as Long objects */
    public synchronized Enumeration<Long> keys()
    {
        return Collections.enumeration(m_map.keySet());
    }

    /** a snapshot of the keys, as Long objects */
    public synchronized ISizedEnumeration<Long> keyList()
    {
        // The copy is made under the table's lock, so it may be enumerated while the table
        // changes.
        return new ListEnumeration<Long>(new ArrayList<Long>(m_map.keySet()));
    }

    /** a snapshot of the values */
    public synchronized ISizedEnumeration<V> elementList()
    {
        return new ListEnumeration<V>(new ArrayList<V>(m_map.values()));
    }

    /**
     * A shallow copy: the same values under the same keys in a new table.
     */
    @SuppressWarnings("unchecked")
    public synchronized Object clone()
    {
        try
        {
            LongHashTable<V> c = (LongHashTable<V>) super.clone();
            // A new map, so changes to the copy do not show in this table; the values themselves
            // are shared.
            c.m_map = new HashMap<Long, V>(m_map);
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen: the class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    public synchronized String toString()
    {
        return m_map.toString();
    }

    /**
     * Enumerates a list it owns.
     */
    static final class ListEnumeration<E> implements ISizedEnumeration<E>
    {
        private final List<E> m_list;
        private final Iterator<E> m_it;

        ListEnumeration(List<E> list)
        {
            // The list is kept for size(), which counts all elements, not the remaining ones.
            m_list = list;
            m_it = list.iterator();
        }

        public boolean hasMoreElements()
        {
            return m_it.hasNext();
        }

        public E nextElement()
        {
            if (!m_it.hasNext())
                throw new NoSuchElementException();
            return m_it.next();
        }

        public int size()
        {
            return m_list.size();
        }
    }
}
