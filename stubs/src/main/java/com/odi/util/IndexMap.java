// Stand-in for the object-store engine's IndexMap (outside code we do not have).
package com.odi.util;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.odi.ObjectStoreException;

/**
 * One index of an OSTreeSet: its elements ordered by the value of an accessor (a method without
 * arguments, written "getMessageId()"), elements with equal keys in the order they were added.
 * Reading it while the set changes is safe; iterators see the changes made after they start or
 * not.
 */
public class IndexMap
{
    /** Position in the index: the key, then the element's sequence number in its set. */
    static final class Entry
    {
        final Object m_key;
        final long m_seq;

        Entry(Object key, long seq)
        {
            m_key = key;
            m_seq = seq;
        }
    }

    private static final Comparator ENTRY_ORDER = new Comparator() {
        public int compare(Object a, Object b)
        {
            Entry x = (Entry) a;
            Entry y = (Entry) b;
            int c = compareKeys(x.m_key, y.m_key);
            if (c != 0)
                return c;
            return x.m_seq < y.m_seq ? -1 : (x.m_seq == y.m_seq ? 0 : 1);
        }
    };

    final OSTreeSet m_set;
    final Class m_elementClass;
    final String m_path;
    final boolean m_ordered;
    final boolean m_duplicates;
    private final String m_methodName;
    private volatile Method m_method;
    private volatile Class m_methodClass;
    final ConcurrentSkipListMap m_entries = new ConcurrentSkipListMap(ENTRY_ORDER); // Entry -> OSTreeSet.Member

    IndexMap(OSTreeSet set, Class elementClass, String path, boolean ordered, boolean duplicates)
    {
        m_set = set;
        m_elementClass = elementClass;
        m_path = path;
        m_ordered = ordered;
        m_duplicates = duplicates;
        String name = path.trim();
        if (name.endsWith("()"))
            name = name.substring(0, name.length() - 2).trim();
        m_methodName = name;
    }

    /** Orders keys: null first, then by natural order (numbers by value). */
    static int compareKeys(Object a, Object b)
    {
        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return x < y ? -1 : (x == y ? 0 : 1);
        }
        return ((Comparable) a).compareTo(b);
    }

    /** The key of an element: the accessor's value. */
    Object keyOf(Object element)
    {
        try {
            Method m = m_method;
            if (m == null || m_methodClass != (m_elementClass != null ? m_elementClass : element.getClass())) {
                Class c = m_elementClass != null ? m_elementClass : element.getClass();
                m = c.getMethod(m_methodName, new Class[0]);
                m.setAccessible(true);
                m_methodClass = c;
                m_method = m;
            }
            return m.invoke(element, new Object[0]);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new ObjectStoreException("Index accessor " + m_path + " failed: " + t, t);
        } catch (Exception e) {
            throw new ObjectStoreException("Index accessor " + m_path + " cannot be called: " + e, e);
        }
    }

    /** True when another element already has this key. */
    boolean containsKey(Object key)
    {
        return firstEntry(key) != null;
    }

    private Map.Entry firstEntry(Object key)
    {
        Map.Entry e = m_entries.ceilingEntry(new Entry(key, Long.MIN_VALUE));
        if (e == null || compareKeys(((Entry) e.getKey()).m_key, key) != 0)
            return null;
        return e;
    }

    /**
     * The (first) element with this key, or null.
     */
    public Object get(Object key)
    {
        Map.Entry e = firstEntry(key);
        return e == null ? null : ((OSTreeSet.Member) e.getValue()).m_element;
    }

    /** Iterates all entries in key order. */
    public IndexIterator iterator()
    {
        return new IndexIterator(m_set, m_entries.entrySet().iterator());
    }

    /** Iterates the entries whose key is at or after start, in key order. */
    public IndexIterator iterator(Object start)
    {
        return new IndexIterator(m_set,
                                 m_entries.tailMap(new Entry(start, Long.MIN_VALUE), true).entrySet().iterator());
    }

    Object firstKey()
    {
        Map.Entry e = m_entries.firstEntry();
        return e == null ? null : ((Entry) e.getKey()).m_key;
    }

    Object lastKey()
    {
        Map.Entry e = m_entries.lastEntry();
        return e == null ? null : ((Entry) e.getKey()).m_key;
    }

    public String toString()
    {
        return "IndexMap " + m_path;
    }
}
