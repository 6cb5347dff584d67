package progress.message.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A vector indexed like an array that grows when an element is set past its end; unset
 * slots hold null. Used for tables indexed by channel number. Synchronized.
 */
public class AutoVec
{
    private final ArrayList<Object> m_slots = new ArrayList<Object>();
    private int m_numElements;

    public AutoVec()
    {
    }

    /** the element at the index, or null if none is set there */
    public synchronized Object elementAt(int index)
    {
        // An index out of range, negative included, reads as null instead of throwing.
        return (index >= 0 && index < m_slots.size()) ? m_slots.get(index) : null;
    }

    /**
     * Sets (or with null, clears) the slot at the index, growing the vector if needed.
     */
    public synchronized void setElementAt(Object obj, int index)
    {
        // Grows with null slots until the index exists; a negative index adds nothing, and the set
        // then throws IndexOutOfBoundsException.
        while (m_slots.size() <= index)
            m_slots.add(null);
        Object old = m_slots.set(index, obj);
        // Only a change between null and non-null moves the count; replacing one element with
        // another leaves it as it is.
        if (old == null && obj != null)
            m_numElements++;
        else if (old != null && obj == null)
            m_numElements--;
    }

    /** the number of slots (one past the highest index ever set) */
    public synchronized int size()
    {
        // Clearing a slot never shrinks the vector, so this counts empty slots too.
        return m_slots.size();
    }

    /** the number of slots that hold an element */
    public synchronized int numElements()
    {
        return m_numElements;
    }

    /** the lowest index that holds no element */
    public synchronized int getFirstEmpty()
    {
        int n = m_slots.size();
        for (int i = 0; i < n; i++)
            if (m_slots.get(i) == null)
                return i;
        // With every slot full, the answer is the index just past the end, which setElementAt
        // grows into.
        return n;
    }

    /** a copy holding the same elements at the same indexes */
    public synchronized Object clone()
    {
        AutoVec copy = new AutoVec();
        copy.m_slots.addAll(m_slots);
        copy.m_numElements = m_numElements;
        return copy;
    }

    /** the elements that are set, by index (a snapshot) */
    public synchronized Enumeration elements()
    {
        // The set elements are copied under the lock, so the enumeration needs no lock and does
        // not see later changes.
        final ArrayList<Object> set = new ArrayList<Object>(m_numElements);
        for (Object o : m_slots)
            if (o != null)
                set.add(o);
        return new Enumeration()
        {
            private int m_next = 0;

            public boolean hasMoreElements()
            {
                return m_next < set.size();
            }

            public Object nextElement()
            {
                if (m_next >= set.size())
                    throw new NoSuchElementException();
                return set.get(m_next++);
            }
        };
    }
}
